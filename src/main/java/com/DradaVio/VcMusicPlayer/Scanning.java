/*
 * Scans the device's media store once per service creation, saves every music track and every
 * video longer than 30 seconds through SongDatabase, and then caches 100x100 PNG thumbnails for
 * them. onCreate starts MediaScanTask, whose onPreExecute opens both cursors on the main thread,
 * sums their row counts, broadcasts that total and puts the service in the foreground with a
 * progress notification. doInBackground then reads audio rows, then video rows, publishing
 * progress after each row, and afterwards runs an artwork pass over the collected list.
 * onPostExecute calls showCompletion, which drops the foreground state, posts a final notification
 * under the same id and stops the service.
 */
package com.DradaVio.VcMusicPlayer;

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

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.MediaUtils;
import android.support.v4.app.NotificationCompat;
import unnamed.SongDatabase;

public class Scanning extends Service {


    @Override
    public void onCreate() {
        // The scan is started here rather than in onStartCommand, so later start requests reach a
        // running service without launching a second scan. execute() passes no arguments, so
        // excludedFolders is empty.
        MediaScanTask mediaScanTask = new MediaScanTask(getApplicationContext());
        mediaScanTask.execute();
        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending, so an interrupted scan is not resumed by itself.
        return Service.START_NOT_STICKY;
    }

    /**
     * doInBackground always returns null, so showCompletion receives null as its argument.
     */
    class MediaScanTask extends AsyncTask<String, Integer, Integer> {

        /**
         * progress starts at 1 and is advanced only in onProgressUpdate. maxProgress is the
         * combined audio and video row count, so it also counts videos the duration filter later
         * skips.
         */
        int progress;
        int maxProgress;
        Context context;
        NotificationCompat.Builder notificationBuilder;
        /**
         * Every notification posted by the task uses this id, so each one replaces the one before
         * in the shade.
         */
        int notificationId = 1011;
        NotificationManager notificationManager;
        /**
         * Both cursors are opened in onPreExecute and read and closed in doInBackground, so the
         * two methods must run in that order.
         */
        Cursor audioCursor, videoCursor;

        public MediaScanTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            String projection[] = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA};

