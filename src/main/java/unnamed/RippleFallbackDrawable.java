package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Stands in for a RippleDrawable below API 21: a circle in the tint's color filling the bounds,
 * drawn only while the pressed state is set.
 */
public class RippleFallbackDrawable extends ColorStateDrawable {
	private boolean pressed;

	public RippleFallbackDrawable(ColorStateList tint) {
		super(tint);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public boolean setState(int[] stateSet) {
		boolean didChange = super.setState(stateSet);
		boolean nowPressed = false;
		for (int state : stateSet) {
			if (state == android.R.attr.state_pressed)
				nowPressed = true;
		}
		if (nowPressed == pressed)
			return didChange;
		pressed = nowPressed;
		invalidateSelf();
		return true;
	}

	@Override
	void drawShape(Canvas canvas, Paint paint) {
		if (pressed) {
			final Rect bounds = getBounds();
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
		}
	}
}
