/*
 * Covers the first launch: starting Scrolltabs with empty preferences writes default settings and
 * asks for two activities, the intro InsertingValues and the overlay TransparentIntroActivity. The
 * intents are popped one at a time so the test can run the overlay, its tips and their close
 * before starting the intro itself. The intro's second page then scans the sample music into
 * SongDatabase and closes itself. The second test repeats the scan with an empty folder, where the
 * page waits for Done and swallows back.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.DradaVio.VcMusicPlayer.Activities.TransparentMessageActivity;
import com.DradaVio.VcMusicPlayer.Intro.InsertingValues;
import com.DradaVio.VcMusicPlayer.Intro.TransparentIntroActivity;
import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SongDatabase;

/** Job 2.3: the first run's defaults, the tips overlay and the intro's scan page. */
@RunWith(RobolectricTestRunner.class)
public class IntroScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstRunWritesDefaultsShowsTheTipsAndTheScanPageFollowsTheScan() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        SharedPreferences pref = host.app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Each read uses the opposite of the expected value as its default, so a key that was
        // never written shows up as a mismatch. Joining all five values into one string makes a
        // failure report them together.
        assertEquals("[true, true, true, false, 1]", "[" + pref.getBoolean("image_download", false) + ", "
                + pref.getBoolean("deep_search", false) + ", " + pref.getBoolean("artist_download", false) + ", "
                + pref.getBoolean("vibrate", true) + ", " + pref.getInt("theme", 0) + "]");

        Intent introIntent = shadowOf(host.app).getNextStartedActivity();
        // Both intents are taken out by hand instead of through startNextActivities(), so each one
        // starts only when the test is ready for it; the first one out must be the intro.
        Intent overlayIntent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(InsertingValues.class.getName(), introIntent.getComponent().getClassName());
        Activity overlay = host.start(TransparentIntroActivity.class, overlayIntent);
        // A click on the overlay's background asks for the tips screen, which
        // startNextActivities() then starts.
        overlay.findViewById(R.id.backgroundImage).performClick();
        host.settle();
        Activity tips = host.startNextActivities();
        assertTrue(tips instanceof TransparentMessageActivity);
        View tipsRoot = tips.getWindow().getDecorView();
        assertNotNull(Host.find(tipsRoot, "List of commands are mentioned in the help section."));
        // Next changes the text inside the same tips activity, so the same decor view is searched
        // again.
        host.tap(tipsRoot, "Next");
        assertNotNull(Host.find(tipsRoot, "Check out the Floating Widget"));
        host.tap(tipsRoot, "Close");
        // Close must finish the tips and the overlay together.
        assertTrue(tips.isFinishing() && overlay.isFinishing());

        Activity intro = host.start(InsertingValues.class, introIntent);
        NumberProgressBar bar = scanPage(host, intro);
        intro.findViewById(R.id.button).performClick();
        // Up to 100 half-second steps, at most 50 seconds of looper time, give the scan room to
        // finish; the loop stops as soon as the intro closes.
        for (int i = 0; i < 100 && !intro.isFinishing(); i++) host.advance(500);
        // The three WAV files from sampleMusic give a count of 3 out of a maximum of 3.
        assertEquals("3 of 3", bar.getProgress() + " of " + bar.getMax());
        assertTrue(intro.isFinishing());
        assertFalse(pref.getBoolean("first_Time", true));
        assertEquals(3, new SongDatabase(host.app).querySongs("select * from Audio;").size());
    }

    /** An empty device: the scan finds nothing, the page stays until Done; back does not leave it. */
    @Test
    public void emptyStorageKeepsTheIntroUntilDoneAndBackIsSwallowed() throws Exception {
        Host host = new Host(tmp.newFolder("music"), tmp.newFolder("images"));
        host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // Starts every screen the launch asked for and takes the top one as the intro; the overlay
        // needs no handling here.
        Activity intro = host.startNextActivities();
        NumberProgressBar bar = scanPage(host, intro);
        intro.findViewById(R.id.button).performClick();
        host.advance(3000);
        // onKeyDown returning true means the back press was consumed, and the assertion after it
        // shows that the screen stayed.
        assertTrue(intro.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(intro.isFinishing());
        assertEquals(0, bar.getProgress());
        // button1 is the Done action, the only way out of the page once a scan has found nothing.
        intro.findViewById(R.id.button1).performClick();
        host.settle();
        assertTrue(intro.isFinishing());
        assertEquals(0, new SongDatabase(host.app).querySongs("select * from Audio;").size());
    }

    private static NumberProgressBar scanPage(Host host, Activity intro) {
        ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(1, false);
        host.settle();
        return (NumberProgressBar) intro.findViewById(R.id.progressBar);
    }
}
