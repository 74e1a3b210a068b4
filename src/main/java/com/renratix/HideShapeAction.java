/*
 * Records one image hidden by the eraser so the edit can be replayed, undone and stored: apply
 * clears the image's visibility flag, revert sets it again and restores the selection flag it had,
 * and write and read carry index then selected in that order.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An image hidden by the eraser. selected is its selection flag at that time, which undo restores. */
class HideShapeAction extends EditAction
{
	final int index;
	final boolean selected;

	HideShapeAction(int index, boolean selected)
	{
		type = 18;
		this.index = index;
		this.selected = selected;
	}

	public static HideShapeAction read(DataInputStream stream, int version) throws IOException
	{
		return new HideShapeAction(stream.readInt(), stream.readBoolean());
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		pageView.imageVisible.set(index, false);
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
		// Visibility comes back before the old selection flag, and both are set before render, so
		// the redraw shows the image as it was.
		pageView.imageVisible.set(index, true);
		pageView.imageSelected.set(index, selected);
		render(pageView, batchMode);
	}
}
