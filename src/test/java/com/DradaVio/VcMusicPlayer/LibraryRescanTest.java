/*
 * Checks that the library's scan button brings in a file added after start-up and drops one that
 * has vanished. The test opens the library through LibraryBrowserTest's helpers and changes the
 * music folder and the MediaStore together. It then clicks scan, polls for the completion
 * notification, and compares the Tracks list.
 */
package com.DradaVio.VcMusicPlayer;

import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.library;
import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.openLibrary;
import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.screen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The library's scan button: AudioService "cleanUpDatabase" with a value, a forced MediaScanner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class LibraryRescanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scanButtonBringsNewFilesInAndDropsVanishedOnes() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = openLibrary(host).get();
        // The new file is written to disk and also registered with the MediaStore, so the scan can
        // see it.
        Host.writeWav(new File(host.music, "New Artist/New Album/Dawn.wav"), 2);
        host.addMedia(new File(host.music, "New Artist"));
        // Moonlight goes both from disk and from the MediaStore, so the scan finds it in neither
        // place.
        new File(host.music, "Sample Band/Night Songs/Moonlight.wav").delete();
        host.mediaStore.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title='Moonlight'", null);

        main.findViewById(R.id.scan).performClick();
        host.settle();
        assertEquals("Scan Started", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = null;
        // Polls up to 100 times, 100 ms apart, for notification 1012. The same id can already
        // exist with another title, so the loop waits for the title "Scan Complete".
        for (int i = 0; i < 100 && (notice == null || !"Scan Complete".equals(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)))); i++) {
            host.advance(100);
            notice = shadowOf(notifications).getNotification(1012);
        }
        // One track added and no videos, which matches Dawn alone.
        assertEquals("Tracks Added:1\nVideoAdded:0", String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));

        View library = library(main);
        host.tap(library, "Tracks");
        // Still three tracks: Dawn has come in and Moonlight has gone.
        assertEquals("[All Songs][3 Tracks][Dawn][New Artist][00:02][Noon][The Examples][00:04][Sunrise][The Examples][00:03]",
                screen(library));
    }
}
