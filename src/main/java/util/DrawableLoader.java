/*
 * Delegates to ContextCompat.getDrawable, which picks the platform call that the running Android
 * version supports.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** Loads a drawable resource, on every Android version. */
public class DrawableLoader
{
	public static Drawable getDrawable(Context context, int id)
	{
		return ContextCompat.getDrawable(context, id);
	}
}
