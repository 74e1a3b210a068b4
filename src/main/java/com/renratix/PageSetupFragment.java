/*
 * Runs a dialog where the user picks one of eleven page templates, edits up to thirteen numeric
 * parameters, one option slider, five colours and the paper size, and sees the result in a scaled
 * preview bitmap. Each edit reaches a field through a text watcher or seek bar listener, and most
 * edits end in redrawPreview, which hands the shared fields to drawPattern. The OK button calls
 * drawPattern again at scale 1 for each chosen page of a PdfDocument. loadTemplate and
 * readSettings set the loading flag while they push values into the views, so the watchers store
 * values without range checks or redraws, and one redraw follows at the end. writeSettings and
 * readSettings keep the template file layout in step, and the calendar types embed their font
 * file. With a destination file only one page is written to that file; otherwise a multi-page PDF
 * goes to the export folder and is opened.
 */
package com.renratix;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.ImageViewFixedDimension;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.SeekBarText;
import com.renratix.user_interface.color_picker.ColorPickerSimple;
import util.FontFiles;
import util.DrawableLoader;
import app.selectionbar.Toaster;
import util.BitmapCache;
import files.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Setup, size and pages dialog.
 */
public class PageSetupFragment extends DialogFragment
{


/**
 * Month names indexed 0 to 11 from January, read by drawPattern for types 6, 7 and 8.
 */
private String[] monthNames;
/**
 * Full weekday names indexed 0 for Sunday to 6 for Saturday, matching Calendar.DAY_OF_WEEK minus
 * one.
 */
private String[] dayNames;
/**
 * Short weekday names in the same Sunday-first order, used as the column heads of the month grids.
 */
private String[] shortDayNames;
/**
 * Per-type visibility of the first colour checkbox, indexed by template type like the other
 * visibility tables.
 */
private int[] color1Visibility;
/**
 * True only while applyTypeIndex runs. While it is set, updateMaxPages changes the page bars'
 * ranges but leaves their positions and currentPageNumber alone.
 */
private boolean applyingTemplate;
private File outputFile;
private int previewLeft;
private int previewTop;
private int previewRight;
private int previewBottom;
private int previewColor;
private ActivityLibrary activity;
private ImageViewFixedDimension previewImage;
private EditText widthEdit;
private EditText heightEdit;
/**
 * Preset chooser. Its progress 0 to 24 indexes presetWidths, presetHeights and
 * AppSettings.paperNames.
 */
private SeekBarText paperSizeSeekBar;
/**
 * Shared calendar. updateMaxPages mutates it for type 8 and drawPattern for types 7 and 8, and
 * each of them sets the date it needs before reading from it.
 */
private Calendar calendar;
private ButtonSimpleIcon okButton;
private ButtonSimpleIcon cancelButton;
/**
 * Preview bitmap size in pixels. onCreateView sets it to the same 8 by 6 multiple of
 * AppSettings.uiScale that it gives the image view.
 */
private int previewWidth;
private int previewHeight;
/**
 * Month lengths for the year in parameter 13. updateMaxPages chooses them for type 7 and
 * drawPattern's daily page reads them, so the field stays null until updateMaxPages has run for
 * type 7.
 */
private int[] daysInMonth;
/**
 * Reused for every preview. redrawPreview points it at a fresh bitmap and resets its matrix before
 * each draw.
 */
private final Canvas canvas = new Canvas();
/**
 * Days per month for a common year, January first. drawPattern also reads it directly for types 6
 * and 8 and adds one day for a leap February.
 */
private final int[] daysInMonthCommon = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
private final int[] daysInMonthLeap = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
/**
 * Parallel lists: entry i of fontNames names the file at entry i of fontFiles. For types 6 to 8
 * the option bar's progress indexes both lists.
 */
private final List<String> fontNames = new ArrayList<>();
private final List<File> fontFiles = new ArrayList<>();
/**
 * True while matchPresetSize moves the paper bar and the landscape box, so their listeners do not
 * write a preset back into the size fields.
 */
private boolean matchingPaperSize = false;
private boolean stateRestored = false;
/**
 * Called from onDismiss when set. When it is null, nothing is notified.
 */
private DismissListener dismissListener = null;

/**
 * Switches the controls to template type templateType without touching the stored parameter
 * values. It picks the decimal and unit tables, relabels and shows or hides the thirteen fields,
 * the option bar, the page start bar and the five colour boxes, and selects colour 1. The per-type
 * arrays have eleven entries, so templateType must lie in 0 to 10. loadTemplate and readSettings
 * fill the field values afterwards.
 */
private void applyTypeIndex(int templateType)
{
    // updateMaxPages reads this flag, so it must stay true until every control below has been
    // reset.
    applyingTemplate = true;
    // Set before the bars below, so that the option bar's listener, which switches on
    // selectedType, labels the bar for the new type.
    this.selectedType = templateType;
    // The type bar's onProgressChanged listener only relabels the bar. loadTemplate is reached
    // from onStopTrackingTouch, not from here.
    typeSeekBar.setProgress(templateType);
    // Option range per type comes from parameter14Max. For example, it is 100 for types 1 to 5, so
    // progress 90 reads as 0.9. loadTemplate and readSettings set it to fileCount - 1 for the font
    // types.
    optionSeekBar.setMax(parameter14Max[templateType]);
    // Entry i of each table belongs to parameter i + 1. A false parameterDecimal entry makes the
    // field a whole number. A true entry with a true parameterInUnits entry makes the field a
    // length typed in the chosen unit and stored in points. Index 12, the page count or year, is
    // whole in every case.
    switch (templateType)
    {
        case 0:
            // Most cases assign one array to both names, so the two tables are the same object for
            // those types.
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, false, true, true, true, true, true, true, true, false};
            break;
        case 1:
        case 3:
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        case 2:
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, true, true, true, true, true, false, false, true, false};
            break;
        // Type 4 needs separate arrays. Parameter 11, labelled with R.string.zoom_factor for this
        // type, is a decimal but not a length, so it is stored exactly as typed.
        case 4:
            parameterDecimal = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            parameterInUnits = new boolean[]{true, true, true, true, true, true, true, true, true, true, false, true, false};
            break;
        // Types 2 and 5 make parameters 10 and 11 whole numbers. For type 2 these are the slant
        // angle in degrees and the accented line; for type 5 they are the two subdivision counts.
        case 5:
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, true, true, true, true, true, false, false, true, false};
            break;
        case 6:
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        case 7:
        case 8:
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        case 9:
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, false, true, true, true, true, true, true, true, false};
            break;
        case 10:
            parameterInUnits = parameterDecimal = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        // An unknown type keeps whatever decimal and unit tables the previous type left.
        default:
            break;
    }
    // The app typeface is reapplied to every label, field and the option bar on each call.
    parameter1Label.setTypeface(AppSettings.typeface);
    parameter2Label.setTypeface(AppSettings.typeface);
    parameter3Label.setTypeface(AppSettings.typeface);
    parameter4Label.setTypeface(AppSettings.typeface);
    parameter5Label.setTypeface(AppSettings.typeface);
    parameter6Label.setTypeface(AppSettings.typeface);
    parameter7Label.setTypeface(AppSettings.typeface);
    parameter8Label.setTypeface(AppSettings.typeface);
    parameter9Label.setTypeface(AppSettings.typeface);
    parameter10Label.setTypeface(AppSettings.typeface);
    parameter11Label.setTypeface(AppSettings.typeface);
    parameter12Label.setTypeface(AppSettings.typeface);
    parameter13Label.setTypeface(AppSettings.typeface);
    parameter1Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter2Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter3Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter4Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter5Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter6Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter7Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter8Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter9Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter10Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter11Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter12Edit.getPaint().setTypeface(AppSettings.typeface);
    parameter13Edit.getPaint().setTypeface(AppSettings.typeface);
    optionSeekBar.setTypeface(AppSettings.typeface);
    // Labels come from the per-type name tables. Fields the type hides get an empty string.
    parameter1Label.setText(parameter1Names[templateType]);
    parameter2Label.setText(parameter2Names[templateType]);
    parameter3Label.setText(parameter3Names[templateType]);
    parameter4Label.setText(parameter4Names[templateType]);
    parameter5Label.setText(parameter5Names[templateType]);
    parameter6Label.setText(parameter6Names[templateType]);
    parameter7Label.setText(parameter7Names[templateType]);
    parameter8Label.setText(parameter8Names[templateType]);
    parameter9Label.setText(parameter9Names[templateType]);
    parameter10Label.setText(parameter10Names[templateType]);
    parameter11Label.setText(parameter11Names[templateType]);
    parameter12Label.setText(parameter12Names[templateType]);
    parameter13Label.setText(parameter13Names[templateType]);
    // The visibility tables hold 0 (View.VISIBLE) or 4 (View.INVISIBLE), so hidden controls keep
    // their space in the layout.
    color1CheckBox.setVisibility(color1Visibility[templateType]);
    color2CheckBox.setVisibility(color2Visibility[templateType]);
    color3CheckBox.setVisibility(color3Visibility[templateType]);
    color4CheckBox.setVisibility(color4Visibility[templateType]);
    color5CheckBox.setVisibility(color5Visibility[templateType]);
    // Colour 1 is selected on every type change, so the palette writes backgroundColor until
    // another box is clicked.
    color1CheckBox.setChecked(true);
    color2CheckBox.setChecked(false);
    color3CheckBox.setChecked(false);
    color4CheckBox.setChecked(false);
    color5CheckBox.setChecked(false);
    parameter1Edit.setVisibility(parameter1Visibility[templateType]);
    parameter1Label.setVisibility(parameter1Visibility[templateType]);
    parameter2Edit.setVisibility(parameter2Visibility[templateType]);
    parameter2Label.setVisibility(parameter2Visibility[templateType]);
    parameter3Edit.setVisibility(parameter3Visibility[templateType]);
    parameter3Label.setVisibility(parameter3Visibility[templateType]);
    parameter4Edit.setVisibility(parameter4Visibility[templateType]);
    parameter4Label.setVisibility(parameter4Visibility[templateType]);
    parameter5Edit.setVisibility(parameter5Visibility[templateType]);
    parameter5Label.setVisibility(parameter5Visibility[templateType]);
    parameter6Edit.setVisibility(parameter6Visibility[templateType]);
    parameter6Label.setVisibility(parameter6Visibility[templateType]);
    parameter7Edit.setVisibility(parameter7Visibility[templateType]);
    parameter7Label.setVisibility(parameter7Visibility[templateType]);
    parameter8Edit.setVisibility(parameter8Visibility[templateType]);
    parameter8Label.setVisibility(parameter8Visibility[templateType]);
    parameter9Edit.setVisibility(parameter9Visibility[templateType]);
    parameter9Label.setVisibility(parameter9Visibility[templateType]);
    parameter10Edit.setVisibility(parameter10Visibility[templateType]);
    parameter10Label.setVisibility(parameter10Visibility[templateType]);
    parameter11Edit.setVisibility(parameter11Visibility[templateType]);
    parameter11Label.setVisibility(parameter11Visibility[templateType]);
    parameter12Edit.setVisibility(parameter12Visibility[templateType]);
    parameter12Label.setVisibility(parameter12Visibility[templateType]);
    parameter13Edit.setVisibility(parameter13Visibility[templateType]);
    parameter13Label.setVisibility(parameter13Visibility[templateType]);
    // Only type 0 hides the option bar, per parameter14Visibility.
    optionSeekBar.setVisibility(parameter14Visibility[templateType]);
    // Without a destination, the start bar and its label stay visible for every type. With a
    // destination, only the calendar types 6 to 8 show them.
    fromPageSeekBar.setVisibility(fromPageSeekBarVisibility[templateType]);
    fromPageLabel.setVisibility(fromPageLabelVisibility[templateType]);
    applyingTemplate = false;
}

//returns the number of pages of the current template and updates the page seek bars
private int updateMaxPages()
{
    // The count depends on the type: a rounded page count, 12 months, the days of a year, or its
    // weeks. The bars' maxima are the count minus one because their progress is a zero-based page
    // index.
    int pageCount;
    switch (selectedType)
    {
        // Types whose parameter 13 is a page count rather than a year.
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
            // A background file limits these templates to a single page, whatever countValue
            // holds.
            if (destinationFile != null)
            {
                pageCount = 1;
                break;
            }
            // For these templates countValue is a page count and is rounded, so 9.6 gives 10
            // pages.
            pageCount = Math.round(countValue);
            break;
        case 6:
            // Type 6 draws one month per page, at positions 1 to 12.
            pageCount = 12;
            break;
        case 7:
            {
                // Type 7 draws one day per page. The test below is the Gregorian leap rule, so
                // 2024 and 2000 give 366 pages and 1900 gives 365.
                pageCount = 365;
                int round = Math.round(countValue);
                //leap year
                if (round % 4 == 0 && (round % 100 != 0 || round % 400 == 0))
                {
                    pageCount = 366;
                    daysInMonth = daysInMonthLeap;
                    break;
                }
                // daysInMonth must be set here because drawPattern's daily page maps positions to
                // dates through it.
                daysInMonth = daysInMonthCommon;
                break;
            }
        case 8:
            {
                // Type 8 draws one Sunday-to-Saturday week per page.
                pageCount = 53;
                int round = Math.round(countValue);
                if (round % 4 == 0 && (round % 100 != 0 || round % 400 == 0))
                {
                    //a leap year starting on Saturday spans 54 weeks
                    calendar.setTime(new Date(round -= 1900, 0, 1));
                    if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    {
                        pageCount = 54;
                    }
                }
                break;
            }
        default:
            pageCount = 1;
            break;
    }
    // Outside template application, the bars keep the user's pages where possible. With start
    // progress 9 (page 10) and a new count of 5, min is 5 and the start bar moves to progress 4.
    if (!applyingTemplate)
    {
        if (destinationFile != null)
        {
            // With a background only the start bar, which picks the one page, is set to
            // pageCount; the end bar is not touched.
            int min = Math.min(this.fromPageSeekBar.getProgress() + 1, pageCount);
            this.fromPageSeekBar.setMax(pageCount - 1);
            this.fromPageSeekBar.setProgress(min - 1);
            currentPageNumber = this.fromPageSeekBar.getProgress() + 1;
        }
        else
        {
            int min = Math.min(this.fromPageSeekBar.getProgress() + 1, pageCount);
            SeekBar seekBar = this.fromPageSeekBar;
            int maxProgress = pageCount - 1;
            seekBar.setMax(maxProgress);
            this.fromPageSeekBar.setProgress(min - 1);
            currentPageNumber = this.fromPageSeekBar.getProgress() + 1;
            // The end bar is clamped the same way. With end progress 30 and a count of 12, it
            // lands on progress 11.
            int endMin = Math.min(toPageSeekBar.getProgress() + 1, pageCount);
            toPageSeekBar.setMax(maxProgress);
            toPageSeekBar.setProgress(endMin - 1);
        }
    }
    else
    {
        // While a template is being applied only the ranges change, and currentPageNumber keeps its
        // previous value.
        SeekBar seekBar = this.fromPageSeekBar;
        int maxProgress = pageCount - 1;
        seekBar.setMax(maxProgress);
        toPageSeekBar.setMax(maxProgress);
    }
    return pageCount;
}

//returns the index of the default font, copying it from the assets if it is not listed yet
private int findFontIndex()
{
    // Only the first fileCount names are searched, so fileCount must match the number of entries
    // in fontNames.
    int found = 0;
    // On a match the loop breaks with index still pointing at the entry; without a match, index
    // ends at fileCount.
    int index;
    for (index = 0; index < fileCount; index++)
    {
        if (fontNames.get(index).equals("Open Sans Light"))
        {
            found = 1;
            break;
        }
    }
    if (found != 0)
    {
        return index;
    }
    // When the name is missing, the bundled font asset is copied into the fonts folder, creating
    // the folder first, and appended to both lists.
    new File(AppSettings.fontsFolder).mkdirs();
    File file = new File(AppSettings.fontsFolder + "Open_Sans_Light.ttf");
    FileUtils.copyAsset(activity.getAssets(), "Open_Sans_Light.ttf", file.getAbsolutePath());
    fontFiles.add(file);
    fontNames.add("Open Sans Light");
    // fileCount grows with the lists, so later searches and the option bar's maximum see the new
    // entry.
    int count = ++fileCount;
    AppSettings.fontsChanged = true;
    // The returned index is the newly appended last entry, for example 3 when fileCount was 3
    // before the copy.
    return count - 1;
}

