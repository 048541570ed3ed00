/*
 * Runs as an AsyncTask that syncs the app's SongDatabase with MediaStore for audio, video or both.
 * For each kind, database rows whose MediaStore id still appears are left untouched. Each
 * MediaStore entry without a matching row is then compared with the leftover rows by name, and by
 * artist for audio. A match updates that row; otherwise the entry is inserted with a thumbnail and
 * a formatted duration. Rows still unmatched at the end are deleted. When notify is set, a
 * "Scanning" notification is posted at construction and replaced, under the same id, by a summary
 * when the task finishes.
 */
package unnamed;

import android.app.NotificationManager;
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
import java.util.Arrays;

public class MediaScanTask extends AsyncTask {

    /**
     * notifyOnFinish also controls the "Scanning" notification that the constructor posts.
     */
    boolean scanAudio, scanVideo, notifyOnFinish;
    Context context;
    NotificationManager nm;
    int notificationId = 1012;
    NotificationCompat.Builder nb;
    /**
     * Holds the start time until notifyScanComplete overwrites it with the elapsed milliseconds.
     */
    long startTime;
    /**
     * Count successful inserts for the summary notification; updated and deleted rows are not
     * counted.
     */
    int tracksAdded = 0, videosAdded = 0;

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are copied into a String[], as execute() with no arguments hands over an
        // Object[]; scanLibrary does not read them.
        return scanLibrary(Arrays.copyOf(params, params.length, String[].class));
    }

    /**
     * nm and nb are created only when notify is true, and notifyScanComplete uses nm only under
     * the same flag.
     */
    public MediaScanTask(Context context, boolean scanAudio, boolean scanVideo, boolean notify) {
        this.context = context;
        this.scanAudio = scanAudio;
        this.scanVideo = scanVideo;
        startTime = System.currentTimeMillis();
        notifyOnFinish = notify;
        if (notifyOnFinish) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nb = new NotificationCompat.Builder(context);
            nb.setContentTitle("Scanning").setTicker("Scanning").setContentText("Scan In Progress").setSmallIcon(R.drawable.notification_icon);
            nm.notify(notificationId, nb.build());
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        // scanLibrary returns null, so the cast passes a null result through.
        notifyScanComplete((String) o);
    }

    /**
     * Runs on the background thread; params are not read.
     */
    protected String scanLibrary(String... params) {
        SongDatabase db = new SongDatabase(context);
        //start audio scan
        if (scanAudio) {
            int s = 0;
            ArrayList<SingleDataHolder> all = new ArrayList<>();
            // Rows with av=0 are audio. By the end of the cursor loop, this list holds only the
            // rows whose id no longer appears in MediaStore.
            ArrayList<SingleDataHolder> tracks = db.querySongs("select * from Audio where av=0;");
            Cursor c = queryAudio();
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
                int l = tracks.size();
                boolean exists = false;
                // Searches linearly for each cursor row; removing the match shrinks the list
                // toward the rows whose id has disappeared.
                for (s = 0; s < l; s++) {
                    if (id == tracks.get(s).id) {
                        tracks.remove(s);
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // Passing the current position makes audioFromCursor's moveToPosition leave
                    // the cursor where it is, so the iteration is not disturbed.
                    all.add(audioFromCursor(c, c.getPosition()));
                }
            }
            c.close();
            int l = all.size();
            for (s = 0; s < l; s++) {

                // max is read before the loop; this works because the loop breaks right after its
                // only removal.
                int max = tracks.size();
                boolean updated = false;
                for (int d = 0; d < max; d++) {
                    // A new id with the same title and artist as a leftover row is treated as the
                    // same track, so the old row is updated instead of a second row being
                    // inserted.
                    if (all.get(s).name.equals(tracks.get(d).name) && all.get(s).artist.equals(tracks.get(d).artist)) {
                        db.updateSong(all.get(s), tracks.get(d));
                        tracks.remove(d);
                        updated = true;
                        break;
                    }
                }
                if (!updated) {
                    insertAudio(all.get(s));
                }
            }
            // Rows still in the list matched neither an id nor a title and artist, so they are
            // removed.
            db.deleteSongs(tracks);
        }
        //start video scan
        if (scanVideo) {
            int s = 0;
            // Video rows live in the same Audio table, marked with av=1.
            ArrayList<SingleDataHolder> tracks = db.querySongs("select * from Audio where av=1;");
            ArrayList<SingleDataHolder> all = new ArrayList<>();
            Cursor c = queryVideo();
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
                int l = tracks.size();
                boolean exists = false;
                for (s = 0; s < l; s++) {
                    if (id == tracks.get(s).id) {
                        tracks.remove(s);
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    all.add(videoFromCursor(c, c.getPosition()));
                }
            }
            c.close();
            int l = all.size();
            for (s = 0; s < l; s++) {

                int max = tracks.size();
                boolean updated = false;
                for (int d = 0; d < max; d++) {
                    // Videos are matched on name alone, since video entries carry no artist.
                    if (all.get(s).name.equals(tracks.get(d).name)) {
                        db.updateSong(all.get(s), tracks.get(d));
                        tracks.remove(d);
                        updated = true;
                        break;
                    }
                }
                if (!updated) {
                    insertVideo(all.get(s));
                }
            }
            db.deleteSongs(tracks);
        }
        return null;
    }


    /**
     * Fills in genre, thumbnail, creation time and display time before inserting. Any exception
     * skips both the insert and the counter and logs the name.
     */
    void insertAudio(SingleDataHolder audio) {
        try {
            MediaMetadataRetriever mtr = new MediaMetadataRetriever();
            mtr.setDataSource(audio.path);
            String genre = mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (genre != null) {
                audio.genre = genre;
            } else {
                // A missing genre tag is stored as "Unknown".
                audio.genre = "Unknown";
            }
            mtr.release();
            // The thumbnail key joins albumId and artistId with "_". For example, album 12 and
            // artist 3 give "12_3".
            File f = new File(MediaUtils.getSmallImagePath(context, audio.albumId + "_" + audio.artistId));
            // When no thumbnail exists yet, looks up the album's art path in MediaStore by albumId
            // and writes it as a 100x100 PNG. If there is no art path, no file is written.
            if (!f.exists()) {
                String path = null;
                Cursor c = context.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + "=?",
                        new String[]{audio.albumId + ""},
                        null);
                if (c.moveToFirst()) {
                    int index = c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
                    path = c.getString(index);
                }
                c.close();
                if (path != null) {
                    Bitmap b = MediaUtils.decodeScaledFile(path, 100, 100);
                    FileOutputStream fo = new FileOutputStream(f);
                    b.compress(Bitmap.CompressFormat.PNG, 100, fo);
                    fo.close();
                    b.recycle();
                }
            } else if (f.length() == 0) {
                f.delete();
            }
            File temp = new File(audio.path);
            long lastModified = temp.lastModified();
            // lastModified returns 0 for a missing or unreadable file, and the current time is
            // used in that case.
            if (lastModified > 0) {
                audio.createdAt = lastModified;
            } else {
                audio.createdAt = System.currentTimeMillis();
            }
            // Time is in milliseconds. For example, 3725000 gives 3725 s, 62 min and 1 h,
            // formatted as "1:02:05"; 245000 gives "04:05".
            long seconds = audio.Time / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            if (hours > 0) {
                audio.time = String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
            } else {
                audio.time = String.format("%02d:%02d", minutes, seconds % 60);
            }
            new SongDatabase(context).insertSong(audio);
            Log.e("insertedAudio", audio.name);
            //increase the audio added counter
            tracksAdded++;
        } catch (Exception e) {
            Log.e("err inserting scan", e.toString());
            Log.e("NotInsertedAudio", audio.name);
        }
    }

    void insertVideo(SingleDataHolder video) {
        long seconds = video.Time / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // minutes is a whole number, so only videos of at least two full minutes are stored:
        // 119999 ms gives 1 and is skipped, while 120000 ms gives 2.
        if (minutes > 1) {
            try {
                MediaMetadataRetriever mtr = new MediaMetadataRetriever();
                mtr.setDataSource(video.path);
                Bitmap b = mtr.getFrameAtTime();
                if (b != null) {
                    // Video thumbnails are keyed by "v" plus the video id, which keeps them apart
                    // from the albumId_artistId keys used for audio.
                    File f = new File(MediaUtils.getSmallImagePath(context, "v" + video.id));
                    if (f.exists()) {
                        f.delete();
                    }
                    // Scales to 100x100 without keeping the aspect ratio and without filtering.
                    b = Bitmap.createScaledBitmap(b, 100, 100, false);
                    FileOutputStream fo = new FileOutputStream(f);
                    b.compress(Bitmap.CompressFormat.PNG, 100, fo);
                    fo.close();
                    b.recycle();
                }
                mtr.release();
                //increase the video added counter
                videosAdded++;
            } catch (Exception e) {
                Log.e("wow some errors", e.toString());
            }
            // This runs even if the thumbnail step threw, so the row is still inserted while
            // videosAdded counts only successful thumbnails.
            File temp = new File(video.path);
            long lastModified = temp.lastModified();
            if (lastModified > 0) {
                video.createdAt = lastModified;
            } else {
                video.createdAt = System.currentTimeMillis();
            }
            if (hours > 0) {
                video.time = String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
            } else {
                video.time = String.format("%02d:%02d", minutes, seconds % 60);
            }
            // Videos carry no genre, and av=1 marks the row as video.
            video.genre = null;
            video.av = 1;
            new SongDatabase(context).insertSong(video);
            Log.e("InsertedVideo", video.name);
        }
    }

    /**
     * Reads one audio row into a holder; a null cursor or a bad position returns an empty holder
     * with default fields.
     */
    SingleDataHolder audioFromCursor(Cursor c, int position) {
        SingleDataHolder songs = new SingleDataHolder();
        if (c != null && c.moveToPosition(position)) {
            int id = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
            int albumId = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            int artistId = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            String name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long Time = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
            String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            // Uses the display name when the title is null.
            if (name == null) {
                name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            }
            songs.id = id;
            songs.albumId = albumId;
            songs.artistId = artistId;
            songs.name = name;
            songs.artist = artist;
            songs.album = album;
            songs.path = path;
            songs.Time = Time;
            songs.av = 0;
        }
        return songs;
    }

    SingleDataHolder videoFromCursor(Cursor c, int position) {
        SingleDataHolder video = new SingleDataHolder();
        if (c != null && c.moveToPosition(position)) {
            int id = c.getInt(c.getColumnIndex(MediaStore.Video.VideoColumns._ID));
            String name = c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
            String path = c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            long Time = c.getLong(c.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
            // When there is no display name, the file name from the data path is used.
            if (name == null) {
                name = new File(c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.DATA))).getName();
            }
            video.id = id;
            // Videos have no album, so the video id fills albumId.
            video.albumId = id;
            video.name = name;
            video.path = path;
            video.Time = Time;
            video.av = 1;
        }
        return video;
    }

    Cursor queryAudio() {
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA};
        // Limits the query to entries MediaStore flags as music, so unflagged audio never reaches
        // the database.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        return context.getContentResolver().query
                (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
    }

    Cursor queryVideo() {

        String[] projection = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DURATION};
        // Returns all external videos, with no filter and no sort order.
        return context.getContentResolver().query
                (MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
    }

    /**
     * Converts startTime into elapsed milliseconds for the log. When notifying, it replaces the
     * "Scanning" notification under the same id with the added counts.
     */
    protected void notifyScanComplete(String result) {
        startTime = System.currentTimeMillis() - startTime;
        Log.e("TimeTaken MediaUpdate", "" + startTime);
        if (notifyOnFinish) {
            nb = new NotificationCompat.Builder(context);
            nb.setContentTitle("Scan Complete").setTicker("Scan Complete").setContentText("Tracks Added:" + tracksAdded + "\nVideoAdded:" + videosAdded).setSmallIcon(R.drawable.notification_icon);
            nm.notify(notificationId, nb.build());
        }
        super.onPostExecute(result);
    }


}
