package com.renratix;

import android.graphics.Typeface;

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
}
