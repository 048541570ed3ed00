/*
 * Hosts an audio effects screen with a bass boost slider, one slider per equalizer band, a
 * waveform visualizer and a preset picker, shown after the same circular color reveal as the about
 * screen. onCreate reads the effect settings and an audio session id from the intent extras and
 * registers EqualizerReceiver. It builds the controls once the reveal ends, or at once after a
 * configuration change. Each control change goes out as an "AudioService" broadcast whose "action"
 * extra names the setting, and "FxActivity" broadcasts with the "rePositionEqualizer" action move
 * the band sliders. The visualizer and the receiver are released when the activity finishes or
 * before it is recreated.
 */
package com.DradaVio.VcMusicPlayer;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorUtils;
import unnamed.MediaUtils;
import com.DradaVio.VcMusicPlayer.Widgets.VisualizerView;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.DradaVio.VcMusicPlayer.Widgets.DiscreetSeekBar.DiscreteSeekBar;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class AudioFxActivity extends ActionBarActivity
{
    /**
     * Points at whichever layout controls are currently being added to. addBassBoostControl and
     * addEqualizerBands set it to the equalizer layout, and setupVisualizer sets it to the visual
     * layout.
     */
    private LinearLayout equalizerLayout;
    private CircularImageView circleImage;
    private Toolbar toolbar;
    private int currentColor;
    /**
     * Null until setupVisualizer creates it, so every use checks for null first.
     */
    private Visualizer visualizer;
    private VisualizerView visualizerView;
    private SystemBarTintManager systemBarTint;
    private ImageView whiteBackground;
    /**
     * Smaller screen side in pixels, reused as an animation length in milliseconds.
     */
    private int animDuration;
    private LinearLayout visualLayout;
    private View toolbarShadow;
    /**
     * Factor that grows the circle to cover the screen: one eighteenth of the smaller screen side.
     */
    private int circleScale;
    private int theme;
    /**
     * Registered in each onCreate. It is unregistered either in onPause when the activity is
     * finishing, or in onRetainCustomNonConfigurationInstance before recreation.
     */
    private EqualizerReceiver receiver;

    //the first selection made while setting up the spinner is not sent to the service
    private boolean spinnerInitialized = false;

    /***************************************************************************************************************
     ********************************************** overrides ******************************************************
     **************************************************************************************************************/

    /******************************************
     ************** onKeyDown *****************
     *****************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Capture stops before the exit animation starts. Before the reveal ends, or when it
            // could not be created, there is no visualizer.
            if(visualizer != null)
                visualizer.setEnabled(false);
            // Same exit as onOptionsItemSelected: the toolbar and its shadow slide up and fade
            // over 300 ms while the circle turns opaque to hide the controls.
            toolbar.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            circleImage.animate().alpha(1.0f).setDuration(300);
            toolbar.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Next the backdrop is dropped, and the circle and the controls shrink and
                    // fade over animDuration-100 ms. finish runs after animDuration ms; for a 1080
                    // px side that is 980 ms of animation and a finish at 1080 ms.
                    whiteBackground.setAlpha(0.0f);
                    circleImage.animate().scaleY(0.0f).scaleX(0.0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                    visualLayout.animate().alpha(0.0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                    circleImage.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    }, animDuration);
                }
            }, 300);
            // super.onKeyDown is never called, and every key, back included, returns false.
            return false;
        }
        return false;
    }

    /******************************************
     *********** onOptionsItemSelected *********
     *****************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The item id is not checked, so any options item stops capture and starts the exit below.
        if(visualizer != null)
            visualizer.setEnabled(false);
        toolbar.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        toolbarShadow.animate().alpha(0.0f).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        circleImage.animate().alpha(1.0f).setDuration(300);
        toolbar.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                whiteBackground.setAlpha(0.0f);
                circleImage.animate().scaleY(0.0f).scaleX(0.0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                visualLayout.animate().alpha(0.0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                circleImage.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, animDuration);
            }
        }, 300);
        return super.onOptionsItemSelected(item);
    }

    /******************************************
     ***** onRetainCustomNonConfigurationInstance *****
     *****************************************/

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs before the activity is recreated for a configuration change. The visualizer and
        // receiver are freed here because the new instance creates and registers its own in
        // onCreate. The null check covers a recreation that happens before the reveal finished and
        // the visualizer was built.
        if(visualizer != null)
        {
            visualizer.setEnabled(false);
            visualizer.release();
        }
        unregisterReceiver(receiver);
        return super.onRetainCustomNonConfigurationInstance();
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
        // systemBarTint exists only from KitKat on, so the same version guard is needed here.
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
     ===================savePresetPosition===========
     ******************************************/

    private void savePresetPosition(int selectedPosition)
    {
        SharedPreferences prefs;
        // Stored in an "AudioFx" preferences file opened in multi-process mode; commit writes
        // synchronously before returning.
        prefs=getApplicationContext().getSharedPreferences("AudioFx", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt("PresetPosition", selectedPosition);
        editor.commit();
    }

    /*******************************************
     ===================getSavedPreset=============
     ******************************************/

    private int getSavedPreset()
    {
        SharedPreferences prefs;
        prefs=getApplicationContext().getSharedPreferences("AudioFx", Context.MODE_MULTI_PROCESS);
        // Returns 0, the first preset, when nothing has been stored yet.
        return prefs.getInt("PresetPosition", 0);
    }

    /*******************************************
     ************ Activity Starts here *********
     ******************************************/

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_effects);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        toolbar = (Toolbar)findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if(ab != null)
        {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        visualLayout = (LinearLayout)findViewById(R.id.visualLinearLayout);
        visualLayout.setAlpha(0.0f);
        circleImage=(CircularImageView)findViewById(R.id.circle);
        toolbarShadow = findViewById(R.id.homeToolBarShadow);
        whiteBackground = (ImageView)findViewById(R.id.whiteBackground);

        circleScale = Math.min(MediaUtils.getScreenWidth(AudioFxActivity.this), MediaUtils.getScreenHeight(AudioFxActivity.this));
        // animDuration holds the smaller screen side and circleScale an eighteenth of it. For
        // example, 720 px gives animDuration 720 ms and circleScale 40.
        animDuration = circleScale;
        circleScale = circleScale/18;

        Intent intent = getIntent();
        // getExtras has no null check, so the launching intent must carry these extras.
        // frequencies and bandLevel need at least numberFr entries, and presetNames needs at least
        // numberOfPresets entries, or the loops that index them throw.
        final short lowerEq = intent.getExtras().getShort("lowerEq");
        final short higherEq = intent.getExtras().getShort("higherEq");
        final short numberFr = intent.getExtras().getShort("numberFr");
        final int[] frequencies = intent.getExtras().getIntArray("frequencies");
        final int numberOfPresets = intent.getExtras().getInt("numberOfPresets");
        final String[] presetNames = intent.getExtras().getStringArray("presetNames");
        final int[] bandLevel = intent.getExtras().getIntArray("bandLevel");
        final int bassStrength = intent.getExtras().getInt("bassStrength");
        // Audio session that setupVisualizer attaches the Visualizer to.
        final int mediaId = intent.getExtras().getInt("mediaId");

        currentColor = intent.getExtras().getInt("currentColor");
        final int startX = intent.getExtras().getInt("x");
        final int startY = intent.getExtras().getInt("y");

        theme = intent.getExtras().getInt("theme");
        toolbar.setBackgroundColor(currentColor);

        initSystemBar();
        setSystemBarColor(currentColor);

        // At the first draw the toolbar's height is known, so it is moved up by that height to
        // hide it. The listener removes itself so this runs once.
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

        // Solid bitmap in the theme color that forms the reveal circle.
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));

        /***************register receiver to re-position equalizer *********************/
        receiver = new EqualizerReceiver();
        // Registered before any slider exists. Until the band sliders are added, the receiver's
        // lookups find no seek bar, so an early broadcast changes nothing.
        IntentFilter filter = new IntentFilter("FxActivity");
        registerReceiver(receiver, filter);

        /************** if activity is launched for first time and not restarting **************/
        if(savedInstanceState == null)
        {
            // Placement happens at pre-draw so that the first frame shows the circle at the
            // caller's point. It then grows by circleScale over animDuration+100 ms while the
            // visual layout fades in over animDuration+200 ms.
            circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    circleImage.setX(startX);
                    circleImage.setY(startY);
                    circleImage.animate().scaleX(circleScale).scaleY(circleScale).setDuration(animDuration+100).setInterpolator(new DecelerateInterpolator());
                    visualLayout.animate().alpha(1.0f).setDuration(animDuration+200).setInterpolator(new DecelerateInterpolator());

                    // The delay equals the layout fade, so the toolbar slides in and the circle
                    // fades out over 300 ms only once the reveal has finished.
                    toolbar.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            circleImage.animate().alpha(0.0f).setDuration(300);
                            whiteBackground.setAlpha(1.0f);

                            // Controls are built only after the reveal has finished, and their
                            // order matters. The bass block goes into the equalizer layout before
                            // the bands. setupVisualizer then reassigns equalizerLayout to the
                            // visual layout. The visualizer must exist before it is enabled;
                            // it stays null when setupVisualizer fails.
                            addBassBoostControl(bassStrength);
                            addEqualizerBands(numberFr, lowerEq, higherEq, frequencies, bandLevel);
                            setupVisualizer(mediaId);
                            setupPresetSpinner(numberOfPresets, presetNames);
                            if(visualizer != null)
                                visualizer.setEnabled(true);
                        }
                    }, animDuration+200);
                    return true;
                }
            });
        }
        /************** else if screen was restarted because of configuration changes **************/
        else
        {
            // On recreation the reveal is skipped and its end state is set directly. The controls
            // are rebuilt at once, in the same order as the delayed path.
            circleImage.setScaleY(circleScale);
            circleImage.setScaleX(circleScale);
            visualLayout.setAlpha(1.0f);
            circleImage.setAlpha(0.0f);
            whiteBackground.setAlpha(1.0f);
            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());

            addBassBoostControl(bassStrength);
            addEqualizerBands(numberFr, lowerEq, higherEq, frequencies, bandLevel);
            setupVisualizer(mediaId);
            setupPresetSpinner(numberOfPresets, presetNames);
            if(visualizer != null)
                visualizer.setEnabled(true);
        }

        /************* ad banner *******************/
        final ImageView closeAd = (ImageView)findViewById(R.id.closeAd);
        // The banner is looked up by its layout id; its only handling here is being hidden.
        final Banner3D banner = (Banner3D) findViewById(R.id.startAppBanner3);

        closeAd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the banner and makes the close icon invisible for this screen only;
                // nothing is stored, so the banner returns on the next open.
                banner.hideBanner();
                closeAd.setAlpha(0.0f);
                closeAd.setSelected(false);
            }
        });

        /**************** hide the ad if the saved flag says so **************/
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS);
        // The preferences file and the key both use the name MediaUtils.shareTag; when no value is
        // stored the banner stays.
        boolean hide = prefs.getBoolean(MediaUtils.shareTag, false);

        // A stored true removes the banner and the close icon from the layout entirely with GONE.
        if(hide)
        {
            banner.hideBanner();
            banner.setVisibility(View.GONE);
            closeAd.setVisibility(View.GONE);
        }

        //code to check if internet is connected or not...if not then hide the cross in banner
        else if(!MediaUtils.isNetworkConnected(getApplicationContext()))
            closeAd.setVisibility(View.GONE);
    }

    /*******************************************
     *************** setupPresetSpinner ********
     ******************************************/
    private void setupPresetSpinner(int numberOfPresets, String[] presetName)
    {
        //preset spinner code...:D
        List<String> categories = new ArrayList<String>();
        // The adapter is built around categories, which is filled below before setAdapter is
        // called.
        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner)findViewById(R.id.spinner);

        /**** fill categories in spinner *******/
        int i;
        // Copies presetName[0] to presetName[numberOfPresets-1]; zero presets leave the spinner
        // empty.
        for(i=0; i<numberOfPresets; ++i)
        {
            categories.add(presetName[i]);
        }

        spinner.setAdapter(dataAdapter);
        // Restores the last stored preset index before the listener is attached.
        spinner.setSelection(getSavedPreset());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // From the second callback on, each choice is broadcast as "usePreset" with its
                // position and then stored, so reopening the screen restores it.
                if(spinnerInitialized)
                {
                    Intent intent = new Intent();
                    intent.setAction("AudioService");
                    intent.putExtra("action", "usePreset");
                    intent.putExtra("usePreset", position);
                    sendBroadcast(intent);
                    savePresetPosition(position);
                }
                spinnerInitialized = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /*******************************************
     *************** addBassBoostControl *******
     ******************************************/
    private void addBassBoostControl(int bassStrength)
    {
        equalizerLayout = (LinearLayout)findViewById(R.id.linearLayoutEqual);

        // Child views added after this fade in through the layout transition instead of appearing
        // at once.
        LayoutTransition layoutTransition = new LayoutTransition();
        equalizerLayout.setLayoutTransition(layoutTransition);

        // Heading in the theme color, followed by a row holding the minimum label, the slider and
        // the maximum label.
        CustomTextView tv1 = new CustomTextView(this);
        tv1.setText("Bass Boost");
        tv1.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
        tv1.setTextSize(20);
        tv1.setTextColor(currentColor);
        tv1.setTypeface(tv1.getTypeface(), Typeface.BOLD);
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        equalizerLayout.addView(tv1);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        CustomTextView tv2 = new CustomTextView(this);
        tv2.setTextColor(Color.BLACK);
        tv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv2.setText("0 dB");

        CustomTextView tv3 = new CustomTextView(this);
        tv3.setTextColor(Color.BLACK);
        tv3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv3.setText("10 dB");

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the slider fill whatever width the two labels leave in the row.
        p.weight = 1; // take the remaining width
        DiscreteSeekBar bassBar = new DiscreteSeekBar(this);
        // The slider track and thumb use the inverse of the theme color, darkened.
        final int color = ColorUtils.darken(ColorUtils.invert(currentColor));
        bassBar.setScrubberColor(color);
        bassBar.setThumbColor(color, color);
        bassBar.setLayoutParams(p);
        // Progress is the strength itself, in the range 0 to 1000; the end labels only read 0 dB
        // and 10 dB.
        bassBar.setMax(1000);
        bassBar.setProgress(bassStrength); //set current bass strength
        // fromUser is not checked, so every reported change is broadcast, with the strength cast
        // to short.
        bassBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener()
        {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int bassBoostStrength, boolean fromUser)
            {
                Intent intent = new Intent();
                intent.setAction("AudioService");
                intent.putExtra("action", "bassBoostStrength");
                intent.putExtra("bassBoostStrength", (short)bassBoostStrength);
                sendBroadcast(intent);
            }
        });

        ll.addView(tv2);
        ll.addView(bassBar);
        ll.addView(tv3);

        equalizerLayout.addView(ll);
    }

    /*******************************************
     ********************  addEqualizerBands ***************
     ******************************************/

    private void addEqualizerBands(short numberFr, short lowerEq, short higherEq, int[] frequencies, int[] bandLevel)
    {
        // Looked up again so the band rows join the same layout as the bass block.
        equalizerLayout = (LinearLayout)findViewById(R.id.linearLayoutEqual);

        CustomTextView tv1 = new CustomTextView(this);
        tv1.setText("Equalizer");
        tv1.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
        tv1.setTextColor(currentColor);
        tv1.setTextSize(20);
        tv1.setTypeface(tv1.getTypeface(), Typeface.BOLD);
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        equalizerLayout.addView(tv1);

        short i;
        // One frequency caption and one slider row per band; a numberFr of 0 leaves only the
        // heading.
        for(i = 0; i < numberFr; i++)
        {
            CustomTextView tv = new CustomTextView(this);
            tv.setTextColor(Color.BLACK);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText((frequencies[i]/1000)+ " Hz"); //milliHertz to Hertz
            equalizerLayout.addView(tv);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);

            CustomTextView tv2 = new CustomTextView(this);
            tv2.setTextColor(Color.BLACK);
            tv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The level bounds are divided by 100 with integer division, which treats them as
            // millibels: -1500 is shown as -15 dB.
            tv2.setText((lowerEq/100)+" dB");

            CustomTextView tv3 = new CustomTextView(this);
            tv3.setTextColor(Color.BLACK);
            tv3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv3.setText((higherEq/100)+" dB");

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.weight = 1; // take the remaining width
            DiscreteSeekBar bandBar = new DiscreteSeekBar(this);
            final int color = ColorUtils.darken(ColorUtils.invert(currentColor));
            bandBar.setScrubberColor(color);
            bandBar.setThumbColor(color, color);
            // The band index is used as the view id; EqualizerReceiver finds each slider by
            // looking that id up.
            bandBar.setId(i);
            bandBar.setLayoutParams(p);
            // The slider runs from 0 to higherEq-lowerEq, so progress is the level's offset from
            // lowerEq. With bounds of -1500 and 1500 the maximum is 3000, and a level of 0 starts
            // at progress 1500.
            bandBar.setMax(higherEq - lowerEq);
            bandBar.setProgress(Math.abs(bandLevel[i] - lowerEq)); //set current bandLevel
            // Copied into a final local so each listener keeps its own band index.
            final int band = i;
            bandBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener()
            {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int bandLevel, boolean fromUser)
                {
                    // The broadcast carries the band index and the slider progress unchanged, both
                    // cast to short.
                    Intent intent = new Intent();
                    intent.setAction("AudioService");
                    intent.putExtra("action", "setEqualizer");
                    intent.putExtra("bandIndex", (short)band);
                    intent.putExtra("bandLevel", (short)bandLevel);
                    sendBroadcast(intent);
                }
            });

            ll.addView(tv2);
            ll.addView(bandBar);
            ll.addView(tv3);

            equalizerLayout.addView(ll);
        }
    }

    /*******************************************
     ************** setupVisualizer ************
     ******************************************/
    private void setupVisualizer(int audioSessionId)
    {
        try
        {
            equalizerLayout = (LinearLayout)findViewById(R.id.linearLayoutVisual);
            visualizerView = new VisualizerView(this, currentColor);
            // The view is 50 dp high, converted to pixels through the display density. It is added
            // before the Visualizer is built, so it stays in the layout even if construction
            // throws.
            visualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * getResources().getDisplayMetrics().density)));
            equalizerLayout.addView(visualizerView);
            visualizer = new Visualizer(audioSessionId);
            // Uses the largest capture size the platform allows; element 1 of the range is its
            // upper bound.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Captures waveform data only, at half the maximum capture rate, and hands each
            // capture to the view. Capture begins only when setEnabled(true) is called after
            // setup.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener()
            {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
                {
                    visualizerView.setWaveform(bytes);
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
                {

                }
            }, Visualizer.getMaxCaptureRate()/2, true, false);
        }
        catch(Exception e)
        {
            // Any exception during setup is reported with a toast and a stack trace; the other
            // controls are built regardless.
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Something went wrong with the Visualizer");
            e.printStackTrace();
        }
    }

    /*******************************************
     ************* onPause *********************
     ******************************************/
    @Override
    protected void onPause()
    {
        // Resources are released here only when the activity is finishing. On a configuration
        // change isFinishing is false and onRetainCustomNonConfigurationInstance releases them
        // instead, so the receiver is not unregistered twice.
        if(isFinishing())
        {
            if(visualizer != null)
            {
                visualizer.setEnabled(false);
                visualizer.release();
            }
            unregisterReceiver(receiver);
        }
        super.onPause();
    }

    /***************************************************************************************************************
     ************************************************** Receiver ***************************************************
     **************************************************************************************************************/

    class EqualizerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if(extras == null)
                return;

            String action = extras.getString("action");

            // Any other action, or an intent without extras, is ignored.
            if("rePositionEqualizer".equals(action))
            {
                short numberOfBands = extras.getShort("numberOfBands");
                short lowerBandLevel = extras.getShort("lowerBandLevel");
                short[] currentBandLevel = extras.getShortArray("bandLevel");

                if(currentBandLevel == null)
                    return;

                short i;
                // The loop is bounded by both the sent band count and the array length, so a short
                // array cannot be read past its end.
                for(i = 0; i < numberOfBands && i < currentBandLevel.length; i++)
                {
                    // Relies on the slider ids being band indexes, as set by addEqualizerBands;
                    // the instanceof check skips anything else. Progress is set to the level minus
                    // lowerBandLevel, the same offset addEqualizerBands uses.
                    View bandView = findViewById(i);
                    if(bandView instanceof DiscreteSeekBar)
                    {
                        ((DiscreteSeekBar)bandView).setProgress(currentBandLevel[i] - lowerBandLevel);
                    }
                }
            }
        }
    }
}
