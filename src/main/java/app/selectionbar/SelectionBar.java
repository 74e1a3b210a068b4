/*
 * Draws a rounded bar of four equal slots and lets callers choose which slot's dot is highlighted
 * and which icon variant each slot shows. Each slot has a dot behind an icon or the font sample.
 * configure must run first: through applySize it derives all geometry from one slot size and the
 * reverse flag, then places the custom icon and font, and finally calls setActivity to pick icons
 * and dot colors from the stored flags. The setters and flash runnables share the activity value,
 * the four style and gesture flags and the dot paints; they change these and request a redraw for
 * onDraw. Touches go to a caller callback through setOnPressListener, and press and flash feedback
 * use ValueAnimator and delayed runnables posted on the view.
 */
package app.selectionbar;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renratix.AppSettings;
import com.renratix.trial.R;
import androidx.core.content.ContextCompat;

/**
 * Rounded bar of four tool buttons (selection, erase, custom tool and font
 * sample); the button of the current activity gets the active dot color.
 */
public class SelectionBar extends View {
    /**
     * Whole bar rectangle from (0,0) to (8*unit, 2*unit). It is null until applySize runs, so
     * onDraw depends on configure having been called first.
     */
    private RectF bounds;
    /**
     * unit is half the slot size passed to configure, and every other size is measured in it.
     * textX and textY are the baseline origin of the font sample; textX is recomputed whenever the
     * typeface or side changes.
     */
    private float unit, dotRadius, textX, textY;

    /**
     * The drawables onDraw actually paints. Setters and flash runnables point these at one of the
     * final drawables below instead of copying them.
     */
    private Drawable selectIcon, eraseIcon, customIcon;
    /**
     * All select drawables share one set of bounds in the select slot, and all erase drawables
     * share one set in the erase slot, so swapping selectIcon or eraseIcon never needs new bounds.
     */
    private final Drawable selectionIconA, selectionIconB, eraseIconA,
            eraseIconB, selectGestureIcon, eraseGestureIcon;
    /**
     * Recolored copies of the gesture icons, shown only while a flash runs. They are rebuilt on
     * every applySize call.
     */
    private Drawable selectGestureTinted, eraseGestureTinted;

    /**
     * X centers of the four dots, one per slot, from left to right.
     */
    private final float[] dotPositions = new float[4];

    /**
     * One paint per dot, indexed like dotPositions. Unreversed, index 0 is the font sample, 1 the
     * custom icon, 2 erase and 3 select. Reversed, 0 is select, 1 erase, 2 custom and 3 the font
     * sample.
     */
    private final Paint[] dotPaints;
    private final Paint backgroundPaint, textPaint;

    private final String sampleText = "Aa";
    private boolean eraseGesture, eraseStyle, selectGesture, selectStyle,
            reversed;
    /**
     * Last activity value passed in. Going by the dot setActivity lights, 1 marks the custom
     * icon's slot, 2 the font sample's, 3 select's and 4 erase's. Other values match no case, and
     * icons and dots stay as they are.
     */
    private byte activity;

    public SelectionBar(Context context) {
        this(context, null);
    }

    /**
     * Only builds the paints and loads the drawables. No size, bounds or custom icon exist yet, so
     * configure has to run before the view is drawn.
     */
    public SelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new Paint();
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        backgroundPaint = new Paint();
        // barColor is read once here; the highlight and restore animations later overwrite the
        // paint color on every frame.
        backgroundPaint.setColor(AppSettings.barColor);
        backgroundPaint.setAntiAlias(true);

        // A separate paint per dot lets each dot keep its own color and be animated or flashed
        // without touching the others.
        dotPaints = new Paint[4];
        for (int i = 0; i < 4; i++) {
            dotPaints[i] = new Paint();
            dotPaints[i].setAntiAlias(true);
            dotPaints[i].setColor(AppSettings.dotColor);
        }

