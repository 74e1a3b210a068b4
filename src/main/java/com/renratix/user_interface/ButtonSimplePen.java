/*
 * Draws a coloured disc with a pen icon on it. When the fill colour is light, it swaps in a
 * dark-filtered copy of the icon so the icon keeps its contrast. setSize sets the radius. setColor
 * sets the fill and recomputes which icon copy to draw. setIcon builds both copies with bounds
 * taken from the current radius, so setSize must run before setIcon. onDraw reads both drawables,
 * so setIcon must run before the first draw.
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

public class ButtonSimplePen extends View {

    private final Paint fillPaint;
    final private Paint ringPaint;

    private float radius;
    private int color;

    private Drawable penDrawable;

    private Drawable tintedDrawable;
    private boolean useDarkIcon = false;

    public ButtonSimplePen(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);

    }

    public void setSize(float h) {

        radius = h * 0.5f;

        // Recomputed from the stored colour, which stays 0 until setColor runs.
        useDarkIcon = ColorUtil.isLight(color);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The white circle has the same radius as the fill, so it shows only where the fill colour
        // is translucent.
        canvas.drawCircle(radius, radius,
                radius, ringPaint);
        canvas.drawCircle(radius, radius,
                radius, fillPaint);

        if (!useDarkIcon) {
            penDrawable.draw(canvas);
        } else {
            tintedDrawable.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int size = Math.round(radius * 2);

        setMeasuredDimension(size, size);

    }

    public void setColor(int c) {
        fillPaint.setColor(c);
        color = c;
        useDarkIcon = ColorUtil.isLight(color);
        invalidate();
    }

    public void setIcon(Drawable icon) {
        penDrawable = icon;
        // The icon box spans 0.5r to 1.5r across and 0.55r to 1.45r down; for r = 20 that is 10–30
        // by 11–29.
        icon.setBounds(
                Math.round(radius * 0.5f), Math.round(radius - radius * 0.45f),
                Math.round(radius * 1.5f), Math.round(radius + radius * 0.45f));

        // mutate() gives the copy its own state, so the dark colour filter below does not reach
        // penDrawable.
        tintedDrawable = icon.getConstantState().newDrawable().mutate();
        tintedDrawable.setBounds(
                Math.round(radius * 0.5f), Math.round(radius - radius * 0.45f),
                Math.round(radius * 1.5f), Math.round(radius + radius * 0.45f));
        tintedDrawable.setColorFilter(AppSettings.darkIconColorFilter);

        invalidate();
    }

}
