/*
 * Builds the library browser: a root grid of categories leads to genre, artist, playlist and album
 * screens and finally to a track list, and each screen replaces the single view inside container.
 * Every show method builds its view and then pushes a LayerInfo describing itself onto layers.
 * layers is a back stack that goBack, restoreLastLayer and onCreateView use to rebuild a screen,
 * popping the old entry so the rebuilt screen's fresh entry takes its place. A filter bar or a
 * multi-select options bar sits at index 0 of randomLayout, tracked by filterOpen and
 * libraryOptionsOpen. Selection, delete, share and playlist actions work on the track adapter held
 * in adapter, while queueing and playback go through the host activity, with data read by SQL text
 * passed to SongDatabase.
 */
package com.DradaVio.VcMusicPlayer;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.AutoFitRecyclerView;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import unnamed.ArtistGridAdapter;
import unnamed.PlaybackControl;
import unnamed.MediaUtils;
import unnamed.ArtistListAdapter;
import unnamed.SpacingItemDecoration;
import unnamed.FileListAdapter;
import unnamed.AlbumAdapter;
import unnamed.AlbumTrackAdapter;
import unnamed.SongDatabase;
import unnamed.Searchable;
import unnamed.BaseTrackAdapter;
import unnamed.NowPlayingAdapter2;
import unnamed.TrackListAdapter;
import unnamed.ColorUtils2;

/**
 * A support-library Fragment whose view is made in onCreateView. Most methods call getActivity()
 * and use the result directly, so they expect the fragment to be attached.
 */
