/*
 * Copies every byte from one stream to another in 8 KB chunks, and closes only the source.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils
{
	/** Copies in to out and closes in; out stays open (a ZIP takes further entries). */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		finally
		{
			// The source is closed even when a read or write throws.
			in.close();
		}
	}
}
