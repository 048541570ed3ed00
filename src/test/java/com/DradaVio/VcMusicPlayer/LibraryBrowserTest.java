/*
 * Drives the library tab of Scrolltabs against a temporary music folder. It checks the category
 * counts, the list each category opens, drill-down through albums, artists and genres, the header
 * colour taken from art, and how Back unwinds each layer. The static helpers are shared with other
 * tests: openLibrary brings the app up past the intro, waits until the scan has filled the Audio
 * table, and switches the pager to the library. After that, screen, title and overlay read what is
 * shown. Each test builds its own Host over new folders from the rule, so files written in one
 * test never reach another.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

/** The LIBRARY tab (FragmentFiles): its categories, drill-down and back stack. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class LibraryBrowserTest {
    /**
     * JUnit creates these folders fresh for each test and deletes them afterwards, so sample music
     * and images never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A later start of the app (the intro done): Scrolltabs' start-up scan (AudioService
     * "cleanUpDatabase" -> MediaScanner) fills the library from the music folder; then the LIBRARY tab.
     */
    static ActivityController<Scrolltabs> openLibrary(Host host) {
        // Committed before the activity is built, so the flag is already stored when Scrolltabs
        // starts and the intro path is not taken.
        host.app.getSharedPreferences(MediaUtils.prefName, Context.MODE_PRIVATE).edit().putBoolean("first_Time", false).commit();
        // Robolectric's setup() takes the activity through create, start and resume, which starts
        // the scan.
        ActivityController<Scrolltabs> controller = Robolectric.buildActivity(Scrolltabs.class, new Intent(Intent.ACTION_MAIN)).setup();
        host.settle();
        // The target is the MediaStore's audio plus video count; with the sample music that is 3
        // audio and 0 video, so it waits for 3 rows.
        awaitRows(host, files(host));
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        host.settle();
        return controller;
    }

    /** The media files the MediaStore stand-in holds. */
    static int files(Host host) {
        int files = 0;
        // Both audio and video are counted because the scanned library covers both kinds, so the
        // wait covers every file the scan can add.
        for (android.net.Uri uri : new android.net.Uri[] {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            android.database.Cursor cursor = host.mediaStore.query(uri, null, null, null, null);
            // Each cursor is closed right after its count is taken.
            files += cursor.getCount();
            cursor.close();
        }
        return files;
    }

    /** Lets the scanner (a background task) run until the library holds that many rows. */
    static void awaitRows(Host host, int rows) {
        // Checks at most 100 times, 100 ms apart, so up to 10 s of scheduler time; if the rows
        // never appear it returns quietly and the later assertions fail instead.
        for (int i = 0; i < 100 && new SongDatabase(host.app).querySongs("select * from Audio;").size() < rows; i++) host.advance(100);
    }

    static View library(Scrolltabs main) {
        // The library fragment's root view, which screen, tap and overlay all search under.
        return main.findViewById(R.id.uniqueLayout);
    }

    /** The texts shown under root, each in brackets. */
    static String screen(View root) {
        StringBuilder shown = new StringBuilder();
        collect(root, shown);
        return shown.toString();
    }

    private static void collect(View view, StringBuilder shown) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree, so the string
        // holds only what a user could see.
        if (view.getVisibility() != View.VISIBLE) return;
        // One TextView can hold a label and a count split by a newline, which appears as
        // "[Tracks\n3]".
        if (view instanceof TextView) shown.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the string follows the layout depth-first
            // and tests can compare exact prefixes.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    /**
     * The title FragmentFiles last set. Robolectric's ShadowViewAnimator keeps a shown child of its
     * own and leaves the real one at 0, so TextSwitcher.setText always writes into child 1.
     */
    static String title(Scrolltabs main) {
        // The brackets make the title compare in the same form as screen() output, for example
        // "[My Music]".
        return "[" + ((TextView) ((ViewGroup) main.findViewById(R.id.topText)).getChildAt(1)).getText() + "]";
    }

    static void back(Host host, Scrolltabs main) {
        main.findViewById(R.id.backButton).performClick();
        // Settling lets the fragment change finish before the caller checks the title or screen.
        host.settle();
    }

    static View dialog() {
        // Expects a dialog to have been shown; without one, getLatestDialog gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** Picks an item of the open list dialog. */
    static void choose(Host host, String item) {
        ListView list = QueueTest.find(dialog(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their String.valueOf form, so the adapter's items must print as
            // their visible labels.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Position and id are both i, and no row view is passed.
                list.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        // Failing here names the missing label instead of letting a later assertion fail with less
        // detail.
        throw new AssertionError("no \"" + item + "\" in the dialog");
    }

    static void writePng(File file, int color) throws Exception {
        // Creates parent folders so nested paths such as an artist/album/cover.png can be written
        // in one call.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect and every pixel keeps the
        // given colour.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The header's overlay colour: tinted from the art's vibrant swatch (alpha 219), else black (198). */
    static int overlay(Scrolltabs main) {
        // The overlay background must be a plain ColorDrawable, or this cast throws.
        return ((ColorDrawable) library(main).findViewById(R.id.overlay).getBackground()).getColor();
    }

    @Test
    public void everyCategoryOpensItsListAndAnAlbumShowsItsTracksUnderItsArt() throws Exception {
        File music = Host.sampleMusic(tmp.newFolder("music"));
        writePng(new File(music, "The Examples/First Light/cover.png"), Color.RED);
        Host host = new Host(music, tmp.newFolder("images"));
        ActivityController<Scrolltabs> controller = openLibrary(host);
        Scrolltabs main = controller.get();
        SongDatabase db = new SongDatabase(host.app);
        // Track ids are looked up by name, because the scan assigns them.
        int noon = db.querySongs("select * from Audio where name='Noon';").get(0).id;
        int sunrise = db.querySongs("select * from Audio where name='Sunrise';").get(0).id;
        // Noon is made a favourite, played now, with 4000 played; Sunrise was last played three
        // days ago, with 1000. The expected counts below show Recent and Most Played holding only
        // Noon, and Never Played holding only Moonlight, the track left untouched.
        db.addFavourite(noon);
        db.setLastPlayed(noon, System.currentTimeMillis());
        db.incrementTotalPlayed(noon, 4000);
        db.setLastPlayed(sunrise, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        db.incrementTotalPlayed(sunrise, 1000);
        View library = library(main);
        // The counts below are read only after this round trip into Tracks and back, so they are
        // read after the database edits above.
        host.tap(library, "Tracks");
        back(host, main);
        assertEquals("[My Music]", title(main));
        String root = screen(library);
        for (String count : new String[] {"Tracks\n3", "Videos\n0", "Album\n2", "Artist\n2", "Genre\n1", "Favourites\n1",
                "Recent\n1", "Playlist\n0", "Newly Added\n3", "Most Played\n1", "Never Played\n1"}) {
            assertTrue(count + " in " + root, root.contains("[" + count + "]"));
        }

        // Each row holds a category to tap, the title it must set and a prefix of its screen.
        // startsWith lets longer lists match on their header, and Playlist's empty prefix always
        // matches, so only its title is checked.
        String[][] lists = {
            {"Tracks", "[Tracks]", "[All Songs][3 Tracks][Moonlight][Sample Band][00:05][Noon][The Examples][00:04][Sunrise]"},
            {"Videos", "[Tracks]", "[All Videos][0 Tracks]"},
            {"Album", "[Albums]", "[First Light][The Examples\nTracks:2][Night Songs][Sample Band\nTracks:1]"},
            {"Artist", "[Artist]", "[Sample Band][1 Tracks][The Examples][2 Tracks]"},
            {"Genre", "[Genres]", "[P][Pop][3 Tracks]"},
            {"Favourites", "[Tracks]", "[Favourites][1 Tracks][Noon]"},
            {"Recent", "[Tracks]", "[History][1 Tracks][Noon]"},
            {"Playlist", "[PlayList]", ""},
            {"Newly Added", "[Tracks]", "[Newly Added][3 Tracks]"},
            {"Most Played", "[Tracks]", "[Most Played][1 Tracks][Noon]"},
            {"Never Played", "[Tracks]", "[Never Played][1 Tracks][Moonlight]"},
        };
        for (String[] list : lists) {
            host.tap(library, list[0]);
            assertEquals(list[1], title(main));
            assertTrue(list[0] + ": " + screen(library), screen(library).startsWith(list[2]));
            back(host, main);
            assertEquals("[My Music]", title(main));
        }

        host.tap(library, "Album");
        // The big art file is named from the album and artist ids joined by an underscore, so the
        // test waits up to 50 × 100 ms until the red cover has been cached.
        SingleDataHolder noonRow = db.getSongById(noon);
        File art = new File(MediaUtils.getBigImagePath(host.app, noonRow.albumId + "_" + noonRow.artistId));
        for (int i = 0; i < 50 && !art.exists(); i++) host.advance(100);
        host.tap(library, "First Light");
        assertEquals("[Tracks]", title(main));
        assertTrue(screen(library), screen(library).startsWith("[First Light][2 Tracks][1][Noon]"));
        // An alpha of 219 marks the tinted overlay, and high red with low green shows that the
        // tint came from the red cover.
        assertEquals(219, Color.alpha(overlay(main)));
        assertTrue(Integer.toHexString(overlay(main)), Color.red(overlay(main)) > 200 && Color.green(overlay(main)) < 60);
        back(host, main);
        assertEquals("[Albums]", title(main));
        TextView card = (TextView) Host.find(library, "First Light");
        // the card takes its colours from the art's dominant swatch: a title in swatch text colour
        for (int i = 0; i < 50 && card.getCurrentTextColor() == Color.BLACK; i++) host.advance(100);
        // An alpha below 255 tells the swatch text colour apart from opaque black, the colour the
        // loop was waiting to see change.
        assertTrue(Integer.toHexString(card.getCurrentTextColor()), Color.alpha(card.getCurrentTextColor()) < 255);
        // Night Songs has no cover here, so its header falls back to the black overlay with alpha
        // 198.
        host.tap(library, "Night Songs");
        assertEquals(Color.argb(198, 0, 0, 0), overlay(main));
    }

    @Test
    public void theFirstTapAfterALongPressOpensAGridItem() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = openLibrary(host).get();
        host.tap(library(main), "Album");
        // After a long press is cancelled, the next single tap must still open the item; this is
        // checked for an album, an artist and an album inside an artist.
        QueueTest.longPress(host, library(main), "First Light");
        QueueTest.choose(host, "Cancel");
        host.tap(library(main), "First Light");
        assertEquals("[Tracks]", title(main));
        // Two Backs lead from the album's tracks to Albums and then to the category root.
        back(host, main);
        back(host, main);
        host.tap(library(main), "Artist");
        QueueTest.longPress(host, library(main), "The Examples");
        QueueTest.choose(host, "Cancel");
        host.tap(library(main), "The Examples");
        assertNotNull(Host.find(library(main), "All Tracks"));
        QueueTest.longPress(host, library(main), "First Light");
        QueueTest.choose(host, "Cancel");
        host.tap(library(main), "First Light");
        assertTrue(screen(library(main)), screen(library(main)).startsWith("[First Light][2 Tracks][1][Noon]"));
    }

    @Test
    public void drillDownSurvivesRecreationAndBackLeavesEachLayer() throws Exception {
        File music = Host.sampleMusic(tmp.newFolder("music"));
        // A two-second WAV, which shows as 00:02 in the lists below.
        Host.writeWav(new File(music, "Mama's Boys/Live/Encore.wav"), 2);
        File images = tmp.newFolder("images");
        // The artist picture is named after the artist in the images folder, and it gives the
        // header its tinted overlay.
        writePng(new File(images, "Mama's Boys.png"), Color.RED);
        Host host = new Host(music, images);
        // The genre is registered before openLibrary, so the start-up scan can read it for Encore.
        ShadowMediaMetadataRetriever.addMetadata(new File(music, "Mama's Boys/Live/Encore.wav").getPath(),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock'n'Roll");
        ActivityController<Scrolltabs> controller = openLibrary(host);
        Scrolltabs main = controller.get();
        host.tap(library(main), "Artist");
        File picture = new File(MediaUtils.getArtistImagePath(host.app, "Mama's Boys"));
        for (int i = 0; i < 50 && !picture.exists(); i++) host.advance(100);
        host.tap(library(main), "Mama's Boys");
        host.tap(library(main), "All Tracks");
        String tracks = "[Mama's Boys][1 Tracks][Encore][Live][00:02]";
        assertEquals(tracks, screen(library(main)));
        assertEquals(219, Color.alpha(overlay(main)));

        // Recreation must keep the pager on item 2, the drill-down and the tinted overlay.
        controller.recreate();
        host.settle();
        main = controller.get();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(tracks, screen(library(main)));
        assertEquals(219, Color.alpha(overlay(main)));

        // The hardware Back key leaves one layer, from the artist's tracks to its All Tracks and
        // album list.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertEquals("[All Tracks][\nTracks:1][Live][Mama's Boys\nTracks:1]", screen(library(main)));
        back(host, main);
        assertEquals("[Artist]", title(main));
        assertNotNull(Host.find(library(main), "Sample Band"));
        back(host, main);
        assertEquals("[My Music]", title(main));
        // Encore is absent at the root, so Back has left every layer of the artist branch.
        assertNull(Host.find(library(main), "Encore"));
        host.tap(library(main), "Genre");
        host.tap(library(main), "Rock'n'Roll");
        host.tap(library(main), "All Tracks");
        assertEquals("[Rock'n'Roll][1 Tracks][Encore][Live][00:02]", screen(library(main)));
        // Three Backs unwind the genre branch: tracks, genre, categories.
        back(host, main);
        back(host, main);
        back(host, main);
        // At the library root, Back moves the pager to item 1, the player, instead of leaving the
        // app.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }
}
