/*
 * A text view whose setHeight sets the text size in pixels to the full given height and zeroes the
 * top and bottom padding. The constructor applies a default of 1.1 times the themed text size
 * times AppSettings.interfaceScale; 20 px text at scale 1 gives 22.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.renratix.AppSettings;

public class TextViewScaled extends AppCompatTextView {

    public TextViewScaled(Context context, AttributeSet attrs) {
        super(context, attrs);

        // default height
        setHeight(Math.round(1.1f * getTextSize() * AppSettings.interfaceScale));

    }

    @Override
    public void setHeight(int px) {

        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);

        setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);

    }

}
