/*
 * Drives the player screen: a vertical album-art pager, track labels, a seek bar and control
 * buttons, with playback going either to the audio service through "AudioService" broadcasts or to
 * a VideoView inside this fragment. The hosting activity must implement PlaybackControl; it is
 * cast in onCreateView and supplies the queue, current index, colors, theme, repeat state and
 * audio-mode flag. Each track load runs through TrackInfoTask, which reads the duration off the UI
 * thread, stores the track's av value in mediaType and then calls playMedia to show either the
 * pager or the video. ReceiverPlayer, registered for the "Player" action, brings back positions,
 * play state and track changes, while a Timer polls the position once a second. The fields
 * skipNextLoad, userSwiping, videoReady and seekPendingPosition carry state between these paths
 * and must stay consistent when any of them changes.
 */
package com.DradaVio.VcMusicPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.DradaVio.VcMusicPlayer.Activities.TransparentMessageActivity;
import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetSelection;
import com.DradaVio.VcMusicPlayer.SocialLogin.SocialLogin;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AlbumArtPagerAdapter;
import unnamed.ColorUtils2;
import unnamed.MediaUtils;
import unnamed.PlaybackControl;
import unnamed.SongDatabase;

public class FragmentPayer extends Fragment {
	CircularImageView circleImage;
	ImageView audioModeButton, repeatButton;
	AlbumArtPagerAdapter pagerAdapter;
	/**
	 * progressTimer polls the playback position while media plays; switchTimer delays a track
	 * change that a pager swipe asked for.
	 */
	Timer progressTimer, switchTimer;
	TimerTask progressTask, switchTask;
	/**
	 * Set to false by playMedia just before setVideoPath and back to true in onPrepared;
	 * toggleVideoPlayPause starts the video only while this is true.
	 */
	boolean videoReady = true;
	/**
	 * Set by switchToAudio and onDestroyView after they have already called playMedia themselves,
	 * so the next applyTrackInfo skips its own playMedia call; applyTrackInfo clears it again.
	 */
	boolean skipNextLoad = false;
	/**
	 * True only after a finger touches the pager; onPageSelected starts a track change only while
	 * it is true, so setCurrentItem calls made by code do not restart playback.
	 */
	boolean userSwiping = false;
	/**
	 * seekPendingPosition holds milliseconds for the next prepared video to jump to, with 0
	 * meaning no seek; mediaType is copied from the track's av value, where playMedia treats 1 as
	 * video; activityRequestCode marks the Fullscreen result in onActivityResult.
	 */
	int seekPendingPosition, mediaType, activityRequestCode = 101;
	/**
	 * Written in onPause and read in onDestroyView, which runs after onPause.
	 */
	private int savedVideoPosition;
	PlaybackControl playbackController;
	View rootView;
	LinearLayout lowerContainer;
	CustomTextView currentTimeText, durationText, counterText,
			trackNameText, artistText, albumText;
	SeekBar seekBar;
	VideoView videoView;
	SeekBar.OnSeekBarChangeListener seekBarListener;
	DirectionalViewPager directionalViewPager;
	ViewPager.OnPageChangeListener pageChangeListener;
	android.view.View.OnTouchListener viewPagerTouchListener;
	ImageView playButton, nextButton, previousButton, equalizerButton;
	ReceiverPlayer playerReceiver;

	/**
	 * Updates the pager adapter and refreshes the views
	 */
	public void refreshPager() {

		// Rebinds the adapter to the controller before notifying it, so the pager redraws from the
		// current queue.
		pagerAdapter.setDataSource(playbackController);
		pagerAdapter.notifyDataSetChanged();

		directionalViewPager.setCurrentItem(playbackController.getCurrentIndex());
		// The counter is 1-based and int addition runs before string concatenation: index 2 of 5
		// tracks gives 2 + 1 = 3, shown as "3/5".
		counterText.setText(playbackController.getCurrentIndex() + 1 + "/"
				+ playbackController.getTrackCount());

	}

	/**
	 * Resets the UI and stops the progress updates
	 */
	public void resetDisplay() {
		trackNameText.setText("");
		artistText.setText("");
		albumText.setText("");
		counterText.setText("0/0");
		// Also stops the progress timer and hides the seek controls.
		stopPlayback();

	}

	/**
	 * Load content from media file in the ui
	 */
	public void loadCurrentTrack() {
		// Nothing happens when the queue is empty, so the labels keep their old text.
		if (playbackController.getTrackCount() > 0) {

			SingleDataHolder track = playbackController.getTrack(playbackController.getCurrentIndex());
			// Duration is read here on the UI thread and stored in milliseconds in Time, while
			// lowercase time holds the text shown in the duration label.
			track.Time = MediaUtils.getDuration(track.path);

			updateColors(playbackController.getCurrentColor());
			counterText.setText(playbackController.getCurrentIndex() + 1 + "/" + playbackController.getTrackCount());
			// playMedia picks pager or video from the mediaType field, which this method does not
			// change, so the value from the last TrackInfoTask still applies.
			playMedia(track.path);
			trackNameText.setText(track.name);
			artistText.setText(track.artist);
			albumText.setText(track.album);
			durationText.setText(track.time);
			// The seek bar counts seconds: a Time of 185000 ms gives a maximum of 185.
			seekBar.setMax((int) (track.Time / 1000));

			updateVideoPlayback(track);

		}
	}

	private void updateVideoPlayback(SingleDataHolder track) {
		// Audio mode or an av of 0 goes through the service, which receives a pausePlay toggle
		// rather than an explicit play; a video with a VideoView already playing only restarts the
		// progress timer and controls.
		if (playbackController.isAudioMode() || track.av == 0) {
			if (MediaUtils.isAudioServiceRunning(getActivity())) {
				MediaUtils.sendPlayPauseBroadcast(getContext());
			}
		} else {
			if (videoView != null) {
				if (videoView.isPlaying()) {
					startPlayback();
				}
			}
		}
	}

