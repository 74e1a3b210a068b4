/*
 * Undo and redo action of type 9 for a simple transform of one stroke item. It stores the mode and
 * x and y values from before and after the change; apply sets the after values and revert the
 * before values. Both then focus the shape, refresh the settings panel, select the shape if
 * needed, update the editor state with code 3 and redraw.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ShapeTransformAction2 extends EditAction {
	
     
	
	/*
	 * A C T I O N   F O R   S I M P L E   S H A P E   T R A N S F O R M   ( 9 )
	 * 
	 * shapeIndex => shape index
	 * fromMode, fromX, fromY => values before the action
	 * toMode, toX, toY => values after the action
	 * 
	 */
	private final int shapeIndex;
	/**
	 * The modes are single bytes and are serialized with writeByte.
	 */
	private final byte fromMode, toMode;
	private final float fromX, fromY, toX, toY;

	/**
	 * The start values become the from state used by revert; the end values become the to state
	 * used by apply.
	 */
	ShapeTransformAction2(int index, byte startMode, float startX, float startY, byte endMode, float endX, float endY) {
		super();
		type = 9;
		this.shapeIndex = index;
		this.fromMode = startMode;
		this.fromX = startX;
		this.fromY = startY;
		this.toMode = endMode;
		this.toX = endX;
		this.toY = endY;
	}
	
	
	/**
	 * Reads the index, then the from mode, x and y, then the to mode, x and y, the same order
	 * write emits them.
	 */
	public static ShapeTransformAction2 read(DataInputStream inputStream, int versionCode) throws IOException {
		int s = inputStream.readInt();
		byte ms = inputStream.readByte();
		float sx = inputStream.readFloat();
		float sy = inputStream.readFloat();
		byte me = inputStream.readByte();
		float ex = inputStream.readFloat();
		float ey = inputStream.readFloat();
		return new ShapeTransformAction2(s, ms, sx, sy, me, ex, ey);
    }


	@Override
	public void apply(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		// ===== seed the item with stored values =====
		page.strokeItems.get(shapeIndex).setTransform(toMode, toX, toY);
		// ===== show the setting in settings ======
		page.setShapeFocused(shapeIndex);
		// The refresh follows setShapeFocused, so the panel shows the transformed shape.
		activityEditor.refreshShapeSettings();
		// select if deselected
		if (!page.strokeSelected.get(shapeIndex)) {
			page.strokeSelected.set(shapeIndex, true);
			// Marking the shape selected raises both the total count and the shape count by one;
			// rendering is requested only outside buffered replay.
			page.updateSelectionState(page.selectedCount+1, page.selectedShapeCount+1, !forBuffer);
		}
		super.updateEditorState(page, activityEditor, (byte) 3, forBuffer);
		if (!forBuffer)
			page.renderLayers();
    	page.invalidate();
	}
	

	@Override
	public void write(DataOutputStream outputStream) throws IOException {
		super.write(outputStream);
		outputStream.writeInt(shapeIndex);
		outputStream.writeByte(fromMode);
		outputStream.writeFloat(fromX);
		outputStream.writeFloat(fromY);
		outputStream.writeByte(toMode);
		outputStream.writeFloat(toX);
		outputStream.writeFloat(toY);
	}


	@Override
	public void revert(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		// ===== seed the item with stored values =====
		page.strokeItems.get(shapeIndex).setTransform(fromMode, fromX, fromY);
		// ===== show the setting in settings ======
		page.setShapeFocused(shapeIndex);
		activityEditor.refreshShapeSettings();
		// select if deselected
		if (!page.strokeSelected.get(shapeIndex)) {
			page.strokeSelected.set(shapeIndex, true);
			page.updateSelectionState(page.selectedCount+1, page.selectedShapeCount+1, !forBuffer);
		}
		super.updateEditorState(page, activityEditor, (byte) 3, forBuffer);
		if (!forBuffer)
			page.renderLayers();
    	page.invalidate();
	}
	
	
	
}
