/*
 * Feeds the track list of a PlaybackControl into a RecyclerView. Rows can be dragged to reorder
 * them through the advanced RecyclerView drag manager, and an optional multi-selection is kept in
 * the selected array. The row at the playlist's current index gets a tinted underline background.
 * onCreateViewHolder and onBindViewHolder delegate to inflateHolder and bindItem, and the drag
 * callbacks delegate to isHandleHit and playlist.moveTrack. Clicks and long clicks go to the
 * registered listeners with the row's layout position. Colors come from the playlist's current
 * color and change only when refreshColors is called.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class NowPlayingAdapter extends
        RecyclerView.Adapter<NowPlayingAdapter.NowPlayingHolder> implements
        DraggableItemAdapter<NowPlayingAdapter.NowPlayingHolder> {

    /**
     * Holds a row's views plus two flags that let bindItem skip repeated work: hidden records that
     * the non-current styling is applied, and backgroundSet that the selection color is.
     */
    class NowPlayingHolder extends AbstractDraggableItemViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        private CircularImageView thumbnail;
        private CustomTextView title, artistView, durationView;
        private ImageView backgroundView;
        MaterialRippleLayout ripple;
        private View container;
        View handle;

        boolean backgroundSet;
        boolean hidden;

        public NowPlayingHolder(View itemView) {
            super(itemView);
            thumbnail = (CircularImageView) itemView
                    .findViewById(R.id.thumbnail);
            title = (CustomTextView) itemView.findViewById(R.id.displayName);
            artistView = (CustomTextView) itemView.findViewById(R.id.artist);
            durationView = (CustomTextView) itemView.findViewById(R.id.time);
            backgroundView = (ImageView) itemView
                    .findViewById(R.id.backgroundColor);
            container = itemView.findViewById(R.id.container);
            // Starts transparent; bindItem fades it in only on the current track's row.
            container.setAlpha(0f);
            ripple = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
            handle = itemView.findViewById(R.id.realHandle);
            // The listeners sit on the ripple layout, so the view passed to the click listeners is
            // the ripple rather than itemView.
            ripple.setOnClickListener(this);
            ripple.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(view, getLayoutPosition());
            }
            // Always consumes the long press, even when no listener is set.
            return true;
        }
    }

    PlaybackControl playlist;
    Context context;
    LayoutInflater inflater;
    Bitmap checkedBackground;
    OnItemClickListener itemClickListener;
    OnItemLongClickListener itemLongClickListener;
    int accentColor;
    /**
     * One flag per track, indexed by adapter position; its length is fixed when the adapter is
     * built or resetSelection runs.
     */
    public boolean[] selected;
    int selectedColor;
    boolean selectionEnabled;
    RecyclerViewDragDropManager dragDropManager;

    @Override
    public NowPlayingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(NowPlayingHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public boolean onCheckCanStartDrag(NowPlayingHolder holder, int adapterPosition,
                           int touchX, int touchY) {
        return isHandleHit(holder, adapterPosition, touchX, touchY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(NowPlayingHolder holder, int position) {
        return getDraggableRange(holder, position);
    }

    public NowPlayingAdapter(Context context, PlaybackControl list,
                             RecyclerViewDragDropManager dragDropManager) {
        // Ids are positions (see getItemId), so a moved track takes the id of the slot it lands
        // in.
        setHasStableIds(true);
        playlist = list;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedBackground = MediaUtils.decodeBitmapResource(
                context.getResources(), R.raw.underline);
        // The value from getCurrentColor is used as the accent color here. Its red, green and blue
        // tint the underline bitmap, and its alpha is ignored.
        accentColor = list.getCurrentColor();
        checkedBackground = MediaUtils.tintBitmap(checkedBackground,
                Color.red(accentColor), Color.green(accentColor),
                Color.blue(accentColor));
        selected = new boolean[list.getTrackCount()];
        // Selected rows use a background derived from the current color through
        // ColorUtils2.invert.
        selectedColor = ColorUtils2.invert(list.getCurrentColor());
        this.dragDropManager = dragDropManager;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    public void toggleSelection(int pos) {
        // Flips one flag and rebinds every row; pos must be below selected.length.
        if (selected[pos])
            selected[pos] = false;
        else
            selected[pos] = true;
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Unlike toggleSelection, this and clearSelection don't notify the adapter, so the caller
        // must refresh the list to show the change.
        for (int i = 0, len = selected.length; i < len; i++) {
            selected[i] = true;
        }
    }

    public void clearSelection() {
        for (int i = 0, len = selected.length; i < len; i++) {
            selected[i] = false;
        }
    }

    public void refreshColors() {
        accentColor = playlist.getCurrentColor();
        selectedColor = ColorUtils2.invert(playlist.getCurrentColor());
        // Tints the bitmap already held in checkedBackground, which is the output of the previous
        // tint, not a fresh decode of the underline resource.
        checkedBackground = MediaUtils.tintBitmap(checkedBackground,
                Color.red(accentColor), Color.green(accentColor),
                Color.blue(accentColor));
    }

    public void resetSelection() {
        // Must follow any change in track count, since bindItem and toggleSelection index this
        // array by position.
        selected = new boolean[playlist.getTrackCount()];
    }

    public interface OnItemLongClickListener {
        public boolean onItemLongClick(View view, int position);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public boolean isHandleHit(NowPlayingHolder holder,
                               int adapterPosition, int touchX, int touchY) {
        View container = holder.container;
        View handle = holder.handle;
        // Adding 0.5 before truncation rounds the container's translation; e.g. left 10 with
        // translationX 3.6 gives 14. The touch point is then made relative to the container before
        // MediaUtils.isPointInView tests the handle.
        int tx = container.getLeft() + (int) (ViewCompat.getTranslationX(container) + 0.5f);
        int ty = container.getTop() + (int) (ViewCompat.getTranslationY(container) + 0.5f);
        return MediaUtils.isPointInView(handle, touchX - tx, touchY - ty);
    }

    public ItemDraggableRange getDraggableRange(NowPlayingHolder holder,
                                  int adapterPosition) {
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // A drop reorders the tracks in the playlist itself.
        playlist.moveTrack(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any drop position is accepted.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    public boolean setOnItemLongClickListener(
            OnItemLongClickListener onItemLongClickListener) {
        this.itemLongClickListener = onItemLongClickListener;
        // Always returns false, whatever the listener.
        return false;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public NowPlayingHolder inflateHolder(ViewGroup parent, int type) {
        View view = null;
        // Theme index 0 uses the default row layout and every other index uses the theme1 layout;
        // viewType is ignored, so all rows share one layout.
        if (playlist.getThemeIndex() == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_nowplaying, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_nowplaying_theme1, parent, false);
        }
        return new NowPlayingHolder(view);
    }

    @Override
    public int getItemCount() {
        return playlist.getTrackCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void bindItem(NowPlayingHolder holder, final int position) {
        // Each field calls playlist.getTrack(position) again instead of keeping the track.
        holder.title.setText(playlist.getTrack(position).name);
        // When av is 0 the artist is shown; any other value shows the fixed text "Video".
        if (playlist.getTrack(position).av == 0)
            holder.artistView.setText(playlist.getTrack(position).artist);
        else
            holder.artistView.setText("Video");
        holder.durationView.setText(playlist.getTrack(position).time);
        // The "" prefix forces string concatenation, so albumId 12 with artistId 3 gives the key
        // "12_3". Video rows use "v" plus albumId.
        File f = playlist.getTrack(position).av == 0 ? new File(
                MediaUtils.getSmallImagePath(context,
                        "" + playlist.getTrack(position).albumId + "_"
                                + playlist.getTrack(position).artistId)) : new File(
                MediaUtils.getSmallImagePath(context, "v"
                        + playlist.getTrack(position).albumId));
        // The same image serves as placeholder while loading and as error image, e.g. when no file
        // exists at that path.
        Picasso.with(context).load(f).placeholder(R.raw.micon).error(R.raw.micon)
                .into(holder.thumbnail);

        // The current row gets the tinted underline each bind and fades in over 300 ms if still
        // transparent; in theme 1 its artist text turns black.
        if (position == playlist.getCurrentIndex()) {
            holder.container.setBackground(new BitmapDrawable(context
                    .getResources(), checkedBackground));
            if (holder.container.getAlpha() == 0.0f)
                holder.container.animate().alpha(1.0f).setDuration(300);
            holder.hidden = false;
            if (playlist.getThemeIndex() == 1)
                holder.artistView.setTextColor(Color.BLACK);
        } else {
            // This runs once per change of hidden: only a fully opaque container is reset to
            // transparent, and in theme 1 the artist text turns gray.
            if (!holder.hidden) {
                if (holder.container.getAlpha() == 1)
                    holder.container.setAlpha(0.0f);
                holder.hidden = true;

                if (playlist.getThemeIndex() == 1)
                    holder.artistView.setTextColor(Color.GRAY);

            }
        }
        // With selection disabled the background keeps its last color; with it enabled,
        // backgroundSet avoids reapplying a color already set.
        if (selectionEnabled) {
            if (selected[position]) {
                if (!holder.backgroundSet) {
                    holder.backgroundView.setBackgroundColor(selectedColor);
                    holder.backgroundSet = true;
                }
            } else {
                if (holder.backgroundSet) {
                    holder.backgroundView.setBackgroundColor(Color.TRANSPARENT);
                    holder.backgroundSet = false;
                }
            }
        }
    }
}
