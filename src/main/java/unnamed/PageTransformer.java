/*
 * Produces a parallax effect on ViewPager pages by shifting each leaf view of a page sideways by
 * its own random offset times the page position. On the first transform of a page, collectViews
 * walks its view tree and gathers every non-group view, plus any group whose id is in excludedIds,
 * each with a random offset. These lists are cached on the page as a TransformState tag. The
 * shared fields pageViews and offsets point at the current page's lists during a call, and
 * collectViews appends to them, so they must be set to fresh lists before it runs.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.DradaVio.VcMusicPlayer.R;

import java.util.ArrayList;
import java.util.Random;

public class PageTransformer implements ViewPager.PageTransformer {

    ArrayList<View> pageViews;
    ArrayList<Integer> offsets;
    /**
     * Bounds the random offsets; see randomOffset.
     */
    int range;
    /**
     * Ids of groups that are moved as a single view instead of being walked; the array is empty as
     * constructed, so every group is walked.
     */
    int[] excludedIds;


    public PageTransformer(int range) {
        super();
        this.range = range;
        excludedIds = new int[]{};
    }

    /**
     * Adds to leaves the number of views collectViews would gather under root; a group with no
     * children adds nothing.
     */
    int countLeaves(ViewGroup root, int leaves) {
        if (root.getChildCount() != 0) {
            View child;
            int totalCount = root.getChildCount();
            for (int index = 0; index < totalCount; ++index) {
                child = root.getChildAt(index);
                if (child instanceof ViewGroup) {
                    boolean excluded = false;
                    int excudedId;
                    for (int excludedIndex = 0, len = excludedIds.length; excludedIndex < len; ++excludedIndex) {
                        excudedId = excludedIds[excludedIndex];
                        if (excudedId == child.getId()) {
                            ++leaves;
                            excluded = true;
                            break;
                        }
                    }
                    leaves = !excluded ? countLeaves((ViewGroup) child, leaves) : leaves;
                } else
                    ++leaves;
            }
        }
        return leaves;
    }

    void collectViews(ViewGroup view) {
        if (view.getChildCount() != 0) {
            View child;
            int totalCount = view.getChildCount();
            // A new Random is made on each call, so offsets differ every time a page's state is
            // rebuilt.
            Random random = new Random();
            for (int index = 0; index < totalCount; ++index) {
                child = view.getChildAt(index);
                if (child instanceof ViewGroup) {
                    boolean recurs = true;
                    for (int excludedIndex = 0, len = excludedIds.length; excludedIndex < len; ++excludedIndex) {
                        if (excludedIds[excludedIndex] == child.getId()) {
                            pageViews.add(child);
                            offsets.add(randomOffset(random, 2));
                            recurs = false;
                            break;
                        }
                    }
                    if (recurs)
                        collectViews((ViewGroup) child);
                } else {
                    pageViews.add(child);
                    offsets.add(randomOffset(random, 2));
                }
            }
        }
    }

    /**
     * The loop rejects zero, so the result is never 0. With range 100 and value 2, nextInt(50)
     * gives 0..49, and 0 is redrawn, so the result is 1..49. With range <= 0 the result is 1..24.
     * A positive range below 2 * value gives 1.
     */
    int randomOffset(Random random, int value) {
        int m = 0;
        while (m == 0)
            m = range > 0 ? random.nextInt(Math.max(range / value, 2)) : random.nextInt(25);
        return m;
    }

    @Override
    public void transformPage(View view, float position) {
        // Pages more than one page away, or at a NaN position, keep their last translation.
        if (!(position >= -1 && position <= 1))
            return;
        TransformState tag = (TransformState) view.getTag();
        if (tag != null) {
            final View textView = view.findViewById(R.id.textView5);
            if (textView != null) {
                // When the page has the textView5 group, the cached state is checked by comparing
                // 6 plus that group's leaf count with the stored count; a mismatch, such as after
                // views are added, rebuilds the state.
                Log.e("values:","count:"+(6+countLeaves((ViewGroup)textView,0))+" total:"+tag.count);
                if (6 + countLeaves((ViewGroup) textView, 0) == tag.count) {
                    pageViews = tag.views;
                    offsets = tag.offsets;
                } else {
                    pageViews = new ArrayList<>();
                    offsets = new ArrayList<>();
                    collectViews((ViewGroup) view);
                    tag = new TransformState(pageViews, offsets);
                    view.setTag(tag);
                }
            } else {
                pageViews = tag.views;
                offsets = tag.offsets;
            }
        } else {
            pageViews = new ArrayList<>();
            offsets = new ArrayList<>();
            collectViews((ViewGroup) view);
            tag = new TransformState(pageViews, offsets);
            view.setTag(tag);
        }
        // Each view moves by its offset times the position: an offset of 30 at position -0.5
        // shifts it 15 px to the left.
        for (int index = 0, count = tag.count; index < count; index++) {
            pageViews.get(index).setTranslationX(offsets.get(index) * position);
        }
    }

    class TransformState {
        ArrayList<View> views;
        ArrayList<Integer> offsets;
        int count;

        public TransformState(ArrayList<View> views, ArrayList<Integer> offsets) {
            super();
            // count is fixed at construction and is the number of views the transform loop moves.
            count = views.size();
            this.views = views;
            this.offsets = offsets;
        }
    }


}
