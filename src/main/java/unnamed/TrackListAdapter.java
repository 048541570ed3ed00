/*
 * List adapter for a plain track list that shows a row number, name, artist, duration and a
 * checked highlight. tracks is the list the caller passed in, and filter rewrites it in place from
 * allTracks, a copy taken at construction. checkedStates is sized once to the starting count and
 * is indexed by visible position. The highlight is the RGB inverse of the settings color with its
 * alpha kept. getView reads the current tracks and checkedStates for each row.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

import java.util.ArrayList;

public class TrackListAdapter extends BaseTrackAdapter {
	PlaybackControl settings;
	Context context;
	ArrayList<SingleDataHolder> tracks;
    /**
     * Holds the same SingleDataHolder objects as tracks, so the rank values written during filter
     * are visible through both lists.
     */
    ArrayList<SingleDataHolder> allTracks;
	boolean[] checkedStates;
	int highlightColor;
	LayoutInflater inflater;

	public TrackListAdapter(Context context, PlaybackControl settings, ArrayList<SingleDataHolder> tracks) {
		this.settings = settings;
		this.context = context;
		this.tracks = tracks;
        allTracks = new ArrayList<SingleDataHolder>();
        allTracks.addAll(tracks);
		this.checkedStates = new boolean[tracks.size()];
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.highlightColor = ColorUtils2.invert(settings.getCurrentColor());
	}

    /**
     * Must run before each count, because rank is stored on the shared track objects and would
     * otherwise build up across searches.
     */
    void resetRanks() {
        int size = allTracks.size();
        for (int i = 0; i < size; i++) {
            allTracks.get(i).rank = 0;
        }
    }

	/**
	 * An empty keyword restores every entry. Otherwise each keyword found case-insensitively in
	 * the name or the artist adds 1 to rank. For "blue sky", a track named "Blue Sky" scores 2 and
	 * one whose artist contains "sky" scores 1. Tracks left at 0 are dropped, and the rest are
	 * ordered by MediaUtils.sortByRank.
	 */
	@Override
	public void filter(String keyword) {
		// The checked tracks, so that their marks follow them to their new positions.
		ArrayList<SingleDataHolder> checked = new ArrayList<SingleDataHolder>();
		for (int i = 0; i < tracks.size(); i++)
			if (checkedStates[i])
				checked.add(tracks.get(i));
		// Clears the caller's own list, so anything holding that list sees the filtered result.
		tracks.clear();
		if (keyword.isEmpty()) {
			tracks.addAll(allTracks);
		} else {
			ArrayList<String> keywords = MediaUtils.splitWords(keyword);
			int size = keywords.size();
            resetRanks();
			for (int i = 0; i < size; i++) {
				int size2 = allTracks.size();
				for (int j = 0; j < size2; j++) {
					if (allTracks.get(j).name.toLowerCase().contains(keywords.get(i).toLowerCase()) || allTracks.get(j).artist.toLowerCase().contains(keywords.get(i).toLowerCase()))
                        allTracks.get(j).rank = allTracks.get(j).rank + 1;
				}
			}
            int size2 = allTracks.size();
            for (int j = 0; j < size2; j++) {
                if (allTracks.get(j).rank != 0)
                    tracks.add(allTracks.get(j));
            }
            MediaUtils.sortByRank(tracks);
		}
		// A checked track keeps its mark at its new position; one the filter hides loses it.
		for (int i = 0; i < checkedStates.length; i++)
			checkedStates[i] = i < tracks.size() && checked.contains(tracks.get(i));
		notifyDataSetChanged();
	}

	@Override
	public boolean[] getCheckedStates() {
		return checkedStates;
	}
	
	@Override
	public ArrayList<SingleDataHolder> getTracks() {
		return tracks;
	}

	@Override
	public void toggleChecked(int pos) {
		// Flips the mark at a visible position and redraws the rows so the highlight updates at
		// once.
		if (checkedStates[pos])
			checkedStates[pos] = false;
		else
			checkedStates[pos] = true;
		notifyDataSetChanged();
	}

	@Override
	public void checkAll() {
		// Does not call notifyDataSetChanged, so the caller must refresh the list to show the
		// marks.
		for (int i = 0; i < checkedStates.length; i++) {
			checkedStates[i] = true;
		}
	}

	@Override
	public void uncheckAll() {
		for (int i = 0; i < checkedStates.length; i++) {
			checkedStates[i] = false;
		}
	}

	@Override
	public int getCount() {
		return tracks.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the track's id, while getItemId below returns only the position.
		return tracks.get(position).id;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		CustomTextView number;
		CustomTextView displayName;
		CustomTextView artist;
		CustomTextView time;
		ImageView backgroundColor;
			
		if (convertView == null) {
			// The theme layout is chosen only when a row is inflated, so recycled rows keep the
			// layout they were built with after a theme change.
			if (settings.getThemeIndex() == 0) {
				view = inflater.inflate(R.layout.list_item_track, parent, false);
			} else {
				view = inflater.inflate(R.layout.list_item_track_theme1, parent, false);
			}
			number = (CustomTextView) view.findViewById(R.id.number);
			displayName = (CustomTextView) view.findViewById(R.id.displayName);
			artist = (CustomTextView) view.findViewById(R.id.artist);
			time = (CustomTextView) view.findViewById(R.id.time);
			backgroundColor = (ImageView) view.findViewById(R.id.backgroundColor);
			view.setTag(new TrackViewHolder(number, displayName, artist, time, backgroundColor));
		} else {
			TrackViewHolder holder = (TrackViewHolder) convertView.getTag();
			view = convertView;
			number = holder.number;
			displayName = holder.displayName;
			artist = holder.artist;
			time = holder.time;
			backgroundColor = holder.backgroundColor;
		}

		displayName.setText(tracks.get(position).name);
		artist.setText(tracks.get(position).artist);
		time.setText(tracks.get(position).time);
		// The number is the 1-based visible position, so after a filter the first match shows 1
		// whatever its place in the full list.
		number.setText(""+(position+1));
		
		// The mark is read by visible position, so after filter it follows whichever track now
		// sits at that index.
		if (checkedStates[position]) {
			backgroundColor.setBackgroundColor(highlightColor);
		} else {
			backgroundColor.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return view;
	}
	
	class TrackViewHolder {
		private CustomTextView number;
		private CustomTextView displayName;
		private CustomTextView artist;
		private CustomTextView time;
		private ImageView backgroundColor;
		
		public TrackViewHolder(CustomTextView number, CustomTextView displayName, CustomTextView artist, CustomTextView time, ImageView backgroundColor) {
			super();
			this.number = number;
			this.displayName = displayName;
			this.artist = artist;
			this.time = time;
			this.backgroundColor = backgroundColor;
		}
	}

}
