/*
 * Draws the wheel from value and a pixel offset, and changes value each time the offset passes
 * half a row. Drags, taps and scroller flings all go through turn or changeValue. computeScroll
 * feeds the fling's motion into turn, and settle snaps the offset back to 0 when a gesture or
 * fling ends. valueAt and canStep apply wrapping, textOf turns a value into its text, and describe
 * keeps the content description on the current value.
 */
package com.renratix.user_interface.number_picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.renratix.AppSettings;

/**
 * A wheel of the values minValue to maxValue, three rows high, with the value in the middle row.
 * Rows show displayedValues when they are set, else the numbers. Drags and flings turn the wheel
 * while the scroller is enabled, a tap on the row above or below steps one value, and each change
 * made by the user goes to the listener. setValue keeps the value within minValue and maxValue.
 */
public class NumberPicker extends View
{
	public interface OnValueChangeListener
	{
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final int touchSlop;
	private final int minimumFlingVelocity;
	private final int maximumFlingVelocity;
	private final float rowHeight;
	private VelocityTracker velocityTracker;
	private OnValueChangeListener listener;
	private String[] displayedValues;
	private int minValue;
	private int maxValue;
	private int value;
	private boolean wrapSelectorWheel;
	private boolean scrollerEnabled = true;
	private boolean accessibilityDescriptionEnabled = true;
	private int maxFlingVelocityCoefficient = 1;
	/** How far the wheel is turned from the value, in px, at most half a row either way. */
	private float offset;
	private float downY;
	private float lastY;
	private boolean moved;
	private int lastScrollerY;

	public NumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		scroller = new Scroller(context);
		float textSize = 1.5f * AppSettings.textSize;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		selectedPaint.setTextSize(textSize);
		selectedPaint.setTextAlign(Paint.Align.CENTER);
		// A row is twice the text size, so the three visible rows are six text sizes high.
		rowHeight = 2 * textSize;
	}

	public void setMinValue(int minValue)
	{
		this.minValue = minValue;
		if (value < minValue)
			value = minValue;
		requestLayout();
		invalidate();
	}

	public void setMaxValue(int maxValue)
	{
		this.maxValue = maxValue;
		if (value > maxValue)
			value = maxValue;
		requestLayout();
		invalidate();
	}

	/** The texts of the values minValue to maxValue, in order. */
	public void setDisplayedValues(String[] displayedValues)
	{
		this.displayedValues = displayedValues;
		requestLayout();
		invalidate();
	}

	public String[] getDisplayedValues()
	{
		return displayedValues;
	}

	public void setValue(int value)
	{
		// The value is clamped and set without calling the listener, which hears only changes made
		// through touch.
		this.value = Math.max(minValue, Math.min(value, maxValue));
		offset = 0;
		describe();
		invalidate();
	}

	public int getValue()
	{
		return value;
	}

	/** Fades the rows above and below the value. */
	public void setFadingEdgeEnabled(boolean enabled)
	{
		setVerticalFadingEdgeEnabled(enabled);
		// The fade spans one row, so it covers the rows above and below the middle one.
		setFadingEdgeLength(Math.round(rowHeight));
	}

	public void setScrollerEnabled(boolean enabled)
	{
		scrollerEnabled = enabled;
	}

	/** Lets the wheel turn from maxValue on to minValue and back. */
	public void setWrapSelectorWheel(boolean wrap)
	{
		wrapSelectorWheel = wrap;
		invalidate();
	}

	/** Keeps the content description on the text of the value. */
	public void setAccessibilityDescriptionEnabled(boolean enabled)
	{
		accessibilityDescriptionEnabled = enabled;
		describe();
	}

	public void setTypeface(Typeface typeface)
	{
		paint.setTypeface(typeface);
		invalidate();
	}

	public void setSelectedTypeface(Typeface typeface)
	{
		selectedPaint.setTypeface(typeface);
		// The width is measured with selectedPaint, so only this typeface needs a new layout pass.
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color)
	{
		paint.setColor(color);
		invalidate();
	}

	public void setSelectedTextColor(int color)
	{
		selectedPaint.setColor(color);
		invalidate();
	}

	/** Divides the system's maximum fling velocity. */
	public void setMaxFlingVelocityCoefficient(int coefficient)
	{
		maxFlingVelocityCoefficient = coefficient;
	}

