/*
 * Draws a rounded toolbar strip for editing shapes: four coloured dots, one per square slot, each
 * with an icon drawn over it, all sized from the unit passed to updateLayout. The nine icons are
 * loaded once in the constructor. updateLayout positions them and picks which of each pair, or of
 * the four symmetrize icons, is shown. setCurve, setForwardLTR and setRegularizeType later swap
 * the shown icon without moving anything. onDraw dereferences the three chosen drawables, which
 * stay null until updateLayout or the matching setters assign them, and onMeasure reports zero
 * size while unitSize is zero. Touches go to the callback given to setOnPressListener, and
 * fadeDotColor flashes one dot.
 */
package com.renratix.user_interface;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renratix.AppSettings;
import com.renratix.trial.R;

import app.selectionbar.OnPressCallback;
import util.DrawableLoader;

public class ToolEditorEditGeometricalShapes extends View {
    private final Paint backgroundPaint = new Paint();
    /**
     * Half of the unit given to updateLayout. The strip is 8 of these wide and 2 high, so each of
     * the four slots is a 2-by-2 square, and unitSize is also the corner radius and the vertical
     * centre.
     */
    private float unitSize;
    /**
     * 0.8 of unitSize, so each dot spans 1.6 of its 2-unitSize slot, leaving a margin of 0.2 on
     * either side.
     */
    private float dotRadius;
    private final RectF boundsRect;

    /**
     * One paint per dot, indexed left to right; fadeDotColor writes into these, and updateLayout
     * replaces the whole array.
     */
    private Paint[] dotPaints;
    /**
     * Dot centres in pixels. The first dot uses unitSize, which is 0.5 of the unit, so the four
     * centres sit at 0.5, 1.5, 2.5 and 3.5 units, the middle of each slot.
     */
    private float secondDotX;
    private float thirdDotX;
    private float fourthDotX;

    private final Drawable nextShapeIcon;
    private final Drawable previousShapeIcon;
    private final Drawable curveIcon;
    private final Drawable polygonIcon;
    private final Drawable regularPolygonIcon;
    private final Drawable symmetrizeBottomIcon;
    private final Drawable symmetrizeLeftIcon;
    private final Drawable symmetrizeTopIcon;
    private final Drawable symmetrizeRightIcon;

    /**
     * Icons currently shown in slots 0, 1 and 3; each points at one of the preloaded icons above,
     * so swapping them needs no loading or layout.
     */
    private Drawable directionDrawable;
    private Drawable curveDrawable;
    private Drawable regularizeDrawable;

    public ToolEditorEditGeometricalShapes(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(AppSettings.barColor);
        backgroundPaint.setAntiAlias(true);
        boundsRect = new RectF();

        // These paints keep Paint's default colour until updateLayout replaces them with dotColor
        // paints.
        dotPaints = new Paint[4];
        for (int i = 0; i < 4; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
        }

        nextShapeIcon = DrawableLoader.getDrawable(context, R.drawable.ic_next_shape);
        previousShapeIcon = DrawableLoader.getDrawable(context, R.drawable.ic_previous_shape);
        curveIcon = DrawableLoader.getDrawable(context, R.drawable.ic_curve);
        polygonIcon = DrawableLoader.getDrawable(context, R.drawable.ic_polygon);
        regularPolygonIcon = DrawableLoader.getDrawable(context, R.drawable.ic_regular_polygon);
        symmetrizeBottomIcon = DrawableLoader.getDrawable(context, R.drawable.ic_symmetrize_bottom);
        symmetrizeLeftIcon = DrawableLoader.getDrawable(context, R.drawable.ic_symmetrize_left);
        symmetrizeTopIcon = DrawableLoader.getDrawable(context, R.drawable.ic_symmetrize_top);
        symmetrizeRightIcon = DrawableLoader.getDrawable(context, R.drawable.ic_symmetrize_right);
    }

