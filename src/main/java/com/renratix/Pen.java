/*
 * Turns a pen's type and four parameters into drawing. setParameters derives the width, paint
 * style and selected-look paint, and pointWidth gives each point its width from pressure, speed
 * and direction. drawSegment adds the newest point of a live stroke to the renderer and keeps the
 * stroke's times and widths. buildPath then makes the finished path from those widths or from ones
 * given by widths. read and write store the pen with its width scaled, and Bounds keeps a rotation
 * as sine and cosine, adding rotations by the angle-sum rules.
 */
package com.renratix;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.renratix.trial.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A pen: its type (1 to 7, which decides the meaning of the four parameters shown by PensDialog),
 * colour, title and parameters, of which the first is the width. Types 1 and 6 draw a round-capped
 * line of that width; the others give each point its own width (pointWidth) and fill a round dot
 * at each point joined to the one before, for the live stroke of a PenRenderer and the finished
 * path alike.
 */
class Pen
{
	/** No rotation: sine 0, cosine 1. */
	static final Bounds DEFAULT_BOUNDS = new Bounds(0, 1);

	/** The look of selected items: grey at half opacity, as the editor shows selected images. */
	static final ColorMatrixColorFilter SELECTED_LOOK;

	static
	{
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(0);
		ColorMatrix halfAlpha = new ColorMatrix();
		halfAlpha.setScale(1, 1, 1, 0.5f);
		// postConcat applies halfAlpha after the desaturation, so the grey keeps half its alpha.
		m.postConcat(halfAlpha);
		SELECTED_LOOK = new ColorMatrixColorFilter(m);
	}

	byte type;
	String title;
	/** The drawable shown for the pen. */
	int icon = R.drawable.ic_pen;
	/** The width, parameter 0. */
	float width;
	/** Segments shorter than the root of this are too short to give a direction. */
	float minSegmentSq;
	final Paint paint = new Paint();
	/** The paint of the pen's selected paths. */
	final Paint altPaint = new Paint();
	/** The page rotation the pen draws under. */
	Bounds rotation = DEFAULT_BOUNDS;

	private final float[] parameters = new float[4];
	/** The stroke being drawn: the times and widths of its points; reset ends it. */
	final List<Long> times = new ArrayList<>();
	private final List<Float> widths = new ArrayList<>();

	/** A pen of type 1, which has only a width. */
	Pen(float width, int color, String title)
	{
		this();
		// type is set before setParameters, which picks the paint style from it; parameters 1 to 3
		// stay 0.
		type = 1;
		this.title = title;
		paint.setColor(color);
		parameters[0] = width;
		setParameters(parameters);
	}

