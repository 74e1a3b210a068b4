/*
 * Records moving a run of count consecutive items, starting at startIndex, between two layers. The
 * run is located in the item lists of the layer at targetIndex. apply selects the target layer,
 * flags the layer at pageIndex as having moved items, and marks each run item visible. revert
 * selects the pageIndex layer, clears that flag and marks the same items hidden. Both then refresh
 * the target layer, the layer list and the layer panel.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

// Move a series of strokes to a different layer
class LayerItemsAction extends EditAction {
	private final int startIndex;
	private final int count;
	/**
	 * Used as an index into pageView.layers for the layer the items leave.
	 */
	private final int pageIndex;
	private final int targetIndex;

	LayerItemsAction(int i, int c, int p, int t) {
		type = 31;
		startIndex = i;
		count = c;
		pageIndex = p;
		targetIndex = t;
	}

	/**
	 * The four ints are read in the same order write emits them.
	 */
	public static LayerItemsAction read(DataInputStream stream, int version)
			throws IOException {
		int i = stream.readInt();
		int c = stream.readInt();
		int p = stream.readInt();
		int t = stream.readInt();
		return new LayerItemsAction(i, c, p, t);
	}

	// Transfer strokes to target layer
	@Override
	public void apply(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {
		activityEditor.selectLayer(targetIndex);

		// Flag the source layer
		pageView.layers.get(pageIndex).itemsMoved=true;

		// apply looks the run items up in the target layer's lists.
		LayerInfo layerInfo = pageView.layers.get(targetIndex);
		int pageElem;
		List<Byte> classTypes = layerInfo.itemTypes;
		List<Integer> classIndices = layerInfo.itemIndices;

		// The run covers startIndex through startIndex + count - 1, so startIndex 4 with count 3
		// touches entries 4, 5 and 6. Every one must exist in the target lists or get throws.
		for (int i = 0; i < count; i++) {
			pageElem = i + startIndex;
			byte type = classTypes.get(pageElem);
			// The type byte picks the visibility list: 1 path, 2 text, 3 stroke, 4 image. Any
			// other value is skipped.
			switch (type) {
			case 1:
				pageView.pathVisible.set(classIndices.get(pageElem),
						true);
				break;
			case 2:
				pageView.textVisible.set(classIndices.get(pageElem),
						true);
				break;
			case 3:
				pageView.strokeVisible.set(classIndices.get(pageElem),
						true);
				break;
			case 4:
				pageView.imageVisible.set(classIndices.get(pageElem),
						true);
				break;
			}
		}

		activityEditor.refreshLayer(targetIndex);
		activityEditor.updateLayerList();
		activityEditor.layerPanel.invalidate();
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}

	@Override
	public void write(DataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeInt(startIndex);
		stream.writeInt(count);
		stream.writeInt(pageIndex);
		stream.writeInt(targetIndex);
	}

	// Transfer back to source layer
	@Override
	public void revert(ActivityEditor activityEditor,
			PageView pageView, boolean batchMode) {

		// revert selects the source layer instead of the target.
		activityEditor.selectLayer(pageIndex);
		pageView.layers.get(pageIndex).itemsMoved=false;
		int pageElem;

		for (int i = 0; i < count; i++) {
			pageElem = i + startIndex;

			// revert still reads the target layer's lists, so the moved entries must be present
			// there when undoing.
			LayerInfo layerInfo = pageView.layers.get(targetIndex);
			List<Byte> classTypes = layerInfo.itemTypes;
			List<Integer> classIndices = layerInfo.itemIndices;

			byte type = classTypes.get(pageElem);
			switch (type) {
			case 1:
				pageView.pathVisible.set(classIndices.get(pageElem),
						false);
				break;
			case 2:
				pageView.textVisible.set(classIndices.get(pageElem),
						false);
				break;
			case 3:
				pageView.strokeVisible.set(classIndices.get(pageElem),
						false);
				break;
			case 4:
				pageView.imageVisible.set(classIndices.get(pageElem),
						false);
				break;
			}
		}

		// The target layer is refreshed on undo as well, since its entries are the ones that
		// changed visibility.
		activityEditor.refreshLayer(targetIndex);
		activityEditor.updateLayerList();
		activityEditor.layerPanel.invalidate();
		if (!batchMode) {
			pageView.renderLayers();
		}
		pageView.invalidate();
	}

}
