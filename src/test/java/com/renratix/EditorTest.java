/*
 * Drives the note editor under Robolectric with native graphics. Setup writes a one-page notepad
 * folder, open() starts ActivityEditor on it, and each test then checks the PageView's path and
 * stroke lists and the colours drawn into the window. The gesture helpers drag, hand and pinch
 * build MotionEvents with event(). drag maps page points to view pixels through the view's
 * viewMatrix, and pixel() maps page points into window coordinates the same way, so both follow
 * any pan or zoom. The time field only grows across one test, and open() must run before any
 * helper that reads view.
 */
package com.renratix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import util.BitmapCache;

import static com.renratix.SettingsTest.tapSlot;
import static org.junit.Assert.*;

/** The editor's jobs through ActivityEditor and its PageView, with touches sent to the view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest
{
	/**
	 * Colour the blank background PDF is filled with in setup; any sampled pixel with nothing
	 * drawn over it must match this.
	 */
	static final int BACKGROUND = 0xFFFFF59D;
	String folder;
	ActivityController<ActivityEditor> controller;
	ActivityEditor editor;
	PageView view;
	/**
	 * Event clock in milliseconds shared by every gesture helper; it only grows, so one test's
	 * gestures never overlap in time.
	 */
	long time;
	/**
	 * Notepad page the editor opens on; a test changes it before calling open().
	 */
	int page = 1;

	@Before
	public void notepad() throws IOException
	{
		// Must come first, since rootPath below comes from the initialized settings.
		AppSettings.initialize(RuntimeEnvironment.getApplication());
		File dir = new File(AppSettings.rootPath + "pad/");
		dir.mkdirs();
		// getPath drops the trailing separator, so it is added back for appending file names.
		folder = dir.getPath() + "/";
		// one page of 144 by 216 points (600 by 900 page units) on a yellow background
		NotepadInfo.save(new NotepadInfo("Pad", 1L, "pad/", 1, 1, 0, new int[] {144, 144}, new int[] {216, 216}, false), folder + "notepad");
		// The blank PDF has the same 144 by 216 size as the notepad record above.
		BitmapCache.createBlankPdf(144, 216, BACKGROUND, folder + "background1");
	}

	void open()
	{
		// setup() takes the activity through create, start and resume, so the view is laid out and
		// its matrix set before any touch.
		controller = Robolectric.buildActivity(ActivityEditor.class,
				new Intent().putExtra("NOTEPAD_PATH", folder).putExtra("PAGE", page)).setup();
		editor = controller.get();
		view = editor.pageView;
	}

	void close()
	{
		// Ends the activity the normal way; the reopening test finds thumbnail1 on disk after
		// this, so the editor writes its files on this path.
		controller.pause().stop().destroy();
	}

	/** The window as shown. */
	Bitmap screen()
	{
		View window = editor.getWindow().getDecorView();
		// The whole decor view is drawn, toolbars included, which is why pixel() offsets by the
		// view's place in the window.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		return screen;
	}

	/** The colour shown on screen at page point (x, y). */
	int pixel(float x, float y)
	{
		return pixel(screen(), x, y);
	}

	/**
	 * Maps the page point to view pixels with the view's current matrix, adds the view's origin in
	 * the window and rounds to the nearest pixel, so earlier pans and zooms are taken into
	 * account.
	 */
	int pixel(Bitmap screen, float x, float y)
	{
		float[] point = {x, y};
		view.viewMatrix.mapPoints(point);
		int[] origin = new int[2];
		view.getLocationInWindow(origin);
		return screen.getPixel(Math.round(point[0]) + origin[0], Math.round(point[1]) + origin[1]);
	}

	/** a is b up to the rounding of 16-bit colour. */
	static void assertColor(int a, int b)
	{
		// Checks blue, green and red (shifts 0, 8, 16) and ignores alpha, each within 8:
		// 0xFF807B4F and 0xFF847A50 pass, 0xFF907B4F fails on red.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(a >> shift & 0xFF, b >> shift & 0xFF, 8);
	}

	/**
	 * Writes a PNG under target/screens to look at by eye; no assertion reads it.
	 */
	void shot(String name) throws IOException
	{
		Bitmap screen = screen();
		new File("target/screens").mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A touch event of tool (MotionEvent.TOOL_TYPE_*) with one pointer per (x, y) pair, in view pixels. */
	static MotionEvent event(int action, long time, int tool, float... xy)
	{
		return event(action, time, tool, 1, xy);
	}

	static MotionEvent event(int action, long time, int tool, float pressure, float[] xy)
	{
		// Pointer i takes pair i; an odd trailing value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			// Ids run 0 to n-1 in order, so each pointer's index equals its id, which the
			// pointer-index bits in pinch() depend on.
			properties[i].id = i;
			properties[i].toolType = tool;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = pressure;
		}
		// Down time 0, no meta or button state, precision 1 on both axes, and device, edge flags,
		// source and flags all 0.
		return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A drag through the page points xy, one move each 20 ms. */
	void drag(int tool, float... xy)
	{
		drag(tool, 20, 1, 1, xy);
	}

	/** A drag through the page points xy, one move each step ms, pressing from the pressure first evenly to last. */
	void drag(int tool, long step, float first, float last, float[] xy)
	{
		// Cloned because mapPoints rewrites the array in place; the caller's points stay in page
		// units.
		float[] screen = xy.clone();
		view.viewMatrix.mapPoints(screen);
		time += 1000;
		// n is the last point's index and the pressure divisor: with first 0.2, last 1 and n 4,
		// point 2 gets 0.6.
		int n = screen.length / 2 - 1;
		// The first point goes down at the new time; each later one moves step ms after the one
		// before.
		for (int i = 0; i <= n; i++)
			view.dispatchTouchEvent(event(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, time += i == 0 ? 0 : step, tool,
					first + (last - first) * i / n, new float[] {screen[2 * i], screen[2 * i + 1]}));
		// The lift repeats the last point one step later, so a 13-point drag at 20 ms spans 260
		// ms.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, time += step, tool, last, new float[] {screen[2 * n], screen[2 * n + 1]}));
	}

	/** Points from (x0, y0) to (x1, y1) in steps. */
	static float[] line(float x0, float y0, float x1, float y1, int steps)
	{
		// steps + 1 points with both ends included; line(100, 300, 500, 300, 12) gives 13 points
		// about 33.3 units apart.
		float[] xy = new float[2 * steps + 2];
		for (int i = 0; i <= steps; i++)
		{
			xy[2 * i] = x0 + (x1 - x0) * i / steps;
			xy[2 * i + 1] = y0 + (y1 - y0) * i / steps;
		}
		return xy;
	}

	/** Two fingers spread apart from 100 and 200 px. */
	void pinch()
	{
		// Coordinates here are view pixels, so no matrix is applied.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, time += 1000, MotionEvent.TOOL_TYPE_FINGER, 100, 300));
		// Index 1 in the action's pointer-index bits marks the second finger as the one going
		// down.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, time += 10, MotionEvent.TOOL_TYPE_FINGER, 100, 300, 200, 300));
		// Each move widens the gap by 20 px, from 100 to 260 after eight moves.
		for (int i = 1; i <= 8; i++)
			view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, time += 10, MotionEvent.TOOL_TYPE_FINGER, 100 - 10 * i, 300, 200 + 10 * i, 300));
		// The second finger lifts first, then the first finger ends the gesture alone at its last
		// spot.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, time += 10, MotionEvent.TOOL_TYPE_FINGER, 20, 300, 280, 300));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, time += 10, MotionEvent.TOOL_TYPE_FINGER, 20, 300));
	}

	@Test
	public void opensThePageOnItsBackground() throws IOException
	{
		open();
		shot("editor");
		// (300, 450) is the centre of the 600 by 900 unit page.
		assertColor(BACKGROUND, pixel(300, 450));
	}

	@Test
	public void aPdfNotepadShowsItsPdfPageUnderEachPage() throws IOException
	{
		// Two PDF pages filled with colour (i, 0, 1 - i), so index 0 is blue and index 1 red; the
		// file name matches the title given to NotepadInfo below.
		PDDocument pdf = new PDDocument();
		for (int i = 0; i < 2; i++)
		{
			PDPage page = new PDPage(new PDRectangle(144, 216));
			pdf.addPage(page);
			PDPageContentStream content = new PDPageContentStream(pdf, page);
			content.setNonStrokingColor(i, 0f, 1 - i);
			content.addRect(0, 0, 144, 216);
			content.fill();
			content.close();
		}
		pdf.save(new File(folder + "Scan"));
		pdf.close();
		NotepadInfo.save(new NotepadInfo("Scan", 1L, "pad/", 2, 2, 0, new int[] {144, 144, 144}, new int[] {216, 216, 216}, true), folder + "notepad");
		// Opening on notepad page 2 must show the PDF's second page, red, rather than the blue
		// first one.
		page = 2;
		open();
		assertColor(Color.RED, pixel(300, 450));
	}

	@Test
	public void drawsAStrokeWithTheCurrentPen() throws IOException
	{
		open();
		// A finger stroke across y 300; with default settings the finger draws, giving one path in
		// black.
		drag(MotionEvent.TOOL_TYPE_FINGER, line(100, 300, 500, 300, 12));
		shot("stroke");
		assertEquals(1, view.pathCount);
		assertEquals(Color.BLACK, view.pathItems.get(0).paint.getColor());
		assertColor(Color.BLACK, pixel(300, 300));
	}

	@Test
	public void strokesShowAgainAfterReopeningAndDamagedFilesCloseTheEditor() throws IOException
	{
		open();
		drag(MotionEvent.TOOL_TYPE_FINGER, line(100, 300, 500, 300, 12));
		drag(MotionEvent.TOOL_TYPE_FINGER, line(100, 600, 500, 700, 12));
		// Set directly on the first layer so that saving and reloading the opacity is checked.
		view.layers.get(0).opacity = 128;
		close();
		assertTrue(new File(folder + "thumbnail1").exists());
		open();
		shot("reopened");
		assertEquals(2, view.pathCount);
		assertEquals(128, view.layers.get(0).opacity);
		// Black at opacity 128 over the background leaves about 127/255 of each channel: green
		// 0xF5 becomes about 0x7A, within 8 of 0x7B.
		assertColor(0xFF807B4F, pixel(300, 300));
		assertColor(0xFF807B4F, pixel(300, 650));
		// a damaged page file gives a message, and the editor closes
		close();
		// A page file with a wrong header must be reported through a toast carrying the
		// IOException, and the editor finishes.
		java.nio.file.Files.write(new File(folder + "page1").toPath(), "not a page file".getBytes());
		open();
		assertEquals("The page could not be opened: java.io.IOException: Incorrect file header.", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		// so does a damaged notepad file
		java.nio.file.Files.write(new File(folder + "notepad").toPath(), "not a notepad file".getBytes());
		open();
		assertEquals("The page could not be opened: java.io.IOException: Incorrect file header.", ShadowToast.getTextOfLatestToast());
		assertNull(editor.pageView);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void eraserRemovesPointsOrStrokesAndUndoBringsThemBack() throws IOException
	{
		// Point erasing instead of erasing by intersection, stored before open so the editor reads
		// it.
		AppSettings.preferences.edit().putBoolean("ERASING_BY_INTERSECTION", false).commit();
		open();
		drag(MotionEvent.TOOL_TYPE_FINGER, line(100, 300, 500, 300, 20));
		// Slot 2 of the tools bar is the eraser; its vertical drag crosses the stroke at x 300,
		// removing points there but leaving x 150 drawn.
		tapSlot(editor.toolsToolbar, 2);
		drag(MotionEvent.TOOL_TYPE_FINGER, line(300, 100, 300, 500, 12));
		shot("erased");
		assertTrue(view.pathItems.get(0).activeCount < view.pathItems.get(0).pointCount);
		assertColor(BACKGROUND, pixel(300, 300));
		assertColor(Color.BLACK, pixel(150, 300));
		// Undo, slot 0, makes every erased point active again.
		tapSlot(editor.undoRedo, 0);
		assertEquals(view.pathItems.get(0).pointCount, view.pathItems.get(0).activeCount);
		assertColor(Color.BLACK, pixel(300, 300));
	}

	/**
	 * The nine matrix entries, read fresh on each call so a pan shows up.
	 */
	float[] values()
	{
		float[] values = new float[9];
		view.viewMatrix.getValues(values);
		return values;
	}

	@Test
	public void inStylusModeFingersPanAndThePenDraws() throws Exception
	{
		// Stylus mode is stored before open for the editor to pick it up.
		AppSettings.preferences.edit().putBoolean("STYLUS_MODE", true).commit();
		open();
		float x = values()[Matrix.MTRANS_X], y = values()[Matrix.MTRANS_Y];
		// A 200-unit finger drag downward pans instead of drawing: the y translation grows by more
		// than 50 px while x stays within 1.
		drag(MotionEvent.TOOL_TYPE_FINGER, line(300, 300, 300, 500, 10));
		assertEquals(0, view.pathCount);
		assertEquals(x, values()[Matrix.MTRANS_X], 1);
		assertTrue(values()[Matrix.MTRANS_Y] > y + 50);
		// The same kind of stroke from a stylus draws.
		drag(MotionEvent.TOOL_TYPE_STYLUS, line(100, 300, 500, 300, 12));
		assertEquals(1, view.pathCount);
	}

	@Test
	public void selectionBarSwitchesToolsAndToolOptionsFollow() throws Exception
	{
		open();
		// activeMode is private and is read by reflection to compare the options bar with the
		// view's mode.
		java.lang.reflect.Field shown = app.selectionbar.ToolOptionsView.class.getDeclaredField("activeMode");
		shown.setAccessible(true);
		// Indexed by slot: slot 0 gives mode 2, slot 1 mode 1, slot 2 mode 4, slot 3 mode 3.
		byte[] modes = {2, 1, 4, 3};
		for (int slot : new int[] {2, 3, 0, 1})
		{
			tapSlot(editor.toolsToolbar, slot);
			// The view and the options bar must agree after every tap.
			assertEquals(modes[slot], view.mode);
			assertEquals(modes[slot], shown.get(editor.propertiesToolbar));
		}
	}

	/** A finger through the view points xy as a hand draws: 8 px steps 16 ms apart, slowing at each vertex. */
	void hand(float... xy)
	{
		// Builds every point first: four points 0.3 px apart at each vertex, along the outgoing
		// side (the incoming one for the last vertex), then that side cut into pieces of about 8
		// px, so the touch lingers at each corner.
		java.util.List<float[]> points = new java.util.ArrayList<>();
		for (int i = 0; i < xy.length; i += 2)
		{
			boolean last = i + 2 == xy.length;
			float dx = last ? xy[i] - xy[i - 2] : xy[i + 2] - xy[i], dy = last ? xy[i + 1] - xy[i - 1] : xy[i + 3] - xy[i + 1];
			float length = (float) Math.hypot(dx, dy);
			for (int k = 0; k < 4; k++)
				points.add(new float[] {xy[i] + dx / length * 0.3f * k, xy[i + 1] + dy / length * 0.3f * k});
			// n = round(length / 8): the side from (60, 150) to (260, 153) is about 200 px, so n
			// is 25 and 24 points lie between its ends; the last vertex gets no side.
			for (int k = 1, n = Math.round(length / 8); !last && k < n; k++)
				points.add(new float[] {xy[i] + dx * k / n, xy[i + 1] + dy * k / n});
		}
		time += 1000;
		// Each point comes 16 ms after the previous one; the first is the touch down and the last
		// the lift.
		for (int i = 0; i < points.size(); i++)
			view.dispatchTouchEvent(event(i == 0 ? MotionEvent.ACTION_DOWN : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					time += 16, MotionEvent.TOOL_TYPE_FINGER, points.get(i)[0], points.get(i)[1]));
	}

	@Test
	public void roughRectangleBecomesARectangleAndScratchOutErasesIt() throws IOException
	{
		// The delete gesture is turned on before open so the scratch-out below can erase.
		AppSettings.preferences.edit().putBoolean("DELETE_GESTURE", true).commit();
		open();
		// Slot 0 of the options bar turns on shape recognition, as the next check confirms.
		tapSlot(editor.propertiesToolbar, 0);
		assertTrue(view.recognizeShapes);
		// A rough rectangle in view pixels, five vertices ending back at the start.
		hand(60, 150, 260, 153, 258, 270, 58, 268, 60, 150);
		shot("rectangle");
		// The recognized shape is kept as a stroke item, not a path.
		assertEquals(0, view.pathCount);
		assertEquals(1, view.strokeCount);
		StrokeItem shape = view.strokeItems.get(0);
		assertEquals(4, shape.pointCount);
		assertTrue(shape.closed);
		// straightened: the sides are horizontal and vertical
		for (int i = 0; i < 4; i++)
		{
			PointF p = shape.points[i], q = shape.points[(i + 1) % 4];
			assertTrue(Math.abs(p.x - q.x) < 1 || Math.abs(p.y - q.y) < 1);
		}
		// A zigzag of three sweeps between x 40 and 290 across the rectangle; it hides stroke 0
		// and adds no path.
		hand(40, 200, 290, 204, 40, 208, 290, 212);
		assertFalse(view.strokeVisible.get(0));
		assertEquals(0, view.pathCount);
	}
}
