package com.DradaVio.VcMusicPlayer.Widgets.DiscreetSeekBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import unnamed.ApiCompat;
import unnamed.DelayedCircleDrawable;
import unnamed.MorphDrawable;
import unnamed.RectDrawable;
import unnamed.SeekBarIndicator;

/**
 * A horizontal seek bar for whole values from 0 to max. While the thumb is dragged, a bubble
 * (SeekBarIndicator) above it shows the value. Every change of the value is reported to the
 * listener; fromUser is true for changes made by touch.
 */
public class DiscreteSeekBar extends View {

    /**
     * Told of every change of the value.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);
    }

    // the thumb is as big as the closed marker (Marker's dot)
    private static final int THUMB_SIZE_DP = 12;
    private static final int TRACK_HEIGHT_DP = 2;
    private static final int SCRUBBER_HEIGHT_DP = 4;
    private static final int HEIGHT_DP = 40;

    private RectDrawable track;
    private RectDrawable scrubber;
    private DelayedCircleDrawable thumb;
    private Drawable ripple;
    private SeekBarIndicator indicator;
    private OnProgressChangeListener listener;

    private int max = 100;
    private int progress = 0;

    private int thumbSize;
    private int trackHeight;
    private int scrubberHeight;
    private int minHeight;
    private int touchSlop;

    // a touch inside a scrolling parent waits until it moves sideways before it drags
    private boolean dragPending;
    private boolean dragging;
    private float downX;

    public DiscreteSeekBar(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        thumbSize = (int) (THUMB_SIZE_DP * density);
        trackHeight = (int) (TRACK_HEIGHT_DP * density);
        scrubberHeight = (int) (SCRUBBER_HEIGHT_DP * density);
        minHeight = (int) (HEIGHT_DP * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        int color = Color.DKGRAY;
        track = new RectDrawable(ColorStateList.valueOf(Color.LTGRAY));
        track.setCallback(this);
        scrubber = new RectDrawable(ColorStateList.valueOf(color));
        scrubber.setCallback(this);
        thumb = new DelayedCircleDrawable(ColorStateList.valueOf(color), thumbSize);
        thumb.setCallback(this);
        ripple = ApiCompat.createRippleDrawable(ColorStateList.valueOf(0x40808080));
        ripple.setCallback(this);

        indicator = new SeekBarIndicator(context, null, 0, String.valueOf(max));
        indicator.setIndicatorColors(color, color);
        indicator.setText(String.valueOf(progress));
        // the thumb comes back once the marker has shrunk onto it again
        indicator.setCallback(new MorphDrawable.MorphListener() {
            @Override
            public void onChecked() {
                thumb.reset();
            }

            @Override
            public void onUnchecked() {
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A value above the new max is lowered to it.
     */
    public void setMax(int max) {
        this.max = max;
        // the marker is sized for the widest value
        indicator.showText(String.valueOf(max));
        if (progress > max)
            setProgress(max, false);
        updateBounds();
        invalidate();
    }

    public void setProgress(int value) {
        setProgress(value, false);
    }

    private void setProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        if (value == progress)
            return;
        progress = value;
        indicator.setText(String.valueOf(value));
        updateBounds();
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this, value, fromUser);
    }

    public void setScrubberColor(int color) {
        scrubber.setTint(ColorStateList.valueOf(color));
        // a new tint shows only after a state change
        scrubber.setState(getDrawableState());
        invalidate();
    }

    /**
     * @param thumbColor     the thumb, and the marker while it is a dot
     * @param indicatorColor the open marker
     */
    public void setThumbColor(int thumbColor, int indicatorColor) {
        thumb.setTint(ColorStateList.valueOf(thumbColor));
        thumb.setState(getDrawableState());
        indicator.setIndicatorColors(indicatorColor, thumbColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(minHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    /**
     * The track leaves a thumb's width free at both ends, so the thumb fits at 0 and at max.
     */
    private int getTrackLeft() {
        return getPaddingLeft() + thumbSize;
    }

    private int getTrackRight() {
        return getWidth() - getPaddingRight() - thumbSize;
    }

    private int getThumbX() {
        int trackWidth = getTrackRight() - getTrackLeft();
        if (max <= 0)
            return getTrackLeft();
        return getTrackLeft() + (int) ((long) trackWidth * progress / max);
    }

    private int getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }

    private void updateBounds() {
        int left = getTrackLeft();
        int right = getTrackRight();
        int cy = getCenterY();
        int x = getThumbX();
        track.setBounds(left, cy - trackHeight / 2, right, cy + (trackHeight + 1) / 2);
        scrubber.setBounds(left, cy - scrubberHeight / 2, x, cy + (scrubberHeight + 1) / 2);
        int half = thumbSize / 2;
        thumb.setBounds(x - half, cy - half, x - half + thumbSize, cy - half + thumbSize);
        // the ripple covers twice the thumb; its hotspot area is set after its bounds, so it stays
        ripple.setBounds(x - thumbSize, cy - thumbSize, x + thumbSize, cy + thumbSize);
        ApiCompat.setDrawableBounds(ripple, x - thumbSize, cy - thumbSize, x + thumbSize, cy + thumbSize);
        if (dragging) {
            DrawableCompat.setHotspot(ripple, x, cy);
            indicator.updatePosition(x);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        track.draw(canvas);
        scrubber.draw(canvas);
        ripple.draw(canvas);
        thumb.draw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();
        thumb.setState(state);
        ripple.setState(state);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == track || who == scrubber || who == thumb || who == ripple || super.verifyDrawable(who);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                if (ApiCompat.shouldDelayChildPressedState(getParent()))
                    dragPending = true;
                else
                    startDrag(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging)
                    setProgress(getValueAt(event.getX()), true);
                else if (dragPending && Math.abs(event.getX() - downX) > touchSlop)
                    startDrag(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                // a tap that never became a drag still sets the value
                if (dragPending && !dragging)
                    setProgress(getValueAt(event.getX()), true);
                stopDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return true;
        }
        return false;
    }

    private int getValueAt(float x) {
        int trackWidth = getTrackRight() - getTrackLeft();
        if (trackWidth <= 0)
            return progress;
        return Math.round((x - getTrackLeft()) * max / trackWidth);
    }

    private void startDrag(float x) {
        dragPending = false;
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(true);
        DrawableCompat.setHotspot(ripple, x, getCenterY());
        setPressed(true);
        setProgress(getValueAt(x), true);
        updateBounds();
        indicator.setText(String.valueOf(progress));
        indicator.show(this, thumb.getBounds());
        // the thumb hides under the marker once it has begun to open
        thumb.scheduleStart();
        invalidate();
    }

    private void stopDrag() {
        dragPending = false;
        if (dragging) {
            dragging = false;
            setPressed(false);
            if (indicator.isShowing())
                indicator.refreshMarker();
            else
                thumb.reset();
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        indicator.hide();
        thumb.reset();
    }
}
