/*
 * Draws a disc with a short text sample in black or white, whichever contrasts with the fill.
 * setSize sets the radius, resets the fill to AppSettings.typewriterColor, fixes the baseline and
 * clears the text. setTypeface sets the font and the text size and shows "Aa". setText replaces
 * the text and recentres it. Centring uses the radius, and the text size is set only in
 * setTypeface, so setSize is expected to run first.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.renratix.AppSettings;

import util.ColorUtil;

public class ButtonSimpleTypewriter extends View {

    private final Paint fillPaint;
    private final Paint textPaint;

    private String text;
    private int color;

    private float textX;
    private float textY;
    private float radius;

    public ButtonSimpleTypewriter(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setAntiAlias(true);

    }

    public void setSize(float h) {

        radius = h * 0.5f;

        color = AppSettings.typewriterColor;

        fillPaint.setColor(color);

        if (ColorUtil.isLight(color)) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        // The baseline lies 1.225r from the top; for r = 20 that is 24.5, or 4.5 px below the
        // centre.
        textY = radius * 1.225f;

        setText("");

    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawCircle(radius, radius,
                radius, fillPaint);
        canvas.drawText(text, textX, textY, textPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int size = Math.round(radius * 2);

        setMeasuredDimension(size, size);

    }

    public void setColor(int c) {

        fillPaint.setColor(c);

        color = c;

        if (ColorUtil.isLight(color)) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        invalidate();

    }

    public void setText(String t) {

        text = t;

        // textPaint keeps the default left alignment, so x is the left edge of the text; for r =
        // 20 and text 16 px wide, x = 12.
        textX = radius - 0.5f * textPaint.measureText(t);

        invalidate();

    }

    public void setTypeface(Typeface typeface) {

        text = "Aa";

        textPaint.setTypeface(typeface);
        // The text size is 0.875r; for r = 20 that is 17.5.
        textPaint.setTextSize(0.875f * radius);

        textX = radius - 0.5f * textPaint.measureText(text);

        if (ColorUtil.isLight(color)) {
            textPaint.setColor(Color.BLACK);
        } else {
            textPaint.setColor(Color.WHITE);
        }

        invalidate();

    }

}
