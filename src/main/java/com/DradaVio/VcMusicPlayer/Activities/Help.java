/*
 * Shows the list of voice commands on a screen that opens by growing a colored circle from a given
 * point and closes by reversing that animation. onCreate reads the color and start point from the
 * launching intent's extras. It then tints the system bars, toolbar and headings, fills the
 * command list, and schedules the opening animation once the views are laid out. The back key and
 * any toolbar menu item run the same closing sequence: slide the toolbar out, shrink the circle
 * and fade the content, then finish with no window transition. The animation length and the
 * circle's final scale both come from the screen's smaller side, so opening and closing stay in
 * step.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.content.Context;
import android.content.Intent;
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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.FloatingWidget.FloatingWidgetSelection;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import unnamed.ColorUtils2;
import unnamed.MediaUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class Help extends ActionBarActivity {
    /**
     * Final scale factor of the circle: the screen's smaller side divided by 18, set in onCreate.
     */
    int scale;
    Toolbar toolbar;
    View toolbarShadow;
    CircularImageView circleImage;
    ScrollView scrollView;
    int currentColor;
    SystemBarTintManager systemBarTint;
    ImageView whiteBackground;
    private LinearLayout commandList;
    int theme;

    /**
     * Base animation length in milliseconds, equal to the screen's smaller side in pixels; on a
     * 1080 px wide phone it is 1080 ms, and the circle grows to 60 times its size.
     */
    int duration;
    Banner3D cube3D;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key starts the closing sequence; any other key falls through to the false
        // return without action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toolbar.animate().alpha(0).translationY(-toolbar.getHeight())
                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight())
                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
            circleImage.animate().alpha(1).setDuration(300);
            // Waits for the 300 ms toolbar slide-out so the circle shrinks only once the toolbar
            // has left. This path then waits `duration` before finishing, as the menu path does.
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Undoes the setAlpha(1f) made at the end of the opening, putting the views
                    // back to their pre-reveal look before the circle shrinks.
                    whiteBackground.setAlpha(0f);
                    // Shrinking and fading take duration - 100 ms while finish waits the full
                    // duration, so both animations end about 100 ms before the activity closes;
                    // with 1080 that is 980 ms of animation and finish at 1080 ms.
                    circleImage.animate().scaleY(0).scaleX(0).setDuration(duration - 100)
                            .setInterpolator(new DecelerateInterpolator());
                    scrollView.animate().alpha(0)
                            .setDuration(duration - 100)
                            .setInterpolator(new DecelerateInterpolator());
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

    @Override
    public void finish() {
        // Suppresses the window exit animation so only the circle shrink is seen;
        // overridePendingTransition has to follow finish directly to apply to this exit.
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home-as-up arrow enabled in onCreate, runs the same closing
        // sequence as the back key.
        toolbar.animate().alpha(0).translationY(-toolbar.getHeight())
                .setDuration(300).setInterpolator(new DecelerateInterpolator());
        toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight())
                .setDuration(300).setInterpolator(new DecelerateInterpolator());
        circleImage.animate().alpha(1).setDuration(300);
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                whiteBackground.setAlpha(0f);
                circleImage.animate().scaleY(0).scaleX(0).setDuration(duration - 100)
                        .setInterpolator(new DecelerateInterpolator());
                scrollView.animate().alpha(0)
                        .setDuration(duration - 100)
                        .setInterpolator(new DecelerateInterpolator());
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
     * Must run before applyBarColor, which uses the tint manager created here; below API 19 no
     * manager is created and both methods do nothing.
     */
    void setupSystemBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            systemBarTint = new SystemBarTintManager(this);
            systemBarTint.setStatusBarTintEnabled(true);
            systemBarTint.setNavigationBarTintEnabled(true);
        }
    }

    void applyBarColor(int currentColor) {
        if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and 20 the bars get a darkened shade of the color; from API 21 on the
            // color is used unchanged.
            if (Build.VERSION.SDK_INT < 21)
                currentColor = ColorUtils2.darken(currentColor);
            systemBarTint.setStatusBarTintColor(currentColor);
            systemBarTint.setNavigationBarTintColor(currentColor);
        }
    }

    /**
     * Adds one black, left-aligned TextView per command to commandList, numbered from 1, so the
     * first line reads "1. Play next track"; the top margin of 4 is in pixels.
     */
    void populateCommands() {
        String[] commands = new String[]{"Play next track", "Play previous track", "Pause/Play", "Stop", "Search+ 'Track name' + by + 'Artist name'(optional)", "Open + 'library name'", "Open Playlist + 'playlist name'", "Enable/Disable AudioMode", "Repeat current track", "Repeat list", "Disable repeat", "Shuffle"};
        for (int i = 0; i < commands.length; i++) {
            TextView textView = new TextView(getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 4, 0, 0);
            textView.setLayoutParams(params);
            textView.setText((i + 1) + ". " + commands[i]);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.LEFT);
            commandList.addView(textView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        scrollView = (ScrollView) findViewById(R.id.layout);
        scrollView.setAlpha(0);
        circleImage = (CircularImageView) findViewById(R.id.circle);
        toolbarShadow = findViewById(R.id.homeToolBarShadow);

        // Using the smaller side keeps the scale and timing the same in portrait and landscape;
        // for a 1080 x 1920 screen it is 1080.
        int smallerSide = Math.min(MediaUtils.getScreenWidth(this), MediaUtils.getScreenHeight(this));
        scale = smallerSide;
        duration = scale;
        scale = scale / 18;

        final Intent intent = getIntent();

        // The launching intent must carry extras with currentColor, theme, x and y; if getExtras()
        // returns null this call fails, and a missing int reads as 0.
        currentColor = intent.getExtras().getInt("currentColor");
        theme = intent.getExtras().getInt("theme");

        setupSystemBar();
        applyBarColor(currentColor);

        commandList = (LinearLayout) findViewById(R.id.commandList);
        populateCommands();

        CustomTextView heading1 = (CustomTextView) findViewById(R.id.heading1);
        CustomTextView heading2 = (CustomTextView) findViewById(R.id.heading2);
        CustomTextView heading3 = (CustomTextView) findViewById(R.id.heading3);
        CustomTextView heading4 = (CustomTextView) findViewById(R.id.heading4);

        CustomTextView floatingWidget = (CustomTextView) findViewById(R.id.floating_text);
        floatingWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent();
                intent1.setClass(getApplicationContext(), FloatingWidgetSelection.class);
                intent1.putExtra("currentColor", currentColor);
                startActivity(intent1);
            }
        });

        heading1.setTextColor(currentColor);
        heading2.setTextColor(currentColor);
        heading3.setTextColor(currentColor);
        heading4.setTextColor(currentColor);
        // The floating widget link uses the inverted color, so it stands apart from the headings
        // tinted with the current color.
        floatingWidget.setTextColor(ColorUtils2.invert(currentColor));

        final int startX = intent.getExtras().getInt("x");
        final int startY = intent.getExtras().getInt("y");

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(Color.WHITE);

        toolbar.setBackgroundColor(currentColor);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar !=null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        whiteBackground = (ImageView) findViewById(R.id.whiteBackground);

        // The toolbar height is known only after layout, so the toolbar is pushed above the screen
        // by its own height in the first pre-draw pass; the listener removes itself so this runs
        // once.
        toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolbar.setTranslationY(-toolbar.getHeight());
                toolbarShadow.setTranslationY(-toolbar.getHeight());
                return true;
            }
        });

        // The circle shows a bitmap filled with the current color, which covers the screen once it
        // is scaled up.
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));

        // A fresh start plays the reveal; after recreation, such as a rotation, the else branch
        // jumps straight to the end state.
        if (savedInstanceState == null) {
            circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Places the circle at the point passed as x and y, then grows it over
                    // duration + 100 ms while the content fades in over duration + 200 ms.
                    circleImage.setX(startX);
                    circleImage.setY(startY);
                    circleImage.animate().scaleX(scale).scaleY(scale).setDuration(duration + 100)
                            .setInterpolator(new DecelerateInterpolator());
                    scrollView.animate().alpha(1)
                            .setDuration(duration + 200)
                            .setInterpolator(new DecelerateInterpolator());
                    // After duration + 200 ms both the growth and the fade are done; the circle
                    // then fades out over 300 ms as the white background appears and the toolbar
                    // slides down into place.
                    toolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            circleImage.animate().alpha(0).setDuration(300);
                            whiteBackground.setAlpha(1f);
                            toolbar.animate().translationY(0)
                                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
                            toolbarShadow.animate().translationY(0)
                                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
                        }
                    }, duration + 200);
                    return true;
                }
            });
        } else {
            // Restores the state the reveal would have left: the circle fully scaled but
            // invisible, and the background and content shown; only the toolbar still slides in.
            circleImage.setScaleY(scale);
            circleImage.setScaleX(scale);
            circleImage.setAlpha(0);
            whiteBackground.setAlpha(1f);
            scrollView.setAlpha(1f);
            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
        final ImageView closeAdButton = (ImageView) findViewById(R.id.closeAd);
        cube3D = (Banner3D) findViewById(R.id.startAppBanner4);
        // Closing the banner hides it and makes the close button transparent, but the button keeps
        // its place in the layout.
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cube3D.hideBanner();
                closeAdButton.setAlpha(0f);
                closeAdButton.setSelected(false);
            }
        });
        // When the boolean stored under MediaUtils.shareTag is true, the banner and its close
        // button are removed from the layout; otherwise, with no network, only the close button is
        // removed and the banner stays.
        if (getApplicationContext().getSharedPreferences(MediaUtils.shareTag, Context.MODE_PRIVATE |
                Context.MODE_MULTI_PROCESS).getBoolean(MediaUtils.shareTag, false)) {
            cube3D.hideBanner();
            cube3D.setVisibility(View.GONE);
            closeAdButton.setVisibility(View.GONE);
        } else if (!MediaUtils.isNetworkConnected(getApplicationContext()))
            closeAdButton.setVisibility(View.GONE);
    }
}
