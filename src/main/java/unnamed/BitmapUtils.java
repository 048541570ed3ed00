/*
 * Two small bitmap helpers: one converts density-independent pixels to pixels, the other recolors
 * a bitmap while keeping its alpha.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {
    public static int dpToPx(int dp, Resources res) {
        // Rounds to the nearest pixel: at density 1.5, 11 dp gives 16.5 + 0.5, which truncates to
        // 17 px.
        return (int) ((res.getDisplayMetrics().density)*dp + 0.5f);
    }

    public static Bitmap tintBitmap(Bitmap image, int tintColor)
    {
        final int B, G, R;
        R=Color.red(tintColor);
        G=Color.green(tintColor);
        B=Color.blue(tintColor);
        // A mutable input is changed in place and returned; an immutable one is copied first.
        Bitmap adjustedImage = image.isMutable() ? image : image.copy(image.getConfig(), true);
        int h = adjustedImage.getHeight();
        int w = adjustedImage.getWidth();
        int[] pixels = new int[h * w];
        adjustedImage.getPixels(pixels, 0, w, 0, 0, w, h);
        for(int i = 0; i < pixels.length; i++)
            if(pixels[i]!=Color.TRANSPARENT)
                pixels[i] = Color.argb(Color.alpha(pixels[i]), R, G, B);
        adjustedImage.setPixels(pixels, 0, w, 0, 0, w, h);
        return adjustedImage;
    }
}
