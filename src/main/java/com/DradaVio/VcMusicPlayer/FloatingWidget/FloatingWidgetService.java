/*
 * Runs a small player as an overlay window inside a foreground service, shows what AudioService
 * reports and sends the user's taps back to it. The first start sets up the notification, the
 * receiver, the window parameters and a one-second position poll. Every start then reads the
 * style, inflates a new view and adds it to the window. Taps on the controls go out through
 * sendCommand or sendBroadcastCommand. AudioService answers with "FloatingWidgetService"
 * broadcasts, and WidgetReceiver writes these into the shared fields queue, currentIndex and
 * playing, then redraws. A non-null widgetView marks the service as set up, and onDestroy undoes
 * that setup only in that case.
 */
package com.DradaVio.VcMusicPlayer.FloatingWidget;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Services.AudioService;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import unnamed.AlbumListAdapter;
import unnamed.BitmapUtils;
import unnamed.MediaUtils;

/**
 * Shows a small player over other apps while running as a foreground service. Start it with an
 * int extra "style": STYLE_DEFAULT (track and controls), STYLE_LIST (plus the queue) or
 * STYLE_LIST_SEEKBAR (plus the queue and a seek bar); starting it again switches the style. The
 * controls send the usual commands to AudioService, and the "FloatingWidgetService" broadcasts of
 * AudioService keep the widget up to date. The close button or the notification closes it. These
 * window types need the draw-over-other-apps permission.
 */
public class FloatingWidgetService extends Service {
    /**
     * Key of the int extra that onStartCommand reads; if the extra is missing, the style falls
     * back to STYLE_DEFAULT.
     */
    public static final String EXTRA_STYLE = "style";
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_LIST = 1;
    public static final int STYLE_LIST_SEEKBAR = 2;

    private WindowManager windowManager;
    /**
     * Created once and kept for the life of the service. MoveListener edits its x and y in place,
     * so a widget rebuilt for a new style reappears where the user last dragged it.
     */
    private WindowManager.LayoutParams widgetParams;
    private View widgetView;
    private WidgetReceiver widgetReceiver;
    private int style;
    /**
     * The adapter holds this same list object, so loadQueue refills it in place instead of
     * assigning a new list.
     */
    private ArrayList<SingleDataHolder> queue = new ArrayList<>();
    /**
     * Index into queue of the track shown; showTrack treats any value outside 0..size-1 as no
     * track.
     */
    private int currentIndex;
    /**
     * Last play state reported by AudioService; it decides the play icon and whether the seek poll
     * sends anything.
     */
    private boolean playing;
    /**
     * True while the user holds the seek bar thumb, so "getSeek" replies do not pull the thumb
     * away from the finger.
     */
    private boolean seeking;
    private CustomTextView trackText, artistText;
    private ImageView thumbnail, playButton;
    private SeekBar seekBar;
    private RecyclerView queueList;
    private AlbumListAdapter queueAdapter;
    /**
     * Created on the thread that creates the service, so seekRequest runs on the main thread and
     * may touch the views.
     */
    private Handler handler = new Handler();

    /**
     * While the seek bar is shown and a track plays, asks AudioService for the position every
     * second; the answer comes back as "getSeek".
     */
    private Runnable seekRequest = new Runnable() {
        @Override
        public void run() {
            // The check does not end the loop. The next run is always posted, so polling resumes
            // by itself once the style or play state allows it, and only onDestroy stops it.
            if (style == STYLE_LIST_SEEKBAR && playing && MediaUtils.isAudioServiceRunning(getApplicationContext()))
                sendBroadcastCommand("getSeekFloating", null, 0);
            handler.postDelayed(this, 1000);
        }
    };

