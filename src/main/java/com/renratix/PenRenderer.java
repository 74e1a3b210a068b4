/*
 * Accumulates one pen stroke's points, pressures and timestamps and draws it into an offscreen
 * bitmap, which a view then paints. addPoint grows the bounds and hands each point to the current
 * Pen to draw a segment. refreshStroke has the Pen rebuild the shared Path from the points, and
 * commit paints that Path through matrix into the bitmap. updateBounds pads the bounds by the
 * stroke width and collapses a stroke that fits a small square into one dot. setBrush must run
 * before addPoint, updateBounds, clear or draw, since all of them use brush.
 */
package com.renratix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class PenRenderer {
    public final Path path;

    Bitmap bitmap;
    Canvas canvas;
    List<PointF> points;
    List<Float> pressures;
    /**
     * Tracks points.size() while points come in through addPoint. updateBounds resets it to 1 when
     * it collapses the stroke.
     */
    int pointCount;
    Pen brush;
    RectF bounds;
    final Matrix matrix;
    final List<Long> timestamps;

    /**
     * A copy of the brush paint with alpha forced to 255, used by commit. The stroke is drawn
     * opaque into the bitmap, and draw applies the brush paint's alpha once to the whole bitmap,
     * so overlapping parts of one stroke share one opacity.
     */
    private final Paint paint = new Paint();

    private final View view;

    /**
     * 0 for a normal stroke, 1 once updateBounds has collapsed it to a dot. clear sets it back to
     * 0.
     */
    private int state;

    PenRenderer(Bitmap bitmap, View view) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        path = new Path();
        points = new ArrayList<>();
        pressures = new ArrayList<>();
        pointCount = 0;
        state = 0;
        bounds = new RectF();
        matrix = new Matrix();
        timestamps = new ArrayList<>();
        this.view = view;
    }

    public void addPoint(PointF p, float pressure, long time) {
        // Each point contributes a 0.2-wide box, so the first union replaces the empty bounds
        // instead of stretching them to the origin. For example, a first point at (10, 20) gives
        // bounds (9.9, 19.9, 10.1, 20.1).
        bounds.union(new RectF(p.x - 0.1f, p.y - 0.1f, p.x + 0.1f, p.y + 0.1f));
        points.add(p);
        pressures.add(pressure);
        timestamps.add(time);

        pointCount++;

        brush.drawSegment(this, p, pressure, points, pressures, pointCount);
    }

    void updateBounds() {
        // Needs at least one point, since get(0) throws on an empty list. The first pressure alone
        // sets the radius.
        float p = pressures.get(0);

        // An already collapsed stroke only rebuilds its dot box from the single point, so the
        // padding is not applied a second time.
        if (state == 1) {
            float dimension = brush.strokeRadius(p);

            bounds = new RectF(points.get(0).x - dimension, points.get(0).y - dimension,
                    points.get(0).x + dimension, points.get(0).y + dimension);

            return;
        }

        float wdt = brush.paint.getStrokeWidth();

        // adjust bounds to stroke-width
        bounds.left -= wdt;
        bounds.top -= wdt;
        bounds.right += wdt;
        bounds.bottom += wdt;

        PointF np = new PointF(bounds.centerX(), bounds.centerY());
        float dimension = brush.strokeRadius(p);

        // For example, radius 5 gives a test square 14 on a side around the center. Padded bounds
        // 4 wide by 10 tall fit inside it, so the stroke becomes a dot.
        float shapeMul = 1.4f;
        float testDimension = dimension * shapeMul;

        RectF test = new RectF(np.x - testDimension,
                np.y - testDimension,
                np.x + testDimension,
                np.y + testDimension);

        // a stroke this small collapses into a single dot at its center
        if (test.contains(bounds)) {
            pointCount = 1;
            state = 1;
            pressures.clear();
            pressures.add(p);
            points.clear();
            points.add(np);
            // Keeps only the first timestamp, so points, pressures and timestamps stay the same
            // length.
            timestamps.subList(1, timestamps.size()).clear();

            bounds.set(np.x - dimension, np.y - dimension,
                    np.x + dimension, np.y + dimension);
        }
    }

    /**
     * Sets bounds to the box around the points alone, without the stroke width that updateBounds
     * adds, as the area a lasso or frame stroke encloses.
     */
    void computeBounds() {
        bounds.setEmpty();
        // Loops up to pointCount rather than points.size(), and leaves the bounds empty when
        // pointCount is 0.
        for (int i = 0; i < pointCount; i++) {
            if (i == 0)
                bounds.set(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
            else
                bounds.union(points.get(i).x, points.get(i).y);
        }
    }

    /** Joins the stroke's last point to its first, as a drawn frame is closed, and draws it. */
    public void close() {
        path.close();
        commit();
    }

    public void clear() {
        bitmap.eraseColor(Color.TRANSPARENT);
        path.reset();
        points.clear();
        pressures.clear();
        pointCount = 0;
        state = 0;
        bounds.setEmpty();
        // Resets the Pen's own state as well, so the next stroke starts fresh with the same brush.
        brush.reset();
        matrix.reset();
        timestamps.clear();
        view.invalidate();
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, brush.paint);
    }

    void refreshStroke() {
        brush.buildPath(path, points);
    }

    public void recycle() {
        // Nulls the field after recycling, so a second call does nothing.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void resetBitmap() {
        // Unlike clear, this keeps the points, bounds and brush state and only wipes the pixels
        // and the Path.
        bitmap.eraseColor(Color.TRANSPARENT);
        path.reset();
    }

    public void setBrush(Pen paintStyle, Pen.Bounds bounds) {
        paint.set(paintStyle.paint);
        int finalColor = paintStyle.paint.getColor();
        int finalAlpha = Color.alpha(finalColor);
        int resetColor = Color.argb(255, Color.red(finalColor),
                Color.green(finalColor), Color.blue(finalColor));

        // For example, a red with alpha 128 becomes argb(255, 255, 0, 0) here, while the brush
        // paint keeps alpha 128 for draw.
        if (finalAlpha < 255)
            paint.setColor(resetColor);

        brush = paintStyle;
        paintStyle.rotation = bounds;
    }

    public void commit() {
        // save and restore limit matrix to this one drawPath, so later drawing on the canvas is
        // not transformed.
        canvas.save();
        canvas.concat(matrix);
        canvas.drawPath(path, paint);
        canvas.restore();
        view.invalidate();
    }
}
