package com.DradaVio.VcMusicPlayer;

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

/**
 * Draws one bitmap behind all pages and maps a slice of it (sourceRect) onto an area that follows
 * the scroll (pageRect). The background setters are overridden so the bitmap is stored and drawn
 * in onDraw instead of as an ordinary background.
 */
@SuppressLint("NewApi")
public class ParallaxViewPager extends ViewPager {
	private Rect sourceRect;
	private Rect pageRect;
	private Rect drawRect;
	public Bitmap bitmap;
	private int parallaxMode;
	private int pageWidth;
	private int bitmapPageWidth;
	private float parallaxFactor;
	private float scrollOffset = 0;
	private OnPageChangeListener pageChangeListener;

	private void init() {
		sourceRect = new Rect();
		pageRect = new Rect();
		drawRect = new Rect();
		/* 1 = automatic parallax mode */
		parallaxMode = 1;
		parallaxFactor = .5f;

		super.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if (bitmap != null) {
					// The .01 page margin on each side widens both rectangles slightly, so floor
					// and ceil rounding cannot leave an uncovered edge. For example,
					// bitmapPageWidth 200, position 1 and offset .5 give left = floor(200 * 1.49)
					// = 298.
					sourceRect.left = (int) Math.floor(bitmapPageWidth
							* (position + positionOffset - .01f));
					sourceRect.right = (int) Math.ceil(bitmapPageWidth
							* (position + positionOffset + .01f)
							+ pageWidth);
					// pageRect spans one view width starting at the scrolled position. For
					// example, width 1080, position 1 and offset 0 give left 1069 and right
					// ceil(1080 * 2.01) = 2171.
					pageRect.left = (int) Math.floor(getWidth()
							* (position + positionOffset - .01f));
					pageRect.right = (int) Math.ceil(getWidth()
							* (position + positionOffset + 1 + .01f));

					invalidate();
				}

				// Callbacks are passed on only when pageChangeListener is set.
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrolled(position,
							positionOffset,
							positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageChangeListener != null) {
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	public void setCurrentItem(int item) {
		// The scroll to the item moves pageRect in onPageScrolled; no offset is added here.
		super.setCurrentItem(item);
	}
	
	public ParallaxViewPager(Context context) {
		super(context);
		init();
	}

	public ParallaxViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Slice sizes are computed only here, so they need both an adapter and a bitmap when the
		// size changes.
		pageRect.top = 0;
		pageRect.bottom = h;

		if (this.getAdapter() != null && bitmap != null) {
			updateBitmapLayout();
		}
	}

	/**
	 * Fits the bitmap height to the view height and splits its width across the adapter's getCount()
	 * value.
	 */
	private void updateBitmapLayout() {
		/* Warn when the bitmap is too narrow for a parallax effect */
		if (bitmap.getWidth() < this.getWidth()
				&& bitmap.getWidth() < bitmap.getHeight()
				&& parallaxMode == 1) {
			Log.w(ParallaxViewPager.class.getName(),
					"Invalid bitmap bounds for the current device, parallax effect will not work.");
		}

		/* Calculate the ratio to make the image's height equals the screen height */
		
		float ratio = ((float) this.getHeight()) / ((float) bitmap.getHeight());

		// A ratio of 1 needs the slices too; only a view of no height yet (the sizes divide by the
		// ratio) keeps the old ones.
		if (ratio > 0) {
			/* Update the source rectangle dimensions */
			switch (parallaxMode) {
			/* 0 = centered mode */
			case 0:
				// Centered mode crops top and bottom equally. For example, a 500 px high bitmap in
				// a 1000 px view (ratio 2) gives top 125 and bottom 375.
				this.sourceRect.top = (int) (((float) bitmap.getHeight() -
						((float) bitmap.getHeight()) / ratio)
						/ 2f);
				this.sourceRect.bottom = bitmap.getHeight() - this.sourceRect.top;
				this.pageWidth = this.bitmapPageWidth = (int) Math
						.ceil(((float) bitmap.getWidth())
								/ (float) this.getAdapter()
										.getCount());
				break;

			default:
				this.sourceRect.top = 0;
				this.sourceRect.bottom = this.bitmap.getHeight();
				// pageWidth is the view width in bitmap pixels. For example, 1080 / .5 = 2160. The
				// remaining bitmap width is split across getCount() and scaled by parallaxFactor: (4000 -
				// 2160) / 4 * .5 = 230.
				this.pageWidth = (int) Math.ceil(((float) this.getWidth()) / ratio);
				this.bitmapPageWidth = (int) Math
						.ceil(((float) (this.bitmap.getWidth() - this.pageWidth))
								/ (float) this.getAdapter()
										.getCount()
								* parallaxFactor);
				break;
			}
		}
	}

	@Override
	public void setBackgroundResource(int resid) {	
		bitmap = MediaUtils.decodeBitmapResource(this.getResources(), resid);
	}
	
	@Override
	public void setBackground(Drawable background) {
		// Any other drawable, or none, is an ordinary background.
		this.bitmap = background instanceof BitmapDrawable ? ((BitmapDrawable)background).getBitmap() : null;
		if (bitmap == null) super.setBackground(background);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		bitmap = background instanceof BitmapDrawable ? ((BitmapDrawable)background).getBitmap() : null;
		if (bitmap == null) super.setBackgroundDrawable(background);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			drawRect.top = pageRect.top;
			// drawRect keeps pageRect's height and is offset by scrollOffset.
			drawRect.left = pageRect.left - (int)scrollOffset;
			drawRect.bottom = pageRect.bottom;
			drawRect.right = pageRect.right - (int)scrollOffset;

			/* Draw the bitmap with the correctly mapped rectangles */
			canvas.drawBitmap(bitmap, sourceRect, drawRect, null);
		}
	}
}
