/*
 * Downloads cover images for every library song with av 0, in a background task started when the
 * service is created. For each song without a small cached image, it first asks the album.getinfo
 * web method for an "extralarge" image URL. If deep search is on and nothing was fetched, it falls
 * back to an image search keyed by file path. Each bitmap found is saved as a large file plus a
 * 100×100 copy, named albumId_artistId. A foreground notification shows progress as index of
 * total, and at the end a toast and a completion notice report the count before the service stops
 * itself.
 */
package com.DradaVio.VcMusicPlayer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.LastFmClient;
import unnamed.MediaUtils;
import android.support.v4.app.NotificationCompat;
import unnamed.SongDatabase;

public class DownloadAllAlbumArtService extends Service {

    /**
     * No binding is offered; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Work begins in onCreate, so a second start while this instance is alive launches no second
     * task.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SongDatabase songDatabase=new SongDatabase(getApplicationContext());
        ArrayList<SingleDataHolder> mediaFiles=songDatabase.querySongs("select * from Audio where av=0;");
        new AlbumArtDownloadTask(getApplicationContext(),mediaFiles).execute(new String[0]);
    }

    /**
     * The system does not restart the service if it is killed; the task from onCreate is the only
     * work it does.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * The three overrides at the end cast the Object parameters to String types and delegate to
     * the named methods. index and total are fields so the progress callback on the main thread
     * can read the loop's position.
     */
    class AlbumArtDownloadTask extends AsyncTask {
        ArrayList<SingleDataHolder> mediaFiles;
        /**
         * notificationId is shared by the foreground progress notice and the completion notice.
         * savedCount counts entries saved by either path.
         */
        int notificationId=1011,index,total,savedCount=0;
        private Context context;
        NotificationManager notificationManager;
        boolean isDeepSearchEnabled;
        NotificationCompat.Builder notificationBuilder;
        String contentUrl;
        /**
         * Runs on the main thread after the loop. stopForeground(true) removes the progress
         * notice, a new notice under the same id reports completion, and stopSelf ends the
         * service.
         */
        protected void onDownloadFinished(String result) {
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Downloaded " + savedCount + " Album Art");
            stopForeground(true);
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle("Downloading Complete").setContentText("Downloading Complete").setSubText("").setSmallIcon(R.drawable.notification_icon);
            notificationManager.notify(notificationId,notificationBuilder.build());
            stopSelf();
            super.onPostExecute(result);
        }


        /**
         * Called once per entry through publishProgress. It reads index when the main thread runs
         * it, which may already be past the entry that published.
         */
        protected void updateProgress(String... progresss) {
            super.onProgressUpdate(progresss);
            notificationBuilder.setProgress(total,index,false);
            notificationManager.notify(notificationId,notificationBuilder.build());
        }

