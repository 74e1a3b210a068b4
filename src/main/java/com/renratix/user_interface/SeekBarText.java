/*
 * A seek bar that draws a text string on top of itself. The text is centred on textCenterX, with
 * its baseline at the bottom edge of the measured view. The paint starts white at
 * AppSettings.textSize, and getPaint exposes it so callers can change it directly. onMeasure
 * resets the centre after each measure pass, so a value given to setHalfwidth holds only until the
 * next pass.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.renratix.AppSettings;

public class SeekBarText extends AppCompatSeekBar {

    private final Paint paint;
    private int textBaseline;
    private int textCenterX;
    private String text;

    public SeekBarText(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setTextSize(AppSettings.textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setHinting(Paint.HINTING_ON);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        text = "";

        setThumbOffset(0);

    }

    public Paint getPaint() {
        return paint;
    }

    public String getText() {

        return text;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The text is drawn after the bar, so it appears over the track and thumb.
        canvas.drawText(text, textCenterX, textBaseline, paint);

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With the baseline at the measured height, the text sits on the bottom edge and
        // descenders fall outside the view.
        textBaseline = getMeasuredHeight();
        textCenterX = Math.round(0.5f * getMeasuredWidth());

        setMeasuredDimension(getMeasuredWidth(), textBaseline);

    }

    @Override
    @SuppressWarnings("ClickableViewAccessibility")
    public boolean performClick() {
        return super.performClick();
    }

    public void setHalfwidth(int lcdHalfwidth) {

        textCenterX = lcdHalfwidth;

    }

    /**
     * This only stores the string, with no invalidate. The new text appears on the next redraw,
     * and the setters below behave the same way.
     */
    public void setText(String t) {

        text = t;

    }

    public void setTextColor(int c) {

        paint.setColor(c);

    }

    public void setTextSize(float textSize) {

        paint.setTextSize(textSize);

    }

    public void setTypeface(Typeface typeface) {

        paint.setTypeface(typeface);

    }

}
