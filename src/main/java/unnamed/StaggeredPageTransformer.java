/*
 * Gives a ViewPager page a staggered parallax effect by sliding each leaf view sideways by its own
 * random offset multiplied by the page position. collectChildren walks the page's view tree and
 * collects each non-group view, plus each group whose id is in excludedIds as a single unit, each
 * with an offset. The views and offsets are cached on the page as a PageState tag. transformPage
 * reuses the cache unless the count of views under the uniqueLayout child no longer matches, and
 * then rebuilds it. excludedIds starts empty.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.R;

import java.util.ArrayList;
import java.util.Random;

public class StaggeredPageTransformer implements ViewPager.PageTransformer {
	ArrayList<View> pageViews;
	ArrayList<Integer> offsets;
	int randomRange;
	int[] excludedIds;

	public StaggeredPageTransformer(int randomRange) {
		this.randomRange = randomRange;
		excludedIds = new int[0];
	}

	class PageState {
		int count;
		ArrayList<View> views;
		ArrayList<Integer> offsets;

		public PageState(ArrayList<View> views, ArrayList<Integer> offsets) {
			this.count = views.size();
			this.views = views;
			this.offsets = offsets;
		}
	}

	/**
	 * Walks the tree by the same rules as collectChildren but only counts, so its result can be
	 * compared with the cached total.
	 */
	int countChildViews(ViewGroup parent, int count) {
		boolean good;
		if (parent.getChildCount() != 0) {
			int childcount = parent.getChildCount();
			for (int i = 0; i < childcount; i++) {
				View currentChild = parent.getChildAt(i);
				if (currentChild instanceof ViewGroup) {
					good = true;
					int size = excludedIds.length;
					for (int j = 0; j < size; j++) {
						if (excludedIds[j] == currentChild.getId()) {
							good = false;
							count++;
							break;
						}
					}
					if (good)
						count = countChildViews((ViewGroup) currentChild, count);
				} else
					count++;
			}
		}
		return count;
	}

	/**
	 * Returns a value from 1 to randomRange/divisor - 1, and zero is redrawn so every view moves.
	 * A randomRange below 2 * divisor gives 1. A randomRange of 0 or less gives 1..24.
	 */
	int randomOffset(Random rand, int divisor) {
		int val = 0;
		while (val == 0) {
			if (randomRange > 0)
				val = rand.nextInt(Math.max(randomRange / divisor, 2));
			else
				val = rand.nextInt(25);
		}
		return val;
	}

	/**
	 * Fills pageViews and offsets in matching order. Each call, including each recursive one,
	 * makes a new Random.
	 */
	void collectChildren(ViewGroup parent) {
		boolean good;
		if (parent.getChildCount() != 0) {
			int childcount = parent.getChildCount();
			Random rand = new Random();
			for (int i = 0; i < childcount; i++) {
				View currentChild = parent.getChildAt(i);
				if (currentChild instanceof ViewGroup) {
					good = true;
					int size = excludedIds.length;
					for (int j = 0; j < size; j++) {
						if (excludedIds[j] == currentChild.getId()) {
							good = false;
							pageViews.add(currentChild);
							offsets.add(randomOffset(rand, 2));
							break;
						}
					}
					if (good)
						collectChildren((ViewGroup) currentChild);
				} else {
					pageViews.add(currentChild);
					offsets.add(randomOffset(rand, 2));
				}
			}
		}
	}

	@Override
	public void transformPage(View view, float position) {
		// Only pages in [-1, 1] are moved. Pages outside that range keep their last translations.
		if (position < -1)
			return;
		if (!(position <= 1))
			return;
		PageState state = (PageState) view.getTag();
		if (state != null) {
			View uniqueLayout = view.findViewById(R.id.uniqueLayout);
			if (uniqueLayout != null) {
				Log.e("values:", "count:" + (countChildViews((ViewGroup) uniqueLayout, 0) + 6) + " total:" + state.count);
				// The cached lists are reused when the uniqueLayout count plus 6 equals the cached
				// total; any other count rebuilds the lists and the tag.
				if ((countChildViews((ViewGroup) uniqueLayout, 0) + 6) == state.count) {
					this.pageViews = state.views;
					this.offsets = state.offsets;
				} else {
					final ViewGroup parent = (ViewGroup) view;
					pageViews = new ArrayList<View>();
					offsets = new ArrayList<Integer>();
					collectChildren(parent);
					state = new PageState(pageViews, offsets);
					view.setTag(state);
				}
			} else {
				this.pageViews = state.views;
				this.offsets = state.offsets;
			}
		} else {
			final ViewGroup parent = (ViewGroup) view;
			pageViews = new ArrayList<View>();
			offsets = new ArrayList<Integer>();
			collectChildren(parent);
			state = new PageState(pageViews, offsets);
			view.setTag(state);
		}

		for (int i = 0; i < state.count; i++) {
			// With randomRange 20, offsets fall in 1..9; an offset of 5 at position -0.4 moves
			// that view by -2 px.
			pageViews.get(i).setTranslationX(offsets.get(i) * position);
		}
	}

}
