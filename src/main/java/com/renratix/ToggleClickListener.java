/*
 * Handles a short tap on the magnifier handle, issued by TouchHandler. When mode is not 1 it pins
 * and activates the magnifier; when mode is 1 it toggles the pin and hides the magnifier on unpin.
 * Either way it then refits or redraws the page.
 */
package com.renratix;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final TouchHandler touchHandler;

    ToggleClickListener(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public void onClick(View view) {
        if (!this.touchHandler.magnifier.editorView.locked) {
            // A tap that ends a drag does nothing, because TouchHandler issues the click before it
            // clears dragging.
            if (!this.touchHandler.dragging) {
                if (this.touchHandler.magnifier.editorView.mode != 1) {
                    this.touchHandler.magnifier.pinned = true;
                    this.touchHandler.magnifier.editorView.setActivity((byte) 1);
                } else {
                    ViewMagnifier viewMagnifier = this.touchHandler.magnifier;
                    boolean nowPinned = !this.touchHandler.magnifier.pinned;
                    viewMagnifier.pinned = nowPinned;
                    if (!nowPinned) {
                        this.touchHandler.magnifier.editorView.isMagnifierShown = false;
                        this.touchHandler.magnifier.updateVisibility();
                    }
                    this.touchHandler.magnifier.editorView.setActivity((byte) 1);
                }
                // After the state change the page is redrawn, or refitted instead when bindToPage
                // is set.
                if (this.touchHandler.magnifier.editorView.bindToPage) {
                    this.touchHandler.magnifier.editorView.fitPageToView();
                } else {
                    this.touchHandler.magnifier.editorView.invalidate();
                }
            }
        } else {
            AppSettings.notifyLocked(view.getContext());
        }
    }
}
