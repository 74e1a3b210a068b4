/*
 * Reads font file headers directly: readFontName walks the sfnt table directory to the name table,
 * loadFontList uses it to list and sort the fonts folder, and getFileExtension checks only the
 * first tag. Files that cannot be read or carry no usable name give "" and are skipped from the
 * list.
 */
package util;

import com.renratix.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The fonts of the fonts folder, AppSettings.fontsFolder, known by the names they carry. */
public class FontFiles
{
	/**
	 * Fills names and files, in step, with the fonts of the fonts folder, ordered by name. Files
	 * that are no TrueType or OpenType font are left out.
	 */
	public static void loadFontList(List<String> names, List<File> files)
	{
		File[] list = new File(AppSettings.fontsFolder).listFiles();
		// A missing or unreadable folder leaves both lists as they were.
		if (list == null)
			return;
		List<String> sortedNames = new ArrayList<>();
		List<File> sortedFiles = new ArrayList<>();
		for (File file : list)
		{
			String name = readFontName(file.getAbsolutePath());
			if (name.isEmpty())
				continue;
			int index = 0;
			// Insertion sort ignoring case; an equal name goes after those already placed, so
			// equals keep folder order. Results are appended to whatever the lists already hold.
			while (index < sortedNames.size() && sortedNames.get(index).compareToIgnoreCase(name) <= 0)
				index++;
			sortedNames.add(index, name);
			sortedFiles.add(index, file);
		}
		names.addAll(sortedNames);
		files.addAll(sortedFiles);
	}

	/**
	 * The full name (name id 4, else the family name, id 1) in the name table of a TrueType or
	 * OpenType font, or of the first font of a collection; "" when the file is no such font.
	 */
	public static String readFontName(String path)
	{
		try (RandomAccessFile file = new RandomAccessFile(path, "r"))
		{
			long base = 0;
			if (file.readInt() == 0x74746366) // "ttcf": a collection
			{
				// A collection header holds the tag, version and font count; the first font's
				// offset follows at 12.
				file.seek(12);
				base = file.readInt() & 0xFFFFFFFFL;
				file.seek(base);
				// Skips that font's sfnt version, so reading goes on as for a single font.
				file.readInt();
			}
			// numTables; the table records follow from 12 bytes in, 16 bytes each: tag, checksum,
			// offset, length.
			int tableCount = file.readUnsignedShort();
			long nameTable = -1;
			for (int i = 0; i < tableCount; i++)
			{
				file.seek(base + 12 + 16 * i);
				if (file.readInt() == 0x6E616D65) // "name"
				{
					// Skips the checksum.
					file.readInt();
					nameTable = file.readInt() & 0xFFFFFFFFL;
					break;
				}
			}
			if (nameTable < 0)
				return "";
			// Skips the format; the record count and the start of string storage follow.
			file.seek(nameTable + 2);
			int recordCount = file.readUnsignedShort();
			long strings = nameTable + file.readUnsignedShort();
			String best = "";
			int bestRank = 0;
			for (int i = 0; i < recordCount; i++)
			{
				// Each name record is 12 bytes: platform, encoding, language, name id, length,
				// offset.
				file.seek(nameTable + 6 + 12 * i);
				int platform = file.readUnsignedShort();
				file.readUnsignedShort();
				int language = file.readUnsignedShort();
				int nameId = file.readUnsignedShort();
				int length = file.readUnsignedShort();
				int offset = file.readUnsignedShort();
				if (nameId != 4 && nameId != 1)
					continue;
				// The full name before the family name; Windows English, then Unicode or Windows,
				// then Macintosh names.
				int rank = (nameId == 4 ? 4 : 0) + (platform == 3 && language == 0x409 ? 3 : platform == 1 ? 1 : 2);
				if (rank <= bestRank)
					continue;
				byte[] bytes = new byte[length];
				file.seek(strings + offset);
				file.readFully(bytes);
				// Macintosh strings are read as single bytes, all others as UTF-16 big-endian.
				best = new String(bytes, platform == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16BE);
				bestRank = rank;
			}
			return best.trim();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/** The file-name extension that the font in the file takes: "otf", "ttc" or "ttf". */
	public static String getFileExtension(String path)
	{
		try (RandomAccessFile file = new RandomAccessFile(path, "r"))
		{
			int tag = file.readInt();
			if (tag == 0x4F54544F) // "OTTO": OpenType with CFF outlines
				return "otf";
			// "ttcf", the collection tag.
			if (tag == 0x74746366)
				return "ttc";
		}
		catch (IOException e)
		{
			// read as TrueType
		}
		// Any other tag, or a failed read, counts as TrueType.
		return "ttf";
	}
}
