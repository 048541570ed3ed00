/*
 * Shows a swipeable screen of three widget layouts, colored with the color the caller passes in
 * the "currentColor" intent extra. onCreate reads that color and paints the toolbar and the page
 * indicator with it. It then wires a ViewPager to WidgetPagerAdapter with a staggered page
 * transformer and tints the system bars. setupTintManager must run before applyTint, because
 * applyTint uses the tintManager field that setupTintManager creates on KitKat and later. The back
 * key and any action bar item both close the screen.
 */
package com.DradaVio.VcMusicPlayer.FloatingWidget;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.DradaVio.VcMusicPlayer.FloatingWidget.Fragments.FragmentDefaultWidget;
import com.DradaVio.VcMusicPlayer.FloatingWidget.Fragments.FragmentListSeekbarWidget;
import com.DradaVio.VcMusicPlayer.FloatingWidget.Fragments.FragmentListWidget;
import com.DradaVio.VcMusicPlayer.R;
import com.viewpagerindicator.CirclePageIndicator;

import unnamed.ColorUtils2;
import android.support.v4.app.FragmentManager;
import unnamed.MediaUtils;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.StaggeredPageTransformer;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class FloatingWidgetSelection extends ActionBarActivity {
    //Variables
    //Tint Manager
    SystemBarTintManager tintManager;
    //Pager Adapter
    class WidgetPagerAdapter extends FragmentPagerAdapter {

        public WidgetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 gives FragmentDefaultWidget, 1 gives FragmentListWidget and 2 gives
         * FragmentListSeekbarWidget; getCount of 3 keeps the pager from asking for any other
         * position.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;

            switch (i){
                case 0:
                    fragment = new FragmentDefaultWidget();
                    break;
                case 1:
                    fragment = new FragmentListWidget();
                    break;
                case 2:
                    fragment = new FragmentListSeekbarWidget();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no title text; the CirclePageIndicator dots are the only position
            // marker.
            return null;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // any action bar item closes the screen
        finish();
        return super.onOptionsItemSelected(item);
    }
    //On Hard Back Press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the event; every other key returns false without
        // calling super, so it is reported as unhandled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            finish();
            return true;
        }return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Transparent Controls
    void setupTintManager(){
        // The translucent bar flags exist from KitKat on, and SystemBarTintManager then draws
        // colored views behind the bars; on older versions tintManager stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }
    void applyTint(int color){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            //If lower than lolipop
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // Below Lollipop the color is passed through ColorUtils2.darken before tinting; on
                // Lollipop and later it is used unchanged.
                color = ColorUtils2.darken(color);
            }
            // tintManager is assigned only in setupTintManager under the same version check, so
            // that method has to run first.
            tintManager.setStatusBarTintColor(color);
            tintManager.setNavigationBarTintColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floating_widget_selection);

        //Get Colour Provided
        Bundle extras = getIntent().getExtras();
        // This one value colors the toolbar, the indicator fill and both system bars.
        int currentColor = extras.getInt("currentColor");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);

        //Title Setup
        toolbar.setTitleTextColor(Color.WHITE); // change title text color
        toolbar.setBackgroundColor(currentColor); // toolbar takes the color passed by the caller

        //ActionBar Stuff
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar(); // get a reference to the action bar of the activity
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        //Pager Code
        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewPager.PageTransformer pageTransformer = new StaggeredPageTransformer(MediaUtils.getScreenWidth(this));
        mPager.setAdapter(new WidgetPagerAdapter(fragmentManager));
        //The Indicator
        CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.titles);
        titleIndicator.setStrokeWidth(5);
        titleIndicator.setFillColor(currentColor);
        titleIndicator.setViewPager(mPager);

        //Transform
        mPager.setOffscreenPageLimit(2);
        // An offscreen limit of 2 on three pages keeps every page's view alive from either end;
        // true asks the pager to draw pages in reverse order for the transformer.
        mPager.setPageTransformer(true, pageTransformer);

        //Transparent Controls Setup
        setupTintManager();
        applyTint(currentColor);
    }
}
