/*
 * Draws a selection bar as one rounded rectangle with five evenly spaced circles and an icon
 * centred on each circle, and forwards touches on it to a callback. layoutIcons must run first: it
 * sets the sizes used by onMeasure and onDraw, places every icon, and creates the colour-filtered
 * copies. selectIcons then points each slot at its normal icon, the rename icon or the filtered
 * copy, and invalidates. The animate methods tween the bar or dot paint colours and invalidate on
 * each frame, so onDraw picks up the new colours.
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

/**
 * Custom view composed of 1 rounded rectangle (the bar)
 * and 5 circles at equal intervals, each with an icon on top.
 */
public class IconStrip extends View
{
    /*
     * Drawing
     */

    /* icons, their filtered (disabled) copies and the drawables currently shown */
    private final Drawable notepadIcon, renameIcon, folderIcon, pageIcon, transformIcon, trashIcon;
    /**
     * Drawables actually drawn, one per position; each holds its original icon, its filtered copy,
     * or renameIcon for the notepad slot.
     */
    private Drawable folderSlot, notepadSlot, pageSlot, trashSlot, transformSlot;
    /**
     * Colour-filtered copies, created only in layoutIcons; they stay null until then, so
     * selectIcons with a false flag must not run before layoutIcons.
     */
    private Drawable folderTint, notepadTint, pageTint, trashTint, transformTint;

    /* color painters */
    private final Paint barPaint;
    /**
     * One paint per circle, so animateDotColor can recolour a single dot without touching the
     * other four.
     */
    private final Paint[] dotPaints;

    /* rounded rectangle holding the icons */
    private RectF barBounds;
    /* x coordinates of the centers of 5 circles */
    private final float[] dotCenters = new float[5];

    /* icon radius (= height / 2) */
    private float iconSize;
    /* circle background, little bit smaller than the icon */
    private float dotRadius;

    /*
     * Initialization
     */

    public IconStrip(Context context) {
        // Delegates with null attributes, so both constructors share the same setup.
        this(context, null);
    }

    /**
     * Two-argument constructor that layout inflation uses; colours are read from AppSettings once
     * here, and later only the animations read them again.
     */
    public IconStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Painters: bar, dots
        barPaint = new Paint();
        // Anti-aliasing smooths the rounded corners of the bar.
        barPaint.setColor(AppSettings.barColor);
        barPaint.setAntiAlias(true);