	private Pen()
	{
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	static Pen copy(Pen pen)
	{
		Pen copy = new Pen();
		copy.type = pen.type;
		copy.title = pen.title;
		copy.icon = pen.icon;
		// The colour goes into paint before setParameters copies paint into altPaint;
		// setParameters also copies the values, so no array is shared with pen.
		copy.paint.setColor(pen.getColor());
		copy.setParameters(pen.parameters);
		return copy;
	}

	/** Reads a pen written by write. Its width is stored divided by the notebook's scale factor. */
	static Pen read(DataInputStream in, int version, float scale) throws IOException
	{
		Pen pen = new Pen();
		pen.type = in.readByte();
		pen.title = in.readUTF();
		pen.paint.setColor(in.readInt());
		float[] values = new float[4];
		for (int i = 0; i < 4; i++)
			values[i] = in.readFloat();
		// For example, a stored width of 3 read at scale 2 gives a pen of width 6, and write
		// divides it back.
		values[0] *= scale;
		pen.setParameters(values);
		return pen;
	}

	void write(DataOutputStream out, float scale) throws IOException
	{
		out.writeByte(type);
		out.writeUTF(title);
		out.writeInt(getColor());
		// Only the width is scaled; parameters 1 to 3 are written as they are, in the order read
		// expects.
		out.writeFloat(width / scale);
		for (int i = 1; i < 4; i++)
			out.writeFloat(parameters[i]);
	}

	boolean sameAs(Pen pen)
	{
		return type == pen.type && getColor() == pen.getColor() && title.equals(pen.title)
				&& Arrays.equals(parameters, pen.parameters);
	}

	int getColor()
	{
		return paint.getColor();
	}

	void setColor(int color)
	{
		paint.setColor(color);
		altPaint.setColor(color);
	}

	float[] getParameters()
	{
		// This is the live array: changing it directly updates neither width nor the paints until
		// setParameters is called.
		return parameters;
	}

	void setParameters(float[] values)
	{
		System.arraycopy(values, 0, parameters, 0, 4);
		width = parameters[0];
		// Four times the square of the width is the square of twice the width; with width 3 this
		// is 36, so segments under 6 long give no direction.
		minSegmentSq = 4 * width * width;
		paint.setStrokeWidth(width);
		paint.setStyle(type == 1 || type == 6 ? Paint.Style.STROKE : Paint.Style.FILL);
		// altPaint copies everything from paint and then adds the grey filter, so it must be set
		// again whenever paint changes, as setColor does.
		altPaint.set(paint);
		altPaint.setColorFilter(SELECTED_LOOK);
	}

	/** Half the drawn width of a dot at the given pressure. */
	float strokeRadius(float pressure)
	{
		// With no movement and no previous width, type 3 gives the full width, types 4, 5 and 7
		// give the minimum, and type 2 follows the pressure. For example, width 10 and p1 0.3 give
		// min 3 and range 7, so pressure 0.5 gives 6.5 and a radius of 3.25.
		return pointWidth(pressure, 0, 0, 0, pressure, -1) * 0.5f;
	}

	/**
	 * The width of a point at pressure, reached (dx, dy) and dt ms after a point of pressure last
	 * and width previous; previous is negative for a stroke's first point. Types 2 to 5 and 7 keep
	 * it between p1·p0 and p0: type 2 by the pressure and, weighed by p2, by the last width moved
	 * by p3 of the pressure's change; types 3 and 4 thinner and 7 wider the faster the pen moves
	 * (p2, speed in widths per ms), 3 and 7 changing by at most p3 of the range from point to
	 * point; types 4 and 5 as a flat nib at the angle p3 or p2 (degrees counterclockwise from
	 * horizontal), widest moving across it.
	 */
	float pointWidth(float pressure, float dx, float dy, long dt, float last, float previous)
	{
		float min = width * parameters[1], range = width - min, d = (float) Math.hypot(dx, dy);
		if (type == 1 || type == 6)
			return width;
		// For types other than 2, a point that did not move, or that came no later than the last
		// one, keeps the previous width.
		if (previous >= 0 && type != 2 && (d == 0 || dt <= 0))
			return previous;
		double angle = Math.toRadians(parameters[type == 4 ? 3 : 2]);
		// across is 0 when moving along the nib's angle and 1 when moving at right angles to it;
		// at angle 0, moving straight down gives 1 and moving right gives 0.
		float across = d == 0 ? 0 : (float) Math.abs(Math.cos(angle) * dy + Math.sin(angle) * dx) / d;
		// Speed in widths per ms is weighed by p2: width 10, p2 0.5 and 20 units in 4 ms give 1 /
		// (1 + 0.25) = 0.8.
		float slow = d == 0 ? 1 : 1 / (1 + parameters[2] * d / dt / width);
		float w = min + range * (type == 2 ? pressure : type == 3 ? slow : type == 4 ? slow * across : type == 5 ? across : 1 - slow);
		if (previous >= 0 && type == 2)
			w = (1 - parameters[2]) * w + parameters[2] * (previous + parameters[3] * range * (pressure - last));
		if (previous >= 0 && (type == 3 || type == 7))
			w = Math.max(previous - parameters[3] * range, Math.min(previous + parameters[3] * range, w));
		return Math.max(min, Math.min(width, w));
	}

	/** The widths of the points of a stroke drawn at the given pressures and times. */
	List<Float> widths(List<PointF> points, List<Float> pressures, List<Long> times)
	{
		List<Float> widths = new ArrayList<>();
		for (int i = 0; i < points.size(); i++)
			widths.add(widthAt(points, pressures, times, widths, i));
		return widths;
	}

	private float widthAt(List<PointF> points, List<Float> pressures, List<Long> times, List<Float> widths, int i)
	{
		// The first point is compared with itself, so it has no movement, no time and a previous
		// width of -1.
		int j = Math.max(i - 1, 0);
		return pointWidth(pressures.get(i), points.get(i).x - points.get(j).x, points.get(i).y - points.get(j).y,
				times.get(i) - times.get(j), pressures.get(j), i == 0 ? -1 : widths.get(j));
	}

	/** Draws the stroke up to the newest of its count points, p, into the renderer's bitmap. */
	void drawSegment(PenRenderer renderer, PointF p, float pressure, List<PointF> points, List<Float> pressures, int count)
	{
		if (count == 1)
			reset();
		times.add(renderer.timestamps.get(count - 1));
		widths.add(widthAt(points, pressures, times, widths, count - 1));
		if (paint.getStyle() == Paint.Style.FILL)
		{
			// For filled pens only the newest dot and join go into the path, so each commit gets
			// just that piece.
			renderer.path.reset();
			addPiece(renderer.path, points, widths, count - 1);
		}
		else
		{
			if (count == 1)
				renderer.path.moveTo(p.x, p.y);
			renderer.path.lineTo(p.x, p.y);
		}
		renderer.commit();
	}

	/** Ends a stroke: the times and widths of its points are dropped. */
	void reset()
	{
		times.clear();
		widths.clear();
	}

	/** Sets path to the finished stroke just drawn, with the widths drawSegment gave its points. */
	void buildPath(Path path, List<PointF> points)
	{
		// Uses the widths kept by drawSegment, so it must run before the first point of the next
		// stroke resets them.
		buildPath(path, points, widths);
	}

	/**
	 * Sets path to a stroke through points: for types 1 and 6 a curve through the midpoints between
	 * them, for the others the points' dots and joins at the given widths.
	 */
	void buildPath(Path path, List<PointF> points, List<Float> widths)
	{
		path.reset();
		int n = points.size();
		if (n == 0)
			return;
		if (paint.getStyle() == Paint.Style.FILL)
		{
			for (int i = 0; i < n; i++)
				addPiece(path, points, widths, i);
			return;
		}
		path.moveTo(points.get(0).x, points.get(0).y);
		// Each point becomes the control of a curve that ends midway to the next point: points a,
		// b, c give moveTo a, quadTo b to the midpoint of b and c, then lineTo c.
		for (int i = 1; i < n - 1; i++)
		{
			PointF p = points.get(i), q = points.get(i + 1);
			path.quadTo(p.x, p.y, (p.x + q.x) * 0.5f, (p.y + q.y) * 0.5f);
		}
		// With one point this draws a line from the point to itself; with two points, a straight
		// line.
		path.lineTo(points.get(n - 1).x, points.get(n - 1).y);
	}

	/** Adds the dot of point i and the quadrilateral joining it to point i - 1, both clockwise, so that they fill as one. */
	private static void addPiece(Path path, List<PointF> points, List<Float> widths, int i)
	{
		PointF p = points.get(i), q = points.get(Math.max(i - 1, 0));
		float r = widths.get(i) * 0.5f, s = widths.get(Math.max(i - 1, 0)) * 0.5f, d = (float) Math.hypot(p.x - q.x, p.y - q.y);
		path.addCircle(p.x, p.y, r, Path.Direction.CW);
		if (d == 0)
			return;
		// (nx, ny) is the unit normal of the segment. For example, q (0, 0), p (10, 0) and both
		// half widths 2 give the band (0, -2), (10, -2), (10, 2), (0, 2).
		float nx = (q.y - p.y) / d, ny = (p.x - q.x) / d;
		path.moveTo(q.x - nx * s, q.y - ny * s);
		path.lineTo(p.x - nx * r, p.y - ny * r);
		path.lineTo(p.x + nx * r, p.y + ny * r);
		path.lineTo(q.x + nx * s, q.y + ny * s);
		path.close();
	}

	/** A rotation held as its sine and cosine. */
	static class Bounds
	{
		float sin;
		float cos;

		Bounds(float sin, float cos)
		{
			this.sin = sin;
			this.cos = cos;
		}

		void set(float sin, float cos)
		{
			this.sin = sin;
			this.cos = cos;
		}

		float radians()
		{
			return (float) Math.atan2(sin, cos);
		}

		/** The rotation in degrees. */
		float getAngle()
		{
			return (float) Math.toDegrees(radians());
		}

		/** Adds the rotation r to this one. */
		void compose(Bounds r)
		{
			set(sin * r.cos + cos * r.sin, cos * r.cos - sin * r.sin);
		}
	}
}
