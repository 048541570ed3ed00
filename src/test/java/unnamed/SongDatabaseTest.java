/*
 * Tests of SongDatabase on the Robolectric application: its Audio rows, what its counts include,
 * grouped queries, and the playlist tables. song() builds a row with fixed time and path and
 * inserts it at once, so each test sets up its library by calling it in turn. names() prints rows
 * as "name#id" so a whole result can be checked in one string. Several methods reuse
 * SingleDataHolder fields for other data: a playlist's name or a group's value in artist, and its
 * count in id.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's own tables: Audio rows, their counts and groups, and the playlist tables. */
@RunWith(RobolectricTestRunner.class)
public class SongDatabaseTest {
    private final SongDatabase db = new SongDatabase(RuntimeEnvironment.getApplication());
    /**
     * One day in milliseconds, 86,400,000, as a long so it can be added to and subtracted from the
     * current time.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private SingleDataHolder song(int id, String name, String artist, String album, String genre, int av, long createdAt) {
        SingleDataHolder song = new SingleDataHolder();
        song.id = id;
        song.name = name;
        song.artist = artist;
        // Ids are the lengths of the names, so they can be predicted: "The Examples" gives 12 and
        // "First Light" 11. Different names of the same length share an id.
        song.artistId = artist.length();
        song.album = album;
        song.albumId = album.length();
        song.genre = genre;
        song.path = "/music/" + name + ".wav";
        song.time = "00:03";
        song.av = av;
        song.createdAt = createdAt;
        db.insertSong(song);
        return song;
    }

    private static String names(ArrayList<SingleDataHolder> songs) {
        StringBuilder names = new StringBuilder();
        // Rows with id 0 print only their name.
        for (SingleDataHolder song : songs) names.append(song.name).append(song.id == 0 ? "" : "#" + song.id).append(' ');
        return names.toString().trim();
    }

    @Test
    public void playlistTablesHoldTheirTracksUntilDeleted() {
        long now = System.currentTimeMillis();
        SingleDataHolder a = song(11, "Sunrise", "The Examples", "First Light", "Pop", 0, now);
        SingleDataHolder b = song(12, "Noon", "The Examples", "First Light", "Pop", 0, now);
        SingleDataHolder c = song(13, "Moonlight", "Sample Band", "Night Songs", "Rock", 0, now);
        // createPlaylist returns a message naming the playlist. The apostrophe in "Mum's Mix" is
        // part of the check.
        assertEquals("Successfully Created Playlist Mum's Mix", db.createPlaylist("Mum's Mix", new ArrayList<>(Arrays.asList(a, b))));
        db.createPlaylist("Road", new ArrayList<>(Arrays.asList(c)));
        assertArrayEquals(new String[] {"Mum's Mix", "Road"}, db.getPlaylistNames());
        assertEquals(2, db.countPlaylists());

        // The playlist's tracks live in their own table, whose name comes from here; an unknown
        // playlist gives "".
        String table = db.getPlaylistTable("Mum's Mix");
        db.addSongIdsToTable(table, new ArrayList<>(Arrays.asList(c)));
        db.removeFromPlaylist(new ArrayList<>(Arrays.asList(12)), "Mum's Mix");
        // After adding Moonlight and removing id 12 (Noon), Sunrise and Moonlight remain. Three
        // readers of the same query must agree.
        assertEquals("Sunrise#11 Moonlight#13", names(db.getPlaylistTracks("select * from " + table + ";")));
        assertEquals("Sunrise#11 Moonlight#13", names(db.querySongsFromIds("select * from " + table + ";")));
        assertEquals(Arrays.asList(11, 13), db.getPlaylistTrackIds("select * from " + table + ";"));
        ArrayList<SingleDataHolder> playlists = db.getPlaylists("select * from Playlist;");
        // getPlaylists puts each playlist's name in artist and its number of tracks in id: Mum's
        // Mix has 2 and Road 1.
        assertEquals("Mum's Mix 2, Road 1", playlists.get(0).artist + " " + playlists.get(0).id + ", " + playlists.get(1).artist + " " + playlists.get(1).id);
        assertEquals("", db.getPlaylistTable("Nobody's"));

        db.deletePlaylist("Road");
        db.deletePlaylist("Mum's Mix");
        assertEquals(0, db.countPlaylists());
        // After both playlists are deleted, a new one can be created and holds only its own track.
        db.createPlaylist("Again", new ArrayList<>(Arrays.asList(b)));
        assertEquals("Noon#12", names(db.getPlaylistTracks("select * from " + db.getPlaylistTable("Again") + ";")));
    }

    @Test
    public void countsFollowFavouritesPlaysAndDates() {
        long now = System.currentTimeMillis();
        song(1, "Sunrise", "The Examples", "First Light", "Pop", 0, now);
        song(2, "Noon", "The Examples", "First Light", "Pop", 0, now - 10 * DAY);
        // av 1 marks the video. It counts for countVideos but not countTracks, so 2 tracks and 1
        // video.
        song(3, "Harbour.mp4", "", "", null, 1, now);
        assertEquals(2, db.countTracks());
        assertEquals(1, db.countVideos());
        assertEquals(2, db.countNewlyAdded());

        db.markFavourites(new ArrayList<>(Arrays.asList(1, 3)));
        // Marking 1 and 3, removing 1 and adding 2 leaves 2 and 3, so the count is 2.
        db.removeFavourite(1);
        db.addFavourite(2);
        assertEquals(2, db.countFavourites());
        assertFalse(db.isFavourite(1));
        assertTrue(db.isFavourite(3));

        db.setLastPlayed(1, now);
        db.setLastPlayed(2, now - 2 * DAY);
        // Only track 1, played now, is recent; track 2, last played two days ago, is not.
        assertEquals(1, db.countRecent());
        // Setting a last-played time alone leaves all three tracks never played; the increments
        // below change that.
        assertEquals(3, db.countNeverPlayed());
        db.incrementTotalPlayed(1, 1000);
        db.incrementTotalPlayed(2, 1000);
        db.incrementTotalPlayed(3, 1000);
        // With one play each, no track counts as most played. Track 1's second play makes it the
        // only one.
        assertEquals(0, db.countMostPlayed());
        db.incrementTotalPlayed(1, 1000);
        assertEquals(1, db.countMostPlayed());
        assertEquals(0, db.countNeverPlayed());
    }

    @Test
    public void groupsAndAlbumsReadTheColumnsTheLibraryQueries() {
        long now = System.currentTimeMillis();
        song(1, "Sunrise", "The Examples", "First Light", "Pop", 0, now);
        song(2, "Noon", "The Examples", "First Light", "Pop", 0, now);
        song(3, "Encore", "Mama's Boys", "Live", "Rock", 0, now);
        song(4, "Harbour.mp4", "", "", null, 1, now);
        // The video has empty album and artist and no genre, and is left out: First Light and
        // Live, The Examples and Mama's Boys, Pop and Rock, so 2 each.
        assertEquals(2, db.countAlbums());
        assertEquals(2, db.countArtists());
        assertEquals(2, db.countGenres());

        // getGroups reads the count into id and the grouped value into artist.
        ArrayList<SingleDataHolder> artists = db.getGroups("select count(id),artist from Audio where av=0 group by artist order by artist;");
        assertEquals("Mama's Boys 1, The Examples 2", artists.get(0).artist + " " + artists.get(0).id + ", " + artists.get(1).artist + " " + artists.get(1).id);
        // getAlbums expects the columns in this order. escapeQuotes prepares a name for a quoted
        // SQL literal, as Mama's Boys needs below.
        ArrayList<SingleDataHolder> albums = db.getAlbums("select count(album_id),album_id,artist_id,artist,album,id from Audio where av=0 "
                + "And artist='" + MediaUtils.escapeQuotes("The Examples") + "' group by album_id order by album;");
        SingleDataHolder album = albums.get(0);
        // One album for The Examples, with ids from the name lengths: 11 for "First Light" and 12
        // for "The Examples".
        assertEquals("1 First Light 11 The Examples 12", albums.size() + " " + album.album + " " + album.albumId + " " + album.artist + " " + album.artistId);
        assertEquals(2, album.id);
        assertEquals("Encore#3", names(db.querySongs("select * from Audio where av=0 And artist='" + MediaUtils.escapeQuotes("Mama's Boys") + "' order by name;")));
    }
}
