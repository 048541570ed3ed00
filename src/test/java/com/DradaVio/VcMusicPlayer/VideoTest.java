package com.DradaVio.VcMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.DradaVio.VcMusicPlayer.Activities.Fullscreen;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Videos in the player (FragmentPayer's VideoView), full screen (Activities/Fullscreen) and audio mode. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Host host;
    Scrolltabs main;

    /** A first start with two videos and a track, the app on top, then Library > Videos > Harbour. */
    void playHarbour() throws Exception {
        File dir = QueueTest.music(tmp, 0);
        Host.writeMp4(new File(dir, "Clips/Harbour.mp4"), 40);
        Host.writeMp4(new File(dir, "Clips/Lighthouse.mp4"), 50);
        host = new Host(dir, tmp.newFolder("images"));
        main = host.start(Scrolltabs.class, new Intent(Intent.ACTION_MAIN));
        host.runIntro(host.startNextActivities());
        showOnTop(main);
        host.playFromLibrary(main, "Videos", "Harbour");
    }

    /** What ActivityManager tells of the top task: this screen. */
    static void showOnTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void closeApp() {
        if (main != null) main.finish(); // its player's timers run on threads of their own until the app closes
        if (host != null) host.settle();
    }

    VideoView video() {
        return (VideoView) main.findViewById(R.id.videoView);
    }

    /** The device's decoder has the video ready: the view's prepared listener runs. */
    void prepared(VideoView view) {
        ShadowVideoView shadow = shadowOf(view);
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        host.settle();
    }

    /** 2.7: a video plays in the player's VideoView instead of the art; at its end the next one follows. */
    @Test
    public void aVideoPlaysInThePlayerAndItsEndPlaysTheNext() throws Exception {
        playHarbour();
        assertEquals("Harbour.mp4", WidgetTest.text(main.getWindow().getDecorView(), R.id.playertrackname));
        assertEquals("Video", WidgetTest.text(main.getWindow().getDecorView(), R.id.playeralbumname));
        assertEquals(View.VISIBLE, video().getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.directionalViewPager).getVisibility());
        assertTrue(shadowOf(video()).getVideoPath().endsWith("/Harbour.mp4"));
        assertEquals(null, PlayerTest.player(host)); // the service leaves a video to the view
        prepared(video());
        assertEquals(ShadowVideoView.START, shadowOf(video()).getCurrentVideoState());

        shadowOf(video()).getOnCompletionListener().onCompletion(new MediaPlayer());
        host.advance(500);
        assertEquals("Lighthouse.mp4", WidgetTest.text(main.getWindow().getDecorView(), R.id.playertrackname));
        assertTrue(shadowOf(video()).getVideoPath().endsWith("/Lighthouse.mp4"));
    }

    /** 2.8: a tap on the video opens it full screen; next, the end of the list, Back hands the track back. */
    @Test
    public void fullScreenStepsThroughTheVideosAndHandsBackTheTrack() throws Exception {
        playHarbour();
        prepared(video());
        View view = video();
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 40, 0));
        host.settle();
        Intent request = shadowOf(host.app).getNextStartedActivity();
        Fullscreen full = host.start(Fullscreen.class, request);
        View screen = full.getWindow().getDecorView();
        assertEquals("1/2", WidgetTest.text(screen, R.id.txtplaying));
        VideoView fullVideo = (VideoView) full.findViewById(R.id.fullvideo);
        assertTrue(shadowOf(fullVideo).getVideoPath().endsWith("/Harbour.mp4"));
        // a video of 66 minutes: its labels, a drag past the hour and the seek bar read h:mm:ss
        shadowOf(fullVideo).setDuration(3_960_000);
        fullVideo.seekTo(3_595_000);
        prepared(fullVideo);
        assertEquals("1:06:00", WidgetTest.text(screen, R.id.textView2));
        drag(fullVideo, 96, 0);
        assertEquals("1:00:04 / 1:06:00", WidgetTest.text(screen, R.id.fulltext));
        SeekBar seekBar = (SeekBar) full.findViewById(R.id.seekBar1);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3605, true);
        assertEquals("1:00:05", WidgetTest.text(screen, R.id.textView1));

        full.findViewById(R.id.button1).performClick(); // paused, then the next one plays
        full.findViewById(R.id.button2).performClick();
        host.advance(500);
        assertEquals("2/2", WidgetTest.text(screen, R.id.txtplaying));
        assertTrue(shadowOf((VideoView) full.findViewById(R.id.fullvideo)).getVideoPath().endsWith("/Lighthouse.mp4"));
        assertEquals(1, PlayerTest.serviceField(host, "currentTrackIndex")); // the service follows ("dontSend")
        full.findViewById(R.id.button2).performClick();
        assertEquals("end of the track", ShadowToast.getTextOfLatestToast());

        // a drag to the right seeks on (100 ms a pixel), one upwards raises the music volume (a step per 4 px)
        prepared(fullVideo);
        int before = fullVideo.getCurrentPosition();
        drag(fullVideo, 96, 0);
        assertEquals(before + 9600, fullVideo.getCurrentPosition());
        AudioManager audio = (AudioManager) full.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        drag(fullVideo, 0, -24);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // away and back: the progress timer stops meanwhile, the video goes on where it was
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(full);
        assertEquals(null, ReflectionHelpers.<Object>getField(full, "progressTimer"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(full);
        assertEquals(ShadowVideoView.START, shadowOf(fullVideo).getCurrentVideoState());
        assertEquals(before + 9600, fullVideo.getCurrentPosition());
        // the list of the queue's videos: a row plays that video
        full.findViewById(R.id.showlist).performClick();
        host.tap(full.findViewById(R.id.fulllist), "Harbour.mp4");
        assertEquals("1/2", WidgetTest.text(screen, R.id.txtplaying));
        assertTrue(shadowOf(fullVideo).getVideoPath().endsWith("/Harbour.mp4"));
        full.findViewById(R.id.button2).performClick();

        full.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        host.settle();
        shadowOf(main).receiveResult(request, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        host.advance(500);
        assertEquals("Lighthouse.mp4", ((TextView) main.findViewById(R.id.playertrackname)).getText().toString());
        assertTrue(shadowOf(video()).getVideoPath().endsWith("/Lighthouse.mp4"));
    }

    /** A finger drawn from the view's middle by dx, dy in steps of 12 px, then lifted. */
    void drag(View view, int dx, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 12;
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / (float) steps, y + dy * i / (float) steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * steps + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        host.settle();
    }

    /** 2.9: audio mode plays the video's sound in the service and back; a video started away from the app goes to audio mode. */
    @Test
    public void audioModeMovesTheVideoToTheServiceAndBack() throws Exception {
        playHarbour();
        prepared(video());
        main.findViewById(R.id.audiomode).performClick();
        host.advance(500);
        assertTrue(main.isAudioMode());
        assertTrue(PlayerTest.player(host).isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.directionalViewPager).getVisibility());

        main.findViewById(R.id.audiomode).performClick();
        host.advance(500);
        assertEquals(false, main.isAudioMode());
        assertEquals(View.VISIBLE, video().getVisibility());
        assertTrue(shadowOf(video()).getVideoPath().endsWith("/Harbour.mp4"));

        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("other.app", "other.app.Home");
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        main.findViewById(R.id.next).performClick();
        host.advance(500);
        assertTrue(host.app.getSharedPreferences("Auth", Context.MODE_PRIVATE).getBoolean("AudioMode", false));
        assertTrue(PlayerTest.player(host).isPlaying());
        // back in the app, the screen shows the art and leaves the sound to the service
        showOnTop(main);
        assertTrue(main.isAudioMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.directionalViewPager).getVisibility());
    }
}
