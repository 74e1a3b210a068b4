package com.renratix;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renratix.trial.R;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.SeekBarText;
import java.io.File;

public class PageSetupFragment extends androidx.fragment.app.d_2 {

    /**
     * Notified once per dismissal of this dialog, if registered.
     */
    interface DismissListener {
        void onDismiss();
    }

    private ActivityLibrary activity;
    private File destination;
    private byte unitOfMeasurement;
    private Typeface typeface;
    private SeekBarText optionSeekBar;
    private EditText widthEdit;
    private EditText heightEdit;
    private CheckBox landscapeBox;
    private SeekBarDialogs pageSeekBar;
    private String[] optionLabels;
    private float progressFraction;
    private boolean loading;
    private int[] defaultProgresses;
    private float[] defaultWidths;
    private float[] defaultHeights;
    private float[] defaultMarginLeft;
    private float[] defaultMarginTop;
    private float[] defaultMarginRight;
    private float[] defaultMarginBottom;
    private float[] defaultGapX;
    private float[] defaultGapY;
    private float[] defaultOffsetX;
    private float[] defaultOffsetY;
    private float[] defaultScaleX;
    private float[] defaultScaleY;
    private int[] presetRowCounts;
    private int[] presetColumnCounts;
    private int[] presetAccentColors;
    private int[] presetCornerStyles;
    private int[] presetLineCounts;
    private int rowCount;
    private int columnCount;
    private int accentColor;
    private int cornerStyle;
    private int lineCount;
    private EditText firstEdit;
    private EditText heightField;
    private EditText marginLeftEdit;
    private EditText marginTopEdit;
    private EditText marginRightEdit;
    private EditText marginBottomEdit;
    private EditText gapXEdit;
    private EditText gapYEdit;
    private EditText offsetXEdit;
    private EditText offsetYEdit;
    private EditText scaleXEdit;
    private EditText scaleYEdit;
    private EditText columnWeightEdit;
    private boolean[] fractionalFields;
    private boolean[] unitFields;
    private float[] columnWeights;
    private int fileCount;
    private SeekBarDialogs pageCountSeekBar;
    private SeekBarText labelSeekBar;
    private int canvasWidth;
    private int canvasHeight;
    androidx.activity.result.c_2<Intent> importTemplateLauncher;
    androidx.activity.result.c_2<Intent> saveTemplateLauncher;

    boolean changed = false;
    /**
     * One-based page number, kept as seek bar progress + 1.
     */
    private int currentPage = 1;
    private boolean updatingPageSize = false;
    private DismissListener dismissListener = null;

