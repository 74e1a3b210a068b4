/*
 * Undo and redo action of type 33 that moves a set of path items into one target group. It keeps
 * each item's earlier group index in a parallel array, so revert can put every item back in its
 * own group. It serializes the target index, a count, then an item and previous-group pair for
 * each shape.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

class ShapeFillAction extends EditAction {

	
	
	/* 
	 * A C T I O N   F O R   F I L L I N G   S H A P E S   ( 3 3 )
	 * 
	 */ 
	private final int targetIndex;
	private final int[] 
			indices,
			previousIndices;

	/**
	 * Copies the lists into arrays; previousIndices must have at least as many entries as indices.
	 */
	ShapeFillAction(List<Integer> indices, int targetIndex, List<Integer> previousIndices) {
		super();
		type = 33;
		this.targetIndex = targetIndex;
		int shapeCount = indices.size();
		this.indices = new int[shapeCount];
		this.previousIndices = new int[shapeCount];
		for (int i=0; i<shapeCount; i++) {
			this.indices[i] = indices.get(i);
			this.previousIndices[i] = previousIndices.get(i);
		}
	}


	private ShapeFillAction(int[] indices, int targetIndex, int[] previousIndices) {
		super();
		type = 33;
		this.targetIndex = targetIndex;
		this.indices = indices;
		this.previousIndices = previousIndices;
	}


	/**
	 * Reads the fields in the order write emits them after the data written by super.write.
	 */
	public static ShapeFillAction read(DataInputStream inputStream, int versionCode) throws IOException {
		int
			targetIndex = inputStream.readInt(),
			shapeCount = inputStream.readInt();
		int[]
			indices = new int[shapeCount],
			previousIndices = new int[shapeCount];
		for (int i=0; i<shapeCount; i++) {
			indices[i] = inputStream.readInt();
			previousIndices[i] = inputStream.readInt();
		}
		return new ShapeFillAction(indices, targetIndex, previousIndices);
    }


	@Override
	public void apply(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		for (int s : indices) {
			// The pen and the stored pen index change together, so pathItems and pathPenIndices
			// keep agreeing for item s.
			page.pathItems.get(s).setPen(page.groups.get(targetIndex));
			page.pathPenIndices.set(s, targetIndex);
			page.setLinkTargetAlt(s);
		}
		// Buffered replays skip the full layer render, but the page is always invalidated.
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
		}
	}


	@Override
	public void revert(ActivityEditor activityEditor, PageView page, boolean forBuffer) {
		// ===== restore the previous groups of all filled shapes =====
		for (int i=0; i<indices.length; i++) {
			page.pathItems.get(indices[i]).setPen(page.groups.get(previousIndices[i]));
			page.pathPenIndices.set(indices[i], previousIndices[i]);
			page.setLinkTargetAlt(indices[i]);
		}
		// Only revert updates the editor state; apply does not call it.
		super.updateEditorState(page, activityEditor, (byte) 3, forBuffer);
		if (!forBuffer)
			page.renderLayers();
    	page.invalidate();
	}
	
	
	
}
