/*
 * Keeps a finished stroke after the live drawing. attach copies its points, pressures, times and
 * path from a PenRenderer. rebuild and setPen redraw the stroke with a pen from the points still
 * present, and transform collects a move that applyMatrix later bakes into the points and path.
 * bounds is recomputed whenever the path or paint changes.
 */
package com.renratix;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A freehand stroke on the page: its points with the pressure and time of each, from which a pen
 * gives each point its width, the path a pen built through them and the pen's paint. Points can
 * be erased one by one: present[i] is true while point i is still present, and activeCount counts
 * those. matrix holds a move of the selection not yet applied to the points.
 */
class PathItem
{
	Path path;
	Paint paint;
	final Matrix matrix = new Matrix();
	final RectF bounds = new RectF();
	PointF[] points;
	int pointCount;
	boolean[] present;
	int activeCount;
	List<Float> pressures = new ArrayList<>();
	List<Long> times = new ArrayList<>();

	/** Takes over the stroke just drawn in renderer, which must have built its path. */
	void attach(PenRenderer renderer)
	{
		pointCount = renderer.pointCount;
		points = new PointF[pointCount];
		present = new boolean[pointCount];
		for (int i = 0; i < pointCount; i++)
		{
			// The points are copied, so later changes to the renderer's points do not reach this
			// item.
			points[i] = new PointF(renderer.points.get(i).x, renderer.points.get(i).y);
			present[i] = true;
		}
		activeCount = pointCount;
		// subList gives only a view of the renderer's lists, so new lists are built from it.
		pressures = new ArrayList<>(renderer.pressures.subList(0, pointCount));
		times = new ArrayList<>(renderer.brush.times.subList(0, pointCount));
		path = new Path(renderer.path);
		paint = renderer.brush.paint;
		updateBounds();
	}

	/**
	 * Rebuilds the path with pen from the points still present, one piece per unbroken run, each
	 * point at the width pen gives it in the whole stroke.
	 */
	void rebuild(Pen pen)
	{
		path.reset();
		// Widths are worked out over all points, erased ones included, so erasing a point leaves
		// the widths of the others as they were.
		List<Float> widths = pen.widths(Arrays.asList(points).subList(0, pointCount), pressures, times), runWidths = new ArrayList<>();
		List<PointF> run = new ArrayList<>();
		Path piece = new Path();
		// Running one step past the last point flushes the final run. For example, present = true,
		// true, false, true gives one piece of points 0 and 1 and one piece of point 3.
		for (int i = 0; i <= pointCount; i++)
		{
			if (i < pointCount && present[i])
			{
				run.add(points[i]);
				runWidths.add(widths.get(i));
			}
			else if (!run.isEmpty())
			{
				pen.buildPath(piece, run, runWidths);
				path.addPath(piece);
				run.clear();
				runWidths.clear();
			}
		}
	}

	/** Draws the path with pen, as a stroke restyled by a pen change. */
	void setPen(Pen pen)
	{
		// The paint is set before updateBounds, which takes the stroke width from it; the pen's
		// paint object is shared, not copied.
		paint = pen.paint;
		rebuild(pen);
		updateBounds();
	}

	/** Adds a step of the selection's move to matrix. */
	void transform(Matrix step)
	{
		matrix.postConcat(step);
	}

	/** Moves the points and path by matrix and clears it. */
	void applyMatrix()
	{
		applyMatrix(matrix);
		// The matrix is cleared after use so the same move is not applied twice.
		matrix.reset();
	}

	void applyMatrix(Matrix m)
	{
		float[] xy = new float[2];
		for (int i = 0; i < pointCount; i++)
		{
			xy[0] = points[i].x;
			xy[1] = points[i].y;
			m.mapPoints(xy);
			points[i].set(xy[0], xy[1]);
		}
		path.transform(m);
		updateBounds();
	}

	/** The path's bounds widened by half the stroke width. */
	void updateBounds()
	{
		path.computeBounds(bounds, true);
		float half = paint.getStrokeWidth() * 0.5f;
		// For example, a stroke width of 4 widens the bounds by 2 on each side.
		bounds.inset(-half, -half);
	}

	/** Frees the path of an item that can no longer be shown. */
	void discard()
	{
		path.reset();
	}
}