        selectionIconA = ContextCompat.getDrawable(context,
                R.drawable.ic_selection_a);
        selectionIconB = ContextCompat.getDrawable(context,
                R.drawable.ic_selection_b);
        eraseIconA = ContextCompat.getDrawable(context, R.drawable.ic_erase_a);
        eraseIconB = ContextCompat.getDrawable(context, R.drawable.ic_erase_b);

        selectGestureIcon = ContextCompat.getDrawable(context,
                R.drawable.ic_select_gesture);
        eraseGestureIcon = ContextCompat.getDrawable(context,
                R.drawable.ic_erase_gesture);

        // Placeholder icons until configure's call to setActivity picks the variants that match
        // the flags.
        eraseIcon = eraseIconA;
        selectIcon = selectionIconA;
    }

    /**
     * Sets up geometry, the custom icon, the font and the flags in one call. applySize has to come
     * first, because the custom bounds and textX use unit and the text size it sets. setActivity
     * comes last, because it reads the four flags assigned just before it.
     */
    public void configure(float sizeInPixels, byte defaultActivity,
            Drawable customDefault, Typeface font, boolean showEraseGesture,
            boolean showEraseStyle, boolean showSelectGesture,
            boolean showSelectStyle, boolean reverse) {
        applySize(sizeInPixels, reverse);

        if (reverse) {
            customIcon = customDefault;
            // Reversed, the custom icon takes the third slot. With unit 50 its bounds are
            // 230,33,270,68: a 40 by 35 box centered on x 250, the center of dot 2. Math.round
            // rounds the .5 values up.
            customIcon.setBounds(Math.round(4 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.35f),
                    Math.round(4 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.35f));
            textPaint.setTypeface(font);
            // Centers the sample on 7*unit, the last dot. measureText needs the typeface set on
            // the line above and the size set in applySize. For unit 50 and a 30 px wide sample,
            // textX is 350 - 15 = 335.
            textX = unit * 7f - textPaint.measureText(sampleText) * 0.5f;
        } else {
            customIcon = customDefault;
            // Unreversed, the custom icon sits in the second slot, centered on 3*unit over dot 1.
            customIcon.setBounds(Math.round(unit * 2 + unit * 0.6f),
                    Math.round(unit - unit * 0.35f),
                    Math.round(unit * 2 + unit * 1.4f),
                    Math.round(unit + unit * 0.35f));
            textPaint.setTypeface(font);
            // Centers the sample on unit, the first dot.
            textX = unit - textPaint.measureText(sampleText) * 0.5f;
        }

        eraseGesture = showEraseGesture;
        eraseStyle = showEraseStyle;
        selectGesture = showSelectGesture;
        selectStyle = showSelectStyle;
        setActivity(defaultActivity);
    }

    /**
     * Derives every size from sizeInPixels, the width of one slot, and places the select and erase
     * drawables for the chosen side. With 100 px: unit is 50, dots sit at 50, 150, 250 and 350
     * with radius 40, and the bar is 400 by 100.
     */
    private void applySize(float sizeInPixels, boolean reverse) {
        reversed = reverse;
        for (int i = 0; i < 4; i++) {
            // Adding 0.5 slot puts each dot in the middle of its slot, so dot i is at (2i+1)*unit.
            dotPositions[i] = ((float) i + 0.5f) * sizeInPixels;
        }

        unit = sizeInPixels * 0.5f;
        dotRadius = unit * 0.8f;

        // The text is 0.7 unit high, with its baseline 0.225 unit below the vertical center. For
        // unit 50 that is size 35 at y 61.25.
        textPaint.setTextSize(0.7f * unit);
        textY = 1.225f * unit;

        // Height 2*unit together with the corner radius unit used in onDraw makes both ends full
        // half circles.
        bounds = new RectF(0, 0, unit * 8f, unit * 2f);

        if (reverse) {
            // Reversed, select takes the first slot: a 0.8 unit square centered on (unit, unit).
            // For unit 50 that is the box 30,30,70,70.
            selectGestureIcon.setBounds(Math.round(0 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(0 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            // newDrawable().mutate() gives a copy with its own state, so the color filter tints
            // only the copy and not selectGestureIcon or other drawables from the same resource.
            // The copy does not carry bounds, hence the separate setBounds.
            selectGestureTinted = selectGestureIcon.getConstantState()
                    .newDrawable().mutate();
            selectGestureTinted.setColorFilter(
                    AppSettings.highlightFilter);
            selectGestureTinted.setBounds(Math.round(0 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(0 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));

            selectionIconA.setBounds(Math.round(0 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(0 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            selectionIconB.setBounds(Math.round(0 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(0 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));

            // Reversed, erase takes the second slot, centered on 3*unit over dot 1.
            eraseGestureIcon.setBounds(Math.round(2 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(2 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            eraseGestureTinted = eraseGestureIcon.getConstantState()
                    .newDrawable().mutate();
            eraseGestureTinted.setColorFilter(
                    AppSettings.highlightFilter);
            eraseGestureTinted.setBounds(Math.round(2 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(2 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));

            eraseIconA.setBounds(Math.round(2 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(2 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            eraseIconB.setBounds(Math.round(2 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(2 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
        } else {
            // Unreversed, erase takes the third slot, centered on 5*unit over dot 2. With unit 50
            // the box is 230,30,270,70.
            eraseGestureIcon.setBounds(Math.round(4 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(4 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            eraseGestureTinted = eraseGestureIcon.getConstantState()
                    .newDrawable().mutate();
            eraseGestureTinted.setColorFilter(
                    AppSettings.highlightFilter);
            eraseGestureTinted.setBounds(Math.round(4 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(4 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            eraseIconA.setBounds(Math.round(4 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(4 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            eraseIconB.setBounds(Math.round(4 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(4 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));

            // Unreversed, select takes the last slot, centered on 7*unit over dot 3.
            selectGestureIcon.setBounds(Math.round(unit * 6 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 6 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            selectGestureTinted = selectGestureIcon.getConstantState()
                    .newDrawable().mutate();
            selectGestureTinted.setColorFilter(
                    AppSettings.highlightFilter);
            selectGestureTinted.setBounds(Math.round(unit * 6 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 6 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));

            selectionIconA.setBounds(Math.round(unit * 6 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 6 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
            selectionIconB.setBounds(Math.round(unit * 6 + unit * 0.6f),
                    Math.round(unit - unit * 0.4f),
                    Math.round(unit * 6 + unit * 1.4f),
                    Math.round(unit + unit * 0.4f));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always asks for 8 by 2 units, so unit 50 gives 400 by 100.
        // Before configure, unit is 0 and the view measures 0 by 0.
        setMeasuredDimension(Math.round(unit * 8f), Math.round(unit * 2f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order matters: background first, then dots, then icons and text on top of the
        // dots.
        canvas.drawRoundRect(bounds, unit, unit, backgroundPaint);
        for (int i = 0; i < 4; i++) {
            // Every dot is centered vertically at y = unit, the middle of the bar.
            canvas.drawCircle(dotPositions[i], unit, dotRadius, dotPaints[i]);
        }
        // Each drawable paints inside bounds set earlier in applySize or configure; onDraw itself
        // places nothing.
        selectIcon.draw(canvas);
        eraseIcon.draw(canvas);

        // the font sample
        canvas.drawText(sampleText, textX, textY, textPaint);

        customIcon.draw(canvas);
    }

    /**
     * Routes this view's touch events to callback. A gesture is forwarded from its ACTION_DOWN
     * until the callback first returns false. After that the callback receives nothing until the
     * next down.
     */
    public void setOnPressListener(final OnPressCallback callback) {
        // The anonymous listener can only capture effectively final locals, so the flag lives in a
        // one-element array the listener can change.
        final boolean[] pressed = new boolean[1]; // primitive, mutable wrapper
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Called for every event, including moves and ups, so any click listener set on
                // this view runs once per event.
                v.performClick();

                int action = event.getAction();
                // a new gesture starts: forward events to the callback again
                if ((action & MotionEvent.ACTION_MASK) ==
                        MotionEvent.ACTION_DOWN) {
                    pressed[0] = true;
                }

                // keep forwarding only while the callback accepts the events
                if (pressed[0]) {
                    // The callback's own result decides whether the rest of this gesture is
                    // forwarded.
                    pressed[0] = callback.onTouch(v, event);
                }

                // Always consuming the event keeps the later events of the gesture coming to this
                // view, even after the callback stops accepting them.
                return true;
            }
        });
    }

    /**
     * Only delegates to the superclass, which runs the click listener if one is set.
     */
    @Override
    public boolean performClick() {
        return super.performClick(); // invoke onClick method
    }

    /**
     * Picks the icons and highlights the dot belonging to the given activity.
     *
     * @param activity Value that determines how the interface will be drawn
     */
    public void setActivity(byte activity) {
        // Stored before the switch so the flash-restore runnables read the new value.
        this.activity = activity;

        // Each case picks both icon variants and lights exactly one dot, whose index depends on
        // reversed. Only activity 1 uses the gesture icons. In the other cases the gesture flags
        // are ignored, and the style flag alone chooses between variant B and A.
        switch (activity) {
            case 1:
                // Gesture wins over style: with both flags set, the gesture icon shows.
                if (selectGesture) {
                    selectIcon = selectGestureIcon;
                } else if (selectStyle) {
                    selectIcon = selectionIconB;
                } else {
                    selectIcon = selectionIconA;
                }

                if (eraseGesture) {
                    eraseIcon = eraseGestureIcon;
                } else if (eraseStyle) {
                    eraseIcon = eraseIconB;
                } else {
                    eraseIcon = eraseIconA;
                }

                // Activity 1 lights the custom icon's dot: index 2 when reversed, 1 otherwise.
                if (reversed) {
                    dotPaints[0].setColor(AppSettings.dotColor);
                    dotPaints[1].setColor(AppSettings.dotColor);
                    dotPaints[2].setColor(AppSettings.activeDotColor);
                    dotPaints[3].setColor(AppSettings.dotColor);
                } else {
                    dotPaints[3].setColor(AppSettings.dotColor);
                    dotPaints[2].setColor(AppSettings.dotColor);
                    dotPaints[1].setColor(AppSettings.activeDotColor);
                    dotPaints[0].setColor(AppSettings.dotColor);
                }
                break;
            case 2:
                if (eraseStyle) {
                    eraseIcon = eraseIconB;
                } else {
                    eraseIcon = eraseIconA;
                }

                if (selectStyle) {
                    selectIcon = selectionIconB;
                } else {
                    selectIcon = selectionIconA;
                }

                // Activity 2 lights the font sample's dot: the last one when reversed, the first
                // otherwise.
                if (reversed) {
                    dotPaints[0].setColor(AppSettings.dotColor);
                    dotPaints[1].setColor(AppSettings.dotColor);
                    dotPaints[2].setColor(AppSettings.dotColor);
                    dotPaints[3].setColor(AppSettings.activeDotColor);
                } else {
                    dotPaints[3].setColor(AppSettings.dotColor);
                    dotPaints[2].setColor(AppSettings.dotColor);
                    dotPaints[1].setColor(AppSettings.dotColor);
                    dotPaints[0].setColor(AppSettings.activeDotColor);
                }
                break;
            case 3:
                if (eraseStyle) {
                    eraseIcon = eraseIconB;
                } else {
                    eraseIcon = eraseIconA;
                }

                if (selectStyle) {
                    selectIcon = selectionIconB;
                } else {
                    selectIcon = selectionIconA;
                }

                // Activity 3 lights the select dot: first when reversed, last otherwise.
                if (reversed) {
                    dotPaints[0].setColor(AppSettings.activeDotColor);
                    dotPaints[1].setColor(AppSettings.dotColor);
                    dotPaints[2].setColor(AppSettings.dotColor);
                    dotPaints[3].setColor(AppSettings.dotColor);
                } else {
                    dotPaints[3].setColor(AppSettings.activeDotColor);
                    dotPaints[2].setColor(AppSettings.dotColor);
                    dotPaints[1].setColor(AppSettings.dotColor);
                    dotPaints[0].setColor(AppSettings.dotColor);
                }
                break;
            case 4:
                if (eraseStyle) {
                    eraseIcon = eraseIconB;
                } else {
                    eraseIcon = eraseIconA;
                }

                if (selectStyle) {
                    selectIcon = selectionIconB;
                } else {
                    selectIcon = selectionIconA;
                }

                // Activity 4 lights the erase dot: index 1 when reversed, 2 otherwise.
                if (reversed) {
                    dotPaints[0].setColor(AppSettings.dotColor);
                    dotPaints[1].setColor(AppSettings.activeDotColor);
                    dotPaints[2].setColor(AppSettings.dotColor);
                    dotPaints[3].setColor(AppSettings.dotColor);
                } else {
                    dotPaints[3].setColor(AppSettings.dotColor);
                    dotPaints[2].setColor(AppSettings.activeDotColor);
                    dotPaints[1].setColor(AppSettings.dotColor);
                    dotPaints[0].setColor(AppSettings.dotColor);
                }
                break;
        }

        // Runs for any value, including ones that match no case.
        invalidate(); // invalidate view to force redrawing of the view’s bounds.
    }

    /**
     * Stores the erase-gesture flag. With use false nothing else changes and no redraw is
     * requested. With use true, the icon changes only when activity is 1, the one activity that
     * shows gesture icons; dot colors are never touched.
     */
    public void setEraseGesture(boolean erase, boolean use, byte activity) {
        eraseGesture = erase;
        if (use) {
            this.activity = activity;
            if (activity == 1) {
                if (erase) {
                    eraseIcon = eraseGestureIcon;
                } else {
                    if (eraseStyle) {
                        eraseIcon = eraseIconB;
                    } else {
                        eraseIcon = eraseIconA;
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Stores the erase-style flag and, with use, refreshes only the erase slot. Its dot (index 1
     * when reversed, 2 otherwise) is lit only for activity 4. The icon is B or A, or the gesture
     * icon when activity is 1 and eraseGesture is set.
     */
    public void setEraseStyle(boolean erase, boolean use, byte activity) {
        eraseStyle = erase;
        if (use) {
            if (reversed) {
                this.activity = activity;
                // For example, activity 3 with erase true leaves dot 1 normal and sets eraseIcon
                // to eraseIconB.
                if (activity != 1) {
                    if (activity != 4) {
                        dotPaints[1].setColor(AppSettings.dotColor);
                    } else {
                        dotPaints[1].setColor(AppSettings.activeDotColor);
                    }
                    if (erase) {
                        eraseIcon = eraseIconB;
                    } else {
                        eraseIcon = eraseIconA;
                    }
                } else {
                    // Activity 1 belongs to the custom slot, so the erase dot stays normal here.
                    dotPaints[1].setColor(AppSettings.dotColor);
                    if (eraseGesture) {
                        eraseIcon = eraseGestureIcon;
                    } else if (erase) {
                        eraseIcon = eraseIconB;
                    } else {
                        eraseIcon = eraseIconA;
                    }
                }
            } else {
                this.activity = activity;
                if (activity != 1) {
                    if (activity != 4) {
                        dotPaints[2].setColor(AppSettings.dotColor);
                    } else {
                        dotPaints[2].setColor(AppSettings.activeDotColor);
                    }
                    if (erase) {
                        eraseIcon = eraseIconB;
                    } else {
                        eraseIcon = eraseIconA;
                    }
                } else {
                    dotPaints[2].setColor(AppSettings.dotColor);
                    if (eraseGesture) {
                        eraseIcon = eraseGestureIcon;
                    } else if (erase) {
                        eraseIcon = eraseIconB;
                    } else {
                        eraseIcon = eraseIconA;
                    }
                }
            }
            invalidate(); // redraw the view
        }
    }

    /**
     * Same rules as setEraseGesture, applied to the select slot and selectGesture.
     */
    public void setSelectGesture(boolean select, boolean use, byte activity) {
        selectGesture = select;
        if (use) {
            this.activity = activity;
            if (activity == 1) {
                if (select) {
                    selectIcon = selectGestureIcon;
                } else {
                    if (selectStyle) {
                        selectIcon = selectionIconB;
                    } else {
                        selectIcon = selectionIconA;
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Select counterpart of setEraseStyle. It uses dot 0 when reversed and dot 3 otherwise, lit
     * only for activity 3.
     */
    public void setSelectStyle(boolean select, boolean use, byte activity) {
        selectStyle = select;
        if (use) {
            if (reversed) {
                this.activity = activity;
                if (activity != 1) {
                    if (activity != 3) {
                        dotPaints[0].setColor(AppSettings.dotColor);
                    } else {
                        dotPaints[0].setColor(AppSettings.activeDotColor);
                    }
                    if (select) {
                        selectIcon = selectionIconB;
                    } else {
                        selectIcon = selectionIconA;
                    }
                } else {
                    dotPaints[0].setColor(AppSettings.dotColor);
                    if (selectGesture) {
                        selectIcon = selectGestureIcon;
                    } else if (select) {
                        selectIcon = selectionIconB;
                    } else {
                        selectIcon = selectionIconA;
                    }
                }
            } else {
                this.activity = activity;
                if (activity != 1) {
                    if (activity != 3) {
                        dotPaints[3].setColor(AppSettings.dotColor);
                    } else {
                        dotPaints[3].setColor(AppSettings.activeDotColor);
                    }
                    if (select) {
                        selectIcon = selectionIconB;
                    } else {
                        selectIcon = selectionIconA;
                    }
                } else {
                    dotPaints[3].setColor(AppSettings.dotColor);
                    if (selectGesture) {
                        selectIcon = selectGestureIcon;
                    } else if (select) {
                        selectIcon = selectionIconB;
                    } else {
                        selectIcon = selectionIconA;
                    }
                }
            }
            invalidate(); // redraw the view
        }
    }

    /**
     * Replaces the custom drawable and always sets its bounds for the current side, even with use
     * false. In that case no redraw is requested, so the new icon appears on the next redraw. With
     * use, the custom dot is lit only for activity 1, and the other dots are left as they are.
     */
    public void setCustomIcon(Drawable icon, boolean use, byte activity) {
        if (reversed) {
            customIcon = icon;
            // The box is 0.7 unit high against 0.8 for the other icons, with the same 0.8 unit
            // width. The bounds need unit, so configure must have run.
            customIcon.setBounds(Math.round(4 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.35f),
                    Math.round(4 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.35f));
            if (use) {
                this.activity = activity;
                if (activity != 1) {
                    dotPaints[2].setColor(AppSettings.dotColor);
                } else {
                    dotPaints[2].setColor(AppSettings.activeDotColor);
                }
                invalidate(); // redraw the view.
            }
        } else {
            customIcon = icon;
            customIcon.setBounds(Math.round(2 * unit + unit * 0.6f),
                    Math.round(unit - unit * 0.35f),
                    Math.round(2 * unit + unit * 1.4f),
                    Math.round(unit + unit * 0.35f));
            if (use) {
                this.activity = activity;
                if (activity != 1) {
                    dotPaints[1].setColor(AppSettings.dotColor);
                } else {
                    dotPaints[1].setColor(AppSettings.activeDotColor);
                }
                invalidate();
            }
        }
    }

    /**
     * Swaps the font of the sample and re-centers it, since a new typeface changes the measured
     * width of the sample. With use, the whole state is recomputed through setActivity. Without
     * it, only activity is stored and no redraw is requested.
     */
    public void setTypeface(Typeface type, boolean use, byte activity) {
        if (reversed) {
            textPaint.setTypeface(type);
            textX = unit * 7f - textPaint.measureText(sampleText) * 0.5f;
            if (use) {
                setActivity(activity);
            } else {
                this.activity = activity;
            }
        } else {
            textPaint.setTypeface(type);
            textX = unit - textPaint.measureText(sampleText) * 0.5f;
            if (use) {
                setActivity(activity);
            } else {
                this.activity = activity;
            }

        }
    }

    /**
     * Fades the color of a dot between the pressed and the normal dot color.
     *
     * @param index Integer that corresponds to a dot
     */
    public void animateDot(final int index) {
        // Builds a fresh 150 ms animator between pressedColor and dotColor. ArgbEvaluator blends
        // alpha, red, green and blue separately, and each frame writes the blended color straight
        // into the dot's paint and redraws. index has to be 0 to 3, or the first update throws
        // ArrayIndexOutOfBoundsException.
        ValueAnimator dotAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                AppSettings.pressedColor, AppSettings.dotColor);
        dotAnimator.setDuration(150);
        dotAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dotPaints[index].setColor((int) animation.getAnimatedValue());
                invalidate();
            }
        });
        dotAnimator.reverse();
        dotAnimator.start();
    }

    /**
     * Fades the bar from barColor to pressedColor over 150 ms; restoreBackground runs the opposite
     * fade. Each call creates its own animator and keeps no reference to it.
     */
    public void highlightBackground() {
        ValueAnimator bgAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                AppSettings.barColor, AppSettings.pressedColor);
        bgAnimator.setDuration(150);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundPaint.setColor((int) animation.getAnimatedValue());
                invalidate();
            }
        });
        bgAnimator.start();
    }

    /**
     * When the fade finishes, backgroundPaint is back at barColor.
     */
    public void restoreBackground() {
        ValueAnimator bgAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                AppSettings.pressedColor, AppSettings.barColor);
        bgAnimator.setDuration(150);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundPaint.setColor((int) animation.getAnimatedValue());
                invalidate();
            }
        });
        bgAnimator.start();
    }

    /**
     * Puts the erase slot back after a flash, using the field values current when it runs. The dot
     * is lit only for activity 4. The gesture icon is shown only for activity 1 with eraseGesture
     * set; otherwise the style flag picks B or A. Reversed, the erase dot is index 1, otherwise 2.
     */
    private final Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (reversed) {
                switch (activity) {
                    case 1:
                        dotPaints[1].setColor(AppSettings.dotColor);
                        if (eraseGesture) {
                            eraseIcon = eraseGestureIcon;
                        } else if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                    case 2:
                        dotPaints[1].setColor(AppSettings.dotColor);
                        if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                    case 3:
                        dotPaints[1].setColor(AppSettings.dotColor);
                        if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                    case 4:
                        // Activity 4 is the erase activity, so the restore leaves its dot lit.
                        dotPaints[1].setColor(AppSettings.activeDotColor);
                        if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                }
                invalidate();
            } else {
                switch (activity) {
                    case 1:
                        dotPaints[2].setColor(AppSettings.dotColor);
                        if (eraseGesture) {
                            eraseIcon = eraseGestureIcon;
                        } else if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                    case 2:
                        dotPaints[2].setColor(AppSettings.dotColor);
                        if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                    case 3:
                        dotPaints[2].setColor(AppSettings.dotColor);
                        if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                    case 4:
                        dotPaints[2].setColor(AppSettings.activeDotColor);
                        if (eraseStyle) {
                            eraseIcon = eraseIconB;
                        } else {
                            eraseIcon = eraseIconA;
                        }
                        break;
                }
                invalidate();
            }
        }
    };

    // shows the tinted erase gesture icon for a moment, then restores the erase button
    public void flashErase() {
        // Runs on the caller's thread right away; only the restore is delayed.
        eraseFlash.run();
    }

    /**
     * Colors the erase dot with eraseFlashColor, shows the tinted gesture icon and posts
     * restoreRunnable. A second flash within 1300 ms posts another restore without removing the
     * first. The erase slot then returns to normal 1300 ms after the earlier flash.
     */
    private final Runnable eraseFlash = new Runnable() {
        @Override
        public void run() {
            if (reversed) {
                dotPaints[1].setColor(AppSettings.eraseFlashColor);
                eraseIcon = eraseGestureTinted;
                invalidate();
                // The delay counts from this call, and the runnable comes back through the view's
                // message queue.
                postDelayed(restoreRunnable, 1300);
            } else {
                dotPaints[2].setColor(AppSettings.eraseFlashColor);
                eraseIcon = eraseGestureTinted;
                invalidate();
                postDelayed(restoreRunnable, 1300);
            }
        }
    };

    /**
     * Select counterpart of restoreRunnable. It uses dot 0 when reversed and 3 otherwise, lit only
     * for activity 3. The gesture icon is shown only for activity 1 with selectGesture set.
     */
    private final Runnable selectReset = new Runnable() {
        @Override
        public void run() {
            if (reversed) {
                switch (activity) {
                    case 1:
                        dotPaints[0].setColor(AppSettings.dotColor);
                        if (selectGesture) {
                            selectIcon = selectGestureIcon;
                        } else {
                            if (selectStyle) {
                                selectIcon = selectionIconB;
                            } else {
                                selectIcon = selectionIconA;
                            }
                        }
                        break;
                    case 2:
                        dotPaints[0].setColor(AppSettings.dotColor);
                        if (selectStyle) {
                            selectIcon = selectionIconB;
                        } else {
                            selectIcon = selectionIconA;
                        }
                        break;
                    case 3:
                        if (selectStyle) {
                            selectIcon = selectionIconB;
                        } else {
                            selectIcon = selectionIconA;
                        }
                        // Activity 3 is the select activity, so its dot goes back to the active
                        // color rather than the plain one.
                        dotPaints[0].setColor(AppSettings.activeDotColor);
                        break;
                    case 4:
                        if (selectStyle) {
                            selectIcon = selectionIconB;
                        } else {
                            selectIcon = selectionIconA;
                        }
                        dotPaints[0].setColor(AppSettings.dotColor);
                        break;
                }
                invalidate(); // redraw the view
            } else {
                switch (activity) {
                    case 1:
                        dotPaints[3].setColor(AppSettings.dotColor);
                        if (selectGesture) {
                            selectIcon = selectGestureIcon;
                        } else {
                            if (selectStyle) {
                                selectIcon = selectionIconB;
                            } else {
                                selectIcon = selectionIconA;
                            }
                        }
                        break;
                    case 2:
                        dotPaints[3].setColor(AppSettings.dotColor);
                        if (selectStyle) {
                            selectIcon = selectionIconB;
                        } else {
                            selectIcon = selectionIconA;
                        }
                        break;
                    case 3:
                        if (selectStyle) {
                            selectIcon = selectionIconB;
                        } else {
                            selectIcon = selectionIconA;
                        }
                        dotPaints[3].setColor(AppSettings.activeDotColor);
                        break;
                    case 4:
                        if (selectStyle) {
                            selectIcon = selectionIconB;
                        } else {
                            selectIcon = selectionIconA;
                        }
                        dotPaints[3].setColor(AppSettings.dotColor);
                        break;
                }
                invalidate(); // redraw the view
            }
        }
    };

    /**
     * Same timing as flashErase: the flash shows at once, and selectReset follows 1300 ms later
     * through postDelayed.
     */
    public void flashSelect() {
        selectFlash.run();
    }

    /**
     * Uses selectFlashColor and selectGestureTinted, whose bounds were placed in the select slot
     * by applySize.
     */
    private final Runnable selectFlash = new Runnable() {
        @Override
        public void run() {
            if (reversed) {
                dotPaints[0].setColor(AppSettings.selectFlashColor);
                selectIcon = selectGestureTinted;
                invalidate();
                postDelayed(selectReset, 1300);
            } else {
                dotPaints[3].setColor(AppSettings.selectFlashColor);
                selectIcon = selectGestureTinted;
                invalidate();
                postDelayed(selectReset, 1300);
            }
        }
    };
}
