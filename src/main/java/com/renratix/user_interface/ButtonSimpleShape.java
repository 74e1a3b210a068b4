/*
 * Draws a ringed disc: a full circle in the ring colour, an inner disc at 80% of the radius in the
 * inner colour, and a shape icon centred on top. setSizeAndIcon sets the geometry and builds a
 * plain icon and a dark-filtered copy. setColors sets both paints and picks which icon copy to
 * draw. onDraw reads both drawables, so setSizeAndIcon must run before the first draw.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.renratix.AppSettings;

import util.ColorUtil;

public class ButtonSimpleShape extends View {

    private final Paint ringPaint;
    private final Paint innerPaint;
    private final Paint outerPaint;
    private float radius;
    private float innerRadius;
    private Drawable shapeDrawable;
    private Drawable tintedDrawable;
    private boolean useDarkIcon = false;

    public ButtonSimpleShape(Context context, AttributeSet attrs) {
        super(context, attrs);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);

        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);
        outerPaint.setColor(Color.WHITE);

    }

    public void setSizeAndIcon(float h, Drawable icon) {

        radius = h * 0.5f;

        // The inner disc leaves a ring 20% of the radius wide in ringColor. For radius 20 the
        // inner radius is 16.
        innerRadius = radius * 0.8f;

        shapeDrawable = icon;

        // The icon box is the middle half of the view, from 0.5r to 1.5r on both axes; for r = 20
        // it spans 10 to 30.
        shapeDrawable.setBounds(
                Math.round(radius * 0.5f), Math.round(radius - radius * 0.5f),
                Math.round(radius * 1.5f), Math.round(radius + radius * 0.5f));

        // mutate() keeps the dark filter on this copy only, leaving shapeDrawable unfiltered.
        tintedDrawable = shapeDrawable.getConstantState().newDrawable().mutate();
        tintedDrawable.setBounds(
                Math.round(radius * 0.5f), Math.round(radius - radius * 0.5f),
                Math.round(radius * 1.5f), Math.round(radius + radius * 0.5f));
        tintedDrawable.setColorFilter(AppSettings.darkIconColorFilter);

    }

    public void setColors(int ringColor, int innerColor) {

        ringPaint.setColor(ringColor);
        innerPaint.setColor(innerColor);

        // The icon sits on the inner disc, so contrast follows innerColor, not ringColor.
        useDarkIcon = ColorUtil.isLight(innerColor);

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Each coloured circle is painted over a white circle of the same size. Translucent ring
        // or inner colours therefore blend with white, and the ring colour does not show through a
        // translucent inner disc.
        canvas.drawCircle(radius, radius,
                radius, outerPaint);
        canvas.drawCircle(radius, radius,
                radius, ringPaint);
        canvas.drawCircle(radius, radius,
                innerRadius, outerPaint);
        canvas.drawCircle(radius, radius,
                innerRadius, innerPaint);

        if (!useDarkIcon) {
            shapeDrawable.draw(canvas);
        } else {
            tintedDrawable.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Fixed to the diameter whatever the measure specs say.
        int size = Math.round(radius * 2);

        setMeasuredDimension(size, size);

    }

}
