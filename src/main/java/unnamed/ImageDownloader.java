package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * Caches the image for artist at the artist image path. An existing non-empty file means no download
 * happens.
 */
public class ImageDownloader extends AsyncTask<String, Void, String> {

	Context context;
	String artist;
	Bitmap bitmap;


	@Override
	protected String doInBackground(String... params) {
		return downloadImage(params);
	}

	public ImageDownloader(Context c, String artist) {
		this.context = c;
		this.artist = artist;
	}

	protected String downloadImage(String... params) {

		//get path to the file that stores the bitmap
		try {
			File file = new File(MediaUtils.getArtistImagePath(context, artist));
			Log.e("imagedownloadservice", file.getPath());
			if (!file.exists()) {
				bitmap = ImageFetcher.fetchBitmap(artist);
				//if bitmap exists
				if (bitmap != null) {
					Log.e("imagedownloadservice", "got bitmap");
					// halve the bitmap when its larger side is 600 or more
					int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
					if (size >= 600) {
						// 1200x800 becomes 600x400. A 599x500 image is kept as is.
						bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
					}

					//saving the bitmap and releasing it
					MediaUtils.saveBitmapToFile(file, bitmap);
					bitmap.recycle();
					bitmap = null;
				}

			} else if (file.length() == 0) {
				// An empty file is deleted so a later run downloads the image again.
				file.delete();
			}
		} catch (Exception e) {
			//on any error, release the bitmap and clear references
			if (bitmap != null) {
				bitmap.recycle();

			}
			bitmap = null;
			context = null;
			Log.e("echoNest", e.toString());

		}
		// Always null, so success is visible only through the cached file.
		return null;
	}
}
