package com.DradaVio.VcMusicPlayer.FloatingWidget;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.DradaVio.VcMusicPlayer.R;

/**
 * Help screen whose toolbar takes the caller's color; launch it with an int extra "currentColor".
 */
public class FloatingWidgetHelp extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floating_widget_help);


        Bundle extras = getIntent().getExtras();
        int currentColor = extras.getInt("currentColor");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);

        //Title Setup
        toolbar.setTitleTextColor(Color.WHITE); // change title text color
        toolbar.setBackgroundColor(currentColor); // toolbar takes the color passed by the caller

        // The toolbar must be installed before getSupportActionBar can return it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar(); // get a reference to the action bar of the activity
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
