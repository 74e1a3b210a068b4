/*
 * Keeps a colour and its alpha in step: the constructor takes the alpha from the colour, and
 * setAlpha writes it back into the colour's top byte.
 */
package com.renratix.user_interface.color_picker;

import android.graphics.Color;

/** A colour with its alpha held apart, so that the opacity bar can change the alpha alone. */
public class OpacityModel
{
	public int color;
	public int alpha;

	public OpacityModel(int color)
	{
		this.color = color;
		alpha = Color.alpha(color);
	}

	/** Sets the alpha, 0 to 255, of the colour. */
	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
		// For example, alpha 128 on 0xFF336699 gives 0x80336699.
		color = (color & 0x00FFFFFF) | (alpha << 24);
	}
}
