package com.renratix;

import com.renratix.trial.R;

/** A pen made by the editor: its width (page units), colour and name, shown with the pen icon. */
class PenTool extends Pen
{
	PenTool(float width, int color, String name)
	{
		super(width, color, name);
		icon = R.drawable.ic_pen;
	}
}
