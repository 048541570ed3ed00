/*
 * Robolectric tests that drive the settings screen as a user would. Each test starts the player
 * through a Host built on temporary music and image folders, opens settings with openSettings, and
 * taps preferences by title with tapPreference. It then checks what the taps left behind: the
 * "pref" SharedPreferences, fields of the running services, dialogs, toasts, notifications and
 * image files. openSettings must come first, because tapPreference looks up the list in the
 * activity that openSettings returns. Time only moves through host.advance and host.settle, so
 * each wait is a loop with a bounded count.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.DradaVio.VcMusicPlayer.Services.AudioService;
import com.DradaVio.VcMusicPlayer.Services.DownloadAllAlbumArtService;
import com.DradaVio.VcMusicPlayer.Services.ImageDownloadService;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

/** Jobs 2.14-2.16: the settings screen's toggles, the theme dialog and the download of all album art. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Gives each test new music and image folders, so files never carry over from one test to the
     * next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsTogglesAreStoredInPrefWhereTheAppReadsThem() throws Exception {
        // Both folders are empty: this test needs only the settings list, not songs.
        Host host = new Host(tmp.newFolder("music"), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        Activity settings = openSettings(host, main);
        // Each switch is tapped once, which flips it from its default.
        for (String title : new String[]{"Download album art", "Deep search", "Download artist images", "Vibrate"})
            tapPreference(host, settings, title);
        SharedPreferences pref = host.app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the test: with none stored, the string would read "true true true false".
        assertEquals("false false false true", pref.getBoolean("image_download", true) + " " + pref.getBoolean("deep_search", true)
                + " " + pref.getBoolean("artist_download", true) + " " + pref.getBoolean("vibrate", false));
        // The running services are told of the two download switches.
        AudioService audio = host.service(AudioService.class);
        ImageDownloadService images = host.service(ImageDownloadService.class);
        // The fields are read by name; all four must be false once deep search and image download
        // are switched off.
        assertEquals("false false false false", ReflectionHelpers.getField(audio, "deepSearch") + " " + ReflectionHelpers.getField(audio, "imageDownload")
                + " " + ReflectionHelpers.getField(images, "deepSearchEnabled") + " " + ReflectionHelpers.getField(images, "imageDownloadEnabled"));
    }

    @Test
    public void themeDialogRestartsTheAppInTheOtherTheme() throws Exception {
        Host host = new Host(tmp.newFolder("music"), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // The starting theme has no backgroundImage view, so finding one after the restart shows
        // that the other theme is in use.
        assertNull(main.findViewById(R.id.backgroundImage));
        tapPreference(host, openSettings(host, main), "Theme");
        host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Transparent");
        // getInt defaults to 1 here, so the test passes only if 0 was actually stored.
        assertEquals(0, host.app.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("theme", 1));
        Activity restarted = host.startNextActivities();
        assertTrue(restarted instanceof Scrolltabs);
        // Masking with both flags ignores any other intent flags, and the check requires both to
        // be set, so the old task is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                restarted.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNotNull(restarted.findViewById(R.id.backgroundImage));
    }

    @Test
    public void downloadAllAlbumArtSavesTheArtTheWebHasAndCountsIt() throws Exception {
        File images = tmp.newFolder("images");
        // A 300x300 PNG named after the artist and album is the only art the web side can return,
        // so only First Light should get art.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", new File(images, "The Examples - First Light.png"));
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), images);
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // The intro started after the player scans the sample folder into the song database.
        host.runIntro(host.startNextActivities());
        tapPreference(host, openSettings(host, main), "Download all album art");
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        // The service is created here rather than by host.settle(), to see its notification before the task ends.
        DownloadAllAlbumArtService service = Robolectric.buildService(DownloadAllAlbumArtService.class,
                shadowOf(host.app).getNextStartedService()).create().get();
        // Read straight after create(), while the task is still running and the progress
        // notification is the foreground one.
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading AlbumArt", progress.extras.getString(Notification.EXTRA_TITLE));
        // A maximum of 3 matches the three web requests that one run makes in the deep-search-off
        // test.
        assertEquals(3, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Advances up to 100 steps of 500 ms of simulated time (50 s) and stops as soon as any
        // toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) host.advance(500);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Downloaded 1 Album Art", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1011 is read back from the shadow manager; its title must now say that the
        // download finished.
        assertEquals("Downloading Complete", shadowOf(notifications).getNotification(1011).extras.getString(Notification.EXTRA_TITLE));

        SongDatabase db = new SongDatabase(host.app);
        for (SingleDataHolder song : db.querySongs("select * from Audio;")) {
            // Art files are keyed as albumId_artistId, for example album 4 by artist 7 gives
            // "4_7"; both the big and the small file must exist.
            String key = "" + song.albumId + "_" + song.artistId;
            boolean art = new File(MediaUtils.getBigImagePath(host.app, key)).isFile() && new File(MediaUtils.getSmallImagePath(host.app, key)).isFile();
            // The album name is the failure message; only songs of First Light may have both
            // files.
            assertEquals(song.album, song.album.equals("First Light"), art);
        }
        // The default is false, so this passes only if answering Yes stored deep_search as true.
        assertTrue(host.app.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("deep_search", false));
    }

    /** Deep search off: only Last.fm is asked. Vibrate on: the last track's next vibrates. */
    @Test
    public void deepSearchOffAsksOnlyLastFmAndVibrateShakesAtTheLastTrack() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        Activity settings = openSettings(host, main);
        tapPreference(host, settings, "Deep search");
        tapPreference(host, settings, "Vibrate");
        for (int run = 1; run <= 2; run++) { // a second run in the same process downloads again
            // Clearing toasts makes the wait loop below wait for this run's toast, not the
            // previous run's.
            ShadowToast.reset();
            tapPreference(host, settings, "Download all album art");
            // The images folder is empty, so whichever answer is given, the count in the toast is
            // 0.
            host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No");
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) host.advance(500);
            assertEquals("Downloaded 0 Album Art", ShadowToast.getTextOfLatestToast());
            // Requests accumulate across runs: 3 after the first run, 6 after the second.
            assertEquals(3 * run, host.web.requests.size());
        }
        // Each request is its own failure message, so the one that went to another host is named.
        for (String request : host.web.requests) assertTrue(request, request.startsWith("http://ws.audioscrobbler.com/"));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Tracks");
        host.tap(pager, "Moonlight");
        // Presses next at most three times, advancing 500 ms after each press, and stops once
        // "Last Track" is toasted.
        for (int i = 0; i < 3 && !"Last Track".equals(ShadowToast.getTextOfLatestToast()); i++) {
            main.findViewById(R.id.next).performClick();
            host.advance(500);
        }
        assertEquals("Last Track", ShadowToast.getTextOfLatestToast());
        // The vibration lasts 300 ms.
        assertEquals(300, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /** Taps the player's settings button and waits for the screen's reveal. */
    private static Activity openSettings(Host host, Scrolltabs main) {
        // Clears activities queued earlier so that startNextActivities returns the settings
        // screen.
        shadowOf(host.app).clearNextStartedActivities();
        main.findViewById(R.id.set).performClick();
        host.settle();
        Activity settings = host.startNextActivities();
        // Gives the screen's reveal a second of simulated time before anything is tapped.
        host.advance(1000);
        return settings;
    }

    /** Scrolls the settings list to the preference with that title and taps it. */
    private static void tapPreference(Host host, Activity settings, String title) {
        // The preference rows live in the ListView with the framework id android.R.id.list.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Scrolling brings the row on screen so host.tap can find it by text; if two rows
            // share the title, the later one is selected.
            if (item instanceof Preference && title.equals(((Preference) item).getTitle().toString())) list.setSelection(i);
        }
        // Lets the list lay out the scrolled rows before the tap.
        host.advance(100);
        host.tap(list, title);
    }
}
