/*
 * Feeds a RecyclerView grid of artists, each card showing the artist name, a track count and an
 * artist image that Picasso loads from a local file. The constructor keeps the caller's list as
 * the displayed list and a separate copy as the full set. filter rebuilds the displayed list from
 * that copy by counting how many query words each name contains. Binding picks layout and colours
 * from the player's theme index. In theme 1 it tints each card from the image's vibrant Palette
 * swatch and remembers the last colour in a ColorTag on the card. When an image file is missing
 * and downloads are allowed, binding broadcasts a download request.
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

public class ArtistGridAdapter extends RecyclerView.Adapter<ArtistGridAdapter.ArtistViewHolder> implements Searchable {

    Context context;
    /**
     * This is the same list object the constructor received, so filter clears and refills the
     * caller's list as well.
     */
    public ArrayList<SingleDataHolder> displayedArtists;
    /**
     * Holds the starting entries that filter searches; this list is never changed while
     * displayedArtists is cleared and refilled.
     */
    ArrayList<SingleDataHolder> allArtists;
    PlaybackControl player;
    /**
     * Comes from the "artist_download" preference, with a default of true, and decides whether
     * onBindViewHolder sends the download broadcast.
     */
    boolean downloadArtistImages;
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;
    /**
     * The raw resource shown while an image loads and when it fails; it is chosen once, from the
     * theme, in the constructor.
     */
    int placeholderRes;

    public ArtistGridAdapter(Context c, PlaybackControl p, ArrayList<SingleDataHolder> artists) {
        downloadArtistImages = c.getSharedPreferences(MediaUtils.prefName, Context.MODE_MULTI_PROCESS).getBoolean("artist_download", true);
        allArtists = new ArrayList<>();
        player = p;
        context = c;
        displayedArtists = artists;
        // Copies the element references before any filtering, so filter always starts from the
        // full starting set.
        allArtists.addAll(artists);
        if (player.getThemeIndex() == 0) {
            placeholderRes = R.raw.artistart;
        } else {
            placeholderRes = R.raw.artistart2;
        }
    }

    /**
     * Sets every entry's rank to zero so that counts from an earlier query do not carry into the
     * next one.
     */
    void resetRanks() {
        for (int i = 0, l = allArtists.size(); i < l; i++) {
            allArtists.get(i).rank = 0;
        }
    }

    /**
     * Ranks each artist by how many query words its name contains, ignoring case, keeps those with
     * a rank above zero, then orders them with MediaUtils.sortByRank. If splitWords yields "the"
     * and "beat", "The Beatles" scores 2 and "Heartbeat" scores 1. An empty query restores the
     * full set. No adapter change notification is sent from here.
     */
    @Override
    public void filter(String string) {
        displayedArtists.clear();
        if (string.isEmpty()) {
            displayedArtists.addAll(allArtists);
        } else {
            ArrayList<String> words = MediaUtils.splitWords(string);
            int wordsCount = words.size();
            resetRanks();
            for (int i = 0; i < wordsCount; i++) {
                for (int j = 0, l = allArtists.size(); j < l; j++) {
                    // Each query word adds at most one to an artist, but a word that appears twice
                    // in the query is counted twice.
                    if (allArtists.get(j).artist.toLowerCase().contains(words.get(i).toLowerCase()))
                        allArtists.get(j).rank++;
                }
            }
            for (int i = 0, l = allArtists.size(); i < l; i++) {
                if (allArtists.get(i).rank != 0) {
                    displayedArtists.add(allArtists.get(i));
                }
            }
            MediaUtils.sortByRank(displayedArtists);
        }
    }

    /**
     * Stores the listener and returns false in every case.
     */
    public boolean setOnItemLongClickListener(ItemLongClickListener l) {
        longClickListener = l;
        return false;
    }

    public void setOnItemClickListener(ItemClickListener l) {
        clickListener = l;
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Theme 0 inflates the plain grid layout, and every other index inflates the theme1
        // layout.
        if (player.getThemeIndex() == 0) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_grid_album, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_grid_album_theme1, parent, false);
        }
        return new ArtistViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final ArtistViewHolder holder, int position) {
        // The holder's id field is shown here as the artist's track count.
        holder.artistText.setText(displayedArtists.get(position).id + " Tracks");
        holder.albumText.setText(displayedArtists.get(position).artist);
        final File artImage = new File(MediaUtils.getArtistImagePath(context, displayedArtists.get(position).artist));
        // The placeholder covers both the loading state and the failed state; fit() waits for the
        // target's size and then centre-crops to it.
        Picasso.with(context)
                .load(artImage)
                .placeholder(placeholderRes)
                .fit()
                .centerCrop()
                .error(placeholderRes)
                .into(holder.albumArt, new Callback() {
                    @Override
                    public void onSuccess() {
                        // theme 1 tints the card with colours taken from the artist image
                        if (player.getThemeIndex() == 1) {
                            // A zero-length file is handled like a missing one and resets the card
                            // to white.
                            if (artImage.exists() && artImage.length() > 0) {
                                // A small 50x50 target keeps Palette's sampling cheap; a null
                                // bitmap leaves the card as it is.
                                Bitmap bitmap = MediaUtils.decodeScaledFileObject(artImage, 50, 50);
                                if (bitmap != null) {
                                    Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(Palette palette) {
                                            Palette.Swatch swatch = palette.getVibrantSwatch();
                                            // The tag holds the colour the card was last animated
                                            // to. An untagged card counts as white, so its first
                                            // swatch animates from white.
                                            ColorTag colorTag = (ColorTag) holder.cardView.getTag();
                                            if (colorTag == null) {
                                                colorTag = new ColorTag();
                                                colorTag.color = Color.WHITE;
                                            }
                                            if (swatch != null) {
                                                ColorTag colorTag2 = new ColorTag();
                                                colorTag2.color = swatch.getRgb();
                                                int bodyColor = swatch.getBodyTextColor();
                                                int titleColor = swatch.getTitleTextColor();
                                                // Skips the animation and the text recolouring when
                                                // the card already shows this colour, for example
                                                // when the same artist is bound again.
                                                if (colorTag.color != colorTag2.color) {
                                                    // Animates the CardView's cardBackgroundColor over
                                                    // 500 ms. ArgbEvaluator blends each channel
                                                    // separately rather than interpolating the packed
                                                    // int, which would pass through unrelated colours.
                                                    ObjectAnimator animator = ObjectAnimator.ofInt(holder.cardView, "cardBackgroundColor", colorTag.color, colorTag2.color).setDuration(500);
                                                    animator.setEvaluator(new ArgbEvaluator());
                                                    animator.start();
                                                    holder.albumText.setTextColor(titleColor);
                                                    holder.artistText.setTextColor(bodyColor);
                                                    holder.cardView.setTag(colorTag2);
                                                }
                                            } else {
                                                if (colorTag.color != Color.WHITE) {
                                                    ObjectAnimator animator = ObjectAnimator.ofInt(holder.cardView, "cardBackgroundColor", colorTag.color, Color.WHITE).setDuration(500);
                                                    animator.setEvaluator(new ArgbEvaluator());
                                                    animator.start();
                                                    colorTag.color = Color.WHITE;
                                                    holder.cardView.setTag(colorTag);
                                                    holder.albumText.setTextColor(Color.BLACK);
                                                    holder.artistText.setTextColor(Color.GRAY);
                                                }
                                            }
                                        }
                                    });
                                }

                            } else {
                                // Uses the same white reset as the no-swatch case, here for an
                                // image file that is missing or empty.
                                ColorTag colorTag = (ColorTag) holder.cardView.getTag();
                                if (colorTag == null) {
                                    colorTag = new ColorTag();
                                    colorTag.color = Color.WHITE;
                                }
                                if (colorTag.color != Color.WHITE) {
                                    ObjectAnimator animator = ObjectAnimator.ofInt(holder.cardView, "cardBackgroundColor", colorTag.color, Color.WHITE).setDuration(500);
                                    animator.setEvaluator(new ArgbEvaluator());
                                    animator.start();
                                    colorTag.color = Color.WHITE;
                                    holder.cardView.setTag(colorTag);
                                    holder.albumText.setTextColor(Color.BLACK);
                                    holder.artistText.setTextColor(Color.GRAY);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed load resets a tinted card to white, so a recycled card does not
                        // keep the previous artist's colour.
                        if (player.getThemeIndex() == 1) {
                            ColorTag colorTag = (ColorTag) holder.cardView.getTag();
                            if (colorTag == null) {
                                colorTag = new ColorTag();
                                colorTag.color = Color.WHITE;
                            }
                            if (colorTag.color != Color.WHITE) {
                                ObjectAnimator animator = ObjectAnimator.ofInt(holder.cardView, "cardBackgroundColor", colorTag.color, Color.WHITE).setDuration(500);
                                animator.setEvaluator(new ArgbEvaluator());
                                animator.start();
                                colorTag.color = Color.WHITE;
                                holder.cardView.setTag(colorTag);
                                holder.albumText.setTextColor(Color.BLACK);
                                holder.artistText.setTextColor(Color.GRAY);
                            }
                        }
                    }
                });
        // Runs on every bind while the file is absent, so scrolling past the same artist repeats
        // the request. The broadcast carries the action "artistImageDownload" and the artist name.
        if (!artImage.exists() && downloadArtistImages) {
            Intent intent = new Intent();
            intent.setAction("ImageDownloadService");
            intent.putExtra("action", "artistImageDownload");
            intent.putExtra("artist", displayedArtists.get(position).artist);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public int getItemCount() {
        return displayedArtists.size();
    }

    public interface ItemClickListener {
        public void onItemClick(View v, int position);
    }

    public interface ItemLongClickListener {
        public boolean onItemLongClick(View v, int position);
    }

    /**
     * Listens for clicks on the ripple wrapper rather than the item root, and reports the holder's
     * layout position to the adapter's listeners.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView albumArt;
        CardView cardView;
        CustomTextView artistText;
        CustomTextView albumText;
        MaterialRippleLayout rippleLayout;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            albumArt = (ImageView) itemView.findViewById(R.id.albumId);
            albumText = (CustomTextView) itemView.findViewById(R.id.album);
            artistText = (CustomTextView) itemView.findViewById(R.id.artist);
            if (player.getThemeIndex() == 1) {
                // Stays null outside theme 1; the colour code in onBindViewHolder touches it only
                // in theme 1.
                cardView = (CardView) itemView.findViewById(R.id.card_view);
            }
            rippleLayout = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
            rippleLayout.setOnClickListener(this);
            rippleLayout.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getLayoutPosition());
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped until setOnItemClickListener has been called.
            if (clickListener != null)
                clickListener.onItemClick(v, getLayoutPosition());
        }
    }

}
