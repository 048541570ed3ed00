/*
 * Abstract base for drawables that paint one shape in a color taken from a ColorStateList.
 * setState looks up the color for the new state and invalidates only when the color changed. draw
 * loads that color into a shared anti-aliased Paint, scales its alpha by the drawable's own alpha,
 * and hands the Paint to the subclass's drawShape.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class ColorStateDrawable extends Drawable {
	private final Paint paint;
	private ColorStateList tint;
	private int currentColor;
	private int alpha = 255;

	public ColorStateDrawable(ColorStateList tint) {
		this.tint = tint;
		// Drawing starts with the list's default color until the first setState.
		this.currentColor = tint.getDefaultColor();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public boolean isStateful() {
		return tint.isStateful() || super.isStateful();
	}

	@Override
	public boolean setState(int[] stateSet) {
		boolean didChange = super.setState(stateSet);
		boolean didColorChange = updateColorForState(stateSet);
		return didColorChange || didChange;
	}

	@Override
	public int getOpacity() {
		// Reports translucent whatever the color or alpha, so the view system never treats the
		// drawable as opaque.
		return PixelFormat.TRANSLUCENT;
	}

	private boolean updateColorForState(int[] stateSet) {
		// The current color is the fallback, so a state with no match in the list keeps the last
		// color.
		int color = tint.getColorForState(stateSet, currentColor);
		if (color == currentColor)
			return false;
		else {
			currentColor = color;
			invalidateSelf();
			return true;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		paint.setColor(currentColor);
		paint.setAlpha(applyAlpha(Color.alpha(currentColor)));
		drawShape(canvas, paint);
	}

	/**
	 * Does not recompute currentColor, so the new tint only shows after the next setState that
	 * yields a different color.
	 */
	public void setTint(ColorStateList tint) {
		this.tint = tint;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		invalidateSelf();
	}

	int applyAlpha(int alpha) {
		// Adding alpha>>7 maps 255 to 256, so full alpha leaves the color's alpha unchanged: with
		// color alpha 200, 256*200>>8 = 200, while a drawable alpha of 128 gives 129*200>>8 = 100.
		int scale = this.alpha + (this.alpha >> 7);
		return scale * alpha >> 8;
	}

	@Override
	public int getAlpha() {
		return alpha;
	}

	abstract void drawShape(Canvas canvas, Paint paint);

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
