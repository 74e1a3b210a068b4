/*
 * Records a reversible change to one text item's alignment value, holding the byte to restore on
 * undo and the byte to set on redo. apply and revert differ only in which byte they pass to
 * setAlignment. Both then select the item, mark its bounds dirty, update editor state and repaint.
 * write emits the base fields, then the index and the two bytes, and read consumes them in that
 * same order.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PageResizeAction extends EditAction {
    private final int pageIndex;
    /**
     * Set once in the constructor, so each instance replays exactly one change, in either
     * direction.
     */
    private final byte undoUnit, redoUnit;

    PageResizeAction(int pageIndex, byte undoUnit, byte redoUnit) {
        type = 24;
        this.pageIndex = pageIndex;
        this.undoUnit = undoUnit;
        this.redoUnit = redoUnit;
    }

    /**
     * The version argument is not consulted. The layout read is an int followed by two bytes,
     * matching what write emits after its base-class fields.
     */
    public static PageResizeAction read(DataInputStream stream, int version) throws IOException {
        int pageIndex = stream.readInt();
        byte undoUnit = stream.readByte();
        byte redoUnit = stream.readByte();

        return new PageResizeAction(pageIndex, undoUnit, redoUnit);
    }

    /**
     * pageIndex must still be a valid index into textItems. The bounds are taken after setAlignment so
     * the dirty area covers the new size. undo mirrors this with undoUnit.
     */
    @Override
    public void apply(ActivityEditor editor, PageView textEditView, boolean renderBitmap) {
        TextItem item = textEditView.textItems.get(pageIndex);
        item.setAlignment(redoUnit);
        textEditView.selectItem(pageIndex);
        textEditView.dirtyBounds.set(item.bounds);
        super.updateEditorState(textEditView, editor, (byte) 2, renderBitmap);

        // Layers are re-rendered here only when renderBitmap is false. The same flag is also
        // passed on to updateEditorState.
        if (!renderBitmap) textEditView.renderLayers();

        textEditView.invalidate();
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // read expects pageIndex, undoUnit and redoUnit in this order right after the base data,
        // so reordering these writes breaks stored actions.
        super.write(stream);
        stream.writeInt(pageIndex);
        stream.writeByte(undoUnit);
        stream.writeByte(redoUnit);
    }

    @Override
    public void revert(ActivityEditor editor, PageView textEditView, boolean renderBitmap) {
        TextItem item = textEditView.textItems.get(pageIndex);
        item.setAlignment(undoUnit);
        textEditView.selectItem(pageIndex);
        textEditView.dirtyBounds.set(item.bounds);
        super.updateEditorState(textEditView, editor, (byte) 2, renderBitmap);

        if (!renderBitmap) textEditView.renderLayers();

        textEditView.invalidate();
    }
}
