/*
 * Plays a circular color reveal into a settings screen and reverses it on the way out. onCreate
 * reads the launch color and touch point from the intent, tints the toolbar and system bars, and
 * hosts PreferenceSettings in the layout container. It then grows a colored circle from that point
 * while the content fades in, after which the toolbar slides down. Both exits, the menu/home items
 * and the back key, run the same reverse sequence and call finish() only after it has played out.
 * It also hides the banner ad when the ad-free flag is set, and hides the banner's close button
 * when offline.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.DradaVio.VcMusicPlayer.R;
import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import unnamed.MediaUtils;
import unnamed.ColorUtils2;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class Settings extends ActionBarActivity
{
    RelativeLayout layout;
    CircularImageView circleImage;
    /**
     * Scale factor the circle image grows to; both exit paths shrink it back to 0.
     */
    int circleScale;
    Toolbar toolBar;
    SystemBarTintManager systemBarManager;
    /**
     * currentColor and theme come from intent extras; screenSize is the smaller screen dimension,
     * reused as a duration in milliseconds for the reveal and exit animations.
     */
    int currentColor, theme, screenSize;
    ImageView whiteBackground;
    View toolBarShadow;
    Banner3D bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        layout = (RelativeLayout) findViewById(R.id.layout);
        // Starts invisible so the fragment content can fade in with the reveal.
        layout.setAlpha(0f);
        circleImage = (CircularImageView) findViewById(R.id.circle);
        toolBarShadow = findViewById(R.id.homeToolBarShadow);

        // Worked example: a 1080 by 1920 screen gives screenSize 1080 and circleScale 60, so the
        // circle grows over 1180 ms, the content fades in over 1280 ms, and the toolbar starts
        // dropping at 1280 ms.
        circleScale = Math.min(MediaUtils.getScreenWidth(this), MediaUtils.getScreenHeight(this));
        screenSize = circleScale;
        circleScale /= 18;

        final Intent data = getIntent();
        // getExtras() is read without a null check, so the launching intent must carry these four
        // int extras; x and y are where the circle is placed before it grows.
        currentColor = data.getExtras().getInt("currentColor");
        theme = data.getExtras().getInt("theme");
        final int startX = data.getExtras().getInt("x");
        final int startY = data.getExtras().getInt("y");

        toolBar = (Toolbar) findViewById(R.id.toolBar);
        toolBar.setTitleTextColor(Color.WHITE);
        toolBar.setBackgroundColor(currentColor);

        setSupportActionBar(toolBar);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initSystemBars();
        // Must follow initSystemBars, which is where systemBarManager is created for the same SDK
        // range.
        updateSystemBarColor(currentColor);
        whiteBackground = (ImageView) findViewById(R.id.whiteBackground);

        // The toolbar's height is only known after layout, so it is pushed up by its own height
        // just before the first frame; the listener removes itself so this runs once, and
        // returning true lets that frame draw.
        toolBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                toolBar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolBar.setTranslationY(-toolBar.getHeight());
                toolBarShadow.setTranslationY(-toolBar.getHeight());
                return true;
            }
        });

        PreferenceSettings preferenceSettings = new PreferenceSettings();
        // Uses replace rather than add, so the container holds a single preferences fragment even
        // when the activity is recreated.
        getFragmentManager().beginTransaction().replace(R.id.layout, preferenceSettings).commit();
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));

        // A fresh launch plays the full reveal; on recreation, such as after rotation, the circle,
        // background and content are set straight to their end state and only the toolbar slides
        // in.
        if (savedInstanceState == null)
        {
            circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    circleImage.setX(startX);
                    circleImage.setY(startY);

                    // Placement and growth both happen inside the pre-draw callback, so the circle
                    // is already at startX/startY before its first frame.
                    circleImage.animate().scaleX(circleScale).scaleY(circleScale).setDuration(screenSize + 100).setInterpolator(new DecelerateInterpolator());
                    layout.animate().alpha(1f).setDuration(screenSize + 200).setInterpolator(new DecelerateInterpolator());

                    // Runs once the content fade has ended: the circle fades out over the now
                    // opaque white background, and the toolbar and its shadow slide into place.
                    toolBar.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            circleImage.animate().alpha(0f).setDuration(300);
                            whiteBackground.setAlpha(1f);
                            toolBar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            toolBarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                        }
                    }, screenSize + 200);

                    return true;
                }
            });
        }
        else
        {
            circleImage.setScaleY(circleScale);
            circleImage.setScaleX(circleScale);
            circleImage.setAlpha(0f);
            whiteBackground.setAlpha(1f);
            layout.setAlpha(1f);
            toolBar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolBarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }

        final ImageView view = (ImageView) findViewById(R.id.closeAd);
        bannerAd = (Banner3D) findViewById(R.id.startAppBanner1);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                bannerAd.hideBanner();
                view.setAlpha(0f);
                view.setSelected(false);
            }
        });

        // MediaUtils.shareTag serves as both the preferences file name and the key of the ad-free
        // flag, which reads as false when absent.
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
        boolean ad_free = sharedPrefs.getBoolean(MediaUtils.shareTag, false);
        // With the flag set, both the banner and its close button are removed; otherwise only the
        // close button is removed, and only when there is no network connection.
        if (ad_free)
        {
            bannerAd.hideBanner();
            bannerAd.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
        else if (!MediaUtils.isNetworkConnected(getApplicationContext()))
            view.setVisibility(View.GONE);
    }


    /**
     * On KitKat and later, makes the status and navigation bars translucent and creates the tint
     * manager that draws color behind them; on older versions systemBarManager stays null.
     */
    void initSystemBars()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarManager = new SystemBarTintManager(this);
            systemBarManager.setStatusBarTintEnabled(true);
            systemBarManager.setNavigationBarTintEnabled(true);
        }
    }

    /**
     * Tints both system bars with the given color, which between KitKat and Lollipop is first
     * passed through ColorUtils2.darken; does nothing below KitKat.
     */
    void updateSystemBarColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                color = ColorUtils2.darken(color);
            systemBarManager.setStatusBarTintColor(color);
            systemBarManager.setNavigationBarTintColor(color);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, including the home/up arrow, starts the exit, since item is never
        // inspected; the toolbar lifts away while the circle becomes opaque again over 300 ms.
        toolBar.animate().alpha(0f).translationY(-toolBar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        toolBarShadow.animate().alpha(0f).translationY(-toolBar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        circleImage.animate().alpha(1f).setDuration(300);

        toolBar.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // After those 300 ms, the white backing is cleared, the circle shrinks to scale 0
                // and the content fades over screenSize - 100 ms; with screenSize 1080, finish()
                // runs 1080 ms later, which is 1380 ms after the tap.
                whiteBackground.setAlpha(0f);
                circleImage.animate().scaleY(0).scaleX(0).setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                layout.animate().alpha(0f).setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                circleImage.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, screenSize);
            }
        }, 300);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Zero animation resources suppress the default window transition, so the shrinking circle
        // is the only exit effect.
        overridePendingTransition(0, 0);
    }

    /**
     * super.onKeyDown is never called, so the screen closes only through the delayed finish().
     * As on the menu path, finish() waits screenSize ms, until the shrink and fade have ended.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key starts the exit, with the same timings as the menu path; any other key
        // does nothing here.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            toolBar.animate().alpha(0f).translationY(-toolBar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolBarShadow.animate().alpha(0f).translationY(-toolBar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            circleImage.animate().alpha(1f).setDuration(300);

            toolBar.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    whiteBackground.setAlpha(0f);
                    circleImage.animate().scaleY(0).scaleX(0).setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                    layout.animate().alpha(0f).setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                    circleImage.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    }, screenSize);
                }
            }, 300);
        }
        return false;
    }
}