    /**
     * Applies preset index. A preset file that exists and reads without exception wins and returns
     * early. Any exception while reading it is swallowed and the built-in defaults below are used.
     * index must be in range for every preset array, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private void loadTemplate(int index) {
        applyTypeIndex(index);
        File file = new File(AppGlobals.presetTemplatePaths[index]);
        if (file.exists()) {
            try {
                readSettings(d0.a_2.a(file).d());
                return;
            } catch (Exception e) {
            }
        }
        int fontIndex;
        // Set before any field changes and cleared only just before the single redrawPreview call
        // at the end.
        loading = true;
        // Runs before the switch so cases 1 to 5 derive their fraction from this preset's
        // progress. Cases 6 to 10 then replace the label, and 6 to 8 also replace the range.
        optionSeekBar.setProgress(defaultProgresses[index]);
        switch (index) {
            case 0:
                updatingPageSize = true;
                // Unit 2 takes sizes from the alternate tables, and every other unit from the
                // standard ones. Every preset uses entry 4.
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                updatingPageSize = false;
                break;
            case 1:
            case 3:
                // Progress over max, as a float. For example, 25 of 100 gives 0.25, shown after
                // the label. Because the divisor is a float, a max of 0 yields NaN or Infinity
                // rather than an exception.
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                updatingPageSize = false;
                break;
            case 2:
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                updatingPageSize = false;
                break;
            case 4:
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                updatingPageSize = false;
                break;
            case 5:
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                updatingPageSize = false;
                break;
            case 6:
                // Cases 6 to 8 turn the seek bar into a font chooser spanning 0 to fileCount - 1.
                // setMax comes before setProgress so the font index is applied against the new
                // range.
                fontIndex = findFontIndex();
                optionSeekBar.setMax(fileCount - 1);
                optionSeekBar.setText(optionLabels[index]);
                optionSeekBar.setProgress(fontIndex);
                typeface = AppGlobals.defaultTypeface;
                updatingPageSize = true;
                // width and height swapped for this preset
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageHeights[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageWidths[4]));
                }
                updatingPageSize = false;
                break;
            case 7:
            case 8:
                fontIndex = findFontIndex();
                optionSeekBar.setMax(fileCount - 1);
                optionSeekBar.setText(optionLabels[index]);
                optionSeekBar.setProgress(fontIndex);
                typeface = AppGlobals.defaultTypeface;
                // Unlike the other cases, 7 and 8 write the page size without updatingPageSize
                // set.
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                break;
            case 9:
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                updatingPageSize = false;
                // Cases 9 and 10 show 0 and reset the fraction, whatever progress was set before
                // the switch.
                optionSeekBar.setText(optionLabels[index] + " 0");
                progressFraction = 0f;
                break;
            case 10:
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    firstEdit.setText(String.valueOf(AppGlobals.alternatePageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.alternatePageHeights[4]));
                } else {
                    firstEdit.setText(String.valueOf(AppGlobals.pageWidths[4]));
                    heightField.setText(String.valueOf(AppGlobals.pageHeights[4]));
                }
                updatingPageSize = false;
                optionSeekBar.setText(optionLabels[index] + " 0");
                progressFraction = 0f;
                break;
        }
        rowCount = presetRowCounts[index];
        columnCount = presetColumnCounts[index];
        accentColor = presetAccentColors[index];
        cornerStyle = presetCornerStyles[index];
        lineCount = presetLineCounts[index];
        // Each field follows the same rule. A false fractionalFields entry shows a whole number,
        // with Math.round turning 2.5 into 3. A true entry with unitFields set goes through
        // toDisplayUnitThousandth. Otherwise the raw float is shown. Indices are 0 width, 1
        // height, 2 to 5 margins left, top, right and bottom, 6 and 7 gaps, 8 and 9 offsets, 10
        // and 11 scales, and 12 column weight.
        if (fractionalFields[0]) {
            if (unitFields[0]) {
                widthEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultWidths[index])));
            } else {
                widthEdit.setText(String.valueOf(defaultWidths[index]));
            }
        } else {
            widthEdit.setText(String.valueOf(Math.round(defaultWidths[index])));
        }
        if (fractionalFields[1]) {
            if (unitFields[1]) {
                heightEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultHeights[index])));
            } else {
                heightEdit.setText(String.valueOf(defaultHeights[index]));
            }
        } else {
            heightEdit.setText(String.valueOf(Math.round(defaultHeights[index])));
        }
        if (fractionalFields[2]) {
            if (unitFields[2]) {

                marginLeftEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultMarginLeft[index])));
            } else {
                marginLeftEdit.setText(String.valueOf(defaultMarginLeft[index]));
            }
        } else {
            marginLeftEdit.setText(String.valueOf(Math.round(defaultMarginLeft[index])));
        }
        if (fractionalFields[3]) {
            if (unitFields[3]) {
                marginTopEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultMarginTop[index])));
            }
            else marginTopEdit.setText(String.valueOf(defaultMarginTop[index]));
        }
        else marginTopEdit.setText(String.valueOf(Math.round(defaultMarginTop[index])));
        if (fractionalFields[4]) {
            if (unitFields[4]) {
                marginRightEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultMarginRight[index])));
            }
            else marginRightEdit.setText(String.valueOf(defaultMarginRight[index]));
        }
        else marginRightEdit.setText(String.valueOf(Math.round(defaultMarginRight[index])));
        if (fractionalFields[5]) {
            if (unitFields[5]) {
                marginBottomEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultMarginBottom[index])));
            }
            else marginBottomEdit.setText(String.valueOf(defaultMarginBottom[index]));
        }
        else marginBottomEdit.setText(String.valueOf(Math.round(defaultMarginBottom[index])));
        if (fractionalFields[6]) {
            if (unitFields[6]) {
                gapXEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultGapX[index])));
            }
            else gapXEdit.setText(String.valueOf(defaultGapX[index]));
        }
        else gapXEdit.setText(String.valueOf(Math.round(defaultGapX[index])));
        if (fractionalFields[7]) {
            if (unitFields[7]) {
                gapYEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultGapY[index])));
            }
            else gapYEdit.setText(String.valueOf(defaultGapY[index]));
        }
        else gapYEdit.setText(String.valueOf(Math.round(defaultGapY[index])));
        if (fractionalFields[8]) {
            if (unitFields[8]) {
                offsetXEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultOffsetX[index])));
            }
            else offsetXEdit.setText(String.valueOf(defaultOffsetX[index]));
        }
        else offsetXEdit.setText(String.valueOf(Math.round(defaultOffsetX[index])));
        if (fractionalFields[9]) {
            if (unitFields[9]) {
                offsetYEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultOffsetY[index])));
            }
            else offsetYEdit.setText(String.valueOf(defaultOffsetY[index]));
        }
        else offsetYEdit.setText(String.valueOf(Math.round(defaultOffsetY[index])));
        if (fractionalFields[10]) {
            if (unitFields[10]) {
                scaleXEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultScaleX[index])));
            }
            else scaleXEdit.setText(String.valueOf(defaultScaleX[index]));
        }
        else scaleXEdit.setText(String.valueOf(Math.round(defaultScaleX[index])));
        if (fractionalFields[11]) {
            if (unitFields[11]) {
                scaleYEdit.setText(String.valueOf(toDisplayUnitThousandth(defaultScaleY[index])));
            }
            else scaleYEdit.setText(String.valueOf(defaultScaleY[index]));
        }
        else scaleYEdit.setText(String.valueOf(Math.round(defaultScaleY[index])));
        if (fractionalFields[12]) {
            if (unitFields[12]) {
                columnWeightEdit.setText(String.valueOf(toDisplayUnitThousandth(columnWeights[index])));
            }
            else columnWeightEdit.setText(String.valueOf(columnWeights[index]));
        }
        else columnWeightEdit.setText(String.valueOf(Math.round(columnWeights[index])));
        // Page progress is zero-based and currentPage is one-based, so after the reset currentPage
        // reads back as 1. Only without a destination is the page count also reset, with 5 pages
        // giving progress 4.
        int pageCount = updateMaxPages();
        if (destination != null) {
            pageSeekBar.setProgress(0);
            currentPage = pageSeekBar.getProgress() + 1;
        } else {
            pageSeekBar.setProgress(0);
            currentPage = pageSeekBar.getProgress() + 1;
            pageCountSeekBar.setProgress(pageCount - 1);
        }
        // Runs after both page size fields and all preset values are set, and while loading is
        // still true.
        matchPresetSize();
        loading = false;
        redrawPreview();
    }

    /**
     * Returns null when no dialog is shown, so callers must check. The fragment list is checked
     * against three states: one fragment tagged edit_pages_background_dialog or
     * edit_notepad_dialog, two fragments where either tag test matches, or anything else. After
     * e0() the count must still be 1, 2 or 0 respectively, or nothing is shown.
     */
    public static PageSetupFragment showImportDialog(androidx.appcompat.app.c_2 activity,
                                                     File destination,
                                                     byte unitOfMeasurement) {

        androidx.fragment.app.n_2 fragmentManager = activity.u();
        if (fragmentManager.s0().size() == 1 && (("edit_pages_background_dialog".equals(fragmentManager.s0().get(0).S()))
                || "edit_notepad_dialog".equals(fragmentManager.s0().get(0).S()))) {
            fragmentManager.e0();
            if (fragmentManager.s0().size() == 1) {
                PageSetupFragment fragment = PageSetupFragment.newInstance(destination, unitOfMeasurement);
                fragment.U1(fragmentManager, "import_custom_dialog");
                return fragment;
            }
        } else if (fragmentManager.s0().size() == 2 && (("settings_dialog".equals(fragmentManager.s0().get(0).S()))
                || "edit_pages_background".equals(fragmentManager.s0().get(1).S()))) {
            fragmentManager.e0();
            if (fragmentManager.s0().size() == 2) {
                PageSetupFragment fragment = PageSetupFragment.newInstance(destination, unitOfMeasurement);
                fragment.U1(fragmentManager, "import_custom_dialog");
                return fragment;
            }
        } else {
            fragmentManager.e0();
            if (fragmentManager.s0().size() == 0) {
                PageSetupFragment fragment = PageSetupFragment.newInstance(destination, unitOfMeasurement);
                fragment.U1(fragmentManager, "import_custom_dialog");
                return fragment;
            }
        }
        return null;
    }

