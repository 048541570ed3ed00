/*
 * Looks up and caches album art for one track in a background task. downloadAlbumArt first queries
 * the Last.fm album.getinfo service when the track's av flag is 0. It takes the extralarge image
 * URL from the XML reply, downloads and shrinks the bitmap, and writes a full-size file and a
 * 100x100 file under the key albumId_artistId. If that did not succeed and fetchFromWeb is set, it
 * runs an image search on the track path and stores the result under the same key. When the task
 * ends, finishDownload can broadcast to the player so it refreshes its pages.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches album art, first from Last.fm for audio tracks, then optionally from a web image search.
 * Each result is saved as a full-size file and a 100x100 file under albumId_artistId.
 */
public class AlbumArtDownloadTask extends AsyncTask<String, String, String> {
    private Context context;
    /**
     * Turns on the image-search fallback, which is used only when the Last.fm step did not
     * succeed.
     */
    private boolean fetchFromWeb;
    /**
     * When false, downloadAlbumArt returns at once and nothing is fetched or written.
     */
    private boolean allowDownload;
    private SingleDataHolder track;
    /**
     * When set, finishDownload sends the Player broadcast after the work ends, whether or not an
     * image was saved.
     */
    private boolean notifyPlayer;

    public AlbumArtDownloadTask(Context context, SingleDataHolder track, boolean fetchFromWeb, boolean allowDownload, boolean notifyPlayer) {
        this.fetchFromWeb = fetchFromWeb;
        this.allowDownload = allowDownload;
        this.context = context;
        this.track = track;
        this.notifyPlayer = notifyPlayer;
    }

    @Override
    protected String doInBackground(String... params) {
        return downloadAlbumArt(params);
    }

    @Override
    protected void onPostExecute(String path) {
        finishDownload(path);
    }

    /**
     * Called from onPostExecute on the UI thread; path is always null because downloadAlbumArt
     * returns null in every case.
     */
    protected void finishDownload(String path) {
        if (notifyPlayer) {
            Intent intent = new Intent();
            intent.setAction("Player");
            intent.putExtra("action", "viewPagerNotify");
            context.sendBroadcast(intent);
        }
        super.onPostExecute(path);
    }

    /**
     * Set from the Last.fm reply; if several image elements are marked extralarge, the last one
     * read wins.
     */
    private String imageUrl;

    /**
     * The result is the files written, which other code finds by the albumId_artistId key, not the
     * returned value.
     */
    protected String downloadAlbumArt(String... params) {
        if (!allowDownload)
            return null;
        // Set only once a Last.fm bitmap was decoded; it decides whether the web fallback runs.
        boolean success = false;
        try {
            // Only tracks with av equal to 0 go to Last.fm; any other track goes straight to the
            // fallback check.
            if (track.av == 0) {
                //trying to download from last.fm

                StringBuilder urlBuilder = new StringBuilder("http://ws.audioscrobbler.com/2.0/");
                urlBuilder.append("?method=album.getinfo");
                urlBuilder.append("&api_key=");
                urlBuilder.append("YOUR_LASTFM_API_KEY");
                // Artist and album are URL-encoded as UTF-8 so spaces and symbols survive in the
                // query; a null artist or album throws here, is caught below, and leaves success
                // false.
                urlBuilder.append("&artist=").append(URLEncoder.encode(track.artist, "UTF-8"));
                urlBuilder.append("&album=").append(URLEncoder.encode(track.album, "UTF-8"));

                LastFmClient client = new LastFmClient();
                NodeList images = client.parseXml(client.fetchXml(urlBuilder.toString())).getElementsByTagName("image");
                for (int i = 0; i < images.getLength(); i++) {
                    Element item = ((Element) images.item(i));
                    if (item.getAttribute("size").contentEquals("extralarge")) {
                        imageUrl = client.getElementValue(item);
                    }

                }
                // If no image element is marked extralarge, imageUrl stays null and success stays
                // false.
                if (imageUrl != null) {
                    Bitmap bitmap = MediaUtils.downloadBitmap(imageUrl);
                    if (bitmap != null) {
                        // The longer side decides the scaling: above 700, both sides are halved
                        // once, so 1600x1200 becomes 800x600, which is still over 700.
                        int max = bitmap.getHeight();
                        max = bitmap.getWidth() > max ? bitmap.getWidth() : max;
                        if (max > 700)
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                        File file = new File(MediaUtils.getBigImagePath(context, track.albumId + "_" + track.artistId));
                        File file2 = new File(MediaUtils.getSmallImagePath(context, track.albumId + "_" + track.artistId));
                        // An existing full-size file is kept and nothing is written. An empty one
                        // is deleted, yet success is still set, so the web step is not tried on
                        // this run.
                        if (!file.exists()) {
                            MediaUtils.saveBitmapToFile(file, bitmap);
                            // The small copy is scaled to exactly 100x100, ignoring the aspect
                            // ratio.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                            MediaUtils.saveBitmapToFile(file2, bitmap);
                        } else {
                            if (file.length() == 0)
                                file.delete();
                        }
                        bitmap.recycle();
                        success = true;
                    }
                }


            }
        } catch (Exception e) {
            // Any failure in the Last.fm step, whether network or parsing, lands here and leaves
            // success false, so the fallback can still run.
            Log.e("Error while downloading", e.toString());
        }
        if (!success) {
            if (fetchFromWeb) {
                try {
                    //trying to extractImage from web in exceptional cases
                    JSONArray googleArray = MediaUtils.searchAlbumImages(track.path);
                    JSONObject imageObj = MediaUtils.findSuitableImage(googleArray, 1200);
                    if (imageObj != null) {
                        Bitmap bitmap = MediaUtils.downloadBitmap(imageObj.optString("url"));

                        if (bitmap != null) {
                            int max = bitmap.getHeight();
                            max = bitmap.getWidth() > max ? bitmap.getWidth() : max;
                            if (max > 700)
                                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                            File file = new File(MediaUtils.getBigImagePath(context, track.albumId + "_" + track.artistId));
                            File file2 = new File(MediaUtils.getSmallImagePath(context, track.albumId + "_" + track.artistId));
                            // Unlike the Last.fm branch, both files are written here without first
                            // checking whether they exist.
                            MediaUtils.saveBitmapToFile(file, bitmap);
                            //resize bitmap
                            bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                            MediaUtils.saveBitmapToFile(file2, bitmap);
                            bitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    // Fallback failures are only logged; the task still returns null and
                    // finishDownload still runs.
                    Log.e("imageExtractionFromWeb:", e.toString());
                }
            }
        }
        return null;
    }
}
