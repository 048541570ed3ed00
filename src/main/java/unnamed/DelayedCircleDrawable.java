/*
 * Draws a filled circle of fixed diameter that hides itself 100 ms after scheduleStart. The circle
 * is drawn while delayPassed is false. The scheduled runnable sets delayPassed and clears running.
 * reset (which stop also calls) cancels a pending run, clears both flags and redraws the circle.
 * start does nothing.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;

public class DelayedCircleDrawable extends ColorStateDrawable implements
		Animatable {
	private final int diameter;
	private boolean delayPassed;
	private boolean running;

	public DelayedCircleDrawable(ColorStateList tint, int diameter) {
		super(tint);
		this.diameter = diameter;
	}

	@Override
	public int getIntrinsicWidth() {
		return diameter;
	}

	@Override
	public int getIntrinsicHeight() {
		return diameter;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		reset();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void drawShape(Canvas canvas, Paint paint) {
		if (!delayPassed) {
			final Rect bounds = getBounds();
			float cx = bounds.centerX();
			float cy = bounds.centerY();
			// Integer division: a diameter of 25 gives a radius of 12.
			float radius = diameter / 2;
			canvas.drawCircle(cx, cy, radius, paint);
		}
	}

	public void scheduleStart() {
		// Runs through the drawable's Callback, so the drawable must be attached to a view for the
		// circle to hide.
		scheduleSelf(startRunnable, SystemClock.uptimeMillis() + 100);
		running = true;
	}

	public void reset() {
		delayPassed = false;
		running = false;
		unscheduleSelf(startRunnable);
		invalidateSelf();
	}

	private Runnable startRunnable = new Runnable() {
		@Override
		public void run() {
			delayPassed = true;
			invalidateSelf();
			running = false;
		}
	};
}
