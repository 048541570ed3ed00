/*
 * Listens for phone-state broadcasts and, when a call is ringing or off-hook, sends a broadcast
 * with action "AudioService" whose "action" extra is "sensorProximity".
 */
package com.DradaVio.VcMusicPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneCall extends BroadcastReceiver 
{

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The idle state matches neither test, so nothing is sent.
    if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING) || intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
    	Intent toAudioService = new Intent();
    	toAudioService.setAction("AudioService");
        toAudioService.putExtra("action", "sensorProximity");
        context.sendBroadcast(toAudioService);
    }
  }
}
