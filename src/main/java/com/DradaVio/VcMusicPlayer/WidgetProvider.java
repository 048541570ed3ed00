package com.DradaVio.VcMusicPlayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import com.DradaVio.VcMusicPlayer.Services.AudioService;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.util.ArrayList;

import unnamed.MediaUtils;

/**
 * Home-screen widget that shows the track at the current queue position and routes its button taps
 * to playback.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Static so the loaded queue is kept across provider instances in one process. position and
     * isPaused are instance fields that start at 0 and false unless updateWidget sets them.
     */
    static ArrayList<SingleDataHolder> holders;
    int position;
boolean isPaused;

    /**
     * Placeholder for when there is no track at the position. It wires only the open-app targets
     * and no playback buttons.
     */
    RemoteViews buildDefaultViews(Context context){
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        rv.setTextViewText(R.id.trackName, "TrackName");
        rv.setTextViewText(R.id.artistName, "ArtistName");
        rv.setImageViewResource(R.id.play, R.drawable.play1);
        Intent intent3 = new Intent(context,
                Scrolltabs.class);
        // Request code 4 matches the one in buildViews, so both resolve to the same PendingIntent.
        PendingIntent pendingIntent3 = PendingIntent.getActivity(context, 4, intent3, 0);
        rv.setOnClickPendingIntent(R.id.trackName, pendingIntent3);
        rv.setOnClickPendingIntent(R.id.artistName, pendingIntent3);
        rv.setOnClickPendingIntent(R.id.imageView, pendingIntent3);
        rv.setImageViewResource(R.id.imageView, R.raw.sasuke);
        rv.setImageViewResource(R.id.imageView2, R.drawable.backgroundblur);
        return rv;
    }
    /**
     * Returns null if any step throws. That null then reaches updateAppWidget.
     */
    RemoteViews buildViews(Context context, SingleDataHolder singleDataHolder, boolean isPaused){
        RemoteViews rv = null;
        try {

            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setTextViewText(R.id.trackName, singleDataHolder.name);
            rv.setTextViewText(R.id.artistName, singleDataHolder.artist);
            Intent intent2 = new Intent();
            intent2.setAction("VcWidgetProvider");
            intent2.setPackage(context.getPackageName());
            intent2.putExtra("action", "next");
            // Request codes 0, 1, 2, 3 and 5 stay distinct because these intents differ only in
            // extras, which PendingIntent matching ignores. Shared codes would collapse them into
            // one intent.
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 0);
            rv.setOnClickPendingIntent(R.id.next, pendingIntent2);
            Intent intent1 = new Intent();
            intent1.setAction("VcWidgetProvider");
            intent1.setPackage(context.getPackageName());
            intent1.putExtra("action", "previous");
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 1, intent1, 0);
            rv.setOnClickPendingIntent(R.id.previous, pendingIntent1);
            Intent intent = new Intent();
            intent.setAction("VcWidgetProvider");
            intent.setPackage(context.getPackageName());
            intent.putExtra("action", "pausePlay");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, 0);
            rv.setOnClickPendingIntent(R.id.play, pendingIntent);
            // The stop button broadcasts straight to the audio service
            Intent intent4 = new Intent();
            // Unlike the other buttons, stop is sent with the "AudioService" action and "stop1".
            intent4.setAction("AudioService");
            intent4.setPackage(context.getPackageName());
            intent4.putExtra("action", "stop1");
            PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 3, intent4, 0);
            rv.setOnClickPendingIntent(R.id.stop, pendingIntent4);
            Intent intent5 = new Intent();
            intent5.setAction("VcWidgetProvider");
            intent5.setPackage(context.getPackageName());
            intent5.putExtra("action", "startListening");
            PendingIntent pendingIntent5 = PendingIntent.getBroadcast(context, 5, intent5, 0);
            rv.setOnClickPendingIntent(R.id.recognition, pendingIntent5);
            Intent intent3 = new Intent(context,
                    Scrolltabs.class);
            PendingIntent pendingIntent3 = PendingIntent.getActivity(context, 4, intent3, 0);
            rv.setOnClickPendingIntent(R.id.trackName, pendingIntent3);
            rv.setOnClickPendingIntent(R.id.artistName, pendingIntent3);
            rv.setOnClickPendingIntent(R.id.imageView, pendingIntent3);
            // play26 is shown while paused and play1 otherwise.
            if (isPaused) rv.setImageViewResource(R.id.play, R.drawable.play26);
            else rv.setImageViewResource(R.id.play, R.drawable.play1);
            Bitmap albumArt = MediaUtils.getCachedAlbumArt(context, singleDataHolder);
            Bitmap backgroundBlurArt;
            // With no cached art, the fallback image is decoded at 150x150 and the stock blurred
            // background is used.
            if (albumArt == null) {
                albumArt = MediaUtils.decodeScaledResource(context.getResources(), R.raw.sasuke, 150, 150);
                backgroundBlurArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.backgroundblur);
            }
            else
            backgroundBlurArt = MediaUtils.blurBitmap(
                    context, albumArt.copy(albumArt.getConfig(), true));
            rv.setImageViewBitmap(R.id.imageView, albumArt);
            rv.setImageViewBitmap(R.id.imageView2, backgroundBlurArt);
        }catch (Exception ex){
            Log.e("error getupdated", ex.toString());
            rv = null;}

        return rv;
    }
    /**
     * Reads "LastTrack" from the "Auth" preferences and defaults to 0.
     */
    int getLastTrack(Context context){
        return context.getSharedPreferences("Auth", Context.MODE_MULTI_PROCESS).
                getInt("LastTrack", 0);
    }
