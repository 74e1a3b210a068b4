/*
 * Drives the settings dialog as a user would: a tap on a toolbar slot of the library or the editor
 * opens it, then the test changes its check boxes, seek bars and sub-dialogs, dismisses it, and
 * checks AppSettings, the stored preferences and the activity. The fields activity and view are
 * shared state, so library() or editor() must run before settings(), box() or dismiss(). The touch
 * helpers dispatch down and up events at computed coordinates, then idle the main looper so that
 * posted work has run before the assertions. Some settings recreate the activity, so those tests
 * fetch the resumed instance from the lifecycle registry.
 */
package com.renratix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.renratix.trial.R;
import com.renratix.user_interface.number_picker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import files.FileUtils;
import util.BitmapCache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs through the real dialogs, opened from the library's and the editor's settings control. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest
{
	/**
	 * This is the activity whose fragment manager holds the open settings dialog; library() and
	 * editor() set it.
	 */
	AppCompatActivity activity;
	/**
	 * This is the dialog's root view, which box() and the tests' findViewById lookups search.
	 */
	View view;

	@Before
	public void initialize()
	{
		AppSettings.initialize(RuntimeEnvironment.getApplication());
	}

	static void idle()
	{
		// Robolectric's main looper runs posted messages only when idled, so without this the
		// fragment transactions and callbacks queued by a tap would not have run yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a slot of a toolbar view, as a finger would. */
	static void tapSlot(View toolbar, int slot)
	{
		// Each slot is taken to be uiScale wide, starting at x = 0, so the tap lands at the slot's
		// centre; with uiScale 40, slot 1 gives x = 60 and y = 20.
		float x = (slot + 0.5f) * AppSettings.uiScale;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, AppSettings.uiScale / 2, 0));
		idle();
	}

	/** Opens the settings from the library's toggle; view is the dialog's. */
	ActivityLibrary library()
	{
		ActivityLibrary library = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
		activity = library;
		// Slot 1 of the mode toggle opens the settings dialog, which settings() then finds by its
		// tag.
		tapSlot(library.modeToggle, 1);
		view = settings().getView();
		return library;
	}

	/** Opens the settings from the editor's toggle, on a one-page notepad. */
	ActivityEditor editor() throws IOException
	{
		String folder = AppSettings.rootPath + "pad/";
		new File(folder).mkdirs();
		// Index 0 and page 1 both get 144 by 216, the same size as the blank background written
		// next for the only page.
		NotepadInfo.save(new NotepadInfo("Pad", 1L, "pad/", 1, 1, 0, new int[] {144, 144}, new int[] {216, 216}, false), folder + "notepad");
		// 0xFFFFFFFF is opaque white in ARGB, so page 1 has a plain white background file.
		BitmapCache.createBlankPdf(144, 216, 0xFFFFFFFF, folder + "background1");
		ActivityEditor editor = Robolectric.buildActivity(ActivityEditor.class,
				new Intent().putExtra("NOTEPAD_PATH", folder).putExtra("PAGE", 1)).setup().get();
		activity = editor;
		tapSlot(editor.settingsToggle, 1);
		view = settings().getView();
		return editor;
	}

	SettingsDialog settings()
	{
		// This is null until a slot tap has opened the dialog, so it is only called after
		// library() or editor().
		return (SettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("settings_dialog");
	}

	CheckBox box(int id)
	{
		return view.findViewById(id);
	}

	void dismiss()
	{
		// The assertions that follow read settings only after this point, and idling lets the
		// dismissal and any work it posts finish.
		settings().dismiss();
		idle();
	}

	/** A tap on a seek bar at progress of max, as a finger makes it. */
	static void tapBar(SeekBar bar, int progress)
	{
		// Progress maps linearly onto the track between the paddings; with 10 px padding on each
		// side, a width of 220, max 20 and progress 14, x = 10 + 200 * 14 / 20 = 150.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
	}

	@Test
	public void theLibraryTakesTheUnitAndIsRecreatedAtTheNewInterfaceScale()
	{
		ActivityLibrary library = library();
		// Checking inches must clear centimetres, so the two boxes act as a pair.
		box(R.id.checkBoxInches).setChecked(true);
		assertFalse(box(R.id.checkBoxCentimeters).isChecked());
		// Progress 14 must store a scale factor of 1.2, as asserted below.
		tapBar(view.findViewById(R.id.seekBarInterfaceScaleFactor), 14);
		dismiss();
		assertEquals(1, library.measureUnit);
		// The default of 2 differs from the expected 1, so a missing write would fail the
		// assertion.
		assertEquals(1, AppSettings.preferences.getInt("unit_of_measurement", 2));
		assertEquals(1.2f, AppSettings.preferences.getFloat("InterfaceScaleFactor", 1), 1e-6);
		// the direction stays; the recreated library computed its sizes again
		assertTrue(library.ltrLayout);
		assertTrue(library.isDestroyed());
		// The recreated library's uiScale is 40 dp times the new factor, here 48 * density.
		assertEquals(40 * AppSettings.density * 1.2f, AppSettings.uiScale, 1e-3);
	}

	/** Right to left lays out the editor's toolbar and the library's from the right: the first view at the right. */
	@Test
	public void rightToLeftMirrorsTheToolbarsOfTheEditorAndTheLibrary() throws IOException
	{
		editor();
		box(R.id.checkBoxLayoutOrientationRTL).setChecked(true);
		dismiss();
		// The direction change recreates the editor, so the test looks up the resumed instance
		// instead of keeping the old reference.
		ActivityEditor editor = (ActivityEditor) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
		assertFalse(editor.leftToRight);
		// In right to left the edit toolbar must lie to the right of the settings toggle.
		assertTrue(editor.editToolbar.getLeft() > editor.settingsToggle.getLeft());
		// A library built after the change must also read the stored direction.
		ActivityLibrary library = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
		assertTrue(library.addPageButton.getLeft() > library.modeToggle.getLeft());
	}

	@Test
	public void theEditorTakesTheGestureAndTransformSettingsLive() throws IOException
	{
		ActivityEditor editor = editor();
		// zoom, rotate and stretch: one at least is on, and stretch excludes the other two
		box(R.id.checkBoxTransformZoom).setChecked(false);
		box(R.id.checkBoxTransformRotate).setChecked(false);
		assertTrue(box(R.id.checkBoxTransformStretch).isChecked());
		// the delete gesture needs a target: the last one unchecked unchecks it, checking it checks strokes
		box(R.id.checkBoxDeleteGesture).setChecked(true);
		for (int id : new int[] {R.id.checkBoxDeleteStrokesWithGesture, R.id.checkBoxDeleteTypedTextsWithGesture, R.id.checkBoxDeleteImagesWithGesture, R.id.checkBoxDeleteShapesWithGesture})
			box(id).setChecked(false);
		assertFalse(box(R.id.checkBoxDeleteGesture).isChecked());
		box(R.id.checkBoxDeleteGesture).setChecked(true);
		assertTrue(box(R.id.checkBoxDeleteStrokesWithGesture).isChecked());
		box(R.id.checkBoxDeleteImagesWithGesture).setChecked(true);
		box(R.id.checkBoxDeletePointByPoint).setChecked(true);
		// Point by point and intersection exclude each other, so checking the first clears the
		// second.
		assertFalse(box(R.id.checkBoxDeleteIntersection).isChecked());
		dismiss();
		// strokes and images: 2 * 5
		assertEquals(10, AppSettings.gestureDeleteRule);
		// The default of 210 differs from 10, so the assertion fails if nothing was stored.
		assertEquals(10, AppSettings.preferences.getInt("gesture_delete_rule", 210));
		// These page view flags follow the dialog straight after dismissal, without the editor
		// being recreated.
		assertTrue(editor.pageView.deleteGesture);
		assertFalse(editor.pageView.eraseMode);
		assertFalse(editor.pageView.zoomSelection);
		assertFalse(editor.pageView.rotateSelection);
	}

	@Test
	public void aNewEditingAreaResolutionHalvesThePageUnitsAndKeepsTheStrokeInPlace() throws IOException
	{
		ActivityEditor editor = editor();
		// Three page points on y = 300 are mapped through viewMatrix, so the finger lands on the
		// screen spot where those page points are drawn.
		float[] xy = {100, 300, 300, 300, 500, 300};
		editor.pageView.viewMatrix.mapPoints(xy);
		long time = 0;
		for (int i = 0; i < 6; i += 2)
			editor.pageView.dispatchTouchEvent(EditorTest.event(i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, time += 20, MotionEvent.TOOL_TYPE_FINGER, xy[i], xy[i + 1]));
		// The bounds are copied so the later comparison uses them as they were before the change.
		RectF before = new RectF(editor.pageView.pathItems.get(0).bounds);
		float width = editor.editorState.pageBounds.width();
		// Progress 3 on the editing-area bar chooses 150 ppi, as the label shows.
		tapBar(view.findViewById(R.id.seekBarEditorArea), 3);
		assertEquals("150 ppi (A4)", ((TextView) view.findViewById(R.id.editorAreaPPILabel)).getText().toString());
		dismiss();
		assertEquals(150, AppSettings.preferences.getInt("EDITING_AREA_A4_PPI", 0));
		// a quarter of A4's pixels at 300 ppi
		assertEquals(2480 * 3508 / 4f, AppSettings.ppiFactor, 1);
		assertEquals(150, AppSettings.maxTypewriterSize, 0);
		assertTrue(editor.isDestroyed());
		ActivityEditor recreated = (ActivityEditor) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
		// Going from 300 to 150 ppi halves the page units, so the page width and the stroke's
		// bounds both halve and the stroke keeps its place on the page.
		assertEquals(width / 2, recreated.editorState.pageBounds.width(), 1);
		RectF after = recreated.pageView.pathItems.get(0).bounds;
		assertEquals(before.left / 2, after.left, 1);
		assertEquals(before.right / 2, after.right, 1);
		assertEquals(before.top / 2, after.top, 1);
		// the history recorded in the old units is dropped
		assertEquals(0, recreated.pageView.undoCount);
	}

	@Test
	public void autosaveSavesThePageAtTheChosenInterval() throws IOException
	{
		ActivityEditor editor = editor();
		// Progress 1 stores an autosave interval of one minute.
		tapBar(view.findViewById(R.id.seekBarAutosave), 1);
		dismiss();
		assertEquals(1, AppSettings.preferences.getInt("minutes_between_saves", 0));
		File page = new File(editor.documentDir + "page1");
		// At 59 s, less than a minute has passed, so no page file may exist; two more seconds pass
		// the 60 s mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(page.exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(page.exists());
	}

	@Test
	public void theAboutPanelShowsTheTextsAndGoesBack()
	{
		library();
		// The about panel hides the settings' check boxes such as fullscreen, and the second
		// button brings them back.
		view.findViewById(R.id.button_eula).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.eula_text).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.privacy_text).getVisibility());
		assertEquals(View.GONE, box(R.id.fullscreen).getVisibility());
		view.findViewById(R.id.button_eula_2).performClick();
		assertEquals(View.GONE, view.findViewById(R.id.eula_text).getVisibility());
		assertEquals(View.VISIBLE, box(R.id.fullscreen).getVisibility());
	}

	@Test
	public void thePickedFontBecomesTheInterfaceFont() throws IOException
	{
		new File(AppSettings.fontsFolder).mkdirs();
		// The asset is copied into the fonts folder so that the picker lists it.
		FileUtils.copyAsset(RuntimeEnvironment.getApplication().getAssets(), "Open_Sans_Light.ttf", AppSettings.fontsFolder + "light.ttf");
		ActivityLibrary library = library();
		view.findViewById(R.id.button_font).performClick();
		idle();
		FontPickerDialog picker = (FontPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("select_font_dialog");
		// the current font is last; the row above is the folder's font
		NumberPicker wheel = picker.getView().findViewById(R.id.number_picker);
		long time = android.os.SystemClock.uptimeMillis();
		// A down and an up 10 ms apart at y = 2 make a tap on the top row, which picks the row
		// above the current font.
		wheel.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 2, 0));
		wheel.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 10, 2, 0));
		picker.getView().findViewById(R.id.save_button).performClick();
		idle();
		assertTrue(picker.fontChanged);
		// Equal file lengths show that the chosen font file was copied to FONT_PATH.
		assertEquals(new File(AppSettings.fontsFolder + "light.ttf").length(), new File(AppSettings.FONT_PATH).length());
		assertSame(AppSettings.typeface, ((TextView) library.findViewById(R.id.library_title)).getTypeface());
		assertSame(AppSettings.typeface, box(R.id.fullscreen).getTypeface());
		// and at the next start
		AppSettings.initialize(library);
		assertNotSame(android.graphics.Typeface.DEFAULT, AppSettings.typeface);
	}

	@Test
	public void theInputDevicesChooseWhatErases() throws IOException
	{
		editor();
		// Fingers mode is turned off first, and the check at the end shows the devices dialog left
		// it off.
		box(R.id.checkBoxFingersMode).setChecked(false);
		view.findViewById(R.id.button_input_devices).performClick();
		idle();
		InputDevicesDialog devices = (InputDevicesDialog) activity.getSupportFragmentManager().findFragmentByTag("input_devices_dialog");
		((Spinner) devices.getView().findViewById(R.id.spinnerErase)).setSelection(4);
		devices.dismiss();
		idle();
		assertEquals(MotionEvent.TOOL_TYPE_MOUSE, AppSettings.button2ToolType);
		assertEquals(MotionEvent.BUTTON_PRIMARY, AppSettings.button2ButtonState);
		assertEquals(MotionEvent.TOOL_TYPE_MOUSE, AppSettings.preferences.getInt("BUTTON2_TOOL_TYPE", 0));
		assertFalse(box(R.id.checkBoxFingersMode).isChecked());
	}

	@Test
	public void theLatencyTestDrawsTheSamplesTheChosenLatencyKeeps() throws IOException
	{
		editor();
		View test = view.findViewById(R.id.latency_test);
		SeekBar latency = view.findViewById(R.id.seekBarLatency);
		// Coordinates are taken from the test view's laid-out size, so the drag scales with it.
		float w = test.getWidth(), y = test.getHeight() / 2f;
		for (int progress : new int[] {13, 0})
		{
			// With latency 0 every sample up to 20 ms, at x = 0.90 w, is drawn, so 0.85 w, between
			// the 18 ms (0.82 w) and 20 ms samples, is painted; at progress 13 it is not.
			latency.setProgress(progress);
			// a drag over 80% of the width in 20 ms, a sample each 2 ms
			test.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.1f * w, y, 0));
			for (int t = 2; t <= 20; t += 2)
				test.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, (0.1f + 0.04f * t) * w, y, 0));
			// The pixels are read from a fresh bitmap, and the test expects an unpainted spot of
			// the view to read as opaque white.
			Bitmap bitmap = Bitmap.createBitmap(test.getWidth(), test.getHeight(), Bitmap.Config.ARGB_8888);
			test.draw(new Canvas(bitmap));
			// 14 ms keeps the sample of 16 ms (at 74%) and no later one
			assertEquals(progress == 0, bitmap.getPixel(Math.round(0.85f * w), Math.round(y)) != 0xFFFFFFFF);
		}
	}

	@Test
	public void upgradeOpensTheFullAppsStorePage()
	{
		library();
		view.findViewById(R.id.button_upgrade).performClick();
		// This returns the intent that the upgrade click passed to startActivity.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getData().toString().endsWith("id=com.renratix"));
	}
}
