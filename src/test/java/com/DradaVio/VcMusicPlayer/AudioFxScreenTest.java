/*
 * Drives the effects screen end to end under Robolectric. Each test builds a Host over sample
 * music, starts Scrolltabs, usually plays a track, taps eq, and then checks AudioFxActivity's
 * sliders, preset spinner and visualizer through its views and through reflection. The nested
 * shadows answer the audio-effect natives from fixed tables, so the frequencies, level range and
 * preset names the screen shows come from those tables. shorts and ints build the native-order
 * buffers the shadows return, and tap sends a down/up pair at a fraction of a slider's width.
 */
package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.DradaVio.VcMusicPlayer.Activities.AudioFxActivity;
import com.DradaVio.VcMusicPlayer.Widgets.DiscreetSeekBar.DiscreteSeekBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 2.13: the player's eq button opens the effects screen of the playing track. Robolectric's
 * audiofx shadow answers an unset parameter with 4 bytes whatever the caller's buffer
 * (ShadowAudioEffect.native_getParameter), so BassBoost.getProperties() and Equalizer.getBandLevel()
 * throw "arraycopy: last destination index 4 out of bounds for byte[2]", and Visualizer's static
 * natives answer null. The shadows below stand for the device's effects instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioFxScreenTest.DeviceBassBoost.class, AudioFxScreenTest.DeviceEqualizer.class,
        AudioFxScreenTest.DeviceVisualizer.class})
public class AudioFxScreenTest {
    // Every test gets fresh music and images folders, so a file deleted in one test is still there
    // in the next.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eqButtonOpensTheEffectsOfThePlayingTrackAndTheScreenDrivesThem() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        main.findViewById(R.id.eq).performClick();
        host.settle();
        assertEquals("audioFx isn't available until you play a song.", ShadowToast.getTextOfLatestToast());
        // Pressing eq with nothing played only shows the toast; a null here means no activity was
        // started.
        assertNull(host.startNextActivities());

        Activity fx = openEffects(host, main, "Moonlight");
        View root = fx.getWindow().getDecorView();
        // "60 Hz" and "14000 Hz" are the first and last FREQUENCIES entries, which are in
        // millihertz (60000 / 1000 = 60). "-15 dB" is the bottom of the level range: -1500 mB /
        // 100.
        for (String text : new String[]{"Bass Boost", "10 dB", "60 Hz", "14000 Hz", "-15 dB"})
            assertNotNull(text, Host.find(root, text));
        Spinner presets = (Spinner) fx.findViewById(R.id.spinner);
        // Item 1 is PRESETS[1] of DeviceEqualizer.
        assertEquals("Rock", presets.getAdapter().getItem(1));
        presets.setSelection(1);
        host.settle();
        List<DiscreteSeekBar> bars = seekBars(fx);
        // bars.get(0) is bass boost, so bars.get(2) is band 1. Rock sets band 1 to 300 mB, and
        // progress is the level plus 1500 (the range's bottom), which gives 1800.
        assertEquals(1800, progress(bars.get(2)));
        assertEquals(1, host.app.getSharedPreferences("AudioFx", Context.MODE_PRIVATE).getInt("PresetPosition", 0));

        Visualizer visualizer = ReflectionHelpers.getField(fx, "visualizer");
        shadowOf(visualizer).triggerDataCapture();
        // A capture pushed through the shadow must reach the view's waveData.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(fx, "visualizerView"), "waveData"));

