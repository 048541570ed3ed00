package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.WebStandIn;

/** The rules under the art jobs: what is read from Last.fm's and the search's replies, and the cache names. */
@RunWith(RobolectricTestRunner.class)
public class ArtParsingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler runs on the server's threads, so writes are synchronized on the list itself.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Only set once lastFmAnswers has run; tests that never call it leave it null.
     */
    private HttpServer server;

    /**
     * A proxy that answers Last.fm with the given XML and http://img.test/W-H.png with a PNG of
     * that size, for replies the web stand-in does not give.
     */
    private void lastFmAnswers(final String xml) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            synchronized (requests) {
                requests.add(uri);
            }
            byte[] body = xml.getBytes("UTF-8");
            if (uri.startsWith("http://img.test/")) {
                String[] size = uri.substring(16, uri.length() - 4).split("-");
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The image is blank, since only its size is checked.
                ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
                body = png.toByteArray();
            }
            // The length is exact, so the client reads the whole body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // These properties make plain HTTP connections go through the server. Clearing
        // http.nonProxyHosts leaves no host to reach directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void lastFmGivesTheLastExtralargeImageOfTheAlbumOrOfTheArtistItself() throws Exception {
        // The album has two extralarge images. The 400 by 300 one comes last and must be the one
        // saved, and the 300 by 300 one must never be fetched, so the job picks a URL before it
        // downloads anything.
        lastFmAnswers("<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\"><album><artist>Sky</artist>"
                + "<image size=\"large\">http://img.test/174-174.png</image>"
                + "<image size=\"extralarge\">http://img.test/300-300.png</image>"
                + "<image size=\"extralarge\">http://img.test/400-300.png</image>"
                + "<image size=\"mega\">http://img.test/500-500.png</image></album></lfm>");
        SingleDataHolder track = new SingleDataHolder();
        track.artist = "Sky";
        track.album = "Blue";
        track.albumId = 12;
        track.artistId = 3;
        // The cache name is albumId_artistId, here "12_3". Both folders are made first so the job
        // has somewhere to write its big and small images.
        File big = new File(MediaUtils.getBigImagePath(app, "12_3"));
        big.getParentFile().mkdirs();
        new File(MediaUtils.getSmallImagePath(app, "12_3")).getParentFile().mkdirs();
        // The job's background work runs directly on the test thread, so its result is on disk
        // when the next line reads it.
        new AlbumArtDownloader(app, track, false, true, false).doInBackground();
        assertEquals(400, ImageIO.read(big).getWidth());
        assertFalse(requests.toString().contains("300-300"));

        // artist.getinfo: the similar artists further down have extralarge images of their own
        server.stop(0);
        requests.clear();
        lastFmAnswers("<lfm status=\"ok\"><artist><name>Sky</name>"
                + "<image size=\"extralarge\">http://img.test/420-420.png</image>"
                + "<similar><artist><name>Sea</name><image size=\"extralarge\">http://img.test/250-250.png</image></artist>"
                + "</similar></artist></lfm>");
        Bitmap artist = ImageFetcher.fetchBitmap("Sky");
        assertEquals(420, artist.getWidth());
        // The request itself is the failure message. The artist lookup must be artist.getinfo with
        // the name as the last parameter.
        assertTrue(requests.get(0), requests.get(0).endsWith("method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&artist=Sky"));
        // The similar artist's extralarge image sits further down the same reply and must not be
        // taken; the artist's own 420-wide one is.
        assertFalse(requests.toString().contains("250-250"));
        server.stop(0);
        lastFmAnswers("<lfm status=\"failed\"><error code=\"6\">The artist you supplied could not be found</error></lfm>");
        // A reply with status "failed" gives null, not an exception.
        assertNull(ImageFetcher.fetchBitmap("Nobody"));
    }

    @Test
    public void theSearchTakesTheFirstResultWithBothSidesFrom200To1200() throws Exception {
        // One result at a time: "narrow" fails at width 199 < 200, "tall" at height 1201 > 1200,
        // and "no width" has no width. "edges" is exactly 1200 by 200, both sides within range, so
        // it wins even though "later" also fits. Sizes given as strings are accepted here.
        JSONArray results = new JSONArray("[{\"url\":\"narrow\",\"width\":\"199\",\"height\":\"500\"},"
                + "{\"url\":\"tall\",\"width\":\"500\",\"height\":\"1201\"},{\"url\":\"no width\",\"height\":\"500\"},"
                + "{\"url\":\"edges\",\"width\":\"1200\",\"height\":\"200\"},{\"url\":\"later\",\"width\":\"300\",\"height\":\"300\"}]");
        assertEquals("edges", MediaUtils.findSuitableImage(results, 1200).optString("url"));
        // A single 1600 by 1600 result, with sizes given as numbers, is over the limit on both
        // sides, so nothing is found.
        assertNull(MediaUtils.findSuitableImage(new JSONArray("[{\"url\":\"big\",\"width\":1600,\"height\":1600}]"), 1200));
    }

    /** The search query that the tags of a file give (the q parameter the search is sent). */
    private String query(WebStandIn web, String path, String title, String artist, String album) {
        if (title != null) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        if (artist != null) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        if (album != null) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        // A duration is always registered, because a file without one gives no search at all, as
        // the unreadable case below shows.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Clearing first makes request 0 the one that this search sends.
        web.requests.clear();
        MediaUtils.searchAlbumImages(path);
        String request = web.requests.get(0);
        // The q value is cut from between "&q=" and "&rsz=", still URL-encoded, so spaces show as
        // "+".
        return request.substring(request.indexOf("&q=") + 3, request.indexOf("&rsz="));
    }

    @Test
    public void theSearchQueryIsBuiltFromTheTagsAndTheCacheNamesFromTheIds() throws Exception {
        WebStandIn web = new WebStandIn(tmp.newFolder("images"), new File("target/stand-in.p12"), "stand-in".toCharArray());
        web.useAsProxy();
        // With both tags known, the query is album, a dash, then artist.
        assertEquals("Blue-Sky", query(web, "/m/1.mp3", "Song", "Sky", "Blue"));
        // album-artist over 35 characters: album-song, the song without its extension
        assertEquals("A+Rather+Long+Album+Name-Song", query(web, "/m/2.mp3", "Song.mp3", "An Artist With A Long Name", "A Rather Long Album Name"));
        // An "unknown" artist, or an album in any case such as "UNKNOWN", is dropped, and the song
        // takes its place on its side of the dash.
        assertEquals("Blue-Song", query(web, "/m/3.mp3", "Song", "unknown", "Blue"));
        assertEquals("Sky-Song", query(web, "/m/4.mp3", "Song", "Sky", "UNKNOWN"));
        // no tags at all: the file's name without its extension
        assertEquals("Take+Five", query(web, "/m/Take Five.mp3", null, null, null));
        // a file the tag reader cannot read (no duration): no search
        web.requests.clear();
        assertNull(MediaUtils.searchAlbumImages("/m/unreadable.mp3"));
        assertTrue(web.requests.isEmpty());
        web.close();

        // Every cache file is a PNG under the external cache folder. Big images, small images and
        // artist images each have their own subfolder, and a "/" in an artist's name becomes "_".
        String cache = app.getExternalCacheDir().getPath();
        assertEquals(cache + "/BigImg/12_3.png", MediaUtils.getBigImagePath(app, "" + 12 + "_" + 3));
        assertEquals(cache + "/SmallImg/v45.png", MediaUtils.getSmallImagePath(app, "v" + 45));
        assertEquals(cache + "/Artist/AC_DC.png", MediaUtils.getArtistImagePath(app, "AC/DC"));
    }
}
