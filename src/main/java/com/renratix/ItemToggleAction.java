/*
 * Records a selection deleted at once so the deletion can be undone. The per-item flag arrays
 * become index arrays. apply deselects and then hides those items and clears the selection state,
 * and revert shows and reselects them and restores the selection count. write and read keep the
 * order paths, texts, images, strokes.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The selected items deleted by commitSelection: deselected and hidden. */
class ItemToggleAction extends EditAction
{
	final int[] paths, texts, images, strokes;

	ItemToggleAction(boolean[] paths, boolean[] texts, boolean[] images, boolean[] strokes)
	{
		this(indicesOf(paths), indicesOf(texts), indicesOf(images), indicesOf(strokes));
	}

	private ItemToggleAction(int[] paths, int[] texts, int[] images, int[] strokes)
	{
		type = 19;
		this.paths = paths;
		this.texts = texts;
		this.images = images;
		this.strokes = strokes;
	}

	private static int[] indicesOf(boolean[] flags)
	{
		// The flags are boxed into a list for the base class's indicesOf, which is also given
		// their count.
		List<Boolean> list = new ArrayList<>();
		for (boolean flag : flags)
			list.add(flag);
		return indicesOf(list, flags.length);
	}

	public static ItemToggleAction read(DataInputStream stream, int version) throws IOException
	{
		return new ItemToggleAction(readInts(stream), readInts(stream), readInts(stream), readInts(stream));
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setSelected(pageView, paths, texts, images, strokes, false);
		setVisible(pageView, paths, texts, images, strokes, false);
		pageView.updateSelectionState(0, 0, !batchMode);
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
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setVisible(pageView, paths, texts, images, strokes, true);
		// This reverses apply's order: items are made visible before they are selected again.
		setSelected(pageView, paths, texts, images, strokes, true);
		// The first count covers every restored item, and strokes are also counted on their own;
		// for example 2 paths, 1 text and 3 strokes give 6 and 3.
		pageView.updateSelectionState(paths.length + texts.length + images.length + strokes.length, strokes.length, !batchMode);
		updateEditorState(pageView, editor, (byte) 3, batchMode);
		render(pageView, batchMode);
	}
}
