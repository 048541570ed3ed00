/*
 * Shows a floating marker above a host view in its own panel window, added through WindowManager
 * and placed horizontally by an x coordinate inside the host. show() measures and lays out a
 * full-width window just above the host, then adds it and opens the marker. updatePosition slides
 * the marker while the window is shown, and hide removes the window. layoutIndicator fills
 * windowLocation and moveIndicator reads it, while the shown flag guards every add and remove.
 * IndicatorView forwards MorphListener events to the callback and hides the window after
 * onChecked.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.DradaVio.VcMusicPlayer.Marker;

public class SeekBarIndicator {

    private final WindowManager windowManager;
    private MorphDrawable.MorphListener callback;

    private boolean shown;

    private IndicatorView indicatorView;

    /**
     * Host position in its window, x then y; valid only after layoutIndicator has run in show().
     */
    private int[] windowLocation = new int[2];

    public SeekBarIndicator(Context context, AttributeSet attrs, int defStyle, String colorKey) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        indicatorView = new IndicatorView(context, attrs, defStyle, colorKey);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenSize.set(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Removes the window first, so the new text goes to a marker that is not shown.
     */
    public void showText(String s) {
        hide();
        if (indicatorView != null)
            indicatorView.marker.updateText(s);
    }

    public void setCallback(MorphDrawable.MorphListener callback) {
        this.callback = callback;
    }

    /**
     * Initialized before the constructor body runs despite being declared below it; holds the
     * display size captured once at construction.
     */
    Point screenSize = new Point();

    private void measureIndicator() {
        // Width is forced to the screen width while the height may be anything up to the screen
        // height; IndicatorView then takes its height from the marker alone.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.AT_MOST);
        indicatorView.measure(widthSpec, heightSpec);
    }

    public void setText(CharSequence text) {
        indicatorView.marker.setValue(text);
    }

    public boolean isShowing() {
        return shown;
    }

    public void show(View host, Rect srcRect) {
        // When the window is already shown, only the open animation is replayed; position and text
        // are unchanged.
        if (isShowing()) {
            indicatorView.marker.animateOpen();
        } else {
            final IBinder windowToken = host.getWindowToken();
            // A view not attached to a window has no token, and then nothing is shown.
            if (windowToken != null) {
                final WindowManager.LayoutParams params = createLayoutParams(windowToken);
                params.gravity = Gravity.TOP | Gravity.START;
                // Layout must come first because it fills windowLocation, which moveIndicator adds
                // to srcRect.centerX().
                layoutIndicator(host, params, srcRect.bottom);
                shown = true;
                moveIndicator(srcRect.centerX());
                addIndicatorView(params);
            }
        }
    }

    public void updatePosition(int x) {
        if (isShowing())
            moveIndicator(x);
    }

    public void setIndicatorColors(int pressed, int normal) {
        indicatorView.setMarkerColors(pressed, normal);
    }

    public void refreshMarker() {
        indicatorView.marker.animateClose();
    }

    public void hide() {
        if (isShowing()) {
            shown = false;
            // Removes synchronously; the shown guard keeps a window that was never added from
            // being removed.
            windowManager.removeViewImmediate(indicatorView);
        }
    }

    private void layoutIndicator(View host, WindowManager.LayoutParams params, int bottomOffset) {
        measureIndicator();
        final int height = indicatorView.getMeasuredHeight();
        int paddingBottom = indicatorView.marker.getPaddingBottom();
        host.getLocationInWindow(windowLocation);

        // Places the window's bottom at the host's top plus bottomOffset, then lowers it by the
        // marker's bottom padding; e.g. host y 500, height 120, bottomOffset 40 and padding 10
        // give y 430.
        int y = windowLocation[1] - height + bottomOffset;

        y += paddingBottom;
        params.x = 0;
        params.y = y;
        params.width = screenSize.x;
        params.height = height;
    }

    private void moveIndicator(int x) {
        // Converts an x inside the host to window coordinates; e.g. a host at x 24 and x 100 put
        // the marker's center at 124.
        indicatorView.setPosition(windowLocation[0] + x);
    }

    private void addIndicatorView(WindowManager.LayoutParams params) {
        windowManager.addView(indicatorView, params);
        indicatorView.marker.animateOpen();
    }

    private WindowManager.LayoutParams createLayoutParams(IBinder token) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = adjustFlags(params.flags);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = token;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        params.setTitle("DiscreteSeekBar Indicator:" + Integer.toHexString(hashCode()));
        return params;
    }

    private int adjustFlags(int flags) {
        // Clears six flags and then sets four, so the window never takes focus or receives touches
        // and input goes to the windows below, while it may extend beyond the screen's limits.
        flags &= ~(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        flags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        return flags;
    }

    class IndicatorView extends FrameLayout implements MorphDrawable.MorphListener {

        private Marker marker;
        private int position;

        public IndicatorView(Context context, AttributeSet attrs, int defStyle, String colorKey) {
            super(context);
            marker = new Marker(context, attrs, defStyle, colorKey);

            addView(marker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(widthMeasureSpec, heightMeasureSpec);

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = marker.getMeasuredHeight();

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers the marker on position; e.g. position 300 and marker width 80 give left 260
            // and right 340. Top is 0 because the view is exactly as tall as the marker.
            int offset = marker.getMeasuredWidth() / 2;
            final int l = position - offset;
            marker.layout(l, 0, l + marker.getMeasuredWidth(), marker.getMeasuredHeight());
        }

        public void setPosition(int x) {
            position = x;
            int offset = marker.getMeasuredWidth() / 2;
            final int l = position - offset;

            // Moves the laid-out marker by the difference instead of requesting a new layout;
            // invalidate is called only when ApiCompat.isHardwareAccelerated reports false.
            marker.offsetLeftAndRight(l - marker.getLeft());
            if (!ApiCompat.isHardwareAccelerated(this))
                invalidate();
        }

        @Override
        public void onChecked() {
            if (callback != null) {
                callback.onChecked();
            }
            // Hides after forwarding, so the callback runs while the window is still attached.
            hide();
        }

        @Override
        public void onUnchecked() {
            if (callback != null) {
                callback.onUnchecked();
            }
        }

        public void setMarkerColors(int pressed, int normal) {
            marker.setColors(pressed, normal);
        }
    }


}
