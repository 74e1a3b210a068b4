/*
 * Undo and redo action of type 8 for one color change on a stroke item. flagB chooses the fill
 * color or the stroke color, valueB is the color applied by apply, and valueA with flagA describes
 * what revert restores. Both directions then focus the shape, refresh the settings panel, make
 * sure the shape is selected, update the editor state and redraw.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ShapeSettingAction extends EditAction {

	
	
	/* 
	 * A C T I O N   F O R   S H A P E   S E T T I N G   C H A N G E   ( 8 )
	 * 
	 * shapeIndex => shape index
	 * valueA => setting before change
	 * flagA => whether a value A existed
	 * valueB => setting after change
	 * flagB => which of the two settings is changed
	 * 
	 */ 
	private final int shapeIndex;
	private final int valueA, valueB;
	private final boolean flagA, flagB;

	ShapeSettingAction(int shapeIndex, int valueA, boolean flagA, int valueB, boolean flagB) {
		super();
		type = 8;
		this.shapeIndex = shapeIndex;
		this.valueA = valueA;
		this.flagA = flagA;
		this.valueB = valueB;
		this.flagB = flagB;
	}


	/**
	 * Fields are read in the same order write emits them.
	 */
	public static ShapeSettingAction read(DataInputStream inputStream, int versionCode) throws IOException {
		int
			shapeIndex = inputStream.readInt(),
			valueA = inputStream.readInt();
		boolean flagA = inputStream.readBoolean();
		int valueB = inputStream.readInt();
		boolean flagB = inputStream.readBoolean();
		return new ShapeSettingAction(shapeIndex, valueA, flagA, valueB, flagB);
    }


	@Override
	public void apply(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		StrokeItem instance = page.strokeItems.get(shapeIndex);
		// ===== setting a B value =====
		if (flagB)
			instance.setFillColor(valueB);
		else
			instance.setColor(valueB);
		// ===== show the setting in settings ======
		page.setShapeFocused(shapeIndex);
		// The settings panel is refreshed after the shape gains focus, so it shows this shape's
		// new values.
		activityEditor.refreshShapeSettings();
		// select if deselected
		if (!page.strokeSelected.get(shapeIndex)) {
			// The shape was not selected before, so both the total selection count and the shape
			// count grow by exactly one.
			page.strokeSelected.set(shapeIndex, true);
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
		outputStream.writeInt(valueA);
		outputStream.writeBoolean(flagA);
		outputStream.writeInt(valueB);
		outputStream.writeBoolean(flagB);
	}


	@Override
	public void revert(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		StrokeItem instance = page.strokeItems.get(shapeIndex);
		// ===== setting the value back to state A ===== *
		if (flagB) {
			// When the fill had no earlier color, revert clears filled instead of writing a color;
			// for example, a first fill with flagA false is undone by turning the fill off.
			if (flagA)
				// value A existed
				instance.setFillColor(valueA);
			else {
				// value A didn't exist
				instance.filled = false;
			}
		} else {
			// Stroke color always has an earlier value, so flagA is not consulted on this branch.
			instance.setColor(valueA);
		}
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
