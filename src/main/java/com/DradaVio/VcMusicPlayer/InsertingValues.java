/*
 * Shows a four-page intro in a ViewPager with a circle page indicator in the accent colour. A
 * PageTransformer built from the screen width animates the page swipes. The back key is swallowed,
 * and the system bars are tinted with the accent colour.
 */
package com.DradaVio.VcMusicPlayer;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.viewpagerindicator.CirclePageIndicator;

import unnamed.ColorUtils;
import android.support.v4.app.FragmentManager;
import unnamed.MediaUtils;
import unnamed.PageTransformer;
import android.support.v4.app.FragmentPagerAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class InsertingValues extends ActionBarActivity {
	SystemBarTintManager statusBarTint;
	
	
	/**
	 * Returning true for every key consumes back as well, so the intro cannot be left with it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Make the status and navigation bars translucent for devices running Kitkat and up
	 */
	void initSystemBars ()
	{
		//If kitkat then make the system bars translucent
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					Window w = getWindow();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					}
					
					statusBarTint = new SystemBarTintManager(this);
					statusBarTint.setStatusBarTintEnabled(true);
					statusBarTint.setNavigationBarTintEnabled(true);
				}
		
	}
	/**
	 * Colour the status and navigation bars with the given colour for devices running kitkat and up
	 */
	void applyStatusBarColor (int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // API level 21 is Lollipop; older KitKat devices get a darkened tint.
            if (Build.VERSION.SDK_INT < 21) color = ColorUtils.darken(color);
            statusBarTint.setStatusBarTintColor(color);
            statusBarTint.setNavigationBarTintColor(color);
        }
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inserting_values);
		//Setting up the Toolbar
   	 	final Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);
   	 	toolbar.setTitleTextColor(Color.WHITE);
   	 	toolbar.setTitle("Intro");
	 	setSupportActionBar(toolbar);
		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();
		PageTransformer cubeTransformer = new PageTransformer(MediaUtils.getScreenWidth(this));
		pager.setAdapter(new PagerFragmentAdapter(fm));
		CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.titles);
		titleIndicator.setStrokeWidth(5);
		titleIndicator.setFillColor(MediaUtils.accentColor);
		titleIndicator.setViewPager(pager);
		// With four pages, a limit of three keeps every page alive once it has been created.
		pager.setOffscreenPageLimit(3);
		// Passing true draws the pages in reverse order while the transformer runs.
		pager.setPageTransformer(true, cubeTransformer);
		initSystemBars();
		applyStatusBarColor(MediaUtils.accentColor);
		
	}

	class PagerFragmentAdapter extends FragmentPagerAdapter {

		public PagerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			if(i==0){
				fragment = new FragmentIntroPage1();
			}
			else if(i==1){
				fragment = new FragmentIntroPage2();
			}
			else if(i==2){
				fragment = new FragmentIntroPage4();
			}
			else if(i==3){
				fragment = new FragmentIntroPage3();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Null means the pages carry no titles.
			return null;
		}
		
	}

}
