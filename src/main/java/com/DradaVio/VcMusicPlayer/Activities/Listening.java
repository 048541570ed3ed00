/*
 * Shows a listening screen with a status message and a button that asks whatever listens on the
 * "AudioService" broadcast action to stop listening. The message starts as the intent's msg extra.
 * Broadcasts on the "Listening" action, handled by the inner receiver, can later replace the
 * message or close the screen. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.github.clans.fab.FloatingActionButton;

public class Listening extends Activity {

    private CustomTextView  recordText;
    private ActionReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_listening);

        Intent intent=getIntent();
        // The launching intent must carry extras, otherwise getExtras() returns null and this call
        // fails.
        String msg=intent.getExtras().getString("msg");

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        recordText=(CustomTextView)findViewById(R.id.txtRecord);
        fab.setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("AudioService");
                intent.putExtra("action", "stopListening");
                sendBroadcast(intent);
            }
        });
        recordText.setText(msg);
        receiver=new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter("Listening");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(receiver);
    }

    class ActionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if(intent.getExtras()!=null){
                action=intent.getExtras().getString("action");
            }
            if (action != null) {
                if(action.equals("stopListening"))
                finish();
                else if(action.equals("changeText")){
                    SharedPreferences preferences = getSharedPreferences("OnlyOnce",
                            Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                    String text=intent.getExtras().getString("changeText");
                    // The first changeText ever received is replaced by a fixed prompt, then
                    // sayCommand is stored as false so later messages appear as sent; commit
                    // writes synchronously, so the next broadcast already sees the flag.
                    if(preferences.getBoolean("sayCommand",true)){
                        text="Now say Some Command. eg: open tracks,play next track, etc.";
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putBoolean("sayCommand",false);
                        editor.commit();
                    }
                    recordText.setText(text);
                }
            }
        }
    }
}
