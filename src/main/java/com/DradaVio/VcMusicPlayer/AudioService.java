/*
 * Runs the app's playback as a started Android service: it holds one MediaPlayer over a queue of
 * tracks and takes commands both as start intents and as broadcasts with action "AudioService",
 * which CommandReceiver dispatches on their "action" extra. playTrack is the hub: it credits
 * listening time in SongDatabase, prepares the file, refreshes the foreground notification and
 * lock-screen metadata, and broadcasts the new position to the player screen, the home-screen
 * widget and the floating widget. Fields such as trackIndex, playlist, audioMode and repeatMode
 * are shared by the commands, the player callbacks and the voice listeners. Voice control has two
 * stages: a pocketsphinx keyword search or the proximity sensor starts the system speech
 * recognizer, and VoiceCommandListener turns its results into queue and playback commands.
 */
package com.DradaVio.VcMusicPlayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.DradaVio.VcMusicPlayer.BroadcastReceivers.LockScreenReceiver;
import com.DradaVio.VcMusicPlayer.BroadcastReceivers.HeadSetPluggedReceiver;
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
import unnamed.MediaScanTask;
import unnamed.MediaUtils;
import unnamed.AlbumArtDownloadTask;
import unnamed.MediaButtonHelper;
import unnamed.SongDatabase;
import unnamed.RemoteControlClientWrapper;
import unnamed.RemoteControlHelper;
import android.support.v4.app.NotificationCompat;

/**
 * Playback state is kept in fields and not only in the MediaPlayer, because playTrack releases the
 * player for a track whose av is not 0 when audio mode is off, and commands must still know the
 * queue position.
 */
public class AudioService extends Service {

	/**
	 * Null until playTrack creates it and again after releasePlayer, so callers test it before
	 * use.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Position of the playing track in playlist; persisted as "LastTrack" by saveLastTrack, and
	 * reset to 0 by loadPreferences when it no longer fits the queue.
	 */
	private int trackIndex;
	/**
	 * The queue. It is reloaded from MediaUtils on most start commands and replaced whole by
	 * "sendPlaylist" and the voice "open" commands; playTrack removes entries whose file is gone.
	 */
	private ArrayList<SingleDataHolder> playlist;
	/**
	 * When true, tracks are played through this service even when their av is not 0; pause and
	 * resume only act in audio mode or on tracks whose av is 0.
	 */
	private boolean audioMode;
	/**
	 * Created lazily by updateRemoteControlMetadata and reused for each later metadata update.
	 */
	private RemoteControlClientWrapper remoteControl;
	// 0: no repeat, 1: repeat current track, 2: repeat list
	private int repeatMode;
	private CommandReceiver commandReceiver;
	/**
	 * Offset in ms that the prepared listener applies once and then resets to 0; "changeToAudio"
	 * sets it so that playback continues where the other view stopped.
	 */
	private int seekPosition;
	/**
	 * Player position captured by "changeToVideo". -1 means nothing is pending; otherwise
	 * playTrack sends it in a "changeToVideo" broadcast instead of "setInfo" and then clears it.
	 */
	private int videoSeekPosition;
	/**
	 * Pocketsphinx recognizer for the keyword search; null unless the keyword listener has been
	 * built by initWakeupListener.
	 */
	private SpeechRecognizer recognizer;
	/**
	 * True while initWakeupListener builds the recognizer in the background, so "sensorKeyword"
	 * neither starts a second build nor shuts one down halfway.
	 */
	private boolean initializing;
	private HeadSetPluggedReceiver headsetReceiver = null;
	/**
	 * System recognizer used for the spoken commands; enableMode("speechRecognition") creates it
	 * and the matching disableMode destroys it and sets it to null.
	 */
	private android.speech.SpeechRecognizer systemRecognizer = null;
	/**
	 * Non-null exactly while proximity mode is on; "sensorProximity" uses it as the on/off state.
	 */
	private SensorManager sensorManager = null;
	private AudioManager audioManager;
	/**
	 * Queue position requested by "playNext". The next playTrack call plays it in place of its
	 * argument and sets it back to -1.
	 */
	private int pendingPosition = -1;
	private PhoneCall phoneCallReceiver;
	/**
	 * Cleared when the user pauses through togglePlayPause, so startPlayer, and with it
	 * resumeIfAllowed after a voice command, will not restart playback; an explicit play sets it
	 * again.
	 */
	private boolean resumeAllowed = true;
	/**
	 * Track whose listening time is being counted. playTrack replaces it only after the previous
	 * track's time has been written.
	 */
	private SingleDataHolder currentTrack;
	/**
	 * Wall-clock ms at which the current stretch of playback began, or 0 while paused or idle; a
	 * non-zero value means time is still owed to currentTrack.
	 */
	private long trackStartTime;
	private AudioEffects2 audioEffects = null;
	/**
	 * deepSearch and imageDownload are passed to AlbumArtDownloadTask; onCreate loads them from
	 * the app preferences, and the "deepSearch" and "imageDownload" commands change them.
	 */
	private boolean deepSearch;
	private boolean imageDownload;
	/**
	 * "dontSend" clears this to suppress the one setInfo or changeToVideo broadcast of the next
	 * successful playTrack, which then sets it back to true.
	 */
	private boolean sendTrackUpdate;
	/**
	 * False once fakePreviousTrack has stepped back in the current burst, so later taps skip the
	 * five-second restart check; the scheduled track change sets it back to true.
	 */
	private boolean advanceAllowed;
	/**
	 * Position shown while the user skips with "fakeNext" or "fakePrevious" before the real change
	 * happens; -1 when no such preview is in progress.
	 */
	private int fakeIndex;
	/**
	 * Sensor mode to suspend during recognition and restore afterwards. It is "proximity" once
	 * that mode is enabled; otherwise it holds a value that matches no branch in enableMode or
	 * disableMode, so those calls do nothing.
	 */
	private String lastSensorMode = "something";
	/**
	 * playedTime adds up ms of listening for currentTrack across pauses until incrementTotalPlayed
	 * writes it; checkpointTime only holds the timestamp taken at that moment.
	 */
	private long playedTime, checkpointTime;
	/**
	 * Stops startVoiceRecognition from starting a second time while the system recognizer is
	 * listening; the listener callbacks and "stopListening" clear it.
	 */
	private boolean recognitionBusy = false;
	/**
	 * Media-button receiver component, created once by registerRemoteControl; it is also the
	 * target of the remote control client's PendingIntent.
	 */
	private ComponentName lockScreenComponent;
	// files that failed to play one after another in the current playTrack call chain
	private int failedTracks;
	/**
	 * Timer and task for the delayed track change after fake skipping; cancelScheduleTimer cancels
	 * and nulls both together.
	 */
	private Timer scheduleTimer;
	private TimerTask scheduleTask;

	/**
	 * Defaults used until loadPreferences reads the persisted values. audioMode keeps its field
	 * default false, which loadPreferences passes as the fallback.
	 */
	public AudioService() {
		repeatMode = 0;
		fakeIndex = -1;
		seekPosition = 0;
		videoSeekPosition = -1;
		sendTrackUpdate = true;
		advanceAllowed = true;
	}

	/**
	 * Reads the "Auth" preferences. playlist must already be non-null, which onStartCommand
	 * ensures before calling this. Example: LastTrack 7 with a 5-track queue gives index 0; for an
	 * empty queue size()-1 is -1, so any stored index resets to 0.
	 */
	private void loadPreferences() {
		SharedPreferences pre = getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
		trackIndex = pre.getInt("LastTrack", 0);
		audioMode = pre.getBoolean("AudioMode", audioMode);
		repeatMode = pre.getInt("Repeat", repeatMode);
		if (trackIndex > (playlist.size() - 1)) {
			trackIndex = 0;
		}
	}

	/**
	 * commit blocks until the value is written, unlike apply, so other processes opening the file
	 * with MODE_MULTI_PROCESS can read it straight away.
	 */
	private void saveAudioMode() {
		SharedPreferences pre = getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
		Editor editPre = pre.edit();
		editPre.putBoolean("AudioMode", audioMode);
		editPre.commit();
	}

	private void saveRepeatMode() {
		SharedPreferences pre = getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
		Editor editPre = pre.edit();
		editPre.putInt("Repeat", repeatMode);
		editPre.commit();
	}

	/**
	 * Pauses only when this player is the one playing the track, which means audio mode is on or
	 * the track's av is 0. Otherwise it does nothing.
	 */
	private void pauseIfAllowed() {
		if ((mediaPlayer != null) && ((audioMode) || (currentTrack.av == 0))) {
			if (mediaPlayer.isPlaying()) {
				pauseAndRecordPlayTime();
			}
		}
	}

	/**
	 * Mirror of pauseIfAllowed. startPlayer still does nothing after an explicit user pause,
	 * because resumeAllowed is then false.
	 */
	private void resumeIfAllowed() {
		if ((mediaPlayer != null) && ((audioMode) || (currentTrack.av == 0))) {
			if (!mediaPlayer.isPlaying()) {
				startPlayer();
			}
		}
	}

	/**
	 * Skips fields that are already null, so it can run both before a new timer is armed and from
	 * inside the task itself.
	 */
	private void cancelScheduleTimer() {
		if (scheduleTask != null) {
			scheduleTask.cancel();
		}
		if (scheduleTimer != null) {
			scheduleTimer.cancel();
			scheduleTimer.purge();
		}
		scheduleTimer = null;
		scheduleTask = null;
	}

