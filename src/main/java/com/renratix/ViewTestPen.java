/*
 * Previews a pen stroke as the user draws, through a PenRenderer created on a caller-supplied
 * bitmap. Touch samples are buffered in xHistory, yHistory and pressureSum. Historical samples are
 * processed before the current one, and each time more than AppSettings.latency has passed, the
 * whole buffer collapses into one point. That point goes to the renderer with the buffer's average
 * pressure and the sample's time. On ACTION_UP the renderer's stroke is attached to strokeState,
 * which onDraw paints beneath the renderer's live output.
 */
package com.renratix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Live pen preview. Touch samples are buffered, and when more than AppSettings.latency has
 * passed they are merged into one smoothed point with averaged pressure for PenRenderer. setBitmap
 * must run before any other method, because both fields start null.
 */
public class ViewTestPen extends View {
    private PathItem strokeState;
    private PenRenderer penDrawer;

    /**
     * Time of the last flush, or of ACTION_DOWN. It is the reference for the latency test.
     */
    private long lastEventTime;
    /**
     * Always the sum of the pressures of the buffered samples. It is reset to 0 exactly when a
     * flush empties the buffers.
     */
    private float pressureSum;

    private final float[] touchPoint = new float[2];

    private final List<Float> xHistory = new ArrayList<>();
    private final List<Float> yHistory = new ArrayList<>();

    public ViewTestPen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs setBitmap to have run first. It does not touch the sample buffers.
     */
    public void clearStroke() {
        strokeState.path = null;
        penDrawer.clear();
    }

