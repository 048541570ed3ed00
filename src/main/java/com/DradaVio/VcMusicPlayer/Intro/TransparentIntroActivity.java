/*
 * Shows a full-screen overlay image. A tap on the image closes the overlay and opens
 * TransparentMessageActivity with two hint messages passed in the "messages" string-array extra.
 */
package com.DradaVio.VcMusicPlayer.Intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.Activities.TransparentMessageActivity;
import com.DradaVio.VcMusicPlayer.R;

public class TransparentIntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_transparent_intro);

        ImageView backgroundImage = ((ImageView)findViewById(R.id.backgroundImage));
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only marks this activity to end, so the listener still goes on to start
                // the message screen, which takes the overlay's place instead of opening on top of
                // it.
                finish();
                String[] messages = new String[]{"List of commands are mentioned in the help section.",
                        "Check out the Floating Widget, accessible from the More button in the Player Tab."};
                Intent i = new Intent(getApplicationContext(), TransparentMessageActivity.class);
                i.putExtra("messages",messages);
                startActivity(i);
            }
        });
    }
}
