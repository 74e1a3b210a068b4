/*
 * Turns one paint flag of a text item on or off: apply sets the recorded value and revert its
 * opposite, both through set. set lays the item out again, selects it, marks its bounds for redraw
 * and updates the editor.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Bold (style 0), strike-through (1) or underline (2) of a text item switched on or off. */
class TextStyleEdit extends EditAction
{
	final int index;
	final byte style;
	final boolean on;

	TextStyleEdit(int index, byte style, boolean on)
	{
		type = 25;
		this.index = index;
		this.style = style;
		this.on = on;
	}

	public static TextStyleEdit read(DataInputStream stream, int version) throws IOException
	{
		return new TextStyleEdit(stream.readInt(), stream.readByte(), stream.readBoolean());
	}

	private void set(ActivityEditor editor, PageView pageView, boolean value, boolean batchMode)
	{
		TextItem item = pageView.textItems.get(index);
		// Any style other than 0 or 1 is treated as underline.
		if (style == 0)
			item.setBold(value);
		else if (style == 1)
			item.setStrikeThrough(value);
		else
			item.setUnderline(value);
		// The flag setters change only the paint, so box and bounds are measured again here with
		// the new flags.
		item.updateLayout();
		pageView.selectItem(index);
		pageView.dirtyBounds.set(item.bounds);
		updateEditorState(pageView, editor, (byte) 2, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, on, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		stream.writeByte(style);
		stream.writeBoolean(on);
	}

	/**
	 * Only the new state is stored, so revert assumes the flag held the opposite value before
	 * apply.
	 */
	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, !on, batchMode);
	}
}
