/*
 * Single-method callback through which the toolbar views pass their raw touch events to the code
 * that decides what each tap does.
 */
package app.selectionbar;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gets the touch events a toolbar view forwards from its setOnPressListener: every event of a
 * gesture from ACTION_DOWN on, until onTouch returns false.
 */
public interface OnPressCallback
{
	boolean onTouch(View view, MotionEvent event);
}
