package com.renratix;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Scales one TextItem relative to its current scale. Undo multiplies by scaleFactor and redo by
 * resizeFactor. With 2 and 0.5, a scale of 1 becomes 2 on redo and returns to 1 on undo, but only
 * if undo and redo alternate strictly.
 */
class ResizeAction extends EditAction {
    private final int layerIndex;
    private final float resizeFactor;
    private final float scaleFactor;

    ResizeAction(int layerIndex, float resizeFactor, float scaleFactor) {
        type = 36;
        this.layerIndex = layerIndex;
        this.resizeFactor = resizeFactor;
        this.scaleFactor = scaleFactor;
    }

    @Override
    public void undoResize(ActivityEditor editorActivity, PageView pageEditView, boolean clearRedo) {
        TextItem tI = pageEditView.textItems.get(layerIndex);
        tI.setScale(scaleFactor * tI.getScale());
        pageEditView.selectItem(layerIndex);
        pageEditView.dirtyBounds.set(tI.bounds);
        super.applyEdit(pageEditView, editorActivity, (byte) 2, clearRedo);
        // The layers are re-rendered only when clearRedo is false.
        if (!clearRedo) pageEditView.renderLayers();
        pageEditView.invalidate();
    }

    @Override
    public void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        // These fields are written after the base fields in this order, and a reader must follow
        // the same order.
        dos.writeInt(layerIndex);
        dos.writeFloat(resizeFactor);
        dos.writeFloat(scaleFactor);
    }

    @Override
    public void redoResize(ActivityEditor editorActivity, PageView pageEditView, boolean clearRedo) {
        TextItem tI = pageEditView.textItems.get(layerIndex);
        tI.setScale(resizeFactor * tI.getScale());
        pageEditView.selectItem(layerIndex);
        pageEditView.dirtyBounds.set(tI.bounds);
        super.applyEdit(pageEditView, editorActivity, (byte) 2, clearRedo);
        if (!clearRedo) pageEditView.renderLayers();
        pageEditView.invalidate();
    }
}
