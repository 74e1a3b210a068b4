/*
 * Records a replacement of one stroke item's point list and closed flag as an undoable edit. apply
 * and revert both go through set, with the after or the before state. write and read keep the same
 * field order, so a saved record round-trips. The record owns its own point arrays, and set copies
 * them again into the item, so later edits to the item never reach the record.
 */
package com.renratix;

import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The points of a shape (stroke item) edited: a vertex inserted, moved or merged, or the shape
 * closed. It keeps the points and the closed flag before and after; focus focuses the shape.
 */
class PolylineEdit extends EditAction
{
	final int index;
	final PointF[] oldPoints, newPoints;
	final boolean oldClosed, newClosed, focus;

	/**
	 * Only the first oldCount and newCount entries are kept, so callers can pass working buffers
	 * longer than the shape; Arrays.copyOf pads with nulls if a count exceeds the array length.
	 */
	PolylineEdit(int index, int oldCount, PointF[] oldPoints, boolean oldClosed, int newCount, PointF[] newPoints, boolean newClosed, boolean focus)
	{
		type = 11;
		this.index = index;
		this.oldPoints = Arrays.copyOf(oldPoints, oldCount);
		this.oldClosed = oldClosed;
		this.newPoints = Arrays.copyOf(newPoints, newCount);
		this.newClosed = newClosed;
		this.focus = focus;
	}

	public static PolylineEdit read(DataInputStream stream, int version) throws IOException
	{
		int index = stream.readInt();
		PointF[] oldPoints = readPoints(stream);
		boolean oldClosed = stream.readBoolean();
		PointF[] newPoints = readPoints(stream);
		// Arguments are evaluated left to right, so the first boolean read is newClosed and the
		// second is focus, matching the order write uses.
		return new PolylineEdit(index, oldPoints.length, oldPoints, oldClosed, newPoints.length, newPoints, stream.readBoolean(), stream.readBoolean());
	}

	private void set(ActivityEditor editor, PageView pageView, PointF[] points, boolean closed, boolean batchMode)
	{
		StrokeItem item = pageView.strokeItems.get(index);
		// Fresh PointF objects keep the item from sharing points with oldPoints or newPoints, so
		// moving a vertex later cannot change what undo restores.
		item.points = new PointF[points.length];
		for (int i = 0; i < points.length; i++)
			item.points[i] = new PointF(points[i].x, points[i].y);
		item.pointCount = points.length;
		// points and pointCount must be set before setClosed and updatePath, which rebuild the
		// path from them; the bounds come last, from the new points.
		item.setClosed(closed);
		item.updatePath();
		item.updateBounds();
		if (focus)
			pageView.setShapeFocused(index);
		updateEditorState(pageView, editor, (byte) 3, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, newPoints, newClosed, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(index);
		writePoints(stream, oldPoints);
		stream.writeBoolean(oldClosed);
		writePoints(stream, newPoints);
		stream.writeBoolean(newClosed);
		stream.writeBoolean(focus);
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		set(editor, pageView, oldPoints, oldClosed, batchMode);
	}
}
