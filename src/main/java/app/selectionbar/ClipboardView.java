/*
 * Draws a rounded bar of four equal slots, each with a round indicator dot and an icon: layers, a
 * cut/copy icon shown normal or dimmed, a paste icon shown only while the clipboard is full, and
 * image. applyLayout must run first; it derives all geometry from one scale, places the icons in
 * one of two slot orders, builds the dimmed icon copies and colors the dots. The setters then
 * change single flags or dot colors and mostly request a redraw, and onDraw only reads this shared
 * state. Touch events go to a caller callback through setOnPressListener.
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
 * Geometry is kept in "units" of half the scale: the bar is 8 by 2 units, and each of the four
 * slots is 2 units wide, with its dot and icon centered in it.
 */
public class ClipboardView extends View {

    private final Paint backgroundPaint = new Paint();
    /**
     * Holds one paint per slot, left to right; index 0 is the leftmost dot and index 3 the
     * rightmost.
     */
    private final Paint[] dotPaints;
    /**
     * Stays zero until applyLayout runs, so the view measures as 0 by 0 before that.
     */
    private float unitSize;
    private float dotRadius;
    /**
     * Stays null until applyLayout creates it, so the view must not be drawn before that call.
     */
    private RectF backgroundRect;
    private final Drawable cutIcon;
    private final Drawable cutTextIcon;
    private final Drawable copyIcon;
    private final Drawable copyTextIcon;
    /**
     * The four tinted fields are separate mutated copies of the plain icons with the dimming
     * filter, so filtering them leaves the shared originals undimmed; applyLayout rebuilds them on
     * every call.
     */
    private Drawable copyTintedIcon;
    private Drawable copyTextTintedIcon;
    private Drawable cutTintedIcon;
    private Drawable cutTextTintedIcon;
    /**
     * Holds whichever of the four cut/copy variants setCutMode or setTextMode last chose; onDraw
     * draws it or its dimmed twin in the second field.
     */
    private Drawable activeIcon;
    private Drawable activeTintedIcon;
    private final Drawable pasteIcon;
    private final Drawable pasteTextIcon;
    /**
     * Either the plain or the text paste icon, chosen by setTextMode.
     */
    private Drawable pasteActiveIcon;
    private final Drawable imageIcon;
    private final Drawable layersIcon;
    /**
     * The x centers of dots 1 to 3, in pixels; the first dot's x is unitSize and is worked out in
     * onDraw.
     */
    private float secondDotX;
    private float thirdDotX;
    private float fourthDotX;
    /**
     * Picks between activeIcon and activeTintedIcon in onDraw.
     */
    private boolean leftIconActive;
    /**
     * When false, onDraw skips the paste icon entirely, leaving its slot showing only the dot.
     */
    private boolean clipboardFull;
    /**
     * Package-private, like textMode, and read together with textMode to pick among the four
     * cut/copy icons.
     */
    boolean cutMode;
    boolean textMode;
    /**
     * True puts layers in slot 0 and image in slot 3; false mirrors the order, and the dot setters
     * use it to find the slot under each icon.
     */
    private boolean textLayout;

    public ClipboardView(Context context) {
        this(context, null);
    }

    /**
     * Only creates paints and loads icons; no sizes or bounds exist until applyLayout is called.
     */
    public ClipboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inicializar Paints
        backgroundPaint.setColor(AppSettings.barBackgroundColor);
        backgroundPaint.setAntiAlias(true);
        // All four dots start in the inactive color; only dots 0 and 3 are ever switched to active
        // by the layout and visibility setters.
        dotPaints = new Paint[4];
        for (int i = 0; i < 4; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
            dotPaints[i].setColor(AppSettings.dotInactiveColor);
        }

