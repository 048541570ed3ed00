/*
 * List adapter for the now-playing queue that shows each track's name, artist or album, duration,
 * cached thumbnail and a checked highlight. tracks is the list the caller passed in, and filter
 * rewrites it in place from allTracks, a copy of the entries taken at construction. checkedStates
 * is sized once to the starting count and is indexed by visible position. getView reads the
 * current tracks and checkedStates, so filtering and checking change what the rows show after
 * notifyDataSetChanged.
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
import com.balysv.materialripple.MaterialRippleLayout;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class NowPlayingAdapter2 extends BaseTrackAdapter {
	PlaybackControl settings;
	/**
	 * Its length is fixed at construction, even when a filter shortens tracks.
	 */
	boolean[] checkedStates;
	Context context;
	LayoutInflater inflater;
	ArrayList<SingleDataHolder> tracks;
	/**
	 * The full entry list that filter rebuilds tracks from. It holds the same SingleDataHolder
	 * objects, so rank changes show through both lists.
	 */
	ArrayList<SingleDataHolder> allTracks = new ArrayList<SingleDataHolder>();
	int highlightColor;
	boolean showAlbum;
	
	public NowPlayingAdapter2(Context context, PlaybackControl settings, ArrayList<SingleDataHolder> tracks) {
		this.settings = settings;
		this.context = context;
		this.tracks = tracks;
		this.allTracks.addAll(tracks);
		this.checkedStates = new boolean[tracks.size()];
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The highlight is the RGB inverse of the int from settings.getCurrentColor(), with its alpha
		// kept.
		this.highlightColor = ColorUtils2.invert(settings.getCurrentColor());
	}

	/**
	 * Any non-null from makes audio rows show the album in the artist field.
	 */
	public NowPlayingAdapter2(Context context, PlaybackControl settings, ArrayList<SingleDataHolder> tracks, String from) {
		this.settings = settings;
		this.context = context;
		this.tracks = tracks;
		this.allTracks.addAll(tracks);
		this.checkedStates = new boolean[tracks.size()];
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.highlightColor = ColorUtils2.invert(settings.getCurrentColor());
		if (from != null)
			showAlbum = true;
	}
	
	/**
	 * rank lives on the shared track objects, so it must be zeroed before each new count or
	 * earlier searches would add to it.
	 */
	void resetRanks() {
		int size = allTracks.size();
		for (int i = 0; i < size; i++)
			allTracks.get(i).rank = 0;
	}
	
	/**
	 * An empty keyword restores every entry. Otherwise rank counts the keywords found,
	 * case-insensitively, in the artist or the name. With "love song", a track named "Love Song"
	 * gets 2 and one whose artist contains "love" gets 1. Tracks with rank 0 are dropped and the
	 * rest go through MediaUtils.sortByRank. A repeated keyword counts twice. A null artist is
	 * skipped and only the name is compared.
	 */
	@Override
	public void filter(String keyword) {
		// The checked tracks, so that their marks follow them to their new positions.
		ArrayList<SingleDataHolder> checked = new ArrayList<SingleDataHolder>();
		for (int i = 0; i < tracks.size(); i++)
			if (checkedStates[i])
				checked.add(tracks.get(i));
		// The caller's list is cleared, so any holder of the same list sees the filtered contents.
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
					if (allTracks.get(j).artist != null) {
						if (allTracks.get(j).artist.toLowerCase().contains(keywords.get(i).toLowerCase()) || allTracks.get(j).name.toLowerCase().contains(keywords.get(i).toLowerCase()))
							allTracks.get(j).rank = allTracks.get(j).rank + 1;
					} else {
						if (allTracks.get(j).name.toLowerCase().contains(keywords.get(i).toLowerCase()))
							allTracks.get(j).rank = allTracks.get(j).rank + 1;
					}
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
		// Flips the mark at a visible position and redraws the rows.
		if (checkedStates[pos])
			checkedStates[pos] = false;
		else
			checkedStates[pos] = true;
		notifyDataSetChanged();
	}

	@Override
	public void checkAll() {
		// Does not notify the list, so rows show the new marks only after the caller refreshes.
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
		// Returns the track's id rather than the track, while getItemId returns only the position.
		return tracks.get(position).id;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		CircularImageView thumbnail;
		CustomTextView displayName;
		CustomTextView artist;
		CustomTextView time;
		ImageView backgroundColor;
			
		// The layout is chosen by getThemeIndex() only when a row is inflated. Recycled rows keep the
		// layout they were built with.
		if (convertView == null) {
			if (settings.getThemeIndex() == 0) {
				view = inflater.inflate(R.layout.list_item_nowplaying, parent, false);
			} else {
				view = inflater.inflate(R.layout.list_item_nowplaying_theme1, parent, false);
			}
			thumbnail = (CircularImageView) view.findViewById(R.id.thumbnail);
			displayName = (CustomTextView) view.findViewById(R.id.displayName);
			artist = (CustomTextView) view.findViewById(R.id.artist);
			time = (CustomTextView) view.findViewById(R.id.time);
			backgroundColor = (ImageView) view.findViewById(R.id.backgroundColor);
			View container = view.findViewById(R.id.container);
			if (settings.getThemeIndex() == 1) {
				container.setBackgroundColor(Color.WHITE);
			} 
			MaterialRippleLayout ripple = (MaterialRippleLayout) view.findViewById(R.id.ripple);
			ImageView handle = (ImageView) view.findViewById(R.id.handle);
			view.setTag(new NowPlayingViewHolder(thumbnail, displayName, artist, time, backgroundColor, container, ripple, handle));
		} else {
			NowPlayingViewHolder holder = (NowPlayingViewHolder) convertView.getTag();
			view = convertView;
			thumbnail = holder.thumbnail;
			displayName = holder.displayName;
			artist = holder.artist;
			time = holder.time;
			backgroundColor = holder.backgroundColor;
		}

		displayName.setText(tracks.get(position).name);
		// Any av value other than 0 is labelled "Video" instead of showing artist or album.
		if (tracks.get(position).av == 0) {
			if (showAlbum)
				artist.setText(tracks.get(position).album);
			else
				artist.setText(tracks.get(position).artist);
		} else {
			artist.setText("Video");
		}
		time.setText(tracks.get(position).time);
		
		File thumbnailFile;
		// Audio thumbnails use the albumId_artistId key written by AlbumArtDownloader. Video
		// thumbnails use "v" plus albumId.
		if (tracks.get(position).av == 0) {
			thumbnailFile = new File(MediaUtils.getSmallImagePath(context, ""+tracks.get(position).albumId+"_"+tracks.get(position).artistId));
		} else  {
			thumbnailFile = new File(MediaUtils.getSmallImagePath(context, "v"+tracks.get(position).albumId));
		}
		// Picasso shows the bundled micon image while loading and when the thumbnail file is
		// missing or cannot be read.
		Picasso.with(context).load(thumbnailFile).placeholder(R.raw.micon).error(R.raw.micon).into(thumbnail);

		// The mark is looked up by visible position, so after filter it belongs to whichever track
		// now sits at that index.
		if (checkedStates[position]) {
			backgroundColor.setBackgroundColor(highlightColor);
		} else {
			backgroundColor.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return view;
	}
	
	/**
	 * Built once per inflated row. It switches the ripple to adapter mode and hides the drag
	 * handle at that point, so recycled rows keep both settings.
	 */
	class NowPlayingViewHolder {
		private CircularImageView thumbnail;
		private CustomTextView displayName;
		private CustomTextView artist;
		private CustomTextView time;
		private ImageView backgroundColor;
		private View container;
		private MaterialRippleLayout ripple;
		private ImageView handle;
		
		public NowPlayingViewHolder(CircularImageView thumbnail, CustomTextView displayName, CustomTextView artist, CustomTextView time, ImageView backgroundColor, View container, MaterialRippleLayout ripple, ImageView handle) {
			super();
			this.thumbnail = thumbnail;
			this.displayName = displayName;
			this.artist = artist;
			this.time = time;
			this.backgroundColor = backgroundColor;
			this.container = container;
			this.ripple = ripple;
			this.ripple.setRippleInAdapter(true);
			this.handle = handle;
			this.handle.setVisibility(View.GONE);
		}
		
	}	

}
