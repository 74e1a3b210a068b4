/*
 * Lays out children as a LinearLayout whose width measure spec is replaced by the value last given
 * to setWidth, which is zero until that method is called.
 */
package com.renratix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LayersLinearLayout extends LinearLayout
{
	private int width;

    public LayersLinearLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(width, heightMeasureSpec);
    }

    public void setWidth(int width)
    {
    	this.width = width;
    }
}
