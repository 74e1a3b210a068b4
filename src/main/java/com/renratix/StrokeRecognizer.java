/*
 * Turns the raw touch points held by a PenRenderer into either a fitted geometric StrokeItem or a
 * plain path. analyze copies the layer's points, drops and merges points by timestamp, measures
 * total length and average spacing, sets the closed and ellipseCandidate flags, and resamples the
 * stroke to a few corner points. It then keeps a smooth stroke as is, runs fitShape, or (without
 * recognition) runs an ellipse check before falling back to a PathItem. fitShape tries
 * classifyShape on the resampled points, then detectEllipse and detectArc on the full input, and
 * finally settles on a point, line or curve. The fields input, pointCount, totalLength,
 * averageSpacing, closed and ellipseCandidate are written by analyze and read by every detector,
 * so analyze must fill them before any detector runs. Detectors put their shape in result and
 * return a drawable id, or 3 when nothing matched.
 */
package com.renratix;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renratix.trial.R;

import geometry.GeometryUtil;
import geometry.Line;
import geometry.Segment;

import java.util.ArrayList;
import java.util.List;

/** Shape recognition engine: analyzes freehand strokes and classifies them into geometric shapes. */
class StrokeRecognizer {

    /**
     * Source of the raw points, timestamps, bounds and brush metrics; analyze removes entries from
     * its timestamps list while filtering, so the layer's list is changed too.
     */
    private final PenRenderer layer;
    /**
     * Created and attached to the layer only when analyze ends with kind 3, the unrecognized-path
     * case.
     */
    PathItem builder;
    /**
     * pointCount is the number of valid entries in input after timestamp filtering, which can be
     * smaller than the layer's own count; kind receives analyze's outcome: 1, 2, 3 or a drawable
     * id from fitShape.
     */
    int pointCount, kind;
    /**
     * totalLength is the summed segment length of the filtered input and is passed as s to
     * detectArc and detectEllipse; averageSpacing is totalLength divided by the point count, not
     * the segment count.
     */
    float totalLength, averageSpacing;
    /**
     * Either the layer's own bounds object or, for calligraphic strokes, a new rect made
     * vertically symmetric around the mean y of the points.
     */
    RectF bounds;
    /**
     * analyze never clears this, so a shape from an earlier call stays here until a detector
     * replaces it; in realTime mode detectEllipse leaves it untouched.
     */
    StrokeItem result;
    /**
     * Private copies of the layer's points, so filtering and averaging here never move the layer's
     * own PointF objects.
     */
    List<PointF> input;
    /**
     * Both are set by updateFlags from the endpoint gap; resamplePoints may later force closed to
     * false for nearly straight strokes.
     */
    private boolean closed, ellipseCandidate;
    /**
     * arcSweep holds detectArc's signed sweep (negative for counter-clockwise) until fitShape
     * checks it and resets it to zero; halfWidth and halfHeight are the semi-axes of the last
     * ellipse fit and are read by analyze's eccentricity test.
     */
    private float arcSweep, halfWidth, halfHeight;

    StrokeRecognizer(PenRenderer layer) {
        this.layer = layer;
        // The list is reused across calls; analyze clears it before copying in each new stroke.
        input = new ArrayList<>();
    }

    /** Detects and creates an arc shape from the input points, optionally snapping its ends to an axis. Returns R.drawable icon or 3 if not recognized. */
    private int detectArc(float s, float lineWidth, int backgroundColor, boolean gridSnap) {
        // A closed stroke cannot be an arc, so closed strokes and strokes with too few points to
        // define a circle are rejected at once.
        if (closed)
            return 3;
        if (pointCount < 3)
            return 3;
        Line line1 = new Line(input.get(0), input.get(pointCount - 1));
        // Index of the middle sample; for 9 points, round(8 * 0.5) = 4.
        int n = Math.round((pointCount - 1) * 0.5f);
        Line line2 = new Line(input.get(0), input.get(n));
        // The circle centre is where the perpendicular bisectors of two chords meet: first-to-last
        // and first-to-middle. When the chords are parallel (for example, a straight stroke) there
        // is no intersection and the null check below rejects the stroke.
        PointF center = GeometryUtil.intersect(
                GeometryUtil.perpendicularThrough(line1, GeometryUtil.midpoint(input.get(0), input.get(pointCount - 1))),
                GeometryUtil.perpendicularThrough(line2, GeometryUtil.midpoint(input.get(0), input.get(n))));
        if (center == null)
            return 3;
        // Collects each point's distance to the fitted centre so the mean radius and the mean
        // absolute deviation from it can be computed in two passes.
        float[] distances = new float[pointCount];
        float avgRadius = 0;
        for (int i = 0; i < pointCount; i++) {
            distances[i] = GeometryUtil.distance(input.get(i), center);
            avgRadius += distances[i];
        }
        avgRadius /= pointCount;
        float radiusError = 0;
        for (int i = 0; i < pointCount; i++)
            radiusError += Math.abs(distances[i] - avgRadius);
        radiusError /= pointCount;
        // The points must stay on the circle within 10% of the radius on average; with radius 100,
        // a mean deviation under 10 is accepted.
        if (radiusError < avgRadius * 0.1f) {
            // Angles of the first and last point around the centre; together with the turn
            // direction they give the sweep, which always comes out positive here.
            float startAngle = GeometryUtil.angle(center, input.get(0));
            float endAngle = GeometryUtil.angle(center, input.get(pointCount - 1));
            // The turn from the first-to-middle chord into the middle-to-last chord decides which
            // way round the centre the arc runs.
            Path.Direction direction = GeometryUtil.direction(input.get(0), input.get(n), input.get(n), input.get(pointCount - 1));
            float sweepAngle;
            if (direction == Path.Direction.CCW) {
                if (endAngle > startAngle) {
                    // When the end angle is larger in the counter-clockwise case, the arc crosses
                    // the angle wrap-around, so 2π is added: start 0.5, end 2.0 gives 6.2832 + 0.5
                    // - 2.0 = 4.783.
                    sweepAngle = 3.1415927f + (3.1415927f + startAngle) - endAngle;
                } else {
                    sweepAngle = startAngle - endAngle;
                }
            } else {
                if (endAngle > startAngle) {
                    sweepAngle = endAngle - startAngle;
                } else {
                    // Clockwise wrap-around case: start 2.0, end -2.0 gives π - 2.0 + π - 2.0 ≈
                    // 2.283.
                    sweepAngle = 3.1415927f - startAngle + 3.1415927f + endAngle;
                }
            }
            // Ratio of the fitted arc length to the stroke length; radius 100 and sweep π/2 give
            // 157, and with s = 150 the ratio is 1.047, inside the accepted 0.8 to 1.2 band.
            float arcLength = avgRadius * Math.abs(sweepAngle) / s;
            if (arcLength > 1.2f || arcLength < 0.8f)
                return 3;
            // About ten points per half turn plus two: sweep π/2 gives round(5) + 2 = 7 points,
            // spaced by (π/2) / 6.
            int arcPointCount = Math.round(sweepAngle / 3.1415927f * 10.0f) + 2;
            float increment = sweepAngle / (arcPointCount - 1);
            PointF[] arcPoints = new PointF[arcPointCount];
            if (direction == Path.Direction.CW) {
                // With grid snapping, a chord that is horizontal or vertical is made exactly so by
                // moving the start angle so both ends sit symmetrically about the centre's axis;
                // the sweep and radius stay the same.
                if (gridSnap) {
                    Segment segment = new Segment(input.get(0), input.get(pointCount - 1));
                    if (segment.isHorizontal()) {
                        if (Math.cos(startAngle) > 0) {
                            // Start at (π - sweep)/2 and walk forward by sweep: for sweep π/2 the
                            // ends are π/4 and 3π/4, which share the same y and mirror each other
                            // in x.
                            startAngle = (3.1415927f - sweepAngle) * 0.5f;
                        } else {
                            // Same placement on the opposite side of the centre, shifted by π,
                            // used when the first point lies left of the centre.
                            startAngle = (3.1415927f - sweepAngle) * 0.5f + 3.1415927f;
                        }
                    } else if (segment.isVertical()) {
                        if (Math.sin(startAngle) > 0) {
                            // Vertical chord: for sweep π/2 the start is 3π/4 and the end 5π/4,
                            // both at the same x and mirrored in y.
                            startAngle = (3.1415927f - sweepAngle) * 0.5f + 1.5707964f;
                        } else {
                            startAngle = (3.1415927f - sweepAngle) * 0.5f - 1.5707964f;
                        }
                    }
                }
                // Points are generated from the possibly snapped start angle by adding the
                // increment, so the last point lands at start plus the full sweep.
                for (int i = 0; i < arcPointCount; i++) {
                    arcPoints[i] = new PointF(center.x + avgRadius * (float) Math.cos(startAngle), center.y + avgRadius * (float) Math.sin(startAngle));
                    startAngle += increment;
                }
                // The sign of arcSweep records the direction; fitShape compares it with the
                // turning it measured along the stroke.
                arcSweep = sweepAngle;
            } else {
                if (gridSnap) {
                    Segment segment = new Segment(input.get(0), input.get(pointCount - 1));
                    if (segment.isHorizontal()) {
                        if (Math.cos(startAngle) > 0) {
                            // Counter-clockwise points walk by subtracting the increment, so the
                            // start angles are the clockwise ones mirrored: for sweep π/2 the ends
                            // are -π/4 and -3π/4.
                            startAngle = -(3.1415927f - sweepAngle) * 0.5f;
                        } else {
                            startAngle = 3.1415927f - (3.1415927f - sweepAngle) * 0.5f;
                        }
                    } else if (segment.isVertical()) {
                        if (Math.sin(startAngle) > 0) {
                            startAngle = 1.5707964f - (3.1415927f - sweepAngle) * 0.5f;
                        } else {
                            startAngle = -1.5707964f - (3.1415927f - sweepAngle) * 0.5f;
                        }
                    }
                }
                // Mirrors the clockwise loop but steps the angle downward.
                for (int i = 0; i < arcPointCount; i++) {
                    arcPoints[i] = new PointF(center.x + avgRadius * (float) Math.cos(startAngle), center.y + avgRadius * (float) Math.sin(startAngle));
                    startAngle -= increment;
                }
                // Stored negative so fitShape can match it against the negative turning sum cN.
                arcSweep = -sweepAngle;
            }
            // The arc is built only from the fitted points, none of the raw input.
            result = new StrokeItem(arcPoints, lineWidth, backgroundColor, false, true);
            return R.drawable.ic_recognizer_arc;
        }
        return 3;
    }

