/*
 * Feeds a RecyclerView with album tiles built from SingleDataHolder items, and narrows them with a
 * word search. The constructor keeps the caller's list as the displayed list and a private copy as
 * the full set. filter rebuilds the displayed list from that copy by ranking each item against the
 * query words. Binding sets the texts and loads the large cover from disk with Picasso; in theme 1
 * it also tints the card from the small cover's dominant Palette color, fading from whatever color
 * the recycled card already shows. A missing large cover triggers a broadcast asking for a
 * download, and taps reach listeners set from outside together with the tile's layout position.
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

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> implements Searchable{



    /**
     * Read once at construction to choose the placeholder, and again at each holder creation and
     * bind, where theme 1 adds the card lookup and the tinting.
     */
    PlaybackControl mSettings;
    Context mContext;
    /**
     * The full, unfiltered set, copied once in the constructor. Both branches of filter rebuild
     * mItems from it, so items added to the caller's list later are never searched.
     */
    ArrayList<SingleDataHolder> mAllItems;
    /**
     * This is the very list passed to the constructor, not a copy, so filter clears and refills
     * the caller's list too. getItemCount and binding both read it.
     */
    public ArrayList<SingleDataHolder> mItems;
    /**
     * Raw resource shown while a cover loads and when loading fails: albumart for theme 0,
     * albumart2 for any other theme index.
     */
    int mPlaceholder;



    /**
     * Gets the tapped view and the tile's layout position, which callers can use as an index into
     * mItems as it stands after the last filter.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public boolean onItemLongClick(View view, int position);
    }

    /**
     * Holds one tile's views. Clicks and long presses are taken by the ripple layout rather than
     * the tile root, and the constructor reads the outer adapter's mSettings.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        ImageView mAlbumArt;
        CustomTextView mTitleView;
        CustomTextView mArtistView;
        CardView mCard;
        MaterialRippleLayout mRipple;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            mAlbumArt = (ImageView) itemView.findViewById(R.id.albumId);
            mTitleView = (CustomTextView) itemView.findViewById(R.id.album);
            mArtistView = (CustomTextView) itemView.findViewById(R.id.artist);
            // mCard is looked up only in theme 1 and stays null otherwise. Every use of it during
            // binding sits behind the same theme 1 check.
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
            // Returning true consumes the long press, so Android does not also deliver a click for
            // it, whether or not a listener is set.
            return true;
        }

        @Override
        public void onClick(View v) {
            if(mListener != null){
                mListener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    OnItemClickListener mListener;
    OnItemLongClickListener mLongListener;

    /**
     * The placeholder is fixed here from the theme at construction time, and a later theme change
     * does not alter it for this adapter.
     */
    public AlbumAdapter(PlaybackControl settings, ArrayList<SingleDataHolder> items, Context context){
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
    }

    /**
     * Ranks are stored on the shared SingleDataHolder objects, so they must be zeroed before each
     * search. Without this, counts from the previous query would add to the new ones.
     */
    void resetRanks(){
        int size = mAllItems.size();
        for(int i = 0; i < size; i++){
            mAllItems.get(i).rank = 0;
        }
    }

    @Override
    public void filter(String query) {
        // Clearing first means both branches rebuild mItems from mAllItems. filter does not notify
        // the RecyclerView, so the caller has to refresh it afterwards.
        mItems.clear();
        // An empty query restores every item in its original order.
        if(query.isEmpty()){
            mItems.addAll(mAllItems);
        } else {
            ArrayList<String> words = MediaUtils.splitWords(query);
            int size = words.size();
            resetRanks();
            // Each word adds at most one to an item: the artist is tested first, and the album
            // only when the artist misses. With two words, an artist holding the first and an
            // album holding the second gives rank 2, and matching one word gives 1. Tests are
            // case-insensitive substring checks.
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
                // Rank 0 means no word matched, so the item is left out. The rest are added in
                // mAllItems order before sortByRank reorders them.
                if(mAllItems.get(i3).rank != 0){
                    mItems.add(mAllItems.get(i3));
                }
            }
            MediaUtils.sortByRank(mItems);
        }
    }

    /**
     * Stores the long-click listener. The returned false is constant and reports nothing.
     */
    public boolean setOnItemLongClickListener(OnItemLongClickListener listener){
        this.mLongListener = listener;
        return false;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // Theme 0 inflates the plain staggered item, and any other index inflates the theme1
        // layout.
        if(mSettings.getThemeIndex() == 0){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_staggered, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_staggered_theme1, parent, false);
        }
        AlbumViewHolder albumViewHolder = new AlbumViewHolder(view);

        return albumViewHolder;
    }


    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, final int position) {
        // The second text shows the artist, then on a new line the item's id after the label
        // Tracks:.
        holder.mTitleView.setText(mItems.get(position).album);
        holder.mArtistView.setText(mItems.get(position).artist + "\n" + "Tracks:" + mItems.get(position).id);
        // The leading "" makes + join the ids as text, with "_" between, so ids 12 and 7 give the
        // key "12_7". The small image below is looked up under the same key, from this item, as a
        // filter can change the list before the load ends.
        final SingleDataHolder item = mItems.get(position);
        final File bigFile = new File(MediaUtils.getBigImagePath(mContext, "" + mItems.get(position).albumId + "_" + mItems.get(position).artistId));
        // Picasso shows mPlaceholder while loading and on failure. The callback changes the card
        // only in theme 1, so in theme 0 both outcomes end with the image alone.
        Picasso.with(mContext).load(bigFile).placeholder(mPlaceholder).error(mPlaceholder).into(holder.mAlbumArt, new Callback() {
            @Override
            public void onSuccess() {
                if(mSettings.getThemeIndex() == 1){
                    File smallFile = new File(MediaUtils.getSmallImagePath(mContext, "" + item.albumId + "_" + item.artistId));
                    if (smallFile.exists()){
                        // If decoding returns null, the card and the texts are left as they are.
                        Bitmap myBitmap = MediaUtils.decodeBitmapFileObject(smallFile);
                        if(myBitmap != null){
                            Palette.generateAsync(myBitmap, new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette p) {
                                    // The dominant swatch is the color covering the most of the
                                    // image. It can be null, and that case leads to the fade back
                                    // to white below.
                                    Palette.Swatch swatch = p.getDominantSwatch();
                                    // The card's tag holds the last color applied to it.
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
                                        // animated and the text colors are left as they were.
                                        // Otherwise the tag is replaced so the next fade starts
                                        // from this color.
                                        if(mColor.color != newColor.color){
                                            // ObjectAnimator drives setCardBackgroundColor by
                                            // property name over 500 ms. ArgbEvaluator blends
                                            // alpha, red, green and blue separately, because
                                            // stepping the packed int would pass through unrelated
                                            // colors.
                                            ObjectAnimator colorFade = ObjectAnimator.ofInt(holder.mCard, "cardBackgroundColor", oldColor, newColor.color).setDuration(500);
                                            colorFade.setEvaluator(new ArgbEvaluator());
                                            colorFade.start();
                                            holder.mTitleView.setTextColor(titleColor);
                                            holder.mArtistView.setTextColor(color);
                                            holder.mCard.setTag(newColor);
                                        }
                                    } else {
                                        // With no swatch, the card fades to white with black title
                                        // and gray artist text, but only if the tag records some
                                        // other color.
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
                        // With no small cover file on disk, the card goes back to white the same
                        // way as when no swatch is found.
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
                // A failed large-cover load also returns a tinted card to white, in theme 1 only.
                if(mSettings.getThemeIndex() == 1) {
                    ColorTag mColor = (ColorTag) holder.mCard.getTag();
                    if (mColor == null) {
                        mColor = new ColorTag();
                        mColor.color = Color.WHITE;
                    }
                    if (mColor.color != Color.WHITE) {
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

        // This is checked at every bind, so each bind of an item whose large cover is still
        // missing sends another download request.
        if(!bigFile.exists()){
            //Download album art
            Intent intent = new Intent();
            intent.setAction("ImageDownloadService");
            intent.putExtra("action", "downloadAlbumArt");
            // The item's Time value, cast to int, is sent under the trackId key, next to the album
            // and artist ids that form the image file key.
            intent.putExtra("trackId", (int)mItems.get(position).Time);
            intent.putExtra("albumId", mItems.get(position).albumId);
            intent.putExtra("artistId", mItems.get(position).artistId);
            mContext.sendBroadcast(intent);
        }

    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the total follows the last filter call.
        return mItems.size();
    }
}
