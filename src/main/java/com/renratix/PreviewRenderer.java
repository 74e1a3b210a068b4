/*
 * Builds small Drawables for dialog previews that borrow a caller's Paint. Shape.draw switches the
 * paint to a fill in the shape's colour, lets the subclass draw, then restores the colour and
 * style. The caller's paint therefore looks unchanged after each draw.
 */
package com.renratix;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Drawables of the dialogs' previews: a filled circle, a filled rectangle. */
public class PreviewRenderer
{
	/** A circle in color at alpha, 2 * radius across, drawn centred in the bounds it is given. */
	public static Drawable renderCircle(final int color, final int alpha, final float radius, Paint paint)
	{
		// The intrinsic size is the rounded diameter, e.g. radius 7.3 gives 15; the drawn circle
		// then fills the smaller side of whatever bounds the drawable is laid out in.
		return new Shape(paint, color, Math.round(2 * radius))
		{
			@Override void drawShape(Canvas canvas)
			{
				// Alpha is set here, after draw has applied the colour, because setColor also
				// replaces the paint's alpha.
				paint.setAlpha(alpha);
				canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), Math.min(getBounds().width(), getBounds().height()) * 0.5f, paint);
			}
		};
	}

	/** The rectangle left, top, right, bottom filled with color, in the coordinates of the canvas. */
	public static Drawable renderRect(final float left, final float top, final float right, final float bottom, int color, Paint paint)
	{
		// A size of -1 tells Drawable users there is no intrinsic width or height; the rectangle
		// draws at its own canvas coordinates whatever the bounds are.
		return new Shape(paint, color, -1)
		{
			@Override void drawShape(Canvas canvas)
			{
				canvas.drawRect(left, top, right, bottom, paint);
			}
		};
	}

	/** Draws with the paint filling in the colour, then gives the paint back its colour and style. */
	abstract static class Shape extends Drawable
	{
		final Paint paint;
		private final int color;
		private final int size;

		Shape(Paint paint, int color, int size)
		{
			this.paint = paint;
			this.color = color;
			this.size = size;
		}

		abstract void drawShape(Canvas canvas);

		@Override public void draw(Canvas canvas)
		{
			int oldColor = paint.getColor();
			Paint.Style oldStyle = paint.getStyle();
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			drawShape(canvas);
			paint.setColor(oldColor);
			paint.setStyle(oldStyle);
		}

		@Override public int getIntrinsicWidth()
		{
			return size;
		}

		@Override public int getIntrinsicHeight()
		{
			return size;
		}

		@Override public void setAlpha(int alpha) { }

		@Override public void setColorFilter(ColorFilter filter) { }

		@Override public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}
	}
}
