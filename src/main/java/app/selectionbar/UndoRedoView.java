/*
 * Draws a pill with two round buttons, undo on the left and redo on the right, and hands touches
 * to a callback the same way the page bar does. layoutIcons sets every dimension from the button
 * size, resets both dot colors and positions the icons. onDraw and onMeasure only read what it
 * stored, so it must run before the view is drawn.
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
import util.DrawableLoader;

public class UndoRedoView extends View {

    // Paints for background and dots.
    private final Paint backgroundPaint;
    /**
     * Dot 0 is undo and dot 1 is redo; their colors are set only in layoutIcons, so each layout
     * call also clears any flashed color.
     */
    private final Paint[] dotPaints;

    // Half the button size; all dimensions of the view scale from it.
    private float unit;
    private float dotRadius;

    // Icons.
    private final Drawable undoIconBase, redoIconBase;
    /**
     * These point at the base drawables, so setting their bounds in layoutIcons changes the base
     * drawables too.
     */
    private Drawable undoIcon, redoIcon;
    
    public UndoRedoView(Context context){
        this(context, null);
    }
    
    public UndoRedoView(Context context, AttributeSet attrs){
        super(context, attrs);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(AppSettings.barBackgroundColor);
        backgroundPaint.setAntiAlias(true);
        dotPaints = new Paint[2];
        for (int i = 0; i< 2; i++){
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
        }
        undoIconBase = DrawableLoader.getDrawable(context, R.drawable.ic_undo);
        redoIconBase = DrawableLoader.getDrawable(context, R.drawable.ic_redo);
    }

    /**
     * Runs the same 150 ms flash as the page bar; index must be 0 or 1.
     */
    public void flashDot(int index) {
        final int ii = index;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.flashStartColor, AppSettings.flashEndColor);
        colorAnimation.setDuration(150);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                dotPaints[ii].setColor((int) animator.getAnimatedValue());
                invalidate();
            }
        });
        colorAnimation.reverse();
        colorAnimation.start();
    }

    /**
     * The callback sees a gesture's events only while it keeps returning true after ACTION_DOWN;
     * after it returns false, the rest of that gesture is ignored, and every event is consumed
     * either way.
     */
    public void setOnPressListener( final OnPressCallback mOnPressCallback){
        // Tracks whether the current gesture is still being handled by the callback.
        final boolean[] clicked = new boolean[1];
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    clicked[0] = true;
                }
                if (clicked[0]) {
                    clicked[0] = mOnPressCallback.onTouch(v, event);
                }
                return true;
            }
        });
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * For example, unitIn 100 gives unit 50, dots at 50 and 150, and a 200 by 100 pill; each icon
     * is a 40-pixel square centered on its dot.
     */
    public void layoutIcons(float unitIn){
        dotX1 = 1.5F*unitIn;
        unit = 0.5F*unitIn;
        dotRadius = 0.8F*unit;
        dotPaints[0].setColor(AppSettings.barButtonColor);
        dotPaints[1].setColor(AppSettings.barButtonColor);
        undoIcon = undoIconBase;
        redoIcon = redoIconBase;

        //undoIcon
        float relScale = 0.6F;
        float offX = 0F;
        float ioffX = relScale * unit;
        float ioffY = unit - unit * 0.4F;
        float inlbX = (relScale + 0.8F) * unit;
        float inlbY = unit + unit * 0.4F;
        undoIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));

        //redoIcon
        relScale = 0.6F;
        // An offX of 2*unit moves the redo box onto the second dot, spanning 2.6*unit to 3.4*unit.
        offX = 2F*unit;
        ioffX = relScale*unit;
        ioffY = unit - unit * 0.4F;
        inlbX = (relScale + 0.8F)*unit;
        inlbY = unit + unit * 0.4F;
        redoIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));

        pillRect = new RectF(0F,0F,4F * unit,2*unit);
    }

    private RectF pillRect;

    /**
     * Icons are drawn after the dots so they sit on top; pillRect is set only by layoutIcons,
     * which must run first.
     */
    @Override
    protected void onDraw (Canvas canvas){
        //Draw background.
        canvas.drawRoundRect(pillRect,unit,unit,backgroundPaint);
        //Draw undo button dot.
        canvas.drawCircle(unit,unit,dotRadius,dotPaints[0]);
        //Draw redo button dot.
        canvas.drawCircle(dotX1,unit,dotRadius,dotPaints[1]);
        //Drawables.
        undoIcon.draw(canvas);
        redoIcon.draw(canvas);
    }

    /**
     * Reports 4*unit by 2*unit whatever the specs say, so the view is 0 by 0 until layoutIcons
     * sets unit.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        int widthFit = Math.round(4F * unit);
        int heightFit = Math.round(2F * unit);
        setMeasuredDimension(widthFit, heightFit);
    }
    /**
     * Center of the redo dot, 1.5 times the button size; the undo dot is drawn at x = unit.
     */
    private float dotX1;
}
