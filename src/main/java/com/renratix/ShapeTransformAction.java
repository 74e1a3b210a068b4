package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Change the settings of a single shape
class ShapeTransformAction extends EditAction {
	/**
	 * Index into strokeItems and strokeSelected.
	 */
	private final int shapeIndex;

	private final byte startFlag;
	private final byte endFlag;

	private final float startX;
	private final float startY;
	private final float endX;
	private final float endY;

	/**
	 * The argument order matches the stream layout: one int, two bytes, then four floats (22 bytes
	 * after the header).
	 */
	ShapeTransformAction(int in, byte s1, byte s2, float sx1, float sy1,
			float sx2, float sy2) {
		type = 7;
		shapeIndex = in;
		startFlag = s1;
		endFlag = s2;
		startX = sx1;
		startY = sy1;
		endX = sx2;
		endY = sy2;
	}

	public static ShapeTransformAction read(DataInputStream stream, int version)
			throws IOException {
		int in = stream.readInt();
		byte s1 = stream.readByte();
		byte s2 = stream.readByte();
		float sx1 = stream.readFloat();
		float sy1 = stream.readFloat();
		float sx2 = stream.readFloat();
		float sy2 = stream.readFloat();
		return new ShapeTransformAction(in, s1, s2, sx1, sy1,
				sx2, sy2);
	}

	@Override
	public void apply(ActivityEditor activityEditor, PageView pageView, boolean batchMode) {
		StrokeItem strokeElement = pageView.strokeItems
				.get(shapeIndex);
		strokeElement.setTransform(endFlag, startY, endY);
		// The shape gets focus before the controls update, so the controls show this shape.
		pageView.setShapeFocused(shapeIndex);
		activityEditor.refreshShapeSettings();
		// If the shape is not already selected, it is selected, and the selection state is updated
		// with history counts one ahead. Drawing is skipped in batch mode.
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

	@Override
	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeInt(shapeIndex);
		stream.writeByte(startFlag);
		stream.writeByte(endFlag);
		stream.writeFloat(startX);
		stream.writeFloat(startY);
		stream.writeFloat(endX);
		stream.writeFloat(endY);
	}

	@Override
	public void revert(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		StrokeItem strokeElement = pageView.strokeItems
				.get(shapeIndex);
		strokeElement.setTransform(startFlag, startX, endX);
		pageView.setShapeFocused(shapeIndex);
		activityEditor.refreshShapeSettings();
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
