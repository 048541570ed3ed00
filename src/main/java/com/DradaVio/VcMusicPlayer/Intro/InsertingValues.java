/*
 * Hosts the two-page intro, a welcome page followed by the scanning page, in a ViewPager with a
 * staggered transformer and a CirclePageIndicator. onCreate builds the toolbar, pager and
 * indicator, then tints the system bars with MediaUtils.accentColor. setupTintManager must run
 * before applyTint, since applyTint uses the tint manager that setupTintManager creates. Because
 * onKeyDown consumes every key, back does not close the screen; the scanning page's skip button or
 * a finished scan ends it instead.
 */
package com.DradaVio.VcMusicPlayer.Intro;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.DradaVio.VcMusicPlayer.Intro.Fragments.FragmentIntroPage1;
import com.DradaVio.VcMusicPlayer.Intro.Fragments.FragmentIntroPage3;
import com.DradaVio.VcMusicPlayer.R;
import com.viewpagerindicator.CirclePageIndicator;

import unnamed.ColorUtils2;
import android.support.v4.app.FragmentManager;
import unnamed.MediaUtils;
import android.support.v4.app.FragmentPagerAdapter;
import unnamed.StaggeredPageTransformer;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class InsertingValues extends ActionBarActivity {

    //Variables
    //Tint Manager
    SystemBarTintManager tintManager;
    //Pager Adapter
    class IntroPagerAdapter extends FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;

            // Position 0 is FragmentIntroPage1 and position 1 is FragmentIntroPage3; getCount of 2
            // keeps requests inside these two.
            if(i==0)
                    fragment = new FragmentIntroPage1();
            else if(i==1)
                    fragment = new FragmentIntroPage3();
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    //Swallow every key press, including back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true without calling super also keeps every key from default handling, so back
        // cannot skip the intro.
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //Transparent Controls
    void setupTintManager(){
        // 19 is KitKat, the first level with translucent bar flags; below it tintManager stays
        // null and applyTint does nothing.
        if(Build.VERSION.SDK_INT >= 19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }
    //Apply Transparent Controls Color
    void applyTint(int color){
        if(Build.VERSION.SDK_INT >= 19){
            //If lower than lolipop
            if(Build.VERSION.SDK_INT < 21){
                color = ColorUtils2.darken(color);
            }
            tintManager.setStatusBarTintColor(color);
            tintManager.setNavigationBarTintColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inserting_values);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);

        //Title Setup
        toolbar.setTitleTextColor(Color.WHITE); // change title text color
        // The title is fixed text, and the screen reads no intent extras; all coloring comes from
        // MediaUtils.accentColor.
        toolbar.setTitle("Intro");

        //Show
        setSupportActionBar(toolbar);

        //Pager Code
        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewPager.PageTransformer pageTransformer = new StaggeredPageTransformer(MediaUtils.getScreenWidth(this));
        mPager.setAdapter(new IntroPagerAdapter(fragmentManager));
        //The Indicator
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        titleIndicator.setStrokeWidth(5);
        // Same accent color as the applyTint call below.
        titleIndicator.setFillColor(MediaUtils.accentColor);
        titleIndicator.setViewPager(mPager);

        //Transform
        mPager.setOffscreenPageLimit(3);
        // A limit of 3 exceeds the two pages, so neither page's view is torn down while swiping;
        // true draws pages in reverse order for the transformer.
        mPager.setPageTransformer(true, pageTransformer);

        //Transparent Controls Setup
        setupTintManager();
        // This runs after setupTintManager because applyTint uses the tintManager created there.
        applyTint(MediaUtils.accentColor);
    }
}
