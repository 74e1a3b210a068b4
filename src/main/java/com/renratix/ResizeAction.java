/*
 * Records a width change of one text item so it can be undone, redone and stored. read consumes
 * the fields in the order write emits them after the base data: the int layer index, then the
 * width before the drag, then the width after it. apply and revert differ only in which width they
 * set. Both reselect the item, mark its new bounds dirty and update the editor state with code 2.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sets the width of one TextItem whose width handle was dragged: resizeFactor is the width before
 * the drag, which undo restores, and scaleFactor the width after it, which redo sets.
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

    /**
     * The version argument is not used. The field layout is the same for every version.
     */
    public static ResizeAction read(DataInputStream stream, int version) throws IOException {
        return new ResizeAction(stream.readInt(), stream.readFloat(), stream.readFloat());
    }

    @Override
    public void revert(ActivityEditor editorActivity, PageView pageEditView, boolean clearRedo) {
        TextItem tI = pageEditView.textItems.get(layerIndex);
        tI.setMaxWidth(resizeFactor);
        pageEditView.selectItem(layerIndex);
        // This is set after setMaxWidth, so the dirty region is the item's bounds at the restored
        // width.
        pageEditView.dirtyBounds.set(tI.bounds);
        super.updateEditorState(pageEditView, editorActivity, (byte) 2, clearRedo);
        // The layers are re-rendered only when clearRedo is false.
        if (!clearRedo) pageEditView.renderLayers();
        pageEditView.invalidate();
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        super.write(dos);
        dos.writeInt(layerIndex);
        dos.writeFloat(resizeFactor);
        dos.writeFloat(scaleFactor);
    }

    @Override
    public void apply(ActivityEditor editorActivity, PageView pageEditView, boolean clearRedo) {
        TextItem tI = pageEditView.textItems.get(layerIndex);
        tI.setMaxWidth(scaleFactor);
        pageEditView.selectItem(layerIndex);
        pageEditView.dirtyBounds.set(tI.bounds);
        super.updateEditorState(pageEditView, editorActivity, (byte) 2, clearRedo);
        if (!clearRedo) pageEditView.renderLayers();
        pageEditView.invalidate();
    }
}
