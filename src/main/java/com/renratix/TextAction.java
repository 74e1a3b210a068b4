/*
 * Shows or hides one stroke item. apply makes it visible, renders and updates the editor state;
 * revert hides it and renders without touching the editor state.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A recognised shape added as a stroke item (strokeItems index). */
class TextAction extends EditAction
{
	final int index;

	TextAction(int index)
	{
		type = 4;
		this.index = index;
	}

	public static TextAction read(DataInputStream stream, int version) throws IOException
	{
		return new TextAction(stream.readInt());
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		// Only the visibility flag at index changes; the stroke stays in its list either way.
		pageView.strokeVisible.set(index, true);
		render(pageView, batchMode);
		updateEditorState(pageView, editor, (byte) 1, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		pageView.strokeVisible.set(index, false);
		render(pageView, batchMode);
	}
}
