/*
 * Renders each toolbar view under Robolectric's native graphics and checks the colours drawn at
 * chosen slots. A view is built, given its layout at SIZE, set as the activity's content, and laid
 * out by idling the main looper. Then pixel() draws it into a bitmap and samples one point. Slot i
 * covers x from i*SIZE to (i+1)*SIZE. Row fractions pick the point: 0.5 is the icon, 0.85 the dot
 * below it, and 0.05 the bar background at the top. Expected colours come from AppSettings, so it
 * must be initialized before any view is built.
 */
package app.selectionbar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;

import com.renratix.AppSettings;
import com.renratix.trial.R;
import com.renratix.user_interface.ToolEditorEditGeometricalShapes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each toolbar view laid out at a slot size of 60 px, as its owner does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarViewsTest
{
	/**
	 * pixel() multiplies both the slot index and the row fraction by this value, so it must equal
	 * the size passed to each view's layout call.
	 */
	static final int SIZE = 60;
	Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Loads the shared colours the assertions compare against. It takes the activity, so it
		// runs after the activity is built.
		AppSettings.initialize(activity);
	}

	/** Shows the view laid out. */
	void show(View view)
	{
		activity.setContentView(view);
		// Runs the pending layout pass so the view has a non-zero width and height before pixel()
		// draws it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The editor's tool bar, shown. */
	SelectionBar bar()
	{
		SelectionBar bar = new SelectionBar(activity);
		// The bar is configured before show(), so its first layout already uses SIZE-pixel slots.
		bar.configure(SIZE, (byte) 1, activity.getDrawable(R.drawable.ic_shapes), Typeface.DEFAULT, false, false, false, false, false);
		show(bar);
		return bar;
	}

	/** The colour drawn at the icon centre (row 0.5) or on the dot below the icon (row 0.85) of a slot. */
	static int pixel(View view, int at, float row)
	{
		// The whole view is drawn afresh on every call, so the result reflects state changed since
		// the last call without another idle. For example, at = 2 and row = 0.85 sample the point
		// (150, 51).
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) ((at + 0.5f) * SIZE), (int) (row * SIZE));
	}

	@Test
	public void selectionBarLightsTheActiveTool()
	{
		SelectionBar bar = bar();
		// Activity 4 lights slot 2: its dot takes the active colour while slot 1's dot stays
		// plain.
		bar.setActivity((byte) 4);
		assertEquals(AppSettings.activeDotColor, pixel(bar, 2, 0.85f));
		assertEquals(AppSettings.dotColor, pixel(bar, 1, 0.85f));
		assertEquals(0xFFFF8A65, pixel(bar, 2, 0.5f));
	}

	@Test
	public void eraseStyleInPenModeResetsTheEraseDotNotTheSelectDot()
	{
		SelectionBar bar = bar();
		bar.flashSelect();
		bar.flashErase();
		// Both flashes run first, so this shows which dot setEraseStyle resets. Slot 2's dot
		// returns to dotColor while slot 3 keeps the select flash colour.
		bar.setEraseStyle(true, true, (byte) 1);
		assertEquals(AppSettings.dotColor, pixel(bar, 2, 0.85f));
		assertEquals(0xFFE64A19, pixel(bar, 2, 0.5f));
		assertEquals(AppSettings.selectFlashColor, pixel(bar, 3, 0.85f));
	}

	@Test
	public void selectionBarBackgroundHighlightsAndRestores()
	{
		SelectionBar bar = bar();
		bar.highlightBackground();
		// Advancing the looper clock by 300 ms lets delayed background work finish before the top
		// of slot 0 (y = 3) is sampled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(AppSettings.pressedColor, pixel(bar, 0, 0.05f));
		bar.restoreBackground();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(AppSettings.barColor, pixel(bar, 0, 0.05f));
	}

	@Test
	public void toolOptionsShowThePenColourAndSwitchMode()
	{
		ToolOptionsView options = new ToolOptionsView(activity);
		// The pen colour passed here is 0x80FF0000, yet slot 2's dot is asserted as opaque
		// Color.RED, so the dot is drawn without the colour's alpha.
		options.restoreState(SIZE, (byte) 1, 0x80FF0000, 2.5f, true, Color.BLACK, 12f, true, false, false, true, false, false);
		show(options);
		assertEquals(Color.RED, pixel(options, 2, 0.85f));
		assertEquals(AppSettings.dotActiveColor, pixel(options, 0, 0.85f));
		// Activity 3 moves the highlight away from slot 2, whose dot goes back to dotColor and
		// whose icon changes colour.
		options.setActivity((byte) 3);
		assertEquals(AppSettings.dotColor, pixel(options, 2, 0.85f));
		assertEquals(0xFFAED581, pixel(options, 2, 0.5f));
	}

	@Test
	public void clipboardShowsPasteWhenFullAndKeepsTextIconsOnRelayout()
	{
		ClipboardView clipboard = new ClipboardView(activity);
		clipboard.applyLayout(SIZE, false, true, false, false, false, true);
		show(clipboard);
		// While the clipboard is empty, slot 2 is drawn in the inactive colour; setClipboardFull
		// repaints it at once.
		assertEquals(AppSettings.dotInactiveColor, pixel(clipboard, 2, 0.5f));
		clipboard.setClipboardFull(true);
		assertEquals(0xFF9575CD, pixel(clipboard, 2, 0.5f));
		clipboard.setTextMode(true);
		// Applying the layout again after setTextMode must keep the text-mode icons in slots 1 and
		// 2 instead of resetting them.
		clipboard.applyLayout(SIZE, false, true, true, false, false, true);
		assertEquals(0xFF00796B, pixel(clipboard, 1, 0.5f));
		assertEquals(0xFF512DA8, pixel(clipboard, 2, 0.5f));
	}

	@Test
	public void lockIndicatorShowsTheEditorBoundToThePage()
	{
		LockIndicatorView lock = new LockIndicatorView(activity);
		lock.updateLayout(SIZE, false, 1f, false, false, false);
		show(lock);
		assertEquals(0xFFFFE082, pixel(lock, 1, 0.5f));
		// Binding changes both slot 1's icon colour and its dot, which takes circleOnColor.
		lock.setBIND_EDITOR_TO_THE_PAGE(true);
		assertEquals(0xFFFFCA28, pixel(lock, 1, 0.5f));
		assertEquals(AppSettings.circleOnColor, pixel(lock, 1, 0.85f));
	}

	@Test
	public void editToolsShowPasteWhenPastable()
	{
		EditToolsView tools = new EditToolsView(activity);
		tools.layoutIcons(SIZE, true);
		show(tools);
		tools.setPasteState(true, true, true);
		assertEquals(0xFF9575CD, pixel(tools, 2, 0.5f));
		// Only the middle flag differs from the previous call, and it alone switches slot 2
		// between the two colours.
		tools.setPasteState(true, false, true);
		assertEquals(0xFF757575, pixel(tools, 2, 0.5f));
	}

	@Test
	public void pageNavEnablesPreviousAfterTheFirstPage()
	{
		PageNavView nav = new PageNavView(activity);
		nav.layoutIcons(SIZE, 1, false, false, true);
		show(nav);
		assertEquals(0xFF757575, pixel(nav, 1, 0.5f));
		// Called with 2 where layoutIcons had 1, it recolours slot 1, which the previous assertion
		// saw in the same colour as the disabled paste icon.
		nav.fitTextSize(2, false, false, true);
		assertEquals(0xFF80DEEA, pixel(nav, 1, 0.5f));
		assertEquals(0xFF26C6DA, pixel(nav, 3, 0.5f));
	}

	@Test
	public void shapeEditorBarSwitchesCurveToPolygon()
	{
		ToolEditorEditGeometricalShapes shapes = new ToolEditorEditGeometricalShapes(activity, null);
		shapes.updateLayout(SIZE, true, true, R.drawable.ic_symmetrize_left);
		show(shapes);
		assertEquals(0xFF80CBC4, pixel(shapes, 1, 0.5f));
		// setCurve(false) recolours slots 1 and 3. Row 0.05 of slot 0 then shows the bar
		// background is unchanged.
		shapes.setCurve(false);
		assertEquals(0xFF26A69A, pixel(shapes, 1, 0.5f));
		assertEquals(0xFF7986CB, pixel(shapes, 3, 0.5f));
		assertEquals(AppSettings.barColor, pixel(shapes, 0, 0.05f));
	}
}
