/*
 * Horizontal slider that sets the alpha of the colour held in opacityModel. The track is a
 * gradient from that colour at alpha 0 to the colour itself, and a thumb in the same colour marks
 * the current alpha. Touches map x linearly to an alpha from 0 to 255, set it on opacityModel and
 * call picker.refresh(). On release, picker.colorChangeListener is notified if the colour differs
 * from picker.lastColor. Width and height come from setWidth, setHeight or the measure spec, while
 * onSizeChanged reads padding, track height and label size from AppSettings and rebuilds the
 * gradient. The picker field must be set before touches arrive.
 */
package com.renratix.user_interface.color_picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renratix.AppSettings;

public class BarOpacity extends View {
    /**
     * Fallback sizes in pixels, used until onSizeChanged replaces them with AppSettings values.
     */
    private final float defaultHeight = 4f;
    private final float defaultLength = 240f;
    private final float defaultThumbRadius = 6f;
    private final float defaultPadding = 14f;
    private final Paint gradientPaint;
    private float centerY;
    private float gradientHeight = defaultHeight;
    private final RectF trackRect = new RectF();
    /**
     * Track length between the two paddings; every conversion between x and alpha divides by it.
     */
    private float barWidth = defaultLength;
    private float thumbRadius = defaultThumbRadius;
    private float leftPadding = defaultPadding;
    final Paint thumbPaint;
    private final Paint thumbShadowPaint;
    private Shader gradientShader;
    private float thumbX;
    private boolean dragging;
    /**
     * Read only in onDraw, where it is doubled to place the label below the centre line.
     */
    float textOffset;
    /**
     * Set by setWidth; when positive it overrides the measure spec in onMeasure.
     */
    private float fixedWidth;
    ColorPicker picker;
    private final float[] hsv = new float[3];
    OpacityModel opacityModel = new OpacityModel(0xFF000000);
    /**
     * Set to 255 / barWidth, with pixelsPerAlpha as its inverse. With barWidth 240 that is 1.0625
     * alpha per pixel and about 0.94 pixels per alpha step; both are recomputed in onSizeChanged.
     */
    private float alphaPerPixel;
    private float pixelsPerAlpha;

    public BarOpacity(Context context, AttributeSet attrs) {
        super(context, attrs);

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setShader(gradientShader);

        // The thumb starts at the right end, full opacity, before any size is known.
        thumbX = barWidth + leftPadding;
        thumbShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbShadowPaint.setColor(0xFF000000);
        thumbShadowPaint.setAlpha(0x50);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(0xFF81FF00); // default thumb color
        alphaPerPixel = 255 / barWidth;
        pixelsPerAlpha = barWidth / 255f;
    }

    /**
     * Clamps x to the track, then rounds offset times alphaPerPixel. With padding 14 and barWidth
     * 200, x = 114 gives 100 * 1.275 = 127.5, stored as 128, and x = 300 clamps to 200 and gives
     * 255.
     */
    private void setOpacityFromX(float x) {
        float x_offset = x - leftPadding;
        if (x_offset < 0) {
            x_offset = 0;
        } else if (x_offset > barWidth) {
            x_offset = barWidth;
        }
        opacityModel.setAlpha(Math.round(x_offset * alphaPerPixel));
    }

