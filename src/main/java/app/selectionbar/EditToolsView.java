/*
 * Draws a rounded panel with three circular slots. The slots hold a check or uncheck mark, the cut
 * or copy icon, and the paste icon, and check and paste swap ends depending on layoutIcons.
 * layoutIcons must run before the first measure or draw, because it sets the unit size, creates
 * the background rectangle, builds greyed copies of the cut, copy and paste icons and picks the
 * default drawable for each slot. The setters only swap which prepared drawable or flag onDraw
 * uses, redrawing when asked, and animateCircleOut fades one circle's paint. Touches go to an
 * OnPressCallback for as long as it keeps accepting the gesture.
 */
package app.selectionbar;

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
import androidx.core.content.ContextCompat;

/**
 * Cut, copy, paste and check indicator
 */
public class EditToolsView extends View {

    // some of the edit tool indicator parameters
    private final Paint backgroundPaint;
    /**
     * One paint per slot circle, indexed 0 to 2 from left to right; animateCircleOut recolors one
     * of them in place.
     */
    private final Paint[] circlePaints;
    /**
     * Plain icons loaded once in the constructor; layoutIcons gives them bounds and builds the
     * tinted copies from their constant state.
     */
    private final Drawable cutIcon, copyIcon, pasteIcon, checkMarkIcon, uncheckIcon;
    private RectF backgroundRect;
    private float circleRadius;
    /**
     * The drawables onDraw actually paints in each slot, chosen among the plain and tinted icons;
     * cutCopyOverlayIcon is the greyed variant drawn when cutCopyState is false.
     */
    private Drawable cutCopyIcon, pasteStateIcon, checkIcon, cutCopyOverlayIcon;
    /**
     * unit is half the size passed to layoutIcons; the circle centres sit at unit, secondCircleX
     * and thirdCircleX, which equal 1, 3 and 5 units.
     */
    private float unit, secondCircleX, thirdCircleX;
    /**
     * checkState and pasteState decide whether those icons are drawn at all, while cutCopyState
     * picks the plain or greyed cut/copy icon.
     */
    private boolean cutCopyState, pasteState, checkState;
    /**
     * Greyed copies, rebuilt with the disabled color filter on every layoutIcons call.
     */
    private Drawable tintedCopyIcon, tintedCutIcon, tintedPasteIcon;

    public EditToolsView(Context context) {
        this(context, null);
    }