	// the track change runs on the main thread, as the commands do; the task runs once
	private void scheduleTrackChange(final int index) {
		// Restarting the timer on each call debounces rapid skips: with taps 300 ms apart, only
		// the last index is played, 900 ms after the final tap. The 500 ms period never fires a
		// second time because the task cancels itself on its first run.
		cancelScheduleTimer();
		scheduleTimer = new Timer();
		scheduleTask = new TimerTask() {
			public void run() {
				cancel();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// An index equal to trackIndex means the preview came back to the playing
						// track, so nothing is restarted; fakeIndex and advanceAllowed are reset
						// in every case.
						if ((index != trackIndex) && (index >= 0)) {
							playTrack(index);
						}
						fakeIndex = -1;
						advanceAllowed = true;
						cancelScheduleTimer();
					}
				});
			}
		};
		scheduleTimer.scheduleAtFixedRate(scheduleTask, 900, 500);
	}

	/**
	 * Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; the "msg" extra is
	 * the text the Listening screen shows.
	 */
	private void showListeningMessage(String msg) {
		Intent startListening = new Intent();
		startListening.setClass(getApplicationContext(), Listening.class);
		startListening.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startListening.putExtra("msg", msg);
		startActivity(startListening);
	}

	/**
	 * Tells the Listening screen to close. It is sent when recognition ends, whether by a result,
	 * an error or the "stopListening" command.
	 */
	private void sendStopListening() {
		Intent stop = new Intent();
		stop.setAction("Listening");
		stop.putExtra("action", "stopListening");
		sendBroadcast(stop);
	}

	/**
	 * The keyword recognizer is cancelled and the sensor mode suspended before the system
	 * recognizer starts, and playback is paused first; VoiceCommandListener and "stopListening"
	 * undo these steps. systemRecognizer must exist, which onCreate ensures through
	 * enableMode("speechRecognition").
	 */
	private void startVoiceRecognition() {
		if (!recognitionBusy) {
			recognitionBusy = true;

			if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag)) {
				cancelRecognition();
			}
			showListeningMessage("Preparing .... Wait.");

			// For lastSensorMode "proximity" this unregisters the sensor, so proximity readings
			// cannot start another recognition while this one runs; for any other value it does
			// nothing.
			disableMode(lastSensorMode);
			pauseIfAllowed();

			Intent i = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			if (!i.hasExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE)) {
				i.putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, getApplication().getPackageName());
			}
			i.putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getApplication().getPackageName());
			i.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// Asks for free-form speech and at most two hypotheses; onResults reads only the first
			// one.
			i.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 2);
			systemRecognizer.startListening(i);
		}
	}

	/**
	 * One AudioManager serves audio focus, media-button registration and the remote control
	 * client.
	 */
	private void initAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		}
	}

	/**
	 * Each mode is registered at most once, because the null checks turn repeated calls into
	 * no-ops. Enabling proximity also listens for phone state changes through PhoneCall, and
	 * records the mode both in lastSensorMode and in the proximity sensor setting.
	 */
	private void enableMode(String modeName) {
		if (modeName.equals("headSetPlug")) {
			if (headsetReceiver == null) {
				headsetReceiver = new HeadSetPluggedReceiver();
				IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
				registerReceiver(headsetReceiver, intentFilter);
			}
		}
		if (modeName.equals("speechRecognition")) {
			if (systemRecognizer == null) {
				systemRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
				VoiceCommandListener listener = new VoiceCommandListener();
				systemRecognizer.setRecognitionListener(listener);
			}
		} else if (modeName.equals("proximity")) {
			if (sensorManager == null) {
				lastSensorMode = modeName;
				MediaUtils.setSensorSetting(getApplication(), MediaUtils.proximityTag, true);

				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_NORMAL);
				phoneCallReceiver = new PhoneCall();
				IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
				registerReceiver(phoneCallReceiver, intentFilter);
			}
		}
	}

	/**
	 * Reverses enableMode and nulls the references, so a later enableMode creates them again. The
	 * proximity branch clears the stored proximity setting even when the mode was already off.
	 */
	private void disableMode(String modeName) {
		if (modeName.equals("headSetPlug")) {
			if (headsetReceiver != null) {
				unregisterReceiver(headsetReceiver);
			}
			headsetReceiver = null;
		} else if (modeName.equals("speechRecognition")) {
			if (systemRecognizer != null) {
				// Stop, cancel and destroy, in that order, end any session in progress before the
				// recognizer's resources are freed.
				systemRecognizer.stopListening();
				systemRecognizer.cancel();
				systemRecognizer.destroy();
				systemRecognizer = null;
			}
		} else if (modeName.equals("proximity")) {
			if (sensorManager != null) {
				sensorManager.unregisterListener(proximityListener);
			}
			MediaUtils.setSensorSetting(getApplication(), MediaUtils.proximityTag, false);

			sensorManager = null;
			if (phoneCallReceiver != null) {
				unregisterReceiver(phoneCallReceiver);
			}
			phoneCallReceiver = null;
		}
	}

	/**
	 * Transient and permanent loss both pause through pauseIfAllowed, which also records play
	 * time; other focus changes, such as transient loss with ducking, cause no action.
	 */
	private final OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			Log.e("AudioFocus", "" + focusChange);
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				pauseIfAllowed();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// playback is not resumed on regaining focus
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				pauseIfAllowed();
			}
		}
	};

	/**
	 * Any reading other than the sensor's maximum range counts as an object near the phone and
	 * starts voice recognition; recognitionBusy keeps repeated readings from starting it twice.
	 */
	private final SensorEventListener proximityListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				if (event.values[0] != event.sensor.getMaximumRange()) {
					startVoiceRecognition();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Tells the player screen the new audioMode value after a voice command has changed it.
	 */
	private void sendToggleAudioMode() {
		Intent toggleAudioMode = new Intent();
		toggleAudioMode.setAction("Player");
		toggleAudioMode.putExtra("action", "toggleAudioMode");
		toggleAudioMode.putExtra("audioMode", audioMode);
		sendBroadcast(toggleAudioMode);
	}

	private void sendSetInfo(int currentPos) {
		Intent setInfo = new Intent();
		setInfo.setAction("Player");
		setInfo.putExtra("action", "setInfo");
		setInfo.putExtra("position", currentPos);
		sendBroadcast(setInfo);
	}

	/**
	 * Replies only while the player is playing; a paused or missing player sends nothing back.
	 */
	private void sendSeekPosition(String receiver) {
		if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
			Intent seekIntent = new Intent();
			seekIntent.setAction(receiver);
			seekIntent.putExtra("action", "getSeek");
			seekIntent.putExtra("getSeek", mediaPlayer.getCurrentPosition());
			sendBroadcast(seekIntent);
		}
	}

	private void sendCurrentPosition() {
		Intent currentPos = new Intent();
		currentPos.setAction("Activity");
		currentPos.putExtra("action", "currentPos");
		currentPos.putExtra("position", trackIndex);
		sendBroadcast(currentPos);
	}

	/**
	 * Puts the notification, both widgets and the player screen into the paused state. It does not
	 * pause the MediaPlayer itself; callers such as pauseAndRecordPlayTime do that.
	 */
	private void pausePlayback() {
		showNotification(trackIndex, false, false);
		sendWidgetUpdateValues();
		sendFloatingPausePlay(false);
		
		Intent pausePlay = new Intent();
		pausePlay.setAction("Player");
		pausePlay.putExtra("action", "pausePlay");
		pausePlay.putExtra("pausePlay", "paused");
		sendBroadcast(pausePlay);
	}

	/**
	 * Counterpart of pausePlayback for the playing state; the notification's play/pause icon
	 * changes through its isPlaying argument.
	 */
	private void resumePlayback() {
		showNotification(trackIndex, false, true);
		sendWidgetPause();
		sendFloatingPausePlay(true);
		
		Intent pausePlay = new Intent();
		pausePlay.setAction("Player");
		pausePlay.putExtra("action", "pausePlay");
		pausePlay.putExtra("pausePlay", "playing");
		sendBroadcast(pausePlay);
	}

	/**
	 * Announces a changed queue to the activity, the home-screen widget and the floating widget;
	 * callers in this class save the queue before calling it.
	 */
	private void sendLoadPlaylist() {
		Intent intent = new Intent();
		intent.setAction("Activity");
		intent.putExtra("action", "loadPlaylist");
		sendBroadcast(intent);
		sendWidgetLoadPlaylist();
		notifyFloatingPlaylistUpdate();
	}
	
	private void notifyFloatingPlaylistUpdate() {
		Intent intent = new Intent();
		intent.setAction("FloatingWidgetService");
		intent.putExtra("action", "updatePlaylist");
		sendBroadcast(intent);
	}

	private void sendFloatingUpdateInfo(int trackIndex) {
		Intent intent = new Intent();
		intent.setAction("FloatingWidgetService");
		intent.putExtra("action", "updateInfo");
		intent.putExtra("position", trackIndex);
		sendBroadcast(intent);
	}
	
	private void sendFloatingPausePlay(boolean value) {
		Intent intent = new Intent();
		intent.setAction("FloatingWidgetService");
		intent.putExtra("action", "pausePlay");
		intent.putExtra("value", value);
		sendBroadcast(intent);
	}
	
	private void sendWidgetUpdateWithValue(int trackIndex) {
		Intent updateWidget = new Intent();
		updateWidget.setAction("VcWidgetProvider");
		updateWidget.putExtra("action", "updateWithValue");
		updateWidget.putExtra("position", trackIndex);
		sendBroadcast(updateWidget);
	}
	
	private void sendChangeViewPager(int trackIndex) {
		Intent changePager = new Intent();
		changePager.setAction("Player");
		changePager.putExtra("action", "changeViewPager");
		changePager.putExtra("position", trackIndex);
		sendBroadcast(changePager);
	}
	
	private void sendWidgetLoadPlaylist() {
		Intent updateWidget = new Intent();
		updateWidget.setAction("VcWidgetProvider");
		updateWidget.putExtra("action", "loadPlaylist");
		sendBroadcast(updateWidget);
	}

	private void sendWidgetPause() {
		Intent updateWidget = new Intent();
		updateWidget.setAction("VcWidgetProvider");
		updateWidget.putExtra("action", "pause");
		sendBroadcast(updateWidget);
	}
	
	private void sendWidgetUpdateValues() {
		Intent updateWidget = new Intent();
		updateWidget.setAction("VcWidgetProvider");
		updateWidget.putExtra("action", "updateWidgetValues");
		sendBroadcast(updateWidget);
	}

	/**
	 * Updates the UI, pauses the player, then adds the elapsed stretch to playedTime; e.g. a start
	 * at 10 000 ms and a pause at 25 000 ms adds 15 000 ms. trackStartTime goes back to 0, so the
	 * next playTrack or completion does not count the paused time.
	 */
	private void pauseAndRecordPlayTime() {
		pausePlayback();
		mediaPlayer.pause();
		checkpointTime = System.currentTimeMillis();
		this.playedTime += (checkpointTime - trackStartTime);
		checkpointTime = 0;
		trackStartTime = 0;
	}

	/**
	 * Does nothing after an explicit user pause; otherwise starts playback and a new timing
	 * stretch from now.
	 */
	private void startPlayer() {
		if (resumeAllowed) {
			resumePlayback();
			mediaPlayer.start();
			trackStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Moves forward one place. It wraps to 0 only under repeat-list, and otherwise vibrates at the
	 * end; e.g. index 4 of 5 tracks with repeatMode 2 plays index 0.
	 */
	private void playNextTrack() {
		if (playlist.size() > 0) {
			if ((trackIndex + 1) < playlist.size()) {
				trackIndex += 1;
				playTrack(trackIndex);
			} else if (repeatMode == 2) {
				trackIndex = 0;
				playTrack(trackIndex);
			} else {
				MediaUtils.vibrateAndToast(getApplicationContext(), "Last Track");
			}
		} else {
			MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
		}
	}

	/**
	 * Within the first 5000 ms it returns false, so the caller steps back instead. Past that point
	 * a playing track is rewound in place and a stopped one is reloaded through playTrack. The
	 * caller must check mediaPlayer for null first.
	 */
	private boolean restartIfPastStart() {
		boolean restarted = false;
		if (mediaPlayer.getCurrentPosition() > 5000) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.seekTo(0);
			} else {
				playTrack(trackIndex);
			}
			restarted = true;
		}
		return restarted;
	}

	/**
	 * Late in a track, previous restarts the track; early in it, previous goes back one place. At
	 * index 0 the restart still applies before the wrap to the last track under repeat-list.
	 */
	private void playPreviousTrack() {
		if (playlist.size() > 0) {
			if ((trackIndex - 1) >= 0) {
				if ((mediaPlayer != null)) {
					if (!restartIfPastStart()) {
						trackIndex -= 1;
						playTrack(trackIndex);
					}
				} else {
					trackIndex -= 1;
					playTrack(trackIndex);
				}
			} else if ((mediaPlayer != null) && restartIfPastStart()) {
				// the current track was restarted
			} else if (repeatMode == 2) {
				trackIndex = playlist.size() - 1;
				playTrack(trackIndex);
			} else {
				MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");
			}
		} else {
			MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
		}
	}

	/**
	 * Previews the next position: the notification, widgets and pager show it at once, while the
	 * real change waits for scheduleTrackChange. On the first tap fakeIndex starts from
	 * trackIndex; e.g. with trackIndex 3, two quick taps show 4 and then 5, and 900 ms after the
	 * last tap playTrack(5) runs.
	 */
	private void fakeNextTrack() {
		if (playlist.size() > 0) {
			if ((fakeIndex == -1)) {
				fakeIndex = trackIndex;
			}
			if ((fakeIndex + 1) < playlist.size()) {
				// Cleared here so that a fake previous in the same burst skips the restart check.
				advanceAllowed = false;
				notifyTrackChanged(fakeIndex + 1);
				fakeIndex += 1;
			} else if (repeatMode == 2) {
				advanceAllowed = false;
				notifyTrackChanged(0);
				fakeIndex = 0;
			} else {
				MediaUtils.vibrateAndToast(getApplicationContext(), "Last Track");
			}
		} else {
			MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
		}
	}

	/**
	 * Works like fakeNextTrack in reverse. Only the first tap of a burst, while advanceAllowed is
	 * true, may restart the current track instead of stepping back, since later taps have already
	 * moved the preview away from it.
	 */
	private void fakePreviousTrack() {
		if (playlist.size() > 0) {
			if ((fakeIndex == -1)) {
				fakeIndex = trackIndex;
			}
			if ((fakeIndex - 1) >= 0) {
				if ((mediaPlayer != null)) {
					boolean set = true;
					if (advanceAllowed) {
						if (restartIfPastStart()) {
							set = false;
							advanceAllowed = true;
						} else {
							advanceAllowed = false;
						}
					}
					if (set) {
						notifyTrackChanged(fakeIndex - 1);
						fakeIndex -= 1;
					}
				} else {
					notifyTrackChanged(fakeIndex - 1);
					fakeIndex -= 1;
				}
			} else if ((mediaPlayer != null) && restartIfPastStart()) {
				// the current track was restarted
			} else if (repeatMode == 2) {
				notifyTrackChanged(playlist.size() - 1);
				fakeIndex = playlist.size() - 1;
			} else {
				MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");
			}
		} else {
			MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
		}
	}

	/**
	 * Releases the player, listeners and receivers, removes the foreground notification through
	 * stopForeground(true), then stops the service.
	 */
	private void shutdownService() {
		releaseAll();
		this.stopForeground(true);
		stopSelf();
	}

	/**
	 * resumeAllowed records the user's choice: a pause here blocks later automatic resumes, and a
	 * play here allows them. With no player yet, it starts the saved track if the queue is not
	 * empty.
	 */
	private void togglePlayPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				resumeAllowed = false;
				pauseAndRecordPlayTime();
			} else {
				resumeAllowed = true;
				startPlayer();
			}
		} else if (playlist.size() != 0) {
			playTrack(trackIndex);
		} else {
			MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
		}
	}

	/**
	 * Shows the index without playing it, with the notification built as playing, then arms the
	 * delayed real change.
	 */
	private void notifyTrackChanged(int trackIndex) {
		showNotification(trackIndex, false, true);
		sendWidgetUpdateWithValue(trackIndex);
		sendFloatingUpdateInfo(trackIndex);
		sendChangeViewPager(trackIndex);
		scheduleTrackChange(trackIndex);
	}

	/**
	 * Builds the compact layout (view) and the expanded one (bigView), posts them as the
	 * foreground notification, and mirrors the track to the lock-screen remote control. showTitle
	 * adds the track name as ticker text; isPlaying chooses the play/pause icon and the remote
	 * control state. playlist.get throws for an index outside the queue.
	 */
	private SingleDataHolder showNotification(int trackIndex, boolean showTitle, boolean isPlaying) {
		@SuppressWarnings("deprecation")
		final RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.activity_transparent_message);
		@SuppressWarnings("deprecation")
		final RemoteViews view = new RemoteViews(getPackageName(), R.layout.md_listitem_singlechoice);

		final Intent intent = new Intent(getApplicationContext(), Scrolltabs.class);
		final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

		SingleDataHolder track = playlist.get(trackIndex);
		NotificationCompat.Builder builder;
		if (showTitle) {
			builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.play1).setTicker(track.name).setOngoing(true).setContentIntent(pendingIntent);
		} else {
			builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.play1).setOngoing(true).setContentIntent(pendingIntent);
		}

		// unscaled cover for the lock screen, null when no cover file exists
		Bitmap trackImage = null;
		// Scaled copy for the notification; when no cover file exists, a bundled image chosen by
		// platform version is used instead.
		Bitmap bm = null;
		String imagePath;
		// Cover files are keyed by albumId_artistId for tracks whose av is 0 and by "v" plus the
		// track id otherwise; a zero-length file counts as missing.
		if (track.av == 0) {
			imagePath = MediaUtils.getBigImagePath(getApplicationContext(), "" + track.albumId + "_" + track.artistId);
		} else {
			imagePath = MediaUtils.getBigImagePath(getApplicationContext(), "v" + track.id);
		}
		File img = new File(imagePath);
		if (img.exists() && (img.length() > 0)) {
			bm = BitmapFactory.decodeFile(imagePath);
			// Decoded a second time so the lock-screen bitmap stays unscaled while bm is replaced
			// by its scaled copy.
			trackImage = BitmapFactory.decodeFile(imagePath);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				bm = BitmapFactory.decodeResource(getResources(), R.raw.sasuke2);
			} else {
				bm = BitmapFactory.decodeResource(getResources(), R.raw.sasuke);
			}
		}
		if (bm != null) {
			// Scaled to a fixed 150 by 150 pixels without filtering, whatever the source size.
			bm = Bitmap.createScaledBitmap(bm, 150, 150, false);
		}
		bigView.setImageViewBitmap(R.id.message_text, bm);
		view.setImageViewBitmap(R.id.contentListView, bm);
		
		// Each button gets its own request code (0, 1, 2, 4, 5). PendingIntents whose intents
		// differ only in extras are otherwise treated as the same one and would all carry the
		// first action.
		Intent next = new Intent();
		next.setAction("AudioService");
		next.putExtra("action", "next");
		final PendingIntent pendingNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, 0);
		bigView.setOnClickPendingIntent(R.id.overlay, pendingNext);
		view.setOnClickPendingIntent(R.id.buttonDefaultNegative, pendingNext);
		
		Intent previous = new Intent();
		previous.setAction("AudioService");
		previous.putExtra("action", "previous");
		final PendingIntent pendingPrevious = PendingIntent.getBroadcast(getApplicationContext(), 1, previous, 0);
		bigView.setOnClickPendingIntent(R.id.sonOfABitch, pendingPrevious);
		view.setOnClickPendingIntent(R.id.buttonDefaultFrame, pendingPrevious);

		Intent pausePlay = new Intent();
		pausePlay.setAction("AudioService");
		pausePlay.putExtra("action", "pausePlay");
		final PendingIntent pendingPausePlay = PendingIntent.getBroadcast(getApplicationContext(), 2, pausePlay, 0);

		// Shows play1 while paused and play26 while playing. On Lollipop and later the icon is
		// tinted black; earlier versions use the resource unchanged.
		if (!isPlaying) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Bitmap colorBitmap = MediaUtils.decodeBitmapResource(getResources(), R.drawable.play1);
				Bitmap b = MediaUtils.tintBitmap(colorBitmap, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK));
				bigView.setImageViewBitmap(R.id.imageContainer, b);
				view.setImageViewBitmap(R.id.buttonDefaultNeutral, b);
			} else {
				bigView.setImageViewResource(R.id.imageContainer, R.drawable.play1);
				view.setImageViewResource(R.id.buttonDefaultNeutral, R.drawable.play1);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Bitmap colorBitmap = MediaUtils.decodeBitmapResource(getResources(), R.drawable.play26);
				Bitmap b = MediaUtils.tintBitmap(colorBitmap, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK));
				bigView.setImageViewBitmap(R.id.imageContainer, b);
				view.setImageViewBitmap(R.id.buttonDefaultNeutral, b);
			} else {
				bigView.setImageViewResource(R.id.imageContainer, R.drawable.play26);
				view.setImageViewResource(R.id.buttonDefaultNeutral, R.drawable.play26);
			}
		}
		bigView.setOnClickPendingIntent(R.id.imageContainer, pendingPausePlay);
		view.setOnClickPendingIntent(R.id.buttonDefaultNeutral, pendingPausePlay);
		
		// On Lollipop and later the next, previous and close icons get the same black tint;
		// earlier versions leave them as the layout sets them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
			Bitmap colorBitmap = MediaUtils.decodeBitmapResource(getResources(),R.drawable.newnext);
			colorBitmap = MediaUtils.tintBitmap(colorBitmap,
					Color.red(Color.BLACK), Color.green(Color.BLACK),
					Color.blue(Color.BLACK));
			Bitmap colorBitmap2 = MediaUtils.decodeBitmapResource(
					getResources(), R.drawable.newprevious);
			colorBitmap2 = MediaUtils.tintBitmap(colorBitmap2,
					Color.red(Color.BLACK), Color.green(Color.BLACK),
					Color.blue(Color.BLACK));
			Bitmap colorBitmap3 = MediaUtils.decodeBitmapResource(
					getResources(), R.drawable.btn_notification_collapse);
			colorBitmap3 = MediaUtils.tintBitmap(colorBitmap3,
					Color.red(Color.BLACK), Color.green(Color.BLACK),
					Color.blue(Color.BLACK));
			bigView.setImageViewBitmap(R.id.overlay, colorBitmap);
			view.setImageViewBitmap(R.id.buttonDefaultNegative, colorBitmap);
			bigView.setImageViewBitmap(R.id.sonOfABitch, colorBitmap2);
			view.setImageViewBitmap(R.id.buttonDefaultFrame, colorBitmap2);
			bigView.setImageViewBitmap(R.id.imageView, colorBitmap3);
			view.setImageViewBitmap(R.id.buttonDefaultPositive, colorBitmap3);
		}

		Intent listen = new Intent();
		listen.setAction("AudioService");
		listen.putExtra("action", "startListening");
		final PendingIntent pendingStartListening = PendingIntent.getBroadcast(getApplicationContext(), 5, listen, 0);
		// Only the expanded layout has the start-listening button.
		bigView.setOnClickPendingIntent(R.id.artist, pendingStartListening);	

		Intent stop = new Intent();
		stop.setAction("AudioService");
		stop.putExtra("action", "stop");
		final PendingIntent pendingStop = PendingIntent.getBroadcast(getApplicationContext(), 4, stop, 0);
		bigView.setOnClickPendingIntent(R.id.imageView, pendingStop);
		view.setOnClickPendingIntent(R.id.buttonDefaultPositive, pendingStop);

		bigView.setTextViewText(R.id.tracks, track.name);
		bigView.setTextViewText(R.id.iconImage, track.artist);
		bigView.setTextViewText(R.id.notification_expanded_base_image, track.album);
		view.setTextViewText(R.id.customViewFrame, track.name);
		view.setTextViewText(R.id.buttonBarDivider, track.artist);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setTextColor(R.id.customViewFrame, Color.BLACK);
			bigView.setTextColor(R.id.tracks, Color.BLACK);
		}

		builder.setContent(view);

		Notification notification = builder.build();
		// The expanded view is set directly on the built Notification through bigContentView.
		notification.bigContentView = bigView;
		// The fixed id 123 makes each call replace the previous notification instead of adding
		// another.
		startForeground(123, notification);
		updateRemoteControlMetadata(track.name, track.album, track.artist, track.Time, trackImage, isPlaying);
		return track;
	}

	/**
	 * Only undoes a registration that registerRemoteControl made.
	 */
	private void unregisterRemoteControl() {
		if ((audioManager != null) && (lockScreenComponent != null)) {
			MediaButtonHelper.unregister(audioManager, lockScreenComponent);
		}
	}

	/**
	 * Registers the media-button receiver once; a non-null lockScreenComponent marks it as already
	 * registered.
	 */
	private void registerRemoteControl() {
		initAudioManager();
		if (lockScreenComponent == null) {
			lockScreenComponent = new ComponentName(getApplicationContext(), LockScreenReceiver.class);
			MediaButtonHelper.register(audioManager, lockScreenComponent);
		}
	}

	/**
	 * Calls registerRemoteControl first because the client's PendingIntent targets
	 * lockScreenComponent. trackImage is null when no cover file exists.
	 */
	private void updateRemoteControlMetadata(String trackName, String albumName, String artistName, long duration, Bitmap trackImage, boolean isPlaying) {
		registerRemoteControl();
		if (remoteControl == null) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.setComponent(lockScreenComponent);
			remoteControl = new RemoteControlClientWrapper(PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0));
			RemoteControlHelper.registerClient(audioManager, remoteControl);
		}
		// playback state: 3 playing, 2 paused
		if (isPlaying) {
			remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		} else {
			remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
		// previous, play/pause, stop and next keys
		remoteControl.setTransportFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
		// metadata keys: 2 artist, 1 album, 7 title, 9 duration, 100 artwork
		remoteControl.startEditing(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, albumName)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName).putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration)
				.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, trackImage).apply();
	}

	/**
	 * The effects are saved and released before the player they are attached to, and audio focus
	 * is abandoned afterwards. Does nothing when no player exists.
	 */
	private void releasePlayer() {
		if (mediaPlayer != null) {
			if (audioEffects != null) {
				audioEffects.saveAndRelease();
			}
			audioEffects = null;
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			audioManager.abandonAudioFocus(audioFocusListener);
		}
	}

	/**
	 * pendingPosition from "playNext" overrides the argument. -1 and positions past the end wrap
	 * only under repeat-list, e.g. playTrack(5) on 5 tracks plays 0. A missing file is deleted
	 * from the database and the queue, then the same position is tried again; it now holds the
	 * following track, so the recursion ends at a file that exists or at the end of the queue.
	 */
	private void playTrack(int trackPosition) {
		if (pendingPosition != -1) {
			trackPosition = pendingPosition;
			pendingPosition = -1;
		}
		if (trackPosition == -1) {
			if (repeatMode == 2) {
				if (playlist.size() > 0) {
					playTrack(playlist.size() - 1);
				}
			} else {
				MediaUtils.vibrateAndToast(getApplicationContext(), "First Track");
			}
		} else if (trackPosition >= playlist.size()) {
			if (repeatMode == 2) {
				if (playlist.size() > 0) {
					playTrack(0);
				}
			} else {
				MediaUtils.vibrateAndToast(getApplicationContext(), "Last Track");
			}
		} else {
			File trackFile = new File(playlist.get(trackPosition).path);
			if (trackFile.exists()) {
				try {
					SongDatabase songDb = new SongDatabase(getApplicationContext());
					// The outgoing track's listening time is flushed before currentTrack is
					// replaced, so the time goes to the right id.
					if (trackStartTime != 0) {
						checkpointTime = System.currentTimeMillis();
						this.playedTime += (checkpointTime - trackStartTime);
						songDb.incrementTotalPlayed(currentTrack.id, this.playedTime);
						// reset values
						this.playedTime = 0;
						checkpointTime = 0;
						trackStartTime = System.currentTimeMillis(); // for current track
						// initialize current track
						currentTrack = playlist.get(trackPosition);
					} else {
						trackStartTime = System.currentTimeMillis(); // for current track
						// initialize current track
						currentTrack = playlist.get(trackPosition);
					}

					// Saved before preparing, so the new position stays persisted even if an
					// exception follows.
					trackIndex = trackPosition;
					saveLastTrack();
					// When the app is not in front, a track whose av is 1 is switched to audio
					// mode and the choice is persisted, so the rest of this method plays it
					// through the MediaPlayer.
					if ((currentTrack.av == 1) && (!audioMode) && (!MediaUtils.isAppOnTop(getApplicationContext()))) {
						audioMode = true;
						saveAudioMode();
					}
					// A new player is made only if this track will use it; an existing player is
					// stopped and reset so it can take a new data source.
					if (mediaPlayer == null) {
						if ((audioMode) || (currentTrack.av == 0)) {
							createMediaPlayer();
						}
					} else {
						mediaPlayer.stop();
						mediaPlayer.reset();
					}

					// showTitle true puts the new track name in the ticker. The widgets are first
					// told paused, and the prepared listener later broadcasts playing through
					// resumePlayback.
					showNotification(trackIndex, true, true);
					sendFloatingUpdateInfo(trackPosition);
					sendWidgetUpdateWithValue(trackPosition);
					sendFloatingPausePlay(false);
					sendWidgetPause();
					
					songDb.setLastPlayed(playlist.get(trackPosition).id, System.currentTimeMillis());

					if ((audioMode) || (currentTrack.av == 0)) {
						// Missing small cover art is fetched in the background on the serial
						// executor. A zero-length file is deleted, so the next play of the track
						// downloads it again.
						if (currentTrack.av == 0) {
							File imageFile = new File(MediaUtils.getSmallImagePath(getApplicationContext(), "" + currentTrack.albumId + "_" + currentTrack.artistId));
							if (!imageFile.exists()) {
								new AlbumArtDownloadTask(getApplicationContext(), playlist.get(trackPosition), deepSearch, imageDownload, true)
										.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
							} else if (imageFile.length() == 0) {
								imageFile.delete();
							}
							// Effects attach only to tracks whose av is 0; for other tracks, any
							// existing effects are released.
							attachAudioEffects();
						} else {
							releaseAudioEffects();
						}
						// prepare is synchronous. Playback itself starts in the prepared listener,
						// which also applies seekPosition.
						mediaPlayer.setDataSource(currentTrack.path);
						mediaPlayer.prepare();
					} else {
						// No local playback for this track: the player is released, focus is
						// abandoned, and the broadcast below hands the track over.
						releasePlayer();
					}

					// A pending videoSeekPosition turns the usual setInfo into a changeToVideo
					// broadcast that carries the position, and is then cleared.
					if (sendTrackUpdate) {
						if (videoSeekPosition != -1) {
							Intent startVideo = new Intent();
							startVideo.setAction("Player");
							startVideo.putExtra("action", "changeToVideo");
							startVideo.putExtra("currentPosition", videoSeekPosition);
							sendBroadcast(startVideo);
							videoSeekPosition = -1;
						} else {
							sendSetInfo(trackIndex);
						}
					}
					// The "dontSend" suppression lasts for one successful call only.
					sendTrackUpdate = true;
				} catch (Exception e) {
					Log.e("mplayer", e.toString());
					MediaUtils.showToastOnMainThread(getApplicationContext(), "Error occurred while playing this File");
					// each file is tried once: with repeat-list on, a queue that fails throughout
					// would go round for ever
					if (++failedTracks < playlist.size()) {
						playTrack(trackPosition+1);
					}
					// Each level undoes its own increment as it returns, so the counter is back to
					// 0 when the outermost call finishes; e.g. with 3 queued files that all fail,
					// the third failure ends the chain.
					failedTracks--;
				}
			} else {
				// The file is gone from storage: it is dropped from the database and the queue,
				// the shorter queue is saved and announced, and the same position is tried again.
				SongDatabase songDb = new SongDatabase(getApplicationContext());
				songDb.deleteSong(playlist.get(trackPosition));
				playlist.remove(trackPosition);
				saveQueue();
				sendLoadPlaylist();
				playTrack(trackPosition);
			}
		}
	}

	/**
	 * Effects are created once per player session. A failure leaves audioEffects null, and
	 * "getAudioFx" then explains this to the user.
	 */
	private void attachAudioEffects() {
		try {
			if (audioEffects == null) {
				audioEffects = new AudioEffects2(mediaPlayer.getAudioSessionId(), getApplicationContext());
				mediaPlayer.attachAuxEffect(audioEffects.getBassBoostId());
			}
		} catch (Exception e) {
			releaseAudioEffects();
			audioEffects = null;
			Log.e("audioFx", e.toString());
		}
	}

	private void releaseAudioEffects() {
		if (audioEffects != null) {
			audioEffects.saveAndRelease();
			audioEffects = null;
		}
	}

	/**
	 * Asks for long-term focus for music. The result is only logged, so playback goes ahead even
	 * if focus is refused.
	 */
	private void requestAudioFocus() {
		int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		Log.e("audiofocus :", "result:" + result + "," + AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Creates the player and sets its completion, prepared and error listeners; playTrack calls it
	 * just before it sets a data source.
	 */
	private void createMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		requestAudioFocus();
		OnCompletionListener completionListener = new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Completion credits the finished stretch to the database and zeroes
				// trackStartTime, so playTrack's own flush does not count the same time again.
				if (trackStartTime != 0) {
					checkpointTime = System.currentTimeMillis();
					playedTime += (checkpointTime - trackStartTime);
					SongDatabase songDb = new SongDatabase(getApplicationContext());
					songDb.incrementTotalPlayed(currentTrack.id, playedTime);
					// reset values
					playedTime = 0;
					checkpointTime = 0;
					trackStartTime = 0;
				}
				// Repeat-current replays the same index. Otherwise playTrack(trackIndex + 1) moves
				// on; from the last track it wraps under repeat-list or toasts "Last Track", with
				// the UI already shown as paused.
				if (repeatMode == 1) {
					playTrack(trackIndex);
				} else {
					if (trackIndex == (playlist.size() - 1)) {
						pausePlayback();
					}
					playTrack(trackIndex + 1);
				}
			}
		};
		mediaPlayer.setOnCompletionListener(completionListener);
		OnPreparedListener preparedListener = new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (seekPosition != 0) {
					mp.seekTo(seekPosition);
					seekPosition = 0;
				}
				resumePlayback();
				mp.start();
			}
		};
		mediaPlayer.setOnPreparedListener(preparedListener);
		OnErrorListener errorListener = new OnErrorListener() {
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener for it.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// errors are swallowed
				return true;
			}
		};
		mediaPlayer.setOnErrorListener(errorListener);
	}

	private void saveLastTrack() {
		SharedPreferences pre = getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
		Editor editPre = pre.edit();
		editPre.putInt("LastTrack", trackIndex);
		editPre.commit();
	}

	/**
	 * The command receiver is unregistered last; after that the service handles no more broadcast
	 * commands.
	 */
	private void releaseAll() {
		if (playlist.size() > 0) {
			pausePlayback();
		}
		releasePlayer();
		if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag)) {
			stopWakeupListener();
		}
		stopWakeupListener();
		disableMode("headSetPlug");
		disableMode("speechRecognition");
		disableMode("proximity");
		unregisterRemoteControl();
		unregisterReceiver(commandReceiver);
	}

	@Override
	public void onCreate() {
		// Receivers and the system speech recognizer are set up once per service instance. The
		// download flags come from the app preferences (MediaUtils.prefName), not from the "Auth"
		// file.
		registerRemoteControl();
		enableMode("headSetPlug");
		commandReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter("AudioService");
		registerReceiver(commandReceiver, filter);
		enableMode("speechRecognition");
		SharedPreferences preferences = getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS);
		imageDownload = preferences.getBoolean("image_download", true);
		deepSearch = preferences.getBoolean("deep_search", true);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent.getExtras() != null) {
			action = intent.getExtras().getString("action");
		}

		if (action == null) {
			loadQueue();
		} else if (!action.equals("noLoadPlaylist")) {
			loadQueue();
		}
		// A null queue becomes an empty list so that later size() calls work.
		if (playlist == null) {
			playlist = new ArrayList<SingleDataHolder>();
		}
		loadPreferences();

		if (action != null) {
			if (action.equals("changeSong")) {
				playTrack(intent.getExtras().getInt("currentPos"));
			} else if (action.equals("pausePlay")) {
				togglePlayPause();
			} else if (action.equals("next")) {
				Intent playNext = new Intent();
				playNext.setAction("AudioService");
				playNext.putExtra("action", "next");
				sendBroadcast(playNext);
			} else if (action.equals("previous")) {
				Intent playPrevious = new Intent();
				playPrevious.setAction("AudioService");
				playPrevious.putExtra("action", "previous");
				sendBroadcast(playPrevious);
			} else if (action.equals("startListening")) {
				startVoiceRecognition();
			} else if (action.equals("cleanUpDatabase")) {
				scanMediaLibrary(getApplicationContext(), null);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void loadQueue() {
		playlist = MediaUtils.loadQueue(getApplicationContext());
	}

	private void saveQueue() {
		MediaUtils.saveQueue(getApplicationContext(), playlist);
	}

	/**
	 * Adds up album ids, artist ids and row ids over music rows into one number, which
	 * scanMediaLibrary compares with the stored value; adding or removing tracks changes the sums.
	 * Example: sums of 100, 40 and 900 give 1040.
	 */
	private long audioLibrarySignature() {
		String[] columns = { "sum(album_id),sum(artist_id),sum(_id)" };
		final Cursor mediaInfo = getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "is_music != 0", null, null);
		mediaInfo.moveToFirst();

		final long albumSig = mediaInfo.getLong(0);
		final long artistSig = mediaInfo.getLong(1);
		final long _idSig = mediaInfo.getLong(2);
		mediaInfo.close();
		return (albumSig + artistSig + _idSig);
	}

	/**
	 * Works the same way for videos, using row ids only.
	 */
	private long videoLibrarySignature() {
		String[] columns = { "sum(_id)" };
		final Cursor mediaInfo = getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		mediaInfo.moveToFirst();
		final long _idSig = mediaInfo.getLong(0);
		mediaInfo.close();
		return _idSig;
	}

	/**
	 * A non-null someValue forces a full audio and video rescan and shows a start toast. Otherwise
	 * MediaScanTask runs only for the media kinds whose signature differs from the one stored in
	 * "Auth". The signatures are read off the main thread, and the scan itself is queued on the
	 * serial executor.
	 */
	private void scanMediaLibrary(final Context context, final String someValue) {
		new AsyncTask<Void, Void, Void>() {
			boolean audioChanged = false;
			boolean videoChanged = false;
			boolean rescanAll = false;

			@Override
			protected void onPreExecute() {
				if (someValue != null) {
					MediaUtils.showToastOnMainThread(getApplicationContext(), "Scan Started");
				}
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences pre = context.getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS);
				long lastCheckedAudio = pre.getLong("lastCheckedAudio", 0);
				long lastCheckedVideo = pre.getLong("lastCheckedVideo", 0);
				if (someValue != null) {
					audioChanged = true;
					videoChanged = true;
					rescanAll = true;
				}
				MediaUtils.logError("lastVideo: " + lastCheckedVideo);
				MediaUtils.logError("currentVideo: " + videoLibrarySignature());
				// The new signature is stored at once, so a second check before the scan finishes
				// finds it equal and does not mark that kind as changed again.
				if (lastCheckedAudio != audioLibrarySignature()) {
					audioChanged = true;
					Editor editPre = pre.edit();
					editPre.putLong("lastCheckedAudio", audioLibrarySignature());
					editPre.commit();
				}
				if (lastCheckedVideo != videoLibrarySignature()) {
					videoChanged = true;
					Editor editPre = pre.edit();
					editPre.putLong("lastCheckedVideo", videoLibrarySignature());
					editPre.commit();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (videoChanged || audioChanged) {
					new MediaScanTask(getApplicationContext(), audioChanged, videoChanged, rescanAll).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Keeps the keyword search running: hearing "start listening" hands over to the system
	 * recognizer, and a timeout, or the end of any search other than "wakeup", puts the recognizer
	 * back on "wakeup".
	 */
	private final RecognitionListener pocketSphinxListener = new RecognitionListener() {

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
			if (!recognizer.getSearchName().equals("wakeup")) {
				restartWakeupListening();
			}
		}

		@Override
		public void onPartialResult(Hypothesis hypothesis) {
			if (hypothesis != null) {
				// The keyphrase is acted on as soon as it appears in a partial result; onResult is
				// left empty.
				if (hypothesis.getHypstr().equals("start listening")) {
					startVoiceRecognition();
				}
			}
		}

		@Override
		public void onResult(Hypothesis result) {
		}

		@Override
		public void onError(Exception e) {
		}

		@Override
		public void onTimeout() {
			restartWakeupListening();
		}
	};

	/**
	 * The running search is stopped before the "wakeup" keyphrase search starts again.
	 */
	private void restartWakeupListening() {
		if (recognizer != null) {
			recognizer.stop();
			recognizer.startListening("wakeup");
		}
	}

	private void cancelRecognition() {
		if (recognizer != null) {
			recognizer.cancel();
		}
	}

	/**
	 * Shuts down the recognizer, clears the keyword setting, then in the background syncs the
	 * model assets again and removes numbered files from that folder.
	 */
	private void stopWakeupListener() {
		if (recognizer != null) {
			recognizer.cancel();
			recognizer.shutdown();
			MediaUtils.showToastOnMainThread(getApplicationContext(), "Stopping Listener");
		}
		recognizer = null;
		
		MediaUtils.setSensorSetting(getApplicationContext(), MediaUtils.keywordTag, false);
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Assets assets = new Assets(getApplicationContext());
					File assetDir = assets.syncAssets();
					deleteStaleFiles(assetDir);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns the text before the last dot, or the whole name if there is no dot; e.g. "12.raw"
	 * gives "12" and "a.b.c" gives "a.b".
	 */
	private String stripExtension(String source) {
		String out = "";
		for (int i = (source.length() - 1); i >= 0; i--) {
			if (source.charAt(i) == '.') {
				out = source.substring(0, i);
				break;
			} else {
				out = source;
			}
		}
		return out;
	}

	/**
	 * True only when each character is an ASCII digit from 0 to 9; e.g. "12" is true and "12a" is
	 * false.
	 */
	private boolean isNumeric(String str) {
		boolean out = true;
		for (int i = 0, len = str.length(); i < len; i++) {
			if ((str.charAt(i) != '0') && (str.charAt(i) != '1') && (str.charAt(i) != '2') && (str.charAt(i) != '3') && (str.charAt(i) != '4')
					&& (str.charAt(i) != '5') && (str.charAt(i) != '6') && (str.charAt(i) != '7') && (str.charAt(i) != '8') && (str.charAt(i) != '9')) {
				out = false;
				return out;
			}
		}
		return out;
	}

	/**
	 * Deletes plain files whose name without its extension is a number above 5; e.g. "12.raw" is
	 * removed and "3.raw" is kept. Folders and non-numeric names, such as the dictionary file,
	 * stay.
	 */
	private void deleteStaleFiles(File assetDir) {
		File[] files = assetDir.listFiles();
		for (File file : files) {
			if (!file.isDirectory()) {
				if (isNumeric(stripExtension(file.getName()))) {
					if (Integer.parseInt(stripExtension(file.getName())) > 5) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Sets the keyword setting on before the build starts, and sends startProgress to the activity
	 * now and stopProgress when done. The recognizer is built off the main thread; onPostExecute
	 * then either starts the "wakeup" search or, after an IOException, sets recognizer back to
	 * null.
	 */
	private void initWakeupListener() {
		MediaUtils.setSensorSetting(getApplicationContext(), MediaUtils.keywordTag, true);
		initializing = true;
		Intent showMessage = new Intent();
		showMessage.setAction("Activity");
		showMessage.putExtra("action", "startProgress");
		sendBroadcast(showMessage);
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					Assets assets = new Assets(getApplicationContext());
					File assetDir = assets.syncAssets();
					recognizer = SpeechRecognizerSetup.defaultSetup().setAcousticModel(new File(assetDir, "cmusphinx-en-us-ptm-5.2"))
							.setDictionary(new File(assetDir, "cmudict-en-us.dict")).setRawLogDir(assetDir)
							.setKeywordThreshold(1e-30f).setBoolean("-allphone_ci", true).getRecognizer();
					deleteStaleFiles(assetDir);
					recognizer.addListener(pocketSphinxListener);
					// Registers the phrase "start listening" under the search name "wakeup", which
					// restartWakeupListening and onEndOfSpeech use.
					recognizer.addKeyphraseSearch("wakeup", "start listening");
				} catch (IOException e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception result) {
				if (result != null) {
					MediaUtils.showToastOnMainThread(getApplicationContext(), "Initialization Failed");
					recognizer = null;
				} else {
					restartWakeupListening();
					MediaUtils.showToastOnMainThread(getApplicationContext(), "Listener is Ready");
				}
				initializing = false;

				Intent hideMessage = new Intent();
				hideMessage.setAction("Activity");
				hideMessage.putExtra("action", "stopProgress");
				hideMessage.putExtra("showTut", true);
				sendBroadcast(hideMessage);
			}
		}.execute();
	}

	/**
	 * Dispatches the broadcasts sent with action "AudioService", keyed on their "action" extra;
	 * onReceive runs on the main thread, so each command finishes before the next one starts.
	 */
	class CommandReceiver extends BroadcastReceiver {

		private CommandReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = null;
			if (intent.getExtras() != null) {
				action = intent.getExtras().getString("action");
			}
			if (action != null) {
				// Records and persists the position without starting playback.
				if (action.equals("initCurrentPos")) {
					trackIndex = intent.getExtras().getInt("currentPos");
					saveLastTrack();
				} else if (action.equals("changeSong")) {
					playTrack(intent.getExtras().getInt("currentPos"));
				} else if (action.equals("seekTo")) {
					// Seeks the live player directly; unlike the seekPosition field, this value is
					// not kept for the next prepare.
					int seekPosition = intent.getExtras().getInt("seekTo");
					if (mediaPlayer != null) {
						mediaPlayer.seekTo(seekPosition);
					}
				} else if (action.equals("getSeek")) {
					sendSeekPosition("Player");
				} else if (action.equals("getSeekFloating")) {
					sendSeekPosition("FloatingWidgetService");
				} else if (action.equals("pausePlay")) {
					togglePlayPause();
				} else if (action.equals("next")) {
					playNextTrack();
				} else if (action.equals("previous")) {
					playPreviousTrack();
				} else if (action.equals("fakeNext")) {
					fakeNextTrack();
				} else if (action.equals("fakePrevious")) {
					fakePreviousTrack();
				} else if (action.equals("stop")) {
					Intent stop = new Intent();
					stop.setAction("Activity");
					stop.putExtra("action", "stop");
					sendBroadcast(stop);
					shutdownService();
				} else if (action.equals("stop1")) {
					shutdownService();
				} else if (action.equals("repeat")) {
					repeatMode = intent.getExtras().getInt("repeat");
					saveRepeatMode();
				} else if (action.equals("audioMode")) {
					audioMode = intent.getExtras().getBoolean("audioMode");
					saveAudioMode();
				} else if (action.equals("playerExplicitPause")) {
					pauseIfAllowed();
				} else if (action.equals("playerExplicitResume")) {
					resumeIfAllowed();
				} else if (action.equals("sensorProximity")) {
					// The sensor manager serves as the on/off state. Disabling resets
					// lastSensorMode, so later recognitions no longer restore proximity.
					if (sensorManager == null) {
						enableMode("proximity");
						MediaUtils.showToastOnMainThread(getApplicationContext(), "Enabled Proximity Sensor");
					} else {
						lastSensorMode = "something";
						disableMode("proximity");
						MediaUtils.showToastOnMainThread(getApplicationContext(), "Disabled Proximity Sensor");
					}
				} else if (action.equals("sensorKeyword")) {
					// recognizer and initializing together give three states: off, building and
					// ready. The toggle is refused while a build is running.
					if (recognizer == null) {
						if (!initializing) {
							initWakeupListener();
						} else {
							MediaUtils.showToastOnMainThread(getApplicationContext(), "initializing in progress.");
						}
					} else {
						if (!initializing) {
							stopWakeupListener();
						} else {
							MediaUtils.showToastOnMainThread(getApplicationContext(), "can't stop now, initializing in progress.");
						}
					}
				} else if (action.equals("playNext")) {
					// Only stored here; the next playTrack call, from any source, plays this
					// position.
					pendingPosition = intent.getExtras().getInt("position");
				} else if (action.equals("loadPlaylist")) {
					loadQueue();
					sendWidgetLoadPlaylist();
					notifyFloatingPlaylistUpdate();
				} else if (action.equals("getAudioFx")) {
					// Explains why the effects are missing: the service is not running, the
					// current track's av is 1, or creation failed in attachAudioEffects.
					if (audioEffects == null) {
						if (!MediaUtils.isAudioServiceRunning(getApplicationContext())) {
							MediaUtils.showToastOnMainThread(getApplicationContext(), "audioFx isn't available until you play a song.");
						} else if (playlist.get(trackIndex).av == 1) {
							MediaUtils.showToastOnMainThread(getApplicationContext(),
									"can't use AudioFx on a video File.");
						} else {
							MediaUtils
									.showToastOnMainThread(getApplicationContext(), "Something is wrong with the audioFx, restart device to fix it.");
						}
					} else {
						// getBandLevelRange normally returns the minimum and maximum levels in
						// millibels; an array with one entry is treated as a range of a single
						// value.
						short lowerEq = audioEffects.equalizer.getBandLevelRange()[0];
						short higherEq;
						if (audioEffects.equalizer.getBandLevelRange().length > 1) {
							higherEq = audioEffects.equalizer.getBandLevelRange()[1];
						} else {
							higherEq = lowerEq;
						}
						short numberFrequencies = audioEffects.equalizer.getNumberOfBands();
						int[] frequencies = new int[numberFrequencies];

						short numberOfPresets = audioEffects.equalizer.getNumberOfPresets();
						String[] presetNames = new String[numberOfPresets];

						int[] bandLevel = new int[numberFrequencies];
						short bassStrength = audioEffects.bassBoost.getRoundedStrength();
						for (short count = 0; count < numberFrequencies; count++) {
							frequencies[count] = audioEffects.equalizer.getCenterFreq(count);
							bandLevel[count] = audioEffects.equalizer.getBandLevel(count);
						}
						for (short count = 0; count < numberOfPresets; count++) {
							presetNames[count] = audioEffects.equalizer.getPresetName(count);
						}

						Intent getAudioFx = new Intent();
						getAudioFx.setAction("Player");
						getAudioFx.putExtra("action", "audioFx");
						// numberFr is put as a short, while numberOfPresets and bassStrength are
						// put as int; the receiver must read each with the matching getter.
						getAudioFx.putExtra("lowerEq", lowerEq);
						getAudioFx.putExtra("higherEq", higherEq);
						getAudioFx.putExtra("numberFr", numberFrequencies);
						getAudioFx.putExtra("frequencies", frequencies);
						getAudioFx.putExtra("numberOfPresets", (int) numberOfPresets);
						getAudioFx.putExtra("presetNames", presetNames);
						getAudioFx.putExtra("bandLevel", bandLevel);
						getAudioFx.putExtra("bassStrength", (int) bassStrength);
						getAudioFx.putExtra("mediaId", audioEffects.audioSessionId);
						sendBroadcast(getAudioFx);
					}
				} else if (action.equals("usePreset")) {
					if (audioEffects != null) {
						// Applies the preset, then sends the resulting band levels together with
						// the lower bound of the range to "FxActivity".
						short presetNumber = (short) intent.getExtras().getInt("usePreset");
						audioEffects.equalizer.usePreset(presetNumber);
						short lowerBandLevel = audioEffects.equalizer.getBandLevelRange()[0];
						short numberOfBands = audioEffects.equalizer.getNumberOfBands();
						short[] bandLevel = new short[numberOfBands];
						for (short count = 0; count < numberOfBands; count++) {
							bandLevel[count] = audioEffects.equalizer.getBandLevel(count);
						}

						Intent rePositionEq = new Intent();
						rePositionEq.setAction("FxActivity");
						rePositionEq.putExtra("action", "rePositionEqualizer");
						rePositionEq.putExtra("numberOfBands", numberOfBands);
						rePositionEq.putExtra("bandLevel", bandLevel);
						rePositionEq.putExtra("lowerBandLevel", lowerBandLevel);
						sendBroadcast(rePositionEq);
					}
				} else if (action.equals("bassBoostStrength") && audioEffects != null) {
					short strength = intent.getExtras().getShort("bassBoostStrength");
					// A strength of 0 turns bass boost off instead of setting it to zero strength.
					if (strength == 0) {
						if (audioEffects.bassBoost.getEnabled()) {
							audioEffects.bassBoost.setEnabled(false);
						}
					} else {
						if (!audioEffects.bassBoost.getEnabled()) {
							audioEffects.bassBoost.setEnabled(true);
						}
						audioEffects.bassBoost.setStrength(strength);
					}
				} else if (action.equals("setEqualizer") && audioEffects != null) {
					short eqNum = intent.getExtras().getShort("bandIndex");
					short lowerBandLevel = audioEffects.equalizer.getBandLevelRange()[0];
					short bandLevel = intent.getExtras().getShort("bandLevel");
					// The UI value is an offset from the lowest level; e.g. with a range that
					// starts at -1500 millibels, a value of 1000 sets -500.
					audioEffects.equalizer.setBandLevel(eqNum, (short) (lowerBandLevel + bandLevel));
				} else if (action.equals("cleanUpDatabase")) {
					scanMediaLibrary(context, intent.getExtras().getString("someValue"));
				} else if (action.equals("deepSearch")) {
					deepSearch = intent.getExtras().getBoolean("deepSearch");
				} else if (action.equals("imageDownload")) {
					imageDownload = intent.getExtras().getBoolean("imageDownload");
				} else if (action.equals("startListening")) {
					startVoiceRecognition();
				} else if (action.equals("sendPlaylist")) {
					// Replaces the queue with the serialized list from the intent and saves it;
					// trackIndex is left unchanged.
					playlist = (ArrayList<SingleDataHolder>) intent.getSerializableExtra("playlist");
					saveQueue();
				} else if (action.equals("stopListening")) {
					// Ends a recognition from the Listening screen and undoes
					// startVoiceRecognition: the sensor mode comes back, the screen closes, the
					// keyword search restarts when enabled, and the busy flag is cleared. Playback
					// is left paused.
					systemRecognizer.stopListening();
					systemRecognizer.cancel();
					enableMode(lastSensorMode);
					sendStopListening();
					if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag)) {
						restartWakeupListening();
					}
					recognitionBusy=false;
					pauseIfAllowed();
				} else if (action.equals("changeToAudio")) {
					// The prepared listener applies this offset once playTrack has prepared the
					// file.
					seekPosition = intent.getExtras().getInt("currentPosition");
					playTrack(trackIndex);
				} else if (action.equals("changeToVideo")) {
					// The position is captured before playTrack stops and resets the player, then
					// sent along with changeToVideo.
					if (mediaPlayer != null) {
						videoSeekPosition = mediaPlayer.getCurrentPosition();
					}
					playTrack(trackIndex);
				} else if (action.equals("dontSend")) {
					// Plays the track without the setInfo broadcast back to the player screen.
					sendTrackUpdate = false;
					playTrack(intent.getExtras().getInt("position"));
				} else if (action.equals("getPauseOrPlay")) {
					// Reports the current state by broadcasting playing or paused again to the
					// notification, widgets and player screen.
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							resumePlayback();
						} else {
							pausePlayback();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles system speech results: the first hypothesis is split into words, and the first word
	 * picks the command. Search scores the whole Audio table in two halves, which add their scores
	 * to matchScores and matchIndices; playBestMatch picks the winner once both halves have
	 * reported.
	 */
	class VoiceCommandListener implements android.speech.RecognitionListener {

		ArrayList<Integer> matchScores = new ArrayList<Integer>();
		ArrayList<Integer> matchIndices = new ArrayList<Integer>();
		boolean searchDone = false;

		private boolean hasTrackId(int trackId) {
			boolean out = false;
			for (int i = 0, len = playlist.size(); i < len; i++) {
				if (playlist.get(i).id == trackId) {
					out = true;
					break;
				}
			}
			return out;
		}

		/**
		 * Returns the last queue index that has this id, or 0 when none does; the caller checks
		 * hasTrackId first.
		 */
		private int indexOfTrackId(int trackId) {
			int out = 0;
			for (int i = 0, len = playlist.size(); i < len; i++) {
				if (playlist.get(i).id == trackId) {
					out = i;
				}
			}
			return out;
		}

		// runs once per search half; only the second call picks the result
		private void playBestMatch() {
			if (searchDone) {
				// The highest score wins, and >= lets a later entry win a tie; e.g. score 2 at
				// index 7 and score 2 at index 30 picks 30. A best score of 0 means nothing
				// matched.
				int bestMatchIndex = 0;
				int bestMatchScore = 0;
				for (int i = 0; i < matchScores.size(); i++) {
					if (matchScores.get(i) >= bestMatchScore) {
						bestMatchIndex = matchIndices.get(i);
						bestMatchScore = matchScores.get(i);
					}
				}
				if (bestMatchScore != 0) {
					// bestMatchIndex indexes the full Audio table, so the table is queried again.
					// If the track is not in the queue, the whole table becomes the queue, so that
					// the same index points at it.
					ArrayList<SingleDataHolder> tracks = new SongDatabase(getApplicationContext()).querySongs("select * from Audio;");
					if (!hasTrackId(tracks.get(bestMatchIndex).id)) {
						playlist = tracks;
						saveQueue();
						sendLoadPlaylist();
						playTrack(bestMatchIndex);
						if (playlist.size() > 0) {
							MediaUtils.showToastOnMainThread(getApplicationContext(), "Playing " + playlist.get(bestMatchIndex).name);
						}
					} else {
						int index = indexOfTrackId(tracks.get(bestMatchIndex).id);
						playTrack(index);
						if (playlist.size() > 0) {
							MediaUtils.showToastOnMainThread(getApplicationContext(), "Playing " + playlist.get(index).name);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "no Result Found", Toast.LENGTH_SHORT).show();
				}
			}
			searchDone = true;
		}

		/**
		 * Tells the Listening screen to replace the preparing message with "Listening".
		 */
		public void onReadyForSpeech(Bundle params) {
			Intent message = new Intent();
			message.setAction("Listening");
			message.putExtra("action", "changeText");
			message.putExtra("changeText", "Listening");
			sendBroadcast(message);
		}

		public void onBeginningOfSpeech() {
		}

		public void onRmsChanged(float rmsdB) {
		}

		public void onBufferReceived(byte[] buffer) {
		}

		/**
		 * The busy flag is cleared as soon as speech ends, before results arrive.
		 */
		public void onEndOfSpeech() {
			recognitionBusy = false;
		}

		/**
		 * Undoes the suspensions made by startVoiceRecognition, as onResults does, then maps the
		 * error code to a toast; playback is not resumed here.
		 */
		public void onError(int error) {
			enableMode(lastSensorMode);
			sendStopListening();
			if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag)) {
				restartWakeupListening();
			}
			if (error == android.speech.SpeechRecognizer.ERROR_AUDIO) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Recording Error");
			} else if (error == android.speech.SpeechRecognizer.ERROR_CLIENT) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Client Error");
			} else if (error == android.speech.SpeechRecognizer.ERROR_NETWORK) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Network Error");
			} else if (error == android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Error : Insufficient Permission");
			} else if (error == android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Network Timeout Error");
			} else if (error == android.speech.SpeechRecognizer.ERROR_NO_MATCH) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Command Not Found");
			} else if (error == android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Error : Recognizer Busy");
			} else if (error == android.speech.SpeechRecognizer.ERROR_SERVER) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Server Error");
			} else if (error == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Say something!!");
			} else {
				MediaUtils.showToastOnMainThread(getApplicationContext(), "Don't know what the error is Brah");
			}
			recognitionBusy = false;
		}

		/**
		 * The first word is matched as a lowercase substring; recognised commands are play, pause,
		 * stop, search, open, enable, disable, repeat and shuffle. Any other word leaves the
		 * default reply "Couldn't Understand the Command", which is shown as a toast.
		 */
		public void onResults(Bundle results) {
			ArrayList<String> speechInput = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
			String matches = speechInput.get(0);
			sendStopListening();
			final ArrayList<String> words = MediaUtils.splitWords(matches);
			String reply = "Couldn't Understand the Command";

			// "play next" and "play previous" go through playTrack, so at the ends they wrap only
			// under repeat-list; a bare "play" resumes the player or starts the saved track.
			if (words.get(0).toLowerCase().contains("play")) {
				if (words.size() > 1) {
					if (words.get(1).toLowerCase().contains("next")) {
						playTrack(trackIndex + 1);
						reply = "Playing next track";
					} else if (words.get(1).toLowerCase().contains("previous")) {
						playTrack(trackIndex - 1);
						reply = "Playing previous tracks";
					}
				} else {
					if (mediaPlayer != null) {
						if (((audioMode) || (currentTrack.av == 0))) {
							if (!mediaPlayer.isPlaying()) {
								resumeAllowed = true;
								startPlayer();
							}
						}
					} else if (playlist.size() != 0) {
						playTrack(trackIndex);
					} else {
						MediaUtils.showToastOnMainThread(getApplicationContext(), "Queue is Empty");
					}
					reply = "Play";
				}
			} else if (words.get(0).toLowerCase().contains("pause")) {
				reply = "Pause";
			} else if (words.get(0).toLowerCase().contains("stop")) {
				// stop is broadcast to CommandReceiver, which shuts the service down; the reply
				// "Stop" skips re-enabling the sensor mode and keyword search.
				Intent stop = new Intent();
				stop.setAction("AudioService");
				stop.putExtra("action", "stop");
				sendBroadcast(stop);
				reply = "Stop";
			} else if (words.get(0).toLowerCase().contains("search")) {
				final ArrayList<String> artistWords = new ArrayList<String>();
				SongDatabase allSongs = new SongDatabase(getApplicationContext());
				final ArrayList<SingleDataHolder> tracks = allSongs.querySongs("select * from Audio;");
				// Words after BY become artist words and are cut from the title words; e.g.
				// "search hello world by some band" gives title words hello, world and artist
				// words some, band.
				words.remove(0);
				for (int i = 0; i < words.size(); i++) {
					if (words.get(i).toUpperCase().equals("BY")) {
						for (int j = i + 1; j < words.size(); j++) {
							artistWords.add(words.get(j));
						}
						for (int k = words.size(); (k > 0) && (k != i); k--) {
							words.remove(words.size() - 1);
						}
					}
				}
				// Resets the shared results, so that the first playBestMatch call of this search
				// only marks its half as done.
				searchDone = false;
				matchScores.clear();
				matchIndices.clear();

				// Each body scores one half of the table, adding 1 for each title word found in
				// the track name and 1 for each artist word found in the artist, ignoring case;
				// only non-zero scores are kept. In the example above, "Hello World" by "Some
				// Band" scores 4.
				Thread thread1 = new Thread() {
					@Override
					public void run() {
						for (int i = 0, len = (tracks.size() / 2); i < len; i++) {
							String trackName = tracks.get(i).name;
							int count = 0;
							for (int j = 0; j < words.size(); j++) {
								if (trackName.toUpperCase().contains(words.get(j).toUpperCase())) {
									count += 1;
								}
							}
							for (int j = 0; j < artistWords.size(); j++) {
								if (tracks.get(i).artist != null) {
									if (tracks.get(i).artist.toUpperCase().contains(artistWords.get(j).toUpperCase())) {
										count += 1;
									}
								}
							}
							if (count != 0) {
								matchScores.add(count);
								matchIndices.add(i);
							}
						}
						playBestMatch();
					}
				};
				// With no title words left, nothing is scored and no track is played.
				if (words.size() > 0) {
					// run() executes the body on this thread, so the halves are scored one after
					// the other and the second playBestMatch call sees both sets of results.
					thread1.run();
				}
				Thread thread2 = new Thread() {
					@Override
					public void run() {
						for (int i = (tracks.size() / 2), len = tracks.size(); i < len; i++) {
							String trackName = tracks.get(i).name;
							int count = 0;
							for (int j = 0; j < words.size(); j++) {
								if (trackName.toUpperCase().contains(words.get(j).toUpperCase())) {
									count += 1;
								}
							}
							for (int j = 0; j < artistWords.size(); j++) {
								if (tracks.get(i).artist != null) {
									if (tracks.get(i).artist.toUpperCase().contains(artistWords.get(j).toUpperCase())) {
										count += 1;
									}
								}
							}
							if (count != 0) {
								matchScores.add(count);
								matchIndices.add(i);
							}
						}
						playBestMatch();
					}
				};
				if (words.size() > 0) {
					thread2.run();
				}
				reply = "Search";
			} else if (words.get(0).toLowerCase().contains("open")) {
				// open builds a new queue from the first keyword that matches after "open" and
				// plays its first track; e.g. "open favourites" loads rows with favourite=1.
				String openMessage = "";
				for (int countWords = 1, len = words.size(); countWords < len; countWords++) {
					if (words.get(countWords).toLowerCase().contains("track")) {
						SongDatabase allSongs = new SongDatabase(getApplicationContext());
						playlist = allSongs.querySongs("select * from Audio where av=0;");
						saveQueue();
						sendLoadPlaylist();
						playTrack(0);
						openMessage = "tracks";
						break;
					} else if (words.get(countWords).toLowerCase().contains("video")) {
						SongDatabase allSongs = new SongDatabase(getApplicationContext());
						playlist = allSongs.querySongs("select * from Audio where av=1;");
						saveQueue();
						sendLoadPlaylist();
						playTrack(0);
						openMessage = "videos";
						break;
					} else if (words.get(countWords).toLowerCase().contains("fav")) {
						SongDatabase allSongs = new SongDatabase(getApplicationContext());
						playlist = allSongs.querySongs("select * from Audio Where favourite=1;");
						saveQueue();
						sendLoadPlaylist();
						playTrack(0);
						openMessage = "favourites";
						break;
					} else if (words.get(countWords).toLowerCase().contains("new")) {
						SongDatabase allSongs = new SongDatabase(getApplicationContext());
						playlist = allSongs.querySongs("select * from Audio order by created_at desc;");
						saveQueue();
						sendLoadPlaylist();
						playTrack(0);
						openMessage = "newly added tracks";
						break;
					} else if (words.get(countWords).toLowerCase().contains("most")) {
						SongDatabase allSongs = new SongDatabase(getApplicationContext());
						// Keeps tracks whose total_played is above the average, most played first.
						playlist = allSongs
								.querySongs("select * from Audio where (select avg(total_played)from Audio)<total_played order by total_played desc;");
						saveQueue();
						sendLoadPlaylist();
						playTrack(0);
						openMessage = "most played tracks";
						break;
					} else if (words.get(countWords).toLowerCase().contains("never")) {
						SongDatabase allSongs = new SongDatabase(getApplicationContext());
						playlist = allSongs.querySongs("select * from Audio where total_played=0;");
						saveQueue();
						sendLoadPlaylist();
						playTrack(0);
						openMessage = "never played tracks";
						break;
					} else if (words.get(countWords).toLowerCase().contains("recent")) {
						// The cutoff is one day back: 24*60*60*1000 = 86 400 000 ms before now.
						String cutoffTime = ((System.currentTimeMillis() - 24 * 60 * 60 * 1000) + "");
						String query = "select * from Audio where last_played>" + cutoffTime + " order by last_played desc;";
						SongDatabase itemDb = new SongDatabase(getApplicationContext());
						playlist = itemDb.querySongs(query);
						saveQueue();
						sendLoadPlaylist();
						playTrack(0);
						openMessage = "recently played tracks";
						break;
					} else if (words.get(countWords).toLowerCase().contains("playlist") && countWords + 1 < len) {
						SongDatabase songDb = new SongDatabase(getApplicationContext());
						String[] playlistNames = songDb.getPlaylistNames();
						for (int countPlaylist = 0, plistlen = playlistNames.length; countPlaylist < plistlen; countPlaylist++) {
							if (playlistNames[countPlaylist].toLowerCase().contains(words.get(countWords + 1).toLowerCase())) {
								String query = "select * from " + songDb.getPlaylistTable(playlistNames[countPlaylist]) + ";";
								playlist = songDb.querySongsFromIds(query);
								saveQueue();
								sendLoadPlaylist();
								playTrack(0);
								openMessage = "playlist " + words.get(countWords + 1).toLowerCase();
								break;
							}
						}
						break;
					}
				}
				reply = "Opening " + openMessage;
			} else if (words.get(0).toLowerCase().contains("enable")) {
				// Audio mode can only be switched on here, not toggled; the player screen is told
				// only when the app is in front.
				if (words.size() > 1) {
					if (words.get(1).toLowerCase().contains("audio")) {
						if (!audioMode) {
							audioMode = true;
							saveAudioMode();
							reply = "Enabled audiomode";
							if ((MediaUtils.isAppOnTop(getApplicationContext()))) {
								sendToggleAudioMode();
							}
						}
					}
				}
			} else if (words.get(0).toLowerCase().contains("disable")) {
				if (words.size() > 1) {
					if (words.get(1).toLowerCase().contains("audio")) {
						if (audioMode) {
							audioMode = false;
							saveAudioMode();
							reply = "Disabled audiomode";
							if ((MediaUtils.isAppOnTop(getApplicationContext()))) {
								sendToggleAudioMode();
							} else {
								if (playlist.get(trackIndex).av == 1) {
									audioMode = false;
									saveAudioMode();
									reply = "application should be open when enabling audioMode of a video File.";
								}
							}
						}
					} else if (words.get(1).toLowerCase().contains("repeat")) {
						// disable repeat sets repeatMode to 0 directly.
						repeatMode = 0;
						reply = "Disabled repeat";
						saveRepeatMode();
					}
				}
			} else if (words.get(0).toLowerCase().contains("repeat")) {
				// A second word that is not recognised still saves repeatMode, unchanged.
				if (words.size() > 1) {
					if (words.get(1).toLowerCase().contains("current")) {
						repeatMode = 1;
						reply = "Repeat current track";
					} else if (words.get(1).toLowerCase().contains("list")) {
						repeatMode = 2;
						reply = "Repeat list";
					} else {
						reply = "Couldn't Understand the Command";
					}
					saveRepeatMode();
				}
			} else if (words.get(0).toLowerCase().contains("shuffle")) {
				if (playlist.size() > 0) {
					// The playing track's id is looked up in the shuffled list so that trackIndex
					// keeps pointing at it; the screen gets the new position before the new queue.
					int currentId = playlist.get(trackIndex).id;
					playlist = MediaUtils.shuffleList(playlist);
					for (int countShuffle = 0, len = playlist.size(); countShuffle < len; countShuffle++) {
						if (currentId == playlist.get(countShuffle).id) {
							trackIndex = countShuffle;
							break;
						}
					}
					saveQueue();
					sendCurrentPosition();
					sendLoadPlaylist();
					sendSetInfo(trackIndex);
					reply = "Shuffled queue";
				} else {
					reply = "Queue is Empty";
				}
			}
			// A search shows its own result toast from playBestMatch, so the generic reply is not
			// shown.
			if (!reply.equals("Search")) {
				MediaUtils.showToastOnMainThread(getApplicationContext(), reply);
			}

			// After stop the service is shutting down, so the sensor mode and keyword search are
			// not restarted.
			if (!reply.equals("Stop")) {
				enableMode(lastSensorMode);
				if (MediaUtils.getSensorSetting(getApplicationContext(), MediaUtils.keywordTag)) {
					restartWakeupListening();
				}
			}
			// Play has handled playback itself and pause must stay paused; for every other reply,
			// the playback that startVoiceRecognition paused is resumed.
			if (!reply.equals("Pause") && !reply.equals("Play")) {
				resumeIfAllowed();
			}
			recognitionBusy = false;
		}

		/**
		 * The busy flag is also cleared as soon as partial results arrive.
		 */
		public void onPartialResults(Bundle partialResults) {
			recognitionBusy = false;
		}

		public void onEvent(int eventType, Bundle params) {
		}
	}
}