    void setBitmap(Bitmap bitmap) {
        strokeState = new PathItem();
        penDrawer = new PenRenderer(bitmap, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The committed path is painted first, so the renderer's live stroke appears on top of it.
        PathItem stroke = strokeState;
        Path path = stroke.path;
        if (path != null) {
            canvas.drawPath(path, stroke.paint);
        }
        penDrawer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called for every event. All events are consumed by returning true, and each one triggers
        // a redraw.
        performClick();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke clears the renderer, the committed path and the buffers, then seeds
                // the buffer with the down sample and its pressure.
                penDrawer.clear();
                strokeState.path = null;
                xHistory.clear();
                yHistory.clear();
                lastEventTime = event.getEventTime();
                touchPoint[0] = event.getX(0);
                touchPoint[1] = event.getY(0);
                xHistory.add(touchPoint[0]);
                yHistory.add(touchPoint[1]);
                pressureSum = event.getPressure();
                break;
            case MotionEvent.ACTION_MOVE:
                // Multi-touch moves are ignored entirely: no samples are buffered and nothing is
                // flushed.
                if (event.getPointerCount() != 1) {
                    break;
                }

                // check historical data
                int historySize = event.getHistorySize();
                // Historical samples are replayed oldest first, each with its own time, so flushes
                // happen at the moments the sample times crossed the latency threshold.
                for (int i = 0; i < historySize; i++) {
                    long eventTime = event.getHistoricalEventTime(i);
                    float pressure = event.getHistoricalPressure(0, i);
                    touchPoint[0] = event.getHistoricalX(0, i);
                    touchPoint[1] = event.getHistoricalY(0, i);

                    xHistory.add(touchPoint[0]);
                    yHistory.add(touchPoint[1]);
                    pressureSum += pressure;

                    // A flush happens only when strictly more than latency has passed
                    // since the last flush; otherwise samples keep building up. lastEventTime
                    // moves only on a flush.
                    if (eventTime - lastEventTime > AppSettings.latency) {
                        int sz = xHistory.size();
                        // sz is at least 1 here, because a sample was just appended. Each case
                        // empties both buffers.
                        switch (sz) {
                            case 0:
                                break;
                            case 1: {
                                // With one sample, the sum is that sample's pressure, and the
                                // point is passed on unchanged.
                                float pressureAverage = pressureSum;
                                PointF p0 = new PointF(xHistory.get(0), yHistory.get(0));
                                xHistory.remove(0);
                                yHistory.remove(0);
                                pressureSum = 0;
                                penDrawer.addPoint(p0, pressureAverage, eventTime);
                                break;
                            }
                            case 2: {
                                float pressureAverage = pressureSum / 2;
                                PointF midPoint = GeometryUtil.midpoint(xHistory.get(0), yHistory.get(0),
                                        xHistory.get(1), yHistory.get(1));
                                xHistory.subList(0, 2).clear();
                                yHistory.subList(0, 2).clear();
                                pressureSum = 0;
                                penDrawer.addPoint(midPoint, pressureAverage, eventTime);
                                break;
                            }
                            case 3: {
                                // For three samples, the pressure is their sum times a third. For
                                // example, 0.3, 0.6 and 0.9 give 0.6.
                                float pressureAverage = pressureSum * 0.3333333F;
                                PointF midPoint = GeometryUtil.centroid(xHistory.get(0), yHistory.get(0),
                                        xHistory.get(1), yHistory.get(1),
                                        xHistory.get(2), yHistory.get(2));
                                xHistory.subList(0, 3).clear();
                                yHistory.subList(0, 3).clear();
                                pressureSum = 0;
                                penDrawer.addPoint(midPoint, pressureAverage, eventTime);
                                break;
                            }
                            default: {
                                // For four or more samples, the interior samples are averaged into
                                // one point. For example, x values 0, 1, 2, 3 and 8 give an
                                // interior mean of (1+2+3)/3 = 2. That mean is passed to centroid
                                // between the first and last samples. The pressure is the plain
                                // mean over all sz samples.
                                float pressureAverage = pressureSum / sz;
                                float xMean = 0;
                                float yMean = 0;
                                for (int m = 1; m < sz - 1; m++) {
                                    xMean += xHistory.get(m);
                                    yMean += yHistory.get(m);
                                }
                                xMean /= (sz - 2);
                                yMean /= (sz - 2);
                                PointF midPoint = GeometryUtil.centroid(xHistory.get(0), yHistory.get(0), xMean, yMean,
                                        xHistory.get(sz - 1), yHistory.get(sz - 1));
                                xHistory.subList(0, sz).clear();
                                yHistory.subList(0, sz).clear();
                                pressureSum = 0;
                                penDrawer.addPoint(midPoint, pressureAverage, eventTime);
                                break;
                            }
                        }

                        // Moving lastEventTime only on a flush keeps later samples accumulating
                        // until another full latency interval has passed.
                        lastEventTime = eventTime;
                    }
                }

                // check current data
                long eventTime = event.getEventTime();
                // The current sample goes through the same buffering and flush rule as the
                // historical ones, with the event's own time.
                float pressure = event.getPressure(0);
                touchPoint[0] = event.getX(0);
                touchPoint[1] = event.getY(0);

                xHistory.add(touchPoint[0]);
                yHistory.add(touchPoint[1]);
                pressureSum += pressure;

                if (eventTime - lastEventTime > AppSettings.latency) {
                    int sz = xHistory.size();
                    switch (sz) {
                        case 0:
                            break;
                        case 1: {
                            float pressureAverage = pressureSum;
                            PointF p0 = new PointF(xHistory.get(0), yHistory.get(0));
                            xHistory.remove(0);
                            yHistory.remove(0);
                            pressureSum = 0;
                            penDrawer.addPoint(p0, pressureAverage, eventTime);
                            break;
                        }
                        case 2: {
                            float pressureAverage = pressureSum / 2;
                            PointF midPoint = GeometryUtil.midpoint(xHistory.get(0), yHistory.get(0),
                                    xHistory.get(1), yHistory.get(1));
                            xHistory.subList(0, 2).clear();
                            yHistory.subList(0, 2).clear();
                            pressureSum = 0;
                            penDrawer.addPoint(midPoint, pressureAverage, eventTime);
                            break;
                        }
                        case 3: {
                            float pressureAverage = pressureSum * 0.3333333F;
                            PointF midPoint = GeometryUtil.centroid(xHistory.get(0), yHistory.get(0),
                                    xHistory.get(1), yHistory.get(1),
                                    xHistory.get(2), yHistory.get(2));
                            xHistory.subList(0, 3).clear();
                            yHistory.subList(0, 3).clear();
                            pressureSum = 0;
                            penDrawer.addPoint(midPoint, pressureAverage, eventTime);
                            break;
                        }
                        default: {
                            float pressureAverage = pressureSum / sz;
                            float xMean = 0;
                            float yMean = 0;
                            for (int m = 1; m < sz - 1; m++) {
                                xMean += xHistory.get(m);
                                yMean += yHistory.get(m);
                            }
                            xMean /= (sz - 2);
                            yMean /= (sz - 2);
                            PointF midPoint = GeometryUtil.centroid(xHistory.get(0), yHistory.get(0), xMean, yMean,
                                    xHistory.get(sz - 1), yHistory.get(sz - 1));
                            xHistory.subList(0, sz).clear();
                            yHistory.subList(0, sz).clear();
                            pressureSum = 0;
                            penDrawer.addPoint(midPoint, pressureAverage, eventTime);
                            break;
                        }
                    }

                    lastEventTime = eventTime;
                }

                break;
            case MotionEvent.ACTION_CANCEL:

                // Only the renderer is cleared. The buffers and the committed path are left for
                // the next ACTION_DOWN to reset.
                penDrawer.clear();

                break;
            case MotionEvent.ACTION_UP:
                // Samples still buffered are not sent. The renderer receives the raw up position
                // with the event's pressure and a time of 0.
                touchPoint[0] = event.getX();
                touchPoint[1] = event.getY();
                final long time = 0;
                penDrawer.addPoint(new PointF(touchPoint[0], touchPoint[1]), event.getPressure(), time);
                // The renderer is cleared only after refreshStroke and attach have run on it.
                penDrawer.refreshStroke();
                strokeState.attach(penDrawer);
                penDrawer.clear();

                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setPen(Pen style) {
        // Needs setBitmap first, because penDrawer is created there.
        penDrawer.setBrush(style, Pen.DEFAULT_BOUNDS);
    }
}
