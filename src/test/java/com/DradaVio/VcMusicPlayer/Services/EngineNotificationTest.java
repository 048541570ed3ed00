/*
 * Checks the media notification that AudioService shows while a track plays: its texts and
 * picture, the screen its tap opens, and the playback its buttons drive. The single test first
 * walks a fresh install through the intro, opens the Library's Tracks list and starts Moonlight.
 * It then presses buttons in both the small and the expanded layout. Every check re-reads the
 * service's latest foreground notification, so each one sees the state that the previous press
 * left behind.
 */
package com.DradaVio.VcMusicPlayer.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.Host;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** 2.32: the media notification of Services/AudioService and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class EngineNotificationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    /** The notification as the status bar shows it: small or expanded. */
    private View shown(boolean expanded) {
        // The notification is fetched again on each call, so after a press it shows what the
        // service has posted since.
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        // Applying the RemoteViews inflates them into a throwaway FrameLayout, which gives a real
        // view tree whose texts and drawables can be read.
        return (expanded ? notification.bigContentView : notification.contentView).apply(host.app, new FrameLayout(host.app));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button in a freshly inflated copy of either layout, then settles so the service has
     * handled the intent before the next check.
     */
    private void press(boolean expanded, int button) {
        shown(expanded).findViewById(button).performClick(); // sends the button's PendingIntent
        host.settle();
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsDriveTheService() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // AsyncTasks run in turn, no wall-clock waits
        host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 2 holds the Library, where the Tracks entry is tapped.
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Tracks");
        host.tap(pager, "Moonlight");

        AudioService service = host.service(AudioService.class);
        // The service must be in the foreground under id 123, and tapping the notification body
        // must open Scrolltabs.
        assertEquals(123, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Scrolltabs.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Moonlight", text(shown(false), R.id.notification_base_line_one));
        assertEquals("Sample Band", text(shown(false), R.id.notification_base_line_two));
        assertEquals("Night Songs", text(shown(true), R.id.notification_expanded_base_line_three));
        assertNotNull(((ImageView) shown(false).findViewById(R.id.notification_base_image)).getDrawable()); // the bundled picture: no art yet

        // Next from Moonlight gives Noon, and previous from Noon gives Moonlight again; the two
        // presses use different layouts, so both layouts' buttons are exercised.
        press(true, R.id.notification_expanded_base_next);
        assertEquals("Noon", text(shown(true), R.id.notification_expanded_base_line_one));
        press(false, R.id.notification_base_previous);
        assertEquals("Moonlight", text(shown(false), R.id.notification_base_line_one));

        press(false, R.id.notification_base_play); // pause: time passes, the track stays
        // 6000 ms is more than Moonlight's whole 5 s, so the track could only still be Moonlight
        // if the pause held.
        host.advance(6000);
        assertEquals("Moonlight", text(shown(false), R.id.notification_base_line_one));
        press(false, R.id.notification_base_play); // play on into the next track
        // Once resumed, 6000 ms carries Moonlight past its end, and the queue moves on to Noon.
        host.advance(6000);
        assertEquals("Noon", text(shown(false), R.id.notification_base_line_one));

        press(true, R.id.notification_expanded_base_recognition); // voice: the listening prompt opens
        // The voice button starts ListeningDialogService rather than changing playback.
        assertNotNull(host.service(ListeningDialogService.class));

        press(false, R.id.notification_base_collapse); // close: the service stops and the app closes
        // The close button stops AudioService outright and also finishes the activity behind it.
        assertNull(host.service(AudioService.class));
        assertTrue(main.isFinishing());
    }
}
