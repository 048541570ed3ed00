/*
 * Runs the search screen that the queue tab opens for a result, and checks what its choices do to
 * the queue. openSearch taps the tab's search icon, keeps the intent sent for the result in
 * request, and starts the SearchActivity. type enters text and returns the results list. deliver
 * hands the search's result code and intent back to the main activity against request, so
 * openSearch must run before deliver. Long-press dialogs reuse QueueTest's helpers.
 */
package com.DradaVio.VcMusicPlayer;

import static com.DradaVio.VcMusicPlayer.QueueTest.choose;
import static com.DradaVio.VcMusicPlayer.QueueTest.longPress;
import static com.DradaVio.VcMusicPlayer.QueueTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.DradaVio.VcMusicPlayer.Activities.SearchActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

/** 2.23: the queue tab's search (Activities/SearchActivity) and what its choice does to the queue. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Host host;
    Scrolltabs main;
    /**
     * Set by openSearch and used by deliver; a second search replaces it.
     */
    Intent request;

    /** Taps the queue tab's search icon and brings up the search screen. */
    SearchActivity openSearch() {
        RecyclerView queue = (RecyclerView) main.findViewById(R.id.nowPlayingListView);
        ((View) queue.getParent()).findViewById(R.id.search).performClick();
        host.settle();
        // Peeks without removing, so startNextActivities can still start the search screen.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        // The support library puts a fragment's index above the low 16 bits of a request code, so
        // only the low 16 bits are compared.
        assertEquals(3214, started.requestCode & 0xffff);
        request = started.intent;
        SearchActivity search = (SearchActivity) host.startNextActivities();
        host.advance(2000);
        return search;
    }

    static ListView type(Host host, Activity search, String text) {
        ((EditText) search.findViewById(R.id.editText)).setText(text);
        host.settle();
        return (ListView) search.findViewById(R.id.searchListView);
    }

    /** Hands the search screen's result to the queue tab, as Android does when it closes. */
    void deliver(Activity search) {
        host.settle();
        // receiveResult matches the result to request, so the tab gets it as if the search screen
        // had closed.
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        host.advance(500);
    }

    @Test
    public void typedWordsFilterTheSongsAndATapPlaysItInTheQueue() throws Exception {
        host = new Host(QueueTest.music(tmp, 0), tmp.newFolder("images"));
        main = QueueTest.openQueue(host);
        SearchActivity search = openSearch();

        ListView results = type(host, search, "xyz");
        assertEquals(0, results.getCount());
        // No match shows the no-result view at full alpha.
        assertEquals(1f, search.findViewById(R.id.noResultFound).getAlpha(), 0f);
        results = type(host, search, "noon");
        assertEquals(1, results.getCount());
        // A result row shows the song's artist and album too.
        assertNotNull(Host.find(results, "The Examples"));
        assertNotNull(Host.find(results, "First Light"));

        results = type(host, search, "examples");
        longPress(host, results, "Sunrise");
        choose(host, "Delete");
        choose(host, "Ok");
        // "examples" matched Sunrise and Noon; deleting Sunrise drops it from the results, and its
        // database row goes with it.
        assertEquals(1, results.getCount());
        assertEquals(Arrays.asList("Moonlight", "Noon"), names(new SongDatabase(host.app).querySongs("select * from Audio order by name;")));

        host.tap(results, "Noon");
        deliver(search);
        // Noon is index 1 of the queue, which Moonlight leads.
        assertEquals(1, main.getCurrentIndex());

        search = openSearch();
        longPress(host, type(host, search, "moon"), "Moonlight");
        choose(host, "Go to Artist");
        deliver(search);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // Go to Artist opens the library on Sample Band, which has one track.
        assertNotNull(Host.find(QueueTest.library(main), "1 Tracks"));
    }

    @Test
    public void aSongOutsideTheQueuePlaysWithTheFilteredOnesAndPlayNextInsertsAfterTheCurrent() throws Exception {
        host = new Host(QueueTest.music(tmp, 0), tmp.newFolder("images"));
        main = QueueTest.openQueue(host);
        RecyclerView queue = (RecyclerView) main.findViewById(R.id.nowPlayingListView);
        longPress(host, queue, "Noon");
        // Noon leaves the queue first, so the search later offers a song that is not in it.
        choose(host, "Remove");

        SearchActivity search = openSearch();
        ListView results = type(host, search, "examples");
        host.tap(results, "Noon");
        // Tapping a song outside the queue opens a dialog; Play Filtered replaces the queue with
        // the filtered songs and plays the tapped one.
        choose(host, "Play Filtered");
        deliver(search);
        assertEquals(new HashSet<>(Arrays.asList("Noon", "Sunrise")), new HashSet<>(names(main.getQueue())));
        assertEquals("Noon", main.getTrack(main.getCurrentIndex()).name);

        search = openSearch();
        results = type(host, search, "moon");
        longPress(host, results, "Moonlight");
        choose(host, "Add to Queue");
        // Add to Queue appends: the queue now holds Noon and Sunrise, then Moonlight at index 2.
        assertEquals("Moonlight", main.getTrack(2).name);
        longPress(host, results, "Moonlight");
        // A song may be queued twice: Play Next inserts a second Moonlight right after the current
        // track and keeps the appended one.
        choose(host, "Play Next");
        deliver(search);
        List<String> queued = names(MediaUtils.loadQueue(host.app));
        assertEquals(4, main.getTrackCount());
        assertEquals("Moonlight", queued.get(main.getCurrentIndex() + 1));
        // Four tracks: one Moonlight follows the current track and the appended one is last, at
        // index 3.
        assertEquals("Moonlight", queued.get(3));
    }
}
