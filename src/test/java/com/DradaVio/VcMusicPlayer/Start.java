package com.DradaVio.VcMusicPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.SongDatabase;

/**
 * Starts the app as its launcher would: `mvn -q test -Dtest=Start` (see README). The music folder
 * is -Dmusic=DIR (default: a sample folder written to target/start/music), the web stand-in's
 * images -Dimages=DIR (default target/start/images). The app's data stays in target/start/data
 * between runs: the first run shows the intro and scans the folder, a later run opens on the player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final File HOME = new File("target/start");

    @Test
    public void start() throws Exception {
        File music = new File(System.getProperty("music", new File(HOME, "music").getPath()));
        if (System.getProperty("music") == null && !music.exists()) Host.sampleMusic(music);
        File images = new File(System.getProperty("images", new File(HOME, "images").getPath()));
        Host host = new Host(music, images);
        File data = new File(HOME, "data");
        File appData = host.app.getDataDir();
        copy(data, appData);

        Activity main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        Activity top = host.startNextActivities();
        if (top != null) {
            show(top, "intro");
            host.runIntro(top);
            // then, as a user would: Library > Tracks, the first track (the queue a later run opens with)
            java.util.List<SingleDataHolder> tracks = new SongDatabase(host.app).querySongs("select * from Audio where av=0 order by name;");
            if (!tracks.isEmpty()) {
                host.playFromLibrary(main, "Tracks", tracks.get(0).name);
            }
        }
        show(main, "start");
        copy(appData, data);
    }

    /** Prints the texts on the activity's screen and writes its window to target/NAME.png. */
    static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            // The device's status bar, which Robolectric's window lacks: a translucent screen lays
            // its content out below it (fitsSystemWindows), under the bar's tint.
            Resources res = activity.getResources();
            int bar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
            root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, bar, 0, 0)).build());
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (target/" + name + ".png)");
        printTexts(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    /** Copies the folder tree from into to (the app's data between runs). */
    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) return;
        for (File file : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