    /**
     * Unit 1 is treated as inches at 72 points each. Every other unit, including 2, is treated as
     * centimetres. For example, 21 cm becomes 21 × 72 / 2.54 ≈ 595.3 points.
     */
    private float toPoints(float value) {
        if(unitOfMeasurement == 1) return value * 72f;
        return value * 72f / 2.54f;
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one. Passing null disables
     * the callback.
     */
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);

        // Whatever k() returns must be an ActivityLibrary, or this cast throws ClassCastException.
        activity = (ActivityLibrary) k();
        S1(2, R.style.DialogTheme);

        Bundle arguments = p();
        // A missing destination leaves it null. In loadTemplate, null is what also resets the page
        // count seek bar.
        String destinationUri = arguments.getString("destination");
        if (destinationUri != null)
            destination = new File(destinationUri);
        else destination = null;
        // Bundle.getByte returns 0 when the key is absent, and toPoints treats 0 as centimetres.
        unitOfMeasurement = arguments.getByte("unit_of_measurement");

        importTemplateLauncher = n1(new b.c_2(),
                new androidx.activity.result.b_2<androidx.activity.result.a_2>() {
            @Override
            public void a(androidx.activity.result.a_2 result) {
                // A cancelled result, or one with no data or no URI, is ignored without any
                // message.
                if (result.b() == Activity.RESULT_OK && result.a() != null) {
                    Uri uri = result.a().getData();
                    if (uri == null) return;
                    try {
                        readSettings(uri);
                        n0.a_2.b(activity,
                                activity.getResources().getString(R.string.imported_template),
                                1).show();
                    } catch (Exception e) {
                        n0.a_2.b(activity, activity.getResources().getString(R.string.import_11,
                                AppGlobals.getDisplayName(activity, uri),
                                e.toString()), 1).show();
                    }
                }
            }
        });

        saveTemplateLauncher = n1(new b.c_2(),
                new androidx.activity.result.b_2<androidx.activity.result.a_2>() {
            @Override
            public void a(androidx.activity.result.a_2 result) {
                if (result.b() == Activity.RESULT_OK && result.a() != null) {
                    Uri uri = result.a().getData();
                    if (uri == null) return;
                    try {
                        writeSettings(uri);
                        n0.a_2.b(activity,
                                activity.getResources().getString(R.string.template_saved_to,
                                        AppGlobals.getDisplayName(activity, uri)),
                                1).show();
                    } catch (Exception e) {
                        n0.a_2.b(activity,
                                activity.getResources().getString(R.string.save_failed),
                                1).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called after the superclass handling. With no listener set, dismissal does nothing
        // extra.
        if (dismissListener != null) dismissListener.onDismiss();
    }
}