public class FragmentFiles extends Fragment {
    /**
     * Header title. Before each setText, its in and out animations are set by setSlideAnimations
     * for forward moves and by goBack for backward ones.
     */
    TextSwitcher topText;
    /**
     * Holds the view of the current screen. Each show method clears it and adds one new list, and
     * getScrollPosition reads its children.
     */
    LinearLayout container;
    /**
     * The back button is faded out and made unclickable on the root menu. The filter button is
     * shown by the open-filter methods and hidden by showRootMenu, and its alpha of 0 or 1 serves
     * as its visible flag.
     */
    ImageView backButton, filterButton;
    /**
     * The hosting activity cast to PlaybackControl in onCreateView. It supplies the theme index,
     * dialog colours, the play queue, track selection and playback.
     */
    PlaybackControl host;
    /**
     * Back stack of displayed screens, with the top entry at the end. Each show method appends its
     * own entry, and the list is saved into the instance state bundle.
     */
    ArrayList<LayerInfo> layers;
    /**
     * Adapter of the latest track list built by showTracks. The selection, delete and multi-select
     * methods act on it, so they work on whichever track list was built last.
     */
    BaseTrackAdapter adapter;
    /**
     * Album rows last loaded by showAlbum or showAllTracks and handed to their adapters.
     */
    private ArrayList<SingleDataHolder> currentTracks;
    /**
     * Bar area whose index 0 holds the filter bar or the library options bar. Closing either one
     * removes whatever view is at index 0.
     */
    LinearLayout randomLayout;
    /**
     * True while the multi-select bar is shown. Track taps then toggle checks instead of playing,
     * and long presses are ignored.
     */
    public boolean libraryOptionsOpen=false;
    /**
     * True while a filter bar is inserted in randomLayout. goBack checks it before anything else.
     */
    boolean filterOpen=false;
    /**
     * Prepares the text filter for a ListView screen. It makes the filter button visible, drops a
     * bar left open by the previous screen, and installs a toggle listener bound to the given
     * adapter. The listener is replaced on each call, so the button acts on the adapter of the
     * screen built last.
     */
    void openFilter(final BaseTrackAdapter filter){
        // Alpha 0 means showRootMenu hid the button, so it is faded in and enabled again.
        if(filterButton.getAlpha()==0){
            filterButton.animate().alpha(1);
            filterButton.setClickable(true);
            filterButton.setEnabled(true);
        }
                  // A bar still open from the previous screen is removed without clearing that
                  // screen's filter, because the new screen brings its own adapter.
                  if(filterOpen){
                      resetFilter();
                  }
                  filterButton.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // The first click inflates the theme's filter bar. A click while
                          // filterOpen is true closes the bar and clears the filter.
                          if(!filterOpen){
                          filterOpen=true;
                          LayoutInflater li=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                          View v2;
                          if(host.getThemeIndex()==0) {
                              v2 = li.inflate(R.layout.filter, null, false);
                          }
                          else{
                              v2 = li.inflate(R.layout.filter_theme1, null, false);
                          }
                          // The bar's remove icon closes the filter, the same as a second click on
                          // the filter button.
                          ImageView removeTextFilter=(ImageView)v2.findViewById(R.id.remove);
                          final EditText editText=(EditText)v2.findViewById(R.id.editText);
                          // On theme 1 the typed text is drawn in black.
                          if(host.getThemeIndex()==1)editText.setTextColor(Color.BLACK);
                          if(host.getThemeIndex()==1)editText.getBackground().setColorFilter(R.color.primaryColor, PorterDuff.Mode.SRC_IN);
                          removeTextFilter.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                  closeFilter(filter);
                              }
                          });
                          // Only afterTextChanged does work. Every edit re-runs the adapter's
                          // filter with the whole current text, so deleting characters widens the
                          // result again.
                          editText.addTextChangedListener(new TextWatcher() {
                              @Override
                              public void onTextChanged(CharSequence s, int start, int before, int count) {

                              }

                              @Override
                              public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                              }

                              @Override
                              public void afterTextChanged(Editable s) {
                                filter.filter(editText.getText().toString());
                              }
                          });
                          // Inserting at index 0 puts the bar first in randomLayout, where the
                          // close methods remove it.
                          randomLayout.addView(v2,0);
                          // Focus plus SHOW_IMPLICIT asks for the soft keyboard, so typing can
                          // start at once.
                          editText.requestFocus();
                          InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                          keyboard.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
                      }else {
                              closeFilter(filter);
                          }
                      }

                  });
    }

    /**
     * Passes an empty string to the adapter's filter so it shows every row again, then removes the
     * bar at index 0. It hides the keyboard using the bar area's window token. A null adapter only
     * skips the reset.
     */
    void closeFilter(BaseTrackAdapter adapter){
        filterOpen=false;
        if(adapter!=null)adapter.filter("");
        randomLayout.removeViewAt(0);
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(randomLayout.getWindowToken(), 0);
    }
    /**
     * Same flow as openFilter, for RecyclerView screens. The adapter is cast to Searchable on
     * entry, so an adapter that does not implement it throws ClassCastException before anything is
     * shown.
     */
    void openRecyclerFilter(final RecyclerView recyclerView,final RecyclerView.Adapter adapter1){
        final Searchable searchable=(Searchable)adapter1;
        if(filterButton.getAlpha()==0){
            filterButton.animate().alpha(1);
            filterButton.setClickable(true);
            filterButton.setEnabled(true);
        }
        if(filterOpen){
            resetFilter();
        }
        // Each call replaces the listener, so the recycler and adapter captured here are those of
        // the newest grid.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!filterOpen){
                    filterOpen=true;
                    LayoutInflater li=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v2;
                    if(host.getThemeIndex()==0) {
                        v2 = li.inflate(R.layout.filter, null, false);
                    }
                    else{
                        v2 = li.inflate(R.layout.filter_theme1, null, false);
                    }
                    ImageView removeTextFilter=(ImageView)v2.findViewById(R.id.remove);
                    final EditText editText=(EditText)v2.findViewById(R.id.editText);
                    if(host.getThemeIndex()==1)editText.setTextColor(Color.BLACK);
                    if(host.getThemeIndex()==1)editText.getBackground().setColorFilter(R.color.primaryColor, PorterDuff.Mode.SRC_IN);
                    removeTextFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeRecyclerFilter(recyclerView,adapter1);
                        }
                    });
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // After filtering, the adapter is told its data changed and the list
                            // jumps to position 0 so the first match is in view. For example,
                            // typing while scrolled to item 40 of a shorter result list would
                            // otherwise leave the view past its end.
                            searchable.filter(editText.getText().toString());
                            adapter1.notifyDataSetChanged();
                            recyclerView.getLayoutManager().scrollToPosition(0);
                        }
                    });
                    randomLayout.addView(v2, 0);
                    editText.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
                }else {
                    closeRecyclerFilter(recyclerView,adapter1);
                }
            }

        });
    }

    /**
     * Clears the filter, then sets the same adapter again so the RecyclerView drops its views and
     * rebinds every row of the full list. It then removes the bar and hides the keyboard.
     */
    void closeRecyclerFilter(RecyclerView recyclerView,RecyclerView.Adapter adapter){
        filterOpen=false;
        if(adapter!=null) {
            ((Searchable) adapter).filter("");
            recyclerView.setAdapter(adapter);
        }
        randomLayout.removeViewAt(0);
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(randomLayout.getWindowToken(), 0);
    }

    /**
     * Closes the bar without touching any adapter. The open-filter methods call it when a new
     * screen replaces the filtered one.
     */
    void resetFilter(){
        filterOpen=false;
        randomLayout.removeViewAt(0);
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(randomLayout.getWindowToken(), 0);
    }
    /**
     * Ids of the checked tracks, in list order. The list is empty when nothing is checked.
     */
    ArrayList<Integer> getSelectedIds(){
        ArrayList<SingleDataHolder> selectedItems=getSelectedItems();
        ArrayList<Integer> ids=new ArrayList<>();
        int num=selectedItems.size();
        for(int i=0;i<num;i++){
            ids.add(selectedItems.get(i).id);
        }
        return ids;
    }
    /**
     * Drops from the adapter's track list every track whose id matches an id in list. Both loops
     * run backwards so that remove(j) only shifts entries already visited, and every duplicate of
     * an id goes. For example, tracks with ids [5,7,5] and list [5] leave [7]. Afterwards the rows
     * are redrawn and all checks cleared.
     */
    void removeItems(ArrayList<SingleDataHolder> list){
       for(int i=list.size()-1;i>=0;i--){
           for(int j=adapter.getTracks().size() - 1 ; j>=0;j--) {
               if (list.get(i).id == adapter.getTracks().get(j).id) {
                   adapter.getTracks().remove(j);
               }
           }
       }
        adapter.notifyDataSetChanged();
        adapter.uncheckAll();
    }
    /**
     * Asks for confirmation and, on Ok, deletes each file from storage. A file that was deleted,
     * or that no longer exists, is dropped from the shown list and from the database. A file whose
     * delete() fails stays in both and gets a toast. For example, three files where one delete
     * fails remove two tracks.
     */
    void confirmDelete(final ArrayList<SingleDataHolder> selectedList){
        new MaterialDialog.Builder(getActivity())
              .title("Warning")
              .content("Are you Sure, this will Delete the Selected Files from the Storage")
              .negativeText("Cancel")
              .positiveText("Ok")
              .positiveColor(host.getCurrentColor())
              .negativeColor(host.getCurrentColor())
              .callback(new MaterialDialog.ButtonCallback() {
                  @Override
                  public void onPositive(MaterialDialog materialDialog) {
                      ArrayList<SingleDataHolder> tracksToRemove=new ArrayList<>();
                      int num=selectedList.size();
                      for(int i=0;i<num;i++){
                          File file = new File(selectedList.get(i).path);
                          if (file.exists()) {
                              if (file.delete()) {
                                  tracksToRemove.add(selectedList.get(i));
                              } else {
                                  MediaUtils.showToastOnMainThread(getActivity(),"Encountered Error While Deleting "+selectedList.get(i).name);
                              }
                          } else {
                              // A missing file counts as gone, so its database row is removed as
                              // well.
                              tracksToRemove.add(selectedList.get(i));
                              MediaUtils.showToastOnMainThread(getActivity(),"File doesn't Exist Removing From DataBase");
                          }
                      }
                      // The shown list is updated before the database rows are deleted, and both
                      // use only the tracks whose files are gone.
                      removeItems(tracksToRemove);
                      new SongDatabase(getActivity()).deleteSongs(tracksToRemove);
                  }
              })
              .show();
    }
    /**
     * Lists the playlist names from the database. The chosen index picks a name from the same
     * array, which is mapped to its table, and the tracks are added to it. Cancel adds nothing.
     */
    void addToPlaylist(final ArrayList<SingleDataHolder> tracksToAdd){
        final SongDatabase songDatabase=new SongDatabase(getActivity());
        final String[] playlists=songDatabase.getPlaylistNames();
        new MaterialDialog.Builder(getActivity())
                .title("Playlist")
                .negativeText("Cancel")
                .negativeColor(host.getCurrentColor())
                .items(playlists)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        String s = songDatabase.getPlaylistTable(playlists[position]);
                        songDatabase.addSongIdsToTable(s, tracksToAdd);
                    }
                })
                .show();
    }
    /**
     * file: URIs built from the checked tracks' paths, in list order, for the share intent.
     */
    ArrayList<Uri> getSelectedUris(){
        ArrayList<Uri> uris=new ArrayList<>();
        ArrayList<SingleDataHolder> selectedList=getSelectedItems();
        int num=selectedList.size();
        for(int i=0;i<num;i++){
            String path=selectedList.get(i).path;
            Uri uri=Uri.fromFile(new File(path));
            uris.add(uri);
        }
        return uris;
    }
    /**
     * Walks the adapter's checked-state array in step with its track list: boolean i belongs to
     * track i. The loop length comes from the boolean array, so the track list must be at least
     * that long.
     */
    ArrayList<SingleDataHolder> getSelectedItems(){
        ArrayList<SingleDataHolder> selectedList=new ArrayList<>();
        boolean[] boolArray=adapter.getCheckedStates();
        ArrayList<SingleDataHolder> items=adapter.getTracks();
        int length=boolArray.length;
        for(int i=0;i<length;i++){
            if(boolArray[i]){
                selectedList.add(items.get(i));
            }
        }
        return selectedList;
    }
    /**
     * Asks for a name in a plain EditText. On Ok the database creates the playlist with the
     * tracks, and the string it returns is shown as a toast. The name is passed as typed, even
     * when empty.
     */
    void createPlaylist(final ArrayList<SingleDataHolder> tracksToAdd){
        final EditText editText=new EditText(getActivity());
        editText.setTextColor(Color.BLACK);
        new MaterialDialog.Builder(getActivity())
                .title("Playlist Name")
                .customView(editText, false)
                .negativeText("Cancel")
                .positiveText("Ok")
                .positiveColor(host.getCurrentColor())
                .negativeColor(host.getCurrentColor())
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                       String name=editText.getText().toString();
                        SongDatabase songDatabase=new SongDatabase(getActivity());
                        MediaUtils.showToastOnMainThread(getActivity(),songDatabase.createPlaylist(name, tracksToAdd));
                    }
                })
                .show();
    }
     /**
      * Opens the multi-select bar at index 0 of randomLayout and sets libraryOptionsOpen, so taps
      * on track rows toggle checks instead of playing. One listener serves the five buttons by
      * view id: check all, uncheck all, an actions dialog, delete and share.
      */
     void showLibraryOptions(){
         libraryOptionsOpen=true;
         LayoutInflater li=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View v;
         if(host.getThemeIndex()==0) {
             v = li.inflate(R.layout.library_options, null, false);
         }
         else{
             v = li.inflate(R.layout.library_options_theme1, null, false);
         }
         // The five option views are looked up by id from the theme's layout and share one
         // listener.
         ImageView selectAll=(ImageView)v.findViewById(R.id.option1);
         ImageView unselectAll=(ImageView)v.findViewById(R.id.option2);
         ImageView create=(ImageView)v.findViewById(R.id.option3);
         ImageView delete=(ImageView)v.findViewById(R.id.option4);
         ImageView share=(ImageView)v.findViewById(R.id.option5);
         View.OnClickListener onClickListener=new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (v.getId() == R.id.option1) {
                     // Checking or unchecking changes the adapter's states, and
                     // notifyDataSetChanged redraws the check marks.
                     adapter.checkAll();
                     adapter.notifyDataSetChanged();
                 } else if (v.getId() == R.id.option2) {
                     adapter.uncheckAll();
                     adapter.notifyDataSetChanged();
                 } else if (v.getId() == R.id.option3) {
                     // Dialog positions: 0 inserts the checked tracks after the current queue
                     // index, 1 appends them to the queue, 2 picks a playlist, 3 marks them as
                     // favourites and 4 creates a playlist. Choosing any item closes the bar and
                     // clears the checks. Cancel leaves the bar open.
                     new MaterialDialog.Builder(getActivity())
                             .title("Options")
                             .negativeText("Cancel")
                             .negativeColor(host.getCurrentColor())
                             .items("Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites", "Create Playlist")
                             .itemsCallback(new MaterialDialog.ListCallback() {
                                 @Override
                                 public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                     if (position == 0) {
                                         ArrayList<SingleDataHolder> selectedList = getSelectedItems();
                                         host.setQueue(MediaUtils.insertListAfter(host.getCurrentIndex(), selectedList, host.getQueue()));
                                     } else if (position == 1) {
                                         host.addToQueue(getSelectedItems());
                                     } else if (position == 2) {
                                         addToPlaylist(getSelectedItems());
                                     } else if (position == 3) {
                                         SongDatabase songDatabase = new SongDatabase(getActivity());
                                         songDatabase.markFavourites(getSelectedIds());
                                     } else if (position == 4) {
                                         createPlaylist(getSelectedItems());
                                     }
                                     hideLibraryOptions();
                                 }
                             })
                             .show();
                 }
                 else if(v.getId()==R.id.option4){
                     // getSelectedItems runs before hideLibraryOptions unchecks everything, so the
                     // confirmation dialog still receives the checked tracks.
                     confirmDelete(getSelectedItems());
                     hideLibraryOptions();
                 }
                 else if(v.getId()==R.id.option5){
                     Intent sendIntent = new Intent();
                     sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                     sendIntent.setType("*/*");
                     sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, getSelectedUris());
                     startActivity(sendIntent);
                     hideLibraryOptions();
                 }
             }
         };
         selectAll.setOnClickListener(onClickListener);
         unselectAll.setOnClickListener(onClickListener);
         create.setOnClickListener(onClickListener);
         delete.setOnClickListener(onClickListener);
         share.setOnClickListener(onClickListener);
          // Index 0 is where hideLibraryOptions removes it.
          randomLayout.addView(v, 0);
     }
     /**
      * Reverses showLibraryOptions: clears the flag, removes the bar at index 0, unchecks every
      * row and redraws the list.
      */
     void hideLibraryOptions(){
        libraryOptionsOpen=false;
        randomLayout.removeViewAt(0);
        adapter.uncheckAll();
        adapter.notifyDataSetChanged();
     }
    /**
     * Handles one back step in priority order. An open filter bar is closed first, then an open
     * options bar, and only then is the previous screen rebuilt. With an empty stack, the host is
     * switched to page 1.
     */
    public void goBack(){
        if(layers.size()>0){
            if(filterOpen){
                filterButton.performClick(); // closes the filter as its button does, showing every row again
            }
            else if(libraryOptionsOpen)hideLibraryOptions();
            else {
                // Backward slide pair, set before topText changes. Forward moves use
                // setSlideAnimations.
                Animation inFromLeft = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_in_right);
                Animation outToRight = AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.slide_out_right);
                topText.setInAnimation(inFromLeft);
                topText.setOutAnimation(outToRight);

                // The top entry is the screen on view. When it is the only entry, it is popped and
                // the root menu shown.
                int index = layers.size() - 1;
                if (index == 0 || index == -1) {
                    if (index != -1) {
                        layers.remove(index);
                    }
                    showRootMenu(true);
                } else {
                    // Pops the current screen, then rebuilds the one below from its saved fields.
                    // For example, with layers [album, last], popping leaves [album]. showAlbum
                    // appends a fresh album entry, and removing the old one at index leaves only
                    // the fresh entry.
                    layers.remove(index);
                    index--;
                    String type = layers.get(index).type;
                    if (type.equals("last")) {
                        String query = layers.get(index).query;
                        int albumId = layers.get(index).albumId;
                        int artistId = layers.get(index).artistId;
                        String title = layers.get(index).title;
                        int scrollPosition = layers.get(index).scrollPosition;
                        String caller = layers.get(index).caller;
                        // The stored scroll position and caller bring back the same header style
                        // and row.
                        showTracks(query, albumId, artistId, title, scrollPosition, caller);
                        layers.remove(index);
                    } else if (type.equals("album")) {
                        String query = layers.get(index).query;
                        int scrollPosition = layers.get(index).scrollPosition;
                        showAlbum(query, scrollPosition);
                        layers.remove(index);
                    } else if (type.equals("albumTrack")) {
                        String query = layers.get(index).query;
                        int scrollPosition = layers.get(index).scrollPosition;
                        String title = layers.get(index).title;
                        int trackCount = layers.get(index).number;
                        String trackQuery = layers.get(index).trackQuery;
                        // Here the old entry is removed before showAllTracks pushes its own, which
                        // gives the same final stack.
                        layers.remove(index);
                        showAllTracks(query, trackQuery, title, trackCount, scrollPosition);
                    } else if (type.equals("artist")) {
                        String query = layers.get(index).query;
                        int scrollPostion = layers.get(index).scrollPosition;
                        showArtist(query, scrollPostion);
                        layers.remove(index);
                    } else if (type.equals("genre")) {
                        String query = layers.get(index).query;
                        int scrollPosition = layers.get(index).scrollPosition;
                        showGenre(query, scrollPosition);
                        layers.remove(index);
                    } else if (type.equals("playlist")) {
                        String query = layers.get(index).query;
                        int scrollPosition = layers.get(index).scrollPosition;
                        showPlaylist(query, scrollPosition);
                        layers.remove(index);
                    }
                }
            }
        }
        else{
            // With no screens on the stack, back leaves this page through the host.
            host.switchPage(1);
        }
    }
    void clearContainer(){
        container.removeAllViews();
    }
    void addContainerView(View v){
        container.addView(v);
    }
    /**
     * Returns the position to store for the list in container: the second child when there are
     * two, otherwise the first. A ListView gives its first visible row and ignores index. A grid
     * gives its first visible item, but when index is non-zero, position + (index - position)
     * reduces to index, so the tapped item is stored: first visible 4 and index 9 give 9. An empty
     * ListView or any other view returns -1.
     */
    int getScrollPosition(int index)  {
        View topChild;
        if(container.getChildCount()==2){
            topChild = container.getChildAt(1);
        }
        else {
            topChild = container.getChildAt(0);
        }
        if(topChild instanceof ListView){
            ListView listView=(ListView)topChild;
            if(listView.getCount()!=0)return listView.getFirstVisiblePosition();
        }
        else if(topChild instanceof RecyclerView){
                RecyclerView.LayoutManager layoutManager=((RecyclerView) topChild).getLayoutManager();
            int position;
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager layoutManager1 = (GridLayoutManager) layoutManager;
                position=-1;
                // With no child views the position stays -1, unless a non-zero index replaces it.
                if (layoutManager1.getChildCount() != 0)position = layoutManager1.findFirstVisibleItemPosition();
                if(index!=0)position=position+(index-position);
                return position;
            }
            else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager layoutManager1 = (StaggeredGridLayoutManager) layoutManager;
                 // If the staggered grid has no child views, the array stays all zero and span 0
                 // gives position 0, or index when that is non-zero.
                 int[] positions=new int[layoutManager1.getSpanCount()];
                if (layoutManager1.getChildCount() != 0)positions = layoutManager1.findFirstVisibleItemPositions(positions);
                position=positions[0];
                if(index!=0) {
                    position = position + (index - position);
                }
                return position;
            }
        }
        return -1;
    }
    /**
     * Forward slide pair for topText, set before a screen deeper in the stack is shown.
     */
    void setSlideAnimations(){
        Animation inFromLeft = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_left);
        Animation outToRight = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slid_out_right);
        topText.setInAnimation(inFromLeft);
        topText.setOutAnimation(outToRight);
    }

    /**
     * Shows the playlist names from query as a filterable ListView and pushes a 'playlist' layer.
     * Tapping a row stores the tap position in this layer and opens the playlist's tracks through
     * showTracks with albumid -2. That value makes showTracks read them with getPlaylistTracks and
     * offer Remove. Each row's artist field holds the playlist name used to find its table.
     */
    void showPlaylist(String query,int topPosition){
        backButton.animate().alpha(1);
        backButton.setClickable(true);
        LayerInfo layerInfo=new LayerInfo("playlist",query,null,-1,-1,null,-1,-1);
        final SongDatabase songDatabase=new SongDatabase(getActivity());
        final ArrayList<SingleDataHolder> names= songDatabase.getPlaylists(query);
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setDivider(null);
        listView.setDividerHeight(5);
        listView.setFastScrollEnabled(true);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setFadingEdgeLength(25);
        listView.setScrollbarFadingEnabled(true);
        final ArtistListAdapter artistListAdapter=new ArtistListAdapter(getActivity(),host,names);
        openFilter(artistListAdapter);
        listView.setAdapter(artistListAdapter);
        // -1 means no saved position. Otherwise the saved row is placed at the top.
        if(topPosition!=-1)listView.setSelectionFromTop(topPosition, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSlideAnimations();
                String trackQuery="select * from "+new SongDatabase(getActivity()).getPlaylistTable(names.get(position).artist)+";";
                String title=names.get(position).artist;
                // The top of layers is this playlist layer, pushed when the screen was built. Its
                // position must be stored before showTracks pushes the next layer.
                int index=layers.size()-1;
                layers.get(index).scrollPosition=getScrollPosition(position);
                showTracks(trackQuery, -2, -1, title, -1, null);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Long-press actions for a whole playlist. Its songs are read from the playlist's
                // table with querySongsFromIds.
                String[] items = {"Play Next", "Add to Queue", "Add to Favourites", "Delete Playlist"};
                new MaterialDialog.Builder(getActivity())
                        .title("Options")
                        .negativeText("Cancel")
                        .negativeColor(host.getCurrentColor())
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (which == 0) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongsFromIds("select * from " + songDatabase.getPlaylistTable(names.get(position).artist) + ";");
                                    host.setQueue(MediaUtils.insertListAfter(host.getCurrentIndex(), list, host.getQueue()));
                                } else if (which == 1) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongsFromIds("select * from " + songDatabase.getPlaylistTable(names.get(position).artist) + ";");
                                    host.addToQueue(list);
                                } else if (which == 2) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    songDatabase.markFavourites(songDatabase.getPlaylistTrackIds("select * from " + songDatabase.getPlaylistTable(names.get(position).artist) + ";"));
                                } else if (which == 3) {
                                    // Deleting rebuilds this screen: its own layer is popped and
                                    // showPlaylist pushes a fresh one with the same query and
                                    // stored scroll position, so the deleted name disappears.
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    songDatabase.deletePlaylist(names.get(position).artist);
                                    LayerInfo layerInfo1 = layers.get(layers.size() - 1);
                                    String query = layerInfo1.query;
                                    int scrollPosition = layerInfo1.scrollPosition;
                                    layers.remove(layers.size() - 1);
                                    showPlaylist(query, scrollPosition);
                                }
                            }
                        })
                        .show();
                return true;
            }
        });
        // Pushed after the listeners are set, just before the list replaces the previous screen.
        layers.add(layerInfo);
        clearContainer();
        addContainerView(listView);
        topText.setText("PlayList");
    }
    /**
     * Genre list built from a grouping query. Tapping a genre opens showAllTracks with two
     * queries: one groups the genre's audio rows by album for the album grid, and one lists all
     * its tracks for the All Tracks tile. Rows are read from visibleItems, the adapter's filtered
     * list, so positions match what is displayed.
     */
    void showGenre(String query,int topPosition){
        backButton.animate().alpha(1);
        backButton.setClickable(true);
        LayerInfo layerInfo=new LayerInfo("genre",query,null,-1,-1,null,-1,-1);
        final SongDatabase songDatabase=new SongDatabase(getActivity());
        final ArrayList<SingleDataHolder> names = songDatabase.getGroups(query);
        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setFastScrollEnabled(true);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setFadingEdgeLength(25);
        listView.setScrollbarFadingEnabled(true);
        final ArtistListAdapter artistListAdapter=new ArtistListAdapter(getActivity(),host,names);
        openFilter(artistListAdapter);
        listView.setAdapter(artistListAdapter);
        if(topPosition!=-1)listView.setSelectionFromTop(topPosition,0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSlideAnimations();
                // The name is escaped before it is placed inside single quotes in the SQL text, as
                // a genre name may contain an apostrophe.
                String genre= MediaUtils.escapeQuotes(artistListAdapter.visibleItems.get(position).artist);
                String query = "select count(album_id),album_id,artist_id,artist,album,id from Audio where av=0 And genre='" + genre + "' " + "group by album_id " + "order by album;";
                // This query starts with the 35-character prefix 'select * from Audio where av=0
                // And ' followed by 'genre', which showAllTracks later slices to pick its caller.
                String trackQuery = "select * from Audio where av=0 And genre='" + genre + "' " + "order by name;";
                int index = layers.size() - 1;
                layers.get(index).scrollPosition =getScrollPosition(position);
                // The row's id is passed on as the count shown for the All Tracks tile.
                showAllTracks(query, trackQuery, artistListAdapter.visibleItems.get(position).artist, artistListAdapter.visibleItems.get(position).id, -1);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new MaterialDialog.Builder(getActivity())
                        .title("Options")
                        .negativeText("Cancel")
                        .negativeColor(host.getCurrentColor())
                        .items("Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The long-press actions cover every row of the genre. For
                                // favourites, the id of each song is collected first.
                                String query = "select * from Audio where genre='" + MediaUtils.escapeQuotes(artistListAdapter.visibleItems.get(position).artist) + "';";
                                if (which == 0) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    host.setQueue(MediaUtils.insertListAfter(host.getCurrentIndex(), list, host.getQueue()));
                                } else if (which == 1) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    host.addToQueue(list);
                                } else if (which == 2) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    addToPlaylist(list);
                                } else if (which == 3) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    ArrayList<Integer> ids = new ArrayList<>();
                                    int num = list.size();
                                    for (int i = 0; i < num; i++) {
                                        ids.add(list.get(i).id);
                                    }
                                    songDatabase.markFavourites(ids);
                                }
                            }
                        })
                        .show();
                return true;
            }
        });
        layers.add(layerInfo);
        clearContainer();
        addContainerView(listView);
        topText.setText("Genres");
    }
    /**
     * Artist grid in two columns, with the same flow as showGenre. A tap opens the artist's albums
     * and tracks through showAllTracks, reading from displayedArtists, the adapter's filtered
     * list.
     */
    public void showArtist(String query,int topPosition){
        backButton.animate().alpha(1);
        backButton.setClickable(true);
        LayerInfo layerInfo=new LayerInfo("artist",query,null,-1,-1,null,-1,-1);
        SongDatabase songDatabase=new SongDatabase(getActivity());
        final ArrayList<SingleDataHolder> artists= songDatabase.getGroups(query);
        final AutoFitRecyclerView recyclerView=new AutoFitRecyclerView(getActivity());
        recyclerView.setClipChildren(false);
        GridLayoutManager layoutManager=new GridLayoutManager(getActivity(),2);
        // When the grid is detached, its child views go back to the recycled view pool.
        layoutManager.setRecycleChildrenOnDetach(true);
        if(host.getThemeIndex()==1){
            recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL, R.layout.list_item_grid_album_theme1, 2);
        }
        else if(host.getThemeIndex()==0)recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL,R.layout.list_item_grid_album,2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(10));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ArtistGridAdapter artistGridAdapter=new ArtistGridAdapter(getActivity(),host,artists);
        recyclerView.setAdapter(artistGridAdapter);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setClipToPadding(false);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setFadingEdgeLength(25);
        recyclerView.setScrollbarFadingEnabled(true);
        openRecyclerFilter(recyclerView, artistGridAdapter);
        // The scroll is requested before the view is added, and the layout manager applies it at
        // the first layout.
        if(topPosition!=-1)layoutManager.scrollToPosition(topPosition);
        artistGridAdapter.setOnItemClickListener(new ArtistGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                setSlideAnimations();
                String artist= MediaUtils.escapeQuotes(artistGridAdapter.displayedArtists.get(position).artist);
                String query = "select count(album_id),album_id,artist_id,artist,album,id from Audio where av=0 And artist='" + artist + "' " + "group by album_id " + "order by album;";
                // Here the word after the 35-character prefix is 'artist', so showAllTracks slices
                // out 'artis' as its caller.
                String trackQuery = "select * from Audio where av=0 And artist='" + artist + "' " + "order by name;";
                int index = layers.size() - 1;
                layers.get(index).scrollPosition = getScrollPosition(position);
                showAllTracks(query, trackQuery, artistGridAdapter.displayedArtists.get(position).artist, artistGridAdapter.displayedArtists.get(position).id, -1);
            }
        });
        artistGridAdapter.setOnItemLongClickListener(new ArtistGridAdapter.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, final int position) {
                new MaterialDialog.Builder(getActivity())
                        .title("Options")
                        .negativeText("Cancel")
                        .negativeColor(host.getCurrentColor())
                        .items("Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                String query = "select * from Audio where artist='" + MediaUtils.escapeQuotes(artistGridAdapter.displayedArtists.get(position).artist) + "';";
                                if (which == 0) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    host.setQueue(MediaUtils.insertListAfter(host.getCurrentIndex(), list, host.getQueue()));
                                } else if (which == 1) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    host.addToQueue(list);
                                } else if (which == 2) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    addToPlaylist(list);
                                } else if (which == 3) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    ArrayList<Integer> ids = new ArrayList<>();
                                    int num = list.size();
                                    for (int i = 0; i < num; i++) {
                                        ids.add(list.get(i).id);
                                    }
                                    songDatabase.markFavourites(ids);
                                }
                            }
                        })
                        .show();
                return true;
            }
        });
        layers.add(layerInfo);
        clearContainer();
        addContainerView(recyclerView);
        topText.setText("Artist");
    }
    /**
     * Album grid for one artist or genre, with a synthetic first tile, 'All Tracks', whose id
     * holds trackCount and whose artist field holds title. Tapping that tile opens every track
     * through the stored trackQuery, and tapping any other tile opens that album's tracks. The
     * 'albumTrack' layer keeps both queries, the title and the count so goBack can rebuild this
     * screen.
     */
    public void showAllTracks(String query,String trackQuery,String title,int trackCount,int topPosition){
       LayerInfo layer=new LayerInfo("albumTrack",query,trackQuery, -1, -1, title, trackCount, topPosition);
       backButton.animate().alpha(1);
       backButton.setClickable(true);
        SingleDataHolder all=new SingleDataHolder();
        all.id=trackCount;
        all.album="All Tracks";
        all.path="";
        all.artist=title;
       currentTracks=new SongDatabase(getActivity()).getAlbums(query);
        // Inserting at 0 shifts every album by one, so with no filter active adapter position 0 is
        // the All Tracks tile and positions 1..n are albums.
        currentTracks.add(0, all);
       final AutoFitRecyclerView recyclerView=new AutoFitRecyclerView(getActivity());
       recyclerView.setClipChildren(false);
       StaggeredGridLayoutManager layoutManager=new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        if(host.getThemeIndex()==1){
            recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL, R.layout.list_item_grid_album_theme1, 2);
        }
        else if(host.getThemeIndex()==0)recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL,R.layout.list_item_grid_album,2);
       recyclerView.setLayoutManager(layoutManager);
       recyclerView.addItemDecoration(new SpacingItemDecoration(10));
       recyclerView.setHasFixedSize(true);
       recyclerView.setItemAnimator(new DefaultItemAnimator());
       final AlbumTrackAdapter albumTrackAdapter=new AlbumTrackAdapter(host,currentTracks,getActivity());
       recyclerView.setAdapter(albumTrackAdapter);
       recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
       recyclerView.setClipToPadding(false);
       recyclerView.setVerticalFadingEdgeEnabled(true);
       recyclerView.setFadingEdgeLength(25);
       recyclerView.setScrollbarFadingEnabled(true);
        openRecyclerFilter(recyclerView, albumTrackAdapter);
        albumTrackAdapter.setOnItemClickListener(new AlbumTrackAdapter.OnItemClickListener() {
           @Override
           public void onItemClick(View v, int position) {
               setSlideAnimations();
               // Position 0 is the synthetic tile.
               if (position == 0) {
                   int index=layers.size()-1;
                   layers.get(index).scrollPosition=getScrollPosition(position);
                   int artistId=albumTrackAdapter.mItems.get(position).artistId;
                   // trackQuery comes from this screen's own layer, so it is the query the screen
                   // was built with.
                   String trackQuery=layers.get(index).trackQuery;
                   if(trackQuery!=null) {
                       // The column name that follows "And " in the track query tells which list opened the tracks
                       String caller = trackQuery.substring(35, 40);
                       // -4 marks an All Tracks view. When no album cover exists, showTracks then
                       // looks for an image saved under the title.
                       showTracks(trackQuery, -4, artistId, albumTrackAdapter.mItems.get(position).artist, -1, caller);
                   }
               }
               else {
                   // An album tile opens only that album's audio rows, sorted by name.
                   String query = "select * from Audio where av=0 And album_id=" + albumTrackAdapter.mItems.get(position).albumId + " order by name;";
                   int albumId = albumTrackAdapter.mItems.get(position).albumId;
                   int artistId = albumTrackAdapter.mItems.get(position).artistId;
                   String album = albumTrackAdapter.mItems.get(position).album;
                   int index = layers.size() - 1;
                   layers.get(index).scrollPosition = getScrollPosition(position);
                   showTracks(query, albumId, artistId, album, -1, null);
               }
           }
       });
       albumTrackAdapter.setOnItemLongClickListener(new AlbumTrackAdapter.OnItemLongClickListener() {
           @Override
           public boolean onItemLongClick(View v, final int position) {
               new MaterialDialog.Builder(getActivity())
                       .title("Options")
                       .negativeText("Cancel")
                       .negativeColor(host.getCurrentColor())
                       .items("Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites")
                       .itemsCallback(new MaterialDialog.ListCallback() {
                           @Override
                           public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                               String trackQuery = "";
                               // For the All Tracks tile the layer's trackQuery is used, so the
                               // actions cover every track of the artist or genre.
                               if (position == 0) {
                                   trackQuery = layers.get(layers.size() - 1).trackQuery;
                               } else {
                                   trackQuery = "select * from Audio where album_id=" + albumTrackAdapter.mItems.get(position).albumId + " order by name;";
                               }
                               if (which == 0) {
                                   SongDatabase songDatabase = new SongDatabase(getActivity());
                                   ArrayList<SingleDataHolder> list = songDatabase.querySongs(trackQuery);
                                   host.setQueue(MediaUtils.insertListAfter(host.getCurrentIndex(), list, host.getQueue()));
                               } else if (which == 1) {
                                   SongDatabase songDatabase = new SongDatabase(getActivity());
                                   ArrayList<SingleDataHolder> list = songDatabase.querySongs(trackQuery);
                                   host.addToQueue(list);
                               } else if (which == 2) {
                                   SongDatabase songDatabase = new SongDatabase(getActivity());
                                   ArrayList<SingleDataHolder> list = songDatabase.querySongs(trackQuery);
                                   addToPlaylist(list);
                               } else if (which == 3) {
                                   SongDatabase songDatabase = new SongDatabase(getActivity());
                                   ArrayList<SingleDataHolder> list = songDatabase.querySongs(trackQuery);
                                   ArrayList<Integer> ids = new ArrayList<>();
                                   int num = list.size();
                                   for (int i = 0; i < num; i++) {
                                       ids.add(list.get(i).id);
                                   }
                                   songDatabase.markFavourites(ids);
                               }
                           }
                       })
                       .show();
               return true;
           }
       });
       layers.add(layer);
       clearContainer();
       addContainerView(recyclerView);
        // The saved scroll is applied once the grid is in the container.
        if(topPosition!=-1)layoutManager.scrollToPosition(topPosition);
        topText.setText("Albums");
    }

    /**
     * Album grid from a grouping query. Tapping an album stores the position in this 'album' layer
     * and opens the album's audio tracks, sorted by name, through showTracks with its album and
     * artist ids.
     */
    public void showAlbum(final String query,int topPosition){
        LayerInfo layerInfo=new LayerInfo("album",query,null,-1,-1,null,-1,-1);
        backButton.animate().alpha(1);
        backButton.setClickable(true);
        final   SongDatabase songDatabase=new SongDatabase(getActivity());
        currentTracks =songDatabase.getAlbums(query);
        final AutoFitRecyclerView recyclerView=new AutoFitRecyclerView(getActivity());
        recyclerView.setClipChildren(false);
        StaggeredGridLayoutManager layoutManager=new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        if(host.getThemeIndex()==1){
            recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL, R.layout.list_item_grid_album_theme1, 2);
        }
        else if(host.getThemeIndex()==0)recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL,R.layout.list_item_grid_album,2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(10));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final AlbumAdapter albumAdapter=new AlbumAdapter(host,currentTracks,getActivity());
        recyclerView.setAdapter(albumAdapter);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setClipToPadding(false);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setFadingEdgeLength(25);
        recyclerView.setScrollbarFadingEnabled(true);
        openRecyclerFilter(recyclerView, albumAdapter);
        albumAdapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                setSlideAnimations();
                String query="select * from Audio where av=0 And album_id="+albumAdapter.mItems.get(position).albumId+" order by name;";
                int albumId=albumAdapter.mItems.get(position).albumId;
                int artistId=albumAdapter.mItems.get(position).artistId;
                String album=albumAdapter.mItems.get(position).album;
                int index=layers.size()-1;
                layers.get(index).scrollPosition=getScrollPosition(position);
                showTracks(query, albumId, artistId, album, -1,null);
            }
        });
        albumAdapter.setOnItemLongClickListener(new AlbumAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, final int position) {
                new MaterialDialog.Builder(getActivity())
                        .title("Options")
                        .negativeText("Cancel")
                        .negativeColor(host.getCurrentColor())
                        .items("Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Long-press actions read every row of the album, sorted by name.
                                String query = "select * from Audio where album_id=" + albumAdapter.mItems.get(position).albumId + " order by name;";
                                if (which == 0) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    host.setQueue(MediaUtils.insertListAfter(host.getCurrentIndex(), list, host.getQueue()));
                                } else if (which == 1) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    host.addToQueue(list);
                                } else if (which == 2) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    addToPlaylist(list);
                                } else if (which == 3) {
                                    SongDatabase songDatabase = new SongDatabase(getActivity());
                                    ArrayList<SingleDataHolder> list = songDatabase.querySongs(query);
                                    ArrayList<Integer> ids = new ArrayList<>();
                                    int num = list.size();
                                    for (int i = 0; i < num; i++) {
                                        ids.add(list.get(i).id);
                                    }
                                    songDatabase.markFavourites(ids);
                                }
                            }
                        })
                        .show();
                return true;
            }
        });
        layers.add(layerInfo);
        clearContainer();
        addContainerView(recyclerView);
       if(topPosition!=-1)layoutManager.scrollToPosition(topPosition);
        topText.setText("Albums");
    }
    /**
     * Picks one of four bundled drawables with equal chance, since nextInt(4) gives 0 to 3.
     */
    private Bitmap getRandomCover(){
        Random random=new Random();
        Resources resources=getResources();
        int index=random.nextInt(4);
        int source;
        int[] sources=new int[]{R.drawable.music1,R.drawable.music2,R.drawable.music3,R.drawable.music4};
        source=sources[index];
        return MediaUtils.decodeBitmapResource(resources,source);
    }
    /**
     * Full-size image cell with weight 1, cropped to fill, used for covers and the single-image
     * collage.
     */
    private ImageView createCoverImage(int width,int height){
        ImageView imageView=new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(width,height);
        layoutParams.weight=1;
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }
    /**
     * A weight sum of 1 with one child of weight 1 lets that child fill the layout.
     */
    private LinearLayout createCoverLayout(int orientation,int width,int height){
        LinearLayout linearLayout=new LinearLayout(getContext());
        linearLayout.setOrientation(orientation);
        linearLayout.setWeightSum(1);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(width,height);
        layoutParams.weight=1;
        linearLayout.setLayoutParams(layoutParams);
        return linearLayout;
    }
    /**
     * Builds the header art from cover files. No files give one random bundled cover, and one file
     * fills the whole area. Two to four files use the four-cell image_array_4 layout: with two the
     * second row is hidden, and with three the fourth cell is hidden. The files come from
     * getCoverFiles, which returns at most four.
     */
    private LinearLayout createCollage(ArrayList<File> coverFiles){
        LinearLayout container=null;
        int num=coverFiles.size();
        if(num<=1) {
            container=createCoverLayout(LinearLayout.VERTICAL,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView imageView=createCoverImage(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            if(num==1) {
                Bitmap bitmap=MediaUtils.decodeBitmapFileObject(coverFiles.get(0));
                imageView.setImageBitmap(bitmap);
            }
            else imageView.setImageBitmap(getRandomCover());
            container.addView(imageView);
        }
       else if(num>=2) {
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.image_array_4, null, false);
            LinearLayout container2 = (LinearLayout)v.findViewById(R.id.container_layout_2);
            ImageView[] imageViews = new ImageView[]{(ImageView)v.findViewById(R.id.image_view_1), (ImageView)v.findViewById(R.id.image_view_2),
                    (ImageView)v.findViewById(R.id.image_view_3), (ImageView)v.findViewById(R.id.image_view_4)};
            int n = 0;
            if (num == 2) {
                container2.setVisibility(View.GONE);
                n = 2;
            } else if (num == 3) {
                imageViews[3].setVisibility(View.GONE);
                n = 3;
            } else if(num==4){
                n = 4;
            }

            // n is the number of visible cells, so file i goes to cell i.
            for (int i = 0; i < n; i++) {
                Bitmap bitmap = MediaUtils.decodeBitmapFileObject(coverFiles.get(i));
                imageViews[i].setImageBitmap(bitmap);
            }
            container=(LinearLayout)v;
        }
        return container;
    }
    /**
     * Collects cover image files for the tracks, keyed by albumId_artistId. Only files that exist
     * and are non-empty are kept, and a file name already in the list is skipped, so tracks from
     * one album add one cover. Collection stops at four files: ten tracks from two albums give two
     * files.
     */
    private ArrayList<File> getCoverFiles(ArrayList<SingleDataHolder> list){
        ArrayList<File> coverFiles=new ArrayList<>();
        int num=list.size();
            // KITKAT and newer build up to a four-cover collage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                for (int i = 0; i < num; i++) {
                    File file=new File(MediaUtils.getBigImagePath(getActivity(),list.get(i).albumId+"_"+list.get(i).artistId));
                    if(file.exists()&&file.length()!=0) {
                        boolean repeat=false;
                        int s=coverFiles.size();
                        for(int j=0;j<s;j++){
                            if(coverFiles.get(j).getName().equals(file.getName()))repeat=true;
                        }
                        if(!repeat) coverFiles.add(file);
                    }
                    if(coverFiles.size()==4)return coverFiles;
                }
                return coverFiles;
            }
            // Older versions only use the first available cover
            for (int i = 0; i < num; i++) {
                File file=new File(MediaUtils.getBigImagePath(getActivity(),list.get(i).albumId+"_"+list.get(i).artistId));
                if(file.exists()&&file.length()!=0) {
                    coverFiles.add(file);
                    break;
                }
            }
        return coverFiles;
    }
    /**
     * Builds the track list screen: a ParallaxListView whose header holds cover art, title, track
     * count and a play-all button, above the adapter's rows. albumid picks the data source and
     * options: -2 a playlist, -3 favourites, -4 an All Tracks view, -1 a root list, other values
     * an album. caller is non-null for All Tracks and switches to a big header with a collage. The
     * 'last' layer is pushed at the end, so checks on layers here see only the screens beneath.
     */
    void showTracks(final String query,final int albumid,final int artistid,final String title,int topPosition,String caller){
        clearContainer();
        backButton.animate().alpha(1);
        backButton.setClickable(true);
        ParallaxListView listView = new ParallaxListView(getActivity(),null);
        // The id lets the delayed header animation check that this list is still the one on
        // screen.
        listView.setId(R.id.names);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setFastScrollEnabled(true);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setFadingEdgeLength(25);
        listView.setScrollbarFadingEnabled(true);
        ArrayList<SingleDataHolder> list;
        SongDatabase songDatabase=new SongDatabase(getActivity());
        // Playlists keep song ids in their own table, so they are read with getPlaylistTracks, and
        // every other list with querySongs.
        if(albumid==-2)list=songDatabase.getPlaylistTracks(query);
        else list=songDatabase.querySongs(query);
        // The layer stores the list size as its number. Its scroll position stays -1 until the
        // user leaves this screen through a tap.
        final LayerInfo layerInfo=new LayerInfo("last",query,null,albumid,artistid,title,list.size(),-1,caller);
        // Adapter choice: an album or All Tracks view opened with a caller uses NowPlayingAdapter2
        // with 'album', and an album without a caller uses TrackListAdapter. Lists with artistid
        // -1, such as root lists and favourites, and playlists (-2) use NowPlayingAdapter2.
        if(artistid!=-1&&albumid!=-2) {
            if(layers.size()>0&&caller != null) adapter = new NowPlayingAdapter2(getActivity(),host,list,"album");
            else  adapter = new TrackListAdapter(getActivity(),host,list);
        }
        else {
            adapter = new NowPlayingAdapter2(getActivity(),host,list);
        }
        // openFilter points the filter button at this adapter.
        openFilter(adapter);
        if(topPosition!=-1){
            listView.setSelection(topPosition);
        }
        String path=null;
      // Starts as the app accent and is replaced by the cover's vibrant colour when a cover bitmap
      // decodes.
      int accentColor= MediaUtils.accentColor;
        if(albumid!=-1||albumid!=-4){
            path = MediaUtils.getBigImagePath(getActivity(),albumid + "_" + artistid);
            File file=new File(path);
            if(!file.exists())path=null;
        }
        Bitmap bitmap=null;
        Palette.Swatch textSwatch=null;
        // Palette takes the cover's vibrant swatch, whose colours later tint the header.
        // getVibrantColor returns the given default when the cover has no vibrant colour.
        if (path!=null) {
            bitmap = MediaUtils.decodeBitmapFile(path);
            if (bitmap != null) {
                Palette palette = Palette.generate(bitmap);
                textSwatch = palette.getVibrantSwatch();
                accentColor=palette.getVibrantColor(accentColor);
            }
        }
        else{
            String path1;
            // For All Tracks (-4) the image is looked up by the artist or genre title.
            if(albumid==-4)path1=MediaUtils.getArtistImagePath(getActivity(),title);
            else {
                path1=MediaUtils.getBigImagePath(getActivity(), albumid + "_" + artistid);
            }
            final File file=new File(path1);
            if(file.exists()&&file.length()!=0) {
                bitmap=MediaUtils.decodeBitmapFile(path1);
                if(bitmap!=null){
                    Palette palette = Palette.generate(bitmap);
                    textSwatch = palette.getVibrantSwatch();
                    accentColor=palette.getVibrantColor(MediaUtils.accentColor);
                }
            }
        }
        LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        // A caller on a sub-screen means an All Tracks view, which gets the big header layout.
        if(layers.size()>0&&caller != null) 
        v=li.inflate(R.layout.big_image, null, false);
        else{
            v=li.inflate(R.layout.small_image, null, false);
        }
        CircularImageView imageView=(CircularImageView)v.findViewById(R.id.imageView);
        RelativeLayout customImageContainer=(RelativeLayout)v.findViewById(R.id.imageContainer);
        final FloatingActionButton floatingActionButton=(FloatingActionButton)v.findViewById(R.id.fab);
        final ImageView iconImage=(ImageView)v.findViewById(R.id.iconImage);
        RelativeLayout overlay=(RelativeLayout)v.findViewById(R.id.overlay);
        CustomTextView titleView=(CustomTextView)v.findViewById(R.id.artist);
        CustomTextView trackCountView=(CustomTextView)v.findViewById(R.id.tracks);
        // All Tracks shows a collage of the tracks' album covers. Other views show the decoded
        // cover, or a random bundled picture when none was found.
        if(layers.size()>0&&caller != null) {
            ArrayList<File> coverFiles=getCoverFiles(list);
            LinearLayout collage=createCollage(coverFiles);
            customImageContainer.addView(collage);
        }
        else{
            ImageView coverImage=createCoverImage(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            if (bitmap!= null) {
                    coverImage.setImageBitmap(bitmap);
            }
            else {
                Bitmap bitmap1 = getRandomCover();
                coverImage.setImageBitmap(bitmap1);
            }
            customImageContainer.addView(coverImage);
        }
        // Small round icon on a sub-screen. Caller 'genre' shows the genre icon, and other callers
        // show the cover or an artist icon. With no caller, it shows an album icon when the screen
        // beneath is an album grid and a generic icon otherwise. For root → Album → one album,
        // layers holds [album] and caller is null, so the album icon shows.
        if(layers.size()>0) {
            if (caller != null) {
                if (caller.equals("genre")) imageView.setImageBitmap(MediaUtils.decodeBitmapResource(getResources(), R.raw.genre2));
                else {
                    if(bitmap!=null){
                        imageView.setImageBitmap(bitmap);
                    }
                    else{
                        imageView.setImageBitmap(MediaUtils.decodeBitmapResource(getResources(), R.raw.artistart2));
                    }

                }
            } else {
                if(layers.get(layers.size()-1).type.equals("album")||layers.get(layers.size() - 1).type.equals("albumTrack")){
                    imageView.setImageBitmap(MediaUtils.decodeBitmapResource(getResources(), R.raw.albumart2));
                }
                else {
                    imageView.setImageBitmap(MediaUtils.decodeBitmapResource(getResources(), R.raw.micon));
                }
            }
        }
        else{
            // Lists opened straight from the root menu hide the icon and centre the texts.
            titleView.setGravity(Gravity.CENTER);
            trackCountView.setGravity(Gravity.CENTER);
            imageView.setVisibility(View.GONE);
        }
        titleView.setText(title);
        // The count is the number of rows loaded for this screen, before any filtering.
        trackCountView.setText(list.size()+" Tracks");
        // The overlay defaults to black at alpha 198 of 255. With a swatch it takes the swatch
        // colour at 219, and the texts take the swatch's title and body colours.
        int color=Color.BLACK;
        int alpha=198;
        if(textSwatch!=null){
            titleView.setTextColor(textSwatch.getTitleTextColor());
            trackCountView.setTextColor(textSwatch.getBodyTextColor());
            color=textSwatch.getRgb();
            alpha=219;
        }
        overlay.setBackgroundColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        // The play-all button uses the accent colour, a darker shade when pressed, and starts at
        // scale 0 so the delayed animation can grow it.
        floatingActionButton.setColorNormal(accentColor);
        floatingActionButton.setColorPressed(ColorUtils2.darken(accentColor));
        floatingActionButton.setScaleX(0f);
        floatingActionButton.setScaleY(0f);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
                // While multi-select is on, a long press only consumes the event.
                if(!libraryOptionsOpen) {
                    String[] array;
                    // Go to Album and Go to Artist are offered for playlists, favourites and lists
                    // with an empty title. Remove is offered only for playlists (-2) and
                    // favourites (-3).
                    if (title.isEmpty() || albumid == -2 || albumid == -3) {
                        if (albumid == -2 || albumid == -3) {
                            array = new String[]{"Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites", "Delete", "Send", "Multi Select", "Go to Album", "Go to Artist", "Remove"};
                        } else {
                            array = new String[]{"Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites", "Delete", "Send", "Multi Select", "Go to Album", "Go to Artist"};
                        }
                    } else {
                        array = new String[]{"Play Next", "Add to Queue", "Add to Playlist", "Add to Favourites", "Delete", "Send", "Multi Select"};
                    }
                    new MaterialDialog.Builder(getActivity())
                            .title("Options")
                            .negativeText("Cancel")
                            .negativeColor(host.getCurrentColor())
                            .items(array)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    if (which == 0) {
                                        // The header takes list position 0, so the track index is
                                        // position - 1. A long press on the first track, at
                                        // position 1, reads track 0.
                                        SingleDataHolder selectedItem= adapter.getTracks().get(position-1);
                                        // Play Next places this one track right after the current
                                        // queue index.
                                        host.setQueue(MediaUtils.insertHolderAfter(host.getCurrentIndex(), selectedItem, host.getQueue()));
                                    } else if (which == 1) {
                                        ArrayList<SingleDataHolder> selectedList=new ArrayList<>();
                                        selectedList.add(adapter.getTracks().get(position-1));
                                        host.addToQueue(selectedList);
                                    } else if (which == 2) {
                                        ArrayList<SingleDataHolder> selectedList=new ArrayList<>();
                                        selectedList.add(adapter.getTracks().get(position - 1));
                                        addToPlaylist(selectedList);
                                    }else if (which == 3) {
                                        ArrayList<Integer> ids=new ArrayList<>();
                                        ids.add(adapter.getTracks().get(position-1).id);
                                        new SongDatabase(getActivity()).markFavourites(ids);
                                    }else if (which == 4) {
                                        ArrayList<SingleDataHolder> selectedList=new ArrayList<>();
                                        selectedList.add(adapter.getTracks().get(position - 1));
                                        confirmDelete(selectedList);
                                    }else if (which == 5) {
                                        // Send shares this single file with ACTION_SEND, the
                                        // single-item form of the multi-select share.
                                        Uri uri= Uri.fromFile(new File(adapter.getTracks().get(position-1).path));
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setType("*/*");
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                        startActivity(sendIntent);
                                    }else if (which == 6) {
                                        // Multi Select opens the options bar, after which taps
                                        // check rows.
                                        showLibraryOptions();
                                    }else if (which == 7) {
                                        if(adapter.getTracks().get(position-1).av==0) {
                                            // Only audio rows (av 0) lead to an album or artist
                                            // screen. Videos get a toast instead.
                                            final String query = "select count(album_id),album_id,artist_id,artist,album,id from Audio where av=0 And album_id='" + adapter.getTracks().get(position - 1).albumId + "' " + "group by album_id " + "order by album;";
                                            showAlbum(query,-1);
                                        }
                                        else MediaUtils.showToastOnMainThread(getActivity(),"Can't go to Album of a Video");
                                    }else if (which == 8) {
                                        if(adapter.getTracks().get(position-1).av==0) {
                                            final String query = "select count(id),artist from Audio where av=0 And artist='" + MediaUtils.escapeQuotes(adapter.getTracks().get(position - 1).artist) + "' " + "group by artist " + "order by artist;";
                                            showArtist(query,-1);
                                        }
                                        else MediaUtils.showToastOnMainThread(getActivity(),"Can't go to Artist of a Video");
                                    }else if (which == 9) {
                                        // Remove deletes the track from the playlist named by
                                        // title, or clears its favourite flag. It then rebuilds
                                        // this screen from its own popped layer with the stored
                                        // scroll position, so the row disappears.
                                        if(albumid==-2) {
                                            SongDatabase songDatabase = new SongDatabase(getActivity());
                                            ArrayList<Integer> idsToBeRemoved = new ArrayList<>();
                                            idsToBeRemoved.add(adapter.getTracks().get(position-1).id);
                                            songDatabase.removeFromPlaylist(idsToBeRemoved, title);
                                        }
                                        else if(albumid==-3){
                                            SongDatabase songDatabase = new SongDatabase(getActivity());
                                            songDatabase.removeFavourite(adapter.getTracks().get(position-1).id);
                                        }
                                        LayerInfo layerInfo1=layers.get(layers.size()-1);
                                        int albumid1=layerInfo1.albumId;
                                        int artistid1=layerInfo1.artistId;
                                        String query1=layerInfo1.query;
                                        String title1=layerInfo1.title;
                                        int selectedposition=layerInfo1.scrollPosition;
                                        String caller1=layerInfo1.caller;
                                        layers.remove(layers.size()-1);
                                        showTracks(query1, albumid1, artistid1, title1, selectedposition, caller1);
                                    }
                                }
                            })
                            .show();
                }
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             // A normal tap makes the queue a copy of the adapter's current tracks and starts
             // playback at the tapped track, using position - 1 because of the header. With the
             // options bar open, the tap toggles that row's check.
             if(!libraryOptionsOpen) {
                 host.selectTrack(position - 1);
                 ArrayList<SingleDataHolder> selectedList=new ArrayList<>();
                 selectedList.addAll(adapter.getTracks());
                 host.setQueue(selectedList);
                 host.playAt(position - 1);
             }else{
                 adapter.toggleChecked(position-1);
             }
            }
        });
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play-all uses the full list loaded for this screen, starting at index 0. An
                // empty list only shows a toast.
                if(list.size()!=0){
                    host.selectTrack(0);
                    host.setQueue(list);
                    host.playAt(0);
                }
                else MediaUtils.showToastOnMainThread(getActivity(),"List is empty");

            }
        });
        // After 300 ms, if the container's first child is still this list (id names), another 300
        // ms later the header art fades in and the button grows, and the icon grows 200 ms after
        // that. If the user has moved to another screen meanwhile, nothing is animated.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(container.getChildCount()>0) {
                    if (container.getChildAt(0).getId() == R.id.names) {
                        floatingActionButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customImageContainer.animate().alpha(1).setDuration(400).setInterpolator(new DecelerateInterpolator());
                                floatingActionButton.animate().scaleX(1).scaleY(1).setDuration(400).setInterpolator(new DecelerateInterpolator());
                                iconImage.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        iconImage.animate().scaleX(1).scaleY(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
                                    }
                                },200);
                            }
                        },300);

                    }
                }
            }
        },300);
        // The icon starts at scale 0 for that delayed animation.
        iconImage.setScaleX(0);
        iconImage.setScaleY(0);
        // The header is added before setAdapter and is not selectable, which is why row positions
        // are off by one. Theme 1 adds it as a parallax header.
        if(host.getThemeIndex()==0)listView.addHeaderView(v, null, false);
        else if(host.getThemeIndex()==1)listView.addParallaxedHeaderView(v,null,false);
        listView.setAdapter(adapter);
        container.addView(listView);
        // Pushed last, so every layers check above saw only the screens beneath.
        layers.add(layerInfo);
        topText.setText("Tracks");
    }
    /**
     * Root grid of eleven categories in three columns. Each label is followed by a newline and a
     * count from the database. The back and filter buttons are hidden here, since no layer is left
     * to return to.
     */
    void showRootMenu(boolean needsUpdate){
        backButton.animate().alpha(0);
        backButton.setClickable(false);
        if(filterButton.getAlpha()==1){
            filterButton.animate().alpha(0);
            filterButton.setClickable(false);
            filterButton.setEnabled(false);
        }
        AutoFitRecyclerView recyclerView=new AutoFitRecyclerView(getActivity());
        if(host.getThemeIndex()==1){
            recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL, R.layout.list_item_files_theme1, 3);
        }
        else if(host.getThemeIndex()==0)recyclerView.setGridLayoutManager(GridLayoutManager.VERTICAL,R.layout.list_item_files,3);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3));
        recyclerView.addItemDecoration(new SpacingItemDecoration(5));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setClipToPadding(false);
        recyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView.setFadingEdgeLength(25);
        recyclerView.setScrollbarFadingEnabled(true);
        ArrayList<String> folders=new ArrayList<>();
        ArrayList<Integer> imageid=new ArrayList<>();
        SongDatabase songDatabase=new SongDatabase(getActivity());
        // Each count is one database query, run every time the root menu is built.
        int total= songDatabase.countTracks();
        int video=songDatabase.countVideos();
        int album=songDatabase.countAlbums();
        int artist=songDatabase.countArtists();
        int genre=songDatabase.countGenres();
        int favourites=songDatabase.countFavourites();
        int history=songDatabase.countRecent();
        int playlist=songDatabase.countPlaylists();
        int mostPlayed=songDatabase.countMostPlayed();
        int neverPlayed=songDatabase.countNeverPlayed();
        int newlyAdded=songDatabase.countNewlyAdded();
        folders.add("Tracks\n"+total);
        folders.add("Videos\n"+video);
        folders.add("Album\n"+album);
        folders.add("Artist\n"+artist);
        folders.add("Genre\n"+genre);
        folders.add("Favourites\n"+favourites);
        folders.add("Recent\n"+history);
        folders.add("Playlist\n"+playlist);
        folders.add("Newly Added\n"+newlyAdded);
        folders.add("Most Played\n"+mostPlayed);
        folders.add("Never Played\n"+neverPlayed);
        // Both theme branches add eleven images in the label order, and the adapter pairs them by
        // index.
        if(host.getThemeIndex()==0) {
            imageid.add(R.raw.sasuke);
            imageid.add(R.raw.video);
            imageid.add(R.raw.albumart);
            imageid.add(R.raw.artistart);
            imageid.add(R.raw.genre);
            imageid.add(R.raw.favourites);
            imageid.add(R.raw.history);
            imageid.add(R.raw.playlist);
            imageid.add(R.raw.playlist);
            imageid.add(R.raw.playlist);
            imageid.add(R.raw.playlist);
        }
        else{
            imageid.add(R.raw.sasuke2);
            imageid.add(R.raw.video2);
            imageid.add(R.raw.albumart2);
            imageid.add(R.raw.artistart2);
            imageid.add(R.raw.genre2);
            imageid.add(R.raw.favourites2);
            imageid.add(R.raw.history2);
            imageid.add(R.raw.playlist2);
            imageid.add(R.raw.playlist2);
            imageid.add(R.raw.playlist2);
            imageid.add(R.raw.playlist2);
        }
       final FileListAdapter fileListAdapter=new FileListAdapter(folders,imageid,host.getThemeIndex());
       if(needsUpdate)recyclerView.setAdapter(fileListAdapter);
       else recyclerView.setAdapter(fileListAdapter);
       // Positions follow the order of the labels. Each opens a screen that pushes the first
       // layer.
       fileListAdapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
           @Override
           public void onItemClick(View view, int position) {
               setSlideAnimations();
               if (position == 0) {
                   // albumid -1 and artistid -1 make showTracks use NowPlayingAdapter2 and, with
                   // the stack empty, the small header without an icon.
                   showTracks("select * from Audio where av=0 Order By name;",-1,-1,"All Songs",-1,null);
               } else if (position == 1) {
                   showTracks("select * from Audio where av=1 order by name;",-1,-1,"All Videos",-1,null);
               } else if (position == 2) {
                   String query = "select count(album_id),album_id,artist_id,artist,album,id from Audio where av=0 " + "group by album_id " + "order by album;";
                   showAlbum(query,-1);
               } else if (position == 3) {
                   String query = "select count(id),artist from Audio where av=0 " + "group by artist " + "order by artist;";
                   showArtist(query,-1);
               } else if (position == 4) {
                   String query = "select count(id),genre from Audio where av=0 " + "group by genre " + "order by genre;";
                   showGenre(query,-1);
               } else if (position == 5) {
                   String query = "select * from Audio Where favourite=1 order by name;";
                   // -3 marks favourites, so the Remove option clears the favourite flag.
                   showTracks(query,-3,-1,"Favourites",-1,null);
               } else if (position == 6){
                   // History covers the last 24 hours: 1000*60*60*24 = 86,400,000 ms is subtracted
                   // from the current time, and rows played after that are listed newest first.
                   String query="select * from Audio where last_played>"+(System.currentTimeMillis()-(1000*60*60*24))+" order by last_played desc;";
                    showTracks(query,-1,-1,"History",-1,null);
               } else if (position == 7) {
                   String query = "select * from Playlist;";
                   showPlaylist(query,-1);
               } else if(position==8) {
                  // Newly Added lists every row, audio and video, by creation time, newest first.
                  String query="select * from Audio order by created_at desc;";
                   showTracks(query,-1,-1,"Newly Added",-1,null);
               } else if(position==9) {
                   // Most Played lists tracks whose play count is above the average over all rows,
                   // highest first.
                   String query="select * from Audio where (select avg(total_played)from Audio)<total_played order by total_played desc;";
                   showTracks(query,-1,-1,"Most Played",-1,null);
               }
               else if(position==10) {
                   // Never Played lists rows with a play count of zero, sorted by name.
                   String query="select * from Audio where total_played=0 order by name;";
                   showTracks(query,-1,-1,"Never Played",-1,null);
               }
           }
       });
       // The container is cleared only if it holds a view.
       if(container.getChildCount()!=0)clearContainer();
       addContainerView(recyclerView);
        topText.setText("My Music");
    }
    /**
     * Stores the scroll position of the screen on view in the top layer, then saves the stack.
     * getScrollPosition(0) gives the first visible item. With no layers nothing is stored, which
     * onCreateView treats as starting at the root. putParcelableArrayList requires LayerInfo to be
     * Parcelable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int index=layers.size()-1;
        if(index!=-1){
            layers.get(index).scrollPosition=getScrollPosition(0);
            outState.putParcelableArrayList("layers",layers);
        }
        super.onSaveInstanceState(outState);
    }
    /**
     * Pops the top layer and calls the matching show method, which pushes a fresh copy with the
     * stored scroll position. An empty stack shows the root menu.
     */
    public void restoreLastLayer(){
        int index = layers.size();
        if (index != 0) {
            index -= 1;
            String query = layers.get(index).query;
            int albumId = layers.get(index).albumId;
            String title = layers.get(index).title;
            int trackCount = layers.get(index).number;
            int scrollPostion = layers.get(index).scrollPosition;
            int artistId = layers.get(index).artistId;
            String type = layers.get(index).type;
            String caller = layers.get(index).caller;
            String trackQuery = layers.get(index).trackQuery;
            layers.remove(index);
            // The type string chooses the show method, and an unknown type leaves the layer popped
            // with nothing rebuilt.
            if (type.equals("last")) {
                showTracks(query, albumId, artistId, title, scrollPostion, caller);
            } else if (type.equals("album")) {
                showAlbum(query, scrollPostion);
            } else if (type.equals("albumTrack")) {
                showAllTracks(query, trackQuery, title, trackCount, scrollPostion);
            } else if (type.equals("artist")) {
                showArtist(query, scrollPostion);
            } else if (type.equals("genre")) {
                showGenre(query, scrollPostion);
            } else if (type.equals("playlist")) {
                showPlaylist(query, scrollPostion);
            }
        } else {
            showRootMenu(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binds views from the theme's layout and wires the header buttons. It then starts at the root
     * menu or rebuilds the saved top screen from the bundle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // The activity must implement PlaybackControl, or this cast throws.
       host=(PlaybackControl)getActivity();
        View v;
        if (host.getThemeIndex() == 0) {
            v = inflater.inflate(R.layout.fragmentfiles, container, false);
        }
        else{
            v = inflater.inflate(R.layout.fragmentfilestheme1, container, false);
        }
          topText=(TextSwitcher)v.findViewById(R.id.topText);
          this.container =(LinearLayout)v.findViewById(R.id.uniqueLayout);
          backButton =(ImageView)v.findViewById(R.id.backButton);
          randomLayout=(LinearLayout)v.findViewById(R.id.randomLayout);
          filterButton=(ImageView)v.findViewById(R.id.filter);
          ImageView scanButton=(ImageView)v.findViewById(R.id.scan);
        // Factory for the two views the TextSwitcher flips between. Each uses the bold asset font
        // on one line, centred, at size 18, and in black on theme 1.
        topText.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                CustomTextView textView=new CustomTextView(getActivity());
                textView.setFontFromAsset(getActivity().getApplicationContext(),getResources().getString(R.string.sansation_bold));
                textView.setSingleLine(true);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(18);
                if(host.getThemeIndex()==1)textView.setTextColor(Color.BLACK);
                return textView;
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan button only sends a broadcast with action 'AudioService' and the extra
                // action 'cleanUpDatabase'. No work is done in this class.
                Intent intent = new Intent();
                intent.setAction("AudioService");
                intent.putExtra("action", "cleanUpDatabase");
                intent.putExtra("someValue", "a");
                getActivity().sendBroadcast(intent);
            }
        });
        // A long press shows help: a dialog for the scan button and a toast for the filter button.
        View.OnLongClickListener onLongClickListener=new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(v.getId()==R.id.scan) {
                    new MaterialDialog.Builder(getActivity())
                            .title("Scan")
                            .content("VcMusicPlayer automatically detects any new media added in the storage and If it isn't present in the Library press this button to scan the storage. ")
                            .negativeText("Ok")
                            .negativeColor(host.getCurrentColor())
                            .show();
                }
                else if(v.getId()==R.id.filter){
                    MediaUtils.showToastOnMainThread(getActivity(),"Filter");
                }
                return true;
            }
        };
        scanButton.setOnLongClickListener(onLongClickListener);
        filterButton.setOnLongClickListener(onLongClickListener);
        // One LayoutTransition animates views added to or removed from both the container and the
        // bar area.
        LayoutTransition layoutTransition=new LayoutTransition();
        this.container.setLayoutTransition(layoutTransition);
        randomLayout.setLayoutTransition(layoutTransition);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // No saved state: the stack starts empty and the root menu is shown.
        if(savedInstanceState==null){
             layers=new ArrayList<>();
             showRootMenu(true);
         }
        else{
           // The stack is stored only when non-empty, so when present num is at least 1. The top
           // entry is popped and shown again by its show method, which pushes it back. The entries
           // beneath stay for goBack.
           layers=savedInstanceState.getParcelableArrayList("layers");
            if(layers!=null){   
                int num=layers.size();
                String type=layers.get(num-1).type;
                if(type.equals("last")){
                    String query=layers.get(num-1).query;
                    int albumId=layers.get(num-1).albumId;
                    String title=layers.get(num-1).title;
                    int scrollPostion=layers.get(num-1).scrollPosition;
                    int artistId=layers.get(num-1).artistId;
                    String caller=layers.get(num-1).caller;
                    layers.remove(num-1);
                    showTracks(query,albumId,artistId,title,scrollPostion,caller);
                }
                else if(type.equals("album")){
                    String query=layers.get(num-1).query;
                    int scrollPostion=layers.get(num - 1).scrollPosition;
                    layers.remove(num - 1);
                    showAlbum(query,scrollPostion);
                }
                else if(type.equals("albumTrack")){
                    String query=layers.get(num - 1).query;
                    int scrollPostion=layers.get(num - 1).scrollPosition;
                    String title=layers.get(num - 1).title;
                    int trackCount=layers.get(num - 1).number;
                    String trackQuery=layers.get(num - 1).trackQuery;
                    layers.remove(num - 1);
                    showAllTracks(query,trackQuery,title,trackCount,scrollPostion);
                }
                else if(type.equals("artist")){
                    String query=layers.get(num-1).query;
                    int scrollPosition=layers.get(num - 1).scrollPosition;
                    layers.remove(num - 1);
                    showArtist(query,scrollPosition);
                }
                else if(type.equals("genre")){
                    String query=layers.get(num-1).query;
                    int scrollPosition=layers.get(num - 1).scrollPosition;
                    layers.remove(num - 1);
                    showGenre(query,scrollPosition);
                }
                else if(type.equals("playlist")){
                    String query=layers.get(num-1).query;
                    int scrollPostion=layers.get(num - 1).scrollPosition;
                    layers.remove(num - 1);
                    showPlaylist(query,scrollPostion);
                }
            }
            else{
                // Nothing was saved, so the stack starts empty at the root menu.
                layers=new ArrayList<>();
                showRootMenu(false);
            }
        }
      
        return v;
    }
}
