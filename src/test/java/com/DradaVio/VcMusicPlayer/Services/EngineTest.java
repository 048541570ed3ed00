/*
 * Drives AudioService's playback engine from the Tracks list and the player's buttons, then checks
 * what it plays and what it writes to the song database. Each test starts from a first run with
 * the Tracks list open. It advances scheduled time past known track lengths so that a track ends
 * on cue. The tests cover play counting, the three repeat modes, unreadable and deleted files, and
 * a new service instance picking up the saved queue. Every test finishes the activity afterwards
 * so no player timer outlives it.
 */
package com.DradaVio.VcMusicPlayer.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.Host;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.SongDatabase;

/** 2.31: the playback engine of Services/AudioService, driven from the library and the player. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private File music;
    private Scrolltabs main;
    private ViewPager pager;

    /** First run, then Library > Tracks: Moonlight (5 s), Noon (4 s), Sunrise (3 s). */
    @Before
    public void openTracks() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // AsyncTasks run in turn, no wall-clock waits
        music = Host.sampleMusic(tmp.newFolder("music"));
        host = new Host(music, tmp.newFolder("images"));
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Tracks");
    }

    @After
    public void closeApp() {
        main.finish(); // its player's seek timer runs on a thread of its own until the app closes
        host.settle();
    }

    /**
     * The track name is read from the player's label, so each check sees what the activity shows
     * rather than the service's own state.
     */
    private String playing() {
        return ((TextView) main.findViewById(R.id.playertrackname)).getText().toString();
    }

    private long stored(String column, String track) {
        // Opens the app's All_Songs database read-only and reads one column of the row with this
        // name. The track must exist, because the cursor is read straight after moveToFirst.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("All_Songs").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select " + column + " from Audio where name=?", new String[]{track});
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        db.close();
        return value;
    }

    private void answerYes(String question) {
        // The latest dialog's message is checked before pressing Yes, so an unexpected dialog
        // fails here instead of being answered.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void aTrackPlaysOnIntoTheNextAndItsPlayIsCounted() {
        // Taken before the tap, so every timestamp the service stores for this play must be at or
        // after it.
        long before = System.currentTimeMillis();
        host.tap(pager, "Moonlight");
        host.advance(5500);
        assertEquals("Noon", playing());
        long elapsed = System.currentTimeMillis() - before;
        // Moonlight is stamped when it starts, and Noon is stamped later, when it follows.
        assertTrue(stored("last_played", "Moonlight") >= before);
        assertTrue(stored("last_played", "Noon") >= stored("last_played", "Moonlight"));
        long played = stored("total_played", "Moonlight"); // the service counts wall-clock milliseconds
        // The stored time must be positive and cannot exceed the real time the test has taken,
        // even though 5500 ms of scheduled time has been advanced.
        assertTrue(played > 0 && played <= elapsed);
        // Sunrise has not started, so its counter is still zero.
        assertEquals(0, stored("total_played", "Sunrise"));

        main.findViewById(R.id.play).performClick(); // pause Noon, then pick another track
        host.advance(1000);
        // Choosing Sunrise while Noon is paused stores Noon's played time under Noon and leaves
        // Sunrise at zero.
        host.tap(pager, "Sunrise");
        assertEquals(0, stored("total_played", "Sunrise"));
        assertTrue(stored("total_played", "Noon") > 0); // the paused track's time is its own
    }

    @Test
    public void repeatDecidesWhatFollowsATrackAndTheEndOfTheQueue() {
        // Sunrise is last in the queue and lasts 3 s, so after 3500 ms the queue has run out: the
        // label stays on Sunrise and a toast reports it.
        host.tap(pager, "Sunrise"); // repeat off: the queue ends
        host.advance(3500);
        assertEquals("Sunrise", playing());
        assertEquals("Last Track", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btnrepeat).performClick(); // repeat one
        host.settle();
        // In repeat-one mode, Moonlight (5 s) ends within 5500 ms and starts over instead of
        // moving to Noon.
        host.tap(pager, "Moonlight");
        host.advance(5500);
        assertEquals("Moonlight", playing());

        main.findViewById(R.id.btnrepeat).performClick(); // repeat all
        host.settle();
        // In repeat-all mode, Noon (4 s) gives way to Sunrise after 4500 ms. Sunrise (3 s) then
        // wraps round to the head of the queue, Moonlight, after a further 3500 ms.
        host.tap(pager, "Noon");
        host.advance(4500);
        assertEquals("Sunrise", playing());
        host.advance(3500);
        assertEquals("Moonlight", playing());
    }

    @Test
    public void aBadFileOffersTheNextTrackAndAVanishedFileItsRemoval() throws Exception {
        File moonlight = new File(music, "Sample Band/Night Songs/Moonlight.wav");
        // Moonlight's data source throws when the player opens it, while Noon's file is removed
        // from disk.
        ShadowMediaPlayer.addException(DataSource.toDataSource(moonlight.getPath()), new IOException("unreadable"));
        new File(music, "The Examples/First Light/Noon.wav").delete(); // behind the app's back

        // Two dialogs appear in turn: Moonlight fails and the next track is offered, then Noon
        // turns out to be missing and its removal is offered. Accepting both reaches Sunrise and
        // shrinks both the library and the queue from three to two.
        host.tap(pager, "Moonlight");
        answerYes("Error occurred while playing this File, Want to play next Track?");
        answerYes("File doesn't exist, remove from database?");
        assertEquals("Sunrise", playing());
        assertEquals(2, new SongDatabase(host.app).querySongs("select * from Audio;").size());
        assertEquals(2, main.getQueue().size());
    }

    @Test
    public void aNewServiceInstancePlaysOnFromTheSavedQueue() {
        host.tap(pager, "Noon");
        AudioService first = host.service(AudioService.class);
        // A long press on play stops the service and finishes the activity, and the first service
        // instance is kept for comparison.
        main.findViewById(R.id.play).performLongClick(); // stop: the service ends and the app closes
        host.settle();
        assertTrue(main.isFinishing());

        // A new activity and a press of play yield a different AudioService instance, which still
        // resumes Noon from the saved queue and then moves on to Sunrise after Noon's 4 s.
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.play).performClick();
        host.settle();
        assertNotSame(first, host.service(AudioService.class));
        assertEquals("Noon", playing());
        host.advance(4500);
        assertEquals("Sunrise", playing());
    }
}
