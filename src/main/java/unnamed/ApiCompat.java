/*
 * Routes view and drawable calls to newer platform methods in ApiCompatLollipop when the device's
 * SDK level allows, and otherwise falls back to an older call or does nothing. Each method checks
 * Build.VERSION.SDK_INT itself, so callers can use any of them on any level.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public class ApiCompat {

	/**
	 * Below Lollipop no outline provider is set, so the view's clipping is left unchanged.
	 */
	public static void setClipOutline(View v, MorphDrawable provider) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ApiCompatLollipop.setClipOutline(v, provider);
		}
	}

	public static Drawable createRippleDrawable(ColorStateList color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return ApiCompatLollipop.createRippleDrawable(color);
		} else {
			// Below Lollipop there is no RippleDrawable, so RippleFallbackDrawable draws the touch
			// feedback from the same color list.
			return new RippleFallbackDrawable(color);
		}
	}

	public static void setDrawableBounds(Drawable drawable, int left, int top, int right, int bottom) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Inset the bounds by an eighth of the width on each side
			int clipInset = (right - left) / 8;

			// On Lollipop only the hotspot bounds change, not the drawable bounds, and the
			// width-based inset is also applied to top and bottom; for left 0, top 0, right 80 and
			// bottom 40 the inset is 10, giving a hotspot of 10, 10, 70, 30.
			DrawableCompat.setHotspotBounds(drawable, left + clipInset, top + clipInset, right - clipInset, bottom - clipInset);
		} else {
			drawable.setBounds(left, top, right, bottom);
		}
	}

	public static void setBackgroundCompat(View v, Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ApiCompatLollipop.setBackground(v, background);
		} else {
			//noinspection deprecation
			v.setBackgroundDrawable(background);
		}
	}

	public static void setTextDirectionCompat(TextView view, int textDirection) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			ApiCompatLollipop.setTextDirection(view, textDirection);
		}
	}

	public static boolean shouldDelayChildPressedState(ViewParent parent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return ApiCompatLollipop.shouldDelayChildPressedState(parent);
		}
		// Before Ice Cream Sandwich no parent is treated as delaying the pressed state.
		return false;
	}

	public static boolean isHardwareAccelerated(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return ApiCompatLollipop.isHardwareAccelerated(v);
		}
		return false;
	}
}
