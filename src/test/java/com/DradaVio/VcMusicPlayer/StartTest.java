package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SongDatabase;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstStartScansTheFolderAndPlaysATrackFromTheLibrary() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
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