            String videoProjection[] = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED};

            // Only rows whose IS_MUSIC flag is non-zero are returned, so ringtones and other
            // non-music audio are left out.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            audioCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
            videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);

            // For example, 10 music rows and 5 video rows give a maximum of 15. Every row advances
            // progress by one, including skipped videos, so the bar reaches the end.
            maxProgress = audioCursor.getCount() + videoCursor.getCount();
            progress = 1;

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle("Scanning Storage")
                    .setTicker("Started Scanning")
                    .setContentText("Scanning in progress")
                    .setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setProgress(maxProgress, progress, false);

            Intent intent = new Intent();
            intent.setAction("ScanActivity");
            intent.putExtra("action", "max");
            intent.putExtra("value", maxProgress);
            // Listeners registered for the "ScanActivity" action get the total first, with the
            // "action" extra set to "max", before any "progress" broadcasts arrive.
            sendBroadcast(intent);

            // Going foreground here, before the long background work starts, keeps the process in
            // a higher priority while the scan runs.
            startForeground(notificationId, notificationBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            Intent intent = new Intent();
            intent.setAction("ScanActivity");
            intent.putExtra("action", "progress");
            // The broadcast carries the progress field, not the published values, which are always
            // empty here.
            intent.putExtra("value", progress);
            sendBroadcast(intent);

            // The post-increment sends the same value in the broadcast and the notification, then
            // advances it. The first update shows 1 and the second shows 2.
            notificationBuilder.setProgress(maxProgress, progress++, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        protected void onPostExecute(Integer integer) {
            showCompletion(integer);
        }

        @Override
        protected Integer doInBackground(String... excludedFolders) {

            List<SingleDataHolder> songList = new ArrayList<>();

            while (audioCursor.moveToNext()) {
                // Each row has its own try block, so a row that throws is only logged.
                // publishProgress, outside the block, still counts it.
                try {
                    SingleDataHolder singleDataHolder = new SingleDataHolder();
                    String path = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    // Genre is not in the projection, so it is read from the file's own tags
                    // through the row's path.
                    mediaMetadataRetriever.setDataSource(path);
                    String genre = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

                    int albumId = audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    int artistId = audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

                    mediaMetadataRetriever.release();

                    if (genre != null)  singleDataHolder.genre = genre;
                    else singleDataHolder.genre = "Unknown";


                    String name = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    // When TITLE is null, the display name is used as the name instead.
                    if (name == null) {
                        name = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    }

                    singleDataHolder.id = audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    singleDataHolder.albumId = albumId;
                    singleDataHolder.name = name;
                    singleDataHolder.artistId = artistId;
                    singleDataHolder.artist = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    singleDataHolder.album = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    singleDataHolder.path = path;

                    // File.lastModified returns 0 when the file is missing or unreadable, and the
                    // current time is used in that case. Both values are in milliseconds.
                    long createdTime = new File(singleDataHolder.path).lastModified();
                    if (createdTime > 0) {
                        singleDataHolder.createdAt = createdTime;
                    } else {
                        singleDataHolder.createdAt = System.currentTimeMillis();
                    }

                    // Integer division truncates. 3,725,000 ms gives 3725 s, 62 min and 1 h,
                    // formatted as "1:02:05". 245,000 ms has no hours and gives "04:05".
                    long timeInSeconds = (audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000);
                    long timeInMinutes = timeInSeconds / 60;
                    long timeInHours = timeInMinutes / 60;

                    if (timeInHours > 0)
                        singleDataHolder.time = String.format("%d:%02d:%02d", timeInHours, timeInMinutes % 60, timeInSeconds % 60);
                    else
                        singleDataHolder.time = String.format("%02d:%02d", timeInMinutes, timeInSeconds % 60);

                    // 0 marks audio entries, 1 marks video entries
                    singleDataHolder.av = 0;

                    // The holder is added to the list before the insert. If insertSong throws, the
                    // row still gets an artwork pass.
                    songList.add(singleDataHolder);

                    SongDatabase songDatabase = new SongDatabase(getApplicationContext());
                    songDatabase.insertSong(singleDataHolder);

                } catch (Exception e) {
                    Log.e("wow error while inserting", e.toString());
                }

                // This runs after the try/catch, so a failed row still advances the progress.
                publishProgress();
            }

            audioCursor.close();

            while (videoCursor.moveToNext()) {
                try {
                    long videoDuration = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long videoTimeInSeconds = (videoDuration) / 1000;
                    long videoTimeInMinutes = videoTimeInSeconds / 60;
                    long videoTimeInHours = videoTimeInMinutes / 60;
                    // Any value over 1 minute is already over 30 seconds, so the test amounts to
                    // total seconds > 30. 31,000 ms is kept and 30,000 ms is skipped.
                    if (videoTimeInMinutes > 1 || videoTimeInSeconds > 30) {

                        String videoDataPath = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        int videoId = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));

                        SingleDataHolder singleDataHolder = new SingleDataHolder();
                        singleDataHolder.id = videoId;
                        // The video id is also stored as albumId because the thumbnail pass builds
                        // its cache key from albumId.
                        singleDataHolder.albumId = videoId;
                        singleDataHolder.name = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));

                        if (singleDataHolder.name == null) {
                            File file = new File(videoDataPath);
                            singleDataHolder.name = file.getName();
                        }

                        singleDataHolder.artist = null;
                        singleDataHolder.album = null;
                        singleDataHolder.path = videoDataPath;

                        // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to match the
                        // milliseconds stored for audio entries.
                        long createdTime = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                        if (createdTime > 0) {
                            singleDataHolder.createdAt = createdTime * 1000;
                        } else {
                            singleDataHolder.createdAt = System.currentTimeMillis();
                        }

                        if (videoTimeInHours > 0)
                            singleDataHolder.time = String.format("%d:%02d:%02d", videoTimeInHours, videoTimeInMinutes % 60, videoTimeInSeconds % 60);
                        else
                            singleDataHolder.time = String.format("%02d:%02d", videoTimeInMinutes, videoTimeInSeconds % 60);

                        singleDataHolder.genre = null;
                        // av 1 sends this entry down the frame-extraction branch of the thumbnail
                        // pass.
                        singleDataHolder.av = 1;

                        songList.add(singleDataHolder);

                        SongDatabase songDatabase = new SongDatabase(getApplicationContext());
                        songDatabase.insertSong(singleDataHolder);
                    }
                } catch (Exception e) {
                    Log.e("wow error when retriving video", e.toString());
                }

                publishProgress();
            }

            videoCursor.close();

            // The same id is reused, so this indeterminate notification replaces the scan bar
            // while the service is still in the foreground.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle("Extracting AlbumArt")
                    .setTicker("you can now use the application")
                    .setContentText("You can Open the application")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setProgress(0,0,true);

            notificationManager.notify(notificationId, notificationBuilder.build());


            // The database inserts are finished by this point. This pass only writes image files
            // keyed by the ids collected above.
            int songListSize = songList.size();
            for (int i = 0; i < songListSize; i++) {
                try {

                    if (songList.get(i).av == 0) {
                        // The cache key is the album id and the artist id joined by "_". For
                        // example, album 12 with artist 3 gives "12_3".
                        File albumArtFile = new File(MediaUtils.getSmallImagePath(context, songList.get(i).albumId + "_" + songList.get(i).artistId + ""));
                        // Art is fetched only when no cached file exists, so a rescan skips albums
                        // that are already cached.
                        if (!albumArtFile.exists()) {
                            // The album row is looked up by albumId to get the ALBUM_ART file
                            // path. No row, or a null column, leaves art null.
                            Cursor songCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                    new String[]{
                                            MediaStore.Audio.Albums._ID,
                                            MediaStore.Audio.Albums.ALBUM_ART},
                                    MediaStore.Audio.Albums._ID + "=?",
                                    new String[]{songList.get(i).albumId + ""},
                                    null);

                            String art = null;

                            if (songCursor.moveToFirst()) {
                                art = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                            }
                            songCursor.close();

                            // Albums without art get no file, so each later scan queries them
                            // again.
                            if (art != null) {

                                // PNG is lossless, so the quality argument 100 has no effect on
                                // the output.
                                Bitmap artwork = MediaUtils.decodeScaledFile(art, 100, 100);

                                FileOutputStream stream = new FileOutputStream(albumArtFile);
                                artwork.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.close();
                                artwork.recycle();
                            }

                        } else {
                            // an empty file is left from a failed earlier write
                            if (albumArtFile.length() == 0) {
                                // Deleting the empty file lets the next scan write it again. This
                                // scan does not retry it.
                                albumArtFile.delete();
                            }
                        }
                    } else {
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(songList.get(i).path);

                        // When no frame can be extracted, thumb is null and nothing is written for
                        // this video.
                        Bitmap thumb = mediaMetadataRetriever.getFrameAtTime();
                        if (thumb != null) {

                            // The "v" prefix keeps video keys apart from audio keys, which have
                            // the form album_artist.
                            File thumbFile = new File(MediaUtils.getSmallImagePath(context, "v" + songList.get(i).albumId));
                            if (!thumbFile.exists()) {

                                // The frame is scaled to exactly 100x100 without keeping its
                                // aspect ratio, and filtering is off.
                                thumb = Bitmap.createScaledBitmap(thumb, 100, 100, false);

                                FileOutputStream stream = new FileOutputStream(thumbFile);
                                thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.close();
                            } else {
                                if (thumbFile.length() == 0) {
                                    thumbFile.delete();
                                }
                            }
                            thumb.recycle();
                        }
                        mediaMetadataRetriever.release();
                    }
                } catch (Exception exception){
                    // Errors are caught per item, so one unreadable file does not stop the rest of
                    // the pass.
                    exception.printStackTrace();
                }
            }

            return null;
        }

        protected void showCompletion(Integer integer) {
            // stopForeground(true) removes the ongoing notification. The completion notice is then
            // posted under the same id as an ordinary notification that the user can dismiss.
            Scanning.this.stopForeground(true);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            notificationBuilder.setContentTitle("Scanning Complete")
                    .setTicker("Scanning Complete")
                    .setContentText("You can use the Application Now")
                    .setSmallIcon(R.drawable.notification_icon);

            notificationManager.notify(notificationId, notificationBuilder.build());
            // onPostExecute runs on the main thread, so the service stops only after
            // doInBackground has finished with both cursors and every file.
            Scanning.this.stopSelf();
            super.onPostExecute(integer);
        }
    }
}
