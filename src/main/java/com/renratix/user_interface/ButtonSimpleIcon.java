/*
 * Draws a filled circle with an icon centred on it, all sized from a single height. setup picks
 * the normal or light-mode colour pair, sets the radius and then calls setIcon, which computes the
 * icon bounds from that radius. A direct setIcon call before setup therefore gives the icon empty
 * bounds. onDraw calls icon.draw, so an icon must be set before the first draw. animateColor
 * blends the fill between the pressed and normal colours over 150 ms.
 */
package com.renratix.user_interface;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.renratix.AppSettings;

public class ButtonSimpleIcon extends View {

    private final Paint paint;

    private int colorPressed;
    private int color;

    private float radius;

    private Drawable icon;

    public ButtonSimpleIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);

    }

    public void animateColor() {

        final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), colorPressed, color);
        animator.setDuration(150L);
        // Each frame writes the interpolated ARGB value into the same paint onDraw uses, then
        // requests a redraw.
        animator.addUpdateListener(animation -> {
            paint.setColor((int) animator.getAnimatedValue());
            invalidate();
        });
        animator.reverse();
        animator.start();

    }

    public void setup(float h, Drawable i, boolean lightMode) {

        if (lightMode) {
            color = AppSettings.iconButtonLightColor;
            colorPressed = AppSettings.iconButtonLightPressedColor;
        } else {
            color = AppSettings.iconButtonColor;
            colorPressed = AppSettings.iconButtonPressedColor;
        }

        paint.setColor(color);

        // The view is a square with side 2 * radius, so radius is half of h.
        radius = h * 0.5f;

        setIcon(i);

    }

    @Override
    @SuppressWarnings("ClickableViewAccessibility")
    public boolean performClick() {

        return super.performClick();

    }

    public void setColor(int c) {

        color = c;
        paint.setColor(c);

        invalidate();

    }

    public void setColorPressed(int c) {

        colorPressed = c;

    }

    public void setIcon(Drawable i) {

        icon = i;

        // The icon fills the middle half of the view on both axes, from 0.5r to 1.5r; for h = 40
        // (r = 20) it spans 10 to 30.
        icon.setBounds(
                Math.round(radius * 0.5f), Math.round(radius - radius * 0.5f),
                Math.round(radius * 1.5f), Math.round(radius + radius * 0.5f));

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawCircle(radius, radius, radius, paint);

        icon.draw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Fixed to the circle's diameter whatever the measure specs say.
        int size = Math.round(radius * 2);

        setMeasuredDimension(size, size);

    }

}
