/*
 * Downloads one artist image in the background and stores it in the artist image cache if no file
 * is there yet. downloadImage fetches the bitmap through ImageFetcher, halves it when its longer
 * side is at least 600, writes it and recycles it. An existing empty file is deleted instead, so a
 * later run finds no file and fetches again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Downloads one image of artist into the artist image cache, only if it is not already cached.
 */
public class ImageDownloadTask extends AsyncTask<String, String, String> {
    Context context;
    /**
     * Kept in a field so the catch block can recycle a bitmap that was fetched before a failure.
     */
    Bitmap bitmap;
    String artist;

    public ImageDownloadTask(Context context, String artist) {
        this.context = context;
        this.artist = artist;
    }

    @Override
    protected String doInBackground(String... params) {
        return downloadImage(params);
    }

    protected String downloadImage(String... params) {
        try {
            File file = new File(MediaUtils.getArtistImagePath(context, artist));
            Log.e("imagedownloadservice", file.getPath());
            if (!file.exists()) {
                bitmap = ImageFetcher.fetchBitmap(artist);

                if (bitmap != null) {
                    Log.e("imagedownloadservice", "got bitmap");
                    int max = bitmap.getHeight();
                    max = bitmap.getWidth() > max ? bitmap.getWidth() : max;
                    // The threshold is inclusive: 600x400 becomes 300x200.
                    if (max >= 600)
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                    MediaUtils.saveBitmapToFile(file, bitmap);
                    bitmap.recycle();
                    bitmap = null;
                }
            } else {
                if (file.length() == 0)
                    file.delete();
            }

        } catch (Exception e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
            context = null;
            // Failures are only logged; the task returns null either way.
            Log.e("echoNest", e.toString());
        }

        return null;
    }
}
