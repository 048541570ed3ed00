package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.MediaUtils;

/** The main screen (Scrolltabs): its tabs in both themes, its colour from the art, a file opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Host host;
    Scrolltabs main;

    /** The downloads run in turn, so that two of them never write one cache file at once while the
     * player reads it (Robolectric's bitmap decoder throws on a half-written file, a device's gives null). */
    @Before
    public void downloadsInTurn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The sample music with a red cover for First Light (the MediaStore's album art). */
    Host redCoverHost() throws Exception {
        File music = Host.sampleMusic(tmp.newFolder("music"));
        BufferedImage cover = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) cover.setRGB(x, y, 0xE02020);
        ImageIO.write(cover, "png", new File(music, "The Examples/First Light/cover.png"));
        return new Host(music, tmp.newFolder("images"));
    }

    @After
    public void closeApp() {
        if (main != null) main.finish(); // its player's timers run on threads of their own until the app closes
        if (host != null) host.settle();
    }

    /** Library > Tracks > Noon, then the player as the colours change. */
    void playNoon() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Tracks");
        host.tap(pager, "Noon");
        ArtTest.drain(host);
        pager.setCurrentItem(1);
        host.advance(2000);
    }

    static boolean reddish(int color) {
        return Color.red(color) > 180 && Color.green(color) < 60 && Color.blue(color) < 60;
    }

    /** 2.1, theme 1: three tabs, the player first; the tab strip takes the art's colour; Back per tab. */
    @Test
    public void theTabsStartOnThePlayerTakeTheArtsColourAndBackGoesUpPerTab() throws Exception {
        host = redCoverHost();
        main = ArtTest.returningUser(host);
        playNoon();
        View tabs = main.findViewById(R.id.viewPagerTab);
        for (String tab : Arrays.asList("QUEUE", "PLAYER", "LIBRARY")) assertNotNull(tab, Host.find(tabs, tab));
        assertTrue(Integer.toHexString(((ColorDrawable) tabs.getBackground()).getColor()), reddish(((ColorDrawable) tabs.getBackground()).getColor()));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null); // Library > Tracks, up to the categories
        host.advance(1000);
        assertNotNull(Host.find(QueueTest.library(main), "Album"));
        pager.setCurrentItem(0);
        host.settle();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        host.settle();
        assertEquals(1, pager.getCurrentItem());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    /** 2.1, theme 0: the blurred art fills the background behind the tabs. */
    @Test
    public void theTransparentThemeBlursTheArtIntoTheBackground() throws Exception {
        host = redCoverHost();
        host.app.getSharedPreferences("pref", 0).edit().putInt("theme", 0).commit();
        main = ArtTest.returningUser(host);
        ViewGroup background = (ViewGroup) main.findViewById(R.id.backgroundImage);
        assertNotNull(background);
        playNoon();
        // the screen's colour is the art's, and the art itself (blurred by RenderScript, which this
        // host leaves blank) stands in place of the placeholder
        assertTrue(reddish(main.getCurrentColor()));
        Bitmap shown = ((BitmapDrawable) background.getChildAt(0).getBackground()).getBitmap();
        assertEquals("100x100", shown.getWidth() + "x" + shown.getHeight());
    }

    /** 2.1: the screen made anew (a turn of the device) while the art's cached file is no image; decoded as a device does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRemadeScreenWhoseArtDoesNotDecodeKeepsGoing() throws Exception {
        host = redCoverHost();
        host.app.getSharedPreferences("pref", 0).edit().putBoolean("first_Time", false).commit();
        ActivityController<Scrolltabs> controller = Robolectric.buildActivity(Scrolltabs.class, new Intent(Intent.ACTION_MAIN)).setup();
        main = controller.get();
        ArtTest.drain(host);
        playNoon();
        for (File art : new File(MediaUtils.getBigImagePath(host.app, "x")).getParentFile().listFiles())
            Files.write(art.toPath(), new byte[] {1, 2, 3});
        controller.recreate();
        host.settle();
        main = controller.get();
        assertEquals("Noon", WidgetTest.text(main.getWindow().getDecorView(), R.id.playertrackname));
    }

    /** 2.2: a file opened from another app: its folder becomes the queue and it plays; a missing file is said. */
    @Test
    public void anAudioFileOpenedFromAnotherAppQueuesItsFolderAndPlays() throws Exception {
        host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        File noon = new File(host.music, "The Examples/First Light/Noon.wav");
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(noon)));
        host.advance(500);
        assertEquals(Arrays.asList("Noon", "Sunrise"), QueueTest.names(main.getQueue()));
        assertEquals("Noon", WidgetTest.text(main.getWindow().getDecorView(), R.id.playertrackname));
        assertEquals(Arrays.asList("Noon", "Sunrise"), QueueTest.names(MediaUtils.loadQueue(host.app)));
        main.finish();
        host.settle();

        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(host.music, "gone.wav"))));
        assertEquals("Error while loading File", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
