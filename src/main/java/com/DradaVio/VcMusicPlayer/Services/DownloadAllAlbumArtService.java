/*
 * Fetches album art for every song row whose av column is 0 and caches each image as a large file
 * plus a 100x100 thumbnail. The work starts in onCreate, not onStartCommand, so it runs once per
 * service instance; a background task walks the rows in order. For each song with no cached
 * thumbnail it asks Last.fm album.getinfo for an "extralarge" image URL. If that yields nothing
 * and the "deep_search" preference is on, it falls back to a web image search keyed on the song's
 * file path. A foreground notification tracks progress, and at the end the task posts a toast, a
 * completion notice and stops the service.
 */
package com.DradaVio.VcMusicPlayer.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.LastFmClient;
import unnamed.MediaUtils;
import android.support.v4.app.NotificationCompat;
import unnamed.SongDatabase;

public class DownloadAllAlbumArtService extends Service {

    public DownloadAllAlbumArtService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service if it kills it, so an
        // interrupted run is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SongDatabase db = new SongDatabase(getApplicationContext());
        String query = "select * from Audio where av=0;";
        // The returned list fixes both the order of processing and the total shown in the progress
        // bar; an empty list makes the loop skip straight to the completion notice.
        ArrayList<SingleDataHolder> holders = db.querySongs(query);
        AlbumArtDownloadTask art = new AlbumArtDownloadTask(this.getApplicationContext(), holders);
        art.execute();
    }

    class AlbumArtDownloadTask extends AsyncTask<String, String, String>{
        /**
         * progress doubles as the index into holders and as the value drawn in the progress bar.
         */
        int total, progress;
        Context context;
        ArrayList<SingleDataHolder> holders;
        NotificationManager manager;

        public AlbumArtDownloadTask(Context context,ArrayList<SingleDataHolder> holders ) {
            super();
            this.context = context;
            this.holders = holders;
            this.total = holders.size();
            this.progress = 0;
            manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        }

        @Override
        protected void onProgressUpdate(String... values) {

            super.onProgressUpdate(values);
            // Draws a determinate bar from the fields, not from values; for example, after 3 of 10
            // entries it shows 3 of 10.
            mBuilder.setProgress(total, progress, false);
            manager.notify(notificationId, mBuilder.build());
        }

        NotificationCompat.Builder mBuilder;
        /**
         * The same id 1011 is used for the foreground notification and for the completion notice,
         * so the finished message takes the progress notification's slot.
         */
        int notificationId = 1011, downloadCount = 0;
        boolean deepSearchEnabled;

        protected void onPreExecute() {
            mBuilder =
                    new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setContentTitle("Downloading AlbumArt")
                    .setContentText("Downloading AlbumArt")
                    .setSubText("In progress")
                    .setSmallIcon(R.drawable.notification_icon);
            mBuilder.setProgress(total, progress, false);
            // Read once per run with a default of true; a change made during the run has no effect
            // until the next start.
            deepSearchEnabled = context.getSharedPreferences(MediaUtils.prefName, MODE_MULTI_PROCESS).getBoolean("deep_search", true);
            startForeground(notificationId, mBuilder.build());
        }

        protected void onPostExecute(String result) {
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Downloaded " + downloadCount + " Album Art");
            // stopForeground(true) removes the ongoing notification before the completion notice
            // is posted under the same id; stopSelf then ends the service.
            stopForeground(true);
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setContentTitle("Downloading Complete")
                    .setContentText("Downloading Complete")
                    .setSubText("")
                    .setSmallIcon(R.drawable.notification_icon);
            manager.notify(notificationId, mBuilder.build());
            stopSelf();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... params) {
            String imageUrl;
            progress = 0;
            while(progress < total){
                // Cache names join albumId and artistId with "_", e.g. album 12 and
                // artist 3 give "12_3".
                File imageFile = new File(MediaUtils.getSmallImagePath(context, "" + holders.get(progress).albumId + "_" + holders.get(progress).artistId));
                // Only entries whose thumbnail file is missing are fetched; an existing thumbnail
                // is checked in the else branch instead.
                if(!imageFile.exists()){
                    imageUrl = null;
                    boolean downloaded = false;
                    try {
                        StringBuilder urlBuilder = new StringBuilder("http://ws.audioscrobbler.com/2.0/");
                        urlBuilder.append("?method=album.getinfo");
                        urlBuilder.append("&api_key=");
                        urlBuilder.append("YOUR_LASTFM_API_KEY");
                        // Artist and album are URL-encoded in UTF-8 so that spaces and "&" do not
                        // break the query; for example "Simon & Garfunkel" becomes
                        // "Simon+%26+Garfunkel".
                        urlBuilder.append("&artist=").append(URLEncoder.encode(holders.get(progress).artist, "UTF-8"));
                        urlBuilder.append("&album=").append(URLEncoder.encode(holders.get(progress).album, "UTF-8"));
                        Log.e("string builder",urlBuilder.toString());

                        LastFmClient client = new LastFmClient();
                        NodeList imageNodeList = client.parseXml(client.fetchXml(urlBuilder.toString())).getElementsByTagName("image");

                        // Every <image> element is scanned. If more than one is marked
                        // "extralarge", the last one wins.
                        for (int j = 0; j < imageNodeList.getLength(); j++)
                        {
                            Element imageNode = (Element)imageNodeList.item(j);
                            Log.e("what", "Size = " + imageNode.getAttribute("size")+" = "+client.getElementValue(imageNode));
                            if (imageNode.getAttribute("size").contentEquals("extralarge")) {
                                imageUrl =  client.getElementValue(imageNode);
                            }


                        }

                        if(imageUrl!=null) {
                            Bitmap image = MediaUtils.downloadBitmap(imageUrl);
                            if(image != null) {
                                File bigImage = new File(MediaUtils.getBigImagePath(context, "" + holders.get(progress).albumId + "_" + holders.get(progress).artistId));
                                File smallImage = new File(MediaUtils.getSmallImagePath(context, "" + holders.get(progress).albumId + "_" + holders.get(progress).artistId));
                                // An existing large image is never overwritten and no thumbnail is
                                // written in that case. A zero-length large image is deleted.
                                // Either way the entry counts as downloaded, so the web fallback
                                // is skipped.
                                if(!bigImage.exists()) {
                                    MediaUtils.saveBitmapToFile(bigImage, image);
                                    // The thumbnail is forced to 100x100 without filtering, so the
                                    // aspect ratio is not kept.
                                    Bitmap image2 = Bitmap.createScaledBitmap(image, 100, 100, false);
                                    MediaUtils.saveBitmapToFile(smallImage, image2);
                                    image2.recycle();
                                }else{
                                    if(bigImage.length() == 0){
                                        bigImage.delete();
                                    }
                                }
                                downloaded = true;
                                downloadCount++;
                            }
                        }
                    }catch (Exception e){Log.e("downloaded",e.toString());}
                    // Fall back to a web image search when Last.fm gave no usable art
                    if(!downloaded && deepSearchEnabled) {
                        try {
                            // Any exception here, or in the Last.fm block above, is only logged,
                            // and the loop moves on to the next entry. A null search result or a
                            // failed download leaves the entry without art.
                            JSONObject jsonObject = MediaUtils.findSuitableImage(MediaUtils.searchAlbumImages(holders.get(progress).path), 1200);
                            if (jsonObject != null) {
                                String url = jsonObject.optString("url");
                                Bitmap bmp = MediaUtils.downloadBitmap(url);
                                if (bmp != null) {
                                    // Images over 700 px on either side are halved once; for
                                    // example 1200x900 becomes 600x450, while 1600x1600 becomes
                                    // 800x800 and stays above 700.
                                    if(bmp.getWidth() > 700 || bmp.getHeight() > 700){
                                        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, false);
                                    }
                                    File bigImage = new File(MediaUtils.getBigImagePath(context, "" + holders.get(progress).albumId + "_" + holders.get(progress).artistId));
                                    File smallImage = new File(MediaUtils.getSmallImagePath(context, "" + holders.get(progress).albumId + "_" + holders.get(progress).artistId));
                                    // Unlike the Last.fm path, this path writes the large image
                                    // whether or not one already exists.
                                    MediaUtils.saveBitmapToFile(bigImage, bmp);
                                    bmp = Bitmap.createScaledBitmap(bmp, 100, 100, false);
                                    MediaUtils.saveBitmapToFile(smallImage, bmp);
                                    bmp.recycle();
                                    ++downloadCount;
                                }
                            }
                        }catch (Exception e){
                            Log.e("imageExtractionFromWeb:",e.toString());
                        }
                    }
                }else{
                    // An empty cached thumbnail is removed and the same entry is processed again
                    if(imageFile.length() == 0){
                        imageFile.delete();
                        File bigImage = new File(MediaUtils.getBigImagePath(context, "" + holders.get(progress).albumId + "_" + holders.get(progress).artistId));
                        if(bigImage.exists()){
                            bigImage.delete();
                        }
                        // Together with the ++progress below, this revisits the same index; for
                        // example index 4 goes to 3 and back to 4. On the second pass the
                        // thumbnail is missing, so the download branch runs.
                        --progress;
                    }
                }
                // Fires once per pass, including the pass that is revisited, so the bar may repeat
                // a value.
                publishProgress();
                ++progress;
            }


            // The result is unused; onPostExecute reports downloadCount instead.
            return null;
        }

    }

}