	/**
	 * Displays Material like Dialog asking for user confirmation while
	 * deleting media files
	 */
	void confirmDeleteTrack() {
		// The delete runs only after the user confirms; Cancel just closes the dialog.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title("Warning").content("Are you Sure, this will Delete the Selected Files from the Storage").negativeText("Cancel")
				.positiveText("Ok")
				.positiveColor(playbackController.getCurrentColor())
				.negativeColor(playbackController.getCurrentColor())
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						if (playbackController.getTrackCount() > 0) {
							SingleDataHolder currentFile = playbackController.getTrack(playbackController.getCurrentIndex());
							File file = new File(currentFile.path);
							if (file.exists()) {
								if (file.delete()) {

									// Deleting the last entry of the queue: when it is also the
									// only entry, the queue is emptied and the service gets
									// "stop1"; otherwise playback moves back one, so with 4 tracks
									// at index 3 the track at index 2 plays.
									if (playbackController.getCurrentIndex() == playbackController.getTrackCount() - 1) {
										if (playbackController.getCurrentIndex() == 0) {
											playbackController.setQueue(new ArrayList<SingleDataHolder>());
											Intent intent = new Intent();
											intent.setAction("AudioService");
											intent.putExtra("action", "stop1");
											intent.setPackage(getActivity().getPackageName());

											getActivity().sendBroadcast(intent);
										} else {
											// The current entry is removed from the controller's
											// list and the shortened list is handed back through
											// setQueue.
											playbackController.getQueue()
													.remove(playbackController.getCurrentIndex());
											playbackController.setQueue(playbackController.getQueue());

											playbackController.playAt(playbackController.getCurrentIndex() - 1);

										}

									} else {
										// Deleting from the middle keeps the same index, which now
										// points at the following track: with 4 tracks at index 1,
										// the old index 2 plays as index 1.
										playbackController.getQueue()
												.remove(playbackController.getCurrentIndex());
										playbackController.setQueue(playbackController.getQueue());
										playbackController.playAt(playbackController.getCurrentIndex());

									}

								} else {
									MediaUtils.showToastOnMainThread(getActivity(), "Encountered Error While Deleting " + currentFile.name);

								}
							} else {
								MediaUtils.showToastOnMainThread(getActivity(), "File doesn't Exist Removing From DataBase");

							}
							// Reached after a successful delete, a failed delete and a missing
							// file alike, so the database row is dropped in all three cases.
							SongDatabase db = new SongDatabase(getActivity());
							db.deleteSong(currentFile);

							// An empty queue after the removal clears the labels and hides the
							// controls.
							if (playbackController.getTrackCount() == 0) {
								resetDisplay();
							}

						}

					}
				}).show();

	}

	public void updateColors(int color) {
		// Theme 0 shows the color as a bitmap in the circle image; other themes fade the lower
		// container's background from the previous color to the new one over 300 ms.
		if (playbackController.getThemeIndex() == 0) {
			circleImage.setImageBitmap(MediaUtils.createColorBitmap(color));
		} else {
			MediaUtils.animateColor(lowerContainer, "backgroundColor", playbackController.getPreviousColor(), color, 300);
		}

		// SRC_IN keeps the progress drawable's shape and replaces its pixels with the given color.
		seekBar.getProgressDrawable().setColorFilter(color,
				PorterDuff.Mode.SRC_IN);

		// The thumb bitmap is tinted with only the red, green and blue parts of the color, so the
		// color's alpha is dropped.
		Bitmap resource_bm = MediaUtils.decodeBitmapResource(getResources(),
				R.drawable.head);

		Drawable OptionDrawable = new BitmapDrawable(getResources(),
				MediaUtils.tintBitmap(resource_bm, Color.red(color), Color.green(color),
						Color.blue(color)));

		seekBar.setThumb(OptionDrawable);
		// Both icons embed the current color, so they are redrawn each time the color changes.
		updateAudioModeIcon();
		updateRepeatIcon();

	}

	/**
	 * Sends a broadcast asking the audio service to start listening
	 */
	void sendStartListening() {
		// Every service command uses this pattern: the action string "AudioService", the command
		// name in the "action" extra, and setPackage so the broadcast reaches only receivers in
		// this app's package.
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "startListening");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast asking the audio service to activate the proximity sensor
	 */
	void sendSensorProximity() {
		// Chosen from the positive button of the voice activation dialog.
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "sensorProximity");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);

	}
	/**
	 * Tells the service to use keyword activation; sent from the dialog's negative button.
	 */
	void sendSensorKeyword() {
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "sensorKeyword");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);

	}

	/**
	 * Display a Material like Dialog asking user which voice Activation method
	 * to use
	 */
		void showVoiceActivationDialog() {

			// The dialog cannot be cancelled, so one of the two modes is always sent.
			MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

			builder.title("Voice Activation Method")
					.content("Select a Activation mode").positiveText("Hover Hand")
					.negativeText("Hands Free").cancelable(false).callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					sendSensorProximity();

					final SharedPreferences preferences = getActivity().getSharedPreferences(
							"OnlyOnce", Context.MODE_MULTI_PROCESS);

					// The "proxy" flag in the "OnlyOnce" preferences keeps the tutorial showing on
					// each choice until the user presses its OK button.
					if (preferences.getBoolean("proxy", true)) {
						MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
						builder.title("Tutorial").content("Now Hover your hand over the phone,preferably near the earpiece where the Proximity sensor is located.")
								.positiveText("OK").cancelable(false).callback(new MaterialDialog.ButtonCallback() {

							@Override
							public void onPositive(MaterialDialog dialog) {
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean("proxy", false);
								editor.commit();

							}
						});
						builder.show();

					}

				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					sendSensorKeyword();
					final SharedPreferences preferences = getActivity().getSharedPreferences(
							"OnlyOnce", Context.MODE_MULTI_PROCESS);
					// The "warn" flag is cleared before the messages are shown, so they appear
					// once even if the message screen is closed early.
					if (preferences.getBoolean("warn", true)) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("warn", false);
						editor.commit();

						String[] data = new String[]{
								"When \"hands free\" mode is enabled, google voice search will not work, so make sure that \"hands free\" is disabled before using google voice search",
								"On some devices the \"hands free\" mode might not work."};
						Intent intent = new Intent(getContext(),TransparentMessageActivity.class);
						intent.putExtra("messages",data);
						startActivity(intent);

					}


				}
			});

			// Each button shows the current color when its sensor setting is on and gray when it
			// is off.
			if(MediaUtils.getSensorSetting(getActivity(),MediaUtils.proximityTag)){
				builder.positiveColor(playbackController.getCurrentColor());
			}else {
				builder.positiveColor(Color.GRAY);
			}
			if(MediaUtils.getSensorSetting(getActivity(),MediaUtils.keywordTag)){
				builder.negativeColor(playbackController.getCurrentColor());
			}else {
				builder.negativeColor(Color.GRAY);
			}

			builder.show();
		}

	/**
	 * Seek track to position
	 * 
	 * @param pos
	 *            pos to seek to
	 */
	public void seekTo(int pos) {
		// pos is in milliseconds; the seek bar listener passes progress in seconds times 1000.
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "seekTo");
		intent.putExtra("seekTo", pos);
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Requests current position from the audio service
	 */
	public void requestSeek() {
		// The service's answer comes back to ReceiverPlayer under the "getSeek" action.
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "getSeek");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Asks the audio service to play or pause, or passes the request to the
	 * controller if the service is not running
	 */
	public void togglePlayPause() {
		// When the service is not running, the controller gets the "pausePlay" command directly,
		// since no receiver would pick up the broadcast.
		if (!MediaUtils.isAudioServiceRunning(getActivity())) {
			playbackController.startServiceCommand("pausePlay", 0);
		} else {
			Intent intent = new Intent();
			intent.setAction("AudioService");
			intent.putExtra("action", "pausePlay");
			intent.setPackage(getActivity().getPackageName());
			getActivity().sendBroadcast(intent);
		}

	}

	/**
	 * Load the media file at the given path
	 * 
	 * @param path
	 *            path of the media file
	 */
	public void loadTrack(String path) {
		// The task finishes later; notifyTrackChanged and the counter update run at once, before
		// the new track's info is read.
		new TrackInfoTask(path, true).execute("");
		playbackController.notifyTrackChanged();
		counterText.setText(playbackController.getCurrentIndex() + 1 + "/"
				+ playbackController.getTrackCount());
	}

	/**
	 * playingList becomes the task's autoPlay flag; false makes applyTrackInfo call
	 * updateVideoPlayback once loading ends.
	 */
	public void loadTrack(String path, boolean playingList) {
		new TrackInfoTask(path, playingList).execute("");
		playbackController.notifyTrackChanged();
		counterText.setText(playbackController.getCurrentIndex() + 1 + "/"
				+ playbackController.getTrackCount());

	}

	/**
	 * Method To Hide the seek controls when playback stops
	 */
	void hideControls() {
		// The alpha check makes repeated calls do nothing while the controls are already hidden or
		// fading out.
		if (seekBar.getAlpha() > 0.0f) {
			ViewPropertyAnimator.animate(currentTimeText).alpha(0).setDuration(300);
			ViewPropertyAnimator.animate(durationText).alpha(0).setDuration(300);
			ViewPropertyAnimator.animate(seekBar).alpha(0).setDuration(300);
			// The play button's background must be an AnimationDrawable; the running frames are
			// stopped before the pausing animation is set.
			AnimationDrawable anim = (AnimationDrawable) playButton
					.getBackground();
			if (anim.isRunning()) {
				anim.stop();
			}

			playButton.setBackgroundResource(R.drawable.pausing);
			anim = (AnimationDrawable) playButton.getBackground();
			anim.start();

			// Runs 350 ms later, after the 300 ms fade, so the controls slide away only once they
			// are invisible.
			seekBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					int temp = playbackController.getScreenHeight();
					// This reduces to temp / 6 in integer math: a height of 1920 moves the seek
					// bar 320 pixels down.
					int ty = temp
							- (temp - (temp / 6));
					ViewPropertyAnimator.animate(currentTimeText).translationX(-40);
					ViewPropertyAnimator.animate(durationText).translationX(40);
					ViewPropertyAnimator.animate(seekBar).translationY(ty);

				}
			}, 350);

		}
	}

	/**
	 * Method to Show the seek controls when playback starts
	 */
	void showControls() {
		// The alpha is checked inside the delayed runnable, so the state after 400 ms decides
		// whether the show animation runs.
		seekBar.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (seekBar.getAlpha() < 1.0f) {
					AnimationDrawable anim = (AnimationDrawable) playButton
							.getBackground();
					if (anim.isRunning()) {
						anim.stop();
					}

					playButton.setBackgroundResource(R.drawable.playing);
					anim = (AnimationDrawable) playButton.getBackground();

					anim.start();

					ViewPropertyAnimator.animate(currentTimeText).alpha(1)
							.translationX(0).setDuration(400);
					ViewPropertyAnimator.animate(durationText).alpha(1)
							.translationX(0).setDuration(400);
					// Setting translation back to 0 undoes the slides from hideControls.
					ViewPropertyAnimator.animate(seekBar).alpha(1)
							.translationY(0).setDuration(500)
							.setInterpolator(new DecelerateInterpolator());

				}

			}
		}, 400);

	}

	/**
	 * Updates Seek Timeline from the video view
	 */
	void updateSeekProgress() {
		// Does nothing without a VideoView; audio positions come through the getSeek broadcast.
		if (videoView != null) {
			long pos = videoView.getCurrentPosition();

			// The cast applies to pos before the division, so 125400 ms becomes progress 125
			// seconds.
			seekBar.setProgress((int) pos / 1000);

			long sec = pos / 1000;
			long minut = sec / 60;
			long hour = minut / 60;
			// 3725000 ms gives sec 3725, minut 62 and hour 1, shown as "1:02:05"; 125000 ms stays
			// under an hour and shows "02:05".
			if (hour > 0) {
				currentTimeText.setText(String.format("%d:%02d:%02d", hour,
						minut % 60, sec % 60));
			} else {
				currentTimeText.setText(String.format("%02d:%02d", minut,
						sec % 60));
			}
		}
	}

	/**
	 * Start Timer for scheduled task that updates the video position or
	 * requests the current position from the audio service
	 */
	public void startProgressTimer() {
		// Stopping first keeps a single timer running even when start is called twice.
		stopProgressTimer();
		progressTimer = new Timer();
		progressTask = new TimerTask() {
			@Override
			public void run() {
				// The same test as togglePlayback: a video track outside audio mode reads the
				// VideoView on the UI thread, everything else asks the service for its position.
				if (mediaType != 0 && !playbackController.isAudioMode()) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateSeekProgress();
						}
					});
				} else
					requestSeek();

			}
		};

		// First run after 400 ms, then every 1000 ms on the Timer's own thread.
		progressTimer.scheduleAtFixedRate(progressTask, 400, 1000); // do this
		// every
		// 1000ms
	}

	public void stopProgressTimer() {
		// Safe to call when nothing is scheduled; the fields are nulled because a cancelled
		// java.util.Timer cannot schedule new tasks.
		if (progressTask != null) {
			progressTask.cancel();
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
		}

		progressTimer = null;
		progressTask = null;
	}

	/**
	 * Stop updating seek position and hide ui
	 */
	void stopPlayback() {
		stopProgressTimer();
		hideControls();
	}

	/**
	 * Start updating seek position and show ui
	 */
	void startPlayback() {
		startProgressTimer();
		showControls();

	}

	/**
	 * Setup pager to show images on album art
	 */
	void setupViewPager() {

		// The adapter is built here but attached to the pager only in PagerSetupTask's
		// onPostExecute.
		pagerAdapter = new AlbumArtPagerAdapter(getActivity(), playbackController);
		directionalViewPager.setVisibility(View.VISIBLE);
		directionalViewPager.setOrientation(LinearLayout.VERTICAL);

		new PagerSetupTask(directionalViewPager).execute();

		pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int arg0) {

				// Only a selection following a touch schedules a track change; text labels update
				// for every selection.
				if (userSwiping) {
					scheduleTrackChange(arg0);
				}

				SingleDataHolder track = playbackController.getTrack(arg0);
				trackNameText.setText(track.name);
				albumText.setText(track.album);
				artistText.setText(track.artist);
				return;

			}

		};

		directionalViewPager.setOnPageChangeListener(pageChangeListener);

		viewPagerTouchListener = new android.view.View.OnTouchListener() {
			int downX, downY;

			@Override
			public boolean onTouch(android.view.View v, MotionEvent event) {

				// The touch-down point is kept so a later ACTION_UP can tell a tap from a swipe.
				if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					downY = (int) event.getY();
					userSwiping = true;

				} else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
					// A finger that moved more than 5 pixels on either axis is a swipe, left to
					// the pager; a smaller move counts as a tap and opens the options dialog.
					if (event.getX() > downX + 5 || event.getX() < downX - 5) {
						return false;

					}
					if (event.getY() > downY + 5 || event.getY() < downY - 5) {
						return false;
					}

					SongDatabase db = new SongDatabase(getActivity());

					// The favourite label is chosen when the dialog opens, from the database state
					// of the current track.
					boolean isFav = db.isFavourite(playbackController
							.getTrack(playbackController.getCurrentIndex()).id);
					String favString = "Favourite";
					if (isFav) {
						favString = "UnFavourite";
					}

					MaterialDialog.Builder builder = new MaterialDialog.Builder(
							getActivity());
					builder.title("Current track options").negativeText("Cancel")
							.negativeColor(playbackController.getCurrentColor()).items(new String[]{"Track Info",favString, "Delete"})
							.itemsCallback(new MaterialDialog.ListCallback() {

								@Override
								public void onSelection(MaterialDialog arg0,
										android.view.View arg1, int arg2,
										CharSequence arg3) {
									// Item positions: 0 opens track info, 1 toggles the favourite,
									// 2 deletes the file.
									if (arg2 == 0) {

										int[] data = new int[2];
										playButton.getLocationOnScreen(data);

										Intent intent = new Intent();
										intent.setClass(
												getActivity(),
												com.DradaVio.VcMusicPlayer.Activities.DisplayTrackInfo.class);
										intent.putExtra("currentColor",
												playbackController.getCurrentColor());
										intent.putExtra(
												"trackId",
												playbackController
														.getTrack(
																playbackController
																		.getCurrentIndex()).id);
										intent.putExtra(
												"av",
												playbackController
														.getTrack(
																playbackController
																		.getCurrentIndex()).av);
										// The play button's horizontal screen position is sent,
										// along with color, id, av and theme of the current track.
										intent.putExtra("x", data[0]);
										intent.putExtra("theme", playbackController.getThemeIndex());

										getActivity().startActivity(intent);
										getActivity()
												.overridePendingTransition(
														0, 0);

									} else if (arg2 == 1) {
										SongDatabase db = new SongDatabase(
												getActivity());
										boolean isFav = db
												.isFavourite(playbackController
														.getTrack(
																playbackController
																		.getCurrentIndex()).id);

										if (isFav) {
											db.removeFavourite(playbackController
													.getTrack(
															playbackController
																	.getCurrentIndex()).id);

										} else {
											db.addFavourite(playbackController
													.getTrack(
															playbackController
																	.getCurrentIndex()).id);
										}
										playbackController.notifyTrackChanged();
									} else if (arg2 == 2) {

										// confirmDeleteTrack only shows the dialog, so
										// notifyTrackChanged runs before the user answers.
										confirmDeleteTrack();
										playbackController.notifyTrackChanged();

									}

								}
							}).show();

				}

				// Always returns false so the pager still receives every event and can scroll.
				return false;
			}
		};

		directionalViewPager.setOnTouchListener(viewPagerTouchListener);

	}

	void updateAudioModeIcon() {
		// In audio mode the theme's selected icon is tinted with the current color; otherwise the
		// plain icon for the theme is shown.
		if (playbackController.isAudioMode()) {
			if (playbackController.getThemeIndex() == 0) {
				audioModeButton
						.setImageBitmap(MediaUtils.tintBitmap(
								MediaUtils.decodeBitmapResource(getResources(),
										R.drawable.audio_mode_selected), Color
										.red(playbackController.getCurrentColor()), Color
										.green(playbackController.getCurrentColor()), Color
										.blue(playbackController.getCurrentColor())));
			} else {
				audioModeButton
						.setImageBitmap(MediaUtils.tintBitmap(
								MediaUtils.decodeBitmapResource(
										getResources(),
										R.drawable.invert_audio_mode_selected),
								Color.red(playbackController.getCurrentColor()), Color
										.green(playbackController.getCurrentColor()), Color
										.blue(playbackController.getCurrentColor())));
			}

		} else {
			if (playbackController.getThemeIndex() == 0) {
				audioModeButton.setImageResource(R.drawable.audio_mode);
			} else {
				audioModeButton.setImageResource(R.drawable.invert_audio_mode);
			}

		}
	}

	void updateRepeatIcon() {
		// Mode 0 and 1 use fixed icons, mode 2 uses the first icon tinted with the current color,
		// inverted for theme 1; any other value leaves the icon unchanged.
		if (playbackController.getRepeatMode() == 0) {
			repeatButton.setImageResource(R.drawable.newrepeat);
		} else if (playbackController.getRepeatMode() == 1) {
			repeatButton.setImageResource(R.drawable.newrepeat1);
		} else if (playbackController.getRepeatMode() == 2) {
			int color = playbackController.getCurrentColor();
			if (playbackController.getThemeIndex() == 1) {
				color = ColorUtils2.invert(playbackController.getCurrentColor());
			}
			repeatButton
					.setImageBitmap(MediaUtils.tintBitmap(
							MediaUtils.decodeBitmapResource(getResources(),
									R.drawable.newrepeat), Color.red(color), Color
									.green(color), Color
									.blue(color)));
		}

	}

	void setupVideoView() {

		// Called from playMedia whenever videoView is null, so the view is looked up again and all
		// listeners registered afresh.
		videoView = (VideoView) rootView.findViewById(R.id.videoView);

		final android.view.View.OnTouchListener videoViewTouchEventListener = new android.view.View.OnTouchListener() {
			boolean consumeTouch;
			int downX = 0, downY = 0;

			@Override
			public boolean onTouch(android.view.View v, MotionEvent event) {
				if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
					downX = (int) event.getX();
					downY = (int) event.getY();

					// A touch starting at x from 30 up to the value of getScreenHeight is
					// consumed; touches outside that range pass through.
					if (downX >= 30
							&& downX <= playbackController.getScreenHeight()) {
						consumeTouch = true;
					} else {
						consumeTouch = false;
					}

				} else if (event.getAction() == android.view.MotionEvent.ACTION_UP
						&& !(event.getX() > downX + 5 || event.getX() < downX - 5)
						&& !(event.getY() > downY + 5 || event.getY() < downY - 5)) {

					// A tap within 5 pixels opens Fullscreen with the current index, the playing
					// position in milliseconds, the queue as Files and the matching album ids.
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							com.DradaVio.VcMusicPlayer.Activities.Fullscreen.class);
					intent.putExtra("pos", playbackController.getCurrentIndex());
					intent.putExtra("time", videoView.getCurrentPosition());
					ArrayList<File> path = new ArrayList<File>();
					ArrayList<String> list = playbackController.getPaths();
					ArrayList<Integer> albumIds = new ArrayList<Integer>();
					int arrayLength = list.size();
					for (int i = 0; i < arrayLength; i++) {
						File file = new File(list.get(i));
						path.add(file);
						albumIds.add(playbackController.getTrack(i).albumId);
					}
					intent.putExtra("list", path);
					intent.putExtra("albumIds", albumIds);

					// The local video is stopped and hidden and the field cleared, so the next
					// playMedia rebuilds it through setupVideoView.
					if (videoView != null) {
						if (videoView.getVisibility() == android.view.View.VISIBLE) {
							videoView.stopPlayback();
							videoView
									.setVisibility(android.view.View.INVISIBLE);
						}
					}
					videoView = null;
					// The result comes back in onActivityResult with activityRequestCode.
					startActivityForResult(intent, activityRequestCode);

				}

				// Returns the decision taken on ACTION_DOWN for all later events of the gesture.
				return consumeTouch;
			}
		};

		// Setup video View
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true reports the error as handled, so VideoView does not call the
				// completion listener and playback does not move to the next track.
				Log.e("some errors", "video bug");
				return true;
			}
		});

		videoView.setOnTouchListener(videoViewTouchEventListener);

		MediaPlayer.OnPreparedListener listener = new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				videoReady = true;
				// A pending position from Fullscreen or changeToVideo is applied once and reset to
				// 0 so later videos start from the beginning.
				if (seekPendingPosition != 0) {
					videoView.seekTo(seekPendingPosition);
					seekPendingPosition = 0;
				}
				// Clears the "Preparing video" message that TrackInfoTask shows before loading.
				playbackController.dismissMessage();
				videoView.start();
			}
		};

		videoView.setOnPreparedListener(listener);

		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// A finished video moves the controller to the next index.
				playbackController.playAt(playbackController.getCurrentIndex() + 1);

			}
		};
		videoView.setOnCompletionListener(completionListener);

	}

	void switchToAudio() {
		// Without a VideoView the service is told to start at position 0.
		int position = 0;
		if (videoView != null) {
			position = videoView.getCurrentPosition();

		}

		// With skipNextLoad set, the next applyTrackInfo does not call playMedia again for this
		// track.
		skipNextLoad = true;
		playMedia(playbackController.getPath(playbackController.getCurrentIndex()));
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "changeToAudio");
		intent.putExtra("currentPosition", position);
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	void switchToVideo() {
		// Used when no VideoView exists; the receiver's changeToVideo branch takes a
		// currentPosition extra and reloads the track as video.
		Intent intent = new Intent();
		intent.setAction("AudioService");
		intent.putExtra("action", "changeToVideo");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}

	void stopSwitchTimer() {
		// Same cleanup as stopProgressTimer: cancel, purge and null so a new Timer is built next
		// time.
		if (switchTask != null) {
			switchTask.cancel();
		}
		if (switchTimer != null) {
			switchTimer.cancel();
			switchTimer.purge();
		}

		switchTimer = null;
		switchTask = null;
	}

	void scheduleTrackChange(final int index) {
		// Each new selection cancels the previous pending change, so swiping quickly through 3, 4
		// and 5 plays only 5, 900 ms after the last selection.
		stopSwitchTimer();
		switchTimer = new Timer();
		switchTask = new TimerTask() {
			@Override
			public void run() {
				// A page that already matches the current index does not restart the track.
				if (index != playbackController.getCurrentIndex()) {
					playbackController.playAt(index);
				}
				// The task stops its own timer after the first run, so the 500 ms period never
				// repeats.
				stopSwitchTimer();

			}
		};

		switchTimer.scheduleAtFixedRate(switchTask, 900, 500);
	}

	void playMedia(final String path) {
		// Three outcomes: a video track in audio mode and any non-video track both tear down the
		// VideoView and show the pager; a video track outside audio mode hides the pager and loads
		// the path into the VideoView.
		if (mediaType == 1) {
			if (playbackController.isAudioMode()) {
				if (videoView != null) {
					if (videoView.getVisibility() == android.view.View.VISIBLE) {
						videoView.stopPlayback();
						videoView.setVisibility(android.view.View.INVISIBLE);
					}
				}
				// Clearing the field makes the next video load find the view and register its
				// listeners again.
				videoView = null;

				if (directionalViewPager.getVisibility() == android.view.View.INVISIBLE) {
					directionalViewPager
							.setVisibility(android.view.View.VISIBLE);
				}

			} else {
				if (directionalViewPager.getVisibility() == android.view.View.VISIBLE) {
					directionalViewPager
							.setVisibility(android.view.View.INVISIBLE);
				}
				if (videoView == null) {
					setupVideoView();
				}
				if (videoView.getVisibility() == android.view.View.INVISIBLE) {
					videoView.setVisibility(android.view.View.VISIBLE);
				}
				// videoReady stays false until onPrepared, and the video starts only from that
				// callback.
				videoReady = false;
				videoView.setVideoPath(path);

			}

		} else {
			if (videoView != null) {
				if (videoView.getVisibility() == android.view.View.VISIBLE) {
					videoView.stopPlayback();
					videoView.setVisibility(android.view.View.INVISIBLE);
				}
			}
			videoView = null;

			if (directionalViewPager.getVisibility() == android.view.View.INVISIBLE) {
				directionalViewPager.setVisibility(android.view.View.VISIBLE);
			}
		}

	}

	public void togglePlayback() {
		// Same test as the progress timer: video tracks outside audio mode toggle the VideoView,
		// everything else goes to the service.
		if (!playbackController.isAudioMode() && mediaType != 0) {
			toggleVideoPlayPause();
		} else {
			togglePlayPause();

		}
	}

	void toggleVideoPlayPause() {
		// Requires videoView to exist; pausing stops the timer and hides the controls before
		// pausing.
		if(videoView.isPlaying()){
			stopProgressTimer();
			hideControls();
			videoView.pause();
		}
		else {
			// When the video is still preparing, onPrepared starts it later, but the timer and
			// controls start now.
			if (videoReady) {
				videoView.start();
			}
			startProgressTimer();
			showControls();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only Fullscreen's result is handled; any other request code or a cancelled result
		// changes nothing.
		if (requestCode == activityRequestCode) {

			if (Activity.RESULT_OK == resultCode) {

				int pos = data.getExtras().getInt("pos");
				// The position comes back under "times" and is used by onPrepared after loadTrack
				// prepares the video again.
				seekPendingPosition = data.getExtras().getInt("times");
				playbackController.selectTrack(pos);
				loadTrack(playbackController.getPath(playbackController.getCurrentIndex()));

			}

		}

	}

	void refreshMediaMode() {
		// For video tracks the current VideoView decides the direction: one showing means switch
		// to audio, none means ask for video; other tracks only update the icon.
		if (mediaType == 1) {
			if (videoView != null) {
				switchToAudio();
			} else {
				switchToVideo();
			}
		}

		updateAudioModeIcon();

	}

	void toggleAudioMode() {
		// applyAudioMode runs before refreshMediaMode so that playMedia already sees the new mode.
		if (playbackController.isAudioMode()) {
			playbackController.setAudioMode(false);
		} else {
			playbackController.setAudioMode(true);
		}

		playbackController.applyAudioMode();
		refreshMediaMode();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The host activity must implement PlaybackControl or this cast throws.
		playbackController = (PlaybackControl) getActivity();
		if (playbackController.getThemeIndex() == 0) {
			rootView = inflater.inflate(R.layout.fragmentplayer, container,
					false);
		} else {
			rootView = inflater.inflate(R.layout.fragmentplayertheme1,
					container, false);
		}

		// Registered here and unregistered in onDestroyView, so the receiver lives as long as this
		// view.
		playerReceiver = new ReceiverPlayer();

		final IntentFilter filter = new IntentFilter("Player");
		getActivity().registerReceiver(playerReceiver, filter);

		currentTimeText = (CustomTextView) rootView
				.findViewById(R.id.currenttime);
		durationText = (CustomTextView) rootView.findViewById(R.id.duration);
		seekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
		counterText = (CustomTextView) rootView.findViewById(R.id.totalItem);
		trackNameText = (CustomTextView) rootView
				.findViewById(R.id.playertrackname);
		artistText = (CustomTextView) rootView
				.findViewById(R.id.playerartistname);
		albumText = (CustomTextView) rootView
				.findViewById(R.id.playeralbumname);
		equalizerButton = (ImageView) rootView.findViewById(R.id.eq);
		final ImageView helpButton = (ImageView) rootView.findViewById(R.id.help);
		ImageView voiceButton = (ImageView) rootView.findViewById(R.id.shake);
		final ImageView settingsButton = (ImageView) rootView.findViewById(R.id.set);
		audioModeButton = (ImageView) rootView.findViewById(R.id.audiomode);
		ImageView shuffleButton = (ImageView) rootView
				.findViewById(R.id.btnshuffle);
		repeatButton = (ImageView) rootView.findViewById(R.id.btnrepeat);
		playButton = (ImageView) rootView.findViewById(R.id.play);
		nextButton = (ImageView) rootView.findViewById(R.id.next);
		previousButton = (ImageView) rootView.findViewById(R.id.previous);
		// Theme 0 layouts have the circle image and other themes the lower container; updateColors
		// uses the one matching the theme.
		if (playbackController.getThemeIndex() == 0) {
			circleImage = (CircularImageView) rootView
					.findViewById(R.id.circle);
		} else {
			lowerContainer = (LinearLayout) rootView
					.findViewById(R.id.lowerContainer);
		}

		directionalViewPager = (DirectionalViewPager) rootView
				.findViewById(R.id.directionalViewPager);

		setupViewPager();

		// Starting tint for the progress bar, used until updateColors sets the track's color.
		seekBar.getProgressDrawable().setColorFilter(
				Color.rgb(186, 85, 211), PorterDuff.Mode.SRC_IN);

		seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user seek; progress in seconds becomes milliseconds, so 42
				// seeks to 42000.
				if (fromUser) {
					if (playbackController.isAudioMode() || mediaType == 0) {
						seekTo(progress * 1000);
					} else {
						if(videoView!=null){
						videoView.seekTo(progress * 1000);}
					}
					// Progress is set again after the seek request.
					FragmentPayer.this.seekBar.setProgress(progress);
				}
			}
		};
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		// Button OnClick Listeners
		View.OnClickListener playButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				if (playbackController.isAudioMode() || mediaType == 0) {
					togglePlayPause();
				} else {
					toggleVideoPlayPause();

				}
			}
		};
		playButton.setOnClickListener(playButtonListener);
		playButton
				.setOnLongClickListener(new android.view.View.OnLongClickListener() {

					@Override
					public boolean onLongClick(android.view.View v) {
						// A long press sends "stop" and returns true so the normal click does not
						// also fire.
						Intent intent = new Intent();
						intent.setAction("AudioService");
						intent.putExtra("action", "stop");
						intent.setPackage(getActivity().getPackageName());
						getActivity().sendBroadcast(intent);
						return true;
					}
				});
		
		View.OnClickListener nextButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				if (playbackController.getTrackCount() > 0) {
					SingleDataHolder currentTrack = playbackController
							.getTrack(playbackController.getCurrentIndex());
					// Video tracks outside audio mode advance through the controller; everything
					// else asks the service for the next track.
					if (currentTrack.av == 1 && !playbackController.isAudioMode()) {

						playbackController.playAt(playbackController.getCurrentIndex() + 1);

					} else {
						Intent intent = new Intent();
						intent.setAction("AudioService");
						intent.putExtra("action", "next");
						intent.setPackage(getActivity().getPackageName());
						getActivity().sendBroadcast(intent);
					}
				}

			}
		};
		nextButton.setOnClickListener(nextButtonListener);

		View.OnClickListener previousButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {

				if (playbackController.getTrackCount() > 0) {
					SingleDataHolder currentTrack = playbackController
							.getTrack(playbackController.getCurrentIndex());
					if (currentTrack.av == 1 && !playbackController.isAudioMode()) {
						if (videoView != null) {
							// More than 5 seconds in, previous restarts the video: at 7000 ms it
							// seeks to 0, at 3000 ms it plays the previous index.
							if (videoView.getCurrentPosition() > 5000) {
								videoView.seekTo(0);
							} else {

								playbackController.playAt(playbackController
										.getCurrentIndex() - 1);

							}
						} else {
							
							playbackController.playAt( playbackController
									.getCurrentIndex() - 1);

						}
					} else {
						Intent intent = new Intent();
						intent.setAction("AudioService");
						intent.putExtra("action", "previous");
						intent.setPackage(getActivity().getPackageName());
						getActivity().sendBroadcast(intent);
					}
				}

			}
		};
		previousButton.setOnClickListener(previousButtonListener);

		View.OnClickListener controlsOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				// One listener serves several buttons and branches on the view id.
				if (view.getId() == R.id.audiomode) {
					toggleAudioMode();
				} else if (view.getId() == R.id.shake) {

					final SharedPreferences preferences = getActivity().getSharedPreferences(
							"OnlyOnce", Context.MODE_MULTI_PROCESS);

					// The first press shows a tutorial and starts listening only after OK; later
					// presses start listening at once.
					if (preferences.getBoolean("longPress", true)) {
						MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
						builder.title("Tutorial").content("Long Press this button for more option.").positiveText("OK").cancelable(false)
								.callback(new MaterialDialog.ButtonCallback() {

									@Override
									public void onPositive(MaterialDialog dialog) {
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean("longPress", false);
										editor.commit();
										sendStartListening();

									}
								});
						builder.show();

					} else {
						sendStartListening();
					}

				} else if (view.getId() == R.id.eq) {

					// The service answers with an "audioFx" broadcast, and ReceiverPlayer opens
					// the equalizer screen from it.
					Intent intent = new Intent();
					intent.setAction("AudioService");
					intent.putExtra("action", "getAudioFx");
					intent.setPackage(getActivity().getPackageName());
					getActivity().sendBroadcast(intent);

				} else if (view.getId() == R.id.set) {
					// The button's window position is sent as x and y with the color and theme.
					int[] data = new int[2];
					settingsButton.getLocationInWindow(data);

					Intent intent = new Intent();
					intent.setClass(
							getActivity(),
							com.DradaVio.VcMusicPlayer.Activities.Settings.class);
					intent.putExtra("currentColor", playbackController.getCurrentColor());
					intent.putExtra("x", data[0]);
					intent.putExtra("y", data[1]);
					intent.putExtra("theme",playbackController.getThemeIndex());
					startActivity(intent);
					getActivity().overridePendingTransition(0, 0);
				} else if (view.getId() == R.id.btnshuffle) {

					if (playbackController.getTrackCount() > 0) {
						// The current track is found by id in the shuffled list and selected there
						// before the queue is replaced, so the same track stays current; with
						// queue A, B, C on B shuffled to C, B, A, index 1 is selected.
						if (playbackController.getCurrentIndex() != -1) {

							SingleDataHolder currentTrack = playbackController
									.getTrack(playbackController.getCurrentIndex());
							int id = currentTrack.id;

							ArrayList<SingleDataHolder> shuffledList = MediaUtils
									.shuffleList(playbackController.getQueue());
							int tlistSize = shuffledList.size();
							// Stops at the first match, so with duplicate ids the earliest one in
							// the shuffled order is chosen.
							for (int i = 0; i < tlistSize; i++) {
								if (id == shuffledList.get(i).id) {
									playbackController.selectTrack(i);
									break;
								}
							}
							playbackController.setQueue(shuffledList);
							MediaUtils.showToastOnMainThread(getActivity(),
									"Queue Shuffled");
							playbackController.refreshQueue();

						} else {
							// With no current index the queue is shuffled and nothing is selected.
							ArrayList<SingleDataHolder> shuffledList = MediaUtils
									.shuffleList(playbackController.getQueue());
							playbackController.setQueue(shuffledList);
							MediaUtils.showToastOnMainThread(getActivity(),
									"Queue Shuffled");
						}
					} else {
						MediaUtils.showToastOnMainThread(getActivity(),
								"Queue is empty");
					}

				} else if (view.getId() == R.id.btnrepeat) {
					// Repeat cycles 0, 1, 2, then back to 0; any other value is left unchanged.
					if (playbackController.getRepeatMode() == 0) {
						playbackController.setRepeatMode(1);

					} else if (playbackController.getRepeatMode() == 1) {
						playbackController.setRepeatMode(2);

					} else if (playbackController.getRepeatMode() == 2) {
						playbackController.setRepeatMode(0);
					}
					updateRepeatIcon();
				} else if (view.getId() == R.id.help) {

					MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
					builder.title("Options")
							.negativeText("Cancel")
							.negativeColor(playbackController.getCurrentColor())
							.items(new String[] { "Help",
									"About","Share","Floating Widget"})
							.itemsCallback(new MaterialDialog.ListCallback() {

								@Override
								public void onSelection(MaterialDialog dialog,
										android.view.View arg1, int arg2,
										CharSequence arg3) {
									// Item positions: 0 Help, 1 About, 2 Share, 3 Floating Widget;
									// Help and About receive the help button's window position.
									if (arg2 == 0) {
										int[] data = new int[2];
										helpButton.getLocationInWindow(data);
										Intent intent = new Intent();
										intent.setClass(
												getActivity(),
												com.DradaVio.VcMusicPlayer.Activities.Help.class);
										intent.putExtra("currentColor",
												playbackController.getCurrentColor());
										intent.putExtra("x", data[0]);
										intent.putExtra("y", data[1]);
										intent.putExtra("theme",playbackController.getThemeIndex());
										startActivity(intent);
										getActivity().overridePendingTransition(
												0, 0);

									} else if (arg2 == 1) {
										int[] data = new int[2];
										helpButton.getLocationInWindow(data);
										Intent intent = new Intent();
										intent.setClass(
												getActivity(),
												com.DradaVio.VcMusicPlayer.Activities.About.class);
										intent.putExtra("currentColor",
												playbackController.getCurrentColor());
										intent.putExtra("x", data[0]);
										intent.putExtra("y", data[1]);
										intent.putExtra("theme",playbackController.getThemeIndex());
										startActivity(intent);
										getActivity().overridePendingTransition(
												0, 0);
									}else if(arg2 == 2){
										Intent intent = new Intent();
										intent.setClass(
												getActivity(),
												SocialLogin.class);

										startActivity(intent);

									}
									else if(arg2 == 3){
										Intent intent = new Intent();
										intent.setClass(getContext(), FloatingWidgetSelection.class);
										intent.putExtra("currentColor",
												playbackController.getCurrentColor());
										startActivity(intent);


									}
								}
							}).show();

				}

			}
		};

		// Long presses show a label toast, except the voice button which opens the activation
		// dialog; returning true stops the click from firing too.
		View.OnLongClickListener controlsOnLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(android.view.View view) {
				if (view.getId() == R.id.audiomode) {

					MediaUtils.showToastOnMainThread(getActivity(),
							"AudioMode");

				} else if (view.getId() == R.id.shake) {
					showVoiceActivationDialog();

				} else if (view.getId() == R.id.eq) {
					MediaUtils.showToastOnMainThread(getActivity(),
							"Equalizer");
				} else if (view.getId() == R.id.set) {
					MediaUtils.showToastOnMainThread(getActivity(),
							"Settings");
				} else if (view.getId() == R.id.help) {
					MediaUtils.showToastOnMainThread(getActivity(),
							"More Options");
				}

				return true;

			}
		};

		// Shuffle and repeat get only the click listener, so a long press on them does nothing
		// special.
		audioModeButton.setOnClickListener(controlsOnClickListener);
		voiceButton.setOnClickListener(controlsOnClickListener);
		settingsButton.setOnClickListener(controlsOnClickListener);
		equalizerButton.setOnClickListener(controlsOnClickListener);
		shuffleButton.setOnClickListener(controlsOnClickListener);
		repeatButton.setOnClickListener(controlsOnClickListener);
		helpButton.setOnClickListener(controlsOnClickListener);

		audioModeButton.setOnLongClickListener(controlsOnLongClickListener);
		voiceButton.setOnLongClickListener(controlsOnLongClickListener);
		settingsButton.setOnLongClickListener(controlsOnLongClickListener);
		equalizerButton.setOnLongClickListener(controlsOnLongClickListener);
		helpButton.setOnLongClickListener(controlsOnLongClickListener);

		// Audio Mode
	
		updateAudioModeIcon();

		updateRepeatIcon();

		// When restoring, the current track loads directly here, and PagerSetupTask skips its own
		// load for that case.
		if (playbackController.isRestoringState()) {
			loadCurrentTrack();
		}

		return rootView;

	}

	@Override
	public void onPause() {

		// Only a video track outside audio mode with a live VideoView stores its position.
		if (playbackController.getTrackCount() > 0) {
			SingleDataHolder currentTrack = playbackController
					.getTrack(playbackController.getCurrentIndex());
			if (currentTrack.av == 1 && !playbackController.isAudioMode()) {
				if (videoView != null) {
					savedVideoPosition = videoView.getCurrentPosition();
				}
			}
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {

		// When playback should keep running, a video in progress is moved to audio so the service
		// can continue it after the view is gone.
		if (playbackController.shouldKeepRunning()) {
			if (playbackController.getTrackCount() > 0) {
				SingleDataHolder currentTrack = playbackController
						.getTrack(playbackController.getCurrentIndex());
				if (currentTrack.av == 1 && !playbackController.isAudioMode()) {
					playbackController.setAudioMode(true);
					playbackController.applyAudioMode();
					if (videoView != null) {
						// Set before playMedia so the following applyTrackInfo does not load the
						// media a second time.
						skipNextLoad = true;
						playMedia(playbackController.getPath(playbackController
								.getCurrentIndex()));
						Intent intent = new Intent();
						intent.setAction("AudioService");
						intent.putExtra("action", "changeToAudio");
						// Uses the position saved in onPause, which runs before onDestroyView.
						intent.putExtra("currentPosition", savedVideoPosition);
						intent.setPackage(getActivity().getPackageName());
						getActivity().sendBroadcast(intent);
					}
				}
			}
		}
		// The timer and receiver are stopped before super so no callback reaches the released
		// views.
		stopProgressTimer();
		getActivity().unregisterReceiver(playerReceiver);
		super.onDestroyView();

	}

	/**
	 * The background step does nothing; the task only defers attaching the adapter to
	 * onPostExecute on the main thread.
	 */
	class PagerSetupTask extends AsyncTask<String, Void, String> {
		DirectionalViewPager pager;

		protected String runInBackground(String... params) {

			return null;
		}

		protected void applyPagerSetup(String result) {
			pager.setAdapter(pagerAdapter);
			// The current track loads without autoplay only when the queue has tracks, the service
			// runs and no state is being restored.
			if (playbackController.getTrackCount() > 0 && MediaUtils.isAudioServiceRunning(getActivity()) && playbackController.isRestoringState() == false) {
				String fileName = playbackController
						.getPath(playbackController.getCurrentIndex());

				loadTrack(fileName, false);

			}

			// Moves the pager to the current index once the adapter is attached.
			if (playbackController.getTrackCount() > 0) {
				directionalViewPager
						.setCurrentItem(playbackController.getCurrentIndex());
			}
			super.onPostExecute(result);

		}
		public PagerSetupTask(DirectionalViewPager viewPager) {
			pager = viewPager;
		}

		@Override
		protected String doInBackground(String... params) {

			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			applyPagerSetup(result);

		}
	}

	class TrackInfoTask extends AsyncTask<String, Void, String> {

		/**
		 * track is filled in the background and read in onPostExecute; autoPlay false makes
		 * applyTrackInfo call updateVideoPlayback.
		 */
		SingleDataHolder track;
		boolean autoPlay;
		String trackPath;

		public TrackInfoTask(String trackPath, boolean autoPlay) {
			this.trackPath = trackPath;
			this.autoPlay = autoPlay;

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before loading; the "Preparing video" message is cleared in
			// onPrepared.
			if (!playbackController.isAudioMode()) {
				SingleDataHolder track = playbackController
						.getTrack(playbackController.getCurrentIndex());
				if (track.av == 1) {
					playbackController.showMessage("Preparing video");
				}
			}
			if (trackNameText != null) {

				// Hides the controls and clears userSwiping so the coming setCurrentItem does not
				// schedule another change.
				stopPlayback();
				userSwiping = false;

				// After 300 ms the pager scrolls smoothly to the current index, skipped when the
				// fragment is no longer attached.
				trackNameText.postDelayed(new Runnable() {

					@Override
					public void run() {
						Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									directionalViewPager.setCurrentItem(playbackController.getCurrentIndex(), true);

								}
							});
						}

					}
				}, 300);

			}

			super.onPreExecute();
		}

		protected String loadTrackInfo(String... params) {
			// Runs on the background thread and writes the duration into the controller's own
			// track object.
			long duration = MediaUtils.getDuration(trackPath);
			

			SingleDataHolder track = playbackController
					.getTrack(playbackController.getCurrentIndex());
			track.Time = duration;
			this.track = track;
			// mediaType is set before onPostExecute, so playMedia in applyTrackInfo uses this
			// track's type.
			mediaType = track.av;

			return null;
		}

		protected void applyTrackInfo(String result) {
			// track is null only when getTrack returned null, which shows an error toast.
			if (track != null) {
				if (trackNameText != null) {
					playbackController.setCurrentTrack(track);
					// Skips the load once when the media was already switched, then clears the
					// flag for later loads.
					if (!skipNextLoad) {
						playMedia(track.path);
					}
					skipNextLoad = false;
					trackNameText.postDelayed(new Runnable() {

						@Override
						public void run() {

							trackNameText.setText(track.name);
							// A track without artist and album gets a blank artist and the label
							// "Video".
							if (track.artist == null && track.album == null) {
								artistText.setText(" ");
								albumText.setText("Video");
							} else {
								artistText.setText(track.artist);
								albumText.setText(track.album);
							}
							durationText.setText(track.time);
							seekBar.setMax((int) (track.Time / 1000));

						}
					}, 400);

					// Video tracks outside audio mode start the progress timer and controls now;
					// audio tracks wait for the service's pausePlay broadcast.
					if (!playbackController.isAudioMode()) {
						if (track.av == 1) {
							startPlayback();
						}
					}
					if (!autoPlay) {
						updateVideoPlayback(track);
						
					}
				}
			} else {
				MediaUtils.showToastOnMainThread(getActivity(),
						"Error While Extracting info of media");
			}
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {

			return loadTrackInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {

			applyTrackInfo(result);
		}

	}

	public class ReceiverPlayer extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast must carry an "action" extra, which selects one branch below.
			String action = intent.getExtras().getString("action");

			if (action.equals("getSeek")) {
				// Same formatting as updateSeekProgress: 65000 ms sets progress 65 and shows
				// "01:05".
				long pos = intent.getExtras().getInt("getSeek");
				seekBar.setProgress((int) pos / 1000);

				long sec = pos / 1000;
				long minut = sec / 60;
				long hour = minut / 60;
				if (hour > 0) {
					currentTimeText.setText(String.format("%d:%02d:%02d", hour,
							minut % 60, sec % 60));
				} else {
					currentTimeText.setText(String.format("%02d:%02d", minut,
							sec % 60));
				}

			} else if (action.equals("pausePlay")) {
				String res = intent.getExtras().getString("pausePlay");
				// "playing" shows the controls and starts polling; any other value stops them.
				if (res.equals("playing")) {
					startPlayback();
				} else {
					stopPlayback();
				}
			} else if (action.equals("setInfo")) {
				// Selects the service's track index and loads it with autoplay.
				int pos = intent.getExtras().getInt("position");
				playbackController.selectTrack(pos);
				loadTrack(playbackController.getPath(pos));

			} else if (action.equals("stop")) {
				stopPlayback();

			} else if (action.equals("updateViewPager")) {
				refreshPager();

			} else if (action.equals("viewPagerNotify")) {
				// Refreshes the pages and hands the current track back to the controller without
				// reloading media.
				pagerAdapter.notifyDataSetChanged();
				playbackController.setCurrentTrack(playbackController.getTrack(playbackController.getCurrentIndex()));
			} else if (action.equals("audioFx")) {

				// Copies the equalizer data from the service broadcast into the equalizer screen's
				// intent, with the button's window position.
				int[] data = new int[2];
				equalizerButton.getLocationInWindow(data);
				Intent intent2 = new Intent();
				intent2.setClass(getActivity(),
						com.DradaVio.VcMusicPlayer.Activities.AudioFxActivity.class);
				intent2.putExtra("lowerEq",
						intent.getExtras().getShort("lowerEq"));
				intent2.putExtra("higherEq",
						intent.getExtras().getShort("higherEq"));
				intent2.putExtra("numberFr",
						intent.getExtras().getShort("numberFr"));
				intent2.putExtra("frequencies",
						intent.getExtras().getIntArray("frequencies"));
				intent2.putExtra("numberOfPresets",
						intent.getExtras().getInt("numberOfPresets"));
				intent2.putExtra("presetNames",
						intent.getExtras().getStringArray("presetNames"));
				intent2.putExtra("bandLevel",
						intent.getExtras().getIntArray("bandLevel"));
				intent2.putExtra("bassStrength",
						intent.getExtras().getInt("bassStrength"));
				intent2.putExtra("mediaId", intent.getExtras().getInt("mediaId"));
				intent2.putExtra("currentColor", playbackController.getCurrentColor());
				intent2.putExtra("x", data[0]);
				intent2.putExtra("y", data[1]);
				intent2.putExtra("theme",playbackController.getThemeIndex());
				startActivity(intent2);
				getActivity().overridePendingTransition(0, 0);

			} else if (action.equals("changeToVideo")) {
				// The position is kept until onPrepared seeks the reloaded video to it.
				seekPendingPosition = intent.getExtras().getInt(
						"currentPosition");
				loadTrack(playbackController.getPath(playbackController
						.getCurrentIndex()));

			} else if (action.equals("toggleAudioMode")) {
				playbackController.setAudioMode(intent.getExtras().getBoolean("audioMode"));
				refreshMediaMode();

			} else if (action.equals("changeViewPager")) {
				int pos = intent.getExtras().getInt("position");
				// Out-of-range indexes are ignored; clearing userSwiping keeps this selection from
				// scheduling a track change.
				if (pos >= 0 && pos < playbackController.getTrackCount()) {
					userSwiping = false;
					directionalViewPager.setCurrentItem(pos);

				}
			}

		}
	}

}
