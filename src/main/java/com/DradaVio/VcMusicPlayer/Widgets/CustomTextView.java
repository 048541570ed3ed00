/*
 * Gives a TextView a typeface loaded from the app's assets. The inflating constructors read a
 * customFont attribute holding an asset path. When that attribute is absent they use the path in
 * the sansation_regular string resource, and the code-only constructor uses that path directly.
 * setFontFromAsset loads the file and applies the typeface.
 */
package com.DradaVio.VcMusicPlayer.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.DradaVio.VcMusicPlayer.R;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(context, attrs);
    }

    public CustomTextView(Context context) {
        super(context);
        String customFont = getResources().getString(R.string.sansation_regular);
        setFontFromAsset(context, customFont);
    }

    public void setCustomFont(Context context, AttributeSet attrs) {
        // Only attributes present in the layout are listed by getIndex, so an unset customFont
        // leaves setFont false and triggers the fallback below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTxtView);
        int totalAttrs = typedArray.getIndexCount();
        String customFont = null;
        boolean setFont = false;
        for (int i = 0; i < totalAttrs; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.CustomFontTxtView_customFont:
                    customFont = typedArray.getString(R.styleable.CustomFontTxtView_customFont);
                    setFontFromAsset(context, customFont);
                    setFont = true;
                    break;

            }
        }
        if (!setFont) {
            customFont = getResources().getString(R.string.sansation_regular);
            setFontFromAsset(context, customFont);
        }
        // The TypedArray is recycled after all reads, including the fallback path.
        typedArray.recycle();

    }

    /**
     * Always returns true; the asset name is a path inside the assets folder.
     */
    public boolean setFontFromAsset(Context context, String customeFontName) {
        Typeface customeFont = Typeface.createFromAsset(context.getAssets(), customeFontName);
        setTypeface(customeFont);
        return true;
    }
}