        // Five paints, matching the five dotCenters and the five icon positions.
        dotPaints = new Paint[5];
        for( int i=0; i<5; ++i ) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
            dotPaints[i].setColor(AppSettings.dotColor);
        }

        // Drawables
        folderIcon    = DrawableLoader.getDrawable(context, R.drawable.ic_edit_folder);
        // renameIcon shares the notepad position and never gets a filtered copy; a disabled
        // notepad slot always shows notepadTint.
        notepadIcon    = DrawableLoader.getDrawable(context, R.drawable.ic_edit_notepad);
        pageIcon      = DrawableLoader.getDrawable(context, R.drawable.ic_edit_page);
        transformIcon = DrawableLoader.getDrawable(context, R.drawable.ic_transform);
        trashIcon     = DrawableLoader.getDrawable(context, R.drawable.ic_trash_forever);
        renameIcon    = DrawableLoader.getDrawable(context, R.drawable.ic_rename_notepad);

        // Slots start on the unfiltered icons, so the bar looks fully enabled until selectIcons
        // runs.
        folderSlot    = folderIcon;
        notepadSlot    = notepadIcon;
        pageSlot      = pageIcon;
        transformSlot = transformIcon;
        trashSlot     = trashIcon;
    }

    /**
     * Recomputes the position of the different elements on the screen
     * @param size width of one icon cell (the height of the bar)
     * @param leftToRight true to place the folder icon first, false to place the trash icon first
     */
    public void layoutIcons(float size, boolean leftToRight){

        // Dots center
        for( int i=0; i<5; ++i ) {
            // Centres sit in the middle of each cell; with size 40 they are 20, 60, 100, 140 and
            // 180.
            dotCenters[i] = (i + 0.5f) * size;
        }

        // Circle
        iconSize = size * 0.5f;
        // With size 40, iconSize is 20 and dotRadius is 16, so every circle leaves a 4-pixel
        // margin inside the bar's height of 40.
        dotRadius = iconSize * 0.8f;

        // Bar
        barBounds = new RectF(0.f, 0.f, iconSize * 10f, iconSize * 2f);

        // Load icons with coordinates

        if (leftToRight) {
            // Each icon is a square of 0.8 × iconSize centred on its circle; position i starts at
            // 2i × iconSize. With iconSize 20, the first icon spans 12..28 on both axes, centred
            // on (20, 20).
            folderIcon.setBounds(Math.round(0.f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(0.f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            // newDrawable().mutate() gives a separate instance with unshared state, so the colour
            // filter dims only the copy. Bounds belong to each instance, so they are set again on
            // the copy.
            folderTint = folderIcon.getConstantState().newDrawable().mutate();
            folderTint.setBounds(Math.round(0.f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(0.f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            folderTint.setColorFilter(AppSettings.disabledIconFilter);

            // Same bounds as notepadIcon, so swapping the slot between the two drawables keeps the
            // position.
            renameIcon.setBounds(Math.round(iconSize * 2f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 2f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));

            // Position 1 in this order: folder, notepad, page, transform, trash.
            notepadIcon.setBounds(Math.round(iconSize * 2f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 2f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            notepadTint = notepadIcon.getConstantState().newDrawable().mutate();
            notepadTint.setBounds(Math.round(iconSize * 2f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 2f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            notepadTint.setColorFilter(AppSettings.disabledIconFilter);

            pageIcon.setBounds(Math.round(iconSize * 4f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 4f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            pageTint = pageIcon.getConstantState().newDrawable().mutate();
            pageTint.setBounds(Math.round(iconSize * 4f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 4f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            pageTint.setColorFilter(AppSettings.disabledIconFilter);

            transformIcon.setBounds(Math.round(iconSize * 6f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 6f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            transformTint = transformIcon.getConstantState().newDrawable().mutate();
            transformTint.setBounds(Math.round(iconSize * 6f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 6f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            transformTint.setColorFilter(AppSettings.disabledIconFilter);

            trashIcon.setBounds(Math.round(iconSize * 8f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 8f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            trashTint = trashIcon.getConstantState().newDrawable().mutate();
            trashTint.setBounds(Math.round(iconSize * 8f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 8f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            trashTint.setColorFilter(AppSettings.disabledIconFilter);
        } else {
            // Mirrored order: trash, transform, page, notepad or rename, folder. Only the left
            // edges change; the vertical bounds match the other branch.
            trashIcon.setBounds(Math.round(0.f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(0.f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            trashTint = trashIcon.getConstantState().newDrawable().mutate();
            trashTint.setBounds(Math.round(0.f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(0.f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            trashTint.setColorFilter(AppSettings.disabledIconFilter);

            transformIcon.setBounds(Math.round(iconSize * 2f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 2f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            transformTint = transformIcon.getConstantState().newDrawable().mutate();
            transformTint.setBounds(Math.round(iconSize * 2f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 2f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            transformTint.setColorFilter(AppSettings.disabledIconFilter);

            pageIcon.setBounds(Math.round(iconSize * 4f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 4f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            pageTint = pageIcon.getConstantState().newDrawable().mutate();
            pageTint.setBounds(Math.round(iconSize * 4f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 4f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            pageTint.setColorFilter(AppSettings.disabledIconFilter);

            // Rename again takes the notepad position, now the fourth cell.
            renameIcon.setBounds(Math.round(iconSize * 6f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 6f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));

            notepadIcon.setBounds(Math.round(iconSize * 6f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 6f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            notepadTint = notepadIcon.getConstantState().newDrawable().mutate();
            notepadTint.setBounds(Math.round(iconSize * 6f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 6f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            notepadTint.setColorFilter(AppSettings.disabledIconFilter);

            // Folder ends in the last cell, spanning 8.6 to 9.4 × iconSize.
            folderIcon.setBounds(Math.round(iconSize * 8f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 8f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            folderTint = folderIcon.getConstantState().newDrawable().mutate();
            folderTint.setBounds(Math.round(iconSize * 8f + iconSize * 0.6f), Math.round(iconSize - iconSize * 0.4f),
                    Math.round(iconSize * 8f + iconSize * 1.4f), Math.round(iconSize + iconSize * 0.4f));
            folderTint.setColorFilter(AppSettings.disabledIconFilter);
        }
    }

    /*
     * Selection
     */

    /* Animate dot when clicked*/
    public void animateDotColor(final int dotIndex){

        // ArgbEvaluator blends each colour channel, so the dot passes through intermediate colours
        // between the highlight and the dot colour.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.barHighlightColor, AppSettings.dotColor);
        // Duration in milliseconds; the bar animations use the same 150.
        colorAnim.setDuration(150);

        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // dotIndex indexes dotPaints, so it must be 0 to 4 or this update callback throws.
                dotPaints[dotIndex].setColor((Integer) animator.getAnimatedValue());
                invalidate();
            }
        });
        colorAnim.reverse();
        colorAnim.start();
    }

    /**
     * Animate the bar from its normal color to the highlight color
     */
    public void animateBarToPressed(){

        // This animation ends on the highlight color. animateBarToNormal ends on barColor.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.barColor, AppSettings.barHighlightColor);
        colorAnim.setDuration(150);

        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ArgbEvaluator yields a boxed Integer, which is unboxed here into the paint
                // colour.
                barPaint.setColor((int) animator.getAnimatedValue());
                invalidate();// important, to redraw
            }
        });
        colorAnim.start();
    }

    /**
     * Animate the bar from the highlight color back to its normal color
     */
    public void animateBarToNormal(){

        // Runs the pressed animation backwards in colour, from barHighlightColor back to barColor,
        // over the same duration.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.barHighlightColor, AppSettings.barColor);
        colorAnim.setDuration(150);

        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                barPaint.setColor((int) animator.getAnimatedValue());
                invalidate();// important, to redraw
            }
        });
        colorAnim.start();
    }

    /**
     * Chooses the drawable for each slot; a false flag selects the dimmed copy.
     */
    public void selectIcons(boolean showFolder, boolean showNotepad, boolean enableRename, boolean showPage, boolean showTransform, boolean showTrash){
        if(showFolder)    folderSlot = folderIcon; else folderSlot = folderTint;
        // enableRename matters only when showNotepad is true. For example, (true, true) shows
        // renameIcon, (true, false) shows notepadIcon, and (false, any) shows notepadTint.
        if(showNotepad)
            if(enableRename)
                notepadSlot = renameIcon;
            else
                notepadSlot = notepadIcon;
        else
            notepadSlot = notepadTint;
        if(showPage)      pageSlot   = pageIcon;   else pageSlot   = pageTint;
        if(showTransform) transformSlot = transformIcon; else transformSlot = transformTint;
        if(showTrash)     trashSlot   = trashIcon;   else trashSlot   = trashTint;

        // Only the slot references change, so a redraw is needed for the new choice to appear.
        invalidate();// important, to redraw
    }

    /*
     * Draw
     */

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw bar
        canvas.drawRoundRect(barBounds, iconSize, iconSize, barPaint);

        // Draw dots
        for( int i=0; i<5; ++i ) {
            // Every circle is centred vertically at iconSize, which is half the bar height.
            canvas.drawCircle(dotCenters[i], iconSize, dotRadius, dotPaints[i]);
        }

        // Draw icons (the dots will be seen behind the icons)
        folderSlot.draw(canvas);
        // Drawing order does not set position; the bounds given in layoutIcons decide where each
        // slot appears.
        notepadSlot.draw(canvas);
        pageSlot.draw(canvas);
        transformSlot.draw(canvas);
        trashSlot.draw(canvas);
    }

    /**
     * Ignores the measure specs and uses the size from layoutIcons: five cells wide and one cell
     * high, or 0 × 0 before layoutIcons runs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Math.round(iconSize * 10f), Math.round(iconSize * 2f));
    }

    /*
     * Event handling
     */

    @Override
    public boolean performClick() {
        // Only delegates; the touch listener calls it on every event so the view's click handling
        // and listener run.
        return super.performClick();
    }

    /**
     * Replaces any existing touch listener on this view; the callback's return value decides
     * whether later events of the same gesture reach it.
     */
    public void setOnPressListener(final OnPressCallback listener) {
        // One-element array so the anonymous listener can update state kept between events.
        final boolean[] longClicked = new boolean[1];

        // Events are forwarded from a down event on until the listener returns false
        setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Called for every event type, including moves and ups, not only for completed
                // taps.
                v.performClick();
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                // A down event always re-enables forwarding. If the callback returns true, the
                // next move is forwarded; if it returns false, later moves and the up are dropped
                // until the next down.
                if(action == MotionEvent.ACTION_DOWN)
                    longClicked[0] = true;
                if( longClicked[0] ) {
                    longClicked[0] = listener.onTouch(v, event);
                }
                // Always consumes the event, so this view keeps receiving the whole gesture even
                // while forwarding is off.
                return true;
            }
        });
    }
}
