/*
 * Draws the path of a touch gesture, keeping only samples spaced further apart than the latency
 * chosen on the settings dialog's seek bar. Each event reads the bar afresh, so moving the bar
 * changes the next samples.
 */
package com.renratix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renratix.trial.R;

/**
 * The settings dialog's latency test: a line drawn through the touch samples that the latency
 * chosen on the dialog's latency bar keeps. As in the editor, a sample closer in time than the
 * latency to the last one kept is left out.
 */
public class ViewTestLatency extends View
{
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long lastEventTime;

	public ViewTestLatency(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		paint.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// the bar's progress 0..13 is a latency of 1..14 ms
		long latency = ((SeekBar) getRootView().findViewById(R.id.seekBarLatency)).getProgress() + 1;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			path.reset();
			path.moveTo(event.getX(), event.getY());
			// lastEventTime is the time of the last kept sample; the down point is always kept.
			lastEventTime = event.getEventTime();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
		{
			// Batched samples between move events are checked in order, each against the last kept
			// one. With a latency of 5 ms, samples at 3, 6, 9 and 12 ms after the down point keep
			// only 6 and 12.
			for (int i = 0; i < event.getHistorySize(); i++)
				if (event.getHistoricalEventTime(i) - lastEventTime > latency)
				{
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					lastEventTime = event.getHistoricalEventTime(i);
				}
			if (event.getEventTime() - lastEventTime > latency)
			{
				path.lineTo(event.getX(), event.getY());
				lastEventTime = event.getEventTime();
			}
		}
		invalidate();
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
}
