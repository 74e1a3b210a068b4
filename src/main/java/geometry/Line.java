/*
 * Two points, held by reference, through which GeometryUtil intersects lines and draws
 * perpendiculars.
 */
package geometry;

import android.graphics.PointF;

/** The infinite line through two points. */
public class Line
{
	public final PointF a;
	public final PointF b;

	public Line(PointF a, PointF b)
	{
		this.a = a;
		this.b = b;
	}
}
