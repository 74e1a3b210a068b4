package util;

import android.graphics.Color;

public class ColorUtil
{
	/** Whether the colour is light, so that dark icons and text on it stay readable. */
	public static boolean isLight(int color)
	{
		return 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color) > 160;
	}
}
