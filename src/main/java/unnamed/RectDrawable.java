package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A {@link android.graphics.drawable.Drawable} that fills its bounds with a rectangle
 * in the specified color
 */
public class RectDrawable extends ColorStateDrawable {

	public RectDrawable(ColorStateList tint) {
		super(tint);
	}

	@Override
	void drawShape(Canvas canvas, Paint paint) {
		// Fills the whole bounds; with empty bounds nothing is drawn.
		canvas.drawRect(getBounds(), paint);
	}
}
