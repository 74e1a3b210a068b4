/*
 * Runs when the long-press delay that TouchHandler posts runs out. If the gesture was not released
 * or cancelled, the pointer is still inside the press square and editor mode is not 2, it starts a
 * handle drag with haptic feedback.
 */
package com.renratix;

import android.view.HapticFeedbackConstants;

class LongPressRunnable implements Runnable {
    final TouchHandler touchHandler;

    LongPressRunnable(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public void run() {
        if (!this.touchHandler.cancelled) {
            if (this.touchHandler.pressArea.contains(this.touchHandler.rawPoint[0], this.touchHandler.rawPoint[1])) {
                if (this.touchHandler.magnifier.editorView.mode != 2) {
                    this.touchHandler.magnifier.getWindowVisibleDisplayFrame(this.touchHandler.magnifier.windowRect);
                    // Drag floor: the visible frame's bottom minus two buttons and one pixel. The
                    // move branch keeps the handle one button above it.
                    this.touchHandler.maxY = Math.round(this.touchHandler.magnifier.windowRect.bottom - this.touchHandler.magnifier.buttonSize * 2 - 1);
                    this.touchHandler.dragging = true;
                    this.touchHandler.magnifier.dragHandle.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        }
    }
}
