/*
 * Shows an about screen that opens and closes with a circular color reveal starting from a point
 * passed in by the caller. onCreate reads that point and a color from the intent extras and tints
 * the system bars, the headings and the toolbar with the color. On a fresh start it then grows a
 * color-filled circle from the point, fades in the content and slides the toolbar down. The back
 * key and any options item play the reverse sequence, which ends in finish; finish suppresses the
 * window transition. Animation lengths in milliseconds are derived from the smaller screen side,
 * held in screenSize.
 */
package com.DradaVio.VcMusicPlayer;

import android.content.Intent;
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
import android.widget.ScrollView;

import com.pkmmte.view.CircularImageView;

import unnamed.ColorUtils;
import unnamed.MediaUtils;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class About extends ActionBarActivity
{
    /**
     * Created only on KitKat and later by initSystemBar; on older releases it stays null and
     * setSystemBarColor never touches it.
     */
    private SystemBarTintManager systemBarTint;
    private ImageView whiteBackground;
    private CircularImageView circleImage;
    private Toolbar toolbar;
    private View toolbarShadow;
    private int currentColor;
    private ScrollView scrollLayout;
    /**
     * Factor that scales the circle up to cover the screen: the smaller screen side divided by 18.
     */
    private int circleScale;
    /**
     * Smaller screen side in pixels, reused as an animation length in milliseconds.
     */
    private int screenSize;
    private int theme;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // First step of the exit. The toolbar and its shadow slide up by the toolbar height and
        // fade over 300 ms, while the circle turns opaque again to cover the content. The item id
        // is not checked, so every item starts this exit.
        toolbar.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        toolbarShadow.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        circleImage.animate().alpha(1.0f).setDuration(300);
        toolbar.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Once the toolbar is gone, the white backdrop is hidden, and the circle and the
                // content shrink and fade over screenSize-100 ms. finish runs after screenSize ms,
                // 100 ms after those animations end. For a 1080 px side that is 980 ms of
                // animation and a finish at 1080 ms.
                whiteBackground.setAlpha(0.0f);
                circleImage.animate().scaleY(0.0f).scaleX(0.0f).setDuration(screenSize-100).setInterpolator(new DecelerateInterpolator());
                scrollLayout.animate().alpha(0.0f).setDuration(screenSize-100).setInterpolator(new DecelerateInterpolator());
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
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Plays the same exit as onOptionsItemSelected. super.onKeyDown is never called, and every
        // key, back included, returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            toolbar.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            circleImage.animate().alpha(1.0f).setDuration(300);
            toolbar.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    whiteBackground.setAlpha(0.0f);
                    circleImage.animate().scaleY(0.0f).scaleX(0.0f).setDuration(screenSize-100).setInterpolator(new DecelerateInterpolator());
                    scrollLayout.animate().alpha(0.0f).setDuration(screenSize-100).setInterpolator(new DecelerateInterpolator());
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
            return false;
        }
        return false;
    }

    /*******************************************
     *************** initSystemBar *************
     ******************************************/

    private void initSystemBar()
    {
        // Both bars are made translucent and tinted only from KitKat on; earlier releases keep
        // their default bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarTint = new SystemBarTintManager(this);
            systemBarTint.setStatusBarTintEnabled(true);
            systemBarTint.setNavigationBarTintEnabled(true);
        }
    }

    /*******************************************
     ************** setSystemBarColor **********
     ******************************************/
    private void setSystemBarColor(int color)
    {
        // Needs the same version guard as initSystemBar, because systemBarTint exists only on
        // KitKat and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                //below lollipop the tint color is darkened
                color = ColorUtils.darken(color);
            }
            systemBarTint.setStatusBarTintColor(color);
            systemBarTint.setNavigationBarTintColor(color);
        }
    }

    /*******************************************
     ****************** finish *****************
     ******************************************/
    @Override
    public void finish()
    {
        super.finish();
        // Zero animations replace the default window transition, so the circle shrink played
        // before finish is the last thing shown.
        overridePendingTransition(0, 0);
    }

    /*******************************************
     *********** onCreate **********************
     ******************************************/

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        scrollLayout = (ScrollView)findViewById(R.id.Layout);
        scrollLayout.setAlpha(0.0f);
        circleImage=(CircularImageView)findViewById(R.id.circle);
        toolbarShadow = findViewById(R.id.homeToolBarShadow);

        // For a 1080x1920 screen this gives screenSize 1080, later used as milliseconds, and
        // circleScale 1080/18 = 60.
        circleScale = Math.min(MediaUtils.getScreenWidth(About.this), MediaUtils.getScreenHeight(About.this));
        screenSize = circleScale;
        circleScale = circleScale/18;

        Intent intent = getIntent();
        // getExtras is used without a null check, so the launching intent must carry these extras;
        // a missing int key reads as 0.
        final int startX = intent.getExtras().getInt("x");
        final int startY= intent.getExtras().getInt("y");
        currentColor = intent.getExtras().getInt("currentColor");
        theme = intent.getExtras().getInt("theme");

        CustomTextView text1 = (CustomTextView)findViewById(R.id.heading1);
        CustomTextView text2 = (CustomTextView)findViewById(R.id.heading2);
        text1.setTextColor(currentColor);
        text2.setTextColor(currentColor);

        // initSystemBar must run first, because setSystemBarColor uses the tint manager it
        // creates.
        initSystemBar();
        setSystemBarColor(currentColor);

        //toolbar
        toolbar = (Toolbar)findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        toolbar.setBackgroundColor(currentColor);

        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if(ab != null)
        {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        whiteBackground = (ImageView)findViewById(R.id.whiteBackground);
        // At the first draw the toolbar has a measured height, so it is moved up by exactly that
        // height to hide it above the screen. The listener removes itself so this happens once,
        // and returning true lets the frame draw.
        toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolbar.setTranslationY(-toolbar.getHeight());
                toolbarShadow.setTranslationY(-toolbar.getHeight());
                return true;
            }
        });
        // The circle is a solid bitmap in the theme color, so the reveal shows that color
        // spreading out.
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));

        /************** if activity is launched for first time and not restarting **************/
        if(savedInstanceState == null)
        {
            // Placement happens at pre-draw so that the first frame already shows the circle at
            // the caller's point. The circle then scales by circleScale over screenSize+100 ms
            // while the content fades in over screenSize+200 ms.
            circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw()
                {
                    circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    circleImage.setX(startX);
                    circleImage.setY(startY);
                    circleImage.animate().scaleX(circleScale).scaleY(circleScale).setDuration(screenSize+100).setInterpolator(new DecelerateInterpolator());

                    scrollLayout.animate().alpha(1.0f).setDuration(screenSize+200).setInterpolator(new DecelerateInterpolator());

                    // After screenSize+200 ms, when the content fade has ended, the circle fades
                    // out over 300 ms to uncover the white backdrop, and the toolbar slides down
                    // to its resting place.
                    toolbar.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            circleImage.animate().alpha(0.0f).setDuration(300);
                            whiteBackground.setAlpha(1.0f);
                            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                        }
                    }, screenSize+200);

                    return true;
                }
            });
        }
        /************** else if screen was restarted because of configuration changes **************/
        else
        {
            // On recreation the reveal is skipped and its end state is set directly: a full-size
            // but transparent circle, a visible backdrop and content. Only the toolbar slide is
            // replayed.
            circleImage.setScaleY(circleScale);
            circleImage.setScaleX(circleScale);
            circleImage.setAlpha(0.0f);
            whiteBackground.setAlpha(1.0f);
            scrollLayout.setAlpha(1.0f);

            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }
}
