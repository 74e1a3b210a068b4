package com.renratix;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import java.util.List;

/**
 * Holds editing state shared with the touch listeners.
 */
public class PageEditView extends androidx.appcompat.widget.a0_2 {
    boolean locked;
    List<PageItem> pageItems;
    float scale;
    private Bitmap pageBitmap;
    List<TextItem> textItems;
    boolean fixedMatrix = false;
    /**
     * -1 when no text item is selected, else an index into textItems.
     */
    public int selectedIndex = -1;
    /**
     * Values 1 to 4 choose how each pen button is mapped at the down.
     */
    public byte mode = 1;
    public int activeStrokeIndex = -1;
    /**
     * Overwritten with the eraser tool code just before each erase begins.
     */
    int drawStep = 1;
    boolean pendingCommit = false;
    boolean isShapeTouched = false;
    final Matrix cachedMatrix = new Matrix(); //Matrix of the selected item, kept for a later tap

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

    /**
     * Handles every non-finger tool. The pen button pressed at the down picks a tool code that is
     * kept for the whole stroke. -3 strokes, -2 text, -1 select, 1 pan, and above 1 erase with
     * that value as drawStep.
     */
    static class StylusTouchListener implements View.OnTouchListener  {
        private float lastX, lastY;
        private long lastMoveTime;
        private int toolAction;//store the local tool for handling multi buttons
        private float downX, downY;
        private boolean longPressArmed;
        private long downTime;
        private double eventCount;
        private final PageEditView owner;

