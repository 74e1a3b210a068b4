/*
 * Robolectric tests that drive ActivityEditor through its toolbars and synthetic touches, then
 * check PageView's item lists, its visibility and selection flags, screen pixels and the history
 * bar. Each test starts from the notepad EditorTest builds, draws, types or picks items, and edits
 * them. Most tests then close and reopen the editor, so the checks read what the page and its
 * history stored, before stepping through undo and redo. The helpers here only wrap EditorTest:
 * open and reopen refresh the cached view, and undo and redo tap the undo-redo bar a given number
 * of times.
 */
package com.renratix;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import geometry.GeometryUtil;

import static com.renratix.EditorTest.line;
import static com.renratix.SettingsTest.tapSlot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Selection, clipboard, shapes, images, typed text and undo/redo through ActivityEditor; EditorTest makes the notepad and the touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorEditingTest
{
	/**
	 * Tool types passed to EditorTest's drag; the tests use the stylus where shape points are
	 * edited and the finger for drawing, selecting and tapping.
	 */
	static final int FINGER = MotionEvent.TOOL_TYPE_FINGER, STYLUS = MotionEvent.TOOL_TYPE_STYLUS;
	/**
	 * Owns the notepad folder, the activity and the touch clock; JUnit makes a new test instance,
	 * and so a new helper, for every test method.
	 */
	final EditorTest e = new EditorTest();
	/**
	 * Copied from e.view by open(); after e.close() it is stale until open() runs again, which is
	 * why reopen goes through open.
	 */
	PageView view;

	/**
	 * Runs before every test, so each test starts from a fresh notepad; it does not open the
	 * editor, and each test calls open itself.
	 */
	@Before
	public void notepad() throws IOException
	{
		e.notepad();
	}

	void open()
	{
		e.open();
		view = e.view;
	}

	void reopen()
	{
		// Closing first makes the editor write the page and its history, so the checks after a
		// reopen see stored state rather than what stayed in memory.
		e.close();
		open();
	}

	void undo(int times)
	{
		// Slot 0 of the undo-redo bar undoes one history record per tap; for example, undo(2)
		// after five records leaves the history bar at "3 / 5".
		for (int i = 0; i < times; i++)
			tapSlot(e.editor.undoRedo, 0);
	}

	void redo(int times)
	{
		for (int i = 0; i < times; i++)
			tapSlot(e.editor.undoRedo, 1);
	}

	/** A quick tap at page point (x, y). */
	void tap(int tool, float x, float y)
	{
		// A drag of a single point, with no movement between press and release.
		e.drag(tool, x, y);
	}

	@Test
	public void lassoSelectsAndTheMovedSelectionStaysAfterReopeningAndUndo()
	{
		open();
		// Two horizontal strokes, at y 300 and y 600; only the first lies inside the lasso drawn
		// below.
		e.drag(FINGER, line(100, 300, 300, 300, 10));
		e.drag(FINGER, line(100, 600, 500, 600, 10));
		// Slot 3 of the tools bar makes the next finger drag draw a lasso instead of a stroke.
		tapSlot(e.editor.toolsToolbar, 3);
		// The lasso spans x 50 to 350 and y 250 to 350, so it encloses the first stroke (x 100 to
		// 300 at y 300) and misses the second one at y 600.
		e.drag(FINGER, 50, 250, 350, 250, 350, 350, 50, 350, 50, 260);
		assertTrue(view.pathSelected.get(0));
		assertFalse(view.pathSelected.get(1));
		assertEquals(1, view.selectedCount);
		// a finger on the selection moves it down (by the smoothed steps of the finger)
		e.drag(FINGER, line(200, 300, 200, 400, 10));
		// Copied because bounds is changed in place by later edits, and the copy is what the
		// reopened page must match exactly.
		RectF moved = new RectF(view.pathItems.get(0).bounds);
		assertTrue(moved.centerY() > 350);
		// (550, 850) is away from both strokes, so the tap drops the selection; that adds a record
		// of its own.
		tap(FINGER, 550, 850);
		assertEquals(0, view.selectedCount);
		reopen();
		assertEquals(moved, view.pathItems.get(0).bounds);
		assertFalse(view.pathSelected.get(0));
		// undo lets go of nothing new, takes the move back, then the selection
		undo(2);
		// The 3-pixel tolerance allows for the stroke's smoothing; the bar shows five records in
		// all: two strokes, the selection, the move and the letting go.
		assertEquals(300, view.pathItems.get(0).bounds.centerY(), 3);
		assertTrue(view.pathSelected.get(0));
		assertEquals("3 / 5", e.editor.historyBar.getText());
		redo(1);
		assertEquals(moved.centerY(), view.pathItems.get(0).bounds.centerY(), 0.01);
		// the history bar dragged to the start takes back both strokes, and to the end brings all back
		SeekBar.OnSeekBarChangeListener bar = shadowOf(e.editor.historyBar).getOnSeekBarChangeListener();
		bar.onProgressChanged(e.editor.historyBar, 0, true);
		assertFalse(view.pathVisible.get(0) || view.pathVisible.get(1));
		assertEquals("0 / 5", e.editor.historyBar.getText());
		bar.onProgressChanged(e.editor.historyBar, 5, true);
		assertTrue(view.pathVisible.get(1));
		// At progress 5 the last record, the letting go, is applied again, so the moved stroke is
		// no longer selected.
		assertFalse(view.pathSelected.get(0));
		assertEquals(moved.centerY(), view.pathItems.get(0).bounds.centerY(), 0.01);
	}

	@Test
	public void selectingByIntersectionTakesCrossedItemsElseOnlyEnclosedOnes()
	{
		open();
		e.drag(FINGER, line(100, 300, 300, 300, 10));
		tapSlot(e.editor.toolsToolbar, 3);
		// With selectByIntersection false, only items wholly inside the lasso are taken; this
		// lasso ends at x 200 while the stroke runs to x 300.
		view.selectByIntersection = false;
		e.drag(FINGER, 50, 250, 200, 250, 200, 350, 50, 350, 50, 260);
		assertFalse(view.pathSelected.get(0));
		view.selectByIntersection = true;
		e.drag(FINGER, 50, 250, 200, 250, 200, 350, 50, 350, 50, 260);
		assertTrue(view.pathSelected.get(0));
		assertEquals(1, view.selectedCount);
	}

	@Test
	public void twoFingersScaleTheSelectionAndAStretchFollowsTheTurnedPage()
	{
		open();
		// A vertical stroke at x 200 from y 200 to 400, inside the lasso that follows, which spans
		// x 100 to 300 and y 100 to 500.
		e.drag(FINGER, line(200, 200, 200, 400, 10));
		tapSlot(e.editor.toolsToolbar, 3);
		e.drag(FINGER, 100, 100, 300, 100, 300, 500, 100, 500, 100, 110);
		float height = view.pathItems.get(0).bounds.height();
		// two fingers spread apart: the selection grows
		e.pinch();
		// The pinch must grow the selection by more than 20%; the single undo after it shows that
		// the whole pinch is one record.
		assertTrue(view.pathItems.get(0).bounds.height() > height * 1.2f);
		undo(1);
		assertEquals(height, view.pathItems.get(0).bounds.height(), 1);
		// on a page turned by 90 degrees a stretch along the screen's x stretches the page's y
		view.zoomSelection = view.rotateSelection = false;
		view.rotated = true;
		view.rotationAngle = 90;
		// beginMatrixEdit and commitEdits bracket the direct call to transformItems, as a gesture
		// would.
		view.beginMatrixEdit();
		view.transformItems(0, 0, 2, 200, 300, 0, 0);
		view.commitEdits();
		RectF b = view.pathItems.get(0).bounds;
		assertEquals(2 * height, b.height(), 20);
	}

	@Test
	public void shapeAndTextRecordsComeBackWithTheHistoryAndUndoAndRedo()
	{
		open();
		tapSlot(e.editor.propertiesToolbar, 0);
		// A rough closed quadrilateral from about (60, 150) to (260, 270), drawn after properties
		// slot 0, which the test reads back as stroke item 0.
		e.hand(60, 150, 260, 153, 258, 270, 58, 268, 60, 150);
		tapSlot(e.editor.toolsToolbar, 0);
		// Tools slot 0 and a tap at (100, 800) open a text item; appending "Hi" gives it the text
		// whose maximum width is read next.
		tap(FINGER, 100, 800);
		view.getText().append("Hi");
		float width = view.textItems.get(0).getMaxWidth();
		// The records are built by hand and are undone last first: three undos take back the
		// resize, the page resize and the hiding; the fourth restores transform mode 2 and y 4
		// from the first record; the fifth restores mode 0. Redoing all five ends with x 5 from
		// the second record.
		EditAction[] records = {new ShapeTransformAction(0, (byte) 0, (byte) 2, 0, 3, 0, 4),
				new ShapeTransformAction2(0, (byte) 2, 3, 4, (byte) 1, 5, 6), new ShapeVisibilityAction(0, true),
				new PageResizeAction(0, (byte) 0, (byte) 2), new ResizeAction(0, width, 2 * width)};
		for (EditAction record : records)
		{
			// apply changes the items now, and addAction puts the record on the history, so undo,
			// redo and the reopened page all see it.
			record.apply(e.editor, view, false);
			view.addAction(record);
		}
		reopen();
		StrokeItem shape = view.strokeItems.get(0);
		TextItem text = view.textItems.get(0);
		// The shape's first corner is on its outline, so a hidden shape leaves the background
		// colour at that pixel.
		PointF corner = shape.points[0];
		assertFalse(shape.visible);
		assertEquals(1, shape.transformMode);
		assertEquals(2, text.getAlignment());
		assertEquals(2 * width, text.getMaxWidth(), 0.01);
		EditorTest.assertColor(EditorTest.BACKGROUND, e.pixel(corner.x, corner.y));
		undo(3);
		assertTrue(shape.visible);
		assertEquals(0, text.getAlignment());
		assertEquals(width, text.getMaxWidth(), 0.01);
		assertNotEquals(EditorTest.BACKGROUND, e.pixel(corner.x, corner.y));
		undo(1);
		assertEquals(2, shape.transformMode);
		assertEquals(4, shape.transformY, 0);
		undo(1);
		assertEquals(0, shape.transformMode);
		redo(5);
		assertEquals(5, shape.transformX, 0);
		assertFalse(shape.visible);
		assertEquals(2 * width, text.getMaxWidth(), 0.01);
	}

	@Test
	public void aFocusedShapesPointsAreDraggedInsertedAndMergedAndUndone()
	{
		open();
		tapSlot(e.editor.propertiesToolbar, 0);
		e.hand(60, 150, 260, 153, 258, 270, 58, 268, 60, 150);
		StrokeItem shape = view.strokeItems.get(0);
		tapSlot(e.editor.toolsToolbar, 3);
		RectF box = new RectF(shape.bounds);
		// A stylus lasso 30 pixels outside the shape's bounds on every side; taking the shape
		// focuses it as shape 0 and shows the shape toolbar.
		e.drag(STYLUS, box.left - 30, box.top - 30, box.right + 30, box.top - 30, box.right + 30, box.bottom + 30, box.left - 30, box.bottom + 30, box.left - 30, box.top - 20);
		assertEquals(0, view.focusedShapeIndex);
		assertEquals(View.VISIBLE, e.editor.shapeToolbar.getVisibility());
		// a stylus drags corner 2
		PointF corner = new PointF(shape.points[2].x, shape.points[2].y);
		e.drag(STYLUS, line(corner.x, corner.y, corner.x + 40, corner.y + 40, 8));
		assertEquals(corner.x + 40, shape.points[2].x, 1);
		undo(1);
		assertEquals(corner, shape.points[2]);
		// a long press on the middle of edge 1 (points 0 to 1) adds a vertex there
		float x = (shape.points[0].x + shape.points[1].x) / 2, y = (shape.points[0].y + shape.points[1].y) / 2;
		// The pen moves one pixel and then stays on that spot for fourteen more points, which the
		// editor takes as a long press rather than a drag; the new vertex becomes index 1, so the
		// count goes from 4 to 5.
		e.drag(STYLUS, x, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y, x + 1, y);
		assertEquals(5, shape.pointCount);
		assertEquals(x, shape.points[1].x, 2);
		undo(1);
		assertEquals(4, shape.pointCount);
		// an open polyline whose points 0, 1, 2 and 4 lie under the pen: 1 and 2 merge into 0, then 0 and 4 follow the pen
		shape.points = new PointF[] {new PointF(100, 100), new PointF(101, 100), new PointF(102, 100), new PointF(200, 100), new PointF(101, 101), new PointF(300, 300)};
		shape.pointCount = 6;
		shape.closed = false;
		e.drag(STYLUS, line(101, 100, 141, 140, 8));
		// Removing points 1 and 2 turns six points into four: old point 3 (x 200, untouched) moves
		// to index 1, and old point 4 moves to index 2, where it equals point 0 and sits at the
		// pen's end, about (141, 140).
		assertEquals(4, shape.pointCount);
		assertEquals(shape.points[0], shape.points[2]);
		assertEquals(141, shape.points[2].x, 1);
		assertEquals(200, shape.points[1].x, 0);
		undo(1);
		assertEquals(6, shape.pointCount);
	}

	@Test
	public void theShapeToolbarFocusesTheNextShapeAndMakesItRegularSymmetricOrCurved()
	{
		open();
		tapSlot(e.editor.propertiesToolbar, 0);
		// Two rough rectangles, the second smaller and lower (y 350 to 450); the lasso that
		// follows encloses both.
		e.hand(60, 150, 260, 153, 258, 270, 58, 268, 60, 150);
		e.hand(60, 350, 160, 353, 158, 450, 58, 448, 60, 350);
		tapSlot(e.editor.toolsToolbar, 3);
		RectF box = new RectF(view.strokeItems.get(0).bounds);
		box.union(view.strokeItems.get(1).bounds);
		e.drag(STYLUS, box.left - 30, box.top - 30, box.right + 30, box.top - 30, box.right + 30, box.bottom + 30, box.left - 30, box.bottom + 30, box.left - 30, box.top - 20);
		assertEquals(0, view.focusedShapeIndex);
		// the next shape, then wrapping to the first
		tapSlot(e.editor.shapeToolbar, 0);
		assertEquals(1, view.focusedShapeIndex);
		tapSlot(e.editor.shapeToolbar, 0);
		assertEquals(0, view.focusedShapeIndex);
		StrokeItem shape = view.strokeItems.get(0);
		PointF[] drawn = java.util.Arrays.copyOf(shape.points, 4);
		// regular: a square about the same centre; undo gives the rectangle back
		tapSlot(e.editor.shapeToolbar, 2);
		for (int i = 0; i < 4; i++)
		{
			// These checks together describe a square about the same centre: each pair of opposite
			// corners shares the drawn diagonal's mid-x, every side equals side 0 to 1, and the
			// two diagonals are equal.
			assertEquals((drawn[0].x + drawn[2].x) / 2, (shape.points[i].x + shape.points[(i + 2) % 4].x) / 2, 0.5);
			assertEquals(GeometryUtil.distance(shape.points[0], shape.points[1]), GeometryUtil.distance(shape.points[i], shape.points[(i + 1) % 4]), 0.5);
		}
		assertEquals(GeometryUtil.distance(shape.points[0], shape.points[2]), GeometryUtil.distance(shape.points[1], shape.points[3]), 0.5);
		undo(1);
		assertArrayEquals(drawn, shape.points);
		// symmetric: with a corner on the right dragged away, the left corners stay and the right ones mirror them
		e.drag(STYLUS, line(drawn[2].x, drawn[2].y, drawn[2].x + 40, drawn[2].y + 40, 8));
		tapSlot(e.editor.shapeToolbar, 3);
		assertEquals(drawn[0], shape.points[0]);
		assertEquals(drawn[3], shape.points[3]);
		assertEquals(drawn[3].y, shape.points[2].y, 0.01);
		// Equal x sums mean each right corner mirrors its left partner about one vertical axis;
		// point 2's y is set back to point 3's.
		assertEquals(shape.points[0].x + shape.points[1].x, shape.points[3].x + shape.points[2].x, 0.01);
		// a curve through the points, kept with the page and its history
		tapSlot(e.editor.shapeToolbar, 1);
		assertTrue(shape.curved);
		reopen();
		assertTrue(view.strokeItems.get(0).curved);
		undo(1);
		assertFalse(view.strokeItems.get(0).curved);
	}

	/** The page point of text offset i of text item 0. */
	float[] at(int i)
	{
		TextItem item = view.textItems.get(0);
		// The x of offset i, 5 pixels above the baseline so the point lies on the glyphs; the
		// item's matrix then maps layout coordinates to page coordinates.
		float[] p = {item.layout.getPrimaryHorizontal(i), item.layout.getLineBaseline(0) - 5};
		item.matrix.mapPoints(p);
		return p;
	}

	@Test
	public void typedTextIsEditedCopiedPastedSavedAndUndone()
	{
		open();
		tapSlot(e.editor.toolsToolbar, 0);
		tap(FINGER, 100, 300);
		// Text comes in through the input connection, as a soft keyboard would send it.
		view.inputConnection.commitText("Hello world", 1);
		// a finger drag over "world" selects it, and the keyboard types over it
		float[] from = at(6), to = at(11);
		e.drag(FINGER, line(from[0], from[1], to[0], to[1], 8));
		assertEquals(6, view.getSelectionStart());
		assertEquals(11, view.getSelectionEnd());
		// Edit slot 1 puts the selected "world" on the system clipboard; the commitText that
		// follows types "there" over the selection, giving "Hello there".
		tapSlot(e.editor.editToolbar, 1);
		ClipboardManager clipboard = (ClipboardManager) e.editor.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		view.inputConnection.commitText("there", 1);
		// a tap puts the caret after "Hello", and a paste from the system clipboard goes there
		float[] caret = at(5);
		tap(FINGER, caret[0], caret[1]);
		assertEquals(5, view.getSelectionStart());
		clipboard.setPrimaryClip(ClipData.newPlainText("", ","));
		// Edit slot 2 inserts the clipboard's "," at the caret, giving "Hello, there".
		tapSlot(e.editor.editToolbar, 2);
		assertEquals("Hello, there", view.textItems.get(0).text);
		// a tap beside the text closes it
		tap(FINGER, 100, 800);
		assertEquals(-1, view.selectedIndex);
		reopen();
		assertEquals("Hello, there", view.textItems.get(0).text);
		// Three undos trace the typed item back: the first reopens it (selectedIndex 0), the
		// second empties its text, and the third hides the item itself.
		undo(1);
		assertEquals(0, view.selectedIndex);
		undo(1);
		assertEquals("", view.textItems.get(0).text);
		undo(1);
		assertFalse(view.textVisible.get(0));
		redo(3);
		assertTrue(view.textVisible.get(0));
		assertEquals("Hello, there", view.textItems.get(0).text);
	}

	@Test
	public void pasteOutsideTypedTextPlacesTheClipboardsTextInTheMiddleOfTheVisiblePage()
	{
		open();
		((ClipboardManager) e.editor.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "Pasted"));
		tapSlot(e.editor.editToolbar, 2);
		assertEquals(2, view.mode);
		TextItem text = view.textItems.get(0);
		assertEquals("Pasted", text.text);
		// the page runs past the bottom of the view: the text starts halfway down its visible part
		float[] origin = new float[2], top = {0, 0};
		text.matrix.mapPoints(origin);
		view.viewMatrix.mapPoints(origin);
		view.viewMatrix.mapPoints(top);
		assertEquals(view.getWidth() / 2f, origin[0], 1);
		assertEquals((top[1] + view.getHeight()) / 2, origin[1], 1);
		// closed and undone as typed text: first the text, then the item
		tap(FINGER, 100, 800);
		undo(2);
		assertEquals("", text.text);
		undo(1);
		assertFalse(view.textVisible.get(0));
	}

	@Test
	public void aPickedImageFillsTheDrawnFrameAndIsSavedWithThePage() throws IOException
	{
		open();
		// A 40 by 40 red PNG in the notepad folder, served below as the picked document.
		File png = new File(e.folder, "picked.png");
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		// Edit slot 3 starts a document picker for a result; the test answers that request itself.
		tapSlot(e.editor.editToolbar, 3);
		ShadowActivity.IntentForResult picker = shadowOf(e.editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		Uri picked = Uri.parse("content://documents/picked.png");
		// The shadow content resolver maps the content URI to the file's stream, so the editor can
		// read it like a picked document.
		shadowOf(e.editor.getContentResolver()).registerInputStream(picked, new FileInputStream(png));
		shadowOf(e.editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The frame spans x 60 to 290 and y 200 to 500; its centre (175, 350) must show red.
		e.drag(FINGER, 60, 200, 290, 200, 290, 500, 60, 500, 60, 200);
		assertEquals(1, view.imageCount);
		EditorTest.assertColor(Color.RED, e.pixel(175, 350));
		// a second picture, a file this time, in a second frame
		red.eraseColor(Color.BLUE);
		red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		// A result alone, with no new tap on edit slot 3, arms the next frame; its centre (425,
		// 350) must show blue.
		shadowOf(e.editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		e.drag(FINGER, 310, 200, 540, 200, 540, 500, 310, 500, 310, 200);
		EditorTest.assertColor(Color.BLUE, e.pixel(425, 350));
		reopen();
		EditorTest.assertColor(Color.RED, e.pixel(175, 350));
		EditorTest.assertColor(Color.BLUE, e.pixel(425, 350));
		// Each image is its own record: the first undo clears the blue one, the second the red
		// one.
		undo(1);
		EditorTest.assertColor(EditorTest.BACKGROUND, e.pixel(425, 350));
		undo(1);
		EditorTest.assertColor(EditorTest.BACKGROUND, e.pixel(175, 350));
		redo(1);
		EditorTest.assertColor(Color.RED, e.pixel(175, 350));
		// the eraser hides the image, and undo shows it again
		tapSlot(e.editor.toolsToolbar, 2);
		e.drag(FINGER, line(175, 150, 175, 550, 10));
		assertFalse(view.imageVisible.get(0));
		undo(1);
		assertTrue(view.imageVisible.get(0));
	}

	@Test
	public void theEraserAndCutHideItemsAndUndoShowsThemAgain()
	{
		open();
		e.drag(FINGER, line(100, 200, 500, 200, 10));
		tapSlot(e.editor.propertiesToolbar, 0);
		// Page coordinates are mapped through the view matrix because e.hand takes view points.
		float[] box = {100, 300, 400, 302, 398, 500, 98, 498, 100, 300};
		view.viewMatrix.mapPoints(box);
		e.hand(box);
		tapSlot(e.editor.toolsToolbar, 0);
		tap(FINGER, 100, 700);
		view.inputConnection.commitText("Hi", 1);
		// by intersection the eraser hides the path, the shape and the text it crosses
		tapSlot(e.editor.toolsToolbar, 2);
		// The vertical eraser line at x 150, from y 100 to 800, crosses the path at y 200, the
		// shape (x 98 to 400) and the text placed at (100, 700).
		e.drag(FINGER, line(150, 100, 150, 800, 20));
		assertFalse(view.pathVisible.get(0));
		assertFalse(view.strokeVisible.get(0));
		assertFalse(view.textVisible.get(0));
		// Three undos, one for each hidden item, so the eraser recorded each item on its own; the
		// black pixel at (150, 200) is the path drawn again.
		undo(3);
		assertTrue(view.pathVisible.get(0) && view.strokeVisible.get(0) && view.textVisible.get(0));
		EditorTest.assertColor(Color.BLACK, e.pixel(150, 200));
		// the eraser's option "clear layer" hides all three at once
		tapSlot(e.editor.propertiesToolbar, 1);
		assertFalse(view.pathVisible.get(0) || view.strokeVisible.get(0) || view.textVisible.get(0));
		undo(1);
		assertTrue(view.pathVisible.get(0) && view.strokeVisible.get(0) && view.textVisible.get(0));
		// the selected path and shape are cut
		tapSlot(e.editor.toolsToolbar, 3);
		// This lasso, x 50 to 550 and y 150 to 550, encloses the path and the shape but not the
		// text at y 700.
		e.drag(FINGER, 50, 150, 550, 150, 550, 550, 50, 550, 50, 160);
		assertEquals(2, view.selectedCount);
		// Edit slot 1 with a selection hides the selected items; a single undo shows them again
		// and restores the selection.
		tapSlot(e.editor.editToolbar, 1);
		assertFalse(view.pathVisible.get(0) || view.strokeVisible.get(0));
		assertEquals(0, view.selectedCount);
		undo(1);
		assertTrue(view.pathVisible.get(0) && view.strokeVisible.get(0) && view.pathSelected.get(0));
		assertEquals(2, view.selectedCount);
	}
}
