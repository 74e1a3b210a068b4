/*
 * Base of the undo records, with helpers they share. read takes the type code that write put first
 * and hands the rest of the stream to that subclass's own read. Each subclass must read its fields
 * in the order its write put them, and an unmatched code stops loading with an IOException. The
 * static helpers switch visibility and selection flags across PageView's four item kinds, and read
 * or write length-prefixed arrays, points and matrices. render and updateEditorState decide
 * whether a step redraws at once or leaves the redraw to the end of a batch.
 */
package com.renratix;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * One step of a page's undo history. apply does the step (again, on redo) and revert undoes it;
 * with batchMode set the caller renders the layers once after several steps. write stores the type
 * code and each subclass its own fields after it; read recreates a record from that code.
 */
abstract class EditAction
{
	/**
	 * Set by each subclass constructor to the code that read dispatches on, and written first by
	 * write.
	 */
	int type;

	public abstract void apply(ActivityEditor editor, PageView pageView, boolean batchMode);

	public abstract void revert(ActivityEditor editor, PageView pageView, boolean batchMode);

	public void write(DataOutputStream stream) throws IOException
	{
		stream.writeInt(type);
	}

	/**
	 * version is passed unchanged to the subclass reader. Codes with no case here, such as 2 or
	 * 23, end in the IOException below.
	 */
	static EditAction read(DataInputStream stream, int version) throws IOException
	{
		int type = stream.readInt();
		switch (type)
		{
			case 1: return ImageAction.read(stream, version);
			case 3: return CompoundAction.read(stream, version);
			case 4: return TextAction.read(stream, version);
			case 5: return LayerShowAction.read(stream, version);
			case 6: return TextSelectAction.read(stream, version);
			case 7: return ShapeTransformAction.read(stream, version);
			case 8: return ShapeSettingAction.read(stream, version);
			case 9: return ShapeTransformAction2.read(stream, version);
			case 10: return ShapeVisibilityAction.read(stream, version);
			case 11: return PolylineEdit.read(stream, version);
			case 12: return ShapeCurveAction.read(stream, version);
			case 13: return EditSnapshot.read(stream, version);
			case 14: return BatchSelectAction.read(stream, version);
			case 15: return SelectionAction.read(stream, version);
			case 16: return ItemVisibilityAction.read(stream, version);
			case 17: return StrokeStateAction.read(stream, version);
			case 18: return HideShapeAction.read(stream, version);
			case 19: return ItemToggleAction.read(stream, version);
			case 20: return ShowShapeAction.read(stream, version);
			case 21: return LockShapeAction.read(stream, version);
			case 22: return ShapeSelectAction.read(stream, version);
			case 24: return PageResizeAction.read(stream, version);
			case 25: return TextStyleEdit.read(stream, version);
			case 26: return PageSwitchAction.read(stream, version);
			case 27: return StyleChangeCommand.read(stream, version);
			case 28: return MoveItemCommand.read(stream, version);
			case 30: return TypewriterAction.read(stream, version);
			case 31: return LayerItemsAction.read(stream, version);
			case 32: return BatchPropertyAction.read(stream, version);
			case 33: return ShapeFillAction.read(stream, version);
			case 34: return ShapeStyleAction.read(stream, version);
			case 36: return ResizeAction.read(stream, version);
		}
		throw new IOException("Unknown history record " + type);
	}

	/**
	 * Shows the editor in the mode of the item kind a step changed (1 pen, 2 text, 3 selection),
	 * without the cleanup of setActivity, which would record steps of its own. Nothing happens in
	 * batch mode or when the mode is already shown.
	 */
	void updateEditorState(PageView pageView, ActivityEditor editor, byte mode, boolean batchMode)
	{
		// Comparing with pageView.mode skips the mode switch and the render when the editor
		// already shows that mode.
		if (batchMode || pageView.mode == mode)
			return;
		pageView.setActivityEraseAction(mode);
		pageView.renderLayers();
		// The toolbar is told whether anything is selected, that is whether selectedIndex is not
		// -1, and which mode is shown.
		editor.updateToolbar(pageView.selectedIndex != -1, true, mode);
	}

	/** Renders the layers unless the caller renders once after a batch, then redraws. */
	static void render(PageView pageView, boolean batchMode)
	{
		if (!batchMode)
			pageView.renderLayers();
		// invalidate runs even in batch mode, so the view is redrawn from the layers as they were
		// last rendered.
		pageView.invalidate();
	}

