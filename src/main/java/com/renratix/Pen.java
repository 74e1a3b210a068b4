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
import java.util.Arrays;
import java.util.List;

/**
 * A pen: its type (1 to 7, which decides the meaning of the four parameters shown by PensDialog),
 * colour, title and parameters, of which the first is the width. It draws the live stroke of a
 * PenRenderer as a round-capped line through the stroke's points.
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

	/** A pen of type 1, which has only a width. */
	Pen(float width, int color, String title)
	{
		this();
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
		values[0] *= scale;
		pen.setParameters(values);
		return pen;
	}

	void write(DataOutputStream out, float scale) throws IOException
	{
		out.writeByte(type);
		out.writeUTF(title);
		out.writeInt(getColor());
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
		return parameters;
	}

	void setParameters(float[] values)
	{
		System.arraycopy(values, 0, parameters, 0, 4);
		width = parameters[0];
		minSegmentSq = 4 * width * width;
		paint.setStrokeWidth(width);
		altPaint.set(paint);
		altPaint.setColorFilter(SELECTED_LOOK);
	}

	/** Half the drawn width at the given pressure. */
	float strokeRadius(float pressure)
	{
		return width * 0.5f;
	}

	/** Draws the stroke up to the newest of its count points, p, into the renderer's bitmap. */
	void drawSegment(PenRenderer renderer, PointF p, float pressure, List<PointF> points, List<Float> pressures, int count)
	{
		if (count == 1)
			renderer.path.moveTo(p.x, p.y);
		renderer.path.lineTo(p.x, p.y);
		renderer.commit();
	}

	/** Ends a stroke. Segments are drawn from the renderer's own lists, so there is nothing to reset. */
	void reset()
	{
	}

	/** Sets path to the finished stroke: a curve through the midpoints between the points. */
	void buildPath(Path path, List<PointF> points)
	{
		path.reset();
		int n = points.size();
		if (n == 0)
			return;
		path.moveTo(points.get(0).x, points.get(0).y);
		for (int i = 1; i < n - 1; i++)
		{
			PointF p = points.get(i), q = points.get(i + 1);
			path.quadTo(p.x, p.y, (p.x + q.x) * 0.5f, (p.y + q.y) * 0.5f);
		}
		path.lineTo(points.get(n - 1).x, points.get(n - 1).y);
	}

	/** A rotation held as its sine (start) and cosine (end). */
	static class Bounds
	{
		float start;
		float end;

		Bounds(float start, float end)
		{
			this.start = start;
			this.end = end;
		}

		void set(float start, float end)
		{
			this.start = start;
			this.end = end;
		}

		float radians()
		{
			return (float) Math.atan2(start, end);
		}

		/** The rotation in degrees. */
		float getAngle()
		{
			return (float) Math.toDegrees(radians());
		}

		/** Adds the rotation r to this one. */
		void compose(Bounds r)
		{
			set(start * r.end + end * r.start, end * r.end - start * r.start);
		}
	}
}
