/*
 * Shows artists in a list with a search filter and a colored initial badge on each row. The
 * constructor keeps the caller's list as visibleItems and copies every item into allItems. filter
 * rebuilds visibleItems from allItems by counting how many search words each artist name contains,
 * keeps only names with at least one match, and sorts them by that rank. getView fills recycled
 * rows through an ArtistViewHolder stored in the view tag.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;

public class ArtistListAdapter extends BaseTrackAdapter {
    /**
     * This is the same list object the caller passed in, so filter clears and refills the caller's
     * list too.
     */
    public ArrayList<SingleDataHolder> visibleItems;
    PlaybackControl player;
    Context context;
    LayoutInflater inflater;
    String[] colors = {"#F44336", "#E91E63", "#9C27B0", "#673AB7"
            , "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4"
            , "#009688", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107"
            , "#FF9800", "#FF5722", "#795548", "#000000"};
    int colorCount = colors.length;
    /**
     * Advances on each getView call, not per position, so a row's badge color depends on draw
     * order; with 17 colors, it wraps to 0 on reaching 16.
     */
    int colorIndex = 0;
    /**
     * A fixed snapshot taken at construction; later changes to the caller's list are not seen by
     * filter.
     */
    ArrayList<SingleDataHolder> allItems = new ArrayList<>();

    public ArtistListAdapter(Context context, PlaybackControl player, ArrayList<SingleDataHolder> items) {
        this.player = player;
        this.context = context;
        this.visibleItems = items;
        allItems.addAll(items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Ranks live on the shared SingleDataHolder objects, so they are zeroed before each count;
     * otherwise earlier searches would add up.
     */
    void resetRanks() {
        for (int i = 0, len = allItems.size(); i < len; ++i)
            allItems.get(i).rank = 0;
    }

    @Override
    public void filter(String text) {
        visibleItems.clear();
        // An empty query restores every artist in the original order.
        if (text.isEmpty())
            visibleItems.addAll(allItems);
        else {
            // Each word adds 1 to every artist whose name contains it, ignoring case. If the words
            // are "the" and "doors", "The Doors" scores 2 and "The Who" scores 1; a repeated word
            // counts twice.
            ArrayList<String> words = MediaUtils.splitWords(text);
            resetRanks();
            for (int i = 0, len = words.size(); i < len; ++i) {
                for (int j = 0, len2 = allItems.size(); j < len2; ++j) {
                    if (allItems.get(j).artist.toLowerCase().contains(words.get(i).toLowerCase())) {
                        allItems.get(j).rank++;
                    }
                }
            }
            // Artists with rank 0 matched no word and are dropped.
            for (int i = 0, len = allItems.size(); i < len; ++i) {
                if (allItems.get(i).rank != 0)
                    visibleItems.add(allItems.get(i));
            }
            MediaUtils.sortByRank(visibleItems);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the id field, the same value the row shows as its track count.
        return visibleItems.get(position).id;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable across filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        CircularImageView thumbnail;
        CustomTextView trackCount;
        CustomTextView artistName;
        CustomTextView initial;
        if (convertView == null) {
            // The theme is checked only when inflating; a recycled row keeps the layout it was
            // created with.
            if (player.getThemeIndex() == 0)
                rowView = inflater.inflate(R.layout.list_item_artist, parent, false);
            else
                rowView = inflater.inflate(R.layout.list_item_artist_theme1, parent, false);
            thumbnail = (CircularImageView) rowView.findViewById(R.id.thumbnail);
            artistName = (CustomTextView) rowView.findViewById(R.id.artist);
            trackCount = (CustomTextView) rowView.findViewById(R.id.tracks);
            initial = (CustomTextView) rowView.findViewById(R.id.singleChar);
            rowView.setTag(new ArtistViewHolder(thumbnail, artistName, trackCount, initial));
        } else {
            ArtistViewHolder holder = (ArtistViewHolder) rowView.getTag();
            thumbnail = holder.thumbnailView;
            trackCount = holder.trackCountView;
            artistName = holder.artistNameView;
            initial = holder.initialView;
        }


        trackCount.setText(visibleItems.get(position).id + " Tracks");
        artistName.setText(visibleItems.get(position).artist);
        if (colorIndex == colorCount - 1)
            colorIndex = 0;
        thumbnail.setImageBitmap(MediaUtils.createColorBitmap(Color.parseColor(colors[colorIndex++])));
        // The badge shows the first character of the name, or nothing for an empty name.
        if (visibleItems.get(position).artist.length() > 0)
            initial.setText(visibleItems.get(position).artist.charAt(0) + "");
        else
            initial.setText("");
        return rowView;
    }

    class ArtistViewHolder {
        private CircularImageView thumbnailView;
        private CustomTextView artistNameView;
        private CustomTextView trackCountView;
        private CustomTextView initialView;

        public ArtistViewHolder(CircularImageView thumbnail, CustomTextView artistName, CustomTextView trackCount, CustomTextView initial) {
            this.initialView = initial;
            this.thumbnailView = thumbnail;
            this.artistNameView = artistName;
            this.trackCountView = trackCount;
        }
    }

}
