/*
 * Shows a title-less screen with a status message while voice input is being taken. The button
 * broadcasts "stopListening" to the "AudioService" receiver. Broadcasts with action "Listening"
 * either close this screen or replace its text. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.DradaVio.VcMusicPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.github.clans.fab.FloatingActionButton;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

public class Listening extends Activity {

	private CustomTextView recordText;
	private ListeningReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listening);
		// The launching intent must carry extras with the "msg" text shown first.
		String text = getIntent().getExtras().getString("msg");

		recordText = (CustomTextView) findViewById(R.id.txtRecord);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("AudioService");
				intent.putExtra("action", "stopListening");
				sendBroadcast(intent);
			}
		});
		recordText.setText(text);
		receiver = new ListeningReceiver();
		IntentFilter filter = new IntentFilter("Listening");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
 

	class ListeningReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;
			if (intent.getExtras() != null)
				action = intent.getExtras().getString("action");
			if (action != null) {
				// A "stopListening" broadcast closes this screen, whoever sent it.
				if (action.equals("stopListening")) {
					finish();
				} else if (action.equals("changeText")) {
					// Only the first "changeText" ever received shows a fixed hint and clears
					// "sayCommand" in the "OnlyOnce" preferences; later ones show the sent text.
					SharedPreferences preferences = getSharedPreferences(
							"OnlyOnce", Context.MODE_MULTI_PROCESS);
					String cmdMsg = intent.getExtras().getString("changeText");
					if (preferences.getBoolean("sayCommand", true)) {
						cmdMsg = "Now say Some Command. eg: open tracks,play next track, etc.";
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("sayCommand", false);
						editor.commit();
					}
					recordText.setText(cmdMsg);
				}
			}
		}

	}

}
