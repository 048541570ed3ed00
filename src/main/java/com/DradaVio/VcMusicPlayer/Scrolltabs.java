/*
 * Runs the main three-page music screen: a pager with queue, player and library fragments, a
 * background that follows the current track's artwork color, and the play queue shared with the
 * audio service. The activity owns the queue list and the current index. Each edit changes them in
 * place, saves the queue through MediaUtils, and broadcasts an "AudioService" action so the
 * service reloads the queue or moves its position. The service answers with "Activity" broadcasts,
 * handled by PlaybackActionReceiver, which update the index, reload the queue, show or dismiss a
 * progress dialog, or finish the screen. Fragments are created lazily by the pager adapter or
 * recovered from the fragment manager after recreation, and calls into them are guarded against
 * null. Themes 0 and 1 choose the layout, how the background is drawn and whether the system bars
 * are tinted.
 */
package com.DradaVio.VcMusicPlayer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.DradaVio.VcMusicPlayer.Intro.InsertingValues;
import com.DradaVio.VcMusicPlayer.Intro.TransparentIntroActivity;
import com.DradaVio.VcMusicPlayer.Services.AudioService;
import com.DradaVio.VcMusicPlayer.Services.ImageDownloadService;
import com.DradaVio.VcMusicPlayer.SocialLogin.SocialLogin;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.ColorUtils2;
import android.support.v4.app.FragmentManager;
import unnamed.MediaUtils;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.PlaybackControl;
import unnamed.SongDatabase;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import unnamed.ZoomPageTransformer;

public class Scrolltabs extends FragmentActivity implements PlaybackControl {
    /**
     * Status Tint Support
     */
    private SystemBarTintManager tintManager;


    /**
     * Navigation Stuff
     */
    private int currentPosition = 0;
    /**
     * Sent to the service by sendAudioModeBroadcast and saved under "AudioMode" by
     * savePreferences.
     */
    private boolean audioMode = false;
    /**
     * The queue that fragments read through getQueue and getTrack. getQueue hands out this same
     * list object. It is replaced by reloadPlaylist or setQueue, or built from a file in onCreate.
     */
    private ArrayList<SingleDataHolder> playlist;
    /**
     * Registered for "Activity" broadcasts in onCreate and unregistered in onDestroy.
     */
    private Scrolltabs.PlaybackActionReceiver actionReceiver;
    private Scrolltabs.TabsPagerAdapter pagerAdapter;
    private ViewPager pager;
    private SmartTabLayout tabLayout;
    /**
     * Built only for theme 0. For theme 1 it stays null and is passed on as null to the tab
     * layout.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;


    /**
     * Background Changer
     */
    private Bitmap backgroundBitmap;
    /**
     * Created in onCreate only when theme is 0. Its theme-dependent uses below sit on theme-0
     * paths.
     */
    private ImageView backgroundImage;
    /**
     * Last color applied to the UI. updateBackground compares a new dominant color with it to
     * choose between the full circle reveal and a quick cross-fade.
     */
    private int previousColor=0;
    /**
     * A circle filled with the new color and grown from scale 1 to screenWidth/16, so the new
     * color spreads before the background is swapped.
     */
    private CircularImageView albumCircle;
    /**
     * Set after a no-image update so that repeated no-image updates skip the color animation. Any
     * update with an image path clears it.
     */
    private boolean transitioning = false;
    /**
     * Current accent color. It starts as MediaUtils.accentColor and is replaced by the dominant
     * color of each decoded artwork image.
     */
    private int color = 0;
    /**
     * Screen height is read once in onCreate and returned by getScreenHeight.
     */
    private int screenHeight;
    /**
     * Screen width is also used for timings. For example, a width of 1080 grows the circle to
     * scale 67 (integer division) over 1280 ms, and the background swap follows after 1380 ms.
     */
    private int screenWidth;


    /**
     * Fragment Controller
     */
    private FragmentFiles filesFragment;
    /**
     * Set by TabsPagerAdapter.getItem, or found in the fragment manager when the activity is
     * recreated.
     */
    private FragmentPlaylist playlistFragment;
    private FragmentPayer playerFragment;
    /**
     * Built lazily by showMessage and reused for every later message.
     */
    private ProgressDialog progressDialog;
    private Banner3D adBanner;
    private ImageView closeAdButton;
    /**
     * Sent to the service by setRepeatMode and saved under "Repeat" by savePreferences.
     */
    private int repeatMode = 0;
    /**
     * Copy of the "image_download" preference, taken at the end of initAppState.
     */
    private boolean imageDownload;
    private boolean restoringState =false;                   //set when the activity is recreated from a saved state
    /**
     * Set in onPause only when the player's progress timer was running, so that onResume restarts
     * the timer only in that case.
     */
    private boolean pausedByPlayer=false;


    /**
     * Themes
     */
    private int theme;
    private boolean keepRunning=true;  //cleared when the service asks the activity to stop


