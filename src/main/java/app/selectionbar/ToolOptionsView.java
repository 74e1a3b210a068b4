/*
 * Draws a rounded bar of four evenly spaced dots. Their colors, labels and icons show the settings
 * of the current mode: pen, typewriter, selection or rubber. The view keeps those settings so it
 * can rebuild the bar when the mode changes. restoreState must run first: it lays out the geometry
 * with layoutIcons, sizes the text with layoutText, then paints the dots for the mode with
 * setActivity. The set* methods change one setting and force their mode; the apply* methods always
 * store the value, and when apply is true they adopt the given activity and redraw, updating
 * paints only if that activity is the value's mode. The mirrored flag reverses the slot order, and
 * showIcon briefly puts a notice icon in the outer slot (slot 3 when mirrored, slot 0 otherwise),
 * then posts a restore 1300 ms later.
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

import java.text.DecimalFormat;

/**
 * All sizes come from the unit given to restoreState. Until then unit is 0, bounds is null and
 * currentIcon is unset, so restoreState must come before the first measure and draw.
 */
public class ToolOptionsView
extends View
{
  /**
   * Kept so animateIconRunnable can load the notice icon each time showIcon runs.
   */
  private final Context context;

  /**
   * Half of the unit passed to layoutIcons. The bar is 8 of these wide and 2 tall, the dot centers
   * sit at 1, 3, 5 and 7 of them, and this value is also their y.
   */
  private float unit;

  private final Paint backgroundPaint;
  /**
   * One paint per dot, so each slot can carry its own color: plain, active, a pen or typewriter
   * hue, an opacity gray, a flash or a notice color.
   */
  private final Paint[] dotPaints;
  private final Paint textPaint;
  /**
   * Kept apart from textPaint because its color flips between white and black to suit the gray it
   * is drawn on. Its size is copied from textPaint in layoutText.
   */
  private final Paint opacityTextPaint;
  /**
   * Assigned only in layoutIcons.
   */
  private RectF bounds;
  private float dotRadius;
  /**
   * X of each dot center, index 0 leftmost; filled by layoutIcons.
   */
  private final float[] dotCenters = new float[4];
  /**
   * Left x of valueText, chosen so the text centers on dot 0 when mirrored or on dot 3 otherwise.
   */
  private float textX;
  /**
   * Shared by both labels: unit plus half the digit height, so the digits sit centered on the dot
   * line.
   */
  private float textBaseline;
  /**
   * Left x of opacityText, centered on the opacity dot: dot 2 (5 half-units) when mirrored, dot 1
   * (3 half-units) otherwise.
   */
  private float opacityTextX;
  /**
   * When true, the zoom slot is leftmost and the outer slot rightmost; otherwise the order is
   * reversed. Nearly every method branches on it to pick dot indices and text positions.
   */
  private boolean mirrored;

  private final Drawable moreIcon;
  /**
   * Dim copy of moreIcon, made in layoutIcons; shown in typewriter mode while text editing is off.
   */
  private Drawable dimmedMoreIcon;
  private final Drawable emptyIcon;
  private final Drawable zoomIcon;
  private final Drawable rotateIcon;
  private final Drawable transformIcon;
  private final Drawable wandIcon;
  private Drawable dimmedWandIcon;
  /**
   * The wand drawn by onDraw when the wand is not dimmed and when it is. animateIconRunnable
   * points both at emptyIcon to clear the slot, and applyModeRunnable or setActivity restores
   * them.
   */
  private Drawable primaryWandIcon;
  private Drawable secondaryWandIcon;
  private final Drawable deleteLayerIcon;
  private final Drawable deletePageIcon;
  private final Drawable shapesIcon;
  /**
   * Drawn last, over the outer slot, in every mode. It is picked by the mode methods and by the
   * notice runnables.
   */
  private Drawable currentIcon;
  /**
   * Resource id set by showIcon and read by animateIconRunnable.
   */
  private int iconResId;

  /**
   * No grouping and at most one fraction digit, so 3.0 shows as "3" and 12.34 as "12.3". The
   * decimal sign follows the default locale.
   */
  private final DecimalFormat numberFormat = new DecimalFormat("####.#");

  /**
   * Stays empty until a value is formatted, so nothing shows in that label before then.
   */
  private String valueText = "";
  private String opacityText = "";

  /**
   * Full ARGB pen color. penColorOpaque and penOpacity are split from it, so one dot shows the hue
   * at full alpha and another shows the alpha as a gray.
   */
  private int penColor;
  private int penColorOpaque;
  private int penOpacity;
  private float penThickness;
  private float rubberRadius;
  private boolean shapeRecognizing;
  /**
   * Same split as the pen fields, applied to the typewriter.
   */
  private int typewriterColor;
  private int typewriterColorOpaque;
  private int typewriterOpacity;
  private float typewriterSize;
  private boolean textEditing;
  /**
   * Selection-mode toggles. Zoom and rotate decide their dot colors; transformVisible and
   * wandDimmed decide whether the wand is drawn and which version.
   */
  private boolean zoomSelected;
  private boolean rotateSelected;
  private boolean transformVisible;
  private boolean wandDimmed;

  // 1 pen, 2 typewriter, 3 selection, 4 rubber
  private byte activeMode;

  /**
   * Constructor for use from code; it chains to the attribute constructor with no attributes.
   */
  public ToolOptionsView(final Context context)
  {
    this(context, null);
  }

  /**
   * Builds paints and loads icons only. No geometry is set here, so restoreState must run before
   * the view is measured or drawn.
   */
  public ToolOptionsView(final Context context, final AttributeSet attrs )
  {
    super(context, attrs);

    this.context = context;

    // White value label. Its size is set only in layoutText, so any text measured before that uses
    // the default size.
    textPaint = new Paint();
    textPaint.setHinting(Paint.HINTING_ON);
    textPaint.setAntiAlias(true);
    textPaint.setColor(Color.WHITE);
    // layoutText reads the typeface again, so a later change to AppSettings.typeface takes effect
    // on the next layout.
    textPaint.setTypeface(AppSettings.typeface);

    opacityTextPaint = new Paint();
    opacityTextPaint.setHinting(Paint.HINTING_ON);
    opacityTextPaint.setAntiAlias(true);
    opacityTextPaint.setTypeface(AppSettings.typeface);

    backgroundPaint = new Paint();
    backgroundPaint.setColor(AppSettings.barColor);
    backgroundPaint.setAntiAlias(true);

    // Every dot starts in the plain color; the mode methods recolor them later.
    dotPaints = new Paint[4];
    for (int i = 0; i < 4; ++i)
    {
      dotPaints[i] = new Paint();
      dotPaints[i].setAntiAlias(true);
      dotPaints[i].setColor(AppSettings.dotColor);
    }

    // Loaded once here. layoutIcons later positions them and derives the dimmed copies.
    moreIcon = DrawableLoader.getDrawable(context, R.drawable.ic_more_horizontal);
    emptyIcon = DrawableLoader.getDrawable(context, R.drawable.ic_empty);
    zoomIcon = DrawableLoader.getDrawable(context, R.drawable.ic_zoom);
    rotateIcon = DrawableLoader.getDrawable(context, R.drawable.ic_rotate);
    transformIcon = DrawableLoader.getDrawable(context, R.drawable.ic_transform);
    wandIcon = DrawableLoader.getDrawable(context, R.drawable.ic_magic_wand);
    deleteLayerIcon = DrawableLoader.getDrawable(context, R.drawable.ic_delete_layer);
    deletePageIcon = DrawableLoader.getDrawable(context, R.drawable.ic_delete_page);
    shapesIcon = DrawableLoader.getDrawable(context, R.drawable.ic_shapes);
  }

  /**
   * Derives all geometry from unit and places each icon in one of four slots, in the order set by
   * mirrored. Every icon is a box 0.8 half-units wide, centered on its slot's dot of radius 0.8
   * half-units. Example: unit 100 gives this.unit 50, dot centers 50, 150, 250 and 350, radius 40
   * and a 400 by 100 bar; an icon at offset 0 spans 30 to 70 on both axes.
   */
  private void layoutIcons(final float unit, final boolean mirrored)
  {
    this.mirrored = mirrored;

    for (int i = 0; i < 4; ++i)
    {
      // Computed from the full unit before halving, so unit*(i+0.5) equals the half-unit times 1,
      // 3, 5 and 7.
      dotCenters[i] = unit * (i + 0.5f);
    }

    // From here on, every position uses this.unit, the halved value, while the parameter unit
    // keeps the full one.
    this.unit = unit * 0.5f;
    dotRadius = this.unit * 0.8f;
    // A new rectangle on each layout; onMeasure reports the same 8 by 2 half-unit size.
    bounds = new RectF(0, 0, this.unit * 8, this.unit * 2);

    if (mirrored)
    {
      float offset;

      // Mirrored order: slot 0 holds zoom; slot 1 delete layer and rotate; slot 2 delete page and
      // transform; slot 3 wand, shapes, more and empty.
      offset = 0.0f;
      // Each box runs from offset plus 0.6 to 1.4 half-units across and from 0.6 to 1.4 half-units
      // down, centered on its dot. Math.round snaps the edges to whole pixels.
      zoomIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                         Math.round(this.unit - this.unit * 0.4f),
                         Math.round(0 + offset + this.unit * 1.4f),
                         Math.round(this.unit + this.unit * 0.4f));

      offset = this.unit * 2.0f;
      deleteLayerIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                                Math.round(this.unit - this.unit * 0.4f),
                                Math.round(0 + offset + this.unit * 1.4f),
                                Math.round(this.unit + this.unit * 0.4f));
      // Rotate shares slot 1 with delete layer; the mode decides which one onDraw draws.
      rotateIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                           Math.round(this.unit - this.unit * 0.4f),
                           Math.round(0 + offset + this.unit * 1.4f),
                           Math.round(this.unit + this.unit * 0.4f));

      offset = this.unit * 4.0f;
      deletePageIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                               Math.round(this.unit - this.unit * 0.4f),
                               Math.round(0 + offset + this.unit * 1.4f),
                               Math.round(this.unit + this.unit * 0.4f));
      // Transform shares slot 2 with delete page, drawn in different modes.
      transformIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                              Math.round(this.unit - this.unit * 0.4f),
                              Math.round(0 + offset + this.unit * 1.4f),
                              Math.round(this.unit + this.unit * 0.4f));

      offset = this.unit * 6.0f;
      wandIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                         Math.round(this.unit - this.unit * 0.4f),
                         Math.round(0 + offset + this.unit * 1.4f),
                         Math.round(this.unit + this.unit * 0.4f));
      // newDrawable().mutate() gives a copy with its own state, so the dim filter set below
      // applies only to the copy and not to wandIcon, which comes from the same constant state.
      dimmedWandIcon = wandIcon.getConstantState().newDrawable().mutate();
      dimmedWandIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                               Math.round(this.unit - this.unit * 0.4f),
                               Math.round(0 + offset + this.unit * 1.4f),
                               Math.round(this.unit + this.unit * 0.4f));
      dimmedWandIcon.setColorFilter(AppSettings.dimFilter);
      // Resets the wand pair, which also clears any emptyIcon placeholders left by
      // animateIconRunnable.
      primaryWandIcon = wandIcon;
      secondaryWandIcon = dimmedWandIcon;

      shapesIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                           Math.round(this.unit - this.unit * 0.4f),
                           Math.round(0 + offset + this.unit * 1.4f),
                           Math.round(this.unit + this.unit * 0.4f));

      // moreIcon and its dim copy share the outer slot; only one of them is chosen as currentIcon
      // at a time.
      moreIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                         Math.round(this.unit - this.unit * 0.4f),
                         Math.round(0 + offset + this.unit * 1.4f),
                         Math.round(this.unit + this.unit * 0.4f));
      dimmedMoreIcon = moreIcon.getConstantState().newDrawable().mutate();
      dimmedMoreIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                               Math.round(this.unit - this.unit * 0.4f),
                               Math.round(0 + offset + this.unit * 1.4f),
                               Math.round(this.unit + this.unit * 0.4f));
      dimmedMoreIcon.setColorFilter(AppSettings.dimFilter);

      // emptyIcon fills the outer slot when a mode has nothing else to show there.
      emptyIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                          Math.round(this.unit - this.unit * 0.4f),
                          Math.round(0 + offset + this.unit * 1.4f),
                          Math.round(this.unit + this.unit * 0.4f));
    }
    else
    {
      float offset;

      // The unmirrored order is the reverse: slot 0 holds wand, shapes, more and empty; slot 1
      // transform and delete page; slot 2 delete layer and rotate; slot 3 zoom.
      offset = 0.0f;
      wandIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                         Math.round(this.unit - this.unit * 0.4f),
                         Math.round(0 + offset + this.unit * 1.4f),
                         Math.round(this.unit + this.unit * 0.4f));
      dimmedWandIcon = wandIcon.getConstantState().newDrawable().mutate();
      dimmedWandIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                               Math.round(this.unit - this.unit * 0.4f),
                               Math.round(0 + offset + this.unit * 1.4f),
                               Math.round(this.unit + this.unit * 0.4f));
      dimmedWandIcon.setColorFilter(AppSettings.dimFilter);
      primaryWandIcon = wandIcon;
      secondaryWandIcon = dimmedWandIcon;

      shapesIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                           Math.round(this.unit - this.unit * 0.4f),
                           Math.round(0 + offset + this.unit * 1.4f),
                           Math.round(this.unit + this.unit * 0.4f));

      moreIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                         Math.round(this.unit - this.unit * 0.4f),
                         Math.round(0 + offset + this.unit * 1.4f),
                         Math.round(this.unit + this.unit * 0.4f));
      dimmedMoreIcon = moreIcon.getConstantState().newDrawable().mutate();
      dimmedMoreIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                               Math.round(this.unit - this.unit * 0.4f),
                               Math.round(0 + offset + this.unit * 1.4f),
                               Math.round(this.unit + this.unit * 0.4f));
      dimmedMoreIcon.setColorFilter(AppSettings.dimFilter);

      emptyIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                          Math.round(this.unit - this.unit * 0.4f),
                          Math.round(0 + offset + this.unit * 1.4f),
                          Math.round(this.unit + this.unit * 0.4f));

      // Slot 1 holds transform or delete page, shown in different modes.
      offset = this.unit * 2.0f;
      transformIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                              Math.round(this.unit - this.unit * 0.4f),
                              Math.round(0 + offset + this.unit * 1.4f),
                              Math.round(this.unit + this.unit * 0.4f));

      deletePageIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                               Math.round(this.unit - this.unit * 0.4f),
                               Math.round(0 + offset + this.unit * 1.4f),
                               Math.round(this.unit + this.unit * 0.4f));

      offset = this.unit * 4.0f;
      deleteLayerIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                                Math.round(this.unit - this.unit * 0.4f),
                                Math.round(0 + offset + this.unit * 1.4f),
                                Math.round(this.unit + this.unit * 0.4f));
      rotateIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                           Math.round(this.unit - this.unit * 0.4f),
                           Math.round(0 + offset + this.unit * 1.4f),
                           Math.round(this.unit + this.unit * 0.4f));

      offset = this.unit * 6.0f;
      zoomIcon.setBounds(Math.round(0 + offset + this.unit * 0.6f),
                         Math.round(this.unit - this.unit * 0.4f),
                         Math.round(0 + offset + this.unit * 1.4f),
                         Math.round(this.unit + this.unit * 0.4f));
    }
  }

  /**
   * Picks a text size that fits the dot, sets the shared baseline, then reformats the pen
   * thickness and typewriter color labels at that size. It needs layoutIcons first because it
   * reads dotRadius and unit. The size starts at a third of the dot radius and grows by 1 px until
   * the ten digits reach 4 radii wide or 0.6 radius tall. With radius 40 the limits are 160 px and
   * 24 px, and the start is 13.2 px; if the start already reaches a limit, it stays.
   */
  public void layoutText(final byte activity)
  {
    textPaint.setTypeface(AppSettings.typeface);
    opacityTextPaint.setTypeface(AppSettings.typeface);

    final float textSizeHorizontalLimit = dotRadius * 4.0f;
    final float textSizeVerticalLimit = dotRadius * 0.6f;
    float textSize = dotRadius * 0.33f;
    textPaint.setTextSize(textSize);

    // Measured on all ten digits so the size does not depend on the current value.
    final String text = "0123456789";
    final Rect textBounds = new Rect();
    textPaint.getTextBounds(text, 0, text.length(), textBounds);

    while (textBounds.width() < textSizeHorizontalLimit && textBounds.height() < textSizeVerticalLimit)
    {
      ++textSize;
      textPaint.setTextSize(textSize);

      textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    opacityTextPaint.setTextSize(textSize);

    // Half the measured digit height below the dot center, so the digits sit vertically centered
    // on the dots.
    textBaseline = unit + (float)textBounds.height() * 0.5f;

    // These recompute text widths at the new size. Each sets activeMode to activity and updates
    // its label only when activity is that value's mode (1 for thickness, 2 for typewriter color).
    applyPenThickness(penThickness, true, activity);
    applyTypewriterColor(typewriterColor, true, activity);
  }

  /**
   * Stores the pen color. When apply is true it adopts activity as the mode and redraws, but
   * changes paints and the opacity label only when activity is 1. Example: 0x803366CC splits into
   * opaque 0xFF3366CC and opacity 128. That gives a mid gray dot 0xFF808080, black label text
   * because 128 is not below 128, and the label "50%" from round(128/255*100) = round(50.2).
   */
  public void applyPenColor(final int penColor, final boolean apply, final byte activity)
  {
    this.penColor = penColor;
    penColorOpaque = Color.argb(255, Color.red(penColor), Color.green(penColor), Color.blue(penColor));
    penOpacity = Color.alpha(penColor);

    if (apply)
    {
      if (mirrored)
      {
        activeMode = activity;
        if (activity == 1)
        {
          // Mirrored: hue on dot 1, opacity gray on dot 2, and the label centered at 5 half-units,
          // over that gray dot.
          dotPaints[1].setColor(penColorOpaque);
          dotPaints[2].setColor(Color.argb(255, penOpacity, penOpacity, penOpacity));
          // White text on the darker half of the grays and black on the lighter half, so the label
          // stays readable.
          if (penOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)penOpacity / 255.0f * 100.0f)) + "%";
          // Measured with textPaint but drawn with opacityTextPaint; layoutText gives both the
          // same size and typeface, so the widths match.
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;
        }
      }
      else
      {
        activeMode = activity;
        if (activity == 1)
        {
          // Unmirrored swaps the pair: hue on dot 2, gray on dot 1, label centered at 3
          // half-units.
          dotPaints[2].setColor(penColorOpaque);
          dotPaints[1].setColor(Color.argb(255, penOpacity, penOpacity, penOpacity));
          if (penOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)penOpacity / 255.0f * 100.0f)) + "%";
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;
        }
      }

      invalidate();
    }
  }

  /**
   * Stores the thickness. When apply is true it adopts activity and redraws. In pen mode it also
   * resets the value dot to plain and centers the formatted thickness on it: dot 0 when mirrored,
   * dot 3 otherwise. With unit 50 and a 20 px wide text, textX is 40 mirrored and 340 unmirrored.
   */
  public void applyPenThickness(final float penThickness, final boolean apply, final byte activity)
  {
    this.penThickness = penThickness;

    if (apply)
    {
      activeMode = activity;
      if (mirrored)
      {
        if (activity == 1)
        {
          dotPaints[0].setColor(AppSettings.dotColor);

          valueText = String.valueOf(numberFormat.format(penThickness));
          final float textWidth = textPaint.measureText(valueText);
          textX = unit - textWidth * 0.5f;
        }
      }
      else
      {
        if (activity == 1)
        {
          dotPaints[3].setColor(AppSettings.dotColor);

          valueText = String.valueOf(numberFormat.format(penThickness));
          final float textWidth = textPaint.measureText(valueText);
          textX = unit * 7.0f - textWidth * 0.5f;
        }
      }

      invalidate();
    }
  }

  /**
   * Stores the rotate toggle. When apply is true and activity is 3, it colors the rotate slot's
   * dot (1 mirrored, 2 otherwise) active or plain.
   */
  public void applyRotateSelection(final boolean rotateSelected, final boolean apply, final byte activity)
  {
    this.rotateSelected = rotateSelected;

    if (apply)
    {
      activeMode = activity;
      if (mirrored)
      {
        if (activity == 3)
        {
          if (rotateSelected)
          {
            dotPaints[1].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[1].setColor(AppSettings.dotColor);
          }
        }
      }
      else
      {
        if (activity == 3)
        {
          if (rotateSelected)
          {
            dotPaints[2].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[2].setColor(AppSettings.dotColor);
          }
        }
      }

      invalidate();
    }
  }

  /**
   * Stores whether transform and wand show and whether the wand is dimmed; onDraw reads both
   * directly. In selection mode it only resets the dots of those two slots (2 and 3 mirrored, 1
   * and 0 otherwise) to plain.
   */
  public void applyWandSelection(final boolean transformVisible, final boolean wandDimmed, final boolean apply, final byte activity)
  {
    this.transformVisible = transformVisible;
    this.wandDimmed = wandDimmed;

    if (apply)
    {
      activeMode = activity;
      if (mirrored)
      {
        if (activity == 3)
        {
          dotPaints[2].setColor(AppSettings.dotColor);
          dotPaints[3].setColor(AppSettings.dotColor);
        }
      }
      else
      {
        if (activity == 3)
        {
          dotPaints[1].setColor(AppSettings.dotColor);
          dotPaints[0].setColor(AppSettings.dotColor);
        }
      }

      invalidate();
    }
  }

  /**
   * Picks the full or the dim more icon in typewriter mode. No mirrored branch is needed because
   * layoutIcons already put both icons in the right slot.
   */
  public void applyTextEditing(final boolean textEditing, final boolean apply, final byte activity)
  {
    this.textEditing = textEditing;

    if (apply)
    {
      activeMode = activity;
      if (activity == 2)
      {
        if (textEditing)
        {
          currentIcon = moreIcon;
        }
        else
        {
          currentIcon = dimmedMoreIcon;
        }
      }

      invalidate();
    }
  }

  /**
   * Same hue and opacity split and placement as applyPenColor, applied when activity is 2.
   */
  public void applyTypewriterColor(final int typewriterColor, final boolean apply, final byte activity)
  {
    this.typewriterColor = typewriterColor;
    typewriterColorOpaque = Color.argb(255, Color.red(typewriterColor), Color.green(typewriterColor), Color.blue(typewriterColor));
    typewriterOpacity = Color.alpha(typewriterColor);

    if (apply)
    {
      activeMode = activity;
      if (mirrored)
      {
        if (activity == 2)
        {
          dotPaints[1].setColor(typewriterColorOpaque);
          dotPaints[2].setColor(Color.argb(255, typewriterOpacity, typewriterOpacity, typewriterOpacity));
          if (typewriterOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)typewriterOpacity / 255.0f * 100.0f)) + "%";
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;
        }
      }
      else
      {
        if (activity == 2)
        {
          dotPaints[2].setColor(typewriterColorOpaque);
          dotPaints[1].setColor(Color.argb(255, typewriterOpacity, typewriterOpacity, typewriterOpacity));
          if (typewriterOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)typewriterOpacity / 255.0f * 100.0f)) + "%";
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;
        }
      }

      invalidate();
    }
  }

  /**
   * Same as applyPenThickness, but for the typewriter size, applied when activity is 2.
   */
  public void applyTypewriterSize(final float typewriterSize, final boolean apply, final byte activity)
  {
    this.typewriterSize = typewriterSize;

    if (apply)
    {
      activeMode = activity;
      if (mirrored)
      {
        if (activity == 2)
        {
          dotPaints[0].setColor(AppSettings.dotColor);

          valueText = String.valueOf(numberFormat.format(typewriterSize));
          final float textWidth = textPaint.measureText(valueText);
          textX = unit - textWidth * 0.5f;
        }
      }
      else
      {
        if (activity == 2)
        {
          dotPaints[3].setColor(AppSettings.dotColor);

          valueText = String.valueOf(numberFormat.format(typewriterSize));
          final float textWidth = textPaint.measureText(valueText);
          textX = unit * 7.0f - textWidth * 0.5f;
        }
      }

      invalidate();
    }
  }

  /**
   * When activity is 3, colors the zoom slot's dot active or plain: dot 0 when mirrored, dot 3
   * otherwise.
   */
  public void applyZoomSelection(final boolean zoomSelected, final boolean apply, final byte activity)
  {
    this.zoomSelected = zoomSelected;

    if (apply)
    {
      activeMode = activity;
      if (mirrored)
      {
        if (activity == 3)
        {
          if (zoomSelected)
          {
            dotPaints[0].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[0].setColor(AppSettings.dotColor);
          }
        }
      }
      else
      {
        if (activity == 3)
        {
          if (zoomSelected)
          {
            dotPaints[3].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[3].setColor(AppSettings.dotColor);
          }
        }
      }

      invalidate();
    }
  }

  /**
   * Full ARGB value, alpha included.
   */
  public int getPenColor()
  {
    return penColor;
  }

  /**
   * Alpha of the pen color, 0 to 255.
   */
  public int getPenOpacity()
  {
    return penOpacity;
  }

  public float getPenThickness()
  {
    return penThickness;
  }

  /**
   * Written only by setRubberRadius. restoreState leaves it alone, so it is 0 until that setter
   * runs.
   */
  public float getRubberRadius()
  {
    return rubberRadius;
  }

  public int getTypewriterColor()
  {
    return typewriterColor;
  }

  public int getTypewriterOpacity()
  {
    return typewriterOpacity;
  }

  public float getTypewriterSize()
  {
    return typewriterSize;
  }

  /**
   * Draws in a fixed order: background, the four dots, the mode's labels or icons, then
   * currentIcon on top. The icons already carry their bounds from layoutIcons. An activeMode
   * outside 1 to 4 draws only the background, the dots and currentIcon.
   */
  @Override
  protected void onDraw(final Canvas canvas)
  {
    // The corner radius is half the bar height, so both ends are fully round.
    canvas.drawRoundRect(bounds, unit, unit, backgroundPaint);
    for (int i = 0; i < 4; ++i)
    {
      canvas.drawCircle(dotCenters[i], unit, dotRadius, dotPaints[i]);
    }

    switch (activeMode)
    {
      case 3:
      {
        zoomIcon.draw(canvas);
        rotateIcon.draw(canvas);
        // Neither transform nor wand shows unless transformVisible is set. The wand pair may be
        // emptyIcon while a notice icon is up.
        if (transformVisible)
        {
          transformIcon.draw(canvas);
          if (!wandDimmed)
          {
            primaryWandIcon.draw(canvas);
          }
          else
          {
            secondaryWandIcon.draw(canvas);
          }
        }

        break;
      }
      // Typewriter and pen draw the same two labels; only the text put into them by the mode
      // methods differs.
      case 2:
      {
        canvas.drawText(valueText, textX, textBaseline, textPaint);
        canvas.drawText(opacityText, opacityTextX, textBaseline, opacityTextPaint);

        break;
      }
      case 1:
      {
        canvas.drawText(valueText, textX, textBaseline, textPaint);
        canvas.drawText(opacityText, opacityTextX, textBaseline, opacityTextPaint);

        break;
      }
      // Rubber mode shows only the radius label, with no opacity label, plus the two delete icons
      // in the middle slots.
      case 4:
      {
        canvas.drawText(valueText, textX, textBaseline, textPaint);
        deleteLayerIcon.draw(canvas);
        deletePageIcon.draw(canvas);

        break;
      }
    }

    // Drawn in every mode, over the outer slot.
    currentIcon.draw(canvas);
  }

  /**
   * Ignores the parent's specs and reports exactly the bar size, 8 by 2 half-units; unit 50 gives
   * 400 by 100. Before restoreState, unit is 0, so the view measures 0 by 0.
   */
  @Override
  protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
  {
    setMeasuredDimension(Math.round(unit * 8.0f), Math.round(unit * 2.0f));
  }

  /**
   * Called by the touch listener on each event. View's version runs any click listener and sends
   * the accessibility click event.
   */
  @Override
  public boolean performClick()
  {
    return super.performClick();
  }

  /**
   * Switches the mode and rebuilds every dot color, label and currentIcon for it from the stored
   * settings. Each of the cases 1 to 4 sets all four dots, so no color from the previous mode
   * survives. Any other activity only stores activeMode and redraws.
   */
  public void setActivity(final byte activity)
  {
    activeMode = activity;

    if (mirrored)
    {
      switch (activity)
      {
        case 3:
        {
          // Zoom Icon
          if (zoomSelected)
          {
            dotPaints[0].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[0].setColor(AppSettings.dotColor);
          }
          // Rotate Icon
          if (rotateSelected)
          {
            dotPaints[1].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[1].setColor(AppSettings.dotColor);
          }
          // Transform Wand
          dotPaints[2].setColor(AppSettings.dotColor);
          dotPaints[3].setColor(AppSettings.dotColor);
          // Restores the real wand icons in case a notice replaced them.
          primaryWandIcon = wandIcon;
          secondaryWandIcon = dimmedWandIcon;

          // The outer slot gets the empty icon; onDraw draws the wand there when transformVisible
          // is set.
          currentIcon = emptyIcon;

          break;
        }
        case 2:
        {
          // Color Preview
          dotPaints[0].setColor(AppSettings.dotColor);
          dotPaints[1].setColor(typewriterColorOpaque);
          dotPaints[2].setColor(Color.argb(255, typewriterOpacity, typewriterOpacity, typewriterOpacity));
          dotPaints[3].setColor(AppSettings.dotColor);

          // Typewriter Size
          valueText = String.valueOf(numberFormat.format(typewriterSize));
          final float textWidth = textPaint.measureText(valueText);
          // Mirrored labels: size centered on dot 0, opacity on dot 2.
          textX = unit - textWidth * 0.5f;

          if (typewriterOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)typewriterOpacity / 255.0f * 100.0f)) + "%";
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;

          if (textEditing)
          {
            currentIcon = moreIcon;
          }
          else
          {
            currentIcon = dimmedMoreIcon;
          }

          break;
        }
        case 1:
        {
          // Shape Recognition
          dotPaints[0].setColor(AppSettings.dotColor);
          if (shapeRecognizing)
          {
            dotPaints[3].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[3].setColor(AppSettings.dotColor);
          }
          currentIcon = shapesIcon;

          // Color Preview
          dotPaints[1].setColor(penColorOpaque);
          dotPaints[2].setColor(Color.argb(255, penOpacity, penOpacity, penOpacity));

          // Pen Thickness
          valueText = String.valueOf(numberFormat.format(penThickness));
          final float textWidth = textPaint.measureText(valueText);
          textX = unit - textWidth * 0.5f;

          if (penOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)penOpacity / 255.0f * 100.0f)) + "%";
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;

          break;
        }
        case 4:
        {
          // Empty Dot and Empty Icon
          dotPaints[0].setColor(AppSettings.dotColor);
          dotPaints[1].setColor(AppSettings.dotColor);
          dotPaints[2].setColor(AppSettings.dotColor);
          dotPaints[3].setColor(AppSettings.dotColor);
          currentIcon = emptyIcon;

          // Rubber Radius
          valueText = String.valueOf(numberFormat.format(rubberRadius));
          // Rubber mode leaves opacityText as it was; onDraw does not draw it in mode 4.
          final float textWidth = textPaint.measureText(valueText);
          textX = unit - textWidth * 0.5f;

          break;
        }
      }
    }
    else
    {
      switch (activity)
      {
        case 3:
        {
          // Zoom Icon
          if (zoomSelected)
          {
            dotPaints[3].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[3].setColor(AppSettings.dotColor);
          }
          // Rotate Icon
          if (rotateSelected)
          {
            dotPaints[2].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[2].setColor(AppSettings.dotColor);
          }
          // Transform Wand
          dotPaints[0].setColor(AppSettings.dotColor);
          dotPaints[1].setColor(AppSettings.dotColor);
          primaryWandIcon = wandIcon;
          secondaryWandIcon = dimmedWandIcon;

          currentIcon = emptyIcon;

          break;
        }
        case 2:
        {
          // Color Preview
          dotPaints[3].setColor(AppSettings.dotColor);
          dotPaints[2].setColor(typewriterColorOpaque);
          dotPaints[1].setColor(Color.argb(255, typewriterOpacity, typewriterOpacity, typewriterOpacity));

          // Typewriter Size
          valueText = String.valueOf(numberFormat.format(typewriterSize));
          final float textWidth = textPaint.measureText(valueText);
          // Unmirrored labels: size centered on dot 3 at 7 half-units, opacity on dot 1 at 3
          // half-units.
          textX = unit * 7.0f - textWidth * 0.5f;

          if (typewriterOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)typewriterOpacity / 255.0f * 100.0f)) + "%";
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;

          // More Icon
          dotPaints[0].setColor(AppSettings.dotColor);
          if (textEditing)
          {
            currentIcon = moreIcon;
          }
          else
          {
            currentIcon = dimmedMoreIcon;
          }

          break;
        }
        case 1:
        {
          // Shape Recognition
          dotPaints[3].setColor(AppSettings.dotColor);
          if (shapeRecognizing)
          {
            dotPaints[0].setColor(AppSettings.dotActiveColor);
          }
          else
          {
            dotPaints[0].setColor(AppSettings.dotColor);
          }
          currentIcon = shapesIcon;

          // Color Preview
          dotPaints[2].setColor(penColorOpaque);
          dotPaints[1].setColor(Color.argb(255, penOpacity, penOpacity, penOpacity));

          // Pen Thickness
          valueText = String.valueOf(numberFormat.format(penThickness));
          final float textWidth = textPaint.measureText(valueText);
          textX = unit * 7.0f - textWidth * 0.5f;

          if (penOpacity < 128)
          {
            opacityTextPaint.setColor(Color.WHITE);
          }
          else
          {
            opacityTextPaint.setColor(Color.BLACK);
          }

          opacityText = String.valueOf(Math.round((float)penOpacity / 255.0f * 100.0f)) + "%";
          final float opacityTextWidth = textPaint.measureText(opacityText);
          opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;

          break;
        }
        case 4:
        {
          // Empty Dot and Empty Icon
          dotPaints[3].setColor(AppSettings.dotColor);
          dotPaints[2].setColor(AppSettings.dotColor);
          dotPaints[1].setColor(AppSettings.dotColor);
          dotPaints[0].setColor(AppSettings.dotColor);
          currentIcon = emptyIcon;

          // Rubber Radius
          valueText = String.valueOf(numberFormat.format(rubberRadius));
          final float textWidth = textPaint.measureText(valueText);
          textX = unit * 7.0f - textWidth * 0.5f;

          break;
        }
      }
    }

    invalidate();
  }

  /**
   * Forwards touches to the callback one gesture at a time. ACTION_DOWN turns forwarding back on,
   * and each call's return value decides whether later events of the same gesture are still sent.
   * Once the callback returns false, the rest of that gesture is dropped until the next down. The
   * listener always returns true, so the view consumes every event.
   */
  public void setOnPressListener(final OnPressCallback onPressCallback)
  {
    // A one-element array, so the anonymous listener can change this flag across events.
    final boolean[] clickable = new boolean[] {false};
    setOnTouchListener(new OnTouchListener()
    {
      @Override
      public boolean onTouch(final View v, final MotionEvent event)
      {
        // Runs View's click handling on every event, before the gesture check.
        v.performClick();

        // The action mask strips the pointer index bits, so this matches only the first finger's
        // down and not ACTION_POINTER_DOWN.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
        {
          clickable[0] = true;
        }
        if (clickable[0])
        {
          clickable[0] = onPressCallback.onTouch(v, event);
        }

        return true;
      }
    });
  }

  /**
   * Same effect as applyPenColor(penColor, true, 1): forces pen mode, recolors the hue and opacity
   * dots and rebuilds the opacity label.
   */
  public void setPenColor(final int penColor)
  {
    this.penColor = penColor;
    penColorOpaque = Color.argb(255, Color.red(penColor), Color.green(penColor), Color.blue(penColor));
    penOpacity = Color.alpha(penColor);

    activeMode = 1;

    if (mirrored)
    {
      dotPaints[1].setColor(penColorOpaque);
      dotPaints[2].setColor(Color.argb(255, penOpacity, penOpacity, penOpacity));
      if (penOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)penOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;
    }
    else
    {
      dotPaints[2].setColor(penColorOpaque);
      dotPaints[1].setColor(Color.argb(255, penOpacity, penOpacity, penOpacity));
      if (penOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)penOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;
    }

    invalidate();
  }

  /**
   * Replaces only the alpha; penColor is rebuilt from the stored opaque RGB. The value is used
   * directly as a color channel and should be 0 to 255. Example: opaque 0xFF3366CC with 64 gives
   * penColor 0x403366CC, gray 0xFF404040, white text, and the label "25%" from round(25.1).
   */
  public void setPenOpacity(final int penOpacity)
  {
    this.penOpacity = penOpacity;
    this.penColor = Color.argb(penOpacity, Color.red(penColorOpaque), Color.green(penColorOpaque), Color.blue(penColorOpaque));

    activeMode = 1;

    if (mirrored)
    {
      // Only the gray dot and the label change; the hue dot keeps penColorOpaque.
      dotPaints[2].setColor(Color.argb(255, this.penOpacity, this.penOpacity, this.penOpacity));
      if (this.penOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)this.penOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;
    }
    else
    {
      dotPaints[1].setColor(Color.argb(255, this.penOpacity, this.penOpacity, this.penOpacity));
      if (this.penOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)this.penOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;
    }

    invalidate();
  }

  /**
   * Same effect as applyPenThickness(penThickness, true, 1).
   */
  public void setPenThickness(final float penThickness)
  {
    this.penThickness = penThickness;

    if (mirrored)
    {
      activeMode = 1;

      dotPaints[0].setColor(AppSettings.dotColor);

      valueText = String.valueOf(numberFormat.format(penThickness));
      final float textWidth = textPaint.measureText(valueText);
      textX = unit - textWidth * 0.5f;
    }
    else
    {
      activeMode = 1;

      dotPaints[3].setColor(AppSettings.dotColor);

      valueText = String.valueOf(numberFormat.format(penThickness));
      final float textWidth = textPaint.measureText(valueText);
      textX = unit * 7.0f - textWidth * 0.5f;
    }

    invalidate();
  }

  /**
   * Same effect as applyRotateSelection(rotateSelected, true, 3); it forces selection mode.
   */
  public void setROTATE_SELECTION(final boolean rotateSelected)
  {
    this.rotateSelected = rotateSelected;

    activeMode = 3;

    if (mirrored)
    {
      if (rotateSelected)
      {
        dotPaints[1].setColor(AppSettings.dotActiveColor);
      }
      else
      {
        dotPaints[1].setColor(AppSettings.dotColor);
      }
    }
    else
    {
      if (rotateSelected)
      {
        dotPaints[2].setColor(AppSettings.dotActiveColor);
      }
      else
      {
        dotPaints[2].setColor(AppSettings.dotColor);
      }
    }

    invalidate();
  }

  /**
   * Forces rubber mode and centers the formatted radius on the value dot (0 mirrored, 3
   * otherwise), resetting that dot to plain.
   */
  public void setRubberRadius(final float rubberRadius)
  {
    this.rubberRadius = rubberRadius;

    if (mirrored)
    {
      activeMode = 4;

      dotPaints[0].setColor(AppSettings.dotColor);

      valueText = String.valueOf(numberFormat.format(rubberRadius));
      final float textWidth = textPaint.measureText(valueText);
      textX = unit - textWidth * 0.5f;
    }
    else
    {
      activeMode = 4;

      dotPaints[3].setColor(AppSettings.dotColor);

      valueText = String.valueOf(numberFormat.format(rubberRadius));
      final float textWidth = textPaint.measureText(valueText);
      textX = unit * 7.0f - textWidth * 0.5f;
    }

    invalidate();
  }

  /**
   * Forces pen mode, shows the shapes icon in the outer slot, and colors that slot's dot (3
   * mirrored, 0 otherwise) active while recognition is on.
   */
  public void setSHAPE_RECOGNIZING(final boolean shapeRecognizing)
  {
    this.shapeRecognizing = shapeRecognizing;

    activeMode = 1;
    currentIcon = shapesIcon;

    if (mirrored)
    {
      if (shapeRecognizing)
      {
        dotPaints[3].setColor(AppSettings.dotActiveColor);
      }
      else
      {
        dotPaints[3].setColor(AppSettings.dotColor);
      }
    }
    else
    {
      if (shapeRecognizing)
      {
        dotPaints[0].setColor(AppSettings.dotActiveColor);
      }
      else
      {
        dotPaints[0].setColor(AppSettings.dotColor);
      }
    }

    invalidate();
  }

  /**
   * Same effect as applyTextEditing(textEditing, true, 2).
   */
  public void setTEXT_EDITING(final boolean textEditing)
  {
    this.textEditing = textEditing;

    activeMode = 2;
    if (textEditing)
    {
      currentIcon = moreIcon;
    }
    else
    {
      currentIcon = dimmedMoreIcon;
    }

    invalidate();
  }

  /**
   * Same effect as applyTypewriterColor(typewriterColor, true, 2).
   */
  public void setTypewriterColor(final int typewriterColor)
  {
    this.typewriterColor = typewriterColor;
    typewriterColorOpaque = Color.argb(255, Color.red(typewriterColor), Color.green(typewriterColor), Color.blue(typewriterColor));
    typewriterOpacity = Color.alpha(typewriterColor);

    activeMode = 2;

    if (mirrored)
    {
      dotPaints[1].setColor(typewriterColorOpaque);
      dotPaints[2].setColor(Color.argb(255, typewriterOpacity, typewriterOpacity, typewriterOpacity));
      if (typewriterOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)typewriterOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;
    }
    else
    {
      dotPaints[2].setColor(typewriterColorOpaque);
      dotPaints[1].setColor(Color.argb(255, typewriterOpacity, typewriterOpacity, typewriterOpacity));
      if (typewriterOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)typewriterOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;
    }

    invalidate();
  }

  /**
   * Keeps the typewriter hue and swaps in a new alpha, like setPenOpacity; the value should be 0
   * to 255.
   */
  public void setTypewriterOpacity(final int typewriterOpacity)
  {
    this.typewriterOpacity = typewriterOpacity;
    typewriterColor = Color.argb(typewriterOpacity, Color.red(typewriterColorOpaque), Color.green(typewriterColorOpaque), Color.blue(typewriterColorOpaque));

    activeMode = 2;

    if (mirrored)
    {
      dotPaints[2].setColor(Color.argb(255, this.typewriterOpacity, this.typewriterOpacity, this.typewriterOpacity));
      if (this.typewriterOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)this.typewriterOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 5.0f - opacityTextWidth * 0.5f;
    }
    else
    {
      dotPaints[1].setColor(Color.argb(255, this.typewriterOpacity, this.typewriterOpacity, this.typewriterOpacity));
      if (this.typewriterOpacity < 128)
      {
        opacityTextPaint.setColor(Color.WHITE);
      }
      else
      {
        opacityTextPaint.setColor(Color.BLACK);
      }

      opacityText = String.valueOf(Math.round((float)this.typewriterOpacity / 255.0f * 100.0f)) + "%";
      final float opacityTextWidth = textPaint.measureText(opacityText);
      opacityTextX = unit * 3.0f - opacityTextWidth * 0.5f;
    }

    invalidate();
  }

  /**
   * Same effect as applyTypewriterSize(typewriterSize, true, 2).
   */
  public void setTypewriterSize(final float typewriterSize)
  {
    this.typewriterSize = typewriterSize;

    if (mirrored)
    {
      activeMode = 2;

      dotPaints[0].setColor(AppSettings.dotColor);

      valueText = String.valueOf(numberFormat.format(typewriterSize));
      final float textWidth = textPaint.measureText(valueText);
      textX = unit - textWidth * 0.5f;
    }
    else
    {
      activeMode = 2;

      dotPaints[3].setColor(AppSettings.dotColor);

      valueText = String.valueOf(numberFormat.format(typewriterSize));
      final float textWidth = textPaint.measureText(valueText);
      textX = unit * 7.0f - textWidth * 0.5f;
    }

    invalidate();
  }

  /**
   * Same effect as applyZoomSelection(zoomSelected, true, 3).
   */
  public void setZOOM_SELECTION(final boolean zoomSelected)
  {
    this.zoomSelected = zoomSelected;

    activeMode = 3;

    if (mirrored)
    {
      if (zoomSelected)
      {
        dotPaints[0].setColor(AppSettings.dotActiveColor);
      }
      else
      {
        dotPaints[0].setColor(AppSettings.dotColor);
      }
    }
    else
    {
      if (zoomSelected)
      {
        dotPaints[3].setColor(AppSettings.dotActiveColor);
      }
      else
      {
        dotPaints[3].setColor(AppSettings.dotColor);
      }
    }

    invalidate();
  }

  /**
   * Flashes one dot by animating its paint between AppSettings.barHighlightColor and dotFlashColor
   * over 150 ms, redrawing on each frame. index must be 0 to 3. The dot keeps its last animated
   * color; nothing here restores the color its mode gave it until a mode method recolors it.
   */
  public void animateDotColor(final int index)
  {
    final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.barHighlightColor, AppSettings.dotFlashColor);
    colorAnim.setDuration(150);
    colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(final ValueAnimator animator)
      {
        dotPaints[index].setColor((Integer)animator.getAnimatedValue());
        invalidate();
      }
    });
    colorAnim.reverse();
    colorAnim.start();
  }

  /**
   * Shows the notice icon for iconResId in the outer slot. It blanks the wand pair so the wand
   * cannot show through, turns the slot's dot to the notice color, and replaces currentIcon with a
   * freshly loaded drawable. It then posts applyModeRunnable to undo this 1300 ms later.
   */
  private final Runnable animateIconRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (mirrored)
      {
        // Six half-units puts the icon in slot 3, the outer slot when mirrored. With unit 50 the
        // offset is 300 and the bounds run 330 to 370 across and 30 to 70 down.
        final float offset = unit * 3.0f * 2.0f;
        primaryWandIcon = emptyIcon;
        secondaryWandIcon = emptyIcon;
        dotPaints[3].setColor(AppSettings.noticeDotColor);
        // Loaded anew on each run and sized here, because layoutIcons never places this drawable.
        currentIcon = DrawableLoader.getDrawable(context, iconResId);
        currentIcon.setBounds(Math.round(0 + offset + unit * 0.6f),
                              Math.round(unit - unit * 0.4f),
                              Math.round(0 + offset + unit * 1.4f),
                              Math.round(unit + unit * 0.4f));
        invalidate();
        // Each run posts its own restore and none is removed. With repeated calls, the first
        // restore comes 1300 ms after the first call.
        postDelayed(applyModeRunnable, 1300);
      }
      else
      {
        primaryWandIcon = emptyIcon;
        secondaryWandIcon = emptyIcon;
        dotPaints[0].setColor(AppSettings.noticeDotColor);
        currentIcon = DrawableLoader.getDrawable(context, iconResId);
        // Unmirrored, the outer slot is slot 0, so no offset is added.
        currentIcon.setBounds(Math.round(0 + unit * 0.6f),
                              Math.round(unit - unit * 0.4f),
                              Math.round(0 + unit * 1.4f),
                              Math.round(unit + unit * 0.4f));
        invalidate();
        postDelayed(applyModeRunnable, 1300);
      }
    }
  };

  /**
   * Undoes a notice by restoring the outer slot's dot and currentIcon for whatever activeMode
   * holds when it runs, which may differ from the mode when showIcon was called. Only selection
   * mode restores the wand pair, since onDraw draws the wand in that mode only. Other dots are
   * left as they are.
   */
  private final Runnable applyModeRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (mirrored)
      {
        switch (activeMode)
        {
          case 3:
          {
            // Transform Wand
            primaryWandIcon = wandIcon;
            secondaryWandIcon = dimmedWandIcon;
            // Empty Dot and Empty Icon
            dotPaints[3].setColor(AppSettings.dotColor);
            currentIcon = emptyIcon;

            break;
          }
          case 2:
          {
            // More Icon
            dotPaints[3].setColor(AppSettings.dotColor);
            if (textEditing)
            {
              currentIcon = moreIcon;
            }
            else
            {
              currentIcon = dimmedMoreIcon;
            }

            break;
          }
          case 1:
          {
            // Shape Recognized Icon
            if (shapeRecognizing)
            {
              dotPaints[3].setColor(AppSettings.dotActiveColor);
            }
            else
            {
              dotPaints[3].setColor(AppSettings.dotColor);
            }
            currentIcon = shapesIcon;

            break;
          }
          case 4:
          {
            // Empty Dot and Empty Icon
            dotPaints[3].setColor(AppSettings.dotColor);
            currentIcon = emptyIcon;

            break;
          }
        }
      }
      else
      {
        switch (activeMode)
        {
          case 3:
          {
            // Transform Wand
            primaryWandIcon = wandIcon;
            secondaryWandIcon = dimmedWandIcon;
            // Empty Dot and Empty Icon
            dotPaints[0].setColor(AppSettings.dotColor);
            currentIcon = emptyIcon;

            break;
          }
          case 2:
          {
            // More Icon
            dotPaints[0].setColor(AppSettings.dotColor);
            if (textEditing)
            {
              currentIcon = moreIcon;
            }
            else
            {
              currentIcon = dimmedMoreIcon;
            }

            break;
          }
          case 1:
          {
            // Shape Recognized Icon
            if (shapeRecognizing)
            {
              dotPaints[0].setColor(AppSettings.dotActiveColor);
            }
            else
            {
              dotPaints[0].setColor(AppSettings.dotColor);
            }
            currentIcon = shapesIcon;

            break;
          }
          case 4:
          {
            // Empty Dot and Empty Icon
            dotPaints[0].setColor(AppSettings.dotColor);
            currentIcon = emptyIcon;

            break;
          }
        }
      }

      invalidate();
    }
  };

  /**
   * Runs the notice right away on the calling thread. It changes view state and calls invalidate,
   * so it belongs on the UI thread.
   */
  public void showIcon(final int drawableId)
  {
    iconResId = drawableId;
    animateIconRunnable.run();
  }

  /**
   * Animates the bar color from barColor to barHighlightColor over 150 ms, redrawing on each
   * frame. No running fade is cancelled, so overlapping fades both write backgroundPaint until
   * they end.
   */
  public void fadeBackgroundIn()
  {
    final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.barColor, AppSettings.barHighlightColor);
    colorAnim.setDuration(150);
    colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(final ValueAnimator animator)
      {
        backgroundPaint.setColor((Integer)animator.getAnimatedValue());
        invalidate();
      }
    });
    colorAnim.start();
  }

  /**
   * Runs the fade in the other direction, ending at barColor.
   */
  public void fadeBackgroundOut()
  {
    final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.barHighlightColor, AppSettings.barColor);
    colorAnim.setDuration(150);
    colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(final ValueAnimator animator)
      {
        backgroundPaint.setColor((Integer)animator.getAnimatedValue());
        invalidate();
      }
    });
    colorAnim.start();
  }

  /**
   * Makes the view usable: it rebuilds the geometry, stores every setting, then sizes the text and
   * applies the mode. The order matters: layoutText needs the dot radius from layoutIcons, and
   * setActivity needs the stored settings and the text size. The rubber radius is not among the
   * arguments and keeps its current value.
   */
  public void restoreState(final float unit,
     final byte activity,
     final int penColor,
     final float penThickness,
     final boolean shapeRecognizing,

     final int typewriterColor,
     final float typewriterSize,
     final boolean textEditing,

     final boolean zoomSelected,
     final boolean rotateSelected,
     final boolean transformVisible,
     final boolean wandDimmed,
     final boolean mirrored)
  {
    // Also recreates the dimmed icon copies and resets the wand pair.
    layoutIcons(unit, mirrored);

    this.penColor = penColor;
    penColorOpaque = Color.argb(255, Color.red(penColor), Color.green(penColor), Color.blue(penColor));
    penOpacity = Color.alpha(penColor);

    this.penThickness = penThickness;

    this.shapeRecognizing = shapeRecognizing;

    this.typewriterColor = typewriterColor;
    typewriterColorOpaque = Color.argb(255, Color.red(typewriterColor), Color.green(typewriterColor), Color.blue(typewriterColor));
    typewriterOpacity = Color.alpha(typewriterColor);

    this.typewriterSize = typewriterSize;

    this.textEditing = textEditing;

    this.zoomSelected = zoomSelected;
    this.rotateSelected = rotateSelected;
    this.transformVisible = transformVisible;
    this.wandDimmed = wandDimmed;

    // Its inner apply calls also set activeMode and redraw; setActivity then sets the mode again.
    layoutText(activity);

    // Rebuilds all dot colors and labels for the mode, then invalidates.
    setActivity(activity);
  }
}
