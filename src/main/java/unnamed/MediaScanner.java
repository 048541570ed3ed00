/*
 * Brings the app's song table in line with the device media store on a background thread, handling
 * music and videos separately. The constructor records the start time and can post a progress
 * notification. scan matches store rows to table rows by id, then by title. It inserts new tracks
 * with genre, thumbnail, date and formatted duration, and deletes rows the store no longer has.
 * onPostExecute then replaces the notification, under the same id, with the added counts.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.provider.MediaStore;
import android.util.Log;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MediaScanner extends AsyncTask<String, Integer, String> {

	Context context;
	long startTime;
	boolean scanAudio;
	boolean scanVideo;
	NotificationCompat.Builder builder;
	boolean showNotification;
	NotificationManager notificationManager;
	/**
	 * The progress and completion notifications share this id, so the second replaces the first.
	 */
	int notificationId = 1012;
	/**
	 * Raised by insertAudio and insertVideo during the scan and shown in the completion
	 * notification.
	 */
	int addedCount = 0;
	int videoCount = 0;

	@Override
	protected String doInBackground(String... params) {
		return scan(params);
	}

	public MediaScanner(Context context, boolean scanAudio, boolean scanVideo, boolean show_notification) {
		this.context = context;
		this.scanAudio = scanAudio;
		this.scanVideo = scanVideo;
		this.startTime = System.currentTimeMillis();
		this.showNotification = show_notification;
		if (show_notification) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			builder = new NotificationCompat.Builder(context);
			builder.setContentTitle("Scanning").setTicker("Scanning").setContentText("Scan In Progress").setSmallIcon(R.drawable.notification_icon);
			notificationManager.notify(notificationId, builder.build());

		}
	}

	protected String scan(String... params) {
		SongDatabase db = new SongDatabase(context);
		if (scanAudio) {
			ArrayList<SingleDataHolder> tracksToInsert = new ArrayList<SingleDataHolder>();
			// Every stored audio row starts as a deletion candidate. It leaves the list once the
			// media store still holds it, either under the same id or matched by title and artist
			// below.
			ArrayList<SingleDataHolder> deletionList = db.querySongs("select * from Audio where av=0;");
			Cursor tempCursor = queryAudio();
			while (tempCursor.moveToNext()) {
				int deletionCount = deletionList.size();
				boolean ID_SAME = false;
				int songid = tempCursor.getInt(tempCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
				// A row whose id is already stored needs no change. Only rows with unknown ids
				// become insert candidates.
				for (int x = 0; x < deletionCount; x++) {
					if (songid == deletionList.get(x).id) {
						ID_SAME = true;
						deletionList.remove(x);
						break;
					}
				}
				if (!ID_SAME) {
					tracksToInsert.add(audioFromCursor(tempCursor, tempCursor.getPosition()));
				}
			}
			tempCursor.close();
			int insertSize = tracksToInsert.size();
			for (int x = 0; x < insertSize; x++) {
				boolean SongMatch = false;
				int deletionCount = deletionList.size();
				for (int y = 0; y < deletionCount; y++) {

					// A new id whose title and artist match a leftover stored row is taken as the
					// same track under a new id, so that row is updated instead of a duplicate
					// being inserted. For example, with stored ids 1 and 2 and store ids 1 and 3,
					// where 3 has the title and artist of 2: row 1 is kept, row 2 is updated from
					// 3, and nothing is deleted.
					if (!(tracksToInsert.get(x).name.equals(deletionList.get(y).name) && tracksToInsert.get(x).artist.equals(deletionList.get(y).artist))) {

					} else {
						SongMatch = true;
						db.updateSong(tracksToInsert.get(x), deletionList.get(y));
						deletionList.remove(y);
						break;
					}
				}
				if (!SongMatch) {
					insertAudio(tracksToInsert.get(x));
				}
			}
			// Rows left here matched nothing in the media store and are removed.
			db.deleteSongs(deletionList);
		}
		if (scanVideo) {
			ArrayList<SingleDataHolder> deletionList = db.querySongs("select * from Audio where av=1;");
			ArrayList<SingleDataHolder> tracksToInsert = new ArrayList<SingleDataHolder>();
			Cursor tempCursor = queryVideo();
			while (tempCursor.moveToNext()) {
				int deletionCount = deletionList.size();
				boolean ID_SAME = false;
				int songid = tempCursor.getInt(tempCursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID));
				for (int x = 0; x < deletionCount; x++) {
					if (songid == deletionList.get(x).id) {
						ID_SAME = true;
						deletionList.remove(x);
						break;
					}
				}
				if (!ID_SAME) {
					tracksToInsert.add(videoFromCursor(tempCursor, tempCursor.getPosition()));
				}
			}
			tempCursor.close();
			int insertSize = tracksToInsert.size();
			for (int x = 0; x < insertSize; x++) {
				boolean SongMatch = false;
				int deletionCount = deletionList.size();
				for (int y = 0; y < deletionCount; y++) {
					// Videos are matched by name alone, since videoFromCursor fills in no artist.
					if (tracksToInsert.get(x).name.equals(deletionList.get(y).name)) {
						SongMatch = true;
						db.updateSong(tracksToInsert.get(x), deletionList.get(y));
						deletionList.remove(y);
						break;
					}
				}
				if (!SongMatch) {
					insertVideo(tracksToInsert.get(x));
				}
			}
			db.deleteSongs(deletionList);
		}
		return null;
	}

	void insertAudio(SingleDataHolder songHolder) {
		try {
			// Any exception in the steps below skips this track entirely: it is neither inserted
			// nor counted.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(songHolder.path);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (genre != null) {
				songHolder.genre = genre;
			} else {
				songHolder.genre = "Unknown";
			}
			retriever.release();
			// Album art is cached once per album and artist pair, so tracks from the same album
			// share one thumbnail file.
			File file = new File(MediaUtils.getSmallImagePath(context, "" + songHolder.albumId + "_" + songHolder.artistId));
			if (!file.exists()) {
				ContentResolver cr = context.getContentResolver();
				String[] projection = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART };
				Cursor crs = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Albums._ID + "=?", new String[] { "" + songHolder.albumId }, null);
				String originalPath = null;
				if (crs.moveToFirst()) {
					originalPath = crs.getString(crs.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
				}
				crs.close();
				if (originalPath != null) {
					// The album art is decoded scaled toward 100 by 100 and written into the cache
					// file as PNG.
					Bitmap tempBitmap = MediaUtils.decodeScaledFile(originalPath, 100, 100);
					FileOutputStream tempStream = new FileOutputStream(file);
					tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, tempStream);
					tempStream.close();
					tempBitmap.recycle();
				}
			} else if (file.length() == 0) {
				file.delete();
			}
			// lastModified returns 0 when the time cannot be read, in which case the current time
			// is used.
			long songCreationTime = new File(songHolder.path).lastModified();
			if (songCreationTime > 0) {
				songHolder.createdAt = songCreationTime;
			} else {
				songHolder.createdAt = System.currentTimeMillis();
			}
			// Time is in milliseconds. 3723000 gives dur 3723, min 62 and hours 1, formatted as
			// "1:02:03". 185000 gives "03:05".
			long dur = songHolder.Time / 1000;
			long min = dur / 60;
			long hours = min / 60;
			if (hours > 0) {
				songHolder.time = String.format("%d:%02d:%02d", hours, min % 60, dur % 60);
			} else {
				songHolder.time = String.format("%02d:%02d", min, dur % 60);
			}
			new SongDatabase(context).insertSong(songHolder);
			Log.e("insertedAudio", songHolder.name);
			addedCount++;

		} catch (Exception e) {
			Log.e("err inserting scan", e.toString());
			Log.e("NotInsertedAudio", songHolder.name);
		}

	}

	void insertVideo(SingleDataHolder track) {
		long dur = track.Time / 1000;
		long min = dur / 60;
		long hours = min / 60;
		// Only videos of at least two whole minutes are kept. At 119 seconds min is 1, so the
		// video is neither thumbnailed nor inserted.
		if (min > 1) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(track.path);
				Bitmap frame1 = retriever.getFrameAtTime();
				if (frame1 != null) {
					// The frame is stored as "v" plus the video id, replacing any earlier file. It
					// is scaled to exactly 100 by 100 without keeping its aspect ratio.
					File file = new File(MediaUtils.getSmallImagePath(context, "v" + track.id));
					if (file.exists()) {
						file.delete();
					}
					Bitmap temp2 = Bitmap.createScaledBitmap(frame1, 100, 100, false);
					FileOutputStream fio = new FileOutputStream(file);
					temp2.compress(Bitmap.CompressFormat.PNG, 100, fio);
					fio.close();
					temp2.recycle();
				}
				
				retriever.release();
				// Counts each video whose frame step finished without an exception, even when no
				// frame came back.
				videoCount++;
			} catch (Exception e) {
				Log.e("wow some errors", e.toString());
			}

			// The insert below runs even when the thumbnail step failed.
			long songCreationTime = new File(track.path).lastModified();
			if (songCreationTime > 0) {
				track.createdAt = songCreationTime;
			} else {
				track.createdAt = System.currentTimeMillis();
			}
			if (hours > 0) {
				track.time = String.format("%d:%02d:%02d", hours, min % 60, dur % 60);
			} else {
				track.time = String.format("%02d:%02d", min, dur % 60);
			}
			track.genre = null;
			track.av = 1;
			SongDatabase db = new SongDatabase(context);
			db.insertSong(track);
			Log.e("InsertedVideo", track.name);
		}
	}

	SingleDataHolder audioFromCursor(Cursor cursor, int position) {
		SingleDataHolder holder = new SingleDataHolder();
		// The cursor moves to the given position, which scan passes as its current one. When the
		// cursor is null or the move fails, an empty holder is returned.
		if (cursor != null && cursor.moveToPosition(position)) {
			int albumId = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
			int artistId = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST_ID));
			String name = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
			// Uses the display name when the track has no title.
			if (name == null) {
				name = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
			}
			holder.id = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
			holder.albumId = albumId;
			holder.artistId = artistId;
			holder.name = name;
			holder.artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
			holder.album = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
			holder.path = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
			holder.Time = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
			holder.av = 0;
		}

		return holder;
	}

	SingleDataHolder videoFromCursor(Cursor cursor, int position) {
		SingleDataHolder holder = new SingleDataHolder();
		if (cursor != null && cursor.moveToPosition(position)) {
			String name = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME));
			if (name == null) {
				File file = new File(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA)));
				name = file.getName();
			}
			holder.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			// The video id doubles as albumId so that SongListAdapter2 finds the thumbnail saved
			// under "v" plus the id.
			holder.albumId = holder.id;
			holder.name = name;
			holder.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
			holder.Time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
			holder.av = 1;
		}
		return holder;
	}

	Cursor queryAudio() {
		Cursor cur = null;
		String[] proj = new String[] { android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.ALBUM_ID,
				android.provider.MediaStore.Audio.Media.ARTIST_ID, android.provider.MediaStore.Audio.Media.DISPLAY_NAME, android.provider.MediaStore.Audio.Media.ARTIST,
				android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.DURATION, android.provider.MediaStore.Audio.Media.DATA };
		// Returns only rows flagged as music, in the store's default order.
		cur = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
		return cur;
	}

	Cursor queryVideo() {
		String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION };
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		return cursor;
	}
	@Override
	protected void onPostExecute(String result) {
		notifyScanComplete(result);
	}
	protected void notifyScanComplete(String result) {
        // startTime is reused to hold the elapsed milliseconds of the whole scan.
        startTime = System.currentTimeMillis() - startTime;
        Log.e("TimeTaken MediaUpdate", "" + startTime);
        if (showNotification) {
            builder = new NotificationCompat.Builder(context);
            builder.setContentTitle("Scan Complete").setTicker("Scan Complete").setContentText("Tracks Added:"+addedCount+"\nVideoAdded:"+videoCount).setSmallIcon(R.drawable.notification_icon);
            notificationManager.notify(notificationId, builder.build());
        }

        super.onPostExecute(result);
    }

}