    /** Builds an 8-point circle (polygon) from center and radius. */
    private StrokeItem buildCircle(PointF center, float radius, float lineWidth, int backgroundColor) {
        // Each vertex sits at r / cos(22.5°), so the midpoints of the octagon's edges touch the
        // requested radius; for r = 100, tan(22.5°) ≈ 0.4142, the offset is 41.42 and the vertex
        // distance is about 108.24.
        double tan = Math.tan(0.3926991f);
        double offset = radius * tan;
        float circleFudge = (float) Math.sqrt(offset * offset + radius * radius);
        PointF[] circlePoints = new PointF[8];
        float step = 0.7853982f;
        // Starting half a step before angle zero puts edge midpoints, not vertices, on the axes.
        float a = -0.3926991f;
        for (int i = 0; i < circlePoints.length; i++) {
            circlePoints[i] = GeometryUtil.offsetPoint(center, a, circleFudge);
            a += step;
        }
        // The returned points are new objects, so callers such as buildEllipse may transform them
        // in place.
        return new StrokeItem(circlePoints, lineWidth, backgroundColor, true, true);
    }


    /** Creates an ellipse by scaling and rotating a circle built on the bounding rect's width. */
    private StrokeItem buildEllipse(RectF boundsRect, float angle, float lineWidth, int backgroundColor) {
        // boundsRect comes from detectEllipse with one unit of padding on each side of its seed
        // point, so its width is never zero and height / width is defined.
        float width = boundsRect.width();
        float height = boundsRect.height();
        PointF center = new PointF(boundsRect.centerX(), boundsRect.centerY());
        // A circle whose radius is half the width is squashed vertically about the centre by
        // height / width, giving an axis-aligned ellipse with the rect's proportions.
        StrokeItem newItem = buildCircle(center, width * 0.5f, lineWidth, backgroundColor);
        Matrix matrix = new Matrix();
        matrix.postScale(1, height / width, center.x, center.y);
        // The rotation has no pivot, so it turns about the origin; this matches detectEllipse,
        // which rotated the axis points about the origin by the opposite angle to build
        // boundsRect, so this step returns the ellipse to the stroke's frame.
        matrix.postRotate(angle);
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        for (PointF point : newItem.points) {
            GeometryUtil.transformPoint(matrixValues, point);
        }
        // The point coordinates were changed in place, so the item's path and bounds must be
        // rebuilt afterwards to match them.
        newItem.updatePath();
        newItem.updateBounds();
        return newItem;
    }


    /** Checks whether the simplified stroke keeps nearly the whole length and every turn between its segments stays close to PI. */
    private boolean isSmoothStroke(List<PointF> rawPoints, int pointCount, float completion) {
        // Simplification must keep at least 95% of the raw length, as computed in analyze's
        // completion value.
        if (completion < 0.95f)
            return false;
        if (pointCount < 2)
            return false;
        // A two-point simplification counts as smooth only for a closed stroke, which makes it a
        // loop rather than a straight line.
        if (pointCount == 2) {
            return closed;
        }
        // For each triple of consecutive points, π minus the absolute turn angle from
        // GeometryUtil.angleBetween must stay under 0.1; one sharper turn rejects the whole
        // stroke.
        for (int i = 2; i < pointCount; i++) {
            if (!(3.1415927f - Math.abs(GeometryUtil.angleBetween(rawPoints.get(i - 2), rawPoints.get(i - 1), rawPoints.get(i - 1), rawPoints.get(i)))
                    < 0.1f)) {
                return false;
            }
        }
        return true;
    }

    /** Updates the 'closed' and 'ellipseCandidate' flags based on endpoint proximity. */
    private void updateFlags(float s) {
        // Straight-line gap between the first and last filtered points.
        float closeDist = GeometryUtil.distance(input.get(0), input.get(pointCount - 1));
        // Closed needs the path length to exceed the gap by more than the threshold (so a straight
        // stroke cannot count) and a gap under the threshold plus two brush widths. With
        // closeDistance 30, s 1.5 and brush width 4, the gap must be under 28 and the path at
        // least 20 longer than it.
        closed = Math.abs(closeDist - totalLength) > AppSettings.closeDistance / s && closeDist < AppSettings.closeDistance / s + layer.brush.width * 2;
        // Same test with the ellipse threshold, so a stroke can be an ellipse candidate without
        // being closed, or the other way round.
        ellipseCandidate = Math.abs(closeDist - totalLength) > AppSettings.ellipseCloseDistance / s && closeDist < AppSettings.ellipseCloseDistance / s + layer.brush.width * 2;
    }


