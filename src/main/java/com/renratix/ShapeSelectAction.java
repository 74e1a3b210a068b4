/*
 * Records one item hidden through textVisible, keeping its earlier annotationSelected flag so undo
 * can show it again with that selection. write stores the index and the flag in the order read
 * expects.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A text item hidden by the eraser. selected is its selection flag at that time, which undo restores. */
class ShapeSelectAction extends EditAction
{
	final int index;
	final boolean selected;

	ShapeSelectAction(int index, boolean selected)
	{
		type = 22;
		this.index = index;
		this.selected = selected;
	}

	public static ShapeSelectAction read(DataInputStream stream, int version) throws IOException
	{
		return new ShapeSelectAction(stream.readInt(), stream.readBoolean());
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		pageView.textVisible.set(index, false);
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
		// apply leaves the selection flag alone; only revert writes it, restoring the value
		// captured when the record was made.
		pageView.textVisible.set(index, true);
		pageView.annotationSelected.set(index, selected);
		render(pageView, batchMode);
	}
}