    /**
     * Downscale bitmap Image
     *
     * @param original Image to be Scaled
     * @return Scaled Image
     */
    Bitmap downscale(Bitmap original) {
        // Later checks override earlier ones, so the largest matching size wins. A 500x300 image
        // gets factor 4 and becomes 125x75, while an image of 250 or less on both sides is halved.
        int factor = 2;

        if (original.getWidth() > 250 || original.getHeight() > 250)
            factor = 3;
        if (original.getWidth() > 400 || original.getHeight() > 400)
            factor = 4;
        if (original.getWidth() > 600 || original.getHeight() > 600)
            factor = 5;

        // Integer division rounds each side down. Filtering is off, which is acceptable because
        // the result is blurred next.
        return Bitmap.createScaledBitmap(original, (int) original.getWidth() / factor, (int) original.getHeight() / factor, false);
    }

    /**
     * Change Background Image
     *
     * @param path       path of image
     * @param isFilePath Whether path points to an image file; if not, the accent color is used
     */
    void updateBackground(String path, boolean isFilePath) {

        // No-image path: the accent color is used. The animation runs only on the first such
        // update after an image update.
        if (!isFilePath) {
            if (!transitioning) {
                color = MediaUtils.accentColor;
                if (theme == 0) {
                    // Resets the circle to normal size and full opacity, fills it with the new
                    // color and then grows it.
                    albumCircle.setScaleX(1f);
                    albumCircle.setScaleY(1f);
                    albumCircle.setImageBitmap(MediaUtils.createColorBitmap(color));
                    albumCircle.setAlpha(1f);
                    albumCircle.animate().scaleX(screenWidth / 16).scaleY(screenWidth / 16).setDuration(screenWidth + 200);

                }

                // Pushes the new color to the player and queue pages.
                if (playerFragment != null) playerFragment.updateColors(color);

                if (playlistFragment != null) playlistFragment.updateColors();

                // Theme 1 animates the tab bar background over 300 ms. Otherwise the placeholder
                // background appears once the circle has finished growing.
                if (theme == 1) {
                    MediaUtils.animateColor(tabLayout, "backgroundColor", previousColor, color, 300);
                } else {

                    // The delay is screenWidth + 300 ms, which is 100 ms longer than the growth,
                    // so the background is swapped and the circle faded out only after it has
                    // fully grown.
                    albumCircle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backgroundImage.setBackgroundResource(R.drawable.backgroundblur);
                                    albumCircle.animate().alpha(0f).setDuration(300);
                                }
                            });
                        }
                    }, screenWidth + 300);
                }

                previousColor = color;
            }
            transitioning = true;
        } else {
            // A missing or empty image file changes no colors. It only clears transitioning and
            // gets the list refresh and indicator update at the end.
            File f = new File(path);
            if (!f.exists() || f.length() == 0) {
            } else {
                backgroundBitmap = MediaUtils.decodeBitmapFile(path);

                // If the file does not decode, the accent color is used.
                if (backgroundBitmap != null)
                    color = MediaUtils.getDominantColor(backgroundBitmap, MediaUtils.accentColor);
                else
                    color = MediaUtils.accentColor;

                // The full reveal runs only when the image decoded and its color differs from the
                // last one applied. A same-color image falls through to the plain cross-fade
                // below, which runs for theme 0 only.
                if (color != previousColor & backgroundBitmap != null) {

                    if (theme == 0) {
                        albumCircle.setScaleX(1f);
                        albumCircle.setScaleY(1f);
                        albumCircle.setImageBitmap(MediaUtils.createColorBitmap(color));
                        albumCircle.setAlpha(1f);
                        // The bitmap is downscaled before blurring to cut the blur's work. If
                        // blurBitmap throws, stackBlur with radius 32 is the fallback.
                        backgroundBitmap = downscale(backgroundBitmap);
                        try {
                            backgroundBitmap = MediaUtils.blurBitmap(getApplicationContext(), backgroundBitmap);
                        } catch (Exception e) {
                            backgroundBitmap = MediaUtils.stackBlur(backgroundBitmap, 32);
                        }
                        albumCircle.animate().scaleX(screenWidth / 16).scaleY(screenWidth / 16).setDuration(screenWidth + 200);
                    } else {
                        // Theme 1 needs only the color, so the bitmap is freed at once.
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                    }


                    if (playerFragment != null) playerFragment.updateColors(color);

                    if (playlistFragment != null) playlistFragment.updateColors();

                    if (theme == 1) {
                        MediaUtils.animateColor(tabLayout, "backgroundColor", previousColor, color, 300);
                    } else {
                        albumCircle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the backgroundBitmap field when the delayed task
                                        // runs, so a newer update made within the delay shows its
                                        // own bitmap instead.
                                        backgroundImage.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
                                        albumCircle.animate().alpha(0f).setDuration(300);
                                    }
                                });
                            }
                        }, screenWidth + 300);
                    }

                    previousColor = color;
                } else if (backgroundBitmap != null && theme == 0) {
                    backgroundBitmap = downscale(backgroundBitmap);
                    try {
                        backgroundBitmap = MediaUtils.blurBitmap(getApplicationContext(), backgroundBitmap);
                    } catch (Exception e) {
                        backgroundBitmap = MediaUtils.stackBlur(backgroundBitmap, 32);
                    }

                    backgroundImage.animate().alpha(0.0f).setDuration(300);
                    backgroundImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backgroundImage.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
                            // Target alpha is 0.9 on the queue and library pages and 0.6 on the
                            // player page.
                            int currentPages = pager.getCurrentItem();
                            if (currentPages == 0) {
                                ViewPropertyAnimator.animate(backgroundImage).alpha(0.9f).setDuration(300);
                            } else if (currentPages == 1) {
                                ViewPropertyAnimator.animate(backgroundImage).alpha(0.6f).setDuration(300);
                            } else if (currentPages == 2) {
                                ViewPropertyAnimator.animate(backgroundImage).alpha(0.9f).setDuration(300);
                            }
                        }
                    }, 300);
                }
            }
            // Any update with an image path, even a missing one, re-enables the no-image
            // animation.
            transitioning = false;
        }
        // Runs on every branch, so the queue list redraws with the new colors.
        if (playlistFragment != null) playlistFragment.refreshList();

        // Theme 0 shows the color on the tab indicator. Theme 1 shows it through the tab bar
        // background instead.
        if (theme == 0)
            tabLayout.setSelectedIndicatorColors(color);
    }

    @Override
    public void shutdown() {
        // Stops the player's progress timer when the player page exists.
        if (playerFragment != null)
            playerFragment.stopProgressTimer();
    }

    @Override
    public int getPreviousColor() {
        return previousColor;
    }

    @Override
    public void setCurrentTrack(SingleDataHolder dataHolder) {
        String imagePath = getTrackImagePath(dataHolder);
        // A null path means no cached artwork, which selects the color-only branch.
        if (imagePath == null)
            updateBackground(imagePath, false);
        else
            updateBackground(imagePath, true);

        // Uses whatever color updateBackground left. If the image file was missing, the tint keeps
        // the previous color.
        updateTint(color);
    }

    /**
     * Returns the cached large image for a track, or null if it is missing or empty. When av is 0
     * the key joins albumId and artistId with "_", so album 12 with artist 5 gives "12_5". Otherwise
     * the key is "v" followed by the id.
     */
    String getTrackImagePath(SingleDataHolder track) {
        String imagePath = null;
        if (track.av == 0) {
            File f = new File(MediaUtils.getBigImagePath(getApplicationContext(), track.albumId + "_" + track.artistId));
            // A missing file and a zero-length file both give null.
            if (!f.exists() || f.length() == 0) {
            } else
                imagePath = f.getPath();
        } else {
            File f = new File(MediaUtils.getBigImagePath(getApplicationContext(), "v" + track.id));
            if (!f.exists() || f.length() == 0) {
            } else
                imagePath = f.getPath();
        }
        return imagePath;
    }

    /**
     * Restores the background and colors without the reveal animation; onCreate calls it after
     * recreation. It relies on currentPosition already being bounded by restorePreferences. An
     * empty queue leaves the placeholder in theme 0 and changes nothing in theme 1.
     */
    void loadCurrentBackground() {
        String imagePath = null;
        if (theme == 0) {
            if (playlist.size() > 0)
                imagePath = getTrackImagePath(playlist.get(currentPosition));

            if (imagePath != null)
                backgroundBitmap = MediaUtils.decodeBitmapFile(imagePath);
            // An image that does not decode gets the placeholder, as a missing one does.
            if (imagePath == null || backgroundBitmap == null)
                backgroundImage.setBackgroundResource(R.drawable.backgroundblur);
            else {
                // color and previousColor are made equal, so the next updateBackground compares
                // against this track's color.
                color = MediaUtils.getDominantColor(backgroundBitmap, MediaUtils.accentColor);
                previousColor = color;
                backgroundBitmap = downscale(backgroundBitmap);
                try {
                    backgroundBitmap = MediaUtils.blurBitmap(getApplicationContext(), backgroundBitmap);
                } catch (Exception e) {
                    backgroundBitmap = MediaUtils.stackBlur(backgroundBitmap, 32);
                }
                backgroundImage.setBackground(new BitmapDrawable(getResources(), backgroundBitmap));

                tabLayout.setSelectedIndicatorColors(color);
            }
            // Same per-page alpha as the cross-fade in updateBackground: 0.9, 0.6, 0.9.
            int currentPages = pager.getCurrentItem();
            if (currentPages == 0) {
                backgroundImage.setAlpha(0.9f);
            } else if (currentPages == 1) {
                backgroundImage.setAlpha(0.6f);
            } else if (currentPages == 2) {
                backgroundImage.setAlpha(0.9f);
            }
        } else if (theme == 1) {
            if (playlist.size() > 0)
                imagePath = getTrackImagePath(playlist.get(currentPosition));
            if (imagePath != null)
                backgroundBitmap = MediaUtils.decodeBitmapFile(imagePath);
            // Theme 1 keeps only the dominant color and frees the bitmap.
            if (imagePath != null && backgroundBitmap != null) {
                color = MediaUtils.getDominantColor(backgroundBitmap, MediaUtils.accentColor);
                previousColor = color;
                backgroundBitmap.recycle();
                backgroundBitmap = null;
                // previousColor was just set to color, so this animates from the color to itself,
                // which in effect sets the tab bar background directly.
                MediaUtils.animateColor(tabLayout, "backgroundColor", previousColor, color, 300);

                updateTint(color);
            }
        }

    }

    /**
     * Package-limited broadcast with action "AudioService" that carries the current repeatMode.
     */
    void sendRepeatBroadcast() {
        Intent showNextSong = new Intent();
        showNextSong.setAction("AudioService");
        showNextSong.setPackage(getPackageName());
        showNextSong.putExtra("action", "repeat");
        showNextSong.putExtra("repeat", repeatMode);
        sendBroadcast(showNextSong);
    }


    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Turns false once the receiver handles "stop".
     */
    @Override
    public boolean shouldKeepRunning() {
        return keepRunning;
    }

    /**
     * Builds one non-cancelable indeterminate dialog on first use and reuses it for later
     * messages. dismissMessage() dismisses it.
     */
    @Override
    public void showMessage(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void dismissMessage() {
        // Does nothing if no message was ever shown.
        if (progressDialog != null )
            progressDialog.dismiss();
    }

    @Override
    public void refreshQueue() {
        if (playlistFragment != null)
            playlistFragment.refreshList();
    }

    @Override
    public boolean isRestoringState() {
        return restoringState;
    }

    /**
     * The value is stored first so that the broadcast carries it. It is saved to preferences only
     * by savePreferences.
     */
    @Override
    public void setRepeatMode(int mode) {
        repeatMode = mode;
        sendRepeatBroadcast();
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * Switches to the library page (index 2) before asking the files fragment to open the album.
     */
    @Override
    public void showAlbum(String query) {
        pager.setCurrentItem(2, true);
        if (filesFragment != null)
            filesFragment.showAlbum(query, -1);
    }

    @Override
    public void showArtist(String query) {
        // Same as showAlbum, but opens the artist.
        pager.setCurrentItem(2, true);
        if (filesFragment != null) {
            filesFragment.showArtist(query, -1);

        }
    }

    @Override
    public void switchPage(int pos) {
        pager.setCurrentItem(pos, true);
    }

    /**
     * startService delivers the command and starts the service if it is not running. Any mode
     * other than the two known ones sends an intent with no action extra.
     */
    @Override
    public void startServiceCommand(String mode, int pos) {
        Intent audioService = new Intent();
        audioService.setClass(getApplicationContext(), AudioService.class);
        if (mode.equals("changeSong")) {
            audioService.putExtra("action", "changeSong");
            audioService.putExtra("currentPos", pos);
        } else if (mode.equals("pausePlay")) {
            audioService.putExtra("action", "pausePlay");
        }
        startService(audioService);
    }

    /**
     * The queue is saved and the reload broadcast sent before the index is adjusted and sent, so
     * the index refers to the new order. For example, moving index 1 to 4 with the current track
     * at 3 leaves that track at index 2. Moving 4 to 1 with the current track at 2 shifts it to 3.
     */
    @Override
    public void moveTrack(int start, int end) {
        SingleDataHolder track = playlist.get(start);
        playlist.remove(start);
        playlist.add(end, track);
        MediaUtils.saveQueue(getApplicationContext(), playlist);

        sendLoadPlaylistBroadcast();

        if (start == currentPosition) {
            currentPosition = end;
        } else if (start < currentPosition & end >= currentPosition) {
            --currentPosition;
        } else if (start > currentPosition & end <= currentPosition) {
            ++currentPosition;
        }
        sendSeekPositionBroadcast();
        if (playlistFragment != null)
            playlistFragment.refreshList();
        if (playerFragment != null)
            playerFragment.refreshPager();
    }

    /**
     * Refuses to remove the playing track. Removing an earlier entry shifts the current index down
     * by one. The queue is neither saved nor broadcast here, so callers must do that.
     */
    @Override
    public boolean removeUnlessCurrent(int pos) {
        if (pos != currentPosition) {
            if (pos < currentPosition) {
                --currentPosition;
            }
            playlist.remove(pos);
            return true;
        }
        return false;
    }


    @Override
    public void removeFromQueue(int pos) {
        // The queue is saved only if something was removed. The position is sent and the pages are
        // refreshed in both cases.
        if (removeUnlessCurrent(pos)) {
            MediaUtils.saveQueue(getApplicationContext(), playlist);
            sendLoadPlaylistBroadcast();
        } else {
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Can't Remove Currently Playing Track");
        }
        sendSeekPositionBroadcast();
        if (playlistFragment != null)
            playlistFragment.refreshList();
        if (playerFragment != null)
            playerFragment.refreshPager();
    }

    @Override
    public void removeSelected(boolean[] selected) {
        // Walks backwards so each removal cannot shift entries not yet checked. For example, with
        // selection [true, false, true] and current track 1, index 2 is removed, then index 0 is
        // removed and current becomes 0.
        for (int i = selected.length - 1; i >= 0; --i) {

            if (selected[i]) {
                if (i != currentPosition) {
                    if (i < currentPosition) {
                        --currentPosition;
                    }
                    playlist.remove(i);
                } else {
                    MediaUtils.showToastOnMainThread(getApplicationContext(), "Can't remove currently playing Track");
                    // Clears the flag for the playing track, so the caller's array ends up showing
                    // only what was actually removed.
                    selected[i] = false;
                }
            }
        }
        sendSeekPositionBroadcast();
        MediaUtils.saveQueue(getApplicationContext(), playlist);
        sendLoadPlaylistBroadcast();
        if (playlistFragment != null)
            playlistFragment.refreshList();
        if (playerFragment != null)
            playerFragment.refreshPager();
    }

    /**
     * Tells the service to reload the saved queue, so saveQueue has to run before it.
     */
    public void sendLoadPlaylistBroadcast() {
        Intent loadPlaylist = new Intent();
        loadPlaylist.setAction("AudioService");
        loadPlaylist.setPackage(getPackageName());
        loadPlaylist.putExtra("action", "loadPlaylist");
        sendBroadcast(loadPlaylist);
    }

    @Override
    public void togglePlayback() {
        if (playerFragment != null)
            playerFragment.togglePlayPause();
    }

    @Override
    public void notifyTrackChanged() {
        if (playlistFragment != null)
            playlistFragment.refreshAndScroll();
    }

    /**
     * Replaces the list reference from the saved queue. Code holding the list obtained earlier
     * from getQueue keeps that object.
     */
    void reloadPlaylist() {
        playlist = MediaUtils.loadQueue(getApplicationContext());
    }

    @Override
    public int getCurrentColor() {
        return color;
    }

    @Override
    public void setQueue(ArrayList<SingleDataHolder> temp) {
        // Adopts the caller's list object itself as the queue, then saves it and asks the service
        // to reload it.
        playlist = temp;
        MediaUtils.saveQueue(getApplicationContext(), playlist);
        sendLoadPlaylistBroadcast();
        if (playlistFragment != null)
            playlistFragment.refreshList();
        if (playerFragment != null)
            playerFragment.refreshPager();

    }

    @Override
    public SingleDataHolder getTrack(int place) {
        // A bad index throws IndexOutOfBoundsException from ArrayList.
        return playlist.get(place);
    }

    @Override
    public ArrayList<SingleDataHolder> getQueue() {
        return playlist;
    }

    @Override
    public void applyAudioMode() {
        // Sends the stored audioMode and starts the service first if it is not running.
        sendAudioModeBroadcast();
    }

    @Override
    public void setAudioMode(boolean enabled) {
        // Only stores the flag; applyAudioMode sends it.
        audioMode = enabled;
    }

    @Override
    public boolean isAudioMode() {
        return audioMode;
    }

    @Override
    public void selectTrack(int position) {
        // Sends "initCurrentPos" with the new index. Changing the song itself is done by playAt
        // with "changeSong".
        currentPosition = position;
        sendSeekPositionBroadcast();
    }

    @Override
    public ArrayList<String> getPaths() {
        ArrayList<String> listN = new ArrayList<String>();
        int size = playlist.size();
        for (int i = 0; i < size; ++i) {
            listN.add(playlist.get(i).path);
        }
        return listN;
    }

    @Override
    public int getTrackCount() {
        return playlist.size();
    }

    @Override
    public void playAt(int pos) {
        // A stopped service gets the command through startService. A running one gets the same
        // "changeSong" command as a broadcast.
        if (!MediaUtils.isAudioServiceRunning(getApplicationContext())) {
            startServiceCommand("changeSong", pos);
        } else {
            Intent showNextSong = new Intent();
            showNextSong.setAction("AudioService");
            showNextSong.setPackage(getPackageName());
            showNextSong.putExtra("action", "changeSong");
            showNextSong.putExtra("currentPos", pos);
            sendBroadcast(showNextSong);
        }
    }

    @Override
    public int getCurrentIndex() {
        return currentPosition;
    }

    @Override
    public String getPath(int pos) {
        String toReturn;
        try {
            // On any exception the saved queue is reloaded and the lookup retried once. A second
            // failure propagates to the caller.
            toReturn = playlist.get(pos).path;
        } catch (Exception e) {
            reloadPlaylist();
            toReturn = playlist.get(pos).path;
        }
        return toReturn;
    }

    void sendAudioModeBroadcast() {
        if (!MediaUtils.isAudioServiceRunning(getApplicationContext()))
            startAudioService();

        Intent showNextSong = new Intent();
        showNextSong.setAction("AudioService");
        showNextSong.setPackage(getPackageName());
        showNextSong.putExtra("action", "audioMode");
        showNextSong.putExtra("audioMode", audioMode);
        sendBroadcast(showNextSong);
    }

    /**
     * Appends in order and allows duplicates, then saves the queue, asks the service to reload it
     * and refreshes both pages.
     */
    @Override
    public void addToQueue(ArrayList<SingleDataHolder> list) {
        if (!MediaUtils.isAudioServiceRunning(getApplicationContext()))
            startAudioService();
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            playlist.add(list.get(i));
        }
        MediaUtils.saveQueue(getApplicationContext(), playlist);
        sendLoadPlaylistBroadcast();
        if (playlistFragment != null)
            playlistFragment.refreshList();
        if (playerFragment != null)
            playerFragment.refreshPager();
    }

    @Override
    public void refreshLibrary() {
        if (filesFragment != null)
            filesFragment.restoreLastLayer();
    }

    void startImageDownloadService() {
        Intent startImageDownload = new Intent();
        startImageDownload.setClass(getApplicationContext(), ImageDownloadService.class);
        startService(startImageDownload);
    }

    /**
     * Also starts the image download service, both here and in startAudioServiceWithoutLoad.
     */
    void startAudioService() {
        Intent startAudioService = new Intent();
        startAudioService.setClass(getApplicationContext(), AudioService.class);
        startService(startAudioService);

        startImageDownloadService();
    }

    /**
     * Used when the activity is opened with a file. The "noLoadPlaylist" extra goes with the
     * start, and onCreate then builds and saves its own queue from the file.
     */
    public void startAudioServiceWithoutLoad() {
        Intent startAudioService = new Intent();
        startAudioService.setClass(getApplicationContext(), AudioService.class);
        startAudioService.putExtra("action", "noLoadPlaylist");
        startService(startAudioService);

        startImageDownloadService();
    }

    @Override
    public void sendSeekPositionBroadcast() {
        if (!MediaUtils.isAudioServiceRunning(getApplicationContext()))
            startAudioService();
        Intent showNextSong = new Intent();
        showNextSong.setAction("AudioService");
        showNextSong.setPackage(getPackageName());
        showNextSong.putExtra("action", "initCurrentPos");
        showNextSong.putExtra("currentPos", currentPosition);
        sendBroadcast(showNextSong);
    }

    /**
     * Prepares the BigImg, Artist and SmallImg cache folders under the external cache, or the
     * internal cache when there is none. On a first run it writes default preferences, hides the
     * ads and opens the two intro screens. Otherwise it asks the service to clean up its database
     * unless the scanner is running. It must run after adBanner and closeAdButton are found.
     */
    void initAppState() {
        File dir;
        if (getApplicationContext().getExternalCacheDir() != null) {
            dir = getApplicationContext().getExternalCacheDir();
        } else {
            dir = getApplicationContext().getCacheDir();
        }
        File bigImageCache = new File(dir.getPath() + "/BigImg/");
        File artistCache = new File(dir.getPath() + "/Artist/");
        File smallImageCache = new File(dir.getPath() + "/SmallImg/");
        if (!bigImageCache.exists()) {
            bigImageCache.mkdirs();
        }
        if (!artistCache.exists()) {
            artistCache.mkdirs();
        }
        if (!smallImageCache.exists()) {
            smallImageCache.mkdirs();
        }
        SharedPreferences mPrefs = getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        // A missing "first_Time" key counts as a first run.
        if (mPrefs.getBoolean("first_Time", true)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("image_download", true);
            editor.putBoolean("deep_search", true);
            editor.putBoolean("artist_download", true);
            editor.putBoolean("vibrate", false);
            editor.putInt("theme", 1);
            // commit writes synchronously, so the defaults are stored before the intro screens
            // read them.
            editor.commit();

            adBanner.hideBanner();
            adBanner.setVisibility(View.GONE);
            closeAdButton.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), TransparentIntroActivity.class);
            startActivity(intent);

            Intent startIntro = new Intent();
            startIntro.setClass(getApplicationContext(), InsertingValues.class);
            startActivity(startIntro);
        } else {
            if (!MediaUtils.isScannerRunning(getApplicationContext())) {
                // A running service gets the cleanup request as a broadcast; a stopped one
                // receives it through startService.
                if (MediaUtils.isAudioServiceRunning(getApplicationContext())) {
                    Intent cleanUpDatabase = new Intent();
                    cleanUpDatabase.setAction("AudioService");
                    cleanUpDatabase.setPackage(getPackageName());
                    cleanUpDatabase.putExtra("action", "cleanUpDatabase");
                    sendBroadcast(cleanUpDatabase);
                } else {
                    Intent cleanUpDatabase = new Intent();
                    cleanUpDatabase.setClass(getApplicationContext(), AudioService.class);
                    cleanUpDatabase.putExtra("action", "cleanUpDatabase");
                    startService(cleanUpDatabase);
                }
            }
        }
        imageDownload = mPrefs.getBoolean("image_download", true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the library page steps back inside the library, back on the queue page is passed
        // to the queue fragment, and back on the player page finishes the activity. Every key
        // event returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pager.getCurrentItem() == 2) {
                if (filesFragment != null)
                    filesFragment.goBack();
            } else if (pager.getCurrentItem() == 0) {
                if (playlistFragment != null)
                    playlistFragment.handleBackPress();
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    /**
     * Stores the index, repeat mode and audio mode in the "Auth" preferences.
     */
    void savePreferences() {
        SharedPreferences.Editor store = getSharedPreferences("Auth", MODE_MULTI_PROCESS).edit();
        store.putInt("LastTrack", currentPosition);
        store.putInt("Repeat", repeatMode);
        store.putBoolean("AudioMode", audioMode);
        store.commit();
    }

    /**
     * A missing index defaults to 0, while audio and repeat modes default to their current field
     * values. A saved index past the end of a loaded queue resets to 0, so index 7 with 5 tracks
     * becomes 0.
     */
    void restorePreferences() {
        SharedPreferences store = getSharedPreferences("Auth", MODE_MULTI_PROCESS);
        currentPosition = store.getInt("LastTrack", 0);
        audioMode = store.getBoolean("AudioMode", audioMode);
        repeatMode = store.getInt("Repeat", repeatMode);
        if (playlist != null)
            if (currentPosition > playlist.size() - 1) {
                currentPosition = 0;
            }

    }

    /**
     * Saves state when the activity is about to be recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        savePreferences();
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onPause() {
        // Both the timer and its task must exist for the timer to count as running.
        if (playerFragment!=null&&(playerFragment.progressTimer!=null&playerFragment.progressTask!=null)){
            pausedByPlayer=true;
            playerFragment.stopProgressTimer();
        }

        super.onPause();
    }


    @Override
    public void onResume() {
        // Restarts the timer only if onPause stopped it.
        if (pausedByPlayer){
            if (playerFragment!=null)
                playerFragment.startProgressTimer();
            pausedByPlayer = false;
        }
        super.onResume();
    }

    int getThemeSetting() {
        // Theme 1 is the default when none is stored.
        return getSharedPreferences(MediaUtils.prefName, MODE_MULTI_PROCESS | MODE_PRIVATE).getInt("theme", 1);
    }

    @Override
    public int getThemeIndex() {
        return theme;
    }

    /**
     * Theme 1 on KitKat or later makes both system bars translucent and tinted. This must run
     * before updateTint, which uses tintManager.
     */
    void setupWindowTint() {
        if (theme == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
            }
        }
    }

    void updateTint(int color) {
        if (theme == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int darkColor = color;
                // Below Lollipop the tint is darkened; from Lollipop on, the color is used as it
                // is.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    darkColor = ColorUtils2.darken(color);
                tintManager.setStatusBarTintColor(darkColor);
                tintManager.setNavigationBarTintColor(darkColor);
            }
        }
    }

    /**
     * Handles "Activity" broadcasts by their "action" extra: a new current index, a queue reload
     * with page refresh, stop, a library refresh, and showing or dismissing the progress dialog.
     */
    class PlaybackActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getExtras().getString("action");
            if (action.equals("currentPos")) {
                currentPosition = intent.getExtras().getInt("position");
            } else if (action.equals("loadPlaylist")) {
                reloadPlaylist();
                if (playlistFragment != null)
                    playlistFragment.refreshList();
                if (playerFragment != null)
                    playerFragment.refreshPager();
            } else if (action.equals("stop")) {
                // keepRunning is cleared before finishing, so shouldKeepRunning reports false from then
                // on.
                keepRunning=false;
                finish();

            } else if (action.equals("libraryRefresh")) {
                refreshLibrary();
            } else if (action.equals("startProgress")) {
                showMessage("Initializing Listener");
            } else if (action.equals("stopProgress")) {
                // Shows the tutorial dialog, when the broadcast asks for it, until the user
                // presses OK, which stores "keyword" as false. The progress dialog is dismissed
                // either way.
                if (intent.getExtras().getBoolean("showTut", false)) {
                    final SharedPreferences oneTimeMsg = getSharedPreferences("OnlyOnce", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
                    if (oneTimeMsg.getBoolean("keyword", true)) {
                        MaterialDialog.Builder okDialogBuilder = new MaterialDialog.Builder(Scrolltabs.this)
                                .title("Tutorial")
                                .content("ok now say 'start listening' a few times.").positiveText("OK")
                                .cancelable(false).callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        SharedPreferences.Editor edit = oneTimeMsg.edit();
                                        edit.putBoolean("keyword", false);
                                        edit.commit();
                                    }
                                });
                        okDialogBuilder.show();
                    }
                }
                dismissMessage();
            }
        }
    }

    /**
     * The theme must be read before setContentView because it picks the layout. The queue is
     * loaded before restorePreferences so the saved index can be checked against its size. When
     * the activity is opened with a file, the queue is built from that file instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);

        theme = getThemeSetting();
        if (theme == 0) {
            setContentView(R.layout.scrolltabs);
        } else {
            setContentView(R.layout.scrolltabstheme1);
        }


        screenHeight = MediaUtils.getScreenHeight(this);
        screenWidth = MediaUtils.getScreenWidth(this);
        if (getIntent().getData() == null) {
            startAudioService();
        } else {
            startAudioServiceWithoutLoad();
        }
        // The colors start at the accent color so the first tint and comparison have a value.
        color = MediaUtils.accentColor;
        previousColor = color;
        setupWindowTint();
        updateTint(color);

        if (getIntent().getData() == null)
            reloadPlaylist();

        restorePreferences();

        actionReceiver = new Scrolltabs.PlaybackActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Activity");
        registerReceiver(actionReceiver, filter);

        // Builds the queue from the opened file, saves it, has the service reload it, and plays
        // the entry whose path matches the file. If nothing matches, nothing plays. A missing file
        // shows a toast and calls finish, but the rest of onCreate still runs.
        if (getIntent().getData() != null) {
            File file = new File(getIntent().getData().getPath());
            if (file.exists()) {
                SongDatabase songDatabase = new SongDatabase(getApplicationContext());
                playlist = songDatabase.findSongsInFile(file);
                MediaUtils.saveQueue(getApplicationContext(), playlist);
                sendLoadPlaylistBroadcast();
                int len = playlist.size();
                for (int i = 0; i < len; ++i) {
                    if (playlist.get(i).path.equals(file.getPath())) {
                        currentPosition = i;
                        playAt(currentPosition);
                        break;
                    }
                }
            } else {
                MediaUtils.showToastOnMainThread(getApplicationContext(), "Error while loading File");
                finish();
            }
        }

        pager = (ViewPager) findViewById(R.id.pager);
        albumCircle = (CircularImageView) findViewById(R.id.fillCircle);

        if (theme == 0) {
            LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.backgroundImage);
            backgroundImage = new ImageView(this);
            // Twice the screen width, shifted left by half a screen, so a width of 1080 gives a
            // 2160-pixel view offset by -540.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth * 2, screenHeight);
            backgroundImage.setLayoutParams(params);
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            backgroundImage.setTranslationX(-(screenWidth / 2));
            backgroundImage.setBackgroundResource(R.drawable.backgroundblur);
            backgroundLayout.addView(backgroundImage);

            pageChangeListener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Player page alpha here is 0.7, while updateBackground and
                    // loadCurrentBackground use 0.6.
                    if (i == 0) {
                        ViewPropertyAnimator.animate(backgroundImage).alpha(0.9f).setDuration(300);
                    } else if (i == 1) {
                        ViewPropertyAnimator.animate(backgroundImage).alpha(0.7f).setDuration(300);
                    } else if (i == 2) {
                        ViewPropertyAnimator.animate(backgroundImage).alpha(0.9f).setDuration(300);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            };
            pager.setOnPageChangeListener(pageChangeListener);
        }

        closeAdButton = (ImageView) findViewById(R.id.closeAd);
        adBanner = (Banner3D) findViewById(R.id.startAppBanner);

        // The first tap offers sharing. Both choices record "firstTime" as false, and Cancel hides
        // the ads at once. Later taps hide the ads directly.
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SharedPreferences shareDialog = getApplicationContext().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
                if (shareDialog.getBoolean("firstTime", true)) {
                    MaterialDialog.Builder okDialogBuilder = new MaterialDialog.Builder(Scrolltabs.this)
                            .title("Pssstt.")
                            .content("Want to remove the ads, share about vc music player on either Facebook,Google+ or twitter.")
                            .positiveText("Share")
                            .negativeText("Cancel")
                            .cancelable(false).callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    adBanner.hideBanner();
                                    adBanner.setVisibility(View.GONE);
                                    closeAdButton.setVisibility(View.GONE);

                                    SharedPreferences.Editor edit = shareDialog.edit();
                                    edit.putBoolean("firstTime", false);
                                    edit.commit();
                                }

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    Intent showShareDialog = new Intent();
                                    showShareDialog.setClass(getApplicationContext(), SocialLogin.class);
                                    startActivity(showShareDialog);
                                    SharedPreferences.Editor edit = shareDialog.edit();
                                    edit.putBoolean("firstTime", false);
                                    edit.commit();
                                }
                            });
                    okDialogBuilder.show();
                } else {
                    adBanner.hideBanner();
                    adBanner.setVisibility(View.GONE);
                    closeAdButton.setVisibility(View.GONE);
                }
            }
        });

        SharedPreferences shareDialog = getApplicationContext().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        // Ads are hidden when the shareTag preferences hold true under the shareTag key. Without a
        // network connection only the close button is hidden.
        if (shareDialog.getBoolean(MediaUtils.shareTag, false)) {
            adBanner.hideBanner();
            adBanner.setVisibility(View.GONE);
            closeAdButton.setVisibility(View.GONE);

        } else {
            if (!MediaUtils.isNetworkConnected(getApplicationContext()))
                closeAdButton.setVisibility(View.GONE);
        }

        tabLayout = (SmartTabLayout) findViewById(R.id.viewPagerTab);
        ZoomPageTransformer zoomp = new ZoomPageTransformer();

        pagerAdapter = new Scrolltabs.TabsPagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps all three fragments alive while swiping.
        this.pager.setOffscreenPageLimit(2);
        tabLayout.setCustomTabView(R.layout.customtablayout, R.id.customTabTextView);
        tabLayout.setViewPager(this.pager);
        tabLayout.setOnPageChangeListener(pageChangeListener);
        initAppState();
        // A fresh start opens on the player page.
        if (savedInstanceState == null)
            this.pager.setCurrentItem(1);

        this.pager.setPageTransformer(true, zoomp);

        // After recreation the pager reuses fragments already in the manager without calling
        // getItem, so the fields are refilled here by type.
        if (savedInstanceState != null) {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                int size = fragments.size();
                for (int i = 0; i < size; ++i) {
                    if (fragments.get(i) instanceof FragmentFiles) {
                        filesFragment = (FragmentFiles) fragments.get(i);
                    } else if (fragments.get(i) instanceof FragmentPlaylist) {
                        playlistFragment = (FragmentPlaylist) fragments.get(i);
                    } else if (fragments.get(i) instanceof FragmentPayer) {
                        playerFragment = (FragmentPayer) fragments.get(i);
                    }
                }
            }

        }
        if (savedInstanceState != null) {
            // Marks recreation for isRestoringState and redraws the background for the restored
            // track.
            restoringState = true;
            loadCurrentBackground();
        }
    }

    class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates each page's fragment on first request and caches it in the activity's field. An
         * index outside 0 to 2 returns null.
         */
        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                if (playlistFragment == null)
                    playlistFragment = new FragmentPlaylist();
                return playlistFragment;
            } else if (i == 1) {
                if (playerFragment == null)
                    playerFragment = new FragmentPayer();
                return playerFragment;
            } else if (i == 2) {
                if (filesFragment == null)
                    filesFragment = new FragmentFiles();
                return filesFragment;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the page order in getItem. Positions outside 0 to 2 get null.
            String title = null;
            if (position == 0) {
                title = "QUEUE";
            } else if (position == 1) {
                title = "PLAYER";
            } else if (position == 2) {
                title = "LIBRARY";
            }
            return title;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

}
