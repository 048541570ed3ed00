/*
 * Downloads cover art for one track in the background and caches it as a large image and a 100x100
 * thumbnail, both keyed by album id and artist id. For audio entries (av == 0), doInBackground
 * first asks the Last.fm album.getinfo XML service for the "extralarge" image and downloads it. If
 * that does not succeed and fetchFromWeb is set, it falls back to an image search on the track
 * path through MediaUtils. Nothing is fetched unless downloadEnabled is set. The task result is
 * always null, so onPostExecute only sends a broadcast, and only when notifyOnFinish is set.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlbumArtDownloader extends AsyncTask<String, Object, String> {
	private boolean fetchFromWeb;
	private boolean downloadEnabled;
	private Context context;
	private SingleDataHolder track;
	/**
	 * Holds the URL of the last "extralarge" image found in the response, and stays null when the
	 * response has none.
	 */
	private String artUrl;
	private boolean notifyOnFinish;
	
	public AlbumArtDownloader(Context context, SingleDataHolder track, boolean fetchFromWeb, boolean downloadEnabled, boolean notifyOnFinish) {
		this.fetchFromWeb = fetchFromWeb;
		this.downloadEnabled = downloadEnabled;
		this.context = context;
		this.track = track;
		this.notifyOnFinish = notifyOnFinish;
	}
	
	/**
	 * Sends action "Player" with extra action=viewPagerNotify so a receiver can refresh its pages;
	 * path is always null here.
	 */
	protected void onPostExecute(String path) {
		if (this.notifyOnFinish) {
    		Intent notifyViewPagerIntent = new Intent();
    		notifyViewPagerIntent.setAction("Player");
    		notifyViewPagerIntent.putExtra("action", "viewPagerNotify");
    		context.sendBroadcast(notifyViewPagerIntent);
    	}
		super.onPostExecute(path);
	}

	@Override
	protected String doInBackground(String... params) {
		boolean downloadFromWebSuccess = false;
		if (downloadEnabled) {
			try {
				// Only audio entries try Last.fm. For any other av value the success flag stays
				// false, so the fallback search can still run.
				if (track.av == 0) {
					// download from last.fm
					StringBuilder urlBuilder = new StringBuilder("http://ws.audioscrobbler.com/2.0/");
					urlBuilder.append("?method=album.getinfo").append("&api_key=").append("YOUR_LASTFM_API_KEY");
					urlBuilder.append("&artist=").append(URLEncoder.encode(track.artist, "UTF-8"));
					urlBuilder.append("&album=").append(URLEncoder.encode(track.album, "UTF-8"));
					LastFmClient requester = new LastFmClient();
					NodeList images = requester.parseXml(requester.fetchXml(urlBuilder.toString())).getElementsByTagName("image");
					// If several image elements are marked extralarge, the last one wins.
					for (int i = 0; i < images.getLength(); i++) {
						Element image = (Element) images.item(i);
						if (image.getAttribute("size").contentEquals("extralarge")) {
							artUrl = requester.getElementValue(image);
						}
					}
					if (artUrl != null) {
						Bitmap albumArt = MediaUtils.downloadBitmap(artUrl);
						if (albumArt != null) {
							// The image is halved only once: 1000x800 becomes 500x400, but
							// 2000x1600 becomes 1000x800, which is still above 700.
							if (albumArt.getWidth() > 700 || albumArt.getHeight() > 700)
								albumArt = Bitmap.createScaledBitmap(albumArt, albumArt.getWidth()/2, albumArt.getHeight()/2, false);
							// The key joins the ids with "_": album 12 and artist 3 give "12_3".
							// NowPlayingAdapter2 reads thumbnails with the same key.
							File bigCover = new File(MediaUtils.getBigImagePath(context, ""+track.albumId+"_"+track.artistId));
							File smallCover = new File(MediaUtils.getSmallImagePath(context, ""+track.albumId+"_"+track.artistId));
							// An existing big cover is kept and the thumbnail is not rewritten. An
							// existing zero-length file is deleted so a later run can write it,
							// and that case still counts as success.
							if (!bigCover.exists()) {
								MediaUtils.saveBitmapToFile(bigCover, albumArt);
								albumArt = Bitmap.createScaledBitmap(albumArt, 100, 100, false);
								MediaUtils.saveBitmapToFile(smallCover, albumArt);
							} else {
								if (bigCover.length() == 0)
									bigCover.delete();
							}
							// Frees whichever bitmap albumArt refers to now: the 100x100 copy
							// after a save, or the downloaded image when the cover already
							// existed.
							albumArt.recycle();
							downloadFromWebSuccess = true;
						} else
							downloadFromWebSuccess = false;
					}
				}
			} catch (Exception e) {
				Log.e("Error while downloading", e.toString());
				downloadFromWebSuccess = false;
			}
			if (!downloadFromWebSuccess && fetchFromWeb) {
				try {
					// The search is keyed on the track's file path, and the 1200 is passed through
					// to MediaUtils.findSuitableImage.
					JSONObject suitableImage = MediaUtils.findSuitableImage(MediaUtils.searchAlbumImages(track.path), 1200);
					if (suitableImage != null) {
						Bitmap albumArt = MediaUtils.downloadBitmap(suitableImage.optString("url"));
						if (albumArt != null) {
							if (albumArt.getWidth() > 700 || albumArt.getHeight() > 700)
								albumArt = Bitmap.createScaledBitmap(albumArt, albumArt.getWidth()/2, albumArt.getHeight()/2, false);
							File bigCover = new File(MediaUtils.getBigImagePath(context, ""+track.albumId+"_"+track.artistId));
							File smallCover = new File(MediaUtils.getSmallImagePath(context, ""+track.albumId+"_"+track.artistId));
							// Unlike the Last.fm branch, this branch overwrites any cover files
							// that already exist.
							MediaUtils.saveBitmapToFile(bigCover, albumArt);
							Bitmap smallBitmap = Bitmap.createScaledBitmap(albumArt, 100, 100, false);
							MediaUtils.saveBitmapToFile(smallCover, smallBitmap);
							smallBitmap.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("imageExtractionFromWeb:", e.toString());
				}
			}
		}
		return null;
	}

}
