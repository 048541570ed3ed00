/*
 * Plays a colour reveal around an About screen: a circle filled with the caller's colour grows
 * from an intent-supplied point, then hides behind a white background as the content fades in and
 * the toolbar slides down. The back key or any menu item plays the same steps in reverse and then
 * finishes. onCreate fills the shared view fields and the sizes derived from the screen. Both
 * close paths read those fields, so they rely on onCreate having run first. Animation durations
 * are screen sizes in pixels, used directly as milliseconds.
 */
package com.DradaVio.VcMusicPlayer.Activities;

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

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.pkmmte.view.CircularImageView;

import unnamed.ColorUtils;
import unnamed.MediaUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class About extends ActionBarActivity {

    private Toolbar toolbar;

    private SystemBarTintManager tintManager;

    /**
     * Comes from the "currentColor" extra and colours the headings, the toolbar, the system bar
     * tint and the circle bitmap.
     */
    private int currentColor;
    private int theme;

    private CircularImageView circleImage;

    /**
     * Smaller of screen width and height in pixels, also used as a time in milliseconds; for
     * 720x1280 it is 720, so the reveal takes 820 ms and the close shrink takes 620 ms.
     */
    private int screenMinSize;
    /**
     * screenMinSize / 18 with integer division, used as the circle's scale factor; 720 / 18 gives
     * 40.
     */
    private int circleScale;

    /**
     * Switched instantly between alpha 0 and 1 so it either covers the full-size circle or exposes
     * it.
     */
    private ImageView whiteBackground;

    private ScrollView contentScroll;

    private View toolBarShadow;

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // Keys other than back are ignored, and the method returns false for every key, back
        // included.
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            //Toolbar animation (disappear)
            toolbar.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            // The shadow moves by the toolbar's height rather than its own so both leave the
            // screen together.
            toolBarShadow.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());

            //Background animation (appear)
            circleImage.animate().alpha(1.0f).setDuration(300);

            // Same close sequence as the menu path.
            toolbar.postDelayed(new Runnable() {

                // Runs once the 300 ms toolbar exit and circle fade-in have ended; hiding the
                // white background exposes the full-size circle so it can shrink.
                @Override
                public void run() {

                    //Background animation (disappear)
                    whiteBackground.setAlpha(0.0f);


                    //Circle animation (disappear)
                    circleImage.animate().scaleY(0).scaleX(0).setDuration(screenMinSize -100).setInterpolator(new DecelerateInterpolator());


                    //Content animation (disappear)
                    contentScroll.animate().alpha(0.0f).setDuration(screenMinSize -100).setInterpolator(new DecelerateInterpolator());

                    //Finish activity when all animations end
                    circleImage.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Fires at screenMinSize ms, 100 ms after the shrink and content fade
                            // have ended.
                            finish();
                        }
                    }, screenMinSize);

                }
            }, 300);
        }

        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources suppress the system window transition, so only the custom close
        // animation is seen; this applies to every finish call.
        overridePendingTransition(0, 0);
    }

    /**
     * Plays the close sequence for any selected item, not only the home arrow, then still passes
     * the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Toolbar animation (disappear)
        toolbar.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        toolBarShadow.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());

        //Background animation (appear)
        circleImage.animate().alpha(1.0f).setDuration(300);

        toolbar.postDelayed(new Runnable() {

            @Override
            public void run() {

                //Background animation (disappear)
                whiteBackground.setAlpha(0.0f);


                //Circle animation (disappear)
                circleImage.animate().scaleY(0).scaleX(0).setDuration(screenMinSize -100).setInterpolator(new DecelerateInterpolator());


                //Content animation (disappear)
                contentScroll.animate().alpha(0.0f).setDuration(screenMinSize -100).setInterpolator(new DecelerateInterpolator());

                //Finish activity when all animations end
                circleImage.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, screenMinSize);

            }
        }, 300);

        return super.onOptionsItemSelected(item);
    }

    private void initTintManager() {
        // The translucent flags let content draw behind the bars so the tint views show;
        // tintManager is only created here, which is why setTintColor checks the same version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);

            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }

    private void setTintColor (int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // On KitKat only, the bar colour is darkened before tinting; Lollipop and later use
            // the colour unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                color = ColorUtils.darken(color);

            tintManager.setStatusBarTintColor(color);
            tintManager.setNavigationBarTintColor(color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        contentScroll = (ScrollView) findViewById(R.id.Layout);
        // Content starts invisible and is faded in by the reveal, or shown at once on recreation.
        contentScroll.setAlpha(0.0f);

        circleImage = (CircularImageView) findViewById(R.id.circle);
        toolBarShadow = findViewById(R.id.homeToolBarShadow);

        screenMinSize = MediaUtils.getScreenWidth(this);
        int screenHeight = MediaUtils.getScreenHeight(this);

        // Keeps the smaller dimension, so landscape and portrait give the same value.
        if (screenHeight < screenMinSize)
            screenMinSize = screenHeight;

        circleScale = screenMinSize;

        circleScale/=18;

        //Getting theme.
        Intent intent = getIntent();

        // The caller must attach extras, since getExtras() returns null for an intent without any;
        // a missing key reads as 0.
        currentColor = intent.getExtras().getInt("currentColor");
        theme = intent.getExtras().getInt("theme");

        //Assign color to textviews
        CustomTextView heading1 = (CustomTextView) findViewById(R.id.heading1);
        CustomTextView heading2 = (CustomTextView) findViewById(R.id.heading2);

        heading1.setTextColor(currentColor);
        heading2.setTextColor(currentColor);

        initTintManager();
        setTintColor(currentColor);

        // Pixel coordinates later given to setX and setY, so they place the circle's top-left
        // corner.
        final int startX = intent.getExtras().getInt("x");
        final int startY = intent.getExtras().getInt("y");

        toolbar = (Toolbar) findViewById(R.id.toolBar);

        // Opaque white title text.
        toolbar.setTitleTextColor(0xffffffff);
        toolbar.setBackgroundColor(currentColor);

        //Working with ActionBar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Setting background.

        whiteBackground = (ImageView) findViewById(R.id.whiteBackground);

        //Preparing animation
        toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it runs once; by the first pre-draw the toolbar
                // has a height, so it can be moved fully above the screen.
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);

                toolbar.setTranslationY(-toolbar.getHeight());
                toolBarShadow.setTranslationY(-toolbar.getHeight());

                return true;
            }
        });

        // The circle's image is a bitmap made from currentColor.
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));

        // A null state means a fresh launch and plays the reveal; a recreated activity jumps to
        // the end state.
        if (savedInstanceState == null) {

            circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    circleImage.getViewTreeObserver().removeOnPreDrawListener(this);

                    // Deferred to pre-draw so the position is applied after layout has placed the
                    // view.
                    circleImage.setX(startX);
                    circleImage.setY(startY);

                    //Animations
                    circleImage.animate().scaleX(circleScale).scaleY(circleScale).setDuration(screenMinSize + 100).setInterpolator(new DecelerateInterpolator());
                    contentScroll.animate().alpha(1.0f).setDuration(screenMinSize + 200).setInterpolator(new DecelerateInterpolator());

                    // Fires when the content fade ends: the circle fades out under the white
                    // background and the toolbar slides back to 0.
                    toolbar.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            //Circle animation (disappear)
                            circleImage.animate().alpha(0.0f).setDuration(300);

                            //Background animation (appear)
                            whiteBackground.setAlpha(1.0f);


                            //Toolbar animation (appear)
                            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            toolBarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                        }
                    }, screenMinSize + 200);



                    return true;
                }
            });

        } else {
            // Recreation sets the finished reveal state directly; only the toolbar slide is
            // animated again.
            circleImage.setScaleY(circleScale);
            circleImage.setScaleX(circleScale);

            circleImage.setAlpha(0.0f);
            whiteBackground.setAlpha(1.0f);
            contentScroll.setAlpha(1.0f);

            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolBarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

}
