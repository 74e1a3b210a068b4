/*
 * Turns touches on the magnifier handle into taps and long-press drags that set the magnifier's
 * height. A down records a press square, arms LongPressRunnable and attaches a
 * ToggleClickListener; a release within 300 ms clicks it. Once the runnable sets dragging, moves
 * slide the handle by its bottom margin, and the release stores the offset for the current
 * orientation and calls setHeight. Every event is consumed, and while the editor is locked only
 * the lock notice is shown.
 */
package com.renratix;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import util.BitmapCache;

class TouchHandler implements View.OnTouchListener {
    /**
     * Event time of the last down; a release less than 300 ms later counts as a tap.
     */
    long downTime;
    boolean dragging;
    /**
     * Raw y of the handle while dragging, as clamped by the move branch.
     */
    float draggedY;
    final float[] rawPoint;
    /**
     * Square of side buttonSize centred on the down point; the long press fires only if rawPoint
     * is still inside it.
     */
    final RectF pressArea;
    /**
     * Set by LongPressRunnable when a drag starts; the move and release arithmetic measures the
     * height from it.
     */
    int maxY;
    final ViewMagnifier magnifier;
    final int longPressTimeout;
    /**
     * Set on release or cancel, so a queued long press that still runs does nothing.
     */
    boolean cancelled;
    private final Runnable longPressRunnable;

    TouchHandler(ViewMagnifier m) {
        magnifier = m;
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        pressArea = new RectF();
        rawPoint = new float[2];
        dragging = false;
        longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!magnifier.editorView.locked) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Drops a long press still pending from an earlier gesture before arming a new
                    // one.
                    magnifier.removeCallbacks(longPressRunnable);
                    rawPoint[0] = event.getRawX();
                    rawPoint[1] = event.getRawY();
                    // Example: buttonSize 100 and a down at raw (500, 1200) give the square
                    // 450..550 by 1150..1250.
                    float half = magnifier.buttonSize * 0.5f;
                    pressArea.set(rawPoint[0] - half, rawPoint[1] - half, rawPoint[0] + half, rawPoint[1] + half);
                    downTime = event.getEventTime();
                    dragging = false;
                    cancelled = false;
                    magnifier.postDelayed(longPressRunnable, longPressTimeout);
                    view.setOnClickListener(new ToggleClickListener(this));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // Upper stop: the visible frame's top plus topOffset plus half a button.
                        float dragY = magnifier.windowRect.top + AppSettings.topOffset + magnifier.buttonSize * 0.5f;
                        // draggedY is the raw y minus one button, held between dragY and maxY
                        // minus one button. Example: with maxY 1799, button 100, dragY 100 and raw
                        // y 1000, draggedY is 900.
                        draggedY = Math.min(maxY - magnifier.buttonSize, Math.max(dragY, Math.min(event.getRawY() - magnifier.buttonSize, maxY - magnifier.buttonSize)));
                        // The bottom margin moves the handle by the height change. With viewHeight
                        // 600 the example gives 1799 - 900 + 50 - 600 = 349.
                        BitmapCache.setMargins(magnifier.dragHandle, 0, 0, 0, Math.round(maxY - draggedY + magnifier.buttonSize * 0.5f - magnifier.viewHeight));
                        magnifier.dragHandle.requestLayout();
                    } else {
                        // Without a drag, moves only update the point that the long press tests
                        // against pressArea.
                        rawPoint[0] = event.getRawX();
                        rawPoint[1] = event.getRawY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    try {
                        cancelled = true;
                        magnifier.removeCallbacks(longPressRunnable);
                        BitmapCache.setMargins(magnifier.dragHandle, 0, 0, 0, 0);
                        magnifier.dragHandle.requestLayout();
                        // The click comes before dragging is cleared, so ToggleClickListener
                        // ignores a tap that ends a drag.
                        if (event.getEventTime() - downTime < 300) {
                            view.performClick();
                        }
                        if (dragging) {
                            dragging = false;
                            SharedPreferences.Editor pEditor = AppSettings.preferences.edit();
                            // In the example the stored offset is 900 - 1799 + 50 - 50 = -899.
                            if (AppSettings.screenWidth < AppSettings.screenHeight) {
                                // Portrait
                                pEditor.putInt("EditorMagnifierButtonPositionYPortrait", Math.round(draggedY - maxY + AppSettings.topOffset - magnifier.buttonSize * 0.5f));
                            } else {
                                // Landscape
                                pEditor.putInt("EditorMagnifierButtonPositionYLandscape", Math.round(draggedY - maxY + AppSettings.topOffset - magnifier.buttonSize * 0.5f));
                            }
                            pEditor.apply();
                            // The new height is maxY - draggedY + half a button; initSizes reads it
                            // back as topOffset minus the stored offset.
                            magnifier.setHeight(Math.round(maxY - draggedY + magnifier.buttonSize * 0.5f));
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        cancelled = true;
                        dragging = false;
                        magnifier.removeCallbacks(longPressRunnable);
                        BitmapCache.setMargins(magnifier.dragHandle, 0, 0, 0, 0);
                        magnifier.dragHandle.requestLayout();
                    } catch (Exception ignored) {
                    }
                    break;
            }
        } else {
            AppSettings.notifyLocked(view.getContext());
        }
        return true;
    }
}
