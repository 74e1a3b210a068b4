/*
 * A custom view that draws a rounded bar of five circular slots, each holding a dot with an icon
 * on top, and reports touches to a single callback. layoutIcons must run first. It turns the slot
 * width into the radius, dot centres, icon bounds and background rect that onMeasure and onDraw
 * read, and it builds a greyed copy of the new-page icon. setAddPageMode then swaps that one slot
 * between the normal and the greyed icon. animateDotColor flashes one dot's colour by slot
 * position, and setOnPressListener routes touch events to the callback.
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

public class AddPageButton extends View {

    private final Paint borderPaint = new Paint();
    /**
     * One paint per slot, indexed by position from the left, so animateDotColor can recolour a
     * single dot without touching the others.
     */
    private final Paint[] dotPaints;

    private final Drawable
            importSpecialIcon,
            importIcon,
            newFolderIcon,
            newNotepadIcon,
            newPageIcon;
    /**
     * Not final because layoutIcons replaces it with a fresh mutated copy on each call.
     */
    private Drawable dimmedNewPageIcon;

    /**
     * Centre x of each dot; all zero until layoutIcons fills them.
     */
    private final float[] dotOffsets;

    /**
     * rect and currentIcon stay null until layoutIcons runs, so onDraw must not be reached before
     * that call.
     */
    private RectF rect;

    /**
     * Half a slot width, used for three things: the bar's half height, the rounded-corner radius
     * and the y of every dot centre.
     */
    private float radius;
    private float circleRadius;
    private Drawable currentIcon;

    public AddPageButton(Context context) {
        this(context, null);
    }

    /**
     * Animates the dot at slot index (0 to 4, counted by position rather than by icon) between
     * AppSettings.animationColorFrom and animationColorTo over 150 ms. Each frame writes the
     * colour into that dot's paint and invalidates so onDraw repaints. An index outside 0 to 4
     * throws ArrayIndexOutOfBoundsException in the update listener.
     */
    public void animateDotColor(final int index) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.animationColorFrom, AppSettings.animationColorTo);
        colorAnimation.setDuration(150);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                dotPaints[index].setColor((int) animator.getAnimatedValue());
                invalidate();
            }

        });

        colorAnimation.reverse();
        colorAnimation.start();
    }

    // icons are laid out left to right; with leftToRight == false the order is mirrored
    public void layoutIcons(float space, boolean leftToRight) {
        for (int i = 0; i < 5; i++) {
            // Dot i sits in the middle of slot i; with space = 100 the centres are 50, 150, 250,
            // 350 and 450.
            dotOffsets[i] = ((float) i + 0.5f) * space;
        }

        radius = 0.5f * space;
        // Dots fill 80% of the half height, leaving a ring of bar colour around each; space = 100
        // gives radius 50 and circleRadius 40.
        circleRadius = 0.8f * radius;

        if (leftToRight) {
            // Each icon gets a square of side 0.8·radius centred on its dot. Slot k spans x from
            // 2k·r + 0.6r to 2k·r + 1.4r and y from 0.6r to 1.4r, so with r = 50 slot 2 is (230,
            // 30, 270, 70).
            importIcon.setBounds(
                    Math.round(0.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(0.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            importSpecialIcon.setBounds(
                    Math.round(radius * 2.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 2.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            newFolderIcon.setBounds(
                    Math.round(radius * 4.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 4.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            newNotepadIcon.setBounds(
                    Math.round(radius * 6.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 6.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            newPageIcon.setBounds(
                    Math.round(radius * 8.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 8.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );

            // The new drawable shares the icon's constant state until mutate() gives it its own,
            // so the disabled colour filter set below greys only this copy and not newPageIcon.
            dimmedNewPageIcon = newPageIcon.getConstantState().newDrawable().mutate();
            dimmedNewPageIcon.setBounds(
                    Math.round(radius * 8.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 8.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            dimmedNewPageIcon.setColorFilter(AppSettings.disabledIconFilter);
        } else {
            // Mirrored order puts new page in slot 0 and import in slot 4, using the same slot
            // formula as the other branch; the dots stay indexed by position.
            newPageIcon.setBounds(
                    Math.round(0.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(0.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            dimmedNewPageIcon = newPageIcon.getConstantState().newDrawable().mutate();
            dimmedNewPageIcon.setBounds(
                    Math.round(0.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(0.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            dimmedNewPageIcon.setColorFilter(AppSettings.disabledIconFilter);
            newNotepadIcon.setBounds(
                    Math.round(radius * 2.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 2.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            newFolderIcon.setBounds(
                    Math.round(radius * 4.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 4.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            importSpecialIcon.setBounds(
                    Math.round(radius * 6.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 6.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            importIcon.setBounds(
                    Math.round(radius * 8.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 8.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
        }

        // Five slots of width 2·radius make the bar 10·radius wide; with space = 100 that is 500
        // by 100.
        rect = new RectF(0.0f, 0.0f, 10.0f * radius, 2.0f * radius);

        // Each layout starts with the greyed new-page icon and discards any earlier setAddPageMode
        // choice, so that call must come after layoutIcons.
        currentIcon = dimmedNewPageIcon;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw background encompassing all buttons
        canvas.drawRoundRect(rect, radius, radius, borderPaint);

        // draw one dot behind each icon
        for (int i = 0; i < 5; i++) {
            canvas.drawCircle(dotOffsets[i], radius, circleRadius, dotPaints[i]);
        }

        // draw icons on top of the dots
        importIcon.draw(canvas);
        importSpecialIcon.draw(canvas);
        newFolderIcon.draw(canvas);
        newNotepadIcon.draw(canvas);
        // Only the new-page slot switches icons; the other four are always drawn at full colour.
        currentIcon.draw(canvas);
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Ignores the parent's measure specs and reports 10·radius by 2·radius, which is 0 by 0
        // until layoutIcons has set radius.
        setMeasuredDimension(Math.round(10.0f * radius), Math.round(2.0f * radius));
    }

    @Override
    public boolean performClick() {
        // Delegates to View.performClick; the touch listener below calls it for every event it
        // receives.
        return super.performClick();
    }

    /**
     * true shows the normal new-page icon and false the greyed copy. It needs layoutIcons first,
     * because the greyed copy does not exist before then.
     */
    public void setAddPageMode(boolean mode) {
        if (mode) {
            currentIcon = newPageIcon;
        } else {
            currentIcon = dimmedNewPageIcon;
        }

        invalidate();
    }

    /**
     * Wraps the callback in a touch listener that always returns true. The view therefore consumes
     * every event and keeps receiving the rest of each gesture, even after the callback has
     * stopped being forwarded to.
     */
    public void setOnPressListener(final OnPressCallback listener) {
        // whether events of the current gesture are still forwarded
        final boolean[] pressed = new boolean[1];

        // pressed is a one-element array so the anonymous listener can change it; each
        // setOnPressListener call gets its own flag.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                button.performClick();

                // a new press starts forwarding again
                if ((event.getAction() & MotionEvent.ACTION_MASK) ==
                        MotionEvent.ACTION_DOWN) pressed[0] = true;

                // Example: if the callback returns false for ACTION_DOWN, the following MOVE and
                // UP events are dropped, and the next ACTION_DOWN sets the flag again. ACTION_MASK
                // strips the pointer-index bits, so a second finger's POINTER_DOWN does not
                // restart forwarding.
                if (pressed[0])
                    // keep forwarding until the listener returns false
                    pressed[0] = listener.onTouch(button, event);

                return true;
            }
        });
    }

    /**
     * Paints take their colours from AppSettings, and the five icons are loaded here. Positions
     * and the greyed copy come only from layoutIcons.
     */
    public AddPageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint.setColor(AppSettings.barBackgroundColor);
        borderPaint.setAntiAlias(true);

        dotPaints = new Paint[5];

        for (int i = 0; i < 5; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
            dotPaints[i].setColor(AppSettings.dotColor);
        }

        importSpecialIcon = DrawableLoader.getDrawable(context, R.drawable.ic_import_special);
        importIcon = DrawableLoader.getDrawable(context, R.drawable.ic_import);
        newFolderIcon = DrawableLoader.getDrawable(context, R.drawable.ic_new_folder);
        newNotepadIcon = DrawableLoader.getDrawable(context, R.drawable.ic_new_notepad);
        newPageIcon = DrawableLoader.getDrawable(context, R.drawable.ic_new_page);

        dotOffsets = new float[5];
    }
}
