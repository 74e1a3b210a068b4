/*
 * Draws a rounded panel with three circles showing the zoom lock, the editor-to-page binding and
 * read-only mode, plus the page scale as a percent and the matching lock icons. updateLayout must
 * run first. It sets the geometry, records whether the single-page arrangement is used, creates a
 * small lock overlay and then calls layoutPercentText to size the digits. In single-page mode the
 * zoom circle and percent text take the left slot and read-only takes the right; otherwise those
 * two swap ends, and each later setter checks singlePage to recolor the right circle. The middle
 * slot always shows the binding lock.
 */
package app.selectionbar;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renratix.AppSettings;
import com.renratix.trial.R;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;

/**
 * Indicator for the zoom lock, the editor-to-page binding and the read only mode
 */
public class LockIndicatorView extends View {

    // some of the lock indicator parameters
    private final Paint backgroundPaint, textPaint;
    /**
     * Paints for the three circles, left to right; which state each shows depends on singlePage,
     * except index 1, which always shows the binding.
     */
    private final Paint[] circlePaints;
    /**
     * The open and closed locks share the middle slot's bounds; readOnlyIcon moves to whichever
     * end slot read-only occupies.
     */
    private final Drawable lockClosedIcon, lockOpenIcon, readOnlyIcon;
    private RectF backgroundRect;
    private float circleRadius;
    /**
     * unit is half the unit size and the circle centres are at 1, 3 and 5 units. textX and textY
     * are the baseline start of the percent text, centred on the zoom circle.
     */
    private float unit, secondCircleX, thirdCircleX, textX, textY;

    /**
     * Set only by updateLayout; it picks which end slot holds zoom and read-only for all later
     * setters.
     */
    private boolean singlePage;
    
    /**
     * activeIcon is the open or closed lock for the binding. overlayIcon is a small separate
     * closed lock drawn at the bottom of the zoom slot only while zoom is locked.
     */
    private Drawable activeIcon, overlayIcon;


    /**
     * Prints no fraction digits and no grouping, so a scale of 1.234 becomes 123.4 and prints as
     * 123.
     */
    private final DecimalFormat percentFormat = new DecimalFormat("####");

    /**
     * Shown until the first update; each update rebuilds it from the page scale.
     */
    private String percentText = "100%";
    /**
     * Read by onDraw to decide whether the overlay lock is drawn.
     */
    private boolean zoomLocked;

    public LockIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * Create some default objects
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public LockIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // the background rectangle
        backgroundPaint = new Paint();
        backgroundPaint.setColor(AppSettings.panelBackgroundColor);
        backgroundPaint.setAntiAlias(true);

        // the percent number
        textPaint = new Paint();
        // Hinting and antialiasing are set once here; the typeface is set again in
        // layoutPercentText so each layout picks up the current AppSettings value.
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(AppSettings.typeface);

        // the 3 lock circles
        circlePaints = new Paint[3];
        for (int i = 0; i < 3; i++) {
            circlePaints[i] = new Paint();
            circlePaints[i].setAntiAlias(true);
            // All circles start off; updateLayout sets their real colors.
            circlePaints[i].setColor(AppSettings.circleOffColor);
        }

