/*
 * An edit field sized through setHeight: the text size takes four fifths of the height, the bottom
 * padding takes the remaining fifth, and the top padding is zeroed. The constructor applies a
 * default of 1.3 times the themed text size times AppSettings.interfaceScale.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import com.renratix.AppSettings;

public class EditTextScaled extends AppCompatEditText {

    public EditTextScaled(Context context, AttributeSet attributes) {
        super(context, attributes);

        // default height
        setHeight(Math.round(1.3f * getTextSize() * AppSettings.interfaceScale));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void setHeight(int px) {

        // For px = 50 the text size is 40 px and the bottom padding 10.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 4f * px / 5f);

        setPadding(getPaddingLeft(), 0,
                getPaddingRight(), Math.round(px / 5f));

    }

}
