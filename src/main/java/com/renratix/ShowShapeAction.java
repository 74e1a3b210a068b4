/*
 * Records one stroke item being hidden. apply only clears its strokeVisible flag. revert makes the
 * item visible, restores its strokeSelected flag and, if it had focus, focuses it again. write
 * stores index, selected and focused in the order read takes them back.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A shape (stroke item) hidden by the eraser. selected is its selection flag at that time, which undo restores. */
class ShowShapeAction extends EditAction
{
	final int index;
	final boolean selected;
	/** The item was the focused shape, so undo focuses it again. */
	final boolean focused;

	ShowShapeAction(int index, boolean selected, boolean focused)
	{
		type = 20;
		this.index = index;
		this.selected = selected;
		this.focused = focused;
	}

	public static ShowShapeAction read(DataInputStream stream, int version) throws IOException
	{
		return new ShowShapeAction(stream.readInt(), stream.readBoolean(), stream.readBoolean());
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		pageView.strokeVisible.set(index, false);
		render(pageView, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		stream.writeBoolean(selected);
		stream.writeBoolean(focused);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		// apply touches neither selection nor focus, so all of the restoring happens here.
		pageView.strokeVisible.set(index, true);
		pageView.strokeSelected.set(index, selected);
		if (focused)
			pageView.setShapeFocused(index);
		render(pageView, batchMode);
	}
}
