/*
 * An image view that measures to the size stored by setFixedSize, whatever the parent's measure
 * specs are, and exposes that stored height. Both sizes stay zero until setFixedSize runs.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewFixedDimension extends AppCompatImageView {

    private int fixedHeight;

    private int fixedWidth;

    public ImageViewFixedDimension(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @SuppressWarnings("WeakerAccess")
    public int getFixedHeight() {

        return fixedHeight;

    }

    public void setFixedSize(int w, int h) {

        fixedWidth = Math.round(w);
        fixedHeight = Math.round(h);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        setMeasuredDimension(fixedWidth, fixedHeight);

    }

}
