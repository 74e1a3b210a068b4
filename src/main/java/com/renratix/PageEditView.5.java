package com.renratix;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class PageEditView extends androidx.appcompat.widget.a0_2 {
    /**
     * Touch listener that handles single-finger gestures:
     *   DOWN → accumulate, wait
     *   MOVE (>75ms) → mark dragging, onPress/onDragStart, then live-scroll
     *   UP → tap/swipe, or long-press end / end of drag
     */
    class SingleFingerTouchListener implements View.OnTouchListener {

        private float downX;
        private float downY;
        private long downTime;
        private boolean isDragging;
        private boolean longPressPending;
        private double eventCount;
        private float lastX, lastY;
        private long lastEventTime;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            long now = event.getEventTime();
            double elapsed = now - downTime;
            // Runs before the switch, so every event, DOWN included, refreshes the shared average.
            // Example: 300 ms after DOWN on the 20th event gives 15 ms. A DOWN still divides by
            // the previous gesture's downTime, but the next event uses the fresh values.
            averageEventInterval = (float) (elapsed / ++eventCount);

            switch (event.getAction() & 0xFF) {
                case MotionEvent.ACTION_DOWN:
                    if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER)
                        return false; // only finger touches are handled here

                    eventCount = 1;
                    downTime = now;
                    longPressPending = true;
                    isDragging = false;
                    pendingEvents.clear();

                    downX = lastX = event.getX(0);
                    downY = lastY = event.getY(0);
                    // A copy is stored because the framework reuses the event object after
                    // dispatch. The list is cleared on every DOWN.
                    pendingEvents.add(MotionEvent.obtain(event));
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (!isDragging) {
                        // Haven't started dragging yet — accumulate
                        if (now - downTime > 75L) {
                            // Commit to drag
                            isDragging = true;
                            onPress(event);
                            onDragStart(event);
                        }
                        pendingEvents.add(MotionEvent.obtain(event));
                    } else {
                        onDragMove(event);

                        // Live scroll: offset by how far the finger moved since last event
                        float x = event.getX(0);
                        float y = event.getY(0);

                        float deltaX = x - lastX;
                        float deltaY = y - lastY;
                        float deltaT = (float)(now - lastEventTime);
                        float dist   = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        // Guards the divisions by dist and deltaT. lastX, lastY and lastEventTime
                        // advance only on real motion, so the next delta also covers any still
                        // events in between.
                        if (dist > 0 && deltaT > 0) {
                            float invDist = 1.0f / dist;
                            float speed = dist / deltaT; // px/ms

                            lastX = x;
                            lastY = y;
                            lastEventTime = now;

                            float ux = deltaX * invDist;   // unit vector
                            float uy = deltaY * invDist;

                            float eventInterval = averageEventInterval;
                            // The scroll step is speed times the average event interval along the
                            // unit direction, not the raw finger delta. Example: 12 px in 8 ms is
                            // 1.5 px/ms; with a 10 ms average interval the view scrolls 15 px that
                            // way.
                            scrollBy(speed * eventInterval * ux, speed * eventInterval * uy);
                        }

                        // The long press is decided at most once per gesture. The first dragging
                        // MOVE past 250 ms clears longPressPending whether or not the finger
                        // stayed inside the squared threshold around the down point.
                        if (longPressPending && elapsed > 250.0) {
                            float mx = event.getX(0) - downX;
                            float my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppGlobals.LONG_PRESS_MOVE_THRESH_SQ) {
                                onLongPress(event);
                            }
                            longPressPending = false;
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        // Reached only when no dragging MOVE after 250 ms has cleared the flag. A
                        // release that is still close to the down point ends a long press;
                        // otherwise the drag is cancelled and the gesture ended.
                        if (longPressPending && elapsed > 250.0) {
                            float mx = event.getX(0) - downX;
                            float my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppGlobals.LONG_PRESS_MOVE_THRESH_SQ) {
                                onLongPressEnd(event);
                            } else {
                                cancelDrag();
                                endGesture(event);
                            }
                        } else {
                            cancelDrag();
                            endGesture(event);
                        }
                    } else {
                        // An UP without a committed drag counts only when it comes within 150 ms
                        // of DOWN. A later release without a drag fires nothing.
                        if (event.getEventTime() - downTime < 150L) {
                            float mx = event.getX(0) - downX, my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppGlobals.TAP_MOVE_THRESH_SQ) {
                                onTap(event);
                            } else {
                                onSwipe(event);
                            }
                        }
                    }
                    return false;

                case MotionEvent.ACTION_CANCEL:
                    // Any exception while ending the gesture is dropped, so CANCEL always returns
                    // false.
                    try {
                        if (isDragging) {
                            if (longPressPending && now - downTime > 250L) {
                                float mx = event.getX(0) - downX;
                                float my = event.getY(0) - downY;
                                if (mx * mx + my * my < AppGlobals.LONG_PRESS_MOVE_THRESH_SQ) {
                                    onLongPressEnd(event);
                                } else {
                                    cancelDrag();
                                    endGesture(event);
                                }
                                longPressPending = false;
                            } else {
                                cancelDrag();
                                endGesture(event);
                            }
                            return false;
                        }
                        // A cancel without a drag within 150 ms is classified as tap or swipe, the
                        // same as UP.
                        if (event.getEventTime() - downTime < 150L) {
                            float mx = event.getX(0) - downX, my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppGlobals.TAP_MOVE_THRESH_SQ) {
                                onTap(event);
                            } else {
                                onSwipe(event);
                            }
                        }
                    } catch (Exception ignore) {}

                    return false;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger landing within 75 ms of the first is not consumed here.
                    // After that it is consumed, and the single-finger state goes on.
                    return event.getEventTime() - downTime > 75L;

                case MotionEvent.ACTION_POINTER_UP:
                    // Only lifting pointer index 0 during a drag ends it. Lifting any other
                    // pointer keeps the drag going.
                    if (event.getActionIndex() == 0 && isDragging) {
                        cancelDrag();
                        endGesture(event);
                        return false;
                    }
                    return true;
            }

            return true;
        }

        void cancelDrag() {
            throw null;
        }

        void endGesture(MotionEvent event) {
            throw null;
        }

        void onSwipe(MotionEvent event) {
            throw null;
        }

        void onTap(MotionEvent event) {
            throw null;
        }

        void onLongPress(MotionEvent event) {
            throw null;
        }

        void onLongPressEnd(MotionEvent event) {
            throw null;
        }

        void scrollBy(float x, float y) {
            throw null;
        }

        void onDragMove(MotionEvent event) {
            throw null;
        }

        void onDragStart(MotionEvent event) {
            throw null;
        }

        void onPress(MotionEvent event) {
            throw null;
        }

    } // end SingleFingerTouchListener

    /**
     * Touch listener that handles two-finger gestures:
     *   POINTER_DOWN (second finger within 75ms) → hasTwoFingers = true
     *   MOVE → startGesture once, then move + scale + rotate
     *   POINTER_UP → re-anchor on the remaining fingers
     *   UP / CANCEL → endGesture
     */
    static class TwoFingerTouchListener implements View.OnTouchListener {

        private long downTime;
        private double eventCount;
        private boolean isGestureActive = false;
        private boolean hasTwoFingers = false;
        /** Unit direction vector of first-finger motion. */
        private float dirX, dirY;
        /** First-finger speed in px/ms. */
        private float speed;
        /** Unit vector of previous first→second finger direction (for rotation). */
        private float lastUnitX, lastUnitY;
        /** Distance between fingers at last processed event (for pinch zoom). */
        private float lastSpan;
        /** Timestamps of the last finger movement and of the last span update. */
        private long lastTouchTime, lastSpanTime;
        /** Skip the very first MOVE after POINTER_UP to prevent position jumps. */
        private boolean ignoreNextMove;
        /** Last recorded finger-1 position. */
        private float lastX, lastY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            long now = event.getEventTime();
            float elapsed = now - downTime;
            // This local value shadows the outer field and is worked out from this listener's own
            // downTime and count.
            float averageEventInterval = (float) (elapsed / ++eventCount);

            switch (event.getAction() & 0xFF) {
                case MotionEvent.ACTION_DOWN:
                    if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER)
                        return false; // only finger touches are handled here

                    downTime = event.getEventTime();
                    eventCount = 1;
                    isGestureActive = false;
                    hasTwoFingers = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (!hasTwoFingers) {
                        // Only one finger — block all movement
                        return now - downTime < 75L;
                    }

                    if (!isGestureActive) {
                        isGestureActive = true;
                        startGesture();
                    }

                    // Skip the first MOVE after a POINTER_UP to avoid position jumps.
                    if (ignoreNextMove) {
                        ignoreNextMove = false;
                        return true;
                    }
                    if (event.getPointerCount() > 1) {
                        float x1 = event.getX(0), y1 = event.getY(0);

                        float dx = x1 - lastX;
                        float dy = y1 - lastY;
                        float dt = (float)(now - lastTouchTime);
                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        boolean hasMotion = dist != 0 && dt != 0;
                        if (hasMotion) {
                            float invDist = 1.0f / dist;

                            speed = dist / dt;
                            dirY = dy * invDist;
                            dirX = dx * invDist;

                            lastX = x1;
                            lastY = y1;

                            lastTouchTime = now;
                        }

                        float x2 = event.getX(1), y2 = event.getY(1);

                        float spanDx = x1 - x2;
                        float spanDy = y1 - y2;
                        float spanDt = (float)(now - lastSpanTime);
                        float span = (float) Math.sqrt(spanDx * spanDx + spanDy * spanDy);
                        // The scale is rate-based. Example: the span grows 20 px over 10 ms,
                        // giving 1 + 2 × 0.02 = 1.04. It is computed before hasSpan, but it is
                        // passed on only when spanDt is non-zero.
                        float scaleDelta = 1.0f + (span - lastSpan) / spanDt * 0.02f;
                        boolean hasSpan = span != 0 && spanDt != 0;

                        if (!hasSpan) {
                            if(hasMotion) {
                                // Translation only: scale 1 and rotation sine 0, cosine 1 leave
                                // size and angle unchanged.
                                onTransform(speed * averageEventInterval * dirX, speed * averageEventInterval * dirY,
                                        1, 0, 0, 0, 1, 0);
                            }

                            return true;
                        }

                        // Rotation between the previous and the current finger-to-finger direction
                        float invSpan = 1.0f / span;
                        float nUnitY = spanDy * invSpan, nUnitX = spanDx * invSpan;
                        // spinRadX is the cross product and spinRadY the dot product of the old
                        // and new unit vectors: the sine and cosine of the turn. Example: from
                        // (1,0) to (0,1) gives 1 and 0, a quarter turn.
                        float spinRadX = nUnitY * lastUnitX - nUnitX * lastUnitY;
                        float spinRadY = lastUnitX * nUnitX + nUnitY * lastUnitY;

                        // Scale and rotation pivot on the midpoint between the two fingers.
                        float pivotX = (x1 + x2) * 0.5f, pivotY = (y1 + y2) * 0.5f;

                        if(hasMotion) {
                            onTransform(speed * averageEventInterval * dirX, speed * averageEventInterval * dirY,
                                    scaleDelta, pivotX, pivotY, spinRadX, spinRadY, lastUnitY);
                        } else {
                            onTransform(0, 0, scaleDelta, pivotX, pivotY, spinRadX, spinRadY, lastUnitY);
                        }

                        // The reference direction and span move forward only after a valid span,
                        // so a zero-span event keeps the old reference.
                        lastUnitY = nUnitY;
                        lastUnitX = nUnitX;
                        lastSpan = span;
                        lastSpanTime = now;
                    } else {
                        float x1 = event.getX(0), y1 = event.getY(0);

                        float dx = x1 - lastX;
                        float dy = y1 - lastY;
                        float dt = (float)(now - lastTouchTime);
                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        boolean hasMotion = dist != 0 && dt != 0;

                        // Only one finger is left, so it only translates, using the finger
                        // re-anchored at POINTER_UP.
                        if (!hasMotion) return true;

                        float invDist = 1.0f / dist;
                        speed = dist / dt;
                        dirY = dy * invDist;
                        dirX = dx * invDist;

                        lastX = x1;
                        lastY = y1;
                        lastTouchTime = now;

                        onTransform(speed * averageEventInterval * dirX, speed * averageEventInterval * dirY,
                                1, 0, 0, 0, 1, 0);
                    }

                    return true;

                case MotionEvent.ACTION_UP:
                    if (isGestureActive) {
                        endGesture();
                    }
                    return false;

                case MotionEvent.ACTION_CANCEL:
                    try {
                        if (isGestureActive) {
                            endGesture();
                        }
                    } catch (Exception ignore) {}

                    return false;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // Two-finger mode starts only when the second finger lands within 75 ms of
                    // DOWN. A third pointer in that window rejects the event.
                    if (now - downTime < 75L) {
                        if (event.getPointerCount() > 2) {
                            return false;
                        }
                        // Second finger landed quickly — treat as two-finger gesture
                        float x1 = event.getX(0), y1 = event.getY(0);
                        float x2 = event.getX(1), y2 = event.getY(1);
                        float dx = x1 - x2, dy = y1 - y2;

                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        // Coincident fingers would divide by zero. In that case hasTwoFingers
                        // stays false and later single-finger moves are blocked.
                        if (dist > 0) {
                            lastX = x1;
                            lastY = y1;
                            lastSpan = dist;
                            lastTouchTime = now;
                            lastSpanTime = now;
                            float invDist = 1.0f / dist;
                            lastUnitY = dy * invDist;
                            lastUnitX = dx * invDist;
                            hasTwoFingers = true;
                        }

                        return true;
                    }
                    // Already tracking a gesture: re-anchor on the new finger pair
                    if (isGestureActive) {
                        float x1 = event.getX(0), y1 = event.getY(0);
                        float x2 = event.getX(1), y2 = event.getY(1);
                        float dx = x1 - x2, dy = y1 - y2;
                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        if (dist > 0) {
                            lastX = x1;
                            lastY = y1;
                            lastSpan = dist;
                            lastTouchTime = now;
                            lastSpanTime = now;
                            float invDist = 1.0f / dist;
                            lastUnitY = dy * invDist;
                            lastUnitX = dx * invDist;
                        }
                        return true;
                    }
                    return false;

                case MotionEvent.ACTION_POINTER_UP:
                    if (isGestureActive) {
                        // Set before the index check, so lifting any pointer during an active
                        // gesture skips one MOVE.
                        ignoreNextMove = true;
                        int actionIndex = event.getActionIndex();
                        // Only a lift of one of the first two fingers re-anchors the gesture
                        if (actionIndex == 0 || actionIndex == 1) {
                            int remainingIndex = actionIndex == 0 ? 1 : 0;
                            lastX = event.getX(remainingIndex);
                            lastY = event.getY(remainingIndex);
                            lastTouchTime = now;
                            // During POINTER_UP the lifting pointer is still in the event, so more
                            // than two pointers means at least two remain. The remaining finger is
                            // paired with index 2.
                            if (event.getPointerCount() > 2) {
                                // Pair the remaining finger with the third one for the span
                                float tX = event.getX(2), tY = event.getY(2);
                                float tDx = lastX - tX, tDy = lastY - tY;
                                float tDist = (float) Math.sqrt(tDx * tDx + tDy * tDy);
                                if (tDist > 0) {
                                    lastSpan = tDist;
                                    float invDist = 1.0f / tDist;
                                    lastUnitY = tDy * invDist;
                                    lastUnitX = tDx * invDist;
                                    lastSpanTime = now;
                                }
                            }
                        }
                    }
                    return true;
            }

            return true;
        }

        void endGesture() {
            throw null;
        }

        void startGesture() {
            throw null;
        }

        void onTransform(float speedXAxis, float speedYAxis, float spanScale, float midX, float midY, float radX, float radY, float radYOri) {
            throw null;
        }
    } // end TwoFingerTouchListener

    List<StrokePath> pathItems;
    List<Boolean> textVisible;
    private Bitmap cacheBitmap;
    /**
     * Written by the single-finger listener on every event and used as the time scale for its
     * scroll steps.
     */
    float averageEventInterval;
    float scaleFactor;

    /**
     * Holds the DOWN event and pre-drag MOVE copies of the current single-finger gesture.
     */
    private final List<MotionEvent> pendingEvents = new ArrayList<>();

}
