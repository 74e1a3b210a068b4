/*
 * Records the deselection of several items at once, together with the subset that was also hidden,
 * as an undoable step. The eight index arrays always travel in one order: paths, texts, images,
 * strokes, then the four hidden lists. The constructors, read and write all rely on that order.
 * apply and revert take the same two steps in opposite order.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The selection let go by applyPendingChanges: the listed items were deselected, and the hidden*
 * ones among them were hidden for lying wholly off the page.
 */
class SelectionAction extends EditAction
{
	final int[] paths, texts, images, strokes;
	final int[] hiddenPaths, hiddenTexts, hiddenImages, hiddenStrokes;

	SelectionAction(List<Integer> paths, List<Integer> texts, List<Integer> images, List<Integer> strokes, List<Integer> hiddenPaths, List<Integer> hiddenTexts, List<Integer> hiddenImages, List<Integer> hiddenStrokes)
	{
		// Each list becomes an int array of its own size, packed in the fixed order the private
		// constructor unpacks.
		this(new int[][] {toArray(paths, paths.size()), toArray(texts, texts.size()), toArray(images, images.size()), toArray(strokes, strokes.size()),
				toArray(hiddenPaths, hiddenPaths.size()), toArray(hiddenTexts, hiddenTexts.size()), toArray(hiddenImages, hiddenImages.size()), toArray(hiddenStrokes, hiddenStrokes.size())});
	}

	private SelectionAction(int[][] lists)
	{
		type = 15;
		paths = lists[0];
		texts = lists[1];
		images = lists[2];
		strokes = lists[3];
		hiddenPaths = lists[4];
		hiddenTexts = lists[5];
		hiddenImages = lists[6];
		hiddenStrokes = lists[7];
	}

	public static SelectionAction read(DataInputStream stream, int version) throws IOException
	{
		int[][] lists = new int[8][];
		for (int i = 0; i < 8; i++)
			lists[i] = readInts(stream);
		return new SelectionAction(lists);
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setSelected(pageView, paths, texts, images, strokes, false);
		setVisible(pageView, hiddenPaths, hiddenTexts, hiddenImages, hiddenStrokes, false);
		// Once the selection is let go, no shape keeps focus; revert reselects but does not
		// restore focus.
		pageView.focusedShapeIndex = -1;
		pageView.updateSelectionState(0, 0, !batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		for (int[] list : new int[][] {paths, texts, images, strokes, hiddenPaths, hiddenTexts, hiddenImages, hiddenStrokes})
			writeInts(stream, list);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		// Items are shown again before they are reselected, the reverse of apply, so every
		// reselected item is visible.
		setVisible(pageView, hiddenPaths, hiddenTexts, hiddenImages, hiddenStrokes, true);
		setSelected(pageView, paths, texts, images, strokes, true);
		// The count is every restored index, e.g. 2 paths, 1 text and 3 strokes give 6, with 3 of
		// them strokes; this holds only if the lists carry no duplicate index.
		pageView.updateSelectionState(paths.length + texts.length + images.length + strokes.length, strokes.length, !batchMode);
		updateEditorState(pageView, editor, (byte) 3, batchMode);
		render(pageView, batchMode);
	}
}
