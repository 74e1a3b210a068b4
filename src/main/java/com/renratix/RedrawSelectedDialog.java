/*
 * Lets the user restyle a selection of strokes, shapes and typed texts at once, with a rendered
 * preview, and commits the result as undoable actions. showDialog or newInstance packs the
 * selected item indices and their original styles into the fragment arguments, and onCreate
 * unpacks them into parallel lists. onCreateView builds one control section for each kind that is
 * present, seeds it from the editor's current tools, and wires every control to refreshPreview.
 * refreshPreview writes the pending styles into editor.editorState only long enough to render
 * previewBounds into previewImage, then writes the originals back. Cancelling the dialog,
 * including by a touch outside it, runs the RedrawCallback set in onCreateView, which keeps the
 * styles and records them on pageView.
 */
package com.renratix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimplePen;
import com.renratix.user_interface.ButtonSimpleShape;
import com.renratix.user_interface.ButtonSimpleTypewriter;
import com.renratix.user_interface.CheckBoxScaled;
import com.renratix.user_interface.SeekBarText;
import com.renratix.user_interface.color_picker.ColorPickerSimple;
import util.DrawableLoader;
import util.FontFiles;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RedrawSelectedDialog extends DialogFragment {
    /**
     * Current values of the four pen parameters in real units, not slider steps. setPen loads them
     * from the pen and onStopTrackingTouch overwrites one entry; the whole array then goes to
     * currentPen.setParameters.
     */
    private final float[] penParameterValues = new float[4];
    /**
     * Formats a pen parameter for its slider label with at most three decimals, so 2.5 prints as
     * "2.5" and 0.12345 as "0.123".
     */
    private final DecimalFormat valueFormat = new DecimalFormat("##.###");
    /**
     * One decimal, used only for the typed text size label, so 12.34 prints as "12.3".
     */
    private final DecimalFormat shortValueFormat = new DecimalFormat("##.#");
    private ActivityEditor editor;

    private ImageView previewImage;
    private RectF previewBounds;

    /**
     * Becomes true once a fill color is picked while the fill checkbox is ticked. Until then
     * applyPreview calls setColorAndWidth, which takes no fill color, and the flag is passed on to
     * BatchPropertyAction on commit.
     */
    private boolean fillColorChanged = false;
    /**
     * Pending shape width in whole slider steps, taken from the shape slider on release.
     */
    private float shapeWidth;
    private int shapeColor;
    private int shapeFillColor;
    private SeekBarText shapeWidthBar;
    private ButtonSimpleShape shapeButton;
    private ColorPickerSimple shapeColorPicker;
    /**
     * Each index list names items in one editorState list, and every original list beside it runs
     * parallel, so position i holds the style that item had when the dialog opened.
     * restoreOriginals and the commit actions read them by that position, so the lists must keep
     * the same length and order.
     */
    private List<Integer> shapesIndeces;
    private List<Float> originalShapesWidths;
    private List<Integer> originalShapesColors;
    private List<Integer> originalShapesFillColors;

    private List<Integer> typedTextsIndeces;
    /**
     * Positions in editorState.textBlocks, parallel to typedTextsIndeces; restoreOriginals looks
     * each one up to give a text its block back.
     */
    private List<Integer> originalTypewritersIndeces;
    private List<Float> originalTypedTextsSizes;
    private List<Integer> originalTypedTextsColors;
    private int typewriterColor;
    private float typewriterSize;
    /**
     * Pending text block for the typed texts; starts as the editor's current block and is replaced
     * by a new TextBlock when the typeface slider is released.
     */
    private TextBlock currentTypewriter;
    /**
     * Filled together by FontFiles.loadFontList; the typeface slider position indexes both lists
     * at once.
     */
    private List<String> typefaceNames;
    private List<File> typefaceFiles;

    private SeekBarText typewriterSizeBar;
    private SeekBarText typefaceBar;
    private ButtonSimpleTypewriter typewriterButton;
    private ColorPickerSimple typewriterColorPicker;

    private List<Integer> strokesIndeces;
    /**
     * Positions in editorState.pens, parallel to strokesIndeces, naming each stroke's pen before
     * the dialog opened.
     */
    private List<Integer> originalPenIndeces;
    /**
     * Pens the pen button steps through; nextPenIndex is the position loaded on the next press and
     * wraps back to 0 after the last.
     */
    private Pen[] penPresets;
    private int nextPenIndex;
    /**
     * Per-slider label, upper bound and enabled flag for the four pen parameter sliders, replaced
     * by setPen whenever a pen of some type is loaded.
     */
    private String[] penParameterLabels;
    private float[] penParameterMaxValues;
    private boolean[] penParameterEnabled;
    private Pen currentPen;

    /**
     * Cached in onCreateView from the sizes of the index lists; every loop over the selection
     * stops at these counts.
     */
    private int strokesCount;
    private int shapesCount;
    private int typedTextsCount;
    private int imagesCount;

    private List<Integer> imagesIndeces;

    private CheckBoxScaled typedTextsCheckBox;
    private CheckBoxScaled fillColorCheckBox;
    private CheckBoxScaled shapesCheckBox;
    private CheckBoxScaled strokesCheckBox;
    private ButtonSimplePen penButton;
    private ColorPickerSimple penColorPicker;
    /**
     * Holds the commit logic that onCancel runs.
     */
    private RedrawCallback redrawCallback;

    public RedrawSelectedDialog() {
        // Stays null until onCreateView installs the commit callback, so a cancel that arrives
        // earlier commits nothing.
        redrawCallback = null;
    }

    /**
     * Writes the pending styles into the model items of each kind whose checkbox is ticked: text
     * block, color and size for typed texts, the pen for strokes, color and width for shapes. Used
     * for the temporary preview and, from the commit callback, for the final change.
     */
    private void applyPreview() {
        if (typedTextsCheckBox.isChecked()) {
            for (int index = 0; index < typedTextsCount; index++) {
                editor.editorState.textItems.get(typedTextsIndeces.get(index)).setStyle(currentTypewriter, typewriterColor, typewriterSize);
            }
        }

        if (strokesCheckBox.isChecked()) {
            for (int index = 0; index < strokesCount; index++) {
                editor.editorState.pathItems.get(strokesIndeces.get(index)).setPen(currentPen);
            }
        }

        // Shapes take the pending fill only after fillColorChanged; otherwise setColorAndWidth is
        // used and each shape keeps its own fill.
        if (shapesCheckBox.isChecked()) {
            if (fillColorChanged) {
                for (int index = 0; index < shapesCount; index++) {
                    editor.editorState.strokeItems.get(shapesIndeces.get(index)).setColorsAndWidth(shapeColor, shapeFillColor, shapeWidth);
                }
            } else {
                for (int index = 0; index < shapesCount; index++) {
                    editor.editorState.strokeItems.get(shapesIndeces.get(index)).setColorAndWidth(shapeColor, shapeWidth);
                }
            }
        }
    }

    /**
     * Hides every selected item on pageView, images included even though images are never
     * restyled. refreshPreview calls this before rendering, and showSelectedItems afterwards makes
     * the same items visible again.
     */
    private void hideSelectedItems() {
        for (int index = 0; index < strokesCount; index++) {
            editor.pageView.hideStroke(strokesIndeces.get(index));
        }

        for (int index = 0; index < shapesCount; index++) {
            editor.pageView.hideStrokeItem(shapesIndeces.get(index));
        }

        for (int index = 0; index < typedTextsCount; index++) {
            editor.pageView.hideTypedText(typedTextsIndeces.get(index));
        }

        for (int index = 0; index < imagesCount; index++) {
            editor.pageView.hideImage(imagesIndeces.get(index));
        }
    }

    private void showSelectedItems() {
        for (int index = 0; index < strokesCount; index++) {
            editor.pageView.showStroke(strokesIndeces.get(index));
        }

        for (int index = 0; index < shapesCount; index++) {
            editor.pageView.showStrokeItem(shapesIndeces.get(index));
        }

        for (int index = 0; index < typedTextsCount; index++) {
            editor.pageView.showTypedText(typedTextsIndeces.get(index));
        }

        for (int index = 0; index < imagesCount; index++) {
            editor.pageView.showImage(imagesIndeces.get(index));
        }
    }

    /**
     * A Bundle has no putter for a list of floats, so the two float lists are copied into float[]
     * here. onCreate rebuilds them as lists. Every list and previewBounds must be non-null, because each
     * one is read without a check.
     */
    public static RedrawSelectedDialog newInstance(
            ArrayList<Integer> imagesIndeces,
            ArrayList<Integer> strokesIndeces,
            ArrayList<Integer> originalPenIndeces,
            ArrayList<Integer> typedTextsIndeces,
            ArrayList<Integer> originalTypewritersIndeces,
            ArrayList<Float> originalTypedTextsSizes,
            ArrayList<Integer> originalTypedTextsColors,
            ArrayList<Integer> shapesIndeces,
            ArrayList<Float> originalShapesWidths,
            ArrayList<Integer> originalShapesColors,
            ArrayList<Integer> originalShapesFillColors,
            RectF previewBounds
    ) {
        RedrawSelectedDialog dialog = new RedrawSelectedDialog();
        Bundle args = new Bundle();
        // Keys written here are read back under the same names in onCreate; renaming a key on one
        // side only makes that list come back null.
        args.putIntegerArrayList("images_indeces", imagesIndeces);
        args.putIntegerArrayList("strokes_indeces", strokesIndeces);
        args.putIntegerArrayList("original_pen_indeces", originalPenIndeces);
        args.putIntegerArrayList("typedtexts_indeces", typedTextsIndeces);
        args.putIntegerArrayList("original_typewriters_indeces", originalTypewritersIndeces);

        // Example: sizes [12.0, 18.5] become float[]{12.0f, 18.5f}; order is kept, so entry i
        // still belongs to entry i of typedTextsIndeces.
        int typedTextSizeCount = originalTypedTextsSizes.size();
        float[] typedTextSizes = new float[typedTextSizeCount];
        for (int index = 0; index < typedTextSizeCount; index++) {
            typedTextSizes[index] = originalTypedTextsSizes.get(index);
        }
        args.putFloatArray("original_typedtexts_sizes", typedTextSizes);
        args.putIntegerArrayList("original_typedtexts_colors", originalTypedTextsColors);

        args.putIntegerArrayList("shapes_indeces", shapesIndeces);
        int originalShapeWidthCount = originalShapesWidths.size();
        float[] originalShapesWidthArray = new float[originalShapeWidthCount];
        for (int index = 0; index < originalShapeWidthCount; index++) {
            originalShapesWidthArray[index] = originalShapesWidths.get(index);
        }
        args.putFloatArray("original_shapes_width", originalShapesWidthArray);
        args.putIntegerArrayList("original_shapes_colors", originalShapesColors);
        args.putIntegerArrayList("original_shapes_fill_colors", originalShapesFillColors);

        // RectF is stored as four separate floats and rebuilt in onCreate.
        args.putFloat("bounds_left", previewBounds.left);
        args.putFloat("bounds_top", previewBounds.top);
        args.putFloat("bounds_right", previewBounds.right);
        args.putFloat("bounds_bottom", previewBounds.bottom);
        // Arguments are set before show, so onCreate can read them, and the framework keeps them
        // when it recreates the fragment.
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The order matters: the pending styles sit in the model only between applyPreview and
     * restoreOriginals, so the page holds its original styles again when this returns. Both calls
     * read the same checkboxes, so an unticked kind is neither changed nor restored. The bitmap
     * from renderRegion for previewBounds at 1 replaces the previous preview.
     */
    private void refreshPreview() {
        hideSelectedItems();
        applyPreview();
        previewImage.setImageBitmap(editor.pageView.renderRegion(previewBounds, 1));
        restoreOriginals();
        showSelectedItems();
    }

    /**
     * Shows the pen on the pen button and rebuilds the four parameter sliders for its type. Each
     * active slider runs 0 to 1000 and maps linearly onto 0 to its bound: a width of 5 with a
     * bound of 20 gives progress round(5 / 20 * 1000) = 250. Disabled sliders are reset to 0 with
     * an empty label, and penParameterValues keeps whatever it held at those positions.
     */
    private void setPen(Pen pen) {
        currentPen = pen;
        int penColor = pen.getColor();
        penButton.setColor(penColor);
        penButton.setIcon(DrawableLoader.getDrawable(editor, pen.icon));

        // Each pen type picks labels, bounds and which of the four sliders are active; the first
        // bound comes from AppSettings.getMaxPenWidth for the page scale factor, and each bound of
        // 0 goes with a disabled slider.
        switch (pen.type) {
            case 1:
                penParameterLabels = new String[]{editor.getResources().getString(R.string.WIDTH),
                        "",
                        "",
                        ""};
                penParameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor.editorState.scaleFactor), 0, 0, 0};
                penParameterEnabled = new boolean[]{true, false, false, false};
                break;

            case 2:
                penParameterLabels = new String[]{editor.getResources().getString(R.string.MAX_WIDTH),
                        editor.getResources().getString(R.string.MIN_W_MAX_W_RATIO),
                        editor.getResources().getString(R.string.ABSOLUTE_PRESSURE_PRESSURE_VARIATION_BALANCE),
                        editor.getResources().getString(R.string.WIDTH_RATIO_CAUSED_BY_CHANGE_OF_PRESSURE)};
                penParameterEnabled = new boolean[]{true, true, true, true};
                penParameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor.editorState.scaleFactor), 1, 1, 1};
                break;

            case 3:
                penParameterLabels = new String[]{editor.getResources().getString(R.string.MAX_WIDTH),
                        editor.getResources().getString(R.string.MIN_W_MAX_W_RATIO),
                        editor.getResources().getString(R.string.SPEED_SHARPENING_EFFECT),
                        editor.getResources().getString(R.string.SHARPENING_BETWEEN_TWO_CONSECUTIVE_POINTS)};
                penParameterEnabled = new boolean[]{true, true, true, true};
                penParameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor.editorState.scaleFactor), 1, 50, 1};
                break;

            case 4:
                penParameterLabels = new String[]{editor.getResources().getString(R.string.MAX_WIDTH),
                        editor.getResources().getString(R.string.MIN_W_MAX_W_RATIO),
                        editor.getResources().getString(R.string.SPEED_SHARPENING_EFFECT),
                        editor.getResources().getString(R.string.ANGLE)};
                penParameterEnabled = new boolean[]{true, true, true, true};
                penParameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor.editorState.scaleFactor), 1, 50, 360};
                break;

            case 5:
                penParameterLabels = new String[]{editor.getResources().getString(R.string.MAX_WIDTH),
                        editor.getResources().getString(R.string.MIN_W_MAX_W_RATIO),
                        editor.getResources().getString(R.string.ANGLE),
                        ""};
                penParameterEnabled = new boolean[]{true, true, true, false};
                penParameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor.editorState.scaleFactor), 1, 180, 0};
                break;

            case 6:
                penParameterLabels = new String[]{editor.getResources().getString(R.string.WIDTH),
                        "",
                        "",
                        ""};
                penParameterEnabled = new boolean[]{true, false, false, false};
                penParameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor.editorState.scaleFactor), 0, 0, 0};
                break;

            case 7:
                penParameterLabels = new String[]{editor.getResources().getString(R.string.MAX_WIDTH),
                        editor.getResources().getString(R.string.MIN_W_MAX_W_RATIO),
                        editor.getResources().getString(R.string.SPEED_ENLARGING_EFFECT),
                        editor.getResources().getString(R.string.SHARPENING_BETWEEN_TWO_CONSECUTIVE_POINTS)};
                penParameterEnabled = new boolean[]{true, true, true, true};
                penParameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor.editorState.scaleFactor), 1, 50, 1};
                break;
        }

        for (int index = 0; index < 4; index++) {
            if (penParameterEnabled[index]) {
                penParameterBars[index].setEnabled(true);
                penParameterBars[index].setText(penParameterLabels[index] + " " + valueFormat.format(pen.getParameters()[index]));
                penParameterValues[index] = currentPen.getParameters()[index];
                penParameterBars[index].setMax(1000);
                // A stored value above its bound gives progress over 1000, which the SeekBar
                // clamps to its max.
                penParameterBars[index].setProgress(Math.round(pen.getParameters()[index] / penParameterMaxValues[index] * 1000f));
            } else {
                penParameterBars[index].setEnabled(false);
                penParameterBars[index].setProgress(0);
                penParameterBars[index].setText("");
            }
        }

        // For type 2 the fourth slider is live only while the third value is non-zero, the same
        // rule onStopTrackingTouch applies after a drag.
        if (currentPen.type == 2) {
            penParameterEnabled[3] = penParameterValues[2] != 0;
            penParameterBars[3].setEnabled(penParameterEnabled[3]);
        }
    }

    /**
     * The four pen parameter sliders in order; position i in the label, bound, enabled and value
     * arrays belongs to bar i. Filled in onCreateView before the first setPen call, which reads
     * it.
     */
    private SeekBarText[] penParameterBars;

    /**
     * Only updates the typewriter button to show the typeface and color; the model changes later
     * through applyPreview.
     */
    private void applyTypewriter(TextBlock typewriter, int color) {
        typewriterButton.setColor(color);
        typewriterButton.setTypeface(typewriter.getTypeface());
    }

    /**
     * Run from onCancel; the instance set in onCreateView applies the pending styles to the editor
     * and records them.
     */
    interface RedrawCallback {
        void onRedraw();
    }

    public void setRedrawCallback(RedrawCallback callback) {
        redrawCallback = callback;
    }

    /**
     * Opens the full color picker seeded with the long-pressed color. On dismiss its colors become
     * the shared palette and the palette strip of each section with a nonzero count is refreshed,
     * which are the sections whose pickers onCreateView set up. The picked color is not applied to
     * any pending style here.
     */
    private void openColorPicker(int previousColor) {
        final ColorPickerDialog colorPickerDialog = ColorPickerDialog.show(editor, previousColor, true);
        // show may return null, in which case no listener is attached and the palette is left as
        // it was.
        if (colorPickerDialog != null) {
            colorPickerDialog.setOnDismissListener(new ColorPickerDialog.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppSettings.paletteColors = colorPickerDialog.colors;

                    if (strokesCount > 0) {
                        penColorPicker.setColors(AppSettings.paletteColors);
                    }

                    if (typedTextsCount > 0) {
                        typewriterColorPicker.setColors(AppSettings.paletteColors);
                    }

                    if (shapesCount > 0) {
                        shapeColorPicker.setColors(AppSettings.paletteColors);
                    }
                }
            });
        }
    }

    /**
     * Builds and shows the dialog under the tag "redraw_selected_dialog". It shows nothing unless
     * fragmentManager.getFragments() is empty after executePendingTransactions() runs.
     */
    public static void showDialog(
            AppCompatActivity activity,
            ArrayList<Integer> imagesIndeces,
            ArrayList<Integer> strokesIndeces,
            ArrayList<Integer> originalPenIndeces,
            ArrayList<Integer> typedTextsIndeces,
            ArrayList<Integer> originalTypewritersIndeces,
            ArrayList<Float> originalTypedTextsSizes,
            ArrayList<Integer> originalTypedTextsColors,
            ArrayList<Integer> shapesIndeces,
            ArrayList<Float> originalShapesWidths,
            ArrayList<Integer> originalShapesColors,
            ArrayList<Integer> originalShapesFillColors,
            RectF previewBounds
    ) {
        // Flushing pending transactions first makes getFragments include a dialog whose show is
        // still queued, so two quick calls do not stack two dialogs.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.executePendingTransactions();

        // Any fragment attached to the activity blocks the dialog, not just another copy of this
        // one.
        if (fragmentManager.getFragments().size() == 0) {
            newInstance(
                    imagesIndeces,
                    strokesIndeces,
                    originalPenIndeces,
                    typedTextsIndeces,
                    originalTypewritersIndeces,
                    originalTypedTextsSizes,
                    originalTypedTextsColors,
                    shapesIndeces,
                    originalShapesWidths,
                    originalShapesColors,
                    originalShapesFillColors,
                    previewBounds
            ).show(fragmentManager, "redraw_selected_dialog");
        }
    }

    /**
     * Reverses applyPreview from the original lists by position. Shapes always get color, fill and
     * width back, even when only color and width were previewed. Typed texts get their block by
     * looking up originalTypewritersIndeces in editorState.textBlocks, and strokes their pen by
     * originalPenIndeces in editorState.pens.
     */
    private void restoreOriginals() {
        if (typedTextsCheckBox.isChecked()) {
            for (int index = 0; index < typedTextsCount; index++) {
                editor.editorState.textItems.get(typedTextsIndeces.get(index)).setStyle(editor.editorState.textBlocks.get(originalTypewritersIndeces.get(index)), originalTypedTextsColors.get(index), originalTypedTextsSizes.get(index));
            }
        }

        if (strokesCheckBox.isChecked()) {
            for (int index = 0; index < strokesCount; index++) {
                editor.editorState.pathItems.get(strokesIndeces.get(index)).setPen(editor.editorState.pens.get(originalPenIndeces.get(index)));
            }
        }

        if (shapesCheckBox.isChecked()) {
            for (int index = 0; index < shapesCount; index++) {
                editor.editorState.strokeItems.get(shapesIndeces.get(index)).setColorsAndWidth(originalShapesColors.get(index), originalShapesFillColors.get(index), originalShapesWidths.get(index));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, so it is set here rather than
        // in onCreateView.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
        // The host activity must be an ActivityEditor, or the cast throws; every callback reaches
        // the page model and page view through this field.
        editor = (ActivityEditor) getActivity();
        Bundle args = getArguments();
        imagesIndeces = args.getIntegerArrayList("images_indeces");
        strokesIndeces = args.getIntegerArrayList("strokes_indeces");
        originalPenIndeces = args.getIntegerArrayList("original_pen_indeces");
        typedTextsIndeces = args.getIntegerArrayList("typedtexts_indeces");
        originalTypewritersIndeces = args.getIntegerArrayList("original_typewriters_indeces");

        // The float arrays are turned back into lists so they line up by position with the integer
        // lists.
        float[] typedTextSizes = args.getFloatArray("original_typedtexts_sizes");
        int typedTextSizeCount = typedTextSizes.length;
        originalTypedTextsSizes = new ArrayList<>();
        for (int index = 0; index < typedTextSizeCount; index++) {
            originalTypedTextsSizes.add(typedTextSizes[index]);
        }

        originalTypedTextsColors = args.getIntegerArrayList("original_typedtexts_colors");
        shapesIndeces = args.getIntegerArrayList("shapes_indeces");

        float[] originalShapesWidthArray = args.getFloatArray("original_shapes_width");
        int originalShapeWidthCount = originalShapesWidthArray.length;
        originalShapesWidths = new ArrayList<>();
        for (int index = 0; index < originalShapeWidthCount; index++) {
            originalShapesWidths.add(originalShapesWidthArray[index]);
        }

        originalShapesColors = args.getIntegerArrayList("original_shapes_colors");
        originalShapesFillColors = args.getIntegerArrayList("original_shapes_fill_colors");
        // Rebuilt from the four floats stored by newInstance; for example left 0, top 0, right 400
        // and bottom 200 give a 400 by 200 preview region.
        previewBounds = new RectF(args.getFloat("bounds_left"),
                args.getFloat("bounds_top"),
                args.getFloat("bounds_right"),
                args.getFloat("bounds_bottom"));
    }

    /**
     * Cancelling is the commit path: a back press or a touch outside runs the callback, which
     * keeps the pending styles and records actions on pageView.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (redrawCallback != null) {
            redrawCallback.onRedraw();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get selected items count
        strokesCount = strokesIndeces.size();
        shapesCount = shapesIndeces.size();
        typedTextsCount = typedTextsIndeces.size();
        imagesCount = imagesIndeces.size();

        // Preview on the right only when strokes are selected together with shapes or typed texts
        View rootView;
        if (shapesCount + typedTextsCount != 0) {
            // Given that shapes or typed texts exist, each of the first two tests holds whenever
            // strokesCount is non-zero, so the right-hand preview is chosen exactly when strokes
            // are present too. With unitSize 10 it is 60 wide and 120 tall, and the top preview is
            // 120 wide and 60 tall.
            if ((strokesCount + shapesCount != 0) && (typedTextsCount + strokesCount != 0) && (strokesCount != 0)) {
                // Horizontal layout
                rootView = inflater.inflate(R.layout.dialog_redraw_selected_preview_right_layout, container, false);
                previewImage = rootView.findViewById(R.id.preview);
                previewImage.getLayoutParams().width = Math.round(12f * AppSettings.unitSize / 2f);
                previewImage.getLayoutParams().height = Math.round(12f * AppSettings.unitSize);
            } else {
                // Vertical layout
                rootView = inflater.inflate(R.layout.dialog_redraw_selected_preview_top_layout, container, false);
                previewImage = rootView.findViewById(R.id.preview);
                previewImage.getLayoutParams().width = Math.round(12f * AppSettings.unitSize);
                previewImage.getLayoutParams().height = Math.round(12f * AppSettings.unitSize / 2f);
            }
        } else {
            // Vertical layout
            rootView = inflater.inflate(R.layout.dialog_redraw_selected_preview_top_layout, container, false);
            previewImage = rootView.findViewById(R.id.preview);
            previewImage.getLayoutParams().width = Math.round(12f * AppSettings.unitSize);
            previewImage.getLayoutParams().height = Math.round(12f * AppSettings.unitSize / 2f);
        }

        // Get dialog window
        Dialog dialog = getDialog();

        // A touch outside cancels the dialog, and onCancel turns that into a commit.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();

        // Without a stored preference the window is laid out left to right.
        if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true)) {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // The window is sized to its content, which shrinks when whole sections below are set to
        // GONE.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Keeps the soft keyboard hidden when the dialog window opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Set strokes layout
        strokesCheckBox = rootView.findViewById(R.id.strokes);
        // Bar order here fixes which pen parameter each slider edits: bar i shows and writes
        // parameter i.
        penParameterBars = new SeekBarText[]{
                rootView.findViewById(R.id.pens_parameter_1),
                rootView.findViewById(R.id.pens_parameter_2),
                rootView.findViewById(R.id.pens_parameter_3),
                rootView.findViewById(R.id.pens_parameter_4)
        };
        penButton = rootView.findViewById(R.id.PensButton);
        penColorPicker = rootView.findViewById(R.id.ColorPickerPens);
        // With no strokes the pen section is hidden and none of its listeners is installed, but
        // strokesCheckBox still holds its view because applyPreview, restoreOriginals and the
        // commit read its checked state.
        if (strokesCount == 0) {
            penButton.setVisibility(View.GONE);
            penColorPicker.setVisibility(View.GONE);

            for (int index = 0; index < 4; index++) {
                penParameterBars[index].setVisibility(View.GONE);
            }

            strokesCheckBox.setVisibility(View.GONE);
        } else {
            for (int index = 0; index < 4; index++) {
                penParameterBars[index].setTypeface(AppSettings.typeface);
                // Stops a parent from taking over the drag while a slider is pressed, gives it
                // back on release, and passes the event on to the slider itself.
                penParameterBars[index].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.performClick();
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;

                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }

                        return v.onTouchEvent(event);
                    }
                });

                final int penParameterIndex = index;
                penParameterBars[index].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows the thumb in real units: progress 500 with a bound of
                        // 50 reads 25.
                        penParameterBars[penParameterIndex].setText(penParameterLabels[penParameterIndex] + " " + valueFormat.format(progress * penParameterMaxValues[penParameterIndex] / 1000f));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        penParameterBars[penParameterIndex].setText(penParameterLabels[penParameterIndex] + " " + valueFormat.format(seekBar.getProgress() * penParameterMaxValues[penParameterIndex] / 1000f));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Only release stores a value: progress 40 with a bound of 20 gives 0.8.
                        // The whole penParameterValues array then goes to
                        // currentPen.setParameters, so the other three positions keep what setPen
                        // or earlier drags left there.
                        penParameterValues[penParameterIndex] = seekBar.getProgress() * penParameterMaxValues[penParameterIndex] / 1000f;
                        float[] minValues = AppSettings.getMinPenParameters(currentPen.type, editor.editorState.scaleFactor);

                        // Verify validity of value and modify it if needed
                        for (int index = 0; index < 4; index++) {
                            // A value under the type's minimum from
                            // AppSettings.getMinPenParameters is raised to it and the thumb moved
                            // to match; a minimum of 1 with a bound of 20 puts the thumb at 50.
                            if ((penParameterIndex == index) && (penParameterValues[penParameterIndex] < minValues[index])) {
                                penParameterValues[penParameterIndex] = minValues[index];
                                seekBar.setProgress(Math.round(minValues[index] * 1000 / penParameterMaxValues[penParameterIndex]));
                            }
                        }

                        // The fourth parameter is only enabled while the pressure variation balance is not zero
                        if ((penParameterIndex == 2) && (currentPen.type == 2)) {
                            penParameterEnabled[3] = penParameterValues[2] != 0;
                            penParameterBars[3].setEnabled(penParameterEnabled[3]);
                        }

                        // Set parameters
                        currentPen.setParameters(penParameterValues);

                        // Refresh preview
                        if (strokesCheckBox.isChecked()) {
                            // The preview is refreshed only while strokes are ticked, since
                            // applyPreview would skip them otherwise.
                            refreshPreview();
                        }
                    }
                });
            }

            penButton.setSize(AppSettings.buttonSize);
            // Presets start with the editor's current pen followed by the six pens named in
            // editor.penSlots; these seven are all kept even when they share a type.
            List<Pen> penStyles = new ArrayList<>();
            List<Byte> styleBytes = new ArrayList<>();
            Pen defaultStyle = editor.editorState.pens.get(editor.currentPenIndex);
            penStyles.add(defaultStyle);
            styleBytes.add(defaultStyle.type);

            for (int index = 0; index < 6; index++) {
                Pen style = editor.editorState.pens.get(editor.penSlots[index]);
                penStyles.add(style);
                styleBytes.add(style.type);
            }

            // A default pen is added only when none of the first seven entries has its type;
            // initialCount is fixed first, so added defaults are not compared with one another. If
            // those seven cover types 1, 2 and 3, the defaults of the other types follow them.
            Pen[] availableStyles = AppSettings.getDefaultPens(editor.editorState.scaleFactor, editor);
            int initialCount = penStyles.size();
            for (Pen style : availableStyles) {
                boolean found = false;
                byte targetStyle = style.type;

                for (int index = 0; index < initialCount; index++) {
                    if (styleBytes.get(index) == targetStyle) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    penStyles.add(style);
                }
            }

            // The list is copied into penPresets and then cleared; penPresets is what the pen
            // button cycles through.
            int stylesCount = penStyles.size();
            penPresets = new Pen[stylesCount];
            for (int index = 0; index < stylesCount; index++) {
                penPresets[index] = penStyles.get(index);
            }
            penStyles.clear();

            // nextPenIndex is 0 the first time, so the dialog opens on a copy of the editor's
            // current pen and each press of the pen button then moves on through the rest.
            currentPen = Pen.copy(penPresets[nextPenIndex]);
            setPen(currentPen);
            // With 9 presets, position 8 wraps back to 0.
            if (nextPenIndex < penPresets.length - 1) {
                nextPenIndex++;
            } else {
                nextPenIndex = 0;
            }

            penButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press loads the preset at nextPenIndex, advances the position with the
                    // same wrap, and re-renders the preview if strokes are ticked.
                    currentPen = Pen.copy(penPresets[nextPenIndex]);
                    setPen(currentPen);

                    if (nextPenIndex < penPresets.length - 1) {
                        nextPenIndex++;
                    } else {
                        nextPenIndex = 0;
                    }

                    if (strokesCheckBox.isChecked()) {
                        refreshPreview();
                    }
                }
            });

            penColorPicker.setup(AppSettings.paletteColors, 2, 12, AppSettings.unitSize);
            penColorPicker.setOnColorClickListener(new ColorPickerSimple.ColorClickListener() {
                @Override
                public void onColorClick(int position, int color) {
                    // The color goes into currentPen itself; setPen then recolors the button and
                    // reloads the sliders from that pen.
                    currentPen.setColor(color);
                    setPen(currentPen);

                    if (strokesCheckBox.isChecked()) {
                        refreshPreview();
                    }
                }
            });

            penColorPicker.setOnColorLongClickListener(new ColorPickerSimple.ColorLongClickListener() {
                @Override
                public void onColorLongClick(int position, int color) {
                    openColorPicker(color);
                }
            });
        }

        // Set shapes layout
        shapesCheckBox = rootView.findViewById(R.id.shapes);
        shapeWidthBar = rootView.findViewById(R.id.shapes_parameter);
        shapeButton = rootView.findViewById(R.id.ShapesButton);
        fillColorCheckBox = rootView.findViewById(R.id.checkBoxFillColor);
        shapeColorPicker = rootView.findViewById(R.id.ColorPickerShapes);
        // With no shapes the shape section is hidden and its listeners are not installed, but
        // shapesCheckBox still holds its view for the checked-state reads.
        if (shapesCount == 0) {
            fillColorCheckBox.setVisibility(View.GONE);
            shapeButton.setVisibility(View.GONE);
            shapeColorPicker.setVisibility(View.GONE);
            shapeWidthBar.setVisibility(View.GONE);
            shapesCheckBox.setVisibility(View.GONE);
        } else {
            shapeWidthBar.setTypeface(AppSettings.typeface);
            shapeWidthBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.performClick();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    return v.onTouchEvent(event);
                }
            });

            shapeWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Shape width is the raw slider step with no scaling, so progress 7 means
                    // width 7.
                    shapeWidthBar.setText(editor.getString(R.string.shape_width).toUpperCase() + " " + progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The width is read only on release, so the preview renders once per drag
                    // rather than on every step.
                    shapeWidth = seekBar.getProgress();

                    if (shapesCheckBox.isChecked()) {
                        refreshPreview();
                    }
                }
            });

            shapeButton.setSizeAndIcon(AppSettings.buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_shapes));

            shapeColorPicker.setup(AppSettings.paletteColors, 2, 12, AppSettings.unitSize);
            shapeColorPicker.setOnColorClickListener(new ColorPickerSimple.ColorClickListener() {
                @Override
                public void onColorClick(int position, int color) {
                    // With the fill box ticked a pick sets the fill and sets fillColorChanged;
                    // otherwise it sets the outline color. Once set, the flag stays true even
                    // after the box is cleared.
                    if (fillColorCheckBox.isChecked()) {
                        shapeFillColor = color;
                        shapeButton.setColors(shapeColor, shapeFillColor);
                        fillColorChanged = true;
                    } else {
                        shapeColor = color;
                        shapeButton.setColors(shapeColor, shapeFillColor);
                    }

                    if (shapesCheckBox.isChecked()) {
                        refreshPreview();
                    }
                }
            });

            shapeColorPicker.setOnColorLongClickListener(new ColorPickerSimple.ColorLongClickListener() {
                @Override
                public void onColorLongClick(int position, int color) {
                    openColorPicker(color);
                }
            });

            // The slider max is the larger of the default and the widest selected shape, so each
            // original width fits: widths 3 and 40 with a default of 30 give a max of 40.
            float maxWidth = 0;
            for (int index = 0; index < shapesCount; index++) {
                maxWidth = Math.max(originalShapesWidths.get(index), maxWidth);
            }

            // The starting color and width come from the last selected shape, while the pending
            // fill starts transparent.
            shapeColor = originalShapesColors.get(shapesCount - 1);
            shapeFillColor = Color.TRANSPARENT;
            shapeWidth = originalShapesWidths.get(shapesCount - 1);
            shapeWidthBar.setMax(Math.max(AppSettings.defaultMaxShapeWidth, Math.round(maxWidth)));
            shapeButton.setColors(shapeColor, shapeFillColor);
            shapeWidthBar.setProgress(Math.round(shapeWidth));
        }

        typedTextsCheckBox = rootView.findViewById(R.id.typedtexts);
        typewriterSizeBar = rootView.findViewById(R.id.typewriters_parameter_1);
        typefaceBar = rootView.findViewById(R.id.typewriters_parameter_2);
        typewriterButton = rootView.findViewById(R.id.TypewritersButton);
        typewriterColorPicker = rootView.findViewById(R.id.ColorPickerTypewriters);
        if (typedTextsCount == 0) {
            typewriterButton.setVisibility(View.GONE);
            typewriterColorPicker.setVisibility(View.GONE);
            typewriterSizeBar.setVisibility(View.GONE);
            typefaceBar.setVisibility(View.GONE);
            typedTextsCheckBox.setVisibility(View.GONE);
        } else {
            typewriterSizeBar.setTypeface(AppSettings.typeface);
            typefaceBar.setTypeface(AppSettings.typeface);
            typefaceNames = new ArrayList<>();
            typefaceFiles = new ArrayList<>();
            // The typed text section starts from the editor's current block, color and size, not
            // from the selected texts.
            currentTypewriter = editor.editorState.textBlocks.get(editor.typewriterIndex);
            typewriterColor = editor.typewriterColor;
            typewriterSize = editor.typewriterSize;
            // FontFiles.loadFontList fills typefaceNames and typefaceFiles. A slider step is used as an
            // index into both lists, so they must stay parallel, and the slider max is the last
            // index.
            FontFiles.loadFontList(typefaceNames, typefaceFiles);
            int fontCount = typefaceFiles.size();
            // With 5 fonts the typeface slider runs 0 to 4.
            typefaceBar.setMax(fontCount - 1);

            typewriterButton.setSize(AppSettings.buttonSize);
            typewriterButton.setText("Aa");
            applyTypewriter(currentTypewriter, typewriterColor);

            typewriterSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Size is the progress scaled onto 0 to maxTypewriterSize: with a max of 100,
                    // progress 250 shows 25.
                    typewriterSizeBar.setText(shortValueFormat.format(progress * AppSettings.maxTypewriterSize / 1000));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    typewriterSizeBar.setText(shortValueFormat.format(seekBar.getProgress() * AppSettings.maxTypewriterSize / 1000));
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The stored size is never below 1, so a thumb at 0 still yields size 1.
                    typewriterSize = Math.max(1, seekBar.getProgress() * AppSettings.maxTypewriterSize / 1000);

                    if (typedTextsCheckBox.isChecked()) {
                        refreshPreview();
                    }
                }
            });
            typewriterSizeBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.performClick();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    return v.onTouchEvent(event);
                }
            });
            typewriterSizeBar.setMax(1000);
            // Inverse of the mapping above, capped at 1000: a size of 150 with a max of 100 gives
            // 1500, which is cut to 1000.
            int sizeProgress = Math.round(typewriterSize / AppSettings.maxTypewriterSize * 1000f);
            sizeProgress = Math.min(sizeProgress, 1000);
            typewriterSizeBar.setProgress(sizeProgress);

            typefaceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    typefaceBar.setText(typefaceNames.get(progress).toUpperCase());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    typefaceBar.setText(typefaceNames.get(seekBar.getProgress()).toUpperCase());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Release builds a new TextBlock from the font file at the slider position, so
                    // typefaceFiles must line up with typefaceNames for the shown name and the
                    // loaded font to agree.
                    currentTypewriter = new TextBlock(typefaceFiles.get(seekBar.getProgress()).getAbsolutePath());
                    applyTypewriter(currentTypewriter, typewriterColor);
                    if (typedTextsCheckBox.isChecked()) {
                        refreshPreview();
                    }
                }
            });
            typefaceBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.performClick();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    return v.onTouchEvent(event);
                }
            });
            // Puts the slider on the font whose name equals the current block's name; with no
            // match the slider and its label stay as they were.
            String fontName = currentTypewriter.getName();
            for (int index = 0; index < fontCount; index++) {
                if (fontName.equals(typefaceNames.get(index))) {
                    typefaceBar.setProgress(index);
                    typefaceBar.setText(typefaceNames.get(index).toUpperCase());
                    break;
                }
            }

            typewriterColorPicker.setup(AppSettings.paletteColors, 2, 12, AppSettings.unitSize);
            typewriterColorPicker.setOnColorClickListener(new ColorPickerSimple.ColorClickListener() {
                @Override
                public void onColorClick(int position, int color) {
                    // The pending text color changes only in this field and on the button until
                    // the preview or the commit applies it.
                    typewriterColor = color;
                    applyTypewriter(currentTypewriter, typewriterColor);

                    if (typedTextsCheckBox.isChecked()) {
                        refreshPreview();
                    }
                }
            });

            typewriterColorPicker.setOnColorLongClickListener(new ColorPickerSimple.ColorLongClickListener() {
                @Override
                public void onColorLongClick(int position, int color) {
                    openColorPicker(color);
                }
            });
        }

        // Set listeners
        setRedrawCallback(new RedrawCallback() {
            @Override
            public void onRedraw() {
                // Writes the pending styles into the model for good; each ticked kind below is
                // then recorded as an action with its originals and becomes the editor's current
                // tool setting.
                applyPreview();

                if (strokesCheckBox.isChecked()) {
                    // Reuse an existing pen equal to the chosen one, otherwise add it
                    int stylesCount = editor.editorState.pens.size();
                    // Searches editorState.pens for a pen that sameAs currentPen and keeps the
                    // highest matching position; with no match currentPen goes to pageView.addPen
                    // and foundIndex takes the old list size stylesCount.
                    int foundIndex = -1;
                    for (int index = 0; index < stylesCount; index++) {
                        for (int compareIndex = stylesCount - 1; compareIndex > -1; compareIndex--) {
                            if (editor.editorState.pens.get(compareIndex).sameAs(currentPen)) {
                                foundIndex = compareIndex;
                                break;
                            }
                        }
                    }

                    if (foundIndex == -1) {
                        editor.pageView.addPen(currentPen);
                        foundIndex = stylesCount;
                    }

                    for (int index = 0; index < strokesCount; index++) {
                        // Each selected stroke's entry in pathPenIndices now points at that pen.
                        editor.editorState.pathPenIndices.set(strokesIndeces.get(index), foundIndex);
                    }

                    // The action receives the selected strokes, the new pen position and their
                    // original pen positions, which line up by position.
                    editor.pageView.addAction(new ShapeFillAction(strokesIndeces, foundIndex, originalPenIndeces));
                    // The chosen pen becomes the editor's current pen, and the toolbars show its
                    // icon, color and first parameter.
                    editor.currentPenIndex = foundIndex;
                    editor.toolsToolbar.setCustomIcon(DrawableLoader.getDrawable(editor, editor.editorState.pens.get(foundIndex).icon), true, (byte) 3);
                    editor.propertiesToolbar.applyPenColor(currentPen.getColor(), false, (byte) 3);
                    editor.propertiesToolbar.applyPenThickness(currentPen.getParameters()[0], false, (byte) 3);
                }

                if (shapesCheckBox.isChecked()) {
                    // Shapes are recorded with their original colors, fills and widths next to the
                    // new values and fillColorChanged.
                    editor.pageView.addAction(new BatchPropertyAction(shapesIndeces, originalShapesColors, originalShapesFillColors, originalShapesWidths,
                            shapeColor, shapeFillColor, shapeWidth, fillColorChanged));
                }

                if (typedTextsCheckBox.isChecked()) {
                    // Reuse an existing typewriter equal to the chosen one, otherwise add it
                    int typewritersCount = editor.editorState.textBlocks.size();
                    // Same search as for pens, over editorState.textBlocks; with no match
                    // currentTypewriter is added and takes the old list size as its position.
                    int foundIndex = -1;
                    for (int index = 0; index < typewritersCount; index++) {
                        for (int compareIndex = typewritersCount - 1; compareIndex > -1; compareIndex--) {
                            if (editor.editorState.textBlocks.get(compareIndex).sameAs(currentTypewriter)) {
                                foundIndex = compareIndex;
                                break;
                            }
                        }
                    }

                    if (foundIndex == -1) {
                        editor.pageView.addTypewriter(currentTypewriter);
                        foundIndex = typewritersCount;
                    }

                    for (int index = 0; index < typedTextsCount; index++) {
                        editor.editorState.textTypewriterIndices.set(typedTextsIndeces.get(index), foundIndex);
                    }

                    List<Boolean> adaptPaper = new ArrayList<>();
                    for (int index = 0; index < typedTextsCount; index++) {
                        // One flag per selected text, true when its bounds, read after
                        // applyPreview ran at the top of this callback, do not intersect the page
                        // bounds.
                        adaptPaper.add(!RectF.intersects(editor.editorState.textItems.get(typedTextsIndeces.get(index)).bounds, editor.editorState.pageBounds));
                    }

                    // The action gets the texts, the new block position, their original blocks,
                    // colors and sizes and the new color and size, all lined up by position.
                    editor.pageView.addAction(new ShapeStyleAction(typedTextsIndeces, foundIndex, originalTypewritersIndeces, adaptPaper,
                            originalTypedTextsColors, originalTypedTextsSizes, typewriterColor, typewriterSize));
                    editor.typewriterIndex = foundIndex;
                    editor.typewriterColor = typewriterColor;
                    editor.typewriterSize = typewriterSize;

                    editor.toolsToolbar.setTypeface(currentTypewriter.getTypeface(), true, (byte) 3);
                    editor.propertiesToolbar.applyTypewriterColor(typewriterColor, false, (byte) 3);
                    editor.propertiesToolbar.applyTypewriterSize(typewriterSize, false, (byte) 3);
                }

                // Ends by showing the selected items and invalidating pageView so the committed
                // styles are drawn.
                showSelectedItems();
                editor.pageView.invalidate();
            }
        });

        // Ticking or clearing a kind re-renders; applyPreview and restoreOriginals both read the
        // new state, so an unticked kind drops out of the preview.
        shapesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshPreview();
            }
        });

        strokesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshPreview();
            }
        });

        typedTextsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshPreview();
            }
        });

        // First render, after every shown control has its starting value.
        refreshPreview();
        return rootView;
    }
}
