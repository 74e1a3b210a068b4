/*
 * Records a move of one text item by keeping its whole matrix before and after the move. apply
 * sets the after matrix and revert the before one, both through set, which also selects the item
 * and redraws.
 */
package com.renratix;

import android.graphics.Matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A text item moved: its matrix before and after. */
class MoveItemCommand extends EditAction
{
	final int index;
	final Matrix before, after;

	MoveItemCommand(int index, Matrix before, Matrix after)
	{
		type = 28;
		this.index = index;
		this.before = before;
		this.after = after;
	}

	public static MoveItemCommand read(DataInputStream stream, int version) throws IOException
	{
		return new MoveItemCommand(stream.readInt(), readMatrix(stream), readMatrix(stream));
	}

	private void set(ActivityEditor editor, PageView pageView, Matrix matrix, boolean batchMode)
	{
		TextItem item = pageView.textItems.get(index);
		// The values are copied into the item's own matrix, so before and after stay unchanged
		// however often the edit is undone and redone.
		item.matrix.set(matrix);
		item.updateBounds();
		pageView.selectItem(index);
		// Bounds are read after updateBounds, so the dirty area is where the item now is.
		pageView.dirtyBounds.set(item.bounds);
		updateEditorState(pageView, editor, (byte) 2, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, after, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		writeMatrix(stream, before);
		writeMatrix(stream, after);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, before, batchMode);
	}
}
