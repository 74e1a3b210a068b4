/*
 * Records one path hidden by the eraser as an undoable edit: apply clears the path's visibility
 * flag, revert sets it again and puts back its earlier selection flag, and write and read carry
 * index then selected.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A path hidden by the eraser. selected is its selection flag at that time, which undo restores. */
class LockShapeAction extends EditAction
{
	final int index;
	final boolean selected;

	LockShapeAction(int index, boolean selected)
	{
		type = 21;
		this.index = index;
		this.selected = selected;
	}

	public static LockShapeAction read(DataInputStream stream, int version) throws IOException
	{
		return new LockShapeAction(stream.readInt(), stream.readBoolean());
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		pageView.pathVisible.set(index, false);
		render(pageView, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		stream.writeBoolean(selected);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		// Visibility is restored before the selection flag, and both are set before render.
		pageView.pathVisible.set(index, true);
		pageView.pathSelected.set(index, selected);
		render(pageView, batchMode);
	}
}
