/*
 * Runs an animated search screen over the song library and reports the user's choice back to the
 * launching activity. On entry, a circle in the theme color grows from the point given in the
 * intent until it covers the screen, then the toolbar slides in and the keyboard is requested;
 * leaving reverses this before finish. Typing filters the full song list held by songAdapter; a
 * tap returns a playback choice through setResult, a long press offers per-song actions, and a
 * multi-select bar acts on the adapter's selection. optionsShown is shared by all handlers and
 * decides whether taps select rows or start playback, and themeColor colors every dialog.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Scrolltabs;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;

import unnamed.ColorUtils2;
import unnamed.MediaUtils;
import unnamed.SongDatabase;
import unnamed.SongListAdapter2;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class SearchActivity extends ActionBarActivity {

    /**
     * Starts fully transparent in onCreate, fades to 1 during the entry animation and back to 0
     * during the exit animation.
     */
    private RelativeLayout rootLayout;

    /**
     * circleScale is the factor the circle grows to, the smaller screen side divided by 18, e.g. a
     * 1080x1920 screen gives 1080 / 18 = 60.
     */
    private CircularImageView circleImage;
    private int circleScale;

    /**
     * Made opaque once the circle has covered the screen and cleared to 0 at the start of the exit
     * animation, so the circle shows through while it shrinks.
     */
    private ImageView whiteBackground;

    private EditText searchEditText;

    private Toolbar toolBar;

    private View toolBarShadow;

    /**
     * Smaller screen side in pixels, reused as a duration in milliseconds for the circle and fade
     * animations, e.g. 1080 gives a grow of 1180 ms.
     */
    private int screenSize;

    /**
     * Read from the "currentColor" extra; tints the toolbar, system bars, circle and every dialog
     * button.
     */
    private int themeColor;

    /**
     * Owns the displayed list, its filtered copy and the boolean selection array that
     * getSelectedItems reads by index.
     */
    private SongListAdapter2 songAdapter;

    /**
     * While the multi-select bar is shown it sits at child index 0 of this layout.
     */
    private LinearLayout optionsContainer;

    /**
     * True from showMultiSelectOptions until hideMultiSelectOptions; while true, taps toggle
     * selection, long presses do nothing and back or home closes the bar.
     */
    boolean optionsShown;

    /**
     * Removes from the adapter list every item whose id equals the id of any given holder, so
     * duplicates with the same id all go, then clears the selection because the remaining items
     * have moved to new indexes.
     */
    void removeFromAdapter(ArrayList<SingleDataHolder> dataHolders) {
        for (int i = dataHolders.size() - 1; i >= 0; i--) {
            // The inner loop runs backwards so remove(j) only shifts items that were already
            // checked.
            for (int j = songAdapter.getItems().size() - 1; j >= 0; j--) {
                if (dataHolders.get(i).id == songAdapter.getItems().get(j).id) {
                    songAdapter.getItems().remove(j);
                }
            }
        }
        // The list is edited in place through getItems, so the adapter has to be told before the
        // views are redrawn.
        songAdapter.notifyDataSetChanged();
        songAdapter.clearSelection();
    }

    /**
     * Asks for confirmation; Cancel does nothing, Ok tries to delete each holder's file from
     * storage and then drops the handled items from the list and from the database.
     */
    void deleteFiles(final ArrayList<SingleDataHolder> dataHolders) {

        new MaterialDialog.Builder(this)
                .title("Warning")
                .content("Are you Sure, this will Delete the Selected Files from the Storage")
                .negativeText("Cancel")
                .positiveText("Ok")
                .positiveColor(themeColor)
                .negativeColor(themeColor)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // Only holders in this list are removed from the adapter and the database,
                        // so a file whose delete failed keeps its row.
                        ArrayList<SingleDataHolder> removeHolders = new ArrayList<>();
                        int size = dataHolders.size();
                        for (int i = 0; i < size; i++) {
                            File file = new File(dataHolders.get(i).path);

                            // A file that is already gone still counts as handled, so its stale
                            // row is cleared with a toast instead of an error.
                            if (file.exists()) {
                                if (file.delete()) {
                                    removeHolders.add(dataHolders.get(i));
                                } else {
                                    MediaUtils.showToastOnMainThread(getApplicationContext(), "Encountered Error While Deleting " + dataHolders.get(i).name);
                                }
                            } else {
                                removeHolders.add(dataHolders.get(i));
                                MediaUtils.showToastOnMainThread(getApplicationContext(), "File doesn't Exist Removing From DataBase");
                            }
                        }
                        // The visible list is updated before the database rows are deleted; both
                        // use the same removeHolders list.
                        removeFromAdapter(removeHolders);
                        SongDatabase database = new SongDatabase(getApplicationContext());
                        database.deleteSongs(removeHolders);
                    }
                })
                .show();

    }

    /**
     * Shows the playlist names from the database; the chosen index maps back into the same names
     * array, and getPlaylistTable turns that name into the table the song ids are added to.
     */
    void addToPlaylist(final ArrayList<SingleDataHolder> dataHolders) {

        final SongDatabase database = new SongDatabase(getApplicationContext());

        final String[] names = database.getPlaylistNames();

        new MaterialDialog.Builder(this)
                .title("Playlist")
                .negativeText("Cancel")
                .negativeColor(themeColor)
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        // which indexes the names array passed to items, so both must come from
                        // the same call.
                        String name = database.getPlaylistTable(names[which]);

                        database.addSongIdsToTable(name, dataHolders);
                    }
                })
                .show();

    }

    /**
     * Asks for a name in a plain EditText and creates a playlist holding the given songs; the text
     * is passed as typed, even when empty, and the string the database returns is shown as a
     * toast.
     */
    void createPlaylist(final ArrayList<SingleDataHolder> dataHolders) {

        final EditText editText = new EditText(getApplicationContext());

        // Text color is set explicitly because the EditText is built in code with the application
        // context rather than from a themed layout.
        editText.setTextColor(Color.BLACK);

        new MaterialDialog.Builder(this)
                .title("Playlist Name")
                .customView(editText, false)
                .negativeText("Cancel")
                .positiveText("Ok")
                .positiveColor(themeColor)
                .negativeColor(themeColor)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        String name = editText.getText().toString();

                        SongDatabase database = new SongDatabase(getApplicationContext());

                        String playlistName = database.createPlaylist(name, dataHolders);

                        MediaUtils.showToastOnMainThread(getApplicationContext(), playlistName);
                    }
                })
                .show();

    }

    /**
     * Returns the ids of getSelectedItems in the same order, for the favourites call that takes
     * ids.
     */
    ArrayList<Integer> getSelectedIds() {
        ArrayList<SingleDataHolder> dataHolders = getSelectedItems();
        ArrayList<Integer> ids = new ArrayList<>();
        int size = dataHolders.size();
        for (int i = 0; i < size; i++) {
            ids.add(dataHolders.get(i).id);
        }
        return ids;
    }

    /**
     * Builds a file Uri from each selected item's path, in selection order, for the multi-file
     * share.
     */
    ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<SingleDataHolder> dataHolders = getSelectedItems();
        int size = dataHolders.size();
        for (int i = 0; i < size; i++) {
            uris.add(Uri.fromFile(new File(dataHolders.get(i).path)));
        }
        return uris;
    }

    /**
     * Pairs the selection array with getItems by index, so it relies on both being the same length
     * and in the same order; with nothing selected it returns an empty list.
     */
    ArrayList<SingleDataHolder> getSelectedItems() {
        ArrayList<SingleDataHolder> dataHolders = new ArrayList<>();
        boolean selection[] = songAdapter.getSelection();
        ArrayList<SingleDataHolder> myDataHolders = songAdapter.getItems();
        int length = selection.length;
        for (int i = 0; i < length; i++) {
            if (selection[i]) {
                dataHolders.add(myDataHolders.get(i));
            }
        }
        return dataHolders;
    }

    /**
     * Appends the holders to the saved queue without checking for duplicates, saves it, then
     * broadcasts so listeners reload it.
     */
    void addToQueue(ArrayList<SingleDataHolder> dataHolders) {
        ArrayList<SingleDataHolder> currentQueue = MediaUtils.loadQueue(getApplicationContext());
        currentQueue.addAll(dataHolders);
        MediaUtils.saveQueue(getApplicationContext(), currentQueue);
        sendReloadBroadcasts();
    }

    /**
     * Sends the same intent twice, first with action "Activity" and then with "AudioService";
     * setAction replaces the action while the "action" = "loadPlaylist" extra stays on the intent.
     */
    void sendReloadBroadcasts() {
        Intent loadPlaylistIntent = new Intent();
        loadPlaylistIntent.setAction("Activity");
        loadPlaylistIntent.putExtra("action", "loadPlaylist");
        sendBroadcast(loadPlaylistIntent);

        loadPlaylistIntent.setAction("AudioService");
        sendBroadcast(loadPlaylistIntent);
    }

    /**
     * Inflates the multi-select bar, wires its five buttons to one listener and inserts it at
     * index 0 of optionsContainer, where the layout transition animates it in;
     * hideMultiSelectOptions removes index 0, so the two calls must alternate.
     */
    void showMultiSelectOptions() {
        optionsShown = true;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.library_options_theme1, null, false);

        ImageView option1 = (ImageView) v.findViewById(R.id.option1);
        ImageView option2 = (ImageView) v.findViewById(R.id.option2);
        ImageView option3 = (ImageView) v.findViewById(R.id.option3);
        ImageView option4 = (ImageView) v.findViewById(R.id.option4);
        ImageView option5 = (ImageView) v.findViewById(R.id.option5);

        // One listener serves all five buttons and picks the action by the clicked view's id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.option1) {
                    //Select all
                    songAdapter.selectAll();
                    songAdapter.notifyDataSetChanged();
                } else if (v.getId() == R.id.option2) {
                    //Select None
                    songAdapter.clearSelection();
                    songAdapter.notifyDataSetChanged();
                } else if (v.getId() == R.id.option3) {
                    //Songs Options
                    new MaterialDialog.Builder(SearchActivity.this)
                            .title("Options")
                            .negativeText("Cancel")
                            .negativeColor(themeColor)
                            .items(new String[]{"Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites", "Create Playlist"})
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    // which follows the order of the items array above: 0 play
                                    // next, 1 queue, 2 playlist, 3 favourites, 4 new playlist.
                                    if (which == 0) {
                                        returnPlayNext(getSelectedItems());
                                    } else if (which == 1) {
                                        //Add to queue
                                        addToQueue(getSelectedItems());
                                    } else if (which == 2) {
                                        //Add to Playlist
                                        addToPlaylist(getSelectedItems());
                                    } else if (which == 3) {
                                        //Add to Favourites
                                        SongDatabase database = new SongDatabase(getApplicationContext());
                                        database.markFavourites(getSelectedIds());
                                    } else if (which == 4) {
                                        //New playlist from selection
                                        createPlaylist(getSelectedItems());
                                    }
                                    // The selected items are collected before this call clears the
                                    // selection, so the playlist dialogs opened above keep their
                                    // own copies of the list.
                                    hideMultiSelectOptions();
                                }
                            }).show();
                } else if (v.getId() == R.id.option4) {
                    //Delete files
                    deleteFiles(getSelectedItems());
                    // deleteFiles receives its list before the selection is cleared and uses that
                    // list when Ok is pressed later.
                    hideMultiSelectOptions();
                } else if (v.getId() == R.id.option5) {
                    //Share Files
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND_MULTIPLE);
                    share.setType("*/*");
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, getSelectedUris());
                    startActivity(share);
                    hideMultiSelectOptions();
                }
            }
        };
        option1.setOnClickListener(clickListener);
        option2.setOnClickListener(clickListener);
        option3.setOnClickListener(clickListener);
        option4.setOnClickListener(clickListener);
        option5.setOnClickListener(clickListener);

        optionsContainer.addView(v, 0);
    }

    /**
     * Expects the bar at child index 0 of optionsContainer, clears any selection and redraws the
     * rows without their selected state.
     */
    void hideMultiSelectOptions() {
        optionsShown = false;
        optionsContainer.removeViewAt(0);
        songAdapter.clearSelection();
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Back with the bar shown closes the bar and consumes the key. Otherwise it starts the exit:
     * toolbar and shadow slide up and fade over 300 ms while the circle fades back in; after 300
     * ms the white background is cleared, the circle shrinks and the root fades over screenSize -
     * 100 ms, and finish runs 400 ms after that.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (optionsShown) {
                hideMultiSelectOptions();
                return true;
            } else {
                toolBar.animate().alpha(0).translationY(-toolBar.getHeight())
                        .setDuration(300).setInterpolator(new DecelerateInterpolator());
                toolBarShadow.animate().alpha(0).translationY(-toolBar.getHeight())
                        .setDuration(300).setInterpolator(new DecelerateInterpolator());
                circleImage.animate().alpha(1).setDuration(300);

                toolBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        whiteBackground.setAlpha(0f);
                        circleImage.animate().scaleY(0).scaleX(0)
                                .setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                        rootLayout.animate().alpha(0).setDuration(screenSize - 100)
                                .setInterpolator(new DecelerateInterpolator());
                        circleImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 400);
                    }
                }, 300);
            }
        }
        // Other keys, and back after starting the exit animation, reach this return false.
        return false;
    }

    /**
     * Every path out, including the result methods, goes through here;
     * overridePendingTransition(0, 0) after super.finish turns off the window animation so only
     * the circle animation is seen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Handles any menu item, here the home-as-up arrow. With the bar shown it only closes the bar.
     * Otherwise it runs the same exit as the back key, except that finish waits screenSize ms
     * after the shrink starts, e.g. 1080 ms on a 1080-pixel side.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (optionsShown) {
            hideMultiSelectOptions();
        } else {
            toolBar.animate().alpha(0).translationY(-toolBar.getHeight())
                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolBarShadow.animate().alpha(0).translationY(-toolBar.getHeight())
                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
            circleImage.animate().alpha(1).setDuration(300);

            toolBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    whiteBackground.setAlpha(0f);
                    circleImage.animate().scaleY(0).scaleX(0)
                            .setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                    rootLayout.animate().alpha(0).setDuration(screenSize - 100).setInterpolator(new DecelerateInterpolator());
                    circleImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, screenSize);
                }
            }, 300);
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /*
     * every color manipulation method below is for material ui
     */
    private SystemBarTintManager tintManager;

    //init the  tint manger if device is KitKat or above
    private void initTintManager() {
        // The translucent flags let the tint views drawn by SystemBarTintManager show under the
        // status and navigation bars; tintManager is only created on KitKat or above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }

    //apply tint color to system bars if decice is KitKat or above
    private void applyTintColor(int color) {
        // Uses the same version check as initTintManager, so tintManager is not touched on
        // versions where it was never created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below Lollipop the color is darkened with ColorUtils2.darken before it is applied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                color = ColorUtils2.darken(color);
            tintManager.setStatusBarTintColor(color);
            tintManager.setNavigationBarTintColor(color);
        }
    }

    /**
     * Sets up views and theme colors, runs the entry animation on a fresh start or jumps to its
     * final state after recreation, loads all songs into the adapter and wires the list and search
     * box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        rootLayout = (RelativeLayout) findViewById(R.id.layout);

        searchEditText = (EditText) findViewById(R.id.editText);
        optionsContainer = (LinearLayout) findViewById(R.id.randomLayout);
        // The LayoutTransition animates the multi-select bar as it is added to and removed from
        // optionsContainer.
        LayoutTransition layoutTransition = new LayoutTransition();
        optionsContainer.setLayoutTransition(layoutTransition);

        // The root begins invisible and is faded in by the entry animation or set to 1 when the
        // state is restored.
        rootLayout.setAlpha(0);

        circleImage = (CircularImageView) findViewById(R.id.circle);
        toolBarShadow = findViewById(R.id.homeToolBarShadow);

        //Resize start circle according the Screen Resolution
        int screenHeight = MediaUtils.getScreenHeight(this);
        int screenWidth = MediaUtils.getScreenWidth(this);

        // The smaller side is used so the same factor works in both orientations; screenSize keeps
        // it before the division by 18.
        circleScale = Math.min(screenWidth, screenHeight);

        screenSize = circleScale;

        circleScale /= 18;

        Intent intent = getIntent();

        // The launching intent must carry extras; Bundle.getInt returns 0 for a missing key, so a
        // missing "x" or "y" puts the circle at the top-left corner.
        themeColor = intent.getExtras().getInt("currentColor");
        // initTintManager must run first because applyTintColor uses the tintManager it creates.
        initTintManager();
        applyTintColor(themeColor);

        // setX and setY below place the circle's top-left corner at this point in pixels before it
        // grows.
        final int startX = intent.getExtras().getInt("x");
        final int startY = intent.getExtras().getInt("y");

        toolBar = (Toolbar) findViewById(R.id.toolBar);

        toolBar.setTitleTextColor(Color.WHITE);
        toolBar.setBackgroundColor(themeColor);

        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow whose click arrives in onOptionsItemSelected and starts the exit
            // animation.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        whiteBackground = (ImageView) findViewById(R.id.whiteBackground);

        // The toolbar's height is only known once it is laid out, so this listener hides the
        // toolbar and its shadow one height above the top just before the first draw and then
        // removes itself so it runs once.
        toolBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                toolBar.getViewTreeObserver().removeOnPreDrawListener(this);

                toolBar.setTranslationY(-toolBar.getHeight());
                toolBarShadow.setTranslationY(-toolBar.getHeight());

                return true;
            }
        });
        // The circle shows a bitmap filled with the theme color, so scaling it up covers the
        // screen in that color.
        circleImage.setImageBitmap(MediaUtils.createColorBitmap(themeColor));

        // On a fresh start the full entry animation runs; after recreation the else branch sets
        // the final state at once.
        if (savedInstanceState == null) {

            circleImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the placement and animations below
                    // start only once.
                    circleImage.getViewTreeObserver().removeOnPreDrawListener(this);

                    circleImage.setX(startX);
                    circleImage.setY(startY);
                    // The circle grows over screenSize + 100 ms and the root fades in over
                    // screenSize + 200 ms, e.g. 1180 ms and 1280 ms when screenSize is 1080.
                    circleImage.animate().scaleX(circleScale).scaleY(circleScale).setDuration(screenSize + 100).setInterpolator(new DecelerateInterpolator());
                    rootLayout.animate().alpha(1).setDuration(screenSize + 200).setInterpolator(new DecelerateInterpolator());
                    // Runs after the root has fully faded in: the circle fades out as the white
                    // background takes over, the toolbar slides in, and 300 ms later the keyboard
                    // is requested for the search box.
                    toolBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            circleImage.animate().alpha(0).setDuration(300);
                            whiteBackground.setAlpha(1f);
                            toolBar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
                            toolBarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());

                            toolBar.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                                    // SHOW_IMPLICIT asks for the keyboard without forcing it, so
                                    // the system may decline.
                                    inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }, 300);

                        }
                    }, screenSize + 200);
                    return true;
                }
            });
        } else {
            // Restored state: the circle is left at full scale but transparent and the white
            // background and root are opaque; only the toolbar slide is replayed, since it was
            // hidden by the pre-draw listener above.
            circleImage.setScaleY(circleScale);
            circleImage.setScaleX(circleScale);
            circleImage.setAlpha(0f);
            whiteBackground.setAlpha(1f);
            rootLayout.setAlpha(1f);
            toolBar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            toolBarShadow.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }

        // Ids passed in by the caller, in order; a tapped song's index in this list is what
        // returnPosition reports.
        final ArrayList<Integer> idArray = intent.getIntegerArrayListExtra("idArray");

        SongDatabase songDatabase = new SongDatabase(getApplicationContext());
        // Loads every row of the Audio table; the adapter filters this list, and the tap handler
        // looks up songs in it by id.
        final ArrayList<SingleDataHolder> songs = songDatabase.querySongs("select * from Audio;");

        ListView searchListView = (ListView) findViewById(R.id.searchListView);

        CustomTextView noResultFound = (CustomTextView) findViewById(R.id.noResultFound);
        // The adapter receives the noResultFound view along with the songs.
        songAdapter = new SongListAdapter2(getApplicationContext(), songs, noResultFound, themeColor);
        searchListView.setAdapter(songAdapter);

        // Long press only offers options while the bar is hidden, and always returns true so the
        // press does not also fire onItemClick.
        searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                if (!optionsShown) {
                    String options[] = new String[]{"Play Next", "Add to Queue",
                            "Add to Playlist", "Add to Favourites", "Delete",
                            "Send", "Multi Select", "Go to Album", "Go to Artist"
                    };
                    new MaterialDialog.Builder(SearchActivity.this)
                            .title("Options")
                            .negativeText("Cancel")
                            .negativeColor(themeColor)
                            .items(options)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {

                                    // position was captured at the long press and indexes the
                                    // adapter's current item list.
                                    if (which == 0) {
                                        //Play Next
                                        ArrayList<SingleDataHolder> dataHolders = new ArrayList<>();
                                        dataHolders.add(songAdapter.getItems().get(position));
                                        returnPlayNext(dataHolders);
                                    } else if (which == 1) {
                                        //Add to queue
                                        ArrayList<SingleDataHolder> dataHolders = new ArrayList<>();
                                        dataHolders.add(songAdapter.getItems().get(position));
                                        addToQueue(dataHolders);
                                    } else if (which == 2) {
                                        //Add to Playlist
                                        ArrayList<SingleDataHolder> dataHolders = new ArrayList<>();
                                        dataHolders.add(songAdapter.getItems().get(position));
                                        addToPlaylist(dataHolders);
                                    } else if (which == 3) {
                                        //Add to Favourites
                                        ArrayList<Integer> idss = new ArrayList<>();
                                        idss.add(songAdapter.getItems().get(position).id);
                                        SongDatabase database = new SongDatabase(getApplicationContext());
                                        database.markFavourites(idss);
                                    } else if (which == 4) {
                                        //Delete Files
                                        ArrayList<SingleDataHolder> holders = new ArrayList<SingleDataHolder>();
                                        holders.add(songAdapter.getItems().get(position));
                                        deleteFiles(holders);
                                    } else if (which == 5) {
                                        //Share file
                                        Uri uri = Uri.fromFile(new File(songAdapter.getItems().get(position).path));
                                        Intent share = new Intent();
                                        share.setAction(Intent.ACTION_SEND);
                                        share.setType("*/*");
                                        share.putExtra(Intent.EXTRA_STREAM, uri);
                                        startActivity(share);
                                    } else if (which == 6) {
                                        showMultiSelectOptions();
                                    } else if (which == 7) {
                                        //Go to Album
                                        if (songAdapter.getItems().get(position).av == 0) {
                                            String query = "select count(album_id),album_id,artist_id,artist,album,id from Audio where " +
                                                    "av=" + 0 + " And album_id='" + songAdapter.getItems().get(position).albumId +
                                                    "' group by album_id order by album;";
                                            returnQuery("go_to_album", query);
                                        } else {
                                            MediaUtils.showToastOnMainThread(getApplicationContext(), "Can't go to Album of a Video");
                                        }
                                    } else if (which == 8) {
                                        //Go to Artist
                                        if (songAdapter.getItems().get(position).av == 0) {
                                            // The artist name goes through MediaUtils.escapeQuotes
                                            // before being quoted into the query.
                                            String query = "select count(id),artist from Audio where " +
                                                    "av=" + 0 + " And artist='" + MediaUtils.escapeQuotes(songAdapter.getItems().get(position).artist) + "' group by artist order by artist;";
                                            // The query is not run here; it is returned to the
                                            // caller with type "go_to_artist".
                                            returnQuery("go_to_artist", query);
                                        } else {
                                            MediaUtils.showToastOnMainThread(getApplicationContext(), "Can't go to Artist of a Video");
                                        }
                                    }
                                }
                            })
                            .show();
                }
                return true;
            }
        });

        // With the bar hidden, a tap looks up the song's id through getSong and finds that id in
        // the full songs list. A song absent from idArray prompts a choice of filtered or full
        // list; otherwise its index in idArray is returned at once. With the bar shown, the tap
        // toggles the row's selection.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!optionsShown) {
                    final int selectedId = songAdapter.getSong(position).id;


                    // The loop stops at the first song with a matching id, so only one dialog or
                    // result is produced per tap.
                    for (int i = 0, size = songs.size(); i < size; i++) {
                        if (selectedId == songs.get(i).id) {
                            if (isNotInList(idArray, songs.get(i).id)) {
                                final int songIndex = i;

                                // The negative button, "Play Filtered", returns filteredSongs, and
                                // the positive one, "Play All", returns the full list, each with
                                // the index of the tapped song in that list.
                                new MaterialDialog.Builder(SearchActivity.this)
                                        .title("Filtered Results")
                                        .content("Should Vc music player play filtered songs.")
                                        .negativeText("Play Filtered")
                                        .positiveText("Play All")
                                        .positiveColor(themeColor)
                                        .negativeColor(themeColor)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onNegative(MaterialDialog materialDialog) {
                                                // Stays 0 if selectedId is not found in filteredSongs.
                                                int index = 0;
                                                // Looks for the tapped id in the adapter's current
                                                // filtered list so the returned index matches the
                                                // list sent with it.
                                                for (int j = 0, s = songAdapter.filteredSongs.size(); j < s; j++) {
                                                    if (selectedId == songAdapter.filteredSongs.get(j).id) {
                                                        index = j;
                                                        break;
                                                    }
                                                }
                                                returnPositionWithData(songAdapter.filteredSongs, index);
                                            }

                                            @Override
                                            public void onPositive(MaterialDialog materialDialog) {
                                                // songIndex is the tapped song's index in the full
                                                // songs list, which is the list returned here.
                                                returnPositionWithData(songs, songIndex);
                                            }
                                        }).show();

                                break;
                            } else {
                                // The id is known to be in idArray on this branch, so indexOfId
                                // finds its real index rather than the 0 fallback.
                                int currentIndex = indexOfId(idArray, songs.get(i).id);
                                returnPosition(currentIndex);
                                break;
                            }
                        }
                    }

                } else {
                    // Toggles this row in the adapter's selection array, which getSelectedItems
                    // reads later.
                    songAdapter.toggleSelection(position);
                }
            }
        });

        // The search text is drawn gray.
        searchEditText.setTextColor(Color.parseColor("#808080"));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on every edit using the whole current text, not just the changed part.
                songAdapter.filter(searchEditText.getText().toString());
            }
        });

    }

    //returns true if idArray does not contain id else false
    private boolean isNotInList(ArrayList<Integer> idArray, int id) {

        // idArray.get(i) is unboxed to an int here because id is a primitive, so values are
        // compared, not Integer objects.
        for (int i = 0, size = idArray.size(); i < size; i++) {
            if (idArray.get(i) == id) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first index holding id, or 0 when it is absent, which looks the same as a match
     * at index 0; callers check isNotInList first.
     */
    private int indexOfId(ArrayList<Integer> idArray, int id) {
        for (int i = 0, size = idArray.size(); i < size; i++) {
            if (idArray.get(i) == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sends back type "playNext" with the holder list and closes at once without the exit
     * animation; the list travels through the Serializable putExtra overload that ArrayList takes.
     */
    private void returnPlayNext(ArrayList<SingleDataHolder> dataHolders) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Scrolltabs.class);
        intent.putExtra("type", "playNext");
        intent.putExtra("dataHolders", dataHolders);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends back type "position" with an index into the caller's own idArray.
     */
    private void returnPosition(int position) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Scrolltabs.class);
        intent.putExtra("type", "position");
        intent.putExtra("position", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * position must index the list passed alongside it: filteredSongs or the full song list.
     */
    private void returnPositionWithData(ArrayList<SingleDataHolder> songs, int position) {
        // The result carries type "position_with_data" with the list to play and the index to
        // start from in it.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Scrolltabs.class);
        intent.putExtra("type", "position_with_data");
        intent.putExtra("position", position);
        intent.putExtra("dataHolders", songs);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends back the query text with its type ("go_to_album" or "go_to_artist") so the caller can
     * run it; nothing is queried here.
     */
    private void returnQuery(String type, String query) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Scrolltabs.class);
        intent.putExtra("type", type);
        intent.putExtra("query", query);
        setResult(RESULT_OK, intent);
        finish();
    }
}