        // the next track's file is gone: at the end of this one the player lets go of the effects,
        // and a slider moved then changes nothing
        assertTrue(new File(host.music, "The Examples/First Light/Noon.wav").delete());
        // Advancing 5 s runs the current track to its end, so the player tries the next file,
        // which was just deleted.
        host.advance(5000);
        assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "File doesn't exist"));
        // No assertion follows: the test passes if these taps and the settle after them finish
        // without an exception.
        tap(bars.get(0), 0.5f);
        tap(bars.get(1), 0.5f);
        host.settle();
    }

    @Test
    public void backUpOrATurnWhileTheScreenOpens() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        host.playFromLibrary(main, "Tracks", "Moonlight");
        // Three ways to leave the opening screen: 0 presses back, 1 selects the home menu item, 2
        // recreates the activity.
        for (int way = 0; way < 3; way++) {
            main.findViewById(R.id.eq).performClick();
            host.settle();
            // the screen as it opens, before its first draw starts the reveal that builds the controls
            ActivityController<AudioFxActivity> fx = Robolectric.buildActivity(AudioFxActivity.class,
                    shadowOf(host.app).getNextStartedActivity()).create().start().postCreate(null).resume();
            if (way == 0) fx.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else if (way == 1) shadowOf(fx.get()).clickMenuItem(android.R.id.home);
            else fx.recreate(); // the device turned
            fx.visible();
            host.advance(2000);
            // Back and home must finish the screen; a recreate must not.
            assertEquals(way < 2, fx.get().isFinishing());
            // Each pass tears its screen down before the next pass opens another.
            fx.pause().stop().destroy();
        }
    }

    @Test
    @Config(shadows = NoVisualizer.class)
    public void withoutAVisualizerTheScreenShowsTheOtherEffects() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        Activity fx = openEffects(host, main, "Moonlight");
        // NoVisualizer makes the visualizer's setup fail; the screen reports that with a toast and
        // keeps going.
        assertEquals("Something went wrong with the Visualizer", ShadowToast.getTextOfLatestToast());
        // 6 sliders: one bass boost plus one per band of DeviceEqualizer's 5 FREQUENCIES.
        assertEquals(6, seekBars(fx).size());
        fx.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.advance(2000);
        assertTrue(fx.isDestroyed());
    }

    @Test
    public void levelsAreSavedWhenPlaybackStopsAndRestoredOnTheNextPlay() throws Exception {
        Host host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        Activity fx = openEffects(host, main, "Moonlight");
        List<DiscreteSeekBar> bars = seekBars(fx);
        tap(bars.get(0), 0.5f);
        tap(bars.get(1), 1f);
        host.settle();
        int bass = progress(bars.get(0));
        // A long press on play stops playback, which is when the levels are saved.
        main.findViewById(R.id.play).performLongClick();
        host.settle();
        SharedPreferences auth = host.app.getSharedPreferences("Auth", Context.MODE_PRIVATE);
        // Expected: 5 bands, the bass strength the slider shows, bass enabled, and band 0 at 1500
        // mB, because tapping at the slider's full width puts it at the top of the range.
        assertEquals("5 " + bass + " true 1500", auth.getInt("numberOfBands", -1) + " " + auth.getInt("bassStrength", -1)
                + " " + auth.getBoolean("bassEnabled", false) + " " + auth.getInt("0", -1));

        // A new Scrolltabs instance plays again, so the levels must come back from the saved
        // preferences.
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.play).performClick();
        host.advance(500);
        main.findViewById(R.id.eq).performClick();
        host.settle();
        fx = host.startNextActivities();
        host.advance(1000);
        bars = seekBars(fx);
        // Band 0 is restored to progress 3000, that is 1500 mB + 1500. Band 1 was never moved and
        // stays at 1500, a level of 0 mB.
        assertEquals(bass + " 3000 1500", progress(bars.get(0)) + " " + progress(bars.get(1)) + " " + progress(bars.get(2)));
    }

    /** Plays the track from Library > Tracks, taps eq on the player and waits for the screen's reveal. */
    private static Activity openEffects(Host host, Scrolltabs main, String track) {
        host.playFromLibrary(main, "Tracks", track);
        main.findViewById(R.id.eq).performClick();
        host.settle();
        Activity fx = host.startNextActivities();
        // One second is enough for the reveal that builds the controls.
        host.advance(1000);
        return fx;
    }

    /** The effect sliders top to bottom: bass boost, then one per band. */
    private static List<DiscreteSeekBar> seekBars(Activity fx) {
        List<DiscreteSeekBar> bars = new ArrayList<>();
        // collect walks the tree depth first in child order, so the list follows the layout's
        // order.
        collect(fx.findViewById(R.id.linearLayoutEqual), bars);
        return bars;
    }

    private static void collect(View view, List<DiscreteSeekBar> bars) {
        // A slider is also searched for children if it is a ViewGroup.
        if (view instanceof DiscreteSeekBar) bars.add((DiscreteSeekBar) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), bars);
    }

    private static int progress(DiscreteSeekBar bar) {
        return ReflectionHelpers.getField(bar, "progress");
    }

    /** A finger put down and lifted on the slider, at that fraction of its width. */
    private static void tap(View bar, float at) {
        float x = bar.getWidth() * at;
        // Event times 0 and 10 ms at the slider's vertical middle: a down and then an up at the
        // same x, with no move between them.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2, 0));
    }

    /** The device's bass boost: strength 0 until set (Robolectric's shadow answers no default). */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The first int of the parameter buffer is the effect parameter id. Strength is
            // answered with a 2-byte short 0, and any other parameter with an int 1.
            int param = parameter.order(ByteOrder.nativeOrder()).getInt(0);
            return Optional.of(param == BassBoost.PARAM_STRENGTH ? shorts(0) : ints(1));
        }
    }

    /**
     * The device's five-band equalizer: levels -1500..1500 mB, centre frequencies, three presets
     * that set the band levels when used.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
        static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
        static final int[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500}};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // order() switches this buffer itself to native byte order, so both getInt calls below
            // read in native order.
            parameter.order(ByteOrder.nativeOrder());
            int param = parameter.getInt(0);
            // A buffer longer than 4 bytes carries an argument after the id, a band or preset
            // index. For example, a centre-frequency query for band 4 gets 14000000.
            int arg = parameter.limit() > 4 ? parameter.getInt(4) : 0;
            if (param == Equalizer.PARAM_LEVEL_RANGE) return Optional.of(shorts(-1500, 1500));
            if (param == Equalizer.PARAM_BAND_LEVEL) return Optional.of(shorts(0));
            if (param == Equalizer.PARAM_CENTER_FREQ) return Optional.of(ints(FREQUENCIES[arg]));
            if (param == Equalizer.PARAM_GET_NUM_OF_PRESETS) return Optional.of(shorts(PRESETS.length));
            // The preset name comes back as its bytes with a trailing NUL.
            if (param == Equalizer.PARAM_GET_PRESET_NAME) return Optional.of(ByteBuffer.wrap((PRESETS[arg] + "\0").getBytes()));
            // Any other parameter falls back to ShadowEqualizer's own answer.
            return super.getDefaultParameter(parameter);
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            // A 4-byte key holding PARAM_CURRENT_PRESET selects a preset, so its five band levels
            // are written first. For example, preset 1 writes 500, 300, -100, 300, 500.
            if (psize == 4 && p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                int preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
                for (int band = 0; band < FREQUENCIES.length; band++) {
                    // The key is 8 bytes (parameter id, then band) and the value is one 2-byte
                    // short, matching the sizes passed on the next line.
                    byte[] key = ints(Equalizer.PARAM_BAND_LEVEL, band).array();
                    super.native_setParameter(8, key, 2, shorts(PRESET_LEVELS[preset][band]).array());
                }
            }
            // The preset write itself still goes to the base shadow, so the current preset is
            // stored as well.
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    /** The device's visualizer: its capture sizes and rate (static natives Robolectric leaves null). */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Capture sizes allowed between 128 and 1024 samples.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // The maximum capture rate, which Visualizer states in millihertz: 20000 is 20 Hz.
            return 20000;
        }
    }

    /** A device whose visualizer effect is not loaded. */
    @Implements(Visualizer.class)
    public static class NoVisualizer extends DeviceVisualizer {
        @Implementation
        protected int native_setup(Object visualizer, int session, int[] id, Parcel attribution) {
            // Returning an error code from setup makes the screen's visualizer creation fail.
            return Visualizer.ERROR_INVALID_OPERATION;
        }
    }

    static ByteBuffer shorts(int... values) {
        // Two bytes per value in native order. For example, shorts(-1500, 1500) is 4 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (int value : values) buffer.putShort((short) value);
        // Rewinding puts the position back at 0, so a reader starts at the first value instead of
        // at the end.
        buffer.rewind();
        return buffer;
    }

    static ByteBuffer ints(int... values) {
        // Four bytes per value. ints(PARAM_BAND_LEVEL, band) makes the 8-byte key used above.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
        for (int value : values) buffer.putInt(value);
        buffer.rewind();
        return buffer;
    }
}
