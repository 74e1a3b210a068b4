/*
 * Holds one PDF for the whole app in static fields: open replaces any open document, the page
 * methods read from it, and close releases it. Every page method needs a successful open first, as
 * document and renderer are null otherwise. Rendering builds on the page size, and thumbnails
 * build on rendering.
 */
package tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.renratix.AppSettings;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.rendering.RenderDestination;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.DefaultOptions;

/** The one PDF that is open for rendering: open, count and size its pages, render them, close. */
public class PdfReader
{
	private static PDDocument document;
	private static PDFRenderer renderer;

	public static void open(File file) throws IOException
	{
		// Closing first means a failed load leaves no document open rather than the old one.
		close();
		document = PDDocument.load(file, DefaultOptions.defaults());
		renderer = new PDFRenderer(document);
	}

	public static void open(Uri uri) throws IOException
	{
		close();
		InputStream in = AppSettings.contentResolver.openInputStream(uri);
		try
		{
			document = PDDocument.load(in, DefaultOptions.defaults());
		}
		finally
		{
			// Closed in finally, so the content stream is released even when loading fails.
			in.close();
		}
		// Only reached when loading worked.
		renderer = new PDFRenderer(document);
	}

	public static void close() throws IOException
	{
		if (document != null)
			document.close();
		// Cleared in every case, so no later call reaches a closed document.
		document = null;
		renderer = null;
	}

	public static int getPageCount()
	{
		return document.getNumberOfPages();
	}

	/** {width, height} of the page in points, as shown (rotation applied). */
	public static int[] getPageSize(int index)
	{
		PDPage page = document.getPage(index);
		int width = Math.round(page.getCropBox().getWidth());
		int height = Math.round(page.getCropBox().getHeight());
		// 90 and 270 (and -90) turn the page on its side, so width and height trade places: 612 by
		// 792 at 90 gives {792, 612}.
		if (page.getRotation() % 180 != 0)
			return new int[] {height, width};
		return new int[] {width, height};
	}

	/** The page on white, scaled to fit width by height pixels; forPrint renders as for printing. */
	public static Bitmap renderPage(int index, int width, int height, boolean forPrint) throws IOException
	{
		int[] size = getPageSize(index);
		// Fits inside the box: 612 by 792 into 1080 by 1920 takes min(1.76, 2.42) = 1.76.
		float scale = Math.min((float) width / size[0], (float) height / size[1]);
		Bitmap page = renderer.renderImage(index, scale, ImageType.ARGB,
				forPrint ? RenderDestination.PRINT : RenderDestination.VIEW);
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		// Pages render with transparency; drawing them on white keeps empty areas white.
		bitmap.eraseColor(Color.WHITE);
		new Canvas(bitmap).drawBitmap(page, 0, 0, null);
		return bitmap;
	}

	/** Writes the page as a PNG whose longer side is size pixels. */
	public static void saveThumbnail(int index, int size, String path) throws IOException
	{
		// A square box fits the longer side to size.
		Bitmap bitmap = renderPage(index, size, size, false);
		OutputStream out = new FileOutputStream(path);
		try
		{
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
	}

	/** Writes the page alone as a PDF file. */
	public static void savePage(int index, String path) throws IOException
	{
		PDDocument page = new PDDocument();
		try
		{
			// The new document is closed in finally, whether saving worked or not.
			page.importPage(document.getPage(index));
			page.save(new File(path));
		}
		finally
		{
			page.close();
		}
	}
}
