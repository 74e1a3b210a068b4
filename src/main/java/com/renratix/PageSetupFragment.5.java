package com.renratix;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.ImageViewFixedDimension;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.SeekBarText;
import com.renratix.user_interface.color_picker.ColorPickerSimple;
import document.FileDocument;
import fonts.FontLoader;
import res.DrawableLoader;
import app.selectionbar.Toaster;
import util.BitmapCache;
import util.FileUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Dialog for choosing page size, template type, colors and per-type parameters. It draws a preview
 * and writes the result as a PDF. Every per-type array has 11 entries, indexed by selectedType
 * from 0 to 10, to match typeSeekBar's max of 10.
 */
public class PageSetupFragment extends DialogFragment {
	private ActivityLibrary activity;
	private ImageViewFixedDimension previewImage;
	private EditText widthEdit;
	private EditText heightEdit;
	private SeekBarText paperSizeSeekBar;
	private int previewWidth;
	private int previewHeight;
	private CheckBox landscapeCheckBox;
	private CheckBox color1CheckBox;
	private CheckBox color2CheckBox;
	private CheckBox color3CheckBox;
	private CheckBox color4CheckBox;
	private CheckBox color5CheckBox;
	private ButtonSimpleIcon okButton;
	private ButtonSimpleIcon saveButton;
	private ButtonSimpleIcon loadButton;
	private Paint paint;
	private Paint dashedPaint;
	private File destinationFile;
	private float[] presetWidths;
	private float[] presetHeights;
	private SeekBarDialogs fromPageSeekBar;
	private TextView fromPageLabel;
	private SeekBarDialogs toPageSeekBar;
	private TextView toPageLabel;
	private String[] monthNames;
	private String[] shortDayNames;
	private String[] dayNames;
	private SeekBarText typeSeekBar;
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
	private String[] parameter14Names;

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
	private SeekBarText parameter14SeekBar;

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

	private Calendar calendar;
	private byte unitOfMeasurement;
	private int fontCount;
	private int pageWidth;
	private int pageHeight;
	private int selectedType;

	private float parameter1Value;
	private float parameter2Value;
	private float parameter3Value;
	private float parameter4Value;
	private float parameter5Value;
	private float parameter6Value;
	private float parameter7Value;
	private float parameter8Value;
	private float parameter9Value;
	private float parameter10Value;
	private float parameter11Value;
	private float parameter12Value;
	private float parameter13Value;
	private float parameter14Value;

	private boolean loading;
	private File exportFolder;
	private int color1;
	private int color2;
	private int color3;
	private int color4;
	private int color5;
	// Whether a parameter accepts decimals, and whether it is a length in the chosen unit
	private boolean[] parameterDecimal;
	private boolean[] parameterInUnits;
	private Typeface fontTypeface;

	ActivityResultLauncher<Intent> openTemplateLauncher;
	ActivityResultLauncher<Intent> saveTemplateLauncher;

	boolean confirmed = false;
	private final List<String> fontNames = new ArrayList<>();
	private final List<File> fontFiles = new ArrayList<>();
	/**
	 * This page number is 1-based: progress + 1.
	 */
	private int currentPageNumber = 1;
	/**
	 * When true, the paper-size and landscape listeners do nothing.
	 */
	private boolean ignoreSeekBars = false;
	/**
	 * Set only while a paper preset writes both size fields.
	 */
	private boolean applyingPaperSize = false;

	interface DismissListener {
		void onDismiss();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.dialog_import_custom_layout, container, false);

