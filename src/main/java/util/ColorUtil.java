/*
 * Small helpers for colour brightness, length text, and loading a bitmap from a file scaled to a
 * box.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ColorUtil
{
	/** Whether the colour is light, so that dark icons and text on it stay readable. */
	public static boolean isLight(int color)
	{
		// Weighted luma from 0 to 255: white is 255 and light, pure red about 76 and dark.
		return 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color) > 160;
	}

	/** A stored length (points) in the unit (2 cm, else in), as text. */
	public static String formatLength(int points, byte unit)
	{
		// The text of toDisplaySize: 595 points in centimetres gives "21.0".
		return String.valueOf(BitmapCache.toDisplaySize(points, unit));
	}

	/** The image file at path scaled to fit width by height, or null when there is none. */
	public static Bitmap loadBitmap(String path, int width, int height)
	{
		Bitmap bitmap;
		try (InputStream in = new FileInputStream(path))
		{
			// The whole image is decoded at full size before scaling.
			bitmap = BitmapFactory.decodeStream(in);
		}
		catch (IOException e)
		{
			return null;
		}
		// decodeStream gives null for data that is no image.
		if (bitmap == null)
			return null;
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Fits inside the box; each side stays at least 1 pixel.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
