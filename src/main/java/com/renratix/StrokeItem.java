/*
 * Holds one shape's geometry and look, and keeps three derived things in step with the points:
 * renderCache, the Path that is drawn; bounds; and the two paints. Any change to points,
 * pointCount, closed or curved needs updatePath, and a change to points or strokeWidth needs
 * updateBounds. Colour and visibility changes reach the paints through setLook. Moves during a
 * drag accumulate in matrix and are drawn through it until applyMatrix writes them into the
 * points. regularPoints and symmetricPoints return new arrays and leave the item unchanged.
 */
package com.renratix;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import geometry.GeometryUtil;

/**
 * A recognised shape: a polygon through its points, or when curved a smooth curve that runs
 * through the midpoints of its edges (so an octagon pushed out by 1/cos(PI/8) draws a circle).
 * Edge k runs from point k-1 to point k, and the last edge closes the shape. matrix holds a move
 * of the selection not yet applied to the points.
 */
class StrokeItem
{
	/**
	 * Only the first pointCount entries are read by the path, the bounds and the shape tools.
	 */
	PointF[] points;
	int pointCount;
	boolean closed;
	boolean curved;
	float strokeWidth;
	/** The outline colour (ARGB). */
	int color;
	/** The fill colour (ARGB), used while filled is set. */
	int fillColor;
	boolean filled;
	/** The path built from the points; null once the item is discarded. */
	Path renderCache = new Path();
	final Matrix matrix = new Matrix();
	final RectF bounds = new RectF();
	/** The shape is drawn while set; updateVisibility applies a change to the paints. */
	boolean visible = true;
	/** The shape's transform setting, a mode and two values, which records 7 and 9 set and restore. */
	byte transformMode;
	float transformX, transformY;

	private final Paint paint = new Paint();
	private final Paint fillPaint = new Paint();

	StrokeItem(PointF[] points, float lineWidth, int color, boolean closed, boolean curved)
	{
		this.points = points;
		pointCount = points.length;
		strokeWidth = lineWidth;
		this.color = color;
		this.closed = closed;
		this.curved = curved;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setAntiAlias(true);
		// activate runs before the first path is built, so both paints have their colour and width
		// from the first draw.
		activate();
		updatePath();
		updateBounds();
	}

	void draw(Canvas canvas)
	{
		drawHighlighted(canvas, paint);
	}

	/** Draws the shape with its outline in the given paint, as the focused shape is drawn. */
	void drawHighlighted(Canvas canvas, Paint outline)
	{
		canvas.save();
		// Concatenating matrix draws the pending move without touching the points or the bounds.
		canvas.concat(matrix);
		// The fill is drawn first so that the outline stays on top of it.
		if (filled)
			canvas.drawPath(renderCache, fillPaint);
		canvas.drawPath(renderCache, outline);
		canvas.restore();
	}

	/** The normal look. */
	void activate()
	{
		setLook(null);
	}

	/** The look of a selected shape that does not have focus. */
	void reset()
	{
		setLook(Pen.SELECTED_LOOK);
	}

	/** Sets the outline colour. */
	void setColor(int color)
	{
		this.color = color;
		activate();
	}

	/** Sets the fill colour and fills the shape. */
	void setFillColor(int color)
	{
		fillColor = color;
		filled = true;
		activate();
	}

	void setColorAndWidth(int color, float width)
	{
		this.color = color;
		strokeWidth = width;
		activate();
		// The bounds include half the stroke width, so a width change must widen or shrink them.
		updateBounds();
	}

	void setColorsAndWidth(int color, int fillColor, float width)
	{
		this.fillColor = fillColor;
		filled = true;
		// The fill is stored before setColorAndWidth, so its single activate applies both colours.
		setColorAndWidth(color, width);
	}

	void updateVisibility()
	{
		activate();
	}

	void setTransform(byte mode, float x, float y)
	{
		transformMode = mode;
		transformX = x;
		transformY = y;
	}

	void setClosed(boolean closed)
	{
		this.closed = closed;
		updatePath();
	}

	/** Turns the shape about the middle of edge k until that edge is horizontal. */
	void snapStart(int edge)
	{
		float a = edgeAngle(edge);
		// Rounding a/PI picks the nearest horizontal direction, either way round; e.g. a = 3.0
		// gives round(0.95) = 1, so the turn is PI - 3.0, about 0.14 radians.
		rotate(edge, (float) (Math.round(a / Math.PI) * Math.PI) - a);
	}

