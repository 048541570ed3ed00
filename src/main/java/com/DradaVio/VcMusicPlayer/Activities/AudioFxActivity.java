/*
 * Full-screen audio-effects panel that builds bass boost, equalizer, preset and waveform controls
 * from values passed in its launch intent, and reports every change back as broadcasts with the
 * action "AudioService". On first launch a coloured circle grows from the tapped point to cover
 * the screen. The toolbar then slides in and the controls are added. Closing runs the same steps
 * in reverse before finish(). A registered receiver moves the equalizer seek bars when a broadcast
 * with action "FxActivity" reports new levels. The Visualizer and receiver are released in onPause
 * when finishing, or in onRetainCustomNonConfigurationInstance.
 */
package com.DradaVio.VcMusicPlayer.Activities;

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

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.DradaVio.VcMusicPlayer.Widgets.DiscreetSeekBar.DiscreteSeekBar;
import com.DradaVio.VcMusicPlayer.Widgets.VisualizerView;
import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorUtils2;
import unnamed.MediaUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class AudioFxActivity extends ActionBarActivity {
    private Toolbar toolbar;
    private View toolbarShadow;
    /**
     * circleScale and animDuration are both derived in onCreate from the smaller screen side;
     * currentColor is the theme colour read from the intent and used for the toolbar, circle,
     * headings and waveform.
     */
    private int circleScale, animDuration, currentColor;
    private CircularImageView circleImage;
    /**
     * Registered in onCreate and unregistered exactly once per instance, either on configuration
     * change or when the activity is finishing.
     */
    private RepositionReceiver receiver;
    private ImageView whiteBackground;
    private int theme;
    private LinearLayout visualLayout, contentLayout;
    private Visualizer visualizer;
    private VisualizerView visualizerView;
    private SystemBarTintManager tintManager;

    /**
     * Back runs the exit sequence: the toolbar slides up for 300 ms, then the circle shrinks while
     * the content fades, and finish() runs animDuration ms later. Every key, back included,
     * returns false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int
                                     keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Capture stops first so the waveform does not keep updating while the screen animates
            // away. Before the reveal ends, or when it could not be created, there is no visualizer.
            if (visualizer != null)
                visualizer.setEnabled(false);
            toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            circleImage.animate().alpha(1).setDuration(300);
            // The circle was faded out after the entry animation and is faded back in above; only
            // after that 300 ms does the white backdrop drop and the circle collapse toward its
            // starting point.
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    whiteBackground.setAlpha(0f);
                    // Scales 0 over animDuration - 100 ms, so the animation ends 100 ms before
                    // finish() fires at animDuration.
                    circleImage.animate().scaleY(0f).scaleX(0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                    visualLayout.animate().alpha(0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                    circleImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, animDuration);
                }
            }, 300);
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the window transition, since the circle collapse
        // already serves as the exit animation.
        overridePendingTransition(0, 0);
    }

    /**
     * The up/home button and any other menu item run the same exit sequence as back, and the item
     * is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (visualizer != null)
            visualizer.setEnabled(false);
        toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        circleImage.animate().alpha(1).setDuration(300);
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                whiteBackground.setAlpha(0f);
                circleImage.animate().scaleY(0f).scaleX(0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                visualLayout.animate().alpha(0f).setDuration(animDuration - 100).setInterpolator(new DecelerateInterpolator());
                circleImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, animDuration);
            }
        }, 300);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs when the activity is torn down for a configuration change; the new instance sets up its
     * own visualizer and receiver in onCreate, so this instance frees its own here instead of in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
        }
        unregisterReceiver(receiver);
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Must run before tintSystemBars, which uses tintManager under the same KitKat check; below
     * KitKat the manager is never created and neither method does anything.
     */
    private void setupSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }

    private void tintSystemBars(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only on KitKat (before Lollipop) is the colour darkened before it is used for the
            // translucent bars.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                color = ColorUtils2.darken(color);
            }
            tintManager.setStatusBarTintColor(color);
            tintManager.setNavigationBarTintColor(color);
        }
    }

    /**
     * Stores the spinner index for the next opening of this screen; commit() writes synchronously,
     * and MODE_MULTI_PROCESS makes the file reload in other processes that read it.
     */
    private void savePresetPosition(int position) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AudioFx", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("PresetPosition", position);
        ed.commit();
    }

    /**
     * Defaults to index 0, the first preset, when nothing has been saved.
     */
    private int loadPresetPosition() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AudioFx", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("PresetPosition", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_effects);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        visualLayout = (LinearLayout) findViewById(R.id.visualLinearLayout);
        visualLayout.setAlpha(0f);
        whiteBackground = (ImageView) findViewById(R.id.whiteBackground);
        circleImage = (CircularImageView) findViewById(R.id.circle);
        toolbarShadow = findViewById(R.id.homeToolBarShadow);
        // Example: on a 1080 x 1920 screen the smaller side is 1080, so animDuration is 1080 ms
        // and circleScale is 1080 / 18 = 60, the scale factor that grows the circle across the
        // screen.
        circleScale = Math.min(MediaUtils.getScreenWidth(AudioFxActivity.this), MediaUtils.getScreenHeight(AudioFxActivity.this));
        animDuration = circleScale;
        circleScale = circleScale / 18;
        Intent intent = getIntent();
        // The caller must supply all these extras; getExtras() and the arrays are used without
        // null checks. Band levels and frequencies must hold at least numberFr entries, and
        // presetNames at least numberOfPresets.
        final short lowerEq = intent.getExtras().getShort("lowerEq");
        final short higherEq = intent.getExtras().getShort("higherEq");
        final short numberOfBands = intent.getExtras().getShort("numberFr");
        final int[] frequencies = intent.getExtras().getIntArray("frequencies");
        final int presetCount = intent.getExtras().getInt("numberOfPresets");
        final String[] presetNames = intent.getExtras().getStringArray("presetNames");
        final int[] bandLevel = intent.getExtras().getIntArray("bandLevel");
        final int bassStrength = intent.getExtras().getInt("bassStrength");
        final int mediaId = intent.getExtras().getInt("mediaId");
        currentColor = intent.getExtras().getInt("currentColor");
        // Screen position the circle starts from, set as its X and Y before the expansion.
        final int posX = intent.getExtras().getInt("x");
        final int posY = intent.getExtras().getInt("y");
        theme = intent.getExtras().getInt("theme");
        toolbar.setBackgroundColor(currentColor);

        //Translucent system bars, if possible
        setupSystemBars();
        tintSystemBars(currentColor);

        //Add listener to translate the toolbar once it has been measured
        toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Height is only known after measuring; removing the listener first keeps the
                // offset from being reapplied on later frames, and returning true lets this frame
                // draw.
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolbar.setTranslationY(-toolbar.getHeight());
                toolbarShadow.setTranslationY(-toolbar.getHeight());
                return true;
            }
        });

        //Set the theme colour
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(currentColor));

        //Register a receiver for equalizer updates
        receiver = new RepositionReceiver();
        // Equalizer reposition requests arrive on this action; see RepositionReceiver.
        IntentFilter iFilter = new IntentFilter("FxActivity");
        registerReceiver(receiver, iFilter);

        // A fresh launch plays the reveal, while a recreated instance (for example after rotation)
        // jumps straight to the expanded state.
        if (savedInstanceState == null) {
            //Start animation
            circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    //Move the view to the starting position
                    circleImage.setX(posX);
                    circleImage.setY(posY);
                    //Animate the expansion of the circle
                    circleImage.animate().scaleX(circleScale).scaleY(circleScale).setDuration(animDuration + 100).setInterpolator(new DecelerateInterpolator());
                    visualLayout.animate().alpha(1f).setDuration(animDuration + 200).setInterpolator(new DecelerateInterpolator());
                    // Fires when the content fade has had its full animDuration + 200 ms, so the
                    // controls are added only after the reveal has finished.
                    toolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            circleImage.animate().alpha(0).setDuration(300);
                            whiteBackground.setAlpha(1f);

                            //Add the controls
                            addBassBoostControl(bassStrength);
                            addEqualizerBands(numberOfBands, lowerEq, higherEq, frequencies, bandLevel);
                            setupVisualizer(mediaId);
                            populatePresets(presetCount, presetNames);
                            // Must follow setupVisualizer, which creates the visualizer
                            // unless that failed.
                            if (visualizer != null)
                                visualizer.setEnabled(true);
                        }
                    }, animDuration + 200);
                    return true;
                }
            });
        } else {
            circleImage.setScaleY(circleScale);
            circleImage.setScaleX(circleScale);
            visualLayout.setAlpha(1);
            circleImage.setAlpha(0f);
            whiteBackground.setAlpha(1f);
            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            addBassBoostControl(bassStrength);
            addEqualizerBands(numberOfBands, lowerEq, higherEq, frequencies, bandLevel);
            setupVisualizer(mediaId);
            populatePresets(presetCount, presetNames);
            if (visualizer != null)
                visualizer.setEnabled(true);
        }
        // The close button hides the banner and then makes itself invisible and unselected, but
        // stays in the layout.
        final ImageView closeButton = (ImageView) findViewById(R.id.closeAd);
        final Banner3D banner = (Banner3D) findViewById(R.id.startAppBanner3);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                banner.hideBanner();
                closeButton.setAlpha(0f);
                closeButton.setSelected(false);
            }
        });
        // When the boolean stored under MediaUtils.shareTag is true, the banner and close button
        // are removed entirely. Otherwise only the close button is removed when there is no
        // network connection.
        if (getApplicationContext().getSharedPreferences(MediaUtils.shareTag, Context.MODE_MULTI_PROCESS).getBoolean(MediaUtils.shareTag, false)) {
            banner.hideBanner();
            banner.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        } else {
            if (!MediaUtils.isNetworkConnected(getApplicationContext())) {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner class so it can reach this activity's views; band seek bars are found by id because
     * addEqualizerBands gives each one its band index as its view id.
     */
    class RepositionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast on this filter must carry an "action" string extra; other actions are
            // ignored.
            if (intent.getExtras().getString("action").equals("rePositionEqualizer")) {
                short numberOfBands = intent.getExtras().getShort("numberOfBands");
                short lowerBandLevel = intent.getExtras().getShort("lowerBandLevel");
                short[] bandLevel = intent.getExtras().getShortArray("bandLevel");
                // Progress is level minus the lowest level, matching the seek bar range. Example:
                // lowest -1500, level 300 gives progress 1800. bandLevel must have numberOfBands
                // entries and those bars must already exist.
                for (short i = 0; i < numberOfBands; i++) {
                    ((DiscreteSeekBar) (AudioFxActivity.this.findViewById(i))).setProgress(bandLevel[i] - lowerBandLevel);
                }
            }
        }
    }

    /**
     * Kept per activity instance and never reset, so only the first selection callback is
     * swallowed.
     */
    private boolean spinnerReady = false;

    private void populatePresets(int presetCount, String[] presetNames) {
        List<String> list = new ArrayList<String>();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // Entries are added to the list after the adapter wraps it, before the adapter is set on
        // the spinner; only the first presetCount names are shown.
        for (short i = 0; i < presetCount; i++) {
            list.add(presetNames[i]);
        }
        spinner.setAdapter(dataAdapter);
        // Restores the saved preset position before the listener is attached.
        spinner.setSelection(loadPresetPosition());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                              @Override
                                              public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                                  // The spinner reports a selection once on its
                                                  // initial layout; skipping that first callback stops
                                                  // the restored preset from being rebroadcast and
                                                  // resaved.
                                                  if (spinnerReady) {
                                                      Intent intent = new Intent();
                                                      intent.setAction("AudioService");
                                                      intent.putExtra("action", "usePreset");
                                                      intent.putExtra("usePreset", position);
                                                      sendBroadcast(intent);
                                                      savePresetPosition(position);
                                                  }
                                                  spinnerReady = true;
                                              }

                                              @Override
                                              public void onNothingSelected(AdapterView<?> adapterView) {

                                              }
                                          }
        );
    }

    /**
     * Adds a "Bass Boost" heading and a 0 to 1000 slider, between fixed "0 dB" and "10 dB" labels,
     * to the equalizer layout. The layout gets a LayoutTransition so views added afterwards
     * animate in.
     */
    private void addBassBoostControl(int bassStrength) {
        contentLayout = (LinearLayout) findViewById(R.id.linearLayoutEqual);
        LayoutTransition layoutTransition = new LayoutTransition();
        contentLayout.setLayoutTransition(layoutTransition);
        CustomTextView bassBoost = new CustomTextView(this);
        bassBoost.setText("Bass Boost");
        bassBoost.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
        bassBoost.setTextSize(20f);
        bassBoost.setTextColor(currentColor);
        bassBoost.setTypeface(bassBoost.getTypeface(), Typeface.BOLD);
        bassBoost.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(bassBoost);
        LinearLayout seekLayout = new LinearLayout(this);
        seekLayout.setOrientation(LinearLayout.HORIZONTAL);
        int color;
        CustomTextView lowerText = new CustomTextView(this);
        lowerText.setTextColor(Color.BLACK);
        ViewGroup.LayoutParams lowerTextParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lowerText.setLayoutParams(lowerTextParam);
        lowerText.setText("0 dB");
        //==================================================SeekBar Creation============================
        CustomTextView upperText = new CustomTextView(this);
        upperText.setTextColor(Color.BLACK);
        ViewGroup.LayoutParams upperTextParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        upperText.setLayoutParams(upperTextParam);
        upperText.setText("10 dB");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        final DiscreteSeekBar seekBar = new DiscreteSeekBar(this);
        // The inverted theme colour, darkened, keeps the scrubber distinct from the heading drawn
        // in the theme colour.
        color = ColorUtils2.darken(ColorUtils2.invert(currentColor));
        seekBar.setScrubberColor(color);
        seekBar.setThumbColor(color, color);
        seekBar.setLayoutParams(params);
        seekBar.setMax(1000);
        // Progress is set before the listener is attached, so showing the current strength sends
        // no broadcast.
        seekBar.setProgress(bassStrength);
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                Intent intent = new Intent();
                intent.setAction("AudioService");
                intent.putExtra("action", "bassBoostStrength");
                // The slider value 0 to 1000 is sent as a short strength, unchanged.
                intent.putExtra("bassBoostStrength", (short) value);
                sendBroadcast(intent);
            }
        });
        seekLayout.addView(lowerText);
        seekLayout.addView(seekBar);
        seekLayout.addView(upperText);
        contentLayout.addView(seekLayout);
        //==================================================SeekBar Creation Complete===================
    }

    /**
     * Appends a heading, then one labelled row per band; each row has the band frequency as title
     * and a seek bar between labels for the lowest and highest level.
     */
    private void addEqualizerBands(short numberOfBands, short lowerBandLevel, short upperBandLevel, int[] frequencies, int[] bandLevel) {
        contentLayout = (LinearLayout) findViewById(R.id.linearLayoutEqual);
        CustomTextView equalizer = new CustomTextView(this);
        equalizer.setText("Equalizer");
        equalizer.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
        equalizer.setTextColor(currentColor);
        equalizer.setTextSize(20f);
        equalizer.setTypeface(equalizer.getTypeface(), Typeface.BOLD);
        equalizer.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(equalizer);
        for (short i = 0; i < numberOfBands; i++) {
            CustomTextView title = new CustomTextView(this);
            title.setTextColor(Color.BLACK);
            ViewGroup.LayoutParams titleParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            title.setLayoutParams(titleParam);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            // Integer division by 1000, so 60000 is shown as "60 Hz".
            title.setText(frequencies[i] / 1000 + " Hz");
            contentLayout.addView(title);
            LinearLayout seekLayout = new LinearLayout(this);
            seekLayout.setOrientation(LinearLayout.HORIZONTAL);
            CustomTextView lowerText = new CustomTextView(this);
            lowerText.setTextColor(Color.BLACK);
            ViewGroup.LayoutParams lowerTextParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lowerText.setLayoutParams(lowerTextParam);
            // Levels are divided by 100 for the labels, with integer truncation: -1500 is shown as
            // "-15 dB".
            lowerText.setText(lowerBandLevel / 100 + " dB");
            //==================================================SeekBar Creation============================
            CustomTextView upperText = new CustomTextView(this);
            upperText.setTextColor(Color.BLACK);
            ViewGroup.LayoutParams upperTextParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            upperText.setLayoutParams(upperTextParam);
            upperText.setText(upperBandLevel / 100 + " dB");
            LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            seekParams.weight = 1f;
            DiscreteSeekBar seek = new DiscreteSeekBar(this);
            int color = ColorUtils2.darken(ColorUtils2.invert(currentColor));
            seek.setScrubberColor(color);
            seek.setThumbColor(color, color);
            // Ids 0 to numberOfBands - 1 are what RepositionReceiver passes to findViewById.
            seek.setId(i);
            seek.setLayoutParams(seekParams);
            // The bar spans the whole level range from zero. Example: -1500 to 1500 gives max
            // 3000, and a level of 0 sits at progress 1500.
            seek.setMax(upperBandLevel - lowerBandLevel);
            // Math.abs only changes the result when a level lies below lowerBandLevel; in range,
            // progress equals the level offset from the lowest level.
            seek.setProgress(Math.abs(bandLevel[i] - lowerBandLevel));
            final int index = i;
            // The listener is attached after the initial progress, so building the rows sends
            // nothing; index is copied into a final local so each listener keeps its own band.
            seek.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    Intent intent = new Intent();
                    intent.setAction("AudioService");
                    intent.putExtra("action", "setEqualizer");
                    intent.putExtra("bandIndex", (short) index);
                    // Sends the raw progress, the offset above the lowest level, not the level
                    // itself, along with the band index.
                    intent.putExtra("bandLevel", (short) value);
                    sendBroadcast(intent);
                }
            });
            seekLayout.addView(lowerText);
            seekLayout.addView(seek);
            seekLayout.addView(upperText);
            contentLayout.addView(seekLayout);
            //==================================================SeekBar Creation Complete===================
        }
    }

    /**
     * Adds a 50 dp waveform view and attaches a Visualizer to the audio session mediaId. It uses
     * the largest capture size, half the maximum capture rate, and waveform data only. Any failure
     * is shown as a toast instead of propagating; the visualizer then stays null.
     */
    private void setupVisualizer(int mediaId) {
        try {
            contentLayout = (LinearLayout) findViewById(R.id.linearLayoutVisual);
            visualizerView = new VisualizerView(this, currentColor);
            // 50 dp converted to pixels with the display density, e.g. 100 px at density 2.0.
            visualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density)));
            contentLayout.addView(visualizerView);
            // Create the Visualizer object and attach it to the audio session.
            visualizer = new Visualizer(mediaId);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // The last two arguments request waveform capture only, so onFftDataCapture receives
            // no data; capture starts only when the caller calls setEnabled(true).
            visualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                            visualizerView.setWaveform(waveform);
                        }

                        public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, true, false);

        } catch (Exception e) {
            // The waveform view may already be added when this happens; the visualizer field is
            // left null only if the constructor itself threw.
            MediaUtils.showToastOnMainThread(getApplicationContext(), "Something went wrong with the Visualizer");
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Release happens only when finishing, so a plain pause such as the screen turning off
        // keeps capture and the receiver alive; recreation is handled in
        // onRetainCustomNonConfigurationInstance.
        if (this.isFinishing()) {
            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
            }
            unregisterReceiver(receiver);
        }
        super.onPause();
    }

}
