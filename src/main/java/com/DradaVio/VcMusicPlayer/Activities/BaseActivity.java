/*
 * Minimal support-library activity that only inflates the activity_base layout when created and
 * adds no other behavior.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.DradaVio.VcMusicPlayer.R;

public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }
}