//selects the paper size preset that matches the typed width and height, if any
private void matchPresetSize()
{
    // The bar is first reset to preset 0 with no name and portrait orientation, so a size that
    // matches no preset leaves it blank. The flag keeps the paper bar and landscape listeners from
    // writing sizes back while it is set.
    matchingPaperSize = true;
    paperSizeSeekBar.setText("");
    paperSizeSeekBar.setProgress(0);
    landscapeCheckBox.setChecked(false);
    float width;
    try
    {
        // An unparsable width or height, such as an empty field, ends the search with the bar left
        // blank. The flag is cleared on every exit.
        width = Float.parseFloat(widthEdit.getText().toString());
    }
    catch (Exception e)
    {
        matchingPaperSize = false;
        return;
    }
    float height;
    try
    {
        height = Float.parseFloat(heightEdit.getText().toString());
    }
    catch (Exception e)
    {
        matchingPaperSize = false;
        return;
    }
    // Only positive sizes are compared. The comparison is exact float equality, which holds when
    // the field text came from String.valueOf of the same preset value.
    if (!(width <= 0.0F) && !(height <= 0.0F))
    {
        // Exactly 25 presets are scanned, so presetWidths, presetHeights and paperSizeNames each
        // need at least 25 entries.
        for (int i = 0; i < 25; i++)
        {
            // A width and height equal to preset i select it in portrait, and the same pair
            // swapped selects it with the landscape box ticked. For a preset stored as 21 by 29.7,
            // typing 29.7 by 21 selects it in landscape.
            float[] widths = this.presetWidths;
            if (widths[i] == width && presetHeights[i] == height)
            {
                paperSizeSeekBar.setProgress(i);
                paperSizeSeekBar.setText(AppSettings.paperNames[i]);
                landscapeCheckBox.setChecked(false);
                matchingPaperSize = false;
                return;
            }
            if (widths[i] == height && presetHeights[i] == width)
            {
                paperSizeSeekBar.setProgress(i);
                paperSizeSeekBar.setText(AppSettings.paperNames[i]);
                landscapeCheckBox.setChecked(true);
                matchingPaperSize = false;
                return;
            }
        }
        // No preset matched, so the bar stays at 0 with blank text and the box unticked.
        matchingPaperSize = false;
        return;
    }
    matchingPaperSize = false;
}


    /**
     * The thirteen parameter values, in the order of parameter1Edit to parameter13Edit and of the
     * template file. Lengths are stored in points, and what each value means depends on
     * selectedType, as drawPattern shows.
     */
    private float borderLeft, borderRight, borderTop, borderBottom;
    private float gridValueA, footerMargin, gridValueC, columnWidth;
    private float cellSize, angleValue, gridValueF, gridValueG;
    /**
     * countValue is parameter 13, a page count or a year. progressFraction is the option bar's
     * value: progress divided by max for types 1 to 5, and the raw progress for types 9 and 10.
     */
    private float countValue, progressFraction;

    // Typeface
    private Typeface typeface;

    private TextView labelI, dayLabel, labelD;
    private int[] gridColors;
    private String[] labels;
    /**
     * fillPaint draws almost everything, and drawPattern changes its colour, stroke, text size and
     * typeface freely. accentPaint carries a dash effect and is used only for the accented line of
     * type 2.
     */
    private Paint fillPaint, accentPaint;

    /**
     * Current template type 0 to 10, the index into every per-type table.
     */
    private int selectedType;

    /**
     * Draws one page of the current template onto canvas. width and height are the page size
     * already multiplied by cachedScale, and each length field is multiplied by cachedScale as it
     * is used, so the same code serves the preview and the PDF at scale 1. position is the 1-based
     * page number and matters only for the calendar types. The method may leave a clip or
     * translation on canvas and changes fillPaint's state, so callers draw on a canvas they
     * restore or discard.
     */
    private void drawPattern(Canvas canvas, float width, float height, float cachedScale, int position) {
        switch (selectedType) {
            case 1: {
                // Ruled lines
                fillPaint.setColor(lineColor);
                // Parameter 12 is the line thickness. Lines run between the left, right, top and
                // bottom margins held in parameters 1 to 4.
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                float startX = borderLeft * cachedScale;
                float endX = (pageWidth - borderRight) * cachedScale;
                float startY = borderTop * cachedScale;
                float endY = (pageHeight - borderBottom) * cachedScale;

                // Parameter 10 is the gap to a second line and parameter 11 the gap to a third. A
                // zero gap drops that line from the repeating group.
                if (angleValue <= 0.0F) {
                    // Single lines at a constant spacing
                    float spacing = cellSize * cachedScale;
                    // Lines are phased from the page's top edge, not from the top margin, so the
                    // first drawn line is the first one at or below startY. With a 1 cm spacing of
                    // 28.35 points and offset 0.9 at scale 1, lines fall at 25.5, 53.9, 82.2
                    // points and so on.
                    for (float startPos = progressFraction * spacing; startPos < endY; startPos += spacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                        }
                    }
                } else if (gridValueF <= 0.0F) {
                    // Pairs of lines, the pairs separated by a gap
                    float blockSpacing = (angleValue + cellSize) * cachedScale;
                    float lineGap = cellSize * cachedScale;
                    // The loop stops when the second line of a pair would pass the bottom margin,
                    // so a pair is never cut in half.
                    for (float startPos = progressFraction * blockSpacing; startPos + lineGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                            float secondLine = startPos + lineGap;
                            canvas.drawLine(startX, secondLine, endX, secondLine, fillPaint);
                        }
                    }
                } else {
                    // Groups of three lines
                    float blockSpacing = (cellSize + angleValue + gridValueF) * cachedScale;
                    float firstGap = cellSize * cachedScale;
                    float secondGap = firstGap + angleValue * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + secondGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                            float secondLine = startPos + firstGap;
                            canvas.drawLine(startX, secondLine, endX, secondLine, fillPaint);
                            float thirdLine = startPos + secondGap;
                            canvas.drawLine(startX, thirdLine, endX, thirdLine, fillPaint);
                        }
                    }
                }

                // Borders
                fillPaint.setColor(accentColor);
                // Parameters 5 to 8 inset a frame from the left, right, top and bottom page edges.
                // Each side is drawn only when its inset is positive, in accentColor with the same
                // stroke as the lines.
                float l = gridValueA * cachedScale;
                float r = (pageWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (pageHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                }
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                }
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                }
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                }
                break;
            }

            case 2: {
                // Lines in groups, one line of the group may use the accent paint

                // Determine which line of the group uses the accent paint
                int type = Math.round(gridValueF);
                Paint paint1, paint2, paint3, paint4, paint5;
                switch (type) {
                    case 1:
                        paint1 = accentPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                    case 2:
                        paint1 = fillPaint;
                        paint2 = accentPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                    case 3:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = accentPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                    case 4:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = accentPaint;
                        paint5 = fillPaint;
                        break;
                    case 5:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = accentPaint;
                        break;
                    default:
                        paint1 = fillPaint;
                        paint2 = fillPaint;
                        paint3 = fillPaint;
                        paint4 = fillPaint;
                        paint5 = fillPaint;
                        break;
                }

                // Both paints get the same colour and width, so the chosen line differs only by
                // accentPaint's dash.
                fillPaint.setColor(lineColor);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                accentPaint.setColor(lineColor);
                accentPaint.setStrokeWidth(gridValueG * cachedScale);

                float startX = borderLeft * cachedScale;
                float endX = (pageWidth - borderRight) * cachedScale;
                float startY = borderTop * cachedScale;
                float endY = (pageHeight - borderBottom) * cachedScale;

                // Parameters 5 to 8 are the gaps between the lines of a group, and the first zero
                // gap fixes how many lines a group holds. With the type 2 defaults of 28.35 and
                // 14.17 points and a zero third gap, each group has two lines and repeats every
                // 42.5 points.
                if (footerMargin <= 0.0F) {
                    // Single lines at a constant spacing
                    float spacing = gridValueA * cachedScale;
                    for (float startPos = progressFraction * spacing; startPos < endY; startPos += spacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                        }
                    }
                } else if (gridValueC <= 0.0F) {
                    // Groups of two lines
                    float blockSpacing = (footerMargin + gridValueA) * cachedScale;
                    float lineGap = gridValueA * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + lineGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                            float lineY2 = startPos + lineGap;
                            canvas.drawLine(startX, lineY2, endX, lineY2, paint2);
                        }
                    }
                } else if (columnWidth <= 0.0F) {
                    // Groups of three lines
                    float blockSpacing = (gridValueA + footerMargin + gridValueC) * cachedScale;
                    float firstGap = gridValueA * cachedScale;
                    float secondGap = firstGap + footerMargin * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + secondGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                            float lineY2 = startPos + firstGap;
                            canvas.drawLine(startX, lineY2, endX, lineY2, paint2);
                            float lineY3 = startPos + secondGap;
                            canvas.drawLine(startX, lineY3, endX, lineY3, paint3);
                        }
                    }
                } else {
                    // Groups of four lines
                    float blockSpacing = (gridValueA + footerMargin + gridValueC + columnWidth) * cachedScale;
                    float firstGap = gridValueA * cachedScale;
                    float secondGap = firstGap + footerMargin * cachedScale;
                    float thirdGap = secondGap + gridValueC * cachedScale;
                    for (float startPos = progressFraction * blockSpacing; startPos + secondGap < endY; startPos += blockSpacing) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, paint1);
                            float lineY2 = startPos + firstGap;
                            canvas.drawLine(startX, lineY2, endX, lineY2, paint2);
                            float lineY3 = startPos + secondGap;
                            canvas.drawLine(startX, lineY3, endX, lineY3, paint3);
                            float lineY4 = startPos + thirdGap;
                            canvas.drawLine(startX, lineY4, endX, lineY4, paint4);
                        }
                    }
                }

                // Border
                fillPaint.setColor(cornerStyle);
                if (borderLeft > 0.0F) {
                    canvas.drawLine(startX, startY, startX, endY, fillPaint);
                }
                if (borderRight > 0.0F) {
                    canvas.drawLine(endX, startY, endX, endY, fillPaint);
                }
                if (borderTop > 0.0F) {
                    canvas.drawLine(startX, startY, endX, startY, fillPaint);
                }
                if (borderBottom > 0.0F) {
                    canvas.drawLine(startX, endY, endX, endY, fillPaint);
                }
                // Clip rect
                canvas.clipRect(startX, startY, endX, endY);
                // Slant lines
                fillPaint.setColor(accentColor);

                // Only draw if the slant spacing is non zero
                if (cellSize > 0.0F) {
                    // Only paint5 is used below. When it is accentPaint (type 5), the slants keep
                    // the colour lineColor rather than accentColor.
                    if (angleValue < 90.0F) {
                        // Parameter 10 is the slant angle in degrees and parameter 9 the
                        // horizontal spacing. Each line joins (x, 0) on the top edge to (0, x·tan)
                        // on the left edge, and the loop ends once a line would pass the
                        // bottom-right corner of the box. At 70 degrees with a spacing of 14.17,
                        // tan is about 2.75 and the first line runs from (14.17, 0) to (0, 38.9).
                        float slope = (float) Math.tan(angleValue * 3.1415927F / 180.0F);
                        float spacingX = cellSize * cachedScale;
                        float spacingY = slope * (cellSize * cachedScale);
                        float x = spacingX;
                        float y = spacingY;
                        while (x * slope < endX * slope + endY) {
                            canvas.drawLine(x, 0.0F, 0.0F, y, paint5);
                            x += spacingX;
                            y += spacingY;
                        }
                    } else if (angleValue > 90.0F) {
                        // Above 90 degrees the tangent is negative, so spacingY is positive. The
                        // lines run from the top edge down to the right page edge, starting next
                        // to that edge and stepping left.
                        float slope = (float) Math.tan(angleValue * 3.1415927F / 180.0F);
                        float spacingX = cellSize * cachedScale;
                        float spacingY = -slope * (cellSize * cachedScale);
                        // Start from the right edge and step to the left
                        float x = pageWidth * cachedScale - spacingX;
                        float y = spacingY;
                        while (-x * slope > -endY + endX * slope) {
                            canvas.drawLine(x, 0.0F, pageWidth * cachedScale, y, paint5);
                            x -= spacingX;
                            y += spacingY;
                        }
                    } else {
                        // For 90 degrees, draw vertical lines
                        float spacingX = cellSize * cachedScale;
                        for (float x = spacingX; x < endX; x += spacingX) {
                            canvas.drawLine(x, 0.0F, x, endY, paint5);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Grid
                fillPaint.setColor(lineColor);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);

                float startY = borderTop * cachedScale;
                float endY = (pageHeight - borderBottom) * cachedScale;
                float startX = borderLeft * cachedScale;
                float endX = (pageWidth - borderRight) * cachedScale;

                // Horizontal lines
                float spacingY = cellSize * cachedScale;
                for (float startPos = progressFraction * spacingY; startPos < endY; startPos += spacingY) {
                    if (startPos >= startY) {
                        canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                    }
                }
                // Vertical lines
                float spacingX = angleValue * cachedScale;
                for (float startPos = progressFraction * spacingX; startPos < endX; startPos += spacingX) {
                    if (startPos >= startX) {
                        canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                    }
                }

                // Borders
                fillPaint.setColor(accentColor);
                // The same inset frame as type 1, from parameters 5 to 8 in accentColor.
                float l = gridValueA * cachedScale;
                float r = (pageWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (pageHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                } // left
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                } // right
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                } // top
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                } // bottom
                break;
            }

            case 4: {
                // Diagonal pattern
                fillPaint.setStrokeWidth(borderBottom * cachedScale);

                // Borders
                fillPaint.setColor(patternStyle);
                float l = gridValueA * cachedScale;
                float r = (pageWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (pageHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                }
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                }
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                }
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                }

                // One diagonal cell spans twice parameter 9 across and twice parameter 10 down,
                // times the zoom factor in parameter 11. With the defaults 28.35 and 28.35 / √3 at
                // zoom 1, a cell is 56.7 by 32.7 points, so the diagonals slope at 30 degrees.
                float gridW = cellSize * cachedScale * 2.0F * gridValueF;
                float gridH = angleValue * cachedScale * 2.0F * gridValueF;

                // Shift the whole pattern diagonally by the offset
                float offset = progressFraction * Math.max(gridW, gridH);
                // Translating by minus offset and clipping to the frame moved by plus offset keeps
                // the frame in place on the page while the pattern inside slides diagonally.
                canvas.translate(-offset, -offset);
                canvas.clipRect(l + offset, t + offset, r + offset, b + offset);
                // The pattern is drawn out to width and height plus the offset, so the shift
                // leaves no empty strip at the right and bottom.
                float maxX = width + offset;
                float maxY = height + offset;

                if (borderRight > 0.0F) {
                    // Vertical lines
                    fillPaint.setColor(accentColor);
                    fillPaint.setStrokeWidth(borderRight * cachedScale);
                    // Vertical lines fall every half cell width; the horizontals below fall every
                    // half cell height.
                    float step = cellSize * cachedScale * gridValueF;
                    for (float i = 0.0F; i < maxX; i += step) {
                        canvas.drawLine(i, 0.0F, i, maxY, fillPaint);
                    }
                }
                if (borderTop > 0.0F) {
                    // Horizontal lines
                    fillPaint.setColor(cornerStyle);
                    fillPaint.setStrokeWidth(borderTop * cachedScale);
                    float step2 = angleValue * cachedScale * gridValueF;
                    for (float i = 0.0F; i < maxY; i += step2) {
                        canvas.drawLine(0.0F, i, maxX, i, fillPaint);
                    }
                }

                // Diagonals
                fillPaint.setColor(lineColor);
                fillPaint.setStrokeWidth(borderLeft * cachedScale);
                // Two endpoints walk the edges of the area. (x1, y2) moves down the left edge and
                // then along the bottom, while (x2, y1) moves along the top and then down the
                // right edge, so every line keeps the slope gridH / gridW. The loop ends when the
                // lower endpoint reaches the right edge or the upper one reaches the bottom.
                float x2 = gridW;
                float y2 = gridH;
                float x1 = 0.0F;
                float y1 = 0.0F;
                while (x1 < maxX && y1 < maxY) {
                    canvas.drawLine(x1, y2, x2, y1, fillPaint);
                    if (y2 < maxY) {
                        y2 += gridH;
                    } else {
                        x1 += gridW;
                    }
                    if (x2 < maxX) {
                        x2 += gridW;
                        continue;
                    }
                    y1 += gridH;
                }
                // And the other way, continuing from the last right end
                float lineStartX = x2 - gridW;
                float lineEndY = gridH;
                float lineStartY = 0.0F;
                while (x2 > 0.0F && lineStartY < maxY) {
                    canvas.drawLine(lineStartX, lineStartY, x2, lineEndY, fillPaint);
                    if (lineStartX > 0.0F) {
                        lineStartX -= gridW;
                    } else {
                        lineStartY += gridH;
                    }
                    if (lineEndY < maxY) {
                        lineEndY += gridH;
                        continue;
                    }
                    x2 -= gridW;
                }
                break;
            }

            case 5: {
                // Drawing grid
                fillPaint.setColor(lineColor);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);

                // Base lines start at the margin box itself, without the offset, every parameter 9
                // apart in both directions.
                float spacing = cellSize * cachedScale;
                float startY = borderTop * cachedScale;
                float endY = (pageHeight - borderBottom) * cachedScale;
                float startX = borderLeft * cachedScale;
                float endX = (pageWidth - borderRight) * cachedScale;

                // Base lines
                for (float startPos = startY; startPos < endY; startPos += spacing) {
                    if (startPos >= startY) {
                        canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                    }
                }
                for (float startPos = startX; startPos < endX; startPos += spacing) {
                    if (startPos >= startX) {
                        canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                    }
                }

                // Major subdivisions
                if (angleValue > 0.0F) {
                    fillPaint.setColor(accentColor);
                    fillPaint.setStrokeWidth(gridValueG * 1.5F * cachedScale);
                    // Major lines come every parameter 10 base cells at 1.5 times the stroke, for
                    // example every 5 cells with the type 5 defaults.
                    float step = angleValue * cellSize * cachedScale;
                    // Offsets are rounded to whole base cells
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startY; startPos < endY; startPos += step) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                        }
                    }
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startX; startPos < endX; startPos += step) {
                        if (startPos >= startX) {
                            canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                        }
                    }
                }

                // Secondary subdivisions
                if (gridValueF > 0.0F) {
                    fillPaint.setColor(cornerStyle);
                    fillPaint.setStrokeWidth(gridValueG * 2.0F * cachedScale);
                    // Secondary lines come every parameter 11 base cells at twice the stroke, in
                    // colour 4.
                    float step = cellSize * gridValueF * cachedScale;
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startY; startPos < endY; startPos += step) {
                        if (startPos >= startY) {
                            canvas.drawLine(startX, startPos, endX, startPos, fillPaint);
                        }
                    }
                    for (float startPos = Math.round(progressFraction * cellSize * gridValueF * cachedScale / spacing) * spacing + startX; startPos < endX; startPos += step) {
                        if (startPos >= startX) {
                            canvas.drawLine(startPos, startY, startPos, endY, fillPaint);
                        }
                    }
                }

                // Major Border
                fillPaint.setColor(patternStyle);
                // The inset frame of parameters 5 to 8 is drawn last, in colour 5 at four times
                // the stroke.
                fillPaint.setStrokeWidth(gridValueG * 4.0F * cachedScale);
                float l = gridValueA * cachedScale;
                float r = (pageWidth - footerMargin) * cachedScale;
                float t = gridValueC * cachedScale;
                float b = (pageHeight - columnWidth) * cachedScale;
                if (gridValueA > 0.0F) {
                    canvas.drawLine(l, t, l, b, fillPaint);
                }
                if (footerMargin > 0.0F) {
                    canvas.drawLine(r, t, r, b, fillPaint);
                }
                if (gridValueC > 0.0F) {
                    canvas.drawLine(l, t, r, t, fillPaint);
                }
                if (columnWidth > 0.0F) {
                    canvas.drawLine(l, b, r, b, fillPaint);
                }
                break;
            }

            case 6: {
                // Monthly planner
                fillPaint.setTypeface(typeface);
                // Stroke and text sizes follow the square root of the page area, so the layout
                // scales alike in the preview and in the PDF.
                double area = width * height;
                fillPaint.setStrokeWidth((float) Math.sqrt(area) / 2000.0F);

                // Positions 1 to 12 are the months of the year in parameter 13. Integer division
                // makes the added term 0 for these positions.
                int year = (int) (Math.round(countValue) + Math.floor((position - 1) / 12));
                int month = (position - 1) % 12; // position starts with 1
                int monthLabel = position; // month number, 1 based
                int daysThisMonth = daysInMonthCommon[month];
                // February gains its leap day by the Gregorian rule.
                if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                    daysThisMonth++;
                }

                // Zeller's congruence for the first day of the month, 0 = Sunday
                int leapYear;
                if (month <= 1) {
                    leapYear = year - 1;
                } else {
                    leapYear = year;
                } // January and February count as months of the previous year
                float century = (float) Math.floor(leapYear / 100);
                int movedYear = leapYear % 100;
                int movedMonth = (monthLabel + 9) % 12 + 1; // March is 1 and February is 12
                // Worked for March 2024: movedMonth 1 gives floor(2.4) + 1 = 3. Then 3 + 24 + 6 +
                // 5 − 40 + 700 = 698, and 698 mod 7 = 5, a Friday with 0 as Sunday. The 700 keeps
                // the sum positive so the remainder lies in 0 to 6.
                double date = Math.floor(movedMonth * 2.6 - 0.2) + 1.0;
                date = date + movedYear + Math.floor(movedYear / 4) + Math.floor(century / 4.0F) - century * 2.0F + 700.0;
                float adjustedDate = (float) date % 7.0F;

                // The layout is 8 by 8 cells
                float d = (float) Math.sqrt(area);
                // The page is split into an 8 by 8 grid. Weekday columns start half a cell in, and
                // date rows start 2.4 cells down.
                float cellWidth = width / 8.0F;
                float cellHeight = height / 8.0F;

                // Weekday labels
                float smallText = 0.03F * d;
                fillPaint.setTextSize(smallText);
                fillPaint.setFakeBoldText(true);
                // The colour is switched back after each label, so only the Sunday heading uses
                // colour 4 and the other six use colour 3.
                for (int q = 0; q < 7; q++) {
                    if (q == 0) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(shortDayNames[q], (q + 0.6F) * cellWidth, cellHeight * 1.4F, fillPaint);
                    fillPaint.setColor(accentColor);
                }

                // Month and year label
                float titleSize = d * 0.05F;
                fillPaint.setTextSize(titleSize);
                String mY = monthNames[month] + " " + String.valueOf(year);
                float left = cellWidth * 0.5F;
                canvas.drawText(mY, left, 0.25F * cellHeight + titleSize, fillPaint);
                fillPaint.setFakeBoldText(false);
                fillPaint.setTextSize(smallText);

                // Days
                float row = 0.0F;
                // adjustedDate is the column 0 to 6 of the next date and row its line. row
                // advances only when more dates follow, so after the loop it is the index of the
                // last used line. March 2024 starts in column 5 and ends with the 31st on row 5.
                for (int n = 1; n <= daysThisMonth; n++) {
                    if (adjustedDate == 0.0F) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(String.valueOf(n), (0.6F + adjustedDate) * cellWidth, (2.4F + row) * cellHeight, fillPaint);
                    fillPaint.setColor(lineColor);
                    // Open a new row after Saturday
                    adjustedDate += 1.0F;
                    if (adjustedDate == 7.0F && n != daysThisMonth) {
                        row += 1.0F;
                        adjustedDate = 0.0F;
                    }
                }

                fillPaint.setColor(lineColor);
                // Vertical lines
                for (float j = left; j < width; j += cellWidth) {
                    canvas.drawLine(j, cellHeight * 1.5F, j, (2.5F + row) * cellHeight, fillPaint);
                }
                // Horizontal lines
                for (float j = 1.5F * cellHeight; j < (3.0F + row) * cellHeight; j += cellHeight) {
                    canvas.drawLine(left, j, cellWidth * 7.5F, j, fillPaint);
                }
                break;
            }

            case 7: {
                // Daily planner
                fillPaint.setTypeface(typeface);
                fillPaint.setStrokeWidth((float) Math.sqrt(width * height) / 2000.0F);

                // Work out the month and the day from position
                int yearInteger = Math.round(countValue);
                int dayTotal = 0;
                int monthNum = 0;
                int dayNum;
                // Walks the running month totals in daysInMonth. With 31 and 28 first, position
                // 40 passes January (31) and stops in February (59), giving dayNum 28 + 40 - 59 =
                // 9. Past the last month the loop ends with monthNum 12 and dayNum 0.
                while (true) {
                    if (monthNum >= 12) {
                        dayNum = 0;
                        break;
                    }
                    dayTotal += daysInMonth[monthNum];
                    if (position <= dayTotal) {
                        dayNum = daysInMonth[monthNum] + position - dayTotal;
                        break;
                    }
                    monthNum++;
                }

                // Heading
                fillPaint.setColor(accentColor);
                fillPaint.setTextSize(height / 15.0F);
                // Calendar.set takes the zero-based month that monthNum already is.
                calendar.set(yearInteger, monthNum, dayNum);
                canvas.drawText(" " + monthNames[monthNum], 0.0F, height / 13.0F, fillPaint); // month text
                // The month name's width at the heading size places the large day number just
                // after it, with a gap of 0.7 digit widths.
                float monthL = fillPaint.measureText(monthNames[monthNum]);
                int dayNum2 = calendar.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 0

                fillPaint.setTextSize(height / 30.0F);
                canvas.drawText("  " + String.valueOf(yearInteger) + "  " + dayNames[dayNum2], 0.0F, height / 7.5F, fillPaint); // year and weekday text

                // Day Text
                float dayTextSize = height / 10.0F;
                fillPaint.setTextSize(dayTextSize);
                // Sunday's day number is drawn in colour 4.
                if (dayNum2 == 0) {
                    fillPaint.setColor(cornerStyle);
                }
                float dayX = monthL + fillPaint.measureText("3") * 0.7F;
                canvas.drawText(String.valueOf(dayNum), dayX, dayTextSize, fillPaint);

                // Time lines, three lines per hour
                float textSize = height * 0.023F;
                fillPaint.setTextSize(textSize * 0.5F);
                float stopPosition = height - 3.0F * textSize;
                float k = height / 6.0F;
                int hour = 7;
                while (k < stopPosition) {
                    fillPaint.setColor(lineColor);
                    canvas.drawLine(0.0F, k, width, k, fillPaint);
                    float middle = k + textSize;
                    canvas.drawLine(0.0F, middle, width, middle, fillPaint);
                    k = middle + textSize;
                    canvas.drawLine(0.0F, k, width, k, fillPaint);
                    // hour numbers
                    if (hour < 23) {
                        // The label switches fillPaint to accentColor, which is why the colour is
                        // reset to lineColor at the top of each group.
                        fillPaint.setColor(accentColor);
                        canvas.drawText(" " + String.valueOf(hour), 0.0F, k - 0.1F * textSize, fillPaint);
                        hour++;
                    }
                }
                break;
            }

            case 8: {
                // Weekly planner
                fillPaint.setTypeface(typeface);
                fillPaint.setStrokeWidth((float) Math.sqrt(width * height) / 2000.0F);

                // The month calendar is drawn in the top right quarter
                canvas.save();
                float halfWidth = width * 0.5F;
                float quarterHeight = 0.25F * height;
                canvas.translate(halfWidth, 0.0F);

                int year = Math.round(countValue);
                // Week position − 1 is added to January 1 of the year in parameter 13.
                calendar.setTime(new Date(year - 1900, 0, 1));
                calendar.set(Calendar.WEEK_OF_YEAR, 1);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.WEEK_OF_MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.WEEK_OF_YEAR, position - 1);

                // Go back to the start of the week (Sunday)
                if (position > 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_WEEK) + 1);
                }

                // Months run 0 to 11, so the division adds nothing and year1 equals the year. The
                // small calendar shows the month in which the week's Sunday falls, or January 1
                // for week 1.
                int monthNumber = calendar.get(Calendar.MONTH);
                int year1 = (int) (year + Math.floor(monthNumber / 12));
                int month = monthNumber % 12;
                int monthLabel = monthNumber + 1; // month number, 1 based
                int daysThisMonth = daysInMonthCommon[month];
                if (month == 1 && year1 % 4 == 0 && (year1 % 100 != 0 || year1 % 400 == 0)) {
                    daysThisMonth++;
                }

                // Zeller's congruence for the first day of the month, 0 = Sunday
                int leapYear;
                if (month <= 1) {
                    leapYear = year1 - 1;
                } else {
                    leapYear = year1;
                } // January and February count as months of the previous year
                float century = (float) Math.floor(leapYear / 100);
                int movedYear = leapYear % 100;
                int movedMonth = (monthLabel + 9) % 12 + 1; // March is 1 and February is 12
                double date = Math.floor(movedMonth * 2.6 - 0.2) + 1.0;
                date = date + movedYear + Math.floor(movedYear / 4) + Math.floor(century / 4.0F) - century * 2.0F + 700.0;
                float adjustedDate = (float) date % 7.0F;

                // Draw out calendar
                float d = (float) Math.sqrt(halfWidth * quarterHeight);
                float cellWidth = halfWidth / 8.0F;
                float cellHeight = quarterHeight / 8.0F;

                // Weekday labels
                fillPaint.setTextSize(0.03F * d);
                fillPaint.setFakeBoldText(true);
                for (int q = 0; q < 7; q++) {
                    if (q == 0) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(shortDayNames[q], (q + 0.6F) * cellWidth, cellHeight * 1.4F, fillPaint);
                    fillPaint.setColor(accentColor);
                }

                fillPaint.setFakeBoldText(false);
                fillPaint.setTextSize(d * 0.04F);

                // Days
                float row = 0.0F;
                for (int n = 1; n <= daysThisMonth; n++) {
                    if (adjustedDate == 0.0F) {
                        fillPaint.setColor(cornerStyle);
                    } // Sundays in the highlight colour
                    canvas.drawText(String.valueOf(n), (0.6F + adjustedDate) * cellWidth, (2.4F + row) * cellHeight, fillPaint);
                    // Unlike type 6, the weekday dates here use colour 3.
                    fillPaint.setColor(accentColor);
                    // Open a new row after Saturday
                    adjustedDate += 1.0F;
                    if (adjustedDate == 7.0F && n != daysThisMonth) {
                        row += 1.0F;
                        adjustedDate = 0.0F;
                    }
                }

                // Restore (back to whole sheet coords)
                canvas.restore();

                // Lines
                float fullWidth = halfWidth * 2.0F;
                float fullHeight = quarterHeight * 4.0F;
                fillPaint.setColor(lineColor);
                float i = fullWidth * 0.05F;
                float top = fullHeight * 0.05F;
                float i2 = fullWidth * 0.5F;
                canvas.drawLine(i, top, i2, top, fillPaint); // top
                canvas.drawLine(i2, top, i2, fullHeight * 0.95F, fillPaint); // center vertical

                float j = fullHeight * 0.25F;
                float i3 = fullWidth * 0.95F;
                canvas.drawLine(i, j, i3, j, fillPaint); // line 1
                float j1 = fullHeight * 0.5F;
                canvas.drawLine(i, j1, i3, j1, fillPaint); // line 2
                float j2 = fullHeight * 0.75F;
                canvas.drawLine(i, j2, i3, j2, fillPaint); // line 3

                // Month and year label
                fillPaint.setColor(accentColor);
                fillPaint.setTextSize(0.03F * fullHeight);
                fillPaint.setFakeBoldText(true);
                String mY = monthNames[month] + " " + String.valueOf(year1);
                canvas.drawText(mY, i, 0.04F * fullHeight, fillPaint);
                fillPaint.setFakeBoldText(false);
                fillPaint.setTextSize(0.015F * fullHeight);

                // Week 1 numbers the days from 1, starting at January 1's weekday, with the cases
                // falling through. If January 1 is a Wednesday, Wednesday 1 to Saturday 4 are
                // drawn and Sunday to Tuesday stay blank.
                if (position == 1) {
                    // First week: number the days from the weekday of January 1st
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    int bs = 0;
                    switch (dayOfWeek) {
                        case Calendar.SUNDAY:
                            canvas.drawText(dayNames[0] + " 1", i, 0.07F * fullHeight, fillPaint);
                            bs = 1;
                        case Calendar.MONDAY:
                            canvas.drawText(dayNames[1] + " " + (bs + 1), i, 0.269F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.TUESDAY:
                            canvas.drawText(dayNames[2] + " " + (bs + 1), i, 0.521F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.WEDNESDAY:
                            canvas.drawText(dayNames[3] + " " + (bs + 1), i, 0.769F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.THURSDAY:
                            canvas.drawText(dayNames[4] + " " + (bs + 1), fullWidth * 0.51F, 0.269F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.FRIDAY:
                            canvas.drawText(dayNames[5] + " " + (bs + 1), fullWidth * 0.51F, 0.521F * fullHeight, fillPaint);
                            bs = bs + 1;
                        case Calendar.SATURDAY:
                            canvas.drawText(dayNames[6] + " " + (bs + 1), fullWidth * 0.51F, fullHeight * 0.769F, fillPaint);
                    }
                } else if (position >= 53) {
                    // Last week: a day is drawn only while the day of month stays above 10
                    canvas.drawText(dayNames[0] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.07F * fullHeight, fillPaint);
                    // A day of month of 10 or less means the walk has crossed into January, so
                    // days of the next year are left blank. Starting from Sunday 28 December, it
                    // draws the 28th to the 31st and stops at 1 January.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                        canvas.drawText(dayNames[1] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.269F * fullHeight, fillPaint);
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                            canvas.drawText(dayNames[2] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.521F * fullHeight, fillPaint);
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                            if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                canvas.drawText(dayNames[3] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, fullHeight * 0.769F, fillPaint);
                                calendar.add(Calendar.DAY_OF_YEAR, 1);
                                if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                    canvas.drawText(dayNames[4] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.269F * fullHeight, fillPaint);
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                        canvas.drawText(dayNames[5] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.521F * fullHeight, fillPaint);
                                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                                        if (calendar.get(Calendar.DAY_OF_MONTH) > 10) {
                                            canvas.drawText(dayNames[6] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, fullHeight * 0.769F, fillPaint);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Any other week: draw each date, advancing the calendar by one day
                    canvas.drawText(dayNames[0] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.07F * fullHeight, fillPaint);
                    // The shared calendar is advanced six days here. The next draw of type 8 sets
                    // it again from January 1.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[1] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.269F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[2] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, 0.521F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[3] + " " + calendar.get(Calendar.DAY_OF_MONTH), i, fullHeight * 0.769F, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[4] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.269F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[5] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, 0.521F * fullHeight, fillPaint);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    canvas.drawText(dayNames[6] + " " + calendar.get(Calendar.DAY_OF_MONTH), fullWidth * 0.51F, fullHeight * 0.769F, fillPaint);
                }
                break;
            }

            case 9: {
                // Staves of five lines
                fillPaint.setColor(lineColor);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                // A staff is parameter 6 tall with five lines, so rowH is a quarter of it. A group
                // stacks round(parameter 5) staves with parameter 7 between them, and groups
                // repeat with parameter 8 of space. rectH is one group's height, and a group is
                // drawn only if it ends above the bottom margin.
                float rowH = footerMargin / 4.0F * cachedScale;
                float rectH = footerMargin * cachedScale * gridValueA + gridValueC * cachedScale * (gridValueA - 1.0F);
                float prevStart = borderTop * cachedScale;
                float prevEnd = (pageHeight - borderBottom) * cachedScale;
                float gridStartX = borderLeft * cachedScale;
                float gridEndX = (pageWidth - borderRight) * cachedScale;
                float a = Math.round(gridValueA);
                // The option bar runs 0 to 1 for this type. Mode 0 joins the staves of a group
                // with a line at the left; mode 1 also closes every staff with lines at both ends.
                int progressFractionInt = Math.round(progressFraction);

                if (progressFractionInt == 0) {
                    for (; prevStart + rectH < prevEnd; prevStart += columnWidth * cachedScale) {
                        // With more than one staff, the group opens with a left line down the
                        // first staff.
                        if (a > 1.0F) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                        }
                        for (int i = 0; i < a; i++) {
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // no gap after the last staff of a group
                            if (a - i > 1.0F) {
                                // Between staves of a group, a left line spans the gap and the
                                // next staff.
                                canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + gridValueC * cachedScale + footerMargin * cachedScale, fillPaint);
                                prevStart += gridValueC * cachedScale;
                            }
                        }
                    }
                } else if (progressFractionInt == 1) {
                    // Mode 1 draws left and right lines on every staff and a left line across each
                    // gap between staves.
                    for (; prevStart + rectH < prevEnd; prevStart = columnWidth * cachedScale + prevStart) {
                        for (int i = 0; i < a; i++) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            prevStart += rowH;
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // no gap after the last staff of a group
                            if (a - i > 1.0F) {
                                canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + gridValueC * cachedScale, fillPaint);
                                prevStart += gridValueC * cachedScale;
                            }
                        }
                    }
                }
                break;
            }

            case 10: {
                // Staves of six lines, optionally labelled and preceded by a smaller staff
                fillPaint.setColor(lineColor);
                fillPaint.setStrokeWidth(gridValueG * cachedScale);
                // Six lines make five gaps, so rowH is a fifth of parameter 6, and the letters are
                // 1.6 gaps high.
                float rowH = footerMargin / 5.0F * cachedScale;
                float prevStart = borderTop * cachedScale;
                float prevEnd = (pageHeight - borderBottom) * cachedScale;
                float gridStartX = borderLeft * cachedScale;
                float gridEndX = (pageWidth - borderRight) * cachedScale;
                fillPaint.setTypeface(AppSettings.typeface);
                fillPaint.setFakeBoldText(true);
                fillPaint.setTextSize(1.6F * rowH);

                // The option bar runs 0 to 7. Modes 0 and 1 draw a six-line staff with or without
                // T, A and B at the left, and 2 and 3 add end lines. Modes 4 to 7 put a five-line
                // staff at 0.67 scale, parameter 7 above the larger one, joined by a left line; 4
                // and 6 keep the letters, and 6 and 7 add right end lines.
                switch (Math.round(progressFraction)) {
                    case 0: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            float textX = rowH * 0.5F + gridStartX;
                            canvas.drawText("T", textX, 0.4F * rowH + line2, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 1: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 2: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            float textX = rowH * 0.5F + gridStartX;
                            canvas.drawText("T", textX, 0.4F * rowH + line2, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 3: {
                        float blockH = footerMargin * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            float line2 = prevStart + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 4: {
                        // A block is the small staff (0.67 of parameter 6), the gap of parameter 7
                        // and the full staff. The left line on the small staff spans its four
                        // gaps, 0.67 × 4 / 5 of parameter 6.
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            canvas.drawLine(gridStartX, small5, gridStartX, gridValueC * cachedScale + small5 + footerMargin * cachedScale, fillPaint);
                            // Labelled staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            float textX = gridStartX + rowH * 0.5F;
                            canvas.drawText("T", textX, 0.4F * rowH + line2, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 5: {
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            canvas.drawLine(gridStartX, small5, gridStartX, gridValueC * cachedScale + small5 + footerMargin * cachedScale, fillPaint);
                            // Six line staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                        }
                        break;
                    }
                    case 6: {
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            // Mode 6 adds a right line on the small staff here and one on the full
                            // staff at the end of the block.
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            canvas.drawLine(gridStartX, small5, gridStartX, small5 + gridValueC * cachedScale + footerMargin * cachedScale, fillPaint);
                            // Labelled staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            float textX = gridStartX + rowH * 0.5F;
                            canvas.drawText("T", textX, line2 + 0.4F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawText("A", textX, line4, fillPaint);
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawText("B", textX, blockEnd - 0.2F * rowH, fillPaint);
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                            canvas.drawLine(gridEndX, blockEnd, gridEndX, blockEnd - footerMargin * cachedScale, fillPaint);
                        }
                        break;
                    }
                    case 7: {
                        float blockH = footerMargin * cachedScale + footerMargin * cachedScale * 0.67F + gridValueC * cachedScale;
                        float blockEnd;
                        for (; prevStart + blockH < prevEnd; prevStart = blockEnd + columnWidth * cachedScale) {
                            canvas.drawLine(gridStartX, prevStart, gridStartX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridEndX, prevStart, gridEndX, prevStart + footerMargin * cachedScale * 0.67F * 4.0F / 5.0F, fillPaint);
                            canvas.drawLine(gridStartX, prevStart, gridEndX, prevStart, fillPaint);
                            // Smaller staff
                            float smallRowH = rowH * 0.67F;
                            float small2 = prevStart + smallRowH;
                            canvas.drawLine(gridStartX, small2, gridEndX, small2, fillPaint);
                            float small3 = small2 + smallRowH;
                            canvas.drawLine(gridStartX, small3, gridEndX, small3, fillPaint);
                            float small4 = small3 + smallRowH;
                            canvas.drawLine(gridStartX, small4, gridEndX, small4, fillPaint);
                            float small5 = small4 + smallRowH;
                            canvas.drawLine(gridStartX, small5, gridEndX, small5, fillPaint);
                            canvas.drawLine(gridStartX, small5, gridStartX, gridValueC * cachedScale + small5 + footerMargin * cachedScale, fillPaint);
                            // Six line staff
                            float line1 = small5 + gridValueC * cachedScale;
                            canvas.drawLine(gridStartX, line1, gridEndX, line1, fillPaint);
                            float line2 = line1 + rowH;
                            canvas.drawLine(gridStartX, line2, gridEndX, line2, fillPaint);
                            float line3 = line2 + rowH;
                            canvas.drawLine(gridStartX, line3, gridEndX, line3, fillPaint);
                            float line4 = line3 + rowH;
                            canvas.drawLine(gridStartX, line4, gridEndX, line4, fillPaint);
                            float line5 = line4 + rowH;
                            canvas.drawLine(gridStartX, line5, gridEndX, line5, fillPaint);
                            blockEnd = line5 + rowH;
                            canvas.drawLine(gridStartX, blockEnd, gridEndX, blockEnd, fillPaint);
                            canvas.drawLine(gridEndX, blockEnd, gridEndX, blockEnd - footerMargin * cachedScale, fillPaint);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

	/**
	 * The option slider. Its meaning depends on selectedType: an offset fraction, a font index or
	 * a drawing mode.
	 */
	private SeekBarText optionSeekBar;
	/**
	 * The five selectable colours, named by role. Colour 1 is backgroundColor, followed by
	 * lineColor, accentColor, cornerStyle and patternStyle in checkbox order.
	 */
	private int backgroundColor;
	private int lineColor;
	private int patternStyle;
	/**
	 * True while loadTemplate, readSettings or the landscape box fill several controls. The
	 * watchers then skip range checks and redraws.
	 */
	private boolean loading;
	/**
	 * The conversions treat 1 as inches and any other value as centimetres. Presets and unit
	 * labels check for 2 as centimetres.
	 */
	private byte unitOfMeasurement;
	/**
	 * Number of entries in fontNames and fontFiles.
	 */
	private int fileCount;
	private int accentColor;
	private int cornerStyle;

	/**
	 * Builds the dialog with its arguments in a Bundle so they survive re-creation. A null
	 * destination is stored as a null string, which onCreate reads back as no destination.
	 */
	public static PageSetupFragment newInstance(File destination, byte unit) {
		PageSetupFragment pageSetupFragment=new PageSetupFragment();
		Bundle args=new Bundle();
		if (destination!=null) {
			args.putString("destination", destination.getAbsolutePath());
		} else {
			args.putString("destination", null);
		}
		args.putByte("unit_of_measurement", unit);
		pageSetupFragment.setArguments(args);
		return(pageSetupFragment);
	}

	/**
	 * Reads a template written by writeSettings from uri. The file holds an 8-byte header, the
	 * version, the type and the thirteen floats, then colours, pages, page size and the option in
	 * one of two layouts chosen by version. Values are pushed into the fields with loading set, so
	 * their watchers store them without checks, and one redraw follows. Any failure, including a
	 * wrong header, reaches the caller as the original exception.
	 */
	private void readSettings(Uri uri) {
		try {
			DataInputStream inputStream=new DataInputStream(AppSettings.contentResolver.openInputStream(uri));
			byte[] array=new byte[8];
			boolean areEqual;
			// A short first read counts as a mismatch, just like different bytes.
			if ((inputStream.read(array)==8)&&Arrays.equals(array, AppSettings.fileHeader)) {
				areEqual=true;
			} else {
				areEqual=false;
			}
			if (areEqual) {
				int version=inputStream.readInt();
				int intType=inputStream.readInt();
				// applyTypeIndex runs before any value is set, so parameterDecimal already matches
				// the type the fields are formatted for.
				applyTypeIndex(intType);
				// Each setText below fires that field's watcher, which parses the shown text back
				// into the same field. A length therefore ends up rounded to a thousandth of the
				// display unit: 28.34645 points become 1.0 cm and then 28.346457 points.
				loading=true;
				borderLeft=inputStream.readFloat();
				borderRight=inputStream.readFloat();
				borderTop=inputStream.readFloat();
				borderBottom=inputStream.readFloat();
				gridValueA=inputStream.readFloat();
				footerMargin=inputStream.readFloat();
				gridValueC=inputStream.readFloat();
				columnWidth=inputStream.readFloat();
				cellSize=inputStream.readFloat();
				angleValue=inputStream.readFloat();
				gridValueF=inputStream.readFloat();
				gridValueG=inputStream.readFloat();
				countValue=inputStream.readFloat();
				// parameterDecimal[i] matches the i-th stored float, in read order. Set entries are
				// shown in the chosen unit to three decimals; the others are rounded to whole
				// numbers.
				if (parameterDecimal[0]) {
					parameter1Edit.setText(String.valueOf(toDisplayUnitThousandth(borderLeft)));
				} else {
					parameter1Edit.setText(String.valueOf(Math.round(borderLeft)));
				}
				if (parameterDecimal[1]) {
					parameter2Edit.setText(String.valueOf(toDisplayUnitThousandth(borderRight)));
				} else {
					parameter2Edit.setText(String.valueOf(Math.round(borderRight)));
				}
				if (parameterDecimal[2]) {
					parameter3Edit.setText(String.valueOf(toDisplayUnitThousandth(borderTop)));
				} else {
					parameter3Edit.setText(String.valueOf(Math.round(borderTop)));
				}
				if (parameterDecimal[3]) {
					parameter4Edit.setText(String.valueOf(toDisplayUnitThousandth(borderBottom)));
				} else {
					parameter4Edit.setText(String.valueOf(Math.round(borderBottom)));
				}
				if (parameterDecimal[4]) {
					parameter5Edit.setText(String.valueOf(toDisplayUnitThousandth(gridValueA)));
				} else {
					parameter5Edit.setText(String.valueOf(Math.round(gridValueA)));
				}
				if (parameterDecimal[5]) {
					parameter6Edit.setText(String.valueOf(toDisplayUnitThousandth(footerMargin)));
				} else {
					parameter6Edit.setText(String.valueOf(Math.round(footerMargin)));
				}
				if (parameterDecimal[6]) {
					parameter7Edit.setText(String.valueOf(toDisplayUnitThousandth(gridValueC)));
				} else {
					parameter7Edit.setText(String.valueOf(Math.round(gridValueC)));
				}
				if (parameterDecimal[7]) {
					parameter8Edit.setText(String.valueOf(toDisplayUnitThousandth(columnWidth)));
				} else {
					parameter8Edit.setText(String.valueOf(Math.round(columnWidth)));
				}
				if (parameterDecimal[8]) {
					parameter9Edit.setText(String.valueOf(toDisplayUnitThousandth(cellSize)));
				} else {
					parameter9Edit.setText(String.valueOf(Math.round(cellSize)));
				}
				if (parameterDecimal[9]) {
					parameter10Edit.setText(String.valueOf(toDisplayUnitThousandth(angleValue)));
				} else {
					parameter10Edit.setText(String.valueOf(Math.round(angleValue)));
				}
				// For type 4, parameter 11 is the zoom factor and is written as the raw float
				// because it is not a length.
				if (intType==4) {
					parameter11Edit.setText(String.valueOf(gridValueF));
				} else {
					if (parameterDecimal[10]) {
						parameter11Edit.setText(String.valueOf(toDisplayUnitThousandth(gridValueF)));
					} else {
						parameter11Edit.setText(String.valueOf(Math.round(gridValueF)));
					}
				}
				if (parameterDecimal[11]) {
					parameter12Edit.setText(String.valueOf(toDisplayUnitThousandth(gridValueG)));
				} else {
					parameter12Edit.setText(String.valueOf(Math.round(gridValueG)));
				}
				if (parameterDecimal[12]) {
					parameter13Edit.setText(String.valueOf(toDisplayUnitThousandth(countValue)));
				} else {
					parameter13Edit.setText(String.valueOf(Math.round(countValue)));
				}
				float pageWidth;
				float pageHeight;
				// Versions up to 22 other than 1 use the older order. Version 1 and versions above
				// 22 take the newer branch.
				if ((version<=22)&&(version!=1)) {
					// older format: option value first, fonts stored by index, no page selection
					switch (intType) {
						case 0:
							// Type 0 has no option, but the older layout still stores an int,
							// which is read and dropped to keep the stream aligned.
							inputStream.readInt();
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							optionSeekBar.setProgress(inputStream.readInt());
							// For types 1 to 5, the stored progress over the bar's maximum gives
							// the offset, so 90 of 100 gives 0.9.
							progressFraction=((float)optionSeekBar.getProgress())/optionSeekBar.getMax();
							optionSeekBar.setText(optionLabels[intType]+" "+progressFraction);
							break;
						case 6:
						case 7:
						case 8:
							// Older files store the font as a list index, clamped here to the
							// fonts present.
							optionSeekBar.setMax(fileCount-1);
							optionSeekBar.setProgress(Math.min(inputStream.readInt(), optionSeekBar.getMax()));
							// The typeface is built from the chosen font file at once, so the
							// preview uses it.
							typeface=Typeface.createFromFile(fontFiles.get(optionSeekBar.getProgress()));
							optionSeekBar.setText(fontNames.get(optionSeekBar.getProgress()));
							break;
						case 9:
						case 10:
							optionSeekBar.setProgress(inputStream.readInt());
							progressFraction=optionSeekBar.getProgress();
							optionSeekBar.setText(optionLabels[intType]+" "+optionSeekBar.getProgress());
							break;
						default:
							break;
					}
					backgroundColor=inputStream.readInt();
					lineColor=inputStream.readInt();
					accentColor=inputStream.readInt();
					cornerStyle=inputStream.readInt();
					patternStyle=inputStream.readInt();
					// After the range is rebuilt, the older layout selects the whole range from
					// the first page.
					updateMaxPages();
					fromPageSeekBar.setProgress(0);
					currentPageNumber=fromPageSeekBar.getProgress()+1;
					toPageSeekBar.setProgress(toPageSeekBar.getMax());
					pageWidth=inputStream.readFloat();
					pageHeight=inputStream.readFloat();
				} else {
					backgroundColor=inputStream.readInt();
					lineColor=inputStream.readInt();
					accentColor=inputStream.readInt();
					cornerStyle=inputStream.readInt();
					patternStyle=inputStream.readInt();
					// pageCount holds the start bar's saved progress and pageProgress the end
					// bar's, in the order writeSettings writes them.
					int pageCount=inputStream.readInt();
					int pageProgress=inputStream.readInt();
					pageWidth=inputStream.readFloat();
					pageHeight=inputStream.readFloat();
					switch (intType) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							optionSeekBar.setProgress(inputStream.readInt());
							progressFraction=((float)optionSeekBar.getProgress())/optionSeekBar.getMax();
							optionSeekBar.setText(optionLabels[intType]+" "+progressFraction);
							break;
						case 6:
						case 7:
						case 8: {
							// A font with the same name already in the list is reused. Otherwise
							// the embedded file follows: its file name, a long byte count and the
							// bytes.
							String fontName=inputStream.readUTF();
							boolean found=false;
							int fontIndex=0;
							while (fontIndex<fileCount) {
								if (fontNames.get(fontIndex).equals(fontName)) {
									found=true;
									break;
								}
								fontIndex++;
							}
							if (found) {
								optionSeekBar.setMax(fileCount-1);
								optionSeekBar.setProgress(fontIndex);
							} else {
								// the font is embedded in the file: extract it and add it to the fonts folder
								File fontsDir=new File(AppSettings.fontsFolder);
								fontsDir.mkdirs();
								// Only the last path element of the stored file name is kept, so
								// the copy lands directly in the temporary folder.
								File requestedFile=new File(AppSettings.tempDir(true).getAbsolutePath()+"/"+new File(inputStream.readUTF()).getName());
								requestedFile.createNewFile();
								DataOutputStream outputStream=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(requestedFile)));
								try {
									// Exactly the stored byte count is copied from the template
									// stream into the temporary file.
									FileUtils.copy(inputStream, outputStream, inputStream.readLong());
									outputStream.close();
								} catch (Exception e) {
									AppSettings.tempDir(false);
									inputStream.close();
									throw new IOException(e);
								}
								// The final name comes from the font name, made unique in the
								// fonts folder. A name whose canonical parent is not that folder
								// ends the read with an IOException.
								File renamed=FileUtils.createUniqueFile(new File(fontName).getName(), fontsDir, FontFiles.getFileExtension(requestedFile.getAbsolutePath()));
								File renamedParent=renamed.getCanonicalFile().getParentFile();
								if ((renamedParent==null)||!renamedParent.equals(fontsDir.getCanonicalFile())) {
									AppSettings.tempDir(false);
									inputStream.close();
									throw new IOException("Invalid font name.");
								}
								// The new font is appended to both lists and selected, as
								// findFontIndex does for the bundled font.
								FileUtils.moveFile(requestedFile, renamed);
								AppSettings.tempDir(false);
								fontFiles.add(renamed);
								fontNames.add(fontName);
								fileCount++;
								optionSeekBar.setMax(fileCount-1);
								optionSeekBar.setProgress(fileCount-1);
								AppSettings.fontsChanged=true;
							}
							typeface=Typeface.createFromFile(fontFiles.get(optionSeekBar.getProgress()));
							optionSeekBar.setText(fontNames.get(optionSeekBar.getProgress()));
							break;
						}
						case 9:
						case 10:
							optionSeekBar.setProgress(inputStream.readInt());
							progressFraction=optionSeekBar.getProgress();
							optionSeekBar.setText(optionLabels[intType]+" "+optionSeekBar.getProgress());
							break;
						default:
							break;
					}
					// Page positions are applied after updateMaxPages so they fall within the
					// rebuilt ranges.
					updateMaxPages();
					fromPageSeekBar.setProgress(pageCount);
					// currentPageNumber is 1-based, while the bar's progress is 0-based.
					currentPageNumber=fromPageSeekBar.getProgress()+1;
					toPageSeekBar.setProgress(pageProgress);
				}
				inputStream.close();
				// The page size is shown to a tenth of the unit, and the size watchers convert
				// that rounded text back into pageWidth and pageHeight.
				widthEdit.setText(String.valueOf(toDisplayUnitTenth(pageWidth)));
				heightEdit.setText(String.valueOf(toDisplayUnitTenth(pageHeight)));
				loading=false;
				// The only redraw of the load, made after loading is cleared.
				redrawPreview();
			} else {
				inputStream.close();
				throw new IOException("Incorrect file header.");
			}
		} catch (Throwable th) {
			// Every failure leaves through here, including the IOException for a wrong header, and
			// the caller's catch receives the original exception.
			throw rethrow(th);
		}
	}

	// rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable propagates unchanged,
		// checked or not, without a throws clause on readSettings. The RuntimeException return
		// type only lets callers write throw rethrow(th).
		throw (T) thrown;
	}

	// converts points to inches (unit 1) or to centimetres
	private float toDisplayUnitTenth(float value) {
		// There are 72 points to an inch and 2.54 centimetres to an inch. So 595 points give 8.264
		// in, shown as 8.3, or 20.99 cm, shown as 21.0.
		if (unitOfMeasurement==1) {
			return(roundToTenth(value/72.0f));
		} else {
			return(roundToTenth(value/72.0f*2.54f));
		}
	}

	private float roundToTenth(float value) {
		// Scales by ten, rounds half up with Math.round and scales back, so 20.99 becomes 209.9,
		// then 210, then 21.0.
		return((float)(Math.round(value*Math.pow(10, 1))/Math.pow(10, 1)));
	}

	/**
	 * Same conversion as toDisplayUnitTenth but to three decimals, so 28.34645 points show as 1.0
	 * cm.
	 */
	private float toDisplayUnitThousandth(float value) {
		if (unitOfMeasurement==1) {
			return(roundToThousandth(value/72.0f));
		} else {
			return(roundToThousandth(value/72.0f*2.54f));
		}
	}

	private float roundToThousandth(float value) {
		return((float)(Math.round(value*Math.pow(10, 3))/Math.pow(10, 3)));
	}

	/**
	 * Draws the current page into a new preview bitmap and sets it on the image view. The page is
	 * scaled to fit the preview box and centred along the side with room to spare. drawPattern
	 * gets the scaled size and the scale, and restore undoes its clip and translation.
	 */
	private void redrawPreview() {
		// The shared canvas gets an identity matrix first, so no transform from the previous draw
		// carries over.
		canvas.setMatrix(new Matrix());
		previewImage.setBackgroundColor(0);
		Bitmap previewBitmap=Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
		previewBitmap.eraseColor(0);
		canvas.setBitmap(previewBitmap);
		// The smaller of the two ratios fits the whole page. A preview of 800 by 600 and a page of
		// 595 by 842 give min(1.34, 0.713) = 0.713, a 424 by 600 image centred 188 pixels in.
		float scale=Math.min(((float)previewWidth)/pageWidth, ((float)previewHeight)/pageHeight);
		float scaledWidth=pageWidth*scale;
		float scaledHeight=pageHeight*scale;
		// A page drawn narrower than tall is centred horizontally; otherwise it is centred
		// vertically.
		if (scaledWidth<scaledHeight) {
			float offsetX=0.5f*(previewWidth-scaledWidth);
			// PreviewRenderer.renderRect draws the background rectangle in backgroundColor with
			// fillPaint before the pattern.
			PreviewRenderer.renderRect(offsetX, 0.0f, offsetX+scaledWidth, scaledHeight, backgroundColor, fillPaint).draw(canvas);
			// save pairs with the restore after the branches, undoing the translation and any clip
			// drawPattern adds.
			canvas.save();
			canvas.translate(offsetX, 0);
			drawPattern(canvas, scaledWidth, scaledHeight, scale, currentPageNumber);
		} else {
			float offsetY=0.5f*(previewHeight-scaledHeight);
			PreviewRenderer.renderRect(0.0f, offsetY, scaledWidth, offsetY+scaledHeight, backgroundColor, fillPaint).draw(canvas);
			canvas.save();
			canvas.translate(0, offsetY);
			drawPattern(canvas, scaledWidth, scaledHeight, scale, currentPageNumber);
		}
		canvas.restore();
		previewImage.setImageBitmap(previewBitmap);
	}

	/**
	 * Writes the template to uri in the newer layout readSettings expects: header, versionCode,
	 * type, the thirteen floats, five colours, start and end page progress, page width and height,
	 * then the option for the type. Types 1 to 5, 9 and 10 store the option progress. Types 6 to 8
	 * store the font name, file name, length and bytes. Type 0 stores nothing more.
	 */
	private void writeSettings(Uri uri) throws IOException {
		DataOutputStream outputStream=new DataOutputStream(AppSettings.contentResolver.openOutputStream(uri));
		outputStream.write(AppSettings.fileHeader);
		// readSettings picks its layout from this number.
		outputStream.writeInt(AppSettings.versionCode);
		outputStream.writeInt(selectedType);
		outputStream.writeFloat(borderLeft);
		outputStream.writeFloat(borderRight);
		outputStream.writeFloat(borderTop);
		outputStream.writeFloat(borderBottom);
		outputStream.writeFloat(gridValueA);
		outputStream.writeFloat(footerMargin);
		outputStream.writeFloat(gridValueC);
		outputStream.writeFloat(columnWidth);
		outputStream.writeFloat(cellSize);
		outputStream.writeFloat(angleValue);
		outputStream.writeFloat(gridValueF);
		outputStream.writeFloat(gridValueG);
		outputStream.writeFloat(countValue);
		outputStream.writeInt(backgroundColor);
		outputStream.writeInt(lineColor);
		outputStream.writeInt(accentColor);
		outputStream.writeInt(cornerStyle);
		outputStream.writeInt(patternStyle);
		// The start progress comes first and the end progress second, matching the order of
		// readSettings' pageCount and pageProgress.
		outputStream.writeInt(fromPageSeekBar.getProgress());
		outputStream.writeInt(toPageSeekBar.getProgress());
		outputStream.writeFloat(pageWidth);
		outputStream.writeFloat(pageHeight);
		switch (selectedType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 10:
				outputStream.writeInt(optionSeekBar.getProgress());
				break;
			case 6:
			case 7:
			case 8: {
				// the selected font file is embedded after its name
				outputStream.writeUTF(fontNames.get(optionSeekBar.getProgress()));
				File fontFile=fontFiles.get(optionSeekBar.getProgress());
				outputStream.writeUTF(fontFile.getName());
				// The length goes before the bytes, so readSettings can copy exactly that many.
				long fileSize=fontFile.length();
				outputStream.writeLong(fileSize);
				DataInputStream inputStream=new DataInputStream(new BufferedInputStream(new FileInputStream(fontFile)));
				try {
					FileUtils.copy(inputStream, outputStream, fileSize);
					inputStream.close();
				} catch (Exception e) {
				}
				break;
			}
			default:
				break;
		}
		outputStream.close();
	}

    /**
     * Lets the owner learn when the dialog goes away, through onDismiss.
     */
    interface DismissListener {
        void onDismiss();
    }

    /**
     * Captions shown before the option value, per type. For the font types the caption is the
     * bundled font's name.
     */
    private String[] optionLabels;
    private SeekBarText labelSeekBar;

    /**
     * True while code writes both size fields from a preset. The size watchers then skip their
     * redraw and matchPresetSize, and the writer redraws once.
     */
    private boolean updatingPageSize = false;

    /**
     * Switches to template type index. It applies the type's controls, then loads the user's saved
     * default for that type if the file exists and reads. Otherwise it fills the built-in
     * defaults, the preset-4 paper size and the default colours, resets the page range and
     * redraws. All values go in with loading set, so the watchers store them without checks.
     */
    private void loadTemplate(int index) {
        applyTypeIndex(index);
        File file = new File(AppSettings.defaultTemplatePaths[index]);
        if (file.exists()) {
            try {
                // A readable saved default replaces the whole built-in setup, including its own
                // redraw. A read failure falls through to the built-in values.
                readSettings(DocumentFile.fromFile(file).getUri());
                return;
            } catch (Exception e) {
            }
        }
        int fontIndex;
        loading = true;
        // The option bar's listener recomputes progressFraction for the new progress, since
        // selectedType is already the new type.
        optionSeekBar.setProgress(parameter14Defaults[index]);
        switch (index) {
            case 0:
                // Most types take preset 4 from the unit's paper arrays. updatingPageSize holds
                // back the watchers' per-field redraws and preset matching until both fields are
                // written.
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                updatingPageSize = false;
                break;
            case 1:
            case 3:
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                updatingPageSize = false;
                break;
            case 2:
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                updatingPageSize = false;
                break;
            case 4:
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                updatingPageSize = false;
                break;
            case 5:
                progressFraction = optionSeekBar.getProgress() / (float) optionSeekBar.getMax();
                optionSeekBar.setText(optionLabels[index] + " " + progressFraction);
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                updatingPageSize = false;
                break;
            case 6:
                // The calendar types start on the bundled font, installing it if needed. The
                // progress is set after the maximum so it is not clamped to the old range.
                fontIndex = findFontIndex();
                optionSeekBar.setMax(fileCount - 1);
                optionSeekBar.setText(optionLabels[index]);
                optionSeekBar.setProgress(fontIndex);
                // The drawing font starts as the app typeface rather than a file loaded from the
                // font list.
                typeface = AppSettings.typeface;
                updatingPageSize = true;
                // width and height swapped for this preset
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                }
                updatingPageSize = false;
                break;
            case 7:
            case 8:
                // Types 7 and 8 write the size without updatingPageSize, so each field's watcher
                // also runs matchPresetSize, while loading still holds back the redraws.
                fontIndex = findFontIndex();
                optionSeekBar.setMax(fileCount - 1);
                optionSeekBar.setText(optionLabels[index]);
                optionSeekBar.setProgress(fontIndex);
                typeface = AppSettings.typeface;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                break;
            case 9:
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                updatingPageSize = false;
                // Types 9 and 10 start in drawing mode 0.
                optionSeekBar.setText(optionLabels[index] + " 0");
                progressFraction = 0f;
                break;
            case 10:
                updatingPageSize = true;
                if (unitOfMeasurement == 2) {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsCm[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsCm[4]));
                } else {
                    widthEdit.setText(String.valueOf(AppSettings.paperWidthsIn[4]));
                    heightEdit.setText(String.valueOf(AppSettings.paperHeightsIn[4]));
                }
                updatingPageSize = false;
                optionSeekBar.setText(optionLabels[index] + " 0");
                progressFraction = 0f;
                break;
        }
        // Default colours for the type, indexed like the other per-type tables.
        backgroundColor = color1Defaults[index];
        lineColor = color2Defaults[index];
        accentColor = color3Defaults[index];
        cornerStyle = color4Defaults[index];
        patternStyle = color5Defaults[index];
        // Each field follows the same rule. A false parameterDecimal entry shows a whole number,
        // with Math.round turning 2.5 into 3. A true entry with parameterInUnits set goes through
        // toDisplayUnitThousandth. Otherwise the raw float is shown. Indices are 0 width, 1
        // height, 2 to 5 margins left, top, right and bottom, 6 and 7 gaps, 8 and 9 offsets, 10
        // and 11 scales, and 12 column weight.
        if (parameterDecimal[0]) {
            if (parameterInUnits[0]) {
                parameter1Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter1Defaults[index])));
            } else {
                parameter1Edit.setText(String.valueOf(parameter1Defaults[index]));
            }
        } else {
            parameter1Edit.setText(String.valueOf(Math.round(parameter1Defaults[index])));
        }
        if (parameterDecimal[1]) {
            if (parameterInUnits[1]) {
                parameter2Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter2Defaults[index])));
            } else {
                parameter2Edit.setText(String.valueOf(parameter2Defaults[index]));
            }
        } else {
            parameter2Edit.setText(String.valueOf(Math.round(parameter2Defaults[index])));
        }
        if (parameterDecimal[2]) {
            if (parameterInUnits[2]) {

                parameter3Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter3Defaults[index])));
            } else {
                parameter3Edit.setText(String.valueOf(parameter3Defaults[index]));
            }
        } else {
            parameter3Edit.setText(String.valueOf(Math.round(parameter3Defaults[index])));
        }
        if (parameterDecimal[3]) {
            if (parameterInUnits[3]) {
                parameter4Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter4Defaults[index])));
            }
            else parameter4Edit.setText(String.valueOf(parameter4Defaults[index]));
        }
        else parameter4Edit.setText(String.valueOf(Math.round(parameter4Defaults[index])));
        if (parameterDecimal[4]) {
            if (parameterInUnits[4]) {
                parameter5Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter5Defaults[index])));
            }
            else parameter5Edit.setText(String.valueOf(parameter5Defaults[index]));
        }
        else parameter5Edit.setText(String.valueOf(Math.round(parameter5Defaults[index])));
        if (parameterDecimal[5]) {
            if (parameterInUnits[5]) {
                parameter6Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter6Defaults[index])));
            }
            else parameter6Edit.setText(String.valueOf(parameter6Defaults[index]));
        }
        else parameter6Edit.setText(String.valueOf(Math.round(parameter6Defaults[index])));
        if (parameterDecimal[6]) {
            if (parameterInUnits[6]) {
                parameter7Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter7Defaults[index])));
            }
            else parameter7Edit.setText(String.valueOf(parameter7Defaults[index]));
        }
        else parameter7Edit.setText(String.valueOf(Math.round(parameter7Defaults[index])));
        if (parameterDecimal[7]) {
            if (parameterInUnits[7]) {
                parameter8Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter8Defaults[index])));
            }
            else parameter8Edit.setText(String.valueOf(parameter8Defaults[index]));
        }
        else parameter8Edit.setText(String.valueOf(Math.round(parameter8Defaults[index])));
        if (parameterDecimal[8]) {
            if (parameterInUnits[8]) {
                parameter9Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter9Defaults[index])));
            }
            else parameter9Edit.setText(String.valueOf(parameter9Defaults[index]));
        }
        else parameter9Edit.setText(String.valueOf(Math.round(parameter9Defaults[index])));
        if (parameterDecimal[9]) {
            if (parameterInUnits[9]) {
                parameter10Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter10Defaults[index])));
            }
            else parameter10Edit.setText(String.valueOf(parameter10Defaults[index]));
        }
        else parameter10Edit.setText(String.valueOf(Math.round(parameter10Defaults[index])));
        if (parameterDecimal[10]) {
            if (parameterInUnits[10]) {
                parameter11Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter11Defaults[index])));
            }
            else parameter11Edit.setText(String.valueOf(parameter11Defaults[index]));
        }
        else parameter11Edit.setText(String.valueOf(Math.round(parameter11Defaults[index])));
        if (parameterDecimal[11]) {
            if (parameterInUnits[11]) {
                parameter12Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter12Defaults[index])));
            }
            else parameter12Edit.setText(String.valueOf(parameter12Defaults[index]));
        }
        else parameter12Edit.setText(String.valueOf(Math.round(parameter12Defaults[index])));
        if (parameterDecimal[12]) {
            if (parameterInUnits[12]) {
                parameter13Edit.setText(String.valueOf(toDisplayUnitThousandth(parameter13Defaults[index])));
            }
            else parameter13Edit.setText(String.valueOf(parameter13Defaults[index]));
        }
        else parameter13Edit.setText(String.valueOf(Math.round(parameter13Defaults[index])));
        // Page progress is zero-based and currentPageNumber is one-based, so after the reset currentPageNumber
        // reads back as 1. Only without a destination is the page count also reset, with 5 pages
        // giving progress 4.
        int pageCount = updateMaxPages();
        // With a destination only the start bar is reset, because the end bar is hidden in that
        // mode.
        if (destinationFile != null) {
            fromPageSeekBar.setProgress(0);
            currentPageNumber = fromPageSeekBar.getProgress() + 1;
        } else {
            fromPageSeekBar.setProgress(0);
            currentPageNumber = fromPageSeekBar.getProgress() + 1;
            toPageSeekBar.setProgress(pageCount - 1);
        }
        // Re-selects the paper preset for the new size, since updatingPageSize kept the watchers
        // from doing it.
        matchPresetSize();
        loading = false;
        // One redraw after all values are in place.
        redrawPreview();
    }

    /**
     * Returns null when no dialog is shown, so callers must check. The fragment list is checked
     * against three states: one fragment tagged edit_pages_background_dialog or
     * edit_notepad_dialog, two fragments where either tag test matches, or anything else. After
     * executePendingTransactions() the count must still be 1, 2 or 0 respectively, or nothing is shown.
     */
    public static PageSetupFragment showImportDialog(AppCompatActivity activity,
                                                     File destination,
                                                     byte unitOfMeasurement) {

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getFragments().size() == 1 && (("edit_pages_background_dialog".equals(fragmentManager.getFragments().get(0).getTag()))
                || "edit_notepad_dialog".equals(fragmentManager.getFragments().get(0).getTag()))) {
            // executePendingTransactions commits queued fragment changes, so the recount sees what
            // is actually attached before showing.
            fragmentManager.executePendingTransactions();
            if (fragmentManager.getFragments().size() == 1) {
                PageSetupFragment fragment = PageSetupFragment.newInstance(destination, unitOfMeasurement);
                // Shown under the tag import_custom_dialog, which the fragment manager can look up
                // later.
                fragment.show(fragmentManager, "import_custom_dialog");
                return fragment;
            }
        } else if (fragmentManager.getFragments().size() == 2 && (("settings_dialog".equals(fragmentManager.getFragments().get(0).getTag()))
                || "edit_pages_background_dialog".equals(fragmentManager.getFragments().get(1).getTag()))) {
            fragmentManager.executePendingTransactions();
            if (fragmentManager.getFragments().size() == 2) {
                PageSetupFragment fragment = PageSetupFragment.newInstance(destination, unitOfMeasurement);
                fragment.show(fragmentManager, "import_custom_dialog");
                return fragment;
            }
        } else {
            fragmentManager.executePendingTransactions();
            if (fragmentManager.getFragments().size() == 0) {
                PageSetupFragment fragment = PageSetupFragment.newInstance(destination, unitOfMeasurement);
                fragment.show(fragmentManager, "import_custom_dialog");
                return fragment;
            }
        }
        return null;
    }

    private float toPoints(float value) {
        // The inverse of the display conversion: 1 inch gives 72 points and 1 cm gives 72 / 2.54 ≈
        // 28.35 points.
        if(unitOfMeasurement == 1) return value * 72f;
        return value * 72f / 2.54f;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Whatever getActivity() returns must be an ActivityLibrary, or this cast throws ClassCastException.
        activity = (ActivityLibrary) getActivity();
        // No frame, styled by R.style.DialogTheme.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);

        Bundle arguments = getArguments();
        // A missing destination means a new multi-page document; a path means one page written to
        // that file.
        String destinationUri = arguments.getString("destination");
        if (destinationUri != null)
            destinationFile = new File(destinationUri);
        else destinationFile = null;
        unitOfMeasurement = arguments.getByte("unit_of_measurement");

        // Result launchers are registered here because the Activity Result API requires
        // registration before the fragment is started.
        openTemplateLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only a successful pick that returns a Uri is read. Cancelling does nothing.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri == null) return;
                    try {
                        // A bad template reports the file name and the exception text in a toast,
                        // and the dialog stays open.
                        readSettings(uri);
                        Toaster.makeText(activity,
                                activity.getResources().getString(R.string.imported_template),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toaster.makeText(activity, activity.getResources().getString(R.string.import_11,
                                AppSettings.getFileName(activity, uri),
                                e.toString()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        saveTemplateLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri == null) return;
                    try {
                        // An error while writing is reported with the generic save_failed toast.
                        writeSettings(uri);
                        Toaster.makeText(activity,
                                activity.getResources().getString(R.string.template_saved_to,
                                        AppSettings.getFileName(activity, uri)),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toaster.makeText(activity,
                                activity.getResources().getString(R.string.save_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The owner's listener runs after the framework's own dismissal handling.
        if (dismissListener != null) dismissListener.onDismiss();
    }

	/**
	 * Ticked when the size is a preset turned sideways. matchPresetSize and the landscape listener
	 * keep it in step with the size fields.
	 */
	private CheckBox landscapeCheckBox;
	private CheckBox color1CheckBox;
	private CheckBox color2CheckBox;
	private CheckBox color3CheckBox;
	private CheckBox color4CheckBox;
	private CheckBox color5CheckBox;
	private ButtonSimpleIcon saveButton;
	private ButtonSimpleIcon loadButton;
	/**
	 * When non-null, OK writes one page to this file. When null, OK writes the chosen page range
	 * to a new PDF in the export folder and opens it.
	 */
	private File destinationFile;
	/**
	 * Preset sizes in the chosen unit, indexed by the paper bar.
	 */
	private float[] presetWidths;
	private float[] presetHeights;
	/**
	 * Start and end page bars, whose progress is a zero-based page index. The end bar is hidden
	 * when destinationFile is set.
	 */
	private SeekBarDialogs fromPageSeekBar;
	private TextView fromPageLabel;
	private SeekBarDialogs toPageSeekBar;
	private TextView toPageLabel;
	private SeekBarText typeSeekBar;
	/**
	 * Type names for the type bar and the toasts, indexed by type.
	 */
	private String[] typeNames;

	// Default colors per template type
	private int[] color1Defaults;
	private int[] color2Defaults;
	private int[] color3Defaults;
	private int[] color4Defaults;
	private int[] color5Defaults;

	// Default parameter values per template type
	private float[] parameter1Defaults;
	private float[] parameter2Defaults;
	private float[] parameter3Defaults;
	private float[] parameter4Defaults;
	private float[] parameter5Defaults;
	private float[] parameter6Defaults;
	private float[] parameter7Defaults;
	private float[] parameter8Defaults;
	private float[] parameter9Defaults;
	private float[] parameter10Defaults;
	private float[] parameter11Defaults;
	private float[] parameter12Defaults;
	private float[] parameter13Defaults;
	/**
	 * Default option bar progress per type.
	 */
	private int[] parameter14Defaults;
	private int[] parameter14Max;

	// Parameter labels per template type
	private String[] parameter1Names;
	private String[] parameter2Names;
	private String[] parameter3Names;
	private String[] parameter4Names;
	private String[] parameter5Names;
	private String[] parameter6Names;
	private String[] parameter7Names;
	private String[] parameter8Names;
	private String[] parameter9Names;
	private String[] parameter10Names;
	private String[] parameter11Names;
	private String[] parameter12Names;
	private String[] parameter13Names;

	// View visibilities per template type
	private int[] parameter1Visibility;
	private int[] parameter2Visibility;
	private int[] parameter3Visibility;
	private int[] parameter4Visibility;
	private int[] parameter5Visibility;
	private int[] parameter6Visibility;
	private int[] parameter7Visibility;
	private int[] parameter8Visibility;
	private int[] parameter9Visibility;
	private int[] parameter10Visibility;
	private int[] parameter11Visibility;
	private int[] parameter12Visibility;
	private int[] fromPageSeekBarVisibility;
	private int[] parameter14Visibility;
	private int[] fromPageLabelVisibility;
	private int[] parameter13Visibility;
	private int[] color2Visibility;
	private int[] color3Visibility;
	private int[] color4Visibility;
	private int[] color5Visibility;

	/**
	 * Edit fields for parameters 1 to 13. Each has one watcher that stores into the matching float
	 * and one focus listener that reformats it.
	 */
	private EditText parameter1Edit;
	private EditText parameter2Edit;
	private EditText parameter3Edit;
	private EditText parameter4Edit;
	private EditText parameter5Edit;
	private EditText parameter6Edit;
	private EditText parameter7Edit;
	private EditText parameter8Edit;
	private EditText parameter9Edit;
	private EditText parameter10Edit;
	private EditText parameter11Edit;
	private EditText parameter12Edit;
	private EditText parameter13Edit;

	private TextView parameter1Label;
	private TextView parameter2Label;
	private TextView parameter3Label;
	private TextView parameter4Label;
	private TextView parameter5Label;
	private TextView parameter6Label;
	private TextView parameter7Label;
	private TextView parameter8Label;
	private TextView parameter9Label;
	private TextView parameter10Label;
	private TextView parameter11Label;
	private TextView parameter12Label;
	private TextView parameter13Label;

	/**
	 * Page size as set by the size watchers through BitmapCache.toStoredSize. It is compared with
	 * the margin fields, used to scale the preview and written to the template file.
	 */
	private int pageWidth;
	private int pageHeight;


	private File exportFolder;
	// Whether a parameter accepts decimals, and whether it is a length in the chosen unit
	private boolean[] parameterDecimal;
	private boolean[] parameterInUnits;

	/**
	 * Launchers for the load and save pickers, registered in onCreate.
	 */
	ActivityResultLauncher<Intent> openTemplateLauncher;
	ActivityResultLauncher<Intent> saveTemplateLauncher;

	/**
	 * Set when OK is pressed, even if the sizes then fail to parse.
	 */
	boolean confirmed = false;
	/**
	 * One-based page that the preview draws.
	 */
	private int currentPageNumber = 1;


	/**
	 * Inflates the dialog, builds the per-type tables, wires every control's listener and finally
	 * loads the default template type. The order matters: the tables, font list, paints and name
	 * arrays must exist before loadTemplate at the end, because that call runs applyTypeIndex, the
	 * watchers and drawPattern.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.dialog_import_custom_layout, container, false);

		Dialog dialog = getDialog();
		// A touch outside the dialog cancels it.
		dialog.setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		// The LAYOUT_DIRECTION_LTR preference, true by default, picks the window's layout
		// direction.
		if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true)) {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		} else {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The calendar is needed for the current year in the defaults below as well as for
		// drawing.
		this.calendar = GregorianCalendar.getInstance();

		// Eleven entries, one per type, as in every per-type table below.
		this.typeNames = new String[]{this.activity.getString(R.string.empty), this.activity.getString(R.string.lined), this.activity.getString(R.string.calligraphy), this.activity.getString(R.string.checked),
				this.activity.getString(R.string.isometric), this.activity.getString(R.string.graph), this.activity.getString(R.string.calendar),
				this.activity.getString(R.string.agenda), this.activity.getString(R.string.agenda_WEEK), this.activity.getString(R.string.music),
				this.activity.getString(R.string.guitar_tab)};
		this.color1Defaults = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.rgb(245, 222, 206), Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
		this.color2Defaults = new int[]{Color.WHITE, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.rgb(235, 200, 180), Color.BLACK, Color.LTGRAY, Color.BLACK, Color.LTGRAY, Color.LTGRAY};
		this.color3Defaults = new int[]{Color.WHITE, Color.rgb(200, 80, 80), Color.LTGRAY, Color.rgb(200, 80, 80), Color.LTGRAY, Color.rgb(227, 185, 169), Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE};
		this.color4Defaults = new int[]{Color.WHITE, Color.WHITE, Color.rgb(200, 80, 80), Color.WHITE, Color.LTGRAY, Color.rgb(225, 159, 143), Color.RED, Color.RED, Color.RED, Color.WHITE, Color.WHITE};
		this.color5Defaults = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.CYAN, Color.rgb(225, 159, 143), Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
		// Defaults are in points for lengths and plain numbers otherwise, and -1 appears only for
		// fields the type hides. 28.34645 is 72 / 2.54, one centimetre, and 14.17322 is half of
		// it.
		this.parameter1Defaults = new float[]{-1, 0, 0, 0, 1, 0, -1, -1, -1, 50, 50};
		this.parameter2Defaults = new float[]{-1, 0, 0, 0, 0.5f, 0, -1, -1, -1, 50, 50};
		this.parameter3Defaults = new float[]{-1, 40, 0, 0, 0, 0, -1, -1, -1, 70, 70};
		this.parameter4Defaults = new float[]{-1, 40, 0, 0, 1, 0, -1, -1, -1, 60, 60};
		this.parameter5Defaults = new float[]{-1, 0, 28.34645f, 0, 0, 0, -1, -1, -1, 1, -1};
		this.parameter6Defaults = new float[]{-1, 0, 14.17322f, 0, 0, 0, -1, -1, -1, 22.393702f, 44.787403f};
		this.parameter7Defaults = new float[]{-1, 0, 0, 0, 0, 0, -1, -1, -1, 22.393702f, 28.346457f};
		this.parameter8Defaults = new float[]{-1, 0, 0, 0, 0, 0, -1, -1, -1, 50, 44.787403f};
		this.parameter9Defaults = new float[]{-1, 28.34645f, 14.17322f, 14.17322f, 28.346457f, 2.8346457f, -1, -1, -1, 0, 0};
		// Dividing by √3 makes the type 4 diagonals run at 30 degrees with the default parameter
		// 9.
		this.parameter10Defaults = new float[]{-1, 0, 70, 14.17322f, 28.346457f / (float) Math.sqrt(3.0),
				5, -1, -1, -1, 0, 0};
		this.parameter11Defaults = new float[]{-1, 0, 0, -1, 1, 10, -1, -1, -1, 0, 0};
		this.parameter12Defaults = new float[]{-1, 1, 0.5f, 1, -1, 0.5f, -1, -1, -1, 1, 1};
		// The calendar types default to the current year; the others default to 5 pages.
		this.parameter13Defaults = new float[]{5, 5, 5, 5, 5, 5, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.YEAR), 5, 5};
		this.parameter14Defaults = new int[]{0, 90, 0, 50, 0, 50, 0, 0, 0, 0, 0};
		// For types 1 to 5, progressFraction is progress divided by this max. For types 9 and 10
		// it is the raw progress.
		this.parameter14Max = new int[]{0, 100, 100, 100, 100, 100, 0, 0, 0, 1, 7};
		this.parameter1Names = new String[]{"", this.activity.getString(R.string.page_margins), this.activity.getString(R.string.frame_margins),
				this.activity.getString(R.string.page_margins), this.activity.getString(R.string.line_thickness1, 1),
				this.activity.getString(R.string.page_margins), "", "", "", this.activity.getString(R.string.page_margins),
				this.activity.getString(R.string.page_margins)};
		this.parameter2Names = new String[]{"", "", "", "", this.activity.getString(R.string.line_thickness1, 2), "", "", "", "", "", ""};
		this.parameter3Names = new String[]{"", "", "", "", this.activity.getString(R.string.line_thickness1, 3), "", "", "", "", "", ""};
		this.parameter4Names = new String[]{"", "", "", "", this.activity.getString(R.string.line_thickness1, 4), "", "", "", "", "", ""};
		this.parameter5Names = new String[]{"", this.activity.getString(R.string.frame_margins), this.activity.getString(R.string.spacing, 1),
				this.activity.getString(R.string.frame_margins), this.activity.getString(R.string.frame_margins),
				this.activity.getString(R.string.frame_margins), "", "", "", this.activity.getString(R.string.staves), ""};
		this.parameter6Names = new String[]{"", "", this.activity.getString(R.string.spacing, 2), "", "", "", "", "", "",
				this.activity.getString(R.string.vertical_dim), this.activity.getString(R.string.vertical_dim)};
		this.parameter7Names = new String[]{"", "", this.activity.getString(R.string.spacing, 3), "", "", "", "", "", "",
				this.activity.getString(R.string.distance, 1), this.activity.getString(R.string.distance, 1)};
		this.parameter8Names = new String[]{"", "", this.activity.getString(R.string.spacing, 4), "", "", "", "", "", "",
				this.activity.getString(R.string.distance, 2), this.activity.getString(R.string.distance, 2)};
		this.parameter9Names = new String[]{"", this.activity.getString(R.string.spacing, 1), this.activity.getString(R.string.spacing, 0),
				this.activity.getString(R.string.spacing, 1), this.activity.getString(R.string.spacing, 1),
				this.activity.getString(R.string.spacing, 1), "", "", "", "", ""};
		this.parameter10Names = new String[]{"", this.activity.getString(R.string.spacing, 2), this.activity.getString(R.string.angle2),
				this.activity.getString(R.string.spacing, 2), this.activity.getString(R.string.spacing, 2),
				this.activity.getString(R.string.number, 1), "", "", "", "", ""};
		this.parameter11Names = new String[]{"", this.activity.getString(R.string.spacing, 3), this.activity.getString(R.string.dotted), "",
				this.activity.getString(R.string.zoom_factor), this.activity.getString(R.string.number, 2), "", "", "", "", ""};
		this.parameter12Names = new String[]{"", this.activity.getString(R.string.line_thickness),
				this.activity.getString(R.string.line_thickness), this.activity.getString(R.string.line_thickness), "",
				this.activity.getString(R.string.line_thickness), "", "", "", this.activity.getString(R.string.line_thickness),
				this.activity.getString(R.string.line_thickness)};
		this.parameter13Names = new String[]{this.activity.getString(R.string.number_of_pages), this.activity.getString(R.string.number_of_pages),
				this.activity.getString(R.string.number_of_pages), this.activity.getString(R.string.number_of_pages),
				this.activity.getString(R.string.number_of_pages), this.activity.getString(R.string.number_of_pages),
				this.activity.getString(R.string.year), this.activity.getString(R.string.year), this.activity.getString(R.string.year),
				this.activity.getString(R.string.number_of_pages), this.activity.getString(R.string.number_of_pages)};
		// Captions shown before the option value. The font types show the bundled font's name
		// until a font is picked.
		this.optionLabels = new String[]{"", this.activity.getString(R.string.offset), this.activity.getString(R.string.offset),
				this.activity.getString(R.string.offset), this.activity.getString(R.string.offset), this.activity.getString(R.string.offset),
				"Open Sans Light", "Open Sans Light", "Open Sans Light", this.activity.getString(R.string.type),
				this.activity.getString(R.string.type)};
		// Visibility per field and type, 0 for visible and 4 for invisible. For example, parameter
		// 5 is shown for type 9, where it counts staves, but hidden for type 10.
		this.parameter1Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
		this.parameter2Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
		this.parameter3Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
		this.parameter4Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
		this.parameter5Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 4};
		this.parameter6Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
		this.parameter7Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
		this.parameter8Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0};
		this.parameter9Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4};
		this.parameter10Visibility = new int[]{4, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4};
		this.parameter11Visibility = new int[]{4, 0, 0, 4, 0, 0, 4, 4, 4, 4, 4};
		this.parameter12Visibility = new int[]{4, 0, 0, 0, 4, 0, 4, 4, 4, 0, 0};
		// Without a destination, the start bar is the first page of a range for every type. With
		// one, it appears only for types 6 to 8, where it picks the month, day or week to write.
		if (this.destinationFile == null) {
			this.fromPageSeekBarVisibility = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			this.fromPageLabelVisibility = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		} else {
			this.fromPageSeekBarVisibility = new int[]{4, 4, 4, 4, 4, 4, 0, 0, 0, 4, 4};
			this.fromPageLabelVisibility = new int[]{4, 4, 4, 4, 4, 4, 0, 0, 0, 4, 4};
		}
		// The option bar is hidden only for type 0.
		this.parameter14Visibility = new int[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.parameter13Visibility = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Type 0 offers only the background colour; types 9 and 10 offer only background and line
		// colours.
		this.color1Visibility = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.color2Visibility = new int[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.color3Visibility = new int[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4};
		this.color4Visibility = new int[]{4, 4, 0, 4, 0, 0, 0, 0, 0, 4, 4};
		this.color5Visibility = new int[]{4, 4, 4, 4, 0, 0, 4, 4, 4, 4, 4};

		this.previewImage = view.findViewById(R.id.imageView);
		this.previewImage.setBackgroundColor(Color.TRANSPARENT);
		// The preview box is 8 by 6 units of uiScale. previewWidth and previewHeight must match it
		// because redrawPreview sizes the bitmap from them.
		this.previewImage.setFixedSize(Math.round(8 * AppSettings.uiScale), Math.round(6 * AppSettings.uiScale));
		this.previewWidth = Math.round(8 * AppSettings.uiScale);
		this.previewHeight = Math.round(6 * AppSettings.uiScale);

		final ColorPickerSimple colorPicker = view.findViewById(R.id.ColorPicker);
		colorPicker.setup(AppSettings.paletteColors, 3, 8, AppSettings.uiScale);
		// A long press opens the full colour dialog on the selected slot's colour. Closing it
		// replaces the palette, shared through AppSettings.paletteColors, but does not change the
		// slot's colour.
		colorPicker.setOnColorLongClickListener(new ColorPickerSimple.ColorLongClickListener() {
			@Override
			public void onColorLongClick(int index, int color) {
				int x;
				if (color1CheckBox.isChecked()) {
					x = backgroundColor;
				} else if (color2CheckBox.isChecked()) {
					x = lineColor;
				} else if (color3CheckBox.isChecked()) {
					x = accentColor;
				} else if (color4CheckBox.isChecked()) {
					x = cornerStyle;
				} else if (color5CheckBox.isChecked()) {
					x = patternStyle;
				} else {
					// With no box checked, the dialog starts on white.
					x = Color.WHITE;
				}
				final ColorPickerDialog colorDialog = ColorPickerDialog.show(activity, x, false);
				if (colorDialog != null) {
					colorDialog.setOnDismissListener(new ColorPickerDialog.OnDismissListener() {
						@Override
						public void onDismiss() {
							int[] colors = AppSettings.paletteColors = colorDialog.colors;
							colorPicker.setColors(colors);
						}
					});
				}
			}
		});

		this.widthEdit = view.findViewById(R.id.width);
		this.heightEdit = view.findViewById(R.id.height);
		this.paperSizeSeekBar = view.findViewById(R.id.seekBarPaperTypes);
		this.landscapeCheckBox = view.findViewById(R.id.checkBoxLandscape);
		this.landscapeCheckBox.setText(R.string.landscape);
		this.color1CheckBox = view.findViewById(R.id.checkBox1);
		this.color2CheckBox = view.findViewById(R.id.checkBox2);
		this.color3CheckBox = view.findViewById(R.id.checkBox3);
		this.color4CheckBox = view.findViewById(R.id.checkBox4);
		this.color5CheckBox = view.findViewById(R.id.checkBox5);
		this.color1CheckBox.setText(this.activity.getString(R.string.color, 1));
		this.color2CheckBox.setText(this.activity.getString(R.string.color, 2));
		this.color3CheckBox.setText(this.activity.getString(R.string.color, 3));
		this.color4CheckBox.setText(this.activity.getString(R.string.color, 4));
		this.color5CheckBox.setText(this.activity.getString(R.string.color, 5));
		this.okButton = view.findViewById(R.id.ok);
		this.loadButton = view.findViewById(R.id.load);
		this.saveButton = view.findViewById(R.id.save);
		this.okButton.setup(AppSettings.uiScale, DrawableLoader.getDrawable(this.activity, R.drawable.ic_check2), true);
		this.loadButton.setup(AppSettings.uiScale, DrawableLoader.getDrawable(this.activity, R.drawable.ic_load), true);
		this.saveButton.setup(AppSettings.uiScale, DrawableLoader.getDrawable(this.activity, R.drawable.ic_save2), true);
		this.widthEdit.setTextColor(Color.WHITE);
		this.heightEdit.setTextColor(Color.WHITE);
		this.landscapeCheckBox.setTextColor(Color.WHITE);
		this.color1CheckBox.setTextColor(Color.WHITE);
		this.color2CheckBox.setTextColor(Color.WHITE);
		this.color3CheckBox.setTextColor(Color.WHITE);
		this.color4CheckBox.setTextColor(Color.WHITE);
		this.color5CheckBox.setTextColor(Color.WHITE);
		this.paperSizeSeekBar.setTextColor(Color.WHITE);
		// The load button opens a document picker for template files, and its result arrives in
		// openTemplateLauncher's callback.
		this.loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadButton.animateColor();
				try {
					openTemplateLauncher.launch(AppSettings.openDocumentIntent(activity, false,
							getString(R.string.select_template_file), AppSettings.templateMimeType));
				} catch (ActivityNotFoundException e1) {
					Toaster.makeText(activity, getString(R.string.no_application_found_open_documents), Toast.LENGTH_LONG).show();
				}
			}
		});
		// A long press reloads the current type's default template, the saved one if present.
		this.loadButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				loadButton.animateColor();
				loadTemplate(typeSeekBar.getProgress());
				Toaster.makeText(activity, activity.getString(R.string.imported_default_template, typeNames[typeSeekBar.getProgress()]), Toast.LENGTH_LONG).show();
				return true;
			}
		});
		// Save asks for a new document and writes the template in saveTemplateLauncher's callback.
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveButton.animateColor();
				try {
					saveTemplateLauncher.launch(AppSettings.createDocumentIntent(activity,
							getString(R.string.type_filename_template),
							getString(R.string.app_extension, getString(R.string.TEMPLATE)), AppSettings.templateMimeType));
				} catch (ActivityNotFoundException e1) {
					Toaster.makeText(activity, getString(R.string.no_application_found_create_documents), Toast.LENGTH_LONG).show();
				}
			}
		});
		// A long press offers to save the current settings as the default for the current type or
		// to delete that default file. Its slider edits the DEFAULT_TEMPLATE_TYPE preference,
		// which is stored when the dialog closes.
		this.saveButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				saveButton.animateColor();
				final AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
				final SeekBarText seekBar = new SeekBarText(activity, null);
				// A maximum of 10 covers the eleven types.
				seekBar.setMax(10);
				seekBar.setTextColor(Color.WHITE);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						seekBar.setText(typeNames[bar.getProgress()]);
					}
				});
				seekBar.setProgress(AppSettings.preferences.getInt("DEFAULT_TEMPLATE_TYPE", 1));
				seekBar.setText(typeNames[seekBar.getProgress()]);
				// The default file belongs to the type shown on the main type bar, not to the
				// slider in this dialog.
				final File defaultFile = new File(
						AppSettings.defaultTemplatePaths[typeSeekBar.getProgress()]);
				DocumentFile.fromFile(defaultFile).getUri();
				mBuilder.setMessage(activity.getString(R.string.template_save_default_1));
				mBuilder.setPositiveButton(activity.getString(R.string.template_save_default_2, typeNames[typeSeekBar.getProgress()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									// Save default
									writeSettings(DocumentFile
											.fromFile(defaultFile)
											.getUri());
									Toaster.makeText(activity,
											activity.getString(
													R.string.saved_default_template,
													typeNames[typeSeekBar
															.getProgress()]),
											1)
											.show();
								} catch (Exception e) {
									Toaster.makeText(
											activity,
											activity.getResources().getString(R.string.save_failed),
											Toast.LENGTH_LONG).show();
								}
								dialog.dismiss();
							}
						});
				mBuilder.setNegativeButton(activity.getString(R.string.template_save_default_3, typeNames[typeSeekBar.getProgress()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Deleting the file makes loadTemplate fall back to the built-in
								// defaults for that type.
								FileUtils
										.delete(defaultFile);
								dialog.dismiss();
								Toaster.makeText(
										activity,
										activity.getString(
												R.string.default_template_to_factory,
												typeNames[typeSeekBar
														.getProgress()]),
										Toast.LENGTH_LONG).show();
							}
						});
				mBuilder.setNeutralButton(activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel first restores the slider to the stored preference, so
								// the dismiss listener writes the old value back.
								seekBar.setProgress(AppSettings.preferences.getInt("DEFAULT_TEMPLATE_TYPE", 1));
								dialog.dismiss();
							}
						});
				mBuilder.setView(seekBar);
				final AlertDialog alertDialog = mBuilder.create();
				alertDialog.getWindow().setBackgroundDrawable(
						DrawableLoader.getDrawable(activity, R.drawable.background_dialogs));
				alertDialog.show();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SharedPreferences.Editor editor = AppSettings.preferences.edit();
						editor.putInt(
								"DEFAULT_TEMPLATE_TYPE",
								seekBar.getProgress());
						editor.apply();
					}
				});

				// The message and buttons exist only after show(), so they are styled here.
				final TextView tt = alertDialog.findViewById(android.R.id.message);
				final Button b1 = alertDialog.findViewById(android.R.id.button1);
				final Button b2 = alertDialog.findViewById(android.R.id.button2);
				final Button b3 = alertDialog.findViewById(android.R.id.button3);

				tt.getPaint().setTypeface(AppSettings.typeface);
				b1.getPaint().setTypeface(AppSettings.typeface);
				b2.getPaint().setTypeface(AppSettings.typeface);
				b3.getPaint().setTypeface(AppSettings.typeface);
				AppSettings.styleDialogText(tt);
				AppSettings.styleDialogButton(b1);
				AppSettings.styleDialogButton(b2);
				AppSettings.styleDialogButton(b3);
				return true;
			}
		});
		// fileCount must match the list sizes for findFontIndex and the option bar.
		FontFiles.loadFontList(this.fontNames, this.fontFiles);
		this.fileCount = this.fontFiles.size();
		// The calendar types list the fonts from index 0 on, so the default font is installed first
		// when missing.
		findFontIndex();
		this.widthEdit.setEnabled(true);
		this.heightEdit.setEnabled(true);
		this.color1CheckBox.setChecked(true);
		this.backgroundColor = Color.WHITE;

		final TextView unitLabelH = view.findViewById(R.id.textViewMeasureUnitH);
		final TextView unitLabelW = view.findViewById(R.id.textViewMeasureUnitW);
		// Unit 2 selects the centimetre presets and labels; any other value uses inches.
		if (this.unitOfMeasurement == 2) {
			this.presetWidths = AppSettings.paperWidthsCm;
			this.presetHeights = AppSettings.paperHeightsCm;
			unitLabelH.setText(R.string.cm);
			unitLabelW.setText(R.string.cm);
		} else {
			this.presetWidths = AppSettings.paperWidthsIn;
			this.presetHeights = AppSettings.paperHeightsIn;
			unitLabelH.setText(R.string.in);
			unitLabelW.setText(R.string.in);
		}

		this.fromPageSeekBar = view.findViewById(R.id.seekBarPageNumber);
		this.fromPageLabel = view.findViewById(R.id.textViewPageNumber);
		this.toPageSeekBar = view.findViewById(R.id.seekBarPageNumber2);
		this.toPageLabel = view.findViewById(R.id.textViewPageNumber2);
		this.fromPageLabel.setTypeface(AppSettings.typeface);
		this.toPageLabel.setTypeface(AppSettings.typeface);
		this.typeSeekBar = view.findViewById(R.id.seekBarType);
		this.typeSeekBar.setTypeface(AppSettings.typeface);
		this.paperSizeSeekBar.setTypeface(AppSettings.typeface);
		this.parameter1Edit = view.findViewById(R.id.parameter1);
		this.parameter2Edit = view.findViewById(R.id.parameter2);
		this.parameter3Edit = view.findViewById(R.id.parameter3);
		this.parameter4Edit = view.findViewById(R.id.parameter4);
		this.parameter5Edit = view.findViewById(R.id.parameter5);
		this.parameter6Edit = view.findViewById(R.id.parameter6);
		this.parameter7Edit = view.findViewById(R.id.parameter7);
		this.parameter8Edit = view.findViewById(R.id.parameter8);
		this.parameter9Edit = view.findViewById(R.id.parameter9);
		this.parameter10Edit = view.findViewById(R.id.parameter10);
		this.parameter11Edit = view.findViewById(R.id.parameter11);
		this.parameter12Edit = view.findViewById(R.id.parameter12);
		this.parameter13Edit = view.findViewById(R.id.parameter13);
		this.optionSeekBar = view.findViewById(R.id.seekBarParameter14);
		this.parameter1Label = view.findViewById(R.id.textViewLabel1);
		this.parameter2Label = view.findViewById(R.id.textViewLabel2);
		this.parameter3Label = view.findViewById(R.id.textViewLabel3);
		this.parameter4Label = view.findViewById(R.id.textViewLabel4);
		this.parameter5Label = view.findViewById(R.id.textViewLabel5);
		this.parameter6Label = view.findViewById(R.id.textViewLabel6);
		this.parameter7Label = view.findViewById(R.id.textViewLabel7);
		this.parameter8Label = view.findViewById(R.id.textViewLabel8);
		this.parameter9Label = view.findViewById(R.id.textViewLabel9);
		this.parameter10Label = view.findViewById(R.id.textViewLabel10);
		this.parameter11Label = view.findViewById(R.id.textViewLabel11);
		this.parameter12Label = view.findViewById(R.id.textViewLabel12);
		this.parameter13Label = view.findViewById(R.id.textViewLabel13);

		this.widthEdit.getPaint().setTypeface(AppSettings.typeface);
		this.heightEdit.getPaint().setTypeface(AppSettings.typeface);
		this.color1CheckBox.getPaint().setTypeface(AppSettings.typeface);
		this.color2CheckBox.getPaint().setTypeface(AppSettings.typeface);
		this.color3CheckBox.getPaint().setTypeface(AppSettings.typeface);
		this.color4CheckBox.getPaint().setTypeface(AppSettings.typeface);
		this.color5CheckBox.getPaint().setTypeface(AppSettings.typeface);
		this.landscapeCheckBox.getPaint().setTypeface(AppSettings.typeface);
		unitLabelH.getPaint().setTypeface(AppSettings.typeface);
		unitLabelW.getPaint().setTypeface(AppSettings.typeface);
		this.typeSeekBar.setTextColor(Color.WHITE);
		// fillPaint is shared by the preview drawing, the PDF drawing and the OK button's
		// background fill.
		this.fillPaint = new Paint();
		this.fillPaint.setTypeface(AppSettings.typeface);
		this.fillPaint.setHinting(Paint.HINTING_ON);
		this.fillPaint.setAntiAlias(true);
		this.accentPaint = new Paint();
		this.accentPaint.setAntiAlias(true);
		// A dash of 5 on and 5 off in canvas units, so it covers 5 pixels in the preview and 5
		// page units in the PDF.
		this.accentPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
		this.monthNames = new String[]{this.activity.getString(R.string.january), this.activity.getString(R.string.february), this.activity.getString(R.string.march),
				this.activity.getString(R.string.april), this.activity.getString(R.string.may), this.activity.getString(R.string.june),
				this.activity.getString(R.string.july), this.activity.getString(R.string.august), this.activity.getString(R.string.september),
				this.activity.getString(R.string.october), this.activity.getString(R.string.november), this.activity.getString(R.string.december)};
		this.shortDayNames = new String[]{this.activity.getString(R.string.sun), this.activity.getString(R.string.mon), this.activity.getString(R.string.tue),
				this.activity.getString(R.string.wed), this.activity.getString(R.string.thu), this.activity.getString(R.string.fri),
				this.activity.getString(R.string.sat)};
		this.dayNames = new String[]{this.activity.getString(R.string.sunday), this.activity.getString(R.string.monday), this.activity.getString(R.string.tuesday),
				this.activity.getString(R.string.wednesday), this.activity.getString(R.string.thursday), this.activity.getString(R.string.friday),
				this.activity.getString(R.string.saturday)};

		if (this.unitOfMeasurement == 2) {
			unitLabelW.setText(R.string.cm);
		} else {
			unitLabelW.setText(R.string.in);
		}

		// Watches the height field. Unparsable text is ignored, and a positive value becomes
		// pageHeight.
		this.heightEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float y;
				try {
					y = Float.parseFloat(s.toString());
				} catch (Exception e) {
					return;
				}
				if (y > 0) {
					// BitmapCache.toStoredSize turns the typed height in the chosen unit into the
					// stored page size.
					pageHeight = BitmapCache.toStoredSize(y, unitOfMeasurement);

					float y2 = Math.min(((float) previewWidth) / pageWidth,
							((float) previewHeight) / pageHeight);
					final float x2 = pageWidth * y2;
					final float y3 = pageHeight * y2;
					// Pairs of margins or insets that together exceed the new height are cleared
					// to 0 through their fields, whose watchers store the value and redraw. While
					// loading they are kept.
					if (!loading) {
						// Reset margins that no longer fit the new height
						switch (selectedType) {
							// Types 1, 3 and 5 check both the margins and the frame insets; types
							// 2, 9 and 10 check only the margins, and type 4 only the insets.
							case 1:
							case 3:
							case 5:
								if (borderTop + borderBottom > pageHeight) {
									parameter3Edit.setText(String.valueOf(0.0f));
									parameter4Edit.setText(String.valueOf(0.0f));
								}
								if (gridValueC + columnWidth > pageHeight) {
									parameter7Edit.setText(String.valueOf(0.0f));
									parameter8Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 2:
							case 9:
							case 10:
								if (borderTop + borderBottom > pageHeight) {
									parameter3Edit.setText(String.valueOf(0.0f));
									parameter4Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 4:
								if (gridValueC + columnWidth > pageHeight) {
									parameter7Edit.setText(String.valueOf(0.0f));
									parameter8Edit.setText(String.valueOf(0.0f));
								}
								break;
							default:
								break;
						}
					}
					// updatingPageSize suppresses this per-field redraw while a preset writes
					// both fields. The preset listener then redraws once.
					if (!loading && !updatingPageSize && x2 > 0 && y3 > 0) {
						redrawPreview();
					}
				}
				// Runs after any parsable value, so typing a size re-selects or clears the paper
				// preset.
				if (!updatingPageSize) {
					matchPresetSize();
				}
			}
		});

		this.widthEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float y;
				try {
					y = Float.parseFloat(s.toString());
				} catch (Exception e) {
					return;
				}
				if (y > 0) {
					pageWidth = BitmapCache.toStoredSize(y, unitOfMeasurement);

					float y2 = Math.min(((float) previewWidth) / pageWidth,
							((float) previewHeight) / pageHeight);
					final float x2 = pageWidth * y2;
					final float y3 = pageHeight * y2;
					// Same rules as the height watcher, applied to the left and right margins or
					// insets.
					if (!loading) {
						// Reset margins that no longer fit the new width
						switch (selectedType) {
							case 1:
							case 3:
							case 5:
								if (borderLeft + borderRight > pageWidth) {
									parameter1Edit.setText(String.valueOf(0.0f));
									parameter2Edit.setText(String.valueOf(0.0f));
								}
								if (gridValueA + footerMargin > pageWidth) {
									parameter5Edit.setText(String.valueOf(0.0f));
									parameter6Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 2:
							case 9:
							case 10:
								if (borderLeft + borderRight > pageWidth) {
									parameter1Edit.setText(String.valueOf(0.0f));
									parameter2Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 4:
								if (gridValueA + footerMargin > pageWidth) {
									parameter5Edit.setText(String.valueOf(0.0f));
									parameter6Edit.setText(String.valueOf(0.0f));
								}
								break;
							default:
								break;
						}
					}
					if (!loading && !updatingPageSize && x2 > 0 && y3 > 0) {
						redrawPreview();
					}
				}
				if (!updatingPageSize) {
					matchPresetSize();
				}
			}
		});

		// A palette tap sets the colour of the checked slot and redraws.
		colorPicker.setOnColorClickListener(new ColorPickerSimple.ColorClickListener() {
			@Override
			public void onColorClick(int index, int color) {
				if (color1CheckBox.isChecked()) {
					backgroundColor = color;
				} else if (color2CheckBox.isChecked()) {
					lineColor = color;
				} else if (color3CheckBox.isChecked()) {
					accentColor = color;
				} else if (color4CheckBox.isChecked()) {
					cornerStyle = color;
				} else if (color5CheckBox.isChecked()) {
					patternStyle = color;
				}
				redrawPreview();
			}
		});
		// The five boxes act as radio buttons: clicking one checks it and clears the others.
		this.color1CheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color1CheckBox.setChecked(true);
				color2CheckBox.setChecked(false);
				color3CheckBox.setChecked(false);
				color4CheckBox.setChecked(false);
				color5CheckBox.setChecked(false);
			}
		});
		this.color2CheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color1CheckBox.setChecked(false);
				color2CheckBox.setChecked(true);
				color3CheckBox.setChecked(false);
				color4CheckBox.setChecked(false);
				color5CheckBox.setChecked(false);
			}
		});
		this.color3CheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color1CheckBox.setChecked(false);
				color2CheckBox.setChecked(false);
				color3CheckBox.setChecked(true);
				color4CheckBox.setChecked(false);
				color5CheckBox.setChecked(false);
			}
		});
		this.color4CheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color1CheckBox.setChecked(false);
				color2CheckBox.setChecked(false);
				color3CheckBox.setChecked(false);
				color4CheckBox.setChecked(true);
				color5CheckBox.setChecked(false);
			}
		});
		this.color5CheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color1CheckBox.setChecked(false);
				color2CheckBox.setChecked(false);
				color3CheckBox.setChecked(false);
				color4CheckBox.setChecked(false);
				color5CheckBox.setChecked(true);
			}
		});
		// A maximum of 24 gives the 25 presets that matchPresetSize scans.
		this.paperSizeSeekBar.setMax(24);
		this.paperSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release, the preset's size is written in the current orientation.
				// updatingPageSize keeps the watchers from matching presets or redrawing in
				// between, and one redraw follows.
				if (!matchingPaperSize) {
					updatingPageSize = true;

					if (!landscapeCheckBox.isChecked()) {
						widthEdit.setText(String.valueOf(presetWidths[paperSizeSeekBar.getProgress()]));
						heightEdit.setText(String.valueOf(presetHeights[paperSizeSeekBar.getProgress()]));
						paperSizeSeekBar.setText(AppSettings.paperNames[seekBar.getProgress()]);
					} else {
						// Landscape swaps the preset's width and height.
						widthEdit.setText(String.valueOf(presetHeights[paperSizeSeekBar.getProgress()]));
						heightEdit.setText(String.valueOf(presetWidths[paperSizeSeekBar.getProgress()]));
						paperSizeSeekBar.setText(AppSettings.paperNames[seekBar.getProgress()]);
					}

					updatingPageSize = false;
					redrawPreview();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!matchingPaperSize) {
					paperSizeSeekBar.setText(AppSettings.paperNames[seekBar.getProgress()]);
				}
			}
		});
		// While the finger is down, the parent may not intercept the touch, so a scrolling
		// container does not take over the drag. The bar still handles the event itself.
		this.paperSizeSeekBar.setOnTouchListener(new View.OnTouchListener() {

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
		this.typeSeekBar.setMax(10);
		this.typeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only a change of type reloads; the long press on load reloads the same type.
				if (selectedType != seekBar.getProgress()) {
					loadTemplate(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				typeSeekBar.setText(typeNames[seekBar.getProgress()]);
			}
		});
		this.typeSeekBar.setOnTouchListener(new View.OnTouchListener() {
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
		this.landscapeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!matchingPaperSize) {
					// Flips the current preset between portrait and landscape.
					int x = paperSizeSeekBar.getProgress();
					// Here loading is used instead of updatingPageSize. The margin resets and
					// per-field redraws are skipped, but matchPresetSize still runs in both
					// watchers.
					loading = true;
					if (!isChecked) {
						widthEdit.setText(String.valueOf(presetWidths[x]));
						heightEdit.setText(String.valueOf(presetHeights[x]));
					} else {
						widthEdit.setText(String.valueOf(presetHeights[x]));
						heightEdit.setText(String.valueOf(presetWidths[x]));
					}
					loading = false;

					redrawPreview();
				}
			}
		});
		this.fromPageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The start bar sets the previewed page and pushes the end bar up if needed,
				// keeping start at or below end.
				currentPageNumber = seekBar.getProgress() + 1;
				if (seekBar.getProgress() > toPageSeekBar.getProgress()) {
					toPageSeekBar.setProgress(seekBar.getProgress());
				}
				redrawPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// With a destination, the start bar picks the single page, so its label says page
				// rather than from page.
				if (destinationFile != null) {
					fromPageLabel.setText(activity.getString(R.string.page, progress + 1));
				} else {
					fromPageLabel.setText(activity.getString(R.string.from_page, progress + 1));
				}
			}
		});
		this.fromPageSeekBar.setOnTouchListener(new View.OnTouchListener() {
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
		this.toPageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Moving the end bar below the start pulls the start down with it and previews
				// that page.
				if (seekBar.getProgress() < fromPageSeekBar.getProgress()) {
					fromPageSeekBar.setProgress(seekBar.getProgress());
					currentPageNumber = seekBar.getProgress() + 1;
					redrawPreview();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				toPageLabel.setText(activity.getString(R.string.to_page, progress + 1));
			}
		});
		this.toPageSeekBar.setOnTouchListener(new View.OnTouchListener() {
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
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = true;
				okButton.animateColor();
				float y;
				float x;
				try {
					// A missing or non-positive width or height leaves the dialog open without
					// writing anything.
					y = Float.parseFloat(widthEdit.getText().toString());
					if (y <= 0) {
						return;
					}
					x = Float.parseFloat(heightEdit.getText().toString());
					if (x <= 0) {
						return;
					}
				} catch (Exception e) {
					return;
				}

				// PdfDocument.PageInfo takes its width and height in PostScript points, computed
				// here from the typed values through BitmapCache.toStoredSize.
				final int width = BitmapCache.toStoredSize(y, unitOfMeasurement);
				final int height = BitmapCache.toStoredSize(x, unitOfMeasurement);

				final PdfDocument pdfDocument = new PdfDocument();

				if (destinationFile == null) {
					// New document: one page for each page in the chosen range
					int x2 = -1;
					for (int i = fromPageSeekBar.getProgress(); i <= toPageSeekBar.getProgress(); i++) {
						x2++;
						final PdfDocument.Page page = pdfDocument.startPage(
								new PdfDocument.PageInfo.Builder(width, height, x2).create());
						final Canvas canvas = page.getCanvas();
						// A transparent background is left undrawn, and fillPaint's previous
						// colour is put back afterwards.
						if (backgroundColor != Color.TRANSPARENT) {
							final int temp = fillPaint.getColor();
							fillPaint.setColor(backgroundColor);
							canvas.drawRect(0, 0, width, height, fillPaint);
							fillPaint.setColor(temp);
						}
						// Scale 1 draws in page units, with position i + 1 as the 1-based page.
						drawPattern(canvas, width, height, 1, (i + 1));
						pdfDocument.finishPage(page);
					}

					exportFolder = AppSettings.getExportFolder(true);
					// The file is named after the type bar's text in lower case, so a new document
					// of the same type replaces the earlier file of that name.
					final File file = new File(String.valueOf(exportFolder)
							+ "/" + typeSeekBar.getText().toLowerCase() + ".pdf");
					try {
						FileOutputStream out = new FileOutputStream(file);
						pdfDocument.writeTo(out);
						out.close();
						pdfDocument.close();
					} catch (Exception e) {
						// On a write error the method returns before dismiss(), so no document is
						// opened.
						return;
					}
					// The calendar types pass 0 to openDocument; the others pass 1.
					int selection;
					if (selectedType != 6 && selectedType != 7
							&& selectedType != 8) {
						selection = 1;
					} else {
						selection = 0;
					}
					// The dialog closes before the new document is opened.
					dismiss();
					activity.openDocument(DocumentFile.fromFile(file), null, null, 0,
						0, x2, 0, 0,
						0, 0, selection,
						true, true);
				} else {
					// With a destination, one page is drawn, the one on the start bar, as PDF page
					// 0.
					int x2 = fromPageSeekBar.getProgress();
					final PdfDocument.Page page = pdfDocument.startPage(
							new PdfDocument.PageInfo.Builder(width, height, 0).create());
					final Canvas canvas = page.getCanvas();
					if (backgroundColor != Color.TRANSPARENT) {
						final int temp = fillPaint.getColor();
						fillPaint.setColor(backgroundColor);
						canvas.drawRect(0, 0, width, height, fillPaint);
						fillPaint.setColor(temp);
					}
					drawPattern(canvas, width, height, 1, x2 + 1);
					pdfDocument.finishPage(page);

					try {
						FileOutputStream out = new FileOutputStream(destinationFile);
						pdfDocument.writeTo(out);
						out.close();
						pdfDocument.close();
					} catch (Exception ignored) {
					}
					dismiss();
				}
			}
		});
		this.parameter1Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When the parameter is a decimal length in the chosen unit, it is converted with
				// toPoints. Otherwise it is stored as typed. A parse error or a failed check
				// throws into the catch, which leaves borderLeft unchanged.
				float x;
				try {
					if (parameterDecimal[0]) {
						if (parameterInUnits[0]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					switch (selectedType) {
						case 1:
						case 2:
						case 3:
						case 5:
						case 9:
						case 10:
							// For the margin types, the left margin must leave room for the right
							// one. On a page 595 wide with a right margin of 40, values above 555
							// are refused. Type 4 uses this field as a stroke width and only
							// refuses negatives.
							if ((x < 0 || x > pageWidth - borderRight) && !loading) {
								throw new Exception();
							}
							break;
						case 4:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					borderLeft = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		// When the field loses focus, its text is rewritten from the stored value, so a refused or
		// half-typed entry reverts to the last accepted value. The rewrite passes through the
		// watcher again.
		this.parameter1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter1Edit.getEditableText().clear();
					if (parameterDecimal[0]) {
						if (parameterInUnits[0]) {
							parameter1Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(borderLeft)));
						} else {
							parameter1Edit.getEditableText().append(String.valueOf(borderLeft));
						}
					} else {
						parameter1Edit.getEditableText().append(String.valueOf(Math.round(borderLeft)));
					}
				}
			}
		});
		this.parameter2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[1]) {
						if (parameterInUnits[1]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					switch (selectedType) {
						case 1:
						case 2:
						case 3:
						case 5:
						case 9:
							// Mirror of the parameter1 check: parameter2 may be at most pageWidth
							// minus borderLeft.
							if ((x < 0 || (pageWidth - x) < borderLeft) && !loading) {
								throw new Exception();
							}
							break;
						case 4:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					borderRight = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter2Edit.getEditableText().clear();
					if (parameterDecimal[1]) {
						if (parameterInUnits[1]) {
							parameter2Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(borderRight)));
						} else {
							parameter2Edit.getEditableText().append(String.valueOf(borderRight));
						}
					} else {
						parameter2Edit.getEditableText().append(String.valueOf(Math.round(borderRight)));
					}
				}
			}
		});
		this.parameter3Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[2]) {
						if (parameterInUnits[2]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					switch (selectedType) {
						case 1:
						case 2:
						case 3:
						case 5:
						case 9:
						case 10:
							// The top margin may be at most the page height minus the bottom
							// margin.
							if ((x < 0 || x > pageHeight - borderBottom) && !loading) {
								throw new Exception();
							}
							break;
						case 4:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					borderTop = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter3Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter3Edit.getEditableText().clear();
					if (parameterDecimal[2]) {
						if (parameterInUnits[2]) {
							parameter3Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(borderTop)));
						} else {
							parameter3Edit.getEditableText().append(String.valueOf(borderTop));
						}
					} else {
						parameter3Edit.getEditableText().append(String.valueOf(Math.round(borderTop)));
					}
				}
			}
		});
		this.parameter4Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[3]) {
						if (parameterInUnits[3]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					switch (selectedType) {
						case 1:
						case 2:
						case 3:
						case 5:
						case 9:
						case 10:
							// The bottom margin may be at most the page height minus the top
							// margin.
							if ((x < 0 || (pageHeight - x) < borderTop) && !loading) {
								throw new Exception();
							}
							break;
						case 4:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					borderBottom = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter4Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter4Edit.getEditableText().clear();
					if (parameterDecimal[3]) {
						if (parameterInUnits[3]) {
							parameter4Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(borderBottom)));
						} else {
							parameter4Edit.getEditableText().append(String.valueOf(borderBottom));
						}
					} else {
						parameter4Edit.getEditableText().append(String.valueOf(Math.round(borderBottom)));
					}
				}
			}
		});
		this.parameter5Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[4]) {
						if (parameterInUnits[4]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 5 is the frame's left inset for types 1, 3 and 4, the first line
					// gap for type 2, and the staff count for type 9, which is rounded so 2.6
					// staves become 3.
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
							if ((x < 0 || (pageWidth - x) < footerMargin) && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						case 9:
							x = Math.round(x);
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					gridValueA = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter5Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter5Edit.getEditableText().clear();
					if (parameterDecimal[4]) {
						if (parameterInUnits[4]) {
							parameter5Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(gridValueA)));
						} else {
							parameter5Edit.getEditableText().append(String.valueOf(gridValueA));
						}
					} else {
						parameter5Edit.getEditableText().append(String.valueOf(Math.round(gridValueA)));
					}
				}
			}
		});
		this.parameter6Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[5]) {
						if (parameterInUnits[5]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 6 is the frame's right inset for types 1, 3 and 4, the second gap
					// for type 2 (where 0 ends the group), and the staff height for types 9 and
					// 10.
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
							if ((x < 0 || (pageWidth - x) < gridValueA) && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						case 9:
						case 10:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					footerMargin = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter6Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter6Edit.getEditableText().clear();
					if (parameterDecimal[5]) {
						if (parameterInUnits[5]) {
							parameter6Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(footerMargin)));
						} else {
							parameter6Edit.getEditableText().append(String.valueOf(footerMargin));
						}
					} else {
						parameter6Edit.getEditableText().append(String.valueOf(Math.round(footerMargin)));
					}
				}
			}
		});
		this.parameter7Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[6]) {
						if (parameterInUnits[6]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 7 is the top inset for types 1, 3, 4 and 5, the third gap for type
					// 2, and the gap between staves for types 9 and 10.
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
						case 5:
							if ((x < 0 || x > pageHeight - columnWidth) && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						case 9:
						case 10:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					gridValueC = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter7Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter7Edit.getEditableText().clear();
					if (parameterDecimal[6]) {
						if (parameterInUnits[6]) {
							parameter7Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(gridValueC)));
						} else {
							parameter7Edit.getEditableText().append(String.valueOf(gridValueC));
						}
					} else {
						parameter7Edit.getEditableText().append(String.valueOf(Math.round(gridValueC)));
					}
				}
			}
		});
		this.parameter8Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[7]) {
						if (parameterInUnits[7]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 8 is the bottom inset, the fourth gap for type 2, and the space
					// between groups of staves for types 9 and 10.
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
						case 5:
							if ((x < 0 || x > pageHeight - gridValueC) && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						case 9:
						case 10:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					columnWidth = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter8Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter8Edit.getEditableText().clear();
					if (parameterDecimal[7]) {
						if (parameterInUnits[7]) {
							parameter8Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(columnWidth)));
						} else {
							parameter8Edit.getEditableText().append(String.valueOf(columnWidth));
						}
					} else {
						parameter8Edit.getEditableText().append(String.valueOf(Math.round(columnWidth)));
					}
				}
			}
		});
		this.parameter9Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[8]) {
						if (parameterInUnits[8]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 9 is a spacing that must be positive for types 1, 3, 4 and 5. For
					// type 2 it is the slant spacing, and 0 turns the slants off.
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
						case 5:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					cellSize = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter9Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter9Edit.getEditableText().clear();
					if (parameterDecimal[8]) {
						if (parameterInUnits[8]) {
							parameter9Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(cellSize)));
						} else {
							parameter9Edit.getEditableText().append(String.valueOf(cellSize));
						}
					} else {
						parameter9Edit.getEditableText().append(String.valueOf(Math.round(cellSize)));
					}
				}
			}
		});
		this.parameter10Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[9]) {
						if (parameterInUnits[9]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 10 is the slant angle for type 2 and must lie strictly between 0
					// and 180 degrees. For types 1 and 5 it may be 0.
					switch (selectedType) {
						case 1:
						case 5:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if ((x <= 0 || x >= 180) && !loading) {
								throw new Exception();
							}
							break;
						case 3:
						case 4:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					angleValue = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter10Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter10Edit.getEditableText().clear();
					if (parameterDecimal[9]) {
						if (parameterInUnits[9]) {
							parameter10Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(angleValue)));
						} else {
							parameter10Edit.getEditableText().append(String.valueOf(angleValue));
						}
					} else {
						parameter10Edit.getEditableText().append(String.valueOf(Math.round(angleValue)));
					}
				}
			}
		});
		this.parameter11Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[10]) {
						if (parameterInUnits[10]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 11 picks the accented line for type 2, from 0 to 5, and is the
					// zoom factor for type 4, where it must be positive.
					switch (selectedType) {
						case 1:
						case 5:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if ((x < 0 || x > 5) && !loading) {
								throw new Exception();
							}
							break;
						case 4:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					gridValueF = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter11Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter11Edit.getEditableText().clear();
					if (parameterDecimal[10]) {
						if (parameterInUnits[10]) {
							parameter11Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(gridValueF)));
						} else {
							parameter11Edit.getEditableText().append(String.valueOf(gridValueF));
						}
					} else {
						parameter11Edit.getEditableText().append(String.valueOf(Math.round(gridValueF)));
					}
				}
			}
		});
		this.parameter12Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[11]) {
						if (parameterInUnits[11]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 12 is the line thickness and must be positive for types 1, 2, 3
					// and 5.
					switch (selectedType) {
						case 1:
						case 2:
						case 3:
						case 5:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					gridValueG = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter12Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter12Edit.getEditableText().clear();
					if (parameterDecimal[11]) {
						if (parameterInUnits[11]) {
							parameter12Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(gridValueG)));
						} else {
							parameter12Edit.getEditableText().append(String.valueOf(gridValueG));
						}
					} else {
						parameter12Edit.getEditableText().append(String.valueOf(Math.round(gridValueG)));
					}
				}
			}
		});
		this.parameter13Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				float x;
				try {
					if (parameterDecimal[12]) {
						if (parameterInUnits[12]) {
							x = toPoints(Float.parseFloat(s.toString()));
						} else {
							x = Float.parseFloat(s.toString());
						}
					} else {
						x = Float.parseFloat(s.toString());
					}
					// Parameter 13 is a page count for these types and a year for types 6 to 8,
					// rounded to a whole number either way.
					switch (selectedType) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 9:
						case 10:
							x = Math.round(x);
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							countValue = x;
							if (!loading) {
								// A new page count resets the range to all pages from the first
								// one, and updateMaxPages then settles the maxima at the count
								// minus one.
								fromPageSeekBar.setMax(Math.round(countValue));
								fromPageSeekBar.setProgress(0);
								currentPageNumber = fromPageSeekBar.getProgress() + 1;
								toPageSeekBar.setMax(Math.round(countValue));
								toPageSeekBar.setProgress(Math.round(countValue) - 1);
								updateMaxPages();
							}
							break;
						case 6:
						case 8:
							// Years before the Gregorian calendar are rejected
							x = Math.round(x);
							if (x <= 1582) {
								throw new Exception();
							}
							countValue = x;
							if (!loading) {
								updateMaxPages();
							}
							break;
						case 7:
							x = Math.round(x);
							if (x <= 1582) {
								throw new Exception();
							}
							countValue = x;
							if (!loading) {
								// Keep the selected pages on the same dates when the page count changes
								final int oldMax = fromPageSeekBar.getMax();
								final int oldProgress = fromPageSeekBar.getProgress();
								final int oldProgress2 = toPageSeekBar.getProgress();
								updateMaxPages();
								final int newMax = fromPageSeekBar.getMax();
								// Progress 58 is 28 February in both kinds of year, so only later
								// days shift. 1 March is progress 59 in a common year and 60 in a
								// leap year, and switching years moves the selection by one to
								// keep it on 1 March.
								if (oldMax < newMax) {
									if (oldProgress > 58) {
										fromPageSeekBar.setProgress(oldProgress + 1);
										currentPageNumber = fromPageSeekBar.getProgress() + 1;
									}
									if (oldProgress2 > 58) {
										toPageSeekBar.setProgress(oldProgress2 + 1);
									}
								} else if (oldMax > newMax) {
									// Going from a leap year to a common year, 29 February at
									// progress 59 stays at 59 and becomes 1 March.
									if (oldProgress > 59) {
										fromPageSeekBar.setProgress(oldProgress - 1);
										currentPageNumber = fromPageSeekBar.getProgress() + 1;
									}
									if (oldProgress2 > 59) {
										toPageSeekBar.setProgress(oldProgress2 - 1);
									}
								}
							}
							break;
						default:
							countValue = x;
							break;
					}
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter13Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					parameter13Edit.getEditableText().clear();
					if (parameterDecimal[12]) {
						if (parameterInUnits[12]) {
							parameter13Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(countValue)));
						} else {
							parameter13Edit.getEditableText().append(String.valueOf(countValue));
						}
					} else {
						parameter13Edit.getEditableText().append(String.valueOf(Math.round(countValue)));
					}
				}
			}
		});
		this.optionSeekBar.setTextColor(Color.LTGRAY);
		this.optionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the option takes effect: an offset fraction for types 1 to 5, a font
				// for types 6 to 8, and a mode for types 9 and 10.
				switch (selectedType) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						progressFraction = ((float) seekBar.getProgress()) / seekBar.getMax();
						optionSeekBar.setText(optionLabels[selectedType] + " " + progressFraction);
						break;
					case 6:
					case 7:
					case 8:
						// The font file is loaded into typeface only on release; during a drag
						// only the name shown is updated.
						typeface = Typeface.createFromFile(fontFiles.get(seekBar.getProgress()));
						optionSeekBar.setText(fontNames.get(seekBar.getProgress()));
						break;
					case 9:
					case 10:
						progressFraction = seekBar.getProgress();
						optionSeekBar.setText(optionLabels[selectedType] + " " + seekBar.getProgress());
						break;
					default:
						break;
				}
				if (!loading) {
					redrawPreview();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				switch (selectedType) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						// This also runs for programmatic setProgress calls, so progressFraction
						// follows any progress set in code, not only drags.
						progressFraction = ((float) seekBar.getProgress()) / seekBar.getMax();
						optionSeekBar.setText(optionLabels[selectedType] + " " + progressFraction);
						break;
					case 6:
					case 7:
					case 8:
						// For fonts, only the caption follows the drag.
						optionSeekBar.setText(fontNames.get(seekBar.getProgress()));
						break;
					case 9:
					case 10:
						progressFraction = seekBar.getProgress();
						optionSeekBar.setText(optionLabels[selectedType] + " " + seekBar.getProgress());
						break;
					default:
						break;
				}
			}
		});
		this.optionSeekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch(event.getAction()) {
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

		// The end bar applies only to a new multi-page document.
		if (destinationFile == null) {
			this.toPageSeekBar.setVisibility(View.VISIBLE);
			this.toPageLabel.setVisibility(View.VISIBLE);
		} else {
			this.toPageSeekBar.setVisibility(View.INVISIBLE);
			this.toPageLabel.setVisibility(View.INVISIBLE);
		}
		// The label starts at the bar's current maximum plus one; loadTemplate below sets the real
		// range.
		this.toPageLabel.setText(this.activity.getString(R.string.to_page, this.toPageSeekBar.getMax() + 1));
		this.toPageSeekBar.setProgress(this.toPageSeekBar.getMax());

		// Starts on the type stored by the save button's long press, or type 1 if none is stored.
		// This call runs every listener set up above.
		this.loadTemplate(AppSettings.preferences.getInt("DEFAULT_TEMPLATE_TYPE", 1));

		return view;
	}
}
