/*
 * Tests of MediaUtils' static queue functions on small lists of SingleDataHolder. tracks() builds
 * the lists and names() reduces a result to its names for comparison. They check insertion after a
 * position (for a list and for one track), shuffling, and a queue saved through the Application
 * and loaded back. insertIntoNowPlaying is shown to read the saved queue without changing it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MediaUtils' queue rules: inserting after a position, shuffling, the queue saved and loaded. */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilsQueueTest {
    /**
     * Ids run from 1 in the order given, and every path is "/music/<name>.wav".
     */
    static ArrayList<SingleDataHolder> tracks(String... names) {
        ArrayList<SingleDataHolder> list = new ArrayList<>();
        for (String name : names) {
            SingleDataHolder track = new SingleDataHolder();
            track.name = name;
            track.id = list.size() + 1;
            track.path = "/music/" + name + ".wav";
            list.add(track);
        }
        return list;
    }

    static List<String> names(List<SingleDataHolder> list) {
        List<String> names = new ArrayList<>();
        for (SingleDataHolder track : list) names.add(track.name);
        return names;
    }

    @Test
    public void insertionsGoAfterThePositionFromTheFrontToTheEnd() {
        // The position is the index to insert after. With 0 the new tracks follow "a"; with -1
        // they go before everything; with size - 1, here 1, they go at the end.
        assertEquals(Arrays.asList("a", "x", "y", "b", "c"), names(MediaUtils.insertListAfter(0, tracks("x", "y"), tracks("a", "b", "c"))));
        assertEquals(Arrays.asList("x", "a", "b"), names(MediaUtils.insertListAfter(-1, tracks("x"), tracks("a", "b"))));
        assertEquals(Arrays.asList("a", "b", "x"), names(MediaUtils.insertListAfter(1, tracks("x"), tracks("a", "b"))));
        // Past the end, or nothing to insert: the queue stays as it was.
        assertEquals(Arrays.asList("a", "b"), names(MediaUtils.insertListAfter(2, tracks("x"), tracks("a", "b"))));
        assertEquals(Arrays.asList("a", "b"), names(MediaUtils.insertListAfter(0, tracks(), tracks("a", "b"))));

        assertEquals(Arrays.asList("a", "b", "x", "c"), names(MediaUtils.insertHolderAfter(1, tracks("x").get(0), tracks("a", "b", "c"))));
        assertEquals(Arrays.asList("x", "a"), names(MediaUtils.insertHolderAfter(-1, tracks("x").get(0), tracks("a"))));
        assertEquals(Arrays.asList("a", "x"), names(MediaUtils.insertHolderAfter(0, tracks("x").get(0), tracks("a"))));
        assertEquals(Arrays.asList("a"), names(MediaUtils.insertHolderAfter(1, tracks("x").get(0), tracks("a"))));
        // A null track is ignored, and the queue comes back unchanged.
        assertEquals(Arrays.asList("a"), names(MediaUtils.insertHolderAfter(0, null, tracks("a"))));
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndEmptiesTheGivenList() {
        ArrayList<SingleDataHolder> queue = tracks("a", "b", "c", "d", "e", "f");
        List<SingleDataHolder> before = new ArrayList<>(queue);
        // The result is a new list. The given one is emptied, so a caller must not use it
        // afterwards.
        ArrayList<SingleDataHolder> shuffled = MediaUtils.shuffleList(queue);
        assertEquals(6, shuffled.size());
        // The comparison is by sets, so the order is ignored and only that each track is there
        // once counts.
        assertEquals(new HashSet<>(before), new HashSet<>(shuffled));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void theSavedQueueLoadsBackAndInsertIntoNowPlayingReadsItWithoutSaving() {
        Application app = RuntimeEnvironment.getApplication();
        // Before anything is saved, loading gives an empty list, not null.
        assertEquals(0, MediaUtils.loadQueue(app).size());

        ArrayList<SingleDataHolder> queue = tracks("a", "b");
        // av and time are set on one track to show that these fields also survive the save and
        // load.
        queue.get(1).av = 1;
        queue.get(1).time = "00:40";
        MediaUtils.saveQueue(app, queue);
        ArrayList<SingleDataHolder> loaded = MediaUtils.loadQueue(app);
        assertEquals(Arrays.asList("a", "b"), names(loaded));
        assertEquals("/music/b.wav", loaded.get(1).path);
        assertEquals(2, loaded.get(1).id);
        assertEquals(1, loaded.get(1).av);
        assertEquals("00:40", loaded.get(1).time);

        // The saved queue a, b is read and x is inserted after index 0. The next line shows the
        // saved queue is left as it was.
        assertEquals(Arrays.asList("a", "x", "b"), names(MediaUtils.insertIntoNowPlaying(app, 0, tracks("x"))));
        assertEquals(Arrays.asList("a", "b"), names(MediaUtils.loadQueue(app)));
        // Saving an empty list clears what was saved before.
        MediaUtils.saveQueue(app, new ArrayList<SingleDataHolder>());
        assertEquals(0, MediaUtils.loadQueue(app).size());
    }
}
