/*
 * Static helpers shared across the player: keeping the play queue and sensor flags in
 * multi-process SharedPreferences, building cache paths for artist, album and video images and
 * loading them back, asking the system about running services and connectivity, reading media
 * tags, fetching cover candidates over HTTP, and transforming bitmaps by scaling, overlaying,
 * shadowing, tinting and blurring. The queue helpers work as a pair: saveQueue serializes the list
 * under "queue" in the "Playing" file and loadQueue reads it back, so insertIntoNowPlaying changes
 * only the loaded copy until that copy is passed to saveQueue. The path builders and
 * loadAlbumArt/getCachedAlbumArt must agree on one key scheme. Cover lookup chains readMetadata,
 * buildImageFileName, searchAlbumImages, findSuitableImage and downloadBitmap, in that order.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.ViewCompat;
import android.support.v7.graphics.Palette;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetService;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Services.AudioService;
import com.DradaVio.VcMusicPlayer.Services.Scanning;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class MediaUtils {
	public static String shareTag = "Share";
	/**
	 * Name of the general settings preference file; vibrateAndToast reads its "vibrate" flag from
	 * here.
	 */
	public static String prefName = "pref";
	public static String proximityTag = "Proximity";
	public static String keywordTag = "Keyword";
	/**
	 * Parsed once at class load into an opaque ARGB int.
	 */
	public static final int accentColor = Color.parseColor("#9C27B0");

	public static void logError(String s) {
		Log.e("vc music", s);
	}

	/**
	 * Hit test in the parent's coordinates: the layout bounds are shifted by the current
	 * translation, rounded by adding 0.5 before truncating, so a view moved by translation is hit
	 * where it is drawn. Edges are inclusive, e.g. left 10, right 50 and translationX 4.6 give a
	 * shift of 5 and a range of 15..55.
	 */
	public static boolean isPointInView(View v, int x, int y) {
		int deltaX = (int) (ViewCompat.getTranslationX(v) + 0.5f);
		int deltaY = (int) (ViewCompat.getTranslationY(v) + 0.5f);
		int left = v.getLeft() + deltaX;
		int right = v.getRight() + deltaX;
		int top = v.getTop() + deltaY;
		int bottom = v.getBottom() + deltaY;
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/**
	 * Doubles each single quote so the text can sit inside a single-quoted SQL literal, e.g. it's
	 * becomes it''s.
	 */
	public static String escapeQuotes(String s) {
		return s.replace("'", "''");
	}

	/**
	 * Implicit broadcast with action "AudioService"; every receiver registered for that action
	 * gets the "getPauseOrPlay" request.
	 */
	public static void sendPlayPauseBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "getPauseOrPlay");
		context.sendBroadcast(intent);
	}

	/**
	 * Unset flags read as false. MODE_MULTI_PROCESS makes the file be re-read when changed on
	 * disk, so another process sees flags written here.
	 */
	public static boolean getSensorSetting(Context c, String setting) {
		return c.getSharedPreferences("sensorSetting", Context.MODE_MULTI_PROCESS)
				.getBoolean(setting, false);
	}

	public static void setSensorSetting(Context c, String setting, boolean value) {
		SharedPreferences.Editor ed = c.getSharedPreferences("sensorSetting", Context.MODE_MULTI_PROCESS).edit();
		ed.putBoolean(setting, value);
		// commit writes synchronously, so the flag is on disk before this returns.
		ed.commit();
	}

	/**
	 * The whole list is stored as one serialized string; on IOException the previous value stays
	 * in place and the error is only logged.
	 */
	public static void saveQueue(Context c, ArrayList<SingleDataHolder> queue) {
		try {
			SharedPreferences.Editor ed = c.getSharedPreferences("Playing", Context.MODE_MULTI_PROCESS).edit();
			ed.putString("queue", ObjectSerializer.serialize(queue));
			ed.commit();
		} catch (IOException e) {
			Log.e("error while inserting to now playing", e.toString());
		}
	}

	/**
	 * Mutates and returns the same list, putting holder at position + 1. A null holder or a
	 * position at or past size leaves the list as it was; e.g. size 3 with position 2 appends at
	 * index 3.
	 */
	public static ArrayList<SingleDataHolder> insertHolderAfter(int position, SingleDataHolder holder, ArrayList<SingleDataHolder> queue) {
		if (holder != null && position < queue.size()) {
			queue.add(position + 1, holder);
		}
		return queue;
	}

	/**
	 * Splices list into a freshly loaded queue after position but does not save it; the caller
	 * must hand the result to saveQueue. A null or empty list, or a position past the end, returns
	 * the loaded queue unchanged.
	 */
	public static ArrayList<SingleDataHolder> insertIntoNowPlaying(Context c, int position, ArrayList<SingleDataHolder> list) {
		ArrayList<SingleDataHolder> nowPlaying = loadQueue(c);
		if (list != null && list.size() > 0 && position < nowPlaying.size()) {
			nowPlaying.addAll(position + 1, list);
		}
		return nowPlaying;
	}

	/**
	 * Same rule as insertHolderAfter for a whole list: it mutates list in place and ignores a null
	 * or empty insertion or an out-of-range position.
	 */
	public static ArrayList<SingleDataHolder> insertListAfter(int position, ArrayList<SingleDataHolder> insertion, ArrayList<SingleDataHolder> list) {
		if (insertion != null && insertion.size() > 0 && position < list.size()) {
			list.addAll(position + 1, insertion);
		}
		return list;
	}

	/**
	 * Runs a Palette pass synchronously on the calling thread; fallback comes back when no
	 * dominant swatch is found.
	 */
	public static int getDominantColor(Bitmap bitmap, int fallback) {
		return Palette.from(bitmap).generate().getDominantColor(fallback);
	}

	/**
	 * The default is a serialized empty list, so a never-saved queue deserializes to an empty
	 * list. An IOException or null result also gives a new empty list, so callers never receive
	 * null. The unchecked cast relies on this key holding what saveQueue wrote.
	 */
	public static ArrayList<SingleDataHolder> loadQueue(Context c) {
		SharedPreferences r = c.getSharedPreferences("Playing", Context.MODE_MULTI_PROCESS);
		ArrayList<SingleDataHolder> queue = null;
		try {
			queue = (ArrayList<SingleDataHolder>) ObjectSerializer.deserialize(r.getString("queue", ObjectSerializer.serialize(new ArrayList<SingleDataHolder>())));
		} catch (IOException e) {
			Log.e("error while retrieving nowplaying", e.toString());
		}
		if (queue == null) {
			return new ArrayList<>();
		}
		return queue;
	}

	/**
	 * Returns null when the file is missing or is not a decodable image.
	 */
	public static Bitmap decodeBitmapFile(String location) {
		return BitmapFactory.decodeFile(location);
	}

	public static Bitmap decodeBitmapFileObject(File f) {
		return BitmapFactory.decodeFile(f.getPath());
	}

	public static Bitmap decodeBitmapResource(Resources res, int id) {
		return BitmapFactory.decodeResource(res, id);
	}

	/**
	 * Decodes at full size, then resizes to exactly width by height without filtering, ignoring
	 * aspect ratio; a failed decode returns null.
	 */
	public static Bitmap decodeScaledFile(String location, int width, int height) {
		Bitmap image = BitmapFactory.decodeFile(location);
		if (image != null) {
			return Bitmap.createScaledBitmap(image, width, height, false);
		}
		return image;
	}

	/**
	 * Same as decodeScaledFile, reading the path from a File.
	 */
	public static Bitmap decodeScaledFileObject(File f, int width, int height) {
		Bitmap image = BitmapFactory.decodeFile(f.getPath());
		if (image != null) {
			return Bitmap.createScaledBitmap(image, width, height, false);
		}
		return image;
	}

	/**
	 * Same scaling rule for a packaged resource; null if the resource does not decode.
	 */
	public static Bitmap decodeScaledResource(Resources res, int id, int width, int height) {
		Bitmap image = BitmapFactory.decodeResource(res, id);
		if (image != null) {
			return Bitmap.createScaledBitmap(image, width, height, false);
		}
		return image;
	}

	/**
	 * Sorts in place by descending rank: for each slot i, any later element with a higher rank is
	 * swapped into i, so slot i ends with the largest remaining rank. E.g. ranks 1,3,2 become
	 * 3,1,2 on i = 0 and 3,2,1 on i = 1. Equal ranks are never swapped, but other swaps can still
	 * reorder them.
	 */
	public static void sortByRank(ArrayList<SingleDataHolder> list) {
		SingleDataHolder hold;
		int i, j, length = list.size();
		for (i = 0; i < length; i++) {
			for (j = i; j < length; j++) {
				if (list.get(i).rank < list.get(j).rank) {
					hold = list.get(j);
					list.set(j, list.get(i));
					list.set(i, hold);
				}
			}
		}
	}

	/**
	 * Each step draws a uniform index among the i + 1 items still in list, appends that item to
	 * the result and removes it, so every ordering is equally likely. The input list is consumed
	 * and ends empty, so pass a copy if it is needed afterwards.
	 */
	public static ArrayList<SingleDataHolder> shuffleList(ArrayList<SingleDataHolder> list) {
		int index;
		Random r = new Random();
		ArrayList<SingleDataHolder> shuffledList = new ArrayList<>();
		for (int i = list.size() - 1; i >= 0; i--) {
			index = r.nextInt(i + 1);
			shuffledList.add(list.get(index));
			list.remove(index);
		}
		return shuffledList;
	}

	/**
	 * Reads the large image from the BigImg cache; returns null if the file is absent or fails to
	 * decode.
	 */
	public static Bitmap loadAlbumArt(Context c, SingleDataHolder holder) {
		File cacheFile;
		// Audio art is keyed by albumId, "_" and artistId, and video art by "v" plus id. This
		// must match the key used where the images are written.
		if (holder.av == 0) {
			cacheFile = new File(getBigImagePath(c, "" + holder.albumId + "_" + holder.artistId));
		} else {
			cacheFile = new File(getBigImagePath(c, "v" + holder.id));
		}
		return decodeBitmapFileObject(cacheFile);
	}

	/**
	 * Uses the same key scheme as loadAlbumArt but on the SmallImg cache. A zero-length file is
	 * treated like a missing one, so it yields null without a decode attempt.
	 */
	public static Bitmap getCachedAlbumArt(Context c, SingleDataHolder holder) {
		Bitmap cached = null;
		File cacheFile;
		String path;
		if (holder.av == 0) {
			path = getSmallImagePath(c, "" + holder.albumId + "_" + holder.artistId);
		} else {
			path = getSmallImagePath(c, "v" + holder.id);
		}
		cacheFile = new File(path);
		if (cacheFile.exists() && cacheFile.length() > 0) {
			cached = decodeBitmapFile(path);
		}
		return cached;
	}

	/**
	 * True only when an active network exists and reports connected; no network or one still
	 * connecting gives false.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Integer.MAX_VALUE lifts the cap on listed services. Unlike the audio and widget checks, any
	 * running Scanning instance counts, foreground or not.
	 */
	public static boolean isScannerRunning(Context c) {
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (Scanning.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the package of the top activity in the most recent task with the package that holds
	 * Scrolltabs. It relies on getRunningTasks returning at least one task.
	 */
	public static boolean isAppOnTop(Context c) {
		String packagename = Scrolltabs.class.getPackage().getName();
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		if (componentInfo.getPackageName().equals(packagename)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports false for an AudioService that runs but is not in the foreground.
	 */
	public static boolean isAudioServiceRunning(Context c) {
		return isServiceRunningInForeground(c, AudioService.class.getName());
	}

	/**
	 * Same foreground-only rule, applied to FloatingWidgetService.
	 */
	public static boolean isFloatingWidgetRunning(Context c) {
		return isServiceRunningInForeground(c, FloatingWidgetService.class.getName());
	}

	// returns true if the first running service with this class name is in the foreground
	private static boolean isServiceRunningInForeground(Context context, String serviceClassName) {
		if (context != null) {
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
				if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
					return runningServiceInfo.foreground;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * The system scanner indexes path asynchronously. When it reports back, an "AudioService"
	 * broadcast with action "cleanUpDatabase" is sent from the callback thread. The reported uri
	 * is not checked, so the broadcast goes out after every scan.
	 */
	public static void scanMediaFile(String path, final Context c) {
		MediaScannerConnection.scanFile(c,
				new String[]{path}, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Intent in = new Intent();
						in.setAction("AudioService");
						in.putExtra("action", "cleanUpDatabase");
						c.sendBroadcast(in);
					}
				}
		);
	}

	/**
	 * Drops a three-letter extension when the fourth-last character is a dot and the name has at
	 * least 5 characters, e.g. song.mp3 becomes song, while .mp3 and a.flac stay as they are.
	 * String.replace removes every occurrence of that suffix text, not only the last one.
	 */
	private static String stripExtension(String name) {
		if (name.length() >= 5) {
			if (name.charAt(name.length() - 4) == '.') {
				name = name.replace(name.substring(name.length() - 4), "");
			}
		}
		return name;
	}

	/**
	 * Builds a search query from tags, treating blank values and "unknown" in any case as missing.
	 * Album plus artist gives album-artist; album alone gives album-title; artist alone gives
	 * artist-title, or artist when the title is empty; otherwise the title alone is used. E.g.
	 * album Blue and artist Trio give Blue-Trio, and only the title a b.mp3 gives a+b.
	 */
	private static String buildImageFileName(String song, String album, String artist) throws UnsupportedEncodingException {
		song = song.trim();
		album = album.trim();
		artist = artist.trim();
		String generated = "";
		if (!album.isEmpty() && !album.toLowerCase().equals("unknown")) {
			if (!artist.isEmpty() && !artist.toLowerCase().equals("unknown")) {
				artist = album + "-" + artist;
				// The 35-character limit counts album, dash and artist together, before encoding;
				// past it the title replaces the artist.
				if (artist.length() > 35) {
					artist = album + "-" + MediaUtils.stripExtension(song);
				}
				generated = artist;
			} else {
				artist = album + "-" + MediaUtils.stripExtension(song);
				generated = artist;
			}
		} else {
			if (!artist.isEmpty() && !artist.toLowerCase().equals("unknown")) {
				if (!song.isEmpty()) {
					song = MediaUtils.stripExtension(song);
					generated = artist + "-" + song;
				} else {
					generated = artist;
				}
			} else {
				if (!song.isEmpty()) {
					generated = MediaUtils.stripExtension(song);
				}
			}
		}
		// Spaces become + and other unsafe characters become %XX, so the text can go straight into
		// a query string. When every tag is missing the result is an empty string.
		generated = URLEncoder.encode(generated, "UTF-8");
		return generated;
	}

	/**
	 * id is first passed to readMetadata as a file path and then reused to hold the encoded query.
	 * Returns the "results" array of the search response, or null when the tags cannot be read or
	 * any network or parse step throws; errors are only logged.
	 */
	public static JSONArray searchAlbumImages(String id) {
		URL url;
		URLConnection connection;
		String line;
		StringBuilder builder;
		BufferedReader reader;
		JSONArray jsonarray = null;
		JSONObject json;
		String response;
		SingleDataHolder holder = MediaUtils.readMetadata(id);
		if (holder != null) {
			try {
				id = buildImageFileName(holder.name, holder.album, holder.artist);
				url = new URL("https://ajax.googleapis.com/ajax/services/search/images?v=1.0&q=" + id + "&rsz=8");
				connection = url.openConnection();
				connection.addRequestProperty("Referer", "http://site.example");
				line = "";
				builder = new StringBuilder();
				// The body is read line by line and joined without line breaks, which the JSON
				// parser tolerates.
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				response = builder.toString();
				// Expects a top-level responseData object holding a results array; if either key
				// is missing, a JSONException is caught below and null is returned.
				json = new JSONObject(response);
				JSONObject responseData = json.getJSONObject("responseData");
				jsonarray = responseData.getJSONArray("results");
			} catch (Exception e) {
				Log.e("results:", e.toString());
			}
		}
		return jsonarray;
	}

	/**
	 * Walks the results in order; an empty array or no fitting entry gives null. Each entry must
	 * be a JSONObject, or the cast throws.
	 */
	public static JSONObject findSuitableImage(JSONArray array, int maxSize) throws JSONException {
		JSONObject jsonObject;
		int length = array.length();
		for (int i = 0; i < length; i++) {
			jsonObject = (JSONObject) array.get(i);
			// Returns the first result whose width and height both lie in 200..maxSize. A missing
			// width or height reads as 0, so that result is skipped.
			if (jsonObject.optInt("width") >= 200 && jsonObject.optInt("height") >= 200 && jsonObject.optInt("width") <= maxSize && jsonObject.optInt("height") <= maxSize) {
				return jsonObject;
			}
		}
		return null;
	}

	/**
	 * Returns the response body stream of a plain GET; closing it is the caller's job. Timeouts
	 * and redirects are left at the HttpURLConnection defaults.
	 */
	private static InputStream openUrlStream(String url) throws IOException {
		URL newURL = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) newURL.openConnection();
		connection.setDoInput(true);
		connection.connect();
		return connection.getInputStream();
	}

	/**
	 * Fetches the URL twice: the first stream only fills outWidth and outHeight because
	 * inJustDecodeBounds skips pixel data, and that stream is already consumed, so a second
	 * request does the real decode. Images under 600 px on both sides load at full size; otherwise
	 * inSampleSize 2 halves each side, e.g. 1200x800 decodes as 600x400. Returns null if the data
	 * is not an image.
	 */
	public static Bitmap downloadBitmap(String url) throws IOException {
		Bitmap image;
		InputStream stream = openUrlStream(url);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		if (options.outHeight < 600 && options.outWidth < 600) {
			options.inSampleSize = 1;
		} else {
			options.inSampleSize = 2;
		}
		options.inJustDecodeBounds = false;
		InputStream newstream = openUrlStream(url);
		image = BitmapFactory.decodeStream(newstream, null, options);
		stream.close();
		newstream.close();
		return image;
	}

	/**
	 * Falls back to the internal cache when external storage is unavailable. Slashes become
	 * underscores so the name stays a single file, e.g. A/B maps to Artist/A_B.png.
	 */
	public static String getArtistImagePath(Context c, String artist) {
		File external = c.getExternalCacheDir();
		if (external == null) {
			external = c.getCacheDir();
		}
		return external.getPath() + "/Artist/" + artist.replace("/", "_") + ".png";
	}

	/**
	 * Same fallback and slash rule, under SmallImg; getCachedAlbumArt reads these paths.
	 */
	public static String getSmallImagePath(Context c, String id) {
		File external = c.getExternalCacheDir();
		if (external == null) {
			external = c.getCacheDir();
		}
		return external.getPath() + "/SmallImg/" + id.replace("/", "_") + ".png";
	}

	/**
	 * Same fallback and slash rule, under BigImg; loadAlbumArt reads these paths.
	 */
	public static String getBigImagePath(Context c, String id) {
		File external = c.getExternalCacheDir();
		if (external == null) {
			external = c.getCacheDir();
		}
		return external.getPath() + "/BigImg/" + id.replace("/", "_") + ".png";
	}

	/**
	 * Shows the toast only when called on the main thread; from any other thread the text is
	 * dropped rather than posted.
	 */
	public static void showToastOnMainThread(Context c, String text) {
		Thread currentThread = Thread.currentThread();
		Looper looper = Looper.getMainLooper();
		Thread mainThread = looper.getThread();
		if (mainThread == currentThread) {
			Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Vibrates for 300 ms only when the "vibrate" preference is on; the toast then appears only if
	 * this runs on the main thread.
	 */
	public static void vibrateAndToast(Context c, String text) {
		SharedPreferences r = c.getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS);
		if (r.getBoolean("vibrate", false)) {
			Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(300);
		}
		showToastOnMainThread(c, text);
	}

	/**
	 * Width in pixels reported by the default display's getWidth.
	 */
	public static int getScreenWidth(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * ObjectAnimator finds the setter by name through reflection, so property must match a public
	 * int setter, e.g. "backgroundColor" calls setBackgroundColor. ArgbEvaluator blends each
	 * channel separately, so the in-between frames are real colours rather than interpolated raw
	 * ints.
	 */
	public static void animateColor(View v, String property, int startColor, int endColor, int duration) {
		ObjectAnimator colorAnimator = ObjectAnimator.ofInt(v, property, startColor, endColor).setDuration(duration);
		colorAnimator.setEvaluator(new ArgbEvaluator());
		colorAnimator.start();
	}

	/**
	 * Splits on runs of spaces. On each space, the text before it becomes a word, the rest is
	 * trimmed, and the scan restarts from index 0 because i is set to -1 before the loop
	 * increments it. The last character closes the final word. E.g. "  red  fox " trims to "red
	 * fox", adds red at index 3, then fox at the end; an empty or blank input returns an empty
	 * list.
	 */
	public static ArrayList<String> splitWords(String text) {
		int i = 0;
		ArrayList<String> words = new ArrayList<>();
		text = text.trim();
		for (i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ' || i == text.length() - 1) {
				if (i == text.length() - 1 && text.charAt(i) != ' ') {
					words.add(text.substring(0, i + 1));
				} else {
					words.add(text.substring(0, i));
					text = text.substring(i).trim();
					i = -1;
				}
			}
		}
		return words;
	}

	/**
	 * Returns null when the source cannot be opened or has no duration tag, since parseLong throws
	 * on null and the catch replaces the holder. A missing title falls back to the file name, and
	 * a missing artist or album falls back to "Unknown", which buildImageFileName treats as
	 * absent.
	 */
	public static SingleDataHolder readMetadata(String media) {
		SingleDataHolder holder = new SingleDataHolder();
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		File file = new File(media);
		try {
			mmr.setDataSource(file.getPath());
			String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			if (title != null) {
				holder.name = title;
			} else {
				holder.name = file.getName();
			}
			if (artist != null) {
				holder.artist = artist;
			} else {
				holder.artist = "Unknown";
			}
			if (album != null) {
				holder.album = album;
			} else {
				holder.album = "Unknown";
			}
			long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// An hour or more formats as h:mm:ss and anything shorter as mm:ss, e.g. 3725000 ms
			// gives 1:02:05 and 185000 ms gives 03:05.
			if (duration / 1000 / 60 / 60 > 0) {
				holder.time = String.format("%d:%02d:%02d", duration / 1000 / 60 / 60, ((duration / 1000) / 60) % 60, (duration / 1000) % 60);
			} else {
				holder.time = String.format("%02d:%02d", (duration / 1000) / 60, (duration / 1000) % 60);
			}
			// Any non-null has-video value marks the holder as video, av 1, which switches the
			// cache key to the "v" plus id form.
			if (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null) {
				holder.av = 1;
			} else {
				holder.av = 0;
			}
			holder.path = media;
			holder.Time = duration;
		} catch (Exception e) {
			holder = null;
		}
		// Release runs on both paths, so the native retriever is freed even when reading failed.
		try {
			mmr.release();
		} catch (IOException ignored) {
		}
		return holder;
	}

	/**
	 * Returns 0 when the file cannot be opened or lacks a duration tag.
	 */
	public static long getDuration(String media) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		File file = new File(media);
		long duration = 0;
		try {
			mmr.setDataSource(file.getPath());
			duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception ignored) {
		}
		return duration;
	}

	/**
	 * Note the parameter order, height before width. The Matrix scales to exactly that size
	 * regardless of aspect ratio, e.g. 200x100 with newHeight 50 and newWidth 50 scales x by 0.25
	 * and y by 0.5.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newHeight, int newWidth) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

	}

	/**
	 * bmp2 is stretched to bmp1's size and drawn over it on a new bitmap with bmp1's config, so
	 * bmp2's alpha decides how much of bmp1 shows through; the returned composite is a new bitmap.
	 */
	public static Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2) {
		bmp2 = scaleBitmap(bmp2, bmp1.getHeight(), bmp1.getWidth());
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, new Matrix(), null);
		return bmOverlay;
	}

	/**
	 * The result is 16 px larger in each dimension. The alpha mask is drawn in black at offset 8
	 * with a 12 px OUTER blur, so the shadow appears only outside the shape, and the original is
	 * drawn on top at the same offset. For a null bm the NullPointerException is caught and null
	 * is returned.
	 */
	public static Bitmap addShadow(final Bitmap bm) {
		try {
			final int color = Color.rgb(0, 0, 0);
			final Bitmap mask = bm.extractAlpha();
			final Bitmap bmOverlay = Bitmap.createBitmap(
					bm.getWidth() + 16, bm.getHeight() + 16, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bmOverlay);
			final Paint paint = new Paint();
			paint.setColor(color);
			paint.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.OUTER));
			canvas.drawBitmap(mask, 8, 8, paint);
			canvas.drawBitmap(bm, 8, 8, null);
			return bmOverlay;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Uses the RenderScript blur intrinsic at radius 25, the largest it accepts, writing into a
	 * new ARGB_8888 bitmap. The input is recycled at the end, so callers must not use image after
	 * this call.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap image) {
		final float BLUR_RADIUS = 25f;

		Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

		RenderScript rs = RenderScript.create(context);

		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

		Allocation tmpIn = Allocation.createFromBitmap(rs, image);
		Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
		theIntrinsic.setRadius(BLUR_RADIUS);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		// Copies the blurred allocation back into outputBitmap; until then the result exists only
		// in the allocation.
		tmpOut.copyTo(outputBitmap);

		image.recycle();
		rs.destroy();
		return outputBitmap;
	}

	/**
	 * Keeps each pixel's alpha and replaces its RGB with red, green and blue, skipping pixels
	 * whose whole ARGB value is 0. A mutable input is changed in place and returned; an immutable
	 * one is copied first. E.g. 0x80FF0000 tinted with 0, 0, 255 becomes 0x800000FF.
	 */
	public static Bitmap tintBitmap(Bitmap inputBitmap, int red, int green, int blue) {
		int width, height;
		Bitmap outputBitmap;
		if(inputBitmap.isMutable()) {
			outputBitmap = inputBitmap;
		} else {
			outputBitmap = inputBitmap.copy(inputBitmap.getConfig(), true);
		}
		height = outputBitmap.getHeight();
		width = outputBitmap.getWidth();
		int size = height * width;
		int pixels[] = new int[size];
		outputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < size; i++) {
			if (pixels[i] != 0) {
				pixels[i] = Color.argb(Color.alpha(pixels[i]), red, green, blue);
			}
		}
		outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return outputBitmap;
	}

	/**
	 * Returns a 300x300 ARGB_8888 bitmap filled entirely with color.
	 */
	public static Bitmap createColorBitmap(int color) {
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap = bitmap.copy(bitmap.getConfig(), true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		canvas.drawColor(paint.getColor());
		return bitmap;
	}

	// stack blur: a horizontal pass into the channel arrays, then a vertical pass back into the pixels
	public static Bitmap stackBlur(Bitmap original, int effectRadius) {
		Bitmap sentBitmap;
		try {
			sentBitmap = original.copy(original.getConfig(), true);
			if (effectRadius < 1) {
				return null;
			}
			int pictureWidth = sentBitmap.getWidth();
			int pictureHeight = sentBitmap.getHeight();
			int[] pixelsArray = new int[pictureWidth * pictureHeight];
			sentBitmap.getPixels(pixelsArray, 0, pictureWidth, 0, 0, pictureWidth, pictureHeight);
			//lastWidth stands for  (width - 1), lastHeight stands for (height - 1)
			int lastWidth = pictureWidth - 1, lastHeight = pictureHeight - 1;
			int pixelsCount = pictureWidth * pictureHeight;
			int radiusWidth = effectRadius + effectRadius + 1;
			int[] red_arr = new int[pixelsCount];
			int[] green_arr = new int[pixelsCount];
			int[] blue_arr = new int[pixelsCount];
			int[] loopStoresAboveRadius = new int[Math.max(pictureWidth, pictureHeight)];
			// dv turns a weighted sum into an average. The triangle weights 1..r+1..1 add up to
			// (r+1)^2, which is sideDivisor squared, so dv[sum] = sum / divArraySize. E.g. r = 1
			// gives weights 1,2,1 with total 4, and a sum of 1020 maps to 255.
			int sideDivisor = (radiusWidth + 1) >> 1;
			int divArraySize = sideDivisor * sideDivisor;
			int[] dv = new int[256 * divArraySize];
			for (int i = 0; i < 256 * divArraySize; i++) {
				dv[i] = (i / divArraySize);
			}
			// Circular buffer of the radiusWidth samples in the current window; stackPointer marks
			// its centre.
			int[][] stack = new int[radiusWidth][3];
			int radiusWidthPlusOne = effectRadius + 1;
			int rowOffset = 0;
			int pixelsOffset = 0;
			for (int yOffset = 0; yOffset < pictureHeight; yOffset++) {
				int redSum = 0, greenSum = 0, blueSum = 0;
				int redInSum = 0, greenInSum = 0, blueInSum = 0;
				int redOutSum = 0, greenOutSum = 0, blueOutSum = 0;
				// Seeds the window for a row's first pixel; positions left of 0 clamp to the edge
				// pixel, so the left border is repeated effectRadius times.
				for (int xOffset = -effectRadius; xOffset <= effectRadius; xOffset++) {
					int readPixelsPicture = pixelsArray[Math.min(lastWidth, Math.max(xOffset, 0)) + pixelsOffset];
					int[] sir = stack[xOffset + effectRadius];
					sir[0] = (readPixelsPicture & 0xff0000) >> 16;
					sir[1] = (readPixelsPicture & 0x00ff00) >> 8;
					sir[2] = (readPixelsPicture & 0x0000ff);
					int weight = radiusWidthPlusOne - Math.abs(xOffset);
					redSum += sir[0] * weight;
					greenSum += sir[1] * weight;
					blueSum += sir[2] * weight;
					// Samples right of the centre go to the in-sum and the rest to the out-sum.
					// Each one-pixel slide subtracts the out-sum and adds the in-sum, keeping the
					// triangular sum current in constant time per pixel.
					if (xOffset > 0) {
						redInSum += sir[0];
						greenInSum += sir[1];
						blueInSum += sir[2];
					} else {
						redOutSum += sir[0];
						greenOutSum += sir[1];
						blueOutSum += sir[2];
					}
				}
				int stackPointer = effectRadius;
				for (int xOffset = 0; xOffset < pictureWidth; xOffset++) {
					red_arr[pixelsOffset] = dv[redSum];
					green_arr[pixelsOffset] = dv[greenSum];
					blue_arr[pixelsOffset] = dv[blueSum];
					redSum -= redOutSum;
					greenSum -= greenOutSum;
					blueSum -= blueOutSum;
					int[] sir = stack[(stackPointer - effectRadius + radiusWidth) % radiusWidth];
					redOutSum -= sir[0];
					greenOutSum -= sir[1];
					blueOutSum -= sir[2];
					// The clamped right-edge read positions are computed on the first row only and
					// reused for every row; the array is sized to max(width, height) so the
					// vertical pass can reuse it.
					if (yOffset == 0) {
						loopStoresAboveRadius[xOffset] = Math.min(xOffset + effectRadius + 1, lastWidth);
					}
					int readPixelsPicture = pixelsArray[loopStoresAboveRadius[xOffset] + rowOffset];
					sir[0] = (readPixelsPicture & 0xff0000) >> 16;
					sir[1] = (readPixelsPicture & 0x00ff00) >> 8;
					sir[2] = (readPixelsPicture & 0x0000ff);
					redInSum += sir[0];
					greenInSum += sir[1];
					blueInSum += sir[2];
					redSum += redInSum;
					greenSum += greenInSum;
					blueSum += blueInSum;
					stackPointer = (stackPointer + 1) % radiusWidth;
					sir = stack[stackPointer];
					redOutSum += sir[0];
					greenOutSum += sir[1];
					blueOutSum += sir[2];
					redInSum -= sir[0];
					greenInSum -= sir[1];
					blueInSum -= sir[2];
					pixelsOffset++;
				}
				rowOffset += pictureWidth;
			}
			for (int xOffset = 0; xOffset < pictureWidth; xOffset++) {
				int redSum = 0, greenSum = 0, blueSum = 0;
				int redInSum = 0, greenInSum = 0, blueInSum = 0;
				int redOutSum = 0, greenOutSum = 0, blueOutSum = 0;
				// pb starts effectRadius rows above the top, and Math.max clamps those reads to
				// row 0, repeating the top edge.
				int pb = -effectRadius * pictureWidth;
				for (int yOffset = -effectRadius; yOffset <= effectRadius; yOffset++) {
					int radiusYOffset = Math.max(0, pb) + xOffset;
					int[] sir = stack[yOffset + effectRadius];
					sir[0] = red_arr[radiusYOffset];
					sir[1] = green_arr[radiusYOffset];
					sir[2] = blue_arr[radiusYOffset];
					int weight = radiusWidthPlusOne - Math.abs(yOffset);
					redSum += red_arr[radiusYOffset] * weight;
					greenSum += green_arr[radiusYOffset] * weight;
					blueSum += blue_arr[radiusYOffset] * weight;
					if (yOffset > 0) {
						redInSum += sir[0];
						greenInSum += sir[1];
						blueInSum += sir[2];
					} else {
						redOutSum += sir[0];
						greenOutSum += sir[1];
						blueOutSum += sir[2];
					}
					// pb stops advancing once yOffset reaches lastHeight, so the seed never reads
					// past the last row of a short image.
					if (yOffset < lastHeight) {
						pb += pictureWidth;
					}
				}
				int pixelIndex = xOffset;
				int stackPointer = effectRadius;
				for (int yOffset = 0; yOffset < pictureHeight; yOffset++) {
					// The original alpha is kept; only RGB is replaced with the averaged channels.
					pixelsArray[pixelIndex] = (pixelsArray[pixelIndex] & 0xff000000) | (dv[redSum] << 16) | (dv[greenSum] << 8) | dv[blueSum];
					redSum -= redOutSum;
					greenSum -= greenOutSum;
					blueSum -= blueOutSum;
					int[] sir = stack[(stackPointer - effectRadius + radiusWidth) % radiusWidth];
					redOutSum -= sir[0];
					greenOutSum -= sir[1];
					blueOutSum -= sir[2];
					// Clamped bottom read offsets, as row times width, are computed on the first
					// column only and reused for all columns.
					if (xOffset == 0) {
						loopStoresAboveRadius[yOffset] = Math.min(yOffset + radiusWidthPlusOne, lastHeight) * pictureWidth;
					}
					int readIndex = loopStoresAboveRadius[yOffset] + xOffset;
					sir[0] = red_arr[readIndex];
					sir[1] = green_arr[readIndex];
					sir[2] = blue_arr[readIndex];
					redInSum += sir[0];
					greenInSum += sir[1];
					blueInSum += sir[2];
					redSum += redInSum;
					greenSum += greenInSum;
					blueSum += blueInSum;
					stackPointer = (stackPointer + 1) % radiusWidth;
					sir = stack[stackPointer];
					redOutSum += sir[0];
					greenOutSum += sir[1];
					blueOutSum += sir[2];
					redInSum -= sir[0];
					greenInSum -= sir[1];
					blueInSum -= sir[2];
					pixelIndex += pictureWidth;
				}
			}
			sentBitmap.setPixels(pixelsArray, 0, pictureWidth, 0, 0, pictureWidth, pictureHeight);
		} catch (Exception e) {
			sentBitmap = original;
		}
		return sentBitmap;
	}

	/**
	 * Writes PNG over any existing file; PNG is lossless, so the quality of 100 has no effect.
	 * Failures are printed rather than thrown, and the stream is closed in finally.
	 */
	public static void saveBitmapToFile(File f, Bitmap bitmap) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
