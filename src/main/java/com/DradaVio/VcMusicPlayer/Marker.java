package com.DradaVio.VcMusicPlayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import unnamed.MorphDrawable;

/**
 * The value bubble of DiscreteSeekBar, shown by SeekBarIndicator: a MorphDrawable that grows from
 * a dot (the size of the seek bar's thumb, at the bottom) into a drop pointing down, with the value
 * written in its round part. The ends of the grow and shrink animations are passed on to the
 * parent when it is a MorphDrawable.MorphListener.
 */
public class Marker extends ViewGroup {
    // same size as the thumb of DiscreteSeekBar, so the closed marker covers the thumb
    private static final int DOT_SIZE_DP = 12;
    private static final int TEXT_MARGIN_DP = 8;
    // the pointed corner of the open drop lies (sqrt(2) - 1) / 2 of its width below the round part
    private static final float TIP_RATIO = 0.2072f;

    private TextView number;
    private MorphDrawable drawable;
    private String sizingText;
    private int textMargin;

    /**
     * @param sizingText the widest text the marker must hold, e.g. the seek bar's maximum
     */
    public Marker(Context context, AttributeSet attrs, int defStyle, String sizingText) {
        super(context, attrs, defStyle);
        this.sizingText = sizingText;
        float density = context.getResources().getDisplayMetrics().density;
        textMargin = (int) (TEXT_MARGIN_DP * density);
        number = new TextView(context);
        number.setTextColor(Color.WHITE);
        number.setGravity(Gravity.CENTER);
        number.setText(sizingText);
        // the value shows only while the marker is open
        number.setVisibility(View.INVISIBLE);
        addView(number, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        drawable = new MorphDrawable(ColorStateList.valueOf(Color.GRAY), (int) (DOT_SIZE_DP * density));
        drawable.setCallback(this);
        drawable.setListener(new MorphDrawable.MorphListener() {
            /**
             * The marker has shrunk back to the dot.
             */
            @Override
            public void onChecked() {
                ViewParent parent = getParent();
                if (parent instanceof MorphDrawable.MorphListener)
                    ((MorphDrawable.MorphListener) parent).onChecked();
            }

            /**
             * The marker is fully open: the value is shown.
             */
            @Override
            public void onUnchecked() {
                number.setVisibility(View.VISIBLE);
                ViewParent parent = getParent();
                if (parent instanceof MorphDrawable.MorphListener)
                    ((MorphDrawable.MorphListener) parent).onUnchecked();
            }
        });
    }

    /**
     * Sets the widest text the marker must hold; the marker is measured again.
     */
    public void updateText(String sizingText) {
        this.sizingText = sizingText;
        requestLayout();
    }

    public void setValue(CharSequence value) {
        number.setText(value);
    }

    public void animateOpen() {
        number.setVisibility(View.INVISIBLE);
        drawable.animateToUnchecked();
    }

    public void animateClose() {
        number.setVisibility(View.INVISIBLE);
        drawable.animateToChecked();
    }

    /**
     * @param pressed the color of the open drop
     * @param normal  the color of the dot
     */
    public void setColors(int pressed, int normal) {
        drawable.setColors(pressed, normal);
        invalidate();
    }

    /**
     * The round part is a square that fits the sizing text with a margin all round.
     */
    private int getBubbleSize() {
        int textWidth = (int) Math.ceil(number.getPaint().measureText(sizingText));
        return Math.max(textWidth, number.getMeasuredHeight()) + 2 * textMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measureChildren(unspecified, unspecified);
        int size = getBubbleSize();
        int width = size + getPaddingLeft() + getPaddingRight();
        int height = size + (int) Math.ceil(size * TIP_RATIO) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = getBubbleSize();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // the text is centered in the round part
        int textLeft = left + (size - number.getMeasuredWidth()) / 2;
        int textTop = top + (size - number.getMeasuredHeight()) / 2;
        number.layout(textLeft, textTop, textLeft + number.getMeasuredWidth(), textTop + number.getMeasuredHeight());
        drawable.setBounds(left, top, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawable.draw(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        drawable.stop();
    }
}
