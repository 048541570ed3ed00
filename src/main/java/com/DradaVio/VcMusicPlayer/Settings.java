package com.DradaVio.VcMusicPlayer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import unnamed.ColorUtils;
import unnamed.MediaUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Opens with a circle that grows from the caller's point (the "x" and "y" extras) into a
 * full-screen colour, then shows the preferences. Closing plays the same steps in reverse before
 * the activity finishes.
 */
public class Settings extends ActionBarActivity {
    Banner3D adBanner;

    Toolbar toolbar;
    View shadow;
    CircularImageView circleImage;
    ImageView whiteBackground;
    RelativeLayout layout;
    /**
     * Holds the shorter screen side in pixels and is also used as an animation length in
     * milliseconds. For example, a 1080x1920 screen gives 1080 ms.
     */
    int screenSize;
    /**
     * Ends up as the shorter side divided by 18 and is used as a scale factor, not a size. For
     * example, 1080 / 18 = 60, so the circle is scaled 60 times.
     */
    int circleScale;
    int theme;
    int currentColor;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Slides the toolbar and shadow up by the toolbar's height and brings the circle back.
        // After 300 ms it shrinks the circle and fades the layout, then finishes screenSize ms later.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            toolbar.animate().alpha(0).translationY(- toolbar.getHeight()).setDuration(300).
                    setInterpolator(new DecelerateInterpolator());
            shadow.animate().alpha(0).translationY(- toolbar.getHeight()).setDuration(300).
                    setInterpolator(new DecelerateInterpolator());
            circleImage.animate().alpha(1).setDuration(300);
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The white backdrop is dropped first so only the shrinking circle and the
                    // fading layout stay visible.
                    whiteBackground.setAlpha(0f);
                    // Runs for screenSize - 100 ms, for example 980 ms on a 1080 px short side.
                    circleImage.animate().scaleY(0).scaleX(0).setDuration(screenSize -100).setInterpolator(new DecelerateInterpolator());
                    layout.animate().alpha(0).setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                    circleImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, screenSize);

                }
            }, 300);
        }
        return false;
    }

    @Override
    public void finish(){
        super.finish();
        // Zero resources turn off the system window transition, because the exit is animated by
        // hand.
        overridePendingTransition(0, 0);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Same exit sequence as the back key.
        toolbar.animate().alpha(0).translationY(- toolbar.getHeight()).setDuration(300).
                setInterpolator(new DecelerateInterpolator());
        shadow.animate().alpha(0).translationY(- toolbar.getHeight()).setDuration(300).
                setInterpolator(new DecelerateInterpolator());
        circleImage.animate().alpha(1).setDuration(300);
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                whiteBackground.setAlpha(0f);
                circleImage.animate().scaleY(0).scaleX(0).setDuration(screenSize -100).setInterpolator(new DecelerateInterpolator());
                layout.animate().alpha(0).setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                circleImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, screenSize);

            }
        }, 300);
        // Returns straight away; the exit animation continues through the posted runnables.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only runs on API 19+, and tintManager is created only here. On those levels setTintColor
     * must be called after this method.
     */
    void applyTranslucentBars(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }

    SystemBarTintManager tintManager;
    void setTintColor(int color){
        // Below API 21 the bar colour is darkened; from 21 on it is passed unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                color = ColorUtils.darken(color);
            tintManager.setStatusBarTintColor(color);
            tintManager.setNavigationBarTintColor(color);
        }
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        layout = (RelativeLayout) findViewById(R.id.layout);
        layout.setAlpha(0f);
        circleImage = (CircularImageView) findViewById(R.id.circle);
        shadow = findViewById(R.id.homeToolBarShadow);
        // Takes the shorter side so that the sizes derived from it fit in either orientation.
        if(MediaUtils.getScreenHeight(Settings.this)> MediaUtils.getScreenWidth(Settings.this))
            circleScale = MediaUtils.getScreenWidth(Settings.this);
        else circleScale = MediaUtils.getScreenHeight(Settings.this);
        screenSize = circleScale;
        circleScale /= 18;
        Intent intent = getIntent();
        // The launching intent must carry extras, or getExtras() returns null here. A missing key
        // reads as 0.
        currentColor = intent.getExtras().getInt("currentColor");
        theme = intent.getExtras().getInt("theme");
        final int x = intent.getExtras().getInt("x");
        final int y = intent.getExtras().getInt("y");

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setBackgroundColor(currentColor);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        applyTranslucentBars();
        setTintColor(currentColor);
        whiteBackground = (ImageView) findViewById(R.id.whiteBackground);
        // The toolbar height is known only at pre-draw time. The listener removes itself so that
        // it hides the toolbar above the screen just once.
        toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolbar.setTranslationY(-toolbar.getHeight());
                shadow.setTranslationY(-toolbar.getHeight());
                return true;
            }
        });
        PreferenceSettings preferenceSettings = new PreferenceSettings();
        getFragmentManager().beginTransaction().
                replace(R.id.layout, preferenceSettings).commit();
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));
        // Only a fresh launch plays the grow-from-tap animation. A restored instance jumps
        // straight to the final state.
        if(savedInstanceState == null)
        circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
                circleImage.setX(x);
                circleImage.setY(y);
                circleImage.animate().scaleX(circleScale).scaleY(circleScale).
                        setDuration(screenSize+100).setInterpolator(new DecelerateInterpolator());
                layout.animate().alpha(1).setDuration(screenSize+200).setInterpolator(new DecelerateInterpolator());
                // Waits until the grow (screenSize + 100 ms) and the fade (screenSize + 200 ms)
                // are done, then swaps the circle for the white backdrop and slides the toolbar
                // in.
                toolbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        circleImage.animate().alpha(0).setDuration(300);
                        whiteBackground.setAlpha(1f);
                        toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                        shadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                    }
                }, screenSize + 200);
                return true;
            }
        });
        else {
            circleImage.setScaleY(circleScale);
            circleImage.setScaleX(circleScale);
            circleImage.setAlpha(0f);
            whiteBackground.setAlpha(1f);
            layout.setAlpha(1f);
            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            shadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }

        final ImageView closeImageView = (ImageView) findViewById(R.id.closeAd);
        adBanner = (Banner3D) findViewById(R.id.startAppBanner1);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adBanner.hideBanner();

                closeImageView.setAlpha(0f);
                closeImageView.setSelected(false);
            }
        });
        // When the flag stored under MediaUtils.shareTag is true, both the banner and its close
        // button are removed. Otherwise, with no network, only the close button is hidden.
        if(getApplicationContext().getSharedPreferences(MediaUtils.shareTag,MODE_MULTI_PROCESS).
                getBoolean(MediaUtils.shareTag, false)){
            adBanner.hideBanner();
            adBanner.setVisibility(View.GONE);
            closeImageView.setVisibility(View.GONE);
        }
        else if(!MediaUtils.isNetworkConnected(getApplicationContext()))
            closeImageView.setVisibility(View.GONE);
    }

}
