/*
 * Records a group of items hidden together. The constructor keeps only the counted leading entries
 * of each list as arrays, apply hides them all and revert shows them again, each followed by
 * render. Selection flags are left untouched. write and read keep the order paths, texts, images,
 * strokes.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Items hidden together: by the delete gesture or by hiding the active layer's items. Each count
 * gives how many leading entries of its list were hidden.
 */
class ItemVisibilityAction extends EditAction
{
	final int[] paths, texts, images, strokes;

	ItemVisibilityAction(int pathCount, List<Integer> paths, int textCount, List<Integer> texts, int imageCount, List<Integer> images, int strokeCount, List<Integer> strokes)
	{
		// For example, a paths list of five entries with pathCount 2 keeps only the first two
		// indices.
		this(toArray(paths, pathCount), toArray(texts, textCount), toArray(images, imageCount), toArray(strokes, strokeCount));
	}

	private ItemVisibilityAction(int[] paths, int[] texts, int[] images, int[] strokes)
	{
		type = 16;
		this.paths = paths;
		this.texts = texts;
		this.images = images;
		this.strokes = strokes;
	}

	public static ItemVisibilityAction read(DataInputStream stream, int version) throws IOException
	{
		// Reads the four arrays in the order write wrote them; the counts were applied before
		// writing, so the private constructor takes the arrays as they are.
		return new ItemVisibilityAction(readInts(stream), readInts(stream), readInts(stream), readInts(stream));
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		setVisible(pageView, paths, texts, images, strokes, false);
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
		render(pageView, batchMode);
	}
}
