package com.DradaVio.VcMusicPlayer.Services;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.Host;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.SongDatabase;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

@RunWith(RobolectricTestRunner.class)
public class EngineExploreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    void dump(Host host, String tag) {
        android.database.Cursor c = host.app.openOrCreateDatabase("All_Songs", 0, null).rawQuery("select id, name, last_played, total_played from Audio", null);
        while (c.moveToNext()) System.out.println("XX " + tag + " row " + c.getInt(0) + " " + c.getString(1) + " lp=" + c.getLong(2) + " tp=" + c.getLong(3));
        c.close();
    }

    @Test
    public void explore() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File music = Host.sampleMusic(tmp.newFolder("music"));
        Host host = new Host(music, tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        host.settle();
        host.tap(pager, "Tracks");
        long t0 = System.currentTimeMillis();
        host.tap(pager, "Moonlight");
        AudioService svc = host.service(AudioService.class);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        System.out.println("XX notif " + n + " id " + shadowOf(svc).getLastForegroundNotificationId());
        View v = n.contentView.apply(host.app, new FrameLayout(host.app));
        View big = n.bigContentView.apply(host.app, new FrameLayout(host.app));
        System.out.println("XX texts " + ((TextView) v.findViewById(R.id.notification_base_line_one)).getText() + " / " + ((TextView) big.findViewById(R.id.notification_expanded_base_line_two)).getText());
        dump(host, "playing");
        host.advance(5500);
        System.out.println("XX now " + ((TextView) main.findViewById(R.id.playertrackname)).getText() + " wall " + (System.currentTimeMillis() - t0));
        dump(host, "after");
        big.findViewById(R.id.notification_expanded_base_next).performClick();
        host.settle();
        System.out.println("XX after next " + ((TextView) main.findViewById(R.id.playertrackname)).getText());
        host.advance(4000);
        System.out.println("XX end " + ((TextView) main.findViewById(R.id.playertrackname)).getText() + " toast " + ShadowToast.getTextOfLatestToast());
        dump(host, "end");
        new File(music, "The Examples/First Light/Noon.wav").delete();
        host.tap(pager, "Noon");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("XX dialog " + (d == null ? null : shadowOf(d).getMessage()));
    }
}
