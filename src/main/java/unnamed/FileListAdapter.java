/*
 * Shows a list of labeled tiles, each pairing a name from one list with a background drawable from
 * a parallel list at the same index. The theme picks one of two layouts, and a tap on a tile's
 * ripple layout reports the view and its layout position to a listener set from outside.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.balysv.materialripple.MaterialRippleLayout;

import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

        CustomTextView mTitle;
        ImageView mBackground;
        MaterialRippleLayout mRipple;

        public FileViewHolder(View itemView) {
            super(itemView);
            mTitle = (CustomTextView) itemView.findViewById(R.id.defaultText);
            mBackground = (ImageView) itemView.findViewById(R.id.defaultImages);
            mRipple = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
            mRipple.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Taps made before a listener is set are ignored.
            if(mListener != null){
                mListener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    ArrayList<String> mNames;
    /**
     * Drawable resource ids matched to mNames by index. The list must have at least as many
     * entries as mNames, since getItemCount counts only mNames.
     */
    ArrayList<Integer> mBackgrounds;
    /**
     * 0 selects list_item_files, and any other value selects list_item_files_theme1.
     */
    int mTheme;
    OnItemClickListener mListener;

    public FileListAdapter(ArrayList<String> names, ArrayList<Integer> images, int theme){
        mNames = names;
        mBackgrounds = images;
        this.mTheme = theme;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if(mTheme == 0){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_files, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_files_theme1, parent, false);
        }
        FileViewHolder fileViewHolder = new FileViewHolder(view);
        return fileViewHolder;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        holder.mTitle.setText(mNames.get(position));
        // setBackgroundResource puts the drawable behind the image view's content rather than
        // setting it as the image source.
        holder.mBackground.setBackgroundResource(mBackgrounds.get(position));
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }
}
