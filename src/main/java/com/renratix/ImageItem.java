/*
 * Holds a page image's bitmap and placement; bounds follows from destRect mapped through matrix
 * and is refreshed only by updateBounds, which transform and applyMatrix() call.
 */
package com.renratix;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An image on the page: bitmap drawn into destRect and placed by matrix; bounds is destRect
 * mapped to the page. Its file in the notepad folder is "resource<page>-" followed by suffix.
 */
class ImageItem
{
	final String suffix;
	Bitmap bitmap;
	final Matrix matrix;
	Paint paint;
	final RectF destRect;
	final RectF bounds;

	ImageItem(String suffix, RectF destRect, RectF bounds, Matrix matrix)
	{
		this.suffix = suffix;
		// destRect and bounds are copied, but matrix is kept as given and postConcat changes that
		// same object, so the caller's Matrix moves with the image.
		this.destRect = new RectF(destRect);
		this.bounds = new RectF(bounds);
		this.matrix = matrix;
	}

	void updateBounds()
	{
		matrix.mapRect(bounds, destRect);
	}

	void transform(Matrix m)
	{
		matrix.postConcat(m);
		updateBounds();
	}

	void applyMatrix()
	{
		updateBounds();
	}

	void applyMatrix(Matrix m)
	{
		// Unlike transform this leaves bounds unchanged; updateBounds or applyMatrix() must follow
		// before bounds are used.
		matrix.postConcat(m);
	}

	/** Lets go of the bitmap of an image that can no longer be shown. */
	void discard()
	{
		if (bitmap != null)
			bitmap.recycle();
		// Nulled after recycling so that a second call does not recycle again.
		bitmap = null;
	}
}
