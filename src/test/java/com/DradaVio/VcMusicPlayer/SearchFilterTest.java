/*
 * Checks SongListAdapter2.filter on seven in-memory songs, built with Robolectric's application as
 * the context. After each query, shown reads the adapter's songs in order through getCount and
 * getSong. The asserts cover which songs match and which comes first, the rank a song gets, and
 * the alpha of the no-result view passed to the adapter.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SongListAdapter2;

/** The search screen's filter (SongListAdapter2.filter): which songs a query keeps, and in what order. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {
    /**
     * album and artist may be left null, as two of the songs do.
     */
    static SingleDataHolder song(String name, String album, String artist) {
        SingleDataHolder song = new SingleDataHolder();
        song.name = name;
        song.album = album;
        song.artist = artist;
        return song;
    }

    static List<String> shown(SongListAdapter2 adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getSong(i).name);
        return names;
    }

    @Test
    public void eachWordFoundInNameAlbumOrArtistRanksASong() {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter is handed this view and sets its alpha to 0 or 1 after each filter.
        CustomTextView noResult = new CustomTextView(app);
        ArrayList<SingleDataHolder> songs = new ArrayList<>(Arrays.asList(
                song("Noon", "First Light", "The Examples"),
                song("Moonlight", "Night Songs", "Sample Band"),
                song("Sunrise", "First Light", "The Examples"),
                song("Harbour.mp4", null, null),
                song("Live Take", null, "Solo"),
                song("Take Five", "Jazz", "Quartet"),
                song("Take 5", "Jazz", "Quartet")));
        SongListAdapter2 adapter = new SongListAdapter2(app, songs, noResult, Color.BLUE);

        // Case and extra spaces are ignored. Sunrise has "sun" in its name and "light" in its
        // album First Light, so it leads. Noon (album) and Moonlight (name) match "light" only and
        // may come in either order.
        adapter.filter("  SUN  light ");
        assertEquals("Sunrise", shown(adapter).get(0));
        assertEquals(new HashSet<>(Arrays.asList("Sunrise", "Noon", "Moonlight")), new HashSet<>(shown(adapter)));
        // Album and artist can both be null; the name alone matches.
        adapter.filter("harbour");
        assertEquals(Arrays.asList("Harbour.mp4"), shown(adapter));
        // A match in the artist alone is enough.
        adapter.filter("solo");
        assertEquals(Arrays.asList("Live Take"), shown(adapter));
        // A one-letter last word counts too.
        adapter.filter("take 5");
        assertEquals("Take 5", shown(adapter).get(0));
        // Take 5 matches both words and gets rank 2; Take Five and Live Take match only "take".
        assertEquals(2, adapter.getSong(0).rank);
        adapter.filter("noon");
        assertEquals(Arrays.asList("Noon"), shown(adapter));
        // Results were found, so the no-result view stays hidden.
        assertEquals(0f, noResult.getAlpha(), 0f);

        adapter.filter("zzz");
        assertEquals(0, adapter.getCount());
        assertEquals(1f, noResult.getAlpha(), 0f);
        // An empty query shows no songs, yet the no-result view is hidden again.
        adapter.filter("");
        assertEquals(0, adapter.getCount());
        assertEquals(0f, noResult.getAlpha(), 0f);
    }
}
