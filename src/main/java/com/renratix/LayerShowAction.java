/*
 * Records making one path visible. apply sets its pathVisible flag, redraws and updates the editor
 * state. revert clears the flag and hides the keyboard.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Make an element visible
class LayerShowAction extends EditAction {
	/**
	 * Indexes pageView.pathVisible, not pageView.layers.
	 */
	final int layerIndex;

	LayerShowAction(int li) {
		type = 5;
		layerIndex = li;
	}

	public static LayerShowAction read(DataInputStream stream, int version)
			throws IOException {
		int li = stream.readInt();
		return new LayerShowAction(li);
	}

	@Override
	public void apply(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		// Make the path visible
		pageView.pathVisible.set(layerIndex, true);
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
		// Runs after the redraw; revert has no matching call.
		updateEditorState(pageView, activityEditor, (byte) 1, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeInt(layerIndex);
	}

	@Override
	public void revert(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		pageView.pathVisible.set(layerIndex, false);
		pageView.hideKeyboard();
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}

}