        /**
         * Art files are named by albumId and artistId joined by "_": album 12 with
         * artist 3 gives "12_3". An entry is skipped when its small image already exists.
         */
        protected String downloadAlbumArt(String... arg0) {
            // index is the shared field, so updateProgress sees this loop's position.
            for (index = 0; index < total; ++index) {
                File smallImage = new File(MediaUtils.getSmallImagePath(context, "" + mediaFiles.get(index).albumId + "_" + mediaFiles.get(index).artistId));
                if (!smallImage.exists()) {
                    boolean isDownloaded=false;
                        try {
                            // Reset for each entry so a URL found for an earlier song is never
                            // reused.
                            contentUrl = null;
                            StringBuilder builder= new StringBuilder("http://ws.audioscrobbler.com/2.0/");
                                builder.append("?method=album.getinfo");
                                builder.append("&api_key=");
                                builder.append("YOUR_LASTFM_API_KEY");
                                builder.append("&artist=");
                                builder.append(URLEncoder.encode(mediaFiles.get(index).artist,"UTF-8"));
                                builder.append("&album=");
                                builder.append(URLEncoder.encode(mediaFiles.get(index).album,"UTF-8"));
                            LastFmClient client=new LastFmClient();
                                InputStream stream=client.fetchXml(builder.toString());
                                Document document=client.parseXml(stream);
                                NodeList imageElements = document.getElementsByTagName("image");
                                Element element;
                                // Every image element is checked, and the last one with size
                                // "extralarge" wins. The log line prints each size and URL.
                                for(int imageIndex=0;imageIndex<imageElements.getLength();++imageIndex){
                                    element= (Element) imageElements.item(imageIndex);
                                    Log.e("what","Size = "+element.getAttribute("size")+" = "+client.getElementValue(element));
                                    if(element.getAttribute("size").contentEquals("extralarge")){
                                        contentUrl = client.getElementValue(element);
                                    }
                                }
                                if (contentUrl!=null){
                                    Bitmap bitmap= MediaUtils.downloadBitmap(contentUrl);
                                    if (bitmap!=null) {
                                        File largeArt = new File(MediaUtils.getBigImagePath(context, "" + mediaFiles.get(index).albumId + "_" + mediaFiles.get(index).artistId));
                                        File smallArt = new File(MediaUtils.getSmallImagePath(context, "" + mediaFiles.get(index).albumId + "_" + mediaFiles.get(index).artistId));
                                        // An existing large file is not rewritten; a zero-length
                                        // one is deleted.
                                        if (!largeArt.exists()) {
                                            MediaUtils.saveBitmapToFile(largeArt, bitmap);
                                            Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                                            MediaUtils.saveBitmapToFile(smallArt, smallBitmap);
                                            smallBitmap.recycle();
                                        } else {
                                            if (largeArt.length() == 0)
                                                largeArt.delete();
                                        }
                                        // Set whenever a bitmap was fetched, which keeps the deep
                                        // search from running for this entry.
                                        isDownloaded=true;
                                        savedCount++;
                                    }
                                }
                        } catch (Exception e) {
                            Log.e("downloaded", e.toString());
                        }
                    // Deep search is on when the "deep_search" preference is absent.
                    if (!isDownloaded && isDeepSearchEnabled) {
                        try {
                            JSONArray array = MediaUtils.searchAlbumImages(mediaFiles.get(index).path);
                            int suggestedSize = 1200;
                            JSONObject object = MediaUtils.findSuitableImage(array, suggestedSize);
                            if (object != null) {
                                Bitmap bitmap = MediaUtils.downloadBitmap(object.optString("url"));
                                if (bitmap != null) {
                                    // Images wider or taller than 700 px are halved on both sides,
                                    // so 1200×900 becomes 600×450 and 1400×600 becomes 700×300.
                                    // Smaller ones are saved as they are.
                                    if (bitmap.getWidth() > 700 || bitmap.getHeight() > 700) {
                                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                                    }
                                    File largeArt = new File(MediaUtils.getBigImagePath(context, "" + mediaFiles.get(index).albumId + "_" + mediaFiles.get(index).artistId));
                                    File smallArt = new File(MediaUtils.getSmallImagePath(context, "" + mediaFiles.get(index).albumId + "_" + mediaFiles.get(index).artistId));
                                    // Unlike the first path, both files are written here even when
                                    // a large file already exists.
                                    MediaUtils.saveBitmapToFile(largeArt, bitmap);
                                    Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                                    MediaUtils.saveBitmapToFile(smallArt, smallBitmap);
                                    smallBitmap.recycle();
                                    savedCount++;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("imageExtractionFromWeb:", e.toString());
                        }
                    }
                } else {
                    // an empty cached file is removed and the same entry is processed again
                    if (smallImage.length() == 0) {
                        smallImage.delete();
                        File largeImage = new File(MediaUtils.getBigImagePath(context, "" + mediaFiles.get(index).albumId + "_" + mediaFiles.get(index).artistId));
                        if (largeImage.exists())
                            largeImage.delete();
                        // With the loop's ++, this decrement repeats the same entry. Its small
                        // file is now gone, so the next pass takes the download branch; total is
                        // unchanged.
                        index--;
                    }
                }
                // Progress is published for every entry, including skipped and repeated ones.
                publishProgress(new String[0]);
            }
            return null;

        }

        /**
         * Runs on the main thread inside onCreate. It reads the deep search setting once and puts
         * the service in the foreground with a 0/total bar before any download begins.
         */
        public AlbumArtDownloadTask(Context context,ArrayList<SingleDataHolder> mediaFiles) {
            this.context=context;
            this.mediaFiles=mediaFiles;
            total=mediaFiles.size();
            index=0;
            notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle("Downloading AlbumArt").setContentText("Downloading AlbumArt").setSubText("In progress").setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setProgress(total,index,false);
            SharedPreferences sharedPreferences = context.getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS);
            isDeepSearchEnabled=sharedPreferences.getBoolean("deep_search",true);
            startForeground(notificationId,notificationBuilder.build());
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadFinished((String)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadAlbumArt((String[])params);
        }
    }
}
