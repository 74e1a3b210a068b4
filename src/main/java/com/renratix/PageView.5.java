package com.renratix;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class PageView extends androidx.appcompat.widget.a0_2 {

	private float minScale;
	float handleCenterX, maxScale;
	private float lastPressure;
	private long lastEventTime;

	private StrokeRecognizer layerRenderer;
    private final List<MotionEvent> pendingEvents = new ArrayList<>();
    private Bitmap cacheBitmap;
    public int layerCount;
    public List < LayerInfo > layers;
	private boolean[] dirtyFlags;
	private int listenerCount;
	private View.OnTouchListener[] touchListeners;

	public int historyOffset;
	public boolean lassoEnabled;
	public boolean autoScroll;
	public boolean rotated;
	public boolean pageOnRight;
    public boolean doublePage;
	ActivityEditor editor;

	public StrokeLayer selectionTool;
    public PenStyle currentGroup;

    boolean isMagnifying;

	int strokeCount, imageCount2, pathCount, imageCount;

	/** список групп настроек пера */
	List < PenStyle > groups;

    List < StrokeItem > strokeItems;
    List < PageElement > textItems;
    List < ImageItem > imageItems;
    List < PathItem > pathItems;

    public int selectedIndex = -1;
    public int focusedShapeIndex = -1;
    int activeGroupIndex;
    List < Boolean > textVisible;
    List<Integer> drawingOrder;

	public byte mode = 1;

	public float pageScale = 0f;
	public PenStyle.Bounds zoomRange = new PenStyle.Bounds(0f, 1f);
	public float rotationAngle = 0f;

    List < Boolean > imageSelected = new ArrayList <> (), strokeSelected = new ArrayList <> (),
            pathSelected = new ArrayList <> (), annotationSelected = new ArrayList <> ();

    public Matrix viewMatrix;
	Matrix inverseMatrix = new Matrix();

	float[] pointBuffer = new float[2];

	RectF pageBounds;
	RectF clipRect = new RectF();
	Uri imageUri;
	Paint textPaint = new Paint();
	float scaledSize;

	/**
	 * Applies M2 to every selected path, text, image and stroke item, refreshes their bounds and
	 * records one EditSnapshot for undo. Each selection list is indexed in step with its item
	 * list. An identity matrix changes nothing and adds no history entry.
	 */
	public void transformSelectedItems(Matrix M2){

		if(!M2.isIdentity() && historyOffset > 0){

			for(int i = 0; i < pathCount; ++i){
				if(pathSelected.get(i)){
					pathItems.get(i).applyMatrix(M2);
					pathItems.get(i).updateBounds();
				}
			}

			for(int i = 0; i < imageCount2; ++i){
				if(annotationSelected.get(i)){
					textItems.get(i).applyMatrix(M2);
					textItems.get(i).updateBounds();
				}
			}

			for(int i = 0; i < imageCount; ++i){
				if(imageSelected.get(i)){
					imageItems.get(i).applyMatrix(M2);
					imageItems.get(i).updateBounds();
				}
			}

			for(int i = 0; i < strokeCount; ++i){
				if(strokeSelected.get(i)){
					strokeItems.get(i).applyMatrix(M2);
					strokeItems.get(i).updatePath();
					strokeItems.get(i).updateBounds();
				}
			}

			addAction(new EditSnapshot(pathSelected, pathCount,
					annotationSelected, imageCount2, imageSelected,
					imageCount, strokeSelected, strokeCount, M2));

			invalidate();
		}

	}

	float baseSize = 50.0F;

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	int undoCount = 0, redoCount = 0;

	RectF boundsBuffer = new RectF();
	float defaultSize;
	float initialSize = defaultSize = Def.DRAWABLE_WIDTH;
	float bottomMargin = Def.BOTTOM_MARGIN;
	float defaultSpacing = Def.TOP_MARGIN;

	/**
	 * Keeps the page at least as wide as the space between the side margins and pulls it back
	 * against the margins. It only ever scales up, so a zoomed-in page keeps its zoom.
	 */
	void fitPageToView() {
		updateMargins();

		viewMatrix.mapRect(boundsBuffer, pageBounds);

		// Fit scale is the width between the side margins over the page width. For example, a 1000
		// px view with margins of 100 and 60 and a page 420 wide gives (1000 - 160) / 420 = 2.
		minScale = (Def.X_SIZE - (initialSize + defaultSize)) / pageBounds.width();

		float xCorrection = 0;
		float yCorrection = 0;

		if(minScale > pageScale){
			// Scaling by the ratio about the view centre brings the matrix exactly to minScale.
			// This relies on pageScale always mirroring the matrix's current scale.
			viewMatrix.postScale(minScale / pageScale, minScale / pageScale, Def.X_SIZE * 0.5f, Def.HEIGHT_FINAL * 0.5f);
			pageScale = minScale;
		}

		editor.zoomIndicator.setPageScale(pageScale);
		// Bounds are remapped because the corrections below must use the scaled rectangle.
		viewMatrix.mapRect(boundsBuffer, pageBounds);

		// Only one horizontal side is corrected, and a gap on the left takes precedence.
		if(boundsBuffer.left > initialSize) xCorrection = initialSize - boundsBuffer.left;
		else if(boundsBuffer.right < Def.X_SIZE - defaultSize) xCorrection = Def.X_SIZE - defaultSize - boundsBuffer.right;

		// A tall page must reach down to the bottom margin. A shorter page only has to reach the
		// line it would reach with its top at the top margin. For example, with height 1000, top
		// 50, bottom 80 and page height 600: max(80, 350) = 350, so the threshold is 650 = 50 +
		// 600.
		float bottomThreshold = Def.HEIGHT_FINAL - Math.max(bottomMargin, Def.HEIGHT_FINAL - defaultSpacing - boundsBuffer.height());

		if(boundsBuffer.top > defaultSpacing) yCorrection = defaultSpacing - boundsBuffer.top;
		else if(boundsBuffer.bottom < bottomThreshold) {
			float shift = Def.HEIGHT_FINAL - bottomMargin - boundsBuffer.bottom;
			// shift only while the top edge stays within the top margin
			if(!(boundsBuffer.top + shift > defaultSpacing)) yCorrection = shift;
		}

		viewMatrix.postTranslate(xCorrection, yCorrection);
		actionPending = false;
		renderLayers();
		invalidate();
	}
	
	boolean actionPending = false;
	private List < ElementBase > undoStack = new ArrayList <> (), redoStack = new ArrayList <> ();

	/**
	 * Moves the newest action from the undo stack to the redo stack and runs its undo. The undo +
	 * redo total shown stays the same. When there is nothing to undo, the progress bar is still
	 * shown so it reads 0 / n.
	 */
	public boolean undo(boolean scrollToAction) {
        // While history is locked, nothing changes and no progress is shown.
        if (editor.historyLocked) return false;
        if(undoCount == 0) {
			editor.undoPosition = undoCount;
			editor.undoProgressBar.setProgress(undoCount);
			editor.undoProgressBar.setText(undoCount + " / " + (undoCount + redoCount));
			editor.undoProgressTime = System.currentTimeMillis();
			editor.handler.postDelayed(editor.hideUndoProgress, 2000);
			return false;
		}
		actionPending = false;
        ElementBase action = undoStack.get(undoCount - 1);
        action.undo(editor, this, scrollToAction);
        redoStack.add(action);
		++redoCount;
		// Removes the same element that was read above, so both stacks stay in step with their
		// counts.
		undoStack.remove(--undoCount);
		editor.undoPosition = undoCount;
		editor.undoProgressBar.setProgress(undoCount);
		editor.undoProgressBar.setText(undoCount + " / " + (undoCount + redoCount));
		editor.undoProgressTime = System.currentTimeMillis();
		editor.handler.postDelayed(editor.hideUndoProgress, 2000);
		editor.updateHistoryButtons(selectedIndex != -1, !scrollToAction, mode);
		return true;
	}

	final RectF handleBounds = new RectF();
	final RectF handleTouchArea = new RectF();

	/**
	 * Searches the active layer first, even if it is hidden, and then the other visible layers.
	 * Within a layer, items are scanned from the last index down. A hit copies the text item's
	 * size, colour and font into the typewriter settings and selects it.
	 */
	void pickColorFromItem(MotionEvent event){
        boolean itemFound = false;

        LayerInfo info = layers.get(activeGroupIndex);

        if (info.selectable && !info.locked){
            int count = info.itemCount;
            List <Integer> ids = info.itemIds;
            List <Byte> types = info.itemTypes;
            for (int i = count - 1; i >= 0; --i) {
                int annotIndex = ids.get(i);
                // Type code 2 entries index into textItems and textVisible.
                if (types.get(i) == 2 && textVisible.get(annotIndex)) {
                    float[] ep = new float[]{event.getX(), event.getY()};
                    // The touch is mapped through the inverse view matrix and then the item's
                    // inverse transform into item-local space, where handleBounds is computed.
                    viewMatrix.invert(inverseMatrix);
                    inverseMatrix.mapPoints(ep);
                    PageElement annotation = textItems.get(annotIndex);
                    annotation.transform.invert(inverseTransform);
                    inverseTransform.mapPoints(ep);
                    annotation.computeHandleBounds(handleBounds, handleTouchArea, editor.leftHanded);
                    if (handleBounds.contains(ep[0], ep[1])) {
                        itemFound = true;

                        float size = annotation.getTextSize();
                        editor.propertiesToolbar.setTypewriterSize(size);
                        editor.propertiesToolbar.setTypewriterColor(annotation.color);
                        editor.toolsToolbar.setTypewriterFont(annotation.getFont(), true, editor.getFonts());

                        textPaint.setColor(annotation.color);

                        // Stores the drawingOrder entry, not the textItems index.
                        editor.typewriterId = drawingOrder.get(annotIndex);
                        editor.typewriterColor = annotation.color;
                        editor.typewriterSize = size;
                        selectItem(annotIndex);
                        renderLayers();
                        break;
                    }
                }
            }
        }

        if(!itemFound) {
            for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {

                if (layerIndex == activeGroupIndex) continue;

                info = layers.get(layerIndex);

                if (!info.visible || !info.selectable || info.locked) continue;

                int count = info.itemCount;
                List <Integer> ids = info.itemIds;
                List <Byte> types = info.itemTypes;

                for (int i = count - 1; i >= 0; --i) {
                    int annotIndex = ids.get(i);
                    if (types.get(i) == 2 && textVisible.get(annotIndex)) {
                        float[] ep = new float[]{event.getX(), event.getY()};
                        viewMatrix.invert(inverseMatrix);
                        inverseMatrix.mapPoints(ep);
                        PageElement annotation = textItems.get(annotIndex);
                        annotation.transform.invert(inverseTransform);
                        inverseTransform.mapPoints(ep);
                        annotation.computeHandleBounds(handleBounds, handleTouchArea, editor.leftHanded);
                        if (handleBounds.contains(ep[0], ep[1])) {
                            float size = annotation.getTextSize();
                            editor.propertiesToolbar.setTypewriterSize(size);
                            editor.propertiesToolbar.setTypewriterColor(annotation.color);
                            editor.toolsToolbar.setTypewriterFont(annotation.getFont(), true, editor.getFonts());

                            textPaint.setColor(annotation.color);

                            editor.typewriterId = drawingOrder.get(annotIndex);
                            editor.typewriterColor = annotation.color;
                            editor.typewriterSize = size;
                            selectItem(annotIndex);
                            renderLayers();
                            break;
                        }
                    }
                }
            }
        }
	}

	RectF getPageRect(float aspectRatio) {
        layerRenderer.analyze(aspectRatio, pageOnRight, editor.shapeMode, lassoEnabled, doublePage, editor.shapeOptions, groups.get(editor.penIndex).strokeType, groups.get(editor.penIndex).getWidth());
		return applyShapeTool(layerRenderer);
	}

	private final List<Float> pointXs = new ArrayList <> ();
    private final List<Float> pointYs = new ArrayList <> ();
	boolean pendingCommit = false;

	/**
	 * Starts a handle drag for the selected text item. It assumes handleBounds and handleTouchArea
	 * still hold the last computeHandleBounds result.
	 */
	void beginSelection(float fx, float fy) {
		if(selectedIndex != -1){
			PageElement item = textItems.get(selectedIndex);

			float[] lp = new float[]{fx, fy};
			float[] l1 = new float[]{lp[0] + baseSize * 0.5f, lp[1]};
			float[] l2 = new float[]{lp[0], lp[1] + baseSize * 0.5f};

			viewMatrix.invert(inverseMatrix);
			inverseMatrix.mapPoints(lp);
			item.transform.invert(inverseTransform);
			inverseTransform.mapPoints(lp);

			inverseMatrix.mapPoints(l1);
			inverseTransform.mapPoints(l1);
			inverseMatrix.mapPoints(l2);
			inverseTransform.mapPoints(l2);

            float dx1 = lp[0] - l1[0];
            float dy1 = lp[1] - l1[1];

            float dx2 = lp[0] - l2[0];
            float dy2 = lp[1] - l2[1];

			// Half of baseSize in screen pixels is converted to item-local units by mapping one
			// offset along x and one along y and averaging their lengths. This keeps the tolerance
			// constant on screen. For example, with a combined scale of 2, baseSize 50 gives a
			// radius of 12.5.
			float radius = ((float) Math.sqrt(dx1 * dx1 + dy1 * dy1) +
					(float) Math.sqrt(dx2 * dx2 + dy2 * dy2)) * 0.5f;

			RectF touchTarget = new RectF(lp[0] - radius, lp[1] - radius,
					lp[0] + radius, lp[1] + radius);

			// A touch inside handleBounds does not start this drag.
			if(!handleBounds.contains(lp[0], lp[1])) {
				// RectF.intersect overwrites handleTouchArea with the overlap when it returns
				// true.
				if(handleTouchArea.intersect(touchTarget)){
					pendingCommit = true;

					switch (item.getAlignment()) {
						case 0: isMagnifying = true;
							break;
						case 2: isMagnifying = false;
							break;
						default: isMagnifying = editor.leftHanded;
					}

					actionPending = false;

					handleCenterX = handleBounds.centerX();
					maxScale = item.getWidth();
				}
			}
		}
	}

	/**
	 * Feeds pointer 0's historical and current samples, in page coordinates, to selectionTool.
	 * Samples and summed pressure pile up until more than Def.LATENCY ms pass since the last
	 * emitted point. The pile then collapses into one point with the average pressure, stamped
	 * with the triggering sample's time. inverseMatrix must already be the inverse of viewMatrix,
	 * because it is not inverted here.
	 */
	void addStrokeSamples(MotionEvent event) {

		int n = event.getHistorySize();

		for(int i = 0; i < n; ++i) {

			long historyStamp = event.getHistoricalEventTime(i);

			pointBuffer[0] = event.getHistoricalX(0, i);
			pointBuffer[1] = event.getHistoricalY(0, i);
			inverseMatrix.mapPoints(pointBuffer);
			pointXs.add(pointBuffer[0]);
			pointYs.add(pointBuffer[1]);

			lastPressure += event.getHistoricalPressure(0, i);

			// The check runs per historical sample, so one event can emit several points.
			if (historyStamp - lastEventTime > Def.LATENCY) {

				int stash = pointXs.size();

				switch (stash){
					case 0: break;
					case 1: selectionTool.addPoint(new PointF(pointXs.get(0), pointYs.get(0)), lastPressure, historyStamp);
						pointXs.remove(0);
						pointYs.remove(0);
						lastPressure = 0;
						break;
					case 2: selectionTool.addPoint(SmoothingUtils.GeometryUtils.midpoint(pointXs.get(0), pointYs.get(0),
                            pointXs.get(1), pointYs.get(1)), lastPressure * 0.5f, historyStamp);

						pointXs.subList(0, 2).clear();
						pointYs.subList(0, 2).clear();
						lastPressure = 0;
						break;
					case 3: selectionTool.addPoint(SmoothingUtils.GeometryUtils.centroid(pointXs.get(0), pointYs.get(0),
                            pointXs.get(1), pointYs.get(1), pointXs.get(2), pointYs.get(2)),
							lastPressure * 0.3333333f, historyStamp);

						pointXs.subList(0, 3).clear();
						pointYs.subList(0, 3).clear();
						lastPressure = 0;
						break;
					// The position is the centroid of the first point, the inner mean and the last
					// point, so the ends outweigh the inner points. For example, x values
					// 0,1,2,3,10 give (0 + 2 + 10) / 3 = 4 rather than 3.2.
					default:
						// the inner points are averaged into one middle point
						float sumX = 0f;
						float sumY = 0f;
						for (int j = 1; j < stash - 1; ++j) {
							sumX += pointXs.get(j);
							sumY += pointYs.get(j);
						}
						// The default branch means at least 4 points, so inner is at least 2.
						float inner = stash - 2;

						selectionTool.addPoint(SmoothingUtils.GeometryUtils.centroid(pointXs.get(0), pointYs.get(0),
								sumX / inner,
								sumY / inner,
								pointXs.get(stash - 1), pointYs.get(stash - 1)),
								lastPressure / (float) stash, historyStamp);

						pointXs.subList(0, stash).clear();
						pointYs.subList(0, stash).clear();
						lastPressure = 0;
				}
				// The latency window is measured from the last emitted point, not the last sample.
				lastEventTime = historyStamp;
			}
		}

		// The current sample follows the history, so timestamps stay ascending.
		long adequate = event.getEventTime();

		pointBuffer[0] = event.getX(0);
		pointBuffer[1] = event.getY(0);
		inverseMatrix.mapPoints(pointBuffer);
		pointXs.add(pointBuffer[0]);
		pointYs.add(pointBuffer[1]);

		lastPressure += event.getPressure(0);

		if (adequate - lastEventTime > Def.LATENCY) {

			int stash = pointXs.size();

			switch (stash){
				case 0: break;
				case 1: selectionTool.addPoint(new PointF(pointXs.get(0), pointYs.get(0)), lastPressure, adequate);
					pointXs.remove(0);
					pointYs.remove(0);
					lastPressure = 0;
					break;

				case 2:
					selectionTool.addPoint(SmoothingUtils.GeometryUtils.midpoint(pointXs.get(0), pointYs.get(0),
                            pointXs.get(1), pointYs.get(1)), lastPressure * 0.5f, adequate);
					pointXs.subList(0, 2).clear();
					pointYs.subList(0, 2).clear();
					lastPressure = 0;
					break;

				case 3: selectionTool.addPoint(SmoothingUtils.GeometryUtils.centroid(pointXs.get(0), pointYs.get(0),
                        pointXs.get(1), pointYs.get(1), pointXs.get(2), pointYs.get(2)),
						lastPressure * 0.3333333f, adequate);

					pointXs.subList(0, 3).clear();
					pointYs.subList(0, 3).clear();
					lastPressure = 0;
					break;
				default:
					// the inner points are averaged into one middle point
					float sumX = 0f;
					float sumY = 0f;
					for (int j = 1; j < stash - 1; ++j) {
						sumX += pointXs.get(j);
						sumY += pointYs.get(j);
					}
					float inner = stash - 2;

					selectionTool.addPoint(SmoothingUtils.GeometryUtils.centroid(pointXs.get(0), pointYs.get(0),
							sumX / inner,
							sumY / inner,
							pointXs.get(stash - 1), pointYs.get(stash - 1)),
							lastPressure / (float) stash, adequate);
					pointXs.subList(0, stash).clear();
					pointYs.subList(0, stash).clear();
					lastPressure = 0;
			}
			lastEventTime = adequate;
		}
	}

	/**
	 * For modes 2 and 3 the refresh runs even when the mode is unchanged, before the early return.
	 * Cleanup for the mode being left happens before mode is reassigned.
	 */
	public void setActivity(byte activityMode) {

		if(activityMode == 2 && selectedIndex != -1) {
			selectItem(selectedIndex);
        } else if (activityMode == 3) {
            selectionTool.setBrush(currentGroup, PenStyle.DEFAULT_BOUNDS);
		}

		if (activityMode == mode) return;
		if(activityMode == 4) clipRect.setEmpty();
		if(mode == 2) deselect(true);
		if(mode == 3){
			applyPendingChanges();
			setPen(editor.penIndex);
		}
		mode = activityMode;
		renderLayers();
		editor.propertiesToolbar.setActivity(activityMode);
		editor.toolsToolbar.setActivity(activityMode);
	}

	/**
	 * Switches mode without the cleanup, re-render or toolbar updates that setActivity does.
	 */
	void setActivityEraseAction(byte activityMode) {
		if(activityMode == mode) return;
		mode = activityMode;
	}

	public void setPen(int index) {
		editor.penIndex = index;
		selectionTool.setBrush(groups.get(index), zoomRange);
		int width = groups.get(index).getWidth();
		editor.toolsToolbar.setPenIcon(DrawableLoader.getDrawable(editor,
                groups.get(index).icon), true, mode);
		editor.propertiesToolbar.setPenWidth(width, true, mode);
		editor.propertiesToolbar.setPenColor(groups.get(index).getColors()[0], true, mode);
	}

	public void setPenNoToolbarsUpdate(int index) {
		editor.penIndex = index;
		selectionTool.setBrush(groups.get(index), zoomRange);
	}

	public void setRubberDimensionNonzoomed(float value) {
		baseSize = value;
		SharedPreferences.Editor LP = Def.PREFERENCES.edit();
		// The value is stored divided by Def.DENSITY, while baseSize stays in pixels.
		LP.putFloat("RUBBER_DIMENSION", baseSize / Def.DENSITY);
		LP.apply();
	}

	public void setShapeFocused(int i) {
		int index = focusedShapeIndex;
		// Focusing the same index again does not reset its stroke.
		if(index != -1 && index != i)
			resetStroke(index);
		focusedShapeIndex = i;
		setStrokeWidth(i);
	}

	@Override public void setText(CharSequence c, TextView.BufferType t) {
		// The buffer type is always EDITABLE, whatever is requested.
		super.setText(c, BufferType.EDITABLE	);
	}

	void setTouchListeners(View.OnTouchListener[] listeners) {
		touchListeners = listeners;
		listenerCount = listeners.length;
		// Flags are reallocated all false to match the new listener count.
		dirtyFlags = new boolean[listenerCount];
	}

	/**
	 * For a finger, the queued events are replayed. The first one decides whether a drag starts,
	 * and then all of them are fed to dragTextHandle. An empty queue does nothing. Other tools
	 * start from the current event.
	 */
	void processTouchInput(MotionEvent event) {
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER){
			int pointerCount = pendingEvents.size();
			if(pointerCount > 0) {
				MotionEvent firstEvent = pendingEvents.get(0);
				beginSelection(firstEvent.getX(), firstEvent.getY());
				if(pendingCommit)
					for(int i = 0; i < pointerCount; ++i)
						dragTextHandle(pendingEvents.get(i));
			}

		} else beginSelection(event.getX(), event.getY());
	}

	/**
	 * Removes rotation and recomputes the side margins, then sets the scale to exactly minScale,
	 * zooming out as well as in. pageScale 0 means no transform yet, so the matrix is built from
	 * scratch with the page's top-left corner at the margins.
	 */
	void resetPageTransform() {
		if(rotated) {
			// Matrix.postRotate without a pivot rotates about the origin.
			viewMatrix.postRotate(-rotationAngle);
			zoomRange.set(0, 1);
			rotationAngle = 0;
		}

		if(editor.sideToolbarVisible)
			if(editor.sideToolbarOnLeft && editor.leftHanded || !editor.sideToolbarOnLeft && !editor.leftHanded) {
				initialSize = Def.DRAWABLE_WIDTH + Def.MARGIN_FINAL;
				defaultSize = Def.DRAWABLE_WIDTH;
			}
			else {
				initialSize = Def.DRAWABLE_WIDTH;
				defaultSize = Def.DRAWABLE_WIDTH + Def.MARGIN_FINAL;
			}
		else initialSize = defaultSize = Def.DRAWABLE_WIDTH;

		float xCorrection = 0;
		float yCorrection = 0;

		viewMatrix.mapRect(boundsBuffer, pageBounds);

		minScale = (Def.X_SIZE - (initialSize + defaultSize)) / pageBounds.width();

		if(this.pageScale == 0) {
			viewMatrix.reset();
			viewMatrix.setScale(minScale, minScale);
			viewMatrix.postTranslate(initialSize, defaultSpacing);
			pageScale = minScale;
			editor.zoomIndicator.setPageScale(pageScale);
		} else {

			viewMatrix.postScale(minScale / pageScale, minScale / pageScale, Def.X_SIZE * 0.5f, Def.HEIGHT_FINAL * 0.5f);
			pageScale = minScale;
			editor.zoomIndicator.setPageScale(pageScale);

			viewMatrix.mapRect(boundsBuffer, pageBounds);

			if (boundsBuffer.left > initialSize) xCorrection = initialSize - boundsBuffer.left;
			else if (boundsBuffer.right < Def.X_SIZE - defaultSize)
				xCorrection = Def.X_SIZE - defaultSize - boundsBuffer.right;

			float bottomThreshold = Def.HEIGHT_FINAL - Math.max(bottomMargin, Def.HEIGHT_FINAL - defaultSpacing - boundsBuffer.height());

			if (boundsBuffer.top > defaultSpacing) yCorrection = defaultSpacing - boundsBuffer.top;
			else if (boundsBuffer.bottom < bottomThreshold) {
				float shift = Def.HEIGHT_FINAL - bottomMargin - boundsBuffer.bottom;
				// shift only while the top edge stays within the top margin
				if (!(boundsBuffer.top + shift > defaultSpacing))
					yCorrection = shift;
			}
			viewMatrix.postTranslate(xCorrection, yCorrection);
		}
		actionPending = false;
		renderLayers();
		invalidate();
	}
	
	private final Matrix inverseTransform = new Matrix();
	boolean fixedMatrix = false;


	/**
	 * Requires a selected text item and the handleBounds from the last computeHandleBounds call.
	 */
	void addTouchPoint(float fx, float fy) {
		float[] lp = {fx, fy};
			viewMatrix.invert(inverseMatrix);
			inverseMatrix.mapPoints(lp);
			textItems.get(selectedIndex)
					.transform.invert(inverseTransform);
			inverseTransform.mapPoints(lp);
			if(handleBounds.contains(lp[0], lp[1])){
				fixedMatrix = true;
				actionPending = false;
			}

	}

}
