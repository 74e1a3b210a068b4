/*
 * Undo and redo action of type 34 that gives a list of text items one target block, mode and
 * alpha. For each item it keeps the earlier block index, mode and alpha, plus a flag. Flagged
 * items are hidden by apply and shown again by revert; unflagged items are recolored. The
 * serialized form is the target, a count, five fields for each item, then the new mode and alpha.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

class ShapeStyleAction extends EditAction {

	
	
	/* 
	 * A C T I O N   F O R   S H A P E   S T Y L E   ( 3 4 )
	 * 
	 */ 
	private final int targetIndex;
	/**
	 * Parallel arrays: entry i of each array describes the same item.
	 */
	private final int[] 
			indices,
			previousIndices;
	/**
	 * When true, apply hides the item instead of recoloring it.
	 */
	private final boolean[] flags;
	private final int[] previousModes;
	private final float[] previousAlphas;
	private final int mode;
	private final float alpha;

	/**
	 * Every list must have at least indices.size() entries; they are copied into fixed arrays
	 * here.
	 */
	ShapeStyleAction(List<Integer> indices, int targetIndex, List<Integer> previousIndices, List<Boolean> flags, List<Integer> previousModes, List<Float> previousAlphas, int mode, float alpha) {
		super();
		type = 34;
		this.targetIndex = targetIndex;
		// ===== previous block =====
		int shapeCount = indices.size();
		this.indices = new int[shapeCount];
		this.previousIndices = new int[shapeCount];
		this.flags = new boolean[shapeCount];
		this.previousModes = new int[shapeCount];
		this.previousAlphas = new float[shapeCount];
		for (int i=0; i<shapeCount; i++) {
			this.indices[i] = indices.get(i);
			this.previousIndices[i] = previousIndices.get(i);
			this.flags[i] = flags.get(i);
			this.previousModes[i] = previousModes.get(i);
			this.previousAlphas[i] = previousAlphas.get(i);
		}
		// ===== current block =====
		this.mode = mode;
		// mode and alpha are shared by all items on apply, while revert uses the per-item earlier
		// values.
		this.alpha = alpha;
	}


	private ShapeStyleAction(int[] indices, int targetIndex, int[] previousIndices, boolean[] flags, int[] previousModes, float[] previousAlphas, int mode, float alpha) {
		super();
		type = 34;
		this.indices = indices;
		this.targetIndex = targetIndex;
		this.previousIndices = previousIndices;
		this.flags = flags;
		this.previousModes = previousModes;
		this.previousAlphas = previousAlphas;
		this.mode = mode;
		this.alpha = alpha;
	}


	/**
	 * Reads the per-item records before the trailing mode and alpha, mirroring write.
	 */
	public static ShapeStyleAction read(DataInputStream inputStream, int versionCode) throws IOException {
		int
			targetIndex = inputStream.readInt(),
			shapeCount = inputStream.readInt();
		int[]
			indices = new int[shapeCount],
			previousIndices = new int[shapeCount],
			previousModes = new int[shapeCount];
		boolean[] flags = new boolean[shapeCount];
		float[] previousAlphas = new float[shapeCount];
		for (int i=0; i<shapeCount; i++) {
			indices[i] = inputStream.readInt();
			previousIndices[i] = inputStream.readInt();
			flags[i] = inputStream.readBoolean();
			previousModes[i] = inputStream.readInt();
			previousAlphas[i] = inputStream.readFloat();
		}
		int
			mode = inputStream.readInt();
		float alpha = inputStream.readFloat();
		return new ShapeStyleAction(indices, targetIndex, previousIndices, flags, previousModes, previousAlphas, mode, alpha);
    }


	@Override
	public void apply(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		// ===== current block =====
		for (int i=0; i<indices.length; i++) {
			// The style is set first, so the later recolor or hide acts on the restyled item.
			page.textItems.get(indices[i]).setStyle(page.textBlocks.get(targetIndex), mode, alpha);
			if (flags[i])
				page.textVisible.set(indices[i], false);
			else
				page.setItemColor(indices[i]);
		}
		if (!forBuffer)
			page.renderLayers();
    	page.invalidate();
	}


	@Override
	public void write(DataOutputStream outputStream) throws IOException {
		super.write(outputStream);
		outputStream.writeInt(targetIndex);
		int shapeCount = indices.length;
		outputStream.writeInt(shapeCount);
		for (int i=0; i<shapeCount; i++) {
			outputStream.writeInt(indices[i]);
			outputStream.writeInt(previousIndices[i]);
			outputStream.writeBoolean(flags[i]);
			outputStream.writeInt(previousModes[i]);
			outputStream.writeFloat(previousAlphas[i]);
		}
		outputStream.writeInt(mode);
		outputStream.writeFloat(alpha);
	}


	@Override
	public void revert(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		// ===== previous block =====
		for (int i=0; i<indices.length; i++) {
			// Each item gets back its own earlier block, mode and alpha, and is then recolored
			// whatever its flag.
			page.textItems.get(indices[i]).setStyle(page.textBlocks.get(previousIndices[i]), previousModes[i], previousAlphas[i]);
			page.setItemColor(indices[i]);
			// Only items that apply hid are made visible again.
			if (flags[i])
				page.textVisible.set(indices[i], true);
		}
		// Only revert updates the editor state; apply does not call it.
		super.updateEditorState(page, activityEditor, (byte) 3, forBuffer);
		if (!forBuffer)
			page.renderLayers();
    	page.invalidate();
	}
	
	
	
}