	/** Turns the shape about the middle of edge k until that edge is vertical. */
	void snapEnd(int edge)
	{
		float a = edgeAngle(edge);
		// The same rounding, shifted by PI/2, picks the nearest vertical direction; e.g. a = 1.4
		// gives round(-0.05) = 0, so the turn is PI/2 - 1.4, about 0.17 radians.
		rotate(edge, (float) (Math.round((a - Math.PI / 2) / Math.PI) * Math.PI + Math.PI / 2) - a);
	}

	/** Adds a step of the selection's move to matrix. */
	void transform(Matrix step)
	{
		// postConcat applies each new step after the earlier ones, in the order the drag produced
		// them.
		matrix.postConcat(step);
	}

	/** Moves the points by matrix and clears it. */
	void applyMatrix()
	{
		applyMatrix(matrix);
		// Clearing matrix after moving the points keeps the move from being drawn a second time.
		matrix.reset();
	}

	void applyMatrix(Matrix m)
	{
		// The bounds are not updated here; callers that move points need updateBounds afterwards,
		// as rotate does.
		float[] values = new float[9];
		m.getValues(values);
		for (int i = 0; i < pointCount; i++)
			GeometryUtil.transformPoint(values, points[i]);
		updatePath();
	}

	/** Rebuilds the path from the points. */
	void updatePath()
	{
		Path path = renderCache;
		path.reset();
		if (pointCount == 0)
			return;
		if (!curved || pointCount < 3)
		{
			path.moveTo(points[0].x, points[0].y);
			for (int i = 1; i < pointCount; i++)
				path.lineTo(points[i].x, points[i].y);
			// A single point becomes a zero-length line, so the round cap still draws a dot.
			if (pointCount == 1)
				path.lineTo(points[0].x, points[0].y);
			if (closed)
				path.close();
			return;
		}
		int n = pointCount;
		if (closed)
		{
			// A closed curve starts at the middle of the closing edge. Each quad then bends
			// through a corner to the middle of the next edge, so corners are cut and the curve
			// ends where it began.
			PointF start = GeometryUtil.midpoint(points[n - 1], points[0]);
			path.moveTo(start.x, start.y);
			for (int i = 0; i < n; i++)
			{
				PointF end = GeometryUtil.midpoint(points[i], points[(i + 1) % n]);
				path.quadTo(points[i].x, points[i].y, end.x, end.y);
			}
			path.close();
		}
		else
		{
			path.moveTo(points[0].x, points[0].y);
			// An open curve starts at point 0. Each inner point is a control point, and its
			// segment ends at the middle of the next edge, except the last, which ends on the
			// final point; with 4 points the quads end at the middle of edge 2 and at point 3.
			for (int i = 1; i < n - 1; i++)
			{
				PointF end = i < n - 2 ? GeometryUtil.midpoint(points[i], points[i + 1]) : points[n - 1];
				path.quadTo(points[i].x, points[i].y, end.x, end.y);
			}
		}
	}

	/** The points' bounds widened by half the stroke width; a curve stays inside its points' hull. */
	void updateBounds()
	{
		// This needs at least one point, since it starts from points[0].
		bounds.set(points[0].x, points[0].y, points[0].x, points[0].y);
		for (int i = 1; i < pointCount; i++)
			bounds.union(points[i].x, points[i].y);
		// A negative inset grows the rectangle, e.g. a stroke width of 4 adds 2 on every side.
		bounds.inset(-strokeWidth * 0.5f, -strokeWidth * 0.5f);
	}

	/** The mean of the points. */
	private PointF centre()
	{
		PointF centre = new PointF();
		for (int i = 0; i < pointCount; i++)
			centre.offset(points[i].x / pointCount, points[i].y / pointCount);
		return centre;
	}

