/*
 * Shows the list of voice commands behind a circular reveal. A circle filled with the launcher's
 * colour starts at the x and y given in the intent, grows to cover the screen, then fades out as
 * the white background, toolbar and content appear. The back key or any toolbar item plays the
 * same steps in reverse, then finishes with no window animation. The same colour tints the system
 * bars, headings and toolbar. An ad banner is removed when a premium flag is stored, and its close
 * button is also hidden when there is no network.
 */
package com.DradaVio.VcMusicPlayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetSelection;
import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import unnamed.ColorUtils;
import unnamed.MediaUtils;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class Help extends ActionBarActivity {
	Toolbar toolbar;
	View toolbarShadow;
	int currentColor;
	SystemBarTintManager statusBarTint;
	CircularImageView circleImage;
	ImageView whiteBackground;
	/**
	 * Length in milliseconds of the circle's grow and shrink steps. It equals the smaller screen
	 * dimension in pixels, so larger screens animate longer.
	 */
	int duration;
	/**
	 * How many times the circle view is scaled to cover the screen: the smaller screen dimension
	 * divided by 18.
	 */
	int scaleFactor;
	int theme;
	private LinearLayout commandList; 
	ScrollView scrollView;
	Banner3D adBanner; 
	
	
	/**
	 * Only the back key starts the exit. Toolbar and shadow slide up and fade over 300 ms while
	 * the circle fades back in. Then the circle shrinks and the content fades over duration-100
	 * ms, and finish runs duration ms after that step starts.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK)
		{
			toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
			toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
			circleImage.animate().alpha(1f).setDuration(300);
			toolbar.postDelayed(new Runnable() {
				public void run() {
					// Dropping the white backing lets the shrinking coloured circle be seen over
					// the window behind it.
					whiteBackground.setAlpha(0f);
					circleImage.animate().scaleY(0).scaleX(0).setDuration(duration - 100).setInterpolator(new DecelerateInterpolator());
					scrollView.animate().alpha(0f).setDuration(duration - 100).setInterpolator(new DecelerateInterpolator());
					circleImage.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, duration);      
				}
			}, 300);
		}
		return false;
	}
	
	/**
	 * Zero transition resources turn off the system window animation, so the circle animation is
	 * the only visible exit.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Invoked when a menu item is selected in the toolbar
	 */
	public boolean onOptionsItemSelected (MenuItem item)
	{ 
		
			// Every item, not only the home button, runs the same exit steps as the back key
			// before the item is passed on.
			toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
			toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
			circleImage.animate().alpha(1f).setDuration(300);
			toolbar.postDelayed(new Runnable() {
				public void run() {
					whiteBackground.setAlpha(0f);
					circleImage.animate().scaleY(0).scaleX(0).setDuration(duration - 100).setInterpolator(new DecelerateInterpolator());
					scrollView.animate().alpha(0f).setDuration(duration - 100).setInterpolator(new DecelerateInterpolator());
					circleImage.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, duration);      
				}
			}, 300);        
		return super.onOptionsItemSelected(item);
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
					
					// The tint manager exists only on KitKat and up, so applyStatusBarColor uses
					// the same version check before touching it.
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
            // Before Lollipop the bars get a darkened version of the colour; from Lollipop on the
            // colour is used as given.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) color = ColorUtils.darken(color);
            statusBarTint.setStatusBarTintColor(color);
            statusBarTint.setNavigationBarTintColor(color);
        }
	}
	void populateCommandList()
	{
		// Each string becomes one row prefixed with its 1-based position, so the fifth row starts
		// with "5. Search+".
		String[] commands = new String[]{"Play next track","Play previous track","Pause/Play","Stop","Search+ 'Track name' + by + 'Artist name'(optional)"
				,"Open + 'library name'","Open Playlist + 'playlist name'","Enable/Disable AudioMode","Repeat current track","Repeat list","Disable repeat","Shuffle"};
		TextView txt;
		for (int i=0; i<commands.length; i++)
		{
			txt = new TextView(getApplicationContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each row gets fresh full-width params with a 4-pixel top margin above it.
			params.setMargins(0,4, 0, 0);
			txt.setLayoutParams(params);
			txt.setText((i+1)+". "+commands[i]);
			txt.setTextColor(Color.BLACK);
			txt.setGravity(Gravity.LEFT);
			commandList.addView(txt);
		}
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		scrollView = (ScrollView)findViewById(R.id.layout);
		scrollView.setAlpha(0f);
		circleImage = (CircularImageView)findViewById(R.id.circle);
        toolbarShadow = findViewById(R.id.homeToolBarShadow);
		// Example: on a 1080x1920 screen duration is 1080 ms and scaleFactor is 1080/18 = 60.
		scaleFactor = Math.min(MediaUtils.getScreenWidth(this), MediaUtils.getScreenHeight(this));
		duration = scaleFactor;
		scaleFactor/=18;
		
		//Get the current colour and theme
		Intent intent = getIntent();
		// The launching intent must carry extras; currentColor, theme, x or y left out read as 0.
		currentColor = intent.getExtras().getInt("currentColor");
		theme = intent.getExtras().getInt("theme");
		initSystemBars();
		applyStatusBarColor(currentColor);
		commandList = (LinearLayout)findViewById(R.id.commandList);
		populateCommandList();
		
		CustomTextView heading1 = (CustomTextView)findViewById(R.id.heading1);
		CustomTextView heading2 = (CustomTextView)findViewById(R.id.heading2);
		CustomTextView heading3 = (CustomTextView)findViewById(R.id.heading3);
		CustomTextView heading4 = (CustomTextView)findViewById(R.id.heading4);
		CustomTextView floatingText = (CustomTextView)findViewById(R.id.floating_text);
		
		//Floating Btn Activity Launcher
		floatingText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), FloatingWidgetSelection.class);
				intent.putExtra("currentColor", currentColor);
				startActivity(intent);
			}
		});
		heading1.setTextColor(currentColor);
		heading2.setTextColor(currentColor);
		heading3.setTextColor(currentColor);
		heading4.setTextColor(currentColor);
		floatingText.setTextColor(ColorUtils.invert(currentColor));
		
		//Start coordinates of the circle animation
		final int startX = intent.getExtras().getInt("x");
		final int startY = intent.getExtras().getInt("y");
		
		//Toolbar
        toolbar = (Toolbar)findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setBackgroundColor(currentColor);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar ();
        if (ab != null) 
        {
        	ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);        
        }
        whiteBackground = (ImageView)findViewById(R.id.whiteBackground);
        // The toolbar's height is known only after layout. This one-shot pre-draw listener removes
        // itself and moves the toolbar and shadow up by that height, so they start out of view
        // before the first frame.
        toolbar.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolbar.setTranslationY(-toolbar.getHeight());
                toolbarShadow.setTranslationY(-toolbar.getHeight());
        		return true;
            }});
		circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));
		
		
		// A fresh launch plays the reveal; a restored instance jumps straight to the reveal's end
		// state.
		if (savedInstanceState == null)
		{
			circleImage.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			    @Override
			    public boolean onPreDraw() {
			        circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
			        // The circle starts at the launch point and grows over duration+100 ms while
			        // the content fades in over duration+200 ms. At that same delay the circle
			        // fades out, the white background shows and the toolbar slides down.
			        circleImage.setX(startX);
			        circleImage.setY(startY);
			        circleImage.animate().scaleX(scaleFactor).scaleY(scaleFactor).setDuration(duration+100).setInterpolator(new DecelerateInterpolator());
			        scrollView.animate().alpha(1f).setDuration(duration+200).setInterpolator(new DecelerateInterpolator());
			        toolbar.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							circleImage.animate().alpha(0).setDuration(300);
					        whiteBackground.setAlpha(1f);
					    	toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
							toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
						}
					}, duration+200);
					       
			        return true;
			    }
			});
		}
		
		else
		{
			// Applies the end state of the reveal at once: circle fully scaled but invisible,
			// background and content shown.
			circleImage.setScaleY(scaleFactor);
	        circleImage.setScaleX(scaleFactor);
	        circleImage.setAlpha(0f);
	        whiteBackground.setAlpha(1f);
			scrollView.setAlpha(1f);
			toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
			toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
		}
		final ImageView closeAd = (ImageView)findViewById(R.id.closeAd);
		adBanner = (Banner3D)findViewById(R.id.startAppBanner4);
		// The close button hides the banner and makes itself transparent and unselected.
		closeAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adBanner.hideBanner();
				closeAd.setAlpha(0f);
				closeAd.setSelected(false);
			}
		});
		// Both the preference file and the key are MediaUtils.shareTag. When true, banner and
		// close button are removed from the layout; otherwise the banner stays, and its close
		// button is hidden while offline.
		SharedPreferences preferences = getApplicationContext().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
		boolean isPremium = preferences.getBoolean(MediaUtils.shareTag, false);
		if(isPremium)
		{
			adBanner.hideBanner();
			adBanner.setVisibility(View.GONE);
			closeAd.setVisibility(View.GONE);
		}
		else
		{
			if(!MediaUtils.isNetworkConnected(getApplicationContext()))
				closeAd.setVisibility(View.GONE);
		}
	}

}
