package com.DradaVio.VcMusicPlayer.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import unnamed.MediaUtils;
import android.support.v4.app.NotificationCompat;
import unnamed.SongDatabase;

/**
 * A one-off media scan. The task starts in onCreate, so another start request while the service is
 * alive does not run a second scan.
 */
public class Scanning extends Service {

    public Scanning() {

    }
    @Override
    public void onCreate() {
        // AsyncTask.execute runs onPreExecute on this thread before it returns, so the cursors,
        // totalCount and the foreground notification exist before doInBackground reads them.
        new MediaScanTask(getApplicationContext()).execute();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed mid-scan, the system does not recreate the service, so the scan
        // is not retried automatically.
        return START_NOT_STICKY;
    }

    /**
     * Works in three phases: audio rows, then video rows, then thumbnails. Each kept row is
     * inserted into SongDatabase as it is read.
     */
    class MediaScanTask extends AsyncTask<String,Integer,Integer> {
        Context context;
        Cursor audioCursor;
        Cursor videoCursor;
        int totalCount;
        int progress;
        NotificationManager mNotifyManager ;
        NotificationCompat.Builder notificationBuilder;
        /**
         * Every notify and startForeground call uses this same id, so each update replaces the
         * previous notification instead of adding another.
         */
        int notificationId=1011;


        public MediaScanTask(Context applicationContext) {
          context=applicationContext;
        }

