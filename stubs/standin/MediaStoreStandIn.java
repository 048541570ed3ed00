/*
 * Walks a folder tree into an in-memory database and answers media URIs from it, one table per URI
 * and one row when a fourth segment is an id.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore (authority "media"), for running the app off a device: an
 * in-memory SQLite database with the audio, video and album tables, filled from the files of a
 * music folder laid out as Artist/Album/Title.ext. It answers the app's own queries, projections,
 * selections and deletes as they are written. Durations come from the WAV header (audio) or the MP4
 * movie header (video); an album's art is a cover.png or cover.jpg in its folder.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String[] AUDIO = {"mp3", "wav", "ogg", "m4a", "flac"};
    private static final String[] VIDEO = {"mp4", "3gp", "mkv", "webm"};

    private SQLiteDatabase db;
    private final Map<String, Integer> albumIds = new HashMap<String, Integer>();
    private final Map<String, Integer> artistIds = new HashMap<String, Integer>();
    /** Audio and video rows share one id sequence, as in the device's files table. */
    private long lastId;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio (_id integer primary key autoincrement, title text, _display_name text,"
                + " artist text, artist_id integer, album text, album_id integer, duration integer, _data text,"
                + " is_music integer default 1, composer text, _size integer, track integer, year integer,"
                + " date_added integer, date_modified integer, mime_type text)");
        db.execSQL("create table video (_id integer primary key autoincrement, title text, _display_name text,"
                + " duration integer, _data text, _size integer, date_added integer, date_modified integer, mime_type text)");
        db.execSQL("create table albums (_id integer primary key, album text, artist text, album_art text)");
        return true;
    }

    /** Adds every audio and video file under the folder, as the device's media scanner would. */
    public void addFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) addFolder(file);
            else addFile(file);
        }
    }

    /** Adds one file; returns its row id, or -1 when it is no media file. */
    public long addFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String title = dot < 0 ? name : name.substring(0, dot);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_display_name", name);
        values.put("_data", file.getPath());
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("duration", durationOf(file));
        values.put("_id", ++lastId);
        if (isOneOf(ext, VIDEO)) {
            values.put("mime_type", "video/" + ext);
            return db.insert("video", null, values);
        }
        if (!isOneOf(ext, AUDIO)) return -1;
        File albumDir = file.getParentFile();
        String album = albumDir.getName();
        // Artist and album come from folder names here, not from the file's tags as on a device;
        // track, year and composer stay null.
        String artist = albumDir.getParentFile() == null ? "<unknown>" : albumDir.getParentFile().getName();
        int artistId = idOf(artistIds, artist);
        int albumId = idOf(albumIds, artist + "/" + album);
        values.put("artist", artist);
        values.put("artist_id", artistId);
        values.put("album", album);
        values.put("album_id", albumId);
        // An mp3 gets audio/mp3 here, where the device's scanner gives audio/mpeg.
        values.put("mime_type", "audio/" + ext);
        ContentValues albumRow = new ContentValues();
        albumRow.put("_id", albumId);
        albumRow.put("album", album);
        albumRow.put("artist", artist);
        for (String cover : new String[]{"cover.png", "cover.jpg"}) {
            if (new File(albumDir, cover).exists()) albumRow.put("album_art", new File(albumDir, cover).getPath());
        }
        db.insertWithOnConflict("albums", null, albumRow, SQLiteDatabase.CONFLICT_REPLACE);
        return db.insert("audio", null, values);
    }

    private static boolean isOneOf(String ext, String[] list) {
        for (String s : list) if (s.equals(ext)) return true;
        return false;
    }

    private static int idOf(Map<String, Integer> ids, String key) {
        if (!ids.containsKey(key)) ids.put(key, ids.size() + 1);
        return ids.get(key);
    }

    /** Milliseconds: from a RIFF/WAVE header (data size / byte rate) or an MP4 mvhd box; 0 otherwise. */
    public static long durationOf(File file) {
        byte[] head = new byte[4096];
        int n;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            n = in.read(head);
        } catch (IOException e) {
            return 0;
        } finally {
            try { if (in != null) in.close(); } catch (IOException ignored) { }
        }
        if (n > 44 && head[0] == 'R' && head[1] == 'I' && head[8] == 'W') {
            long byteRate = le(head, 28);
            for (int i = 12; i + 8 <= n; i += 8 + (int) le(head, i + 4)) {
                if (head[i] == 'd' && head[i + 1] == 'a' && head[i + 2] == 't' && head[i + 3] == 'a')
                    return byteRate == 0 ? 0 : le(head, i + 4) * 1000 / byteRate;
            }
            return 0;
        }
        for (int i = 0; i + 24 <= n; i++) {
            if (head[i] == 'm' && head[i + 1] == 'v' && head[i + 2] == 'h' && head[i + 3] == 'd') {
                long timescale = be(head, i + 16);
                return timescale == 0 ? 0 : be(head, i + 20) * 1000 / timescale;
            }
        }
        // Other formats, such as mp3, ogg or flac, get 0 here, where a device reports their
        // length.
        return 0;
    }

    private static long le(byte[] b, int i) {
        return (b[i] & 0xffL) | (b[i + 1] & 0xffL) << 8 | (b[i + 2] & 0xffL) << 16 | (b[i + 3] & 0xffL) << 24;
    }

    private static long be(byte[] b, int i) {
        return (b[i] & 0xffL) << 24 | (b[i + 1] & 0xffL) << 16 | (b[i + 2] & 0xffL) << 8 | (b[i + 3] & 0xffL);
    }

    /** content://media/external/audio/media[/id], .../video/media[/id], .../audio/albums[/id]. */
    private static String table(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() >= 3 && seg.get(1).equals("video")) return "video";
        if (seg.size() >= 3 && seg.get(2).equals("albums")) return "albums";
        // Any other URI, images included, reads the audio table here, unlike on a device.
        return "audio";
    }

    private static String where(Uri uri, String selection) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 4) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") and " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, where the device's provider names a type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the row goes; the device's provider also deletes the file.
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }
}
