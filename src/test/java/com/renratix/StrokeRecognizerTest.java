/*
 * Feeds made-up strokes into a PenRenderer point by point, each with a time, then has a
 * StrokeRecognizer built on that renderer analyse them. The tests check the kind it picks and the
 * shape it fits. layer and recognizer are rebuilt before each test, and time keeps rising within a
 * test, so each point is stamped later than the one before. polyline imitates a hand by slowing
 * down at each vertex, so every corner is marked by a run of short steps.
 */
package com.renratix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.renratix.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Strokes fed as the editor feeds them: into the pen renderer, with times, then analysed at scale 1. */
@RunWith(RobolectricTestRunner.class)
public class StrokeRecognizerTest
{
	PenRenderer layer;
	StrokeRecognizer recognizer;
	long time;

	@Before
	public void setUp()
	{
		Context context = RuntimeEnvironment.getApplication();
		AppSettings.initialize(context);
		layer = new PenRenderer(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), new View(context));
		layer.setBrush(new Pen(4, Color.BLACK, "pen"), Pen.DEFAULT_BOUNDS);
		// The recognizer is built on the same renderer, which is where the points fed below end
		// up.
		recognizer = new StrokeRecognizer(layer);
	}

	void point(float x, float y, long dt)
	{
		// Each point is stamped dt milliseconds after the previous one, and the stamps add up over
		// the whole test.
		layer.addPoint(new PointF(x, y), 0.5f, time += dt);
	}

	/** Through the vertices as a hand draws: 8 px steps 16 ms apart, slowing to 0.3 px steps at each vertex. */
	void polyline(float... xy)
	{
		for (int i = 0; i < xy.length; i += 2)
		{
			boolean last = i + 2 == xy.length;
			float x = xy[i], y = xy[i + 1];
			// The direction runs toward the next vertex, or from the previous one for the last
			// vertex, so a polyline needs at least two vertices.
			float dx = last ? x - xy[i - 2] : xy[i + 2] - x, dy = last ? y - xy[i - 1] : xy[i + 3] - y;
			float length = (float) Math.hypot(dx, dy);
			// Four points at 0, 0.3, 0.6 and 0.9 px along that direction, each 16 ms apart, form
			// the slow dwell at the vertex.
			for (int k = 0; k < 4; k++)
				point(x + dx / length * 0.3f * k, y + dy / length * 0.3f * k, 16);
			// Then n - 1 points fill the leg, with n = round(length / 8); a 150 px leg gives n =
			// 19 and 18 points about 7.9 px apart, and the next vertex comes from the next
			// iteration.
			for (int k = 1, n = Math.round(length / 8); !last && k < n; k++)
				point(x + dx * k / n, y + dy * k / n, 16);
		}
	}

	/** A wave from (50, 200) to (350, 200), after a pause at its start. */
	void wave()
	{
		// A two-vertex polyline here gives only the dwell at x = 50 and a single point at x = 51.
		polyline(50, 200, 51, 200);
		for (int x = 56; x <= 350; x += 6)
			point(x, 200 + 60 * (float) Math.sin((x - 50) / 300f * 2 * Math.PI), 16);
	}

	int recognize(boolean recognize)
	{
		// Always analyses at scale 1, with pen width 4 and black matching the brush set in setUp.
		recognizer.analyze(1, recognize, false, true, true, false, 4, Color.BLACK);
		return recognizer.kind;
	}

	@Test
	public void roughLineBecomesALine()
	{
		polyline(50, 50, 200, 71, 350, 90);
		assertEquals(R.drawable.ic_recognizer_line, recognize(true));
		assertEquals(2, recognizer.result.pointCount);
	}

	@Test
	public void triangleBecomesATriangle()
	{
		polyline(50, 50, 350, 50, 166, 128, 50, 50);
		assertEquals(R.drawable.ic_recognizer_triangle, recognize(true));
		assertEquals(3, recognizer.result.pointCount);
	}

	@Test
	public void ovalBecomesAnEllipse()
	{
		for (int k = 0; k <= 100; k++)
			point(200 + 150 * (float) Math.cos(k * Math.PI / 50), 200 + 90 * (float) Math.sin(k * Math.PI / 50), 16);
		assertEquals(R.drawable.ic_recognizer_ellipse, recognize(true));
		assertTrue(recognizer.result.closed);
	}

	@Test
	public void freeCurveIsKeptAsDrawn()
	{
		wave();
		// With recognition off the kind is 3 rather than a drawable, and the builder keeps every
		// point the layer holds.
		assertEquals(3, recognize(false));
		assertEquals(layer.pointCount, recognizer.builder.pointCount);
	}

	/** The turning pass starts after the first segment, so a curve has no hook back to its start. */
	@Test
	public void recognisedCurveRunsForward()
	{
		wave();
		assertEquals(R.drawable.ic_recognizer_open_curve, recognize(true));
		PointF[] p = recognizer.result.points;
		for (int i = 1; i < p.length; i++)
			assertTrue(p[i].x > p[i - 1].x);
	}

	/** Right angles at the last vertex: the sides keep their place, drawn either way round. */
	@Test
	public void rightTrapezoidInBothDirections()
	{
		polyline(50, 50, 250, 50, 170, 150, 50, 150, 50, 50);
		assertEquals(R.drawable.ic_recognizer_right_trapezoid, recognize(true));
		// The fitted third vertex must lie within 2 px of the drawn (170, 150).
		assertEquals(170, recognizer.result.points[2].x, 2);
		assertEquals(150, recognizer.result.points[2].y, 2);
		layer.clear();
		// The same trapezoid is drawn the other way round, starting down the left side.
		polyline(50, 50, 50, 150, 170, 150, 250, 50, 50, 50);
		assertEquals(R.drawable.ic_recognizer_right_trapezoid, recognize(true));
	}

	/** Points in the first 14 ms are all dropped, and a burst is folded with its times. */
	@Test
	public void timingFilterKeepsTimesWithPoints()
	{
		for (int i = 0; i < 4; i++)
			point(50 + i, 50, 2);
		for (int i = 1; i < 40; i++)
			point(50 + 8 * i, 50, i == 20 || i == 21 ? 5 : 16);
		recognize(false);
		assertTrue(layer.timestamps.get(1) - layer.timestamps.get(0) >= 14);
		// The recognizer's point count must equal the number of stamps left, so folding removed
		// times together with points.
		assertEquals(recognizer.pointCount, layer.timestamps.size());
	}
}