        public StylusTouchListener(PageEditView owner) {
            this.owner = owner;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long eventTime = event.getEventTime();
            float interval = (float) ((double) (eventTime - downTime) / ++eventCount);//get the total time running / number of event
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case 211: { //pen-specific down action
                    // Cleared on every down so a quick tap never restores a matrix cached by an
                    // earlier stroke; the isIdentity check relies on this reset.
                    owner.isShapeTouched = false;
                    owner.cachedMatrix.reset();
                    downTime = event.getEventTime(); //Init stroke timer
                    eventCount = 1;
                    longPressArmed = true; //Record long press candidate
                    lastX = event.getX(0); //Record origin for long press and tap
                    downX = lastX;
                    lastY = event.getY(0);
                    downY = lastY;
                    int type = event.getToolType(0);
                    if (type == MotionEvent.TOOL_TYPE_FINGER) //Finger touches are not handled here
                        return false;

                    if (!owner.locked) {

                        // A button matches only when both tool type and the exact button state
                        // equal the setting. Any other combination falls through to panning.
                        if (type == AppSettings.button1ToolType && event.getButtonState() == AppSettings.button1ButtonState)
                            switch (owner.mode) {//first pen button
                                case 1:
                                    toolAction = -3;
                                    owner.beginStroke(event, false);
                                    break;
                                case 2:
                                    toolAction = AppSettings.button1ActionMode2;
                                    // A mode 2 setting other than -3, -2 or 1 starts nothing on
                                    // the down, but the code is still passed to later callbacks.
                                    if (toolAction == -3) {
                                        owner.setActivity((byte) 1);
                                        owner.beginStroke(event, false);
                                    } else if (toolAction == -2) {
                                        owner.processTouchInput(event);
                                        if (owner.pendingCommit)
                                            owner.dragTextHandle(event);
                                        else if (owner.selectedIndex != -1) {
                                            owner.handleToolEvent(event);
                                            if (owner.fixedMatrix)
                                                owner.handleSelectUp(event, false);
                                            else {
                                                // The selected item's matrix is saved before
                                                // handleZoomMove changes it. A quick tap writes it
                                                // back, undoing the change. selectedIndex must be a
                                                // valid index into textItems here.
                                                owner.cachedMatrix.set(owner.textItems.get(owner.selectedIndex).matrix);//Setup cache for late use
                                                owner.handleZoomMove(event);
                                            }
                                        } else
                                            owner.isShapeTouched = true;
                                    } else if (toolAction == 1)
                                        owner.beginPan(event);
                                    break;
                                case 3:
                                    toolAction = AppSettings.button1ActionMode3;
                                    if (toolAction == -3) {
                                        owner.setActivity((byte) 1);
                                        owner.beginStroke(event, false);
                                    }
                                    else if (toolAction == -1) {
                                        owner.handleSelection(event);
                                        // Dragging a selection starts only when handleSelection
                                        // left no active stroke.
                                        if (owner.activeStrokeIndex == -1)
                                            owner.beginSelectDrag(event);
                                    } else if (toolAction == 1)
                                        owner.beginPan(event);
                                    break;
                                case 4:
                                    toolAction = AppSettings.button1ActionMode4;
                                    if (toolAction == -3) {
                                        owner.setActivity((byte) 1);
                                        owner.beginStroke(event, false);
                                    } else if (toolAction > 1) {
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else if (toolAction == 1)
                                        owner.beginPan(event);
                                    break;
                            }
                        else if (type == AppSettings.button2ToolType && event.getButtonState() == AppSettings.button2ButtonState)
                            switch (owner.mode) {//second pen button
                                case 1:
                                    toolAction = AppSettings.button2ActionMode1;//local tool value check
                                    if (toolAction > 1) {
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;
                                case 2:
                                    toolAction = AppSettings.button2ActionMode2;
                                    if (toolAction > 1) {
                                        // Mode 2 drops the selection before erasing, and mode 3
                                        // applies pending changes first.
                                        owner.deselect(true);
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;
                                case 3:
                                    toolAction = AppSettings.button2ActionMode3;
                                    if (toolAction > 1) {
                                        owner.applyPendingChanges();
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;
                                case 4:
                                    toolAction = AppSettings.button2ActionMode4;
                                    if (toolAction > 1) {
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;

                            }
                        else if (type == AppSettings.button3ToolType && event.getButtonState() == AppSettings.button3ButtonState) { //third pen button
                            // The third button always selects, switching to mode 3 if needed.
                            if (owner.mode != 3)
                                owner.setActivity((byte) 3);
                            toolAction = -1;
                            owner.beginSelectDrag(event);
                        } else {
                            toolAction = 1;
                            owner.beginPan(event);
                        }
                    } else { //Locked
                        toolAction = 1;
                        owner.beginPan(event);
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                case 213: //pen-specific move action
                    // The first move at or after 150 ms adds the text item, clears the flag and
                    // then falls through to normal move handling.
                    if (owner.isShapeTouched) {
                        if (eventTime - downTime >= 150.0F) {
                            owner.isShapeTouched = false;
                            owner.addTextItem(downX, downY);
                        }
                        else
                            return true;//Ignore the first events
                    }

                    float interval2 = eventTime - lastMoveTime;

                    // The raw event goes to dragTo on every move; moveBy below gets the smoothed
                    // step, and only when position and time both changed.
                    dragTo(event, toolAction);

                    float newLastX = event.getX(0);
                    float newLastY = event.getY(0);
                    float deltax = newLastX - this.lastX;
                    float deltay = newLastY - this.lastY;
                    float distanceCross = (float) Math.sqrt(deltax * deltax + deltay * deltay);
                    if (distanceCross > 0 && interval2 > 0) {
                        float invSqrt = (1 / distanceCross);
                        this.lastX = newLastX;
                        this.lastY = newLastY;
                        lastMoveTime = eventTime;
                        // Step length is speed times the average interval. For example, 6 px in 4
                        // ms is 1.5 px/ms, and with a 10 ms average that gives 15 px along the
                        // unit direction.
                        distanceCross = (distanceCross / interval2) * interval;
                        moveBy(deltax * invSqrt * distanceCross, distanceCross * (deltay * invSqrt), toolAction);
                    }
                    // The long press is decided once, on the first move after 250 ms. The flag is
                    // cleared either way so later moves do not re-check.
                    if (longPressArmed) { //Pen still near the origin after 250ms is a long press
                        if (eventTime - downTime > 250) {
                            float difx = newLastX - downX;
                            float dify = newLastY - downY;
                            // Squared distances are compared so no square root is needed.
                            if (difx * difx + dify * dify < AppSettings.longPressSlopSquared)
                                startLongPress(event, toolAction);
                            longPressArmed = false;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case 212: //pen-specific up action
                    // Still armed means no move came after 250 ms, so the up itself decides
                    // between ending a long press and closing the stroke. Cancel runs before
                    // finish.
                    if (longPressArmed && eventTime - downTime > 250) {
                        float difx = event.getX(0) - downX;
                        float dify = event.getY(0) - downY;
                        if (difx * difx + dify * dify < AppSettings.longPressSlopSquared)
                            endLongPress(event, toolAction);
                        else {
                            cancelStroke(event,toolAction);
                            finishStroke(toolAction);
                        }
                    }
                    else {
                        cancelStroke(event,toolAction);
                        finishStroke(toolAction);
                    }
                    // Runs after the stroke is closed. A tap under 150 ms inside the tap slop
                    // restores the cached matrix, then commits.
                    if (event.getEventTime() - downTime < 150) {//Quick tap
                        float difx = event.getX(0) - downX;
                        float dify = event.getY(0) - downY;
                        if (difx * difx + dify * dify < AppSettings.tapSlopSquared) {
                            if (!owner.cachedMatrix.isIdentity() && owner.selectedIndex!= -1)
                                owner.textItems.get(owner.selectedIndex).matrix.set(owner.cachedMatrix);
                            commitEdit(event,toolAction);
                        }
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    // Mirrors the up handling, but any exception is swallowed.
                    try{
                        if (longPressArmed && eventTime - downTime > 250) {
                            float difx = event.getX(0) - downX;
                            float dify = event.getY(0) - downY;
                            if (difx * difx + dify * dify < AppSettings.longPressSlopSquared)
                                endLongPress(event,toolAction);
                            else {
                                cancelStroke(event,toolAction);
                                finishStroke(toolAction);
                            }
                        }
                        else {
                            cancelStroke(event,toolAction);
                            finishStroke(toolAction);
                        }
                        if (event.getEventTime()-downTime<150) {//Quick tap
                            float difx = event.getX(0) - downX;
                            float dify = event.getY(0) - downY;
                            if (difx * difx + dify * dify < AppSettings.tapSlopSquared) {
                                if (!owner.cachedMatrix.isIdentity() && owner.selectedIndex!= -1)
                                    owner.textItems.get(owner.selectedIndex).matrix.set(owner.cachedMatrix);
                                commitEdit(event,toolAction);
                            }
                        }
                    } catch (Exception e) {}
                    return false;
            }
            return true;
        }
        //Single stylus tool events
        void finishStroke(int action) {
            throw null;
        }

        void cancelStroke(MotionEvent event, int action) {
            throw null;
        }

        void commitEdit(MotionEvent event, int action) {
            throw null;
        }

        void startLongPress(MotionEvent event, int action) {
            throw null;
        }

        void endLongPress(MotionEvent event, int action) {
            throw null;
        }

        void moveBy(float dx, float dy, int action) {
            throw null;
        }

        void dragTo(MotionEvent event, int action) {
            throw null;
        }
    }


    /**
     * Pans with non-finger tools only; finger downs are refused.
     */
    static class PanTouchListener implements View.OnTouchListener  {
        private float lastX, lastY; //position of the last handled event
        private long lastMoveTime;
        private long downTime;
        private double eventCount;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long eventTime = event.getEventTime();
            float interval = (float) ((double) (eventTime - downTime) / ++eventCount);
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case 211: //pen-specific down action
                    // The timer restarts on every down, including finger downs that are then
                    // refused.
                    downTime = eventTime;
                    eventCount=1;
                    if(event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) { //Pan only with non-finger tools
                        lastX=event.getX(0);
                        lastY=event.getY(0);
                        startPan(event);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                case 213: //pen-specific move action
                    float newLastX=event.getX(0);
                    float newLastY=event.getY(0);
                    float deltax=newLastX-lastX;
                    float deltay=newLastY-lastY;
                    float interval2=eventTime-lastMoveTime;
                    float distanceCross= (float) Math.sqrt(deltax*deltax+deltay*deltay);
                    if(distanceCross>0 && interval2>0) {
                        float invSqrt=(1/distanceCross);
                        lastX=newLastX;
                        lastY=newLastY;
                        lastMoveTime=eventTime;
                        // Same smoothing as the stylus path: speed times the average interval
                        // since the down.
                        distanceCross=(distanceCross/interval2)*interval;
                        panBy(deltax*invSqrt*distanceCross, distanceCross*(deltay*invSqrt));
                    }

                    return true;
                case MotionEvent.ACTION_UP:
                case 212: //pen-specific up action
                    // Up ends the pan and returns false.
                    cancelPan();
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        cancelPan();
                    } catch (Exception e) {}
                    return false;
            }
            return true;
        }
        //Pan callbacks
        void cancelPan() {
            throw null;
        }

        void panBy(float dx, float dy) {
            throw null;
        }

        void startPan(MotionEvent event) {
            throw null;
        }
    }

}