    /**
     * Animates dot i, which must be 0 to 3, between AppSettings.flashStartColor and
     * AppSettings.dotColor over 150 ms; each frame writes the interpolated ARGB value into that
     * dot's paint and redraws.
     */
    public void fadeDotColor(final int i) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.flashStartColor, AppSettings.dotColor);
        colorAnimation.setDuration(150);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The dotPaints field is read on every frame, so if updateLayout replaces the
                // array mid-animation, the fade carries on in the new paint at the same index.
                dotPaints[i].setColor(
                        (int) animator.getAnimatedValue());
                invalidate();
            }

        });
        colorAnimation.reverse();
        colorAnimation.start();

    }

    /**
     * Recomputes every position from unit and chooses the icons to show. With unit 40, unitSize is
     * 20, the strip is 160 by 40, and the dots sit at x 20, 60, 100 and 140 with radius 16.
     */
    public void updateLayout(float unit, boolean direction, boolean curve, int regularize) {
        secondDotX = 1.5f * unit;
        thirdDotX = 2.5f * unit;
        fourthDotX = 3.5f * unit;
        unitSize = unit * 0.5f;
        dotRadius = unitSize * 0.8f;
        // The paints are recreated and all reset to dotColor, so any colour left by an earlier fade is
        // dropped.
        dotPaints = new Paint[4];

        for (int i = 0; i < 4; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
        }
        dotPaints[0].setColor(AppSettings.dotColor);
        dotPaints[1].setColor(AppSettings.dotColor);
        dotPaints[2].setColor(AppSettings.dotColor);
        dotPaints[3].setColor(AppSettings.dotColor);
        // Matches the size onMeasure reports, so the rounded background fills the view.
        boundsRect.set(0f, 0f, 8 * unitSize, 2 * unitSize);
        // Each icon box runs from offset + 0.6 to offset + 1.4 unitSize across and from 0.6 to 1.4
        // unitSize down, a 0.8-unitSize square centred on its slot's dot; with unitSize 20 and
        // offset 0 that is (12, 12, 28, 28). Both icons of a pair get the same box, so the setters
        // can swap them without recomputing bounds.
        float offset = 0;
        nextShapeIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        previousShapeIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        // Slot 1 at offset 2 holds the curve-or-polygon icon, slot 2 at offset 4 the
        // regular-polygon icon, and slot 3 at offset 6 whichever symmetrize icon is chosen.
        offset = 2 * unitSize;
        curveIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        polygonIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        offset = 4 * unitSize;
        regularPolygonIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        offset = 6 * unitSize;
        symmetrizeBottomIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        symmetrizeLeftIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        symmetrizeRightIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));
        symmetrizeTopIcon.setBounds(
                Math.round(offset + .25f * unitSize + .35f * unitSize)
                , Math.round(unitSize - .4f * unitSize)
                , Math.round(offset + 1.75f * unitSize - .35f * unitSize)
                , Math.round(unitSize + .4f * unitSize));

        if (direction)
            directionDrawable = nextShapeIcon;
        else
            directionDrawable = previousShapeIcon;
        if (curve)
            curveDrawable = curveIcon;
        else
            curveDrawable = polygonIcon;
        // Top shares the default branch, so any value other than the left, right or bottom ids,
        // including 0, shows the top icon.
        switch (regularize) {
            case R.drawable.ic_symmetrize_top:

            default:
                regularizeDrawable = symmetrizeTopIcon;
                break;
            case R.drawable.ic_symmetrize_left:
                regularizeDrawable = symmetrizeLeftIcon;
                break;
            case R.drawable.ic_symmetrize_right:
                regularizeDrawable = symmetrizeRightIcon;
                break;
            case R.drawable.ic_symmetrize_bottom:
                regularizeDrawable = symmetrizeBottomIcon;
                break;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The draw order puts the dots over the background and the icons over the dots. A corner
        // radius of unitSize makes the ends fully round, because the strip is 2 unitSize high.
        canvas.drawRoundRect(boundsRect, unitSize, unitSize, backgroundPaint);

        canvas.drawCircle(unitSize, unitSize, dotRadius, dotPaints[0]);
        canvas.drawCircle(secondDotX, unitSize, dotRadius, dotPaints[1]);
        canvas.drawCircle(thirdDotX, unitSize, dotRadius, dotPaints[2]);
        canvas.drawCircle(fourthDotX, unitSize, dotRadius, dotPaints[3]);

        directionDrawable.draw(canvas);
        curveDrawable.draw(canvas);
        // Slot 2 always shows the regular-polygon icon; no setter changes it.
        regularPolygonIcon.draw(canvas);
        regularizeDrawable.draw(canvas);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the parent's limits never shrink the view; before
        // updateLayout this is 0 by 0.
        setMeasuredDimension(Math.round(8 * unitSize), Math.round(2 * unitSize));

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Only swaps the slot-1 icon; its position comes from the last updateLayout.
     */
    public void setCurve(boolean curve) {
        if (curve)
            curveDrawable = curveIcon;
        else
            curveDrawable = polygonIcon;
        invalidate();
    }

    public void setForwardLTR(boolean ltr) {
        if (ltr)
            directionDrawable = nextShapeIcon;
        else
            directionDrawable = previousShapeIcon;
        invalidate();
    }

    public void setOnPressListener(final OnPressCallback listener) {
        // A one-element array lets the anonymous listener change this flag across calls; the flag
        // is shared by every event this listener sees.
        final boolean[] handled = new boolean[1];
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Called for every event, moves included, before the callback is consulted.
                view.performClick();
                // A new press always re-enables forwarding. Once the callback returns false, the
                // rest of that gesture is dropped until the next ACTION_DOWN.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
                    handled[0] = true;
                if (handled[0]) {
                    handled[0] = listener.onTouch(view, event);
                }
                // Returns true whatever the callback said, so the view keeps receiving the whole
                // gesture.
                return true;
            }
        });
    }

    /**
     * Same mapping as in updateLayout: ids other than left, right and bottom fall to the top icon.
     */
    public void setRegularizeType(int regularize) {
        switch (regularize) {
            case R.drawable.ic_symmetrize_top:

            default:
                regularizeDrawable = symmetrizeTopIcon;
                break;
            case R.drawable.ic_symmetrize_left:
                regularizeDrawable = symmetrizeLeftIcon;
                break;
            case R.drawable.ic_symmetrize_right:
                regularizeDrawable = symmetrizeRightIcon;
                break;
            case R.drawable.ic_symmetrize_bottom:
                regularizeDrawable = symmetrizeBottomIcon;
                break;
        }
        invalidate();
    }
}