        // Cargar íconos
        cutIcon = DrawableLoader.getDrawable(context, R.drawable.ic_cut);
        cutTextIcon = DrawableLoader.getDrawable(context, R.drawable.ic_cut_text);
        copyIcon = DrawableLoader.getDrawable(context, R.drawable.ic_copy);
        copyTextIcon = DrawableLoader.getDrawable(context, R.drawable.ic_copy_text);
        pasteIcon = DrawableLoader.getDrawable(context, R.drawable.ic_paste);
        pasteTextIcon = DrawableLoader.getDrawable(context, R.drawable.ic_paste_text);
        imageIcon = DrawableLoader.getDrawable(context, R.drawable.ic_image);
        layersIcon = DrawableLoader.getDrawable(context, R.drawable.ic_layers);
    }

    /**
     * 🔧 Animación de color de los indicadores
     */
    public void animateDotColor(int dotIndex) {
        // Fades one dot between the two configured colors over 150 ms; dotIndex must be 0 to 3 or
        // the update throws.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                AppSettings.animationColorFrom,
                AppSettings.animationColorTo);
        colorAnimation.setDuration(150);
        colorAnimation.addUpdateListener(
                valueAnimator -> {
                    // Each frame overwrites the dot's paint, so the color from the last frame
                    // stays until a layout or visibility setter sets it again.
                    dotPaints[dotIndex].setColor((Integer) valueAnimator.getAnimatedValue());
                    invalidate();
                });
        colorAnimation.reverse();
        colorAnimation.start();
    }

    /**
     * Aplicar el layout con los íconos y los colores de los indicadores
     */
    public void applyLayout(float scale, boolean cutMode, boolean leftIconActive, boolean clipboardFull,
                            boolean drawingLayer_is_visible,
                            boolean imageLayer_is_visible,
                            boolean _textLayout) {
        // Stored before the branch so setLAYERS_TOOL_VISIBLE and set_drawing_image_frame later
        // light the dot under the same icon that this layout used.
        textLayout = _textLayout;
        // La unidad de dibujo es la mitad de la escala recibida
        this.unitSize = 0.5f * scale;
        // With scale 40: unitSize is 20, the bar is 160 by 40 pixels, and the corner radius in
        // onDraw is also 20, which rounds the ends into full semicircles.
        float width = 8 * unitSize;
        float height = 2 * unitSize;

        // These are 3, 5 and 7 units, and the first dot sits at 1 unit, so every dot is at its
        // slot's center; with scale 40 the dots sit at x = 20, 60, 100, 140.
        secondDotX = 1.5f * scale;
        thirdDotX = 2.5f * scale;
        fourthDotX = 3.5f * scale;
        // That is 0.8 units, so each dot is 1.6 units wide, larger than the 0.8 unit icon drawn
        // over it; with scale 40 the radius is 16.
        dotRadius = scale * 0.5f * 0.8f;
        backgroundRect = new RectF(0, 0, width, height);

        // Configurar cada ícono
        if (textLayout) {
            // Each icon spans 0.6 to 1.4 units into its slot and 0.6 to 1.4 units down, an 0.8
            // unit square at the slot center; with scale 40, slot 1 gives bounds 52, 12, 68, 28.
            layersIcon.setBounds(
                    Math.round(0 + 2 * unitSize * 0 + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(0 + 2 * unitSize * 0 + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );

            copyTextIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)

            );
            copyIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            cutTextIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)


            );
            cutIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            // The cut/copy variants share one slot, so they all get the same bounds and only the
            // chosen one is drawn.
            copyTintedIcon = copyIcon.getConstantState().newDrawable().mutate();
            copyTintedIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            // Dimming is applied to the copies only, which are drawn in place of activeIcon while
            // leftIconActive is false.
            copyTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);
            copyTextTintedIcon = copyTextIcon.getConstantState().newDrawable().mutate();
            copyTextTintedIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            copyTextTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);

            cutTintedIcon = cutIcon.getConstantState().newDrawable().mutate();
            cutTintedIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            cutTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);
            cutTextTintedIcon = cutTextIcon.getConstantState().newDrawable().mutate();
            cutTextTintedIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            cutTextTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);
            pasteIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            pasteTextIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            imageIcon.setBounds(
                    Math.round(6 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(6 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );

            // Aplicar estado inicial
            this.cutMode = cutMode;
            // This choice ignores the text variants and is replaced by setTextMode at the end of
            // the method.
            if (cutMode) {
                activeIcon = cutIcon;
                activeTintedIcon = cutTintedIcon;
            } else {
                activeIcon = copyIcon;
                activeTintedIcon = copyTintedIcon;
            }
            pasteActiveIcon = pasteIcon;
            this.leftIconActive = leftIconActive;
            this.clipboardFull = clipboardFull;
            // In this order the layers icon sits in slot 0, so the drawing layer's visibility
            // lights dot 0 and the image layer's lights dot 3.
            if (drawingLayer_is_visible) {
                dotPaints[0].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[0].setColor(AppSettings.dotInactiveColor);
            }
            if (imageLayer_is_visible) {
                dotPaints[3].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[3].setColor(AppSettings.dotInactiveColor);
            }
        } else {

            // The mirrored order: image in slot 0, paste in slot 1, cut/copy in slot 2 and layers
            // in slot 3.
            imageIcon.setBounds(
                    Math.round(0 + 2 * unitSize * 0 + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(0 + 2 * unitSize * 0 + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );

            pasteTextIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            pasteIcon.setBounds(
                    Math.round(2 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(2 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );


            copyIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            copyTextIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            cutIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            cutTextIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );

            copyTintedIcon = copyIcon.getConstantState().newDrawable().mutate();
            copyTintedIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            copyTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);
            copyTextTintedIcon = copyTextIcon.getConstantState().newDrawable().mutate();
            copyTextTintedIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            copyTextTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);

            cutTintedIcon = cutIcon.getConstantState().newDrawable().mutate();
            cutTintedIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            cutTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);
            cutTextTintedIcon = cutTextIcon.getConstantState().newDrawable().mutate();
            cutTextTintedIcon.setBounds(
                    Math.round(4 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(4 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );
            cutTextTintedIcon.setColorFilter(AppSettings.dimmedIconFilter);
            layersIcon.setBounds(
                    Math.round(6 * unitSize + unitSize * 0.6f),
                    Math.round(unitSize - unitSize * 0.4f),
                    Math.round(6 * unitSize + unitSize * 1.4f),
                    Math.round(unitSize + unitSize * 0.4f)
            );

            // Aplicar estado inicial
            this.cutMode = cutMode;
            if (cutMode) {
                activeIcon = cutIcon;
                activeTintedIcon = cutTintedIcon;
            } else {
                activeIcon = copyIcon;
                activeTintedIcon = copyTintedIcon;
            }
            pasteActiveIcon = pasteIcon;
            this.leftIconActive = leftIconActive;
            this.clipboardFull = clipboardFull;
            // Mirrored from the text layout: the dot under the layers icon is now index 3, and the
            // image dot is index 0.
            if (drawingLayer_is_visible) {
                dotPaints[3].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[3].setColor(AppSettings.dotInactiveColor);
            }
            if (imageLayer_is_visible) {
                dotPaints[0].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[0].setColor(AppSettings.dotInactiveColor);
            }
        }
        // Reapplies the current text mode, so the text or plain cut/copy and paste variants
        // replace the plain ones chosen above.
        setTextMode(textMode);
        // Needed because setTextMode does not invalidate by itself.
        invalidate();
    }

    /**
     * Elige entre el ícono activo y su versión atenuada; redibuja solo si se pide
     */
    public void setLeftIconActive(boolean isCutActive, boolean animation) {

        // Only the flag changes; which variants the two icons are stays as setCutMode and
        // setTextMode left them.
        leftIconActive = isCutActive;
        // With animation false the new state shows only at the next redraw caused by something
        // else.
        if (animation) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawn first so the dots, and then the icons, paint over it.
        canvas.drawRoundRect(backgroundRect, unitSize, unitSize, backgroundPaint);
        // The first dot's center is 1 unit, the middle of slot 0, matching the precomputed centers
        // of the other three.
        float initialDotX = unitSize;
        canvas.drawCircle(initialDotX, unitSize, dotRadius, dotPaints[0]);
        canvas.drawCircle(secondDotX, unitSize, dotRadius, dotPaints[1]);
        canvas.drawCircle(thirdDotX, unitSize, dotRadius, dotPaints[2]);
        canvas.drawCircle(fourthDotX, unitSize, dotRadius, dotPaints[3]);

        // 1- Icono fijo (layers)
        layersIcon.draw(canvas);

        // 2- Icono dinámico (cut <-> copy, activo o atenuado)
        if (leftIconActive) {
            // The icons' own bounds from applyLayout place them, so the drawing order here does
            // not depend on the slot order.
            activeIcon.draw(canvas);
        } else {
            activeTintedIcon.draw(canvas);
        }

        // 3- Icono de pegar (solo con el portapapeles lleno)
        if (clipboardFull) {
            // No dimmed paste icon exists; an empty clipboard shows nothing in the paste slot.
            pasteActiveIcon.draw(canvas);
        }

        // 4- Icono fijo (image)
        imageIcon.draw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the size depends only on the last scale given to
        // applyLayout; with scale 40 this is 160 by 40.
        int width = Math.round(8 * unitSize); // 8 unidades de ancho
        int height = Math.round(2 * unitSize); // 2 unidades de alto
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean performClick() {
        // The touch listener from setOnPressListener calls this for every touch event it gets.
        return super.performClick();
    }

    public void setClipboardFull(boolean full) {
        // Redraws at once so the paste icon appears or disappears with the clipboard state.
        clipboardFull = full;
        invalidate();
    }

    public void setCutMode(boolean cutMode) {
        this.cutMode = cutMode;
        // Chooses among four icons by cutMode and textMode, the same table setTextMode uses, so
        // calling either one leaves the same choice.
        if (cutMode) {
            if (!textMode) {
                activeIcon = cutIcon;
                activeTintedIcon = cutTintedIcon;
            } else {
                activeIcon = cutTextIcon;
                activeTintedIcon = cutTextTintedIcon;
            }
        } else {
            if (!textMode) {
                activeIcon = copyIcon;
                activeTintedIcon = copyTintedIcon;
            } else {
                activeIcon = copyTextIcon;
                activeTintedIcon = copyTextTintedIcon;
            }
        }
        invalidate();
    }

    /**
     * Lights the dot under the layers icon: slot 0 in the text layout, slot 3 otherwise, matching
     * applyLayout.
     */
    public void setLAYERS_TOOL_VISIBLE(boolean pIsVisible) {
        if (textLayout) {
            if (pIsVisible) {
                dotPaints[0].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[0].setColor(AppSettings.dotInactiveColor);
            }
        } else {
            if (pIsVisible) {
                dotPaints[3].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[3].setColor(AppSettings.dotInactiveColor);
            }
        }

        invalidate();
    }

    public void setOnPressListener(final OnPressCallback callback) {
        // A one-element array lets the anonymous listener keep and change state between events of
        // the same gesture.
        final boolean[] isActive = new boolean[1];
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on every event, including moves and ups, not just on a completed tap.
                v.performClick();
                final int what = event.getAction() & MotionEvent.ACTION_MASK;
                // Each new gesture re-enables forwarding, even if the callback returned false
                // during the previous one.
                if (what == MotionEvent.ACTION_DOWN) {
                    isActive[0] = true;
                }
                // Once the callback returns false, the remaining events of that gesture are not
                // forwarded.
                if (isActive[0]) {
                    isActive[0] = callback.onTouch(v, event);
                }
                // Always consumes the event, so the view keeps receiving the rest of the gesture
                // whatever the callback returns.
                return true;
            }
        });
    }

    public void setTextMode(boolean on) {
        // Does not invalidate; callers must redraw afterwards, as applyLayout does.
        textMode = on;
        if (!textMode) {
            if (cutMode) {
                activeIcon = cutIcon;
                activeTintedIcon = cutTintedIcon;
            } else {
                activeIcon = copyIcon;
                activeTintedIcon = copyTintedIcon;
            }
            // The text layout and textMode are separate flags, so the text icons can be used in
            // either slot order.
            pasteActiveIcon = pasteIcon;
        } else {
            if (cutMode) {
                activeIcon = cutTextIcon;
                activeTintedIcon = cutTextTintedIcon;
            } else {
                activeIcon = copyTextIcon;
                activeTintedIcon = copyTextTintedIcon;
            }
            pasteActiveIcon = pasteTextIcon;
        }
    }

    /**
     * Lights the dot under the image icon: slot 3 in the text layout, slot 0 otherwise, matching
     * applyLayout.
     */
    public void set_drawing_image_frame(boolean pIsVisible) {
        if (textLayout) {
            if (pIsVisible) {
                dotPaints[3].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[3].setColor(AppSettings.dotInactiveColor);
            }
        } else {
            if (pIsVisible) {
                dotPaints[0].setColor(AppSettings.dotActiveColor);
            } else {
                dotPaints[0].setColor(AppSettings.dotInactiveColor);
            }
        }

        invalidate();
    }
}
