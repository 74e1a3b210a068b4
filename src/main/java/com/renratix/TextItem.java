/*
 * Lays out and draws a typed text. setStyle and the setters of width and alignment rebuild the
 * StaticLayout through updateLayout, which also recomputes box and, through updateBounds, the page
 * bounds from matrix. Drawing first concatenates matrix to the canvas, so frame, selection and
 * caret are drawn in item coordinates. setText and the bold, strike and underline setters do not
 * lay out again, so updateLayout must follow them before the change is measured or drawn.
 */
package com.renratix;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A typed text on the page, laid out in item coordinates (box, from 0, 0) at most maxWidth wide
 * and placed on the page by matrix; bounds is box mapped to the page.
 */
class TextItem
{
	/** The page width in page units, for the size the edit field shows the text at. */
	static float pageWidth = 1;

	TextBlock typewriter;
	String text = "";
	int color;
	Matrix matrix = new Matrix();
	final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/** null until laid out and after discard. */
	StaticLayout layout;
	final RectF box = new RectF();
	final RectF bounds = new RectF();
	private float size;
	private float maxWidth;
	private byte alignment;

	/** alignment: 0 left, 1 centre, 2 right. */
	TextItem(TextBlock typewriter, int color, float size, byte alignment)
	{
		this.alignment = alignment;
		// The starting width is ten times the text size, for example 240 for size 24, until
		// setMaxWidth changes it.
		maxWidth = size * 10;
		setStyle(typewriter, color, size);
	}

	void setStyle(TextBlock typewriter, int color, float size)
	{
		this.typewriter = typewriter;
		this.color = color;
		this.size = size;
		paint.setTypeface(typewriter.typeface);
		paint.setTextSize(size);
		paint.setColor(color);
		updateLayout();
	}

	void setText(String text)
	{
		this.text = text;
	}

	boolean isEmpty()
	{
		return text.isEmpty();
	}

	/** Lays the text out again and updates box and bounds. */
	void updateLayout()
	{
		Layout.Alignment align = alignment == 2 ? Layout.Alignment.ALIGN_OPPOSITE : alignment == 1 ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
		// The width is rounded and kept at 1 px or more, so the layout never gets a width of 0 or
		// less. ALIGN_OPPOSITE puts left-to-right text on the right.
		layout = new StaticLayout(text, paint, Math.max(1, Math.round(maxWidth)), align, 1, 0, false);
		// The box is at least one text size high, so an empty text still has a frame one line
		// tall.
		box.set(0, 0, maxWidth, Math.max(layout.getHeight(), size));
		updateBounds();
	}

	/** Back to the normal look after the selected one. */
	void refresh()
	{
		paint.setColor(color);
		updateLayout();
	}

	void startEditing()
	{
		paint.setColor(color);
	}

	void updateBounds()
	{
		// mapRect gives the axis-aligned rectangle around the mapped box, so a rotated item gets a
		// larger bounds.
		matrix.mapRect(bounds, box);
	}

	/**
	 * handle: the text frame; touchArea: the square of the width handle beside it, on the right
	 * for left-to-right text, else on the left. Both in item coordinates.
	 */
	void computeHandleBounds(RectF handle, RectF touchArea, boolean leftToRight)
	{
		// Example: size 20 gives radius 7.5 and cy 10 below the top. The handle square is then
		// centred 22.5 right of the frame (left for right-to-left text) and is 15 wide.
		float radius = getSelectorSize() * 0.375f;
		float cy = box.top + getSelectorSize() * 0.5f;
		handle.set(box);
		float x = leftToRight ? handle.right + radius * 3 : handle.left - radius * 3;
		touchArea.set(x - radius, cy - radius, x + radius, cy + radius);
	}

	void draw(Canvas canvas)
	{
		if (layout == null)
			updateLayout();
		// The matrix stays on the canvas afterwards, and drawEditing relies on this to draw the
		// frame and selection in item coordinates.
		canvas.concat(matrix);
		layout.draw(canvas);
	}

	/** Draws the text with its frame, the selected range and, if cursorVisible, the caret. */
	void drawEditing(Canvas canvas, int selectionMin, int selectionMax, int cursor, Paint selectionPaint, Paint cursorPaint, boolean cursorVisible)
	{
		draw(canvas);
		canvas.drawRect(box, selectionPaint);
		if (selectionMin != selectionMax)
		{
			Path path = new Path();
			layout.getSelectionPath(selectionMin, selectionMax, path);
			canvas.drawPath(path, selectionPaint);
		}
		else if (cursorVisible)
		{
			// The cursor is clamped to the text length, so a cursor past the end of a shortened
			// text maps to the last offset.
			int line = layout.getLineForOffset(Math.min(cursor, text.length()));
			float x = layout.getPrimaryHorizontal(Math.min(cursor, text.length()));
			canvas.drawLine(x, layout.getLineTop(line), x, layout.getLineBottom(line), cursorPaint);
		}
	}

	/** Draws the text and its frame scaled by scale, while its width handle is dragged. */
	void drawEditingScaled(Canvas canvas, Paint selectionPaint, boolean cursorVisible, float scale)
	{
		canvas.concat(matrix);
		// The scale is about the item's origin, the top-left corner of box, so the frame grows or
		// shrinks from that corner.
		canvas.scale(scale, scale);
		if (layout == null)
			updateLayout();
		layout.draw(canvas);
		canvas.drawRect(box, selectionPaint);
	}

	/** The text offset nearest to (x, y) in item coordinates. */
	int offsetAt(float x, float y)
	{
		// Needs a layout: after discard, draw or updateLayout must run first.
		return layout.getOffsetForHorizontal(layout.getLineForVertical(Math.round(y)), x);
	}

	void transform(Matrix m)
	{
		matrix.postConcat(m);
		updateBounds();
	}

	void applyMatrix()
	{
		updateBounds();
	}

	void applyMatrix(Matrix m)
	{
		// Unlike transform, this leaves bounds unchanged; applyMatrix() or finishMove must follow
		// before bounds are read.
		matrix.postConcat(m);
	}

	void finishMove()
	{
		updateBounds();
	}

	/** Lets go of the layout of an item that can no longer be shown. */
	void discard()
	{
		layout = null;
	}

	void setBold(boolean bold)
	{
		paint.setFakeBoldText(bold);
	}

	boolean isBold()
	{
		return paint.isFakeBoldText();
	}

	void setStrikeThrough(boolean strike)
	{
		paint.setStrikeThruText(strike);
	}

	boolean isStrikeThru()
	{
		return paint.isStrikeThruText();
	}

	void setUnderline(boolean underline)
	{
		paint.setUnderlineText(underline);
	}

	boolean isUnderline()
	{
		return paint.isUnderlineText();
	}

	float getTextSize()
	{
		return size;
	}

	float getMaxWidth()
	{
		return maxWidth;
	}

	void setMaxWidth(float width)
	{
		maxWidth = width;
		updateLayout();
	}

	/** The size of the width handle, in item coordinates. */
	float getSelectorSize()
	{
		return size;
	}

	float getPageWidth()
	{
		return pageWidth;
	}

	int getAlignment()
	{
		return alignment;
	}

	/** Sets the alignment (0 left, 1 centre, 2 right) and lays the text out again. */
	void setAlignment(byte alignment)
	{
		this.alignment = alignment;
		updateLayout();
	}

	Typeface getTypeface()
	{
		return typewriter.typeface;
	}
}
