package com.renratix;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.ImageViewFixedDimension;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.SeekBarText;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import files.FileUtils;

/**
 * Setup, size and pages dialog.
 */

public class PageSetupFragment extends androidx.fragment.app.d_2
{

interface DismissListener {

void onDismiss();
}

private TextView startPageLabel;
private int[] seventhParamVisibility;
private SeekBarDialogs endPageSeekBar;
private int[] eighthParamVisibility;
private float firstParamValue;
private TextView endPageLabel;
private int[] ninthParamVisibility;
private float secondParamValue;
private int[] tenthParamVisibility;
private float thirdParamValue;
private int[] eleventhParamVisibility;
private float fourthParamValue;
private String[] monthNames;
private int[] twelfthParamVisibility;
private float fifthParamValue;
private int[] thirteenthParamVisibility;
private float sixthParamValue;
private int[] variantVisibility;
private float seventhParamValue;
private String[] dayNames;
private int[] pageSelectionVisibility;
private float eighthParamValue;
private String[] shortDayNames;
private int[] firstOptionVisibility;
private float ninthParamValue;
private SeekBarText templateSeekBar;
private int[] secondOptionVisibility;
private float tenthParamValue;
private String[] templateNames;
private int[] thirdOptionVisibility;
private float eleventhParamValue;
private int[] firstOptionDefaults;
private int[] fourthOptionVisibility;
private float twelfthParamValue;
private int[] secondOptionDefaults;
private int[] fifthOptionVisibility;
private float pagesOrYear;
private int[] thirdOptionDefaults;
private EditText firstParamEdit;
private float thirteenthParamValue;
private int[] fourthOptionDefaults;
private EditText secondParamEdit;
private boolean applyingTemplate;
private int[] fifthOptionDefaults;
private EditText thirdParamEdit;
private File outputFile;
private float[] firstParamDefaults;
private EditText fourthParamEdit;
private int previewLeft;
private float[] secondParamDefaults;
private EditText fifthParamEdit;
private int previewTop;
private float[] thirdParamDefaults;
private EditText sixthParamEdit;
private int previewRight;
private float[] fourthParamDefaults;
private EditText seventhParamEdit;
private int previewBottom;
private float[] fifthParamDefaults;
private EditText eighthParamEdit;
private int previewColor;
private float[] sixthParamDefaults;
private EditText ninthParamEdit;
private boolean[] paramsEnabled;
private float[] seventhParamDefaults;
private EditText tenthParamEdit;
private boolean[] paramsEnabledAlternate;
private float[] eighthParamDefaults;
private EditText eleventhParamEdit;
private Typeface selectedTypeface;
private float[] ninthParamDefaults;
private EditText twelfthParamEdit;
private float[] tenthParamDefaults;
private EditText thirteenthParamEdit;
private float[] eleventhParamDefaults;
private SeekBarText variantSeekBar;
private float[] twelfthParamDefaults;
private TextView firstParamLabel;
androidx.activity.result.c_2<Intent> fileLauncher;
private float[] thirteenthParamDefaults;
private TextView secondParamLabel;
androidx.activity.result.c_2<Intent> fontPickerLauncher;
private int[] variantDefaults;
private TextView thirdParamLabel;
private int[] variantCounts;
private TextView fourthParamLabel;
private ActivityLibrary activity;
private String[] firstParamLabels;
private TextView fifthParamLabel;
private ImageViewFixedDimension previewImage;
private String[] secondParamLabels;
private TextView sixthParamLabel;
private EditText widthEdit;
private String[] thirdParamLabels;
private TextView seventhParamLabel;
private EditText heightEdit;
private String[] fourthParamLabels;
private TextView eighthParamLabel;
private SeekBarText paperSizeSeekBar;
private String[] fifthParamLabels;
private TextView ninthParamLabel;
private int paperWidthPx;
private String[] sixthParamLabels;
private TextView tenthParamLabel;
private int paperHeightPx;
private String[] seventhParamLabels;
private TextView eleventhParamLabel;
private CheckBox landscapeCheck;
private String[] eighthParamLabels;
private TextView twelfthParamLabel;
private CheckBox firstOptionCheck;
private String[] ninthParamLabels;
private TextView thirteenthParamLabel;
private CheckBox secondOptionCheck;
private String[] tenthParamLabels;
private CheckBox thirdOptionCheck;
private String[] eleventhParamLabels;
private CheckBox fourthOptionCheck;
private String[] twelfthParamLabels;
private Calendar calendar;
private CheckBox fifthOptionCheck;
private String[] thirteenthParamLabels;
private byte selectedUnit;
private ButtonSimpleIcon browseButton;
private String[] variantNames;
private ButtonSimpleIcon okButton;
private Paint previewPaint;
private int[] firstParamVisibility;
private ButtonSimpleIcon cancelButton;
private Paint borderPaint;
private int[] secondParamVisibility;
private int fontCount;
private File backgroundFile;
private int[] thirdParamVisibility;
private int previewWidth;
private float[] paperWidths;
private int[] fourthParamVisibility;
private int previewHeight;
private float[] paperHeights;
private int[] fifthParamVisibility;
private int templateType;
private SeekBarDialogs startPageSeekBar;
private int[] sixthParamVisibility;
private int[] daysInMonth;
boolean changed = false;
private final Paint paint = new Paint();
private final Canvas canvas = new Canvas();
/**
 * Month lengths from January to December, with February at 28 here and 29 in the leap table.
 */
private final int[] daysInMonthCommon = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
private final int[] daysInMonthLeap = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
private final List<String> fontNames = new ArrayList<>();
private final List<File> fontFiles = new ArrayList<>();
/**
 * Start page is one-based, matching start bar progress + 1.
 */
private int startPage = 1;
private boolean matchingPaperSize = false;
private boolean stateRestored = false;
private DismissListener dismissListener = null;

private void setTemplate(int templateType)
{
    // updatePageCount reads this flag, so it must stay true until every control below has been
    // reset.
    applyingTemplate = true;
    this.templateType = templateType;
    templateSeekBar.setProgress(templateType);
    // templateType indexes every per-template array below, so each array needs an entry for every
    // template.
    variantSeekBar.setMax(variantCounts[templateType]);
    switch (templateType)
    {
        case 0:
            // The last flag is false for every template. Where both names share one array, a later
            // write through either one changes both.
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, false, true, true, true, true, true, true, true, false};
            break;
        case 1:
        case 3:
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        case 2:
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, false, false, true, false};
            break;
        case 4:
            // Only template 4 keeps a separate alternate set, differing at index 10.
            paramsEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            paramsEnabledAlternate = new boolean[]{true, true, true, true, true, true, true, true, true, true, false, true, false};
            break;
        case 5:
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, false, false, true, false};
            break;
        case 6:
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        case 7:
        case 8:
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        case 9:
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, false, true, true, true, true, true, true, true, false};
            break;
        case 10:
            paramsEnabledAlternate = paramsEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, false};
            break;
        // An unknown type leaves the previous enabled flags in place.
        default:
            break;
    }
    firstParamLabel.setTypeface(AppGlobals.uiTypeface);
    secondParamLabel.setTypeface(AppGlobals.uiTypeface);
    thirdParamLabel.setTypeface(AppGlobals.uiTypeface);
    fourthParamLabel.setTypeface(AppGlobals.uiTypeface);
    fifthParamLabel.setTypeface(AppGlobals.uiTypeface);
    sixthParamLabel.setTypeface(AppGlobals.uiTypeface);
    seventhParamLabel.setTypeface(AppGlobals.uiTypeface);
    eighthParamLabel.setTypeface(AppGlobals.uiTypeface);
    ninthParamLabel.setTypeface(AppGlobals.uiTypeface);
    tenthParamLabel.setTypeface(AppGlobals.uiTypeface);
    eleventhParamLabel.setTypeface(AppGlobals.uiTypeface);
    twelfthParamLabel.setTypeface(AppGlobals.uiTypeface);
    thirteenthParamLabel.setTypeface(AppGlobals.uiTypeface);
    firstParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    secondParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    thirdParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    fourthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    fifthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    sixthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    seventhParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    eighthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    ninthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    tenthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    eleventhParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    twelfthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    thirteenthParamEdit.getPaint().setTypeface(AppGlobals.uiTypeface);
    variantSeekBar.setTypeface(AppGlobals.uiTypeface);
    firstParamLabel.setText(firstParamLabels[templateType]);
    secondParamLabel.setText(secondParamLabels[templateType]);
    thirdParamLabel.setText(thirdParamLabels[templateType]);
    fourthParamLabel.setText(fourthParamLabels[templateType]);
    fifthParamLabel.setText(fifthParamLabels[templateType]);
    sixthParamLabel.setText(sixthParamLabels[templateType]);
    seventhParamLabel.setText(seventhParamLabels[templateType]);
    eighthParamLabel.setText(eighthParamLabels[templateType]);
    ninthParamLabel.setText(ninthParamLabels[templateType]);
    tenthParamLabel.setText(tenthParamLabels[templateType]);
    eleventhParamLabel.setText(eleventhParamLabels[templateType]);
    twelfthParamLabel.setText(twelfthParamLabels[templateType]);
    thirteenthParamLabel.setText(thirteenthParamLabels[templateType]);
    firstOptionCheck.setVisibility(firstOptionVisibility[templateType]);
    secondOptionCheck.setVisibility(secondOptionVisibility[templateType]);
    thirdOptionCheck.setVisibility(thirdOptionVisibility[templateType]);
    fourthOptionCheck.setVisibility(fourthOptionVisibility[templateType]);
    fifthOptionCheck.setVisibility(fifthOptionVisibility[templateType]);
    // Switching template always resets the options to the first one checked and the rest
    // unchecked, dropping any earlier choice.
    firstOptionCheck.setChecked(true);
    secondOptionCheck.setChecked(false);
    thirdOptionCheck.setChecked(false);
    fourthOptionCheck.setChecked(false);
    fifthOptionCheck.setChecked(false);
    firstParamEdit.setVisibility(firstParamVisibility[templateType]);
    firstParamLabel.setVisibility(firstParamVisibility[templateType]);
    secondParamEdit.setVisibility(secondParamVisibility[templateType]);
    secondParamLabel.setVisibility(secondParamVisibility[templateType]);
    thirdParamEdit.setVisibility(thirdParamVisibility[templateType]);
    thirdParamLabel.setVisibility(thirdParamVisibility[templateType]);
    fourthParamEdit.setVisibility(fourthParamVisibility[templateType]);
    fourthParamLabel.setVisibility(fourthParamVisibility[templateType]);
    fifthParamEdit.setVisibility(fifthParamVisibility[templateType]);
    fifthParamLabel.setVisibility(fifthParamVisibility[templateType]);
    sixthParamEdit.setVisibility(sixthParamVisibility[templateType]);
    sixthParamLabel.setVisibility(sixthParamVisibility[templateType]);
    seventhParamEdit.setVisibility(seventhParamVisibility[templateType]);
    seventhParamLabel.setVisibility(seventhParamVisibility[templateType]);
    eighthParamEdit.setVisibility(eighthParamVisibility[templateType]);
    eighthParamLabel.setVisibility(eighthParamVisibility[templateType]);
    ninthParamEdit.setVisibility(ninthParamVisibility[templateType]);
    ninthParamLabel.setVisibility(ninthParamVisibility[templateType]);
    tenthParamEdit.setVisibility(tenthParamVisibility[templateType]);
    tenthParamLabel.setVisibility(tenthParamVisibility[templateType]);
    eleventhParamEdit.setVisibility(eleventhParamVisibility[templateType]);
    eleventhParamLabel.setVisibility(eleventhParamVisibility[templateType]);
    twelfthParamEdit.setVisibility(twelfthParamVisibility[templateType]);
    twelfthParamLabel.setVisibility(twelfthParamVisibility[templateType]);
    thirteenthParamEdit.setVisibility(thirteenthParamVisibility[templateType]);
    thirteenthParamLabel.setVisibility(thirteenthParamVisibility[templateType]);
    variantSeekBar.setVisibility(variantVisibility[templateType]);
    startPageSeekBar.setVisibility(pageSelectionVisibility[templateType]);
    startPageLabel.setVisibility(pageSelectionVisibility[templateType]);
    // This is cleared only on normal return; an exception above leaves it true.
    applyingTemplate = false;
}

