package com.DradaVio.VcMusicPlayer.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pulling the headset out sends "playerExplicitPause" to AudioService; plugging it in sends nothing.
 */
public class HeadSetPluggedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The sticky state handed over at registration is no unplug, so it is skipped.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()
                && intent.getIntExtra("state", -1) == 0)
        {
            Intent i = new Intent();
            i.setAction("AudioService");
            i.putExtra("action", "playerExplicitPause");
            context.sendBroadcast(i);
        }
    }
}
