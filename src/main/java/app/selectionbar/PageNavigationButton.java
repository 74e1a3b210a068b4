/*
 * A custom view that draws a rounded bar of three slots, each a dot under an icon, and can grey
 * all three icons at once. layoutIcons turns the slot width into the radius, dot centres, icon
 * bounds and background rect used by onMeasure and onDraw, and builds a greyed copy of each icon.
 * setActive switches all three current icons between the normal and the greyed set.
 * animateDotColor flashes one dot, and setOnPressListener forwards touches to a callback.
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

public class PageNavigationButton extends View {

    private final Paint borderPaint = new Paint();
    private final Paint[] dotPaints;

    private final Drawable
            fastBackwardIcon,
            fastForwardIcon,
            goToPageIcon;
    /**
     * Greyed copies created afresh by each layoutIcons call; null before it.
     */
    private Drawable
            dimmedFastBackwardIcon,
            dimmedFastForwardIcon,
            dimmedGoToPageIcon;

    /**
     * The drawables onDraw paints in each slot, either the normal or the greyed one; null until
     * layoutIcons runs.
     */
    private Drawable
            currentFastBackwardIcon,
            currentFastForwardIcon,
            currentGoToPageIcon;

    private RectF rect;
    /**
     * Centre x of the second and third dots; the first dot's x equals radius.
     */
    private float middleDotX;
    private float lastDotX;
    private float radius;
    private float circleRadius;

    public PageNavigationButton(Context context) {
        this(context, null);
    }

    /**
     * Flashes dot index 0 to 2, counted by position, for 150 ms between the two AppSettings
     * animation colours. It invalidates on each frame so the new colour is drawn.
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

    public void layoutIcons(float space) {
        // With space = 90 the dots sit at 45, 135 and 225, radius is 45 and circleRadius is 36.
        middleDotX = 1.5f * space;
        lastDotX = 2.5f * space;

        radius = 0.5f * space;
        circleRadius = 0.8f * radius;

        // The slot k icon spans 2k·r + 0.6r to 2k·r + 1.4r horizontally and 0.6r to 1.4r
        // vertically; with r = 45, slot 0 is (27, 27, 63, 63).
        fastBackwardIcon.setBounds(
                Math.round(0.0f + radius * 0.6f),
                Math.round(radius - radius * 0.4f),
                Math.round(0.0f + radius * 1.4f),
                Math.round(radius + radius * 0.4f)
        );
        // mutate() gives the copy its own state, so the disabled filter greys only the copy and
        // leaves fastBackwardIcon as loaded.
        dimmedFastBackwardIcon = fastBackwardIcon.getConstantState().newDrawable().mutate();
        dimmedFastBackwardIcon.setColorFilter(AppSettings.disabledIconFilter);
        dimmedFastBackwardIcon.setBounds(
                Math.round(0.0f + radius * 0.6f),
                Math.round(radius - radius * 0.4f),
                Math.round(0.0f + radius * 1.4f),
                Math.round(radius + radius * 0.4f)
        );

        goToPageIcon.setBounds(
                Math.round(radius * 2.0f + radius * 0.6f),
                Math.round(radius - radius * 0.4f),
                Math.round(radius * 2.0f + radius * 1.4f),
                Math.round(radius + radius * 0.4f)
        );
        dimmedGoToPageIcon = goToPageIcon.getConstantState().newDrawable().mutate();
        dimmedGoToPageIcon.setColorFilter(AppSettings.disabledIconFilter);
        dimmedGoToPageIcon.setBounds(
                Math.round(radius * 2.0f + radius * 0.6f),
                Math.round(radius - radius * 0.4f),
                Math.round(radius * 2.0f + radius * 1.4f),
                Math.round(radius + radius * 0.4f)
        );

        fastForwardIcon.setBounds(
                Math.round(radius * 4.0f + radius * 0.6f),
                Math.round(radius - radius * 0.4f),
                Math.round(radius * 4.0f + radius * 1.4f),
                Math.round(radius + radius * 0.4f)
        );
        dimmedFastForwardIcon = fastForwardIcon.getConstantState().newDrawable().mutate();
        dimmedFastForwardIcon.setColorFilter(AppSettings.disabledIconFilter);
        dimmedFastForwardIcon.setBounds(
                Math.round(radius * 4.0f + radius * 0.6f),
                Math.round(radius - radius * 0.4f),
                Math.round(radius * 4.0f + radius * 1.4f),
                Math.round(radius + radius * 0.4f)
        );

        // Three slots of 2·radius make the bar 6·radius by 2·radius, which is 270 by 90 for space
        // = 90.
        rect = new RectF(0.0f, 0.0f, 6.0f * radius, 2.0f * radius);

        // Every layout resets the bar to active, so a setActive(false) made before layoutIcons is
        // lost.
        currentFastBackwardIcon = fastBackwardIcon;
        currentGoToPageIcon = goToPageIcon;
        currentFastForwardIcon = fastForwardIcon;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw background encompassing all buttons
        canvas.drawRoundRect(rect, radius, radius, borderPaint);

        // draw one dot behind each icon
        canvas.drawCircle(radius, radius, circleRadius, dotPaints[0]);
        canvas.drawCircle(middleDotX, radius, circleRadius, dotPaints[1]);
        canvas.drawCircle(lastDotX, radius, circleRadius, dotPaints[2]);

        // Icons are read from the current fields, so setActive only has to swap references and
        // invalidate.
        currentFastBackwardIcon.draw(canvas);
        currentGoToPageIcon.draw(canvas);
        currentFastForwardIcon.draw(canvas);
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Parent specs are ignored; the size is 0 by 0 until layoutIcons sets radius.
        setMeasuredDimension(Math.round(6.0f * radius), Math.round(2.0f * radius));
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Must follow layoutIcons, because the greyed copies are created there. true restores all
     * three normal icons and false shows all three greyed.
     */
    public void setActive(boolean mode) {
        if (mode) {
            currentFastBackwardIcon = fastBackwardIcon;
            currentGoToPageIcon = goToPageIcon;
            currentFastForwardIcon = fastForwardIcon;
        } else {
            currentFastBackwardIcon = dimmedFastBackwardIcon;
            currentGoToPageIcon = dimmedGoToPageIcon;
            currentFastForwardIcon = dimmedFastForwardIcon;
            }

        invalidate();
    }

    /**
     * Every event is consumed by returning true. Once the callback returns false, the rest of that
     * gesture is dropped until the next ACTION_DOWN; the flag sits in a one-element array so the
     * listener can change it.
     */
    public void setOnPressListener(final OnPressCallback listener) {
        // whether events of the current gesture are still forwarded
        final boolean[] pressed = new boolean[1];

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View button, MotionEvent event) {
                button.performClick();

                // a new press starts forwarding again
                if ((event.getAction() & MotionEvent.ACTION_MASK) ==
                        MotionEvent.ACTION_DOWN) pressed[0] = true;

                if (pressed[0])
                    // keep forwarding until the listener returns false
                    pressed[0] = listener.onTouch(button, event);

                return true;
            }
        });
    }


    /**
     * Paints take their colours from AppSettings. The three icons are loaded here, but they are
     * positioned and given greyed copies only in layoutIcons.
     */
    public PageNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint.setColor(AppSettings.barBackgroundColor);
        borderPaint.setAntiAlias(true);

        dotPaints = new Paint[3];

        for (int i = 0; i < 3; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
            dotPaints[i].setColor(AppSettings.dotColor);
        }

        fastBackwardIcon = DrawableLoader.getDrawable(context, R.drawable.ic_fastbackward);
        fastForwardIcon = DrawableLoader.getDrawable(context, R.drawable.ic_fastforward);
        goToPageIcon = DrawableLoader.getDrawable(context, R.drawable.ic_go_to_page);
    }
}
