/*
 * Holds the app's shared state as static fields: preferences, storage paths, colours, and pixel
 * sizes derived from the display density and the stored interface scale. initialize must run
 * before anything reads these fields. It loads the preferences and base sizes, then calls the
 * section initializers in a fixed order, because later ones read values set by earlier ones
 * (uiScale, baseSize, fontsFolder). isInitialized compares the scale the sizes were built for with
 * interfaceScale, so a changed scale makes callers run initialize again.
 */
package com.renratix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.util.Locale;

import app.selectionbar.Toaster;
import com.renratix.trial.R;
import files.FileUtils;
import util.BitmapCache;

/** The app's settings and state, shared by its screens, dialogs and services. */
public class AppSettings
{
	public static final String PREFERENCES_NAME = "settings";
	public static final String NOTES_FOLDER = "Notes";

	/**
	 * Null until initialize runs; every stored setting below is read through it.
	 */
	public static SharedPreferences preferences;
	/** The notes directory in app-specific storage, ending in "/". */
	public static String rootPath;

	/**
	 * Set only as the last step of initialize, so it stays false if any section initializer
	 * throws.
	 */
	static boolean initialized;

	// interface: sizes in px, set by initialize from the display and the interface scale factor
	public static float density;
	/** The interface scale factor, 0.5 to 1.5 (setting "InterfaceScaleFactor"). */
	public static float interfaceScale = 1f;
	/** The height of a labelled button. */
	public static float uiScale;
	/** The size of small label text. */
	public static float textSize;
	public static int screenWidth;
	public static int screenHeight;
	public static Typeface typeface = Typeface.DEFAULT;

	// interface colours
	public static int buttonColor = 0xFF455A64;
	public static int iconButtonColor = 0xFF37474F;
	public static int iconButtonPressedColor = 0xFF1565C0;
	public static int iconButtonLightColor = 0xFFE0E0E0;
	public static int iconButtonLightPressedColor = 0xFF90CAF9;
	public static ColorFilter darkIconColorFilter = new PorterDuffColorFilter(0xFF212121, PorterDuff.Mode.SRC_IN);
	public static int typewriterColor = Color.BLACK;

	public static boolean isInitialized(Context context)
	{
		// Both tests are needed: a public assignment to interfaceScale after initialize leaves
		// initialized true, but the scale no longer matches initializedScale, so this returns
		// false.
		return initialized && initializedScale == interfaceScale;
	}

	public static void initialize(Context context)
	{
		// The application context is used so that these static fields never hold on to an
		// activity.
		Context app = context.getApplicationContext();
		preferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// getExternalFilesDir returns null when shared storage is unavailable; the notes then live
		// in internal storage.
		File base = app.getExternalFilesDir(null);
		if (base == null)
			base = app.getFilesDir();
		rootPath = new File(base, NOTES_FOLDER).getAbsolutePath() + "/";
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		density = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Read before any size is computed, since every scaled size multiplies by it. With density
		// 2 and scale 1.5, uiScale is 40·2·1.5 = 120 px and textSize is 42 px.
		interfaceScale = preferences.getFloat("InterfaceScaleFactor", 1f);
		typeface = Typeface.DEFAULT;
		uiScale = 40 * density * interfaceScale;
		textSize = 14 * density * interfaceScale;
		latency = preferences.getLong("LATENCY", 5);
		// These three distances use density alone, so they keep their physical size whatever
		// interface scale is chosen.
		closeDistance = 20 * density;
		ellipseCloseDistance = 40 * density;
		minResampleGap = 10 * density;
		baseSize = 160 * density * interfaceScale;
		cornerRadius = 4 * density * interfaceScale;
		// Order matters. initializeEditor needs uiScale and baseSize from above.
		// initializeEditorDialogs creates fontsFolder, which initializeDialogs sets.
		// initializeSettings records initializedScale before initialized becomes true.
		initializeLibrary(app);
		initializeDialogs(app);
		initializeEditor();
		initializeEditorDialogs(app);
		initializeSettings(app);
		initializeLibraryDialogs(app);
		initialized = true;
	}

