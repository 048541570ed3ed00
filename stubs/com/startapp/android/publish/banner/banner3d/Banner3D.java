// Stand-in for the StartApp ad SDK's Banner3D: a plain view that shows a solid "Ad" placeholder
// where the banner sits and loads nothing; hideBanner() hides it.
package com.startapp.android.publish.banner.banner3d;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class Banner3D extends TextView {

    public Banner3D(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
