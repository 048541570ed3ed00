package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.SongDatabase;

/** The start as the README runs it: drawn natively, on a folder with a cover and a web image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstStartScansTheFolderAndPlaysATrackFromTheLibrary() throws Exception {
        File music = Host.sampleMusic(tmp.newFolder("music")), images = tmp.newFolder("images");
        LibraryBrowserTest.writePng(new File(music, "The Examples/First Light/cover.png"), Color.RED);
        LibraryBrowserTest.writePng(new File(images, "Sample Band - Night Songs.png"), Color.BLUE);
        Host host = new Host(music, images);
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        Activity intro = host.startNextActivities();
        host.runIntro(intro);
        assertEquals(3, new SongDatabase(host.app).querySongs("select * from Audio;").size());

        host.playFromLibrary(main, "Tracks", "Moonlight");
        assertEquals("Moonlight", ((TextView) main.findViewById(R.id.playertrackname)).getText().toString());
        main.finish(); // its player's seek timer runs on a thread of its own until the app closes
        host.settle();
    }
}
