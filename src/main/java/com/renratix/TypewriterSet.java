/*
 * Reads and writes a set of typewriters with their colours and sizes, kept as parallel arrays of
 * one length. read checks the header, reads past the format number, and resolves each entry's font
 * by name against the caller's parallel lists names and files, storing an embedded font that is
 * not yet known. write emits the same fields in the same order and embeds font files only on
 * request. Both close the stream they are given.
 */
package com.renratix;

import android.graphics.Typeface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import files.FileUtils;

/**
 * Typewriters with their colours and sizes, as a typewriter file holds them: the app's header,
 * the format, the count, then for each the font's name and file name, the colour, the size and,
 * when written with its font, the font file.
 */
class TypewriterSet
{
	final TextBlock[] typewriters;
	final int[] colors;
	final float[] sizes;

	TypewriterSet(int count)
	{
		typewriters = new TextBlock[count];
		colors = new int[count];
		sizes = new float[count];
	}

	/**
	 * Reads a typewriter file. A font named in names is taken from files; a font the file holds
	 * and names lacks is written to the fonts folder and added to both lists.
	 */
	static TypewriterSet read(InputStream stream, List<String> names, List<File> files) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		try
		{
			byte[] header = new byte[8];
			in.readFully(header);
			if (!Arrays.equals(header, AppSettings.fileHeader))
				throw new IOException("Incorrect file header.");
			in.readInt();
			TypewriterSet set = new TypewriterSet(in.readInt());
			for (int i = 0; i < set.typewriters.length; i++)
			{
				String name = in.readUTF();
				String fileName = in.readUTF();
				set.colors[i] = in.readInt();
				set.sizes[i] = in.readFloat();
				int font = names.indexOf(name);
				// A font is matched by its name only; an empty path means the default typeface
				// below.
				String path = font == -1 ? "" : files.get(font).getPath();
				if (in.readBoolean())
				{
					int length = in.readInt();
					// The embedded bytes of a known font are read and dropped, so the stream stays
					// aligned with the next entry.
					if (font != -1)
						in.readFully(new byte[length]);
					else
					{
						// The new file keeps the stored file name's extension from its last dot,
						// for example ".ttf" for "Serif.ttf", or no extension if the name has no
						// dot.
						File file = FileUtils.createUniqueFile(name, new File(AppSettings.fontsFolder),
								fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
						OutputStream out = new FileOutputStream(file);
						FileUtils.copy(in, out, length);
						out.close();
						// names and files grow together, so an index found by indexOf keeps
						// matching the file list, and a later entry with the same name reuses this
						// file.
						names.add(name);
						files.add(file);
						path = file.getPath();
						AppSettings.fontsChanged = true;
					}
				}
				set.typewriters[i] = path.isEmpty() ? new TextBlock(name, Typeface.DEFAULT, "") : new TextBlock(path);
			}
			return set;
		}
		finally
		{
			in.close();
		}
	}

	/** Writes the set; with fonts true each font file goes along. */
	void write(OutputStream stream, boolean withFonts) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		try
		{
			out.write(AppSettings.fileHeader);
			out.writeInt(AppSettings.versionCode);
			out.writeInt(typewriters.length);
			for (int i = 0; i < typewriters.length; i++)
			{
				File font = new File(typewriters[i].fontPath);
				out.writeUTF(typewriters[i].name);
				out.writeUTF(font.getName());
				out.writeInt(colors[i]);
				out.writeFloat(sizes[i]);
				// The flag and the length-prefixed bytes follow the same condition, so read knows
				// whether font bytes come next. A typewriter without a font file writes "" as its
				// file name.
				out.writeBoolean(withFonts && font.isFile());
				if (withFonts && font.isFile())
				{
					out.writeInt((int) font.length());
					InputStream in = new FileInputStream(font);
					FileUtils.copy(in, out, font.length());
					in.close();
				}
			}
		}
		finally
		{
			out.close();
		}
	}
}
