/*
 * Drives playback controls from outside the main screen. play starts the app, runs the intro's
 * library scan and plays a track. Private fields of AudioService and of the framework's
 * RemoteControlClient are then read through ReflectionHelpers, to see whether the player runs and
 * what the lock screen shows. Button presses go through the pending intent the client registered,
 * as the system would send them. Headset plug, phone-state and audio-focus events are delivered as
 * broadcasts or as calls to the focus listener, and toasts, sensor listeners and the vibrator are
 * checked through Robolectric shadows.
 */
package com.DradaVio.VcMusicPlayer.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.DradaVio.VcMusicPlayer.Host;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.MediaUtils;
import unnamed.RemoteControlClientWrapper;

/** Lock screen and media buttons, headset plug, phone call and audio focus, vibrate at the ends. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start or by the test itself before any helper reads the service.
     */
    private Host host;

    /** A first start: the intro's scan fills the library, then Library > Tracks > title plays. */
    public static Scrolltabs play(Host host, String title) {
        Scrolltabs main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        host.playFromLibrary(main, "Tracks", title);
        return main;
    }

    /** What the user hears: the service's player runs. */
    static boolean playing(Host host) {
        // Reads the service's private mediaPlayer; false when that field is null.
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "mediaPlayer");
        return player != null && player.isPlaying();
    }

    private Scrolltabs start(String title) throws Exception {
        host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        return play(host, title);
    }

    private RemoteControlClient lockScreen() {
        // The service keeps the client in a wrapper; the framework RemoteControlClient inside
        // holds the lock screen's metadata and state.
        RemoteControlClientWrapper wrapper = ReflectionHelpers.getField(host.service(AudioService.class), "remoteControlClient");
        return (RemoteControlClient) wrapper.getRemoteControlClient();
    }

    /** The lock screen's line: title, artist and the play state. */
    private String shown() {
        // mMetadata and mPlaybackState are the client's private copies; metadata keys are the
        // MediaMetadataRetriever constants as strings.
        Bundle metadata = ReflectionHelpers.getField(lockScreen(), "mMetadata");
        int state = ReflectionHelpers.getField(lockScreen(), "mPlaybackState");
        return metadata.getString("" + MediaMetadataRetriever.METADATA_KEY_TITLE) + " - "
                + metadata.getString("" + MediaMetadataRetriever.METADATA_KEY_ARTIST)
                + (state == RemoteControlClient.PLAYSTATE_PLAYING ? " (playing)" : " (paused)");
    }

    /** Key events as the system hands them on: through the media-button intent the app registered. */
    private void button(int action, int... keyCodes) throws Exception {
        // getRcMediaIntent is the client's private media-button intent; each key code is sent as
        // its own intent carrying a KeyEvent.
        PendingIntent mediaButton = ReflectionHelpers.callInstanceMethod(lockScreen(), "getRcMediaIntent");
        for (int keyCode : keyCodes)
            mediaButton.send(host.app, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // Settles once after all codes, so several codes arrive back to back, as a double press.
        host.settle();
    }

    private void press(int... keyCodes) throws Exception {
        // Sends only ACTION_DOWN events.
        button(KeyEvent.ACTION_DOWN, keyCodes);
    }

    @Test
    public void lockScreenShowsTheTrackAndItsButtonsDriveThePlayer() throws Exception {
        Scrolltabs main = start("Noon");
        assertEquals("Noon - The Examples (playing)", shown());
        Bundle metadata = ReflectionHelpers.getField(lockScreen(), "mMetadata");
        // The lock screen carries the duration in milliseconds, 4000 for Noon.
        assertEquals(4000, metadata.getLong("" + MediaMetadataRetriever.METADATA_KEY_DURATION));
        // An ACTION_UP alone changes nothing; only the down press toggles.
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Noon - The Examples (playing)", shown());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Noon - The Examples (paused)", shown());
        assertFalse(playing(host));
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Sunrise - The Examples (playing)", shown());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Noon - The Examples (playing)", shown());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop ends the audio service and finishes the main activity.
        assertNull(host.service(AudioService.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void headsetButtonOncePausesTwiceListens() throws Exception {
        start("Noon");
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        // a single press acts when its 700 ms window (a wall-clock timer) closes
        VoiceTest.waitFor(host, () -> !playing(host));
        assertEquals("Noon - The Examples (paused)", shown());
        // Two presses sent together start the listening service and speech recognition.
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK);
        assertNotNull(host.service(ListeningDialogService.class));
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void unpluggingTheHeadsetPauses() throws Exception {
        start("Noon");
        // state 1 (plugged in) leaves playback running; state 0 (unplugged) pauses.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.settle();
        assertEquals("Noon - The Examples (playing)", shown());
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.settle();
        assertEquals("Noon - The Examples (paused)", shown());
        assertFalse(playing(host));
    }

    /**
     * Broadcasts a phone-state change and lets the receivers run.
     */
    private void phone(String state) {
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        host.settle();
    }

    @Test
    public void aCallEndsHoverHandAndLosingAudioFocusPauses() throws Exception {
        host = new Host(Host.sampleMusic(tmp.newFolder("music")), tmp.newFolder("images"));
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        VoiceTest.proximitySensor(sensors);
        VoiceTest.choose(host, play(host, "Noon"), "Hover Hand");
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // With the phone idle, Hover Hand keeps one proximity listener registered.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("Disabled Proximity Sensor", ShadowToast.getTextOfLatestToast());
        // A ringing call removes the listener and says so, but playback goes on.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals("Noon - The Examples (playing)", shown());
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener from the last focus request directly with a transient loss, which
        // pauses.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.settle();
        assertEquals("Noon - The Examples (paused)", shown());
        assertFalse(playing(host));
    }

    @Test
    public void theEndOfTheQueueVibratesWhenTheSettingIsOn() throws Exception {
        // Sunrise is the last track in the queue, so next has nowhere to go.
        Scrolltabs main = start("Sunrise");
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        main.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Last Track", ShadowToast.getTextOfLatestToast());
        // By default the end of the queue shows the toast without vibrating.
        assertFalse(shadowOf(vibrator).isVibrating());
        // commit writes the setting synchronously, so the next click sees it.
        main.getSharedPreferences(MediaUtils.prefName, Context.MODE_PRIVATE).edit().putBoolean("vibrate", true).commit();
        // Clears earlier toasts, so the next assert sees the toast shown after the second click.
        ShadowToast.reset();
        main.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Last Track", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(vibrator).isVibrating());
        // With the setting on, the vibration lasts 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }
}