		Dialog dialog = M1();
		dialog.setCanceledOnTouchOutside(true);
		Window window = M1().getWindow();
		// Layout direction comes from a preference and defaults to left-to-right.
		if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true)) {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		} else {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		// The keyboard stays hidden when the dialog opens.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		this.calendar = GregorianCalendar.getInstance();

		// activity must be assigned before onCreateView runs; it is dereferenced from here on.
		// destinationFile must also be set by then, because the page visibility arrays below
		// depend on it.
		this.typeNames = new String[]{this.activity.getString(R.string.empty), this.activity.getString(R.string.lined), this.activity.getString(R.string.calligraphy), this.activity.getString(R.string.checked),
				this.activity.getString(R.string.isometric), this.activity.getString(R.string.graph), this.activity.getString(R.string.calendar),
				this.activity.getString(R.string.agenda), this.activity.getString(R.string.agenda_WEEK), this.activity.getString(R.string.music),
				this.activity.getString(R.string.guitar_tab)};
		this.color1Defaults = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.rgb(245, 222, 206), Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
		this.color2Defaults = new int[]{Color.WHITE, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.rgb(235, 200, 180), Color.BLACK, Color.LTGRAY, Color.BLACK, Color.LTGRAY, Color.LTGRAY};
		this.color3Defaults = new int[]{Color.WHITE, Color.rgb(200, 80, 80), Color.LTGRAY, Color.rgb(200, 80, 80), Color.LTGRAY, Color.rgb(227, 185, 169), Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE};
		this.color4Defaults = new int[]{Color.WHITE, Color.WHITE, Color.rgb(200, 80, 80), Color.WHITE, Color.LTGRAY, Color.rgb(225, 159, 143), Color.RED, Color.RED, Color.RED, Color.WHITE, Color.WHITE};
		this.color5Defaults = new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.CYAN, Color.rgb(225, 159, 143), Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
		// A value of -1 appears only for types whose field is hidden (visibility 4), which marks
		// that parameter as unused for the type.
		this.parameter1Defaults = new float[]{-1, 0, 0, 0, 1, 0, -1, -1, -1, 50, 50};
		this.parameter2Defaults = new float[]{-1, 0, 0, 0, 0.5f, 0, -1, -1, -1, 50, 50};
		this.parameter3Defaults = new float[]{-1, 40, 0, 0, 0, 0, -1, -1, -1, 70, 70};
		this.parameter4Defaults = new float[]{-1, 40, 0, 0, 1, 0, -1, -1, -1, 60, 60};
		this.parameter5Defaults = new float[]{-1, 0, 28.34645f, 0, 0, 0, -1, -1, -1, 1, -1};
		this.parameter6Defaults = new float[]{-1, 0, 14.17322f, 0, 0, 0, -1, -1, -1, 22.393702f, 44.787403f};
		this.parameter7Defaults = new float[]{-1, 0, 0, 0, 0, 0, -1, -1, -1, 22.393702f, 28.346457f};
		this.parameter8Defaults = new float[]{-1, 0, 0, 0, 0, 0, -1, -1, -1, 50, 44.787403f};
		this.parameter9Defaults = new float[]{-1, 28.34645f, 14.17322f, 14.17322f, 28.346457f, 2.8346457f, -1, -1, -1, 0, 0};
		// 28.346457 / sqrt(3) ≈ 16.366.
		this.parameter10Defaults = new float[]{-1, 0, 70, 14.17322f, 28.346457f / (float) Math.sqrt(3.0),
				5, -1, -1, -1, 0, 0};
		this.parameter11Defaults = new float[]{-1, 0, 0, -1, 1, 10, -1, -1, -1, 0, 0};
		this.parameter12Defaults = new float[]{-1, 1, 0.5f, 1, -1, 0.5f, -1, -1, -1, 1, 1};
		this.parameter13Defaults = new float[]{5, 5, 5, 5, 5, 5, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.YEAR), 5, 5};
		this.parameter14Defaults = new int[]{0, 90, 0, 50, 0, 50, 0, 0, 0, 0, 0};
		// For types 1 to 5, parameter14Value is progress divided by this max. For types 9 and 10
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
		this.parameter14Names = new String[]{"", this.activity.getString(R.string.offset), this.activity.getString(R.string.offset),
				this.activity.getString(R.string.offset), this.activity.getString(R.string.offset), this.activity.getString(R.string.offset),
				"Open Sans Light", "Open Sans Light", "Open Sans Light", this.activity.getString(R.string.type),
				this.activity.getString(R.string.type)};
		// 0 is View.VISIBLE and 4 is View.INVISIBLE. Hidden fields keep their space in the layout.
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
		// When writing a new document, the page range is shown for every type. When writing into
		// an existing file, the single-page picker appears only for types 6, 7 and 8.
		if (this.destinationFile == null) {
			this.fromPageSeekBarVisibility = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			this.fromPageLabelVisibility = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		} else {
			this.fromPageSeekBarVisibility = new int[]{4, 4, 4, 4, 4, 4, 0, 0, 0, 4, 4};
			this.fromPageLabelVisibility = new int[]{4, 4, 4, 4, 4, 4, 0, 0, 0, 4, 4};
		}
		this.parameter14Visibility = new int[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.parameter13Visibility = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.color2Visibility = new int[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		this.color3Visibility = new int[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4};
		this.color4Visibility = new int[]{4, 4, 0, 4, 0, 0, 0, 0, 0, 4, 4};
		this.color5Visibility = new int[]{4, 4, 4, 4, 0, 0, 4, 4, 4, 4, 4};

		this.previewImage = view.findViewById(R.id.imageView);
		this.previewImage.setBackgroundColor(Color.TRANSPARENT);
		// The preview box is fixed at 4:3. A uiScale of 100 gives 800x600.
		this.previewImage.setFixedSize(Math.round(8 * AppSettings.uiScale), Math.round(6 * AppSettings.uiScale));
		this.previewWidth = Math.round(8 * AppSettings.uiScale);
		this.previewHeight = Math.round(6 * AppSettings.uiScale);

		final ColorPickerSimple colorPicker = view.findViewById(R.id.ColorPicker);
		colorPicker.setup(activity.pickerColors, 3, 8, AppSettings.uiScale);
		colorPicker.setOnColorLongClickListener(new ColorPickerSimple.ColorLongClickListener() {
			@Override
			public void onColorLongClick(int index, int color) {
				int x;
				// The picker dialog starts from the color of the first checked slot, or white if
				// none is checked.
				if (color1CheckBox.isChecked()) {
					x = color1;
				} else if (color2CheckBox.isChecked()) {
					x = color2;
				} else if (color3CheckBox.isChecked()) {
					x = color3;
				} else if (color4CheckBox.isChecked()) {
					x = color4;
				} else if (color5CheckBox.isChecked()) {
					x = color5;
				} else {
					x = Color.WHITE;
				}
				final ColorPickerDialog colorDialog = ColorPickerDialog.open(activity, x, false);
				if (colorDialog != null) {
					colorDialog.setOnDismissListener(new ColorPickerDialog.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Dismissing the dialog changes the palette stored on the activity,
							// not any of color1 to color5.
							int[] colors = activity.pickerColors = colorDialog.colors;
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
		this.okButton.setup(AppSettings.iconSize, DrawableLoader.getDrawable(this.activity, R.drawable.ic_check2), true);
		this.loadButton.setup(AppSettings.iconSize, DrawableLoader.getDrawable(this.activity, R.drawable.ic_load), true);
		this.saveButton.setup(AppSettings.iconSize, DrawableLoader.getDrawable(this.activity, R.drawable.ic_save2), true);
		this.widthEdit.setTextColor(Color.WHITE);
		this.heightEdit.setTextColor(Color.WHITE);
		this.landscapeCheckBox.setTextColor(Color.WHITE);
		this.color1CheckBox.setTextColor(Color.WHITE);
		this.color2CheckBox.setTextColor(Color.WHITE);
		this.color3CheckBox.setTextColor(Color.WHITE);
		this.color4CheckBox.setTextColor(Color.WHITE);
		this.color5CheckBox.setTextColor(Color.WHITE);
		this.paperSizeSeekBar.setTextColor(Color.WHITE);
		this.loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadButton.animateColor();
				try {
					openTemplateLauncher.launch(AppSettings.createOpenDocumentIntent(activity, false,
							getString(R.string.select_template_file), AppSettings.templateMimeType));
				} catch (ActivityNotFoundException e1) {
					Toaster.makeText(activity, getString(R.string.no_application_found_open_documents), 1).show();
				}
			}
		});
		this.loadButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				loadButton.animateColor();
				// A long press reloads the template for the current type.
				loadTemplate(typeSeekBar.getProgress());
				Toaster.makeText(activity, activity.getString(R.string.imported_default_template, typeNames[typeSeekBar.getProgress()]), 1).show();
				return true;
			}
		});
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveButton.animateColor();
				try {
					saveTemplateLauncher.launch(AppSettings.createCreateDocumentIntent(activity,
							getString(R.string.type_filename_template),
							getString(R.string.app_extension, getString(R.string.TEMPLATE)), AppSettings.templateMimeType));
				} catch (ActivityNotFoundException e1) {
					Toaster.makeText(activity, getString(R.string.no_application_found_create_documents), 1).show();
				}
			}
		});
		this.saveButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				saveButton.animateColor();
				final AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
				final SeekBarText seekBar = new SeekBarText(activity, null);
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
						// The label follows the dialog's own seek bar, which picks which type is
						// stored as the default.
						seekBar.setText(typeNames[bar.getProgress()]);
					}
				});
				seekBar.setProgress(AppSettings.preferences.getInt("DEFAULT_TEMPLATE_TYPE", 1));
				seekBar.setText(typeNames[seekBar.getProgress()]);
				// The file path comes from the main typeSeekBar's type, not from the seek bar in
				// this dialog.
				final File defaultFile = new File(
						AppSettings.defaultTemplatePaths[typeSeekBar.getProgress()]);
				FileDocument.fromFile(defaultFile).getUri();
				mBuilder.g(activity.getString(R.string.template_save_default_1));
				mBuilder.k(activity.getString(R.string.template_save_default_2, typeNames[typeSeekBar.getProgress()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// A write failure shows save_failed. The dialog is dismissed in
								// both cases.
								try {
									// Save default
									writeSettings(FileDocument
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
											1).show();
								}
								dialog.dismiss();
							}
						});
				mBuilder.h(activity.getString(R.string.template_save_default_3, typeNames[typeSeekBar.getProgress()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Removes the stored file for the type selected on the main
								// typeSeekBar.
								FileUtils
										.delete(defaultFile);
								dialog.dismiss();
								Toaster.makeText(
										activity,
										activity.getString(
												R.string.default_template_to_factory,
												typeNames[typeSeekBar
														.getProgress()]),
										1).show();
							}
						});
				mBuilder.i(activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Restores the stored type before dismissing, so the dismiss
								// listener writes back the unchanged value.
								seekBar.setProgress(AppSettings.preferences.getInt("DEFAULT_TEMPLATE_TYPE", 1));
								dialog.dismiss();
							}
						});
				mBuilder.n(seekBar);
				final AlertDialog alertDialog = mBuilder.a();
				alertDialog.getWindow().setBackgroundDrawable(
						DrawableLoader.getDrawable(activity, R.drawable.background_dialogs));
				alertDialog.show();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// This runs on every dismissal, including cancel, and stores the dialog
						// seek bar's type.
						SharedPreferences.Editor editor = AppSettings.preferences.edit();
						editor.putInt(
								"DEFAULT_TEMPLATE_TYPE",
								seekBar.getProgress());
						editor.apply();
					}
				});

				// These lookups come after alertDialog.show(), because the dialog's message and
				// button views exist only once it is shown.
				final TextView tt = alertDialog.findViewById(android.R.id.message);
				final Button b1 = alertDialog.findViewById(android.R.id.button1);
				final Button b2 = alertDialog.findViewById(android.R.id.button2);
				final Button b3 = alertDialog.findViewById(android.R.id.button3);

				tt.getPaint().setTypeface(AppSettings.typeface);
				b1.getPaint().setTypeface(AppSettings.typeface);
				b2.getPaint().setTypeface(AppSettings.typeface);
				b3.getPaint().setTypeface(AppSettings.typeface);
				AppSettings.styleMessage(tt);
				AppSettings.styleButton(b1);
				AppSettings.styleButton(b2);
				AppSettings.styleButton(b3);
				return true;
			}
		});
		FontLoader.loadFonts(this.fontNames, this.fontFiles);
		this.fontCount = this.fontFiles.size();
		this.widthEdit.setEnabled(true);
		this.heightEdit.setEnabled(true);
		// Color slot 1 starts selected. The checkbox click listeners below keep exactly one slot
		// checked.
		this.color1CheckBox.setChecked(true);
		this.color1 = Color.WHITE;

		final TextView unitLabelH = view.findViewById(R.id.textViewMeasureUnitH);
		final TextView unitLabelW = view.findViewById(R.id.textViewMeasureUnitW);
		// A unit of 2 selects centimetre presets and labels. Any other value selects inches.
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
		this.parameter14SeekBar = view.findViewById(R.id.seekBarParameter14);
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
		this.paint = new Paint();
		this.paint.setTypeface(AppSettings.typeface);
		this.paint.setHinting(Paint.HINTING_ON);
		this.paint.setAntiAlias(true);
		this.dashedPaint = new Paint();
		this.dashedPaint.setAntiAlias(true);
		// The dash pattern is 5 on, 5 off.
		this.dashedPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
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
					pageHeight = BitmapCache.unitsToPoints(y, unitOfMeasurement);

					// Scale that fits the page inside the fixed preview box. With an 800x600 box
					// and a 595x842 page, the scale is min(1.345, 0.713) = 0.713, which draws
					// about 424x600. While the other dimension is still 0, the product is 0 (or
					// NaN), so the x2 > 0 && y3 > 0 check below skips the redraw.
					float y2 = Math.min(((float) previewWidth) / pageWidth,
							((float) previewHeight) / pageHeight);
					final float x2 = pageWidth * y2;
					final float y3 = pageHeight * y2;
					if (!loading) {
						// Reset margins that no longer fit the new height
						switch (selectedType) {
							case 1:
							case 3:
							case 5:
								if (parameter3Value + parameter4Value > pageHeight) {
									parameter3Edit.setText(String.valueOf(0.0f));
									parameter4Edit.setText(String.valueOf(0.0f));
								}
								if (parameter7Value + parameter8Value > pageHeight) {
									parameter7Edit.setText(String.valueOf(0.0f));
									parameter8Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 2:
							case 9:
							case 10:
								if (parameter3Value + parameter4Value > pageHeight) {
									parameter3Edit.setText(String.valueOf(0.0f));
									parameter4Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 4:
								if (parameter7Value + parameter8Value > pageHeight) {
									parameter7Edit.setText(String.valueOf(0.0f));
									parameter8Edit.setText(String.valueOf(0.0f));
								}
								break;
							default:
								break;
						}
					}
					// applyingPaperSize suppresses this per-field redraw while a preset writes
					// both fields. The preset listener then redraws once.
					if (!loading && !applyingPaperSize && x2 > 0 && y3 > 0) {
						redrawPreview();
					}
				}
				// This still runs when the number is 0 or negative, but not when the text fails to
				// parse. An empty or partial entry keeps the previous pageHeight and returns
				// before this point.
				if (!applyingPaperSize) {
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
					pageWidth = BitmapCache.unitsToPoints(y, unitOfMeasurement);

					float y2 = Math.min(((float) previewWidth) / pageWidth,
							((float) previewHeight) / pageHeight);
					final float x2 = pageWidth * y2;
					final float y3 = pageHeight * y2;
					if (!loading) {
						// Reset margins that no longer fit the new width
						switch (selectedType) {
							case 1:
							case 3:
							case 5:
								if (parameter1Value + parameter2Value > pageWidth) {
									parameter1Edit.setText(String.valueOf(0.0f));
									parameter2Edit.setText(String.valueOf(0.0f));
								}
								if (parameter5Value + parameter6Value > pageWidth) {
									parameter5Edit.setText(String.valueOf(0.0f));
									parameter6Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 2:
							case 9:
							case 10:
								if (parameter1Value + parameter2Value > pageWidth) {
									parameter1Edit.setText(String.valueOf(0.0f));
									parameter2Edit.setText(String.valueOf(0.0f));
								}
								break;
							case 4:
								if (parameter7Value + parameter8Value > pageHeight) {
									parameter7Edit.setText(String.valueOf(0.0f));
									parameter8Edit.setText(String.valueOf(0.0f));
								}
								break;
							default:
								break;
						}
					}
					if (!loading && !applyingPaperSize && x2 > 0 && y3 > 0) {
						redrawPreview();
					}
				}
				if (!applyingPaperSize) {
					matchPresetSize();
				}
			}
		});

		colorPicker.setOnColorClickListener(new ColorPickerSimple.ColorClickListener() {
			@Override
			public void onColorClick(int index, int color) {
				// A palette click sets only the first checked slot, then redraws.
				if (color1CheckBox.isChecked()) {
					color1 = color;
				} else if (color2CheckBox.isChecked()) {
					color2 = color;
				} else if (color3CheckBox.isChecked()) {
					color3 = color;
				} else if (color4CheckBox.isChecked()) {
					color4 = color;
				} else if (color5CheckBox.isChecked()) {
					color5 = color;
				}
				redrawPreview();
			}
		});
		this.color1CheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click listener is used, not a checked-change listener, so these setChecked
				// calls do not trigger one another.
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
		// 25 presets, indexed 0 to 24. presetWidths, presetHeights and AppSettings.paperNames must
		// each have at least 25 entries.
		this.paperSizeSeekBar.setMax(24);
		this.paperSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!ignoreSeekBars) {
					// While this flag is set, the width and height watchers skip their redraw and
					// matchPresetSize. The margin reset still runs because loading stays false.
					applyingPaperSize = true;

					// Landscape swaps the preset pair, so the width field receives the preset
					// height.
					if (!landscapeCheckBox.isChecked()) {
						widthEdit.setText(String.valueOf(presetWidths[paperSizeSeekBar.getProgress()]));
						heightEdit.setText(String.valueOf(presetHeights[paperSizeSeekBar.getProgress()]));
						paperSizeSeekBar.setText(AppSettings.paperNames[seekBar.getProgress()]);
					} else {
						widthEdit.setText(String.valueOf(presetHeights[paperSizeSeekBar.getProgress()]));
						heightEdit.setText(String.valueOf(presetWidths[paperSizeSeekBar.getProgress()]));
						paperSizeSeekBar.setText(AppSettings.paperNames[seekBar.getProgress()]);
					}

					applyingPaperSize = false;
					redrawPreview();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!ignoreSeekBars) {
					paperSizeSeekBar.setText(AppSettings.paperNames[seekBar.getProgress()]);
				}
			}
		});
		this.paperSizeSeekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the scrolling parent from taking the drag while a finger is down, and
				// gives touch handling back to the parent on release. The event is still passed to
				// the seek bar itself.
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
				// The type label updates during the drag, but the template loads only on release
				// and only when the type changed.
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
				if (!ignoreSeekBars) {
					int x = paperSizeSeekBar.getProgress();
					// Here loading is used instead of applyingPaperSize. The margin resets and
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
				// Keeps from ≤ to by pushing the end of the range forward.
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
				// Keeps from ≤ to by pulling the start back. The preview is redrawn only when the
				// start moves.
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
				// This is set before the size checks, so it stays true even when the checks below
				// return without writing.
				confirmed = true;
				okButton.animateColor();
				float y;
				float x;
				try {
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

				final int width = BitmapCache.unitsToPoints(y, unitOfMeasurement);
				final int height = BitmapCache.unitsToPoints(x, unitOfMeasurement);

				final PdfDocument pdfDocument = new PdfDocument();

				if (destinationFile == null) {
					// New document: one page for each page in the chosen range
					int x2 = -1;
					for (int i = fromPageSeekBar.getProgress(); i <= toPageSeekBar.getProgress(); i++) {
						x2++;
						final PdfDocument.Page page = pdfDocument.startPage(
								new PdfDocument.PageInfo.Builder(width, height, x2).create());
						final Canvas canvas = page.getCanvas();
						// The background fill is skipped for a transparent color1. The paint color
						// is restored so that drawPattern starts with the color it had before.
						if (color1 != Color.TRANSPARENT) {
							final int temp = paint.getColor();
							paint.setColor(color1);
							canvas.drawRect(0, 0, width, height, paint);
							paint.setColor(temp);
						}
						drawPattern(canvas, width, height, 1, (i + 1));
						pdfDocument.finishPage(page);
					}

					exportFolder = AppSettings.getExportFolder(true);
					// The file name is the lowercase type label. A second export of the same type
					// writes over the same file, because FileOutputStream truncates it.
					final File file = new File(String.valueOf(exportFolder)
							+ "/" + typeSeekBar.getText().toLowerCase() + ".pdf");
					try {
						FileOutputStream out = new FileOutputStream(file);
						pdfDocument.writeTo(out);
						out.close();
						pdfDocument.close();
					} catch (Exception e) {
						// On a write error the method returns before K1(), so no document is
						// opened.
						return;
					}
					int selection;
					// Types 6, 7 and 8 pass selection 0; every other type passes 1.
					if (selectedType != 6 && selectedType != 7
							&& selectedType != 8) {
						selection = 1;
					} else {
						selection = 0;
					}
					K1();
					activity.openDocument(FileDocument.fromFile(file), null, null, 0,
						0, x2, 0, 0,
						0, 0, selection,
						true, true);
				} else {
					// When a destination file is set, only one page is written: page index 0,
					// drawn with the number of the page chosen on fromPageSeekBar.
					int x2 = fromPageSeekBar.getProgress();
					final PdfDocument.Page page = pdfDocument.startPage(
							new PdfDocument.PageInfo.Builder(width, height, 0).create());
					final Canvas canvas = page.getCanvas();
					if (color1 != Color.TRANSPARENT) {
						final int temp = paint.getColor();
						paint.setColor(color1);
						canvas.drawRect(0, 0, width, height, paint);
						paint.setColor(temp);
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
					K1();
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
				// throws into the catch, which leaves parameter1Value unchanged.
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
							// parameter1 and parameter2 must fit side by side in pageWidth. With a
							// pageWidth of 595 and parameter2 at 40, parameter1 may be 0 to 555.
							// All range checks are skipped while loading.
							if ((x < 0 || x > pageWidth - parameter2Value) && !loading) {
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
					parameter1Value = x;
					if (!loading) {
						redrawPreview();
					}
				} catch (Exception ignored) {
				}
			}
		});
		this.parameter1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Rewrites the field from the stored value when focus leaves, so text that was
				// rejected goes back to the last accepted value. clear() and append() both fire
				// this field's watcher. The empty text fails to parse and is ignored, and the
				// appended text is parsed again.
				if (!hasFocus) {
					parameter1Edit.getEditableText().clear();
					if (parameterDecimal[0]) {
						if (parameterInUnits[0]) {
							parameter1Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter1Value)));
						} else {
							parameter1Edit.getEditableText().append(String.valueOf(parameter1Value));
						}
					} else {
						parameter1Edit.getEditableText().append(String.valueOf(Math.round(parameter1Value)));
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
							// minus parameter1Value.
							if ((x < 0 || (pageWidth - x) < parameter1Value) && !loading) {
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
					parameter2Value = x;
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
							parameter2Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter2Value)));
						} else {
							parameter2Edit.getEditableText().append(String.valueOf(parameter2Value));
						}
					} else {
						parameter2Edit.getEditableText().append(String.valueOf(Math.round(parameter2Value)));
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
							// parameter3 and parameter4 must fit together in pageHeight, like the
							// width pair.
							if ((x < 0 || x > pageHeight - parameter4Value) && !loading) {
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
					parameter3Value = x;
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
							parameter3Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter3Value)));
						} else {
							parameter3Edit.getEditableText().append(String.valueOf(parameter3Value));
						}
					} else {
						parameter3Edit.getEditableText().append(String.valueOf(Math.round(parameter3Value)));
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
							if ((x < 0 || (pageHeight - x) < parameter3Value) && !loading) {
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
					parameter4Value = x;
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
							parameter4Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter4Value)));
						} else {
							parameter4Edit.getEditableText().append(String.valueOf(parameter4Value));
						}
					} else {
						parameter4Edit.getEditableText().append(String.valueOf(Math.round(parameter4Value)));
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
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
							if ((x < 0 || (pageWidth - x) < parameter5Value) && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						// Type 9 takes a whole number, rounded before the check, and it must be at
						// least 1.
						case 9:
							x = Math.round(x);
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							break;
						default:
							break;
					}
					parameter5Value = x;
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
							parameter5Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter5Value)));
						} else {
							parameter5Edit.getEditableText().append(String.valueOf(parameter5Value));
						}
					} else {
						parameter5Edit.getEditableText().append(String.valueOf(Math.round(parameter5Value)));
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
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
							if ((x < 0 || (pageWidth - x) < parameter5Value) && !loading) {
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
					parameter6Value = x;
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
							parameter6Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter6Value)));
						} else {
							parameter6Edit.getEditableText().append(String.valueOf(parameter6Value));
						}
					} else {
						parameter6Edit.getEditableText().append(String.valueOf(Math.round(parameter6Value)));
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
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
						case 5:
							if ((x < 0 || x > pageHeight - parameter8Value) && !loading) {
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
					parameter7Value = x;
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
							parameter7Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter7Value)));
						} else {
							parameter7Edit.getEditableText().append(String.valueOf(parameter7Value));
						}
					} else {
						parameter7Edit.getEditableText().append(String.valueOf(Math.round(parameter7Value)));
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
					switch (selectedType) {
						case 1:
						case 3:
						case 4:
						case 5:
							if ((x < 0 || x > pageHeight - parameter8Value) && !loading) {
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
					parameter8Value = x;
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
							parameter8Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter8Value)));
						} else {
							parameter8Edit.getEditableText().append(String.valueOf(parameter8Value));
						}
					} else {
						parameter8Edit.getEditableText().append(String.valueOf(Math.round(parameter8Value)));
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
					parameter9Value = x;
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
							parameter9Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter9Value)));
						} else {
							parameter9Edit.getEditableText().append(String.valueOf(parameter9Value));
						}
					} else {
						parameter9Edit.getEditableText().append(String.valueOf(Math.round(parameter9Value)));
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
					switch (selectedType) {
						case 1:
						case 5:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							// For type 2 the value must lie strictly between 0 and 180.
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
					parameter10Value = x;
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
							parameter10Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter10Value)));
						} else {
							parameter10Edit.getEditableText().append(String.valueOf(parameter10Value));
						}
					} else {
						parameter10Edit.getEditableText().append(String.valueOf(Math.round(parameter10Value)));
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
					switch (selectedType) {
						case 1:
						case 5:
							if (x < 0 && !loading) {
								throw new Exception();
							}
							break;
						case 2:
							// For type 2 the value must be between 0 and 5 inclusive.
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
					parameter11Value = x;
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
							parameter11Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter11Value)));
						} else {
							parameter11Edit.getEditableText().append(String.valueOf(parameter11Value));
						}
					} else {
						parameter11Edit.getEditableText().append(String.valueOf(Math.round(parameter11Value)));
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
					parameter12Value = x;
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
							parameter12Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter12Value)));
						} else {
							parameter12Edit.getEditableText().append(String.valueOf(parameter12Value));
						}
					} else {
						parameter12Edit.getEditableText().append(String.valueOf(Math.round(parameter12Value)));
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
					switch (selectedType) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 9:
						case 10:
							// Page counts and years are rounded to whole numbers before the check,
							// whatever parameterDecimal says.
							x = Math.round(x);
							if (x <= 0 && !loading) {
								throw new Exception();
							}
							parameter13Value = x;
							if (!loading) {
								fromPageSeekBar.setMax(Math.round(parameter13Value));
								// For page-count types the range resets to the whole document. A
								// count of 5 gives both bars a max of 5, from progress 0 (page 1)
								// and to progress 4 (page 5).
								fromPageSeekBar.setProgress(0);
								currentPageNumber = fromPageSeekBar.getProgress() + 1;
								toPageSeekBar.setMax(Math.round(parameter13Value));
								toPageSeekBar.setProgress(Math.round(parameter13Value) - 1);
								updateMaxPages();
							}
							break;
						case 6:
						case 8:
							// Years before the Gregorian calendar are rejected
							x = Math.round(x);
							// Unlike the other checks, this one is not skipped while loading, so
							// an early year is rejected even from a loaded template.
							if (x <= 1582) {
								throw new Exception();
							}
							parameter13Value = x;
							if (!loading) {
								updateMaxPages();
							}
							break;
						case 7:
							x = Math.round(x);
							if (x <= 1582) {
								throw new Exception();
							}
							parameter13Value = x;
							if (!loading) {
								// Keep the selected pages on the same dates when the page count changes
								final int oldMax = fromPageSeekBar.getMax();
								final int oldProgress = fromPageSeekBar.getProgress();
								final int oldProgress2 = toPageSeekBar.getProgress();
								updateMaxPages();
								final int newMax = fromPageSeekBar.getMax();
								if (oldMax < newMax) {
									if (oldProgress > 58) {
										fromPageSeekBar.setProgress(oldProgress + 1);
										currentPageNumber = fromPageSeekBar.getProgress() + 1;
									}
									if (oldProgress2 > 58) {
										toPageSeekBar.setProgress(oldProgress2 + 1);
									}
								} else if (oldMax > newMax) {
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
							parameter13Value = x;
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
							parameter13Edit.getEditableText().append(String.valueOf(toDisplayUnitThousandth(parameter13Value)));
						} else {
							parameter13Edit.getEditableText().append(String.valueOf(parameter13Value));
						}
					} else {
						parameter13Edit.getEditableText().append(String.valueOf(Math.round(parameter13Value)));
					}
				}
			}
		});
		this.parameter14SeekBar.setTextColor(Color.LTGRAY);
		this.parameter14SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				switch (selectedType) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						// Types 1 to 5 store the progress as a fraction of the max. The default 90
						// of 100 becomes 0.9.
						parameter14Value = ((float) seekBar.getProgress()) / seekBar.getMax();
						parameter14SeekBar.setText(parameter14Names[selectedType] + " " + parameter14Value);
						break;
					case 6:
					case 7:
					case 8:
						// The typeface file is loaded only when the drag ends. During the drag,
						// onProgressChanged only updates the displayed name. The progress is used
						// as an index into fontFiles and fontNames.
						fontTypeface = Typeface.createFromFile(fontFiles.get(seekBar.getProgress()));
						parameter14SeekBar.setText(fontNames.get(seekBar.getProgress()));
						break;
					case 9:
					case 10:
						// Types 9 and 10 store the raw progress, from 0 to 1 for type 9 and 0 to 7
						// for type 10, following parameter14Max.
						parameter14Value = seekBar.getProgress();
						parameter14SeekBar.setText(parameter14Names[selectedType] + " " + seekBar.getProgress());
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
						// This also runs for programmatic setProgress calls, so parameter14Value
						// follows any progress set in code, not only drags.
						parameter14Value = ((float) seekBar.getProgress()) / seekBar.getMax();
						parameter14SeekBar.setText(parameter14Names[selectedType] + " " + parameter14Value);
						break;
					case 6:
					case 7:
					case 8:
						parameter14SeekBar.setText(fontNames.get(seekBar.getProgress()));
						break;
					case 9:
					case 10:
						parameter14Value = seekBar.getProgress();
						parameter14SeekBar.setText(parameter14Names[selectedType] + " " + seekBar.getProgress());
						break;
					default:
						break;
				}
			}
		});
		this.parameter14SeekBar.setOnTouchListener(new View.OnTouchListener() {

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

		// In single-page mode there is no range, so the end picker is hidden.
		if (destinationFile == null) {
			this.toPageSeekBar.setVisibility(View.VISIBLE);
			this.toPageLabel.setVisibility(View.VISIBLE);
		} else {
			this.toPageSeekBar.setVisibility(View.INVISIBLE);
			this.toPageLabel.setVisibility(View.INVISIBLE);
		}
		// The end of the range starts at the last page, max + 1 in 1-based numbering.
		this.toPageLabel.setText(this.activity.getString(R.string.to_page, this.toPageSeekBar.getMax() + 1));
		this.toPageSeekBar.setProgress(this.toPageSeekBar.getMax());

		// Called last, once every listener above is attached. If no preference is stored, type 1
		// is used.
		this.loadTemplate(AppSettings.preferences.getInt("DEFAULT_TEMPLATE_TYPE", 1));

		return view;
	}
}
