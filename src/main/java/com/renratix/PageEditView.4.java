package com.renratix;

import android.view.MotionEvent;
import android.view.View;

/**
 * Second version of the two-finger pan/zoom/rotate listener, kept out of the build: it starts only
 * when three fingers are down. PageView keeps TwoFingerTouchListener, which starts on two.
 */
public class PageView extends androidx.appcompat.widget.AppCompatEditText {
    static class TwoFingerTransformListener implements View.OnTouchListener {
        private long downTime;
        private double eventCount;
        private boolean transformActive = false; //Both fingers down - zoom/pan/rotate
        private long pinchStartTime, lastMoveTime; //For two-finger gesture velocities
        private float scaleRate; //Velocity of the first finger
        private float rotateSinRate, rotateCosRate; //Sin and Cos of the first finger's direction
        private float pinchStartDistance; //Two-finger gesture distance
        private float pinchCenterX, pinchCenterY;
        private float lastSin, lastCos; //Sin and Cos for two-finger gesture angle
        private boolean pinchRecognized; //Skip the next move after a finger is lifted

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long eventTime = event.getEventTime();
            // Average time between events since the down, counted before the down branch resets
            // the timer. It scales each velocity into one step, e.g. 160 ms over 8 events gives 20
            // ms.
            float interval = (float)((double)(eventTime - downTime) / ++eventCount);
            if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) {
                downTime = event.getEventTime(); //Init stroke timer
                eventCount=1;
                transformActive = false;
                // Only finger streams are accepted; any other tool's down is left to the view's
                // own handling.
                return event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
            } else if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN) {
                //start the gesture if more fingers come down within 75ms of the first one
                if (eventTime - downTime < 75 && event.getPointerCount() > 2 || transformActive) {
                    float touch0x = event.getX(0);
                    float touch0y = event.getY(0);
                    float touch1x = event.getX(1);
                    float touch1y = event.getY(1);
                    //Use first two fingers even if more than two down
                    float dx = touch0x - touch1x;
                    float dy = touch0y - touch1y;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    // Two pointers at the same spot would divide by zero, so the gesture is not
                    // started.
                    if (distance > 0) {
                        pinchCenterX = touch0x;
                        pinchCenterY = touch0y;
                        pinchStartDistance = distance;
                        lastMoveTime = eventTime; //For first level prediction
                        pinchStartTime = eventTime; //For second level prediction
                        // Reciprocal of the spacing; it turns dx and dy into the unit direction
                        // from finger 1 to finger 0. For example, dx 30 and dy 40 give distance
                        // 50, sin 0.8 and cos 0.6.
                        float sqrt = 1.0F / distance;
                        lastSin = dy * sqrt;
                        lastCos = dx * sqrt;
                        transformActive = true;
                        beginGesture();
                    }
                }
                return true;
            } else if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP) {
                if(transformActive) {
                    pinchRecognized=true;
                    // The lifted pointer is still present in this event, so index 2 is the finger
                    // that becomes index 1 on later moves. Lifting any pointer from index 2 up
                    // leaves the tracking unchanged.
                    switch (event.getActionIndex()){
                        case 0: {
                            //The finger left down becomes the tracked one
                            pinchCenterX = event.getX(1);
                            pinchCenterY = event.getY(1);
                            lastMoveTime = eventTime; //For first level prediction
                            // With only two pointers down, the pinch baseline stays as it was.
                            // Later moves see one pointer and only pan.
                            if (event.getPointerCount() > 2) {
                                //Third finger still down: measure against it
                                float dx = pinchCenterX - event.getX(2);
                                float dy = pinchCenterY - event.getY(2);
                                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                                if (distance > 0) {
                                    pinchStartDistance = distance;
                                    float sqrt = 1.0F / distance;
                                    lastSin = dy * sqrt;
                                    lastCos = dx * sqrt;
                                    pinchStartTime = eventTime; //For second level prediction
                                }
                            }
                        } break;
                        case 1:{
                            pinchCenterX = event.getX(0);
                            pinchCenterY = event.getY(0);
                            lastMoveTime = eventTime; //For first level prediction
                            if (event.getPointerCount() > 2) {
                                //Third finger still down: measure against it
                                float dx = pinchCenterX - event.getX(2);
                                float dy = pinchCenterY - event.getY(2);
                                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                                if (distance > 0) {
                                    pinchStartDistance = distance;
                                    float sqrt = 1.0F / distance;
                                    lastSin = dy * sqrt;
                                    lastCos = dx * sqrt;
                                    pinchStartTime = eventTime; //For second level prediction
                                }
                            }
                        } break;
                    }
                }
            } else if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_MOVE) {
                // Before the gesture starts, moves are claimed only within 75 ms of the down,
                // keeping the stream open until a third pointer arrives.
                if (!transformActive) //First event after both fingers down
                    return (eventTime -  downTime < 75);
                if (pinchRecognized) {
                    pinchRecognized=false;
                    return true;
                }//first move after a finger is lifted is ignored so the view doesnt jump
                if(event.getPointerCount()>1) {
                    boolean moved = false;
                    //movement of the first finger
                    float currentX = event.getX(0);
                    float currentY = event.getY(0);
                    float deltaX = currentX - pinchCenterX;
                    float deltaY = currentY - pinchCenterY;
                    float interval1 = eventTime - lastMoveTime;
                    float distance= (float) Math.sqrt(deltaX*deltaX+deltaY*deltaY);
                    if (distance != 0 && interval1 != 0) {
                        float sqrt = 1 / distance;
                        // Despite its name this is the first finger's speed in px per ms. Speed
                        // times the average interval gives the pan length along the unit
                        // direction, e.g. 1.5 px/ms times 16 ms is 24 px.
                        scaleRate = distance / interval1;
                        rotateSinRate = deltaY * sqrt;
                        rotateCosRate = deltaX * sqrt;
                        pinchCenterX = currentX;
                        pinchCenterY = currentY;
                        lastMoveTime = eventTime; //For first level prediction
                        moved = true;
                    }
                    //zoom and rotation from the line between the first two fingers
                    float touch1x = event.getX(1);
                    float touch1y = event.getY(1);
                    deltaX = currentX - touch1x;
                    deltaY = currentY - touch1y;
                    interval1 = eventTime - pinchStartTime;
                    distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    // Zoom factor is 1 plus 0.02 times the change in finger spacing per ms. For
                    // example, spacing growing 10 px over 20 ms gives 1.01. When the interval is
                    // zero the value is discarded by the check below.
                    float scale = (distance - pinchStartDistance) / interval1 * 0.02F + 1.0F;
                    // Without a usable spacing or interval, only the first finger's translation is
                    // applied, with unit scale and no rotation.
                    if (distance == 0 || interval1 == 0) {
                        if (moved)
                            applyTransform(scaleRate * interval * rotateCosRate, scaleRate * interval * rotateSinRate, 1, 0, 0, 0, 1, 0);
                        return true;
                    }
                    // The rotation passed on is the angle change since the last move. Its sine is
                    // newSin*lastCos - newCos*lastSin and its cosine is lastCos*newCos +
                    // newSin*lastSin, pivoting on the midpoint of the two fingers.
                    float sqrt = 1.0F / distance;
                    float newSin = deltaY * sqrt;
                    float newCos = deltaX * sqrt;
                    if (moved)
                        applyTransform(scaleRate * interval * rotateCosRate, scaleRate * interval * rotateSinRate, scale, (currentX + touch1x) * 0.5F, 0.5F * (currentY + touch1y), newSin * lastCos - newCos * lastSin, lastCos * newCos + newSin * lastSin, lastSin);
                    else
                        applyTransform(0, 0, scale, (currentX + touch1x) * 0.5F, 0.5F * (currentY + touch1y), newSin * lastCos - newCos * lastSin, lastCos * newCos + newSin * lastSin, lastSin);
                    // The baseline moves forward on every move, so scale and rotation are
                    // increments per event, not totals since the gesture began.
                    lastSin = newSin;
                    lastCos = newCos;
                    pinchStartDistance = distance;
                    pinchStartTime = eventTime;
                }
                else {
                    // Single pointer left after a lift: pan only, using the same speed times
                    // average interval rule.
                    float currentX = event.getX(0);
                    float currentY = event.getY(0);
                    float deltaX = currentX - pinchCenterX;
                    float deltaY = currentY - pinchCenterY;
                    float difference = eventTime - lastMoveTime;
                    float distant= (float) Math.sqrt(deltaX*deltaX+deltaY*deltaY);
                    if(distant != 0 && difference != 0) { //Ignore if no change in location or in time
                        float sqrt = (float) (1/distant);
                        scaleRate=distant/difference;
                        rotateSinRate=deltaY*sqrt;
                        rotateCosRate=deltaX*sqrt;
                        pinchCenterX=currentX;
                        pinchCenterY=currentY;
                        lastMoveTime = eventTime; //For first level prediction
                        applyTransform(scaleRate * interval * rotateCosRate, scaleRate * interval * rotateSinRate, 1, 0, 0, 0, 1, 0);
                    }
                }
            } else if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP) {
                if(transformActive)
                    endGesture();
                return false;
            } else if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_CANCEL) {
                // Exceptions from ending the gesture on cancel are swallowed.
                try {
                    if(transformActive)
                        endGesture();
                } catch (Exception e) {}
                return false;
            }
            return true;
        }
        //Two-finger gesture callbacks
        void endGesture() {
            throw null;
        }

        void beginGesture() {
            throw null;
        }

        void applyTransform(float dx, float dy, float dz, float px, float py,
                            float r0, float r1, float r2) {
            throw null;
        }
    }
}
