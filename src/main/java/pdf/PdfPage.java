/*
 * Reads a page's rotation and crop box size; size ignores the rotation, so callers swap width and
 * height for 90 or 270.
 */
package pdf;

import com.tom_roush.pdfbox.pdmodel.PDPage;

/** One page of a PdfDocument. */
public class PdfPage
{
	/** A page size in points. */
	public record Size(float width, float height) { }

	private final PDPage page;

	PdfPage(PDPage page)
	{
		this.page = page;
	}

	/** Degrees the page is turned when shown: 0, 90, 180 or 270. */
	public int rotation()
	{
		// The double modulo brings negative values into range: -90 gives 270.
		return ((page.getRotation() % 360) + 360) % 360;
	}

	/** The page size as drawn, before the rotation. */
	public Size size()
	{
		return new Size(page.getCropBox().getWidth(), page.getCropBox().getHeight());
	}
}
