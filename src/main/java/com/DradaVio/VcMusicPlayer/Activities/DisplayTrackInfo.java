/*
 * Shows the details of one audio track as a list of label/value rows under a parallax header
 * image, with an animated entrance and a matching exit. onCreate reads the launching intent's
 * extras, queries MediaStore for the track when the "av" extra is 0, fills two parallel string
 * lists and hands them to TrackInfoAdapter. A circular view filled with the theme color grows from
 * the caller's x position while the list fades in and the toolbar slides down. The back key and
 * any toolbar item play this in reverse before finish(). screenSize, the smaller screen dimension
 * in pixels, also serves as the animation length in milliseconds.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.util.ArrayList;

import unnamed.ColorUtils2;
import unnamed.MediaUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class DisplayTrackInfo extends ActionBarActivity {


    /**
     * Starts at its layout size, is scaled up to artScale on entry and shrunk to 0 on exit.
     */
    CircularImageView albumArt;

    /**
     * Smaller screen dimension divided by 18, used as a scale factor; a 1080x1920 screen gives
     * 1080 / 18 = 60.
     */
    int artScale;
    /**
     * Smaller screen dimension in pixels, reused as a duration in milliseconds, so larger screens
     * animate more slowly; 1080 gives exit animations of 980 ms and a finish() after 1080 ms.
     */
    int screenSize;

    ParallaxListView trackList;
    Toolbar toolbar;
    View toolbarShadow;
    /**
     * Comes from the "currentColor" extra and tints the toolbar, the system bars, the circle and
     * every row title.
     */
    int themeColor;
    int themeId;
    /**
     * Created only on KitKat and later in applyTranslucentWindow; setStatusBarTint dereferences
     * it, so that method must run first.
     */
    SystemBarTintManager tintManager;

    /**
     * titles and values are parallel lists: row i shows titles[i] above values[i], and the row
     * count comes from titles, so values must be at least as long.
     */
    class TrackInfoAdapter extends BaseAdapter {

        LayoutInflater inflater;
        ArrayList<String> titles;
        ArrayList<String> values;

        public TrackInfoAdapter(ArrayList<String> titles, ArrayList<String> values) {
            this.inflater = (LayoutInflater) getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.titles = titles;
            this.values = values;
        }

        @Override
        public int getCount() {
            return this.titles.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns only the label; the value is reachable only through the values list.
            return this.titles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is; only an absent row is inflated.
            if (view == null) {
                view = this.inflater.inflate(R.layout.list_item_detail, viewGroup, false);
            }
            // Every recycled row is reset to white.
            view.setBackgroundColor(Color.WHITE);
            CustomTextView textView1 = (CustomTextView) view.findViewById(R.id.textView);
            CustomTextView textView2 = (CustomTextView) view.findViewById(R.id.textView2);
            textView1.setTextColor(themeColor);
            textView2.setTextColor(Color.BLACK);
            textView1.setText(this.titles.get(i));
            textView2.setText(this.values.get(i));

            return view;

        }
    }

    /**
     * On back, the toolbar and its shadow slide up by the toolbar height over 300 ms. After 300 ms
     * the circle shrinks and the list fades over screenSize - 100 ms, and finish() runs screenSize
     * ms later; with 1080 that is finish at 1380 ms. super.onKeyDown is never called, and every
     * key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    albumArt.animate().scaleY(0).scaleX(0).setDuration(screenSize - 100)
                            .setInterpolator(new DecelerateInterpolator());
                    trackList.animate().alpha(0).setDuration(screenSize - 100)
                            .setInterpolator(new DecelerateInterpolator());
                    albumArt.postDelayed(new Runnable() {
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


    /**
     * The exit animation has already played, so passing 0, 0 after super.finish() turns off the
     * window transition.
     */
    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Any item, not only home/up, starts the same exit sequence as the back key, and the item is
     * still passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300)
                .setInterpolator(new DecelerateInterpolator());
        toolbarShadow.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300)
                .setInterpolator(new DecelerateInterpolator());
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                albumArt.animate().scaleY(0).scaleX(0).setDuration(screenSize - 100)
                        .setInterpolator(new DecelerateInterpolator());
                trackList.animate().alpha(0).setDuration(screenSize - 100)
                        .setInterpolator(new DecelerateInterpolator());
                albumArt.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, screenSize);
            }
        }, 300);
        return super.onOptionsItemSelected(item);
    }


    /**
     * Makes the status and navigation bars translucent so content draws behind them, then enables
     * tinted views for both bars.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void applyTranslucentWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }

    /**
     * Below Lollipop the color is darkened via ColorUtils2.darken first; from Lollipop on it is
     * used unchanged. Both bars get the same color.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void setStatusBarTint(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                color = ColorUtils2.darken(color);
            }
            tintManager.setStatusBarTintColor(color);
            tintManager.setNavigationBarTintColor(color);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_display_track_info);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        artScale = Math.min(MediaUtils.getScreenWidth(DisplayTrackInfo.this),
                MediaUtils.getScreenHeight(DisplayTrackInfo.this));
        screenSize = artScale;
        artScale = artScale / 18;
        trackList = (ParallaxListView) findViewById(R.id.listView);
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<String> values = new ArrayList<String>();

        // The toolbar's height is known only after layout, so on its first pre-draw it is moved up
        // by its own height to start off screen. The listener removes itself, so this runs once.
        // It reads toolbarShadow, which is assigned below but before the first draw.
        toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolbar.setTranslationY(-toolbar.getHeight());
                toolbarShadow.setTranslationY(-toolbar.getHeight());
                return true;
            }
        });
        albumArt = (CircularImageView) findViewById(R.id.circle);
        toolbarShadow = findViewById(R.id.homeToolBarShadow);
        TrackInfoAdapter adapter;
        Intent i = getIntent();
        // getExtras() is dereferenced without a check, so the activity expects to be started with
        // extras.
        int id = i.getExtras().getInt("trackId");
        themeColor = i.getExtras().getInt("currentColor");
        int av = i.getExtras().getInt("av");
        final int startX = i.getExtras().getInt("x");
        themeId = i.getExtras().getInt("theme");
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyTranslucentWindow();
            setStatusBarTint(themeColor);

        }

        // For any other av value both lists stay empty and bitmap stays null, so the header and
        // list are blank.
        if (av == 0) {
            // The loop below maps column indices to labels, so the order of this projection must
            // not change.
            String[] whatToSelect = new String[]{
                    MediaStore.Audio.Media._ID,//0
                    MediaStore.Audio.Media.ALBUM_ID,//1
                    MediaStore.Audio.Media.TITLE,//2
                    MediaStore.Audio.Media.ALBUM,//3
                    MediaStore.Audio.Media.ARTIST,//4
                    MediaStore.Audio.Media.DISPLAY_NAME,//5
                    MediaStore.Audio.Media.DATA,//6
                    MediaStore.Audio.Media.COMPOSER,//7
                    MediaStore.Audio.Media.SIZE,//8
                    MediaStore.Audio.Media.TRACK,//9
                    MediaStore.Audio.Media.YEAR,//10
                    MediaStore.Audio.Media.ARTIST_ID//11
            };
            SingleDataHolder singleDataHolder = new SingleDataHolder();
            final ContentResolver contentResolver = getApplicationContext().getContentResolver();
            String clause = MediaStore.Audio.Media._ID + "=?";
            // Selects by _ID, so at most one row is expected.
            Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, whatToSelect, clause, new String[]{id + ""}, null);

            // With no matching row the lists stay empty and bitmap stays null.
            if (cursor.moveToFirst()) {
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                int artistId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                singleDataHolder.albumId = albumId;
                singleDataHolder.artistId = artistId;
                singleDataHolder.av = 0;
                // Album art is looked up through SingleDataHolder; when none is found, the bundled
                // raw image is decoded instead.
                bitmap = MediaUtils.loadAlbumArt(getApplicationContext(), singleDataHolder);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.raw.sasuke);
                }
                toolbar.setBackgroundColor(themeColor);
                // Runs from 2 to getColumnCount() - 2; with 12 columns that is indices 2 to 10,
                // skipping _ID, ALBUM_ID and the final ARTIST_ID.
                for (int ii = 2; ii < cursor.getColumnCount() - 1; ii++) {
                    String title = null;
                    String value = null;
                    if (ii == 2) {
                        title = "Title :";
                    } else if (ii == 3) {
                        title = "Album :";
                    } else if (ii == 4) {
                        title = "Artist :";
                    } else if (ii == 5) {
                        title = "Display Name :";
                    } else if (ii == 6) {
                        title = "Path :";
                    } else if (ii == 7) {
                        title = "Composer :";
                    } else if (ii == 8) {
                        title = "Size :";
                    } else if (ii == 9) {
                        title = "Track :";
                    } else if (ii == 10) {
                        title = "Year :";
                    }
                    if (ii == 8) {
                        // The long division truncates before the float cast: 5,767,168 bytes gives
                        // 5, shown as "5.0 MB", and anything under 1 MB shows "0.0 MB".
                        value = (float) (cursor.getLong(ii) / 1024 / 1024) + " MB";
                    } else {
                        value = cursor.getString(ii);
                    }
                    titles.add(title);
                    values.add(value);
                }
            }
            cursor.close();
        }

        // Hidden here so the entrance animation can fade it in from zero.
        trackList.setAlpha(0);
        ImageView imageView = new ImageView(DisplayTrackInfo.this);
        int screenHeight = MediaUtils.getScreenHeight(DisplayTrackInfo.this);
        // The header is half the screen height and center-crops the art to fill that box.
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, screenHeight / 2));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        trackList.addParallaxedHeaderView(imageView);
        adapter = new DisplayTrackInfo.TrackInfoAdapter(titles, values);
        trackList.setAdapter(adapter);
        trackList.setAdapter(adapter);
        // The circle shows a solid bitmap of the theme color, not the album art.
        albumArt.setImageBitmap(MediaUtils.createColorBitmap(themeColor));
        // A fresh launch animates in from the initial state; after recreation the views jump to
        // their final state without replaying the circle and list animations.
        if (savedInstanceState == null) {
            albumArt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    albumArt.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Moves the circle to the horizontal position passed in the "x" extra before
                    // it scales up.
                    albumArt.setX(startX);
                    albumArt.animate().scaleX(artScale).scaleY(artScale).setDuration(screenSize + 100)
                            .setInterpolator(new DecelerateInterpolator());
                    trackList.animate().alpha(1).setDuration(screenSize + 200)
                            .setInterpolator(new DecelerateInterpolator());
                    // The toolbar slides in once the list fade ends, screenSize + 200 ms later;
                    // with 1080 that is 1280 ms.
                    toolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.animate().translationY(0).setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator());
                            toolbarShadow.animate().translationY(0).setDuration(300)
                                    .setInterpolator(new DecelerateInterpolator());
                        }
                    }, screenSize + 200);
                    return true;
                }
            });
        } else {
            // Same end state as the entrance animation, applied directly.
            albumArt.setScaleY(artScale);
            albumArt.setScaleX(artScale);
            trackList.setAlpha(1);
            toolbar.animate().translationY(0).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
            toolbarShadow.animate().translationY(0).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        }

        final Banner3D banner = (Banner3D) findViewById(R.id.startAppBanner2);
        final ImageView closeAd = (ImageView) findViewById(R.id.closeAd);
        closeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the banner and makes the close icon fully transparent.
                banner.hideBanner();
                closeAd.setAlpha(0);
                closeAd.setSelected(false);
            }
        });
        // MediaUtils.shareTag is used both as the preferences file name and as the key read below.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                MediaUtils.shareTag,
                MODE_MULTI_PROCESS);
        // When the stored flag is true, the banner and its close icon are removed from layout
        // entirely.
        if (pref.getBoolean(MediaUtils.shareTag, false)) {
            banner.hideBanner();
            banner.setVisibility(View.GONE);
            closeAd.setVisibility(View.GONE);
        } else {
            // With no network the close icon is hidden while the banner stays in the layout.
            if (!MediaUtils.isNetworkConnected(getApplicationContext()))
                closeAd.setVisibility(View.GONE);

        }

    }

}
