/*
 * Album grid in which the first tile is a collage of up to four small covers and every other tile
 * shows one item's large cover. getItemViewType marks position 0 as type 2, and onCreateViewHolder
 * inflates the four-image layout for that type. The holder recognises that layout because it has
 * no single image view. The collage files are chosen once in the constructor from the initial
 * items. For the other tiles, filtering, clicks, Palette tinting in theme 1 and download
 * broadcasts work with the caller's list as the displayed list and a private copy as the full set.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AlbumTrackAdapter extends RecyclerView.Adapter<AlbumTrackAdapter.AlbumTrackViewHolder> implements  Searchable {



    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public boolean onItemLongClick(View view, int position);
    }

    public class AlbumTrackViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener, View.OnLongClickListener {

        ImageView mAlbumArt;
        /**
         * Filled only for the collage layout, in order from albumId1 to albumId4. For ordinary
         * tiles all four entries stay null.
         */
        ImageView[] mArtImages = new ImageView[4];
        CustomTextView mTitleView;
        CustomTextView mArtistView;
        CardView mCard;

        MaterialRippleLayout mRipple;

        public AlbumTrackViewHolder(View itemView) {
            super(itemView);
            mAlbumArt = (ImageView) itemView.findViewById(R.id.albumId);

            // A missing albumId view is what identifies the collage layout. Ordinary tiles keep
            // mAlbumArt and leave mArtImages empty.
            if(mAlbumArt == null){
                mArtImages[0] = (ImageView) itemView.findViewById(R.id.albumId1);
                mArtImages[1] = (ImageView) itemView.findViewById(R.id.albumId2);
                mArtImages[2] = (ImageView) itemView.findViewById(R.id.albumId3);
                mArtImages[3] = (ImageView) itemView.findViewById(R.id.albumId4);
            }

            mTitleView = (CustomTextView) itemView.findViewById(R.id.album);
            mArtistView = (CustomTextView) itemView.findViewById(R.id.artist);
            // mCard is looked up only in theme 1 and stays null otherwise. Every use of it during
            // binding is behind the same theme 1 check.
            if(mSettings.getThemeIndex() == 1)
                mCard = (CardView) itemView.findViewById(R.id.card_view);
            mRipple = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
            mRipple.setOnClickListener(this);
            mRipple.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            if(mLongListener != null){
                mLongListener.onItemLongClick(v, getLayoutPosition());
            }
            // Returning true consumes the long press, so no click is delivered for it, with or
            // without a listener.
            return true;
        }

        @Override
        public void onClick(View v) {
            if(mListener != null){
                mListener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    /**
     * Holds the four cover files for the collage tile and is replaced in the constructor. filter
     * does not recompute it, so the collage keeps the covers found among the initial items.
     */
    File[] mArtFiles = new File[4];
    PlaybackControl mSettings;
    Context mContext;
    ArrayList<SingleDataHolder> mAllItems;
    /**
     * This is the list passed to the constructor, not a copy, so filter clears and refills the
     * caller's list as well.
     */
    public ArrayList<SingleDataHolder> mItems;
    int mPlaceholder;
    OnItemClickListener mListener;
    OnItemLongClickListener mLongListener;

    public AlbumTrackAdapter(PlaybackControl settings, ArrayList<SingleDataHolder> items, Context context){
        if(settings.getThemeIndex() == 0){
            mPlaceholder = R.raw.albumart;
        } else {
            mPlaceholder = R.raw.albumart2;
        }
        mAllItems = new ArrayList<SingleDataHolder>();
        mSettings = settings;
        mItems = items;
        mAllItems.addAll(items);
        mContext = context;
        // Must run after mContext is assigned, because findAlbumArtFiles builds the image paths
        // from it.
        mArtFiles = findAlbumArtFiles(items);
    }

    // Collects up to four existing small album art files; missing slots get an empty file
    File[] findAlbumArtFiles(ArrayList<SingleDataHolder> items){
        int size = items.size();
        File[] mArts = new File[4];
        int foundfiles = 0;


        // Scans in list order and keeps the first four items whose small cover exists. With six
        // items where only the second, fourth and fifth have files, slots 0 to 2 take those three
        // and slot 3 is padded.
        for(int i = 0; i < size; i++){
            File smallFile = new File(MediaUtils.getSmallImagePath(mContext, "" + items.get(i).albumId + "_" + items.get(i).artistId));
            // The limit is checked before the existence test, so the loop ends on the item after
            // the fourth find.
            if (foundfiles == 4){
                break;
            }
            if(smallFile.exists()){
                mArts[foundfiles] = smallFile;
                foundfiles++;
            }
        }

        // Padding leaves no slot null, so binding can hand each of the four entries to Picasso.
        if(foundfiles < 4){
            for(int i2 = foundfiles; i2 < 4; i2++){
                mArts[i2] = new File("");
            }
        }

        return mArts;
    }

    /**
     * Ranks are stored on the shared items, so they must be zeroed before each search or counts
     * from the previous query would carry over.
     */
    void resetRanks(){
        int size = mAllItems.size();
        for(int i = 0; i < size; i++){
            mAllItems.get(i).rank = 0;
        }
    }

    @Override
    public void filter(String query) {
        // Both branches rebuild mItems from mAllItems. The RecyclerView is not notified here, so
        // the caller must refresh it.
        mItems.clear();
        if(query.isEmpty()){
            mItems.addAll(mAllItems);
        } else {
            ArrayList<String> words = MediaUtils.splitWords(query);
            int size = words.size();
            resetRanks();
            // Each word adds at most one per item, tested on the artist first and on the album
            // only if the artist misses. An item matching two of three words therefore ranks 2.
            for(int i = 0; i < size; i++){
                int newsize = mAllItems.size();
                for(int i2 = 0; i2 < newsize; i2++){
                    if(mAllItems.get(i2).artist.toLowerCase().contains(words.get(i).toLowerCase())){
                        mAllItems.get(i2).rank++;
                    } else if(mAllItems.get(i2).album.toLowerCase().contains(words.get(i).toLowerCase())){
                        mAllItems.get(i2).rank++;
                    }
                }
            }
            int size2 = mAllItems.size();
            for(int i3 = 0; i3 < size2; i3++){
                // Items with rank 0 matched no word and are dropped before sortByRank orders the
                // rest.
                if(mAllItems.get(i3).rank != 0){
                    mItems.add(mAllItems.get(i3));
                }
            }
            MediaUtils.sortByRank(mItems);
        }
    }

    public boolean setOnItemLongClickListener(OnItemLongClickListener listener){
        this.mLongListener = listener;
        return false;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 2, the collage, and every other position gets type 1. After a
        // filter, whichever item comes first is drawn as the collage.
        return (position == 0) ? 2 : 1;
    }

    @Override
    public AlbumTrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if(mSettings.getThemeIndex() == 0){
            // Type 2 inflates the album_track layout with four image views, and the theme chooses
            // between its plain and theme1 versions.
            if(viewType == 2){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_staggered_album_track, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_staggered, parent, false);
            }
        } else {
            if(viewType == 2){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_staggered_album_track_theme1, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_staggered_theme1, parent, false);
            }
        }
        AlbumTrackViewHolder albumViewHolder = new AlbumTrackViewHolder(view);

        return albumViewHolder;
    }

    @Override
    public void onBindViewHolder(final AlbumTrackViewHolder holder, final int position) {
        holder.mTitleView.setText(mItems.get(position).album);
        File bigFile = null;
        // The collage tile leaves out the artist name, shows only the id line, and loads the four
        // collage files into the four image views.
        if(position == 0){
            holder.mArtistView.setText("\n" + "Tracks:" + mItems.get(position).id);
            for(int i = 0; i < 4; i++){
                // Each slot uses mPlaceholder for loading and failure and has no callback, so the
                // collage card is never tinted.
                Picasso.with(mContext).load(mArtFiles[i]).placeholder(mPlaceholder).error(mPlaceholder).into(holder.mArtImages[i]);
            }
        } else {
            // bigFile stays null for position 0. Both later blocks that use it repeat the position
            // != 0 check.
            bigFile = new File(MediaUtils.getBigImagePath(mContext, "" + mItems.get(position).albumId + "_" + mItems.get(position).artistId));
            holder.mArtistView.setText(mItems.get(position).artist + "\n" + "Tracks:" + mItems.get(position).id);
        }

        if(position != 0){
            // Ordinary tiles load the large image under the ids joined by "_",
            // e.g. 12 and 7 give "12_7". The callback keeps this tile's item, as a filter can change
            // the list before the load ends.
            final SingleDataHolder item = mItems.get(position);
            // Picasso shows mPlaceholder while loading and on failure, and the callback changes
            // the card only in theme 1.
            Picasso.with(mContext).load(bigFile).placeholder(mPlaceholder).error(mPlaceholder).into(holder.mAlbumArt, new Callback() {
                @Override
                public void onSuccess() {
                    if(mSettings.getThemeIndex() == 1){
                        File smallFile = new File(MediaUtils.getSmallImagePath(mContext, "" + item.albumId + "_" + item.artistId));
                        if (smallFile.exists()) {
                            Bitmap myBitmap = MediaUtils.decodeBitmapFileObject(smallFile);
                            if(myBitmap != null){
                                Palette.generateAsync(myBitmap, new Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(Palette p) {
                                        // The dominant swatch can be null, and that case fades the
                                        // card back to white.
                                        Palette.Swatch swatch = p.getDominantSwatch();
                                        // The card's tag holds the last color applied.
                                        // Color.WHITE marks the uncolored default.
                                        ColorTag mColor = (ColorTag) holder.mCard.getTag();
                                        if (mColor == null) {
                                            mColor = new ColorTag();
                                            mColor.color = Color.WHITE;
                                        }
                                        if (swatch != null) {
                                            ColorTag newColor = new ColorTag();
                                            newColor.color = swatch.getRgb();
                                            int color = swatch.getBodyTextColor();
                                            int titleColor = swatch.getTitleTextColor();
                                            int oldColor = mColor.color;
                                            // When the card already shows this color, nothing is
                                            // animated. Otherwise the tag takes the new color so
                                            // the next fade starts from it.
                                            if(mColor.color != newColor.color){
                                                // setCardBackgroundColor is driven by property name
                                                // over 500 ms. ArgbEvaluator blends each color
                                                // channel separately instead of stepping the packed
                                                // int.
                                                ObjectAnimator colorFade = ObjectAnimator.ofInt(holder.mCard, "cardBackgroundColor", oldColor, newColor.color).setDuration(500);
                                                colorFade.setEvaluator(new ArgbEvaluator());
                                                colorFade.start();
                                                holder.mTitleView.setTextColor(titleColor);
                                                holder.mArtistView.setTextColor(color);
                                                holder.mCard.setTag(newColor);
                                            }
                                        } else {
                                            // With no swatch, the card fades to white with black
                                            // title and gray artist text, only if the tag records
                                            // another color.
                                            if (mColor.color != Color.WHITE){
                                                ObjectAnimator colorFade = ObjectAnimator.ofInt(holder.mCard, "cardBackgroundColor", mColor.color, Color.WHITE).setDuration(500);
                                                colorFade.setEvaluator(new ArgbEvaluator());
                                                colorFade.start();
                                                holder.mTitleView.setTextColor(Color.BLACK);
                                                holder.mArtistView.setTextColor(Color.GRAY);
                                                mColor.color = Color.WHITE;
                                                holder.mCard.setTag(mColor);
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            // If no small cover exists on disk, the card returns to white as in
                            // the no-swatch case.
                            ColorTag mColor = (ColorTag) holder.mCard.getTag();
                            if (mColor == null) {
                                mColor = new ColorTag();
                                mColor.color = Color.WHITE;
                            }
                            if (mColor.color != Color.WHITE){
                                ObjectAnimator colorFade = ObjectAnimator.ofInt(holder.mCard, "cardBackgroundColor", mColor.color, Color.WHITE).setDuration(500);
                                colorFade.setEvaluator(new ArgbEvaluator());
                                colorFade.start();
                                mColor.color = Color.WHITE;
                                holder.mTitleView.setTextColor(Color.BLACK);
                                holder.mArtistView.setTextColor(Color.GRAY);
                                holder.mCard.setTag(mColor);
                            }
                        }
                    }
                }

                @Override
                public void onError() {
                    // A failed large-cover load also returns a tinted card to white, in theme 1
                    // only.
                    if(mSettings.getThemeIndex() == 1){
                        ColorTag mColor = (ColorTag) holder.mCard.getTag();
                        if (mColor == null) {
                            mColor = new ColorTag();
                            mColor.color = Color.WHITE;
                        }
                        if (mColor.color != Color.WHITE){
                            ObjectAnimator colorFade = ObjectAnimator.ofInt(holder.mCard, "cardBackgroundColor", mColor.color, Color.WHITE).setDuration(500);
                            colorFade.setEvaluator(new ArgbEvaluator());
                            colorFade.start();
                            mColor.color = Color.WHITE;
                            holder.mTitleView.setTextColor(Color.BLACK);
                            holder.mArtistView.setTextColor(Color.GRAY);
                            holder.mCard.setTag(mColor);
                        }
                    }
                }
            });
        }

        if(position != 0){
            // This is checked at every bind, so each bind while the large cover is still missing
            // sends another download request.
            if(!bigFile.exists()){
                //Download album art
                Intent intent = new Intent();
                intent.setAction("ImageDownloadService");
                intent.putExtra("action", "downloadAlbumArt");
                // The item's Time value, cast to int, is sent as trackId, alongside the album and
                // artist ids that key the image files.
                intent.putExtra("trackId", (int)mItems.get(position).Time);
                intent.putExtra("albumId", mItems.get(position).albumId);
                intent.putExtra("artistId", mItems.get(position).artistId);
                mContext.sendBroadcast(intent);
            }
        }

    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the collage tile is included in the total.
        return mItems.size();
    }
}
