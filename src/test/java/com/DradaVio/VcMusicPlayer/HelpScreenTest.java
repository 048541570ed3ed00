/*
 * Drives the main player activity through its options dialog into the Help and About screens. Host
 * starts each screen the app asked for and runs the main looper. The helper option() is the shared
 * path for both screens: it opens the dialog, taps an item, starts the requested activity and lets
 * a second pass. The test checks Help's command list and widget link and that back closes Help,
 * then checks About's text.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.Activities.About;
import com.DradaVio.VcMusicPlayer.Activities.Help;
import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetSelection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 2.17: the player's options open Help (voice commands, floating widget link) and About. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void optionsOpenHelpWithItsCommandsAndWidgetLinkThenAbout() throws Exception {
        Host host = new Host(tmp.newFolder("music"), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // Drops whatever the launch itself asked to start, such as the intro screens that
        // IntroScreenTest shows; otherwise startNextActivities() would start those too and could
        // return one of them instead of the chosen screen.
        shadowOf(host.app).clearNextStartedActivities();

        Activity help = option(host, main, "Help");
        assertTrue(help instanceof Help);
        View root = help.getWindow().getDecorView();
        assertEquals(12, ((ViewGroup) help.findViewById(R.id.commandList)).getChildCount());
        assertNotNull(Host.find(root, "1. Play next track"));
        assertNotNull(Host.find(root, "12. Shuffle"));
        host.tap(root, "Choose a floating widget");
        // Tapping the link only requests the widget chooser, so startNextActivities() has to start
        // it before its type can be checked.
        assertTrue(host.startNextActivities() instanceof FloatingWidgetSelection);
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second of looper time lets a finish that is posted after the key press run before the
        // check.
        host.advance(1000);
        assertTrue(help.isFinishing());

        Activity about = option(host, main, "About");
        assertTrue(about instanceof About);
        assertNotNull(Host.find(about.getWindow().getDecorView(), "A music and video player with voice commands."));
    }

    /** Taps the player's options button, picks the item and waits for the screen's reveal. */
    private static Activity option(Host host, Scrolltabs main, String item) {
        // The help button opens a dialog rather than a screen, so it is reached through the latest
        // dialog once settle() has shown it.
        main.findViewById(R.id.help).performClick();
        host.settle();
        host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        Activity screen = host.startNextActivities();
        host.advance(1000);
        return screen;
    }
}
