// Stand-in for the support library's DirectionalViewPager: castorflex's VerticalViewPager, which
// always pages vertically, the only orientation the code sets.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

public class DirectionalViewPager extends VerticalViewPager {

    public DirectionalViewPager(Context context) {
        super(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Only LinearLayout.VERTICAL is ever passed, which is what this pager already does.
    public void setOrientation(int orientation) {
    }
}
