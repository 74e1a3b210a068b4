/*
 * Records showing a text item and selecting it. apply copies the item's size, color and typeface
 * into the toolbars, the editor fields and textPaint, marks the item visible and selects it.
 * revert hides the item, ends editing and hides the keyboard.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Show a text item and select it for editing
class TextSelectAction extends EditAction {
	/**
	 * Index into textItems, textVisible and textTypewriterIndices.
	 */
	final int index;

	TextSelectAction(int i) {
		type = 6;
		index = i;
	}

	/**
	 * A single int is read, matching write.
	 */
	public static TextSelectAction read(DataInputStream stream, int version)
			throws IOException {
		int i = stream.readInt();
		return new TextSelectAction(i);
	}

	@Override
	public void apply(ActivityEditor activityEditor, PageView pageView, boolean batchMode) {
		TextItem elem = pageView.textItems.get(index);
		float fontSize = elem.getTextSize();
		activityEditor.propertiesToolbar.setTypewriterSize(fontSize);
		activityEditor.propertiesToolbar.setTypewriterColor(elem.color);
		activityEditor.toolsToolbar.setTypeface(elem.getTypeface(), true,
				pageView.mode);
		// The typewriter index comes from textTypewriterIndices at the same position as the text
		// item.
		activityEditor.typewriterIndex = pageView.textTypewriterIndices.get(index);
		pageView.textPaint.setColor(elem.color);

		activityEditor.typewriterSize = fontSize;
		activityEditor.typewriterColor = elem.color;

		// Make it visible
		pageView.textVisible.set(index, true);
		// Selection comes after the visibility flag is set, so the item being selected is shown.
		pageView.selectItem(index);
		// Editor state is updated with 2 before the redraw.
		updateEditorState(pageView, activityEditor, (byte) 2, batchMode);
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}

	@Override
	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeInt(index);
	}

	@Override
	public void revert(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		pageView.textVisible.set(index, false);
		pageView.resetEditing();
		pageView.hideKeyboard();
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();

	}

}
