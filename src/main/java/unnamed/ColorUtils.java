/*
 * Static colour helpers: one darkens a colour through HSV, the other inverts its red, green and
 * blue channels while keeping alpha.
 */
package unnamed;

import android.graphics.Color;

public class ColorUtils {


    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8F; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    public static int invert(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        // Complementing and then masking to 8 bits gives 255 minus the channel; for example, 0x12
        // becomes 0xED.
        red = ~red;
        red = red & 0xff;
        blue = ~blue;
        blue = blue & 0xff;
        green = ~green;
        green = green & 0xff;

        return Color.argb(alpha, red, green, blue);

    }

}
