/*
 * Records a text edit of one text item: apply sets newText and revert sets oldText, each through
 * set, which also redoes the layout, selects the item and redraws. write and read carry index,
 * oldText and newText in that order.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The text of a text item changed from oldText to newText while it was edited. */
class PageSwitchAction extends EditAction
{
	final int index;
	final String oldText, newText;

	PageSwitchAction(int index, String oldText, String newText)
	{
		type = 26;
		this.index = index;
		// writeUTF cannot take null, so a missing old text is kept as an empty string.
		this.oldText = oldText == null ? "" : oldText;
		this.newText = newText;
	}

	public static PageSwitchAction read(DataInputStream stream, int version) throws IOException
	{
		return new PageSwitchAction(stream.readInt(), stream.readUTF(), stream.readUTF());
	}

	private void set(ActivityEditor editor, PageView pageView, String text, boolean batchMode)
	{
		TextItem item = pageView.textItems.get(index);
		item.setText(text);
		// The bounds for dirtyBounds are read only after setText and updateLayout have run.
		item.updateLayout();
		pageView.selectItem(index);
		pageView.dirtyBounds.set(item.bounds);
		updateEditorState(pageView, editor, (byte) 2, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, newText, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		stream.writeUTF(oldText);
		stream.writeUTF(newText);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, oldText, batchMode);
	}
}