    /**
     * Rebuilds the gradient and the thumb from opacityModel. The left stop keeps the same hue,
     * saturation and value with alpha 0, so the track fades from transparent to the current
     * colour. For alpha 128 and barWidth 200, the thumb lands at padding + 100.4.
     */
    void updateGradient() {
        Color.colorToHSV(opacityModel.color, hsv);
        gradientShader = new LinearGradient(leftPadding, 0, barWidth + leftPadding,
                gradientHeight,
                new int[]{Color.HSVToColor(0, hsv), opacityModel.color},
                null, Shader.TileMode.CLAMP);
        gradientPaint.setShader(gradientShader);
        thumbPaint.setColor(opacityModel.color);
        thumbX = leftPadding + (opacityModel.alpha / 255f) * barWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(trackRect, gradientPaint);
        // The label is drawn with thumbPaint, so it takes the current colour and the text size set
        // in onSizeChanged.
        canvas.drawText("A" ,  0 , centerY + textOffset *2  , thumbPaint);
        // The shadow circle's radius is the full padding, twice the thumb's, so it rings the
        // thumb.
        canvas.drawCircle(thumbX, centerY, leftPadding, thumbShadowPaint);
        canvas.drawCircle(thumbX, centerY, thumbRadius, thumbPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from setWidth if positive, else from the spec. EXACTLY takes its size,
        // AT_MOST caps the default of 240 plus two paddings (268 with the default padding of 14),
        // and UNSPECIFIED keeps that default.
        float w;
        if (fixedWidth > 0) {
            w = Math.round(fixedWidth);
        } else {
            w = Math.round(defaultLength + 2 * leftPadding);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY) {
                w = Math.round(widthSize);
            } else if (widthMode == MeasureSpec.AT_MOST) {
                w = Math.min(w, Math.round(widthSize));
            }
        }
        int paddingWidth = Math.round(2 * leftPadding);
        barWidth = w - paddingWidth;
        // Height is twice the centerY given through setHeight, or else twice the padding.
        if (centerY != 0) {
            setMeasuredDimension(Math.round(barWidth + paddingWidth), Math.round(centerY * 2));
        } else {
            setMeasuredDimension(Math.round(barWidth + paddingWidth), paddingWidth);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerY = h * 0.5f;
        // Padding, thumb radius and track height are read again on every size change; the thumb
        // radius is half the padding.
        leftPadding = AppSettings.pickerPadding;
        thumbRadius = leftPadding * 0.5f;
        barWidth = w - 2 * leftPadding;
        gradientHeight = AppSettings.opacityTrackHeight;
        trackRect.set(leftPadding,
                centerY - 0.5f * gradientHeight,
                barWidth + leftPadding,
                centerY + 0.5f * gradientHeight);
        thumbPaint.setTextSize (AppSettings.opacityLabelSize);
        // Outside the layout editor, the gradient built from the current hsv is replaced at once
        // by updateGradient below, which uses opacityModel.color. In the editor, a fixed green
        // gradient is drawn and the thumb sits at the right end.
        if (!isInEditMode())
            gradientShader = new LinearGradient(leftPadding, 0, barWidth + leftPadding,
                    gradientHeight,
                    new int[]{Color.HSVToColor(0, hsv), Color.HSVToColor(255, hsv)},
                    null, Shader.TileMode.CLAMP);
        else {
            gradientShader = new LinearGradient(leftPadding, 0, barWidth + leftPadding,
                    gradientHeight,
                    new int[]{0x81FF00, 0xFF81FF00},
                    null, Shader.TileMode.CLAMP);
            Color.colorToHSV(0xFF81FF00, hsv);
        }
        gradientPaint.setShader(gradientShader);

        alphaPerPixel = 255 / barWidth;
        pixelsPerAlpha = barWidth / 255f;
        if (!isInEditMode()) {
            thumbX = leftPadding + opacityModel.alpha * pixelsPerAlpha;
            updateGradient();
        } else
            thumbX = barWidth + leftPadding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        performClick();
        // Requested on every event, so a scrolling parent cannot take over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = ev.getX();
        switch (ev.getAction()) {
            // A press outside the track still starts dragging without moving the thumb, so a later
            // move inside the track takes effect.
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                if (x < leftPadding || x > barWidth + leftPadding) {
                } else {
                    // x is rounded first, so the thumb and the alpha both snap to whole pixels.
                    thumbX = Math.round(x);
                    setOpacityFromX(Math.round(x));
                    picker.refresh();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Past either end, the alpha is pinned to 0 or 255 directly rather than
                    // through setOpacityFromX.
                    if (x < leftPadding) {
                        thumbX = leftPadding;
                        opacityModel.setAlpha(0);
                    } else if (x > barWidth + leftPadding) {
                        thumbX = barWidth + leftPadding;
                        opacityModel.setAlpha(255);
                    } else {
                        thumbX = Math.round(x);
                        setOpacityFromX(Math.round(x));
                    }
                    picker.refresh();
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // The listener hears only about a colour that differs from the last one reported,
                // and lastColor is updated so that repeated releases don't repeat the call.
                if (picker.colorChangeListener != null && opacityModel.color != picker.lastColor) {
                    picker.colorChangeListener.onColorChanged(opacityModel.color);
                    picker.lastColor = opacityModel.color;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel reports in the same way as release, but any exception thrown by the
                // listener or the picker is caught and dropped.
                try {
                    dragging = false;
                    if (picker.colorChangeListener != null && opacityModel.color != picker.lastColor) {
                        picker.colorChangeListener.onColorChanged(opacityModel.color);
                        picker.lastColor = opacityModel.color;
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                break;
        }
        // Always consumed, so this view receives the whole gesture.
        return true;
    }

    /**
     * Takes effect at the next measure, which then reports twice centerY as the height;
     * onSizeChanged later resets centerY to half the real height.
     */
    public void setHeight(int h) {
        centerY = h * 0.5f;
    }

    public void setWidth(int width) {
        fixedWidth = width;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