    /**
     * Create some default objects
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public EditToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // the background rectangle
        backgroundPaint = new Paint();
        // The background color is read from AppSettings only here; nothing in this class changes
        // it afterwards.
        backgroundPaint.setColor(AppSettings.panelBackgroundColor);
        backgroundPaint.setAntiAlias(true);

        // the 3 circles
        circlePaints = new Paint[3];
        for (int circle = 0; circle < 3; circle++) {
            circlePaints[circle] = new Paint();
            circlePaints[circle].setAntiAlias(true);
            // Every circle starts in the off color; only animateCircleOut changes these paints
            // later.
            circlePaints[circle].setColor(AppSettings.circleOffColor);
        }

        // the icons
        cutIcon = ContextCompat.getDrawable(context, R.drawable.ic_cut);
        copyIcon = ContextCompat.getDrawable(context, R.drawable.ic_copy);
        pasteIcon = ContextCompat.getDrawable(context, R.drawable.ic_paste);
        checkMarkIcon = ContextCompat.getDrawable(context, R.drawable.ic_check);
        uncheckIcon = ContextCompat.getDrawable(context, R.drawable.ic_uncheck);
    }

    /**
     * an on or off animation for the panel circles
     *
     * @param circle the index of the circle in the panel
     */
    public void animateCircleOut(final int circle) {
        // Interpolates between the highlight and flash colors over 150 ms, writing each frame's
        // color into the chosen circle's paint and invalidating so the next onDraw shows it. The
        // circle index must be 0, 1 or 2.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.panelHighlightColor, AppSettings.circleFlashColor);
        colorAnimation.setDuration(150);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                circlePaints[circle].setColor((int) animator.getAnimatedValue());
                invalidate();
            }
        });
        colorAnimation.reverse();
        colorAnimation.start();
    }

    /**
     * layout the icons and objects sizes and positions
     *
     * @param unitSize the unit size of the indicator
     * @param editSeparate true puts the check icons first and paste last, false the reverse
     */
    public void layoutIcons(float unitSize, boolean editSeparate) {
        // Example: unitSize 100 gives unit 50, circle centres at 50, 150 and 250 with radius 40,
        // and a 300 by 100 background.
        secondCircleX = unitSize * 1.5f;
        thirdCircleX = unitSize * 2.5f;

        unit = unitSize * 0.5f;
        circleRadius = unit * 0.8f;

        // the background rectangle
        backgroundRect = new RectF(0, 0, unit * 6f, unit * 2f);
        // Each icon square is 0.8 unit wide. It spans 0.6 to 1.4 unit past its slot's left edge
        // (0, 2 or 4 units) and 0.4 unit above and below the centre line, so with unit 50 the
        // middle slot gets (130, 30, 170, 70). editSeparate puts check in the left slot and paste
        // in the right; cut and copy always share the middle slot.
        if (editSeparate) {
            checkMarkIcon.setBounds(
                    Math.round(unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 1.4f),
                    Math.round(unit + unit * 0.4f)
            );
            uncheckIcon.setBounds(
                    Math.round(unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 1.4f),
                    Math.round(unit + unit * 0.4f)
            );
            copyIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            cutIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            // newDrawable gives a separate drawable with its own bounds, and mutate keeps the
            // color filter set below from reaching the plain icon or other drawables loaded from
            // the same resource.
            tintedCopyIcon = copyIcon.getConstantState().newDrawable().mutate(); // do not share state
            tintedCopyIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            tintedCopyIcon.setColorFilter(AppSettings.disabledIconFilter);
            tintedCutIcon = cutIcon.getConstantState().newDrawable().mutate(); // do not share state
            tintedCutIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            tintedCutIcon.setColorFilter(AppSettings.disabledIconFilter);
            pasteIcon.setBounds(
                    Math.round((unit * 4) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 4) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            tintedPasteIcon = pasteIcon.getConstantState().newDrawable().mutate(); // do not share state
            tintedPasteIcon.setBounds(
                    Math.round((unit * 4) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 4) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            tintedPasteIcon.setColorFilter(AppSettings.disabledIconFilter);
        } else {
            // Mirror of the branch above: paste takes the left slot and check the right, with cut
            // and copy again in the middle.
            pasteIcon.setBounds(
                    Math.round(unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 1.4f),
                    Math.round(unit + unit * 0.4f)
            );
            tintedPasteIcon = pasteIcon.getConstantState().newDrawable().mutate(); // do not share state
            tintedPasteIcon.setBounds(
                    Math.round(unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 1.4f),
                    Math.round(unit + unit * 0.4f)
            );
            tintedPasteIcon.setColorFilter(AppSettings.disabledIconFilter);
            copyIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            cutIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            tintedCopyIcon = copyIcon.getConstantState().newDrawable().mutate(); // do not share state
            tintedCopyIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            tintedCopyIcon.setColorFilter(AppSettings.disabledIconFilter);
            tintedCutIcon = cutIcon.getConstantState().newDrawable().mutate(); // do not share state
            tintedCutIcon.setBounds(
                    Math.round((unit * 2) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 2) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            tintedCutIcon.setColorFilter(AppSettings.disabledIconFilter);
            checkMarkIcon.setBounds(
                    Math.round((unit * 4) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 4) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
            uncheckIcon.setBounds(
                    Math.round((unit * 4) + (unit * 0.6f)),
                    Math.round(unit - (unit * 0.4f)),
                    Math.round((unit * 4) + (unit * 1.4f)),
                    Math.round(unit + (unit * 0.4f))
            );
        }
        // Resets the slot choices to cut, plain paste and the check mark. Callers that had chosen
        // copy, greyed paste or uncheck must call those setters again after each layout; the three
        // visibility flags are left as they were.
        cutCopyOverlayIcon = tintedCutIcon;
        cutCopyIcon = cutIcon;
        pasteStateIcon = pasteIcon;
        checkIcon = checkMarkIcon;
    }

    /**
     * is there something to paste
     *
     * @param pastable paste
     * @param normal untinted icon
     * @param refresh redraw
     */
    public void setPasteState(boolean pastable, boolean normal, boolean refresh) {
        // pastable decides whether the paste slot is drawn at all, and normal picks the plain or
        // greyed icon. Passing refresh false lets a caller batch several setter calls and redraw
        // once.
        pasteState = pastable;
        if (normal) {
            pasteStateIcon = pasteIcon;
        } else {
            pasteStateIcon = tintedPasteIcon;
        }
        if (refresh) {
            invalidate();
        }
    }

    /**
     * check icon,
     *
     * @param onIcon checked
     * @param refresh redraw
     */
    public void setCheckIcon(boolean onIcon, boolean refresh) {
        // Only the drawable is chosen here; whether it appears depends on setCheckVisible.
        if (onIcon) {
            checkIcon = checkMarkIcon;
        } else {
            checkIcon = uncheckIcon;
        }
        if (refresh) {
            invalidate();
        }
    }

    /**
     * set check visibility
     */
    public void setCheckVisible(boolean visible, boolean refresh) {
        checkState = visible;
        if (refresh) {
            invalidate();
        }
    }

    /**
     * is copy ? or cut ?
     */
    public void setCutCopyIcon(boolean onCut, boolean refresh) {
        // The plain and greyed icons are switched together, so setCutCopyState shows the same tool
        // in either state.
        if (onCut) {
            cutCopyIcon = cutIcon;
            cutCopyOverlayIcon = tintedCutIcon;
        } else {
            cutCopyIcon = copyIcon;
            cutCopyOverlayIcon = tintedCopyIcon;
        }
        if (refresh) {
            invalidate();
        }
    }

    /**
     * show the cut or copy icon untinted (true) or tinted (false)
     */
    public void setCutCopyState(boolean active, boolean refresh) {
        // Unlike check and paste, this slot always shows an icon: false draws the greyed overlay
        // instead of hiding it.
        cutCopyState = active;
        if (refresh) {
            invalidate();
        }
    }

    /**
     * Draw all the indicator elements
     *
     * @param canvas a Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The corner radius equals unit, half the height, so both ends are fully rounded. Circles
        // are drawn before the icons so the icons sit on top, and every centre lies on y = unit.
        canvas.drawRoundRect(backgroundRect, unit, unit, backgroundPaint);
        canvas.drawCircle(unit, unit, circleRadius, circlePaints[0]);
        canvas.drawCircle(secondCircleX, unit, circleRadius, circlePaints[1]);
        canvas.drawCircle(thirdCircleX, unit, circleRadius, circlePaints[2]);

        if (checkState) {
            checkIcon.draw(canvas);
        }
        if (cutCopyState) {
            cutCopyIcon.draw(canvas);
        } else {
            cutCopyOverlayIcon.draw(canvas);
        }
        if (pasteState) {
            pasteStateIcon.draw(canvas);
        }
    }

    /**
     * Set the object measure width and height
     *
     * @param widthMeasureSpec the width measure
     * @param heightMeasureSpec the height measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored and the size is always 6 by 2 units, which is 0 by 0 until
        // layoutIcons has set unit.
        setMeasuredDimension(Math.round(unit * 6f), Math.round(unit * 2f));
    }
    
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Set the touch listener
     *
     * @param pressListener OnPressCallback
     */
    public void setOnPressListener(final OnPressCallback pressListener) {
        // keeps forwarding the events of a gesture while the listener returns true
        final boolean[] pressed = new boolean[1];
        // A one-element array lets the anonymous listener change the flag, since it may only
        // capture effectively final locals.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event is reported as a click before the gesture logic runs.
                view.performClick();
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    // Only a new DOWN re-arms forwarding. For example, if DOWN is forwarded and
                    // the listener returns false, the following MOVE and UP events are skipped
                    // until the next DOWN.
                    case MotionEvent.ACTION_DOWN:
                        pressed[0] = true;
                }
                if (pressed[0]) {
                    pressed[0] = pressListener.onTouch(view, motionEvent);
                }
                // Returning true claims every event, so the view keeps receiving the rest of the
                // gesture even while the listener is no longer called.
                return true;
            }
        });
    }
}
