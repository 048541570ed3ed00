/*
 * Shows details for one audio track, with an animated entry and exit. onCreate reads the track id,
 * colour, source flag and start x from the launching intent. When the flag is 0 it looks the track
 * up in the device media store, then fills a parallax list with a cropped art header and
 * label/value rows through the inner adapter. A solid-colour circle grows from the given x while
 * the list fades in, and the toolbar slides down afterwards. Back and any menu item play the same
 * steps in reverse before finish, which turns off the window transition.
 */
package com.DradaVio.VcMusicPlayer;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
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

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.pkmmte.view.CircularImageView;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.util.ArrayList;

import unnamed.ColorUtils;
import unnamed.MediaUtils;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class DisplayTrackInfo extends ActionBarActivity {
    /**
     * Factor the colour circle scales up to. onCreate sets it to the smaller screen side divided
     * by 18, so 1080 px gives 60.
     */
    int imageScale;
    /**
     * trackColor tints the bars, toolbar, circle and row labels. animationDuration is the smaller
     * screen side taken as milliseconds, so 1080 px gives 1080 ms.
     */
    int trackColor, theme, animationDuration;
    CircularImageView albumArtView;
    ParallaxListView listView;
    Toolbar toolbar;
    View shadowView;
    SystemBarTintManager tintManager;

    /**
     * On the back key, slides the toolbar and its shadow up over 300 ms. After 300 ms it shrinks
     * the circle and fades the list over animationDuration minus 100 ms, then finishes after a
     * further animationDuration. With 1080 px, finish comes about 1380 ms after the press. Other
     * keys schedule nothing here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            shadowView.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    albumArtView.animate().scaleY(0).scaleX(0).setDuration(animationDuration - 100).setInterpolator(new DecelerateInterpolator());
                    listView.animate().alpha(0).setDuration(animationDuration - 100).setInterpolator(new DecelerateInterpolator());
                    // The finish delay is the full animationDuration, 100 ms longer than the
                    // shrink, so the circle and list are gone before the activity closes.
                    albumArtView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, animationDuration);
                }
            }, 300);

        }
        return false;
    }

    /**
     * Both transition animations are set to 0, so the screen closes without a system transition
     * once the custom exit has played.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Every selected item, including the home/up arrow enabled in onCreate, runs the same timed
     * exit as the back key before the superclass handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        toolbar.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        shadowView.animate().alpha(0).translationY(-toolbar.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                albumArtView.animate().scaleY(0).scaleX(0).setDuration(animationDuration - 100).setInterpolator(new DecelerateInterpolator());
                listView.animate().alpha(0).setDuration(animationDuration - 100).setInterpolator(new DecelerateInterpolator());
                albumArtView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, animationDuration);
            }
        }, 300);
        return super.onOptionsItemSelected(item);
    }

    /**
     * From KitKat on, makes the status and navigation bars translucent and creates tintManager to
     * draw colour behind them. Below KitKat, tintManager stays null.
     */
    void initSystemBars(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }
    /**
     * Uses tintManager, so initSystemBars must run first. The same version check keeps this from
     * touching it when it was never created.
     */
    void applyStatusBarColor(int color){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // On KitKat but below Lollipop, both bars get a darkened shade instead of the colour
            // itself.
            if (Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP)
                color= ColorUtils.darken(color);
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

        // Timing and circle scale both come from the smaller screen side, so larger screens
        // animate for longer as well as scaling further.
        imageScale=Math.min(MediaUtils.getScreenWidth(this),MediaUtils.getScreenHeight(this));
        animationDuration=imageScale;
        imageScale/=18;
        listView= (ParallaxListView) findViewById(R.id.listView);
        ArrayList<String> keys=new ArrayList<>(),values=new ArrayList<String>();
        // The toolbar height is known only after layout, so hiding it above the screen waits for
        // the first pre-draw. The listener removes itself so it runs once. shadowView is assigned
        // further down in onCreate, before this callback fires.
        toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                toolbar.setTranslationY(-toolbar.getHeight());
                shadowView.setTranslationY(-toolbar.getHeight());
                return true;
            }
        });
        albumArtView= (CircularImageView) findViewById(R.id.circle);
        shadowView=(findViewById(R.id.homeToolBarShadow));
        final Intent intent = getIntent();
        // trackId picks the media store row, currentColor the tint, av the source (only 0 triggers
        // a lookup), and x the circle's starting horizontal position. A missing int key reads as
        // 0.
        int trackId =intent.getExtras().getInt("trackId");
        trackColor=intent.getExtras().getInt("currentColor");
        int av=intent.getExtras().getInt("av");
        final int startX=intent.getExtras().getInt("x");
        theme=intent.getExtras().getInt("theme");

        initSystemBars();
        applyStatusBarColor(trackColor);
        Bitmap albumArt=null;
        // For any other av value, albumArt stays null and keys/values stay empty, so the list
        // holds only the header image and no rows.
        if(av==0){
            String projection[]=new String[]{
                    BaseColumns._ID,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATA,
                    "composer",
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.ARTIST_ID,
            };
            // Matches one row on _id, with the id passed as a string argument.
            String selection="_id=?";
            String selectionArgs[]={""+trackId};
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            Cursor resultCursor=contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection,selection,selectionArgs,null);
            if(resultCursor.moveToFirst()){
                SingleDataHolder mediaFile=new SingleDataHolder();
                mediaFile.albumId=resultCursor.getInt(resultCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                mediaFile.artistId=resultCursor.getInt(resultCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                mediaFile.av=0;
                // Only album id, artist id and av 0 are filled in before asking for the art. A
                // null result falls back to a bundled raw image.
                albumArt= MediaUtils.loadAlbumArt(getApplicationContext(),mediaFile);
                if(albumArt==null)
                    albumArt= BitmapFactory.decodeResource(getResources(),R.raw.sasuke);
                // The toolbar gets the track colour only when a row was found.
                toolbar.setBackgroundColor(trackColor);
                // the last column (artist id) is not listed
                for(int index=2,total=resultCursor.getColumnCount()-1;index<total;++index){
                    // Labels follow column position in the projection: index 2 is TITLE and index
                    // 10 is YEAR. Reordering the projection changes which label each value gets.
                    String key=index==2?"Title :":index==3?"Album :":index==4?"Artist :":index==5?"Display Name :"
                            :index==6?"Path :":index==7?"Composer :":index==8?"Size :":index==9?"Track :":index==10?"Year :":null;
                    // Size is divided as whole numbers before the float cast, so 5,500,000 bytes
                    // gives 5 and shows as "5.0 MB". Every other column is read as text.
                    String value=index==8?(float)(resultCursor.getLong(index)/1024/1024)+ " MB" :resultCursor.getString(index);
                    keys.add(key);
                    values.add(value);
                }
            }
            resultCursor.close();
        }
        // The list starts transparent. The entry animation fades it in, or a restore sets it
        // opaque.
        listView.setAlpha(0);
        ImageView imageView=new ImageView(this);
        // The header is half the screen height, centre-cropped, and scrolls with the list's
        // parallax effect.
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,MediaUtils.getScreenHeight(this)/2));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(albumArt);
        listView.addParallaxedHeaderView(imageView);
        TrackInfoAdapter adapter=new TrackInfoAdapter(keys,values);
        listView.setAdapter(adapter);
        listView.setAdapter(adapter);
        // The circle shows a plain bitmap of the track colour, so as it scales up it floods the
        // screen with that colour.
        albumArtView.setImageBitmap(MediaUtils.createColorBitmap(trackColor));

        // A fresh start plays the entry animation. A recreated activity (savedInstanceState
        // present) jumps straight to the end state and only slides the toolbar in.
        if(savedInstanceState==null){
            albumArtView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    albumArtView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Waiting for pre-draw lets the circle finish layout before x is set and
                    // scaling begins.
                    albumArtView.setX(startX);
                    albumArtView.animate().scaleX(imageScale).scaleY(imageScale).setDuration(animationDuration+100).setInterpolator(new DecelerateInterpolator());
                    listView.animate().alpha(1).setDuration(animationDuration+200).setInterpolator(new DecelerateInterpolator());
                    // The circle grows over animationDuration+100 and the list fades over
                    // animationDuration+200. The toolbar therefore starts sliding in as the fade
                    // ends, 100 ms after the circle stops.
                    toolbar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            shadowView.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                        }
                    }, animationDuration+200);
                    return true;
                }
            });
        }else{
            albumArtView.setScaleY(imageScale);
            albumArtView.setScaleX(imageScale);
            listView.setAlpha(1);

            toolbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            shadowView.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }


        final ImageView closeButton= (ImageView) findViewById(R.id.closeAd);
        final Banner3D banner3D = (Banner3D) findViewById(R.id.startAppBanner2);
        // Tapping close hides the banner and makes the button transparent and unselected. The
        // button itself stays in the layout.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner3D.hideBanner();
                closeButton.setAlpha(0);
                closeButton.setSelected(false);
            }
        });
        // The boolean sits under the key MediaUtils.shareTag in the file of the same name. When
        // true, the banner and close button are removed entirely. When offline, only the close
        // button is removed.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(MediaUtils.shareTag, MODE_MULTI_PROCESS);
        if (sharedPreferences.getBoolean(MediaUtils.shareTag,false)){
            banner3D.hideBanner();
            banner3D.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        }
        else if (!MediaUtils.isNetworkConnected(getApplicationContext())){
            closeButton.setVisibility(View.GONE);
        }

    }
    /**
     * Adapter over two parallel lists, where row i pairs keys[i] with values[i]. Both lists must
     * be the same length, because the count is taken from keys alone.
     */
    class TrackInfoAdapter extends BaseAdapter {
        ArrayList<String> keys;
        ArrayList<String> values;
        LayoutInflater inflater;
        @Override
        public int getCount() {
            return keys.size();
        }

        /**
         * Returns the label string, not the value.
         */
        @Override
        public Object getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public TrackInfoAdapter(ArrayList<String> key,ArrayList<String> value) {
            inflater= (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
            this.keys=key;
            values=value;

        }

        /**
         * Reuses convertView when one is given and inflates only otherwise. Every field is set on
         * each call, so a recycled row keeps nothing from its old position. Labels use trackColor
         * and values are black on white.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null)
                convertView=inflater.inflate(R.layout.list_item_artist_theme1,parent,false);
            convertView.setBackgroundColor(Color.WHITE);
            CustomTextView key= (CustomTextView) convertView.findViewById(R.id.track_name);
            CustomTextView value= (CustomTextView) convertView.findViewById(R.id.textView2);
            key.setTextColor(trackColor);
            value.setTextColor(Color.BLACK);
            key.setText(keys.get(position));
            value.setText(values.get(position));
            return convertView;
        }
    }
}
