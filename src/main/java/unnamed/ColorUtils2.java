package unnamed;

import android.graphics.Color;

/**
 * Various color handling utilities.
 */
public class ColorUtils2 {

	/**
	 * Returns the inverted color, keeping the alpha of the given color.
	 */
	public static int invert(int c) {
		int a = Color.alpha(c);
		// For example, 0xFF102030 becomes 0xFFEFDFCF.
		int r = 255 - Color.red(c);
		int g = 255 - Color.green(c);
		int b = 255 - Color.blue(c);
		return Color.argb(a, r, g, b);
	}

	/**
	 * Lower the brightness of the given color by 20%
	 */
	public static int darken(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Only the HSV value is scaled, so hue and saturation are kept, and the result is opaque.
		hsv[2] *= .8f;
		return Color.HSVToColor(hsv);
	}

}
