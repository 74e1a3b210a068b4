/*
 * Robolectric tests of the panels and bars around ActivityEditor's page: the magnifier pad and its
 * handle, page navigation with ServiceAddPages, the lock indicator, the edit tools and the layers
 * panel. Each test uses EditorTest's notepad and helpers and drives the widgets with performClick,
 * tapSlot or hand-built MotionEvents. The checks read PageView state, saved preferences, started
 * intents and services, or pixels. Preferences are committed before e.open(), so the editor that
 * opens starts with them.
 */
package com.renratix;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static com.renratix.SettingsTest.tapSlot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The layers panel, page navigation, lock indicator, edit tools and magnifier through ActivityEditor (EditorTest's notepad and helpers). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPanelsTest
{
	/**
	 * A new helper for every test; its clock e.time is shared with write so event times keep
	 * rising.
	 */
	final EditorTest e = new EditorTest();

	@Before
	public void notepad() throws Exception
	{
		e.notepad();
	}

	/** A stroke through view points xy of the magnifier, one move each 20 ms. */
	void write(float... xy)
	{
		// Points come in x, y pairs: the first is DOWN, the last is UP and the ones between are
		// MOVE, each 20 ms after the last on e.time; the calls here always pass at least two
		// points.
		for (int i = 0; i < xy.length; i += 2)
			e.editor.magnifier.dispatchTouchEvent(EditorTest.event(i == 0 ? MotionEvent.ACTION_DOWN : i + 2 == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					e.time += 20, MotionEvent.TOOL_TYPE_STYLUS, xy[i], xy[i + 1]));
	}

	/** Touches the magnifier's handle at raw y: a tap, or with a long press a drag to y1. */
	void handle(float y, float y1, boolean longPress)
	{
		View handle = e.editor.magnifierButton;
		// The y here is a raw screen value and x is fixed at 5; a tap sends its UP at y1, so the
		// tap calls pass y1 equal to y.
		handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		if (longPress)
		{
			// Robolectric's main looper is paused, so it is run forward one second to let the
			// pending long-press check fire before the move.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			handle.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 5, y1, 0));
		}
		handle.dispatchTouchEvent(MotionEvent.obtain(0, longPress ? 1100 : 50, MotionEvent.ACTION_UP, 5, y1, 0));
		// Runs whatever the UP posted to the main looper before the test reads the pad's state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void magnifierPadWritesOnThePageRegionItShows() throws Exception
	{
		AppSettings.preferences.edit().putBoolean("MAGNIFIER", true).commit();
		e.open();
		ViewMagnifier m = e.editor.magnifier;
		// A tap on the handle shows the pad and pins it.
		handle(5, 5, false);
		assertTrue(e.view.isMagnifierShown);
		assertEquals(View.VISIBLE, m.getVisibility());
		// a stroke across the middle of the pad lands in the region at the pad's zoom
		float zoom = m.getWidth() / m.magnifierRect.width(), h = m.getHeight();
		write(EditorTest.line(32, h / 2, 160, h / 2, 10));
		assertEquals(1, e.view.pathCount);
		assertEquals(m.magnifierRect.left + 96 / zoom, e.view.pathItems.get(0).bounds.centerX(), 5);
		assertEquals(m.magnifierRect.top + h / 2 / zoom, e.view.pathItems.get(0).bounds.centerY(), 2);
		e.shot("magnifier");
		// the right arrow steps one pad width along the line, down one line spacing
		float left = m.magnifierRect.left, top = m.magnifierRect.top;
		(e.editor.buttonsFlipped ? e.editor.magnifierRightButton : e.editor.magnifierLeftButton).performClick();
		assertEquals(left + m.magnifierRect.width(), m.magnifierRect.left, 0.01f);
		// the direction button turns the writing direction and keeps it
		e.editor.magnifierDirectionButton.performClick();
		// The preference defaults to true, so one press must have stored false.
		assertFalse(AppSettings.preferences.getBoolean("MAGNIFIER_LTR", true));
		// other tools hide the pad, the pen brings it back; a tap on the handle unpins it
		tapSlot(e.editor.toolsToolbar, 3);
		assertEquals(View.INVISIBLE, m.getVisibility());
		tapSlot(e.editor.toolsToolbar, 1);
		assertEquals(View.VISIBLE, m.getVisibility());
		handle(5, 5, false);
		assertEquals(View.INVISIBLE, m.getVisibility());
		// a long press on the handle and a drag set the pad's height, which the next opening keeps
		handle(400, 300, true);
		int height = m.getHeight();
		assertNotEquals(160, height);
		e.close();
		e.open();
		// After closing and opening again, the pad must be shown once more before its height can
		// be read.
		handle(5, 5, false);
		assertEquals(height, e.editor.magnifier.getHeight());
	}

	@Test
	public void magnifierAdvancesAtItsEdgeAndWrapsToTheNextLine() throws Exception
	{
		AppSettings.preferences.edit().putBoolean("MAGNIFIER", true).commit();
		e.open();
		ViewMagnifier m = e.editor.magnifier;
		handle(5, 5, false);
		// w and h are the pad's size in view pixels; width and top describe the shown page region.
		float w = m.getWidth(), h = m.getHeight(), width = m.magnifierRect.width(), top = m.magnifierRect.top;
		// past 70% of the pad the start of the line ahead shows at the left; a pen-down there
		// moves the pad on so that the pen's furthest point lands at 10%
		write(EditorTest.line(0.2f * w, h / 2, 0.8f * w, h / 2, 10));
		assertEquals(0, m.magnifierRect.left, 0.01f);
		// The stroke's furthest point, at 0.8 of the pad, is 0.8 × width on the page; placing it
		// at 10% gives left = 0.8 × width − 0.1 × width = 0.7 × width.
		write(0.05f * w, h / 2, 0.06f * w, h / 2);
		assertEquals(0.7f * width, m.magnifierRect.left, 1);
		// at the end of the line the next pad starts the next line, one line spacing lower
		while (m.magnifierRect.right < e.view.getPageBounds().right)
			(e.editor.buttonsFlipped ? e.editor.magnifierRightButton : e.editor.magnifierLeftButton).performClick();
		write(EditorTest.line(0.2f * w, h / 2, 0.8f * w, h / 2, 10));
		write(0.05f * w, h / 2, 0.06f * w, h / 2);
		assertEquals(0, m.magnifierRect.left, 0.01f);
		assertEquals(top + m.lineSpacing, m.magnifierRect.top, 0.01f);
	}

	@Test
	public void pageNavigationAddsAPageAtTheEndAndOpensIt() throws Exception
	{
		// Built by hand with PAGE 1 instead of e.open(); the folder string must end with a
		// separator, since file names are appended to it directly.
		e.controller = Robolectric.buildActivity(ActivityEditor.class, new Intent().putExtra("MAIN_PATH", "/")
				.putExtra("NOTEPAD_PATH", e.folder).putExtra("PAGE", 1)).setup();
		e.editor = e.controller.get();
		e.view = e.editor.pageView;
		e.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 300, 500, 300, 12));
		// page 1 of 1: the last slot adds a page, and the editor opens it once the service is done
		tapSlot(e.editor.pageNav, 3);
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceAddPages.class.getName(), add.getComponent().getClassName());
		// Runs the captured service intent synchronously; idling the main looper then lets the
		// editor react to the finished service.
		Robolectric.buildIntentService(ServiceAddPages.class, add).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, NotepadInfo.load(e.folder + "notepad").pageCount);
		assertTrue(e.editor.isFinishing());
		Intent next = shadowOf(e.editor).getNextStartedActivity();
		assertEquals(2, next.getIntExtra("PAGE", 0));
		// the page left is saved
		e.controller.pause().stop().destroy();
		assertTrue(new File(e.folder + "page1").exists());
		// page 2: the previous slot opens page 1, the library slot goes back
		e.controller = Robolectric.buildActivity(ActivityEditor.class, next).setup();
		e.editor = e.controller.get();
		tapSlot(e.editor.pageNav, 1);
		assertEquals(1, shadowOf(e.editor).getNextStartedActivity().getIntExtra("PAGE", 0));
		// A fresh activity for page 2 again, so the library slot is tried from the same state as
		// the previous slot.
		e.controller = Robolectric.buildActivity(ActivityEditor.class, next).setup();
		e.editor = e.controller.get();
		tapSlot(e.editor.pageNav, 0);
		assertTrue(e.editor.isFinishing());
		// No activity is started: the library slot goes back by finishing the editor.
		assertNull(shadowOf(e.editor).getNextStartedActivity());
	}

	@Test
	public void lockIndicatorLocksTheZoomBindsThePageAndMakesItReadOnly() throws Exception
	{
		AppSettings.preferences.edit().putBoolean("BIND_EDITOR_TO_THE_PAGE", true).commit();
		e.open();
		// The indicator's paints are private, so reflection reads them; index 0 is the zoom lock,
		// 1 the binding and 2 read-only, matching the slots tapped below.
		java.lang.reflect.Field circles = app.selectionbar.LockIndicatorView.class.getDeclaredField("circlePaints");
		circles.setAccessible(true);
		android.graphics.Paint[] paints = (android.graphics.Paint[]) circles.get(e.editor.zoomIndicator);
		// The binding circle starts on because the preference was set before opening.
		assertEquals(AppSettings.circleOnColor, paints[1].getColor());
		// the zoom slot locks the zoom: two fingers no longer zoom, and unlocked they do
		float scale = e.view.pageScale;
		tapSlot(e.editor.zoomIndicator, 0);
		assertEquals(AppSettings.circleOnColor, paints[0].getColor());
		e.pinch();
		assertEquals(scale, e.view.pageScale, 0.001f);
		tapSlot(e.editor.zoomIndicator, 0);
		e.pinch();
		assertTrue(e.view.pageScale > scale * 1.2f);
		// pageScale must agree with the x scale of the matrix EditorTest reads, and the
		// indicator's text shows it rounded to a percentage.
		assertEquals(e.view.pageScale, e.values()[android.graphics.Matrix.MSCALE_X], 0.001f);
		java.lang.reflect.Field percent = app.selectionbar.LockIndicatorView.class.getDeclaredField("percentText");
		percent.setAccessible(true);
		assertEquals(Math.round(e.view.pageScale * 100) + "%", percent.get(e.editor.zoomIndicator));
		// the bind slot lets the page go; the read-only slot stops the pen
		tapSlot(e.editor.zoomIndicator, 1);
		assertFalse(e.view.bindToPage);
		tapSlot(e.editor.zoomIndicator, 2);
		assertEquals(AppSettings.circleOnColor, paints[2].getColor());
		e.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 300, 300, 300, 12));
		// In read-only mode a finger drag adds no path.
		assertEquals(0, e.view.pathCount);
	}

	@Test
	public void editToolsCutTheSelectionAsTheClipboardBarDoes() throws Exception
	{
		e.open();
		e.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(200, 300, 400, 300, 12));
		tapSlot(e.editor.toolsToolbar, 3);
		float[] lasso = {150, 250, 450, 250, 450, 350, 150, 350, 150, 250};
		// The page-coordinate lasso is mapped to view points for e.hand; it encloses the stroke at
		// y 300.
		e.view.viewMatrix.mapPoints(lasso);
		// the edit tools show with a selection; the check lets it go
		e.hand(lasso);
		assertEquals(View.VISIBLE, e.editor.editTools.getVisibility());
		// Edit tools slot 0 lets go of the selection and hides the tools; slot 1 below hides the
		// selected path.
		tapSlot(e.editor.editTools, 0);
		assertFalse(e.view.pathSelected.get(0));
		assertEquals(View.GONE, e.editor.editTools.getVisibility());
		// cut hides the selection, and undo brings it back
		e.hand(lasso);
		tapSlot(e.editor.editTools, 1);
		assertFalse(e.view.pathVisible.get(0));
		tapSlot(e.editor.undoRedo, 0);
		assertTrue(e.view.pathVisible.get(0));
	}

	LayerView row(int i)
	{
		// Rows list the top layer first and the last child is the add control, so with two layers
		// row 1 is layer 0 and child 2 adds a layer.
		return (LayerView) e.editor.layerPanel.getChildAt(i);
	}

	@Test
	public void layersPanelSelectsHidesFadesAndOrdersLayers() throws Exception
	{
		e.open();
		e.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 620, 500, 620, 12));
		// the layers slot shows the panel: a row per layer, the top layer first, and last the control that adds one
		tapSlot(e.editor.editToolbar, 0);
		assertEquals(View.VISIBLE, e.editor.layerPanel.getVisibility());
		// With a single layer, child 1 is the add control, so this click adds layer 1 on top and
		// row 1 becomes layer 0.
		e.editor.layerPanel.getChildAt(1).performClick();
		// the thumbnail selects the layer new strokes go to
		row(1).thumbnailButton.performClick();
		assertEquals(0, e.view.activeLayerIndex);
		// the eye hides and shows the bottom layer
		row(1).visibleButton.performClick();
		assertFalse(e.view.layers.get(0).visible);
		// The stroke at y 620 is on layer 0, so hiding that layer leaves the background colour
		// there.
		EditorTest.assertColor(EditorTest.BACKGROUND, e.pixel(300, 620));
		row(1).visibleButton.performClick();
		EditorTest.assertColor(android.graphics.Color.BLACK, e.pixel(300, 620));
		// the seek bar fades it
		shadowOf(row(1).opacitySeekBar).getOnSeekBarChangeListener().onProgressChanged(row(1).opacitySeekBar, 128, true);
		assertEquals(128, e.view.layers.get(0).opacity);
		EditorTest.assertColor(0xFF807B4F, e.pixel(300, 620));
		// up puts it above the other layer
		row(1).upButton.performClick();
		// layerOrder lists layers bottom first; after moving layer 0 up, row 0 (the top row) holds
		// layer 0.
		assertEquals(java.util.Arrays.asList(1, 0), e.view.layerOrder);
		assertSame(e.view.layers.get(0), row(0).layerState);
	}

	@Test
	public void theLayersPanelAddsALayerAboveTheDrawingLayerToDrawOn() throws Exception
	{
		e.open();
		e.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 300, 500, 300, 12));
		tapSlot(e.editor.editToolbar, 0);
		// the panel's last control adds a layer, which new strokes go to
		e.editor.layerPanel.getChildAt(1).performClick();
		assertEquals(2, e.view.layerCount);
		assertEquals(1, e.view.activeLayerIndex);
		assertEquals(3, e.editor.layerPanel.getChildCount());
		e.drag(MotionEvent.TOOL_TYPE_FINGER, EditorTest.line(100, 600, 500, 600, 12));
		assertEquals(1, e.view.layers.get(1).itemCount);
		assertEquals(1, e.view.layers.get(0).itemCount);
		// with the bottom layer drawn on, the next one goes between the two
		row(1).thumbnailButton.performClick();
		// Row 1 (layer 0) is active, so child 2, now the add control, puts the new layer 2 just
		// above it, giving the order 0, 2, 1 from the bottom.
		e.editor.layerPanel.getChildAt(2).performClick();
		assertEquals(java.util.Arrays.asList(0, 2, 1), e.view.layerOrder);
		assertEquals(2, e.view.activeLayerIndex);
		// the layers are kept with the page
		e.close();
		e.open();
		assertEquals(3, e.view.layerCount);
		assertEquals(java.util.Arrays.asList(0, 2, 1), e.view.layerOrder);
		assertEquals(1, e.view.layers.get(1).itemCount);
		EditorTest.assertColor(android.graphics.Color.BLACK, e.pixel(300, 600));
	}
}
