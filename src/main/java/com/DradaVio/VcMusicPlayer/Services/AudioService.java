/*
 * Runs as a started foreground service that owns one MediaPlayer and the play queue, and turns
 * broadcast commands, start intents, notification buttons, media buttons, proximity readings and
 * spoken phrases into playback actions. Most paths end in playIndex, which books listening time to
 * the song database, prepares the player, then refreshes the notification, lock-screen metadata
 * and every UI receiver by broadcast. The current index, repeat mode and audio mode are kept in
 * the "Auth" shared preferences so they survive restarts. Voice control is layered: a PocketSphinx
 * keyphrase search wakes the platform SpeechRecognizer, whose first result is parsed into
 * playback, queue and setting commands. The queue is null until onStartCommand loads it, and
 * tearDown undoes what onCreate registered.
 */
package com.DradaVio.VcMusicPlayer.Services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.DradaVio.VcMusicPlayer.BroadcastReceivers.HeadSetPluggedReceiver;
import com.DradaVio.VcMusicPlayer.BroadcastReceivers.LockScreenReceiver;
import com.DradaVio.VcMusicPlayer.BroadcastReceivers.PhoneCall;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AudioEffects2;
import unnamed.MediaButtonHelper;
import unnamed.MediaScanner;
import unnamed.MediaUtils;
import android.support.v4.app.NotificationCompat;
import unnamed.RemoteControlClientWrapper;
import unnamed.RemoteControlHelper;
import unnamed.AlbumArtDownloader;
import unnamed.SongDatabase;

public class AudioService extends Service {
    /**
     * Null while no player exists; playIndex creates it only for items played here (audio tracks,
     * or any item in audio mode), and releasePlayer nulls it again, so most callers check for null
     * first.
     */
    private MediaPlayer mediaPlayer;
    private CommandReceiver commandReceiver;
    /**
     * Non-null exactly while the headset receiver is registered; enableListener and
     * disableListener use the null check as the registration flag, so repeated calls neither
     * double-register nor unregister twice.
     */
    private HeadSetPluggedReceiver headsetReceiver = null;
    /**
     * Platform recognizer created in onCreate through enableListener("speechRecognition") and
     * destroyed by disableListener; startVoiceRecognition and the "stopListening" command use it
     * directly.
     */
    private android.speech.SpeechRecognizer speechRecognizer = null;
    private PhoneCall phoneCallReceiver;
    /**
     * Doubles as the "proximity mode on" flag: the "sensorProximity" command toggles on whether it
     * is null, and disableListener sets it back to null.
     */
    private SensorManager sensorManager = null;
    /**
     * Records the user's last explicit choice: togglePlayPause clears it on pause so playTrack
     * (and therefore resumeIfPaused after voice commands) will not restart playback until the user
     * or the "play" voice command sets it true again.
     */
    private boolean playbackAllowed = true;
    /**
     * 0 plays through and stops at the ends, 1 replays the current track on completion, 2 wraps
     * from the last track to the first and back; persisted under "Repeat".
     */
    private int repeatMode = 0;
    /**
     * Index into playlist of the loaded item; loadPreferences resets it to 0 when the saved value
     * lies past the end of the queue.
     */
    private int currentTrackIndex;
    /**
     * Wall-clock milliseconds when the current listening segment began; 0 means no segment is open
     * (paused, completed or not yet started).
     */
    private long trackStartTime;
    /**
     * Scratch holder for "now" when a segment is closed; it is set, added into playedMillis, then
     * reset to 0.
     */
    private long segmentStartTime;
    /**
     * Listening time of currentTrack summed over pause and resume, flushed to the database by
     * incrementTotalPlayed when the track changes or completes. Example: 30 s played, pause, 20 s
     * more, completion stores 50_000.
     */
    private long playedMillis;
    /**
     * Passed to enableListener and disableListener around voice recognition; "proximity" while the
     * proximity trigger is on, otherwise a value matching no branch so those calls do nothing.
     */
    private String listeningMode = "something";
    /**
     * Keeps startVoiceRecognition from opening a second session; cleared on end of speech, errors,
     * results and partial results.
     */
    private boolean recognizing = false;
    /**
     * One-shot start offset in milliseconds; the prepared listener seeks to it and resets it to 0.
     * Set by "changeToAudio".
     */
    private int seekPosition = 0;
    private SingleDataHolder currentTrack;
    /**
     * One-shot switch: "dontSend" clears it so the next playIndex skips its Player broadcast, and
     * playIndex sets it back to true afterwards.
     */
    private boolean sendUpdates = true;
    /**
     * -1 means none; "changeToVideo" stores the player position here so playIndex forwards it to
     * the Player instead of the plain position broadcast, then resets it.
     */
    private int videoPosition = -1;
    /**
     * True while startKeywordListener builds the recognizer in the background; the "sensorKeyword"
     * command refuses to start or stop during that window.
     */
    private boolean initializing;
    /**
     * Debounce timer for fake navigation; created by scheduleTrackChange and dropped by
     * cancelSeekTimer.
     */
    private Timer seekTimer;
    private TimerTask seekTimerTask;
    /**
     * Index shown to the user during a burst of fake skips but not loaded yet; -1 when no burst is
     * pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when no fake skip burst is in progress; fakePrevious uses it so only the first press of
     * a burst gets the five-second restart check.
     */
    private boolean fakeNavigation = true;

    /**
     * PocketSphinx recognizer for the wake phrase; null whenever keyword listening is off or setup
     * failed.
     */
    private SpeechRecognizer keywordRecognizer;

    /**
     * Watches the "wakeup" keyphrase search; a partial hypothesis equal to the phrase opens full
     * voice recognition, and timeouts restart the search so listening continues.
     */
    private RecognitionListener keyphraseListener = new RecognitionListener() {
        @Override
        public void onPartialResult(Hypothesis hypothesis) {
            if (hypothesis != null) {
                String text = hypothesis.getHypstr();
                // The keyphrase search reports the phrase itself on detection, so an exact string
                // compare is enough here.
                if (text.equals("start listening")) {
                    startVoiceRecognition();
                }
            }
        }

        @Override
        public void onResult(Hypothesis hypothesis) {}

        @Override
        public void onError(Exception e) {}

        @Override
        public void onTimeout() {
            restartKeywordListening();
        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {
            // Restarts only when another search is active, so the wake search keeps running
            // undisturbed after ordinary speech.
            if (!keywordRecognizer.getSearchName().equals("wakeup"))
                restartKeywordListening();
        }
    };

    /**
     * When true, video items are also played by this MediaPlayer as audio; when false, playIndex
     * releases the player for video items. Persisted under "AudioMode".
     */
    private boolean audioMode;

    /**
     * The play queue; null until onStartCommand loads it, and replaced wholesale by
     * "sendPlaylist", voice "open", voice search and shuffle.
     */
    private ArrayList<SingleDataHolder> playlist;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service start-only; every interaction goes through start
        // intents or the command broadcast.
        return null;
    }

