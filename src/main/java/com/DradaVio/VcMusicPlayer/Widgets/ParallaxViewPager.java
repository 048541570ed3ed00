/*
 * Draws a bitmap behind the pager's pages and slides it more slowly than the pages. The background
 * setters store the bitmap in image. On a size change, updateImageScale picks the bitmap slice to
 * show (imageBounds top and bottom, visibleWidth) and how far that slice moves per page
 * (pageStep). The internal page listener moves imageBounds and screenBounds sideways on each
 * scroll and forwards events to pageListener. onDraw maps the bitmap slice onto the screen
 * rectangle, so an adapter and a bitmap must be present when the size changes.
 */
package com.DradaVio.VcMusicPlayer.Widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import unnamed.MediaUtils;

@SuppressLint("NewApi")
public class ParallaxViewPager extends ViewPager {

    public Bitmap image;
    private ViewPager.OnPageChangeListener pageListener;
    private Rect imageBounds;
    private Rect screenBounds;
    private float scrollOffset = 0;
    private int visibleWidth;
    private Rect destBounds;
    private int pageStep = 0;
    /**
     * Mode 0 gives each page its own equal strip of the bitmap; any other value fits the bitmap
     * height to the view and pans by parallaxRatio.
     */
    private int scaleMode = 1;
    private float parallaxRatio = 0.5F;

    public ParallaxViewPager(Context context) {
        super(context);
        initParallax();
    }

    public ParallaxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParallax();
    }

    private void initParallax() {
        imageBounds = new Rect();
        screenBounds = new Rect();
        destBounds = new Rect();
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (image != null) {
                    // Bounds grow by a hundredth of a page on each side. For example, position 1,
                    // offset 0.5, pageStep 115 and visibleWidth 1080 give an image left of
                    // floor(1.49 * 115) = 171 and a right of ceil(1.51 * 115 + 1080) = 1254.
                    imageBounds.left = (int) Math.floor((position + positionOffset - 1f * 0.01f) * pageStep);
                    imageBounds.right = (int) Math.ceil((position + positionOffset + 1f * 0.01f) * pageStep + visibleWidth);
                    // Screen bounds follow the pager's own scroll, position plus offset page
                    // widths, so the picture lines up with the scrolled canvas; a 1080 px view at
                    // 1.5 pages spans 1609 to 2711.
                    screenBounds.left = (int) Math.floor((position + positionOffset - 1f * 0.01f) * getWidth());
                    screenBounds.right = (int) Math.ceil((position + positionOffset + 1f + 1f * 0.01f) * getWidth());
                    invalidate();
                }
                if (pageListener != null) {
                    pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageListener != null) {
                    pageListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    public void setCurrentItem(int item) {
        // The scroll to the item moves the bounds in onPageScrolled; no offset is added here.
        super.setCurrentItem(item);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenBounds.top = 0;
        screenBounds.bottom = h;
        if (getAdapter() != null && image != null) {
            updateImageScale();
        }
    }

    private void updateImageScale() {
        // Warns when a bitmap narrower than the view and taller than wide is used in fit-height
        // mode, since the slice would be wider than the bitmap.
        if ((image.getWidth() < this.getWidth()) && (image.getWidth() < image.getHeight()) & (scaleMode == 1)) {
            Log.w(ParallaxViewPager.class.getName(), "Invalid bitmap bounds for the current device, parallax effect will not work.");
        }
        // Scale maps image height to view height, 1 included. The bounds below divide by it, so a
        // view of no height yet keeps their previous values.
        float scale = (float) this.getHeight() / (float) image.getHeight();
        if (scale > 0f) {
            switch (scaleMode) {
                case 0:
                    // With a 1000 x 800 bitmap in a 1600 px tall view, scale is 2 and top is (800
                    // - 400) / 2 = 200, so the middle 200 to 600 rows are shown. With 4 pages,
                    // pageStep is 250, one strip per page.
                    imageBounds.top = (int) ((image.getHeight() - ((float) image.getHeight()) / scale) / 2);
                    imageBounds.bottom = image.getHeight() - imageBounds.top;
                    pageStep = (int) Math.ceil((float) image.getWidth() / getAdapter().getCount());
                    visibleWidth = pageStep;
                    break;
                default:
                    imageBounds.top = 0;
                    imageBounds.bottom = image.getHeight();
                    // With a 2000 x 1000 bitmap, a 1080 x 1000 view and 4 pages, scale is 1 and
                    // visibleWidth is 1080. pageStep is ceil(920 / 4 * 0.5) = 115, so the last
                    // page starts at 345 and the rest of the spare width stays unshown.
                    visibleWidth = (int) Math.ceil(((float) getWidth()) / scale);
                    pageStep = (int) Math.ceil((((float) image.getWidth() - (float) visibleWidth) / (float) getAdapter().getCount()) * parallaxRatio);
                    break;
            }
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Background setters keep a bitmap for onDraw rather than setting a view background.
        image = MediaUtils.decodeBitmapResource(getResources(), resId);
    }

    @Override
    public void setBackground(Drawable background) {
        // Any other drawable, or none, is an ordinary background.
        image = background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap() : null;
        if (image == null) super.setBackground(background);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Same rule as setBackground, for the older setter.
        image = background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap() : null;
        if (image == null) super.setBackgroundDrawable(background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            // destBounds is screenBounds shifted left by scrollOffset; drawBitmap scales the
            // imageBounds slice to fill it.
            destBounds.top = screenBounds.top;
            destBounds.left = screenBounds.left - (int) scrollOffset;
            destBounds.bottom = screenBounds.bottom;
            destBounds.right = screenBounds.right - (int) scrollOffset;
            canvas.drawBitmap(image, imageBounds, destBounds, null);
        }
    }
}
