package com.renratix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageEditView extends androidx.appcompat.widget.a0_2 {
	ActivityEditor editor;
	private PageData pageData;
	int pathCount;
	int imageCount2;
	int strokeCount;
	int imageCount;
	//--
	List<Boolean> pathVisible;			// Visibility flag for each vector path item
	List<Boolean> textVisible;			// Visibility flag for each text annotation item
	List<Boolean> imageVisible;			// Visibility flag for each raster image item
	List<Boolean> strokeVisible;		// Visibility flag for each stroke item

	public void importFiles(List<File> files, List<String> fileNames, String folder, String pageName, int version) {
		pageData.load(files, fileNames, folder, pageName, version);
		// These counts are cached from pageData and bound every loop over the item and flag lists,
		// so they must be refreshed whenever those lists change size.
		imageCount = pageData.images.size();
		strokeCount = pageData.strokes.size();
		pathCount = pageData.paths.size();
		imageCount2 = pageData.texts.size();
		layerCount = pageData.layers.size();
		// The first layer flagged active becomes the drawing layer. If none is flagged, it falls
		// back to index 0.
		activeGroupIndex = 0;
		for (int i = 0; i < layerCount; i++) {
			if (layers.get(i).active) {
				activeGroupIndex = i;
				break;
			}
		}
	}
	//--
	public Matrix viewMatrix;           // Current canvas transform applied to all rendering
	private Bitmap outputBitmap;        // Final composited frame
	Canvas overlayCanvas;
	Canvas cacheCanvas2;
	Bitmap pageBitmap;                  // Page and items below the active layer
	Bitmap overlayBitmap;               // Transparent layer for items above the active layer
	Canvas pageCanvas;
	RectF pageBounds;                   // Page area; used as clip boundary
	private Bitmap auxBitmap;
	//--
	List<Integer> drawingOrder;
	public List<Integer> layerOrder;    // Ordered list of layers (render sequence)
	int activeGroupIndex;               // Index of the layer selected for drawing
	public List<LayerInfo> layers;      // All loaded layer descriptors
	public int layerCount;              // Total number of layers
	public int selectedIndex = -1;      // Index of the currently selected text item
	public PenRenderer selectionTool;
	public byte mode = 1;               // Render mode used by renderLayers()
	boolean isMagnifying;
	public int activeStrokeIndex = -1;  // Index of the stroke being edited (-1 = none)
	List<PathItem> pathItems;            // All vector path items
	List<TextItem> textItems;            // All text annotation items
	List<ImageItem> imageItems;           // All raster image items
	List<StrokeItem> strokeItems;         // All stroke items
	//--
	List<Boolean> pathSelected = new ArrayList<>();
	List<Boolean>  annotationSelected = new ArrayList<>();
	List<Boolean> imageSelected = new ArrayList<>();
	List<Boolean> strokeSelected = new ArrayList<>();
	//--
	Matrix inverseMatrix = new Matrix();
	private final Matrix inverseTransform = new Matrix();
	private Bitmap backgroundBitmap;    // Page background bitmap
	private Paint backgroundPaint;      // Paint used to fill the page background colour
	float[] pointBuffer = new float[2]; // Reusable 2-element buffer for mapPoints() calls
	RectF dirtyBounds = new RectF();    // Bounds of the last changed text item

	int undoCount = 0;                  // Number of actions currently in the undo stack
	int redoCount = 0;                  // Number of actions currently in the redo stack
	byte lastRenderMode = 0;            // Tracks which render path was last used (0 = nothing)
	boolean actionPending = false;
	//--
	private List<Integer> hitIndices = new ArrayList<>();   // Indices of the stroke points being dragged

	private List<EditAction> undoStack = new ArrayList<>();
	private List<EditAction> redoStack = new ArrayList<>();

	Paint bitmapPaint = new Paint();

	float scaleFactor;
	public int historyOffset;
	private boolean ignoreChanges = false;

	public boolean redo(boolean boolApply) {
		if(editor.busy)return false;
		//--   
		if(redoCount == 0) {
			editor.historyPosition = undoCount;
			editor.historyBar.setProgress(undoCount);
			editor.historyBar.setText(undoCount + " / " + (undoCount + redoCount));
			editor.historyBarShownTime = System.currentTimeMillis();
			editor.handler.postDelayed(editor.hideHistoryBar, 2000);
			return false;
		}
		// Redo!
		actionPending = false;
		// The top of the redo stack is its last element. The action is applied before it moves to
		// the undo stack, and undoCount and redoCount must stay equal to the two list sizes. For
		// example, 3 undo and 2 redo entries become 4 and 1, shown as "4 / 5".
		EditAction action = redoStack.get(redoCount - 1);
		action.redo(editor, this, boolApply);
		undoStack.add(action);
		undoCount ++;
		redoStack.remove(redoCount - 1);
		redoCount --;
		editor.historyPosition = undoCount;
		editor.historyBar.setProgress(undoCount);
		editor.historyBar.setText(undoCount + " / " + (undoCount + redoCount));
		editor.historyBarShownTime = System.currentTimeMillis();
		//--
		editor.handler.postDelayed(editor.hideHistoryBar, 2000);
		//--
		if(!boolApply) editor.updateToolbar((selectedIndex != -1), !boolApply, mode);
		return true;
	}
	// Copy the given text to the system clipboard
	void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager)editor.getSystemService(Context.CLIPBOARD_SERVICE);
		//noinspection ConstantConditions
		clipboard.setPrimaryClip(ClipData.newPlainText("", text));
	}
	// ------------------------------------------------------------------
	// Text annotation editing: finalise pending text item and push a
	// PageSwitchAction if its content changed while it was being edited.
	// ------------------------------------------------------------------
	public void commitPageChange() {
		// Removing the pending deferredSelect first keeps it from running this commit a second
		// time.
		removeCallbacks(deferredSelect);
		// selectedIndex must point to a valid text item here.
		TextItem text = textItems.get(selectedIndex);
		// clipboardText holds the last committed text. A null value counts as a change. Updating
		// it after pushing the action means a repeat call with no edit adds nothing.
		if(!text.text.equals(clipboardText)) {
			dirtyBounds.set(text.bounds);
			addAction(new PageSwitchAction(selectedIndex, clipboardText, text.text));
			clipboardText = text.text;
		}
	}
	String clipboardText;               // Text of the selected item as last committed
	/**
	 * editor.busy guards against re-entry and must be cleared on every return path.
	 */
	public void commitSelection() {
		if(editor.busy) return;
		editor.busy = true;
		//--
		if(historyOffset == 0) {
			editor.busy = false;
			return;
		}
		// 1. Create temporary copies of selection states using primitives for speed
		boolean[] bP = new boolean[pathCount];
		for(int i = 0; i < pathCount; i++) bP[i] = pathSelected.get(i);
		//--
		boolean[] bT = new boolean[imageCount2];
		for(int i = 0; i < imageCount2; i++) bT[i] = annotationSelected.get(i);
		//--
		boolean[] bI = new boolean[imageCount];
		for(int i = 0; i < imageCount; i++) bI[i] = imageSelected.get(i);
		//--
		boolean[] bS = new boolean[strokeCount];
		for(int i = 0; i < strokeCount; i++) bS[i] = strokeSelected.get(i);
		// 2. Deselect and hide selected items
		// Paths: clear SELECTION and VISIBILITY flags
		for(int i = 0; i < pathCount; i++) {
			if(bP[i]) {
				pathSelected.set(i, false);
				pathVisible.set(i, false);
			}
		}
		// Text: clear SELECTION and VISIBILITY flags
		for(int i = 0; i < imageCount2; i++) {
			if(bT[i]) {
				annotationSelected.set(i, false);
				textVisible.set(i, false);
			}
		}
		// Images: clear SELECTION and VISIBILITY flags
		for(int i = 0; i < imageCount; i++) {
			if(bI[i]) {
				imageSelected.set(i, false);
				imageVisible.set(i, false);
			}
		}
		// Strokes: clear SELECTION and VISIBILITY flags
		for(int i = 0; i < strokeCount; i++) {
			if(bS[i]) {
				strokeSelected.set(i, false);
				strokeVisible.set(i, false);
			}
		}
		updateSelectionState(0, 0, true);
		// 3. Push bP/bT/bI/bS into the history as an ItemToggleAction
		addAction(new ItemToggleAction(bP, bT, bI, bS));
		invalidate();
		//--
		editor.busy = false;
	}
	private Runnable deferredSelect = new Runnable() {
			@Override
			public void run() {
				if(selectedIndex != -1)commitPageChange();
			}//:run
		};
	/**
	 * Moves the text annotation's resize handle to the touch position, adjusting the annotation width.
	 * <p>
	 * Entry: event = current touch {@link MotionEvent}.
	 * <p>
	 * Post: text item width updated; {@code handleBounds} and {@code handleTouchArea} repositioned.
	 * Handles left-edge or right-edge drag depending on {@code isMagnifying} flag.
	 */
	void dragTextHandle(MotionEvent event) {
		TextItem textItem = textItems.get(selectedIndex);
		float selectorSize = textItem.getSelectorSize();
		float[] touch = new float[] { event.getX(), event.getY() };
		// The touch point goes through both inverse matrices in this order to reach item
		// coordinates.
		inverseMatrix.mapPoints(touch);
		inverseTransform.mapPoints(touch);
		float ptrX = touch[0];
		float cy = textItem.box.top + selectorSize * 0.5f;
		float radius = selectorSize * 0.375f;
		float w = textItem.getMaxWidth();
		if(isMagnifying) {
			// Update maximum width of text object
			float right = handleBounds.centerX() + 0.5f * w + radius * 3;
			float targetRight =  handleBounds.centerX() + selectorSize * 0.75f + radius * 3;
			// The right edge follows the pointer but is held at targetRight or further right. The
			// left edge stays fixed. For example, with selectorSize 40 (radius 15), centre 100 and
			// width 80, right is 185 and targetRight is 175. A pointer at 200 gives dx 15 and
			// width 95, and the handle spans 60 to 155, so the left edge stays at 60.
			float dx = (Math.max(ptrX, targetRight) - right);
			right += dx;
			w += dx;
			textItem.setMaxWidth(w);
			// 1. Update bounds of handle
			handleBounds.set(right - radius * 3 - w, textItem.box.top, right - radius * 3, textItem.box.bottom);
			// 2. Set new touch area for large fingers
			handleTouchArea.set(right - radius, cy - radius, right + radius, cy + radius);
		} else {
			// Update maximum width of text object
			float left = handleBounds.centerX() - 0.5f * w - radius * 3;
			float targetLeft =  handleBounds.centerX() - selectorSize * 0.75f - radius * 3;
			// This is the mirror of the branch above: the left edge follows the pointer, held at
			// targetLeft or further left, and the right edge stays fixed.
			float dx = (Math.min(ptrX, targetLeft) - left);
			left += dx;
			w -= dx;
			textItem.setMaxWidth(w);
			// 1. Update bounds of handle
			handleBounds.set(left + radius * 3, textItem.box.top, left + radius * 3 + w, textItem.box.bottom);
			// 2. Set new touch area for large fingers
			handleTouchArea.set(left  - radius, cy - radius, left  + radius, cy + radius);
		}
		invalidate();
	}
	final RectF handleBounds = new RectF();
	final RectF handleTouchArea = new RectF();
	/**
	 * Moves the point belonging to the current selection to the cursor/finger position
	 */
	void moveStrokePoints(MotionEvent event) {
		// ignoreChanges keeps a nested call from moving points while an update is in progress.
		if(ignoreChanges)return;
		StrokeItem stroke = strokeItems.get(activeStrokeIndex);
		ignoreChanges = true;
		pointBuffer[0] = event.getX();
		pointBuffer[1] = event.getY();
		// Only inverseMatrix is applied here, unlike the text handle drag, which also maps through
		// inverseTransform.
		inverseMatrix.mapPoints(pointBuffer);
		int size = hitIndices.size();
		//--
		for(int i = 0; i < size; i++) {
			// Every hit point gets the same position, so several dragged points end up on top of
			// each other.
			PointF point = stroke.points[hitIndices.get(i)];
			point.set(pointBuffer[0], pointBuffer[1]);
		}
		stroke.update();
		invalidate();
		ignoreChanges = false;
	}
	void rebuildCaches() {
		// 1. Pre-allocate the double buffers at full size
		if(outputBitmap != null)outputBitmap.recycle();
		outputBitmap = Bitmap.createBitmap(Globals.viewWidth, Globals.viewHeight, Bitmap.Config.RGB_565);// Final Output (Double Buffer)
		overlayCanvas = new Canvas(outputBitmap);
		if(pageBitmap != null)	 pageBitmap.recycle();
		pageBitmap = Bitmap.createBitmap(Globals.viewWidth, Globals.viewHeight, Bitmap.Config.RGB_565);// Page background and lower layers (Double Buffer)
		pageCanvas = new Canvas(pageBitmap);
		if(overlayBitmap != null)overlayBitmap.recycle();
		// overlayCanvas draws into outputBitmap and cacheCanvas2 into overlayBitmap. This buffer
		// uses ARGB_8888 because it is erased to transparent and laid over pageBitmap; the two
		// RGB_565 buffers have no alpha channel.
		overlayBitmap = Bitmap.createBitmap(Globals.viewWidth, Globals.viewHeight, Bitmap.Config.ARGB_8888); // A transparent layer for annotations
		cacheCanvas2 = new Canvas(overlayBitmap);
		// 2. Recreate SelectionTool bitmap if it exists
		if(selectionTool != null) {
			selectionTool.recycle();
			selectionTool.bitmap = Bitmap.createBitmap(Globals.viewWidth, Globals.viewHeight, Bitmap.Config.ARGB_8888);
			selectionTool.canvas = new Canvas(selectionTool.bitmap);
		}
	}
	/**
	 * Only image selections are counted, and the total must equal historyOffset exactly.
	 */
	public boolean isSelectionComplete() {
		int n = 0;
		for (int i = 0; i < imageCount; i++) {
			if(imageSelected.get(i)) n++;
		}
		return  (n == historyOffset);
	}
	/**
	 * Hides all visible items of the active layer.
	 * <p>
	 * Post: those items invisible. ACTION: the change is recorded for undo/redo.
	 * <p>
	 */
	public void hideSelectedItems() {
		// Pending changes are applied and the selection cleared before the visibility flags are
		// read.
		applyPendingChanges();
		deselect(true);
		// Track visibility toggles for change detection
		List<Integer> hiddenPaths = new ArrayList<>();
		List<Integer> hiddenTexts = new ArrayList<>();
		List<Integer> hiddenImages = new ArrayList<>();
		List<Integer> hiddenStrokes = new ArrayList<>();
		// Despite the method name, every visible item of the active layer is hidden, not only
		// selected ones.
		LayerInfo layer = layers.get(activeGroupIndex);
		int entryCount = layer.itemCount;
		int hiddenPathCount = 0;
		int hiddenTextCount = 0;
		int hiddenImageCount = 0;
		int hiddenStrokeCount = 0;
		for(int j = 0; j < entryCount; j++) {
			int itemIdx = layer.itemIndices.get(j);
			byte entryType = layer.itemTypes.get(j);
			switch(entryType) {
				case 1/*LIST_ENTRY_TYPE_PATH*/:
					// Items that were already hidden are not recorded, so the action covers only
					// what this call changed.
					if (pathVisible.get(itemIdx)) {
						pathVisible.set(itemIdx, false);
						hiddenPaths.add(itemIdx);
						hiddenPathCount ++;
					}//:if
					break;
				case 2/*LIST_ENTRY_TYPE_TEXT*/:
							if (textVisible.get(itemIdx)) {
								textVisible.set(itemIdx, false);
								hiddenTexts.add(itemIdx);
								hiddenTextCount++;
							}//:if
					break;
				case 3/*LIST_ENTRY_TYPE_STROKE*/:
							if (strokeVisible.get(itemIdx)) {
								strokeVisible.set(itemIdx, false);
								hiddenStrokes.add(itemIdx);
								hiddenStrokeCount++;
							}//:if
					break;

				case 4/*LIST_ENTRY_TYPE_IMAGE*/:
					if (imageVisible.get(itemIdx)) {
						imageVisible.set(itemIdx, false);
						hiddenImages.add(itemIdx);
						hiddenImageCount++;
					}//:if
					break;
				// Entry types other than 1 to 4 are skipped.
				default:;
			}//:switch	
		}//:for each
		int hiddenTotal = hiddenPathCount + hiddenTextCount;
		hiddenTotal += hiddenImageCount;
		hiddenTotal += hiddenStrokeCount;
		// When nothing was hidden, no history action is pushed.
		if(hiddenTotal == 0)return;
		addAction(new ItemVisibilityAction(hiddenPathCount, hiddenPaths, hiddenTextCount, hiddenTexts, hiddenImageCount, hiddenImages, hiddenStrokeCount, hiddenStrokes));
	}
	void renderLayers() {
		// --- SNAPSHOTS ---
		final List<Boolean> pathSelected_ = pathVisible;
		final List<PathItem> pathItems_ = pathItems;
		final List<Boolean> textSelected_ = textVisible;
		final List<TextItem> textItems_ = textItems;
		final List<Boolean> imageSelected_ = imageVisible;
		final List<ImageItem> imageItems_ = imageItems;
		final List<Boolean> strokeSelected_ = strokeVisible;
		final List<StrokeItem> strokeItems_ = strokeItems;
		final List<LayerInfo> layers_ = layers;
		final List<Integer> layerOrder_ = layerOrder;
		if(mode == 1) {
			// lastRenderMode records the path taken: 5 for mode 1, 4 for mode 2, 2 for mode 3, and
			// 0 for mode 4.
			lastRenderMode = 5;
			// DRAW BACKGROUND & LAYERS UP TO THE ACTIVE ONE
			pageBitmap.eraseColor(backgroundPaint.getColor());
			pageCanvas.save();
			pageCanvas.concat(viewMatrix);
			pageCanvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
			// The clip is set after the background bitmap is drawn, so the background is not
			// limited to pageBounds, but every layer item is.
			pageCanvas.clipRect(pageBounds);
			int firstAboveIndex = 0;
		// ---
			// --- BACKGROUND LOOP  ---
			int layerOrderIndex = 0;
			for(; layerOrderIndex < layerCount; layerOrderIndex ++) {
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if(layer.enabled && !layer.hidden) {
					// 0xFF is 255
					int alpha = layer.alpha;
					// The offscreen layer is only pushed when alpha is below 255. The matching
					// restore after the item loop uses the same test, so both conditions must stay
					// identical or the save/restore count breaks.
					if(alpha < 255) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							pageCanvas.saveLayerAlpha(pageBounds, alpha);
						} else{
							pageCanvas.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
						}
					}
					int entryCount = layer.itemCount;
					List<Integer> itemIndices = layer.itemIndices;
					List<Byte> itemTypes = layer.itemTypes;
					for(int j = 0; j < entryCount; j++) {
						int itemIdx = itemIndices.get(j);
						byte entryType = itemTypes.get(j);
						switch(entryType) {
							case 1/*LIST_ENTRY_TYPE_PATH*/:
								if (pathSelected_.get(itemIdx)) {
									pageCanvas.save();
									pageCanvas.concat(pathItems_.get(itemIdx).matrix);
									pageCanvas.drawPath(pathItems_.get(itemIdx).path, pathItems_.get(itemIdx).paint);
									pageCanvas.restore();
								}
								break;
							case 2/*LIST_ENTRY_TYPE_TEXT*/:
									if (textSelected_.get(itemIdx)) {
										// This continue moves on to the next layer entry, so the
										// text item at selectedIndex is left out of every pass.
										if(itemIdx == selectedIndex)continue;
										pageCanvas.save();
										textItems_.get(itemIdx).draw(pageCanvas);
										pageCanvas.restore();
									}
								break;
							case 3/*LIST_ENTRY_TYPE_STROKE*/:
								if (strokeSelected_.get(itemIdx)){
									pageCanvas.save();
									strokeItems_.get(itemIdx).draw(pageCanvas);
									pageCanvas.restore();
								}
								break;
							case 4/*LIST_ENTRY_TYPE_IMAGE*/:
								if (imageSelected_.get(itemIdx)){
									pageCanvas.save();
									pageCanvas.concat(imageItems_.get(itemIdx).matrix);
									pageCanvas.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).rect, imageItems_.get(itemIdx).paint);
									pageCanvas.restore();
								}
								break;
							default:;
						}//:switch
					}//:for
					if(alpha < 255)pageCanvas.restore();
				}
				// Stop after the active layer; the rest goes to the overlay
				int layerIndex = layerOrder_.get(layerOrderIndex);
				// The stop test sits outside the enabled/hidden check, so the split still happens
				// at the active layer when that layer is disabled or hidden. Layers after it in
				// layerOrder go to the overlay.
				if(layerIndex == activeGroupIndex){
					firstAboveIndex = layerOrderIndex + 1;
					break;
				}//:if
			}//:for
			pageCanvas.restore();
			// --
			overlayBitmap.eraseColor(0);
			// --
			cacheCanvas2.save();
			cacheCanvas2.concat(viewMatrix);
			cacheCanvas2.clipRect(pageBounds);
		//--- ABOVE
			for(layerOrderIndex = firstAboveIndex; layerOrderIndex < layerCount; layerOrderIndex++){
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if((!layer.enabled) || layer.hidden)continue;
				// 0xFF is 255
				//--
				int alpha = layer.alpha;
				if(alpha < 255) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cacheCanvas2.saveLayerAlpha(pageBounds, alpha);
					} else {
						cacheCanvas2.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
					}
				}
				int entryCount = layer.itemCount;
				List<Integer> itemIndices = layer.itemIndices;
				List<Byte> itemTypes = layer.itemTypes;
				for(int j = 0; j < entryCount; j++) {
					int itemIdx = itemIndices.get(j);
					byte entryType = itemTypes.get(j);
					switch(entryType) {
						case 1/*LIST_ENTRY_TYPE_PATH*/:
							if (pathSelected_.get(itemIdx)){
								cacheCanvas2.save();
								cacheCanvas2.concat(pathItems_.get(itemIdx).matrix);
								cacheCanvas2.drawPath(pathItems_.get(itemIdx).path, pathItems_.get(itemIdx).paint);
								cacheCanvas2.restore();
							}
							break;
						case 2/*LIST_ENTRY_TYPE_TEXT*/:
							if (textSelected_.get(itemIdx)){
								if(itemIdx == selectedIndex) continue;
								cacheCanvas2.save();
								textItems_.get(itemIdx).draw(cacheCanvas2);
								cacheCanvas2.restore();
							}
							break;
						case 3/*LIST_ENTRY_TYPE_STROKE*/:
							if (strokeSelected_.get(itemIdx)) {
								cacheCanvas2.save();
								strokeItems_.get(itemIdx).draw(cacheCanvas2);
								cacheCanvas2.restore();
							}
							break;
						case 4/*LIST_ENTRY_TYPE_IMAGE*/:
							if (imageSelected_.get(itemIdx)) {
								cacheCanvas2.save();
								cacheCanvas2.concat(imageItems_.get(itemIdx).matrix);
								cacheCanvas2.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).rect, imageItems_.get(itemIdx).paint);
								cacheCanvas2.restore();
							}
							break;
						default:;
					}//:switch
				}//:for
				if(alpha < 255) cacheCanvas2.restore();
			}//:layers
			cacheCanvas2.restore();
			// The order matters: lower layers first, then the transparent overlay of higher layers
			// on top.
			overlayCanvas.drawBitmap(pageBitmap, 0, 0, bitmapPaint);
			overlayCanvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
	//---
		} else if(mode == 2) {
			lastRenderMode = 4;
			// --- Draw all visible items ---
			overlayCanvas.drawRect(0, 0, Globals.viewWidth, Globals.viewHeight, backgroundPaint);
			overlayCanvas.save();
			overlayCanvas.concat(viewMatrix);
			overlayCanvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
			overlayCanvas.clipRect(pageBounds);
			for(int layerOrderIndex = 0; layerOrderIndex < layerCount; layerOrderIndex ++) {
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if((!layer.enabled) || layer.hidden)continue;
				// 0xFF is 255
				//--
				int alpha = layer.alpha;
				if(alpha < 255) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						overlayCanvas.saveLayerAlpha(pageBounds, alpha);
					} else {
						overlayCanvas.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
					}
				}
				int entryCount = layer.itemCount;
				List<Integer> itemIndices = layer.itemIndices;
				List<Byte> itemTypes = layer.itemTypes;
				for(int j = 0; j < entryCount; j++) {
					int itemIdx = itemIndices.get(j);
					byte entryType = itemTypes.get(j);

				switch(entryType) {
					case 1/*LIST_ENTRY_TYPE_PATH*/:							// -Item is a Path
						if (pathSelected_.get(itemIdx)){
							overlayCanvas.save();
							overlayCanvas.concat(pathItems_.get(itemIdx).matrix);
							overlayCanvas.drawPath(pathItems_.get(itemIdx).path, pathItems_.get(itemIdx).paint);
							overlayCanvas.restore();
						}
						break;
					case 2/*LIST_ENTRY_TYPE_TEXT*/:
						if (textSelected_.get(itemIdx)){			// -Item is a Text Note
							if(itemIdx == selectedIndex) continue;
							overlayCanvas.save();
							textItems_.get(itemIdx).draw(overlayCanvas);
							overlayCanvas.restore();
						}
						break;
					case 3/*LIST_ENTRY_TYPE_STROKE*/:
							if (strokeSelected_.get(itemIdx)){				// -Item is a Stroke
								overlayCanvas.save();
								strokeItems_.get(itemIdx).draw(overlayCanvas);
								overlayCanvas.restore();
							}
						break;
					case 4/*LIST_ENTRY_TYPE_IMAGE*/:
							if (imageSelected_.get(itemIdx)){				// -Item is an Image
								overlayCanvas.save();
								overlayCanvas.concat(imageItems_.get(itemIdx).matrix);
								overlayCanvas.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).rect, imageItems_.get(itemIdx).paint);
								overlayCanvas.restore();
							}
						break;
					default:;
				}//:switch
				}//:for
				if(alpha < 255) overlayCanvas.restore();
			}//:layers
			overlayCanvas.restore(); 
	//---
		} else if(mode == 3) {
			// --- Draw all visible items except the selected ones ---
			lastRenderMode = 2;
			overlayCanvas.drawRect(0, 0, Globals.viewWidth, Globals.viewHeight, backgroundPaint);
			overlayCanvas.save();
			overlayCanvas.concat(viewMatrix);
			overlayCanvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
			overlayCanvas.clipRect(pageBounds);
			
			for(int layerOrderIndex = 0; layerOrderIndex < layerCount; layerOrderIndex++) {
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if((!layer.enabled) || layer.hidden)continue;
				// 0xFF is 255
				//--
				int alpha = layer.alpha;
				if(alpha < 255) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						overlayCanvas.saveLayerAlpha(pageBounds, alpha);
					} else {
						overlayCanvas.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
					}
				}
				int entryCount = layer.itemCount;
				List<Integer> itemIndices = layer.itemIndices;
				List<Byte> itemTypes = layer.itemTypes;
				for(int j = 0; j < entryCount; j++) {
					int itemIdx = itemIndices.get(j);
					byte entryType = itemTypes.get(j);
					switch(entryType) {
						case 1/*LIST_ENTRY_TYPE_PATH*/:							// -Item is a Path
							if (pathSelected_.get(itemIdx)){
								// Mode 3 needs both flags: the snapshot list gives visibility and
								// the field list gives selection. Only visible items that are not
								// selected are drawn.
								if(!pathSelected.get(itemIdx)){
									// draw if not selected
									overlayCanvas.save();
									overlayCanvas.concat(pathItems_.get(itemIdx).matrix);
									overlayCanvas.drawPath(pathItems_.get(itemIdx).path, pathItems_.get(itemIdx).paint);
									overlayCanvas.restore();
								}
							}
							break;
						case 2/*LIST_ENTRY_TYPE_TEXT*/:
							if (textSelected_.get(itemIdx)){			// -Item is a Text Note
								if(!annotationSelected.get(itemIdx)){
									// draw if not selected
									if(itemIdx == selectedIndex) continue;
									overlayCanvas.save();
									textItems_.get(itemIdx).draw(overlayCanvas);
									overlayCanvas.restore();
								}
							}
							break;
						case 3/*LIST_ENTRY_TYPE_STROKE*/:
								if (strokeSelected_.get(itemIdx)){				// -Item is a Stroke
									if(!strokeSelected.get(itemIdx)){
										// draw if not selected
										overlayCanvas.save();
										strokeItems_.get(itemIdx).draw(overlayCanvas);
										overlayCanvas.restore();
									}
								}
							break;
						case 4/*LIST_ENTRY_TYPE_IMAGE*/:
							if (imageSelected_.get(itemIdx)){				// -Item is an Image
								if(!imageSelected.get(itemIdx)){
									// draw if not selected
									overlayCanvas.save();
									overlayCanvas.concat(imageItems_.get(itemIdx).matrix);
									overlayCanvas.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).rect, imageItems_.get(itemIdx).paint);
									overlayCanvas.restore();
								}
							}
							break;
						default:;
					}//:switch
				}//:for
				if(alpha < 255) overlayCanvas.restore();
			}//:layers
			overlayCanvas.restore();
		} else if(mode == 4) {
			// Mode 4 draws nothing, so outputBitmap keeps whatever frame was last composited.
			lastRenderMode = 0;
			// nothing to draw
		}
	}//:renderLayers
	/**
	 * Each count gives how many leading entries of its list are used. The listed items are set
	 * invisible, and a new visibility action is recorded.
	 */
	public void restoreItemVisibility(int hiddenPathCount, List<Integer> hiddenPaths, int hiddenTextCount, List<Integer> hiddenTexts, int hiddenImageCount, List<Integer> hiddenImages, int hiddenStrokeCount, List<Integer> hiddenStrokes) {
		int i = 0;
		for(; i < hiddenPathCount; i++)	pathVisible.set(hiddenPaths.get(i), false);
		for(i = 0; i < hiddenTextCount; i++) textVisible.set(hiddenTexts.get(i), false);
		for(i = 0; i < hiddenImageCount; i++) imageVisible.set(hiddenImages.get(i), false);
		for(i = 0; i < hiddenStrokeCount; i++) strokeVisible.set(hiddenStrokes.get(i), false);
		// Create a new action for visibility change
		addAction(new ItemVisibilityAction(hiddenPathCount, hiddenPaths, hiddenTextCount, hiddenTexts, hiddenImageCount, hiddenImages, hiddenStrokeCount, hiddenStrokes));
	}
	String readClipboardText(Context context) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			//noinspection ConstantConditions
			ClipData data = clipboard.getPrimaryClip();
			if(data != null){
				// Only the first clip item is read. Any exception, and an empty clipboard, yields
				// an empty string.
				return readClipText(context, data.getItemAt(0)).toString();
			}
		} catch (Exception e) {
		}
		return "";
	}
}//:class
