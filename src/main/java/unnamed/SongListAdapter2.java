/*
 * Backs a searchable, selectable list of songs and videos. The constructor copies the full list,
 * but no rows show until filter runs with a non-empty query. filter ranks every song by keyword
 * hits, keeps the ranked ones in filteredSongs and rebuilds the selection flags to match. getView
 * then draws each filtered row with its cached thumbnail, highlighted when selected.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SongListAdapter2 extends BaseAdapter {

	ArrayList<SingleDataHolder> allSongs = new ArrayList<SingleDataHolder>();
	public ArrayList<SingleDataHolder> filteredSongs = new ArrayList<SingleDataHolder>();
	Context context;
	LayoutInflater inflater;
	CustomTextView emptyView;
	/**
	 * One flag per row of filteredSongs, created only by filter. It is null before then, but
	 * getView cannot reach it, because getCount is 0 while filteredSongs is still empty.
	 */
	boolean[] selected;
	int highlightColor;

	public SongListAdapter2(Context context, ArrayList<SingleDataHolder> songList, CustomTextView emptyView, int accentcolor) {
		this.emptyView = emptyView;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.allSongs.addAll(songList);
		// Selected rows use the inverse of the accent color.
		highlightColor = ColorUtils.invert(accentcolor);
	}

	class ViewHolder {
		private CircularImageView artwork;
		private CustomTextView nameView;
		private CustomTextView artistView;
		private CustomTextView albumView;

		public ViewHolder(CircularImageView artwork, CustomTextView nameView, CustomTextView artistView, CustomTextView albumView) {
			this.artwork = artwork;
			this.nameView = nameView;
			this.artistView = artistView;
			this.albumView = albumView;
		}

	}

	public boolean[] getSelection() {
		return selected;
	}

	public ArrayList<SingleDataHolder> getItems() {
		return filteredSongs;
	}

	public void toggleSelection(int pos) {
		if (selected[pos]) {
			selected[pos] = false;
		} else {
			selected[pos] = true;
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike toggleSelection, selectAll and clearSelection do not call notifyDataSetChanged, so
	 * the list redraws only when the caller notifies it.
	 */
	public void selectAll() {
		int size = selected.length;
		for (int x = 0; x < size; x++) {
			selected[x] = true;
		}
	}

	public void clearSelection() {
		int size = selected.length;
		for (int x = 0; x < size; x++) {
			selected[x] = false;
		}
	}

	@Override
	public int getCount() {
		return filteredSongs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the song's id, not the holder. getSong gives the holder, and getItemId gives
		// just the position.
		return filteredSongs.get(position).id;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public SingleDataHolder getSong(int position) {
		return filteredSongs.get(position);
	}

	void resetRanks() {
		int size = allSongs.size();
		for (int x = 0; x < size; x++) {
			allSongs.get(x).rank = 0;
		}
	}

	public void filter(String query) {
		filteredSongs.clear();
		if (!query.isEmpty()) {
			ArrayList<String> keywords = MediaUtils.splitWords(query);
			int keywordCount = keywords.size();
			// Ranks live on the shared song objects, so they are cleared before each search.
			resetRanks();
			for (int c = 0; c < keywordCount; c++) {
				int len = allSongs.size();
				for (int i = 0; i < len; i++) {
					// Each keyword adds at most one to a song's rank, when it appears, ignoring
					// case, in the title, or in the album or artist where those are not null. With
					// keywords love and queen, "Love of My Life" by Queen gets rank 2, while a
					// song by another artist with love in its title gets 1.
					if (allSongs.get(i).album != null && allSongs.get(i).artist != null) {
						if (allSongs.get(i).name.toLowerCase().contains(keywords.get(c).toLowerCase()) || allSongs.get(i).album.toLowerCase().contains(keywords.get(c).toLowerCase())
								|| allSongs.get(i).artist.toLowerCase().contains(keywords.get(c).toLowerCase())) {
							allSongs.get(i).rank++;
						}

					} else if (allSongs.get(i).album != null && allSongs.get(i).artist == null) {
						if (allSongs.get(i).name.toLowerCase().contains(keywords.get(c).toLowerCase()) || allSongs.get(i).album.toLowerCase().contains(keywords.get(c).toLowerCase())) {
							allSongs.get(i).rank++;
						}

					} else if (allSongs.get(i).album == null && allSongs.get(i).artist != null) {
						if (allSongs.get(i).name.toLowerCase().contains(keywords.get(c).toLowerCase()) || allSongs.get(i).artist.toLowerCase().contains(keywords.get(c).toLowerCase())) {
							allSongs.get(i).rank++;
						}

					} else if (allSongs.get(i).album == null && allSongs.get(i).artist == null) {
						if (allSongs.get(i).name.toLowerCase().contains(keywords.get(c).toLowerCase())) {
							allSongs.get(i).rank++;
						}
					}

				}
			}
			int count = allSongs.size();
			for (int i = 0; i < count; i++) {
				if (allSongs.get(i).rank != 0) {
					filteredSongs.add(allSongs.get(i));
				}
			}
			// Songs with rank 0 were left out above, and the rest are ordered by
			// MediaUtils.sortByRank. The selection flags are then recreated, all false, at the new
			// length.
			MediaUtils.sortByRank(filteredSongs);
			selected = new boolean[filteredSongs.size()];
			if (filteredSongs.size() > 0) {
				emptyView.setAlpha(0f);
			} else {
				emptyView.setAlpha(1f);
			}
		} else {
			emptyView.setAlpha(0f);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CircularImageView art = null;
		CustomTextView name = null;
		CustomTextView artist = null;
		CustomTextView album = null;
		// A new row looks up its views once and stores them in a ViewHolder tag. A recycled row
		// reads them back from that tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_nowplaying_theme1, parent, false);
			art = (CircularImageView) convertView.findViewById(R.id.thumbnail);
			name = (CustomTextView) convertView.findViewById(R.id.displayName);
			artist = (CustomTextView) convertView.findViewById(R.id.artist);
			album = (CustomTextView) convertView.findViewById(R.id.time);
			convertView.setTag(new ViewHolder(art, name, artist, album));
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			art = holder.artwork;
			name = holder.nameView;
			artist = holder.artistView;
			album = holder.albumView;

		}
		name.setText(filteredSongs.get(position).name);
		artist.setText(filteredSongs.get(position).artist);
		album.setText(filteredSongs.get(position).album);
		File file;
		// Audio art is cached under albumId, "_" and artistId, so album 12 with artist 5 gives
		// "12_5". Video art uses "v" + albumId, which MediaScanner sets equal to the video id.
		if (filteredSongs.get(position).av == 0) {
			file = new File(MediaUtils.getSmallImagePath(context, "" + filteredSongs.get(position).albumId + "_" + filteredSongs.get(position).artistId));
		} else {
			file = new File(MediaUtils.getSmallImagePath(context, "v" + filteredSongs.get(position).albumId));
		}
		// Picasso shows the bundled icon while loading and when the cache file is missing or
		// cannot be read.
		Picasso.with(context).load(file).placeholder(R.raw.micon).error(R.raw.micon).into(art);
		// Every row sets its background either way, because a recycled view would otherwise keep
		// its previous row's color.
		if (selected[position]) {
			convertView.setBackgroundColor(highlightColor);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

}
