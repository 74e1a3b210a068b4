/*
 * Pairs two points with the direction between them; that direction is computed once in the
 * constructor, so later changes to start or end leave angle as it was.
 */
package geometry;

import android.graphics.PointF;

/**
 * The segment from start to end. angle is its direction in radians; on the result of
 * GeometryUtil.angleDelta, angle and turn hold the signed turn between two segments instead.
 */
public class Segment
{
	/** How far from an axis, in radians, a segment still counts as horizontal or vertical. */
	static final float SNAP_TOLERANCE = 0.16f;

	public final PointF start;
	public final PointF end;
	public float angle;
	public float turn;

	public Segment(PointF start, PointF end)
	{
		this.start = start;
		this.end = end;
		angle = GeometryUtil.angle(start, end);
	}

	public boolean isHorizontal()
	{
		// True within SNAP_TOLERANCE of 0 or PI, so either way along the axis counts.
		return Math.abs((float) Math.sin(angle)) < Math.sin(SNAP_TOLERANCE);
	}

	public boolean isVertical()
	{
		// The same test with cos, true near PI/2 or -PI/2.
		return Math.abs((float) Math.cos(angle)) < Math.sin(SNAP_TOLERANCE);
	}
}
