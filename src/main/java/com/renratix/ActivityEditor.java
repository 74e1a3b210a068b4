/*
 * Runs the page-editor screen. onCreate reads the notepad's page count and sizes, builds an
 * EditorState with the page's background, attaches PageView and gives every toolbar a press
 * handler that turns a tap's slot number into a PageView call. Page touches go through three
 * listeners (pen, one finger, two fingers). Their hooks pass an int tool code, chosen by
 * fingerAction for fingers, to dragTo, moveBy, endDrag, endTool, tap and longPress, which pick the
 * PageView calls. The activity and PageView share many package-private fields, such as mode,
 * selection counts, layer lists and page. saveState runs in onPause and from the optional autosave
 * runnable, and the pen and typewriter slots persist in two files of the app's files directory.
 */
package com.renratix;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.SeekBarText;
import com.renratix.user_interface.ToolEditorEditGeometricalShapes;
import com.renratix.user_interface.color_picker.ColorPickerSimple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.selectionbar.ClipboardView;
import app.selectionbar.EditToolsView;
import app.selectionbar.LockIndicatorView;
import app.selectionbar.ModeToggle;
import app.selectionbar.OnPressCallback;
import app.selectionbar.PageNavView;
import app.selectionbar.SelectionBar;
import app.selectionbar.Toaster;
import app.selectionbar.ToolOptionsView;
import app.selectionbar.UndoRedoView;
import util.DrawableLoader;
import util.FontFiles;

/**
 * The page editor. It opens page PAGE (1 = first) of the notepad folder NOTEPAD_PATH (ending in
 * "/") in the PageView, wires the toolbars and the layers panel to it, and in onPause saves the
 * page, its thumbnail and the view state (zoom, selection, undo history).
 */
public class ActivityEditor extends AppCompatActivity
{
	/**
	 * Request code of the image picker that the clipboard bar's slot 3 starts; onActivityResult
	 * acts only on results carrying it.
	 */
	static final int PICK_IMAGE = 1;

	/**
	 * The page's model (size, background, pens, typewriters, item lists); saveState writes it to
	 * "page<page>" in the notepad folder.
	 */
	EditorState editorState;
	PageView pageView;
	ViewMagnifier magnifier;
	/**
	 * Toolbar views from activity_editor; layoutToolbars sizes each one and gives it its
	 * OnPressCallback.
	 */
	SelectionBar toolsToolbar;
	ToolOptionsView propertiesToolbar;
	ClipboardView editToolbar;
	LockIndicatorView zoomIndicator;
	EditToolsView editTools;
	PageNavView pageNav;
	UndoRedoView undoRedo;
	ToolEditorEditGeometricalShapes shapeToolbar;
	LayersLinearLayout layerPanel;
	SeekBarText historyBar;
	View bottomBar;
	LinearLayout editorLayout;
	ButtonSimpleIcon magnifierButton, magnifierDirectionButton, magnifierUpButton, magnifierDownButton, magnifierEnterButton, magnifierLeftButton, magnifierRightButton;
	/** The magnifier's side buttons step the other way. */
	boolean buttonsFlipped;
	/** Setting MAGNIFIER: the magnifier's handle is offered. */
	boolean magnifierEnabled;
	/** The clipboard bar's press handler; the edit tools pass their cut/copy and paste taps to it. */
	OnPressCallback clipboardPress;
	/** The menu of a selection; none is shown yet. */
	PopupWindow popupWindow;
	/**
	 * Main-thread handler used to schedule the autosave runnable; startAutosave removes any
	 * pending run before posting a new one.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	// the state PageView reads and writes
	String documentDir;
	/**
	 * 1-based page number from the PAGE extra; it indexes the notepad's size arrays and names the
	 * page's files ("page3", "thumbnail3", "background3").
	 */
	int page;
	/**
	 * Taken from the notepad in onCreate; page navigation opens the next page only while page <
	 * pageCount and adds a page otherwise.
	 */
	int pageCount;
	/**
	 * Applied once in onCreate through setPen, after the page's files are imported.
	 */
	int currentPenIndex;
	/** The typewriter (textBlocks index) new text is typed in, and its colour and size. */
	int typewriterIndex;
	int typewriterColor = AppSettings.typewriterColor;
	/**
	 * Starting colour and size of typed text; setupDialogs also fills every typewriter slot's
	 * colour and size with them before any saved slots load.
	 */
	float typewriterSize = AppSettings.defaultTextSize(AppSettings.editorAreaPpi);
	/** Set while an action runs that must not be interrupted by undo or redo. */
	boolean busy;
	/**
	 * The history bar's drag loops stop when this reaches the bar's progress or when undo/redo
	 * return false; nothing in this class assigns it.
	 */
	int historyPosition;
	/**
	 * Time in ms when the history bar was last shown; hideHistoryBar compares against it.
	 */
	long historyBarShownTime;
	boolean cursorVisible = true;
	/** Layer rows follow each change of their layer. */
	boolean trackChanges = true;
	boolean toolbarShown;
	boolean leftToRight = true;
	boolean sidePanelVisible;
	boolean sidePanelOnLeft = true;
	/** Setting "straighten geometrical shapes": recognised shapes snap to the axes. */
	boolean shapeStraightening = true;
	/** The stroke is recognised as calligraphic. */
	boolean calligraphicStroke;
	/** Setting STYLUS_MODE: a stylus draws and fingers pan; else fingers draw too. */
	boolean stylusMode;
	/**
	 * Rows currently in the layer panel; updateLayerList clears and rebuilds it, and refreshLayer
	 * searches it to redraw one row.
	 */
	private final List<LayerView> layerViews = new ArrayList<>();
	/**
	 * Stroke paints shared by every layer row; onCreate gives them the selection colour and the
	 * line colour.
	 */
	private final Paint selectedPaint = new Paint(), hoverPaint = new Paint();

