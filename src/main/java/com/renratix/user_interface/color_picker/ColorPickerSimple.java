/*
 * Draws the colours as circles in a fixed grid and turns taps into cell events. onTouchEvent
 * records the cell under the down point, then hands the event on to View. View's click and
 * long-click handling calls the listeners set in the constructor with that cell. Only the first
 * rows x columns colours are shown or can be picked.
 */
package com.renratix.user_interface.color_picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A palette: a grid of colour cells, filled row by row from colors. A tap on a cell reports it to
 * the click listener, a long press to the long-click listener.
 */
public class ColorPickerSimple extends View
{
	public interface ColorClickListener
	{
		void onColorClick(int index, int color);
	}

	public interface ColorLongClickListener
	{
		void onColorLongClick(int index, int color);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] colors = new int[0];
	private int rows;
	private int columns;
	private float cellSize;
	/** The cell that the current gesture started on, or -1 outside the cells. */
	private int touchedIndex = -1;
	private ColorClickListener clickListener;
	private ColorLongClickListener longClickListener;

	public ColorPickerSimple(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setStrokeWidth(1);
		// The view's own click handling tells a tap from a long press; these report the cell.
		setOnClickListener(v ->
		{
			if (clickListener != null && touchedIndex != -1)
				clickListener.onColorClick(touchedIndex, colors[touchedIndex]);
		});
		setOnLongClickListener(v ->
		{
			// Returning false leaves the long press unconsumed, so View can still report a click
			// on release.
			if (longClickListener == null || touchedIndex == -1)
				return false;
			longClickListener.onColorLongClick(touchedIndex, colors[touchedIndex]);
			return true;
		});
	}

	/** Shows colors in rows x columns cells of cellSize px. */
	public void setup(int[] colors, int rows, int columns, float cellSize)
	{
		this.colors = colors;
		this.rows = rows;
		this.columns = columns;
		this.cellSize = cellSize;
		// A new layout is requested because the grid size sets the view size.
		requestLayout();
		invalidate();
	}

	public void setColors(int[] colors)
	{
		this.colors = colors;
		invalidate();
	}

	public void setOnColorClickListener(ColorClickListener listener)
	{
		clickListener = listener;
	}

	public void setOnColorLongClickListener(ColorLongClickListener listener)
	{
		longClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size comes from the grid alone; the parent's measure specs are ignored.
		setMeasuredDimension(Math.round(columns * cellSize), Math.round(rows * cellSize));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int count = Math.min(colors.length, rows * columns);
		float radius = cellSize * 0.4f;
		for (int i = 0; i < count; i++)
		{
			// Cells fill row by row: with 5 columns, index 7 sits in column 2 of row 1, centred
			// half a cell in.
			float x = (i % columns + 0.5f) * cellSize;
			float y = (i / columns + 0.5f) * cellSize;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colors[i]);
			canvas.drawCircle(x, y, radius, paint);
			// A grey ring keeps white and transparent cells visible.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			canvas.drawCircle(x, y, radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int column = (int) (event.getX() / cellSize);
			int index = (int) (event.getY() / cellSize) * columns + column;
			// The column check keeps a tap right of the grid from landing on the next row. For
			// example, cell size 40 and 5 columns put (130, 90) in column 3 of row 2, which is
			// index 13.
			touchedIndex = column < columns && index < Math.min(colors.length, rows * columns) ? index : -1;
		}
		return super.onTouchEvent(event);
	}
}
