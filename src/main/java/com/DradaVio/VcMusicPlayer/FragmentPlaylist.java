/*
 * Shows the playback queue in a drag-and-drop RecyclerView and sends taps, long presses and menu
 * actions to the hosting PlaybackControl. onCreateView builds the list and its click handlers,
 * creates four mini buttons through setupFabMenu, adds them to the menu, and then scrolls to the
 * current track through refreshAndScroll. Selection lives in adapter.selected, one flag per queue
 * position, and getSelectedTracks, getSelectedIds and getSelectedUris map it back through
 * host.getTrack. Multi-select mode adds an options bar at child 0 of ll and later removes it, and
 * handleBackPress tells the two states apart by that child. A search screen started with request
 * code 3214 reports its result to onActivityResult.
 */
package com.DradaVio.VcMusicPlayer;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.DradaVio.VcMusicPlayer.Activities.SearchActivity;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import unnamed.ColorUtils2;
import unnamed.MediaUtils;
import unnamed.NowPlayingAdapter;
import unnamed.PlaybackControl;
import unnamed.SongDatabase;

/**
 * Shows the now-playing queue. The hosting activity must implement PlaybackControl, because
 * onCreateView casts it directly. The value from host.getCurrentColor() is used throughout as the
 * accent color.
 */
public class FragmentPlaylist extends android.support.v4.app.Fragment {
	/**
	 * The unwrapped adapter; selection, refresh and listener calls go to it, while the
	 * RecyclerView holds wrappedAdapter.
	 */
	NowPlayingAdapter adapter;
	PlaybackControl host;
	RecyclerView recyclerView;
	/**
	 * Four mini buttons built by setupFabMenu; each listener picks its action from the button's
	 * index, and updateColors loops over indexes 0 to 3.
	 */
	FloatingActionButton fabButtons[];
	FloatingActionMenu fabMenu;
	/**
	 * Container whose child 0 is the multi-select options bar while that mode is on;
	 * handleBackPress reads this child.
	 */
	LinearLayout ll;
	/**
	 * Cleared when a tap starts a different track, so the next refreshAndScroll skips one jump to
	 * the current index and then sets it back to true.
	 */
	boolean scrollOnResume = true;
	/**
	 * Decides whether an item tap toggles selection or controls playback; while true the item
	 * long-press dialog is not shown.
	 */
	public boolean multiSelectMode = false;
	RecyclerViewDragDropManager dragDropManager;
	/**
	 * Built by dragDropManager around adapter; disableMultiSelect sets it on the RecyclerView
	 * again.
	 */
	RecyclerView.Adapter wrappedAdapter;
	
