package com.DradaVio.VcMusicPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.MediaStoreStandIn;
import standin.WebStandIn;

/**
 * The device around the app, for the start and the tests: the MediaStore stand-in filled from a
 * music folder, the media player and tag reader fed from the same files, the web stand-in as the
 * JVM's proxy, and a loop that runs the services and activities the app starts, as Android would.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File music;
    public final File images;
    public final MediaStoreStandIn mediaStore;
    public final WebStandIn web;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    public Host(File music, File images) throws Exception {
        this.music = music;
        this.images = images;
        images.mkdirs();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        addMedia(music);
        web = new WebStandIn(images, new File("target/stand-in.p12"), "stand-in".toCharArray());
        web.useAsProxy();
    }

    /** A small music folder of its own: short WAV files as Artist/Album/Title.wav. */
    public static File sampleMusic(File dir) throws IOException {
        writeWav(new File(dir, "The Examples/First Light/Sunrise.wav"), 3);
        writeWav(new File(dir, "The Examples/First Light/Noon.wav"), 4);
        writeWav(new File(dir, "Sample Band/Night Songs/Moonlight.wav"), 5);
        return dir;
    }

    /** A silent 8 kHz, 8-bit mono WAV file of the given length. */
    public static void writeWav(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        int data = 8000 * seconds;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            out.write(new byte[data]);
        } finally {
            out.close();
        }
    }

    /** A minimal MP4 file (an ftyp and a moov with its mvhd) of the given length. */
    public static void writeMp4(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt(seconds * 1000);
            out.write(new byte[80]);
        } finally {
            out.close();
        }
    }

    /** Puts the media files under dir into the MediaStore, the player and the tag reader. */
    public void addMedia(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addMedia(file);
            } else if (mediaStore.addFile(file) >= 0) {
                addTags(file);
            }
        }
    }

    /** What the device's player and tag reader know of a file: its length and its tags. */
    public static void addTags(File file) {
        String path = file.getPath();
        int duration = (int) MediaStoreStandIn.durationOf(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        String name = file.getName();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, name.substring(0, name.lastIndexOf('.')));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        if (name.endsWith(".mp4")) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(40, 90, 160));
            ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
            ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
            ShadowMediaMetadataRetriever.addFrame(path, 1, frame); // Robolectric's getFrameAtTime() asks for time 1
        } else {
            File album = file.getParentFile();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album.getName());
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, album.getParentFile().getName());
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        }
    }

    /** Creates an activity and takes it to resumed and visible, unless onCreate finished it (then, as on a device, it is destroyed). */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            activities.add(controller);
        }
        settle();
        return controller.get();
    }

    /**
     * Runs what is due: the main looper's tasks, the services the app started (created on first
     * start, then handed each start command) and stopped, until nothing more happens.
     */
    public void settle() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = runServices() | closeFinishedActivities();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                sleep(20);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (timers, delayed posts, the player's progress). */
    public void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            runServices();
        }
        settle();
    }

    private boolean runServices() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
                updateRunningServices();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            updateRunningServices();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            busy = true;
            stopService(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                busy = true;
                stopService(name);
            }
        }
        return busy;
    }

    /** Takes each activity that called finish() through pause, stop and destroy. */
    private boolean closeFinishedActivities() {
        boolean busy = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                busy = true;
                activities.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        return busy;
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
        updateRunningServices();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** What ActivityManager.getRunningServices() tells the app: the services that run here. */
    private void updateRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, entry.getKey());
            info.foreground = shadowOf(entry.getValue().get()).getLastForegroundNotification() != null;
            running.add(info);
        }
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running);
    }

    /** Starts the activities the app asked for, in the order it asked (Robolectric hands them
     * out newest first), and returns the one on top. */
    public Activity startNextActivities() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) intents.add(0, intent);
        Activity top = null;
        for (Intent next : intents) top = start(activityClass(next.getComponent().getClassName()), next);
        return top;
    }

    /** Picks a track as a user does: the LIBRARY tab, the category, the title, then the PLAYER tab while it starts. */
    public void playFromLibrary(Activity main, String category, String title) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        settle();
        tap(pager, category);
        tap(pager, title);
        pager.setCurrentItem(1);
        advance(500);
    }

    /** Goes through the intro as a user does: to its scan page, taps Scan, waits until it closes. */
    public void runIntro(Activity intro) {
        ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(1, false);
        settle();
        intro.findViewById(R.id.button).performClick();
        for (int i = 0; i < 100 && !intro.isFinishing(); i++) advance(500);
        settle();
    }

    /** The shown view under root whose text holds the given text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown text under root: clicks the first clickable view that holds it, then settles. */
    public void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen");
        while (!(view.getParent() instanceof AdapterView) && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