    /** Detects and creates a circle or ellipse from the input points. Returns R.drawable icon or 3. */
    private int detectEllipse(float s, float lineWidth, int backgroundColor, boolean realTime, boolean gridSnap) {
        // The candidate flag must already be set by updateFlags; analyze and fitShape also test it
        // before calling.
        if (!ellipseCandidate) {
            return 3;
        }
        // The centre is taken from the layer's bounding box, not from this.bounds, so a
        // calligraphic stroke's widened bounds do not affect it.
        PointF center = new PointF((layer.bounds.left + layer.bounds.right) * 0.5f, (layer.bounds.top + layer.bounds.bottom) * 0.5f);
        float[] distances = new float[pointCount];
        float avg = 0;
        for (int i = 0; i < pointCount; i++) {
            distances[i] = GeometryUtil.distance(input.get(i), center);
            avg += distances[i];
        }
        avg /= pointCount;
        float sd = 0;
        for (int i = 0; i < pointCount; i++)
            sd += Math.abs(distances[i] - avg);
        sd /= pointCount;
        // A circle needs the mean absolute deviation of the radius under 7% of the mean radius;
        // with mean 100, deviations averaging under 7 are accepted.
        if (sd < avg * 0.07f) {
            // Circumference 2πr compared with the stroke length: r = 80 gives about 502.7, and
            // with s = 500 the ratio is 1.005.
            float cl = 6.2831855f * avg / s;
            if (cl > 1.2f || cl < 0.8f)
                return 3;
            // In realTime mode only the classification is reported and no item is built.
            if (!realTime)
                result = buildCircle(center, avg, lineWidth, backgroundColor);
            return R.drawable.ic_recognizer_circle;
        } else {
            int n = pointCount;
            int minX, maxX;
            List<Integer> localExtrema = new ArrayList<>();
            // From here on each entry is the signed deviation from the mean radius: positive
            // outside, negative inside.
            for (int i = 0; i < pointCount; i++)
                distances[i] -= avg;
            // The stroke is closed, so a run of same-signed deviations at the start continues the
            // run at the end; minX is the last index of the leading run and maxX the first index
            // of the trailing run.
            if (distances[0] > 0) {
                minX = 0;
                while (minX + 1 < pointCount && distances[minX + 1] > 0) {
                    minX++;
                }
                if (distances[n - 1] > 0) {
                    maxX = n - 1;
                    while (maxX > 0 && distances[maxX - 1] > 0) {
                        maxX--;
                    }
                } else {
                    // When the last sample has the other sign, there is no trailing run and the
                    // wrap-around run is just the leading one.
                    maxX = n - 1;
                }
                // mid1 and mid2 become the last index in each piece where the deviation still
                // grew, approximating the farthest-out point; the larger of the two is kept as one
                // extremum.
                int mid1 = 0;
                for (int i = 0; i < minX; i++)
                    if (distances[i + 1] > distances[i])
                        mid1 = i + 1;
                int mid2 = 0;
                for (int i = maxX; i < n - 1; i++)
                    if (distances[i + 1] > distances[i])
                        mid2 = i + 1;
                if (distances[mid2] > distances[mid1]) {
                    mid1 = mid2;
                }
                // The wrap-around run counts only when its two pieces together span more than
                // three samples.
                if (minX + n - maxX > 3)
                    localExtrema.add(mid1);
            } else {
                // Mirror of the branch above for a stroke that starts inside the mean radius; here
                // the extremum is the point that reaches furthest inward.
                minX = 0;
                while (minX + 1 < pointCount && distances[minX + 1] <= 0) {
                    minX++;
                }
                if (distances[n - 1] <= 0) {
                    maxX = n - 1;
                    while (maxX > 0 && distances[maxX - 1] <= 0) {
                        maxX--;
                    }
                } else {
                    maxX = n - 1;
                }
                int mid1 = 0;
                for (int i = 0; i < minX; i++)
                    if (distances[i + 1] < distances[i])
                        mid1 = i + 1;
                int mid2 = 0;
                for (int i = maxX; i < n - 1; i++)
                    if (distances[i + 1] < distances[i])
                        mid2 = i + 1;
                if (distances[mid2] < distances[mid1]) {
                    mid1 = mid2;
                }
                if (minX + n - maxX > 3)
                    localExtrema.add(mid1);
            }
            // Scans the interior runs between the wrap-around pieces; each run of more than three
            // same-signed steps contributes the index where its deviation last grew in magnitude.
            int last = minX + 1;
            for (int i = minX + 1; i < maxX; i++) {
                int count = 0;
                while (i + 1 < n && Math.signum(distances[i]) == Math.signum(distances[i + 1])) {
                    if (Math.signum(distances[i]) > 0 && distances[i + 1] > distances[i] || Math.signum(distances[i]) < 0 && distances[i + 1] < distances[i])
                        last = i + 1;
                    i++;
                    count++;
                }
                if (count > 3)
                    localExtrema.add(last);
            }
            // An ellipse needs exactly four extrema: in stroke order they alternate between the
            // ends of the two axes, so entries 0 and 2 face each other and so do 1 and 3.
            if (localExtrema.size() == 4) {
                PointF p1, p2, p3, p4;
                float length1 = GeometryUtil.distance(input.get(localExtrema.get(0)), input.get(localExtrema.get(2)));
                float length2 = GeometryUtil.distance(input.get(localExtrema.get(1)), input.get(localExtrema.get(3)));
                // The order is rotated so that p1 and p3 always span the longer of the two
                // diagonals, making p1–p3 the major axis.
                if (!(length1 >= length2)) {
                    p1 = input.get(localExtrema.get(1));
                    p2 = input.get(localExtrema.get(2));
                    p3 = input.get(localExtrema.get(3));
                    p4 = input.get(localExtrema.get(0));
                } else {
                    p1 = input.get(localExtrema.get(0));
                    p2 = input.get(localExtrema.get(1));
                    p3 = input.get(localExtrema.get(2));
                    p4 = input.get(localExtrema.get(3));
                }
                if (!realTime) {
                    // Snapping happens only when building the final item; realTime classification
                    // leaves the points where they are.
                    if (gridSnap) {
                        Segment segment = new Segment(p1, p3);
                        if (segment.isHorizontal()) {
                            // A horizontal major axis is rebuilt around a centre made from p1–p3's
                            // x midpoint and p2–p4's y midpoint, keeping both half lengths and
                            // each pair's order.
                            float newCx = (p1.x + p3.x) * 0.5f;
                            float newCy = (p2.y + p4.y) * 0.5f;
                            float newWidth = GeometryUtil.distance(p1, p3) * 0.5f;
                            float newHeight = GeometryUtil.distance(p2, p4) * 0.5f;
                            if (p1.x < p3.x) {
                                p1.set(newCx - newWidth, newCy);
                                p3.set(newCx + newWidth, newCy);
                            } else {
                                p1.set(newCx + newWidth, newCy);
                                p3.set(newCx - newWidth, newCy);
                            }
                            if (p2.y < p4.y) {
                                p2.set(newCx, newCy - newHeight);
                                p4.set(newCx, newCy + newHeight);
                            } else {
                                p2.set(newCx, newCy + newHeight);
                                p4.set(newCx, newCy - newHeight);
                            }
                        } else if (segment.isVertical()) {
                            // In the vertical case the names are used with swapped roles: newCx
                            // holds the centre's y and newCy its x, as the set calls below show.
                            float newCx = (p1.y + p3.y) * 0.5f;
                            float newCy = (p2.x + p4.x) * 0.5f;
                            float newWidth = GeometryUtil.distance(p1, p3) * 0.5f;
                            float newHeight = GeometryUtil.distance(p2, p4) * 0.5f;
                            if (p1.y < p3.y) {
                                p1.set(newCy, newCx - newWidth);
                                p3.set(newCy, newCx + newWidth);
                            } else {
                                p1.set(newCy, newCx + newWidth);
                                p3.set(newCy, newCx - newWidth);
                            }
                            if (p2.x < p4.x) {
                                p2.set(newCy - newHeight, newCx);
                                p4.set(newCy + newHeight, newCx);
                            } else {
                                p2.set(newCy + newHeight, newCx);
                                p4.set(newCy - newHeight, newCx);
                            }
                        }
                    }
                }
                // The major axis direction is converted from radians to degrees because Matrix
                // rotations take degrees.
                float rotationAngle = GeometryUtil.angle(p1, p3);
                rotationAngle = rotationAngle * 180 / 3.1415927f;
                float[] pointArray = new float[] {p1.x, p1.y, p3.x, p3.y, p2.x, p2.y, p4.x, p4.y};
                Matrix matrix = new Matrix();
                // Rotating all four axis points by the negative angle about the origin lays the
                // major axis horizontally, so their bounding rect gives the semi-axes directly.
                matrix.postRotate(-rotationAngle);
                matrix.mapPoints(pointArray);
                // The rect is seeded one unit around the first point rather than empty, so the
                // unions below always produce a non-degenerate rect.
                RectF tmpBounds = new RectF(pointArray[0] - 1, pointArray[1] - 1, pointArray[0] + 1, pointArray[1] + 1);
                tmpBounds.union(pointArray[2], pointArray[3]);
                tmpBounds.union(pointArray[4], pointArray[5]);
                tmpBounds.union(pointArray[6], pointArray[7]);
                halfWidth = (tmpBounds.right - tmpBounds.left) * 0.5f;
                halfHeight = (tmpBounds.bottom - tmpBounds.top) * 0.5f;
                // The perimeter approximation π[3(a+b) − √((3a+b)(a+3b))]: a = 100 and b = 50 give
                // 450 − √87500 ≈ 154.2, times π ≈ 484.4, so with s = 500 the ratio is about 0.97.
                float ellipsePerimeter = (3 * (halfWidth + halfHeight) - (float) Math.sqrt((3 * halfWidth + halfHeight) * (halfWidth + 3 * halfHeight))) * 3.1415927f;
                float ratio = ellipsePerimeter / s;
                if (ratio > 1.2f || ratio < 0.8f)
                    return 3;
                // buildEllipse receives the rotated rect and the same angle, and turns the ellipse
                // back into the stroke's frame.
                if (!realTime)
                    result = buildEllipse(tmpBounds, rotationAngle, lineWidth, backgroundColor);
                return R.drawable.ic_recognizer_ellipse;
            }
        }
        return 3;
    }


