/*
 * Tests whether two views overlap on screen by comparing their bounding rectangles in screen
 * coordinates, which are recomputed at each check because either view may have moved.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

public class ViewOverlapChecker {
    private View view;


    /**
     * Null until the first overlaps call involving this checker.
     */
    public Rect bounds;

    public ViewOverlapChecker(View view) {
        this.view = view;
    }

    private void updateBounds() {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int viewX = viewLocation[0];
        int viewX2 = viewLocation[0] + view.getWidth();
        int viewY = viewLocation[1];
        int viewY2 = viewLocation[1] + view.getHeight();
        bounds = new Rect(viewX, viewY, viewX2, viewY2);
    }

    public boolean overlaps(ViewOverlapChecker anotherView) {
        updateBounds();
        anotherView.updateBounds();
        // Rect.intersects needs a shared area: rectangles spanning 0 to 100 and 100 to 200 only
        // touch, so the result is false.
        return Rect.intersects(bounds, anotherView.bounds);
    }
}
