/*
 * Switches a text item between two typewriter, colour and size settings: apply passes the new ones
 * to set and revert the old ones. set restyles and lays out the item, records the typewriter
 * index, selects the item, marks its bounds for redraw and updates the editor.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A text item given another typewriter (textBlocks index), colour and size. */
class StyleChangeCommand extends EditAction
{
	final int index, newStyle, oldStyle, oldColor, newColor;
	final float oldSize, newSize;

	StyleChangeCommand(int index, int newStyle, int oldStyle, int oldColor, float oldSize, int newColor, float newSize)
	{
		type = 27;
		this.index = index;
		this.newStyle = newStyle;
		this.oldStyle = oldStyle;
		this.oldColor = oldColor;
		this.oldSize = oldSize;
		this.newColor = newColor;
		this.newSize = newSize;
	}

	public static StyleChangeCommand read(DataInputStream stream, int version) throws IOException
	{
		// Values are read in constructor order (index, newStyle, oldStyle, oldColor, oldSize,
		// newColor, newSize), which is also the order write uses, so changing one means changing
		// the other.
		return new StyleChangeCommand(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readFloat(), stream.readInt(), stream.readFloat());
	}

	private void set(ActivityEditor editor, PageView pageView, int style, int color, float size, boolean batchMode)
	{
		TextItem item = pageView.textItems.get(index);
		item.setStyle(pageView.textBlocks.get(style), color, size);
		// style is both an index into textBlocks and the value kept in textTypewriterIndices, so
		// the two stay in step.
		pageView.textTypewriterIndices.set(index, style);
		pageView.selectItem(index);
		// Taken after setStyle, so the dirty area is the item's bounds in its new layout.
		pageView.dirtyBounds.set(item.bounds);
		updateEditorState(pageView, editor, (byte) 2, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, newStyle, newColor, newSize, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		stream.writeInt(newStyle);
		stream.writeInt(oldStyle);
		stream.writeInt(oldColor);
		stream.writeFloat(oldSize);
		stream.writeInt(newColor);
		stream.writeFloat(newSize);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, oldStyle, oldColor, oldSize, batchMode);
	}
}
