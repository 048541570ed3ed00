/*
 * Searches the song library and sends the chosen song, song list or album or artist query back to
 * the calling screen as an activity result. Startup grows a colored circle from the touch point
 * given in the intent, then slides the toolbar in and raises the keyboard, and leaving plays the
 * same steps in reverse before finishing. Typing filters the adapter; a tap picks a song to play,
 * and a long press opens per-song actions. Multi-select adds an options bar whose actions read the
 * adapter's selection array, and the optionsVisible flag decides whether taps, long presses, back
 * and the home button act on that bar or on single songs.
 */
package com.DradaVio.VcMusicPlayer;

import android.animation.LayoutTransition;
import android.app.Activity;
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

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;

import unnamed.ColorUtils;
import unnamed.MediaUtils;
import unnamed.SongDatabase;
import unnamed.SongListAdapter2;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class SearchActivity extends ActionBarActivity {

  /**
   * Slides and fades together with the toolbar, always offset by the toolbar's height, so both
   * move as one bar.
   */
  private View toolBarShadow;
  private SongListAdapter2 adapter;
  private Toolbar toolBar;
  private RelativeLayout layout;
  private EditText searchEditText;
  private CircularImageView circleImage;
  private ImageView whiteBackground;
  /**
   * circleScale is the final scale factor of the reveal circle and duration is the reveal time in
   * milliseconds; both come from the screen size in onCreate.
   */
  private int circleScale, duration;
  /**
   * Theme color from the caller, used for the toolbar, system bars, reveal circle and every dialog
   * button.
   */
  private int color;
  /**
   * True while the multi-select options bar sits at index 0 of randomLayout; hideOptionsBar
   * removes that index, so it must only run when this is true.
   */
  boolean optionsVisible;
  private LinearLayout randomLayout;
  /**
   * Only created on API 19 and above; applyStatusBarColor checks the same version before using it.
   */
  private SystemBarTintManager tintManager;

  /**
   * Sends one intent twice, first with action "Activity" and then "AudioService", both carrying
   * action=loadPlaylist so each receiver reloads the saved queue.
   */
  void broadcastLoadPlaylist() {
    Intent updateIntent = new Intent();
    updateIntent.setAction("Activity");
    updateIntent.putExtra("action", "loadPlaylist");
    sendBroadcast(updateIntent);
    updateIntent.setAction("AudioService");
    sendBroadcast(updateIntent);
  }


  /**
   * Both loops run backwards so removing an adapter entry never shifts the indexes still to be
   * visited; every adapter entry whose id matches is removed, so duplicates all go.
   */
  void removeFromAdapter(ArrayList<SingleDataHolder> removeList) {
    for (int c = removeList.size() - 1; c >= 0; c--) {
      for (int adapterPosition = adapter.getItems().size() - 1; adapterPosition >= 0;
           adapterPosition--) {
        if (removeList.get(c).id == adapter.getItems().get(adapterPosition).id) {
          adapter.getItems().remove(adapterPosition);
        }
      }
    }
    // The view is refreshed and the selection cleared because the selection array's positions no
    // longer match the shortened list.
    adapter.notifyDataSetChanged();
    adapter.clearSelection();
  }

  void confirmDelete(final ArrayList<SingleDataHolder> items) {
    new MaterialDialog.Builder(this).title("Warning")
        .content("Are you Sure, this will Delete the " + "Selected Files from " + "the " +
                "Storage")
        .negativeText("Cancel").positiveText("Ok").positiveColor(color).negativeColor(color).callback(new MaterialDialog.ButtonCallback() {
          // Only files that are really gone leave the list and the database; a failed delete shows
          // a toast and the song stays.
          @Override public void onPositive(MaterialDialog dialog) {
            ArrayList<SingleDataHolder> itemsDeleted = new ArrayList<>();
            int count = items.size();
            for (int i = 0; i < count; i++) {
              File file = new File(items.get(i).path);
              if (file.exists()) {
                boolean res = file.delete();
                if (res) {
                  itemsDeleted.add(items.get(i));
                } else {
                  MediaUtils.showToastOnMainThread(getApplicationContext(), "Encountered " +
                          "Error While " + "Deleting " + items.get(i).name);
                }
              } else {
                // A file already missing from storage still counts as deleted, so its stale
                // database row and list entry are removed.
                itemsDeleted.add(items.get(i));
                MediaUtils.showToastOnMainThread(getApplicationContext(), "File doesn't Exist " +
                        "Removing From " +
                        "DataBase");
              }
            }
            // The adapter is updated before the database, and both get the same itemsDeleted list.
            removeFromAdapter(itemsDeleted);
            new SongDatabase(getApplicationContext()).deleteSongs(itemsDeleted);
          }
        }).show();
  }

  /**
   * The dialog shows display names; the chosen name is mapped through getPlaylistTable to the
   * table that receives the song ids.
   */
  void showPlaylistPicker(final ArrayList<SingleDataHolder> selected) {
    final SongDatabase songDb = new SongDatabase(getApplicationContext());
    final String[] names = songDb.getPlaylistNames();
    new MaterialDialog.Builder(this).title("Playlist").negativeText("Cancel").negativeColor(color).items(names)
        .itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View view, int which,
                        CharSequence text) {
            // which is the tapped row's index, so it indexes the same names array that filled the
            // dialog.
            String name = names[which];
            String playlistName = songDb.getPlaylistTable(name);
            songDb.addSongIdsToTable(playlistName, selected);
          }
        }).show();
  }


  /**
   * Builds the ids in the same order as getSelectedItems, for database calls that take ids rather
   * than song objects.
   */
  ArrayList<Integer> getSelectedIds() {
    ArrayList<SingleDataHolder> selection = getSelectedItems();
    ArrayList<Integer> selectedIds = new ArrayList<>();
    int size = selection.size();
    for (int i = 0; i < size; i++) {
      selectedIds.add(selection.get(i).id);
    }
    return selectedIds;
  }


  /**
   * Whatever name is typed when Ok is pressed goes to createPlaylist together with the songs, and
   * its result is shown as a toast.
   */
  void showCreatePlaylistDialog(final ArrayList<SingleDataHolder> selected) {
    final EditText view = new EditText(getApplicationContext());
    view.setTextColor(Color.BLACK);
    new MaterialDialog.Builder(this).title("Playlist Name").customView(view, false).negativeText("Cancel").positiveText("Ok")
        .positiveColor(color).negativeColor(color).callback(new MaterialDialog.ButtonCallback() {
          @Override public void onPositive(MaterialDialog dialog) {
            String name = view.getText().toString();
            SongDatabase db = new SongDatabase(getApplicationContext());
            MediaUtils.showToastOnMainThread(getApplicationContext(), db.createPlaylist(name, selected));
          }
        }).show();
  }


  /**
   * Turns each selected song's path into a file Uri for the multi-file share intent.
   */
  ArrayList<Uri> getSelectedUris() {
    ArrayList<Uri> uris = new ArrayList<>();
    ArrayList<SingleDataHolder> selection = getSelectedItems();
    int size = selection.size();
    for (int i = 0; i < size; i++) {
      uris.add(Uri.fromFile(new File(selection.get(i).path)));
    }
    return uris;
  }


  /**
   * Position i of the adapter's selection array refers to position i of its current item list, so
   * the two must stay the same length and order.
   */
  ArrayList<SingleDataHolder> getSelectedItems() {
    ArrayList<SingleDataHolder> selection = new ArrayList<>();
    boolean selected[] = adapter.getSelection();
    ArrayList<SingleDataHolder> data;
    data = adapter.getItems();
    int size = selected.length;
    for (int i = 0; i < size; i++) {
      if (selected[i]) {
        selection.add(data.get(i));
      }
    }
    return selection;
  }


  /**
   * Appends to the end of the saved queue, writes it back, then broadcasts so the activity and the
   * audio service reload it.
   */
  void addToQueue(ArrayList<SingleDataHolder> selection) {
    ArrayList<SingleDataHolder> playlist =
        MediaUtils.loadQueue(getApplicationContext());
    playlist.addAll(selection);
    MediaUtils.saveQueue(getApplicationContext(), playlist);
    broadcastLoadPlaylist();
  }


  /**
   * The flag is set first so that list taps toggle selection and long presses are ignored from now
   * on.
   */
  void showOptionsBar() {
    optionsVisible = true;
    LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The bar is inflated fresh on each call and not kept in a field; hideOptionsBar finds it
    // again as child 0 of randomLayout.
    View v = inflater.inflate(R.layout.library_options, null, false);
    ImageView selectAll = (ImageView) v.findViewById(R.id.fnumber);
    ImageView deselectAll = (ImageView) v.findViewById(R.id.container_layout_1);
    ImageView options = (ImageView) v.findViewById(R.id.image_view_1);
    ImageView delete = (ImageView) v.findViewById(R.id.image_view_2);
    ImageView share = (ImageView) v.findViewById(R.id.container_layout_2);


    // One listener serves all five buttons and tells them apart by view id: select all, clear,
    // more options, delete and share.
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getId() == R.id.fnumber) {
          adapter.selectAll();
          adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.container_layout_1) {
          adapter.clearSelection();
          adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.image_view_1) {
          // Dialog rows map by index: 0 queue, 1 add to playlist, 2 favourites, 3 new playlist.
          new MaterialDialog.Builder(SearchActivity.this).title("Options").negativeText("Cancel")
              .negativeColor(color).items(
                  new String[]{"Add to Queue", "Add to Playlist",
                          "Add to " + "Favourites",
                          "Create Playlist"})
              .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which,
                              CharSequence text) {
                  if (which == 0) {
                    addToQueue(getSelectedItems());
                  } else if (which == 1) {
                    showPlaylistPicker(getSelectedItems());
                  } else if (which == 2) {
                    SongDatabase db = new SongDatabase(getApplicationContext());
                    db.markFavourites(getSelectedIds());
                  } else if (which == 3) {
                    showCreatePlaylistDialog(getSelectedItems());
                  }
                  // The bar closes after any dialog choice, which also clears the selection; the
                  // calls above have already read it.
                  hideOptionsBar();
                }
              }).show();
        } else if (v.getId() == R.id.image_view_2) {
          // The selection is read before hideOptionsBar clears it, so the dialog holds its own
          // copy of the chosen songs.
          confirmDelete(getSelectedItems());
          hideOptionsBar();
        } else if (v.getId() == R.id.container_layout_2) {
          Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
          sendIntent.setType("*/*");
          sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
              getSelectedUris());
          startActivity(sendIntent);
          hideOptionsBar();
        }
      }
    };
    selectAll.setOnClickListener(listener);
    deselectAll.setOnClickListener(listener);
    options.setOnClickListener(listener);
    delete.setOnClickListener(listener);
    share.setOnClickListener(listener);
    // Index 0 puts the bar above the rest of randomLayout, and the LayoutTransition set in
    // onCreate animates its arrival.
    randomLayout.addView(v, 0);
  }

  /**
   * Removes child 0 without checking, so it depends on showOptionsBar having added the bar there.
   */
  void hideOptionsBar() {
    optionsVisible = false;
    randomLayout.removeViewAt(0);
    adapter.clearSelection();
    adapter.notifyDataSetChanged();
  }

  /**
   * Back first closes the options bar if it is open; otherwise it runs the reveal in reverse
   * before finishing.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (optionsVisible) {
        hideOptionsBar();
        return true;
      }
      // The toolbar and its shadow fade and slide up by the toolbar's height over 300 ms while the
      // circle fades back in over the page.
      toolBar.animate().alpha(0).translationY(-toolBar.getHeight())
          .setDuration(300).setInterpolator(new DecelerateInterpolator());

      toolBarShadow.animate().alpha(0).translationY(-toolBar.getHeight())
          .setDuration(300).setInterpolator(new DecelerateInterpolator());

      circleImage.animate().alpha(1).setDuration(300);

      // After those 300 ms the white backdrop is hidden, the circle shrinks to nothing and the
      // page fades over duration minus 100 ms; finish follows 400 ms later.
      toolBar.postDelayed(new Runnable() {
        @Override public void run() {
          whiteBackground.setAlpha(0);
          circleImage.animate().scaleY(0).scaleX(0).setDuration(duration - 100)
              .setInterpolator(new DecelerateInterpolator());
          layout.animate().alpha(0).setDuration(duration - 100)
              .setInterpolator(new DecelerateInterpolator());
          circleImage.postDelayed(new Runnable() {
            @Override public void run() {
              finish();
            }
          }, 400);
        }
      }, 300);
    }
    return false;
  }

  /**
   * The exit animation has already been played by hand, so the window's own transition is turned
   * off with zero animations.
   */
  @Override public void finish() {
    super.finish();
    overridePendingTransition(0, 0);
  }

  /**
   * Any menu item, including the home arrow, closes the options bar if open, or else plays the
   * same exit as back.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (optionsVisible) {
      hideOptionsBar();
      return true;
    }
    toolBar.animate().alpha(0).translationY(-toolBar.getHeight())
        .setDuration(300).setInterpolator(new DecelerateInterpolator());

    toolBarShadow.animate().alpha(0).translationY(-toolBar.getHeight())
        .setDuration(300).setInterpolator(new DecelerateInterpolator());

    circleImage.animate().alpha(1).setDuration(300);

    toolBar.postDelayed(new Runnable() {
      @Override public void run() {
        whiteBackground.setAlpha(0);
        circleImage.animate().scaleY(0).scaleX(0).setDuration(duration - 100)
            .setInterpolator(new DecelerateInterpolator());
        layout.animate().alpha(0).setDuration(duration - 100)
            .setInterpolator(new DecelerateInterpolator());
        // Unlike the back key, which waits a fixed 400 ms, this path waits the full reveal
        // duration before finishing.
        circleImage.postDelayed(new Runnable() {
          @Override public void run() {
            finish();
          }
        }, duration);
      }
    }, 300);
    return super.onOptionsItemSelected(item);
  }

  /**
   * On API 19 and above the status and navigation bars become translucent and get tint views that
   * applyStatusBarColor colors.
   */
  private void setUpSystemBars() {
    if (android.os.Build.VERSION.SDK_INT >= 19) {
      getWindow()
          .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      tintManager = new SystemBarTintManager(this);
      tintManager.setStatusBarTintEnabled(true);
      tintManager.setNavigationBarTintEnabled(true);
    }
  }

  private void applyStatusBarColor(int color) {
    if (android.os.Build.VERSION.SDK_INT >= 19) {
      // Before Lollipop the color is darkened first, so on API 19 and 20 the bars show a darker
      // shade than the toolbar.
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        color = ColorUtils.darken(color);
      }
      tintManager.setStatusBarTintColor(color);
      tintManager.setNavigationBarTintColor(color);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_search);
    layout = (RelativeLayout) findViewById(R.id.layout);
    searchEditText = (EditText) findViewById(R.id.editText);
    randomLayout = (LinearLayout) findViewById(R.id.randomLayout);
    LayoutTransition transition = new LayoutTransition();
    randomLayout.setLayoutTransition(transition);
    // The page starts invisible and fades in with the growing circle.
    layout.setAlpha(0);
    circleImage = (CircularImageView) findViewById(R.id.circle);
    toolBarShadow = findViewById(R.id.homeToolBarShadow);
    // The smaller screen side sets both values: on a 1080 by 1920 screen, duration is 1080 ms and
    // circleScale is 1080 / 18 = 60.
    circleScale = Math.min(MediaUtils.getScreenWidth(this), MediaUtils.getScreenHeight(this));
    duration = circleScale;
    circleScale /= 18;

    Intent intent = getIntent();
    // getExtras must not be null; the caller is expected to supply currentColor and the x and y
    // start point.
    color = intent.getExtras().getInt("currentColor");
    setUpSystemBars();
    applyStatusBarColor(color);
    final int startX = intent.getExtras().getInt("x");
    final int startY = intent.getExtras().getInt("y");

    toolBar = (Toolbar) findViewById(R.id.toolBar);
    toolBar.setTitleTextColor(Color.WHITE);
    toolBar.setBackgroundColor(color);
    setSupportActionBar(toolBar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    whiteBackground = (ImageView) findViewById(R.id.whiteBackground);
    // The toolbar's height is only known once it is laid out, so it is moved above the top just
    // before its first draw, and the listener removes itself so this runs once.
    toolBar.getViewTreeObserver()
        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override public boolean onPreDraw() {
            toolBar.getViewTreeObserver().removeOnPreDrawListener(this);
            toolBar.setTranslationY(-toolBar.getHeight());
            toolBarShadow.setTranslationY(-toolBar.getHeight());
            return true;
          }
        });

    circleImage.setImageBitmap(MediaUtils.createColorBitmap(color));
    // A fresh start plays the reveal; after a restore the else branch jumps straight to the final
    // state.
    if (savedInstanceState == null) {
      circleImage.getViewTreeObserver()
          .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
              circleImage.getViewTreeObserver().removeOnPreDrawListener(this);
              // The circle is placed at the caller's x and y and grows by circleScale while the
              // page fades in, both over about the reveal duration.
              circleImage.setX(startX);
              circleImage.setY(startY);
              circleImage.animate().scaleX(circleScale).scaleY(circleScale)
                  .setDuration(duration + 100)
                  .setInterpolator(new DecelerateInterpolator());
              layout.animate().alpha(1).setDuration(duration + 200)
                  .setInterpolator(new DecelerateInterpolator());
              // After duration plus 200 ms the circle fades out, the white backdrop is shown and
              // the toolbar slides down; 300 ms later the keyboard is requested for the search
              // field.
              toolBar.postDelayed(new Runnable() {
                @Override public void run() {
                  circleImage.animate().alpha(0).setDuration(300);
                  whiteBackground.setAlpha(1);
                  toolBar.animate().translationY(0).setDuration(300)
                      .setInterpolator(new DecelerateInterpolator());
                  toolBarShadow.animate().translationY(0).setDuration(300)
                      .setInterpolator(new DecelerateInterpolator());
                  toolBar.postDelayed(new Runnable() {
                    @Override public void run() {
                      InputMethodManager imm = (InputMethodManager)
                          getApplicationContext()
                              .getSystemService(Context.INPUT_METHOD_SERVICE);
                      imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                  }, 300);
                }
              }, duration + 200);

              return true;
            }
          });
    } else {
      // Same end state as the reveal: full-scale but invisible circle, white backdrop and visible
      // page, with only the toolbar still sliding in.
      circleImage.setScaleY(circleScale);
      circleImage.setScaleX(circleScale);
      circleImage.setAlpha(0);
      whiteBackground.setAlpha(1);
      layout.setAlpha(1);
      toolBar.animate().translationY(0).setDuration(300)
          .setInterpolator(new DecelerateInterpolator());
      toolBarShadow.animate().translationY(0).setDuration(300)
          .setInterpolator(new DecelerateInterpolator());
    }

    // Ids in the order of the caller's current list; a tapped song found here is returned by its
    // position in it.
    final ArrayList<Integer> idArray =
        intent.getIntegerArrayListExtra("idArray");
    // The whole Audio table is loaded once; the adapter filters this list and the click handler
    // looks songs up in it by id.
    final ArrayList<SingleDataHolder> songs =
        new SongDatabase(getApplicationContext())
            .querySongs("select * from " + "Audio;");

    ListView listView = (ListView) findViewById(R.id.searchListView);
    CustomTextView noResultFound =
        (CustomTextView) findViewById(R.id.noResultFound);

    adapter =
        new SongListAdapter2(getApplicationContext(), songs, noResultFound,
            color);
    listView.setAdapter(adapter);

    // Long press does nothing while the options bar is open, yet it returns true either way so the
    // press is always consumed.
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
                                     final int position, long id) {
        if (!optionsVisible) {
          final String[] items =
              {"Add to Queue", "Add to Playlist", "Add to Favourites", "Delete"
                      , "Send", "Multi " + "Select", "Go to Album",
                      "Go to Artist"
              };
          new MaterialDialog.Builder(SearchActivity.this).title("Options")
              .negativeText("Cancel").negativeColor(color).items(items)
              .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view,
                              final int which, CharSequence text) {
                  // Rows follow the items array: 0 queue, 1 playlist, 2 favourites, 3 delete, 4
                  // send, 5 multi-select, 6 album, 7 artist.
                  if (which == 0) {
                    ArrayList<SingleDataHolder> selected = new ArrayList<>();
                    selected.add(adapter.getItems().get(position));
                    addToQueue(selected);
                  } else if (which == 1) {
                    ArrayList<SingleDataHolder> selected = new ArrayList<>();
                    selected.add(adapter.getItems().get(position));
                    showPlaylistPicker(selected);
                  } else if (which == 2) {
                    ArrayList<Integer> selected = new ArrayList<>();
                    selected.add(adapter.getItems().get(position).id);
                    SongDatabase db = new SongDatabase(getApplicationContext());
                    db.markFavourites(selected);
                  } else if (which == 3) {
                    ArrayList<SingleDataHolder> selected = new ArrayList<>();
                    selected.add(adapter.getItems().get(position));
                    confirmDelete(selected);
                  } else if (which == 4) {
                    Uri uri =
                        Uri.fromFile(new File(adapter.getItems().get(position).path));
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("*/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(sendIntent);
                  } else if (which == 5) {
                    showOptionsBar();
                  } else if (which == 6) {
                    // av must be 0 for album and artist jumps; any other value gets a toast
                    // instead.
                    if (adapter.getItems().get(position).av == 0) {
                      // Query for the caller to run, counting that album's av=0 rows grouped by
                      // album_id.
                      String query = "select count" + "(album_id),album_id," +
                          "artist_id," + "artist,album," + "id from Audio " +
                          "where av=0 And album_id='" +
                          adapter.getItems().get(position).albumId +
                          "' " + "group by album_id order by album;";
                      returnWithQuery("go_to_album", query);
                    } else {
                      MediaUtils.showToastOnMainThread(getApplicationContext(),
                          "Can't go to " + "Album of a " + "Video");
                    }
                  } else if (which == 7) {
                    if (adapter.getItems().get(position).av == 0) {
                      // Single quotes in the artist name are doubled so the name stays one SQL
                      // string literal, for example O'Neil becomes O''Neil.
                      String query = "select count(id),artist from " +
                          "Audio " + "where " + "av=0 And artist='" +
                          adapter.getItems()
                              .get(position).artist.replace("'", "''") +
                          "'" + " group by artist order by artist;";
                      returnWithQuery("go_to_artist", query);
                    } else {
                      MediaUtils.showToastOnMainThread(getApplicationContext(),
                          "Can't go to " + "Artist of a " + "Video");
                    }
                  }
                }
              }).show();
        }
        return true;
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
                              long idt) {
        // The tapped position refers to the filtered list, so the song's id is matched against the
        // full songs list to find its index there.
        if (!optionsVisible) {
          int id = adapter.getSong(position).id;
          int size = songs.size();
          for (int i = 0; i < size; i++) {
            if (id == songs.get(i).id) {
              // A song outside the id list can be played from the filtered results or the full list
              if (notContainsId(idArray, songs.get(i).id)) {
                final int index = i;
                new MaterialDialog.Builder(SearchActivity.this)
                    .title("Filtered Results")
                    .content("Should Vc " + "music player play filtered " + "songs.")
                    .negativeText("Play Filtered").positiveText("Play All").positiveColor(color)
                    .negativeColor(color).callback(new MaterialDialog.ButtonCallback() {
                  // Play Filtered returns the filtered list with the song's index in it, or 0 if
                  // the id is not found.
                  @Override public void onNegative(MaterialDialog dialog) {
                    int size = adapter.filteredSongs.size();
                    int filterIndex = 0;
                    for (int j = 0; j < size; j++) {
                      if (id == adapter.filteredSongs.get(j).id) {
                        filterIndex = j;
                        break;
                      }
                    }
                    returnWithDataHolders(adapter.filteredSongs, filterIndex);
                  }

                  // Play All returns the full songs list and the index found in the loop above.
                  @Override public void onPositive(MaterialDialog dialog) {
                    returnWithDataHolders(songs, index);
                  }
                }).show();
              } else {
                // The song is already in the caller's list, so only its position there is
                // returned.
                returnPosition(indexOfId(idArray, songs.get(i).id));
              }
              break;
            }
          }
        } else {
          // In multi-select mode a tap only flips that row's selection.
          adapter.toggleSelection(position);
        }
      }
    });


    // Hex gray for the typed text.
    searchEditText.setTextColor(Color.parseColor("#808080"));
    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
      }

      // Filtering runs after every edit with the field's full current text, not only the changed
      // part.
      @Override
      public void afterTextChanged(Editable s) {
        adapter.filter(searchEditText.getText().toString());
      }
    });
  }

  /**
   * Linear scan; idArray.get(i) is unboxed for the comparison with the int id, and an empty list
   * gives true.
   */
  private boolean notContainsId(ArrayList<Integer> idArray, int id) {
    int size = idArray.size();
    for (int i = 0; i < size; i++) {
      if (idArray.get(i) == id) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns 0 when the id is absent; the click handler only calls it after notContainsId has found
   * the id.
   */
  private int indexOfId(ArrayList<Integer> idArray, int id) {
    int size = idArray.size();
    for (int i = 0; i < size; i++) {
      if (idArray.get(i) == id) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Each return method sets a result whose type extra tells the caller how to read the rest, then
   * finishes; here type "position" carries an index into idArray.
   */
  private void returnPosition(int position) {
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), Scrolltabs.class);
    intent.putExtra("type", "position");
    intent.putExtra("position", position);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * Type "position_with_data" sends a whole song list plus the start index within it.
   */
  private void returnWithDataHolders(ArrayList<SingleDataHolder> songs,
                                     int index) {
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), Scrolltabs.class);
    intent.putExtra("type", "position_with_data");
    intent.putExtra("position", index);
    intent.putExtra("dataHolders", songs);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * The action string, go_to_album or go_to_artist, goes in the type extra together with the SQL
   * query.
   */
  private void returnWithQuery(String action, String query) {
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), Scrolltabs.class);
    intent.putExtra("type", action);
    intent.putExtra("query", query);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
