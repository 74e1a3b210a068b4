/*
 * Undo and redo action of type 10 for showing or hiding one stroke item. The stored flag is the
 * visibility before the change: apply sets its opposite and revert sets it back. For example,
 * visible true means apply hides the shape and revert shows it. Both directions focus the shape,
 * select it if needed, update the editor state and redraw.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ShapeVisibilityAction extends EditAction {

	
	
	/* 
	 * A C T I O N   F O R   S H A P E   V I S I B I L I T Y   C H A N G E   ( 1 0 )
	 *
	 */
	private final int shapeIndex;
	private final boolean visible;

	ShapeVisibilityAction(int s, boolean visible) {
		super();
		type = 10;
		this.shapeIndex = s;
		this.visible = visible;
	}


	public static ShapeVisibilityAction read(DataInputStream inputStream, int versionCode) throws IOException {
		int s = inputStream.readInt();
		boolean visible = inputStream.readBoolean();
		return new ShapeVisibilityAction(s, visible);
    }


	@Override
	public void apply(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		// ===== seed the item with stored values =====
		StrokeItem instance = page.strokeItems.get(shapeIndex);
		// set the opposite of the stored visibility
		instance.visible = !visible;
		// The field changes first, so updateVisibility acts on the new value.
		instance.updateVisibility();
		// ===== show the setting in settings ======
		page.setShapeFocused(shapeIndex);
		activityEditor.refreshShapeSettings();
		// select if deselected
		if (!page.strokeSelected.get(shapeIndex)) {
			page.strokeSelected.set(shapeIndex, true);
			// Selection counts grow by one because the shape was not selected before.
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
		// Only the earlier visibility is stored, because the later one is always its opposite.
		outputStream.writeBoolean(visible);
	}


	@Override
	public void revert(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		// ===== seed the item with stored values =====
		StrokeItem instance = page.strokeItems.get(shapeIndex);
		// restore the stored visibility
		instance.visible = visible;
		instance.updateVisibility();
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