//returns the number of pages of the current template and updates the page seek bars
private int updatePageCount()
{
    int pageCount;
    switch (templateType)
    {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
            // A background file limits these templates to a single page, whatever pagesOrYear
            // holds.
            if (backgroundFile != null)
            {
                pageCount = 1;
                break;
            }
            // For these templates pagesOrYear is a page count and is rounded, so 9.6 gives 10
            // pages.
            pageCount = Math.round(pagesOrYear);
            break;
        case 6:
            pageCount = 12;
            break;
        case 7:
            {
                pageCount = 365;
                int round = Math.round(pagesOrYear);
                //leap year
                if (round % 4 == 0 && (round % 100 != 0 || round % 400 == 0))
                {
                    pageCount = 366;
                    // daysInMonth is only reassigned here and for the common-year table below, so
                    // it follows the year of the last daily template computed.
                    daysInMonth = daysInMonthLeap;
                    break;
                }
                daysInMonth = daysInMonthCommon;
                break;
            }
        case 8:
            {
                // Weekly pages default to 53. This case leaves daysInMonth as it was.
                pageCount = 53;
                int round = Math.round(pagesOrYear);
                if (round % 4 == 0 && (round % 100 != 0 || round % 400 == 0))
                {
                    //a leap year starting on Saturday spans 54 weeks
                    calendar.setTime(new Date(round -= 1900, 0, 1));
                    // Calendar field 7 is DAY_OF_WEEK and value 7 is SATURDAY. The Date built just
                    // above takes its year minus 1900, with month 0 for January. For example, 2000
                    // is a leap year whose 1 January falls on a Saturday, so it gets 54 weekly
                    // pages.
                    if (calendar.get(7) == 7)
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
    if (!applyingTemplate)
    {
        if (backgroundFile != null)
        {
            // With a background the start bar is clamped to pageCount but its max is left
            // unchanged, and the end bar is not touched.
            int min = Math.min(this.startPageSeekBar.getProgress() + 1, pageCount);
            this.startPageSeekBar.setProgress(min - 1);
            startPage = this.startPageSeekBar.getProgress() + 1;
        }
        else
        {
            // Progress is zero-based and page = progress + 1. Both bars are clamped to the new
            // count, so start page 400 becomes 365 when the count drops to 365.
            int min = Math.min(this.startPageSeekBar.getProgress() + 1, pageCount);
            SeekBar seekBar = this.startPageSeekBar;
            int maxProgress = pageCount - 1;
            // The max is raised or lowered before the progress is set, so the clamped value is
            // measured against the new range.
            seekBar.setMax(maxProgress);
            this.startPageSeekBar.setProgress(min - 1);
            startPage = this.startPageSeekBar.getProgress() + 1;
            int endMin = Math.min(endPageSeekBar.getProgress() + 1, pageCount);
            endPageSeekBar.setMax(maxProgress);
            endPageSeekBar.setProgress(endMin - 1);
        }
    }
    else
    {
        // While a template is being applied only the ranges change, and startPage keeps its
        // previous value.
        SeekBar seekBar = this.startPageSeekBar;
        int maxProgress = pageCount - 1;
        seekBar.setMax(maxProgress);
        endPageSeekBar.setMax(maxProgress);
    }
    return pageCount;
}

//returns the index of the default font, copying it from the assets if it is not listed yet
private int getDefaultFontIndex()
{
    // Only the first fontCount names are searched, so fontCount must match the number of entries
    // in fontNames.
    int found = 0;
    int index;
    for (index = 0; index < fontCount; index++)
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
    // The directory is created first because the asset copy writes into it. fontsPath is joined
    // without a separator, so it must end with one.
    new File(AppGlobals.fontsPath).mkdirs();
    File file = new File(AppGlobals.fontsPath + "Open_Sans_Light.ttf");
    FileUtils.copyAsset(activity.getAssets(), "Open_Sans_Light.ttf", file.getAbsolutePath());
    // The file and the name are appended together, so the same index refers to both lists.
    fontFiles.add(file);
    fontNames.add("Open Sans Light");
    int count = ++fontCount;
    // This marks that the font directory gained a file.
    AppGlobals.fontsChanged = true;
    // The returned index is the newly appended last entry, for example 3 when fontCount was 3
    // before the copy.
    return count - 1;
}

//selects the paper size preset that matches the typed width and height, if any
private void matchPaperSize()
{
    // The flag stays true while the preset bar and landscape box are being set, and is cleared on
    // every return path.
    matchingPaperSize = true;
    // The preset display is cleared first, so unparsable, non-positive or unmatched sizes leave no
    // preset selected and portrait checked.
    paperSizeSeekBar.setText("");
    paperSizeSeekBar.setProgress(0);
    landscapeCheck.setChecked(false);
    float width;
    try
    {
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
    // Zero or negative sizes never match a preset.
    if (!(width <= 0.0F) && !(height <= 0.0F))
    {
        // Exactly 25 presets are scanned, so paperWidths, paperHeights and paperSizeNames each
        // need at least 25 entries.
        for (int i = 0; i < 25; i++)
        {
            float[] widths = this.paperWidths;
            // The match uses exact float equality, so 210 matches a 210 preset but 209.99 does
            // not.
            if (widths[i] == width && paperHeights[i] == height)
            {
                paperSizeSeekBar.setProgress(i);
                paperSizeSeekBar.setText(AppGlobals.paperSizeNames[i]);
                landscapeCheck.setChecked(false);
                matchingPaperSize = false;
                return;
            }
            // Swapped dimensions select the same preset with landscape checked. Portrait is tested
            // first, so a square preset is always reported as portrait.
            if (widths[i] == height && paperHeights[i] == width)
            {
                paperSizeSeekBar.setProgress(i);
                paperSizeSeekBar.setText(AppGlobals.paperSizeNames[i]);
                landscapeCheck.setChecked(true);
                matchingPaperSize = false;
                return;
            }
        }
        matchingPaperSize = false;
        return;
    }
    matchingPaperSize = false;
}

}
