/*
 * Writes minimal font files, each holding only a name table, plus a file that is not a font, into
 * the fonts folder. It then checks that FontFiles lists only the fonts, sorted by name with the
 * files in matching order, takes extensions from paths, and reads an empty name from the non-font
 * file.
 */
package util;

import com.renratix.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FontFilesTest
{
	/** Writes a font file that holds only a name table with the full name. */
	static File font(String file, int version, String name) throws IOException
	{
		File f = new File(AppSettings.fontsFolder, file);
		// Name strings in this record are stored as UTF-16BE, and DataOutputStream also writes
		// big-endian.
		byte[] text = name.getBytes(StandardCharsets.UTF_16BE);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
		{
			out.writeInt(version);
			// The font has a single table.
			out.writeShort(1);
			// Six zero bytes fill the rest of the 12-byte header after the version and table
			// count.
			out.write(new byte[6]);
			out.writeInt(0x6E616D65);  // "name" at 28
			out.writeInt(0);
			// The table starts at offset 28: a 12-byte header plus one 16-byte table record.
			out.writeInt(28);
			// The table length is a 6-byte table header plus one 12-byte name record plus the
			// string bytes.
			out.writeInt(18 + text.length);
			out.writeShort(0);
			out.writeShort(1);
			// Strings start 18 bytes into the table, right after the single record.
			out.writeShort(18);
			// The name record fields are platform, encoding, language, name id, string length, and
			// a string offset of 0.
			for (int v : new int[]{3, 1, 0x409, 4, text.length, 0})
				out.writeShort(v);
			out.write(text);
		}
		return f;
	}

	@Test
	public void theFontsOfTheFontsFolderAreListedByNameInOrder() throws IOException
	{
		AppSettings.initialize(RuntimeEnvironment.getApplication());
		new File(AppSettings.fontsFolder).mkdirs();
		File serif = font("c.ttf", 0x00010000, "Test Serif");
		File sans = font("d.otf", 0x4F54544F, "Test Sans");
		assertTrue(new File(AppSettings.fontsFolder, "notes.txt").createNewFile());

		List<String> names = new ArrayList<>();
		List<File> files = new ArrayList<>();
		FontFiles.loadFontList(names, files);
		// Sans comes before Serif by name, even though its file d.otf sorts after c.ttf.
		assertEquals(Arrays.asList("Test Sans", "Test Serif"), names);
		assertEquals(Arrays.asList(sans, serif), files);
		assertEquals("otf", FontFiles.getFileExtension(sans.getPath()));
		assertEquals("ttf", FontFiles.getFileExtension(serif.getPath()));
		// notes.txt is skipped by the listing above, and reading a name from it gives an empty
		// string.
		assertEquals("", FontFiles.readFontName(AppSettings.fontsFolder + "notes.txt"));
	}
}
