/*
 * Records one batch selection as four index arrays, plus the selection counts held before the
 * gesture, so that both redo and undo can rebuild the selection state. apply flags the items as
 * selected, focuses the last stroke and raises the counts by the arrays' lengths. revert clears
 * the same flags and puts back the stored counts unchanged. write and read keep one field order:
 * the type code, then paths, texts, images and strokes, then the two counts.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Items selected by one lasso or select gesture, added to a selection of selectedCount items, of
 * which shapeCount were shapes (stroke items).
 */
class BatchSelectAction extends EditAction
{
	/**
	 * Indices into PageView's path, text, image and stroke lists of the items this gesture added
	 * to the selection.
	 */
	final int[] paths, texts, images, strokes;
	final int selectedCount, shapeCount;

	BatchSelectAction(List<Integer> paths, List<Integer> texts, List<Integer> images, List<Integer> strokes, int selectedCount, int shapeCount)
	{
		// Each list is copied into an int array of its full size, so later changes to the caller's
		// lists do not reach this record.
		this(toArray(paths, paths.size()), toArray(texts, texts.size()), toArray(images, images.size()), toArray(strokes, strokes.size()), selectedCount, shapeCount);
	}

	private BatchSelectAction(int[] paths, int[] texts, int[] images, int[] strokes, int selectedCount, int shapeCount)
	{
		// 14 is the code EditAction.read dispatches back to this class, so the two must stay
		// equal.
		type = 14;
		this.paths = paths;
		this.texts = texts;
		this.images = images;
		this.strokes = strokes;
		this.selectedCount = selectedCount;
		this.shapeCount = shapeCount;
	}

	public static BatchSelectAction read(DataInputStream stream, int version) throws IOException
	{
		return new BatchSelectAction(readInts(stream), readInts(stream), readInts(stream), readInts(stream), stream.readInt(), stream.readInt());
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setSelected(pageView, paths, texts, images, strokes, true);
		// The last stroke in the array takes the shape focus; with no strokes the focus stays as
		// it was.
		if (strokes.length > 0)
			pageView.setShapeFocused(strokes[strokes.length - 1]);
		// The new totals are the earlier counts plus the added items: selectedCount 2, shapeCount
		// 1, one path and two strokes give 5 selected items, of which 3 are shapes.
		pageView.updateSelectionState(selectedCount + paths.length + texts.length + images.length + strokes.length, shapeCount + strokes.length, !batchMode);
		updateEditorState(pageView, editor, (byte) 3, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		writeInts(stream, paths);
		writeInts(stream, texts);
		writeInts(stream, images);
		writeInts(stream, strokes);
		stream.writeInt(selectedCount);
		stream.writeInt(shapeCount);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setSelected(pageView, paths, texts, images, strokes, false);
		// Undo restores the counts held before the gesture rather than subtracting the array
		// lengths again.
		pageView.updateSelectionState(selectedCount, shapeCount, !batchMode);
		render(pageView, batchMode);
	}
}
