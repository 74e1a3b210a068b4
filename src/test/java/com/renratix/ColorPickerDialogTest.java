/*
 * Shows ColorPickerDialog over an ActivityLibrary host and feeds it touches as a user would. The
 * touches go to the saturation and value area, the hue strip at its bottom, the opacity bar and
 * the palette, and each check reads selectedColor or the saved palette. touch() idles the main
 * looper after each event pair, so every result can be checked at once.
 */
package com.renratix;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renratix.trial.R;
import com.renratix.user_interface.color_picker.ColorPickerSimple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest
{
	ActivityLibrary activity;

	@Before
	public void open()
	{
		activity = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
	}

	static void touch(View view, float x, float y, boolean longPress)
	{
		long time = SystemClock.uptimeMillis();
		// The down and up events share one start time. For a long press, the looper clock moves on
		// one second between them so the long-press callback fires.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		if (longPress)
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(getMainLooper()).idle();
	}

	ColorPickerDialog shownPicker()
	{
		shadowOf(getMainLooper()).idle();
		// Idling first commits the fragment transaction, so the dialog can be found by its tag.
		return (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("color_picker_dialog");
	}

	@Test
	public void hueSaturationValueAndOpacitySetTheColourThatComesBack()
	{
		ColorPickerDialog dialog = ColorPickerDialog.show(activity, 0xFFFF0000, true);
		assertSame(dialog, shownPicker());
		// A second show while one is open returns null and leaves the first dialog in place.
		assertNull(ColorPickerDialog.show(activity, 0xFF000000, true));
		View picker = dialog.getView().findViewById(R.id.color_picker);
		View opacity = dialog.getView().findViewById(R.id.opacity_bar);
		// w is the width between the side paddings. x = pad + w/3 is a third of the way along,
		// giving hue 360/3 = 120, and the strip lies 1.5 paddings above the bottom.
		float pad = AppSettings.pickerPadding, w = picker.getWidth() - 2 * pad, h = picker.getHeight();
		touch(picker, pad + w / 3, h - 1.5f * pad, false);    // hue 120
		assertEquals(0xFF00FF00, dialog.selectedColor);
		// Value 0.5 gives green 0x80, and saturation 0.5 leaves the other channels at half of
		// that, 0x40, so 0xFF00FF00 becomes 0xFF408040.
		touch(picker, pad + w / 2, pad + (h - 4 * pad) / 2, false);  // saturation and value 0.5
		assertEquals(0xFF408040, dialog.selectedColor);
		// The midpoint of the opacity track sets alpha to 0x80 and leaves the RGB unchanged.
		touch(opacity, pad + (opacity.getWidth() - 2 * pad) / 2, opacity.getHeight() / 2f, false);
		assertEquals(0x80408040, dialog.selectedColor);
	}

	@Test
	public void thePickersPaletteKeepsAColourWithALongPress()
	{
		ColorPickerDialog.show(activity, 0xFF0000FF, false);
		ColorPickerDialog dialog = shownPicker();
		ColorPickerSimple pickerPalette = dialog.getView().findViewById(R.id.palette);
		float cell = AppSettings.paletteCellSize;
		// x is 2.5 cells and y 0.5 cells, which is cell 2 in the top row.
		touch(pickerPalette, 2.5f * cell, cell / 2, true);  // stores the picked colour in cell 2
		touch(pickerPalette, 1.5f * cell, 1.5f * cell, false);  // takes the colour of cell 9
		assertEquals(dialog.colors[9], dialog.selectedColor);
		dialog.dismiss();
		shadowOf(getMainLooper()).idle();
		// The stored colour is checked in AppSettings only after the dismiss has been processed.
		assertEquals(0xFF0000FF, AppSettings.paletteColors[2]);
	}
}
