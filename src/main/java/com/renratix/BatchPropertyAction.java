/*
 * Records one undoable stroke-property change across many shapes. It stores each shape's previous
 * values (two ints and a float) next to one new setting shared by all of them. apply writes the
 * shared setting to every listed stroke, and revert puts back each stroke's own saved values. In
 * both, the focused shape gets setStrokeWidth and every other shape gets resetStroke. write emits
 * the record after the base header, and read parses it back, using a shorter layout for versions
 * 68 and below other than 1.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

// Change a property for a series of shapes
class BatchPropertyAction extends EditAction {
	/**
	 * Indices into pageView.strokeItems. The four per-shape arrays are parallel, and entry i of
	 * each belongs to the same shape.
	 */
	private final int[] indices;
	private final int[] firstValues;
	/**
	 * Only used by revert when dual is set. read leaves it all zeros for the shorter layout.
	 */
	private final int[] secondValues;
	private final float[] floatValues;
	private final float amount;
	private final int firstParam;
	private final int secondParam;
	/**
	 * Chooses setColorsAndWidth with two ints over setColorAndWidth with one, in both apply and
	 * revert.
	 */
	private final boolean dual;

	/**
	 * Every list must hold at least inL.size() elements, and a null element throws when unboxed.
	 * Later edits to the lists do not reach the copied arrays.
	 */
	BatchPropertyAction(List<Integer> inL, List<Integer> first,
			List<Integer> second, List<Float> def, int in1, int in2, float am, boolean v1) {
		type = 32;

		// Copy ArrayList data to arrays
		int length = inL.size();
		indices = new int[length];
		firstValues = new int[length];
		secondValues = new int[length];
		floatValues = new float[length];
		for (int i = 0; i < length; i++) {
			indices[i] = inL.get(i);
			firstValues[i] = first.get(i);
			secondValues[i] = second.get(i);
			floatValues[i] = def.get(i);
		}

		// Data common to all shapes
		firstParam = in1;
		secondParam = in2;
		amount = am;
		dual = v1;
	}

	// Used when reading from a stream
	private BatchPropertyAction(int[] i1, int[] i2, int[] i3, float[] f,
			int in1, int in2, float amount, boolean v1) {
		type = 32;
		indices = i1;
		firstValues = i2;
		secondValues = i3;
		floatValues = f;
		this.amount = amount;
		firstParam = in1;
		secondParam = in2;
		dual = v1;
	}

	public static BatchPropertyAction read(DataInputStream stream, int version)
			throws IOException {
		int i, length;
		length = stream.readInt();
		// A negative count is rejected before any array is sized from it.
		if (length < 0) {
			throw new IOException("Invalid element count: " + length);
		}
		// Arrays grow as entries are actually read from the stream
		int capacity = Math.min(length, 1024);
		int[] inA = new int[capacity];
		int[] first = new int[capacity];
		int[] second = new int[capacity];
		float[] floatA = new float[capacity];
		// current is false only for versions 68 and below other than 1. So version 68 gives false,
		// while versions 1 and 69 give true.
		boolean current = !(version <= 68 && version != 1);
		for (i = 0; i < length; i++) {
			if (i == capacity) {
				// The 2L keeps the doubling in long arithmetic so it cannot overflow int before
				// min caps it at length.
				capacity = (int) Math.min(length, 2L * capacity);
				inA = Arrays.copyOf(inA, capacity);
				first = Arrays.copyOf(first, capacity);
				second = Arrays.copyOf(second, capacity);
				floatA = Arrays.copyOf(floatA, capacity);
			}
			inA[i] = stream.readInt();
			first[i] = stream.readInt();
			if (current) {
				second[i] = stream.readInt();
			}
			floatA[i] = stream.readFloat();
		}
		if (current) {
			int in1 = stream.readInt();
			int in2 = stream.readInt();
			float am = stream.readFloat();
			boolean v1 = stream.readBoolean();
			return new BatchPropertyAction(inA, first, second, floatA, in1,
					in2, am, v1);
		} else {
			// The shorter layout has no secondParam and no dual flag, so they default to 0 and
			// false and this action always uses the single-int setter.
			int in1 = stream.readInt();
			float am = stream.readFloat();
			return new BatchPropertyAction(inA, first, second, floatA, in1,
					0, am, false);
		}
	}

	// Alter stroke properties
	@Override
	public void apply(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		if (!dual) {
			for (int i : indices) {
				pageView.strokeItems.get(i).setColorAndWidth(firstParam,
						amount);
				// The focused shape has its width refreshed in place, while any other shape gets a
				// full stroke reset.
				if (pageView.focusedShapeIndex != i) {
					pageView.resetStroke(i);
				} else {
					pageView.setStrokeWidth(i);
				}
			}
		} else {
			for (int i : indices) {
				pageView.strokeItems.get(i).setColorsAndWidth(firstParam,
						secondParam, amount);
				if (pageView.focusedShapeIndex != i) {
					pageView.resetStroke(i);
				} else {
					pageView.setStrokeWidth(i);
				}
			}
		}
		// A batch run skips the costly layer render, but invalidate still runs so the view
		// repaints.
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}

	// Write data
	@Override
	public void write(DataOutputStream stream) throws IOException {
		// The base header is written first, then the count, the per-shape records and the shared
		// trailer. This is the order read expects for current versions, and write always emits
		// that full layout.
		super.write(stream);
		int length = indices.length;
		stream.writeInt(length);
		for (int i = 0; i < length; i++) {
			stream.writeInt(indices[i]);
			stream.writeInt(firstValues[i]);
			stream.writeInt(secondValues[i]);
			stream.writeFloat(floatValues[i]);
		}
		stream.writeInt(firstParam);
		stream.writeInt(secondParam);
		stream.writeFloat(amount);
		stream.writeBoolean(dual);
	}

	@Override
	public void revert(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		// Each shape gets its own saved values here, not the shared ones. Unlike apply, revert
		// also calls updateEditorState with 3.
		final int LENGTH = indices.length;
		if (!dual) {
			for (int i = 0; i < LENGTH; i++) {
				pageView.strokeItems.get(indices[i]).setColorAndWidth(
						firstValues[i], floatValues[i]);
				if (pageView.focusedShapeIndex != indices[i]) {
					pageView.resetStroke(indices[i]);
				} else {
					pageView.setStrokeWidth(indices[i]);
				}
			}
		} else {
			for (int i = 0; i < LENGTH; i++) {
				pageView.strokeItems.get(indices[i]).setColorsAndWidth(
						firstValues[i], secondValues[i], floatValues[i]);
				if (pageView.focusedShapeIndex != indices[i]) {
					pageView.resetStroke(indices[i]);
				} else {
					pageView.setStrokeWidth(indices[i]);
				}
			}
		}
		updateEditorState(pageView, activityEditor, (byte) 3, batchMode);
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}
}
