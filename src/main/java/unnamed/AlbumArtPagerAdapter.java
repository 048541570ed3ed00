/*
 * Supplies one ImageView per track for a DirectionalViewPager, showing cached artwork when a
 * non-empty full-size file exists. For audio tracks, a missing file triggers an
 * ImageDownloadService broadcast. For other tracks, a VideoFrameTask grabs a frame from the media
 * file, writes both cache files, then refreshes the pager. Because getItemPosition returns
 * POSITION_NONE, every notifyDataSetChanged rebuilds all pages, so images written after a page was
 * built appear on the next refresh. The track count, tracks and paths all come from the
 * PlaybackControl source, which setDataSource can swap.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Util.SingleDataHolder;

import java.io.File;

public class AlbumArtPagerAdapter extends PagerAdapter {
    Context context;
    /**
     * Read on every getCount and instantiateItem call, so swapping it changes what the next
     * rebuild shows.
     */
    PlaybackControl dataSource;
    /**
     * Raw resource shown when no cached image could be decoded; it is picked once from the theme
     * index at construction, so later theme changes do not affect it.
     */
    int placeholderRes;
    /**
     * Decoded once and drawn over every found image in instantiateItem.
     */
    Bitmap defaultBitmap;

    public AlbumArtPagerAdapter(Context context, PlaybackControl dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        this.defaultBitmap = MediaUtils.decodeBitmapResource(context.getResources(), R.drawable.overview);
        if (dataSource.getThemeIndex() == 0)
            placeholderRes = R.raw.sasuke;
        else
            placeholderRes = R.raw.sasuke2;

    }

    public void setDataSource(PlaybackControl dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return dataSource.getTrackCount();

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Bitmap extractedBitmap = null;
        File file = null;
        SingleDataHolder track = dataSource.getTrack(position);
        // Audio art is cached under albumId_artistId. Anything else is cached under "v" + id,
        // the key VideoFrameTask writes.
        if (track.av == 0) {
            file = new File(MediaUtils.getBigImagePath(context, track.albumId + "_" + track.artistId));
            // An empty file counts as missing. The request goes out, but this page still shows the
            // placeholder; the new image appears only once the pager rebuilds its pages.
            if (!file.exists() || file.length() == 0) {
                Intent intent = new Intent();
                intent.setAction("ImageDownloadService");
                intent.putExtra("action", "downloadAlbumArt");
                intent.putExtra("trackId", track.id);
                intent.putExtra("albumId", track.albumId);
                intent.putExtra("artistId", track.artistId);
                context.sendBroadcast(intent);
            } else {
                extractedBitmap = MediaUtils.decodeBitmapFileObject(file);

            }
        } else {
            file = new File(MediaUtils.getBigImagePath(context, "v" + track.id));
            if (!file.exists() || file.length() == 0) {
                String path = null;
                // The frame task starts only if the media file is on disk; otherwise the page
                // keeps the placeholder and no task is started.
                if (new File(path = dataSource.getPath(position)).exists())
                    (new VideoFrameTask()).execute(path, track.id + "");
            } else {
                extractedBitmap = MediaUtils.decodeBitmapFileObject(file);
            }
        }

        // Found images get the default overlay and a shadow; the placeholder is used as decoded.
        if (extractedBitmap == null)
            extractedBitmap = MediaUtils.decodeBitmapResource(context.getResources(), placeholderRes);
        else {
            extractedBitmap = MediaUtils.overlayBitmaps(extractedBitmap, defaultBitmap);
            extractedBitmap = MediaUtils.addShadow(extractedBitmap);
        }


        imageView.setImageBitmap(extractedBitmap);
        DirectionalViewPager viewPager = (DirectionalViewPager) container;
        // Added at index 0 of the container; isViewFromObject matches by identity, so the returned
        // ImageView is itself the page key.
        viewPager.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((DirectionalViewPager) container).removeView((View) object);
    }

    class VideoFrameTask extends AsyncTask<String, String, String> {
        /**
         * Written by extractFrame in the background and read by finishLoad afterwards; it is true
         * only when a frame was decoded and saved.
         */
        boolean success;

        @Override
        protected String doInBackground(String... params) {

            return extractFrame(params);
        }

        @Override
        protected void onPostExecute(String path) {
            finishLoad(path);
        }

        /**
         * Runs on the UI thread after extraction. Pages are refreshed only on success, but
         * refreshQueue is called in every case.
         */
        protected void finishLoad(String path) {
            if (success)
                AlbumArtPagerAdapter.this.notifyDataSetChanged();
            dataSource.refreshQueue();
            super.onPostExecute(path);
        }


        /**
         * params[0] is the media path and params[1] the track id as text; both cache files use the
         * key "v" + id.
         */
        protected String extractFrame(String... params) {
            String path = params[0];
            String id = params[1];
            try {

                File file = new File(MediaUtils.getBigImagePath(context, "v" + id));
                File small = new File(MediaUtils.getSmallImagePath(context, "v" + id));
                // Extraction runs if either file is missing, so a missing small file alone causes
                // a fresh frame grab and a page refresh.
                if (!file.exists() || !small.exists()) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(path);

                    Bitmap bitmap = mmr.getFrameAtTime();
                    mmr.release();
                    if (bitmap != null) {
                        // Existing files are left as they are; only the missing ones are written.
                        if (!file.exists()) {
                            MediaUtils.saveBitmapToFile(file, bitmap);
                        }
                        if (!small.exists()) {
                            // The small copy is forced to 100x100 regardless of the frame's aspect
                            // ratio.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                            MediaUtils.saveBitmapToFile(small, bitmap);
                        }
                        bitmap.recycle();
                        success = true;
                    } else
                        success = false;
                } else {
                    // When both files exist, empty ones are deleted and success is false, so no
                    // refresh happens; the next instantiateItem then sees a missing file and
                    // starts a new task.
                    if (file.length() == 0)
                        file.delete();
                    if (small.length() == 0)
                        small.delete();
                    success = false;
                }
            } catch (Exception e) {
                // Any failure leaves success false, so finishLoad skips the refresh but still
                // calls refreshQueue.
                success = false;
                Log.e("Something wrong Dude", e.toString());
            }
            return null;
        }
    }
}
