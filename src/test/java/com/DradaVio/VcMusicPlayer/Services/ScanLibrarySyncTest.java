/*
 * Checks how a later start of the app reconciles the song database with what the device's media
 * index now lists. Before each test a first run completes the intro and closes the app, so each
 * test then changes the files or the index and starts again. The tests cover new tracks and their
 * small cover art, moved, deleted and video files, a start that has nothing to scan, and the
 * Library's rescan button. Database rows are compared with paths relative to the temporary root,
 * so the expected values stay fixed.
 */
package com.DradaVio.VcMusicPlayer.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;

import com.DradaVio.VcMusicPlayer.Host;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

/** 2.4 and 2.41: a later start of the app brings the library in line with the device (unnamed.MediaScanner). */
@RunWith(RobolectricTestRunner.class)
public class ScanLibrarySyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private File music;
    private Scrolltabs main;

    @Before
    public void firstRun() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // AsyncTasks run in turn, no wall-clock waits
        music = Host.sampleMusic(tmp.newFolder("music"));
        host = new Host(music, tmp.newFolder("images"));
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        // The app is closed after the first run so that every test's own start counts as a later
        // start.
        close(main);
    }

    private void close(Scrolltabs main) {
        main.findViewById(R.id.play).performLongClick(); // stops the player and closes the app
        host.settle();
    }

    @After
    public void closeApp() {
        main.finish(); // its player's seek timer runs on a thread of its own until the app closes
        host.settle();
    }

    private Scrolltabs laterStart() {
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // No follow-up activity opens, which shows the intro runs only on the first start.
        assertNull(host.startNextActivities()); // no intro this time
        return main;
    }

    private List<String> library() {
        List<String> rows = new ArrayList<>();
        // The temporary root is cut off each path, so a row reads like "Moonlight /music/Sample
        // Band/Night Songs/Moonlight.wav".
        for (SingleDataHolder row : new SongDatabase(host.app).querySongs("select * from Audio order by name;"))
            rows.add(row.name + " " + row.path.substring(tmp.getRoot().getPath().length()));
        return rows;
    }

    private void forget(File... files) {
        // Deletes each file's row, matched by its _data path, from the device's audio index, so
        // the next scan no longer finds those files there.
        for (File file : files)
            host.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{file.getPath()});
    }

    @Test
    public void laterStartShowsATrackAddedSinceTheLastRun() throws Exception {
        // A 2-second track and a 300×300 PNG cover go into a new folder, which is then passed to
        // host.addMedia.
        File more = tmp.newFolder("more");
        Host.writeWav(new File(more, "Sample Band/Day Songs/Dawn.wav"), 2);
        Bitmap cover = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(more, "Sample Band/Day Songs/cover.png"));
        cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        host.addMedia(more);

        Scrolltabs main = laterStart();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Tracks");
        assertNotNull(Host.find(pager, "Dawn"));
        SingleDataHolder dawn = new SongDatabase(host.app).querySongs("select * from Audio where genre='Pop' and name='Dawn';").get(0); // genre from the file's tags
        // The 300-pixel cover is saved as a small image 100 pixels wide, under a key made of the
        // album id and the artist id.
        assertEquals(100, BitmapFactory.decodeFile(MediaUtils.getSmallImagePath(host.app, "" + dawn.albumId + "_" + dawn.artistId)).getWidth());
    }

    @Test
    public void scanAddsNewFilesFollowsMovedOnesDropsVanishedOnesAndKeepsVideosOfTwoMinutes() throws Exception {
        SongDatabase db = new SongDatabase(host.app);
        // Sunrise is marked favourite before it moves, so a kept flag afterwards shows that its
        // row was updated rather than re-created.
        db.markFavourites(new ArrayList<>(Arrays.asList(db.querySongs("select * from Audio where name='Sunrise';").get(0).id)));
        File more = tmp.newFolder("more");
        File sunrise = new File(music, "The Examples/First Light/Sunrise.wav");
        File noon = new File(music, "The Examples/First Light/Noon.wav");
        File moved = new File(more, "The Examples/Best Of/Sunrise.wav");
        moved.getParentFile().mkdirs();
        // Sunrise moves to a new folder and Noon is deleted, and both old paths are removed from
        // the index.
        sunrise.renameTo(moved);
        noon.delete(); // behind the app's back
        forget(sunrise, noon);
        // Videos of 120 s and 119 s are added, and only the 120 s one is expected in the library.
        Host.writeMp4(new File(more, "Clips/two minutes.mp4"), 120);
        Host.writeMp4(new File(more, "Clips/almost.mp4"), 119);
        host.addMedia(more);

        Scrolltabs main = laterStart();
        // Expected order by name: Noon is gone, Sunrise has its new path under /more, and only the
        // two-minute video has been added.
        assertEquals(Arrays.asList("Moonlight /music/Sample Band/Night Songs/Moonlight.wav",
                "Sunrise /more/The Examples/Best Of/Sunrise.wav", "two minutes.mp4 /more/Clips/two minutes.mp4"), library());
        assertEquals(1, db.querySongs("select * from Audio where name='Sunrise' and favourite=1;").size()); // the same row, moved
        SingleDataHolder video = db.querySongs("select * from Audio where av=1;").get(0);
        // The video's small picture is stored under "v" followed by its row id.
        assertTrue(new File(MediaUtils.getSmallImagePath(host.app, "v" + video.id)).exists());

        // nothing changed on the device since: the next start scans nothing
        close(main);
        // The log is cleared so that only the next start's entries are checked; no entry with the
        // scan's timing tag means that start ran no scan.
        ShadowLog.clear();
        laterStart();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.tag.equals("TimeTaken MediaUpdate"));
    }

    @Test
    public void rescanButtonScansWithANotice() throws Exception {
        File more = tmp.newFolder("more");
        Host.writeWav(new File(more, "Sample Band/Night Songs/Dawn.wav"), 2);
        Scrolltabs main = laterStart();
        // The track is added after the app has started, so only a rescan can bring it in.
        host.addMedia(more); // the device finds it while the app runs

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        host.settle();
        // The scan button is on the Library page.
        main.findViewById(R.id.scan).performClick();
        host.settle();
        assertEquals("Scan Started", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1012 reports the rescan's counts: one track, Dawn, and no video.
        Notification done = shadowOf(manager).getNotification(1012);
        assertEquals("Scan Complete", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tracks Added:1\nVideoAdded:0", done.extras.getString(Notification.EXTRA_TEXT));
    }
}
