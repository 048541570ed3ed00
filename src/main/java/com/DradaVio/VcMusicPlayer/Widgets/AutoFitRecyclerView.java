/*
 * Picks a grid's span count from the width of one sample item. setGridLayoutManager installs a
 * two-span GridLayoutManager and records the item layout and minimum span count. Each layout pass
 * that reports a change inflates that item, measures it unconstrained, and divides the view's
 * measured width by the item's width. It then posts a request for a fresh layout so the new count
 * is applied. A StaggeredGridLayoutManager set by other means is handled the same way, but
 * itemLayoutId must already hold a layout.
 */
package com.DradaVio.VcMusicPlayer.Widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;

public class AutoFitRecyclerView extends RecyclerView {

    /**
     * One runnable is kept and reused for every post.
     */
    private AutoFitRecyclerView.LayoutRequester relayoutTask = new AutoFitRecyclerView.LayoutRequester();
    private int itemLayoutId;
    private int minSpanCount;

    public AutoFitRecyclerView(Context context) {
        super(context);
    }

    public void setGridLayoutManager(int direction, int itemViewLayoutId, int minSpanCount) {
        // The two spans only last until the first changed layout replaces them.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, direction, false);
        this.itemLayoutId = itemViewLayoutId;
        this.minSpanCount = minSpanCount;
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            RecyclerView.LayoutManager layoutManager = getLayoutManager();

            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = ((GridLayoutManager) layoutManager);
                View view = LayoutInflater.from(getContext()).inflate(itemLayoutId, this, false);

                // An UNSPECIFIED spec lets the sample item take its natural size. For example,
                // with a 1080 px view and a 300 px item, 1080 / 300 = 3 spans; with a 600 px item
                // the quotient 1 is raised to minSpanCount.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(widthSpec, widthSpec);
                int width = view.getMeasuredWidth();
                int totalWidth = getMeasuredWidth();
                gridLayoutManager.setSpanCount(Math.max(minSpanCount, totalWidth / width));

                // Posting defers the layout request until this pass has finished, so the changed
                // span count is used on the next pass.
                post(relayoutTask);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager gridLayoutManager = ((StaggeredGridLayoutManager) layoutManager);
                View view = LayoutInflater.from(getContext()).inflate(itemLayoutId, this, false);

                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(widthSpec, widthSpec);
                int width = view.getMeasuredWidth();
                int totalWidth = getMeasuredWidth();
                gridLayoutManager.setSpanCount(Math.max(minSpanCount, totalWidth / width));

                post(relayoutTask);
            }
        }
    }

    private class LayoutRequester implements Runnable {

        @Override
        public void run() {
            requestLayout();
        }
    }
}
