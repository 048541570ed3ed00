/*
 * Drives the queue tab of the main activity under Robolectric. Each test builds a temporary music
 * folder of WAV files, creates a Host over it, and starts the app through openQueue. openQueue
 * plays Moonlight from the library, so the queue holds every track in name order with Moonlight
 * current, and then shows the queue tab. The static helpers find views by text or type, long-press
 * rows, tap dialog entries, open the floating menu and send a touch drag. Each test then checks
 * the activity's queue and current index, the latest toast, the saved queue from
 * MediaUtils.loadQueue and SongDatabase rows.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

/** The queue tab (FragmentPlaylist): the list, a track's options, the floating menu, multi-select. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    /**
     * Gives each test fresh temporary folders, which JUnit deletes afterwards, so no music, images
     * or database rows carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * host and main are set at the start of each test; list(), fab() and drag() read main, so they
     * can only run after openQueue has returned.
     */
    Host host;
    Scrolltabs main;

    /** A music folder of minute-long tracks (so none ends while a test runs), plus `extra` more. */
    static File music(TemporaryFolder tmp, int extra) throws Exception {
        // newFolder throws if "music" already exists in this rule's folder, so music can be called
        // only once per test; SearchTest reuses it with its own rule.
        File dir = tmp.newFolder("music");
        // The three fixed tracks sit in two artist/album folders; the tests rely on these track
        // names and on "Sample Band" and "Night Songs".
        Host.writeWav(new File(dir, "The Examples/First Light/Sunrise.wav"), 60);
        Host.writeWav(new File(dir, "The Examples/First Light/Noon.wav"), 60);
        Host.writeWav(new File(dir, "Sample Band/Night Songs/Moonlight.wav"), 60);
        // The extras share one album and are named Song0 to Song(extra-1); the drag test passes 6,
        // giving nine tracks, so the list has rows to scroll on to.
        for (int i = 0; i < extra; i++) Host.writeWav(new File(dir, "Band/Album/Song" + i + ".wav"), 60);
        return dir;
    }

    /** First start and scan, Library > Tracks > Moonlight (the queue: all tracks), then the QUEUE tab. */
    static Scrolltabs openQueue(Host host) {
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        // The activities the main screen starts on a first launch go through the intro, whose scan
        // fills the library before anything can be played.
        host.runIntro(host.startNextActivities());
        // After this the queue is Moonlight, Noon, Sunrise (plus any extras), with Moonlight at
        // index 0, as the later asserts show.
        host.playFromLibrary(main, "Tracks", "Moonlight");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        host.settle();
        return main;
    }

    /**
     * Keeps the queue's order so whole queues can be compared with assertEquals.
     */
    static List<String> names(List<SingleDataHolder> tracks) {
        List<String> names = new ArrayList<>();
        for (SingleDataHolder track : tracks) names.add(track.name);
        return names;
    }

    /**
     * Host.find may return a text view inside a row, so the loop climbs to the row that takes the
     * long press.
     */
    static void longPress(Host host, View root, String text) {
        View view = Host.find(root, text);
        while (!(view.getParent() instanceof android.widget.AdapterView) && !view.isLongClickable()) view = (View) view.getParent();
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // ListView rows send long presses to the list's listener rather than their own, so it
            // is called directly with the row's position and id.
            list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
        } else {
            // Rows outside an AdapterView, such as those of the queue's RecyclerView, take the
            // long press on their own view.
            view.performLongClick();
        }
        host.settle();
    }

    /** Taps an item or a button of the dialog on top. */
    static void choose(Host host, String text) {
        // Always works on the most recent dialog, so a second dialog opened by the first choice
        // (such as a confirmation) becomes the target.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Null when the dialog has no list; the loop still works then, because the text lookup is
        // checked first and ends the loop.
        android.widget.ListView items = find(dialog, android.widget.ListView.class);
        // Entries that are not on screen have no view to find, so each adapter item's toString is
        // compared until the text turns up as a view or the items run out.
        for (int i = 0; Host.find(dialog, text) == null && i < items.getCount(); i++) {
            if (text.equals(items.getItemAtPosition(i).toString())) {
                // Clicks through the list with a freshly built row view, so items below the
                // visible area can be chosen too.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getItemIdAtPosition(i));
                host.settle();
                return;
            }
        }
        // The text was found as a view (a button or a visible entry), or no item matched, so it is
        // tapped directly.
        host.tap(dialog, text);
    }

    /**
     * Sets the first EditText in the newest dialog without settling; the caller's next choose taps
     * Ok.
     */
    static void typeInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
    }

    /**
     * Depth-first and pre-order, so the root itself wins and the first match in child order is
     * returned; null when nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The library tab's view. */
    static View library(Scrolltabs main) {
        // Returns the first FragmentFiles view, or null if that fragment is not attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentFiles) return f.getView();
        }
        return null;
    }

    RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.nowPlayingListView);
    }

    /** Opens the floating menu and taps the button with that label. */
    void fab(String label) {
        // The floating menu lives in the list's grandparent, the queue tab's layout;
        // multi-select's option buttons are looked up one level lower.
        View queueTab = (View) list().getParent().getParent();
        com.github.clans.fab.FloatingActionMenu menu = (com.github.clans.fab.FloatingActionMenu) queueTab.findViewById(R.id.fab);
        // Opens without animation (false), so the buttons can be clicked as soon as things settle.
        menu.open(false);
        host.settle();
        // Only the menu's direct children are checked, matched by their label text.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof com.github.clans.fab.FloatingActionButton
                    && label.equals(((com.github.clans.fab.FloatingActionButton) child).getLabelText())) {
                child.performClick();
                host.settle();
                return;
            }
        }
        // Fails the test when no button carries the label.
        throw new AssertionError("no button " + label);
    }

    /**
     * Presses the row's drag handle and moves the finger to y in small steps, then lifts it. The
     * choreographer is paused so that the drag manager's per-frame scrolling follows the clock.
     */
    void drag(int row, int toY) {
        RecyclerView list = list();
        ShadowChoreographer.setPaused(true);
        View item = list.getChildAt(row);
        // Touches 10 px inside the right edge, where the row's drag handle is, at the row's
        // vertical middle.
        int x = list.getWidth() - 10;
        int y = item.getTop() + item.getHeight() / 2;
        // t is kept as the down time of every event, so the down, moves and up form one gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Starts 10 px below the press and moves at most 16 px per step, the last step clamped to
        // land exactly on toY so the loop ends. For example, y = 50 and toY = 90 sends moves at 60
        // and 76, then stops at 90.
        for (int step = y + 10; step != toY; step += Math.max(-16, Math.min(16, toY - step))) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, step, 0));
            // Each move is 50 ms apart on the clock, so the paused choreographer's frames and the
            // drag manager's scrolling keep pace.
            host.advance(50);
        }
        // Holding at toY for 20 moves (1 s in all) lets the scrolling at the list's edge keep
        // going before release.
        for (int i = 0; i < 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, toY, 0));
            host.advance(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        // Time after the lift lets the drop finish before the queue is read.
        host.advance(500);
    }

    /** 2.19: the rows, a tap plays that track, a drag on the handle to the list's edge moves it. */
    @Test
    public void queueRowsPlayOnTapAndMoveWhenDraggedToTheEdge() throws Exception {
        host = new Host(music(tmp, 6), tmp.newFolder("images"));
        main = openQueue(host);
        // Each queue row shows the track's artist.
        assertNotNull(Host.find(list(), "Sample Band"));

        // the first tap after a long press plays too
        longPress(host, list(), "Noon");
        choose(host, "Cancel");
        host.tap(list(), "Noon");
        // Noon is second in the name-sorted queue, so tapping it makes index 1 current.
        assertEquals(1, main.getCurrentIndex());
        assertEquals("Noon", ((TextView) main.findViewById(R.id.playertrackname)).getText().toString());

        // Moonlight's handle to the bottom edge: the list scrolls on to its end while dragging.
        drag(0, list().getHeight() - 1);
        List<String> queue = names(main.getQueue());
        assertEquals("Moonlight", queue.get(queue.size() - 1));
        // The current index follows the playing track: Noon was at 1, and with Moonlight moved to
        // the end it is now at 0.
        assertEquals(0, main.getCurrentIndex());
        // The saved queue must match the in-memory one after the move.
        assertEquals(queue, names(MediaUtils.loadQueue(host.app)));
    }

    /** 2.20: a track's long-press options; the current track can't be removed; a file gone behind the app's back. */
    @Test
    public void trackOptionsMoveRemoveSendDeleteAndGoToAlbum() throws Exception {
        host = new Host(music(tmp, 0), tmp.newFolder("images"));
        main = openQueue(host);
        SongDatabase db = new SongDatabase(host.app);

        longPress(host, list(), "Sunrise");
        choose(host, "Play Next");
        // Play Next puts Sunrise right after the current Moonlight (index 0), ahead of Noon.
        assertEquals(Arrays.asList("Moonlight", "Sunrise", "Noon"), names(main.getQueue()));
        longPress(host, list(), "Moonlight");
        choose(host, "Remove");
        assertEquals("Can't Remove Currently Playing Track", ShadowToast.getTextOfLatestToast());
        longPress(host, list(), "Noon");
        choose(host, "Remove");
        // Checks the saved queue rather than the activity's list: Noon is gone and the current
        // Moonlight stayed.
        assertEquals(Arrays.asList("Moonlight", "Sunrise"), names(MediaUtils.loadQueue(host.app)));

        longPress(host, list(), "Sunrise");
        choose(host, "Send");
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Sunrise.wav"));

        // Sunrise is at index 1 after Play Next; its file is deleted outside the app before Delete
        // is chosen.
        File sunrise = new File(main.getQueue().get(1).path);
        assertTrue(sunrise.delete());
        longPress(host, list(), "Sunrise");
        choose(host, "Delete");
        // Ok confirms the delete in the dialog that Delete opens.
        choose(host, "Ok");
        assertEquals("File doesn't Exist Removing From DataBase", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Moonlight"), names(main.getQueue()));
        // The missing file's row leaves the database too, while Noon, only removed from the queue
        // earlier, stays.
        assertEquals(Arrays.asList("Moonlight", "Noon"), names(db.querySongs("select * from Audio order by name;")));

        longPress(host, list(), "Moonlight");
        choose(host, "Add to Favourites");
        assertEquals(Arrays.asList("Moonlight"), names(db.querySongs("select * from Audio where favourite=1;")));
        longPress(host, list(), "Moonlight");
        choose(host, "Go to Album");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Go to Album switches to the library tab (pager item 2), which shows Moonlight's album.
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(Host.find(library(main), "Night Songs"));
    }

    /** 2.21: the floating menu: drop the videos, save as a playlist (also under an empty name), clear. */
    @Test
    public void floatingMenuRemovesVideosSavesPlaylistsAndClears() throws Exception {
        File dir = music(tmp, 0);
        // A 40-second video in its own folder, so the library's Videos list has an entry to queue.
        Host.writeMp4(new File(dir, "Clips/Harbour.mp4"), 40);
        host = new Host(dir, tmp.newFolder("images"));
        main = openQueue(host);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        host.settle();
        host.tap(pager, "Videos");
        longPress(host, pager, "Harbour");
        choose(host, "Add to Queue");
        pager.setCurrentItem(0);
        host.settle();
        // Four items: the three tracks plus the queued video.
        assertEquals(4, main.getTrackCount());
        host.tap(list(), "Noon"); // the player's art pager has the added track too
        assertEquals("Noon", ((TextView) main.findViewById(R.id.playertrackname)).getText().toString());

        fab("Remove video from queue");
        assertEquals("Removed Videos from Queue", ShadowToast.getTextOfLatestToast());
        // Only the video left; the three tracks keep their name order.
        assertEquals(Arrays.asList("Moonlight", "Noon", "Sunrise"), names(main.getQueue()));

        SongDatabase db = new SongDatabase(host.app);
        fab("Save queue as playlist");
        typeInDialog("Evening");
        choose(host, "Ok");
        assertEquals("Successfully Created Playlist Evening", ShadowToast.getTextOfLatestToast());
        // The playlist's table holds one id for each of the three queued tracks.
        assertEquals(3, db.querySongsFromIds("select id from " + db.getPlaylistTable("Evening") + ";").size());
        fab("Save queue as playlist");
        // An empty name is accepted and gives the toast "Successfully Created Playlist " with
        // nothing after it.
        typeInDialog("");
        choose(host, "Ok");
        assertEquals("Successfully Created Playlist ", ShadowToast.getTextOfLatestToast());
        // Both playlists are listed, in the order they were created.
        assertEquals(Arrays.asList("Evening", ""), Arrays.asList(db.getPlaylistNames()));

        fab("Clear All");
        assertEquals(0, main.getTrackCount());
        assertEquals(0, MediaUtils.loadQueue(host.app).size());
        // Clearing the queue also stops the audio service, so host.service finds none.
        assertEquals(null, host.service(com.DradaVio.VcMusicPlayer.Services.AudioService.class));
    }

    /** 2.22: multi-select: remove the picked tracks (not the current one), favourites, share, Back closes the bar. */
    @Test
    public void multiSelectBarRemovesMarksAndSharesThePickedTracks() throws Exception {
        host = new Host(music(tmp, 0), tmp.newFolder("images"));
        main = openQueue(host);
        // The option buttons live in the list's direct parent, one level below where fab() finds
        // the floating menu.
        View queueTab = (View) list().getParent();
        fab("Enable multi-Select");
        assertEquals("Multi-Select Mode Enabled", ShadowToast.getTextOfLatestToast());

        host.tap(list(), "Moonlight");
        host.tap(list(), "Noon");
        // Moonlight is current, so removing the picked tracks shows the toast, keeps Moonlight and
        // removes only Noon.
        queueTab.findViewById(R.id.option3).performClick();
        host.settle();
        assertEquals("Can't remove currently playing Track", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Moonlight", "Sunrise"), names(main.getQueue()));

        // option4 opens a dialog, and its "Add to Favourites" marks both remaining tracks, as the
        // database then shows.
        queueTab.findViewById(R.id.option1).performClick();
        queueTab.findViewById(R.id.option4).performClick();
        host.settle();
        choose(host, "Add to Favourites");
        SongDatabase db = new SongDatabase(host.app);
        assertEquals(Arrays.asList("Moonlight", "Sunrise"), names(db.querySongs("select * from Audio where favourite=1 order by name;")));
        queueTab.findViewById(R.id.option6).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Sharing sends one stream URI for each of the two picked tracks.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        host.settle();
        // Back removes the bar, so its buttons are no longer found.
        assertEquals(null, queueTab.findViewById(R.id.option1));
        host.tap(list(), "Sunrise");
        // With the bar closed a tap plays again instead of picking: Sunrise is index 1.
        assertEquals(1, main.getCurrentIndex());
        // Dropping Moonlight (row 0) just above the second row's bottom swaps the two rows.
        drag(0, list().getChildAt(1).getBottom() - 2); // rows still move after the bar is closed
        assertEquals(Arrays.asList("Sunrise", "Moonlight"), names(main.getQueue()));
    }
}