	/** The notes directory of earlier versions, in shared storage. */
	public static File legacyNotesDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), NOTES_FOLDER);
	}

	public static boolean needsMigration(Context context)
	{
		// list returns null when the folder is missing or unreadable, so migration is needed only
		// when it exists and has at least one entry.
		String[] names = legacyNotesDirectory().list();
		return names != null && names.length > 0;
	}

	public static boolean hasNotesDirectoryAccess(Context context)
	{
		// Creates the notes folder when it is missing. It requires initialize to have set
		// rootPath, since a null path makes the File constructor throw.
		File root = new File(rootPath);
		return (root.isDirectory() || root.mkdirs()) && root.canWrite();
	}

	/** Shows the library and closes the given activity. */
	public static void openMainScreen(Activity activity)
	{
		// Clears the first-run flag before switching screens; apply writes it in the background.
		preferences.edit().putBoolean("FIRST_RUN", false).apply();
		activity.startActivity(new Intent(activity.getApplicationContext(), ActivityLibrary.class));
		activity.finish();
	}

	// toolbar views
	public static int barColor = 0xFF263238;
	public static int barBackgroundColor = 0xFF263238;
	public static int panelBackgroundColor = 0xFF263238;
	public static int barHighlightColor = 0xFF78909C;
	public static int panelHighlightColor = 0xFF78909C;
	public static int pressedColor = 0xFF78909C;
	public static int dotColor = 0xFF455A64;
	public static int dotInactiveColor = 0xFF455A64;
	public static int circleOffColor = 0xFF455A64;
	public static int barButtonColor = 0xFF455A64;
	public static int activeDotColor = 0xFF1E88E5;
	public static int dotActiveColor = 0xFF1E88E5;
	public static int circleOnColor = 0xFF1E88E5;
	public static int animationColorFrom = 0xFF90CAF9;
	public static int animationColorTo = 0xFF455A64;
	public static int flashStartColor = 0xFF90CAF9;
	public static int flashEndColor = 0xFF455A64;
	public static int dotFlashColor = 0xFF455A64;
	public static int circleFlashColor = 0xFF455A64;
	public static int eraseFlashColor = 0xFFE53935;
	public static int selectFlashColor = 0xFF43A047;
	public static int noticeDotColor = 0xFFFFB300;
	public static ColorFilter highlightFilter = new PorterDuffColorFilter(0xFFFFEB3B, PorterDuff.Mode.SRC_IN);
	public static ColorFilter dimFilter = new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN);
	public static ColorFilter dimmedIconFilter = new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN);
	public static ColorFilter disabledIconFilter = new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN);
	/** The layer panel's base size (a layer button is a quarter of it) and corner radius, in px. */
	public static float baseSize;
	public static float cornerRadius;

	// library and services

	/** Starts every file the app writes: notepad indexes, pages, backups. */
	public static final byte[] fileHeader = {'R', 'N', 'X', 'N', 'O', 'T', 'E', 'S'};
	/** The format the app writes; readers take the fields added after format 85 from 86 on. */
	public static final int versionCode = 86;
	/**
	 * Set by initializeLibrary; getFileType depends on it.
	 */
	public static ContentResolver contentResolver;
	/** The temp folder, ending in "/". */
	public static String tempPath;
	/** Set while ServiceCopyPages keeps pages in the temp folder: releasing it then keeps them. */
	static boolean copyInProgress;
	/** Checks the files picked for an import; made by the library screen. */
	static ImportScanner importChecker;

	static void initializeLibrary(Context app)
	{
		// The temp folder sits in the cache directory and is created here, so tempDir can list it
		// right away.
		contentResolver = app.getContentResolver();
		tempPath = new File(app.getCacheDir(), "temp").getAbsolutePath() + "/";
		new File(tempPath).mkdirs();
		// PdfBox-Android needs its resource loader set up before any PDF is read or written.
		PDFBoxResourceLoader.init(app);
	}

	/** The colour of a new notepad. */
	static int newNotepadColor()
	{
		return Color.rgb(0x3F, 0x51, 0xB5);
	}

	static void setCopyInProgress(boolean inProgress)
	{
		copyInProgress = inProgress;
	}

	/** The temp folder, emptied: with true to use it, with false when done with it. */
	public static File tempDir(boolean acquire)
	{
		// Empties the folder on both calls unless a copy holds pages there. acquire true also
		// recreates the folder; false leaves it, emptied, in place.
		File folder = new File(tempPath);
		File[] files = folder.listFiles();
		// listFiles returns null when the folder is missing, and then nothing is deleted.
		if (files != null && !copyInProgress)
			for (File file : files)
				FileUtils.delete(file);
		if (acquire)
			folder.mkdirs();
		return folder;
	}

	/** 1 for a PDF, 2 for a PNG or JPEG image, 0 for any other file. */
	static int getFileType(Uri uri)
	{
		// getType may return null; the literal-first equals calls accept that. String.valueOf
		// turns a null last segment into "null", so the suffix tests never throw.
		String type = contentResolver.getType(uri);
		String name = String.valueOf(uri.getLastPathSegment()).toLowerCase(Locale.ROOT);
		// Either the MIME type or the file name's extension is enough. A file named "scan.PDF"
		// with an unknown type still gives 1, because the name is lowercased first.
		if ("application/pdf".equals(type) || name.endsWith(".pdf"))
			return 1;
		if ("image/png".equals(type) || "image/jpeg".equals(type) || name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))
			return 2;
		return 0;
	}

	/** The name the file at uri is shown with, or null. */
	public static String getFileName(Context context, Uri uri)
	{
		// File URIs have no provider to ask, so their last path segment serves as the name.
		if ("file".equals(uri.getScheme()))
			return uri.getLastPathSegment();
		// try-with-resources skips close for a null cursor. Any query failure is swallowed and the
		// method falls through to null.
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		}
		catch (Exception e) { }
		return null;
	}

	// dialogs
	/** The side padding of the colour picker and its opacity bar, px; the bar's thumb radius is half of it. */
	public static float pickerPadding;
	/** The height of the opacity bar's gradient track, px. */
	public static float opacityTrackHeight;
	/** The size of the opacity bar's "A" label, px. */
	public static float opacityLabelSize;
	/** The size of a palette cell, px. */
	public static float paletteCellSize;
	/** The palette of the dialogs, 24 colours, edited in the colour picker. */
	public static int[] paletteColors = {
			0xFF000000, 0xFF424242, 0xFF9E9E9E, 0xFFFFFFFF, 0xFFD32F2F, 0xFFF57C00,
			0xFFFBC02D, 0xFF388E3C, 0xFF0097A7, 0xFF1976D2, 0xFF303F9F, 0xFF7B1FA2,
			0xFF5D4037, 0xFFC2185B, 0xFFE57373, 0xFFFFB74D, 0xFFFFF176, 0xFF81C784,
			0xFF4DD0E1, 0xFF64B5F6, 0xFF9575CD, 0x80FFEB3B, 0x804CAF50, 0x80F06292};
	/** The folder of the fonts that typed text can use, ending in "/". */
	public static String fontsFolder;

	static void initializeDialogs(Context app)
	{
		// One unit is a density-independent pixel times the interface scale. With density 2 and
		// scale 1, pickerPadding is 32 px and the thumb radius is 16 px.
		float unit = density * interfaceScale;
		pickerPadding = 16 * unit;
		opacityTrackHeight = 6 * unit;
		opacityLabelSize = 12 * unit;
		paletteCellSize = 28 * unit;
		// Kept in internal storage; initializeEditorDialogs creates the folder.
		fontsFolder = new File(app.getFilesDir(), "fonts").getAbsolutePath() + "/";
	}
	// page model
	/** Touch samples closer in time than this, in ms, are merged into one point (setting "LATENCY"). */
	public static long latency = 5;
	/** The largest gap, in px, between the ends of a stroke that counts as closed. */
	public static float closeDistance;
	/** The same for a stroke taken as a circle or ellipse, or as a lasso. */
	public static float ellipseCloseDistance;
	/** The smallest distance, in px, between points the shape recogniser keeps apart. */
	public static float minResampleGap;

	// page editor

	/** Page coordinates are pixels at this resolution (setting "EDITING_AREA_A4_PPI"): A4 is 2480 by 3508 at 300. */
	public static int editorAreaPpi = 300;
	/** The page's margins in the view (sidePanelWidth is added beside the layers panel), px. */
	public static float pageMargin, sidePanelWidth, bottomMargin, topMargin;
	/** The height of the toolbars above the page, px. */
	public static float toolbarHeight;
	/** The size of the page view's screen-size bitmaps. */
	public static int viewWidth, viewHeight;
	/** How far, squared in px, a pen may move and still make a long press or a tap. */
	public static float longPressSlopSquared, tapSlopSquared;
	/** Widths in page units. */
	public static float defaultStrokeWidth = 4.575f, defaultHighlighterWidth = 20f, defaultEraserWidth = 20f, basicPenWidth = 4f;
	/** The text caret and text frame widths, px. */
	public static float textStrokeWidth, selectionStrokeWidth;
	/** basicPen draws the selection lasso; backgroundColor is around the page; lineColor outlines the focused shape and outlineColor its caret edge; caretColor is the eraser's circle; defaultTextColor shows selected text. */
	public static int basicPenColor = 0xFF607D8B, backgroundColor = 0xFF9E9E9E, lineColor = 0xFF2196F3, outlineColor = 0xFFFF5722,
			selectionColor = 0xFF2196F3, caretColor = 0x60F44336, defaultTextColor = 0xFF2196F3;
	/** The longer side of a layer's thumbnail, px. */
	public static int thumbnailSize;
	/** The mouse pointer over the page; null is the system's. */
	public static PointerIcon pointerIcon;
	/** The kinds the delete gesture hides: a product of 2 (paths), 3 (texts), 5 (images) and 7 (shapes). */
	public static int gestureDeleteRule = 210;
	/**
	 * The pen buttons: the tool type and button state that make each, and for the first two the
	 * tool code in each mode: -3 stroke, -2 text, -1 select, 1 pan, above 1 erase those kinds.
	 */
	public static int button1ToolType = MotionEvent.TOOL_TYPE_STYLUS, button1ButtonState = 0,
			button1ActionMode2 = -2, button1ActionMode3 = -1, button1ActionMode4 = 210;
	/**
	 * 210 is 2·3·5·7, so the second button erases all four kinds in every mode. A value of 6 would
	 * erase only paths and texts. A kind is included when the value divides by its prime.
	 */
	public static int button2ToolType = MotionEvent.TOOL_TYPE_ERASER, button2ButtonState = 0,
			button2ActionMode1 = 210, button2ActionMode2 = 210, button2ActionMode3 = 210, button2ActionMode4 = 210;
	/**
	 * The third button is a stylus tip pressed with the barrel button held down.
	 */
	public static int button3ToolType = MotionEvent.TOOL_TYPE_STYLUS, button3ButtonState = MotionEvent.BUTTON_STYLUS_PRIMARY;
	/** The magnifier: its default height, button size and line widths (px), and colours. */
	public static float topOffset, defaultButtonSize, borderWidth, frameWidth, lineWidth;
	public static int activeColor = 0xFF1E88E5, inactiveColor = 0xFF455A64, frameColor = 0xFF607D8B, fillColor = 0x2000BCD4, magnifierColor = 0xFF00BCD4;

	/**
	 * Reads baseSize and uiScale, which initialize computes before calling this. With density 2
	 * and scale 1: baseSize is 320, sidePanelWidth 640, toolbarHeight 240, topMargin 256 and
	 * thumbnailSize 240.
	 */
	static void initializeEditor()
	{
		float unit = density * interfaceScale;
		pageMargin = 8 * unit;
		sidePanelWidth = baseSize * 2;
		bottomMargin = 8 * unit;
		toolbarHeight = uiScale * 3;
		topMargin = toolbarHeight + 8 * unit;
		// Taken from the display metrics read in initialize.
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		// Kept squared so that callers can compare against a squared distance without a square
		// root. With unit 2 the slop is 16 px, stored as 256.
		longPressSlopSquared = tapSlopSquared = 8 * unit * 8 * unit;
		textStrokeWidth = 2 * unit;
		selectionStrokeWidth = 2 * unit;
		thumbnailSize = Math.round(baseSize * 0.75f);
		topOffset = 160 * unit;
		defaultButtonSize = uiScale;
		borderWidth = 2 * unit;
		frameWidth = 2 * unit;
		lineWidth = unit;
	}

	/** Tells that the page is read only. */
	static void notifyLocked(Context context)
	{
		Toaster.makeText(context, context.getString(R.string.page_read_only), Toast.LENGTH_SHORT).show();
	}

	// editor dialogs
	/** The dialogs' button size and their layout unit, px. */
	public static float buttonSize, unitSize;
	/** The saved default pens and typewriters, each a set of six. */
	public static String defaultPensPath, defaultTypewritersPath;
	/** The types of pen and typewriter files. */
	public static final String penMimeType = "application/octet-stream", typewriterMimeTypes = "application/octet-stream";
	/** The largest text size, in page units (72 points), and the largest width a shape is given. */
	public static float maxTypewriterSize = 72 * editorAreaPpi / 72f;

	/** The editing area's resolution, and the largest text size, which follows it. */
	static void setEditorAreaPpi(int ppi)
	{
		// Keeps the three ppi-derived values in step. Any change of resolution has to come through
		// here, or maxTypewriterSize and ppiFactor go stale. At 300 ppi, 72 points is 300 page
		// units.
		editorAreaPpi = ppi;
		maxTypewriterSize = 72 * ppi / 72f;
		// Scales a fixed base by the square of ppi/300: 150 ppi gives a quarter of 8.69984E06.
		ppiFactor = ppi / 300f * 8.69984E06f * (ppi / 300f);
	}
	/**
	 * Not scaled by the editing area's resolution.
	 */
	public static int defaultMaxShapeWidth = 50;
	/** Set when a font was added to fontsFolder, so that font lists are read again. */
	public static boolean fontsChanged;

	static void initializeEditorDialogs(Context app)
	{
		// Both dialog sizes equal uiScale, the labelled button height, so they follow the
		// interface scale too.
		buttonSize = unitSize = uiScale;
		defaultPensPath = new File(app.getFilesDir(), "default_pens").getAbsolutePath();
		defaultTypewritersPath = new File(app.getFilesDir(), "default_typewriters").getAbsolutePath();
		// Needs fontsFolder from initializeDialogs, which initialize calls earlier.
		new File(fontsFolder).mkdirs();
	}

	/** The factory pens, one of each type 1 to 7, their widths times scale. */
	static Pen[] getDefaultPens(float scale, Context context)
	{
		// The string array must have at least seven titles, one per factory pen.
		String[] titles = context.getResources().getStringArray(R.array.default_pens);
		// Each row holds the four pen parameters, width first. Row 6 is the wide pen paired with
		// the translucent yellow colour.
		float[][] parameters = {{4.575f, 0, 0, 0}, {6, 0.3f, 0.5f, 0.5f}, {6, 0.3f, 10, 0.5f}, {8, 0.2f, 10, 45}, {8, 0.2f, 45, 0},
				{20, 0, 0, 0}, {6, 0.3f, 10, 0.5f}};
		int[] colors = {0xFF000000, 0xFF1976D2, 0xFF212121, 0xFF388E3C, 0xFFD32F2F, 0x80FFEB3B, 0xFF7B1FA2};
		Pen[] pens = new Pen[7];
		for (int i = 0; i < 7; i++)
		{
			pens[i] = new Pen(parameters[i][0] * scale, colors[i], titles[i]);
			pens[i].type = (byte) (i + 1);
			// The width is scaled in place so that setParameters receives the same width as the
			// constructor. The array is built anew on each call, so the scaling never builds up.
			// With scale 2, the first pen's width is 9.15.
			parameters[i][0] *= scale;
			pens[i].setParameters(parameters[i]);
		}
		return pens;
	}

	/** The largest width of a pen of type, times scale. */
	static float getMaxPenWidth(int type, float scale)
	{
		// Type 6, the factory pen of width 20, may grow to 60; every other type stops at 30. With
		// scale 2, these are 120 and 60.
		return (type == 6 ? 60 : 30) * scale;
	}

	/** The smallest values of the four parameters of a pen of type. */
	static float[] getMinPenParameters(int type, float scale)
	{
		// The same limits for every type; only the width, the first value, is scaled.
		return new float[] {0.5f * scale, 0.05f, 0, 0};
	}

	/** Typed text of size 12 points at ppi. */
	static float defaultTextSize(int ppi)
	{
		// At 300 ppi, 12 points is 12·300/72 = 50 page units.
		return 12 * ppi / 72f;
	}

	/** Deletes the saved default typewriters, so that the factory ones serve again. */
	static void resetDefaultTypewriters(Context context) throws java.io.IOException
	{
		// Removing the file is enough; whatever reads defaultTypewritersPath then finds nothing
		// saved.
		FileUtils.deleteFile(new File(defaultTypewritersPath));
	}

	/** Asks where to write a new document named fileName; title is the prompt. */
	public static Intent createDocumentIntent(Context context, String title, String fileName, String mimeType)
	{
		// EXTRA_TITLE carries the suggested file name for the system's save picker.
		return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType)
				.putExtra(Intent.EXTRA_TITLE, fileName);
	}

	/** The message and the buttons of the dialogs' alerts in the interface typeface. */
	public static void styleDialogText(android.widget.TextView text)
	{
		text.setTypeface(typeface);
	}

	public static void styleDialogButton(android.widget.Button button)
	{
		button.setTypeface(typeface);
	}

	/** Asks for documents of the types (a comma-separated list) to open; title is the prompt. */
	public static Intent openDocumentIntent(Context context, boolean multiple, String title, String mimeTypes)
	{
		return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
				.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(",")).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
	}

	// settings
	/** The interface font's file, from which typeface is made; FontPickerDialog replaces it. */
	public static String FONT_PATH;
	/** The editor's stored state: the page whose view state and history are kept. */
	public static SharedPreferences editorPrefs;
	/** The resolutions the editing area is offered in, in ppi (setting "EDITING_AREA_A4_PPI"); the first is the default. */
	public static final int[] editorAreaPpis = {300, 250, 200, 150};
	/** The pixels of an A4 page at the chosen resolution: 8.69984E06 at 300 ppi. */
	public static float ppiFactor = 8.69984E06f;
	/** The interface scale the sizes were computed for; another one makes the next screen initialize again. */
	static float initializedScale;

	static void initializeSettings(Context app)
	{
		// A separate preferences file from "settings", holding the editor's page state.
		editorPrefs = app.getSharedPreferences("editor", Context.MODE_PRIVATE);
		// Goes through setEditorAreaPpi so that the largest text size and ppiFactor match the
		// stored resolution; the default is 300.
		setEditorAreaPpi(preferences.getInt("EDITING_AREA_A4_PPI", editorAreaPpis[0]));
		FONT_PATH = new File(app.getFilesDir(), "interface_font.ttf").getAbsolutePath();
		// When no interface font file exists, typeface stays the DEFAULT that initialize assigned.
		if (new File(FONT_PATH).exists())
			typeface = Typeface.createFromFile(FONT_PATH);
		// the pens' tool types and buttons chosen in InputDevicesDialog
		button1ToolType = preferences.getInt("BUTTON1_TOOL_TYPE", button1ToolType);
		// The current field values serve as defaults, so buttons never chosen keep their declared
		// tool types and states.
		button1ButtonState = preferences.getInt("BUTTON1_BUTTON_STATE", button1ButtonState);
		button2ToolType = preferences.getInt("BUTTON2_TOOL_TYPE", button2ToolType);
		button2ButtonState = preferences.getInt("BUTTON2_BUTTON_STATE", button2ButtonState);
		button3ToolType = preferences.getInt("BUTTON3_TOOL_TYPE", button3ToolType);
		button3ButtonState = preferences.getInt("BUTTON3_BUTTON_STATE", button3ButtonState);
		// Recorded last, so isInitialized reports true only for the scale these sizes were
		// computed with.
		initializedScale = interfaceScale;
	}

	/** True when one of the input devices is a stylus. */
	public static boolean hasStylus()
	{
		for (int id : InputDevice.getDeviceIds())
			if (InputDevice.getDevice(id).supportsSource(InputDevice.SOURCE_STYLUS))
				return true;
		return false;
	}

	/** Opens the store page of the full app. */
	public static void upgradeApp(Context context)
	{
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renratix"))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// library dialogs
	/** The page list's cells (their thumbnails are thumbnailSize): cell size, text sizes and lines, shadow offset, in px. */
	public static int cellWidth;
	public static int cellHeight;
	public static float titleTextSize;
	public static float labelTextSize;
	public static float titleY;
	public static float labelY;
	public static float shadowOffset;
	public static RectF highlightRect;
	public static int highlightColor = 0xFF90CAF9;
	public static int selectedColor = 0xFF1565C0;
	/** The 25 paper presets, portrait, in points; the dialogs show them in cm and in. */
	public static final String[] paperNames = {"A7", "A6", "A5", "B5", "A4", "Letter", "Legal", "B4", "A3", "Tabloid",
			"B3", "A2", "B2", "A1", "A0", "Executive", "Statement", "C5", "C4", "DL", "Square 20 cm", "Card 3 x 5 in",
			"Card 4 x 6 in", "Card 5 x 8 in", "Tablet 3:4"};
	/**
	 * Widths and heights are parallel to paperNames, in points: index 4, A4, is 595 by 842.
	 */
	static final int[] paperWidths = {210, 298, 420, 499, 595, 612, 612, 709, 842, 792, 1001, 1191, 1417, 1684, 2384,
			522, 396, 459, 649, 312, 567, 216, 288, 360, 576};
	static final int[] paperHeights = {298, 420, 595, 709, 842, 792, 1008, 1001, 1191, 1224, 1417, 1684, 2004, 2384, 3370,
			756, 612, 649, 918, 624, 567, 360, 432, 576, 768};
	public static float[] paperWidthsCm, paperHeightsCm, paperWidthsIn, paperHeightsIn;
	/** The areas of the paper presets, in cm² and in², and their names, for resizing by area. */
	public static float[] areaValuesCm, areaValuesIn;
	/**
	 * The same array as paperNames, so area labels and preset names always match index for index.
	 */
	public static final String[] areaLabels = paperNames;
	/** The folder of the page templates (background0.pdf..., background_default.pdf), ending in "/". */
	public static String templateDir;
	/** The types a template is imported from. */
	public static final String openMimeTypes = "application/pdf,image/png,image/jpeg";
	/** The saved default settings file of each template type, 0 to 10, in templateDir. */
	public static String[] defaultTemplatePaths;
	public static final String templateMimeType = "application/octet-stream";
	/** Set while the library writes a notepad. */
	static boolean busy;

	/**
	 * A plain static flag with no locking.
	 */
	static void setBusy(boolean value)
	{
		busy = value;
	}

	/** The folder written documents go to; with create true it is made when missing. */
	public static File getExportFolder(boolean create)
	{
		// Placed beside the notes folder. For a rootPath ending in "files/Notes/", File drops the
		// trailing slash, the parent is "files", and documents go to "files/Export".
		File folder = new File(new File(rootPath).getParentFile(), "Export");
		if (create)
			folder.mkdirs();
		return folder;
	}

	/**
	 * Reads density and interfaceScale from initialize and thumbnailSize from initializeEditor,
	 * which runs earlier.
	 */
	static void initializeLibraryDialogs(Context app)
	{
		float unit = density * interfaceScale;
		cellWidth = Math.round(120 * unit);
		cellHeight = Math.round(164 * unit);
		titleTextSize = 12 * unit;
		labelTextSize = 12 * unit;
		// The title and label lines sit below a square area as wide as the cell. With unit 2:
		// cellWidth 240, cellHeight 328, titleY 272 and labelY 304.
		titleY = cellWidth + 16 * unit;
		labelY = cellWidth + 32 * unit;
		shadowOffset = 4 * unit;
		highlightRect = new RectF(0, 0, cellWidth, cellHeight);
		templateDir = new File(app.getFilesDir(), "templates").getAbsolutePath() + "/";
		new File(templateDir).mkdirs();
		// One path per template type, 0 to 10, all inside templateDir.
		defaultTemplatePaths = new String[11];
		for (int i = 0; i < 11; i++)
			defaultTemplatePaths[i] = templateDir + "default_template_" + i;
		paperWidthsCm = new float[25];
		paperHeightsCm = new float[25];
		paperWidthsIn = new float[25];
		paperHeightsIn = new float[25];
		areaValuesCm = new float[25];
		areaValuesIn = new float[25];
		for (int i = 0; i < 25; i++)
		{
			// Unit code 2 fills the cm arrays and code 1 the inch arrays, both converted from the
			// same point sizes.
			paperWidthsCm[i] = BitmapCache.toDisplaySize(paperWidths[i], (byte) 2);
			paperHeightsCm[i] = BitmapCache.toDisplaySize(paperHeights[i], (byte) 2);
			paperWidthsIn[i] = BitmapCache.toDisplaySize(paperWidths[i], (byte) 1);
			paperHeightsIn[i] = BitmapCache.toDisplaySize(paperHeights[i], (byte) 1);
			// Areas are rounded to 0.1 cm² and 0.01 in². A preset converted to 21.0 by 29.7 cm
			// gives Math.round(6237)/10 = 623.7.
			areaValuesCm[i] = Math.round(paperWidthsCm[i] * paperHeightsCm[i] * 10) / 10f;
			areaValuesIn[i] = Math.round(paperWidthsIn[i] * paperHeightsIn[i] * 100) / 100f;
		}
	}
}
