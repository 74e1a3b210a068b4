/*
 * Shows pages in a list with no dividers and always measures itself as wide as
 * AppSettings.screenWidth, keeping the height the ListView computed.
 */
package com.renratix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewPages extends ListView
{
    public ListViewPages(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDividerHeight(0);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(AppSettings.screenWidth, getMeasuredHeight());
    }
}