         @Override
         protected void onPostExecute(Integer result){
             Scanning.this.stopForeground(true);
             notificationBuilder = new NotificationCompat.Builder(Scanning.this.getApplicationContext());
             notificationBuilder.setContentTitle("Scanning Complete")
                    .setTicker("Scanning Complete")
                    .setContentText("You can use the Application Now")
                    .setSmallIcon(R.drawable.notification_icon);
             mNotifyManager.notify(notificationId, notificationBuilder.build());
             Scanning.this.stopSelf();
            super.onPostExecute(result);
         }
        @Override
        protected void onPreExecute(){
            String[] audioProjection=new String[]{ MediaStore.Audio.Media._ID,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.ARTIST_ID,MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.DATA};
            String[] videoProjection=new String[]{MediaStore.Video.Media._ID,MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA,MediaStore.Video.Media.DURATION,MediaStore.Video.Media.DATE_MODIFIED};
            // Only rows flagged as music; other audio such as ringtones is excluded.
            audioCursor=context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,audioProjection,MediaStore.Audio.Media.IS_MUSIC + " != 0",null,null);
            videoCursor=context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,videoProjection,null,null,null);
            // One progress bar covers both cursors, e.g. 120 audio plus 30 video rows gives a max
            // of 150. Skipped video rows still count, because publishProgress runs for every row.
            totalCount =audioCursor.getCount()+videoCursor.getCount();
            progress=1;
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle("Scanning Storage")
                    .setTicker("Started Scanning")
                    .setContentText("Scanning in progress")
                    .setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setProgress(totalCount, progress, false);
            Intent intent=new Intent();
            intent.setAction("ScanActivity");
            // Receivers of "ScanActivity" get "max" once here, then "progress" values from
            // onProgressUpdate.
            intent.putExtra("action","max");
            intent.putExtra("value", totalCount);
            sendBroadcast(intent);
            startForeground(notificationId,notificationBuilder.build());

        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            Intent intent=new Intent();
            intent.setAction("ScanActivity");
            intent.putExtra("action","progress");
            intent.putExtra("value",progress);
            sendBroadcast(intent);
            // Posts the current value, then increments it for the next row.
            notificationBuilder.setProgress(totalCount, progress++, false);
            mNotifyManager.notify(notificationId, notificationBuilder.build());
        }
        @Override
        protected Integer doInBackground(String... params) {
            ArrayList<SingleDataHolder> tracks = new ArrayList<>();
            while (audioCursor.moveToNext()) {
                try {
                    SingleDataHolder info = new SingleDataHolder();
                    String path = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    MediaMetadataRetriever  mediaMetadataRetriever = new MediaMetadataRetriever();
                    // The genre is not in the MediaStore projection, so it is read from the file
                    // itself.
                    mediaMetadataRetriever.setDataSource(path);
                    String genre = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    int albumId=audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    int artistId=audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    // Each retriever holds native resources, so it is released once the genre is
                    // read.
                    mediaMetadataRetriever.release();
                    if (genre != null)
                        info.genre=genre;
                    else
                        info.genre="Unknown";
                    String name = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    // Falls back to the display name when the title tag is null.
                    if(name == null)
                        name = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    info.id = audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    info.albumId=albumId;
                    info.name=name;
                    info.artistId=artistId;
                    info.artist = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    info.album = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    info.path = path;

                    File file = new File(info.path);
                    long timestamp = file.lastModified();
                    // lastModified returns 0 for a missing or unreadable file, so 0 falls back to
                    // the scan time.
                    if(timestamp > 0)
                        info.createdAt = timestamp;
                    else
                        info.createdAt = System.currentTimeMillis();

                    // DURATION is in milliseconds and is truncated to whole seconds. For example,
                    // 3725400 ms gives 3725 s, 62 min and 1 h, formatted "1:02:05"; 245000 ms
                    // gives "04:05".
                    long duration = audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION))/1000;
                    long minute = duration/60;
                    long hour = minute/60;
                    if(hour > 0)
                        info.time = String.format("%d:%02d:%02d", hour, minute%60, duration%60);
                    else
                        info.time = String.format("%02d:%02d", minute, duration%60);
                    // 0 marks audio, 1 marks video
                    info.av = 0;
                    tracks.add(info);
                    SongDatabase database = new SongDatabase(getApplicationContext());
                    database.insertSong(info);
                } catch (Exception e) {
                    Log.e("wow error while inserting",e.toString());
                }
                // Outside the try, so progress advances for failed rows too.
                publishProgress();
            }
            audioCursor.close();
            while (videoCursor.moveToNext()) {
                try {
                    long duration = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION))/1000;
                    long minute = duration/60;
                    long hour = minute/60;
                    // Keeps videos longer than 30 seconds; minute > 1 already implies duration >
                    // 30. For example, 25 s is skipped and 31 s is kept.
                    if(minute > 1 || duration > 30) {
                        String path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        int videoId = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                        SingleDataHolder info = new SingleDataHolder();
                        info.id = videoId;
                        // A video has no album, so its _ID also serves as albumId. The thumbnail
                        // phase names the file "v" plus this id.
                        info.albumId = videoId;
                        info.name = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                        if(info.name == null)
                            info.name = new File(path).getName();
                        info.artist = null;
                        info.album = null;
                        info.path = path;

                        long timestamp = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                        if(timestamp > 0)
                            info.createdAt = timestamp * 1000;
                        else
                            info.createdAt = System.currentTimeMillis();

                        if(hour > 0)
                            info.time = String.format("%d:%02d:%02d", hour, minute%60, duration%60);
                        else
                            info.time = String.format("%02d:%02d", minute, duration%60);
                        info.genre=null;
                        info.av = 1;
                        tracks.add(info);
                        SongDatabase database = new SongDatabase(getApplicationContext());
                        database.insertSong(info);
                    }
                } catch (Exception e) {
                    Log.e("wow error when retriving video",e.toString());
                }
                publishProgress();
            }
            videoCursor.close();
            // The loop below does not publish progress, so the notification switches to an
            // indeterminate bar.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle("Extracting AlbumArt")
                    .setTicker("you can now use the application")
                    .setContentText("You can Open the application")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setProgress(0,0,true);
            mNotifyManager.notify(notificationId,notificationBuilder.build());
            int size = tracks.size();
            for(int i=0;i<size;i++) {
                try {
                    if(tracks.get(i).av == 0) {
                            // The thumbnail key is albumId, "_" and artistId, e.g. album 12 and
                            // artist 7 give "12_7". Tracks with the same key share one file, and
                            // an existing file skips the work.
                            File dst = new File(MediaUtils.getSmallImagePath(context,tracks.get(i).albumId+"_"+tracks.get(i).artistId));
                            if (!dst.exists()) {
                                Bitmap art = null;
                                String path = null;
                                Cursor cur = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[]{tracks.get(i).albumId + ""}, null);
                                if (cur.moveToFirst())
                                    path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                                cur.close();
                                if (path != null) {
                                    // Scaled to at most 100x100 before encoding; PNG ignores the
                                    // quality argument.
                                    art = MediaUtils.decodeScaledFile(path, 100, 100);
                                    FileOutputStream ous = new FileOutputStream(dst);
                                    art.compress(Bitmap.CompressFormat.PNG, 100, ous);
                                    ous.close();
                                    art.recycle();
                                }
                            }else if(dst.length() == 0){
                                dst.delete();
                            }

                    }else {
                        MediaMetadataRetriever   mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(tracks.get(i).path);
                        // Picks a representative frame; the result is null when no frame can be
                        // extracted.
                        Bitmap art=mediaMetadataRetriever.getFrameAtTime();
                        if(art != null) {
                            File dst = new File(MediaUtils.getSmallImagePath(context,"v"+tracks.get(i).albumId));
                            if (!dst.exists()) {
                                // Forced to exactly 100x100 without filtering, so the aspect ratio
                                // is not kept.
                                art = Bitmap.createScaledBitmap(art, 100, 100, false);
                                FileOutputStream ous = new FileOutputStream(dst);
                                art.compress(Bitmap.CompressFormat.PNG, 100, ous);
                                ous.close();
                            } else if (dst.length() == 0) {
                                dst.delete();
                            }
                            // Recycled whether or not a file was written.
                            art.recycle();
                        }
                        mediaMetadataRetriever.release();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return null;
        }

    }
}
