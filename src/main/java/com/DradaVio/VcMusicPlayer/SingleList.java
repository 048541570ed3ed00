package com.DradaVio.VcMusicPlayer;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Reads the track-list extras; nothing here fills the list view.
 */
public class SingleList extends ActionBarActivity {
    ListView listView;
    LinearLayout layout;
    int color;
    String tracks;
    int albumId;
    @Override
    protected void onDestroy(){
        // Removes the first child of singleLayout before the base teardown runs.
        layout.removeViewAt(0);
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_list);
        listView = (ListView) findViewById(R.id.singleList);
        layout = (LinearLayout) findViewById(R.id.singleLayout);
        // The "query" extra is read and its value discarded.
        getIntent().getExtras().getString("query");
        color = getIntent().getExtras().getInt("color");
        tracks = getIntent().getExtras().getString("tracks");
        albumId = getIntent().getExtras().getInt("albumId");
    }

}
