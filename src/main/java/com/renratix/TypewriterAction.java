package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Action for deleting text
class TypewriterAction extends EditAction {
	/**
	 * Index into the page's text lists (textItems, textVisible, textTypewriterIndices).
	 */
	private final int index;
	private final boolean hide;

	TypewriterAction(int i, boolean set) {
		type = 30;
		index = i;
		hide = set;
	}

	public static TypewriterAction read(DataInputStream stream, int version)
			throws IOException {
		int i = stream.readInt();
		boolean set = stream.readBoolean();
		return new TypewriterAction(i, set);
	}

	@Override
	public void apply(ActivityEditor activityEditor, PageView pageView, boolean batchMode) {
		pageView.clearStampAt(index);
		pageView.resetEditing();
		pageView.hideKeyboard();
		// When hide is false, the stamp is cleared and the layers are redrawn. When it is true,
		// the item is also marked invisible before the layers are redrawn.
		if (!hide) {
			if (!batchMode) {
				pageView.renderLayers();
			}
			pageView.invalidate();
		} else {
			pageView.textVisible.set(index, false);
			render(pageView, batchMode);
		}
	}

	@Override
	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeInt(index);
		stream.writeBoolean(hide);
	}

	@Override
	public void revert(ActivityEditor activityEditor, PageView pageView, boolean batchMode) {
		// The editor state is switched first, then the item is shown again if apply hid it.
		super.updateEditorState(pageView, activityEditor, (byte) 2, batchMode);
		if (hide) {
			pageView.textVisible.set(index, true);
		}

		// Restore typewriter settings from the text item
		TextItem elem = pageView.textItems.get(index);
		float fontSize = elem.getTextSize();
		activityEditor.propertiesToolbar.setTypewriterSize(fontSize);
		activityEditor.propertiesToolbar.setTypewriterColor(elem.color);
		activityEditor.toolsToolbar.setTypeface(elem.getTypeface(), true,
				pageView.mode);

		pageView.textPaint.setColor(elem.color);

		activityEditor.typewriterColor = elem.color;
		activityEditor.typewriterSize = fontSize;
		activityEditor.typewriterIndex = pageView.textTypewriterIndices.get(index);

		// Select item on screen
		pageView.selectItem(index);

		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}

}