    /**
     * Registered in onCreate for the action equal to this class's simple name, which is the
     * "AudioService" action the notification buttons and re-sent start commands use. Dispatches on
     * the "action" extra and reads further extras per command; unknown commands are ignored.
     */
    class CommandReceiver extends BroadcastReceiver {
        private CommandReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = null;
            if (intent.getExtras() != null)
                command = intent.getExtras().getString("action");
            if (command != null) {
                if (command.equals("initCurrentPos")) {
                    // Only records and persists the index without touching playback, so the next
                    // play starts from it.
                    currentTrackIndex = intent.getExtras().getInt("currentPos");
                    saveLastTrack();
                } else if (command.equals("changeSong")) {
                    playIndex(intent.getExtras().getInt("currentPos"));
                } else if (command.equals("seekTo")) {
                    // Offset in milliseconds; ignored when no player exists.
                    int seekTo = intent.getExtras().getInt("seekTo");
                    if (mediaPlayer != null)
                        mediaPlayer.seekTo(seekTo);
                } else if (command.equals("getSeek")) {
                    // broadcastSeek replies only while playing, so a paused player leaves the
                    // asker without an answer.
                    broadcastSeek("Player");
                } else if (command.equals("getSeekFloating")) {
                    broadcastSeek("FloatingWidgetService");
                } else if (command.equals("pausePlay")) {
                    togglePlayPause();
                } else if (command.equals("next")) {
                    playNext();
                } else if (command.equals("previous")) {
                    playPrevious();
                } else if (command.equals("fakeNext")) {
                    // Updates the UI at once and defers the real load; see fakeNext and
                    // scheduleTrackChange.
                    fakeNext();
                } else if (command.equals("fakePrevious")) {
                    fakePrevious();
                } else if (command.equals("stop")) {
                    // Tells the Activity first so it can close before the service tears down;
                    // "stop1" skips that notice.
                    Intent toPlayer = new Intent();
                    toPlayer.setAction("Activity");
                    toPlayer.putExtra("action", "stop");
                    sendBroadcast(toPlayer);
                    stopService();
                } else if (command.equals("stop1")) {
                    stopService();
                } else if (command.equals("repeat")) {
                    repeatMode = intent.getExtras().getInt("repeat");
                    saveRepeatMode();
                } else if (command.equals("audioMode")) {
                    audioMode = intent.getExtras().getBoolean("audioMode");
                    saveAudioMode();
                } else if (command.equals("playerExplicitPause")) {
                    pauseIfPlaying();
                } else if (command.equals("playerExplicitResume")) {
                    resumeIfPaused();
                } else if (command.equals("sensorProximity")) {
                    // Toggles on the sensorManager flag. On disable, listeningMode is reset before
                    // unregistering so later enableListener(listeningMode) calls after voice
                    // recognition do not re-enable proximity.
                    if (sensorManager == null) {
                        enableListener("proximity");
                        MediaUtils.showToastOnMainThread(getApplicationContext(), "Enabled Proximity Sensor");
                    } else {
                        listeningMode = "something";
                        disableListener("proximity");
                        MediaUtils.showToastOnMainThread(getApplicationContext(), "Disabled Proximity Sensor");
                    }
                } else if (command.equals("sensorKeyword")) {
                    // keywordRecognizer stays null until the background setup finishes, so the
                    // initializing flag blocks a second start (or a stop) in that window.
                    if (keywordRecognizer == null) {
                        if (!initializing)
                            startKeywordListener();
                        else
                            MediaUtils.showToastOnMainThread(getApplicationContext(), "initializing in progress.");
                    } else {
                        if (!initializing)
                            stopKeywordListener();
                        else
                            MediaUtils.showToastOnMainThread(getApplicationContext(), "can't stop now, initializing in progress.");
                    }

                } else if (command.equals("loadPlaylist")) {
                    // Reloads the queue from storage, then tells the home widget and floating
                    // widget to reload theirs.
                    loadQueue();
                    broadcastWidgetLoadPlaylist();
                    broadcastUpdatePlaylist();
                } else if (command.equals("getAudioFx")) {
                    // Gathers everything the Player needs to draw the equalizer in one broadcast:
                    // level range, center frequency and current level per band, preset names, bass
                    // boost strength and the audio session id.
                    if (audioFx != null) {
                        short lower = audioFx.equalizer.getBandLevelRange()[0];
                        // Falls back to the lower bound when the range array holds only one value,
                        // so higher is always defined.
                        short higher = (audioFx.equalizer.getBandLevelRange().length > 1) ? audioFx.equalizer
                                .getBandLevelRange()[1] : lower;
                        short bands = audioFx.equalizer.getNumberOfBands();
                        int[] fq = new int[bands];
                        short presets = audioFx.equalizer.getNumberOfPresets();
                        String[] presetName = new String[presets];
                        int[] bandLevels = new int[bands];
                        short bassBoostStrength = audioFx.bassBoost.getRoundedStrength();
                        for (short c = 0; c < bands; c++) {
                            fq[c] = audioFx.equalizer.getCenterFreq(c);
                            bandLevels[c] = audioFx.equalizer.getBandLevel(c);
                        }
                        for (short i = 0; i < presets; i++)
                            presetName[i] = audioFx.equalizer.getPresetName(i);
                        Intent toPlayer = new Intent();
                        toPlayer.setAction("Player");
                        toPlayer.putExtra("action", "audioFx");
                        toPlayer.putExtra("lowerEq", lower);
                        toPlayer.putExtra("higherEq", higher);
                        toPlayer.putExtra("numberFr", bands);
                        toPlayer.putExtra("frequencies", fq);
                        toPlayer.putExtra("numberOfPresets", (int) presets);
                        toPlayer.putExtra("presetNames", presetName);
                        toPlayer.putExtra("bandLevel", bandLevels);
                        toPlayer.putExtra("bassStrength", (int) bassBoostStrength);
                        toPlayer.putExtra("mediaId", audioFx.audioSessionId);
                        sendBroadcast(toPlayer);
                    } else {
                        // Without effects, picks the toast by cause: service not running, current
                        // item is a video, or anything else.
                        if (!MediaUtils.isAudioServiceRunning(getApplicationContext()))
                            MediaUtils.showToastOnMainThread(getApplicationContext(), "audioFx isn't available until you play a song.");
                        else if (playlist.get(currentTrackIndex).av == 1)
                            MediaUtils.showToastOnMainThread(getApplicationContext(), "can't use AudioFx on a video File.");
                        else
                            MediaUtils.showToastOnMainThread(getApplicationContext(), "Something is wrong with the audioFx, restart device to fix it.");

                    }
                } else if (command.equals("usePreset")) {
                    if (audioFx != null) {
                        // After applying the preset, band levels are read back and sent with the
                        // lower bound so the FxActivity can move its sliders to the preset's
                        // values.
                        short preset = (short) intent.getExtras().getInt("usePreset");
                        audioFx.equalizer.usePreset(preset);
                        short lowerEqualizerBand = audioFx.equalizer.getBandLevelRange()[0];
                        short bands = audioFx.equalizer.getNumberOfBands();
                        short[] bandLevel = new short[bands];
                        for (short i = 0; i < bands; i++)
                            bandLevel[i] = audioFx.equalizer.getBandLevel(i);
                        Intent toFxActivity = new Intent();
                        toFxActivity.setAction("FxActivity");
                        toFxActivity.putExtra("action", "rePositionEqualizer");
                        toFxActivity.putExtra("numberOfBands", bands);
                        toFxActivity.putExtra("bandLevel", bandLevel);
                        toFxActivity.putExtra("lowerBandLevel", lowerEqualizerBand);
                        sendBroadcast(toFxActivity);
                    }
                } else if (command.equals("bassBoostStrength") && audioFx != null) {
                    short strength = intent.getExtras().getShort("bassBoostStrength");
                    // A strength of 0 disables the effect instead of setting zero strength; any
                    // other value enables it first when needed.
                    if (strength == 0) {
                        if (audioFx.bassBoost.getEnabled())
                            audioFx.bassBoost.setEnabled(false);
                    } else {
                        if (!audioFx.bassBoost.getEnabled())
                            audioFx.bassBoost.setEnabled(true);
                        audioFx.bassBoost.setStrength(strength);
                    }
                } else if (command.equals("setEqualizer") && audioFx != null) {
                    short band = intent.getExtras().getShort("bandIndex");
                    short lowerEqualizerBand = audioFx.equalizer.getBandLevelRange()[0];
                    short progress = intent.getExtras().getShort("bandLevel");
                    // The incoming level is a slider offset from the lowest level. Example: range
                    // -1500..1500 millibels, slider 1500 gives 0.
                    progress = (short) (lowerEqualizerBand + progress);
                    audioFx.equalizer.setBandLevel(band, progress);
                } else if (command.equals("cleanUpDatabase")) {
                    String someValue = intent.getExtras().getString("someValue");
                    // A non-null value forces a full rescan of both audio and video; see
                    // cleanUpDatabase.
                    cleanUpDatabase(context, someValue);
                } else if (command.equals("deepSearch")) {
                    deepSearch = intent.getExtras().getBoolean("deepSearch");
                } else if (command.equals("imageDownload")) {
                    imageDownload = intent.getExtras().getBoolean("imageDownload");
                } else if (command.equals("startListening")) {
                    startVoiceRecognition();
                } else if (command.equals("sendPlaylist")) {
                    // Replaces the queue with the serialized list and persists it;
                    // currentTrackIndex is left as it was.
                    playlist = (ArrayList<SingleDataHolder>) intent.getSerializableExtra("playlist");
                    saveQueue();
                } else if (command.equals("stopListening")) {
                    // Undoes startVoiceRecognition: ends recognition, restores the proximity
                    // listener, closes the listening dialog and restarts the keyword search when
                    // that setting is on.
                    speechRecognizer.stopListening();
                    speechRecognizer.cancel();
                    enableListener(listeningMode);
                    sendStopListeningBroadcast();
                    if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag))
                        restartKeywordListening();
                    recognizing = false;
                    pauseIfPlaying();
                } else if (command.equals("changeToAudio")) {
                    // Reloads the same item; the prepared listener seeks to seekPosition so audio
                    // continues where the video was.
                    seekPosition = intent.getExtras().getInt("currentPosition");
                    playIndex(currentTrackIndex);
                } else if (command.equals("changeToVideo")) {
                    // The position must be read before playIndex stops and resets the player.
                    if (mediaPlayer != null)
                        videoPosition = mediaPlayer.getCurrentPosition();
                    playIndex(currentTrackIndex);
                } else if (command.equals("dontSend")){
                    sendUpdates = false;
                    // Plays the given index while skipping the Player update this one time.
                    playIndex(intent.getExtras().getInt("position"));
                } else if (command.equals("getPauseOrPlay")) {
                    // Re-announces the current state to receivers: resumePlayback and
                    // pausePlayback only update notification and widgets, they do not start or
                    // pause the player.
                    if (mediaPlayer != null)
                        if (mediaPlayer.isPlaying())
                            resumePlayback();
                        else
                            pausePlayback();
                }
            }

        }
    }

    /**
     * The current field values serve as defaults for missing keys. Requires a non-null playlist.
     * Example: saved index 12 with 10 queued items becomes 0; with an empty queue any saved index
     * becomes 0.
     */
    private void loadPreferences() {
        SharedPreferences s = getSharedPreferences("Auth", MODE_MULTI_PROCESS);
        currentTrackIndex = s.getInt("LastTrack", 0);
        audioMode = s.getBoolean("AudioMode", audioMode);
        repeatMode = s.getInt("Repeat", repeatMode);
        if (currentTrackIndex > playlist.size() - 1)
            currentTrackIndex = 0;
    }

    /**
     * commit writes synchronously; MODE_MULTI_PROCESS makes other processes re-read the file.
     */
    private void saveAudioMode() {
        SharedPreferences s = getSharedPreferences("Auth", MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = s.edit();
        e.putBoolean("AudioMode", audioMode);
        e.commit();
    }

    private void saveRepeatMode() {
        SharedPreferences s = getSharedPreferences("Auth", MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = s.edit();
        e.putInt("Repeat", repeatMode);
        e.commit();
    }

    private void pauseIfPlaying() {
        // Acts only when the player is handling the current item, the same condition playIndex
        // uses to decide whether this player plays it.
        if (mediaPlayer != null && (audioMode || currentTrack.av == 0)) {
            if (mediaPlayer.isPlaying())
                pauseTrack();
        }
    }

    private void resumeIfPaused() {
        if (mediaPlayer != null && (audioMode || currentTrack.av == 0)) {
            // Goes through playTrack, so a user pause (playbackAllowed false) is respected.
            if (!mediaPlayer.isPlaying())
                playTrack();
        }
    }

    /**
     * Cancels both task and timer and drops the references, and tolerates being called when
     * neither exists.
     */
    private void cancelSeekTimer() {
        if (seekTimerTask != null)
            seekTimerTask.cancel();
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer.purge();
        }
        seekTimer = null;
        seekTimerTask = null;
    }

    // Delays the real track switch so that quick repeated skips only load the final selection.
    // The switch itself runs on the main thread, as the commands do; the task runs once.
    private void scheduleTrackChange(final int position) {
        // Each call restarts the wait, so skips 300 ms apart keep pushing the load back until 900
        // ms after the last one.
        cancelSeekTimer();
        seekTimer = new Timer();
        seekTimerTask = new TimerTask() {
            @Override
            public void run() {
                cancel();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips reloading when the burst ended on the item already playing, such
                        // as next then previous; the fake state is cleared either way.
                        if (position != currentTrackIndex && position >= 0)
                            playIndex(position);
                        pendingTrackIndex = -1;
                        fakeNavigation = true;
                        cancelSeekTimer();
                    }
                });
            }
        };
        seekTimer.scheduleAtFixedRate(seekTimerTask, 900, 500);
    }

    /**
     * Each call starts ListeningDialogService again with the new text.
     */
    private void sendListeningMessage(String msg) {
        Intent toListeningDialog = new Intent();
        toListeningDialog.setClass(getApplicationContext(), ListeningDialogService.class);
        toListeningDialog.putExtra("msg", msg);
        startService(toListeningDialog);
    }


    private void sendStopListeningBroadcast() {
        Intent i = new Intent();
        i.setAction("Listening");
        i.putExtra("action", "stopListening");
        sendBroadcast(i);
    }

    /**
     * Silences the keyword search, proximity trigger and playback before listening; onResults,
     * onError and the "stopListening" command restore them.
     */
    private void startVoiceRecognition() {
        if (!recognizing) {
            recognizing = true;
            if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag))
                cancelKeywordListening();
            sendListeningMessage("Preparing .... Wait.");
            disableListener(listeningMode);
            pauseIfPlaying();
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            if (!intent.hasExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE)) {
                intent.putExtra
                        (RecognizerIntent.EXTRA_CALLING_PACKAGE, getApplication().getPackageName());
            }
            intent.putExtra
                    (RecognizerIntent.EXTRA_CALLING_PACKAGE, getApplication().getPackageName());
            intent.putExtra
                    (RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Two hypotheses are requested; onResults uses only the first.
            intent.putExtra
                    (RecognizerIntent.EXTRA_MAX_RESULTS, 2);

            speechRecognizer.startListening(intent);
        }
    }

    /**
     * Lazily fetches the system AudioManager once; registerMediaButton calls it first, so later
     * users find it set.
     */
    private void initAudioManager() {
        if (audioManager == null)
            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each branch checks its own null flag, so repeated calls register at most once; unrecognised
     * types do nothing.
     */
    private void enableListener(String type) {
        if (type.equals("headSetPlug")) {
            if (headsetReceiver == null) {
                headsetReceiver = new HeadSetPluggedReceiver();
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                registerReceiver(headsetReceiver, intentFilter);
            }
        } else if (type.equals("speechRecognition")) {
            if (speechRecognizer == null) {
                speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
                SpeechListener listener = new SpeechListener();
                speechRecognizer.setRecognitionListener(listener);
            }

        } else if (type.equals("proximity")) {
            if (sensorManager == null) {
                // Proximity mode records itself as listeningMode, persists the setting, and
                // registers the sensor listener together with a phone-state receiver; the disable
                // branch removes both.
                listeningMode = type;
                MediaUtils.setSensorSetting(getApplication(), MediaUtils.proximityTag, true);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensorManager.registerListener(proximityListener, sensorManager
                        .getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
                phoneCallReceiver = new PhoneCall();
                IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                registerReceiver(phoneCallReceiver, intentFilter);
            }
        }
    }

    /**
     * The proximity branch clears the persisted setting even when proximity was not enabled.
     */
    private void disableListener(String type) {
        if (type.equals("headSetPlug")) {
            if (headsetReceiver != null)
                unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        } else if (type.equals("speechRecognition")) {
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
        } else if (type.equals("proximity")) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(proximityListener);
            }
            MediaUtils.setSensorSetting(getApplication(), MediaUtils.proximityTag, false);
            sensorManager = null;
            if (phoneCallReceiver != null)
                unregisterReceiver(phoneCallReceiver);
            phoneCallReceiver = null;
        }
    }

    /**
     * Tells the Player the current audio mode so it can switch between video view and audio-only
     * view.
     */
    private void broadcastAudioMode() {
        Intent toPlayer = new Intent();
        toPlayer.setAction("Player");
        toPlayer.putExtra("action", "toggleAudioMode");
        toPlayer.putExtra("audioMode", audioMode);
        sendBroadcast(toPlayer);
    }

    /**
     * Tells the Player which queue index is now loaded.
     */
    private void broadcastPosition(int position) {
        Intent toPlayer = new Intent();
        toPlayer.setAction("Player");
        toPlayer.putExtra("action", "setInfo");
        toPlayer.putExtra("position", position);
        sendBroadcast(toPlayer);
    }

    /**
     * Sends the position in milliseconds to the named action, and only while playing.
     */
    private void broadcastSeek(String broadcastName) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                Intent toPlayer = new Intent();
                toPlayer.setAction(broadcastName);
                toPlayer.putExtra("action", "getSeek");
                toPlayer.putExtra("getSeek", mediaPlayer.getCurrentPosition());
                sendBroadcast(toPlayer);
            }
        }
    }

    /**
     * Tells the Activity the current index without a play event, used after errors and shuffles.
     */
    private void broadcastCurrentPos() {
        Intent toActivity = new Intent();
        toActivity.setAction("Activity");
        toActivity.putExtra("action", "currentPos");
        toActivity.putExtra("position", currentTrackIndex);
        sendBroadcast(toActivity);
    }

    /**
     * UI only: shows the paused icon in the notification, updates widgets and tells the Player;
     * the MediaPlayer is left untouched, so pauseTrack pauses it separately.
     */
    private void pausePlayback() {
        showNotification(currentTrackIndex, false, false);
        broadcastWidgetUpdateValues();
        broadcastPausePlay(false);
        Intent toPlayer = new Intent();
        toPlayer.setAction("Player");
        toPlayer.putExtra("action", "pausePlay");
        toPlayer.putExtra("pausePlay", "paused");
        sendBroadcast(toPlayer);
    }

    /**
     * UI counterpart of pausePlayback showing the playing state; the player itself is started by
     * the caller.
     */
    private void resumePlayback() {
        showNotification(currentTrackIndex, false, true);
        broadcastWidgetPause();
        broadcastPausePlay(true);
        Intent toPlayer = new Intent();
        toPlayer.setAction("Player");
        toPlayer.putExtra("action", "pausePlay");
        toPlayer.putExtra("pausePlay", "playing");
        sendBroadcast(toPlayer);
    }

    /**
     * Asks the Activity, home widget and floating widget to reload the queue after it changed.
     */
    private void broadcastLoadPlaylist() {
        Intent toActivity = new Intent();
        toActivity.setAction("Activity");
        toActivity.putExtra("action", "loadPlaylist");
        sendBroadcast(toActivity);
        broadcastWidgetLoadPlaylist();
        broadcastUpdatePlaylist();
    }

    private void broadcastUpdatePlaylist() {
        Intent i = new Intent();
        i.setAction("FloatingWidgetService");
        i.putExtra("action", "updatePlaylist");
        sendBroadcast(i);
    }

    /**
     * Tells the floating widget which track to show.
     */
    private void broadcastUpdateInfo(int position) {
        Intent i = new Intent();
        i.setAction("FloatingWidgetService");
        i.putExtra("action", "updateInfo");
        i.putExtra("position", position);
        sendBroadcast(i);
    }

    /**
     * Passes the playing state to the floating widget as a boolean.
     */
    private void broadcastPausePlay(boolean isPlaying) {
        Intent positionIntent = new Intent();
        positionIntent.setAction("FloatingWidgetService");
        positionIntent.putExtra("action", "pausePlay");
        positionIntent.putExtra("value", isPlaying);
        sendBroadcast(positionIntent);
    }

    /**
     * Tells the home widget which index to show.
     */
    private void broadcastUpdateWithValue(int position) {
        Intent toWidget = new Intent();
        toWidget.setAction("VcWidgetProvider");
        toWidget.putExtra("action", "updateWithValue");
        toWidget.putExtra("position", position);
        sendBroadcast(toWidget);
    }

    /**
     * Asks the Player to page to the given index, used during fake skips before the real load.
     */
    private void broadcastChangeViewPager(int position) {
        Intent intent = new Intent();
        intent.setAction("Player");
        intent.putExtra("action", "changeViewPager");
        intent.putExtra("position", position);
        sendBroadcast(intent);
    }

    private void broadcastWidgetLoadPlaylist() {
        Intent intent = new Intent();
        intent.setAction("VcWidgetProvider");
        intent.putExtra("action", "loadPlaylist");
        sendBroadcast(intent);
    }

    private void broadcastWidgetPause() {
        Intent intent = new Intent();
        intent.setAction("VcWidgetProvider");
        intent.putExtra("action", "pause");
        sendBroadcast(intent);
    }

    private void broadcastWidgetUpdateValues() {
        Intent intent = new Intent();
        intent.setAction("VcWidgetProvider");
        intent.putExtra("action", "updateWidgetValues");
        sendBroadcast(intent);
    }

    /**
     * Closes the listening segment. Example: trackStartTime 10_000 and pause at 40_000 adds 30_000
     * to playedMillis; trackStartTime becomes 0 so playIndex knows no segment is open. Requires a
     * non-null player.
     */
    private void pauseTrack() {
        pausePlayback();
        mediaPlayer.pause();
        segmentStartTime = System.currentTimeMillis();
        playedMillis += (segmentStartTime - trackStartTime);
        segmentStartTime = 0;
        trackStartTime = 0;
    }

    private void playTrack() {
        // Refuses to start after a user pause; a start opens a new listening segment.
        if (playbackAllowed) {
            resumePlayback();
            mediaPlayer.start();
            trackStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Wraps to the first item only under repeat mode 2; otherwise the last track only vibrates and
     * toasts.
     */
    private void playNext() {
        if (playlist.size() > 0) {
            if (currentTrackIndex + 1 < playlist.size()) {
                currentTrackIndex++;
                playIndex(currentTrackIndex);
            } else {
                if (repeatMode == 2) {
                    currentTrackIndex = 0;
                    playIndex(currentTrackIndex);
                } else
                    MediaUtils.vibrateAndToast(getApplicationContext(), "Last Track");
            }
        } else
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
    }

    // Restarts the current track instead of going back once more than five seconds have played.
    private boolean restartTrackIfLate() {
        // When paused, the reload through playIndex starts playback on prepare; returns true when
        // a restart replaced going back.
        if (mediaPlayer.getCurrentPosition() > 5_000) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.seekTo(0);
            else
                playIndex(currentTrackIndex);
            return true;
        } else
            return false;
    }

    /**
     * The five-second rule applies only when a player exists. Example: 7 s into index 3 restarts
     * index 3; 3 s in plays index 2. At index 0 under repeat mode 2 it wraps to the last item.
     */
    private void playPrevious() {
        if (playlist.size() > 0) {
            if (currentTrackIndex - 1 >= 0) {
                if (mediaPlayer != null) {
                    if (!restartTrackIfLate()) {
                        currentTrackIndex--;
                        playIndex(currentTrackIndex);
                    }
                } else {
                    currentTrackIndex--;
                    playIndex(currentTrackIndex);
                }
            } else {
                if (mediaPlayer != null) {
                    if (!restartTrackIfLate()) {
                        if (repeatMode == 2) {
                            currentTrackIndex = playlist.size() - 1;
                            playIndex(currentTrackIndex);
                        } else
                            MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");
                    }
                } else {
                    if (repeatMode == 2) {
                        currentTrackIndex = playlist.size() - 1;
                        playIndex(currentTrackIndex);
                    } else
                        MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");
                }
            }
        } else
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
    }

    /**
     * The first press seeds the pending index from the current one; each press only moves the
     * display and reschedules. Example: current 4, two quick presses show 5 then 6, and 900 ms
     * later playIndex(6) runs.
     */
    private void fakeNext() {
        if (playlist.size() > 0) {
            if (pendingTrackIndex == -1)
                pendingTrackIndex = currentTrackIndex;
            if (pendingTrackIndex + 1 < playlist.size()) {
                fakeNavigation = false;
                notifyTrackChanged(pendingTrackIndex + 1);
                pendingTrackIndex = pendingTrackIndex + 1;
            } else {
                if (repeatMode == 2) {
                    fakeNavigation = false;
                    notifyTrackChanged(0);
                    pendingTrackIndex = 0;
                } else
                    MediaUtils.vibrateAndToast(getApplicationContext(), "Last Track");
            }
        } else
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
    }

    private void fakePrevious() {
        if (playlist.size() > 0) {
            // abort starts true and is cleared only when stepping back is allowed.
            boolean abort = true;
            if (pendingTrackIndex == -1)
                pendingTrackIndex = currentTrackIndex;
            if (pendingTrackIndex - 1 >= 0) {
                if (mediaPlayer != null) {
                    // Only the first press of a burst may restart the track; if it did, the burst
                    // ends there and fakeNavigation stays true, otherwise the step is taken and
                    // later presses step without the check.
                    if (fakeNavigation) {
                        if (restartTrackIfLate())
                            fakeNavigation = true;
                        else {
                            fakeNavigation = false;
                            abort = false;
                        }
                    } else
                        abort = false;
                    if (!abort) {
                        notifyTrackChanged(pendingTrackIndex - 1);
                        pendingTrackIndex = pendingTrackIndex - 1;
                    }
                } else {
                    notifyTrackChanged(pendingTrackIndex - 1);
                    pendingTrackIndex = pendingTrackIndex - 1;
                }
            } else {
                // At the start of the queue the restart check runs on every press, and wrapping to
                // the last item needs repeat mode 2.
                if (mediaPlayer != null) {
                    if (!restartTrackIfLate()) {
                        if (repeatMode == 2) {
                            notifyTrackChanged(playlist.size() - 1);
                            pendingTrackIndex = playlist.size() - 1;
                        } else
                            MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");
                    }
                } else {
                    if (repeatMode == 2) {
                        notifyTrackChanged(playlist.size() - 1);
                        pendingTrackIndex = playlist.size() - 1;
                    } else
                        MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");
                }
            }
        } else
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
    }

    /**
     * Tears down first, then removes the foreground notification and stops the service.
     */
    private void stopService() {
        tearDown();
        stopForeground(true);
        AudioService.this.stopSelf();
    }

    /**
     * Records the user's intent in playbackAllowed before acting; without a player it starts the
     * current index, or toasts when the queue is empty.
     */
    private void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                playbackAllowed = false;
                pauseTrack();
            } else {
                playbackAllowed = true;
                playTrack();
            }
        } else {
            if (playlist.size() != 0)
                playIndex(currentTrackIndex);
            else
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
        }
    }

    /**
     * Lock-screen control client, created once by updateRemoteControl and reused for every later
     * update.
     */
    private RemoteControlClientWrapper remoteControlClient;

    /**
     * Shows the target track in the notification and widgets right away while the actual load
     * waits for the debounce in scheduleTrackChange.
     */
    private void notifyTrackChanged(int trackIndex) {
        showNotification(trackIndex, false, true);
        broadcastUpdateWithValue(trackIndex);
        broadcastUpdateInfo(trackIndex);
        broadcastChangeViewPager(trackIndex);
        scheduleTrackChange(trackIndex);
    }

    /**
     * Builds both notification layouts anew on each call, posts them as the foreground
     * notification and pushes the same track to the lock-screen client; returns the item shown.
     * changeTrack sets the builder title; changePlayPauseState chooses the playing look and state.
     * fileIndex must be inside the queue.
     */
    private SingleDataHolder showNotification(int fileIndex, boolean changeTrack, boolean changePlayPauseState) {
        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.big_notification);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification);
        Intent intent1 = new Intent(getApplicationContext(), Scrolltabs.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent1, 0);
        NotificationCompat.Builder mBuilder;
        SingleDataHolder file = playlist.get(fileIndex);
        if (changeTrack)
            mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.play1)
                    .setContentTitle(file.name)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);
        else
            mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.play1)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);

        Bitmap bitmap = null;
        String imagePath;
        // Cached art is keyed by album and artist ids for audio, and by "v" plus the item id for
        // video.
        if (file.av == 0)
            imagePath = MediaUtils.getBigImagePath(getApplicationContext(), file.albumId + "_" + file.artistId);
        else
            imagePath = MediaUtils.getBigImagePath(getApplicationContext(), "v" + file.id);
        File image = new File(imagePath);
        Bitmap notificationImage;
        // A real image is decoded twice so the lock-screen artwork keeps full size while the
        // notification copy is scaled to 150x150; the bundled fallback reaches only the
        // notification, and the lock screen gets null.
        if (image.exists() && image.length() > 0) {
            notificationImage = BitmapFactory.decodeFile(imagePath);
            bitmap = BitmapFactory.decodeFile(imagePath);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                notificationImage = BitmapFactory.decodeResource(getResources(), R.raw.sasuke2);
            else
                notificationImage = BitmapFactory.decodeResource(getResources(), R.raw.sasuke);
        }
        if (notificationImage != null)
            notificationImage = Bitmap.createScaledBitmap(notificationImage, 150, 150, false);
        bigViews.setImageViewBitmap(R.id.notification_expanded_base_image, notificationImage);
        views.setImageViewBitmap(R.id.notification_base_image, notificationImage);

        Intent inext2 = new Intent();
        inext2.setAction("AudioService");
        inext2.putExtra("action", "next");

        // Distinct request codes keep these PendingIntents apart, since PendingIntent matching
        // ignores extras and all share the "AudioService" action.
        PendingIntent pnext2 = PendingIntent.getBroadcast(getApplicationContext(), 0, inext2, 0);
        bigViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, pnext2);
        views.setOnClickPendingIntent(R.id.notification_base_next, pnext2);

        Intent intent2 = new Intent();
        intent2.setAction("AudioService");
        intent2.putExtra("action", "previous");
        PendingIntent pprevious2 = PendingIntent.getBroadcast(getApplicationContext(), 1, intent2, 0);
        bigViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, pprevious2);
        views.setOnClickPendingIntent(R.id.notification_base_previous, pprevious2);

        Intent intent3 = new Intent();
        intent3.setAction("AudioService");
        intent3.putExtra("action", "pausePlay");
        PendingIntent pplay2 = PendingIntent.getBroadcast(getApplicationContext(), 2, intent3, 0);

        // True shows the play26 icon and false the play1 icon; from Lollipop on both are tinted
        // black bitmaps, older versions use the raw resources.
        if (changePlayPauseState) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Bitmap icon = MediaUtils.decodeBitmapResource(getResources(), R.drawable.play26);
                Bitmap receivedImage = MediaUtils.tintBitmap(icon, Color.red(Color.BLACK),
                        Color.green(Color.BLACK), Color.blue(Color.BLACK));
                bigViews.setImageViewBitmap(R.id.notification_expanded_base_play, receivedImage);
                views.setImageViewBitmap(R.id.notification_base_play, receivedImage);
            } else {
                bigViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.play26);
                views.setImageViewResource(R.id.notification_base_play, R.drawable.play26);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Bitmap icon = MediaUtils.decodeBitmapResource(getResources(), R.drawable.play1);
                Bitmap receivedImage = MediaUtils.tintBitmap(icon, Color.red(Color.BLACK),
                        Color.green(Color.BLACK), Color.blue(Color.BLACK));
                bigViews.setImageViewBitmap(R.id.notification_expanded_base_play, receivedImage);
                views.setImageViewBitmap(R.id.notification_base_play, receivedImage);
            } else {
                bigViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.play1);
                views.setImageViewResource(R.id.notification_base_play, R.drawable.play1);
            }
        }

        bigViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, pplay2);
        views.setOnClickPendingIntent(R.id.notification_base_play, pplay2);

        // From Lollipop on, next, previous and collapse icons are tinted black as well; older
        // versions keep the layout's own images.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Bitmap next = MediaUtils.decodeBitmapResource(getResources(), R.drawable.newnext);
            Bitmap receivedImage = MediaUtils.tintBitmap(next, Color.red(Color.BLACK),
                    Color.green(Color.BLACK), Color.blue(Color.BLACK));
            Bitmap previous = MediaUtils.decodeBitmapResource(getResources(), R.drawable.newprevious);
            Bitmap receivedImage1 = MediaUtils.tintBitmap(previous, Color.red(Color.BLACK),
                    Color.green(Color.BLACK), Color.blue(Color.BLACK));
            Bitmap collapse = MediaUtils.decodeBitmapResource(getResources(), R.drawable.btn_notification_collapse);
            Bitmap receivedImage2 = MediaUtils.tintBitmap(collapse, Color.red(Color.BLACK),
                    Color.green(Color.BLACK), Color.blue(Color.BLACK));
            bigViews.setImageViewBitmap(R.id.notification_expanded_base_next, receivedImage);
            views.setImageViewBitmap(R.id.notification_base_next, receivedImage);

            bigViews.setImageViewBitmap(R.id.notification_expanded_base_previous, receivedImage1);
            views.setImageViewBitmap(R.id.notification_base_previous, receivedImage1);

            bigViews.setImageViewBitmap(R.id.notification_expanded_base_collapse, receivedImage2);
            views.setImageViewBitmap(R.id.notification_base_collapse, receivedImage2);
        }

        Intent intent4 = new Intent();
        intent4.setAction("AudioService");
        intent4.putExtra("action", "startListening");
        // The voice button exists only in the expanded layout.
        PendingIntent pspeech2 = PendingIntent.getBroadcast(getApplicationContext(), 5, intent4, 0);
        bigViews.setOnClickPendingIntent(R.id.notification_expanded_base_recognition, pspeech2);

        Intent intent5 = new Intent();
        intent5.setAction("AudioService");
        intent5.putExtra("action", "stop");
        // The collapse button sends "stop", which shuts the service down.
        PendingIntent collapse = PendingIntent.getBroadcast(getApplicationContext(), 4, intent5, 0);
        bigViews.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, collapse);
        views.setOnClickPendingIntent(R.id.notification_base_collapse, collapse);


        bigViews.setTextViewText(R.id.notification_expanded_base_line_one, file.name);
        if (file.av == 0) {
            bigViews.setTextViewText(R.id.notification_expanded_base_line_two, file.artist);
            views.setTextViewText(R.id.notification_base_line_two, file.artist);
        } else {
            bigViews.setTextViewText(R.id.notification_expanded_base_line_two, "Video");
            views.setTextViewText(R.id.notification_base_line_two, "Video");
        }
        bigViews.setTextViewText(R.id.notification_expanded_base_line_three, file.album);
        views.setTextViewText(R.id.notification_base_line_one, file.name);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            views.setTextColor(R.id.notification_base_line_one, Color.BLACK);
            bigViews.setTextColor(R.id.notification_expanded_base_line_one, Color.BLACK);
        }
        mBuilder.setContent(views);
        Notification notification = mBuilder.build();
        notification.bigContentView = bigViews;
        // Reposting with the same id replaces the earlier notification instead of stacking a new
        // one.
        startForeground(123, notification);
        String artist;
        if (file.av == 0)
            artist = file.artist;
        else
            artist = "Video";
        // Lock-screen metadata shows "Video" in place of the artist for video items.
        updateRemoteControl(file.name, file.album, artist, MediaUtils.getDuration(file.path), bitmap, changePlayPauseState);
        return file;
    }

    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;

    /**
     * Only unregisters after registerMediaButton has run.
     */
    private void unregisterMediaButton() {
        if (audioManager != null && mediaButtonComponent != null)
            MediaButtonHelper.unregister(audioManager, mediaButtonComponent);
    }

    /**
     * A null component means not yet registered, so registration happens once per service
     * lifetime.
     */
    private void registerMediaButton() {
        initAudioManager();
        if (mediaButtonComponent == null) {
            mediaButtonComponent = new ComponentName(getApplicationContext(), LockScreenReceiver.class);
            MediaButtonHelper.register(audioManager, mediaButtonComponent);
        }
    }

    /**
     * Registers the media button receiver first so the component exists, then lazily creates and
     * registers the client around a PendingIntent aimed at LockScreenReceiver. Every call rewrites
     * the playback state, the transport buttons and the metadata.
     */
    private void updateRemoteControl(String songName, String album, String artist,
                                     long duration, Bitmap bitmap, boolean changePlayPauseState) {
        registerMediaButton();
        if (remoteControlClient == null) {
            Intent mediaButtonIntent = new Intent(android.content.Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonComponent);
            remoteControlClient = new RemoteControlClientWrapper(PendingIntent.getBroadcast
                    (getApplicationContext(), 0, mediaButtonIntent, 0));
            RemoteControlHelper.registerClient(audioManager, remoteControlClient);
        }
        if (changePlayPauseState) {
            remoteControlClient.setPlaybackState(
                    RemoteControlClient.PLAYSTATE_PLAYING);
        } else {
            remoteControlClient.setPlaybackState(
                    RemoteControlClient.PLAYSTATE_PAUSED);
        }
        remoteControlClient.setTransportFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        remoteControlClient.
                startEditing(true).
                putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist).
                putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album).
                putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songName).
                putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration).
                putBitmap(
                        RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        bitmap).
                apply();
    }

    /**
     * stop plus reset returns the player to the idle state so playIndex can set a new data source
     * on it.
     */
    private void stopPlayer() {
        mediaPlayer.stop();
        mediaPlayer.reset();
    }

    /**
     * Effects are released before the player because they are bound to its audio session; focus is
     * abandoned because createPlayer requests it per player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            releaseAudioFx();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Central track loader. Only -1 counts as before-the-start and any index at or past the size
     * as past-the-end; both wrap under repeat mode 2 when the queue is non-empty, otherwise they
     * vibrate and toast.
     */
    private void playIndex(int index) {
        if (index == -1) {
            if (repeatMode == 2) {
                if (playlist.size() > 0)
                    playIndex(playlist.size() - 1);
            } else
                MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");

        } else if (index >= playlist.size()) {
            if (repeatMode == 2) {
                if (playlist.size() > 0)
                    playIndex(0);
            } else
                MediaUtils.vibrateAndToast(getApplicationContext(), "Last Track");

        } else {
            // A missing file goes to the remove-from-database dialog instead of the player.
            if (new File(playlist.get(index).path).exists()) {
                try {
                    SongDatabase db = new SongDatabase(getApplicationContext());
                    // A non-zero trackStartTime means a segment is open: it is closed and booked
                    // to the old currentTrack before the new item takes over. Example: started at
                    // 100_000, switching at 160_000 books 60_000 ms.
                    if (trackStartTime != 0) {
                        segmentStartTime = System.currentTimeMillis();
                        playedMillis += (segmentStartTime - trackStartTime);
                        db.incrementTotalPlayed(currentTrack.id, playedMillis);
                        playedMillis = 0;
                        segmentStartTime = 0;
                        trackStartTime = System.currentTimeMillis();
                        currentTrack = playlist.get(index);
                    } else {
                        // time played before a pause counts for the paused track, not the next one
                        if (playedMillis != 0)
                            db.incrementTotalPlayed(currentTrack.id, playedMillis);
                        playedMillis = 0;
                        trackStartTime = System.currentTimeMillis();
                        currentTrack = playlist.get(index);
                    }
                    // Index and preference are updated before loading, so a failed load still
                    // leaves the failing item selected.
                    currentTrackIndex = index;
                    saveLastTrack();
                    // A video opened while the app is not in front switches audio mode on, so it
                    // plays as audio here; with the app in front the mode stays and the Player
                    // shows the video.
                    if (currentTrack.av == 1) {
                        if (audioMode || MediaUtils.isAppOnTop(getApplicationContext())) ;
                        else {
                            audioMode = true;
                            saveAudioMode();
                            broadcastAudioMode();
                        }
                    }
                    // An existing player is reset and reused; a new one is created only when this
                    // item will be played here.
                    if (mediaPlayer == null) {
                        if (audioMode || currentTrack.av == 0) {
                            createPlayer();
                        }
                    } else
                        stopPlayer();

                    // Notification and widgets are updated before preparing, so they already show
                    // the new item if preparing fails.
                    showNotification(currentTrackIndex, true, true);
                    broadcastUpdateInfo(index);
                    broadcastUpdateWithValue(index);
                    broadcastPausePlay(false);
                    broadcastWidgetPause();
                    // Stamps the last-played time used by the "recent" voice query.
                    db.setLastPlayed(playlist.get(index).id, System.currentTimeMillis());
                    if (audioMode || currentTrack.av == 0) {
                        if (currentTrack.av == 0) {
                            File imageFile = new File(MediaUtils.getSmallImagePath(getApplicationContext(), currentTrack.albumId + "_" +
                                    currentTrack.artistId));
                            // Starts a background art download when no small image exists; a
                            // zero-length file is deleted so a later play retries the download.
                            if (!imageFile.exists()) {
                                new AlbumArtDownloader(getApplicationContext(), playlist.get(index), deepSearch, imageDownload, true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } else if (imageFile.length() == 0) {
                                imageFile.delete();
                            }
                            // Effects are attached only to audio tracks; video played in audio
                            // mode releases them.
                            attachAudioFx();
                        } else {
                            releaseAudioFx();
                        }
                        // prepare runs synchronously; starting and the pending seek are left to
                        // the prepared listener from createPlayer.
                        mediaPlayer.setDataSource(currentTrack.path);
                        mediaPlayer.prepare();
                    } else
                        releasePlayer();

                    // A stored video position is sent as "changeToVideo" so the Player resumes the
                    // video there; otherwise the plain position update goes out.
                    if (sendUpdates) {
                        if (videoPosition != -1) {
                            Intent toPlayer = new Intent();
                            toPlayer.setAction("Player");
                            toPlayer.putExtra("action", "changeToVideo");
                            toPlayer.putExtra("currentPosition", videoPosition);
                            sendBroadcast(toPlayer);
                            videoPosition = -1;
                        } else
                            broadcastPosition(currentTrackIndex);
                    }
                    sendUpdates = true;
                } catch (Exception e) {
                    Log.e("mplayer", e.toString());
                    currentTrackIndex = index;
                    broadcastCurrentPos();
                    showConfirmDialog("Error occurred while playing this File, Want to play next Track?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            playIndex(currentTrackIndex + 1);
                        }
                    });
                    releasePlayer();
                }
            } else {
                // "Yes" deletes the song from the database and the queue, saves and reloads the
                // queue, then plays the same index, which now holds the following item. Example:
                // queue A,B,C with B missing at 1 becomes A,C and plays C.
                currentTrackIndex = index;
                broadcastCurrentPos();
                showConfirmDialog("File doesn't exist, remove from database?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SongDatabase(getApplicationContext()).deleteSong(playlist.get(currentTrackIndex));
                        playlist.remove(currentTrackIndex);
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(currentTrackIndex);
                    }
                });
                releasePlayer();
            }
        }
    }

    /**
     * Passed to AlbumArtDownloader; read from preferences in onCreate and changed by their
     * commands.
     */
    private boolean deepSearch, imageDownload;

    /**
     * Shows the paused look first. A service has no activity window, so the dialog uses the system
     * alert window type; "No" only dismisses it.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener) {
        pausePlayback();
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setMessage(message);
        builder.setPositiveButton("Yes", yesListener);
        builder.setNegativeButton("No", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * Equalizer and bass boost bound to the player's session; null when no audio track is loaded
     * or creation failed.
     */
    private AudioEffects2 audioFx = null;

    private void attachAudioFx() {
        try {
            if (audioFx == null) {
                // Created only once per player; a reused player keeps its session, so the existing
                // effects stay attached.
                audioFx = new AudioEffects2(mediaPlayer.getAudioSessionId(), getApplicationContext());
                mediaPlayer.attachAuxEffect(audioFx.getBassBoostId());
            }
        } catch (Exception ex) {
            // On any failure effects stay null, which the "getAudioFx" command reports with a
            // toast.
            releaseAudioFx();
            audioFx = null;
            Log.e("audioFx", ex.toString());
        }
    }

    private void releaseAudioFx() {
        // Nulled afterwards so the next attach creates a fresh instance for the current session.
        if (audioFx != null)
            audioFx.saveAndRelease();
        audioFx = null;
    }


    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.e("AudioFocus", "" + focusChange);
            // Both transient and permanent focus loss pause; regaining focus is ignored, so
            // playback does not resume by itself.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pauseIfPlaying();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pauseIfPlaying();
                    break;
                default:
                    break;
            }
        }
    };

    private void requestAudioFocus() {
        // The result is only logged; playback goes ahead whether focus was granted or not.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Log.e("audiofocus :", "result:" + result + "," + AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Each new player requests focus once and installs completion, prepared and error listeners;
     * releasePlayer abandons that focus.
     */
    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
        requestAudioFocus();
        MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Books the finished segment before choosing what comes next.
                if (trackStartTime != 0) {
                    segmentStartTime = System.currentTimeMillis();
                    playedMillis += (segmentStartTime - trackStartTime);
                    SongDatabase db = new SongDatabase(getApplicationContext());
                    db.incrementTotalPlayed(currentTrack.id, playedMillis);
                    playedMillis = 0;
                    segmentStartTime = 0;
                    trackStartTime = 0;
                }
                // Repeat mode 1 replays the same index. Otherwise it advances; on the last index
                // it first shows the paused state, then playIndex wraps under repeat mode 2 or
                // toasts "Last Track".
                if (repeatMode == 1)
                    playIndex(currentTrackIndex);
                else {
                    if (currentTrackIndex == playlist.size() - 1)
                        pausePlayback();
                    playIndex(currentTrackIndex + 1);
                }
            }
        };
        mediaPlayer.setOnCompletionListener(completionListener);
        MediaPlayer.OnPreparedListener listener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Applies the one-shot offset from "changeToAudio", then marks the UI as playing
                // and starts.
                if (seekPosition != 0) {
                    mp.seekTo(seekPosition);
                    seekPosition = 0;
                }
                resumePlayback();
                mp.start();
            }
        };
        mediaPlayer.setOnPreparedListener(listener);
        MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener.
                return true;
            }
        };
        mediaPlayer.setOnErrorListener(errorListener);
    }

    private SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Any reading below the maximum range counts as something near; the recognizing
                // flag stops repeated readings from opening more sessions.
                if (event.values[0] != event.sensor.getMaximumRange()) {
                    startVoiceRecognition();
                }
            }
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /**
     * Persisted on every track change so a new start resumes at the same index.
     */
    private void saveLastTrack() {
        SharedPreferences s = getSharedPreferences("Auth", MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = s.edit();
        e.putInt("LastTrack", currentTrackIndex);
        e.commit();
    }

    @Override
    public void onCreate() {
        // Registers media buttons, the headset receiver, the command receiver and the speech
        // recognizer; from Android 13 the command receiver is registered as not exported.
        registerMediaButton();
        enableListener("headSetPlug");
        commandReceiver = new CommandReceiver();
        IntentFilter intentFilter = new IntentFilter(
                AudioService.class.getSimpleName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(commandReceiver, intentFilter);
        enableListener("speechRecognition");
        SharedPreferences sharedPreferences = getSharedPreferences(MediaUtils.prefName, MODE_MULTI_PROCESS);
        // Both settings default to true when not yet stored.
        imageDownload = sharedPreferences.getBoolean("image_download", true);
        deepSearch = sharedPreferences.getBoolean("deep_search", true);
        super.onCreate();
    }

    private void tearDown() {
        // pausePlayback reads the current item for the notification, so it runs only with a
        // non-empty queue.
        if (playlist.size() > 0)
            pausePlayback();
        releasePlayer();
        // stopKeywordListener also writes the keyword setting as false, so keyword listening does
        // not carry over to the next start.
        if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag))
            stopKeywordListener();
        stopKeywordListener();
        disableListener("headSetPlug");
        disableListener("speechRecognition");
        disableListener("proximity");
        unregisterMediaButton();
        // The command receiver goes last, after every other registration has been removed.
        unregisterReceiver(commandReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start reloads the queue from storage unless the command is "noLoadPlaylist",
        // substitutes an empty list for a null one, and re-reads the saved index and modes.
        String command = null;
        if (intent.getExtras() != null)
            command = intent.getExtras().getString("action");
        if (command == null)
            loadQueue();
        else if (!command.equals("noLoadPlaylist"))
            loadQueue();
        if (playlist == null)
            playlist = new ArrayList<>();
        loadPreferences();
        if (command != null) {
            if (command.equals("changeSong")) {
                playIndex(intent.getExtras().getInt("currentPos"));
            } else if (command.equals("pausePlay")) {
                togglePlayPause();
            } else if (command.equals("next")) {
                // Next and previous are re-sent as broadcasts and handled by CommandReceiver.
                Intent ii = new Intent();
                ii.setAction("AudioService");
                ii.putExtra("action", "next");
                sendBroadcast(ii);
            } else if (command.equals("previous")) {
                Intent ii = new Intent();
                ii.setAction("AudioService");
                ii.putExtra("action", "previous");
                sendBroadcast(ii);
            } else if (command.equals("startListening")) {
                startVoiceRecognition();
            } else if (command.equals("cleanUpDatabase")) {
                cleanUpDatabase(getApplicationContext(), null);
            }
        }
        // Not recreated by the system after being killed; a later start intent loads the state
        // again.
        return START_NOT_STICKY;
    }

    private void loadQueue() {
        playlist = MediaUtils.loadQueue(getApplicationContext());
    }

    private void saveQueue() {
        MediaUtils.saveQueue(getApplicationContext(), playlist);
    }

    /**
     * Fingerprint of the music rows: the sums of album ids, artist ids and row ids, added
     * together. Example: rows (album 3, artist 5, id 10) and (4, 5, 11) give 7 + 10 + 21 = 38;
     * adding or removing a row changes it.
     */
    private long audioDbChecksum() {
        String[] projection = new String[]{"sum(" + MediaStore.Audio.Media.ALBUM_ID
                + ")," + "sum(" + MediaStore.Audio.Media.ARTIST_ID + "),sum(" +
                MediaStore.Audio.Media._ID + ")"};
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor cur = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        cur.moveToFirst();
        long album = cur.getLong(0);
        long artist = cur.getLong(1);
        long id = cur.getLong(2);
        cur.close();
        return album + artist + id;
    }

    /**
     * Same idea for video, using only the sum of row ids over all videos.
     */
    private long videoDbChecksum() {
        String[] projection = new String[]{"sum(" + MediaStore.Video.Media._ID + ")"};
        Cursor cur = getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        cur.moveToFirst();
        long id = cur.getLong(0);
        cur.close();
        return id;

    }

    /**
     * Compares stored fingerprints with current ones in the background, stores any that changed,
     * then starts MediaScanner on the main thread for the changed kinds. A non-null someValue
     * marks both as changed and forces the scan.
     */
    private void cleanUpDatabase(final Context context, final String someValue) {
        final AsyncTask<Void, Void, Void> cleanUpTask = new AsyncTask<Void, Void, Void>() {
            boolean audioChanged = false;
            boolean videoChanged = false;
            boolean forceScan = false;

            @Override
            protected void onPreExecute() {
                if (someValue != null)
                    MediaUtils.showToastOnMainThread(getApplicationContext(), "Scan Started");
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("Auth", MODE_MULTI_PROCESS);
                long lastAudio = sharedPreferences.getLong("lastCheckedAudio", 0);
                long lastVideo = sharedPreferences.getLong("lastCheckedVideo", 0);
                if (someValue != null) {
                    audioChanged = true;
                    videoChanged = true;
                    forceScan = true;
                }
                MediaUtils.logError("lastVideo: " + lastVideo);
                MediaUtils.logError("currentVideo: " + videoDbChecksum());
                if (lastAudio != audioDbChecksum()) {
                    audioChanged = true;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("lastCheckedAudio", audioDbChecksum());
                    editor.commit();
                }
                if (lastVideo != videoDbChecksum()) {
                    videoChanged = true;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("lastCheckedVideo", videoDbChecksum());
                    editor.commit();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (videoChanged || audioChanged)
                    new MediaScanner(getApplicationContext(), audioChanged, videoChanged, forceScan).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                super.onPostExecute(aVoid);
            }
        };
        cleanUpTask.execute();
    }


    /**
     * Handles the platform recognizer. onResults takes the first hypothesis and matches its first
     * word by substring, so a word such as "replay" also counts as play; later words refine the
     * command.
     */
    class SpeechListener implements android.speech.RecognitionListener {

        /**
         * Marks that one half of a search has finished; see searchAndPlay.
         */
        boolean resultsHandled = false;
        /**
         * Parallel lists: the score and the queryList index of every song that matched at least
         * one word.
         */
        ArrayList<Integer> matchScores = new ArrayList<>();
        ArrayList<Integer> matchIndices = new ArrayList<>();

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Switches the listening dialog's text once the recognizer is ready for speech.
            Intent intent = new Intent();
            intent.setAction("Listening");
            intent.putExtra("action", "changeText");
            intent.putExtra("changeText", "Listening");
            sendBroadcast(intent);
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // Cleared here so a new session can start before results arrive.
            recognizing = false;
        }

        @Override
        public void onError(int error) {
            // Restores what startVoiceRecognition disabled and toasts a message for the error
            // code; unlike onResults, playback is not resumed.
            enableListener(listeningMode);
            sendStopListeningBroadcast();

            if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag))
                restartKeywordListening();

            if (error == android.speech.SpeechRecognizer.ERROR_AUDIO)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Recording Error");
            else if (error == android.speech.SpeechRecognizer.ERROR_CLIENT)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Client Error");
            else if (error == android.speech.SpeechRecognizer.ERROR_NETWORK)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Network Error");
            else if (error == android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Error : Insufficient Permission");
            else if (error == android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Network Timeout Error");
            else if (error == android.speech.SpeechRecognizer.ERROR_NO_MATCH)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Command Not Found");
            else if (error == android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Error : Recognizer Busy");
            else if (error == android.speech.SpeechRecognizer.ERROR_SERVER)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Server Error");
            else if (error == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Say something!!");
            else
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Don't know what the error is Brah");
            recognizing = false;
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> data = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
            String text = data.get(0);
            sendStopListeningBroadcast();
            String action = "Couldn't Understand the Command";
            ArrayList<String> words = MediaUtils.splitWords(text);
            // "play next" and "play previous" pass neighbours to playIndex, which wraps or toasts
            // at the ends; plain "play" resumes or starts the current item.
            if (words.get(0).toLowerCase().contains("play")) {
                if (words.size() > 1) {
                    if (words.get(1).toLowerCase().contains("next")) {
                        playIndex(currentTrackIndex + 1);
                        action = "Playing next track";
                    } else if (words.get(1).toLowerCase().contains("previous")) {
                        playIndex(currentTrackIndex - 1);
                        action = "Playing previous tracks";
                    }
                } else {
                    if (mediaPlayer != null) {
                        if (audioMode || currentTrack.av == 0) {
                            if (!mediaPlayer.isPlaying()) {
                                // Clears a user pause, since speaking "play" is an explicit
                                // request.
                                playbackAllowed = true;
                                playTrack();
                            }
                        }
                    } else {
                        if (playlist.size() != 0)
                            playIndex(currentTrackIndex);
                        else
                            MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
                    }
                    action = "Play";
                }
            } else if (words.get(0).toLowerCase().contains("pause")) {
                // Nothing else is needed: startVoiceRecognition already paused, and the closing
                // resume skips "Pause".
                action = "Pause";
            } else if (words.get(0).toLowerCase().contains("stop")) {
                // Sent as a broadcast so CommandReceiver stops the service; the closing steps skip
                // re-enabling listeners for "Stop".
                Intent intent1 = new Intent();
                intent1.setAction("AudioService");
                intent1.putExtra("action", "stop");
                sendBroadcast(intent1);
                action = "Stop";
            } else if (words.get(0).toLowerCase().contains("search")) {
                // Words after "by" become artist words and are cut from the title words. Example:
                // "search hello by adele" gives title words [hello] and artist words [adele].
                final ArrayList<String> artist = new ArrayList<>();
                SongDatabase db = new SongDatabase(getApplicationContext());
                final ArrayList<SingleDataHolder> queryList = db.querySongs("select * from Audio;");
                words.remove(0);
                for (int i = 0; i < words.size(); i++) {
                    if (words.get(i).toUpperCase().equals("BY")) {
                        for (int j = i + 1; j < words.size(); j++) {
                            artist.add(words.get(j));
                        }
                        // Trims from the end down to the "by" position, removing "by" itself too.
                        // In the example, [hello, by, adele] loses "adele", then "by", and stops
                        // at index 1.
                        for (int j = words.size(); j > 0; j--) {
                            if (j != i)
                                words.remove(words.size() - 1);
                            else
                                break;
                        }
                    }
                }
                resultsHandled = false;
                matchScores.clear();
                matchIndices.clear();
                // Scores songs in the first half of the library: one point per title word found in
                // the name and one per artist word found in the artist, ignoring case.
                Thread t1 = new Thread() {
                    public void run() {
                        int current = queryList.size();
                        current = current / 2;
                        for (int q = 0; q < current; q++) {
                            String name = queryList.get(q).name;
                            int currentMatchPower = 0;
                            for (int i = 0; i < words.size(); i++) {
                                if (name.toUpperCase().contains(words.get(i).toUpperCase()))
                                    currentMatchPower += 1;
                            }
                            for (int i = 0; i < artist.size(); i++) {
                                if (queryList.get(q).artist != null) {
                                    if (queryList.get(q).artist.toUpperCase().contains(artist.get(i).toUpperCase()))
                                        currentMatchPower += 1;
                                }
                            }
                            if (currentMatchPower != 0) {
                                matchScores.add(currentMatchPower);
                                matchIndices.add(q);
                            }
                        }
                        searchAndPlay();
                    }
                };
                // run() is called directly, so both halves execute one after the other on this
                // thread. When no title words remain, neither scan runs and nothing is played or
                // toasted.
                if (words.size() > 0)
                    t1.run();

                // Scores the second half, from size/2 to the end, with the same rules.
                Thread t2 = new Thread() {
                    public void run() {
                        int current = queryList.size();
                        for (int q = current / 2; q < current; q++) {
                            String name = queryList.get(q).name;
                            int currentMatchPower = 0;
                            for (int i = 0; i < words.size(); i++) {
                                if (name.toUpperCase().contains(words.get(i).toUpperCase()))
                                    currentMatchPower += 1;
                            }
                            for (int i = 0; i < artist.size(); i++) {
                                if (queryList.get(q).artist != null) {
                                    if (queryList.get(q).artist.toUpperCase().contains(artist.get(i).toUpperCase()))
                                        currentMatchPower += 1;
                                }
                            }
                            if (currentMatchPower != 0) {
                                matchScores.add(currentMatchPower);
                                matchIndices.add(q);
                            }
                        }
                        searchAndPlay();
                    }
                };
                if (words.size() > 0)
                    t2.run();
                action = "Search";
            } else if (words.get(0).toLowerCase().contains("open")) {
                // Takes the first later word that names a list, replaces the queue with that
                // database query, saves and reloads it, and plays index 0. With no match the toast
                // reads "Opening " with nothing after it.
                String opened = "";
                for (int i = 1, size = words.size(); i < size; i++) {
                    if (words.get(i).toLowerCase().contains("track")) {

                        SongDatabase db = new SongDatabase(getApplicationContext());
                        playlist = db.querySongs("select * from Audio where av=0;");
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(0);
                        opened = "tracks";
                        break;
                    } else if (words.get(i).toLowerCase().contains("video")) {

                        SongDatabase db = new SongDatabase(getApplicationContext());
                        playlist = db.querySongs("select * from Audio where av=1;");
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(0);
                        opened = "videos";
                        break;
                    } else if (words.get(i).toLowerCase().contains("fav")) {

                        SongDatabase db = new SongDatabase(getApplicationContext());
                        playlist = db.querySongs("select * from Audio Where favourite=1;");
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(0);
                        opened = "favourites";
                        break;
                    } else if (words.get(i).toLowerCase().contains("new")) {

                        SongDatabase db = new SongDatabase(getApplicationContext());
                        playlist = db.querySongs("select * from Audio order by created_at desc;");
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(0);
                        opened = "newly added tracks";
                        break;
                    } else if (words.get(i).toLowerCase().contains("most")) {

                        SongDatabase db = new SongDatabase(getApplicationContext());
                        playlist = db.querySongs("select * from Audio where " +
                                "(select avg(total_played)from Audio)<total_played order by total_played desc;");
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(0);
                        opened = "most played tracks";
                        break;
                    } else if (words.get(i).toLowerCase().contains("never")) {

                        SongDatabase db = new SongDatabase(getApplicationContext());
                        playlist = db.querySongs("select * from Audio where total_played=0;");
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(0);
                        opened = "never played tracks";
                        break;
                    } else if (words.get(i).toLowerCase().contains("recent")) {
                        long now = System.currentTimeMillis();
                        // 24 * 60 * 60 * 1_000 = 86_400_000 ms, one day, so "recent" covers the
                        // last 24 hours.
                        now = now - 24 * 60 * 60 * 1_000;
                        String query = "select * from Audio where last_played>" + now + " order by last_played desc;";
                        SongDatabase db = new SongDatabase(getApplicationContext());
                        playlist = db.querySongs(query);
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(0);
                        opened = "recently played tracks";
                        break;
                    } else if (words.get(i).toLowerCase().contains("playlist") && i + 1 < size) {
                        SongDatabase db = new SongDatabase(getApplicationContext());
                        String[] playlists = db.getPlaylistNames();
                        for (int j = 0, length = playlists.length; j < length; j++) {
                            if (playlists[j].toLowerCase().contains(words.get(i + 1).toLowerCase())) {
                                String query = "select * from " + db.getPlaylistTable(playlists[j]) + ";";
                                playlist = db.querySongsFromIds(query);
                                saveQueue();
                                broadcastLoadPlaylist();
                                playIndex(0);
                                opened = "playlist " + words.get(i + 1).toLowerCase();
                                break;
                            }
                        }
                        break;
                    }
                }
                action = "Opening " + opened;
            } else if (words.get(0).toLowerCase().contains("enable")) {
                // Only acts when audio mode is off; the Player is told only when the app is in
                // front.
                if (words.size() > 1) {
                    if (words.get(1).toLowerCase().contains("audio")) {
                        if (!audioMode) {
                            audioMode = true;
                            saveAudioMode();
                            action = "Enabled audiomode";
                            if (MediaUtils.isAppOnTop(getApplicationContext()))
                                broadcastAudioMode();
                        }
                    }
                }
            } else if (words.get(0).toLowerCase().contains("disable")) {
                if (words.size() > 1) {
                    if (words.get(1).toLowerCase().contains("audio")) {
                        if (audioMode) {
                            audioMode = false;
                            saveAudioMode();
                            action = "Disabled audiomode";
                            if (MediaUtils.isAppOnTop(getApplicationContext()))
                                broadcastAudioMode();
                            else {
                                if (playlist.get(currentTrackIndex).av == 1) {
                                    audioMode = false;
                                    saveAudioMode();
                                    action = "application should be open when enabling audioMode of a video File.";
                                }
                            }
                        }
                    } else if (words.get(1).toLowerCase().contains("repeat")) {
                        // Repeat mode 0 plays through without wrapping.
                        repeatMode = 0;
                        saveRepeatMode();
                        action = "Disabled repeat";
                    }
                }
            } else if (words.get(0).toLowerCase().contains("repeat")) {
                // 1 repeats the current track and 2 the list; the mode is saved even when the
                // second word was not understood.
                if (words.size() > 1) {
                    if (words.get(1).toLowerCase().contains("current")) {
                        repeatMode = 1;
                        action = "Repeat current track";
                    } else if (words.get(1).toLowerCase().contains("list")) {
                        repeatMode = 2;
                        action = "Repeat list";
                    } else
                        action = "Couldn't Understand the Command";
                    saveRepeatMode();
                }
            } else if (words.get(0).toLowerCase().contains("shuffle")) {
                // Keeps the playing song selected by finding its id in the shuffled list; playback
                // itself is not restarted.
                if (playlist.size() > 0) {
                    int id = playlist.get(currentTrackIndex).id;
                    playlist = MediaUtils.shuffleList(playlist);
                    for (int i = 0, size = playlist.size(); i < size; i++) {
                        if (id == playlist.get(i).id) {
                            currentTrackIndex = i;
                            break;
                        }
                    }
                    saveQueue();
                    broadcastCurrentPos();
                    broadcastLoadPlaylist();
                    broadcastPosition(currentTrackIndex);
                    action = "Shuffled queue";
                } else
                    action = "Queue is Empty";
            }
            // Search announces its own result, so its toast is skipped here.
            if (!action.equals("Search"))
                MediaUtils.showToastOnMainThread(getApplicationContext(), action);
            // After "Stop" the service is shutting down, so listeners are not brought back.
            if (!action.equals("Stop")) {
                enableListener(listeningMode);
                if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag))
                    restartKeywordListening();
            }
            // Resumes what startVoiceRecognition paused, except after "Pause" (stays paused) and
            // "Play" (already handled).
            if (!action.equals("Pause") && !action.equals("Play"))
                resumeIfPaused();

            recognizing = false;
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // Partial results also end the session flag.
            recognizing = false;
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        /**
         * Linear scan of the queue for a song id.
         */
        private boolean hasTrackWithId(int id) {
            int count = playlist.size();
            for (int i = 0; i < count; i++) {
                if (playlist.get(i).id == id)
                    return true;
            }
            return false;
        }

        /**
         * Returns the last queue index holding the id, or 0 when none does.
         */
        private int indexOfTrackId(int id) {
            int index = 0;
            int count = playlist.size();
            for (int i = 0; i < count; i++) {
                if (playlist.get(i).id == id)
                    index = i;
            }
            return index;
        }

        // Runs after both search halves; only the second call picks and plays the best match.
        private void searchAndPlay() {
            if (resultsHandled) {
                // Uses >=, so on equal scores the later entry wins; second-half matches come after
                // first-half ones. Example: score 2 at index 3 and score 2 at index 40 picks 40.
                int highestRelevancy = 0;
                int bestResultIndex = 0;
                int current = matchScores.size();
                for (int i = 0; i < current; i++) {
                    if (matchScores.get(i) >= highestRelevancy) {
                        bestResultIndex = matchIndices.get(i);
                        highestRelevancy = matchScores.get(i);
                    }
                }
                if (highestRelevancy != 0) {
                    SongDatabase db = new SongDatabase(getApplicationContext());
                    // Re-runs the scan's query so bestResultIndex points into a list in the same
                    // order.
                    ArrayList<SingleDataHolder> queryList = db.querySongs("select * from Audio;");
                    // A song outside the queue replaces the queue with the whole library; one
                    // already queued is played in place.
                    if (!hasTrackWithId(queryList.get(bestResultIndex).id)) {
                        playlist = queryList;
                        saveQueue();
                        broadcastLoadPlaylist();
                        playIndex(bestResultIndex);
                        if (playlist.size() > 0)
                            MediaUtils.showToastOnMainThread(getApplicationContext(),
                                    "Playing " + playlist.get(bestResultIndex).name);
                    } else {
                        int newIndex = indexOfTrackId(queryList.get(bestResultIndex).id);
                        playIndex(newIndex);
                        if (playlist.size() > 0)
                            MediaUtils.showToastOnMainThread(getApplicationContext(),
                                    "Playing " + playlist.get(newIndex).name);
                    }
                } else
                    Toast.makeText(getApplicationContext(), "no Result Found", Toast.LENGTH_SHORT).show();
            }
            // Set after the first call, so the second call performs the selection.
            resultsHandled = true;
        }

    }

    /**
     * Stopping first lets the "wakeup" search start over from a clean state.
     */
    private void restartKeywordListening() {
        if (keywordRecognizer != null) {
            keywordRecognizer.stop();
            keywordRecognizer.startListening("wakeup");
        }
    }

    /**
     * Stops keyword detection without restarting it; restartKeywordListening brings it back.
     */
    private void cancelKeywordListening() {
        if (keywordRecognizer != null)
            keywordRecognizer.cancel();
    }

    /**
     * Shuts the recognizer down, clears the persisted setting, then syncs assets in the background
     * and prunes old numbered logs.
     */
    private void stopKeywordListener() {
        if (keywordRecognizer != null) {
            keywordRecognizer.cancel();
            keywordRecognizer.shutdown();
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Stopping Listener");
        }
        keywordRecognizer = null;
        MediaUtils.setSensorSetting(getApplicationContext(), MediaUtils.keywordTag, false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Assets assets = new Assets(getApplicationContext());
                    File assetDir = assets.syncAssets();
                    deleteStaleAssets(assetDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Cuts at the last dot only. Example: "12.raw" becomes "12" and "a.b.c" becomes "a.b"; a name
     * without a dot is returned unchanged.
     */
    private String stripExtension(String name) {
        for (int i = name.length() - 1; i >= 0; i--) {
            if (name.charAt(i) == '.') {
                name = name.substring(0, i);
                break;
            }
        }
        return name;
    }

    /**
     * True when every character is an ASCII digit. Example: "0042" is true, "12a" is false.
     */
    private boolean isNumeric(String keyphrase) {
        int t = keyphrase.length();
        boolean res = true;
        for (int i = 0; i < t; i++) {
            if (keyphrase.charAt(i) == '0' || keyphrase.charAt(i) == '1' ||
                    keyphrase.charAt(i) == '2' || keyphrase.charAt(i) == '3'
                    || keyphrase.charAt(i) == '4' || keyphrase.charAt(i) == '5'
                    || keyphrase.charAt(i) == '6' || keyphrase.charAt(i) == '7'
                    || keyphrase.charAt(i) == '8' || keyphrase.charAt(i) == '9') {
                res = true;
            } else {
                res = false;
                break;
            }
        }
        return res;
    }

    // Removes numbered raw recognizer logs beyond the first few.
    private void deleteStaleAssets(File assetDir) {
        // Example: "3.raw" is kept, "17.raw" is deleted, and "cmudict-en-us.dict" is kept because
        // its name is not numeric.
        for (File file : assetDir.listFiles()) {
            if (!file.isDirectory() && isNumeric(stripExtension(file.getName())) &&
                    Integer.parseInt(stripExtension(file.getName())) > 5)
                file.delete();
        }
    }

    /**
     * Persists the setting, flags initializing and starts the Activity's progress display; the
     * background task builds the recognizer from synced assets and adds the "wakeup" keyphrase
     * search, and onPostExecute on the main thread starts listening or reports failure, then ends
     * the progress display.
     */
    private void startKeywordListener() {
        MediaUtils.setSensorSetting(getApplicationContext(), MediaUtils.keywordTag, true);
        initializing = true;
        Intent intent = new Intent();
        intent.setAction("Activity");
        intent.putExtra("action", "startProgress");
        sendBroadcast(intent);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    Assets assets = new Assets(getApplicationContext());
                    File assetDir = assets.syncAssets();
                    // Assigned from the background thread; the initializing flag keeps the
                    // "sensorKeyword" command away from it until setup finishes.
                    keywordRecognizer = SpeechRecognizerSetup.defaultSetup()
                            .setAcousticModel(new File(assetDir, "cmusphinx-en-us-ptm-5.2"))
                            .setDictionary(new File(assetDir, "cmudict-en-us.dict"))
                            .setRawLogDir(assetDir)
                            .setKeywordThreshold(1e-30f)
                            .setBoolean("-allphone_ci", true)
                            .getRecognizer();
                    deleteStaleAssets(assetDir);
                    keywordRecognizer.addListener(keyphraseListener);
                    keywordRecognizer.addKeyphraseSearch("wakeup", "start listening");
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                // Only an IOException reaches this branch; the recognizer is dropped so the next
                // "sensorKeyword" command starts setup again.
                if (e != null) {
                    MediaUtils.showToastOnMainThread(getApplicationContext(), "Initialization Failed");
                    keywordRecognizer = null;
                } else {
                    // Starts the "wakeup" search for the first time.
                    restartKeywordListening();
                    MediaUtils.showToastOnMainThread(getApplicationContext(), "Listener is Ready");
                }
                initializing = false;
                Intent intent = new Intent();
                intent.setAction("Activity");
                intent.putExtra("action", "stopProgress");
                intent.putExtra("showTut", true);
                sendBroadcast(intent);
            }
        }.execute();

    }
}
