/*
 * Tests voice control end to end: the ways listening can start (the voice button, the
 * notification, a hand over the proximity sensor, and a spoken keyphrase) and the commands the
 * service understands. Speech results are injected through the shadowed speech recognizer, and
 * each command's effect is read back from its toast, from AudioService's private queue and index,
 * and from the Auth preferences. The grammar tests run tables of commands in order, with each row
 * starting from the state the row before it left. The static helpers are package-visible for use
 * by other tests.
 */
package com.DradaVio.VcMusicPlayer.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.Activities.TransparentMessageActivity;
import com.DradaVio.VcMusicPlayer.Host;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import unnamed.SongDatabase;

/** Voice commands: the triggers (voice button, notification, proximity, keyword) and the grammar. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private Scrolltabs main;

    /** Long-press on the player's voice button, then a button of the activation chooser. */
    static void choose(Host host, Scrolltabs main, String mode) {
        // A long press on the voice button opens the activation chooser, and the mode's button is
        // tapped by its text.
        main.findViewById(R.id.shake).performLongClick();
        host.settle();
        host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), mode);
    }

    /** The device's proximity sensor (5 cm range). */
    static Sensor proximitySensor(SensorManager sensors) {
        // With a 5 cm maximum range, a reading of 5 leaves the overlay closed and a reading of 0
        // opens it in the hover test.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        return proximity;
    }

    /** Settles until done, for work on other threads (a bound, not a delay). */
    static void waitFor(Host host, BooleanSupplier done) {
        // The loop stops when the condition holds or after 30 s of real time. It returns without
        // failing on timeout, so the caller's next assertion reports the problem.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            host.settle();
    }

    private void start() throws Exception {
        host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        // Playback starts on Noon of the sample library.
        main = ControlsTest.play(host, "Noon");
    }

    /** Four minute-long tracks (none ends during a test), known to the device in this order, the
     * newest last; then title plays. */
    private void startWithFourTracks(String title) throws Exception {
        File music = tmp.newFolder("music");
        host = new Host(music, tmp.newFolder("images"));
        // The two Sunrise tracks differ only in artist, which lets the grammar's "by artist" part
        // be tested; each track is 60 s, so none ends during a test.
        String[] tracks = {"The Examples/First Light/Sunrise", "The Examples/Midday/Noon", "Sample Band/Night Songs/Moonlight", "Sample Band/Dawn/Sunrise"};
        for (int i = 0; i < tracks.length; i++) {
            File file = new File(music, tracks[i] + ".wav");
            Host.writeWav(file, 60);
            // Each file is stamped one day (86,400,000 ms) later than the one before, and its
            // folder is added straight away, so the device learns them in array order with the
            // last one newest.
            file.setLastModified(1_500_000_000_000L + i * 86_400_000L);
            host.addMedia(file.getParentFile());
        }
        main = ControlsTest.play(host, title);
    }

    /** The windows shown over the app. */
    private List<View> windows() {
        WindowManager windows = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        // The views added straight to the window manager, which is where the listening overlay and
        // its backdrop are placed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /** The listening overlay's text, or null when no overlay is shown. */
    private String overlay() {
        // The overlay is recognised by its txtRecord text view, and the first window that has one
        // supplies the text.
        for (View view : windows())
            if (view.findViewById(R.id.txtRecord) != null)
                return ((TextView) view.findViewById(R.id.txtRecord)).getText().toString();
        return null;
    }

    private ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The device's speech service hears the words; returns the toast they gave. */
    private String hear(String words) {
        // The toast is reset so that a command giving no toast returns null rather than an older
        // text.
        ShadowToast.reset();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        // The words arrive as the only recognition result, through the shadow of the recognizer
        // created most recently.
        recognizer().triggerOnResults(results);
        // 400 ms is advanced before reading the toast, giving the service's delayed handling time
        // to run.
        host.advance(400);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The voice button of the notification's expanded view. */
    private void notificationVoiceButton() {
        View big = shadowOf(host.service(AudioService.class)).getLastForegroundNotification().bigContentView.apply(host.app, new FrameLayout(host.app));
        big.findViewById(R.id.notification_expanded_base_recognition).performClick();
        host.settle();
    }

    /** Queue titles (with the artist for Sunrise), the current one marked * (*+ when playing). */
    private String queue() {
        AudioService service = host.service(AudioService.class);
        // Private fields are read by reflection. With Noon current and playing, for example, the
        // result is "Moonlight, Noon*+, Sunrise by The Examples".
        int current = ReflectionHelpers.getField(service, "currentTrackIndex");
        ArrayList<SingleDataHolder> queue = ReflectionHelpers.getField(service, "playlist");
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < queue.size(); i++)
            shown.append(i > 0 ? ", " : "").append(queue.get(i).name).append(queue.get(i).name.equals("Sunrise") ? " by " + queue.get(i).artist : "")
                    .append(i == current ? (ControlsTest.playing(host) ? "*+" : "*") : "");
        return shown.toString();
    }

    /** Each command said: the toast it gave, then the queue, repeat mode and audio mode after it. */
    private void check(String[][] table) {
        for (String[] row : table) {
            notificationVoiceButton();
            String toast = hear(row[0]);
            SharedPreferences auth = host.app.getSharedPreferences("Auth", Context.MODE_PRIVATE);
            // Repeat is read as an int that defaults to 0, and " | audio" is added only while
            // AudioMode is true.
            String state = queue() + " | repeat " + auth.getInt("Repeat", 0) + (auth.getBoolean("AudioMode", false) ? " | audio" : "");
            // Both sides start with the command itself, so a failing row names the command in the
            // assertion message.
            assertEquals(row[0] + ": " + row[1] + " / " + row[2], row[0] + ": " + toast + " / " + state);
        }
    }

    @Test
    public void theVoiceButtonListensAndACommandSkipsToTheNextTrackOrATapOnTheBackdropCancels() throws Exception {
        start();
        // A plain click opens a dialog; its OK starts listening, and the overlay first shows a
        // preparing text while playback pauses.
        main.findViewById(R.id.shake).performClick();
        host.settle();
        host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertEquals("Preparing .... Wait.", overlay());
        assertFalse(ControlsTest.playing(host));
        // Once the recognizer reports it is ready, the overlay changes to the prompt that lists
        // example commands.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        host.settle();
        assertEquals("Now say Some Command. eg: open tracks,play next track, etc.", overlay());
        assertEquals("Playing next track", hear("play next"));
        // After the command Sunrise is current and playing, and both the overlay and the listening
        // service have gone.
        assertEquals("Moonlight, Noon, Sunrise by The Examples*+", queue());
        assertNull(overlay());
        assertNull(host.service(ListeningDialogService.class));

        main.findViewById(R.id.shake).performClick();
        host.settle();
        assertNotNull(overlay());
        // Clicking the image view among the windows, the backdrop, cancels listening without any
        // command being given.
        for (View view : windows())
            if (view instanceof ImageView) view.performClick(); // the dim backdrop
        host.advance(400);
        assertNull(overlay());
        assertNull(host.service(ListeningDialogService.class));

        // the button again once the speech ended, before its results: one overlay, gone with them
        main.findViewById(R.id.shake).performClick();
        host.settle();
        recognizer().triggerOnEndOfSpeech();
        main.findViewById(R.id.shake).performClick();
        host.settle();
        hear("pause");
        assertNull(overlay());
        assertNull(host.service(ListeningDialogService.class));
    }

    @Test
    public void voiceCommandGrammarPlayAndSearch() throws Exception {
        startWithFourTracks("Noon");
        // Each row runs on the state the one before it left. An unknown phrase leaves everything
        // as it was, and previous and next move by one. "search X by Y" picks the named artist's
        // Sunrise, while a bare "search sunrise" lands on Sample Band's. A search with no match,
        // or with no words at all, keeps the current track; the bare "search" shows no toast.
        check(new String[][]{
            {"hello", "Couldn't Understand the Command", "Moonlight, Noon*+, Sunrise by The Examples, Sunrise by Sample Band | repeat 0"},
            {"play previous", "Playing previous tracks", "Moonlight*+, Noon, Sunrise by The Examples, Sunrise by Sample Band | repeat 0"},
            {"play next", "Playing next track", "Moonlight, Noon*+, Sunrise by The Examples, Sunrise by Sample Band | repeat 0"},
            {"pause", "Pause", "Moonlight, Noon*, Sunrise by The Examples, Sunrise by Sample Band | repeat 0"},
            {"play", "Play", "Moonlight, Noon*+, Sunrise by The Examples, Sunrise by Sample Band | repeat 0"},
            {"search sunrise by sample band", "Playing Sunrise", "Moonlight, Noon, Sunrise by The Examples, Sunrise by Sample Band*+ | repeat 0"},
            {"search sunrise by the examples", "Playing Sunrise", "Moonlight, Noon, Sunrise by The Examples*+, Sunrise by Sample Band | repeat 0"},
            {"search sunrise", "Playing Sunrise", "Moonlight, Noon, Sunrise by The Examples, Sunrise by Sample Band*+ | repeat 0"},
            {"search nothing", "no Result Found", "Moonlight, Noon, Sunrise by The Examples, Sunrise by Sample Band*+ | repeat 0"},
            {"search", null, "Moonlight, Noon, Sunrise by The Examples, Sunrise by Sample Band*+ | repeat 0"},
        });
        notificationVoiceButton();
        ShadowToast.reset();
        // A network error shows its toast and closes the overlay. The current track stays paused,
        // as the "*" without "+" shows.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        host.advance(400);
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        assertNull(overlay());
        assertEquals("Moonlight, Noon, Sunrise by The Examples, Sunrise by Sample Band*", queue());
        notificationVoiceButton();
        // "stop" ends AudioService and finishes the activity, just as the stop controls do.
        assertEquals("Stop", hear("stop"));
        assertNull(host.service(AudioService.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void voiceCommandGrammarOpenAndModes() throws Exception {
        startWithFourTracks("Moonlight");
        // the app is on top (for the audio mode commands)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(main, Scrolltabs.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        SongDatabase db = new SongDatabase(main);
        // 600,000 ms of play time takes Moonlight out of "never played", and after that it is the
        // only most-played track.
        db.incrementTotalPlayed(db.querySongs("select * from Audio where name='Moonlight';").get(0).id, 600_000);
        db.addFavourite(db.querySongs("select * from Audio where name='Noon';").get(0).id);
        // Road Trip holds Sample Band's two tracks, Moonlight and that artist's Sunrise.
        db.createPlaylist("Road Trip", db.querySongs("select * from Audio where artist='Sample Band';"));
        // A playlist name is matched by its start: "road" and "r" open Road Trip, while an
        // unmatched or empty name toasts "Opening " and leaves the queue as it was. Newly added
        // and recent both start with the newest Sunrise. Tracks lists the four in the order the
        // device learnt them. Repeat modes are stored as 0 for off, 1 for the current track and 2
        // for the list, and "repeat it" changes nothing.
        check(new String[][]{
            {"open never played", "Opening never played tracks", "Sunrise by The Examples*+, Noon, Sunrise by Sample Band | repeat 0"},
            {"open most played", "Opening most played tracks", "Moonlight*+ | repeat 0"},
            {"open favourites", "Opening favourites", "Noon*+ | repeat 0"},
            {"open playlist road", "Opening playlist road", "Moonlight*+, Sunrise by Sample Band | repeat 0"},
            {"open playlist none", "Opening ", "Moonlight*+, Sunrise by Sample Band | repeat 0"},
            {"open playlist r", "Opening playlist r", "Moonlight*+, Sunrise by Sample Band | repeat 0"},
            {"open playlist", "Opening ", "Moonlight*+, Sunrise by Sample Band | repeat 0"},
            {"open newly added", "Opening newly added tracks", "Sunrise by Sample Band*+, Moonlight, Noon, Sunrise by The Examples | repeat 0"},
            {"open recent", "Opening recently played tracks", "Sunrise by Sample Band*+, Moonlight, Noon, Sunrise by The Examples | repeat 0"},
            {"open tracks", "Opening tracks", "Sunrise by The Examples*+, Noon, Moonlight, Sunrise by Sample Band | repeat 0"},
            {"enable audio mode", "Enabled audiomode", "Sunrise by The Examples*+, Noon, Moonlight, Sunrise by Sample Band | repeat 0 | audio"},
            {"disable audio mode", "Disabled audiomode", "Sunrise by The Examples*+, Noon, Moonlight, Sunrise by Sample Band | repeat 0"},
            {"repeat current", "Repeat current track", "Sunrise by The Examples*+, Noon, Moonlight, Sunrise by Sample Band | repeat 1"},
            {"repeat list", "Repeat list", "Sunrise by The Examples*+, Noon, Moonlight, Sunrise by Sample Band | repeat 2"},
            {"repeat it", "Couldn't Understand the Command", "Sunrise by The Examples*+, Noon, Moonlight, Sunrise by Sample Band | repeat 2"},
            {"disable repeat", "Disabled repeat", "Sunrise by The Examples*+, Noon, Moonlight, Sunrise by Sample Band | repeat 0"},
        });
        notificationVoiceButton();
        assertEquals("Shuffled queue", hear("shuffle"));
        // Shuffling keeps all four entries, and Sunrise by The Examples stays current and playing.
        String[] shuffled = queue().split(", ");
        assertEquals(4, shuffled.length);
        assertTrue(queue(), Arrays.asList(shuffled).contains("Sunrise by The Examples*+"));
    }

    @Test
    public void hoverHandListensWhenAHandCoversTheSensor() throws Exception {
        host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = proximitySensor(sensors);
        main = ControlsTest.play(host, "Noon");
        choose(host, main, "Hover Hand");
        assertEquals("Enabled Proximity Sensor", ShadowToast.getTextOfLatestToast());
        assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Now Hover your hand over the phone"));
        // A reading equal to the full range does not start listening, while a reading of 0 does.
        // Listening pauses playback and removes the sensor listener, and one listener is back
        // after the command.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5}).build());
        host.settle();
        assertNull(overlay());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0}).build());
        host.settle();
        assertEquals("Preparing .... Wait.", overlay());
        assertFalse(ControlsTest.playing(host));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals("Playing next track", hear("play next"));
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void handsFreeListensOnTheKeyphraseAgainAfterEachCommand() throws Exception {
        start();
        // a file where the recognizer's model folder goes: the setup fails
        File sync = new File(host.app.getExternalFilesDir(null), "sync");
        assertTrue(sync.createNewFile());
        choose(host, main, "Hands Free");
        assertTrue(host.startNextActivities() instanceof TransparentMessageActivity);
        AudioService service = host.service(AudioService.class);
        // Setup runs off the test thread, so the loop settles until the service's private
        // initializing flag turns false before the toast is read.
        waitFor(host, () -> ReflectionHelpers.getField(service, "initializing").equals(false));
        assertEquals("Initialization Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(sync.delete());
        choose(host, main, "Hands Free");
        waitFor(host, () -> ReflectionHelpers.getField(service, "initializing").equals(false));
        assertEquals("Listener is Ready", ShadowToast.getTextOfLatestToast());
        assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ok now say 'start listening'"));
        // The keyword recognizer is taken from a private field of the service so the keyphrase can
        // be delivered to it directly.
        edu.cmu.pocketsphinx.SpeechRecognizer keyword = ReflectionHelpers.getField(service, "keywordRecognizer");
        // The keyphrase is accepted while nothing is being listened to, and it opens the same
        // overlay that the voice button opens.
        assertTrue(keyword.deliverPartialResult("start listening"));
        host.settle();
        assertEquals("Preparing .... Wait.", overlay());
        // While a command is awaited, the keyphrase is refused.
        assertFalse(keyword.deliverPartialResult("start listening"));
        assertEquals("Playing next track", hear("play next"));
        assertEquals("Moonlight, Noon, Sunrise by The Examples*+", queue());
        // After the command has been handled, the keyphrase is accepted again.
        assertTrue(keyword.deliverPartialResult("start listening"));
    }
}
