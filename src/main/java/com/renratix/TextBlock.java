/*
 * Holds a typewriter's name, typeface and font file path. A typewriter is built from given parts,
 * from a font file path, or as a copy of another that shares its typeface.
 */
package com.renratix;

import android.graphics.Typeface;

import java.io.File;

import util.FontFiles;

/** A typewriter: the named typeface text items are typed in; fontPath is its font file, or "". */
class TextBlock
{
	final String name;
	final Typeface typeface;
	final String fontPath;

	TextBlock(String name, Typeface typeface, String fontPath)
	{
		this.name = name;
		this.typeface = typeface;
		this.fontPath = fontPath;
	}

	String path()
	{
		return fontPath;
	}

	/** The typewriter of the font file at path; without one it types in the default typeface. */
	TextBlock(String path)
	{
		// When path names no file, the name is "" and the default typeface is used, but path is
		// still kept as fontPath.
		this(new File(path).isFile() ? FontFiles.readFontName(path) : "", new File(path).isFile() ? Typeface.createFromFile(path) : Typeface.DEFAULT, path);
	}

	TextBlock(TextBlock typewriter)
	{
		this(typewriter.name, typewriter.typeface, typewriter.fontPath);
	}

	String getName()
	{
		return name;
	}

	Typeface getTypeface()
	{
		return typeface;
	}

	boolean sameAs(TextBlock typewriter)
	{
		// Compares names and font paths only; typefaces are not compared.
		return name.equals(typewriter.name) && fontPath.equals(typewriter.fontPath);
	}
}