	/**
	 * Applies host.getCurrentColor() again to the adapter, the menu button and the four buttons,
	 * with pressed states darkened by ColorUtils2.darken; setupFabMenu must have filled fabButtons
	 * first.
	 */
	void updateColors()
	{
		adapter.refreshColors();
		fabMenu.setMenuButtonColorNormal(host.getCurrentColor());
		fabMenu.setMenuButtonColorPressed(ColorUtils2.darken(host.getCurrentColor()));
		for(int i=0;i<4;i++)
		{
			int color = host.getCurrentColor();
			fabButtons[i].setColorNormal(color);
			fabButtons[i].setColorPressed(ColorUtils2.darken(color));
		}
	}
	/**
	 * Asks for a name and, on Ok, passes it with the tracks captured at call time to a new
	 * SongDatabase's createPlaylist, then shows that call's result as a toast. Cancel does
	 * nothing.
	 */
	void savePlaylist(final ArrayList<SingleDataHolder> tracks)
	{
		final EditText input = new EditText(getActivity());
		input.setTextColor(Color.BLACK);
		new MaterialDialog.Builder(getActivity())
				.title("Playlist Name")
				.customView(input, false).negativeText("Cancel").positiveText("Ok")
				.positiveColor(host.getCurrentColor())
				.negativeColor(host.getCurrentColor())
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						// The text is used as typed, with no trimming or empty check here.
						String playlistName = input.getText().toString();
						
						SongDatabase db = new SongDatabase(getActivity());
						MediaUtils.showToastOnMainThread(getActivity(),db.createPlaylist(playlistName,tracks));
					}
				}).show();
	}
	/**
	 * Builds the four buttons, colors them from the host, and attaches click and long-click
	 * listeners that branch on the same index used for the icon and label. Requires host to be
	 * set; onCreateView then adds the buttons to fabMenu.
	 */
	void setupFabMenu()
	{
		fabButtons = new FloatingActionButton[4];
		for (int i = 0; i < fabButtons.length; i++)
		{
			fabButtons[i] = new com.github.clans.fab.FloatingActionButton(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fabButtons[i].setLayoutParams(lp);
			fabButtons[i].setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
			
			{
				int color = host.getCurrentColor();
				fabButtons[i].setColorNormal(color);
				fabButtons[i].setColorPressed(ColorUtils2.darken(color));
			}
			// A final copy of the loop index, so that each anonymous listener keeps its own
			// button's value.
			final int buttonIndex = i;
			View.OnClickListener myClick = new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					if(buttonIndex == 0)
					{
						savePlaylist(host.getQueue());
						hideFabMenu();
					}
					else if(buttonIndex == 1)
					{
						// Builds one flag per queue position that is true where av == 1, in the
						// same form adapter.selected takes. For example, av values 0, 1, 1 give
						// {false, true, true}.
						int len = host.getTrackCount();
						boolean videoFlags[] = new boolean[len];
						for(int i=0;i<len;i++)
						{
							if(host.getTrack(i).av == 1)
								videoFlags[i] = true;
						}
						host.removeSelected(videoFlags);
						hideFabMenu();
						MediaUtils.showToastOnMainThread(getActivity(),"Removed Videos from Queue");
					}
					else if(buttonIndex == 2)
					{
						if(multiSelectMode)disableMultiSelect();
						else enableMultiSelect();
						hideFabMenu();
					}
					else if(buttonIndex == 3)
					{
						// Empties the queue, broadcasts the "AudioService" action with "stop1",
						// closes the menu and then calls host.shutdown, in that order.
						ArrayList<SingleDataHolder> emptyQueue = new ArrayList<>();
						host.setQueue(emptyQueue);
						Intent myInt = new Intent();
						
						myInt.setAction("AudioService");
						myInt.putExtra("action", "stop1");
						getActivity().sendBroadcast(myInt);
						hideFabMenu();
						host.shutdown();
					}
				}
			};
			
			View.OnLongClickListener myListener = new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// Shows the button's purpose as a toast; returning true marks the long press
					// as handled.
					if(buttonIndex == 0)
					{
						MediaUtils.showToastOnMainThread(getActivity(),"Save Queue to Playlist");
					}
					else if(buttonIndex == 1)
					{
						MediaUtils.showToastOnMainThread(getActivity(),"Remove video from queue");
					}
					else if(buttonIndex == 2)
					{
						MediaUtils.showToastOnMainThread(getActivity(),"Multi-select Mode");
					}
					else if(buttonIndex == 3)
					{
						MediaUtils.showToastOnMainThread(getActivity(),"Clear Queue");
					}
					
					return true;
				}};
				
			fabButtons[i].setOnClickListener(myClick);
			fabButtons[i].setOnLongClickListener(myListener);
			
			// These icons and labels must stay in step with the index branches in the listeners
			// above.
			if(i == 0)
			{
				fabButtons[i].setImageDrawable(getResources().
						getDrawable(R.drawable.save));
				fabButtons[i].setLabelText("Save queue as playlist");
				
			}
			else if(i == 1)
			{
				fabButtons[i].setImageDrawable(getResources().
						getDrawable(R.drawable.no_video));
				fabButtons[i].setLabelText("Remove video from queue");
			}
			else if(i == 2)
			{
				fabButtons[i].setImageDrawable(getResources().
						getDrawable(R.drawable.multiselect));
				fabButtons[i].setLabelText("Enable multi-Select");
			}
			else if(i == 3)
			{
				fabButtons[i].setImageDrawable(getResources().
						getDrawable(R.drawable.clear_all));
				fabButtons[i].setLabelText("Clear All");
			}
			
		}
	}
	/**
	 * Walks the selection flags and collects host.getTrack(i) for each set flag, so the result
	 * follows queue order. For example, {true, false, true} yields tracks 0 and 2.
	 */
	ArrayList<SingleDataHolder> getSelectedTracks()
	{
		ArrayList<SingleDataHolder> dataHolders = new ArrayList<>();
		boolean selected[] = adapter.selected;
		for(int i=0,j=selected.length;i<j;i++)
		{
			if(selected[i])
				dataHolders.add(host.getTrack(i));
		}
		return dataHolders;
	}
	/**
	 * Ids of the selected tracks in queue order, as needed by markFavourites.
	 */
	ArrayList<Integer> getSelectedIds()
	{
		ArrayList<SingleDataHolder> selectedTracks = getSelectedTracks();
		ArrayList<Integer> selectedIds = new ArrayList<>();
		for(int i=0,j=selectedTracks.size();i<j;i++)
			selectedIds.add(selectedTracks.get(i).id);
		return selectedIds;
	}
	/**
	 * For each track to delete, scans the host's queue from the end and removes every entry with a
	 * matching id, so duplicates go too. Going backwards means remove(k) only shifts entries that
	 * were already checked. Afterwards the selection is reset, the edited list goes back through
	 * host.setQueue and the list redraws.
	 */
	void removeTracks(ArrayList<SingleDataHolder> tracksToDelete)
	{
		for(int i=tracksToDelete.size()-1;i>=0;i--)
		{
			for(int k=host.getQueue().size()-1;k>=0;k--)
			{
				SingleDataHolder holder = host.getQueue().get(k);
				if(holder.id == tracksToDelete.get(i).id)
				{
					host.getQueue().remove(k);
					// Keeps the current position on the same track when an earlier entry goes. For
					// example, current index 5 with index 2 removed becomes 4. Removing the entry at
					// the current index itself does not move it.
					if(host.getCurrentIndex() > k)
					{
						host.selectTrack(host.getCurrentIndex() - 1);
					}
				}
			}
		}
		adapter.resetSelection();
		host.setQueue(host.getQueue());
		adapter.notifyDataSetChanged();
	}
	/**
	 * Asks for confirmation and, on Ok, tries to delete each track's file. Only tracks whose file
	 * was deleted or was already missing are collected; these are then removed from the queue and
	 * from the database.
	 */
	void confirmDelete(final ArrayList<SingleDataHolder> tracks)
	{
		new MaterialDialog.Builder(getActivity())
				.title("Warning").content("Are you Sure, this will Delete the Selected Files from the Storage")
				.negativeText("Cancel")
				.positiveText("Ok")
				.positiveColor(host.getCurrentColor())
				.negativeColor(host.getCurrentColor())
				.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						ArrayList<SingleDataHolder> tracksToDelete = new ArrayList<>();
						for(int i=0,j=tracks.size();i<j;i++)
						{
							File m = new File(tracks.get(i).path);
							// With the audio service stopped, a missing file is only dropped from
							// the queue and database. A failed delete keeps the track and shows a
							// toast.
							if(!MediaUtils.isAudioServiceRunning(getActivity()))
							{
								if(m.exists())
								{
									if(m.delete())
									{
										tracksToDelete.add(tracks.get(i));
									}
									else
									{
										MediaUtils.showToastOnMainThread(getActivity(),"Encountered Error While Deleting " + tracks.get(i).name);
									}
								}
								else
								{
									tracksToDelete.add(tracks.get(i));
									MediaUtils.showToastOnMainThread(getActivity(),"File doesn't Exist Removing From DataBase");
								}
							}
							else
							{
								// With the service running, the track at the current index is
								// refused. A zero-length file is treated as missing.
								if(host.getTrack(host.getCurrentIndex()).id != tracks.get(i).id)
								{
									if(!m.exists() || m.length() == 0)
									{
										tracksToDelete.add(tracks.get(i));
										MediaUtils.showToastOnMainThread(getActivity(),"File doesn't Exist Removing From DataBase");
									}
									else if(m.delete())
										tracksToDelete.add(tracks.get(i));
									else
										MediaUtils.showToastOnMainThread(getActivity(),"Encountered Error While Deleting " + tracks.get(i).name);
								}
								else
									MediaUtils.showToastOnMainThread(getActivity(),"Can't Delete Currently Playing Track");
							}
						}
						removeTracks(tracksToDelete);
						SongDatabase db = new SongDatabase(getActivity());
						db.deleteSongs(tracksToDelete);
						// The library is refreshed after every confirmed delete, even when nothing
						// was removed.
						host.refreshLibrary();
					}
				})
				.show();
	}
	/**
	 * Lists the stored playlist names; picking one looks up its table through getPlaylistTable and
	 * adds the given tracks to it, using the same database instance.
	 */
	void showPlaylistOptions(final ArrayList<SingleDataHolder> tracks)
	{
		final SongDatabase database = new SongDatabase(getActivity());
		final String playlistNames[] = database.getPlaylistNames();
		new MaterialDialog.Builder(getActivity())
				.title("Options")
				.negativeText("Cancel")
				.negativeColor(host.getCurrentColor())
				.items(playlistNames)
				.itemsCallback(new MaterialDialog.ListCallback()
				{
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
					{
						String tableName = database.getPlaylistTable(playlistNames[position]);
						database.addSongIdsToTable(tableName,tracks);
					}
				})
				.show();
	}
	/**
	 * Builds file URIs from the selected tracks' paths for the multi-file share intent.
	 */
	ArrayList<Uri> getSelectedUris()
	{
		ArrayList<Uri> uriArray = new ArrayList<>();
		ArrayList<SingleDataHolder> tracks = getSelectedTracks();
		for(int i=0,j=tracks.size();i<j;i++)
			uriArray.add(Uri.fromFile(new File(tracks.get(i).path)));
		return uriArray;
	}
	/**
	 * Turns on selection in the adapter, inflates the options bar that matches the theme, and
	 * wires all six option views to one click listener and one long-click listener that branch on
	 * view id. The bar goes in at child 0 of ll, which disableMultiSelect later removes, so the
	 * two calls must stay paired.
	 */
	void enableMultiSelect()
	{
		MediaUtils.showToastOnMainThread(getActivity(),"Multi-Select Mode Enabled");
		multiSelectMode = true;
		adapter.setSelectionEnabled(multiSelectMode);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		// Same theme test as onCreateView: index 0 uses the base layout and any other value uses
		// the theme1 layout.
		if(host.getThemeIndex() == 0)
			v = inflater.inflate(R.layout.playlist_options, null, false);
		else
			v = inflater.inflate(R.layout.playlist_options_theme1, null, false);
		
		ImageView selectAll = (ImageView) v.findViewById(R.id.option1);
		ImageView deSelectAll = (ImageView) v.findViewById(R.id.option2);
		ImageView remove = (ImageView) v.findViewById(R.id.option3);
		ImageView addTo = (ImageView) v.findViewById(R.id.option4);
		ImageView delete = (ImageView) v.findViewById(R.id.option5);
		ImageView share = (ImageView) v.findViewById(R.id.option6);
		View.OnClickListener myClick = new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				if(view.getId() == R.id.option1)
				{
					adapter.selectAll();
					adapter.notifyDataSetChanged();
				}
				else if(view.getId() == R.id.option2)
				{
					adapter.clearSelection();
					adapter.notifyDataSetChanged();
				}
				else if(view.getId() == R.id.option3)
				{
					// Passes the adapter's flag array straight to the host; the selection is not
					// cleared here.
					host.removeSelected(adapter.selected);
				}
				else if(view.getId() == R.id.option4)
				{
					// Submenu: position 0 adds to an existing playlist, 1 marks the selection as
					// favourites by id, and 2 saves the selection as a new playlist.
					new MaterialDialog.Builder(getActivity())
							.title("Options")
							.negativeText("Cancel")
							.negativeColor(host.getCurrentColor())
							.items("Add to Playlist", "Add to Favourites", "Create Playlist")
							.itemsCallback(new MaterialDialog.ListCallback()
							{
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
								{
									if(position == 0)
									{
										showPlaylistOptions(getSelectedTracks());
									}
									else if(position == 1)
									{
										SongDatabase database = new SongDatabase(getActivity());
										database.markFavourites(getSelectedIds());
									}
									else if(position == 2)
									{
										savePlaylist(getSelectedTracks());
									}
								}
							})
							.show();
				}
				else if(view.getId() == R.id.option5)
				{
					confirmDelete(getSelectedTracks());
				}
				else if(view.getId() == R.id.option6)
				{
					// Shares all selected files in one ACTION_SEND_MULTIPLE intent with a wildcard
					// type.
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND_MULTIPLE);
					i.setType("*/*");
					i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, getSelectedUris());
					startActivity(i);
				}
			}
		};
		View.OnLongClickListener longClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				if(v.getId() == R.id.option1)
					MediaUtils.showToastOnMainThread(getActivity(),"Select All");
				else if(v.getId() == R.id.option2)
					MediaUtils.showToastOnMainThread(getActivity(),"De-Select All");
				else if(v.getId() == R.id.option3)
					MediaUtils.showToastOnMainThread(getActivity(),"Remove");
				else if(v.getId() == R.id.option4)
					MediaUtils.showToastOnMainThread(getActivity(),"Add to");
				else if(v.getId() == R.id.option5)
					MediaUtils.showToastOnMainThread(getActivity(),"Delete");
				else if(v.getId() == R.id.option6)
					MediaUtils.showToastOnMainThread(getActivity(),"Share");
				
				return true;
			}
		};
		selectAll.setOnClickListener(myClick);
		deSelectAll.setOnClickListener(myClick);
		remove.setOnClickListener(myClick);
		addTo.setOnClickListener(myClick);
		delete.setOnClickListener(myClick);
		share.setOnClickListener(myClick);
		selectAll.setOnLongClickListener(longClick);
		deSelectAll.setOnLongClickListener(longClick);
		remove.setOnLongClickListener(longClick);
		addTo.setOnLongClickListener(longClick);
		delete.setOnLongClickListener(longClick);
		share.setOnLongClickListener(longClick);
		// Index 0 puts the bar above the list, and ll's LayoutTransition animates it in.
		ll.addView(v,0);
	}
	/**
	 * Undoes enableMultiSelect: clears the flag, removes child 0 of ll, clears the selection, sets
	 * wrappedAdapter on the RecyclerView again and then scrolls to the first visible position the
	 * layout manager reports.
	 */
	void disableMultiSelect()
	{
		MediaUtils.showToastOnMainThread(getActivity(),"Multi-Select Mode Disabled");
		multiSelectMode = false;
		adapter.setSelectionEnabled(multiSelectMode);
		ll.removeViewAt(0);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		recyclerView.setAdapter(wrappedAdapter);
		LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
		int firstVisibleItem = lm.findFirstVisibleItemPosition();
		lm.scrollToPosition(firstVisibleItem);
	}
	/**
	 * Leaves multi-select when child 0 of ll is something other than the nothingSpecial view, and
	 * otherwise asks the host to switch to page 1.
	 */
	public void handleBackPress()
	{
		if(ll.getChildAt(0).getId() != R.id.nothingSpecial)
		{
			disableMultiSelect();
		}
		else
			host.switchPage(1);
	}
	
	/**
	 * Resets the selection and redraws the list; refreshAndScroll calls this when the flag count
	 * no longer matches the queue length.
	 */
	public void refreshList()
	{
		adapter.resetSelection();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * For example, if the queue grows from 10 to 12 tracks, selected.length 10 differs from 12 and
	 * the list refreshes. It then scrolls to the current index unless scrollOnResume was cleared.
	 * The flag is always reset, so only one call is skipped.
	 */
	public void refreshAndScroll()
	{
		if(adapter.selected.length != host.getTrackCount())
			refreshList();
		if(scrollOnResume)
		{
			LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			mLayoutManager.scrollToPosition(host.getCurrentIndex());
		}
		scrollOnResume = true;
	}
	
	/**
	 * Does nothing when the menu is absent or already closed.
	 */
	void hideFabMenu()
	{
		if(fabMenu != null && fabMenu.isOpened())
			fabMenu.close(true);
	}
	
	/**
	 * Acts only on RESULT_OK for request 3214, which the search button starts, and branches on the
	 * "type" extra.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		if(resultCode == activity.RESULT_OK)
		{
			if(requestCode == 3214)
			{
				String type = data.getExtras().getString("type");
				if(type.equals("go_to_album"))
				{
					host.showAlbum(data.getExtras().getString("query"));
				}
				else if(type.equals("go_to_artist"))
				{
					host.showArtist(data.getExtras().getString("query"));
				}
				else if(type.equals("position"))
				{
					// Plays the position only when it is below the track count.
					int position = data.getExtras().getInt("position");
					if(host.getTrackCount() > position)
					{
						host.playAt(position);
					}
				}
				else if(type.equals("playNext"))
				{
					@SuppressWarnings("unchecked")
					ArrayList<SingleDataHolder> dataHolders = (ArrayList<SingleDataHolder>) data.
							getSerializableExtra("dataHolders");
					// Inserts the returned tracks after the current index through
					// insertIntoNowPlaying, and the result becomes the queue.
					host.setQueue(MediaUtils.insertIntoNowPlaying(getContext(), host.getCurrentIndex(), dataHolders));
				}
				else if(type.equals("position_with_data"))
				{
					@SuppressWarnings("unchecked")
					ArrayList<SingleDataHolder> dataHolders = (ArrayList<SingleDataHolder>) data.
							getSerializableExtra("dataHolders");
					// Replaces the queue with the returned list and plays the position, but only
					// when the position falls inside that list; selectTrack runs before setQueue.
					int position = data.getExtras().getInt("position");
					if(dataHolders.size() > position)
					{
						host.selectTrack(position);
						host.setQueue(dataHolders);
						host.playAt(position);
					}
				}
			}
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	/**
	 * host must be set first because everything below reads it. refreshAndScroll runs last because
	 * it needs the adapter and the layout manager.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		host = ((PlaybackControl) getActivity());
		final View v;
		if(host.getThemeIndex() == 0)
			v = inflater.inflate(R.layout.fragmentplaylist, container, false);
		else
			v = inflater.inflate(R.layout.fragmentplaylisttheme1, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.nowPlayingListView);
		recyclerView.setClipChildren(false);
		
		final ImageView searchButton = (ImageView) v.findViewById(R.id.search);
		fabMenu = (FloatingActionMenu) v.findViewById(R.id.fab);
		
		ll = (LinearLayout) v.findViewById(R.id.linearLayout);
		LayoutTransition transition = new LayoutTransition();
		ll.setLayoutTransition(transition);
		searchButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view)
			{
				// Passes the queue's ids in order, the button's window position and the accent
				// color to SearchActivity. The zero transition turns off the default activity
				// animation.
				int[]xy = new int[2];
				ArrayList<Integer> idArray = new ArrayList<Integer>();
				int j = host.getTrackCount();
				
				for(int i=0;i<j;i++)idArray.add(host.getTrack(i).id);
				
				searchButton.getLocationInWindow(xy);
				Intent sp = new Intent();
				
				sp.setClass(getActivity(), SearchActivity.class);
				sp.putExtra("currentColor", host.getCurrentColor());
				sp.putExtra("x",xy[0]);
				sp.putExtra("y",xy[1]);
				sp.putExtra("idArray",idArray);
				startActivityForResult(sp,3214);
				getActivity().overridePendingTransition(0,0);
			}
		});
		
		dragDropManager = new RecyclerViewDragDropManager();
		adapter = new NowPlayingAdapter(getActivity(), host, dragDropManager);
		RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());
		// the RecyclerView is given the wrapped adapter
		wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
		
		recyclerView.setLayoutManager(lm);
		recyclerView.setAdapter(wrappedAdapter);
		recyclerView.setItemAnimator(null);
		recyclerView.setHasFixedSize(true);
		
		// Attached after the wrapped adapter and layout manager are in place.
		dragDropManager.attachRecyclerView(recyclerView);
		
		// set onclick listener
		adapter.setOnItemClickListener(new NowPlayingAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view,int position) {
				// In multi-select a tap toggles that row. Otherwise a different row starts playing
				// without the next refreshAndScroll jump, and the current row toggles playback.
				if(multiSelectMode)
				{
					adapter.toggleSelection(position);
				}
				else
				{
					if(host.getCurrentIndex() != position)
					{
						scrollOnResume = false;
						host.playAt(position);
					}
					else
						host.togglePlayback();
				}
			}
		});

		adapter.setOnItemLongClickListener(new NowPlayingAdapter.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(View view, final int position) {
				// The options dialog appears only outside multi-select, but the long press is
				// reported as handled either way.
				if(!multiSelectMode)
				{
					new MaterialDialog.Builder(getActivity())
							.title("Options").negativeText("Cancel").negativeColor(host.getCurrentColor())
							.items("Play Next", "Delete", "Send", "Remove","Go to Album","Go to Artist",
									"Add to Playlist","Add to Favourites")
							.itemsCallback(new MaterialDialog.ListCallback()
							{
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int which,
										CharSequence text) {
									if(which == 0)
									{
										SingleDataHolder dh = host.getTrack(position);
										// Inserts the track after the current position and then
										// calls sendSeekPositionBroadcast only when removeUnlessCurrent(position) is
										// true. Otherwise it shows the "currently playing" toast.
										if(host.removeUnlessCurrent(position))
										{
											
											host.setQueue
											(MediaUtils.insertHolderAfter(host.getCurrentIndex(), dh,host.getQueue()));
											host.sendSeekPositionBroadcast();
										}
										else
										{
											MediaUtils.showToastOnMainThread(getActivity(), "Currently playing this Track");
										}
									}
									else if(which == 1)
									{
										
										// Deleting one track goes through confirmDelete with a
										// one-element list.
										ArrayList<SingleDataHolder> dataHolders = new ArrayList<>();
										dataHolders.add(host.getTrack(position));
										confirmDelete(dataHolders);
									}
									else if(which == 2)
									{
										Uri uri = Uri.fromFile(new File(host.getTrack(position).path));
										Intent i = new Intent();
										i.setAction(Intent.ACTION_SEND);
										i.setType("*/*");
										i.putExtra(Intent.EXTRA_STREAM, uri);
										startActivity(i);
									}
									else if(which == 3)
									{
										host.removeFromQueue(position);
									}
									else if(which == 4)
									{
										if(host.getTrack(position).av == 0)
										{
											// The album query is built as an SQL string with the
											// album id passed through escapeQuotes, and only for
											// tracks with av == 0; videos get a toast instead.
											String albumQuery = "select count(album_id),album_id,artist_id,artist,album,id " +
													"from Audio where av=0 And album_id='"+
													MediaUtils.escapeQuotes(String.valueOf(host.getTrack(position).albumId))+"' group by album_id;";
											host.showAlbum(albumQuery);
										}
										else
										{
											MediaUtils.showToastOnMainThread(getActivity(), "Can't go to Album of a Video");
										}
									}
									else if(which == 5)
									{
										if(host.getTrack(position).av == 0)
										{
											// The artist query is built the same way from the
											// track's artist name, escaped with escapeQuotes.
											String playQuery = "select count(id),artist from Audio where av=0 And artist='"+
													MediaUtils.escapeQuotes(host.getTrack(position).artist) + "' group by artist;";
											host.showArtist(playQuery);
										}
										else
										{
											MediaUtils.showToastOnMainThread(getActivity(), "Can't go to Artist of a Video");
										}
									}
									else if(which == 6)
									{
										ArrayList<SingleDataHolder> dataHolders = new ArrayList<>();
										dataHolders.add(host.getTrack(position));
										showPlaylistOptions(dataHolders);
									}
									else if(which == 7)
									{
										// Marks just this track's id as a favourite.
										ArrayList<Integer> ids = new ArrayList<>();
										ids.add(host.getTrack(position).id);
										SongDatabase db = new SongDatabase(getActivity());
										db.markFavourites(ids);
									}
								}
							}).show();
				}
				return true;
			}
		});
		
		setupFabMenu();
		
		// The buttons are added in index order, so the menu order matches the listener branches.
		fabMenu.setClosedOnTouchOutside(true);
		fabMenu.setIconAnimated(true);
		fabMenu.setMenuButtonColorNormal(host.getCurrentColor());
		fabMenu.setMenuButtonColorPressed(ColorUtils2.darken(host.getCurrentColor()));
		
		for (int i=0;i < fabButtons.length; i++)
		{
			fabMenu.addMenuButton(fabButtons[i]);
		}
		// Scrolls to the current track on first display, since scrollOnResume starts as true.
		refreshAndScroll();
		return v;
	}
}
