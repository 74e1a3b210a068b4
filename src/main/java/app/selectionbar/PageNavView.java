/*
 * Draws a pill-shaped bar of four round buttons, with icons on three and the current page number
 * on the fourth, and passes touches to a callback. layoutIcons takes the button size and page
 * state and places the dots and icon bounds. It then calls fitTextSize, which picks a text size
 * from a row of digits and hands off to layoutLabel; that method shrinks the size to fit the
 * actual number and chooses the icon for each side. onDraw and onMeasure only read fields those
 * calls set, so layoutIcons must run before the view is drawn.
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
import util.DrawableLoader;

public class PageNavView extends View {

    // Paints for background and dots.
    private final Paint backgroundPaint;
    /**
     * One paint per button dot, indexed from left to right; flashDot animates their colors, so
     * each dot needs its own Paint.
     */
    private final Paint[] dotPaints;

    // Half the button size; all dimensions of the view scale from it.
    private float unit;
    /**
     * Set to 0.8*unit, so each dot sits 0.2*unit inside the pill's top and bottom edges, and
     * neighbouring dots, 2*unit apart, leave a 0.4*unit gap.
     */
    private float dotRadius;
    /**
     * Left edge of the page label, set in layoutLabel so the text is centered on the dot it
     * occupies.
     */
    private float    textX;
    // The textBaseline y-position is calculated so that inner digits centered vertically.
    private float    textY;
    /**
     * Size found by fitTextSize for a row of digits; layoutLabel starts from it and may shrink the
     * paint's size further without changing this field.
     */
    private float    textSize;

    // Icons.
    private final Drawable backwardIcon, forwardIcon, addPageIcon, addPageRtlIcon, libraryIcon;
    /**
     * leftIcon and rightIcon are picked per page in layoutLabel; the disabled icons are greyed
     * copies rebuilt in each layoutIcons call.
     */
    private Drawable leftIcon, rightIcon, disabledBackwardIcon, disabledForwardIcon;

    public PageNavView (Context context){
        this(context, null);
    }

    /**
     * textPaint can be configured here because its field initializer runs before this body, even
     * though it is declared at the end of the class. All four dots start in the bar button color,
     * and the icons are loaded once and only repositioned later.
     */
    public PageNavView (Context context, AttributeSet attrs){
        super(context, attrs);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(AppSettings.typeface);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(AppSettings.barBackgroundColor);
        backgroundPaint.setAntiAlias(true);
        dotPaints = new Paint[4];
        for (int i = 0; i< 4; i++){
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
            dotPaints[i].setColor(AppSettings.barButtonColor);
        }
        backwardIcon = DrawableLoader.getDrawable(context, R.drawable.ic_backward);
        forwardIcon = DrawableLoader.getDrawable(context, R.drawable.ic_forward);
        addPageIcon = DrawableLoader.getDrawable(context, R.drawable.ic_add_page);
        addPageRtlIcon = DrawableLoader.getDrawable(context, R.drawable.ic_add_page_rtl);
        libraryIcon = DrawableLoader.getDrawable(context, R.drawable.ic_library);
    }

    /**
     * Animates the chosen dot's paint between the two flash colors over 150 ms and repaints on
     * every frame; index must be 0 to 3, the dots drawn from left to right. The dot keeps the last
     * animated color afterwards.
     */
    public void flashDot(int index) {
        final int ii = index;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.flashStartColor, AppSettings.flashEndColor);
        colorAnimation.setDuration(150); // milliseconds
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
     * ACTION_DOWN arms the flag, and the callback then sees each event of the gesture for as long
     * as it returns true; once it returns false, the rest of the gesture is dropped until the next
     * down. The listener always returns true, so the view consumes the whole gesture either way.
     */
    public void setOnPressListener( final OnPressCallback mOnPressCallback){
        // Tracks whether the current gesture is still being handled by the callback.
        final boolean[] clicked = new boolean[1];
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Called for every event of the gesture, moves included, before the callback runs.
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
     * unitIn is the full button size; dot centers fall at 1, 3, 5 and 7 times unit. For example,
     * unitIn 100 gives unit 50, dots at 50, 150, 250 and 350, and a 400 by 100 pill. The page
     * arguments are passed on to fitTextSize to set the label and the side icons.
     */
    public void layoutIcons(float unitIn, int toLoc, boolean viewingTop, boolean showAdd, boolean rtl){
        // set all positions for the dots and icons.
        dotX1 = 1.5F*unitIn;
        dotX2 = 2.5F*unitIn;
        dotX3 = 3.5F*unitIn;
        unit = 0.5F*unitIn;
        dotRadius = 0.8F*unit;
        // Every icon gets a square 0.8*unit on a side, centered on a dot: its box spans
        // offX+0.6*unit to offX+1.4*unit across and 0.6*unit to 1.4*unit down, so offX of 0, 2, 4
        // or 6 times unit selects dot 0, 1, 2 or 3.
        float ioffX, ioffY, inlbX, inlbY;
        float relScale;
        leftIcon = backwardIcon;
        // In rtl order the library icon takes dot 0, backward takes dot 1, the label takes dot 2,
        // and forward and add-page share dot 3; layoutLabel then shows only one of the dot-3
        // icons.
        if (rtl) {
            //libraryIcon
            relScale = 0.6F;
            ioffX = relScale*unit;
            ioffY = unit - unit*0.4F;
            inlbX = (relScale + 0.8F)*unit;
            inlbY = unit + unit*0.4F;
            libraryIcon.setBounds(Math.round(0F + ioffX), Math.round(ioffY), Math.round(0F + inlbX), Math.round(inlbY));
            //backwardIcon
            relScale = 0.6F;
            float offX = 2F * unit;
            ioffX = relScale * unit;
            ioffY = unit - unit*0.4F;
            inlbX = (relScale + 0.8F) * unit;
            inlbY = unit + unit*0.4F;
            backwardIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));
            //disabledBackwardIcon
            disabledBackwardIcon = backwardIcon.getConstantState().newDrawable().mutate();
            disabledBackwardIcon.setColorFilter(AppSettings.disabledIconFilter);
            disabledBackwardIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));
            //forwardIcon
            relScale = 0.6F;
            offX = 6F*unit;
            ioffX = relScale*unit;
            ioffY = unit - unit*0.4F;
            inlbX = (relScale + 0.8F)*unit;
            inlbY = unit + unit*0.4F;
            forwardIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));
            //disabledForwardIcon
            disabledForwardIcon = forwardIcon.getConstantState().newDrawable().mutate();
            disabledForwardIcon.setColorFilter(AppSettings.disabledIconFilter);
            disabledForwardIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));
            //addPageIcon
            offX = 6F*unit;
            ioffX = relScale*unit;
            ioffY = unit - unit*0.4F;
            inlbX = (relScale + 0.8F)*unit;
            inlbY = unit + unit*0.4F;
            addPageIcon.setBounds(Math.round(offX  + ioffX),Math.round(ioffY),Math.round(offX  + inlbX),Math.round(inlbY));
        } else {
            relScale = 0.6F;
            ioffX = relScale*unit;
            ioffY = unit - unit*0.4F;
            inlbX = (relScale + 0.8F)*unit;
            inlbY = unit + unit*0.4F;
            backwardIcon.setBounds(Math.round(ioffX + 0F), Math.round(ioffY), Math.round(0F + inlbX), Math.round(inlbY));
            disabledBackwardIcon = backwardIcon.getConstantState().newDrawable().mutate();
            disabledBackwardIcon.setColorFilter(AppSettings.disabledIconFilter);
            disabledBackwardIcon.setBounds(Math.round(ioffX + 0F), Math.round(ioffY), Math.round(0F + inlbX), Math.round(inlbY));
            addPageRtlIcon.setBounds(Math.round(0F + ioffX), Math.round(ioffY), Math.round(0F + inlbX), Math.round(inlbY));
            relScale = 0.6F;
            float offX = 4F*unit;
            ioffX = relScale*unit;
            ioffY = unit - unit*0.4F;
            inlbX = (relScale + 0.8F)*unit;
            inlbY = unit + unit*0.4F;
            forwardIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));
            disabledForwardIcon = forwardIcon.getConstantState().newDrawable().mutate();
            disabledForwardIcon.setColorFilter(AppSettings.disabledIconFilter);
            disabledForwardIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));
            relScale = 0.6F;
            offX = 6F*unit;
            ioffX = relScale*unit;
            ioffY = unit - unit*0.4F;
            inlbX = (relScale + 0.8F)*unit;
            inlbY = unit + unit*0.4F;
            libraryIcon.setBounds(Math.round(offX + ioffX), Math.round(ioffY), Math.round(offX + inlbX), Math.round(inlbY));
        }
        // Background pill covering the whole view.
        pillRect = new RectF(0F,0F,8F * unit,2*unit);
        // Runs last because text sizing reads the unit and dotRadius values set above.
        fitTextSize(toLoc, viewingTop, showAdd, rtl);
    }

    private RectF pillRect;
    /**
     * Starts from the digit-fitted textSize and lowers it by one until the page number is at most
     * 0.95 of a dot's diameter. For example, with dotRadius 40 the limit is 76, so a number
     * measuring 90 at textSize is shrunk step by step to 76 or less.
     */
    private void layoutLabel(int toLoc, boolean viewingTop, boolean showAdd,  boolean rtl){
        pageText = String.valueOf(toLoc);
        textPaint.setTextSize(textSize);
        //  shrink the text until the label fits inside a dot.
        float textSizeLimitFraction = 0.95F;
        float textWidth = textPaint.measureText(pageText);
        float widthLimit = dotRadius * 2F * textSizeLimitFraction;
        while (textWidth > widthLimit){
            textPaint.setTextSize(textPaint.getTextSize() - 1F);
            textWidth = textPaint.measureText(pageText);
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(pageText, 0, pageText.length(), bounds);
        // The label's own height replaces the value fitTextSize set, putting the baseline half the
        // text height below the bar's vertical center.
        textY = unit + bounds.height() * 0.5F;
        // toLoc 1 selects the disabled icon for leftIcon. When showAdd is set, viewingTop puts the
        // disabled icon in the other slot and the add-page icon appears otherwise; without showAdd
        // that slot shows the plain arrow.
        if (rtl){
            textX = unit*5.0F - textPaint.measureText(pageText) * 0.5F;
            leftIcon = (toLoc != 1) ? backwardIcon : disabledBackwardIcon;
            if (showAdd){
                rightIcon = (viewingTop)?  disabledForwardIcon : addPageIcon;
            } else {
                rightIcon = forwardIcon;
            }
        } else {
            // Here the label is centered on dot 1, and leftIcon is the forward arrow on dot 2, so
            // leftIcon sits to the right of rightIcon on dot 0.
            textX = unit * 3F - textPaint.measureText(pageText) * 0.5F;
            leftIcon = (toLoc != 1) ? forwardIcon :disabledForwardIcon;
            if (showAdd){
                rightIcon = (viewingTop) ? disabledBackwardIcon : addPageRtlIcon;
            } else {
                rightIcon = backwardIcon;
            }
        }
        // Only requests a redraw; the measured size depends on unit alone, and no new layout is
        // requested here.
        invalidate();
    }

    /**
     * Centers of dots 1 to 3; dot 0 is drawn at x = unit.
     */
    private float dotX1, dotX2, dotX3;

    /**
     * Grows the text size from 0.33*dotRadius in steps of one until the digits 0 to 9 reach
     * 4.5*dotRadius in width or 0.7*dotRadius in height. For example, dotRadius 40 starts at 13.2
     * and stops at the first size whose bounds reach 180 wide or 28 tall. AppSettings.typeface is
     * reapplied first, so a typeface change takes effect on the next call.
     */
    public void fitTextSize(int toLoc, boolean viewingTop, boolean showAdd, boolean rtl){
        //set a minimum text size as a fraction of the dot radius.
        textPaint.setTypeface(AppSettings.typeface);
        String testString = "0123456789";
        float widthFraction = 0.75F;
        // 6 times 0.75 gives 4.5 dot radii for ten digits, 0.45 of a radius per digit.
        float widthLimit = 6F*widthFraction* dotRadius;
        float heightLimit = 0.7F * dotRadius;
        float minSize = 0.33F * dotRadius;
        textPaint.setTextSize(minSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds(testString, 0, testString.length(), bounds);
        //Now expand the text size until either the width or the height of
        //the test string reaches its limit.
        while ((bounds.width() < widthLimit) && (bounds.height() < heightLimit)) {
            minSize += 1F;
            textPaint.setTextSize(minSize);
            textPaint.getTextBounds(testString, 0, testString.length(), bounds);
        }
        // The textBaseline y-position is calculated so that inner digits centered vertically.
        textY = unit + bounds.height()* 0.5F;
        // The size kept is the first one that reached a limit, so the test string may slightly
        // exceed that limit.
        textSize = minSize;
        layoutLabel(toLoc, viewingTop, showAdd, rtl);
    }

    /**
     * Needs layoutIcons to have run, since pillRect, pageText and the side icons are set only
     * there. A corner radius of unit is half the height, which gives the pill round ends; icons
     * and label are drawn after the dots so they sit on top.
     */
    @Override
    protected void onDraw (Canvas canvas){
        //Draw background.
        canvas.drawRoundRect(pillRect,unit,unit,backgroundPaint);
        //Draw the four button dots.
        canvas.drawCircle(unit,unit,dotRadius,dotPaints[0]);
        canvas.drawCircle(dotX1,unit,dotRadius,dotPaints[1]);
        canvas.drawCircle(dotX2,unit,dotRadius,dotPaints[2]);
        canvas.drawCircle(dotX3, unit, dotRadius, dotPaints[3]);
        //Drawables.
        libraryIcon.draw(canvas);
        leftIcon.draw(canvas);
        canvas.drawText(pageText, textX, textY, textPaint);
        rightIcon.draw(canvas);
    }

    /**
     * Ignores the parent's measure specs and reports 8*unit by 2*unit, so the view measures 0 by 0
     * until layoutIcons sets unit; layoutIcons does not request a new layout itself.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec,
                              int heightMeasureSpec){
        //We need to return the measured width and height of this view.
        int widthFit = Math.round(8F * unit);
        int heightFit = Math.round(2F * unit);
        setMeasuredDimension(widthFit, heightFit);
    }

    //The paint that renders the page number.
    private final Paint textPaint = new Paint();
    //The string for the page number.
    private String pageText;
}
