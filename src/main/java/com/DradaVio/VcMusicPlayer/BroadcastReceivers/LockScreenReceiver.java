/*
 * Turns media key events into "AudioService" broadcasts whose "action" extra names a command.
 * Play, pause, stop, next and previous keys map straight to commands. The headset hook button is
 * timed instead: a single press sends "pausePlay" after 700 ms, and a second press within that
 * window sends "startListening" in its place. The static listening flag links the second press to
 * the scheduled task.
 */
package com.DradaVio.VcMusicPlayer.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LockScreenReceiver extends BroadcastReceiver
{
    /*
        this keeps track if a headset button press is still waiting for a second press
        so that we know what to do
    */
    static class ListeningState
    {

        /**
         * True from a first headset press until a second press or the 700 ms task clears it;
         * compareAndSet lets only one of them act on it.
         */
        static final AtomicBoolean listening = new AtomicBoolean(false);
    }

    TimerTask pendingTask = null;
    Timer timer = null;

    /**
     * Sends an implicit broadcast with action "AudioService" and the command in the "action"
     * extra, using the context passed to onReceive.
     */
    private void sendAction(Context context, String action)
    {
        Intent i = new Intent();
        i.setAction("AudioService");
        i.putExtra("action", action);
        context.sendBroadcast(i);
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

        // Only the down event of each press is handled, so a press and its release count once.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) return;

        switch (keyEvent.getKeyCode())
        {
            // Play, play/pause and pause all send the same toggle command.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                sendAction(context, "pausePlay");
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendAction(context, "pausePlay");
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                sendAction(context, "pausePlay");
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                sendAction(context, "stop");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                sendAction(context, "next");
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                sendAction(context, "previous");
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // This is a second press while a first is pending: the flag is cleared,
                // "startListening" is sent, and the pending task is cancelled so it does not also
                // send pausePlay.
                if (ListeningState.listening.compareAndSet(true, false))
                {
                    sendAction(context, "startListening");
                    if (timer != null || pendingTask != null)
                    {
                        timer.cancel();
                        pendingTask.cancel();
                    }
                    timer = null;
                    pendingTask = null;
                }
                else
                {
                    if (timer != null || pendingTask != null)
                    {
                        timer.cancel();
                        pendingTask.cancel();
                    }
                    timer = null;
                    pendingTask = null;

                    // This is a first press: a new timer runs the task once after 700 ms, and the
                    // flag is set right after scheduling.
                    timer = new Timer();
                    pendingTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // The flag is still set only if no second press came in the meantime,
                            // so this counts as a single press.
                            if (ListeningState.listening.compareAndSet(true, false))
                            {
                                sendAction(context, "pausePlay");
                            }

                            if (timer != null || pendingTask != null)
                            {
                                timer.cancel();
                                pendingTask.cancel();
                            }

                            timer = null;
                            pendingTask = null;
                        }
                    };
                    timer.schedule(pendingTask, 700);
                    ListeningState.listening.set(true);
                }
                break;
        }
    }
}
