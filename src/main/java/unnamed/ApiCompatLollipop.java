/*
 * Holds the direct calls to framework methods that need newer API levels, so ApiCompat reaches
 * them only after its version checks.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ApiCompatLollipop {

	public static void setClipOutline(View v, final MorphDrawable provider) {
		// The outline is rebuilt each time the view asks for it, so it follows whatever path the
		// MorphDrawable returns at that moment.
		v.setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View view, Outline outline) {
				outline.setConvexPath(provider.getPath());
			}
		});
	}

	public static Drawable createRippleDrawable(ColorStateList color) {
		// With null content and a null mask, the ripple is unbounded and drawn from the given
		// color list.
		return new RippleDrawable(color, null, null);
	}

	public static void setBackground(View v, Drawable background) {
		v.setBackground(background);
	}

	public static void setTextDirection(TextView view, int textDirection) {
		view.setTextDirection(textDirection);
	}

	public static boolean shouldDelayChildPressedState(ViewParent parent) {
		// Walks up the ancestors and returns true at the first ViewGroup that delays its
		// children's pressed state. The walk ends with false on reaching null or a parent that is
		// not a ViewGroup.
		do {
			if ((parent == null) || !(parent instanceof ViewGroup)) return false;
			if (((ViewGroup) parent).shouldDelayChildPressedState()) return true;
			parent = parent.getParent();
		} while (true);
	}

	public static boolean isHardwareAccelerated(View mView) {
		return mView.isHardwareAccelerated();
	}
}
