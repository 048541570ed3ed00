/*
 * Runs the intro's first full scan over sample tracks, a cover image and two short videos, then
 * checks what reaches the song database and the image cache. Before the start, the media index is
 * edited so the two albums carry chosen album and artist ids. The intro activity is captured
 * before it runs, so its progress bar can be read afterwards. The checks cover which files are
 * kept, their durations and order by date, the small cover and video pictures, and the completion
 * notification.
 */
package com.DradaVio.VcMusicPlayer.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.DradaVio.VcMusicPlayer.Host;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

/** 2.42: the intro's scan page runs Services/Scanning, the first full scan of the device's media. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private Scrolltabs main;

    @Before
    public void tasksRunInTurn() {
        // AsyncTasks run on the thread that starts them, so nothing waits on wall-clock time
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeApp() {
        main.finish(); // its player's seek timer runs on a thread of its own until the app closes
        host.settle();
    }

    /** Gives an album of the MediaStore stand-in other album and artist ids. */
    private void setIds(String album, int albumId, int artistId) {
        // The albums table's _id and the audio rows' album_id and artist_id are changed together,
        // so a lookup from a track to its album still matches.
        ContentValues values = new ContentValues();
        values.put("_id", albumId);
        host.mediaStore.update(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, values, "album=?", new String[]{album});
        values = new ContentValues();
        values.put("album_id", albumId);
        values.put("artist_id", artistId);
        host.mediaStore.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "album=?", new String[]{album});
    }

    @Test
    public void introScanStoresMusicAndVideosOverThirtySecondsWithSmallArt() throws Exception {
        File music = Host.sampleMusic(tmp.newFolder("music"));
        Bitmap cover = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(music, "The Examples/First Light/cover.png"));
        cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Host.writeMp4(new File(music, "Clips/trailer.mp4"), 31);
        Host.writeMp4(new File(music, "Clips/blink.mp4"), 30);
        // The trailer's file time is set a minute ahead, which makes it the newest file; the
        // ordering check further down relies on this.
        new File(music, "Clips/trailer.mp4").setLastModified(System.currentTimeMillis() + 60000); // the newest file
        host = new Host(music, tmp.newFolder("images"));
        // The two albums get the id pairs 12 and 3, and 1 and 23.
        setIds("Night Songs", 12, 3); // joined bare, 12 and 3 read as 1 and 23
        setIds("First Light", 1, 23);

        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // The intro is captured before it runs, so its progress bar is still reachable once it has
        // finished.
        Activity intro = host.startNextActivities();
        NumberProgressBar bar = (NumberProgressBar) intro.findViewById(R.id.progressBar);
        host.runIntro(intro);

        assertTrue(intro.isFinishing());
        assertEquals(5, bar.getMax()); // 3 tracks + 2 videos, the short one counted too
        // Progress reaches the maximum, so every file counted was also processed.
        assertEquals(5, bar.getProgress());
        List<String> names = new ArrayList<>();
        for (SingleDataHolder row : new SongDatabase(host.app).querySongs("select * from Audio order by name;"))
            names.add(row.name + " " + row.av + " " + row.time);
        // Each entry gives name, video flag and mm:ss time. The 30 s blink.mp4 is missing while
        // the 31 s trailer.mp4 is stored, so a video must run longer than thirty seconds to be
        // kept.
        assertEquals("[Moonlight 0 00:05, Noon 0 00:04, Sunrise 0 00:03, trailer.mp4 1 00:31]", names.toString());
        // Library > Newly Added: the video's date (seconds in the MediaStore) compares with the tracks' in milliseconds
        assertEquals("trailer.mp4", new SongDatabase(host.app).querySongs("select * from Audio order by created_at desc;").get(0).name);

        SingleDataHolder noon = new SongDatabase(host.app).querySongs("select * from Audio where name='Noon';").get(0);
        SingleDataHolder trailer = new SongDatabase(host.app).querySongs("select * from Audio where av=1;").get(0);
        SingleDataHolder moonlight = new SongDatabase(host.app).querySongs("select * from Audio where name='Moonlight';").get(0);
        assertNull(MediaUtils.getCachedAlbumArt(host.app, moonlight)); // Night Songs has no cover, First Light's is not its
        Bitmap art = BitmapFactory.decodeFile(MediaUtils.getSmallImagePath(host.app, "" + noon.albumId + "_" + noon.artistId));
        // First Light's 300-pixel cover is stored 100 pixels wide under Noon's album and artist
        // ids joined with "_".
        assertEquals(100, art.getWidth());
        Bitmap frame = BitmapFactory.decodeFile(MediaUtils.getSmallImagePath(host.app, "v" + trailer.id));
        // The video's frame is stored 100 pixels high under "v" followed by its row id.
        assertEquals(100, frame.getHeight());

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1011 marks the end of the intro scan.
        Notification done = shadowOf(manager).getNotification(1011);
        assertEquals("Scanning Complete", done.extras.getString(Notification.EXTRA_TITLE));
    }
}
