/*
 * Records an image placed in a frame as an undoable edit: apply makes the image at index visible
 * and revert hides it again, each followed by render with the caller's batchMode; write stores
 * index after the base fields and read takes it back in that order.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An image placed in a drawn frame (imageItems index). */
class ImageAction extends EditAction
{
	final int index;

	ImageAction(int index)
	{
		type = 1;
		this.index = index;
	}

	public static ImageAction read(DataInputStream stream, int version) throws IOException
	{
		return new ImageAction(stream.readInt());
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		pageView.imageVisible.set(index, true);
		render(pageView, batchMode);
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
		pageView.imageVisible.set(index, false);
		render(pageView, batchMode);
	}
}
