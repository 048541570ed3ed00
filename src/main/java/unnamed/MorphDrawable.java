/*
 * Draws a filled shape that morphs between a small circle and a larger square with one sharp
 * corner, and blends its fill between the normal and pressed colors by the same progress value.
 * animateToChecked and animateToUnchecked start a frame loop in checkRunnable. The loop
 * reschedules itself about every 16 ms, maps elapsed time through the interpolator into
 * setProgress, and notifies the MorphListener on its last frame. setProgress and onBoundsChange
 * both rebuild the shared path through updatePath, and drawShape fills that path.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class MorphDrawable extends ColorStateDrawable implements Animatable {

    /**
     * True from an animateTo call that schedules frames until the final frame or stop().
     */
    private boolean running = false;

    public interface MorphListener {
        void onChecked();

        void onUnchecked();
    }

    /**
     * Morph amount from 0 to 1: at 0 the shape is a circle of diameter size in the normal color,
     * at 1 a square as wide as the shorter bounds side in the pressed color.
     */
    private float progress = 0;
    private MorphListener listener;
    private float size;
    /**
     * Sets the direction: true animates progress toward 0, false toward 1.
     */
    private boolean checked = false;
    private int bottomOffset;
    private int pressedColor;
    private int normalColor;

    /**
     * @param color colors for the pressed and normal states
     * @param size  initial size
     */
    public MorphDrawable(ColorStateList color, int size) {
        super(color);
        this.size = size;
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                long time = SystemClock.uptimeMillis();
                long dt = time - startTime;
                // A duration of 0 skips straight to the final frame.
                if (dt < duration) {
                    float t = interpolator.getInterpolation((float) dt / duration);
                    // next frame in about 16 ms
                    scheduleSelf(checkRunnable, time + 16L);
                    setProgress(t);
                } else {
                    unscheduleSelf(checkRunnable);
                    running = false;
                    // The last frame lands exactly on the target before the listener hears of it.
                    setProgress(1);
                    notifyListener();
                }
            }
        };

        // Falls back to the default color when the list defines nothing for the pressed state.
        pressedColor = color.getColorForState(new int[]{android.R.attr.state_pressed}, color.getDefaultColor());
        normalColor = color.getDefaultColor();

    }

    /**
     * Only updatePath reads this, so a new value shows after the next bounds or progress change.
     */
    public void setBottomOffset(int offset) {
        bottomOffset = offset;
    }

    /**
     * Nothing is invalidated here; the colors are used from the next draw.
     */
    public void setColors(int pressedColor, int normalColor) {
        this.pressedColor = pressedColor;
        this.normalColor = normalColor;
    }

    @Override
    void drawShape(Canvas canvas, Paint paint) {
        if (!path.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(blendColors(pressedColor, normalColor, progress));
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Returns the live Path, which updatePath resets and refills in place on each change.
     */
    public Path getPath() {
        return path;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    private void updatePath(Rect bounds) {
        path.reset();

        float p = Math.min(bounds.width(), bounds.height());

        // Diameter grows linearly from size to p; e.g. bounds 100x120, size 20 and progress 0.5
        // give p 100, radius 60, r2 30 and rmax 15.
        float radius = p - size;
        radius = radius * progress + size;
        float r2 = radius / 2;
        float inverseProgress = 1 - progress;
        float rmax = r2 * inverseProgress;

        // Radii run as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the bottom-left corner sharpens, from r2 at progress 0 (a full circle) to 0 at progress
        // 1.
        final float[] r = new float[]{r2, r2, r2, r2, r2, r2, rmax, rmax};

        pathBounds.set(bounds.left, bounds.top, bounds.left + radius, bounds.top + radius);
        path.addRoundRect(pathBounds, r, Path.Direction.CCW);

        matrix.reset();
        // Rotates by -45 degrees about the square's center so the sharp corner becomes a point,
        // then centers the shape horizontally in bounds.
        matrix.postRotate(-45, bounds.left + r2, bounds.top + r2);
        matrix.postTranslate((bounds.width() - radius) / 2, 0);
        // The vertical drop shrinks with progress: at 0 the shape moves down by bounds.bottom -
        // radius - bottomOffset, and at 1 it stays at the top.
        float dy = (bounds.bottom - radius - bottomOffset) * inverseProgress;
        matrix.postTranslate(0, dy);
        path.transform(matrix);
    }

    private long startTime;
    private float startProgress;
    private int duration = 250;
    private final Runnable checkRunnable;

    private void setProgress(float value) {
        // value is the interpolated fraction of the run, lerped from startProgress to the target;
        // e.g. start 0.4 toward 1 with value 0.5 gives 0.7.
        float endProgress = checked ? 0 : 1;
        progress = value * (endProgress - startProgress) + startProgress;
        updatePath(getBounds());
        invalidateSelf();
    }

    /**
     * The path, rect and matrix are reused on each rebuild; as field initializers they are set
     * before the constructor body runs.
     */
    Path path = new Path();

    RectF pathBounds = new RectF();
    Matrix matrix = new Matrix();

    public void animateToUnchecked() {
        // Cancels any pending frame so two loops never overlap; startProgress lets the new run
        // begin where the old one stopped.
        unscheduleSelf(checkRunnable);
        checked = false;
        if (progress < 1) {
            running = true;
            startProgress = progress;
            float dp = 1 - progress;
            // Time scales with the distance left: from 0.6, dp is 0.4 and the run takes 100 ms. At
            // 1 already, no frames run and the listener fires at once.
            duration = (int) (250 * dp);
            startTime = SystemClock.uptimeMillis();
            scheduleSelf(checkRunnable, startTime + 16L);
        } else notifyListener();
    }

    public void animateToChecked() {
        checked = true;
        unscheduleSelf(checkRunnable);
        if (progress > 0) {
            running = true;
            startProgress = progress;
            float dp = 1 - progress;
            // About 250 * progress; from 0.6 this gives 250 - 100 = 150 ms.
            duration = 250 - (int) (250 * dp);
            startTime = SystemClock.uptimeMillis();
            scheduleSelf(checkRunnable, startTime + 16L);
        } else notifyListener();
    }

    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public void setListener(MorphListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            if (checked) listener.onChecked();
            else listener.onUnchecked();
        }
    }

    @Override
    public void start() {
        //nothing needs to be done
    }

    @Override
    public void stop() {
        // Frames stop where they are: progress stays mid-way and the listener is not notified.
        unscheduleSelf(checkRunnable);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    // blend two colors
    private static int blendColors(int color1, int color2, float ratio) {
        // Ratio 1 gives color1 and 0 gives color2, and each channel is truncated; e.g. red 200 and
        // 40 at ratio 0.25 give 50 + 30 = 80.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverseRatio);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }
}
