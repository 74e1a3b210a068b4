/*
 * Records switching one stroke item between straight edges and a curve through its points. apply
 * sets curved and revert sets its opposite, both through set, which rebuilds the path, focuses the
 * shape and refreshes the editor's shape controls.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A shape (stroke item) switched between a polygon and a curve through its points; curved is its new kind. */
class ShapeCurveAction extends EditAction
{
	final int index;
	final boolean curved;

	ShapeCurveAction(int index, boolean curved)
	{
		type = 12;
		this.index = index;
		this.curved = curved;
	}

	public static ShapeCurveAction read(DataInputStream stream, int version) throws IOException
	{
		return new ShapeCurveAction(stream.readInt(), stream.readBoolean());
	}

	private void set(ActivityEditor editor, PageView pageView, boolean curved, boolean batchMode)
	{
		StrokeItem item = pageView.strokeItems.get(index);
		item.curved = curved;
		item.updatePath();
		pageView.setShapeFocused(index);
		// Refreshing the controls on both apply and revert keeps them showing the kind the item
		// has now.
		editor.refreshShapeSettings();
		updateEditorState(pageView, editor, (byte) 3, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, curved, batchMode);
	}

	/**
	 * Only the new value is stored, so undo relies on the shape having had the other kind before.
	 */
	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, !curved, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		stream.writeBoolean(curved);
	}
}
