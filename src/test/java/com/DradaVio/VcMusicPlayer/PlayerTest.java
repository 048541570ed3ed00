/*
 * Exercises the player tab with three sample tracks. play() builds the app, scans and opens a
 * track through ControlsTest.play, and leaves host and main in fields that the @After method
 * closes. Assertions read both the views and the running AudioService, whose private mediaPlayer
 * field is read through reflection. Because the player's timers run on real threads, wait() sleeps
 * in real time and then settles whatever they posted.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.Services.AudioService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.SongDatabase;

/** The player tab (FragmentPayer): what plays, its controls, shuffle and repeat, the current track's options. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Host host;
    Scrolltabs main;

    /** First start and scan, Library > Tracks > the given track, then the PLAYER tab. */
    void play(String track) throws Exception {
        host = new Host(QueueTest.music(tmp, 0), tmp.newFolder("images"));
        main = com.DradaVio.VcMusicPlayer.Services.ControlsTest.play(host, track);
    }

    @After
    public void closeApp() {
        // Tests that fail before play() leave main null, so the null checks keep cleanup from
        // throwing.
        if (main != null) main.finish(); // its player's timers run on threads of their own until the app closes
        if (host != null) host.settle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A field of the running AudioService. */
    static Object serviceField(Host host, String name) throws Exception {
        // getDeclaredField sees only fields declared in AudioService itself, and a missing name
        // throws NoSuchFieldException out of the test.
        Field field = AudioService.class.getDeclaredField(name);
        // Needed to read a private field.
        field.setAccessible(true);
        return field.get(host.service(AudioService.class));
    }

    /** The service's MediaPlayer: what the user hears. */
    static MediaPlayer player(Host host) throws Exception {
        return (MediaPlayer) serviceField(host, "mediaPlayer");
    }

    /** Lets the player's own timers (real threads) fire, then runs what they posted. */
    void wait(int millis) throws InterruptedException {
        // A real sleep gives the timer threads time to run; settling afterwards runs what they
        // posted to the main thread.
        Thread.sleep(millis);
        host.settle();
    }

    /** 2.5: the now-playing texts, the time from the service, seeking, a swipe of the art pager plays that track. */
    @Test
    public void nowPlayingShowsTheTrackFollowsItsTimeSeeksAndSwipes() throws Exception {
        play("Moonlight");
        assertEquals("Moonlight", text(R.id.playertrackname));
        assertEquals("Sample Band", text(R.id.playerartistname));
        assertEquals("Night Songs", text(R.id.playeralbumname));
        // Moonlight is first of the three tracks, and its 01:00 duration gives a seek bar maximum
        // of 60, so progress counts whole seconds.
        assertEquals("1/3", text(R.id.totalItem));
        assertEquals("01:00", text(R.id.duration));

        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekBar1);
        assertEquals(60, seekBar.getMax());
        host.advance(2000);
        wait(1500);
        // Allows 1 to 5 seconds, since both scheduled time and real time have passed by now.
        assertTrue(text(R.id.currenttime), text(R.id.currenttime).matches("00:0[1-5]")); // 2 s and more have passed
        // a drag of the seek bar to 0:30
        seekBar.setProgress(30);
        // The listener is called directly with fromUser true, as a user's drag would call it, so
        // the service receives the seek.
        org.robolectric.Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        host.settle();
        // The position is in milliseconds; divided by 1000 it gives 30.
        assertEquals(30, player(host).getCurrentPosition() / 1000);

        // An upward swipe on the art pager brings in the next track, Noon, second of three.
        swipeUp(main.findViewById(R.id.directionalViewPager));
        host.advance(1000);
        wait(1200);
        assertEquals("Noon", text(R.id.playertrackname));
        assertEquals("2/3", text(R.id.totalItem));
    }

    /** 2.6: play/pause, next, previous (back a track early on, else to the start of this one). */
    @Test
    public void controlsPauseSkipAndGoBack() throws Exception {
        play("Moonlight");
        main.findViewById(R.id.play).performClick();
        host.settle();
        assertFalse(player(host).isPlaying());
        main.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(player(host).isPlaying());

        // Early in a track, previous goes back one track, from Noon to Moonlight.
        main.findViewById(R.id.next).performClick();
        host.advance(500);
        assertEquals("Noon", text(R.id.playertrackname));
        main.findViewById(R.id.previous).performClick();
        host.advance(500);
        assertEquals("Moonlight", text(R.id.playertrackname));

        // After 6 s of play, previous restarts the current track instead, so Moonlight stays and
        // its position falls below 1000 ms.
        host.advance(6000);
        main.findViewById(R.id.previous).performClick();
        host.advance(100);
        assertEquals("Moonlight", text(R.id.playertrackname));
        assertTrue(player(host).getCurrentPosition() < 1000);
    }

    /** 2.10 and 2.11: shuffle keeps the current track playing; repeat goes off, one, all and is kept. */
    @Test
    public void shuffleKeepsTheCurrentTrackAndRepeatCyclesItsModes() throws Exception {
        play("Noon");
        main.findViewById(R.id.btnshuffle).performClick();
        host.settle();
        assertEquals("Queue Shuffled", ShadowToast.getTextOfLatestToast());
        // Compared as sets, because shuffling may reorder the queue but must keep the same three
        // tracks.
        assertEquals(new HashSet<>(Arrays.asList("Moonlight", "Noon", "Sunrise")), new HashSet<>(QueueTest.names(main.getQueue())));
        assertEquals("Noon", main.getQueue().get(main.getCurrentIndex()).name);
        // The shuffled order must also be the one stored as the saved queue.
        assertEquals(QueueTest.names(main.getQueue()), QueueTest.names(unnamed.MediaUtils.loadQueue(host.app)));
        assertEquals("Noon", text(R.id.playertrackname));

        android.content.SharedPreferences auth = host.app.getSharedPreferences("Auth", Context.MODE_PRIVATE);
        // Each click moves repeat to the next mode, 1 then 2 then back to 0, stored under
        // "Repeat"; the -1 default would show that the key was never written.
        for (int mode : new int[]{1, 2, 0}) {
            main.findViewById(R.id.btnrepeat).performClick();
            host.settle();
            assertEquals(mode, auth.getInt("Repeat", -1));
        }
    }

    /** 2.12: the art's options: track info, favourite and back, delete (file, row, queue). */
    @Test
    public void artOptionsShowInfoMarkFavouriteAndDeleteTheTrack() throws Exception {
        play("Noon");
        View art = main.findViewById(R.id.directionalViewPager);
        tapOn(art);
        QueueTest.choose(host, "Track Info");
        android.app.Activity info = host.startNextActivities();
        assertTrue(info instanceof com.DradaVio.VcMusicPlayer.Activities.DisplayTrackInfo);
        android.widget.ListView list = QueueTest.find(info.getWindow().getDecorView(), android.widget.ListView.class);
        StringBuilder shown = new StringBuilder();
        // Starts at 1, so row 0 is left out of the compared text.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.append(WidgetTest.text(row, R.id.textView)).append(WidgetTest.text(row, R.id.textView2)).append('\n');
        }
        // Compared by prefix, because the path depends on the temporary folder.
        assertTrue(shown.toString(), shown.toString().startsWith("Title :Noon\nAlbum :First Light\nArtist :The Examples\nDisplay Name :Noon.wav\nPath :"));
        info.finish();
        host.settle();

        SongDatabase db = new SongDatabase(host.app);
        tapOn(art);
        QueueTest.choose(host, "Favourite");
        assertEquals(Arrays.asList("Noon"), QueueTest.names(db.querySongs("select * from Audio where favourite=1;")));
        tapOn(art);
        QueueTest.choose(host, "UnFavourite");
        assertEquals(0, db.querySongs("select * from Audio where favourite=1;").size());

        // The path is read before deleting, since the delete changes the queue and the current
        // index.
        File noon = new File(main.getQueue().get(main.getCurrentIndex()).path);
        tapOn(art);
        QueueTest.choose(host, "Delete");
        QueueTest.choose(host, "Ok");
        host.advance(500);
        // Delete removes the file, the database row and the queue entry, and playback moves on to
        // Sunrise.
        assertFalse(noon.exists());
        assertEquals(Arrays.asList("Moonlight", "Sunrise"), QueueTest.names(db.querySongs("select * from Audio order by name;")));
        assertEquals(Arrays.asList("Moonlight", "Sunrise"), QueueTest.names(main.getQueue()));
        assertEquals("Sunrise", text(R.id.playertrackname));

        // Sunrise's file deleted behind the app's back: its row goes, as the code says
        assertTrue(new File(main.getQueue().get(main.getCurrentIndex()).path).delete());
        tapOn(art);
        QueueTest.choose(host, "Delete");
        QueueTest.choose(host, "Ok");
        assertEquals("File doesn't Exist Removing From DataBase", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Moonlight"), QueueTest.names(db.querySongs("select * from Audio order by name;")));
    }

    /** A finger drawn up the art pager: the next track's art comes in. */
    void swipeUp(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // Starts at 80 % of the height; ten moves of 6 % each, 5 ms apart, end at 20 %, where the
        // up event lands 55 ms after the down.
        float x = view.getWidth() / 2f, y = view.getHeight() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, x, y - i * view.getHeight() * 0.06f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 55, MotionEvent.ACTION_UP, x, view.getHeight() * 0.2f, 0));
    }

    void tapOn(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same point make a tap; settling then shows the options
        // dialog that choose() reads.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }
}
