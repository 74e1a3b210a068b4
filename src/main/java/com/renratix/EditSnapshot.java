/*
 * Records a move, scale or rotation of the selection as the indices of the selected items and one
 * matrix. The constructor turns the selection flag lists into index arrays when the record is
 * made, so later selection changes do not alter which items it moves. apply multiplies every
 * listed item by the matrix and revert multiplies them by its inverse. Each item's bounds are
 * recomputed afterwards.
 */
package com.renratix;

import android.graphics.Matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/** The selected items moved, scaled or rotated by matrix in one gesture. */
class EditSnapshot extends EditAction
{
	final int[] paths, texts, images, strokes;
	final Matrix matrix;

	EditSnapshot(List<Boolean> paths, int pathCount, List<Boolean> texts, int textCount, List<Boolean> images, int imageCount, List<Boolean> strokes, int strokeCount, Matrix matrix)
	{
		// The matrix is copied, so later changes to the caller's matrix leave this record as it
		// was.
		this(indicesOf(paths, pathCount), indicesOf(texts, textCount), indicesOf(images, imageCount), indicesOf(strokes, strokeCount), new Matrix(matrix));
	}

	private EditSnapshot(int[] paths, int[] texts, int[] images, int[] strokes, Matrix matrix)
	{
		type = 13;
		this.paths = paths;
		this.texts = texts;
		this.images = images;
		this.strokes = strokes;
		this.matrix = matrix;
	}

	public static EditSnapshot read(DataInputStream stream, int version) throws IOException
	{
		return new EditSnapshot(readInts(stream), readInts(stream), readInts(stream), readInts(stream), readMatrix(stream));
	}

	private void transform(PageView pageView, Matrix m)
	{
		for (int i : paths)
		{
			pageView.pathItems.get(i).applyMatrix(m);
			pageView.pathItems.get(i).updateBounds();
		}
		for (int i : texts)
		{
			pageView.textItems.get(i).applyMatrix(m);
			pageView.textItems.get(i).updateBounds();
		}
		for (int i : images)
		{
			pageView.imageItems.get(i).applyMatrix(m);
			pageView.imageItems.get(i).updateBounds();
		}
		for (int i : strokes)
		{
			pageView.strokeItems.get(i).applyMatrix(m);
			// Strokes also rebuild their path from the transformed points before their bounds are
			// taken.
			pageView.strokeItems.get(i).updatePath();
			pageView.strokeItems.get(i).updateBounds();
		}
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		transform(pageView, matrix);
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
		writeMatrix(stream, matrix);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		// Undo applies the inverse matrix. For example, a move of (10, 0) is undone by a move of
		// (-10, 0), and a scale of 2 by a scale of 0.5.
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		transform(pageView, inverse);
		render(pageView, batchMode);
	}
}