        // the icons
        lockClosedIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock_closed);
        lockOpenIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock_open);
        readOnlyIcon = ContextCompat.getDrawable(context, R.drawable.ic_read_only);
    }

    /**
     * animate the lock indicator background
     */
    public void animateBackgroundIn() {
        // Fades the background paint from the panel color to the highlight over 150 ms,
        // invalidating on every frame.
        ValueAnimator backgroundAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.panelBackgroundColor, AppSettings.panelHighlightColor);
        backgroundAnimation.setDuration(150);
        backgroundAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                backgroundPaint.setColor((int) animator.getAnimatedValue());
                invalidate();
            }
        });
        backgroundAnimation.start();
    }

    /**
     * animate the lock indicator background
     */
    public void animateBackgroundOut() {

        // Same fade run backwards; each call creates its own animator, and the final frame leaves
        // the paint at the panel background color.
        ValueAnimator backgroundAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.panelHighlightColor, AppSettings.panelBackgroundColor);
        backgroundAnimation.setDuration(150);
        backgroundAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                backgroundPaint.setColor((int) animator.getAnimatedValue());
                invalidate();
            }
        });
        backgroundAnimation.start();

    }

    /**
     * layout the icons and objects sizes and positions
     *
     * @param unitSize the unit size of the lock indicator
     * @param zoomLocked is the zooming locked fixed scale
     * @param pageScale the actual page scale
     * @param isBIND_EDITOR_TO_THE_PAGE bind the editor to the page
     * @param isREAD_ONLY is in read only mode
     * @param single doing single page view?
     */
    public void updateLayout(float unitSize, boolean zoomLocked, float pageScale,
                             boolean isBIND_EDITOR_TO_THE_PAGE, boolean isREAD_ONLY,
                             boolean single) {

        // Stored before any layout work so that layoutPercentText and every later setter follow
        // the same arrangement.
        singlePage = single;

        // Example: unitSize 100 gives unit 50, circles at 50, 150 and 250 with radius 40, and a
        // 300 by 100 panel.
        secondCircleX = unitSize * 1.5f;
        thirdCircleX = unitSize * 2.5f;

        unit = unitSize * 0.5f;
        circleRadius = unit * 0.8f;

        // In the single-page arrangement, zoom and the percent text sit on the left, binding in
        // the middle and read-only on the right. The overlay is a fresh mutated copy so its own
        // small bounds do not move the full-size closed lock in the middle slot; with unit 50
        // those bounds are (40, 65, 60, 85).
        if (single) {
            overlayIcon = lockClosedIcon.getConstantState().newDrawable().mutate(); // do not share state
            overlayIcon.setBounds(
                    Math.round(unit * 0.8f),
                    Math.round(unit * 1.3f),
                    Math.round(unit * 1.2f),
                    Math.round(unit * 1.7f)
            );

            // Both locks get the same middle-slot bounds, so activeIcon can switch between them
            // without a relayout.
            lockOpenIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );

            lockClosedIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );

            readOnlyIcon.setBounds(
                    Math.round((unit * 4) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 4) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );

            // update the lock parameters
            backgroundRect = new RectF(0, 0, unit * 6f, unit * 2f);
            this.zoomLocked = zoomLocked;
            if (zoomLocked) {
                circlePaints[0].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[0].setColor(AppSettings.circleOffColor);
            }
            if (isBIND_EDITOR_TO_THE_PAGE) {
                activeIcon = lockClosedIcon;
                circlePaints[1].setColor(AppSettings.circleOnColor);
            } else {
                activeIcon = lockOpenIcon;
                circlePaints[1].setColor(AppSettings.circleOffColor);
            }
            // Example: pageScale 1.5 prints as 150%. The textX computed here uses the old text
            // size; layoutPercentText below recomputes it.
            percentText = percentFormat.format(pageScale * 100f) + "%";
            textX = unit - 0.5f * textPaint.measureText(percentText);
            if (isREAD_ONLY) {
                circlePaints[2].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[2].setColor(AppSettings.circleOffColor);
            }

        } else {
            // In the mirrored arrangement, read-only sits on the left, and zoom, its overlay and
            // the percent text sit on the right, with the text centred at 5 units.
            readOnlyIcon.setBounds(
                    Math.round(unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 1.4f),
                    Math.round(unit + unit * 0.4f)
            );
            lockOpenIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );

            lockClosedIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );

            overlayIcon = lockClosedIcon.getConstantState().newDrawable().mutate(); // do not share state
            // With unit 50 the overlay sits at (240, 65, 260, 85), at the bottom of the right
            // circle.
            overlayIcon.setBounds(
                    Math.round((unit * 4) + (unit * 0.8f)),
                    Math.round(unit * 1.3f),
                    Math.round((unit * 4) + (unit * 1.2f)),
                    Math.round(unit * 1.7f)
            );

            // update the lock parameters
            backgroundRect = new RectF(0, 0, unit * 6f, unit * 2f);
            this.zoomLocked = zoomLocked;

            if (zoomLocked) {
                // Zoom is circle 2 in this arrangement and read-only is circle 0.
                circlePaints[2].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[2].setColor(AppSettings.circleOffColor);
            }
            if (isBIND_EDITOR_TO_THE_PAGE) {
                activeIcon = lockClosedIcon;
                circlePaints[1].setColor(AppSettings.circleOnColor);
            } else {
                activeIcon = lockOpenIcon;
                circlePaints[1].setColor(AppSettings.circleOffColor);
            }
            percentText = percentFormat.format(pageScale * 100f) + "%";
            textX = unit * 5f - 0.5f * textPaint.measureText(percentText);
            if (isREAD_ONLY) {
                circlePaints[0].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[0].setColor(AppSettings.circleOffColor);
            }

        }

        // Runs last so the text size and both text coordinates match the new geometry and percent
        // text.
        layoutPercentText();
    }

    /**
     * Grow the text size of the percentage number until the digits no longer fit
     * the target width and height
     */
    public void layoutPercentText() {
        textPaint.setTypeface(AppSettings.typeface);
        // Targets scale with the circle. Ten digits may span two diameters and be up to 0.6 radius
        // tall, and sizing starts at a third of the radius; radius 40 gives targets of 160 and 24
        // and a first size of 13.2.
        float maxWidthTarget = circleRadius * 4f;
        float maxHeightTarget = circleRadius * 0.6f;
        float maxTextSize = circleRadius * .33f;
        // number of digits to measure
        int middle = 10;
        textPaint.setTextSize(maxTextSize);
        Rect textBounds = new Rect();
        // The full digit run is measured, so the chosen size does not depend on the current
        // percent value.
        textPaint.getTextBounds("0123456789", 0, middle, textBounds);

        // Grows one pixel at a time and stops at the first size that reaches either target, so the
        // final size is one step past the last one that fit. With radius 0 both targets are 0 and
        // the loop never runs.
        while (textBounds.width() < maxWidthTarget && textBounds.height() < maxHeightTarget) {
            maxTextSize++;
            textPaint.setTextSize(maxTextSize);      // scale to a workable size
            textPaint.getTextBounds("0123456789", 0, middle, textBounds);
        }
        // Digits rest on the baseline, so putting it half their height below the centre line
        // centres them vertically on the circles.
        textY = unit + textBounds.height() * 0.5f;

        // Recentres the text on its circle using the new size.
        if (singlePage) {
            textX = unit - 0.5f * textPaint.measureText(percentText);
        } else {
            textX = unit * 5f - 0.5f * textPaint.measureText(percentText);
        }
        invalidate();
    }

    /**
     * Update the zooming locked, the page scale, and bind editor-to-page states
     *
     * @param zoomLocked zooming is locked
     * @param isBIND_EDITOR_TO_THE_PAGE binding the editor to the page
     * @param pageScale the actual scale of the PDF page
     */
    public void updateStates(boolean zoomLocked, boolean isBIND_EDITOR_TO_THE_PAGE, float pageScale) {

        // Applies the same state logic as updateLayout without touching the geometry, the text
        // size or the read-only circle.
        this.zoomLocked = zoomLocked;

        if (singlePage) {
            if (zoomLocked) {
                circlePaints[0].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[0].setColor(AppSettings.circleOffColor);
            }

            if (isBIND_EDITOR_TO_THE_PAGE) {
                activeIcon = lockClosedIcon;
                circlePaints[1].setColor(AppSettings.circleOnColor);
            } else {
                activeIcon = lockOpenIcon;
                circlePaints[1].setColor(AppSettings.circleOffColor);
            }

            // Recentres with the current text size so a wider or narrower string stays centred.
            percentText = percentFormat.format(pageScale * 100f) + "%";
            textX = unit - 0.5f * textPaint.measureText(percentText);

        } else {
            if (zoomLocked) {
                circlePaints[2].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[2].setColor(AppSettings.circleOffColor);
            }

            if (isBIND_EDITOR_TO_THE_PAGE) {
                activeIcon = lockClosedIcon;
                circlePaints[1].setColor(AppSettings.circleOnColor);
            } else {
                activeIcon = lockOpenIcon;
                circlePaints[1].setColor(AppSettings.circleOffColor);
            }

            percentText = percentFormat.format(pageScale * 100f) + "%";
            textX = unit * 5f - 0.5f * textPaint.measureText(percentText);
        }
        invalidate();
    }

    /**
     * Draw all the indicator elements
     *
     * @param canvas a Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // updateLayout must have run, since it creates backgroundRect and activeIcon. Drawing goes
        // background, circles, lock, text, then the overlay lock. The read-only icon is drawn
        // every time, and only its circle's color shows the mode.
        canvas.drawRoundRect(backgroundRect, unit, unit, backgroundPaint);
        canvas.drawCircle(unit, unit, circleRadius, circlePaints[0]);
        canvas.drawCircle(secondCircleX, unit, circleRadius, circlePaints[1]);
        canvas.drawCircle(thirdCircleX, unit, circleRadius, circlePaints[2]);

        activeIcon.draw(canvas);
        canvas.drawText(percentText, textX, textY, textPaint);
        if (zoomLocked) {
            overlayIcon.draw(canvas);
        }
        readOnlyIcon.draw(canvas);
    }

    /**
     * Set the object measure width and height
     *
     * @param widthMeasureSpec the width measure
     * @param heightMeasureSpec the height measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are ignored; the size is 0 by 0 until updateLayout sets unit.
        setMeasuredDimension(Math.round(unit * 6f), Math.round(unit * 2f));
    }
    
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Set the lock indicator on page mode
     *
     * @param onThePage is on thepage mode
     */
    public void setBIND_EDITOR_TO_THE_PAGE(boolean onThePage) {
        // The binding always uses circle 1 and the middle slot, so unlike the other setters no
        // singlePage branch is needed.
        if (onThePage) {
            activeIcon = lockClosedIcon;
            circlePaints[1].setColor(AppSettings.circleOnColor);
        } else {
            activeIcon = lockOpenIcon;
            circlePaints[1].setColor(AppSettings.circleOffColor);
        }
        invalidate();
    }

    /**
     * Set the touch listener
     *
     * @param pressListener OnPressCallback
     */
    public void setOnPressListener(final OnPressCallback pressListener) {
        // keeps forwarding the events of a gesture while the listener returns true
        final boolean[] pressed = new boolean[1];
        // Each DOWN re-arms forwarding, and the rest of the gesture stops being forwarded once the
        // listener returns false. Returning true claims every event so the gesture keeps arriving
        // here.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event is also reported as a click.
                view.performClick();
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        pressed[0] = true;
                }
                if (pressed[0]) {
                    pressed[0] = pressListener.onTouch(view, motionEvent);
                }
                return true;
            }
        });
    }

    /**
     * Set the page display scale
     *
     * @param scale display scale of the object
     */
    public void setPageScale(float scale) {
        // Example: scale 1.5 gives 150%, while scale 10 gives 1000%, which is five characters and
        // is replaced by >1k%, so this label never exceeds four characters.
        percentText = percentFormat.format(scale * 100f) + "%";
        if (percentText.length() > 4) {
            percentText = ">1k%";
        }
        // Only the horizontal position is recomputed; the text size stays as layoutPercentText
        // left it.
        if (singlePage) {
            textX = unit - 0.5f * textPaint.measureText(percentText);
        } else {
            textX = unit * 5f - 0.5f * textPaint.measureText(percentText);
        }
        invalidate();
    }

    /**
     * Update the read only circle
     *
     * @param readOnly read only mode
     */
    public void setREAD_ONLY(boolean readOnly) {
        // Read-only is circle 2 in the single-page arrangement and circle 0 otherwise, the mirror
        // of the zoom circle.
        if (singlePage) {
            if (readOnly) {
                circlePaints[2].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[2].setColor(AppSettings.circleOffColor);
            }
        } else {
            if (readOnly) {
                circlePaints[0].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[0].setColor(AppSettings.circleOffColor);
            }
        }
        invalidate();
    }

    /**
     * Update the lock
     *
     * @param zoomLocked fixed scale zoom
     */
    public void setZOOMLOCKED(boolean zoomLocked) {

        // Stored so onDraw shows or hides the overlay lock together with the circle color.
        this.zoomLocked = zoomLocked;

        if (singlePage) {
            if (zoomLocked) {
                circlePaints[0].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[0].setColor(AppSettings.circleOffColor);
            }
        } else {
            if (zoomLocked) {
                circlePaints[2].setColor(AppSettings.circleOnColor);
            } else {
                circlePaints[2].setColor(AppSettings.circleOffColor);
            }
        }
        invalidate();
    }

}