	/**
	 * The regular polygon with as many corners about the same centre, as far from it as the corners
	 * are on average, running the same way round and turned as the corners are on average.
	 */
	PointF[] regularPoints()
	{
		PointF centre = centre();
		float radius = 0, area = 0, sin = 0, cos = 0;
		for (int i = 0; i < pointCount; i++)
		{
			radius += GeometryUtil.distance(centre, points[i]) / pointCount;
			PointF next = points[(i + 1) % pointCount];
			// This is the shoelace sum, twice the signed area; its sign tells which way round the
			// points run and sets the sign of step.
			area += points[i].x * next.y - next.x * points[i].y;
		}
		float step = (float) (area < 0 ? -2 * Math.PI : 2 * Math.PI) / pointCount;
		for (int i = 0; i < pointCount; i++)
		{
			// Subtracting i steps gives every corner of an exact regular polygon the same angle,
			// e.g. with a step of 90 degrees, corners at 10, 100, 190 and 280 all give 10.
			float a = GeometryUtil.angle(centre, points[i]) - i * step;
			// Averaging through sines and cosines, then atan2, keeps angles near +PI and -PI from
			// cancelling out, as a plain mean of the angles would.
			sin += Math.sin(a);
			cos += Math.cos(a);
		}
		PointF[] regular = new PointF[pointCount];
		for (int i = 0; i < pointCount; i++)
			regular[i] = GeometryUtil.offsetPoint(centre, (float) Math.atan2(sin, cos) + i * step, radius);
		return regular;
	}

	/**
	 * The left half mirrored onto the right about the vertical line through the centre. Point i and
	 * point (pairing - i) are mirror images, for the pairing that fits the points best (an open shape
	 * pairs its ends): the left one of each pair stays, and a point paired with itself goes onto the line.
	 */
	PointF[] symmetricPoints()
	{
		int n = pointCount, pairing = n - 1;
		// axis is twice the centre's x: a pair p, q mirrors about the centre when p.x + q.x equals
		// it and their y values match.
		float axis = 2 * centre().x, best = Float.MAX_VALUE;
		// A closed shape tries every pairing, an open one only c = n - 1, which pairs point 0 with
		// point n - 1. With n = 4, c = 1 pairs 0 with 1 and 2 with 3, while c = 0 pairs 1 with 3
		// and leaves 0 and 2 on the axis.
		for (int c = closed ? 0 : n - 1; c < n; c++)
		{
			float misfit = 0;
			for (int i = 0; i < n; i++)
			{
				PointF p = points[i], q = points[(c - i + n) % n];
				// Each term is the squared distance between q and the mirror image of p, so a
				// perfect pair adds 0.
				misfit += (p.x + q.x - axis) * (p.x + q.x - axis) + (p.y - q.y) * (p.y - q.y);
			}
			if (misfit < best)
			{
				best = misfit;
				pairing = c;
			}
		}
		PointF[] symmetric = new PointF[n];
		for (int i = 0; i < n; i++)
		{
			int j = (pairing - i + n) % n;
			// Ties on x go to the lower index, so both ends of a pair choose the same point.
			PointF left = points[i].x < points[j].x || points[i].x == points[j].x && i < j ? points[i] : points[j];
			// Both points take the left point's y, and the right one takes its mirrored x; e.g.
			// left x 2 with centre x 5 (axis 10) gives 8, and a self-paired point is placed at x
			// 5.
			symmetric[i] = new PointF(i == j ? axis / 2 : left == points[i] ? left.x : axis - left.x, left.y);
		}
		return symmetric;
	}

	/** Frees the path of an item that can no longer be shown. */
	void discard()
	{
		// After this, updatePath and drawing would dereference null, so the item must not be drawn
		// or edited again.
		renderCache = null;
	}

	private void setLook(ColorFilter look)
	{
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setColorFilter(look);
		fillPaint.setColor(fillColor);
		fillPaint.setColorFilter(look);
		// Alpha is set after setColor because setColor replaces it with the colour's own alpha.
		if (!visible)
		{
			paint.setAlpha(0);
			fillPaint.setAlpha(0);
		}
	}

	private float edgeAngle(int edge)
	{
		// Edge k needs 1 <= k <= pointCount; k = pointCount wraps to point 0 and so is the closing
		// edge.
		return GeometryUtil.angle(points[edge - 1], points[edge % pointCount]);
	}

	private void rotate(int edge, float radians)
	{
		PointF pivot = GeometryUtil.midpoint(points[edge - 1], points[edge % pointCount]);
		Matrix m = new Matrix();
		m.setRotate((float) Math.toDegrees(radians), pivot.x, pivot.y);
		applyMatrix(m);
		// The points themselves are turned, not matrix, so the bounds have to be recomputed here.
		updateBounds();
	}
}
