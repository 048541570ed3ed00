/*
 * Exercises the library tab's actions on three sample tracks: the filter bar, long-press item
 * options, multi-select, playlists and delete. Each test first calls open(), which builds the host
 * and the main activity that the helpers use. The steps use navigation helpers from
 * LibraryBrowserTest and QueueTest, and screen() renders the shown texts as bracketed strings that
 * the test compares against exact expected values. The tall screen qualifier gives the lists
 * height for all their rows at once.
 */
package com.DradaVio.VcMusicPlayer;

import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.back;
import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.choose;
import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.dialog;
import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.library;
import static com.DradaVio.VcMusicPlayer.QueueTest.longPress;
import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.openLibrary;
import static com.DradaVio.VcMusicPlayer.LibraryBrowserTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

/** The library's actions: the filter bar, item options, multi-select, playlists, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class LibraryActionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both fields stay null until open() sets them, so every test calls open() first.
     */
    private Host host;
    private Scrolltabs main;

    private void open() throws Exception {
        host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        main = openLibrary(host).get();
    }

    private void type(String text) {
        ((EditText) main.findViewById(R.id.editText)).setText(text);
        // Settling lets the list re-filter before the next check reads the screen.
        host.settle();
    }

    private void tapOption(int id) {
        main.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void filterNarrowsTrackListsAndGridsAndClearingShowsAllAgain() throws Exception {
        open();
        View library = library(main);
        host.tap(library, "Tracks");
        tapOption(R.id.filter);
        type("moon");
        // The header still counts all three tracks; only the rows below it are filtered.
        assertEquals("[All Songs][3 Tracks][Moonlight][Sample Band][00:05]", screen(library));
        type("examples noon");
        // A row stays when any word matches its title or artist: Noon matches both words, Sunrise
        // matches "examples" through its artist, and Moonlight matches neither.
        assertEquals("[All Songs][3 Tracks][Noon][The Examples][00:04][Sunrise][The Examples][00:03]", screen(library));
        tapOption(R.id.remove);
        assertNull(main.findViewById(R.id.editText));
        assertEquals("[All Songs][3 Tracks][Moonlight][Sample Band][00:05][Noon][The Examples][00:04][Sunrise][The Examples][00:03]",
                screen(library));

        back(host, main);
        host.tap(library, "Artist");
        tapOption(R.id.filter);
        type("BAND");
        // Upper-case "BAND" still finds Sample Band, so the match ignores case; the Artist grid is
        // filtered as well as track lists.
        assertEquals("[Sample Band][1 Tracks]", screen(library));
        type("");
        assertEquals("[Sample Band][1 Tracks][The Examples][2 Tracks]", screen(library));
    }

    @Test
    public void itemOptionsQueueFavourAndCollectTracksIntoAPlaylistThatCanBeDeleted() throws Exception {
        open();
        View library = library(main);
        host.tap(library, "Album");
        longPress(host, library, "Night Songs");
        choose(host, "Add to Queue");
        ArrayList<SingleDataHolder> queue = MediaUtils.loadQueue(host.app);
        // Adding the album appends its single track, Moonlight, at the end of the saved queue.
        assertEquals("Moonlight", queue.get(queue.size() - 1).name);
        back(host, main);

        host.tap(library, "Tracks");
        longPress(host, library, "Noon");
        choose(host, "Add to Favourites");
        longPress(host, library, "Noon");
        choose(host, "Multi Select");
        host.tap(library, "Sunrise");
        // Multi Select does not check the long-pressed Noon, so the checked set is Sunrise and
        // Moonlight; the playlist's "2 Tracks" below confirms this.
        host.tap(library, "Moonlight");
        tapOption(R.id.option3);
        choose(host, "Create Playlist");
        // The apostrophe in the name has to survive into the toast, the playlist list and the
        // playlist's header.
        QueueTest.find(dialog(), EditText.class).setText("Mum's Mix");
        host.tap(dialog(), "Ok");
        assertEquals("Successfully Created Playlist Mum's Mix", ShadowToast.getTextOfLatestToast());
        back(host, main);
        // The Favourites tile shows its count of 1 on a second line.
        assertTrue(screen(library), screen(library).contains("[Favourites\n1]"));
        host.tap(library, "Favourites");
        longPress(host, library, "Noon");
        choose(host, "Remove");
        assertTrue(screen(library), screen(library).startsWith("[Favourites][0 Tracks]"));
        back(host, main);

        host.tap(library, "Playlist");
        assertEquals("[M][Mum's Mix][2 Tracks]", screen(library));
        host.tap(library, "Mum's Mix");
        assertTrue(screen(library), screen(library).startsWith("[Mum's Mix][2 Tracks][Moonlight][Sample Band][00:05][Sunrise]"));
        back(host, main);
        longPress(host, library, "Mum's Mix");
        choose(host, "Delete Playlist");
        // Deleting the only playlist leaves the Playlist view with no text at all, and the
        // database with no playlists.
        assertEquals("", screen(library));
        assertEquals(0, new SongDatabase(host.app).countPlaylists());
    }

    /** The marks follow the checked tracks when the filter moves them: All Songs, then an album's list. */
    @Test
    public void checkedTracksKeepTheirMarksWhenTheFilterMovesThem() throws Exception {
        open();
        View library = library(main);
        // Each step gives the category, the track to check, the filter text and the favourites
        // expected afterwards. Favourites build up across steps because the same host is used
        // throughout. In both lists the checked track is the second row, and the filter moves it
        // to the first row: Noon under "examples", then Sunrise in First Light under "sun".
        String[][] steps = {{"Tracks", "Noon", "examples", "[Noon]"}, {"Album", "Sunrise", "sun", "[Noon, Sunrise]"}};
        for (String[] step : steps) {
            host.tap(library, step[0]);
            if (step[0].equals("Album")) host.tap(library, "First Light");
            longPress(host, library, step[1]);
            choose(host, "Multi Select");
            host.tap(library, step[1]); // the second row
            tapOption(R.id.filter);
            type(step[2]); // it moves up to the first
            tapOption(R.id.option3);
            choose(host, "Add to Favourites");
            // Only the checked track may be marked; a mark left on the old row position would
            // favour the wrong track.
            assertEquals(step[3], QueueTest.names(new SongDatabase(host.app).querySongs("select * from Audio where favourite=1 order by name;")).toString());
            // Two backs are needed: the first closes the filter bar and the second goes up to the
            // categories.
            back(host, main); // closes the filter
            back(host, main); // up a level
        }
    }

    @Test
    public void deletingSelectedTracksRemovesTheirFilesAndDropsOneAlreadyGone() throws Exception {
        open();
        View library = library(main);
        host.tap(library, "Tracks");
        longPress(host, library, "Noon");
        choose(host, "Multi Select");
        host.tap(library, "Noon");
        host.tap(library, "Moonlight");
        File noon = new File(host.music, "The Examples/First Light/Noon.wav");
        File moonlight = new File(host.music, "Sample Band/Night Songs/Moonlight.wav");
        // Moonlight's file is removed before the delete, so the delete meets one selected track
        // whose file is already gone.
        assertTrue(moonlight.delete());
        tapOption(R.id.option4);
        host.tap(dialog(), "Ok");

        // The toast reports the missing file, and the test expects its database row to be dropped
        // anyway.
        assertEquals("File doesn't Exist Removing From DataBase", ShadowToast.getTextOfLatestToast());
        assertFalse(noon.exists());
        assertTrue(screen(library), screen(library).endsWith("Tracks][Sunrise][The Examples][00:03]"));
        assertEquals(1, new SongDatabase(host.app).countTracks());
        // After the delete, Sunrise is the only track in the database and the only one counted by
        // LibraryBrowserTest.files.
        assertEquals(1, LibraryBrowserTest.files(host));
    }
}
