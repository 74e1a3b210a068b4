/*
 * Converts page sizes between points and the user's unit, writes blank single-colour PDF pages and
 * loads images scaled to a box. toDisplaySize and toStoredSize undo each other up to rounding,
 * both built on pointsPerUnit; loadScaled keeps a copy of the image file and decodes from it.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.renratix.AppSettings;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;

import files.FileUtils;

/** Page size units, blank page backgrounds, scaled bitmaps and view margins. */
public class BitmapCache
{
	/** Points per unit: 1 is the inch, any other unit the centimetre. */
	static float pointsPerUnit(byte unit)
	{
		// 72 points per inch, about 28.35 per centimetre.
		return unit == 1 ? 72f : 72f / 2.54f;
	}

	/** A stored size (points) in the unit, rounded as the size presets are written (21.0 cm, 8.5 in). */
	public static float toDisplaySize(int points, byte unit)
	{
		float scale = unit == 1 ? 100f : 10f;
		// Example: 595 points in centimetres is 20.99, which times 10 rounds to 210, giving 21.0;
		// 612 points in inches is 8.5.
		return Math.round(points / pointsPerUnit(unit) * scale) / scale;
	}

	/** A size in the unit as stored (points). */
	public static int toStoredSize(float value, byte unit)
	{
		// The way back: 21.0 cm is 595.3 points, stored as 595.
		return Math.round(value * pointsPerUnit(unit));
	}

	/** An area in square units as square points. */
	public static float convertArea(float area, byte unit)
	{
		// The factor is squared because both sides scale.
		return area * pointsPerUnit(unit) * pointsPerUnit(unit);
	}

	/** {width, height} of the given area with the aspect ratio of width by height. */
	public static int[] fitDimensions(int width, int height, float area)
	{
		// The product is taken in double so that large sizes cannot overflow int. Example: 3 by 4
		// with area 1200 scales by 10 to {30, 40}.
		double scale = Math.sqrt(area / ((double) width * height));
		return new int[] {(int) Math.round(width * scale), (int) Math.round(height * scale)};
	}

	/** Writes a one-page PDF of width by height points filled with color. */
	public static void createBlankPdf(int width, int height, int color, String path) throws IOException
	{
		PDDocument document = new PDDocument();
		try
		{
			PDPage page = new PDPage(new PDRectangle(width, height));
			document.addPage(page);
			PDPageContentStream content = new PDPageContentStream(document, page);
			// The red, green and blue parts of the packed colour, 0 to 255 each; alpha is dropped.
			content.setNonStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
			content.addRect(0, 0, width, height);
			content.fill();
			// The content stream must be closed before the document is saved.
			content.close();
			document.save(new File(path));
		}
		finally
		{
			document.close();
		}
	}

	/** Copies the image at uri into copyTo and decodes it to fit width by height. */
	public static Bitmap loadScaled(Uri uri, File copyTo, int width, int height) throws IOException
	{
		// From here on the copy is decoded, because the uri stream can be read only once.
		FileUtils.writeStream(AppSettings.contentResolver.openInputStream(uri), copyTo);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copyTo.getAbsolutePath(), options);
		// A bounds-only decode leaves the sizes unset for data that is no image.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			throw new IOException("Not an image: " + uri);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles while the halved image still covers the box: 4000 by 3000 into 1000 by 750 stops
		// at 4, decoding 1000 by 750.
		while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(copyTo.getAbsolutePath(), options);
		if (bitmap == null)
			throw new IOException("Not an image: " + uri);
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Exact fit after the coarse sampling; Math.max keeps each side at least 1 pixel.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static void setMargins(View view, int left, int top, int right, int bottom)
	{
		// The cast needs a parent whose layout params carry margins.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.setMargins(left, top, right, bottom);
	}
}
