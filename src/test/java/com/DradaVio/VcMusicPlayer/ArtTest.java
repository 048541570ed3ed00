package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.Services.ImageDownloadService;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.MediaUtils;
import unnamed.SongDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ArtTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The downloads run in turn, so that two of them never write one cache file at once while the
     * player reads it (Robolectric's bitmap decoder throws on a half-written file, a device's gives null). */
    @Before
    public void downloadsInTurn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A PNG of that size, written as any image on a disk or a server would be. */
    static void png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** Width x height of a cached image, or null when it is not there. */
    static String size(String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) return null;
        BufferedImage image = ImageIO.read(file);
        return image.getWidth() + "x" + image.getHeight();
    }

    /** Waits until the downloads the app queued (both executors) are done, then runs the main looper. */
    static void drain(Host host) throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(60, TimeUnit.SECONDS));
            ImageDownloadService service = host.service(ImageDownloadService.class);
            if (service != null) {
                Field field = ImageDownloadService.class.getDeclaredField("executor");
                field.setAccessible(true);
                ((ExecutorService) field.get(service)).submit(() -> { }).get(60, TimeUnit.SECONDS);
            }
            host.settle();
        }
    }

    /** Opens the app as on any day after the first: the library syncs with the MediaStore at start. */
    static Scrolltabs returningUser(Host host) throws Exception {
        host.app.getSharedPreferences("pref", 0).edit().putBoolean("first_Time", false).commit();
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        drain(host);
        return main;
    }

    static SingleDataHolder track(Host host, String name) {
        for (SingleDataHolder track : new SongDatabase(host.app).querySongs("select * from Audio;"))
            if (track.name.equals(name)) return track;
        throw new AssertionError(name);
    }

    /** The sizes of the images the player's art pager shows. */
    static String shownArt(Scrolltabs main) {
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.directionalViewPager);
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
            sizes.append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(' ');
        }
        return sizes.toString();
    }

    @Test
    public void albumArtComesFromMediaStoreThenLastFmThenTheImageSearch() throws Exception {
        File music = Host.sampleMusic(tmp.newFolder("music"));
        Host.writeWav(new File(music, "Other Artist/Third Album/Rain.wav"), 3);
        Host.writeWav(new File(music, "Nobody/Nothing/Silence.wav"), 3);
        png(new File(music, "The Examples/First Light/cover.png"), 900, 900);
        File images = tmp.newFolder("images");
        png(new File(images, "Sample Band - Night Songs.png"), 300, 300);
        png(new File(images, "third album other artist.png"), 640, 480);
        // the only search hit for Nothing - Nobody is larger than 1200 px: passed over
        png(new File(images, "nothing nobody poster.png"), 1600, 1600);
        Host host = new Host(music, images);
        Scrolltabs main = returningUser(host);

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Tracks");
        for (String name : new String[]{"Silence", "Noon", "Rain", "Moonlight"}) {
            host.tap(pager, name);
            drain(host);
        }
        assertEquals("450x450 from MediaStore, halved", "450x450", bigArt(host, "Noon"));
        assertEquals("300x300 from Last.fm", "300x300", bigArt(host, "Moonlight"));
        assertEquals("640x480 from the search, decoded at half", "320x240", bigArt(host, "Rain"));
        assertEquals(null, bigArt(host, "Silence"));
        String requests = host.web.requests.toString();
        assertFalse(requests.contains("First+Light"));
        assertFalse(requests.contains("q=Night+Songs-Sample+Band"));
        assertTrue(requests.contains("https://ajax.googleapis.com/ajax/services/search/images?v=1.0&q=Third+Album-Other+Artist&rsz=8"));
        // the player shows the art of the track it plays, with its 8 px shadow on each side
        assertTrue(shownArt(main), shownArt(main).contains("316x316"));
    }

    static String bigArt(Host host, String name) throws Exception {
        SingleDataHolder track = track(host, name);
        return size(MediaUtils.getBigImagePath(host.app, "" + track.albumId + "_" + track.artistId));
    }

    @Test
    public void artistImagesComeFromLastFmWhenTheSettingAndTheNetworkAllow() throws Exception {
        File images = tmp.newFolder("images");
        png(new File(images, "Sample Band.png"), 1000, 800);
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), images);
        host.app.getSharedPreferences("pref", 0).edit().putBoolean("artist_download", false).commit();
        Scrolltabs main = returningUser(host);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Artist");
        drain(host);
        assertFalse(host.web.requests.toString().contains("artist.getinfo"));

        host.app.getSharedPreferences("pref", 0).edit().putBoolean("artist_download", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.advance(1000);
        host.tap(pager, "Artist");
        drain(host);
        assertFalse(host.web.requests.toString().contains("artist.getinfo"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.advance(1000);
        host.tap(pager, "Artist");
        drain(host);
        // 1000x800 is decoded at half (500x400) and then kept, being under 600 px
        assertEquals("500x400", size(MediaUtils.getArtistImagePath(host.app, "Sample Band")));
        // Last.fm knows no image of The Examples: nothing is cached for it
        assertTrue(host.web.requests.toString().contains("artist.getinfo&api_key=YOUR_LASTFM_API_KEY&artist=The+Examples"));
        assertEquals(null, size(MediaUtils.getArtistImagePath(host.app, "The Examples")));
    }
}
