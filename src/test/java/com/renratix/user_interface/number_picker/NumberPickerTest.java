/*
 * Checks that NumberPicker clamps values set outside its range and clamps again when the maximum
 * shrinks. It also checks that taps on the rows above and below the value step it, wrapping past
 * an end only once wrapping has been switched on.
 */
package com.renratix.user_interface.number_picker;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest
{
	@Test
	public void theValueStaysWithinTheRangeAndTheWheelWrapsOnlyWhenAsked()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NumberPicker picker = new NumberPicker(activity, null);
		activity.setContentView(picker);
		picker.setMinValue(0);
		picker.setMaxValue(4);
		picker.setDisplayedValues(new String[]{"a", "b", "c", "d", "e"});
		picker.setValue(9);
		assertEquals(4, picker.getValue());
		picker.setValue(-3);
		assertEquals(0, picker.getValue());
		picker.setValue(3);
		picker.setMaxValue(2);
		assertEquals(2, picker.getValue());

		// The picker is laid out 300 px tall, so y = 290 is in the bottom row and y = 10 in the
		// top one.
		picker.layout(0, 0, 100, 300);
		int[] changed = new int[2];
		picker.setOnValueChangedListener((p, oldVal, newVal) ->
		{
			changed[0] = oldVal;
			changed[1] = newVal;
		});
		tap(picker, 290);  // the row below the value
		// The value is already at the maximum of 2 and wrapping is off, so the tap below leaves it
		// there.
		assertEquals(2, picker.getValue());
		picker.setWrapSelectorWheel(true);
		tap(picker, 290);
		assertEquals(0, picker.getValue());
		// The listener received the wrap as old 2 and new 0.
		assertArrayEquals(new int[]{2, 0}, changed);
		tap(picker, 10);  // the row above
		// From 0, a tap on the row above wraps back to the maximum.
		assertEquals(2, picker.getValue());
	}

	static void tap(NumberPicker picker, float y)
	{
		long time = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 10 ms apart, make a tap rather than a fling.
		picker.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, y, 0));
		picker.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 50, y, 0));
	}
}
