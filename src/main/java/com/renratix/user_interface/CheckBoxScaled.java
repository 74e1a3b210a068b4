/*
 * A checkbox whose indicator and label scale together from one height. The constructor loads the
 * theme's multiple-choice indicator and wraps it in a ScaledLayerDrawable. It then applies a
 * default height of the intrinsic height times AppSettings.interfaceScale.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.renratix.AppSettings;

import util.DrawableLoader;

public class CheckBoxScaled extends AppCompatCheckBox {

    private final float intrinsicHeight;

    private final ScaledLayerDrawable scaledIcon;

    public CheckBoxScaled(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);

        final Drawable icon = loadIndicator(context);
        intrinsicHeight = icon.getIntrinsicHeight();

        scaledIcon = new ScaledLayerDrawable(icon, 1.0f);
        setButtonDrawable(scaledIcon);

        // default height
        setHeight(Math.round(intrinsicHeight * AppSettings.interfaceScale));

    }

    private Drawable loadIndicator(Context context) {
        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, resourceId holds the drawable the theme attribute points
        // to.
        context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, outValue, true);
        return DrawableLoader.getDrawable(context, outValue.resourceId);
    }

    @Override
    public void setHeight(int h) {

        // The scale is h over the indicator's intrinsic height, and the text size is half of h;
        // for an intrinsic height of 32 and h = 48, the scale is 1.5 and the text size 24 px. The
        // TextView's own height is not set here.
        scaledIcon.setUniformScale((h) / intrinsicHeight);

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.5f);

    }

}
