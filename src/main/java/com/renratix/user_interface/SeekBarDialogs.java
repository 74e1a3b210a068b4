/*
 * A seek bar for the dialogs that adds nothing to AppCompatSeekBar and is built from layout
 * attributes.
 */
package com.renratix.user_interface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/** The seek bar of the dialogs. */
public class SeekBarDialogs extends AppCompatSeekBar
{
	public SeekBarDialogs(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
