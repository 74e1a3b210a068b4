/*
 * Opens the editor's dialogs from its own toolbars and checks what they leave in the editor's
 * state and on the drawn page. It covers the pens, typewriters and restyle dialogs and the colour
 * picker. An EditorTest instance writes the notepad, opens ActivityEditor, and supplies the
 * stroke, hand-path and screen-reading helpers. Dialogs are found by fragment tag after idling.
 * Document picker requests are answered with a file URI through receiveResult. Each helper idles
 * the main looper after acting, so every assertion sees the finished result.
 */
package com.renratix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.renratix.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import files.FileUtils;
import util.FontFiles;

import static android.os.Looper.getMainLooper;
import static com.renratix.ColorPickerDialogTest.touch;
import static com.renratix.SettingsTest.tapSlot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The pens, typewriter and restyle dialogs and the colour picker, opened from the editor's own controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorDialogsTest
{
	/**
	 * Used as a helper object rather than run as a test; its notepad, open and close steps and its
	 * drawing helpers act on the same editor.
	 */
	final EditorTest page = new EditorTest();
	ActivityEditor editor;

	@Before
	public void open() throws IOException
	{
		// The notepad is written before open() so the editor loads it.
		page.notepad();
		page.open();
		editor = page.editor;
	}

	DialogFragment shown(String tag)
	{
		// Idling lets a dialog opened by the last tap commit before it is looked up; the result is
		// null if none is shown.
		shadowOf(getMainLooper()).idle();
		return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Closes a dialog as a tap outside it does. */
	void cancel(DialogFragment dialog)
	{
		// cancel() takes the same path as a tap outside the dialog, after which the tests read the
		// values the dialog left behind.
		dialog.getDialog().cancel();
		shadowOf(getMainLooper()).idle();
	}

	static void tapCell(View palette, float size, int cell, boolean longPress)
	{
		// These palettes are 12 cells wide. Cell 9 is hit at (9.5, 0.5) cell sizes and cell 13 at
		// (1.5, 1.5).
		touch(palette, (cell % 12 + 0.5f) * size, (cell / 12 + 0.5f) * size, longPress);
	}

	void tapCell(DialogFragment dialog, int id, int cell, boolean longPress)
	{
		tapCell(dialog.getView().findViewById(id), AppSettings.paletteCellSize, cell, longPress);
	}

	/** A tap at the fraction x of a seek bar's track. */
	static void slide(View bar, float x)
	{
		// x is a fraction of the track between the paddings. With width 300 and 20 px padding on
		// each side, x = 0.5 touches 20 + 0.5 × 260 = 150, and 0 and 1 hit the two ends.
		touch(bar, bar.getPaddingLeft() + x * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), bar.getHeight() / 2f, false);
	}

	void click(DialogFragment dialog, int id, boolean longPress)
	{
		View view = dialog.getView().findViewById(id);
		if (longPress)
			view.performLongClick();
		else
			view.performClick();
		shadowOf(getMainLooper()).idle();
	}

	String title(DialogFragment dialog)
	{
		return ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString();
	}

	/** The document picker answers the launched intent with file. */
	void answer(File file)
	{
		ShadowActivity activity = shadowOf(editor);
		// Takes the earliest request still queued, so each save or load must be answered before
		// the next one is launched.
		Intent intent = activity.getNextStartedActivityForResult().intent;
		activity.receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(getMainLooper()).idle();
	}

	/** Presses a button of the alert shown last. */
	static void alert(int button)
	{
		// The button is found by id, such as android.R.id.button2 or button3 of the alert.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	Pen pen()
	{
		// Looked up on each call so it reflects changes made through the dialogs.
		return editor.editorState.pens.get(editor.currentPenIndex);
	}

	@Test
	public void thePensDialogSetsThePenTheEditorDrawsWith()
	{
		// Properties slot 2 opens the pens dialog while the pen tool is active.
		tapSlot(editor.propertiesToolbar, 2);
		DialogFragment dialog = shown("pens_dialog");
		tapCell(dialog, R.id.ColorPicker, 4, false);
		// the width at 0 is raised to its minimum
		slide(dialog.getView().findViewById(R.id.seekBarParameter0), 0);
		// a long press on the palette opens the full picker with the pen's colour; its hue comes back
		tapCell(dialog, R.id.ColorPicker, 0, true);
		ColorPickerDialog picker = (ColorPickerDialog) shown("color_picker_dialog");
		assertEquals(AppSettings.paletteColors[4], picker.selectedColor);
		View hue = picker.getView().findViewById(R.id.color_picker);
		// Moves the hue a third of the way along the strip, as in the picker test, so the colour
		// differs from cell 4's.
		touch(hue, AppSettings.pickerPadding + (hue.getWidth() - 2 * AppSettings.pickerPadding) / 3, hue.getHeight() - 1.5f * AppSettings.pickerPadding, false);
		int picked = picker.selectedColor;
		assertNotEquals(AppSettings.paletteColors[4], picked);
		picker.dismiss();
		// Dismissing the picker hands its colour to the pens dialog, and cancelling that dialog
		// applies it to the current pen.
		cancel(dialog);
		assertEquals(picked, pen().getColor());
		assertEquals(AppSettings.getMinPenParameters(1, 1)[0], pen().width, 0);
		// A finger stroke along page y 300 must record the current pen's index and draw in the
		// picked colour.
		page.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 300, 500, 300, 12));
		assertEquals(editor.currentPenIndex, (int) editor.editorState.pathPenIndices.get(0));
		assertEquals(picked, page.view.pathItems.get(0).paint.getColor());
	}

	@Test
	public void presetsSkipTheCurrentPenAndASlotKeepsAnEqualPenOnce()
	{
		PensDialog.showPensDialog(editor);
		DialogFragment dialog = shown("pens_dialog");
		assertEquals("pen", title(dialog));
		// Each press on the edited tool steps to the next preset, skipping the current pen: "pen",
		// then "Pen", then "Pressure pen".
		click(dialog, R.id.EditedToolButton, false);
		assertEquals("Pen", title(dialog));
		click(dialog, R.id.EditedToolButton, false);
		assertEquals("Pressure pen", title(dialog));
		// A long press on slot 2 stores the edited pen there.
		click(dialog, R.id.pen2button, true);
		int pens = editor.editorState.pens.size();
		assertEquals("Pressure pen", editor.editorState.pens.get(editor.penSlots[2]).title);
		// Storing the same pen in slot 3 reuses slot 2's index instead of adding a pen, so the
		// list keeps its size.
		click(dialog, R.id.pen3button, true);
		assertEquals(editor.penSlots[2], editor.penSlots[3]);
		assertEquals(pens, editor.editorState.pens.size());
		// A short press on a slot loads that slot's pen into the dialog.
		click(dialog, R.id.pen0button, false);
		assertEquals("pen", title(dialog));
		click(dialog, R.id.pen3button, false);
		assertEquals("Pressure pen", title(dialog));
	}

	@Test
	public void aPenFileRoundTripsAndTheSlotsSaveAsTheDefaults() throws IOException
	{
		PensDialog.showPensDialog(editor);
		DialogFragment dialog = shown("pens_dialog");
		click(dialog, R.id.EditedToolButton, false);
		click(dialog, R.id.EditedToolButton, false);
		click(dialog, R.id.save_button, false);
		// The save picker is answered with this file. The file must begin with
		// AppSettings.fileHeader, then the version code, then the int 1.
		File file = new File(editor.getFilesDir(), "pen.rnx");
		answer(file);
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			byte[] header = new byte[8];
			in.readFully(header);
			assertArrayEquals(AppSettings.fileHeader, header);
			assertEquals(AppSettings.versionCode, in.readInt());
			assertEquals(1, in.readInt());
		}
		// The dialog moves on to Fountain pen first, so loading the file must bring back Pressure
		// pen.
		click(dialog, R.id.EditedToolButton, false);
		assertEquals("Fountain pen", title(dialog));
		click(dialog, R.id.load_button, false);
		answer(file);
		assertEquals("Pressure pen", title(dialog));
		// the slots saved as the defaults come back with a long press on load; after a reset the factory pens do
		click(dialog, R.id.pen1button, true);
		// A long press on save opens an alert, whose button2 writes the slots to defaultPensPath.
		click(dialog, R.id.save_button, true);
		alert(android.R.id.button2);
		assertTrue(new File(AppSettings.defaultPensPath).exists());
		click(dialog, R.id.pen0button, false);
		// Slot 1 is overwritten with slot 0's pen. The long-press load then restores the saved
		// defaults, in which slot 1 held Pressure pen.
		click(dialog, R.id.pen1button, true);
		click(dialog, R.id.load_button, true);
		assertEquals("Pressure pen", editor.editorState.pens.get(editor.penSlots[1]).title);
		click(dialog, R.id.save_button, true);
		// button3 deletes the defaults file, so the next long-press load falls back to the factory
		// slots: Pen in slot 0 and Highlighter in slot 5.
		alert(android.R.id.button3);
		assertFalse(new File(AppSettings.defaultPensPath).exists());
		click(dialog, R.id.load_button, true);
		assertEquals("Pen", editor.editorState.pens.get(editor.penSlots[0]).title);
		assertEquals("Highlighter", editor.editorState.pens.get(editor.penSlots[5]).title);
	}

	/** Takes the factory pen of type (that many presses on the edited pen) in the pens dialog, at its largest width. */
	DialogFragment factoryPen(int type)
	{
		tapSlot(editor.propertiesToolbar, 2);
		DialogFragment dialog = shown("pens_dialog");
		// The presses count from the current pen: 2 reach Pressure pen and 3 reach Fountain pen,
		// as the other tests show.
		for (int i = 0; i < type; i++)
			click(dialog, R.id.EditedToolButton, false);
		// The widest setting makes differences in stroke width large enough to measure.
		slide(dialog.getView().findViewById(R.id.seekBarParameter0), 1);
		return dialog;
	}

	/** The page units across a stroke through page point (x, y) that show its colour: down the column, or along the row. */
	int across(Bitmap screen, float x, float y, boolean row)
	{
		int n = 0;
		// Counts points up to 30 units either side whose green channel is below 200, so the result
		// runs from 0 to 61.
		for (int d = -30; d <= 30; d++)
			if (Color.green(page.pixel(screen, row ? x + d : x, row ? y : y + d)) < 200)
				n++;
		return n;
	}

	/** The widths of the strokes of penKindsDrawTheWidthsTheirParametersGive where they are measured. */
	int[] widths()
	{
		Bitmap screen = page.screen();
		// The samples are: the pressure stroke at x 150 and 450, the flat nib moved along at x 250
		// and across at y 320 (that stroke is vertical, so it is measured along the row), and the
		// fountain strokes at x 300 on y 480 and y 600.
		return new int[] {across(screen, 150, 100, false), across(screen, 450, 100, false), across(screen, 250, 200, false),
				across(screen, 300, 320, true), across(screen, 300, 480, false), across(screen, 300, 600, false)};
	}

	@Test
	public void penKindsDrawTheWidthsTheirParametersGive() throws IOException
	{
		// a Pressure pen pressed harder to the right
		cancel(factoryPen(2));
		page.drag(MotionEvent.TOOL_TYPE_FINGER, 20, 0.1f, 1, EditorTest.line(100, 100, 500, 100, 10));
		// a Flat pen with its nib horizontal, moved along it and across it
		DialogFragment dialog = factoryPen(5);
		slide(dialog.getView().findViewById(R.id.seekBarParameter2), 0);
		cancel(dialog);
		page.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 200, 500, 200, 10));
		page.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(300, 240, 300, 400, 10));
		// a Fountain pen moved slowly, then fast
		cancel(factoryPen(3));
		page.drag(MotionEvent.TOOL_TYPE_FINGER, 100, 1, 1, EditorTest.line(100, 480, 500, 480, 10));
		page.drag(MotionEvent.TOOL_TYPE_FINGER, 6, 1, 1, EditorTest.line(100, 600, 500, 600, 10));
		int[] widths = widths();
		// The widths are compared with each other, not with fixed numbers, so they do not depend
		// on the screen scale.
		assertTrue(widths[0] < widths[1]);
		assertTrue(widths[2] < widths[3]);
		assertTrue(widths[4] > widths[5]);
		// the widths come back with the page
		page.close();
		page.open();
		// Reopening reloads the page from its files, so equal widths show that the stroke
		// parameters are stored.
		assertArrayEquals(widths, widths());
	}

	@Test
	public void theTypewriterDialogSetsTheStyleOfTheTextTypedNext() throws IOException
	{
		for (String font : new String[] {"Arvo-Bold.ttf", "ArbutusSlab-Regular.ttf"})
			FileUtils.writeStream(getClass().getClassLoader().getResourceAsStream("fonts/" + font), new File(AppSettings.fontsFolder, font));
		java.util.List<String> names = new java.util.ArrayList<>();
		FontFiles.loadFontList(names, new java.util.ArrayList<>());
		tapSlot(editor.toolsToolbar, 0);
		// Tools slot 0 switches to the typewriter, so the same properties slot now opens the
		// typewriters dialog.
		tapSlot(editor.propertiesToolbar, 2);
		DialogFragment dialog = shown("typewriters_dialog");
		View fonts = dialog.getView().findViewById(R.id.number_picker);
		touch(fonts, fonts.getWidth() / 2f, fonts.getHeight() - 5, false);  // the row below
		tapCell(dialog, R.id.ColorPicker, 9, false);
		slide(dialog.getView().findViewById(R.id.seekBarParameter0), 0.5f);
		// The long press on font slot 2 stores the chosen colour, font and size, which are checked
		// in the slot and later in the typed text.
		click(dialog, R.id.font2button, true);
		assertEquals(AppSettings.paletteColors[9], editor.slotColors[2]);
		assertEquals(names.get(1), editor.editorState.textBlocks.get(editor.slotTypewriters[2]).getName());
		// a typewriter file round trip: export, change the colour, import
		click(dialog, R.id.save_button, false);
		File file = new File(editor.getFilesDir(), "typewriter.rnx");
		answer(file);
		// Cell 4 is picked after the export, so finding cell 9's colour on the text shows the
		// import restored the saved colour.
		tapCell(dialog, R.id.ColorPicker, 4, false);
		click(dialog, R.id.load_button, false);
		answer(file);
		cancel(dialog);
		float[] at = {300, 450};
		// The tap is given in page coordinates and mapped through the view matrix into view
		// coordinates before dispatch.
		page.view.viewMatrix.mapPoints(at);
		// A 50 ms finger tap places a text item styled by the current typewriter.
		page.view.dispatchTouchEvent(EditorTest.event(MotionEvent.ACTION_DOWN, 1000, MotionEvent.TOOL_TYPE_FINGER, at[0], at[1]));
		page.view.dispatchTouchEvent(EditorTest.event(MotionEvent.ACTION_UP, 1050, MotionEvent.TOOL_TYPE_FINGER, at[0], at[1]));
		TextItem text = page.view.textItems.get(0);
		assertEquals(names.get(1), text.typewriter.getName());
		assertEquals(AppSettings.paletteColors[9], text.color);
		// The slider at its midpoint gives half of maxTypewriterSize, within 1.
		assertEquals(AppSettings.maxTypewriterSize / 2, text.getTextSize(), 1);
	}

	/** Selects what a lasso around the page rectangle (x0, y0, x1, y1) holds. */
	void lasso(float x0, float y0, float x1, float y1)
	{
		// Tools slot 3 is used as the lasso.
		tapSlot(editor.toolsToolbar, 3);
		// The corners run around the rectangle and repeat the first to close the path.
		float[] xy = {x0, y0, x1, y0, x1, y1, x0, y1, x0, y0};
		page.view.viewMatrix.mapPoints(xy);
		page.hand(xy);
	}

	@Test
	public void restylingTheSelectionIsOneUndoableStep()
	{
		page.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 300, 500, 300, 12));
		lasso(50, 200, 550, 400);
		assertTrue(page.view.selectedCount > 0);
		tapSlot(editor.propertiesToolbar, 0);
		DialogFragment dialog = shown("redraw_selected_dialog");
		click(dialog, R.id.strokes, false);
		// After limiting the restyle to strokes, cell 4 is picked from the pens palette, whose
		// cells are unitSize wide.
		tapCell(dialog.getView().findViewById(R.id.ColorPickerPens), AppSettings.unitSize, 4, false);
		cancel(dialog);
		assertEquals(AppSettings.paletteColors[4], editor.editorState.pens.get(editor.editorState.pathPenIndices.get(0)).getColor());
		// One undo brings back black, so the restyle was recorded as a single step.
		tapSlot(editor.undoRedo, 0);
		assertEquals(0xFF000000, editor.editorState.pens.get(editor.editorState.pathPenIndices.get(0)).getColor());
	}

	@Test
	public void aLongPressOnTheShapePaletteGivesTheFocusedShapeThePickedColour()
	{
		tapSlot(editor.propertiesToolbar, 0);
		// After properties slot 0, a closed hand-drawn path through four corners is made, and the
		// lasso round the page then focuses it as shape 0.
		page.hand(60, 150, 260, 153, 258, 270, 58, 268, 60, 150);
		lasso(10, 10, 590, 890);
		assertEquals(0, page.view.focusedShapeIndex);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.shapeColors).getVisibility());
		// With the alt colour box checked, the picked colour goes to the shape's fill.
		editor.altColorCheckBox.performClick();
		tapCell(editor.colorView, AppSettings.paletteCellSize, 2, true);
		ColorPickerDialog picker = (ColorPickerDialog) shown("color_picker_dialog");
		View opacity = picker.getView().findViewById(R.id.opacity_bar);
		touch(opacity, opacity.getWidth() / 2f, opacity.getHeight() / 2f, false);
		int picked = picker.selectedColor;
		picker.dismiss();
		shadowOf(getMainLooper()).idle();
		StrokeItem shape = editor.editorState.strokeItems.get(0);
		assertTrue(shape.filled);
		assertEquals(picked, shape.fillColor);
		tapSlot(editor.undoRedo, 0);
		// The undo clears the fill again.
		assertFalse(shape.filled);
	}
}
