/*
 * Binds a list of SingleDataHolder items into a RecyclerView, one row per item with its name and a
 * round thumbnail. Each thumbnail is loaded by Picasso from the small image cache and falls back
 * to a bundled icon while loading or when the file is missing. Row taps are forwarded to an
 * optional OnItemClickListener with the row's current layout position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Held by reference, not copied, so changes to the caller's list show up once the adapter is
     * notified.
     */
    ArrayList<SingleDataHolder> items;

    public AlbumListAdapter(Context context, ArrayList<SingleDataHolder> items) {
        super();
        this.context = context;
        this.items = items;
    }

    /**
     * May stay null; clicks are then ignored.
     */
    OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateItemView(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((AlbumViewHolder) viewHolder, position);

    }

    @Override
    public int getItemCount() {
        return items.size();

    }

    public AlbumViewHolder inflateItemView(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false so that RecyclerView can add the row itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_floating_widget, viewGroup, false);
        return new AlbumViewHolder(itemView);
    }

    public void bindItem(AlbumViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).name);
        File file = null;
        // Uses the same cache keys as AlbumArtPagerAdapter: albumId_artistId when av is 0,
        // otherwise "v" + albumId.
        if (items.get(position).av == 0) {
            file = new File(MediaUtils.getSmallImagePath(context, items.get(position).albumId + "_" + items.get(position).artistId));
        } else {
            file = new File(MediaUtils.getSmallImagePath(context, "v" + items.get(position).albumId));
        }
        // Picasso loads off the main thread; a missing or unreadable file shows the same icon as
        // the placeholder.
        Picasso.with(context)
                .load(file)
                .placeholder(R.raw.micon)
                .error(R.raw.micon)
                .into(holder.thumbnailView);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CustomTextView nameView;
        private CircularImageView thumbnailView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            nameView = (CustomTextView) itemView.findViewById(R.id.displayName);
            thumbnailView = (CircularImageView) itemView.findViewById(R.id.thumbnail);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getLayoutPosition gives the position as currently laid out, which can differ
                // from the adapter position while updates are pending.
                itemClickListener.onItemClick(view, getLayoutPosition());
            }
        }

    }
}
