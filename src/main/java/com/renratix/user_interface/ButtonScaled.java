/*
 * Draws a rounded-rectangle button whose size follows its label. setLabel sets the text size to
 * half the given height, measures the label, widens the box by a quarter of the height on each
 * side, and caches the text position and corner radius. onDraw and onMeasure then read those
 * cached values. setTypeface reruns setLabel with the stored height and text. Until setLabel runs,
 * bounds stays empty, so the view measures as zero by zero.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.renratix.AppSettings;

public class ButtonScaled extends View {

    private String text;

    private float textX;
    private float textY;
    private float cornerRadius;
    private float textSize;

    private final Paint textPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private final RectF bounds;

    public ButtonScaled(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundPaint.setColor(AppSettings.buttonColor);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setAntiAlias(true);

        bounds = new RectF();

        text = "";

    }

    @Override
    @SuppressWarnings("ClickableViewAccessibility")
    public boolean performClick() {

        return super.performClick();

    }

    public void setLabel(float h, String label, Typeface typeface) {

        textSize = h;

        textPaint.setTextSize(0.5f * h);
        textPaint.setTypeface(typeface);

        // Width is the text width plus 0.25h of padding on each side; for h = 40 and a label 100
        // px wide, the box is 120 by 40.
        bounds.set(0, 0, textPaint.measureText(label) + 0.25f * h * 2, h);

        text = label;

        textX = bounds.centerX();
        // Align.CENTER centres the text horizontally. The baseline sits 0.4 times the text size
        // below the vertical centre; for h = 40 (text size 20) that gives 20 + 8 = 28.
        textY = bounds.centerY() + 0.4f * textPaint.getTextSize();

        cornerRadius = 0.15f * h;

    }

    public void setTypeface(Typeface typeface) {

        setLabel(textSize, text, typeface);

        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawText(text, textX, textY, textPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size measured by super is replaced, so the parent's measure specs have no effect and
        // the size comes only from bounds.
        setMeasuredDimension(Math.round(bounds.width()), Math.round(bounds.height()));

    }

}
