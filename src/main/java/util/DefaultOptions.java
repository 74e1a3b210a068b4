/*
 * PDFs are buffered in main memory only, without temporary files.
 */
package util;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;

/** The settings a PDF is read with. */
public class DefaultOptions
{
	public static MemoryUsageSetting defaults()
	{
		return MemoryUsageSetting.setupMainMemoryOnly();
	}
}
