/*
 * An image button that always measures to the width and height last given to setFixedSize,
 * ignoring the parent's specs. Both are 0 until setFixedSize runs. setBackgroundLayers sets a
 * background of a solid colour with the given drawable on top of it.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ImageButtonFixedDimension extends AppCompatImageButton {

    private int fixedHeight;

    private int fixedWidth;

    public ImageButtonFixedDimension(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setFixedSize(int w, int h) {

        fixedWidth = w;
        fixedHeight = h;

    }

    public void setBackgroundLayers(int backgroundColor, Drawable foreground) {

        // LayerDrawable draws its layers in array order, so the colour lies under the foreground.
        setBackground(new LayerDrawable(new Drawable[]{
                new ColorDrawable(backgroundColor), foreground}));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        setMeasuredDimension(fixedWidth, fixedHeight);

    }

}
