/*
 * Runs the voice-listening overlay as a service whose state lives in the window views and the
 * receiver. The first start builds a foreground notification, registers a receiver for "Listening"
 * broadcasts, adds the dialog and backdrop windows and animates them in; later starts only change
 * the text. The receiver handles "stopListening" by animating the dialog out, removing both
 * windows after 300 ms and stopping the service. It handles "changeText" by showing a one-time
 * hint or the given text. Both the notification tap and AudioService's answer arrive through this
 * same receiver.
 */
package com.DradaVio.VcMusicPlayer.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.github.clans.fab.FloatingActionButton;

import unnamed.BitmapUtils;
import android.support.v4.app.NotificationCompat;

/**
 * Shows a 250dp "listening" dialog over other apps with a full-screen dim backdrop, while running
 * as a foreground service. Tapping the button or the backdrop tells AudioService to stop listening,
 * and its answer hides the overlay. These window types need the draw-over-other-apps permission.
 */
public class ListeningDialogService extends Service {
    private WindowManager windowManager;
    private RelativeLayout dialogLayout;
    private ImageView dimView;
    private WindowManager.LayoutParams dimParams, dialogParams;
    private DialogMessageReceiver messageReceiver;
    private CustomTextView messageText;
    /**
     * Set on the first hide and never cleared, because the service stops itself once the views are
     * removed.
     */
    private boolean hiding;

    public ListeningDialogService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before setText: messageText is assigned inside startListeningUi. The start
        // intent must carry extras with a "msg" string. A start while the dialog shows only
        // changes its text.
        if (dialogLayout == null)
            startListeningUi();
        messageText.setText(intent.getExtras().getString("msg"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void startListeningUi(){

        // The notification's tap sends "stopListening" with action "Listening", which is the
        // filter of DialogMessageReceiver, so it hides the overlay directly without going through
        // AudioService.
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("Listening");
        notificationIntent.putExtra("action", "stopListening");
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Id 998 with an empty title and minimum priority keeps the required foreground
        // notification as unobtrusive as possible.
        startForeground(998, builder.setSmallIcon(R.drawable
                .logo).setContentTitle("").setPriority(Notification.PRIORITY_MIN).setContentIntent(contentIntent).build());

        messageReceiver = new DialogMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Listening");
        registerAppReceiver(messageReceiver, filter);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createDialogView();
        createDimView();
        // This must follow createDialogView, since the text view and the button are looked up
        // inside the inflated dialogLayout.
        messageText = (CustomTextView) dialogLayout.findViewById(R.id.txtRecord);
        FloatingActionButton fab = (FloatingActionButton) dialogLayout.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStopBroadcast();
            }
        });
        // Both views must be attached before showDialog starts the animation. Adding these window
        // types needs the overlay permission, and the call throws without it.
        windowManager.addView(dialogLayout, dialogParams);
        windowManager.addView(dimView, dimParams);
        showDialog();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, filter);
        }
    }

    private void createDialogView(){
        // Builds a 250dp square window. It is not focusable, so key input stays with the app
        // underneath.
        dialogParams = new WindowManager.LayoutParams(
                BitmapUtils.dpToPx(250, getResources()),
                BitmapUtils.dpToPx(250, getResources()),
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().
                getSystemService(LAYOUT_INFLATER_SERVICE);
        dialogLayout = (RelativeLayout) inflater.inflate(R.layout.activity_listening, null);
        // The dialog starts invisible at half size, and showDialog grows it to full size over 300
        // ms.
        dialogLayout.setAlpha(0);
        dialogLayout.setScaleX(0.5f);
        dialogLayout.setScaleY(0.5f);
        dialogParams.gravity = Gravity.CENTER;
        // With FLAG_DIM_BEHIND but dimAmount 0, the system adds no dimming; the visible shade
        // comes from dimView.
        dialogParams.dimAmount = 0.0f;
    }

    private void createDimView(){
        // The backdrop covers the whole screen, so any tap outside the dialog lands on dimView and
        // triggers a stop request.
        dimParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        dimView = new ImageView(getApplicationContext());
        dimView.setBackgroundColor(Color.BLACK);
        // Black at 60% alpha gives the backdrop its darkening.
        dimView.setAlpha(0.6f);
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStopBroadcast();
            }
        });
    }

    private void sendStopBroadcast(){
        // Only asks AudioService to stop; the overlay stays until a "stopListening" broadcast
        // reaches DialogMessageReceiver.
        Intent musicIntent = new Intent();
        musicIntent.setAction("AudioService");
        musicIntent.putExtra("action", "stopListening");
        sendBroadcast(musicIntent);
    }
    private void showDialog(){
        dialogLayout.animate().alpha(1).scaleX(1.0f).scaleY(1.0f).setDuration(300);
    }
    private void hideDialog(){
        // A second stop (a double tap, the notification) must not remove the views again.
        if (hiding)
            return;
        hiding = true;
        // The dialog shrinks to zero here, unlike the half-size starting point used for showing
        // it.
        dialogLayout.animate().alpha(0).scaleX(0.0f).scaleY(0.0f).setDuration(300);
        // Remove the overlay views once the hide animation has finished
        dialogLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both windows are removed and stopSelf runs after the 300 ms animation; onDestroy
                // then unregisters the receiver.
                windowManager.removeView(dialogLayout);
                windowManager.removeView(dimView);
                stopSelf();
            }
        }, 300);
    }

    class DialogMessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if(intent.getExtras()!=null){
                action = intent.getExtras().getString("action");
            }
            if(action!=null) {
                if (action.equals("stopListening")) {
                        hideDialog();
                } else if (action.equals("changeText")) {
                    // The "sayCommand" key defaults to true, so the first "changeText" ever shown
                    // replaces the incoming text with a fixed hint. It then clears the key, and
                    // commit writes it synchronously. Every later call shows the broadcast's
                    // "changeText" extra.
                    SharedPreferences preferences = getSharedPreferences("OnlyOnce", MODE_MULTI_PROCESS);
                            String str = intent.getExtras().getString("changeText");
                            if (preferences.getBoolean("sayCommand", true)) {
                                str = "Now say Some Command. eg: open tracks,play next track, etc.";
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("sayCommand", false);
                                editor.commit();
                            }
                            messageText.setText(str);

                }
            }
        }
    }

}