@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        try {
            boolean isFirstTime = false;
            // The queue loads on the first update in this process. Only that pass sends a
            // play/pause broadcast, once per widget id.
            if (holders == null){
                holders = MediaUtils.loadQueue(context);
                isFirstTime = true;
            }
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

            // Ignores the appWidgetIds argument and redraws every instance of this provider.
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            RemoteViews rv;
            for (int appWidgetId : allWidgetIds) {

            // A position at or beyond the queue size, including an empty queue, falls back to the
            // placeholder.
            if (holders.size() > position)
            rv = buildViews(context, holders.get(position), isPaused);
            else rv = buildDefaultViews(context);
                if (isFirstTime) {
                    MediaUtils.sendPlayPauseBroadcast(context);
                    Log.e("Widget", "something");
                }
                appWidgetManager.updateAppWidget(appWidgetId, rv);
                // Update the widget view
            }
        }catch (Exception ex){
            Log.e("error on update", ex.toString());
        }

    }
    /**
     * Stores the paused state and position on this instance before redrawing, because onUpdate
     * reads both fields.
     */
    void updateWidget(Context context, int startPosition, boolean isPaused){
        try {
            int[] allWidgetIds;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            this.isPaused = isPaused;
            position = startPosition;
            onUpdate(context, AppWidgetManager.getInstance(context), allWidgetIds);


        }
        catch (Exception e){Log.e("error updateWidget", e.toString());}
    }

    /**
     * Starts AudioService directly. position is sent only for "changeSong". A null or unknown
     * action still starts the service, with no "action" extra.
     */
    public void sendCommand(Context context, String action, int position){
        Intent intent = new Intent();
        intent.setClass(context, AudioService.class);
        if (action != null) {
            if (action.equals("changeSong")) {
                intent.putExtra("action", "changeSong");
                intent.putExtra("currentPos", position);
            } else if (action.equals("pausePlay")) {
                intent.putExtra("action", "pausePlay");
            } else if (action.equals("next")) {
                intent.putExtra("action", "next");
            } else if (action.equals("previous")) {
                intent.putExtra("action", "previous");
            } else if (action.equals("startListening")) {
                intent.putExtra("action", "startListening");
            }
        }
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();


        if (action.equals(AppWidgetManager.
                ACTION_APPWIDGET_UPDATE)) {
            // A system update redraws at the last saved track in the playing state.
            updateWidget(context, getLastTrack(context), false);
        }

        else if (action.equals("VcWidgetProvider")){
            // Intents with this action must carry an "action" extra, or this line throws.
            String receivedAction = intent.getExtras().getString("action");
            if (receivedAction.equals("loadPlaylist")) {
                holders = MediaUtils.loadQueue(context);
                updateWidget(context, getLastTrack(context), false);
            }
            else if (receivedAction.equals("next")){
                // If the service is stopped, the command starts it. Otherwise the command goes to
                // it as an "AudioService" broadcast.
                if (!MediaUtils.isAudioServiceRunning(context)){
                    sendCommand(context, "next", 0);
                }
                else {
                    Intent intent2 = new Intent();
                    intent2.setAction("AudioService");
                    intent2.setPackage(context.getPackageName());
                    intent2.putExtra("action", "next");
                    context.sendBroadcast(intent2);
                }
            }
            else if (receivedAction.equals("previous")){
                if (!MediaUtils.isAudioServiceRunning(context)){
                    sendCommand(context, "previous", 0);
                }
                else {
                    Intent intent2 = new Intent();
                    intent2.setAction("AudioService");
                    intent2.setPackage(context.getPackageName());
                    intent2.putExtra("action", "previous");
                    context.sendBroadcast(intent2);
                }
            }
            else if (receivedAction.equals("pausePlay")){
                if (!MediaUtils.isAudioServiceRunning(context)){
                    sendCommand(context, "pausePlay", 0);
                }
                else {
                    Intent intent2 = new Intent();
                    intent2.setAction("AudioService");
                    intent2.setPackage(context.getPackageName());
                    intent2.putExtra("action", "pausePlay");
                    context.sendBroadcast(intent2);
                }
            }
            else if (receivedAction.equals("startListening")){
                if (!MediaUtils.isAudioServiceRunning(context)){
                    sendCommand(context, "startListening", 0);
                }
                else {
                    Intent intent2 = new Intent();
                    intent2.setAction("AudioService");
                    intent2.setPackage(context.getPackageName());
                    intent2.putExtra("action", "startListening");
                    context.sendBroadcast(intent2);
                }
            }
            else if(receivedAction.equals("updateWidgetValues")){
                updateWidget(context, getLastTrack(context), false);
            }
            else if (receivedAction.equals("pause")){
                // Redraws the last track with the paused icon.
                updateWidget(context, getLastTrack(context), true);
            }
            else if (receivedAction.equals("updateWithValue")){
                // Keeps the given position on this instance and shows the paused icon.
                position = intent.getExtras().getInt("position");
                updateWidget(context, position, true);
            }
        }
    }
}