    /** Classifies a set of points into a specific geometric shape (triangle, quad, polyline, etc.). */
    private int classifyShape(List<PointF> points, int pointCount, float lineWidth, int backgroundColor, boolean gridSnap) {
        // The only case where this method returns 3; every other path returns a drawable id, so
        // with at least one point the classification always succeeds.
        if (pointCount == 0)
            return 3;
        int resId;
        // The array holds the same PointF objects as the list, so the in-place set calls below
        // also move the caller's points.
        PointF[] shapePoints = new PointF[pointCount];
        for (int i = 0; i < pointCount; i++)
            shapePoints[i] = points.get(i);
        if (!closed) {
            if (pointCount == 2) {
                // Snapping keeps the midpoint and half length and lays the segment flat on the
                // nearer axis, preserving point order: (0,0)–(10,1) becomes about
                // (-0.025,0.5)–(10.025,0.5).
                if (gridSnap) {
                    Segment segment = new Segment(shapePoints[0], shapePoints[1]);
                    if (segment.isHorizontal()) {
                        float cx = (shapePoints[0].x + shapePoints[1].x) * 0.5f;
                        float cy = (shapePoints[0].y + shapePoints[1].y) * 0.5f;
                        float l = GeometryUtil.distance(shapePoints[0], shapePoints[1]) * 0.5f;
                        if (shapePoints[0].x < shapePoints[1].x) {
                            shapePoints[0].set(cx - l, cy);
                            shapePoints[1].set(cx + l, cy);
                        } else {
                            shapePoints[0].set(cx + l, cy);
                            shapePoints[1].set(cx - l, cy);
                        }
                    } else {
                        if (segment.isVertical()) {
                            float cx = (shapePoints[0].x + shapePoints[1].x) * 0.5f;
                            float cy = (shapePoints[0].y + shapePoints[1].y) * 0.5f;
                            float l = GeometryUtil.distance(shapePoints[0], shapePoints[1]) * 0.5f;
                            if (shapePoints[0].y < shapePoints[1].y) {
                                shapePoints[0].set(cx, cy - l);
                                shapePoints[1].set(cx, cy + l);
                            } else {
                                shapePoints[0].set(cx, cy + l);
                                shapePoints[1].set(cx, cy - l);
                            }
                        }
                    }
                }
                result = new StrokeItem(shapePoints, lineWidth, backgroundColor, false, false);
                return R.drawable.ic_recognizer_line;
            } else if (pointCount == 3 && GeometryUtil.areCollinear(shapePoints[0], shapePoints[1], shapePoints[2])) {
                PointF[] linePoints = new PointF[] {shapePoints[0], shapePoints[2]};
                if (gridSnap) {
                    Segment segment = new Segment(linePoints[0], linePoints[1]);
                    if (segment.isHorizontal()) {
                        float cx = (linePoints[0].x + linePoints[1].x) * 0.5f;
                        float cy = (linePoints[0].y + linePoints[1].y) * 0.5f;
                        float l = GeometryUtil.distance(linePoints[0], linePoints[1]) * 0.5f;
                        if (linePoints[0].x < linePoints[1].x) {
                            linePoints[0].set(cx - l, cy);
                            linePoints[1].set(cx + l, cy);
                        } else {
                            linePoints[0].set(cx + l, cy);
                            linePoints[1].set(cx - l, cy);
                        }
                    } else {
                        if (segment.isVertical()) {
                            float cx = (linePoints[0].x + linePoints[1].x) * 0.5f;
                            float cy = (linePoints[0].y + linePoints[1].y) * 0.5f;
                            float l = GeometryUtil.distance(linePoints[0], linePoints[1]) * 0.5f;
                            if (linePoints[0].y < linePoints[1].y) {
                                linePoints[0].set(cx, cy - l);
                                linePoints[1].set(cx, cy + l);
                            } else {
                                linePoints[0].set(cx, cy + l);
                                linePoints[1].set(cx, cy - l);
                            }
                        }
                    }
                }
                result = new StrokeItem(linePoints, lineWidth, backgroundColor, false, false);
                return R.drawable.ic_recognizer_line;
            } else {
                // Any other open shape is kept as an open polyline through the resampled points.
                result = new StrokeItem(shapePoints, lineWidth, backgroundColor, false, false);
                return R.drawable.ic_recognizer_open_polyline;
            }
        } else {
            // Perimeter including the closing edge; its mean per edge is used later by the rhombus
            // test.
            float cl = 0.0f;
            for (int i = 1; i < pointCount; i++)
                cl += GeometryUtil.distance(shapePoints[i], shapePoints[i - 1]);
            cl += GeometryUtil.distance(shapePoints[0], shapePoints[pointCount - 1]);
            float meanEdgeLength = cl / pointCount;
            if (pointCount == 3) {
                float l1 = GeometryUtil.distance(shapePoints[0], shapePoints[1]);
                float l2 = GeometryUtil.distance(shapePoints[1], shapePoints[2]);
                float l3 = GeometryUtil.distance(shapePoints[2], shapePoints[0]);
                // A right angle at vertex 1 is accepted within 0.16 rad (about 9°) of ±π/2, so
                // either turning direction qualifies.
                float angle1 = GeometryUtil.angleBetween(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2]);
                if (Math.abs(angle1 - 1.5707964f) < 0.16f || Math.abs(angle1 + 1.5707964f) < 0.16f) {
                    int n;
                    float a = GeometryUtil.angle(shapePoints[0], shapePoints[1]);
                    // Vertex 2 is rebuilt at distance l2 perpendicular to edge 0–1, on the side
                    // the stroke actually turned, which makes the angle exactly 90°.
                    if (GeometryUtil.direction(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2]) == Path.Direction.CCW) {
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], a - 1.5707964f, l2);
                    } else {
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], a + 1.5707964f, l2);
                    }
                    // Legs count as equal when their difference is under 10% of their sum: l1 =
                    // 100 and l2 = 108 differ by 8, under 20.8, so vertex 2 is pulled in to length
                    // l1.
                    if (Math.abs(l2 - l1) < (l2 + l1) * 0.2f * 0.5f) {
                        float a2 = GeometryUtil.angle(shapePoints[1], shapePoints[2]);
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], a2, l1);
                        n = R.drawable.ic_recognizer_isosceles_right_triangle;
                    } else {
                        n = R.drawable.ic_recognizer_right_triangle;
                    }
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    // The snap index follows the numbering used for all polygons here: 1 for edge
                    // 0–1, 2 for edge 1–2, 3 for the closing edge. Horizontal edges go to
                    // snapStart and vertical ones to snapEnd, and only the first match is used.
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                        if (edge.isHorizontal()) {
                            result.snapStart(1);
                        } else if (edge.isVertical()) {
                            result.snapEnd(1);
                        } else {
                            edge = new Segment(shapePoints[2], shapePoints[0]);
                            if (edge.isHorizontal()) {
                                result.snapStart(3);
                            } else if (edge.isVertical()) {
                                result.snapEnd(3);
                            }
                        }
                    }
                    return n;
                }
                // Checked only when vertex 1 is not a right angle; here the right angle is at
                // vertex 2 and vertex 1 is rebuilt from vertex 2, perpendicular to edge 2–0.
                float angle2 = GeometryUtil.angleBetween(shapePoints[1], shapePoints[2], shapePoints[2], shapePoints[0]);
                if (Math.abs(angle2 - 1.5707964f) < 0.16f || Math.abs(angle2 + 1.5707964f) < 0.16f) {
                    int n2;
                    float a = GeometryUtil.angle(shapePoints[2], shapePoints[0]);
                    if (GeometryUtil.direction(shapePoints[1], shapePoints[2], shapePoints[2], shapePoints[0]) == Path.Direction.CCW) {
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[2], a - 1.5707964f, l2);
                    } else {
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[2], a + 1.5707964f, l2);
                    }
                    // Legs at vertex 2 are edges 2–0 (l3) and 1–2 (l2); when they nearly match,
                    // vertex 1 is moved so the 1–2 leg also has length l3.
                    if (Math.abs(l3 - l2) < (l2 + l3) * 0.2f * 0.5f) {
                        float a2 = GeometryUtil.angle(shapePoints[2], shapePoints[1]);
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[2], a2, l3);
                        n2 = R.drawable.ic_recognizer_isosceles_right_triangle;
                    } else {
                        n2 = R.drawable.ic_recognizer_right_triangle;
                    }
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                        if (edge.isHorizontal()) {
                            result.snapStart(2);
                        } else if (edge.isVertical()) {
                            result.snapEnd(2);
                        } else {
                            edge = new Segment(shapePoints[0], shapePoints[1]);
                            if (edge.isHorizontal()) {
                                result.snapStart(1);
                            } else if (edge.isVertical()) {
                                result.snapEnd(1);
                            }
                        }
                    }
                    return n2;
                }
                // Last right-angle candidate, at vertex 0; vertex 1 is rebuilt perpendicular to
                // edge 2–0 with length l1.
                float angle3 = GeometryUtil.angleBetween(shapePoints[2], shapePoints[0], shapePoints[0], shapePoints[1]);
                if (Math.abs(angle3 - 1.5707964f) < 0.16f || Math.abs(angle3 + 1.5707964f) < 0.16f) {
                    int n3;
                    float a = GeometryUtil.angle(shapePoints[2], shapePoints[0]);
                    if (GeometryUtil.direction(shapePoints[2], shapePoints[0], shapePoints[0], shapePoints[1]) == Path.Direction.CCW) {
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[0], a - 1.5707964f, l1);
                    } else {
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[0], a + 1.5707964f, l1);
                    }
                    if (Math.abs(l1 - l3) < (l1 + l3) * 0.2f * 0.5f) {
                        float a2 = GeometryUtil.angle(shapePoints[0], shapePoints[1]);
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[0], a2, l3);
                        n3 = R.drawable.ic_recognizer_isosceles_right_triangle;
                    } else {
                        n3 = R.drawable.ic_recognizer_right_triangle;
                    }
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[2], shapePoints[0]);
                        if (edge.isHorizontal()) {
                            result.snapStart(3);
                        } else if (edge.isVertical()) {
                            result.snapEnd(3);
                        } else {
                            edge = new Segment(shapePoints[1], shapePoints[2]);
                            if (edge.isHorizontal()) {
                                result.snapStart(2);
                            } else if (edge.isVertical()) {
                                result.snapEnd(2);
                            }
                        }
                    }
                    return n3;
                }
                // With no right angle, equal pairs are tried in a fixed order: l1 and l2 give the
                // apex at vertex 1, then l2 and l3 at vertex 2, then l1 and l3 at vertex 0. In
                // each case the free vertex is moved along its current direction so both legs
                // match exactly.
                if (Math.abs(l1 - l2) < (l2 + l1) * 0.2f * 0.5f) {
                    float angle = GeometryUtil.angle(shapePoints[1], shapePoints[2]);
                    shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], angle, l1);
                    resId = R.drawable.ic_recognizer_isosceles_triangle;
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[2], shapePoints[0]);
                        Segment edge2 = new Segment(shapePoints[0], shapePoints[1]);
                        Segment edge3 = new Segment(shapePoints[1], shapePoints[2]);
                        // The base (the edge opposite the apex) is tried first for snapping; only
                        // if it is not axis-aligned are the legs considered.
                        if (edge.isHorizontal()) {
                            result.snapStart(3);
                        } else if (edge.isVertical()) {
                            result.snapEnd(3);
                        } else {
                            if (edge2.isHorizontal()) {
                                result.snapStart(1);
                            } else if (edge3.isHorizontal()) {
                                result.snapStart(2);
                            } else if (edge2.isVertical()) {
                                result.snapEnd(1);
                            } else if (edge3.isVertical()) {
                                result.snapEnd(2);
                            }
                        }
                    }
                    return resId;
                } else {
                    if (Math.abs(l2 - l3) < (l3 + l2) * 0.2f * 0.5f) {
                        float angle = GeometryUtil.angle(shapePoints[2], shapePoints[1]);
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[2], angle, l3);
                        resId = R.drawable.ic_recognizer_isosceles_triangle;
                        result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                        if (gridSnap) {
                            Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                            Segment edge2 = new Segment(shapePoints[1], shapePoints[2]);
                            Segment edge3 = new Segment(shapePoints[2], shapePoints[0]);
                            if (edge.isHorizontal()) {
                                result.snapStart(1);
                            } else if (edge.isVertical()) {
                                result.snapEnd(1);
                            } else {
                                if (edge2.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge3.isHorizontal()) {
                                    result.snapStart(3);
                                } else if (edge2.isVertical()) {
                                    result.snapEnd(2);
                                } else if (edge3.isVertical()) {
                                    result.snapEnd(3);
                                }
                            }
                        }
                        return resId;
                    } else {
                        if (Math.abs(l1 - l3) < (l3 + l1) * 0.2f * 0.5f) {
                            float angle = GeometryUtil.angle(shapePoints[0], shapePoints[2]);
                            shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[0], angle, l1);
                            resId = R.drawable.ic_recognizer_isosceles_triangle;
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                                Segment edge2 = new Segment(shapePoints[2], shapePoints[0]);
                                Segment edge3 = new Segment(shapePoints[0], shapePoints[1]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(2);
                                } else {
                                    if (edge2.isHorizontal()) {
                                        result.snapStart(3);
                                    } else if (edge3.isHorizontal()) {
                                        result.snapStart(1);
                                    } else if (edge2.isVertical()) {
                                        result.snapEnd(3);
                                    } else if (edge3.isVertical()) {
                                        result.snapEnd(1);
                                    }
                                }
                            }
                            return resId;
                        } else {
                            // A scalene triangle keeps its points as drawn and snaps the first
                            // axis-aligned edge, trying horizontal edges before vertical ones.
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                                Segment edge2 = new Segment(shapePoints[1], shapePoints[2]);
                                Segment edge3 = new Segment(shapePoints[2], shapePoints[0]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(1);
                                } else if (edge2.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge3.isHorizontal()) {
                                    result.snapStart(3);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(1);
                                } else if (edge2.isVertical()) {
                                    result.snapEnd(2);
                                } else if (edge3.isVertical()) {
                                    result.snapEnd(3);
                                }
                            }
                            return R.drawable.ic_recognizer_triangle;
                        }
                    }
                }
            } else if (pointCount == 4) {
                PointF cp;
                // If the infinite line through one pair of opposite sides meets inside the
                // stroke's bounding box, the quadrilateral is returned unchanged with the concave
                // icon; both pairs of opposite sides are tested.
                cp = GeometryUtil.intersect(new Line(shapePoints[2], shapePoints[3]), new Line(shapePoints[0], shapePoints[1]));
                if (cp != null && layer.bounds.contains(cp.x, cp.y)) {
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    return R.drawable.ic_recognizer_concave_quadrilateral;
                }
                cp = GeometryUtil.intersect(new Line(shapePoints[3], shapePoints[0]), new Line(shapePoints[1], shapePoints[2]));
                if (cp != null && layer.bounds.contains(cp.x, cp.y)) {
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    return R.drawable.ic_recognizer_concave_quadrilateral;
                }
                // Only the turns at vertices 1, 2 and 3 are tested; when three are right angles
                // the fourth follows.
                float[] v = new float[] {GeometryUtil.angleBetween(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2]),
                        GeometryUtil.angleBetween(shapePoints[1], shapePoints[2], shapePoints[2], shapePoints[3]),
                        GeometryUtil.angleBetween(shapePoints[2], shapePoints[3], shapePoints[3], shapePoints[0])};
                boolean allAngles = true;
                for (int i = 0; i < 3; i++) {
                    if (!(Math.abs(v[i] - 1.5707964f) < 0.16f || Math.abs(v[i] + 1.5707964f) < 0.16f)) {
                        allAngles = false;
                        break;
                    }
                }
                if (allAngles) {
                    float l1 = GeometryUtil.distance(shapePoints[0], shapePoints[1]);
                    float l2 = GeometryUtil.distance(shapePoints[1], shapePoints[2]);
                    float a = GeometryUtil.angle(shapePoints[0], shapePoints[1]);
                    if (GeometryUtil.direction(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2]) == Path.Direction.CW) {
                        // The rectangle is rebuilt from edge 0–1: vertex 2 goes perpendicular at
                        // the drawn length of 1–2, and vertex 3 goes back parallel to 0–1 at its
                        // full length, so opposite sides are equal.
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], a + (float) Math.PI / 2, l2);
                        shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[2], a + 3.1415927f, l1);
                    } else {
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], a - 1.5707964f, l2);
                        shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[2], a - 3.1415927f, l1);
                    }
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                        if (edge.isHorizontal()) {
                            result.snapStart(1);
                        } else if (edge.isVertical()) {
                            result.snapEnd(1);
                        }
                    }
                    return R.drawable.ic_recognizer_rectangle;
                }
                boolean allEqual = true;
                // Edges 0–1, 1–2 and 2–3 must each be within 20% of the mean edge length; the
                // closing edge counts only through that mean.
                for (int i = 1; i < pointCount; i++)
                    if (!(Math.abs(GeometryUtil.distance(shapePoints[i], shapePoints[i - 1]) - meanEdgeLength) < meanEdgeLength * 0.2f))
                        allEqual = false;
                if (allEqual) {
                    if (gridSnap) {
                        Segment diagonal = new Segment(shapePoints[0], shapePoints[2]);
                        // With snapping, a rhombus whose diagonal 0–2 is horizontal is rebuilt
                        // with both diagonals axis-aligned through the midpoint of 0–2, keeping
                        // each diagonal's length and point order.
                        if (diagonal.isHorizontal()) {
                            float c = GeometryUtil.distance(shapePoints[0], shapePoints[2]) * 0.5f;
                            float cx = (shapePoints[0].x + shapePoints[2].x) * 0.5f;
                            float cy = (shapePoints[0].y + shapePoints[2].y) * 0.5f;
                            if (shapePoints[0].x < shapePoints[2].x) {
                                shapePoints[0].set(cx - c, cy);
                                shapePoints[2].set(cx + c, cy);
                            } else {
                                shapePoints[0].set(cx + c, cy);
                                shapePoints[2].set(cx - c, cy);
                            }
                            c = GeometryUtil.distance(shapePoints[1], shapePoints[3]) * 0.5f;
                            if (shapePoints[1].y < shapePoints[3].y) {
                                shapePoints[1].set(cx, cy - c);
                                shapePoints[3].set(cx, cy + c);
                            } else {
                                shapePoints[1].set(cx, cy + c);
                                shapePoints[3].set(cx, cy - c);
                            }
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            return R.drawable.ic_recognizer_rhombus;
                        }
                        // The same rebuild for a vertical 0–2 diagonal, with the second diagonal
                        // placed horizontally.
                        if (diagonal.isVertical()) {
                            float c = GeometryUtil.distance(shapePoints[0], shapePoints[2]) * 0.5f;
                            float cx = (shapePoints[0].x + shapePoints[2].x) * 0.5f;
                            float cy = (shapePoints[0].y + shapePoints[2].y) * 0.5f;
                            if (shapePoints[0].y < shapePoints[2].y) {
                                shapePoints[0].set(cx, cy - c);
                                shapePoints[2].set(cx, cy + c);
                            } else {
                                shapePoints[0].set(cx, cy + c);
                                shapePoints[2].set(cx, cy - c);
                            }
                            c = GeometryUtil.distance(shapePoints[1], shapePoints[3]) * 0.5f;
                            if (shapePoints[1].x < shapePoints[3].x) {
                                shapePoints[1].set(cx - c, cy);
                                shapePoints[3].set(cx + c, cy);
                            } else {
                                shapePoints[1].set(cx + c, cy);
                                shapePoints[3].set(cx - c, cy);
                            }
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            return R.drawable.ic_recognizer_rhombus;
                        }
                    }
                    // Without a snapped diagonal, sides 0–1 and 1–2 keep their directions but take
                    // the mean edge length, and vertex 3 is vertex 1 reflected through the
                    // midpoint of 0–2, giving equal opposite sides.
                    float angle = GeometryUtil.angle(shapePoints[0], shapePoints[1]);
                    float angle2 = GeometryUtil.angle(shapePoints[1], shapePoints[2]);
                    shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[0], angle, meanEdgeLength);
                    shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], angle2, meanEdgeLength);
                    PointF midpoint = GeometryUtil.midpoint(shapePoints[0], shapePoints[2]);
                    shapePoints[3] = GeometryUtil.reflect(shapePoints[1], midpoint);
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                        Segment edge2 = new Segment(shapePoints[1], shapePoints[2]);
                        if (edge.isHorizontal()) {
                            result.snapStart(1);
                        } else if (edge.isVertical()) {
                            result.snapEnd(1);
                        } else if (edge2.isHorizontal()) {
                            result.snapStart(2);
                        } else if (edge2.isVertical()) {
                            result.snapEnd(2);
                        }
                    }
                    return R.drawable.ic_recognizer_rhombus;
                }
                // Diagonals that cut each other into near-equal halves (each pair within 10% of
                // its sum) mark a parallelogram.
                PointF cp2 = GeometryUtil.intersect(new Line(shapePoints[0], shapePoints[2]), new Line(shapePoints[1], shapePoints[3]));
                float l1 = GeometryUtil.distance(cp2, shapePoints[0]);
                float l2 = GeometryUtil.distance(cp2, shapePoints[2]);
                boolean diagonalsBisect = Math.abs(l1 - l2) < (l1 + l2) * 0.2f * 0.5f;
                float l3 = GeometryUtil.distance(cp2, shapePoints[1]);
                float l4 = GeometryUtil.distance(cp2, shapePoints[3]);
                diagonalsBisect = diagonalsBisect && Math.abs(l3 - l4) < (l3 + l4) * 0.2f * 0.5f;
                if (diagonalsBisect) {
                    // Vertices 2 and 3 become 0 and 1 reflected through the diagonals' crossing
                    // point, so the diagonals bisect each other exactly.
                    shapePoints[2] = GeometryUtil.reflect(shapePoints[0], cp2);
                    shapePoints[3] = GeometryUtil.reflect(shapePoints[1], cp2);
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                        Segment edge2 = new Segment(shapePoints[1], shapePoints[2]);
                        if (edge.isHorizontal()) {
                            result.snapStart(1);
                        } else if (edge.isVertical()) {
                            result.snapEnd(1);
                        } else if (edge2.isHorizontal()) {
                            result.snapStart(2);
                        } else if (edge2.isVertical()) {
                            result.snapEnd(2);
                        }
                    }
                    return R.drawable.ic_recognizer_parallelogram;
                }
                // Side directions: angle1 for 0→1, angle2 for 1→2, angle3 for 3→2 and angle4 for
                // 0→3. Two sides are parallel when the directions differ by under 0.16 rad or by
                // more than 2π − 0.16, which covers wrap-around.
                float angle1 = GeometryUtil.angle(shapePoints[0], shapePoints[1]);
                float angle2 = GeometryUtil.angle(shapePoints[1], shapePoints[2]);
                float angle3 = GeometryUtil.angle(shapePoints[3], shapePoints[2]);
                float angle4 = GeometryUtil.angle(shapePoints[0], shapePoints[3]);
                float diff1 = angle1 - angle3;
                if (!(Math.abs(diff1) < 0.16f) && !(Math.abs(diff1) > 6.1231856f)) {
                    // sides 0-1 and 3-2 are not parallel
                    float diff2 = angle2 - angle4;
                    // When neither pair of opposite sides is parallel, the shape is kept unchanged
                    // as a convex quadrilateral.
                    if (!(Math.abs(diff2) < 0.16f) && !(Math.abs(diff2) > 6.1231856f)) {
                        result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                        return R.drawable.ic_recognizer_convex_quadrilateral;
                    } else if (Math.abs(Math.abs(GeometryUtil.angleBetween(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2])) - 1.5707964f) < 0.16f) {
                        l1 = GeometryUtil.distance(shapePoints[1], shapePoints[2]);
                        l2 = GeometryUtil.distance(shapePoints[0], shapePoints[3]);
                        if (GeometryUtil.direction(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2]) == Path.Direction.CW) {
                            shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], angle1 + 1.5707964f, l1);
                            shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[0], angle1 + 1.5707964f, l2);
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(2);
                                }
                            }
                            return R.drawable.ic_recognizer_right_trapezoid;
                        } else {
                            shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], angle1 - 1.5707964f, l1);
                            shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[0], angle1 - 1.5707964f, l2);
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(2);
                                }
                            }
                            return R.drawable.ic_recognizer_right_trapezoid;
                        }
                    } else if (Math.abs(Math.abs(GeometryUtil.angleBetween(shapePoints[1], shapePoints[2], shapePoints[2], shapePoints[3])) - 1.5707964f) < 0.16f) {
                        l1 = GeometryUtil.distance(shapePoints[1], shapePoints[2]);
                        l2 = GeometryUtil.distance(shapePoints[2], shapePoints[3]);
                        if (GeometryUtil.direction(shapePoints[1], shapePoints[2], shapePoints[2], shapePoints[3]) == Path.Direction.CW) {
                            shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[3], angle4 - 1.5707964f, l2);
                            shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[2], angle4 - 3.1415927f, l1);
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(2);
                                }
                            }
                            return R.drawable.ic_recognizer_right_trapezoid;
                        } else {
                            shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[3], angle4 + 1.5707964f, l2);
                            shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[2], angle4 + 3.1415927f, l1);
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(2);
                                }
                            }
                            return R.drawable.ic_recognizer_right_trapezoid;
                        }
                    } else {
                        // Without a right angle, diagonals whose lengths differ by under 20% of
                        // their mean give an isosceles trapezoid.
                        l1 = GeometryUtil.distance(shapePoints[0], shapePoints[2]);
                        l2 = GeometryUtil.distance(shapePoints[1], shapePoints[3]);
                        float avg = (l1 + l2) * 0.5f;
                        boolean isSymmetrical = Math.abs(l1 - l2) < 0.2f * avg;
                        if (isSymmetrical) {
                            // Diagonal 1→3 is stretched to the mean length; diagonal 2→0 leaves
                            // vertex 2 at the same angle to base 2→1 that 1→3 makes with 1→2, also
                            // at the mean length, so the figure is mirror-symmetric.
                            float newAngle = GeometryUtil.angle(shapePoints[1], shapePoints[3]);
                            shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[1], newAngle, avg);
                            shapePoints[0] = GeometryUtil.offsetPoint(shapePoints[2], 3.1415927f + angle2 - (newAngle - angle2), avg);
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(2);
                                }
                            }
                            return R.drawable.ic_recognizer_isosceles_trapezoid;
                        } else {
                            l1 = GeometryUtil.distance(shapePoints[1], shapePoints[2]);
                            // A plain trapezoid only forces vertex 2 onto the 0→3 direction from
                            // vertex 1, keeping the drawn length of 1–2, which makes that side
                            // exactly parallel to 0–3.
                            shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], angle4, l1);
                            result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                            if (gridSnap) {
                                Segment edge = new Segment(shapePoints[1], shapePoints[2]);
                                if (edge.isHorizontal()) {
                                    result.snapStart(2);
                                } else if (edge.isVertical()) {
                                    result.snapEnd(2);
                                }
                            }
                            return R.drawable.ic_recognizer_trapezoid;
                        }
                    }
                }
                // sides 0-1 and 3-2 are parallel
                if (Math.abs(Math.abs(GeometryUtil.angleBetween(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2])) - 1.5707964f) < 0.16f) {
                    l1 = GeometryUtil.distance(shapePoints[1], shapePoints[2]);
                    l2 = GeometryUtil.distance(shapePoints[2], shapePoints[3]);
                    if (GeometryUtil.direction(shapePoints[0], shapePoints[1], shapePoints[1], shapePoints[2]) == Path.Direction.CW) {
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], 1.5707964f + angle1, l1);
                        shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[2], angle1 + 3.1415927f, l2);
                    } else {
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[1], angle1 - 1.5707964f, l1);
                        shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[2], angle1 - 3.1415927f, l2);
                    }
                    result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                    if (gridSnap) {
                        Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                        if (edge.isHorizontal()) {
                            result.snapStart(1);
                        } else if (edge.isVertical()) {
                            result.snapEnd(1);
                        }
                    }
                    return R.drawable.ic_recognizer_right_trapezoid;
                } else if (Math.abs(Math.abs(GeometryUtil.angleBetween(shapePoints[2], shapePoints[3], shapePoints[3], shapePoints[0])) - 1.5707964f) < 0.16f) {
                    l1 = GeometryUtil.distance(shapePoints[0], shapePoints[1]);
                    l2 = GeometryUtil.distance(shapePoints[2], shapePoints[3]);
                    if (GeometryUtil.direction(shapePoints[2], shapePoints[3], shapePoints[3], shapePoints[0]) == Path.Direction.CCW) {
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[3], angle4 + 1.5707964f, l2);
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[0], angle4 + 1.5707964f, l1);
                        result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                        if (gridSnap) {
                            Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                            if (edge.isHorizontal()) {
                                result.snapStart(1);
                            } else if (edge.isVertical()) {
                                result.snapEnd(1);
                            }
                        }
                        return R.drawable.ic_recognizer_right_trapezoid;
                    } else {
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[3], angle4 - 1.5707964f, l2);
                        shapePoints[1] = GeometryUtil.offsetPoint(shapePoints[0], angle4 - 1.5707964f, l1);
                        result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                        if (gridSnap) {
                            Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                            if (edge.isHorizontal()) {
                                result.snapStart(1);
                            } else if (edge.isVertical()) {
                                result.snapEnd(1);
                            }
                        }
                        return R.drawable.ic_recognizer_right_trapezoid;
                    }
                } else {
                    l1 = GeometryUtil.distance(shapePoints[0], shapePoints[2]);
                    l2 = GeometryUtil.distance(shapePoints[1], shapePoints[3]);
                    float avg = (l1 + l2) * 0.5f;
                    boolean isSymmetrical = Math.abs(l1 - l2) < 0.2f * avg;
                    if (isSymmetrical) {
                        // Isosceles case for parallel sides 0–1 and 3–2: diagonal 0→2 takes the
                        // mean length, and 1→3 leaves vertex 1 at the same angle to base 1→0 that
                        // 0→2 makes with 0→1.
                        float newAngle = GeometryUtil.angle(shapePoints[0], shapePoints[2]);
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[0], newAngle, avg);
                        shapePoints[3] = GeometryUtil.offsetPoint(shapePoints[1], 3.1415927f + angle1 - (newAngle - angle1), avg);
                        result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                        if (gridSnap) {
                            Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                            if (edge.isHorizontal()) {
                                result.snapStart(1);
                            } else if (edge.isVertical()) {
                                result.snapEnd(1);
                            }
                        }
                        return R.drawable.ic_recognizer_isosceles_trapezoid;
                    } else {
                        l1 = GeometryUtil.distance(shapePoints[2], shapePoints[3]);
                        // Plain trapezoid: vertex 2 is placed from vertex 3 along the 0→1
                        // direction at the drawn length of 2–3, making 3–2 exactly parallel to
                        // 0–1.
                        shapePoints[2] = GeometryUtil.offsetPoint(shapePoints[3], angle1, l1);
                        result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                        if (gridSnap) {
                            Segment edge = new Segment(shapePoints[0], shapePoints[1]);
                            if (edge.isHorizontal()) {
                                result.snapStart(1);
                            } else if (edge.isVertical()) {
                                result.snapEnd(1);
                            }
                        }
                        return R.drawable.ic_recognizer_trapezoid;
                    }
                }
            } else {
                // Closed shapes with five or more corners are kept as a closed polyline without
                // adjustment.
                result = new StrokeItem(shapePoints, lineWidth, backgroundColor, true, false);
                return R.drawable.ic_recognizer_closed_polyline;
            }
        }
    }


    /** Tries polygon classification first, then circle/ellipse and arc detection, and finally falls back to a point, line or curve. Returns R.drawable icon. */
    private int fitShape(float completion, List<PointF> fitPoints, float lineWidth, int backgroundColor, float s, boolean gridSnap) {
        int retval = 3;
        // Polygon fitting needs the simplified points to keep over 95% of the stroke length, or
        // over 99% when only two remain, since a two-point result is a straight line.
        // classifyShape returns 3 only for zero points, so once this gate passes its result is
        // final.
        if (fitPoints.size() > 2 && completion > 0.95f || fitPoints.size() == 2 && completion > 0.99f) {
            retval = classifyShape(fitPoints, fitPoints.size(), lineWidth, backgroundColor, gridSnap);
            if (retval != 3) {
                return retval;
            }
        }
        // From here fitPoints, which is the list analyze passed in, is cleared and refilled with
        // curve control points taken from the full input.
        fitPoints.clear();
        int n = 0;
        fitPoints.add(input.get(n));
        PointF mp = new PointF();
        // The first anchor after the start is the first sample whose squared distance from it
        // exceeds the brush's minSegmentSq, so very short jitter is skipped.
        for (int i = n + 1; i < pointCount; i++)
            if (GeometryUtil.distanceSquared(input.get(n), input.get(i)) > layer.brush.minSegmentSq) {
                n = i;
                break;
            }
        float cP = 0;
        float cN = 0;
        if (n > 0) {
            float c = 0;
            Segment seg = new Segment(input.get(0), input.get(n));
            float a;
            Segment seg2;
            int count = 0;
            // Walks the stroke anchor to anchor, using only samples at least the minimum segment
            // length from the current anchor. The signed angle from angleDelta is added to cP when
            // positive or cN when negative, and |turn| builds up in c.
            for (int i = n + 1; i < pointCount; i++) {
                if (GeometryUtil.distanceSquared(input.get(n), input.get(i)) >= layer.brush.minSegmentSq) {
                    seg2 = new Segment(input.get(n), input.get(i));
                    seg = GeometryUtil.angleDelta(seg2, seg);
                    a = seg.angle;
                    if (a > 0) {
                        // Each positive contribution is capped at its distance from π, so a
                        // near-reversal adds little to the total.
                        cP += Math.min(a, Math.abs(3.1415927f - a));
                    } else {
                        cN += Math.max(a, -Math.abs(3.1415927f + a));
                    }
                    c += Math.abs(seg.turn);
                    mp.x += input.get(n).x;
                    mp.y += input.get(n).y;
                    count++;
                    // Once the turning since the last control point passes 0.45, the mean of the
                    // anchors seen since then becomes the next control point; tightly curved parts
                    // therefore receive more points.
                    if (c > 0.45f) {
                        fitPoints.add(new PointF(mp.x / count, mp.y / count));
                        c = 0;
                        mp.set(0, 0);
                        count = 0;
                    }
                    n = i;
                    seg = seg2;
                }
            }
        }
        // An ellipse is tried only when the turning in one direction totals a full turn, 2π within
        // 1.1, while the other direction stays under 1.1.
        if (ellipseCandidate && (Math.abs(cP - 6.2831855f) < 1.1f && -cN < 1.1f || Math.abs(-cN - 6.2831855f) < 1.1f && cP < 1.1f)) {
            int r = detectEllipse(totalLength, lineWidth, backgroundColor, false, gridSnap);
            if (r != 3)
                return r;
        }
        // detectArc sets arcSweep as a side effect; the arc is kept only when its signed sweep
        // agrees within 1.1 with the turning measured above and the opposite turning stays small.
        retval = detectArc(totalLength, lineWidth, backgroundColor, gridSnap);
        if (retval == R.drawable.ic_recognizer_arc) {
            if (arcSweep > 0) {
                if (Math.abs(cP - arcSweep) < 1.1f && Math.abs(cN) < 1.1f) {
                    arcSweep = 0;
                    return retval;
                }
            } else {
                if (Math.abs(cN - arcSweep) < 1.1f && cP < 1.1f) {
                    arcSweep = 0;
                    return retval;
                }
            }
            // arcSweep is reset on every path through here so the next stroke starts from zero.
            arcSweep = 0;
        }
        int numberOfFitPoints = fitPoints.size();
        // For a closed curve, first and last control points closer than the close threshold are
        // merged into their midpoint so the curve does not double back at the seam.
        if (closed && numberOfFitPoints > 1) {
            if (GeometryUtil.distance(fitPoints.get(0), fitPoints.get(numberOfFitPoints - 1)) < AppSettings.closeDistance / s) {
                fitPoints.get(0).set((fitPoints.get(0).x + fitPoints.get(numberOfFitPoints - 1).x) * 0.5f, (fitPoints.get(0).y + fitPoints.get(numberOfFitPoints - 1).y) * 0.5f);
                fitPoints.remove(numberOfFitPoints - 1);
                numberOfFitPoints--;
            }
        } else {
            if (!closed) {
                // An open curve always ends at the stroke's last sample: it is appended when far
                // from the last control point, or averaged with that point when close.
                if (GeometryUtil.distance(input.get(pointCount - 1), fitPoints.get(numberOfFitPoints - 1)) > AppSettings.closeDistance / s) {
                    fitPoints.add(new PointF(input.get(pointCount - 1).x, input.get(pointCount - 1).y));
                    numberOfFitPoints++;
                } else {
                    fitPoints.set(numberOfFitPoints - 1, new PointF((input.get(pointCount - 1).x + fitPoints.get(numberOfFitPoints - 1).x) * 0.5f,
                            (input.get(pointCount - 1).y + fitPoints.get(numberOfFitPoints - 1).y) * 0.5f));
                }
            }
        }
        // Copies are made so the result's points do not share objects with fitPoints.
        PointF poin[] = new PointF[numberOfFitPoints];
        for (int i = 0; i < fitPoints.size(); i++)
            poin[i] = new PointF(fitPoints.get(i).x, fitPoints.get(i).y);
        // One control point becomes a point, two become a straight line (snapped like other
        // lines), and three or more become a curve, closed or open according to the flag.
        if (numberOfFitPoints == 1) {
            result = new StrokeItem(poin, lineWidth, backgroundColor, false, false);
            retval = R.drawable.ic_recognizer_point;
        } else if (numberOfFitPoints == 2) {
            if (gridSnap) {
                Segment segment = new Segment(poin[0], poin[1]);
                if (segment.isHorizontal()) {
                    float cx = (poin[0].x + poin[1].x) * 0.5f;
                    float cy = (poin[0].y + poin[1].y) * 0.5f;
                    float l = GeometryUtil.distance(poin[0], poin[1]) * 0.5f;
                    if (poin[0].x < poin[1].x) {
                        poin[0].set(cx - l, cy);
                        poin[1].set(cx + l, cy);
                    } else {
                        poin[0].set(cx + l, cy);
                        poin[1].set(cx - l, cy);
                    }
                } else if (segment.isVertical()) {
                    float cx = (poin[0].x + poin[1].x) * 0.5f;
                    float cy = (poin[0].y + poin[1].y) * 0.5f;
                    float l = GeometryUtil.distance(poin[0], poin[1]) * 0.5f;
                    if (poin[0].y < poin[1].y) {
                        poin[0].set(cx, cy - l);
                        poin[1].set(cx, cy + l);
                    } else {
                        poin[0].set(cx, cy + l);
                        poin[1].set(cx, cy - l);
                    }
                }
            }
            result = new StrokeItem(poin, lineWidth, backgroundColor, false, false);
            retval = R.drawable.ic_recognizer_line;
        } else {
            result = new StrokeItem(poin, lineWidth, backgroundColor, closed, true);
            if (closed) {
                retval = R.drawable.ic_recognizer_closed_curve;
            } else {
                retval = R.drawable.ic_recognizer_open_curve;
            }
        }
        return retval;
    }


    /** Reduces a raw stroke to representative points, merging adjacent points closer than half the stroke's average spacing. */
    private List<PointF> resamplePoints(float s) {
        List<PointF> sampledPoints = new ArrayList<>();
        int n;
        sampledPoints.add(new PointF(input.get(0).x, input.get(0).y));
        // When the chord is over 95% of the path length, the stroke is treated as straight: only
        // its ends are kept and closed is cleared. For example, a chord of 96 on a path of 100
        // qualifies.
        if (GeometryUtil.distance(input.get(0), input.get(pointCount - 1)) / totalLength > 0.95f) {
            closed = false;
            sampledPoints.add(new PointF(input.get(pointCount - 1).x, input.get(pointCount - 1).y));
        } else {
            float sumX = 0;
            float sumY = 0;
            int index = 1;
            int i = 1;
            // Samples within half the average spacing of the start are skipped so the start point
            // is not duplicated; with averageSpacing 10 the threshold is 5.
            while (i < pointCount - 1 && GeometryUtil.distance(input.get(0), input.get(i)) < averageSpacing * 0.5f)
                i++;
            // Only runs of consecutive samples closer than half the average spacing produce
            // output, one mean point per run; isolated, evenly spaced samples are passed over.
            while (i < pointCount - 1) {
                if (GeometryUtil.distance(input.get(i), input.get(i + 1)) < averageSpacing * 0.5f) {
                    // A run starts with two points, and each further close neighbour adds to the
                    // sums; the emitted point is their plain mean.
                    sumX = input.get(i).x + input.get(i + 1).x;
                    sumY = input.get(i).y + input.get(i + 1).y;
                    n = 2;
                    i++;
                    while (i < pointCount - 1 && GeometryUtil.distance(input.get(i), input.get(i + 1)) < averageSpacing * 0.5f) {
                        sumX += input.get(i + 1).x;
                        sumY += input.get(i + 1).y;
                        n++;
                        i++;
                    }
                    sampledPoints.add(new PointF(sumX / n, sumY / n));
                    index++;
                } else {
                    i++;
                }
            }
            // index tracks the list size while middle points of collinear triples are removed;
            // after one removal the inner loop keeps removing while the next triple is still
            // collinear.
            for (int i2 = 2; i2 < index; i2++) {
                if (GeometryUtil.areCollinear(sampledPoints.get(i2 - 2), sampledPoints.get(i2 - 1), sampledPoints.get(i2))) {
                    sampledPoints.remove(i2 - 1);
                    i2--;
                    index--;
                    while (i2 + 1 < index && GeometryUtil.areCollinear(sampledPoints.get(i2 - 1), sampledPoints.get(i2), sampledPoints.get(i2 + 1))) {
                        sampledPoints.remove(i2);
                        index--;
                    }
                }
            }
            // The merge gap shrinks as s grows, because the setting is divided by s.
            float gap = AppSettings.minResampleGap / s;
            // A closed stroke whose first and last sampled points are within the gap has them
            // merged into their midpoint, which stays at index 0.
            if (closed && GeometryUtil.distance(sampledPoints.get(0), sampledPoints.get(index - 1)) < gap) {
                sampledPoints.get(0).set((sampledPoints.get(0).x + sampledPoints.get(index - 1).x) * 0.5f, (sampledPoints.get(0).y + sampledPoints.get(index - 1).y) * 0.5f);
                sampledPoints.remove(index - 1);
                index--;
            } else if (!closed) {
                // An open stroke always ends at its true last sample, either appended or replacing
                // the last sampled point when within the gap.
                if (GeometryUtil.distance(input.get(pointCount - 1), sampledPoints.get(index - 1)) > gap) {
                    sampledPoints.add(new PointF(input.get(pointCount - 1).x, input.get(pointCount - 1).y));
                    index++;
                } else {
                    sampledPoints.set(index - 1, new PointF(input.get(pointCount - 1).x, input.get(pointCount - 1).y));
                }
            }
            // Sampled points crowding the start are removed (the loop index stays at 1 as the list
            // shrinks); closed strokes then also drop trailing points near the start, and open
            // ones drop points crowding the end.
            if (index > 2) {
                PointF mp = sampledPoints.get(0);
                for (int i3 = 1; i3 < index - 1 && GeometryUtil.distance(sampledPoints.get(i3), mp) < gap; ) {
                    sampledPoints.remove(i3);
                    index--;
                }
                if (closed) {
                    for (int i3 = index - 1; i3 > 0 && GeometryUtil.distance(sampledPoints.get(i3), mp) < gap; i3--) {
                        sampledPoints.remove(i3);
                    }
                } else {
                    mp = sampledPoints.get(index - 1);
                    for (int i3 = index - 2; i3 > 0 && GeometryUtil.distance(sampledPoints.get(i3), mp) < gap; i3--) {
                        sampledPoints.remove(i3);
                    }
                }
            }
        }
        return sampledPoints;
    }

    /** Main analysis method: filters noise, resamples, and optionally recognizes the stroke shape. */
    void analyze(float s, boolean recognize, boolean gridSnap, boolean preserveSmooth, boolean advancedRecognition, boolean calligraphicStroke, float lineWidth, int backgroundColor) {
        List<Long> timestamps = layer.timestamps;
        // Only the local count changes below; the layer's own pointCount is left as it was.
        this.pointCount = layer.pointCount;
        input.clear();
        for (int i = 0; i < pointCount; i++) {
            input.add(new PointF(layer.points.get(i).x, layer.points.get(i).y));
        }
        if (pointCount > 2) {
            // drop points recorded within 14 ms of the stroke's start and end
            long initTime = timestamps.get(0);
            // np stays at 1 because each removal shifts the next sample into that slot; with times
            // 0, 5, 12, 20 the samples at 5 and 12 go.
            for (int np = 1; np < pointCount - 1 && timestamps.get(np) - initTime < 14; ) {
                input.remove(np);
                timestamps.remove(np);
                pointCount--;
            }
            long endTime = timestamps.get(pointCount - 1);
            // Walks backwards from the second-to-last sample; the first and last samples always
            // survive.
            for (int ep = pointCount - 2; ep > 0 && endTime - timestamps.get(ep) < 14; ep--) {
                input.remove(ep);
                timestamps.remove(ep);
                pointCount--;
            }
            if (pointCount > 2) {
                List<PointF> tmpPoints = new ArrayList<>();
                List<Integer> tmpIndexes = new ArrayList<>();
                PointF mp;
                int n = 0;
                // Each interior sample absorbs the following samples recorded within 14 ms of it,
                // up to the second-to-last. With times 100, 106, 110, 118, the samples at 106 and
                // 110 join, since 118 is 18 ms later.
                for (int i = 1; i < pointCount - 2; i++) {
                    initTime = timestamps.get(i);
                    for (int j = i; j < pointCount - 2; j++) {
                        if (timestamps.get(j + 1) - initTime < 14) {
                            tmpPoints.add(input.get(j + 1));
                            tmpIndexes.add(j + 1);
                            n++;
                        } else
                            break;
                    }
                    if (n > 0) {
                        // The anchor is put at the front so n counts it along with the absorbed
                        // samples, and the divisor below covers every point in the group.
                        tmpPoints.add(0, input.get(i));
                        tmpIndexes.add(0, i);
                        n++;
                        mp = input.get(i);
                        int firstIndex = tmpIndexes.get(1);
                        int lastIndex = tmpIndexes.get(n - 1);
                        // Removing from the highest index down keeps the lower indices valid; the
                        // anchor's own coordinates start the sum, so dividing by n gives the mean
                        // of all n points.
                        for (int j = lastIndex; j >= firstIndex; j--) {
                            mp.x += input.get(j).x;
                            pointCount--;
                            mp.y += input.get(j).y;
                            input.remove(j);
                            timestamps.remove(j);
                        }
                        mp.x /= n;
                        mp.y /= n;
                        tmpPoints.clear();
                        tmpIndexes.clear();
                        n = 0;
                    }
                }
            }
        }
        // Called before layer.bounds is read below by the calligraphic branch and by detectEllipse
        // and classifyShape.
        layer.refreshStroke();
        layer.updateBounds();
        totalLength = 0;
        if (pointCount > 1) {
            for (int i = 1; i < pointCount; i++)
                totalLength += GeometryUtil.distance(input.get(i), input.get(i - 1));
            // Divides by the number of points, not segments: ten points spanning 90 units give a
            // spacing of 9.
            averageSpacing = totalLength / pointCount;
        } else
            averageSpacing = 0;

        if (calligraphicStroke) {
            PointF mp = new PointF();
            for (int i = 0; i < pointCount; i++)
                mp.y += input.get(i).y;
            mp.y /= pointCount;
            // The bounds are widened to the larger of the distances from the mean y to the top and
            // bottom, so the rect is vertically centred on the mean y.
            float extent = Math.max(layer.bounds.bottom - mp.y, mp.y - layer.bounds.top);
            bounds = new RectF(layer.bounds.left, mp.y - extent, layer.bounds.right, mp.y + extent);
        } else
            bounds = layer.bounds;
        // updateFlags needs totalLength from above, and resamplePoints needs the flags and
        // averageSpacing, so these steps must run in this order.
        updateFlags(s);

        List<PointF> simplePoints = resamplePoints(s);
        int sn = simplePoints.size();
        float cl = 0;
        for (int i = 1; i < sn; i++)
            cl = cl + GeometryUtil.distance(simplePoints.get(i), simplePoints.get(i - 1));
        // A closed stroke's simplified length includes the closing edge, matching the closed
        // polygon it may become.
        if (closed && sn > 1)
            cl += GeometryUtil.distance(simplePoints.get(0), simplePoints.get(sn - 1));
        // Share of the raw length kept by the simplified points: simplified length 95 over raw
        // length 100 gives 0.95, the threshold used by isSmoothStroke and fitShape.
        float completion = cl / totalLength;

        // kind 1 means the stroke is kept as drawn and no item is built.
        if (preserveSmooth && isSmoothStroke(simplePoints, sn, completion)) {
            kind = 1;
            return;
        }
        if (recognize) {
            kind = fitShape(completion, simplePoints, lineWidth, backgroundColor, s, gridSnap);
        } else {
            if (advancedRecognition && ellipseCandidate) {
                // realTime mode only classifies, so result is not touched here.
                int shapePath = detectEllipse(totalLength, lineWidth, backgroundColor, true, gridSnap);
                if (shapePath == R.drawable.ic_recognizer_circle) {
                    kind = 2;
                    return;
                } else if (shapePath == R.drawable.ic_recognizer_ellipse) {
                    // Eccentricity √(a² − b²) / a from detectEllipse's semi-axes: a = 100 and b =
                    // 50 give about 0.866, counted as an ellipse. Values of 0.998 or more (b under
                    // about 6% of a) fall through to the path case, and a NaN from a negative root
                    // also fails the test.
                    double e = Math.sqrt(halfWidth * halfWidth - halfHeight * halfHeight) / halfWidth;
                    if (e < 0.998f) {
                        kind = 2;
                        return;
                    }
                }
            }
            // Any stroke not classed as kind 1 or 2 becomes a PathItem attached to the layer.
            builder = new PathItem();
            builder.attach(layer);
            kind = 3;
        }
    }


}
