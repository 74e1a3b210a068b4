/*
 * Computes with points, lines and segments in the plane: crossing points, perpendiculars,
 * distances, directions and the turns between directions, plus mapping points through Android
 * Matrix values. Turns all pass through normalize so that they fall in (-PI, PI], which lets
 * callers compare them against small tolerances such as COLLINEAR_TOLERANCE. Line and Segment hold
 * the inputs, and angleDelta reuses a Segment to carry a turn instead of a direction.
 */
package geometry;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.Arrays;

/**
 * Plane geometry on PointF, in y-down screen or page coordinates. Angles are in radians, and a
 * positive turn is a clockwise one on screen (Path.Direction.CW).
 */
public class GeometryUtil
{
	/** How far from a straight line, in radians, three points still count as collinear. */
	static final float COLLINEAR_TOLERANCE = 0.2f;

	/** Where two infinite lines cross, or null if they are parallel. */
	public static PointF intersect(Line l1, Line l2)
	{
		float dx1 = l1.b.x - l1.a.x, dy1 = l1.b.y - l1.a.y;
		float dx2 = l2.b.x - l2.a.x, dy2 = l2.b.y - l2.a.y;
		// d is the cross product of the two directions; it is zero for parallel lines and also
		// when a line's two points coincide.
		float d = dx1 * dy2 - dy1 * dx2;
		if (d == 0)
			return null;
		// t is the position along l1, 0 at l1.a and 1 at l1.b. Example: (0,0)-(2,2) against
		// (0,2)-(2,0) gives d = -8, t = 0.5 and the point (1,1).
		float t = ((l2.a.x - l1.a.x) * dy2 - (l2.a.y - l1.a.y) * dx2) / d;
		return new PointF(l1.a.x + t * dx1, l1.a.y + t * dy1);
	}

	/** The line through p at a right angle to line. */
	public static Line perpendicularThrough(Line line, PointF p)
	{
		// The direction (dx, dy) is turned a quarter to (-dy, dx); the second point lies as far
		// from p as line.b lies from line.a.
		return new Line(p, new PointF(p.x - (line.b.y - line.a.y), p.y + (line.b.x - line.a.x)));
	}

	public static PointF midpoint(PointF a, PointF b)
	{
		return midpoint(a.x, a.y, b.x, b.y);
	}

	public static PointF midpoint(float x0, float y0, float x1, float y1)
	{
		return new PointF((x0 + x1) * 0.5f, (y0 + y1) * 0.5f);
	}

	/** The mean of three points. */
	public static PointF centroid(float x0, float y0, float x1, float y1, float x2, float y2)
	{
		return new PointF((x0 + x1 + x2) / 3, (y0 + y1 + y2) / 3);
	}

	public static float distance(PointF a, PointF b)
	{
		return (float) Math.sqrt(distanceSquared(a, b));
	}

	public static float distanceSquared(PointF a, PointF b)
	{
		float dx = b.x - a.x, dy = b.y - a.y;
		return dx * dx + dy * dy;
	}

	/** The direction from one point to another. */
	public static float angle(PointF from, PointF to)
	{
		// atan2 gives (-PI, PI]; with y down, PI/2 points straight down the screen.
		return (float) Math.atan2(to.y - from.y, to.x - from.x);
	}

	/** The signed turn from direction a→b to direction c→d, in (-PI, PI]. */
	public static float angleBetween(PointF a, PointF b, PointF c, PointF d)
	{
		// Example: a→b pointing right (0) and c→d pointing down (PI/2) give PI/2, a clockwise turn
		// on screen.
		return normalize(angle(c, d) - angle(a, b));
	}

	/** Which way direction a→b turns to reach direction c→d. */
	public static Path.Direction direction(PointF a, PointF b, PointF c, PointF d)
	{
		// The sign of the cross product matches the sign of angleBetween; parallel or opposite
		// directions (cross 0) come out as CCW.
		float cross = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x);
		return cross > 0 ? Path.Direction.CW : Path.Direction.CCW;
	}

	/** Whether b lies on the way from a to c, turning by less than COLLINEAR_TOLERANCE. */
	public static boolean areCollinear(PointF a, PointF b, PointF c)
	{
		// The turn is taken at b, between a→b and b→c, so points that double back (a turn near PI)
		// are not collinear.
		return Math.abs(angleBetween(a, b, b, c)) < COLLINEAR_TOLERANCE;
	}

	/** The point dist away from origin in direction angle. */
	public static PointF offsetPoint(PointF origin, float angle, float dist)
	{
		return new PointF(origin.x + dist * (float) Math.cos(angle), origin.y + dist * (float) Math.sin(angle));
	}

	/** p mirrored through centre. */
	public static PointF reflect(PointF p, PointF centre)
	{
		return new PointF(2 * centre.x - p.x, 2 * centre.y - p.y);
	}

	/** Maps p in place through the nine values of a Matrix. */
	public static void transformPoint(float[] m, PointF p)
	{
		// w is the perspective divisor; for an affine matrix the perspective row is 0, 0, 1, so w
		// is 1.
		float w = m[Matrix.MPERSP_0] * p.x + m[Matrix.MPERSP_1] * p.y + m[Matrix.MPERSP_2];
		// Both coordinates are computed from the old p before set writes them, so mapping in place
		// gives the right point.
		p.set((m[Matrix.MSCALE_X] * p.x + m[Matrix.MSKEW_X] * p.y + m[Matrix.MTRANS_X]) / w,
				(m[Matrix.MSKEW_Y] * p.x + m[Matrix.MSCALE_Y] * p.y + m[Matrix.MTRANS_Y]) / w);
	}

	/** The turn from segment prev to segment next, held in the angle and turn of the result. */
	public static Segment angleDelta(Segment next, Segment prev)
	{
		Segment delta = new Segment(next.start, next.end);
		// The direction the constructor worked out from next's points is replaced by the turn.
		delta.angle = normalize(next.angle - prev.angle);
		delta.turn = delta.angle;
		return delta;
	}

	public static boolean matricesEqual(Matrix a, Matrix b)
	{
		float[] va = new float[9], vb = new float[9];
		a.getValues(va);
		b.getValues(vb);
		// Values are compared exactly, so matrices that differ only by float rounding count as
		// different.
		return Arrays.equals(va, vb);
	}

	private static float normalize(float a)
	{
		// Each pass shifts by a full turn; example: 3PI/2 becomes -PI/2. Exactly PI stays, and -PI
		// becomes PI.
		while (a > Math.PI)
			a -= 2 * Math.PI;
		while (a <= -Math.PI)
			a += 2 * Math.PI;
		return a;
	}
}
