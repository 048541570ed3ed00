/*
 * Reacts to phone-state broadcasts: when the state is ringing or off-hook, it sends an
 * "AudioService" broadcast with action "sensorProximity".
 */
package com.DradaVio.VcMusicPlayer.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneCall extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // "state" is the key of TelephonyManager.EXTRA_STATE; other states, such as idle, send
        // nothing.
        String phone_state = intent.getStringExtra("state");
        if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING) || phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
        {
            Intent i = new Intent();
            i.setAction("AudioService");
            i.putExtra("action", "sensorProximity");
            context.sendBroadcast(i);
        }
    }
}
