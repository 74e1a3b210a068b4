/*
 * Stand-in, for tests only: a Robolectric shadow of android.graphics.pdf.PdfDocument, whose native
 * PDF writer Robolectric does not implement. Each page is a bitmap of the page size (one pixel a
 * point) that the app's own drawing code draws on; finishPage puts it on a page of that size in a
 * pdfbox-android document, and writeTo saves that document, so the file is a real PDF with the
 * pages drawn. Registered in src/test/resources/robolectric.properties; named in README's "Stand-ins".
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
	private final PDDocument document = new PDDocument();
	private final Map<PdfDocument.Page, Bitmap> bitmaps = new HashMap<>();

	@Implementation
	protected void __constructor__()
	{
	}

	/**
	 * Android throws IllegalStateException if a page is still open or the document is closed; this
	 * stub checks neither.
	 */
	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info)
	{
		Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
		PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
		bitmaps.put(page, bitmap);
		return page;
	}

	@Implementation
	protected void finishPage(PdfDocument.Page page) throws IOException
	{
		// A page that is not open gives a NullPointerException here, where Android throws
		// IllegalStateException.
		Bitmap bitmap = bitmaps.remove(page);
		PDPage pdfPage = new PDPage(new PDRectangle(bitmap.getWidth(), bitmap.getHeight()));
		document.addPage(pdfPage);
		try (PDPageContentStream content = new PDPageContentStream(document, pdfPage))
		{
			content.drawImage(LosslessFactory.createFromImage(document, bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		bitmap.recycle();
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException
	{
		document.save(out);
	}

	@Implementation
	protected void close() throws IOException
	{
		document.close();
	}
}
