/*
 * Static wrapper that builds a Toast with Android's Toast.makeText and returns it without showing
 * it.
 */
package app.selectionbar;

import android.content.Context;
import android.widget.Toast;

public class Toaster
{
	public static Toast makeText(Context context, CharSequence text, int duration)
	{
		return Toast.makeText(context, text, duration);
	}
}