	/**
	 * Hides the history bar only once it has been visible for at least 2000 ms.
	 */
	final Runnable hideHistoryBar = new Runnable()
	{
		@Override
		public void run()
		{
			// Example: shown at 10000 and run at 11500 gives 1500 < 2000, so the bar stays
			// visible; run at 12000 it hides.
			if (System.currentTimeMillis() - historyBarShownTime >= 2000)
				historyBar.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Initialization runs only when AppSettings reports it has not been done, before the
		// paints, readSettings and the toolbars read its values.
		if (!AppSettings.isInitialized(this))
			AppSettings.initialize(this);
		setContentView(R.layout.activity_editor);
		// The folder is joined to bare file names by plain string concatenation, so it must end in
		// a separator.
		documentDir = getIntent().getStringExtra("NOTEPAD_PATH");
		// Without a PAGE extra the first page opens.
		page = getIntent().getIntExtra("PAGE", 1);
		NotepadInfo notepad;
		try
		{
			// An unreadable notepad ends the activity at once with a toast, before any view is
			// looked up.
			notepad = NotepadInfo.load(documentDir + "notepad");
		}
		catch (IOException e)
		{
			Toaster.makeText(this, getString(R.string.page_not_opened, e.toString()), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		pageCount = notepad.pageCount;
		editorLayout = findViewById(R.id.editorLayout);
		pageView = findViewById(R.id.pageView);
		toolsToolbar = findViewById(R.id.selectionBar);
		propertiesToolbar = findViewById(R.id.toolOptions);
		editToolbar = findViewById(R.id.clipboard);
		zoomIndicator = findViewById(R.id.lockIndicator);
		editTools = findViewById(R.id.editTools);
		pageNav = findViewById(R.id.pageNav);
		undoRedo = findViewById(R.id.undoRedo);
		shapeToolbar = findViewById(R.id.shapeToolbar);
		layerPanel = findViewById(R.id.layerPanel);
		historyBar = findViewById(R.id.historyBar);
		bottomBar = findViewById(R.id.bottomBar);
		magnifier = findViewById(R.id.magnifier);
		magnifierButton = findViewById(R.id.magnifierButton);
		magnifierDirectionButton = findViewById(R.id.magnifierDirection);
		magnifierUpButton = findViewById(R.id.magnifierUp);
		magnifierDownButton = findViewById(R.id.magnifierDown);
		magnifierEnterButton = findViewById(R.id.magnifierEnter);
		magnifierLeftButton = findViewById(R.id.magnifierLeft);
		magnifierRightButton = findViewById(R.id.magnifierRight);
		// An empty popup for the selection menu; closeOpenMenus dismisses it when it is showing.
		popupWindow = new PopupWindow(this);
		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setColor(AppSettings.selectionColor);
		hoverPaint.setStyle(Paint.Style.STROKE);
		hoverPaint.setColor(AppSettings.lineColor);

		editorState = new EditorState();
		// The size arrays are indexed with the 1-based page number as it stands.
		editorState.setSize(notepad.pageWidths[page], notepad.pageHeights[page]);
		// A page without its own background file falls back to background0; a PDF notepad uses the
		// PDF file instead.
		File background = new File(documentDir + "background" + page);
		// A PDF notepad (isPdf) shows page N over page N - 1 of its PDF, stored under its title
		if (notepad.isPdf)
			editorState.loadBackground(new File(documentDir + notepad.title), page - 1);
		else
			editorState.loadBackground(background.exists() ? background : new File(documentDir + "background0"), 0);
		pageView.attachEditor(this);
		pageView.magnifier = magnifier;
		// readSettings must run before layoutToolbars, which passes the pageView flags it sets
		// (deleteGesture, eraseMode, zoomSelection, rotateSelection, bindToPage) to the toolbars.
		readSettings();
		layoutToolbars();
		pageView.addTypewriter(new TextBlock(getString(R.string.default_typewriter), Typeface.DEFAULT, ""));
		pageView.setPageName("page" + page, page);
		try
		{
			// Any exception from the import, not only IOException, ends the activity with the same
			// toast as an unreadable notepad.
			pageView.importFiles(null, null, documentDir, "page" + page, AppSettings.versionCode);
		}
		catch (Exception e)
		{
			Toaster.makeText(this, getString(R.string.page_not_opened, e.toString()), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		pageView.clearSelection();
		pageView.setPen(currentPenIndex);
		// A stored view state takes priority; without one, or if it fails to load, the page is
		// fitted with resetPageTransform.
		if (!restoreViewState())
			pageView.resetPageTransform();
		// Listeners are set once the page and the locked flag are known, because setTouchListeners
		// picks the pen listener from pageView.locked.
		setTouchListeners();
		attachHistoryBar();
		magnifier.attach(pageView, this);
		magnifier.setVisibility(View.GONE);
		setupDialogs();
		// The magnifier stays hidden; only its handle button shows, and only when the MAGNIFIER
		// setting is on.
		magnifierButton.setVisibility(magnifierEnabled ? View.VISIBLE : View.INVISIBLE);
		// Last step: it adds the settings control beside the clipboard bar and may start autosave,
		// so the page is fully loaded first.
		applyStoredSettings();
	}

	/** The settings the settings dialog stores. */
	private void readSettings()
	{
		// Each key has its own default, which applies until the settings dialog stores a value.
		android.content.SharedPreferences settings = AppSettings.preferences;
		stylusMode = settings.getBoolean("STYLUS_MODE", false);
		magnifierEnabled = settings.getBoolean("MAGNIFIER", false);
		shapeStraightening = settings.getBoolean("STRAIGHTEN_GEOMETRICAL_SHAPES", true);
		leftToRight = settings.getBoolean("LAYOUT_DIRECTION_LTR", true);
		sidePanelOnLeft = settings.getBoolean("LAYERS_ON_THE_LEFT", true);
		// When gesture_delete_rule is missing, the value AppSettings already holds is kept.
		AppSettings.gestureDeleteRule = settings.getInt("gesture_delete_rule", AppSettings.gestureDeleteRule);
		pageView.rotated = settings.getBoolean("ROTATE_PAGE", false);
		pageView.bindToPage = settings.getBoolean("BIND_EDITOR_TO_THE_PAGE", false);
		pageView.deleteGesture = settings.getBoolean("DELETE_GESTURE", false);
		pageView.eraseMode = settings.getBoolean("ERASING_BY_INTERSECTION", true);
		pageView.selectGesture = settings.getBoolean("SELECT_GESTURE", true);
		pageView.selectByIntersection = settings.getBoolean("SELECTING_BY_INTERSECTION", true);
		pageView.zoomSelection = settings.getBoolean("ZOOM_SELECTION", true);
		pageView.rotateSelection = settings.getBoolean("ROTATE_SELECTION", true);
	}

	/** The view state is kept for the page last edited only, and only at the resolution it was edited at. */
	private File stateFile()
	{
		// A single file shared by all pages and overwritten on each save; the EDITOR_STATE_PAGE
		// preference records whose state it holds.
		return new File(getFilesDir(), "editor_state");
	}

	/**
	 * Loads the zoom, selection and history that saveState wrote, if they belong to this page at
	 * the current scale factor; returns whether it did.
	 */
	private boolean restoreViewState()
	{
		// The key joins folder, page and scale factor exactly as saveState writes it: "dir/", page
		// 3 and scale 1.5 give "dir/3 1.5". Any other page or scale, or a missing file, means the
		// stored state is not used.
		if (!(documentDir + page + " " + editorState.scaleFactor).equals(AppSettings.editorPrefs.getString("EDITOR_STATE_PAGE", null)) || !stateFile().exists())
			return false;
		try
		{
			pageView.loadFromFile(stateFile().getPath());
			pageView.renderLayers();
			zoomIndicator.setPageScale(pageView.pageScale);
			return true;
		}
		catch (Exception e)
		{
			// After a load that fails part way, the view is cleared and pageScale is set to 0
			// before onCreate calls resetPageTransform.
			pageView.clearSelection();
			pageView.clearAll();
			pageView.pageScale = 0;
			return false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The page is written every time the activity leaves the foreground, including just before
		// a page switch finishes it.
		saveState();
	}

	/** Writes the page, its thumbnail and the view state. */
	void saveState()
	{
		// A pending selection edit is committed first, so the saved page includes it.
		if (pageView.selectedIndex != -1)
			pageView.commitPageChange();
		try
		{
			editorState.save(documentDir + "page" + page);
			// The longer page side is fitted to 512 px: a 2048 x 1024 page gives 512 / 2048 = 0.25
			// and a 512 x 256 thumbnail.
			float scale = 512 / Math.max(editorState.pageBounds.width(), editorState.pageBounds.height());
			Bitmap thumbnail = pageView.renderRegion(editorState.pageBounds, scale);
			FileOutputStream out = new FileOutputStream(documentDir + "thumbnail" + page);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (IOException e)
		{
			Toaster.makeText(this, getString(R.string.page_not_saved, e.toString()), Toast.LENGTH_LONG).show();
		}
		// The view state is written even when the page save above failed.
		pageView.saveToFile(stateFile().getPath());
		// The key is written after the state file; restoreViewState trusts the file only when this
		// key matches the page and scale it opens.
		AppSettings.editorPrefs.edit().putString("EDITOR_STATE_PAGE", documentDir + page + " " + editorState.scaleFactor).apply();
	}

	/** The tapped slot of a toolbar at the end of a tap, else -1. */
	private static int tappedSlot(MotionEvent event)
	{
		// Only ACTION_UP counts, so down, move and cancel events give -1, which callers consume
		// without acting.
		if (event.getActionMasked() != MotionEvent.ACTION_UP)
			return -1;
		// Each slot is uiScale wide: with uiScale 48, x = 130 gives 130 / 48 = 2.7, truncated to
		// slot 2.
		return (int) (event.getX() / AppSettings.uiScale);
	}

	/**
	 * Sizes every toolbar to uiScale, passes it the current flags and registers one press handler
	 * per bar. Every handler returns true, so it keeps getting the whole gesture up to ACTION_UP.
	 */
	private void layoutToolbars()
	{
		float size = AppSettings.uiScale;
		toolsToolbar.configure(size, (byte) 1, DrawableLoader.getDrawable(this, R.drawable.ic_pen), Typeface.DEFAULT,
				pageView.deleteGesture, pageView.eraseMode, pageView.selectGesture, pageView.selectByIntersection, false);
		propertiesToolbar.restoreState(size, (byte) 1, 0xFF000000, AppSettings.defaultStrokeWidth, pageView.recognizeShapes, typewriterColor, typewriterSize, false,
				pageView.zoomSelection, pageView.rotateSelection, false, false, false);
		editToolbar.applyLayout(size, true, false, hasClipboardContent(), false, false, true);
		zoomIndicator.updateLayout(size, pageView.zoomLocked, 1, pageView.bindToPage, pageView.locked, true);
		editTools.layoutIcons(size, true);
		editTools.setPasteState(false, true, false);
		editTools.setCheckVisible(true, false);
		pageNav.layoutIcons(size, page, false, page == pageCount, true);
		undoRedo.layoutIcons(size);
		shapeToolbar.updateLayout(size, leftToRight, false, R.drawable.ic_symmetrize_left);
		findViewById(R.id.toolbars).setLayoutDirection(leftToRight ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
		toolsToolbar.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				// The background is highlighted on the down event and restored only when a tap
				// ends in ACTION_UP.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
					toolsToolbar.highlightBackground();
				int slot = tappedSlot(event);
				if (slot < 0)
					return true;
				toolsToolbar.restoreBackground();
				toolsToolbar.animateDot(slot);
				// slots: text, pen, eraser, selection
				byte activity = new byte[] {2, 1, 4, 3}[Math.min(slot, 3)];
				// Slots map to activity codes 2, 1, 4, 3; a tap past the fourth slot is clamped to
				// it, e.g. slot 5 gives Math.min(5, 3) = 3 and so activity 3.
				pageView.setActivity(activity);
				toolsToolbar.setActivity(activity);
				return true;
			}
		});
		propertiesToolbar.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event);
				if (slot < 0)
					return true;
				propertiesToolbar.animateDotColor(slot);
				// Branches use the mode codes the tools bar sets (1 pen, 2 text, 3 selection, 4
				// eraser) and are tried in order, so a mode's specific slots win over its dialog
				// fallback. In mode 3, slot 0 opens the restyle dialog only when something is
				// selected and isSelectionComplete is false; otherwise no branch matches.
				if (pageView.mode == 1 && slot == 0)
				{
					pageView.recognizeShapes = !pageView.recognizeShapes;
					propertiesToolbar.setSHAPE_RECOGNIZING(pageView.recognizeShapes);
				}
				else if (pageView.mode == 3 && slot == 2)
					propertiesToolbar.setROTATE_SELECTION(pageView.rotateSelection = !pageView.rotateSelection);
				else if (pageView.mode == 3 && slot == 3)
					propertiesToolbar.setZOOM_SELECTION(pageView.zoomSelection = !pageView.zoomSelection);
				else if (pageView.mode == 4 && slot == 1)
				{
					// the eraser's "clear layer": every item of the drawing layer is hidden
					pageView.hideSelectedItems();
					pageView.renderLayers();
					pageView.invalidate();
				}
				else if (pageView.mode == 3 && slot == 0 && pageView.selectedCount > 0 && !pageView.isSelectionComplete())
					restyleSelection();
				else if (pageView.mode == 1)
					PensDialog.showPensDialog(ActivityEditor.this);
				else if (pageView.mode == 2)
					TypewriterDialog.showDialog(ActivityEditor.this);
				// The bar is refreshed for the current mode after every tap, whichever branch ran.
				propertiesToolbar.setActivity(pageView.mode);
				return true;
			}
		});
		// Assigned in the same expression that registers it, so clipboardPress is set before any
		// edit-tools tap can forward to it.
		editToolbar.setOnPressListener(clipboardPress = new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event);
				if (slot < 0)
					return true;
				editToolbar.animateDotColor(slot);
				// Slot 0 toggles the layers panel. Slot 1 copies the typed-text range when a text
				// item is active and otherwise commits the selection. Slot 2 replaces that range
				// with the clipboard text, or else pastes a new text item when the clipboard has
				// content. Slot 3 opens the image picker.
				if (slot == 0)
				{
					sidePanelVisible = !sidePanelVisible;
					layerPanel.setVisibility(sidePanelVisible ? View.VISIBLE : View.GONE);
					editToolbar.setLAYERS_TOOL_VISIBLE(sidePanelVisible);
					updateLayerList();
				}
				else if (slot == 1 && pageView.mode == 2 && pageView.selectedIndex != -1)
					pageView.copyToClipboard(pageView.getText().subSequence(pageView.selectionMin, pageView.selectionMax).toString());
				else if (slot == 1)
					pageView.commitSelection();
				else if (slot == 2 && pageView.mode == 2 && pageView.selectedIndex != -1)
					pageView.getText().replace(pageView.selectionMin, pageView.selectionMax, pageView.readClipboardText(ActivityEditor.this));
				else if (slot == 2 && hasClipboardContent())
					pasteAsText();
				else if (slot == 3)
					startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_IMAGE);
				// Every tap ends by redrawing the bar, the layers and the page, even when no
				// branch matched.
				editToolbar.invalidate();
				pageView.renderLayers();
				pageView.invalidate();
				return true;
			}
		});
		zoomIndicator.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
					zoomIndicator.animateBackgroundIn();
				int slot = tappedSlot(event);
				if (slot < 0)
					return true;
				zoomIndicator.animateBackgroundOut();
				// Slot 0 locks the zoom, slot 1 binds the view to the page and fits it when
				// turning the binding on, slot 2 toggles read only.
				if (slot == 0)
					zoomIndicator.setZOOMLOCKED(pageView.zoomLocked = !pageView.zoomLocked);
				else if (slot == 1)
				{
					zoomIndicator.setBIND_EDITOR_TO_THE_PAGE(pageView.bindToPage = !pageView.bindToPage);
					if (pageView.bindToPage)
						pageView.fitPageToView();
				}
				else if (slot == 2)
				{
					zoomIndicator.setREAD_ONLY(pageView.locked = !pageView.locked);
					// Read only changes which pen listener is used, so all listeners are rebuilt.
					setTouchListeners();
				}
				return true;
			}
		});
		editTools.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event);
				if (slot < 0)
					return true;
				editTools.animateCircleOut(slot);
				// Slot 0 applies the pending changes. Other slots pass the same event to the
				// clipboard bar's handler, where the event's x gives the same slot number: 1
				// copies or commits, 2 pastes, 3 opens the image picker.
				if (slot == 0)
					pageView.applyPendingChanges();
				else
					// cut/copy and paste sit where the clipboard bar has them
					clipboardPress.onTouch(editToolbar, event);
				pageView.renderLayers();
				return true;
			}
		});
		pageNav.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event);
				if (slot < 0)
					return true;
				// Slot 0 closes the editor; slot 2 does nothing here.
				pageNav.flashDot(slot);
				// slots: library, previous page, page number, next page
				if (slot == 0)
					finish();
				else if (slot == 1 && page > 1 || slot == 3 && page < pageCount)
				{
					// && binds tighter than ||, so previous needs page > 1 and next needs page <
					// pageCount. The same intent is reopened with the new PAGE and this activity
					// finishes, and onPause saves the page first. On the last page, slot 3 falls
					// through to addPage; on page 1, slot 1 does nothing.
					startActivity(new Intent(getIntent()).putExtra("PAGE", slot == 1 ? page - 1 : page + 1));
					finish();
				}
				else if (slot == 3)
					addPage();
				return true;
			}
		});
		undoRedo.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event);
				if (slot < 0)
					return true;
				undoRedo.flashDot(slot);
				// Each tap shows the history bar; slot 0 undoes one step and any other slot redoes
				// one.
				historyBar.setVisibility(View.VISIBLE);
				if (slot == 0)
					pageView.undo(false);
				else
					pageView.redo(false);
				return true;
			}
		});
		shapeToolbar.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event);
				// Only a completed tap acts; presses and moves are consumed.
				if (slot >= 0)
				{
					shapeToolbar.fadeDotColor(slot);
					editShape(slot);
				}
				return true;
			}
		});
	}

	/**
	 * The shape toolbar's slots on the focused shape: the next visible shape is focused (the
	 * previous one from right to left), the shape switches between polygon and curve, becomes a
	 * regular polygon, or its left half is mirrored onto the right.
	 */
	private void editShape(int slot)
	{
		// Requires a focused shape, because the index is used directly.
		int index = pageView.focusedShapeIndex;
		StrokeItem shape = pageView.strokeItems.get(index);
		if (slot == 0)
		{
			// Steps forward by 1, or backward by adding strokeCount - 1 modulo strokeCount,
			// skipping hidden shapes: with 5 shapes, index 0 from right to left gives (0 + 4) % 5
			// = 4. The loop also stops on returning to the start, so the focus stays put when
			// every other shape is hidden.
			do
				index = (index + (leftToRight ? 1 : pageView.strokeCount - 1)) % pageView.strokeCount;
			while (!pageView.strokeVisible.get(index) && index != pageView.focusedShapeIndex);
			pageView.setShapeFocused(index);
			refreshShapeSettings();
			// a shape focused is selected, as the shape records do
			if (!pageView.strokeSelected.get(index))
			{
				pageView.strokeSelected.set(index, true);
				// The counts grow only when the shape was not already selected, which keeps
				// selectedCount and selectedShapeCount in step with strokeSelected.
				pageView.updateSelectionState(pageView.selectedCount + 1, pageView.selectedShapeCount + 1, true);
			}
			pageView.renderLayers();
			pageView.invalidate();
			return;
		}
		// Slot 1 toggles curved. Slot 2 replaces the points with regularPoints, and any other slot
		// with symmetricPoints, keeping the point count and closed state in a PolylineEdit holding
		// both old and new points.
		EditAction action = slot == 1 ? new ShapeCurveAction(index, !shape.curved) : new PolylineEdit(index, shape.pointCount, shape.points, shape.closed,
				shape.pointCount, slot == 2 ? shape.regularPoints() : shape.symmetricPoints(), shape.closed, true);
		// The action is applied first and then recorded, so the history gets it already done.
		action.apply(this, pageView, false);
		pageView.addAction(action);
	}

	/**
	 * Hands the view its touch listeners: one for pens (only panning while the page is read only),
	 * one for a finger and one for two fingers. Their hooks do the tool's work: code -3 draws a
	 * stroke, -2 edits text, -1 selects, 0 moves the selection, 1 pans, above 1 erases.
	 */
	void setTouchListeners()
	{
		View.OnTouchListener pen;
		// While read only, the pen just pans: each step goes through moveSelectedPen and the end
		// applies the pending matrix.
		if (pageView.locked)
			pen = new PageView.PanTouchListener()
			{
				@Override void startPan(MotionEvent event)
				{
					pageView.beginPan(event);
				}

				@Override void panBy(float dx, float dy)
				{
					pageView.moveSelectedPen(dx, dy);
				}

				@Override void cancelPan()
				{
					pageView.applyPendingMatrix();
				}
			};
		else
			pen = new PageView.StylusTouchListener(pageView)
			{
				@Override void dragTo(MotionEvent event, int action)
				{
					ActivityEditor.this.dragTo(event, action);
				}

				@Override void moveBy(float dx, float dy, int action)
				{
					ActivityEditor.this.moveBy(dx, dy, action);
				}

				@Override void cancelStroke(MotionEvent event, int action)
				{
					endDrag(event, action);
				}

				@Override void finishStroke(int action)
				{
					endTool(action);
				}

				@Override void commitEdit(MotionEvent event, int action)
				{
					if (action == -2 || action == -1)
						tap(event, action);
				}

				@Override void startLongPress(MotionEvent event, int action)
				{
					longPress(event, action);
				}

				@Override void endLongPress(MotionEvent event, int action)
				{
					endDrag(event, action);
					endTool(action);
				}
			};
		// The tool code is fixed at the press by fingerAction and used for the whole drag, so a
		// mode change mid-gesture does not switch tools.
		View.OnTouchListener finger = pageView.new SingleFingerTouchListener()
		{
			int action;

			@Override void onPress(MotionEvent event)
			{
				action = fingerAction();
			}

			@Override void onDragStart(MotionEvent event)
			{
				// -3 starts a stroke. -2 passes the event to the text item and, unless a commit is
				// pending, to the tool, zooming too when the matrix is not fixed. -1 selects and
				// starts a box drag when no stroke point was hit. 0 rotates the selection and 1
				// pans.
				if (action == -3)
					pageView.startStroke(event, false);
				else if (action == -2)
				{
					pageView.processTouchInput(event);
					if (!pageView.pendingCommit)
					{
						pageView.handleToolEvent(event);
						if (!pageView.fixedMatrix)
							pageView.handleZoomMove(event);
					}
				}
				else if (action == -1)
				{
					pageView.handleSelection(event);
					if (pageView.activeStrokeIndex == -1)
					{
						pageView.beginSelectDrag(event);
						pageView.routeTouch(event);
					}
				}
				else if (action == 0)
					pageView.handleRotateMove(event);
				else if (action == 1)
					pageView.handlePanMove(event);
				else
				{
					// Any code above 1 erases: it becomes drawStep, and erasing starts at the
					// first point.
					pageView.drawStep = action;
					pageView.beginErase(event);
					pageView.eraseAt(event);
				}
			}

			@Override void onDragMove(MotionEvent event)
			{
				dragTo(event, action);
			}

			@Override void scrollBy(float x, float y)
			{
				moveBy(x, y, action);
			}

			@Override void cancelDrag()
			{
				// each tool's gesture ends in endGesture
			}

			@Override void endGesture(MotionEvent event)
			{
				endDrag(event, action);
				endTool(action);
			}

			// Taps compute the tool code afresh instead of using the one set in onPress.
			@Override void onTap(MotionEvent event)
			{
				tap(event, fingerAction());
			}

			@Override void onSwipe(MotionEvent event)
			{
				// a short quick stroke
				if (fingerAction() == -3)
					pageView.startStroke(event, true);
			}

			@Override void onLongPress(MotionEvent event)
			{
				longPress(event, action);
			}

			@Override void onLongPressEnd(MotionEvent event)
			{
				endGesture(event);
			}
		};
		View.OnTouchListener twoFingers = new PageView.TwoFingerTouchListener()
		{
			boolean selection;

			// Two fingers transform the selection when in selection mode with something selected,
			// otherwise the view; the choice holds until the gesture ends.
			@Override void startGesture()
			{
				selection = pageView.mode == 3 && pageView.selectedCount > 0;
				if (selection)
					pageView.beginMatrixEdit();
				else
					pageView.startTransform();
			}

			@Override void onTransform(float dx, float dy, float scale, float px, float py, float sin, float cos, float lastUnitY)
			{
				// atan2(sin, cos) gives the rotation in radians, turned into degrees for
				// transformItems: sin 1, cos 0 gives 90.
				if (selection)
					pageView.transformItems(dx, dy, scale, px, py, (float) Math.toDegrees(Math.atan2(sin, cos)), lastUnitY);
				else
					pageView.applyTransform(dx, dy, scale, px, py, sin, cos);
			}

			@Override void endGesture()
			{
				if (selection)
				{
					pageView.commitEdits();
					pageView.renderLayers();
				}
				else
					pageView.applyPendingMatrix();
			}
		};
		// Passed in the order pen, one finger, two fingers.
		pageView.setTouchListeners(new View.OnTouchListener[] {pen, finger, twoFingers});
	}

	/** The tool code of a finger: it draws, erases or selects unless fingers only pan. */
	private int fingerAction()
	{
		// Checks run in priority order. An active text item gives -2, a non-empty selection gives
		// 0 (move it), and stylus mode, read only or the text tool make fingers pan (1).
		if (pageView.mode == 2 && pageView.selectedIndex != -1)
			return -2;
		if (pageView.mode == 3 && pageView.selectedCount > 0)
			return 0;
		if (stylusMode || pageView.locked || pageView.mode == 2)
			return 1;
		if (pageView.mode == 1)
			return -3;
		// Any mode other than 1 and 3 uses AppSettings.button1ActionMode4 as its code; dragTo, tap
		// and endTool treat codes above 1 as erasing.
		return pageView.mode == 3 ? -1 : AppSettings.button1ActionMode4;
	}

	/** One move event of a tool's drag. */
	private void dragTo(MotionEvent event, int action)
	{
		// Codes 0 and 1 are left out, because moveBy handles their movement.
		if (action == -3)
			pageView.addStrokeSamples(event);
		else if (action > 1)
			pageView.eraseAt(event);
		else if (action == -1 && pageView.activeStrokeIndex != -1)
			pageView.moveStrokePoints(event);
		else if (action == -1)
			pageView.routeTouch(event);
		else if (action == -2 && pageView.pendingCommit)
			pageView.dragTextHandle(event);
		else if (action == -2 && pageView.fixedMatrix)
			pageView.selectAtEvent(event, false);
	}

	/** One smoothed step of a drag that moves the view or the selection. */
	private void moveBy(float dx, float dy, int action)
	{
		// Code 1 moves with moveSelectedPen and 0 with moveSelectedEraser; text (-2) moves the
		// item only when no handle drag is pending and the matrix is free.
		if (action == 1)
			pageView.moveSelectedPen(dx, dy);
		else if (action == 0)
			pageView.moveSelectedEraser(dx, dy);
		else if (action == -2 && !pageView.pendingCommit && !pageView.fixedMatrix)
			pageView.moveSelected(dx, dy);
	}

	/** The end of a drag at its last event. */
	private void endDrag(MotionEvent event, int action)
	{
		// Codes 0, 1 and those above 1 need nothing at the last event; endTool finishes them.
		if (action == -3)
			pageView.continueStroke(event);
		else if (action == -1 && pageView.activeStrokeIndex != -1)
			pageView.finishStroke(event);
		else if (action == -1)
			pageView.handleTouchEnd(event);
		else if (action == -2 && pageView.pendingCommit)
			pageView.finishTextEdit(event);
		else if (action == -2)
			pageView.commitMove();
	}

	/** The end of a drag that needs no event: erasing, panning, moving the selection. */
	private void endTool(int action)
	{
		// Erasing is ended, a pan commits its matrix, and a moved selection is committed and the
		// layers re-rendered.
		if (action > 1)
			pageView.cancelErase();
		else if (action == 1)
			pageView.applyPendingMatrix();
		else if (action == 0)
		{
			pageView.commitEdits();
			pageView.renderLayers();
		}
	}

	/** A quick tap: a dot, a text item picked or placed, the caret set, the selection let go, an erase. */
	private void tap(MotionEvent event, int action)
	{
		// A tap with the pen starts a stroke flagged true, which gives a dot.
		if (action == -3)
			pageView.startStroke(event, true);
		else if (action > 1)
		{
			// An erasing tap runs the whole begin, erase, cancel sequence at one point.
			pageView.drawStep = action;
			pageView.beginErase(event);
			pageView.eraseAt(event);
			pageView.cancelErase();
		}
		else if (pageView.mode == 2 && pageView.selectedIndex == -1)
		{
			// In text mode with nothing selected, the tap first tries to pick an item there; only
			// if none is picked is a new text item added at the tap.
			pageView.pickColorFromItem(event);
			if (pageView.selectedIndex == -1)
			{
				pageView.addTextItem(event.getX(), event.getY());
				// the tap is over: no drag is left to set the width addTextItem offers
				pageView.pendingCommit = false;
			}
		}
		else if (pageView.mode == 2)
		{
			// With a text item active, the tap goes to it. When the matrix is fixed the tap is
			// handled as a selection lift, otherwise the item is deselected.
			pageView.handleToolEvent(event);
			if (pageView.fixedMatrix)
				pageView.handleSelectUp(event, false);
			else
				pageView.deselect(true);
			pageView.renderLayers();
		}
		else if (pageView.mode == 3)
		{
			pageView.handleSelection(event);
			// After a selection tap that hit no stroke point, pending changes are applied if
			// anything is selected.
			if (pageView.activeStrokeIndex == -1 && pageView.selectedCount > 0)
				pageView.applyPendingChanges();
			pageView.renderLayers();
		}
		// The page is invalidated after every tap, whichever branch ran.
		pageView.invalidate();
	}

	/** A long press in the selection tool adds a vertex to the focused shape. */
	private void longPress(MotionEvent event, int action)
	{
		// Only the selection tool (-1) with a focused shape acts; other codes ignore long presses.
		if (action == -1 && pageView.focusedShapeIndex != -1)
			pageView.insertPoint(event.getX(), event.getY());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick with data sets up the image frame; a cancelled pick changes
		// nothing.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null)
		{
			// the frame drawn next gets the image
			pageView.imageUri = data.getData();
			pageView.drawingFrame = true;
			// Switches to activity 1, the pen's code, so the next frame drawn takes the image.
			pageView.setActivity((byte) 1);
			editToolbar.set_drawing_image_frame(true);
			editToolbar.invalidate();
		}
	}

	/** Refreshes the toolbars for mode, with textSelected while a text item is edited. */
	void updateToolbar(boolean textSelected, boolean animate, byte mode)
	{
		// The tools and properties bars get the mode; the properties and clipboard bars also get
		// whether text is being edited.
		toolsToolbar.setActivity(mode);
		propertiesToolbar.applyTextEditing(textSelected, animate, mode);
		propertiesToolbar.setActivity(mode);
		editToolbar.setTextMode(textSelected);
		editToolbar.invalidate();
	}

	void refreshUi()
	{
		updateToolbar(pageView.selectedIndex != -1, false, pageView.mode);
		updateSelectionMenu();
	}

	void setTextEditing(boolean editing)
	{
		propertiesToolbar.applyTextEditing(editing, true, pageView.mode);
	}

	boolean hasClipboardContent()
	{
		// Reports whether the system clipboard holds a clip, of any type.
		return ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).hasPrimaryClip();
	}

	/** Paste outside typed text: the clipboard's text becomes a new text item, as the text tool makes one, in the middle of the page's visible part. */
	private void pasteAsText()
	{
		pageView.setActivity((byte) 2);
		// The page bounds are mapped to the screen and clipped to the view. A page mapped to
		// (-100, 50, 900, 1250) in a 600 x 1000 view clips to (0, 50, 600, 1000) with centre (300,
		// 525). With the page wholly off screen, intersect leaves the rect unchanged, so the
		// centre is that of the mapped page.
		RectF visible = new RectF(editorState.pageBounds);
		pageView.viewMatrix.mapRect(visible);
		visible.intersect(0, 0, pageView.getWidth(), pageView.getHeight());
		pageView.addTextItem(visible.centerX(), visible.centerY());
		// pendingCommit is cleared as after a tap, then the clipboard text is appended to the new
		// item's text.
		pageView.pendingCommit = false;
		pageView.getText().append(pageView.readClipboardText(this));
	}

	/** The image files of a page are named "resource<page>-<image index>-" and a suffix. */
	String nextResourceId()
	{
		// Page 3 with imageCount 2 gives "3-2".
		return page + "-" + pageView.imageCount;
	}

	/** The edit tools follow the selection. */
	void updateSelectionMenu()
	{
		// The edit tools show only while something is selected; paste is enabled by the
		// clipboard's state.
		editTools.setVisibility(pageView.selectedCount > 0 ? View.VISIBLE : View.GONE);
		editTools.setCutCopyState(pageView.selectedCount > 0, true);
		editTools.setPasteState(hasClipboardContent(), true, true);
	}

	void onHistoryChanged()
	{
		updateSelectionMenu();
	}

	/** The shape toolbar is offered while a selected shape is focused. */
	void enableShapeActions()
	{
		shapeToolbar.setVisibility(View.VISIBLE);
		findViewById(R.id.shapeColors).setVisibility(View.VISIBLE);
	}

	void disableShapeActions()
	{
		shapeToolbar.setVisibility(View.GONE);
		findViewById(R.id.shapeColors).setVisibility(View.GONE);
	}

	/** Shows the focused shape's curve and direction in the shape toolbar. */
	void refreshShapeSettings()
	{
		shapeToolbar.setForwardLTR(leftToRight);
		// False when no shape is focused.
		shapeToolbar.setCurve(pageView.focusedShapeIndex != -1 && pageView.strokeItems.get(pageView.focusedShapeIndex).curved);
	}

	// layers panel

	/** Makes layer the drawing layer. */
	void selectLayer(int layer)
	{
		// Exactly one of the first layerCount layers ends up flagged active.
		for (int i = 0; i < pageView.layerCount; i++)
			pageView.layers.get(i).active = i == layer;
		pageView.activeLayerIndex = layer;
		pageView.renderLayers();
		updateLayerList();
	}

	/** Redraws the row of a layer that changed, while the panel is shown. */
	void refreshLayer(int layer)
	{
		if (!sidePanelVisible)
			return;
		// A row is matched by the identity of its layerState with the layer's info object.
		for (LayerView row : layerViews)
			if (row.layerState == pageView.layers.get(layer))
			{
				row.setThumbnail(pageView.renderPage(layer));
				row.refreshOpacity(this);
			}
	}

	/** One row per layer, the top layer first. */
	void updateLayerList()
	{
		// Clears first, so a hidden panel is left empty.
		layerPanel.removeAllViews();
		layerViews.clear();
		if (!sidePanelVisible)
			return;
		// The panel gets an exact width of twice baseSize, rounded.
		layerPanel.setWidth(View.MeasureSpec.makeMeasureSpec(Math.round(AppSettings.baseSize * 2), View.MeasureSpec.EXACTLY));
		// Walks layerOrder from the last position down, so the top of the stack is the first row;
		// layerOrder maps a drawing position to a layer index.
		for (int position = pageView.layerCount - 1; position >= 0; position--)
		{
			// The captured position drives the row's arrows: up moves to position + 1, higher in
			// the stack; down moves to position - 1.
			final int order = position;
			final int layer = pageView.layerOrder.get(position);
			final LayerInfo info = pageView.layers.get(layer);
			// Deleted layers get no row but keep their place in layerOrder.
			if (info.deleted)
				continue;
			LayerView row = new LayerView(this, info);
			row.setPaints(selectedPaint, hoverPaint);
			// The selected flag is refreshed on each rebuild from activeLayerIndex.
			info.selected = layer == pageView.activeLayerIndex;
			row.setLayerState(this, info.isPen, info.visible, info.opacity);
			row.setThumbnail(pageView.renderPage(layer));
			row.thumbnailButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					selectLayer(layer);
				}
			});
			row.visibleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					info.visible = !info.visible;
					pageView.renderLayers();
					updateLayerList();
				}
			});
			row.upButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					moveLayer(order, order + 1);
				}
			});
			row.downButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					moveLayer(order, order - 1);
				}
			});
			row.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags change the opacity; the page redraws on each step, and the
					// row's thumbnail is redrawn once when the drag stops.
					if (fromUser)
					{
						info.opacity = progress;
						pageView.renderLayers();
						pageView.invalidate();
					}
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override public void onStopTrackingTouch(SeekBar seekBar)
				{
					refreshLayer(layer);
				}
			});
			layerPanel.addView(row);
			layerViews.add(row);
		}
		// The add-layer button always comes after the rows.
		Button add = new Button(this);
		add.setText(R.string.add_layer);
		add.setOnClickListener(view -> addLayer());
		layerPanel.addView(add);
		layerPanel.requestLayout();
	}

	/** Adds an empty layer above the drawing layer and makes it the drawing layer. */
	void addLayer()
	{
		// The new layer's index is the old layerCount.
		pageView.layers.add(new LayerInfo());
		// The new layer is inserted just above the active layer's position. With order [0, 2, 1],
		// layer 2 active and count 3, indexOf(2) is 1, so 3 goes to position 2, giving [0, 2, 3,
		// 1].
		pageView.layerOrder.add(pageView.layerOrder.indexOf(pageView.activeLayerIndex) + 1, pageView.layerCount);
		pageView.layerCount++;
		selectLayer(pageView.layerCount - 1);
	}

	/** Moves the layer at drawing position from to position to. */
	private void moveLayer(int from, int to)
	{
		// Targets outside 0 to layerCount - 1 are ignored, so up on the top row and down on the
		// bottom row do nothing.
		if (to < 0 || to >= pageView.layerCount)
			return;
		// from is an int, so remove takes a position and returns the layer index, which is put
		// back at to: [0, 1, 2] from 0 to 1 gives [1, 0, 2].
		pageView.layerOrder.add(to, pageView.layerOrder.remove(from));
		pageView.renderLayers();
		pageView.invalidate();
		updateLayerList();
	}

	// history bar

	/** Dragging the history bar undoes or redoes the steps up to the position dragged to, then renders once. */
	void attachHistoryBar()
	{
		historyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress set by code is ignored; only user drags step the history.
				if (!fromUser)
					return;
				while (historyPosition > progress && pageView.undo(true));
				while (historyPosition < progress && pageView.redo(true));
				pageView.renderLayers();
				pageView.invalidate();
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The toolbars are refreshed once, when the drag stops, not on every step.
				updateToolbar(pageView.selectedIndex != -1, true, pageView.mode);
			}
		});
	}

	// editor dialogs: the pens, typewriter and restyle dialogs, the shape palette

	/** The six pen slots (indices into the page's pens) and the six typewriter slots. */
	final int[] penSlots = new int[6];
	/**
	 * The textBlocks index, colour and size of each typewriter slot.
	 */
	final int[] slotTypewriters = new int[6], slotColors = new int[6];
	final float[] slotSizes = new float[6];
	/** The palette shown with the shape toolbar: a tap colours the focused shape, or fills it while altColorCheckBox is checked. */
	ColorPickerSimple colorView;
	CheckBox altColorCheckBox;
	/** The colour last given to a shape. */
	int color;

	/** Fills the slots, with those of the last session when kept, and sets up the shape palette. */
	private void setupDialogs()
	{
		// Defaults are set first, so a missing or unreadable slot file leaves them in place.
		Arrays.fill(slotColors, typewriterColor);
		Arrays.fill(slotSizes, typewriterSize);
		List<String> names = new ArrayList<>();
		List<File> files = new ArrayList<>();
		// The font list is gathered so typewriter sets can find their fonts by name.
		FontFiles.loadFontList(names, files);
		// Read errors are ignored. Pens load before typewriters in the same try, so a bad pen file
		// also skips the typewriter file.
		try
		{
			if (new File(getFilesDir(), "pen_slots").exists())
				loadPens(Uri.fromFile(new File(getFilesDir(), "pen_slots")));
			if (new File(getFilesDir(), "typewriter_slots").exists())
				importTypewriterSetFromPath(new File(getFilesDir(), "typewriter_slots").getPath(), names, files);
		}
		catch (IOException e)
		{
		}
		colorView = findViewById(R.id.colorView);
		altColorCheckBox = findViewById(R.id.altColorCheckBox);
		colorView.setup(AppSettings.paletteColors, 2, 12, AppSettings.paletteCellSize);
		colorView.setOnColorClickListener((index, c) -> setShapeColor(c));
		// A tap sets the shape colour; a long press goes to a ColorPickListener.
		colorView.setOnColorLongClickListener(new ColorPickListener(this, this));
	}

	/** Closes the selection menu before a dialog opens. */
	void closeOpenMenus()
	{
		// Dismisses the popup only when it is showing.
		if (popupWindow.isShowing())
			popupWindow.dismiss();
	}

	void setSlotPen(int slot, int index)
	{
		penSlots[slot] = index;
	}

	/** Keeps the pen slots for the next page and session. */
	void updateSlot(int slot)
	{
		try
		{
			// All six pen slots are written to pen_slots in the app's files directory; write
			// errors are ignored.
			savePens(Uri.fromFile(new File(getFilesDir(), "pen_slots")));
		}
		catch (IOException e)
		{
		}
	}

	/** Reads a set of six pens into the slots; a pen of the page equal to one is used again. */
	void loadPens(Uri uri) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(getContentResolver().openInputStream(uri)));
		try
		{
			// The format is an 8-byte header equal to AppSettings.fileHeader, an int version, an
			// int count that must be 6, then the pens, read at this page's scale factor.
			byte[] header = new byte[8];
			in.readFully(header);
			if (!Arrays.equals(header, AppSettings.fileHeader))
				throw new IOException("Incorrect file header.");
			int version = in.readInt();
			if (in.readInt() != 6)
				throw new IOException("Wrong number of pens in the set.");
			for (int slot = 0; slot < 6; slot++)
			{
				Pen pen = Pen.read(in, version, editorState.scaleFactor);
				// Searches the page's pens from the last one back. An equal pen is reused;
				// otherwise the pen is added and its slot points at the new last index.
				int index = editorState.pens.size() - 1;
				while (index >= 0 && !editorState.pens.get(index).sameAs(pen))
					index--;
				if (index == -1)
				{
					pageView.addPen(pen);
					index = editorState.pens.size() - 1;
				}
				penSlots[slot] = index;
			}
		}
		finally
		{
			in.close();
		}
	}

	void savePen(Pen pen, Uri uri) throws IOException
	{
		writePens(uri, pen);
	}

	/** Writes the pens of the six slots. */
	void savePens(Uri uri) throws IOException
	{
		// Each slot index must be valid in editorState.pens.
		Pen[] pens = new Pen[6];
		for (int slot = 0; slot < 6; slot++)
			pens[slot] = editorState.pens.get(penSlots[slot]);
		writePens(uri, pens);
	}

	/** A pen file: the app's header, the format, the count and the pens. */
	private void writePens(Uri uri, Pen... pens) throws IOException
	{
		// Mode "wt" truncates an existing file before writing.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(getContentResolver().openOutputStream(uri, "wt")));
		try
		{
			// Same order as loadPens reads: header, format, count, pens.
			out.write(AppSettings.fileHeader);
			out.writeInt(AppSettings.versionCode);
			out.writeInt(pens.length);
			for (Pen pen : pens)
				pen.write(out, editorState.scaleFactor);
		}
		finally
		{
			out.close();
		}
	}

	void setSlotTypewriter(int slot, int index)
	{
		slotTypewriters[slot] = index;
	}

	void setSlotStyle(int slot, int color, float size)
	{
		slotColors[slot] = color;
		slotSizes[slot] = size;
	}

	/** Keeps the typewriter slots for the next page and session. */
	void saveSlot(int slot)
	{
		try
		{
			exportTypewriterSet(Uri.fromFile(new File(getFilesDir(), "typewriter_slots")), false, null, null);
		}
		catch (IOException e)
		{
		}
	}

	/** Reads a file of one typewriter; its font joins names and files when they lack it. */
	TypewriterSet importTypewriter(Uri uri, List<String> names, List<File> files) throws IOException
	{
		TypewriterSet set = TypewriterSet.read(getContentResolver().openInputStream(uri), names, files);
		// Only a file holding exactly one typewriter is accepted.
		if (set.typewriters.length != 1)
			throw new IOException("Not a typewriter file.");
		return set;
	}

	/** Reads a set of six typewriters into the slots; a typewriter of the page equal to one is used again. */
	void importTypewriterSet(Uri uri, List<String> names, List<File> files) throws IOException
	{
		TypewriterSet set = TypewriterSet.read(getContentResolver().openInputStream(uri), names, files);
		if (set.typewriters.length != 6)
			throw new IOException("Wrong number of typewriters in the set.");
		for (int slot = 0; slot < 6; slot++)
		{
			// Searches the page's typewriters from the last one back; an equal one is reused,
			// otherwise it is added and the slot points at the new last index.
			int index = editorState.textBlocks.size() - 1;
			while (index >= 0 && !editorState.textBlocks.get(index).sameAs(set.typewriters[slot]))
				index--;
			if (index == -1)
			{
				pageView.addTypewriter(set.typewriters[slot]);
				index = editorState.textBlocks.size() - 1;
			}
			setSlotTypewriter(slot, index);
			setSlotStyle(slot, set.colors[slot], set.sizes[slot]);
		}
	}

	void importTypewriterSetFromPath(String path, List<String> names, List<File> files) throws IOException
	{
		importTypewriterSet(Uri.fromFile(new File(path)), names, files);
	}

	/** Writes one typewriter, with its font file when withFont. */
	void exportTypewriter(Uri uri, TextBlock typewriter, int color, float size, boolean withFont, List<String> names, List<File> files) throws IOException
	{
		// A set of one, with its colour and size, in the same format as the six-slot set.
		TypewriterSet set = new TypewriterSet(1);
		set.typewriters[0] = typewriter;
		set.colors[0] = color;
		set.sizes[0] = size;
		set.write(getContentResolver().openOutputStream(uri, "wt"), withFont);
	}

	/** Writes the typewriters of the six slots. */
	void exportTypewriterSet(Uri uri, boolean withFonts, List<String> names, List<File> files) throws IOException
	{
		TypewriterSet set = new TypewriterSet(6);
		for (int slot = 0; slot < 6; slot++)
		{
			// Each slot's textBlocks index must be valid on this page.
			set.typewriters[slot] = editorState.textBlocks.get(slotTypewriters[slot]);
			set.colors[slot] = slotColors[slot];
			set.sizes[slot] = slotSizes[slot];
		}
		set.write(getContentResolver().openOutputStream(uri, "wt"), withFonts);
	}

	/** The wand of the selection options: the restyle dialog for the selected items. */
	void restyleSelection()
	{
		ArrayList<Integer> images = new ArrayList<>(), paths = new ArrayList<>(), pens = new ArrayList<>(), texts = new ArrayList<>(),
				typewriters = new ArrayList<>(), textColors = new ArrayList<>(), shapes = new ArrayList<>(), shapeColors = new ArrayList<>(),
				fillColors = new ArrayList<>();
		ArrayList<Float> textSizes = new ArrayList<>(), widths = new ArrayList<>();
		// RectF.union ignores empty rects, and a starting empty rect takes the first non-empty
		// bounds, so bounds covers exactly the selected items.
		RectF bounds = new RectF();
		// Each kind of item is collected by list index together with its current style, in
		// parallel lists for the dialog.
		for (int i = 0; i < editorState.pathItems.size(); i++)
			if (pageView.pathSelected.get(i))
			{
				paths.add(i);
				pens.add(editorState.pathPenIndices.get(i));
				bounds.union(editorState.pathItems.get(i).bounds);
			}
		for (int i = 0; i < editorState.textItems.size(); i++)
			if (pageView.annotationSelected.get(i))
			{
				TextItem text = editorState.textItems.get(i);
				texts.add(i);
				typewriters.add(editorState.textTypewriterIndices.get(i));
				textColors.add(text.color);
				textSizes.add(text.getTextSize());
				bounds.union(text.bounds);
			}
		for (int i = 0; i < editorState.strokeItems.size(); i++)
			if (pageView.strokeSelected.get(i))
			{
				StrokeItem shape = editorState.strokeItems.get(i);
				shapes.add(i);
				widths.add(shape.strokeWidth);
				shapeColors.add(shape.color);
				fillColors.add(shape.fillColor);
				bounds.union(shape.bounds);
			}
		for (int i = 0; i < editorState.imageItems.size(); i++)
			if (pageView.imageSelected.get(i))
			{
				images.add(i);
				bounds.union(editorState.imageItems.get(i).bounds);
			}
		RedrawSelectedDialog.showDialog(this, images, paths, pens, texts, typewriters, textSizes, textColors, shapes, widths, shapeColors,
				fillColors, bounds);
	}

	/** Gives the focused shape the colour c, its fill while altColorCheckBox is checked; the palette shows the picker's colours. */
	void setShapeColor(int c)
	{
		// The colour is kept and the palette reset even when no shape is focused.
		color = c;
		colorView.setColors(AppSettings.paletteColors);
		int shape = pageView.focusedShapeIndex;
		if (shape == -1)
			return;
		StrokeItem item = editorState.strokeItems.get(shape);
		boolean fill = altColorCheckBox.isChecked();
		// The action gets the current fill or stroke colour and the filled flag along with c and
		// the choice, then is applied and recorded like the shape toolbar's edits.
		ShapeSettingAction action = new ShapeSettingAction(shape, fill ? item.fillColor : item.color, item.filled, c, fill);
		action.apply(this, pageView, false);
		pageView.addAction(action);
	}

	// page navigation

	/** Adds a page after the last one (ServiceAddPages) and opens it once the service is done. */
	private void addPage()
	{
		BroadcastReceiver added = new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				// The receiver unregisters itself on the first OPERATION_FINISHED broadcast,
				// whatever the result, and opens the new page only when SUCCEEDED is true.
				unregisterReceiver(this);
				if (intent.getBooleanExtra("SUCCEEDED", false))
				{
					startActivity(new Intent(getIntent()).putExtra("PAGE", page + 1));
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(OperationService.OPERATION_FINISHED);
		// Context.RECEIVER_NOT_EXPORTED exists from API 33; older versions use the two-argument
		// call.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(added, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(added, filter);
		// POSITION_INDEX page + 1 asks for one page after the current one; addPage is reached only
		// from page navigation on the last page.
		startService(new Intent(this, ServiceAddPages.class).putExtra("MAIN_PATH", getIntent().getStringExtra("MAIN_PATH"))
				.putExtra("NOTEPAD_PATH", documentDir).putExtra("POSITION_INDEX", page + 1).putExtra("NUMBER_OF_PAGES_TO_ADD", 1));
	}

	// settings
	/** The time between autosaves, 0 for none (setting "minutes_between_saves"). */
	long autosaveIntervalMs;
	/** Beside the clipboard bar; its settings slot opens the settings. */
	ModeToggle settingsToggle;

	final Runnable autosave = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run saves and posts itself again; rescheduling stops once the interval is 0 or
			// the activity is destroyed.
			if (autosaveIntervalMs > 0 && !isDestroyed())
			{
				saveState();
				handler.postDelayed(this, autosaveIntervalMs);
			}
		}
	};

	/** Applies the stored window and autosave settings and adds the settings control. */
	private void applyStoredSettings()
	{
		toggleFullscreen();
		if (AppSettings.preferences.getBoolean("KEEP_SCREEN_ON", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Minutes to ms: 5 gives 300000; the 60000L keeps the product a long.
		autosaveIntervalMs = AppSettings.preferences.getInt("minutes_between_saves", 0) * 60000L;
		if (autosaveIntervalMs > 0)
			startAutosave(this);
		// A ModeToggle laid out for the current direction and added to the clipboard bar's parent.
		settingsToggle = new ModeToggle(this);
		settingsToggle.updateLayout(AppSettings.uiScale, leftToRight);
		settingsToggle.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				// the settings icon is on the right from left to right, on the left from right to left
				if (tappedSlot(event) == (leftToRight ? 1 : 0))
					SettingsDialog.show(ActivityEditor.this, true);
				return true;
			}
		});
		((ViewGroup) editToolbar.getParent()).addView(settingsToggle);
	}

	/** Shows or hides the status bar as setting FULLSCREEN_MODE says. */
	void toggleFullscreen()
	{
		if (AppSettings.preferences.getBoolean("FULLSCREEN_MODE", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Saves the page every autosaveIntervalMs of editor, from now on. */
	void startAutosave(ActivityEditor editor)
	{
		// Removing first leaves a single pending autosave, even when this is called again.
		editor.handler.removeCallbacks(editor.autosave);
		editor.handler.postDelayed(editor.autosave, editor.autosaveIntervalMs);
	}

	void restartAutosave()
	{
		startAutosave(this);
	}

	/** Fits the page to the view again. */
	void resetViews()
	{
		pageView.resetPageTransform();
	}

	void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	/** The toolbars measure their text again in the interface font, AppSettings.typeface. */
	void onFontChanged()
	{
		// The properties bar lays out its text for the current mode, and page navigation fits its
		// number text to the current page.
		propertiesToolbar.layoutText(pageView.mode);
		zoomIndicator.layoutPercentText();
		pageNav.fitTextSize(page, false, false, true);
		propertiesToolbar.invalidate();
		zoomIndicator.invalidate();
		pageNav.invalidate();
	}
}
