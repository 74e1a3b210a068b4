/*
 * A custom view that draws a rounded bar of three slots, each a dot under an icon, for save, zip
 * and restore, and can mirror their order. layoutIcons sizes everything from the slot width and
 * builds greyed copies of the save and zip icons. setIconStates then picks normal or greyed for
 * those two independently, while restore is never greyed. animateDotColor flashes one dot by
 * position, and setOnPressListener forwards touches to a callback.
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

public class SaveRestoreButton extends View {

    private final Paint borderPaint = new Paint();
    private final Paint[] dotPaints;

    private final Drawable saveIcon;
    private final Drawable zipIcon;
    private final Drawable restoreIcon;
    /**
     * Greyed copies rebuilt by each layoutIcons call and null before it; restoreIcon has no greyed
     * copy.
     */
    private Drawable dimmedSaveIcon;
    private Drawable dimmedZipIcon;

    /**
     * The save and zip drawables that onDraw paints, switched by setIconStates.
     */
    private Drawable currentSaveIcon;
    private Drawable currentZipIcon;

    private RectF rect;

    /**
     * Second and third dot centres; the first dot's x equals radius.
     */
    private float middleDotX;
    private float lastDotX;

    private float radius;
    private float circleRadius;

    public SaveRestoreButton(Context context) {
        this(context, null);
    }

    /**
     * Flashes dot index 0 to 2 for 150 ms, counted by position, so after a mirrored layout index 0
     * is the restore slot. Each frame updates that dot's paint and invalidates.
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
        // space = 80 gives dots at 40, 120 and 200, radius 40 and circleRadius 32.
        middleDotX = 1.5f * space;
        lastDotX = 2.5f * space;

        radius = 0.5f * space;
        circleRadius = 0.8f * radius;

        if (leftToRight) {
            // The slot k icon spans 2k·r + 0.6r to 2k·r + 1.4r across and 0.6r to 1.4r down; r =
            // 40 puts slot 1, zip, at (104, 24, 136, 56).
            saveIcon.setBounds(
                    Math.round(0.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(0.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            // mutate() detaches the copy's state so the disabled filter greys only the copy, not
            // saveIcon.
            dimmedSaveIcon = saveIcon.getConstantState().newDrawable().mutate();
            dimmedSaveIcon.setColorFilter(AppSettings.disabledIconFilter);
            dimmedSaveIcon.setBounds(
                    Math.round(0.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(0.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            zipIcon.setBounds(
                    Math.round(radius * 2.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 2.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            dimmedZipIcon = zipIcon.getConstantState().newDrawable().mutate();
            dimmedZipIcon.setColorFilter(AppSettings.disabledIconFilter);
            dimmedZipIcon.setBounds(
                    Math.round(radius * 2.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 2.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            restoreIcon.setBounds(
                    Math.round(radius * 4.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 4.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
        } else {
            // Mirrored order puts restore in slot 0, keeps zip in slot 1 and moves save to slot 2.
            // Each greyed copy takes the same bounds as its normal icon.
            restoreIcon.setBounds(
                    Math.round(0.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(0.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            zipIcon.setBounds(
                    Math.round(radius * 2.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 2.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            dimmedZipIcon = zipIcon.getConstantState().newDrawable().mutate();
            dimmedZipIcon.setColorFilter(AppSettings.disabledIconFilter);
            dimmedZipIcon.setBounds(
                    Math.round(radius * 2.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 2.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            saveIcon.setBounds(
                    Math.round(radius * 4.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 4.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
            dimmedSaveIcon = saveIcon.getConstantState().newDrawable().mutate();
            dimmedSaveIcon.setColorFilter(AppSettings.disabledIconFilter);
            dimmedSaveIcon.setBounds(
                    Math.round(radius * 4.0f + radius * 0.6f),
                    Math.round(radius - radius * 0.4f),
                    Math.round(radius * 4.0f + radius * 1.4f),
                    Math.round(radius + radius * 0.4f)
            );
        }

        // The bar is 6·radius by 2·radius, which is 240 by 80 for space = 80.
        rect = new RectF(0.0f, 0.0f, 6.0f * radius, 2.0f * radius);

        // Each layout shows save and zip at full colour, overriding an earlier setIconStates call.
        currentSaveIcon = saveIcon;
        currentZipIcon = zipIcon;
    }

    /**
     * justSave picks the normal or greyed save icon and zip picks the normal or greyed zip icon;
     * for example (false, true) greys save and keeps zip. Call after layoutIcons, which creates
     * the greyed copies.
     */
    public void setIconStates(boolean justSave, boolean zip) {
        if (justSave) {
            currentSaveIcon = saveIcon;
        } else {
            currentSaveIcon = dimmedSaveIcon;
        }

        if (zip) {
            currentZipIcon = zipIcon;
        } else {
            currentZipIcon = dimmedZipIcon;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw background encompassing all buttons
        canvas.drawRoundRect(rect, radius, radius, borderPaint);

        // draw one dot behind each icon
        canvas.drawCircle(radius, radius, circleRadius, dotPaints[0]);
        canvas.drawCircle(middleDotX, radius, circleRadius, dotPaints[1]);
        canvas.drawCircle(lastDotX, radius, circleRadius, dotPaints[2]);

        // Restore is drawn from its own field and never changes state.
        currentSaveIcon.draw(canvas);
        currentZipIcon.draw(canvas);
        restoreIcon.draw(canvas);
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
     * Returns true for every event so the view keeps the whole gesture. The pressed flag, one per
     * call, stops forwarding once the callback returns false and is set again by the next
     * ACTION_DOWN.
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
     * Paints use AppSettings colours. The icons are loaded here, but they are positioned and given
     * greyed copies only in layoutIcons.
     */
    public SaveRestoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint.setColor(AppSettings.barBackgroundColor);
        borderPaint.setAntiAlias(true);

        dotPaints = new Paint[3];

        for (int i = 0; i < 3; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
            dotPaints[i].setColor(AppSettings.dotColor);
        }

        saveIcon = DrawableLoader.getDrawable(context, R.drawable.ic_save);
        zipIcon = DrawableLoader.getDrawable(context, R.drawable.ic_zip);
        restoreIcon = DrawableLoader.getDrawable(context, R.drawable.ic_restore);
    }
}
