/*
 * Wraps a PDFBox document: open loads it from a stream, page hands out PdfPage wrappers over the
 * loaded pages, and close frees the document once reading is done.
 */
package pdf;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.io.InputStream;

/** A PDF read from a stream: its pages and their sizes. */
public class PdfDocument
{
	private final PDDocument document;

	private PdfDocument(PDDocument document)
	{
		this.document = document;
	}

	/** Reads the PDF and closes the stream. */
	public static PdfDocument open(InputStream in, MemoryUsageSetting options) throws IOException
	{
		try
		{
			return new PdfDocument(PDDocument.load(in, options));
		}
		finally
		{
			// The stream is closed even when loading fails.
			in.close();
		}
	}

	public int pageCount()
	{
		return document.getNumberOfPages();
	}

	public PdfPage page(int index)
	{
		// Index counts from 0; each call makes a new wrapper.
		return new PdfPage(document.getPage(index));
	}

	public void close() throws IOException
	{
		document.close();
	}
}