	/** Shows or hides the listed paths, texts, images and strokes. */
	static void setVisible(PageView pageView, int[] paths, int[] texts, int[] images, int[] strokes, boolean visible)
	{
		// Every index must lie within its visibility list; otherwise List.set throws
		// IndexOutOfBoundsException.
		for (int i : paths)
			pageView.pathVisible.set(i, visible);
		for (int i : texts)
			pageView.textVisible.set(i, visible);
		for (int i : images)
			pageView.imageVisible.set(i, visible);
		for (int i : strokes)
			pageView.strokeVisible.set(i, visible);
	}

	/** Selects or deselects the listed items, with the selected or the normal look. */
	static void setSelected(PageView pageView, int[] paths, int[] texts, int[] images, int[] strokes, boolean selected)
	{
		// For each item kind the flag is set first, and then the PageView call that goes with that
		// kind and state runs.
		for (int i : paths)
		{
			pageView.pathSelected.set(i, selected);
			if (selected)
				pageView.setLinkTargetAlt(i);
			else
				pageView.clearPathAt(i);
		}
		for (int i : texts)
		{
			pageView.annotationSelected.set(i, selected);
			if (selected)
				pageView.setItemColor(i);
			else
				pageView.clearStampAt(i);
		}
		for (int i : images)
		{
			pageView.imageSelected.set(i, selected);
			if (selected)
				pageView.setShapeFillPaint(i);
			else
				pageView.clearTextAt(i);
		}
		for (int i : strokes)
		{
			pageView.strokeSelected.set(i, selected);
			if (selected)
				pageView.resetStroke(i);
			else
				pageView.clearDrawingAt(i);
			// When the focused stroke is deselected, the focus drops to -1, so focus never rests
			// on an unselected stroke.
			if (!selected && pageView.focusedShapeIndex == i)
				pageView.focusedShapeIndex = -1;
		}
	}

	/** The indices of the first count flags that are set. */
	static int[] indicesOf(List<Boolean> flags, int count)
	{
		// Matching indices are packed at the front of the array, and the array is then cut to n.
		// For example, flags [true, false, true] with count 3 give [0, 2]. count must not exceed
		// flags.size().
		int n = 0;
		int[] indices = new int[count];
		for (int i = 0; i < count; i++)
			if (flags.get(i))
				indices[n++] = i;
		return Arrays.copyOf(indices, n);
	}

	static int[] toArray(List<Integer> list, int count)
	{
		// Copies the first count values; a count larger than list.size() throws.
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = list.get(i);
		return values;
	}

	static int[] readInts(DataInputStream stream) throws IOException
	{
		// The length prefix comes first; a negative prefix makes the allocation throw
		// NegativeArraySizeException.
		int[] values = new int[stream.readInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = stream.readInt();
		return values;
	}

	static void writeInts(DataOutputStream stream, int[] values) throws IOException
	{
		stream.writeInt(values.length);
		for (int value : values)
			stream.writeInt(value);
	}

	static boolean[] readBooleans(DataInputStream stream) throws IOException
	{
		boolean[] values = new boolean[stream.readInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = stream.readBoolean();
		return values;
	}

	static void writeBooleans(DataOutputStream stream, boolean[] values) throws IOException
	{
		stream.writeInt(values.length);
		for (boolean value : values)
			stream.writeBoolean(value);
	}

	static PointF[] readPoints(DataInputStream stream) throws IOException
	{
		PointF[] points = new PointF[stream.readInt()];
		for (int i = 0; i < points.length; i++)
			points[i] = new PointF(stream.readFloat(), stream.readFloat());
		return points;
	}

	static void writePoints(DataOutputStream stream, PointF[] points) throws IOException
	{
		stream.writeInt(points.length);
		for (PointF point : points)
		{
			stream.writeFloat(point.x);
			stream.writeFloat(point.y);
		}
	}

	static Matrix readMatrix(DataInputStream stream) throws IOException
	{
		// The nine values of the 3x3 matrix are in Matrix.getValues order, row by row, the same
		// order that writeMatrix writes.
		float[] values = new float[9];
		for (int i = 0; i < 9; i++)
			values[i] = stream.readFloat();
		Matrix matrix = new Matrix();
		matrix.setValues(values);
		return matrix;
	}

	static void writeMatrix(DataOutputStream stream, Matrix matrix) throws IOException
	{
		float[] values = new float[9];
		matrix.getValues(values);
		for (float value : values)
			stream.writeFloat(value);
	}
}
