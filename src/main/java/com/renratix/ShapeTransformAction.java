/*
 * Records a change to one stroke's transform mode and x/y position. Old and new values are kept
 * side by side, so apply and revert follow the same steps with opposite data. Each sets the
 * transform, focuses the shape, refreshes the shape settings, makes sure the shape is selected,
 * updates the editor state and redraws.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Change the settings of a single shape
class ShapeTransformAction extends EditAction {
	/**
	 * Index into pageView.strokeItems and pageView.strokeSelected.
	 */
	private final int shapeIndex;

	private final byte oldMode;
	private final byte newMode;

	private final float oldX;
	private final float newX;
	private final float oldY;
	private final float newY;

	ShapeTransformAction(int index, byte oldMode, byte newMode, float oldX, float newX,
			float oldY, float newY) {
		type = 7;
		shapeIndex = index;
		this.oldMode = oldMode;
		this.newMode = newMode;
		this.oldX = oldX;
		this.newX = newX;
		this.oldY = oldY;
		this.newY = newY;
	}

	/**
	 * Fields arrive as the index, the old and new mode bytes, then oldX, newX, oldY, newY,
	 * matching write.
	 */
	public static ShapeTransformAction read(DataInputStream stream, int version)
			throws IOException {
		int index = stream.readInt();
		byte oldMode = stream.readByte();
		byte newMode = stream.readByte();
		float oldX = stream.readFloat();
		float newX = stream.readFloat();
		float oldY = stream.readFloat();
		float newY = stream.readFloat();
		return new ShapeTransformAction(index, oldMode, newMode, oldX, newX,
				oldY, newY);
	}

	@Override
	public void apply(ActivityEditor activityEditor, PageView pageView, boolean batchMode) {
		StrokeItem strokeElement = pageView.strokeItems
				.get(shapeIndex);
		strokeElement.setTransform(newMode, newX, newY);
		pageView.setShapeFocused(shapeIndex);
		activityEditor.refreshShapeSettings();
		// The counts rise only when the shape was not yet selected, so repeated apply and revert
		// do not double-count. For example, selectedCount 2 and selectedShapeCount 1 become 3 and
		// 2.
		if (!pageView.strokeSelected.get(shapeIndex)) {
			pageView.strokeSelected.set(shapeIndex, true);
			// The third argument is true only outside batch mode.
			pageView.updateSelectionState(pageView.selectedCount + 1,
					pageView.selectedShapeCount + 1, !batchMode);
		}
		updateEditorState(pageView, activityEditor, (byte) 3, batchMode);
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}

	@Override
	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeInt(shapeIndex);
		stream.writeByte(oldMode);
		stream.writeByte(newMode);
		stream.writeFloat(oldX);
		stream.writeFloat(newX);
		stream.writeFloat(oldY);
		stream.writeFloat(newY);
	}

	@Override
	public void revert(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		StrokeItem strokeElement = pageView.strokeItems
				.get(shapeIndex);
		strokeElement.setTransform(oldMode, oldX, oldY);
		pageView.setShapeFocused(shapeIndex);
		activityEditor.refreshShapeSettings();
		// Undoing also leaves the shape selected and focused rather than deselecting it.
		if (!pageView.strokeSelected.get(shapeIndex)) {
			pageView.strokeSelected.set(shapeIndex, true);
			pageView.updateSelectionState(pageView.selectedCount + 1,
					pageView.selectedShapeCount + 1, !batchMode);
		}
		updateEditorState(pageView, activityEditor, (byte) 3, batchMode);
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}
}
