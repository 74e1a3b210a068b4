/*
 * Records a group of items added in one step, by their indices in PageView's four item lists. Redo
 * and undo replay the step by switching the items' visibility flags, not by adding or removing
 * items, so the indices never shift. write puts the four arrays after the type code, in the order
 * that read takes them back.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Items added together; they are shown on redo and hidden on undo. */
class CompoundAction extends EditAction
{
	final int[] pathIndices, textIndices, imageIndices, strokeIndices;

	CompoundAction(int[] pathIndices, int[] textIndices, int[] imageIndices, int[] strokeIndices)
	{
		// 3 is the code that EditAction.read maps back to this class.
		type = 3;
		this.pathIndices = pathIndices;
		this.textIndices = textIndices;
		this.imageIndices = imageIndices;
		this.strokeIndices = strokeIndices;
	}

	public static CompoundAction read(DataInputStream stream, int version) throws IOException
	{
		return new CompoundAction(readInts(stream), readInts(stream), readInts(stream), readInts(stream));
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setVisible(pageView, pathIndices, textIndices, imageIndices, strokeIndices, true);
		render(pageView, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		writeInts(stream, pathIndices);
		writeInts(stream, textIndices);
		writeInts(stream, imageIndices);
		writeInts(stream, strokeIndices);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setVisible(pageView, pathIndices, textIndices, imageIndices, strokeIndices, false);
		render(pageView, batchMode);
	}
}