    public FloatingWidgetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setup is done only when no widget exists yet, so the receiver and the poll are never
        // registered twice.
        if (widgetView == null) {
            startInForeground();
            widgetReceiver = new WidgetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("FloatingWidgetService");
            // From API 33 on, a runtime receiver must say whether other apps may reach it; this
            // one is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(widgetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(widgetReceiver, filter);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            createWidgetParams();
            // The first poll runs one second after setup.
            handler.postDelayed(seekRequest, 1000);
        } else {
            // a new style replaces the shown widget at the same place
            windowManager.removeView(widgetView);
        }
        // The style must be set before createWidgetView, because setUpView reads it to pick the
        // visible parts.
        style = intent.getIntExtra(EXTRA_STYLE, STYLE_DEFAULT);
        createWidgetView();
        // The same widgetParams object is reused, so the new view keeps the window position and
        // size rules.
        windowManager.addView(widgetView, widgetParams);
        // the answer comes back as a "pausePlay" broadcast
        if (MediaUtils.isAudioServiceRunning(getApplicationContext()))
            sendBroadcastCommand("getPauseOrPlay", null, 0);
        // The system does not restart the widget after it kills the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The poll is removed first, so no run fires while the widget is being torn down.
        handler.removeCallbacks(seekRequest);
        // A non-null widgetView means onStartCommand registered the receiver and added the view;
        // otherwise there is nothing to undo.
        if (widgetView != null) {
            windowManager.removeView(widgetView);
            unregisterReceiver(widgetReceiver);
        }
        widgetView = null;
        super.onDestroy();
    }

    /**
     * Sets the icons of a floating_widget layout and shows the parts the style has; used for the
     * widget and for the previews of FloatingWidgetSelection.
     */
    public static void setUpView(View widget, int style) {
        ((ImageView) widget.findViewById(R.id.floating_thumbnail)).setImageResource(R.raw.micon);
        ((ImageView) widget.findViewById(R.id.floating_close)).setImageResource(R.drawable.btn_notification_collapse);
        ((ImageView) widget.findViewById(R.id.floating_previous)).setImageResource(R.drawable.newprevious);
        ((ImageView) widget.findViewById(R.id.floating_play)).setImageResource(R.drawable.play1);
        ((ImageView) widget.findViewById(R.id.floating_next)).setImageResource(R.drawable.newnext);
        // Only STYLE_LIST_SEEKBAR shows the seek bar.
        widget.findViewById(R.id.floating_seekbar).setVisibility(style == STYLE_LIST_SEEKBAR ? View.VISIBLE : View.GONE);
        RecyclerView list = (RecyclerView) widget.findViewById(R.id.floating_queue);
        list.setLayoutManager(new LinearLayoutManager(widget.getContext()));
        // Both list styles show the queue; STYLE_DEFAULT hides it.
        list.setVisibility(style == STYLE_DEFAULT ? View.GONE : View.VISIBLE);
    }

    /**
     * The notification keeps the service in the foreground. Tapping it sends a "close" broadcast,
     * which WidgetReceiver turns into stopSelf.
     */
    private void startInForeground() {
        Intent closeIntent = new Intent();
        closeIntent.setAction("FloatingWidgetService");
        closeIntent.putExtra("action", "close");
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, closeIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Notification id 997; the id must not be 0 for startForeground.
        startForeground(997, builder.setSmallIcon(R.drawable.logo).setContentTitle("Floating Widget")
                .setContentText("Touch to close").setContentIntent(contentIntent).build());
    }

    /**
     * A wrap-content window at the top-left, shifted 100 dp down. It is not focusable, so key
     * input goes to the app beneath, and it is translucent so the widget can have see-through
     * parts.
     */
    private void createWidgetParams() {
        widgetParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        widgetParams.gravity = Gravity.TOP | Gravity.START;
        widgetParams.x = 0;
        widgetParams.y = BitmapUtils.dpToPx(100, getResources());
    }

    private void createWidgetView() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // No root is given, because the window's size and place come from widgetParams when the
        // view is added.
        widgetView = inflater.inflate(R.layout.floating_widget, null);
        setUpView(widgetView, style);
        trackText = (CustomTextView) widgetView.findViewById(R.id.floating_track);
        artistText = (CustomTextView) widgetView.findViewById(R.id.floating_artist);
        thumbnail = (ImageView) widgetView.findViewById(R.id.floating_thumbnail);
        playButton = (ImageView) widgetView.findViewById(R.id.floating_play);
        seekBar = (SeekBar) widgetView.findViewById(R.id.floating_seekbar);
        queueList = (RecyclerView) widgetView.findViewById(R.id.floating_queue);

        // One listener serves all four buttons and picks the action by view id.
        View.OnClickListener controlListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.floating_previous)
                    sendCommand("previous", null, 0);
                else if (v.getId() == R.id.floating_play)
                    sendCommand("pausePlay", null, 0);
                else if (v.getId() == R.id.floating_next)
                    sendCommand("next", null, 0);
                else if (v.getId() == R.id.floating_close)
                    stopSelf();
            }
        };
        widgetView.findViewById(R.id.floating_previous).setOnClickListener(controlListener);
        playButton.setOnClickListener(controlListener);
        widgetView.findViewById(R.id.floating_next).setOnClickListener(controlListener);
        widgetView.findViewById(R.id.floating_close).setOnClickListener(controlListener);
        // Only the header starts a drag; touches on the buttons and the list go to those views.
        widgetView.findViewById(R.id.floating_header).setOnTouchListener(new MoveListener());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the flag before the seek lets the next "getSeek" reply move the bar
                // again. Example: a bar left at 95 sends seekTo 95000.
                seeking = false;
                // the bar counts seconds, AudioService seeks in milliseconds
                sendBroadcastCommand("seekTo", "seekTo", seekBar.getProgress() * 1000);
            }
        });

        // A new adapter is made for each new view but wraps the same queue list.
        queueAdapter = new AlbumListAdapter(this, queue);
        queueAdapter.setOnItemClickListener(new AlbumListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row position is the queue index that AudioService receives as "currentPos".
                sendCommand("changeSong", "currentPos", position);
            }
        });
        queueList.setAdapter(queueAdapter);

        // The queue must be loaded before showTrack runs, because showTrack checks currentIndex
        // against queue.size().
        loadQueue();
        // AudioService keeps the index of the current track here
        currentIndex = getSharedPreferences("Auth", MODE_MULTI_PROCESS).getInt("LastTrack", 0);
        // Fills the views from queue and currentIndex; playing keeps its last value until the
        // "pausePlay" reply comes.
        showTrack();
        showPlaying();
    }

    /**
     * clear plus addAll keeps the adapter's list object, so notifyDataSetChanged is enough to
     * refresh the rows.
     */
    private void loadQueue() {
        queue.clear();
        queue.addAll(MediaUtils.loadQueue(getApplicationContext()));
        queueAdapter.notifyDataSetChanged();
    }

    private void showTrack() {
        // An empty queue or a stale index blanks only the texts. The thumbnail, seek bar and
        // scroll position keep their earlier state.
        if (currentIndex < 0 || currentIndex >= queue.size()) {
            trackText.setText("");
            artistText.setText("");
            return;
        }
        SingleDataHolder track = queue.get(currentIndex);
        trackText.setText(track.name);
        File file;
        // the same thumbnail cache keys as AlbumListAdapter
        if (track.av == 0) {
            artistText.setText(track.artist);
            file = new File(MediaUtils.getSmallImagePath(getApplicationContext(), track.albumId + "_" + track.artistId));
        } else {
            artistText.setText("Video");
            file = new File(MediaUtils.getSmallImagePath(getApplicationContext(), "v" + track.albumId));
        }
        Picasso.with(getApplicationContext())
                .load(file)
                .placeholder(R.raw.micon)
                .error(R.raw.micon)
                .into(thumbnail);
        // queue items from the database carry only the "time" text; Time is read from the file as FragmentPayer does
        seekBar.setMax((int) (MediaUtils.getDuration(track.path) / 1000));
        // The bar stays at 0 until the next "getSeek" reply, which comes within about a second
        // when the seek bar style is shown and a track is playing.
        seekBar.setProgress(0);
        // Brings the current track into view in the queue list.
        queueList.scrollToPosition(currentIndex);
    }

    /**
     * Reads only the field, so callers must set playing before calling it.
     */
    private void showPlaying() {
        // play26 is the pause icon, play1 the play icon
        playButton.setImageResource(playing ? R.drawable.play26 : R.drawable.play1);
    }

    /**
     * Starts AudioService with the command when it is not running, else broadcasts the command to
     * it.
     */
    private void sendCommand(String action, String extraName, int value) {
        // The buttons and the queue go through here, so a tap can start AudioService. The seek bar
        // and the poll broadcast directly, and a broadcast reaches only a service that is already
        // running.
        if (MediaUtils.isAudioServiceRunning(getApplicationContext())) {
            sendBroadcastCommand(action, extraName, value);
        } else {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AudioService.class);
            // The started service gets the same "action" extra and optional int extra as the
            // broadcast form, so it receives the command in one form or the other.
            intent.putExtra("action", action);
            if (extraName != null)
                intent.putExtra(extraName, value);
            startService(intent);
        }
    }

    private void sendBroadcastCommand(String action, String extraName, int value) {
        Intent intent = new Intent();
        intent.setAction("AudioService");
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("action", action);
        if (extraName != null)
            intent.putExtra(extraName, value);
        sendBroadcast(intent);
    }

    /**
     * Dragging the header moves the widget over the screen.
     */
    class MoveListener implements View.OnTouchListener {
        /**
         * The window position and the raw pointer position at ACTION_DOWN; each move is measured
         * from these values, not from the previous move.
         */
        private int startX, startY;
        private float downX, downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = widgetParams.x;
                    startY = widgetParams.y;
                    // Raw screen coordinates are used because the header moves with the window, so
                    // coordinates relative to the view would shift during the drag.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // Consuming the DOWN event is what makes the MOVE events arrive here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Example: start x 0, finger down at raw x 300, now at 420, so x becomes 120.
                    widgetParams.x = startX + (int) (event.getRawX() - downX);
                    widgetParams.y = startY + (int) (event.getRawY() - downY);
                    windowManager.updateViewLayout(widgetView, widgetParams);
                    return true;
            }
            // UP, CANCEL and other events are not consumed; the window stays where the last MOVE
            // put it.
            return false;
        }
    }

    class WidgetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras or without an "action" string is ignored.
            String action = null;
            if (intent.getExtras() != null)
                action = intent.getExtras().getString("action");
            if (action == null)
                return;
            // The index is kept. If the new queue is shorter, showTrack blanks the texts until an
            // "updateInfo" arrives.
            if (action.equals("updatePlaylist")) {
                loadQueue();
                showTrack();
            } else if (action.equals("updateInfo")) {
                // A missing "position" extra reads as 0.
                currentIndex = intent.getExtras().getInt("position");
                showTrack();
            } else if (action.equals("pausePlay")) {
                // A missing "value" extra reads as false, which shows the play icon.
                playing = intent.getExtras().getBoolean("value");
                showPlaying();
            } else if (action.equals("getSeek")) {
                // milliseconds; the bar counts seconds
                if (!seeking)
                    seekBar.setProgress(intent.getExtras().getInt("getSeek") / 1000);
            } else if (action.equals("close")) {
                // Sent by the notification's tap; stopSelf leads to onDestroy, which removes the
                // window.
                stopSelf();
            }
        }
    }
}
