/*
 * Serves image-cache requests that reach it as app-internal broadcasts with the action
 * "ImageDownloadService" and a sub-command in the "action" extra. All work is queued on one
 * single-thread executor, so jobs run one after another in the order they arrive.
 * "downloadAlbumArt" copies the MediaStore album art into the large-image and thumbnail cache.
 * When MediaStore has no art and the device is online, it hands the song to AlbumArtDownloader.
 * "artistImageDownload" starts ImageDownloader for an artist name, while "deepSearch" and
 * "imageDownload" update flags first read from preferences in onCreate.
 */
package com.DradaVio.VcMusicPlayer.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AlbumArtDownloader;
import unnamed.ImageDownloader;
import unnamed.MediaUtils;
import unnamed.SongDatabase;

public class ImageDownloadService extends Service{
    /**
     * A single worker thread serialises AlbumArtCacheTask, ImageDownloader and AlbumArtDownloader.
     * A follow-up web download is queued behind any jobs already submitted.
     */
    ExecutorService executor;
    /**
     * These flags are seeded from preferences at creation and then changed only by broadcasts.
     * Each AlbumArtDownloader receives the values current when it is created.
     */
    boolean deepSearchEnabled, imageDownloadEnabled;
    ActionReceiver actionReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        actionReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter("ImageDownloadService");
        // The receiver is registered before the executor exists; a broadcast that arrived in
        // between would be handled on the main thread and find executor still null.
        registerAppReceiver(actionReceiver, intentFilter);
        executor = Executors.newSingleThreadExecutor();
        SharedPreferences preferences = getSharedPreferences(MediaUtils.prefName, MODE_MULTI_PROCESS);
        imageDownloadEnabled = preferences.getBoolean("image_download", true);
        deepSearchEnabled = preferences.getBoolean("deep_search", true);
        super.onCreate();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
        // this receiver; older releases use the plain overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if(actionReceiver!=null){
            unregisterReceiver(actionReceiver);
        }
        super.onDestroy();
    }

    class ActionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if(intent.getExtras()!=null){
                action = intent.getExtras().getString("action");
            }
            if(action!=null) {
                if (action.equals("downloadAlbumArt")) {
                    // A missing id extra reads as 0 through getInt.
                    int trackId = intent.getExtras().getInt("trackId");
                    int albumId = intent.getExtras().getInt("albumId");
                    int artistId = intent.getExtras().getInt("artistId");
                    AlbumArtCacheTask task = new AlbumArtCacheTask(trackId, albumId, artistId, getApplicationContext());
                    task.executeOnExecutor(executor);
                }else if(action.equals("artistImageDownload")){
                    // When offline, the artist request is dropped, not queued.
                    if(MediaUtils.isNetworkConnected(getApplicationContext())){
                        ImageDownloader task = new ImageDownloader(getApplicationContext(), intent.getExtras().getString("artist"));
                        task.executeOnExecutor(executor);
                    }
                }else if(action.equals("deepSearch")){
                    // A missing extra reads as false, which turns the feature off.
                    deepSearchEnabled = intent.getExtras().getBoolean("deepSearch");
                }else if(action.equals("imageDownload")){
                    imageDownloadEnabled = intent.getExtras().getBoolean("imageDownload");
                }
            }
        }
    }

    class AlbumArtCacheTask extends AsyncTask<Void, Void, Void>{
        int trackId, albumId, artistId;
        Context context;
        /**
         * Written in doInBackground and read in onPostExecute on the main thread; it is set only
         * when MediaStore has no art path for the album.
         */
        boolean artMissing = false;

        AlbumArtCacheTask(int trackId, int albumId, int artistId, Context context){
            super();
            this.trackId = trackId;
            this.albumId = albumId;
            this.artistId = artistId;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File bitmapFile = new File( MediaUtils.getBigImagePath(context, "" + albumId + "_" + artistId));
            File thumbFile = new File(MediaUtils.getSmallImagePath(context, "" + albumId + "_" + artistId));
            // The work is skipped only when both cache files exist; a single missing file triggers
            // a refill of that file.
            if(!bitmapFile.exists() || !thumbFile.exists()){
                ContentResolver res = context.getContentResolver();
                // The projection puts ALBUM_ART at index 1, which is the column read below. A
                // query for an unknown album yields no row and so a null path.
                Cursor cur = res.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART}, "_id=?", new
                        String[]{"" + albumId}, null);
                String albumArt = null;
                if (cur.moveToFirst()) {
                    albumArt = cur.getString(1);
                }
                cur.close();
                if (albumArt != null) {
                    Bitmap mediaBitmap = MediaUtils.decodeBitmapFile(albumArt);
                    // If the file at the MediaStore path cannot be decoded, nothing is saved and
                    // artMissing stays false, so no web download follows.
                    if((!bitmapFile.exists() || !thumbFile.exists()) && mediaBitmap!=null) {
                        // Images over 700 px on either side are halved once; for example 1000x1000
                        // becomes 500x500 before saving.
                        if(mediaBitmap.getWidth() > 700 || mediaBitmap.getHeight() > 700){
                            mediaBitmap = Bitmap.createScaledBitmap(mediaBitmap, mediaBitmap.getWidth() / 2, mediaBitmap.getHeight() / 2, false);
                        }
                        if(!bitmapFile.exists()) {
                            MediaUtils.saveBitmapToFile(bitmapFile, mediaBitmap);
                        }
                        if(!thumbFile.exists()) {
                            // The thumbnail is scaled from the possibly halved bitmap to a fixed
                            // 100x100, and only the missing file is written.
                            mediaBitmap = Bitmap.createScaledBitmap(mediaBitmap, 100, 100, false);
                            MediaUtils.saveBitmapToFile(thumbFile, mediaBitmap);
                        }
                    }
                    if (mediaBitmap != null) {
                        mediaBitmap.recycle();
                    }
                } else {
                    artMissing = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            startTrackArtDownload(aVoid);
        }

        // No local album art: try fetching it from the web when online
        protected void startTrackArtDownload(Void aVoid){
            if(artMissing) {
                if(MediaUtils.isNetworkConnected(getApplicationContext())) {
                    SongDatabase database = new SongDatabase(context);
                    SingleDataHolder holder = database.getSongById(trackId);
                    // The song is looked up by trackId to give the web downloader the full record;
                    // it runs on the same executor after any jobs already queued.
                    AlbumArtDownloader albumArtDownloader = new AlbumArtDownloader(getApplicationContext(), holder, deepSearchEnabled, imageDownloadEnabled, false);
                    albumArtDownloader.executeOnExecutor(executor);
                }
            }
            super.onPostExecute(aVoid);
        }

    }

}