	public void setOnValueChangedListener(OnValueChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected float getTopFadingEdgeStrength()
	{
		return 1f;
	}

	@Override
	protected float getBottomFadingEdgeStrength()
	{
		return 1f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float width = 0;
		for (int v = minValue; v <= maxValue; v++)
			width = Math.max(width, selectedPaint.measureText(textOf(v)));
		// The width is the widest value text plus one row height of margin.
		setMeasuredDimension(resolveSize(Math.round(width + rowHeight), widthMeasureSpec),
				resolveSize(Math.round(3 * rowHeight), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float centerY = getHeight() / 2f + offset;
		// Five rows are drawn although three fit, so that a row sliding in from above or below is
		// already drawn while the offset reaches up to half a row.
		for (int step = -2; step <= 2; step++)
		{
			Paint p = step == 0 ? selectedPaint : paint;
			// Subtracting half of ascent plus descent centres the text on the row's centre line.
			float baseline = centerY + step * rowHeight - (p.ascent() + p.descent()) / 2;
			canvas.drawText(textOf(valueAt(step)), getWidth() / 2f, baseline, p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A new touch stops a running fling where it is.
				scroller.forceFinished(true);
				getParent().requestDisallowInterceptTouchEvent(true);
				downY = lastY = event.getY();
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Once past the touch slop, the gesture counts as a drag until it ends, and only
				// from then on does the wheel turn.
				if (Math.abs(event.getY() - downY) > touchSlop)
					moved = true;
				if (moved && scrollerEnabled)
					turn(event.getY() - lastY);
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// The velocity is in px per second, capped at the system maximum divided by
				// maxFlingVelocityCoefficient; a coefficient of 2 halves the cap.
				velocityTracker.computeCurrentVelocity(1000, (float) maximumFlingVelocity / maxFlingVelocityCoefficient);
				int velocity = (int) velocityTracker.getYVelocity();
				if (!moved)
				{
					float centerY = getHeight() / 2f;
					// A tap on the row above moves to the value shown there and a tap below to the
					// one below; a tap within the middle row only settles.
					if (event.getY() < centerY - rowHeight / 2 && canStep(-1))
						changeValue(valueAt(-1));
					else if (event.getY() > centerY + rowHeight / 2 && canStep(1))
						changeValue(valueAt(1));
					settle();
				}
				else if (scrollerEnabled && Math.abs(velocity) > minimumFlingVelocity)
				{
					// The fling starts at y 0 with limits far beyond any turn, so lastScrollerY
					// starts at 0 and computeScroll turns the wheel by each step's difference.
					lastScrollerY = 0;
					scroller.fling(0, 0, 0, velocity, 0, 0, -1000000, 1000000);
					invalidate();
				}
				else
					settle();
				// The tracker is recycled at the end of each gesture and obtained again at the
				// next event.
				velocityTracker.recycle();
				velocityTracker = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				settle();
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		return true;
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			// Each frame turns by the distance covered since the last one, and settle snaps the
			// remaining offset to 0 when the fling ends.
			turn(scroller.getCurrY() - lastScrollerY);
			lastScrollerY = scroller.getCurrY();
			if (scroller.isFinished())
				settle();
		}
	}

	/** Turns the wheel by dy px; a downward turn brings the smaller values into the middle. */
	private void turn(float dy)
	{
		offset += dy;
		// Example with rows 60 px high: offset 20 turned by 25 gives 45, which is past 30. The
		// value then steps to the one above and the offset becomes -15.
		while (offset > rowHeight / 2 && canStep(-1))
		{
			offset -= rowHeight;
			changeValue(valueAt(-1));
		}
		while (offset < -rowHeight / 2 && canStep(1))
		{
			offset += rowHeight;
			changeValue(valueAt(1));
		}
		// Without wrapping the wheel stops at either end.
		if ((offset > 0 && !canStep(-1)) || (offset < 0 && !canStep(1)))
			offset = 0;
		invalidate();
	}

	private void settle()
	{
		offset = 0;
		invalidate();
	}

	private boolean canStep(int step)
	{
		int next = value + step;
		// With wrapping, every step is possible.
		return wrapSelectorWheel || (next >= minValue && next <= maxValue);
	}

	/** The value step rows below the middle one, wrapped round when the wheel wraps. */
	private int valueAt(int step)
	{
		// Example: values 0 to 9 with wrapping, value 9 and step 1 give 0, and value 0 and step -1
		// give 9.
		if (wrapSelectorWheel)
			return minValue + Math.floorMod(value + step - minValue, maxValue - minValue + 1);
		return value + step;
	}

	private String textOf(int v)
	{
		// Values outside the range draw as empty rows, so without wrapping the wheel shows blanks
		// beyond its ends.
		if (v < minValue || v > maxValue)
			return "";
		// displayedValues must hold an entry for each value from minValue to maxValue.
		return displayedValues != null ? displayedValues[v - minValue] : String.valueOf(v);
	}

	private void changeValue(int newValue)
	{
		int oldValue = value;
		value = newValue;
		describe();
		// The listener is skipped when the value does not change, for example on a wrapping wheel
		// with a single value.
		if (listener != null && newValue != oldValue)
			listener.onValueChange(this, oldValue, newValue);
	}

	private void describe()
	{
		if (accessibilityDescriptionEnabled)
			setContentDescription(textOf(value));
	}
}
