/*
 * Lets the user set a notepad's title, color and first-page background, either creating a new
 * notepad or replacing an existing one in ActivityLibrary. loadNotepad reads the saved PDF
 * templates, plus an existing notepad's own background0, into four parallel lists whose entry i
 * appears at pageSeekBar position i + 1; position 0 is a blank page sized by the width and height
 * fields or a paper preset. Both import buttons add a rendered PDF to these lists, and delete
 * removes one along with its file. refreshPreview keeps the previews, fields and stored size in
 * step with the current position. Save writes or copies the background before dismissing.
 */
package com.renratix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.ImageViewFixedDimension;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.color_picker.ColorPickerSimple;
import util.DrawableLoader;
import app.selectionbar.Toaster;
import util.BitmapCache;
import files.FileUtils;
import tools.PdfReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditNotepadDialog extends DialogFragment {

	private ActivityLibrary libraryActivity;
	/**
	 * Working NotepadInfo built by loadNotepad; edits land here and reach libraryActivity.notepads
	 * only when the save handler passes it to addNotepad or puts it in the list.
	 */
	private NotepadInfo notepad;
	/**
	 * Index into libraryActivity.notepads of the notepad being edited, or -1 for a new one; read
	 * back from the fragment arguments in onCreate.
	 */
	private int notepadIndex;
	/**
	 * Fill color of the blank page at seek position 0, also passed to createBlankPdf on save;
	 * starts white and changes only through the picker while colorCheckBox is checked.
	 */
	private int overlayColor;
	/**
	 * Parallel with backgroundWidths, backgroundHeights and backgroundFiles: entry i is shown at
	 * pageSeekBar position i + 1. A bitmap slot stays null until that entry is rendered, and sizes
	 * are in display units from BitmapCache.toDisplaySize.
	 */
	private final List<Bitmap> backgroundBitmaps = new ArrayList<>();
	private final List<Float> backgroundWidths = new ArrayList<>();
	private final List<Float> backgroundHeights = new ArrayList<>();
	/**
	 * Places the notepad_template label along the preview diagonal; built once in onCreateView and
	 * applied only when the notepad's own background is shown.
	 */
	private final Matrix textMatrix = new Matrix();
	private final Paint bitmapPaint = new Paint();
	private final Paint tintPaint = new Paint();
	private Paint textPaint;
	/**
	 * Preview box in pixels, 8 by 6 times AppSettings.uiScale, which is also the size every PDF
	 * page is rendered at for the lists.
	 */
	private int pageWidth, pageHeight;
	/**
	 * True when the last list entry is the edited notepad's own background0; pageSeekBar max is
	 * then backgroundCount + 1 and that entry sits at the max position.
	 */
	private boolean hasOwnBackground;
	/**
	 * Set while code writes both size fields in one go, so the text watchers skip refreshPreview
	 * and matchPresetToSize skips matching until the single refresh at the end.
	 */
	private boolean updatingFields = false;
	private boolean dimensionsSwapped;
	private String notepadTemplateText;
	private float previewRadius;
	/**
	 * Paper preset sizes in the active unit, indexed by presetSeekBar position 0 to 24.
	 */
	private float[] presetWidths, presetHeights;
	/**
	 * Copied from libraryActivity.measureUnit; 2 selects the centimetre presets and labels, any
	 * other value the inch ones, and it goes into every size conversion.
	 */
	private byte unitSystem;
	private List<File> backgroundFiles = new ArrayList<>();
	/**
	 * Number of template entries, numbered ones plus the default one, never counting the notepad's
	 * own background; the import buttons stop adding once it reaches 20.
	 */
	private int backgroundCount;
	/**
	 * List index of background_default.pdf, or -1 when it is absent or could not be rendered; the
	 * delete handler shifts it down when an earlier entry is removed.
	 */
	private int defaultBackgroundIndex = -1;

	private SeekBarDialogs pageSeekBar, presetSeekBar;
	private TextView presetNameText;
	private TextView createdDateText;
	private ImageViewFixedDimension pageImage, previewImage;
	private EditText widthEdit, heightEdit;
	private CheckBox colorCheckBox, swapDimensionsCheckBox;
	private ButtonSimpleIcon loadButton, specialButton, saveButton, deleteButton;

	/**
	 * The index travels in the arguments bundle, which the fragment keeps across re-creation, and
	 * onCreate reads it back.
	 */
	public static EditNotepadDialog newInstance(int notepadIndex) {
		EditNotepadDialog fragment = new EditNotepadDialog();
		Bundle args = new Bundle();
		args.putInt("notepad_index", notepadIndex);
		fragment.setArguments(args);
		return fragment;
	}

	public static void showDialog(AppCompatActivity activity, int notepadIndex) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Runs queued fragment transactions first so the count below also includes dialogs that
		// are still being added.
		fragmentManager.executePendingTransactions();
		// The dialog is shown only when there is no fragment once pending transactions ran.
		if (fragmentManager.getFragments().size() == 0) {
			EditNotepadDialog dialog = newInstance(notepadIndex);
			dialog.show(fragmentManager, "edit_notepad_dialog");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an ActivityLibrary; the cast throws for any other activity.
		libraryActivity = (ActivityLibrary) getActivity();
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
		notepadIndex = getArguments().getInt("notepad_index");
		// Registered in onCreate because AndroidX needs result launchers registered before the
		// fragment starts; the load button launches it and this callback runs the import.
		importPdfLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
							final Uri uri = result.getData().getData();
							if (uri != null) {
								final ArrayList<Uri> fileArray = new ArrayList<>();
								fileArray.add(uri);
								// The output path is chosen before the scan; the dismiss listener
								// below only reads an import that exists at this path.
								final File outputFile = FileUtils.createUniqueFile("background", "pdf", 0, new File(AppSettings.templateDir));
								// A first scan result of 0 stops the import with the import_1
								// message; otherwise PdfImportDialog is opened for the output
								// path.
								if (AppSettings.importChecker.scan(fileArray)[0] == 0) {
									Toaster.makeText(libraryActivity,
											libraryActivity.getString(R.string.import_1),
											Toast.LENGTH_LONG).show();
								} else {
									final PdfImportDialog dialog = PdfImportDialog.create(libraryActivity, outputFile.getAbsolutePath(), unitSystem, false);
									dialog.setDismissListener(new PdfImportDialog.DismissListener() {
										@Override
										public void onDismiss() {
											// Nothing is added unless the import dialog reports
											// success and the output file exists.
											if (!dialog.succeeded) {
												return;
											}
											if (outputFile.exists()) {
												File backgroundFile = outputFile;
												Bitmap backgroundBitmap;
												int[] pageSize;
												try {
													// Each PdfReader use in this file follows open, then
													// renderPage or getPageSize, then close. Any failure
													// here leaves the lists unchanged and shows
													// import_11 with the file name and exception text.
													PdfReader.open(backgroundFile);
													backgroundBitmap = PdfReader.renderPage(0, pageWidth, pageHeight, false);
													pageSize = PdfReader.getPageSize(0);
													PdfReader.close();
												} catch (Exception e) {
													Toaster.makeText(libraryActivity,
															getString(R.string.import_11,
																	AppSettings.getFileName(libraryActivity, uri),
																	e.toString()), Toast.LENGTH_LONG).show();
													return;
												}
												// With an own background present, the import goes in
												// at index backgroundCount, just before that last
												// entry, so the own background stays at the max
												// position. Example: 3 templates plus own, max 4;
												// the import lands at index 3, count becomes 4, max
												// 5, progress 4 selects it and 5 is still the own
												// background.
												if (hasOwnBackground) {
													backgroundFiles.add(backgroundCount, backgroundFile);
													backgroundWidths.add(backgroundCount, BitmapCache.toDisplaySize(pageSize[0], unitSystem));
													backgroundHeights.add(backgroundCount, BitmapCache.toDisplaySize(pageSize[1], unitSystem));
													backgroundBitmaps.add(backgroundCount, backgroundBitmap);
													backgroundCount++;
													pageSeekBar.setMax(backgroundCount + 1);
													pageSeekBar.setProgress(backgroundCount);
													refreshPreview();
												} else {
													backgroundFiles.add(backgroundFile);
													backgroundWidths.add(BitmapCache.toDisplaySize(pageSize[0], unitSystem));
													backgroundHeights.add(BitmapCache.toDisplaySize(pageSize[1], unitSystem));
													backgroundBitmaps.add(backgroundBitmap);
													backgroundCount++;
													pageSeekBar.setMax(backgroundCount);
													pageSeekBar.setProgress(backgroundCount);
													refreshPreview();
												}
												Toaster.makeText(libraryActivity,
														libraryActivity.getResources().getString(R.string.imported_as_template,
																AppSettings.getFileName(libraryActivity, uri),
																backgroundFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						}
					}
				}
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_edit_notepad_layout, container, false);
		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		// Layout direction follows the LAYOUT_DIRECTION_LTR preference and defaults to
		// left-to-right when it is unset.
		if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true)) {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		} else {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		pageImage = (ImageViewFixedDimension) view.findViewById(R.id.imageView);
		pageImage.setBackgroundColor(Color.TRANSPARENT);
		// With uiScale 100 the page preview is 800 by 600 px and the color preview 560 by 420.
		pageWidth = Math.round(AppSettings.uiScale * 8f);
		pageHeight = Math.round(AppSettings.uiScale * 6f);
		pageImage.setFixedSize(pageWidth, pageHeight);
		previewImage = (ImageViewFixedDimension) view.findViewById(R.id.imageView2);
		previewImage.setFixedSize(Math.round(pageWidth * 0.7f), Math.round(pageHeight * 0.7f));
		// Color preview circle radius, tied to page width: 800 px gives 380.8.
		previewRadius = pageWidth * 0.476f;
		textPaint = new Paint();
		textPaint.setColor(Color.RED);
		textPaint.setAlpha(150);
		textPaint.setHinting(Paint.HINTING_ON);
		textPaint.setAntiAlias(true);
		Rect textBounds = new Rect();
		notepadTemplateText = libraryActivity.getResources().getString(R.string.notepad_template);
		int textSize = 1;
		// Diagonal length and angle from the bottom-left corner; for 800 by 600 px, diag is 1000
		// and atan(0.75) is about 0.6435 rad, or 36.87 degrees.
		float diag = (float) Math.sqrt(pageWidth * pageWidth + pageHeight * pageHeight);
		float angleTextToRtl = (float)Math.atan((float)pageHeight / (float)pageWidth);
		// grow the text until it no longer fits along the diagonal
		while ((diag - textBounds.width()) * Math.sin(angleTextToRtl) > textBounds.height() * Math.cos(angleTextToRtl) && textBounds.width() < diag) {
			// Each pass sets the next whole size and remeasures; bounds start empty, so the first
			// pass always runs. With sin 0.6 and cos 0.8, a 700 by 100 px label keeps growing
			// since 300*0.6 = 180 > 80, while 850 by 120 stops it as 90 < 96, and that last size
			// stays in textPaint.
			textPaint.setTextSize(textSize++);
			textPaint.getTextBounds(notepadTemplateText, 0, notepadTemplateText.length(), textBounds);
		}
		// Steps apply in order: move the origin to the bottom-left corner, rotate about it by the
		// diagonal angle in degrees (negative, so the baseline rises rightward), then shift right
		// by half the unused diagonal, 75 px for an 850 px label on a 1000 px diagonal.
		textMatrix.postTranslate(0, pageHeight);
		textMatrix.postRotate(-angleTextToRtl * 180f / (float)Math.PI, 0f, pageHeight);
		textMatrix.postTranslate((diag - textBounds.width()) * 0.5f, 0f);
		pageSeekBar = (SeekBarDialogs) view.findViewById(R.id.seekBar);
		ColorPickerSimple colorPicker = (ColorPickerSimple) view.findViewById(R.id.ColorPicker);
		colorPicker.setup(AppSettings.paletteColors, 3, 8, AppSettings.uiScale);
		colorPicker.setOnColorLongClickListener(new ColorPickerSimple.ColorLongClickListener() {
			@Override
			public void onColorLongClick(int position, int color) {
				// The color dialog opens on whichever color the picker currently edits; on dismiss
				// its colors array replaces AppSettings.paletteColors and the picker swatches.
				if (colorCheckBox.isChecked()) color = overlayColor;
				else color = notepad.color;
				ColorPickerDialog dialog = ColorPickerDialog.show(libraryActivity, color, false);
				// ColorPickerDialog.show can return null, and then no palette update is attached.
				if (dialog != null) {
					dialog.setOnDismissListener(new ColorPickerDialog.OnDismissListener() {
						@Override
						public void onDismiss() {
							int[] colors = AppSettings.paletteColors = dialog.colors;
							colorPicker.setColors(colors);
						}
					});
				}
			}
		});
		EditText titleEdit = (EditText) view.findViewById(R.id.title);
		widthEdit = (EditText) view.findViewById(R.id.width);
		heightEdit = (EditText) view.findViewById(R.id.height);
		colorCheckBox = (CheckBox) view.findViewById(R.id.color_checkbox);
		float iconScale = AppSettings.uiScale;
		loadButton = (ButtonSimpleIcon) view.findViewById(R.id.load);
		specialButton = (ButtonSimpleIcon) view.findViewById(R.id.special);
		saveButton = (ButtonSimpleIcon) view.findViewById(R.id.save);
		deleteButton = (ButtonSimpleIcon) view.findViewById(R.id.delete);
		// Each icon is copied with newDrawable().mutate() before its color filter is set, so the
		// filter stays off other users of the same loaded drawable.
		Drawable loadDr = DrawableLoader.getDrawable(libraryActivity, R.drawable.ic_import).getConstantState().newDrawable().mutate();
		loadDr.setColorFilter(AppSettings.darkIconColorFilter);
		Drawable extrasDr = DrawableLoader.getDrawable(libraryActivity, R.drawable.ic_import_special).getConstantState().newDrawable().mutate();
		extrasDr.setColorFilter(AppSettings.darkIconColorFilter);
		Drawable deleteDr = DrawableLoader.getDrawable(libraryActivity, R.drawable.ic_trash_forever).getConstantState().newDrawable().mutate();
		deleteDr.setColorFilter(AppSettings.darkIconColorFilter);
		loadButton.setup(iconScale, loadDr, true);
		saveButton.setup(iconScale, DrawableLoader.getDrawable(libraryActivity, R.drawable.ic_check2), true);
		specialButton.setup(iconScale, extrasDr, true);
		deleteButton.setup(iconScale, deleteDr, true);
		presetSeekBar = (SeekBarDialogs) view.findViewById(R.id.seekBar3);
		presetNameText = (TextView) view.findViewById(R.id.textView5);
		swapDimensionsCheckBox = (CheckBox) view.findViewById(R.id.checkBox2);
		createdDateText = (TextView) view.findViewById(R.id.textViewDate);
		TextView measureUnitTextH = (TextView) view.findViewById(R.id.textViewMeasureUnitH);
		TextView measureUnitTextW = (TextView) view.findViewById(R.id.textViewMeasureUnitW);
		unitSystem = libraryActivity.measureUnit;
		if (unitSystem == 2) {
			presetWidths = AppSettings.paperWidthsCm;
			presetHeights = AppSettings.paperHeightsCm;
			measureUnitTextH.setText(R.string.cm);
			measureUnitTextW.setText(R.string.cm);
		} else {
			presetWidths = AppSettings.paperWidthsIn;
			presetHeights = AppSettings.paperHeightsIn;
			measureUnitTextH.setText(R.string.in);
			measureUnitTextW.setText(R.string.in);
		}
		widthEdit.setTextColor(Color.WHITE);
		heightEdit.setTextColor(Color.WHITE);
		titleEdit.setTextColor(Color.WHITE);
		colorCheckBox.setTextColor(Color.WHITE);
		presetNameText.setTextColor(Color.WHITE);
		swapDimensionsCheckBox.setTextColor(Color.WHITE);
		createdDateText.setTextColor(Color.WHITE);
		textPaint.setTypeface(AppSettings.typeface);
		titleEdit.getPaint().setTypeface(AppSettings.typeface);
		widthEdit.getPaint().setTypeface(AppSettings.typeface);
		heightEdit.getPaint().setTypeface(AppSettings.typeface);
		colorCheckBox.getPaint().setTypeface(AppSettings.typeface);
		presetNameText.getPaint().setTypeface(AppSettings.typeface);
		swapDimensionsCheckBox.getPaint().setTypeface(AppSettings.typeface);
		measureUnitTextH.getPaint().setTypeface(AppSettings.typeface);
		measureUnitTextW.getPaint().setTypeface(AppSettings.typeface);
		createdDateText.setTypeface(AppSettings.typeface);
		// Makes sure the template directory exists before loadNotepad scans it and the import
		// buttons pick output files in it.
		new File(AppSettings.templateDir).mkdirs();
		// Must run after pageSeekBar, createdDateText, pageWidth, pageHeight and unitSystem are
		// set, because loadNotepad writes the first two and renders or converts with the rest.
		if (notepadIndex != -1) {
			loadNotepad(libraryActivity.notepads.get(notepadIndex));
		} else {
			loadNotepad(null);
		}
		// notepad is assigned only inside loadNotepad, so the title can be filled only after that
		// call.
		titleEdit.setText(notepad.title);
		titleEdit.setEnabled(true);
		// Initial position: the own background at max, else the default template at
		// defaultBackgroundIndex + 1, else 0 with the notepad's stored size shown in display
		// units.
		if (hasOwnBackground) {
			pageSeekBar.setProgress(pageSeekBar.getMax());
			widthEdit.setEnabled(true);
			heightEdit.setEnabled(true);
		} else if (defaultBackgroundIndex != -1) {
			pageSeekBar.setProgress(defaultBackgroundIndex + 1);
			widthEdit.setEnabled(true);
			heightEdit.setEnabled(true);
			widthEdit.setText(String.valueOf(backgroundWidths.get(pageSeekBar.getProgress() - 1)));
			heightEdit.setText(String.valueOf(backgroundHeights.get(pageSeekBar.getProgress() - 1)));
		} else {
			pageSeekBar.setProgress(0);
			widthEdit.setEnabled(true);
			heightEdit.setEnabled(true);
			widthEdit.setText(String.valueOf(BitmapCache.toDisplaySize(notepad.pageWidths[0], unitSystem)));
			heightEdit.setText(String.valueOf(BitmapCache.toDisplaySize(notepad.pageHeights[0], unitSystem)));
		}
		// Set before the first refreshPreview because position 0 draws the blank page in this
		// color.
		overlayColor = Color.WHITE;
		refreshPreview();
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// backgroundCount includes the default template, so at 20 entries no import
				// starts; loadNotepad itself scans background0.pdf through background19.pdf.
				if (backgroundCount < 20) {
					FragmentManager fragmentManager = libraryActivity.getSupportFragmentManager();
					fragmentManager.executePendingTransactions();
					// Proceeds only when exactly one fragment is attached after pending
					// transactions run, so the picker does not start while any other fragment is
					// present beside this dialog.
					if (fragmentManager.getFragments().size() == 1) {
						loadButton.animateColor();
						try {
							// launch throws ActivityNotFoundException when no app can open
							// documents, and that case is reported with a toast.
							importPdfLauncher.launch(AppSettings.openDocumentIntent(libraryActivity,
									false,
									libraryActivity.getString(R.string.select_document_to_import),
									AppSettings.openMimeTypes));
						} catch (ActivityNotFoundException e) {
							Toaster.makeText(libraryActivity,
									getString(R.string.no_application_found_open_documents_2, "PDF, PNG, JPEG"), Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toaster.makeText(libraryActivity, getString(R.string.no_more_backgrounds, 20), Toast.LENGTH_LONG).show();
				}
			}
		});
		specialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backgroundCount < 20) {
					specialButton.animateColor();
					// showImportDialog may return null, and then no listener is set; on dismiss an
					// entry is added only if inputFile exists.
					final File inputFile = FileUtils.createUniqueFile("background", "pdf", 0, new File(AppSettings.templateDir));
					PageSetupFragment pageSetupFragment = PageSetupFragment.showImportDialog(libraryActivity, inputFile, unitSystem);
					if (pageSetupFragment != null) {
						pageSetupFragment.setDismissListener(new PageSetupFragment.DismissListener() {
							@Override
							public void onDismiss() {
								if (inputFile.exists()) {
									File backgroundFile = inputFile;
									Bitmap backgroundBitmap;
									int[] pageSize;
									try {
										PdfReader.open(backgroundFile);
										backgroundBitmap = PdfReader.renderPage(0, pageWidth, pageHeight, false);
										pageSize = PdfReader.getPageSize(0);
										PdfReader.close();
									} catch (Exception e) {
										Toaster.makeText(libraryActivity,
												libraryActivity.getResources().getString(R.string.import_12, e.toString()), Toast.LENGTH_LONG).show();
										return;
									}
									// Same insert rule as the document import: before the own
									// background when there is one, otherwise appended, and the
									// new entry is selected.
									if (hasOwnBackground) {
										backgroundFiles.add(backgroundCount, backgroundFile);
										backgroundWidths.add(backgroundCount, BitmapCache.toDisplaySize(pageSize[0], unitSystem));
										backgroundHeights.add(backgroundCount, BitmapCache.toDisplaySize(pageSize[1], unitSystem));
										backgroundBitmaps.add(backgroundCount, backgroundBitmap);
										backgroundCount++;
										pageSeekBar.setMax(backgroundCount + 1);
										pageSeekBar.setProgress(backgroundCount);
										refreshPreview();
									} else {
										backgroundFiles.add(backgroundFile);
										backgroundWidths.add(BitmapCache.toDisplaySize(pageSize[0], unitSystem));
										backgroundHeights.add(BitmapCache.toDisplaySize(pageSize[1], unitSystem));
										backgroundBitmaps.add(backgroundBitmap);
										backgroundCount++;
										pageSeekBar.setMax(backgroundCount);
										pageSeekBar.setProgress(backgroundCount);
										refreshPreview();
									}
									Toaster.makeText(libraryActivity,
											libraryActivity.getResources().getString(R.string.imported_as_template_2, backgroundFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				} else {
					Toaster.makeText(libraryActivity, getString(R.string.no_more_backgrounds, 20), Toast.LENGTH_LONG).show();
				}
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveButton.animateColor();
				// Position 0 saves a blank page; both fields must parse to positive numbers,
				// otherwise the handler returns and the dialog stays open unsaved.
				if (pageSeekBar.getProgress() == 0) {
					float requestedWidth;
					float requestedHeight;
					try {
						requestedWidth = Float.parseFloat(widthEdit.getText().toString());
						if (requestedWidth <= 0) return;
						requestedHeight = Float.parseFloat(heightEdit.getText().toString());
						if (requestedHeight <= 0) return;
					} catch (Exception e) {
						return;
					}
					// Sizes are converted back from display units, and the blank PDF is written to
					// a fixed temp path with overlayColor.
					notepad.pageWidths[0] = BitmapCache.toStoredSize(requestedWidth, unitSystem);
					notepad.pageHeights[0] = BitmapCache.toStoredSize(requestedHeight, unitSystem);
					// Busy is cleared on both the success and exception paths; an exception
					// returns before the list refresh and dismiss, leaving the dialog open.
					AppSettings.setBusy(true);
					File tempBackgroundFile = new File(AppSettings.tempPath + "background");
					try {
						BitmapCache.createBlankPdf(
								notepad.pageWidths[0],
								notepad.pageHeights[0],
								overlayColor,
								tempBackgroundFile.getAbsolutePath());
						if (notepadIndex == -1) {
							libraryActivity.addNotepad(notepad, tempBackgroundFile);
						} else {
							// The working notepad is a separate NotepadInfo built in loadNotepad.
							// folderName and thumbnail are carried over from the stored entry
							// before it is replaced in the list.
							notepad.folderName = libraryActivity.notepads.get(notepadIndex).folderName;
							notepad.thumbnail = libraryActivity.notepads.get(notepadIndex).thumbnail;
							libraryActivity.notepads.set(notepadIndex, notepad);
							libraryActivity.updateNotepad(notepadIndex);
							// The notepad folder is rootPath plus currentFolder without its first
							// character plus folderName; background0 is overwritten there and
							// thumbnail0 is rebuilt from page 0 at 512.
							String source = AppSettings.rootPath + libraryActivity.currentFolder.substring(1) + libraryActivity.notepads.get(notepadIndex).folderName;
							File destinationFile = new File(source + "background0");
							FileUtils.copyFile(tempBackgroundFile, destinationFile);
							PdfReader.open(destinationFile);
							PdfReader.saveThumbnail(0, 512, source + "thumbnail0");
							PdfReader.close();
						}
					} catch (Exception e) {
						AppSettings.setBusy(false);
						return;
					}
					AppSettings.setBusy(false);
				} else {
					// A template position stores the selected entry's size, converted from display
					// units, as the first page size.
					notepad.pageWidths[0] = BitmapCache.toStoredSize(backgroundWidths.get(pageSeekBar.getProgress() - 1), unitSystem);
					notepad.pageHeights[0] = BitmapCache.toStoredSize(backgroundHeights.get(pageSeekBar.getProgress() - 1), unitSystem);
					if (notepadIndex == -1) {
						libraryActivity.addNotepad(notepad, backgroundFiles.get(pageSeekBar.getProgress() - 1));
					} else {
						notepad.folderName = libraryActivity.notepads.get(notepadIndex).folderName;
						notepad.thumbnail = libraryActivity.notepads.get(notepadIndex).thumbnail;
						libraryActivity.notepads.set(notepadIndex, notepad);
						libraryActivity.updateNotepad(notepadIndex);
						// When the selection is the own background (hasOwnBackground with progress
						// at max), that file is already in the folder, so nothing is copied and
						// thumbnail0 is left as is; any other entry is copied over background0 and
						// the thumbnail is rebuilt.
						if (!hasOwnBackground || pageSeekBar.getProgress() != pageSeekBar.getMax()) {
							try {
								String source = AppSettings.rootPath + libraryActivity.currentFolder.substring(1) + libraryActivity.notepads.get(notepadIndex).folderName;
								File destinationFile = new File(source + "background0");
								FileUtils.copyFile(backgroundFiles.get(pageSeekBar.getProgress() - 1), destinationFile);
								PdfReader.open(destinationFile);
								PdfReader.saveThumbnail(0, 512, source + "thumbnail0");
								PdfReader.close();
							} catch (Exception e) {
								return;
							}
						}
					}
				}
				// Reached on every successful save: notifies the activity, points the page size
				// adapter at the saved notepad, redraws the list and closes the dialog.
				libraryActivity.onNotepadsChanged();
				((PageSizeAdapter) libraryActivity.pagesList.getAdapter()).setNotepad(notepad);
				libraryActivity.pagesList.invalidateViews();
				dismiss();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteButton.animateColor();
				// refreshPreview shows this button only on template positions, so progress is at
				// least 1 and index points into the lists. Progress drops to 0 before max shrinks
				// and the entry goes; a default at index 3 moves to 2 when index 1 is deleted.
				final int index = pageSeekBar.getProgress() - 1;
				final File file = backgroundFiles.get(index);
				pageSeekBar.setProgress(0);
				int newMaximum = pageSeekBar.getMax();
				if (index == defaultBackgroundIndex) {
					defaultBackgroundIndex = -1;
				} else if (index < defaultBackgroundIndex) {
					defaultBackgroundIndex--;
				}
				pageSeekBar.setMax(newMaximum - 1);
				backgroundBitmaps.remove(index);
				backgroundFiles.remove(index);
				backgroundWidths.remove(index);
				backgroundHeights.remove(index);
				backgroundCount--;
				// The file is removed from disk too, so the next loadNotepad does not list it
				// again.
				FileUtils.delete(file);
				Toaster.makeText(libraryActivity, libraryActivity.getResources().getString(R.string.removed_from_templates, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
				refreshPreview();
			}
		});
		colorPicker.setOnColorClickListener(new ColorPickerSimple.ColorClickListener() {
			@Override
			public void onColorClick(int indexData, int newColor) {
				// With the color box checked, the picker sets the blank page's fill color.
				// Otherwise it sets the notepad's color.
				if (colorCheckBox.isChecked()) {
					overlayColor = newColor;
					refreshPreview();
				} else {
					notepad.color = newColor;
					// Translucent picks become opaque: hue, saturation and value are kept and
					// alpha is forced to 255, so 0x80FF0000 becomes 0xFFFF0000.
					if (Color.alpha(notepad.color) < 255) {
						float[] hsv = new float[3];
						Color.colorToHSV(notepad.color, hsv);
						notepad.color = Color.HSVToColor(255, hsv);
					}
					refreshPreview();
				}
			}
		});
		heightEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int st, int c, int a) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int b, int a) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Only position 0 uses typed sizes; on template positions refreshPreview writes
				// these fields and the stored size itself. Text that fails to parse, or is zero,
				// negative or NaN, is ignored and the last valid size stays.
				if (pageSeekBar.getProgress() == 0) {
					float requested;
					try {
						requested = Float.parseFloat(s.toString());
						if (!(requested > 0)) return;
					} catch (Exception e) {
						return;
					}
					notepad.pageHeights[0] = BitmapCache.toStoredSize(requested, unitSystem);
					if (!updatingFields) {
						refreshPreview();
					}
				}
			}
		});
		widthEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int st, int c, int a) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int b, int a) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as the height watcher, applied to pageWidths[0].
				if (pageSeekBar.getProgress() == 0) {
					float requested;
					try {
						requested = Float.parseFloat(s.toString());
						if (!(requested > 0)) return;
					} catch (Exception e) {
						return;
					}
					notepad.pageWidths[0] = BitmapCache.toStoredSize(requested, unitSystem);
					if (!updatingFields) {
						refreshPreview();
					}
				}
			}
		});
		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int st, int c, int a) {}

			@Override
			public void onTextChanged(CharSequence s, int st, int c, int a) {}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is never written, so the notepad keeps its last non-empty title.
				if (!s.toString().isEmpty()) {
					notepad.title = s.toString();
				}
			}
		});
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Position at the start of the drag, compared on release to skip rendering when the
			// bar ends where it began.
			int progress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				progress = seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Renders only for a changed template position; the new bitmap fills its slot and
				// the slot of the position left behind is set to null, so it is rendered again
				// when revisited.
				if (!(seekBar.getProgress() == 0 || seekBar.getProgress() == progress)) {
					colorCheckBox.setChecked(false);
					try {
						PdfReader.open(backgroundFiles.get(seekBar.getProgress() - 1));
						Bitmap b = PdfReader.renderPage(0, pageWidth, pageHeight, false);
						PdfReader.close();
						if (b == null) {
							// PdfReader.open() was successful
							// but for some reason we could not render a Bitmap
							if (notepadIndex != -1) {
								loadNotepad(libraryActivity.notepads.get(notepadIndex));
							} else {
								loadNotepad(null);
							}
							seekBar.setProgress(0);
							refreshPreview();
							return;
						}
						backgroundBitmaps.set(seekBar.getProgress() - 1, b);
						if (progress != 0) {
							backgroundBitmaps.set(progress - 1, null);
						}
					} catch (Exception e) {
						// An exception from PdfReader is handled like a null bitmap: loadNotepad
						// rebuilds every list and the bar maximum, and the bar falls back to 0.
						if (notepadIndex != -1) {
							loadNotepad(libraryActivity.notepads.get(notepadIndex));
						} else {
							loadNotepad(null);
						}
						seekBar.setProgress(0);
						refreshPreview();
						return;
					}
				}
				// Every release unchecks the swap box and refreshes, including when the bar ends
				// at 0 or where it started.
				swapDimensionsCheckBox.setChecked(false);
				refreshPreview();
			}
		});
		pageSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// From ACTION_DOWN to ACTION_UP the parent is told not to intercept, so a drag
				// stays with the bar; the event still goes to the bar's own onTouchEvent.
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
		// Preset positions are 0 to 24, so presetWidths, presetHeights and AppSettings.paperNames
		// need at least 25 entries, matching the loop in matchPresetToSize.
		presetSeekBar.setMax(24);
		presetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The name label follows the position during a drag; the size fields are rewritten
				// only on release.
				presetNameText.setText(AppSettings.paperNames[progress]);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				presetNameText.setText(AppSettings.paperNames[seekBar.getProgress()]);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the preset size fills both fields, swapped when dimensionsSwapped is
				// set. updatingFields keeps the watchers from refreshing after each field and
				// keeps matchPresetToSize from matching a half-written pair; the watchers still
				// store each size on position 0.
				updatingFields = true;
				int progress = presetSeekBar.getProgress();
				if (!dimensionsSwapped) {
					widthEdit.setText(String.valueOf(presetWidths[progress]));
					heightEdit.setText(String.valueOf(presetHeights[progress]));
				} else {
					widthEdit.setText(String.valueOf(presetHeights[progress]));
					heightEdit.setText(String.valueOf(presetWidths[progress]));
				}
				refreshPreview();
				updatingFields = false;
			}
		});
		// Set after the listener is attached, so if the position changes here onProgressChanged
		// updates the name label.
		presetSeekBar.setProgress(4);
		presetSeekBar.setOnTouchListener(new View.OnTouchListener() {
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
		swapDimensionsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Rewrites both fields from the current preset in the chosen orientation.
				// matchPresetToSize can toggle this box itself, and updatingFields stops the
				// nested refresh from matching again.
				updatingFields = true;
				dimensionsSwapped = isChecked;
				int progress = presetSeekBar.getProgress();
				if (!dimensionsSwapped) {
					widthEdit.setText(String.valueOf(presetWidths[progress]));
					heightEdit.setText(String.valueOf(presetHeights[progress]));
				} else {
					widthEdit.setText(String.valueOf(presetHeights[progress]));
					heightEdit.setText(String.valueOf(presetWidths[progress]));
				}
				presetNameText.setText(AppSettings.paperNames[progress]);
				refreshPreview();
				updatingFields = false;
			}
		});
		return view;
	}

	/**
	 * Rebuilds the working notepad and every background list from disk in a set order: numbered
	 * templates, then the default template, then backgroundCount is fixed, then the own background
	 * is appended past it. A non-null argument must be libraryActivity.notepads.get(notepadIndex),
	 * since the own background path is built from that entry.
	 */
	private void loadNotepad(NotepadInfo paramNotepad) {
		if (paramNotepad == null) {
			this.notepad = new NotepadInfo(libraryActivity);
		} else {
			this.notepad = new NotepadInfo(paramNotepad);
		}
		this.createdDateText.setText(libraryActivity.getString(R.string.created, DateUtils.formatDateTime(libraryActivity, this.notepad.creationTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL)));
		backgroundBitmaps.clear();
		backgroundWidths.clear();
		backgroundHeights.clear();
		this.backgroundFiles = new ArrayList<>();
		// Numbers with no file are skipped, so list indices need not match file numbers. Only the
		// page size is read and the bitmap slot is left null until shown; a file that fails to
		// open or measure is deleted.
		for (int i = 0; i < 20; i++) {
			String templateFileName = "background" + i + ".pdf";
			File templateFile = new File(AppSettings.templateDir + templateFileName);
			if (templateFile.exists()) {
				try {
					PdfReader.open(templateFile);
					int[] pageSize = PdfReader.getPageSize(0);
					PdfReader.close();
					backgroundWidths.add(BitmapCache.toDisplaySize(pageSize[0], unitSystem));
					backgroundHeights.add(BitmapCache.toDisplaySize(pageSize[1], unitSystem));
					backgroundBitmaps.add(null);
					backgroundFiles.add(new File(templateFile.getAbsolutePath()));
				} catch (Exception e) {
					FileUtils.delete(templateFile);
				}
			}
		}
		// The default template follows the numbered ones and defaultBackgroundIndex records its
		// list index; an unreadable file is deleted and the index cleared.
		File defaultBackgroundFile = new File(AppSettings.templateDir + "background_default.pdf");
		if (defaultBackgroundFile.exists()) {
			int[] pageSize;
			try {
				PdfReader.open(defaultBackgroundFile);
				pageSize = PdfReader.getPageSize(0);
				PdfReader.close();
				backgroundWidths.add(BitmapCache.toDisplaySize(pageSize[0], unitSystem));
				backgroundHeights.add(BitmapCache.toDisplaySize(pageSize[1], unitSystem));
				backgroundBitmaps.add(null);
				defaultBackgroundIndex = backgroundFiles.size();
				backgroundFiles.add(new File(defaultBackgroundFile.getAbsolutePath()));
			} catch (Exception e) {
				FileUtils.delete(defaultBackgroundFile);
				defaultBackgroundIndex = -1;
			}
		}
		// Fixed before the own background is appended, so backgroundCount never includes it.
		backgroundCount = backgroundFiles.size();
		if (paramNotepad != null) {
			this.hasOwnBackground = true;
			Bitmap b = null;
			int[] pageSize = new int[2];
			// The own background is background0 in the notepad's folder; if it renders null or
			// throws, the first page falls back to a stored size of 595 by 842 and the bar covers
			// templates only.
			String backgroundPath = AppSettings.rootPath + libraryActivity.currentFolder.substring(1) + libraryActivity.notepads.get(notepadIndex).folderName + "background0";
			File backgroundFile = new File(backgroundPath);
			try {
				PdfReader.open(backgroundFile);
				b = PdfReader.renderPage(0, pageWidth, pageHeight, false);
				pageSize = PdfReader.getPageSize(0);
				PdfReader.close();
			} catch (Exception e) {
			}
			if (b == null) {
				this.hasOwnBackground = false;
				this.notepad.pageWidths[0] = 595;
				this.notepad.pageHeights[0] = 842;
				pageSeekBar.setMax(backgroundCount);
			} else {
				backgroundBitmaps.add(b);
				backgroundFiles.add(new File(backgroundPath));
				backgroundWidths.add(BitmapCache.toDisplaySize(pageSize[0], unitSystem));
				backgroundHeights.add(BitmapCache.toDisplaySize(pageSize[1], unitSystem));
				pageSeekBar.setMax(backgroundCount + 1);
			}
		} else {
			this.hasOwnBackground = false;
			this.notepad.pageWidths[0] = 595;
			this.notepad.pageHeights[0] = 842;
			pageSeekBar.setMax(backgroundCount);
			// A new notepad preselects the default template in onCreateView, and refreshPreview
			// needs its bitmap, so it is rendered now. A null render clears the index, dismisses
			// and shows an error; an exception clears the index and shows the exception.
			if (defaultBackgroundIndex != -1) {
				String defaultBackgroundPath = AppSettings.templateDir + "background_default.pdf";
				defaultBackgroundFile = new File(defaultBackgroundPath);
				try {
					PdfReader.open(defaultBackgroundFile);
					Bitmap b = PdfReader.renderPage(0, pageWidth, pageHeight, false);
					int[] pageSize = PdfReader.getPageSize(0);
					PdfReader.close();
					if (b != null) {
						backgroundBitmaps.set(defaultBackgroundIndex, b);
						backgroundFiles.set(defaultBackgroundIndex, new File(defaultBackgroundPath));
						backgroundWidths.set(defaultBackgroundIndex, BitmapCache.toDisplaySize(pageSize[0], unitSystem));
						backgroundHeights.set(defaultBackgroundIndex, BitmapCache.toDisplaySize(pageSize[1], unitSystem));
					} else {
						defaultBackgroundIndex = -1;
						dismiss();
						Toaster.makeText(libraryActivity,
								libraryActivity.getString(R.string.error_background_template),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					defaultBackgroundIndex = -1;
					Toaster.makeText(libraryActivity,
							libraryActivity.getString(R.string.exception_background_template, e.toString()),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Redraws both previews from the current pageSeekBar position and syncs the controls. Position
	 * 0 shows the preset controls and a blank page of the notepad's size. A template position
	 * shows its bitmap and copies its size into the disabled fields and the notepad; that slot's
	 * bitmap must already be rendered.
	 */
	private void refreshPreview() {
		previewImage.setImageDrawable(PreviewRenderer.renderCircle(notepad.color, 255, previewRadius, tintPaint));
		if (pageSeekBar.getProgress() == 0) {
			matchPresetToSize();
			presetNameText.setVisibility(View.VISIBLE);
			presetSeekBar.setVisibility(View.VISIBLE);
			widthEdit.setEnabled(true);
			heightEdit.setEnabled(true);
			colorCheckBox.setVisibility(View.VISIBLE);
			swapDimensionsCheckBox.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			// Fits the stored size in the preview box and centres it on the loose axis: an 800 by
			// 600 box and a 595 by 842 page give scale min(1.344, 0.713) = 0.713, a 424 by 600
			// rect and a left offset of 188.
			float scale = Math.min(pageWidth / (float) notepad.pageWidths[0], pageHeight / (float) notepad.pageHeights[0]);
			float scaledWidth = notepad.pageWidths[0] * scale;
			float scaledHeight = notepad.pageHeights[0] * scale;
			if (scaledWidth < scaledHeight) {
				float leftOffset = (pageWidth - scaledWidth) * 0.5f;
				pageImage.setImageDrawable(PreviewRenderer.renderRect(leftOffset, 0,
						leftOffset + scaledWidth, scaledHeight,
						overlayColor,
						bitmapPaint));
			} else {
				float topOffset = (pageHeight - scaledHeight) * 0.5f;
				pageImage.setImageDrawable(PreviewRenderer.renderRect(0, topOffset,
						scaledWidth, topOffset + scaledHeight,
						overlayColor,
						bitmapPaint));
			}
		} else {
			presetNameText.setVisibility(View.INVISIBLE);
			presetSeekBar.setVisibility(View.INVISIBLE);
			widthEdit.setEnabled(false);
			heightEdit.setEnabled(false);
			widthEdit.setText(String.valueOf(backgroundWidths.get(pageSeekBar.getProgress() - 1)));
			heightEdit.setText(String.valueOf(backgroundHeights.get(pageSeekBar.getProgress() - 1)));
			colorCheckBox.setVisibility(View.INVISIBLE);
			// Unchecking here sends later picker clicks back to the notepad color, since the fill
			// color only applies at position 0.
			colorCheckBox.setChecked(false);
			swapDimensionsCheckBox.setVisibility(View.INVISIBLE);
			// These offsets centre the rendered bitmap in the preview box.
			float leftOffset = (pageWidth - backgroundBitmaps.get(pageSeekBar.getProgress() - 1).getWidth()) * 0.5f;
			float topOffset = (pageHeight - backgroundBitmaps.get(pageSeekBar.getProgress() - 1).getHeight()) * 0.5f;
			// The own background is copied into a new bitmap with the notepad_template label drawn
			// over it along textMatrix; save and restore keep the matrix from reaching later
			// drawing.
			if (hasOwnBackground && pageSeekBar.getProgress() == pageSeekBar.getMax()) {
				Bitmap b = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				c.drawBitmap(backgroundBitmaps.get(pageSeekBar.getProgress() - 1), leftOffset, topOffset, null);
				c.save();
				c.concat(textMatrix);
				c.drawText(notepadTemplateText, 0f, 0f, textPaint);
				c.restore();
				pageImage.setImageBitmap(b);
				deleteButton.setVisibility(View.INVISIBLE);
			} else {
				pageImage.setImageBitmap(backgroundBitmaps.get(pageSeekBar.getProgress() - 1));
				deleteButton.setVisibility(View.VISIBLE);
			}
			// Each template refresh overwrites the first page size with the selected entry's size
			// in stored units, so the save handler reads the selected size.
			notepad.pageWidths[0] = BitmapCache.toStoredSize(backgroundWidths.get(pageSeekBar.getProgress() - 1), unitSystem);
			notepad.pageHeights[0] = BitmapCache.toStoredSize(backgroundHeights.get(pageSeekBar.getProgress() - 1), unitSystem);
		}
	}

	/**
	 * Created in onCreate and launched by the load button; the result callback runs the import.
	 */
	ActivityResultLauncher<Intent> importPdfLauncher;

	/**
	 * Compare current dimensions to presets and try to select a preset seekbar position and set the swap checkbox. will check both normal and swapped dimensions.
	 */
	private void matchPresetToSize() {
		// Skipped while updatingFields, so a preset or swap change in progress is not re-matched
		// from a half-written pair of fields.
		if (!updatingFields) {
			float currentWidth;
			try {
				currentWidth = Float.parseFloat(widthEdit.getText().toString());
			} catch (Exception e) {
				presetNameText.setText("");
				return;
			}
			float currentHeight;
			try {
				currentHeight = Float.parseFloat(heightEdit.getText().toString());
			} catch (Exception e) {
				presetNameText.setText("");
				return;
			}
			if (currentWidth <= 0) {
				presetNameText.setText("");
				return;
			}
			if (currentHeight <= 0) {
				presetNameText.setText("");
				return;
			}
			// Exact float match: a field matches only when its text parses to the same float as
			// the preset, which holds when the text came from String.valueOf of that preset.
			// Example: fields 8.0 and 5.0 against a preset i of 5.0 by 8.0 hit the second branch
			// and check the swap box.
			for (int i = 0; i < 25; i++) {
				if (presetWidths[i] == currentWidth && presetHeights[i] == currentHeight) {
					presetNameText.setText(AppSettings.paperNames[i]);
					presetSeekBar.setProgress(i);
					swapDimensionsCheckBox.setChecked(false);
					return;
				} else if (presetWidths[i] == currentHeight && presetHeights[i] == currentWidth) {
					presetNameText.setText(AppSettings.paperNames[i]);
					presetSeekBar.setProgress(i);
					swapDimensionsCheckBox.setChecked(true);
					return;
				}
			}
			// No preset matches, so the name is cleared and the preset bar keeps its position.
			presetNameText.setText("");
		}
	}

}
