package com.DradaVio.VcMusicPlayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Overlay screen with no logic of its own beyond closing.
 */
public class TransparentIntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_intro);
        // The full background image is the close target, so a tap anywhere on it finishes the
        // activity.
        ImageView close = (ImageView) findViewById(R.id.backgroundImage);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
