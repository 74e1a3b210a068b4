package com.renratix;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import geometry.GeometryUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageView extends androidx.appcompat.widget.a0_2 {
    public boolean eraseMode;
    public int historyCount;
    public int historyOffset;
    public boolean autoScroll;
    int activeGroupIndex;
    ActivityEditor editor;
    public Pen currentGroup;
    private Bitmap outputBitmap;
    Canvas overlayCanvas, cacheCanvas2;
    Bitmap overlayBitmap;
    Matrix inverseMatrix = new Matrix();
    RectF clipRect = new RectF();
    float scaleFactor;
    float baseSize = 50.0f;
    public int layerCount;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private EditorState editCallback;
    private Bitmap backgroundBitmap;
    public int cursorPosition;         // Caret position in the focused TextItem
    // Indexes refer to the global items lists, not to a specific layer
    // Value: -1 = none
    public int selectedIndex = -1;     // Focused TextItem index
    List<Pen> groups;

    public List<Integer> layerOrder;

    public boolean pageOnRight;
    public boolean lassoEnabled;
    public boolean doublePage;
    Uri imageUri;
    public Matrix viewMatrix;
    public List<LayerInfo> layers;

    Bitmap pageBitmap;
    Canvas pageCanvas;
    int shapeCount;
    public float pageScale = 0f;
    public Pen.Bounds zoomRange = new Pen.Bounds(0.0f, 1.0f);
    RectF pageBounds;
    List<PathItem> pathItems;
    List<TextBlock> textBlocks;             // Text blocks in the page
    List<ImageItem> imageItems;
    List<TextItem> textItems;
    List<StrokeItem> strokeItems;
    List<Boolean> pathVisible;
    List<Boolean> strokeVisible;
    List<Boolean> imageVisible;
    List<Boolean> textVisible;
    List<Integer> hiddenIndices;
    List<Integer> drawingOrder;
    public float rotationAngle = 0.0f;
    String clipboardText;
    List<Boolean> imageSelected = new ArrayList<>();            // true = an ImageItem is selected
    List<Boolean> annotationSelected = new ArrayList<>();       // true = a TextItem is selected
    List<Boolean> pathSelected = new ArrayList<>();             // true = a PathItem is selected
    List<Boolean> strokeSelected = new ArrayList<>();           // true = a StrokeItem is selected
    Matrix pageMatrix = new Matrix();
    int focusedImageX = 0, focusedImageY = 0;
    // Shape focus
    public int focusedShapeIndex = -1;
    PointF[] lastPoints;
    int originalPointCount;
    boolean hasSelection;
    /**
     * Vertex of the focused stroke where the caret sits; -1 means none.
     */
    int caretIndex = -1;
    RectF boundsBuffer = new RectF();
    float defaultSize;
    float initialSize = defaultSize = AppSettings.pageMargin;
    float bottomMargin = AppSettings.bottomInset;
    float defaultSpacing = AppSettings.spacing;
    RectF dirtyBounds = new RectF();
    int imageCount2;
    int pathCount;
    int strokeCount;
    int imageCount;
    boolean hasEdits;
    public SelectionTool selectionTool;
    PointF touchPoint = new PointF();
    Paint textPaint = new Paint();
    private Matrix scratchMatrix = new Matrix();
    private Matrix accumulatedMatrix = new Matrix();
    Paint bitmapPaint = new Paint();
    private Paint linePaint = new Paint(), caretPaint2 = new Paint(), selectionPaint = new Paint(), caretPaint = new Paint();
    private Paint bitmapPaint2, handlePaint;
    private Paint backgroundPaint;
    float[] pointBuffer = new float[2];
    private StrokeRecognizer layerRenderer;
    private int activeLineLayer, activeImageIndex;
    private List<boolean[]> boundaryFlags = new ArrayList<>();
    private List<Integer> hitIndices = new ArrayList<>();
    /**
     * A 1-based slot into boundaryFlags and opTypes for each path; 0 means none.
     */
    private int[] eraseIndices;
    /**
     * Parallel to boundaryFlags.
     */
    private List<Integer> opTypes = new ArrayList<>();
    private List<EditAction> undoStack = new ArrayList<>(), redoStack = new ArrayList<>();
    int undoCount = 0, redoCount = 0;
    /**
     * Does nothing unless a text item is focused.
     */
    private Runnable deferredSelect = new Runnable() {
        @Override
        public void run() {
            if (PageView.this.selectedIndex != -1)
                commitPageChange();
        }
    };

    /**
     * Draws the background unclipped, then every visible layer in layerOrder clipped to
     * pageBounds. The save follows the concat, so the final restore removes only the clip and the
     * view matrix stays on the canvas.
     */
    private void drawContent(Canvas canvas) {
        canvas.concat(viewMatrix);
        canvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
        canvas.save();
        canvas.clipRect(pageBounds);
        List<Boolean> visibleFlags = pathVisible;
        List<PathItem> items = pathItems;
        List<Boolean> visibleFlags2 = textVisible;
        List<TextItem> items2 = textItems;
        List<Boolean> visibleFlags3 = imageVisible;
        List<ImageItem> items3 = imageItems;
        List<Boolean> visibleFlags4 = strokeVisible;
        List<StrokeItem> items4 = strokeItems;
        List<LayerInfo> layers = this.layers;
        List<Integer> order = this.layerOrder;
        int layerIdx = 0;
        // layerOrder maps draw position to an index in layers, and layers drawn earlier end up
        // underneath.
        while (layerIdx < layerCount) {
            LayerInfo layer = layers.get(order.get(layerIdx));
            boolean renderLayer = layer.visible && !layer.hidden;
            if (renderLayer) {
                int alpha = layer.alpha;
                // A partly transparent layer is drawn offscreen so its items blend together and
                // the alpha applies once. The matching restore comes after the layer's items.
                if (alpha < 255) {
                    // The overload without save flags exists from API 21. Older versions take a
                    // flags argument.
                    if (Build.VERSION.SDK_INT >= 21) {
                        canvas.saveLayerAlpha(pageBounds, alpha);
                    } else {
                        canvas.saveLayerAlpha(pageBounds, alpha, 31);
                    }
                }
                int itemCount = layer.count;
                List<Integer> keys = layer.indices;
                List<Byte> kinds = layer.kinds;
                for (int i = 0; i < itemCount; i++) {
                    // index points into the list for that kind, not into the layer.
                    int index = keys.get(i);
                    byte kind = kinds.get(i);
                    boolean visible;
                    switch (kind) {
                        case 4:  // Image
                            visible = visibleFlags3.get(index);
                            if (visible) {
                                canvas.save();
                                canvas.concat(items3.get(index).matrix);
                                canvas.drawBitmap(items3.get(index).bitmap, null, items3.get(index).destRect, items3.get(index).paint);
                                canvas.restore();
                            }
                            break;

                        case 1:  // Path
                            visible = visibleFlags.get(index);
                            if (visible) {
                                canvas.save();
                                canvas.concat(items.get(index).matrix);
                                canvas.drawPath(items.get(index).path, items.get(index).paint);
                                canvas.restore();
                            }
                            break;

                        case 2:  // Text
                            visible = visibleFlags2.get(index);
                            if (visible) {
                                if (index == selectedIndex) {
                                    // Set only here, while drawing, to the layer that holds the
                                    // focused text.
                                    activeImageIndex = order.get(layerIdx);
                                    canvas.save();
                                    items2.get(index).drawEditing(canvas, focusedImageX, focusedImageY, cursorPosition, selectionPaint, textPaint, editor.mirrored);
                                    canvas.restore();
                                } else {
                                    canvas.save();
                                    items2.get(index).draw(canvas);
                                    canvas.restore();
                                }
                            }
                            break;

                        case 3:  // Stroke
                            visible = visibleFlags4.get(index);
                            if (visible) {
                                canvas.save();
                                if (focusedShapeIndex == index) {
                                    // Set only here, while drawing, to the layer that holds the
                                    // focused stroke.
                                    activeLineLayer = order.get(layerIdx);
                                    items4.get(index).drawOutline(canvas, linePaint);
                                    // Highlights the edge that follows the caret vertex. The last
                                    // vertex joins back to point 0, so the outline is treated as
                                    // closed. With count 4 and caretIndex 3, nextIdx becomes 4,
                                    // which is not below 4, so the line runs from point 3 to point
                                    // 0.
                                    int nextIdx = caretIndex;
                                    if (nextIdx != -1) {
                                        nextIdx++;
                                        PointF[] pts = items4.get(index).points;
                                        if (nextIdx < items4.get(index).count) {
                                            canvas.drawLine(pts[caretIndex].x, pts[caretIndex].y, pts[nextIdx].x, pts[nextIdx].y, caretPaint2);
                                        } else {
                                            canvas.drawLine(pts[caretIndex].x, pts[caretIndex].y, pts[0].x, pts[0].y, caretPaint2);
                                        }
                                    }
                                } else {
                                    items4.get(index).draw(canvas);
                                }
                                canvas.restore();
                            }
                            break;
                    }
                }
                if (alpha < 255) {
                    canvas.restore();
                }
            }
            layerIdx++;
        }
        canvas.restore();
    }

    private TextBlock getTypewriter() {
        return textBlocks.get(editor.typewriterIndex);
    }

    private void clearOverlays() {
        editor.toolbarShown = false;
    }

    private void clearPending() {
        if (editor.popupWindow.isShowing()) {
            editor.popupWindow.dismiss();
        }
        editor.toolbarShown = true;
    }

    private void recordStrokeState() {
        if (!eraseMode) {
            int count = boundaryFlags.size();
            if (count > 0) {
                int[] indices = new int[count];
                boolean[][] oldFlags = new boolean[count][];
                boolean[][] newFlags = new boolean[count][];
                int[] opTypeArr = new int[count];
                int[] versions = new int[count];
                boolean[] selected = new boolean[count];
                int idx = 0;
                for (int i = 0; i < pathCount; i++) {
                    // eraseIndices holds a 1-based slot into boundaryFlags and opTypes, and 0
                    // means the path was untouched. idx reaches count only if exactly count paths
                    // have a nonzero slot.
                    if (eraseIndices[i] > 0) {
                        pathItems.get(i).finish();
                        indices[idx] = i;
                        // The flags are cloned so later changes to the live arrays do not alter
                        // the recorded before and after states.
                        oldFlags[idx] = boundaryFlags.get(eraseIndices[i] - 1).clone();
                        newFlags[idx] = pathItems.get(i).hitFlags.clone();
                        opTypeArr[idx] = opTypes.get(eraseIndices[i] - 1).intValue();
                        versions[idx] = pathItems.get(i).version;
                        selected[idx] = pathSelected.get(i);
                        // A path whose version dropped to 0 is hidden. If it was selected, it also
                        // leaves the selection, and the count passed on drops by one.
                        if (versions[idx] == 0) {
                            pathVisible.set(i, false);
                            if (selected[idx]) {
                                pathSelected.set(i, false);
                                clearPathAt(i);
                                updateSelectionState(historyOffset - 1, historyCount, true);
                            }
                        }
                        idx++;
                    }
                }
                // All paths touched by one gesture become a single undo step.
                addAction(new StrokeStateAction(count, indices, oldFlags, newFlags, opTypeArr, versions, selected));
                invalidate();
            }
        }
    }

    private RectF updateShapeBounds() {
        // Uses the width and thickness of the current layer's pen.
        layerRenderer.analyze(pageScale, pageOnRight, editor.snapEnabled, lassoEnabled, doublePage, editor.gridEnabled, groups.get(editor.currentLayerIndex).width, groups.get(editor.currentLayerIndex).thickness());
        return applyShapeTool(layerRenderer);
    }

    private void updateScaleFactor() {
        // With baseSize 50 and pageScale 2 this gives 25. pageScale starts at 0, and float
        // division by it yields Infinity rather than throwing.
        scaleFactor = baseSize / pageScale;
    }

    /**
     * Turns the recogniser's result into an edit. 1 hides intersected items, 2 selects items, 3
     * keeps a freehand path, and any other value keeps the recognised shape. Returns the area to
     * redraw, or null when nothing new was added to the page.
     */
    private RectF applyShapeTool(StrokeRecognizer tool) {
        int result = tool.result;
        if (result == 1) {
            shapeCount = result;
            List<Integer> pathHits = new ArrayList<>();
            List<Integer> textHits = new ArrayList<>();
            List<Integer> imageHits = new ArrayList<>();
            List<Integer> strokeHits = new ArrayList<>();
            LayerInfo layer = layers.get(activeGroupIndex);
            int pathCount = 0;
            int textCount = 0;
            int imageCount = 0;
            int strokeCount = 0;
            // Only items of the active layer are tested. Each kind is tested only on frames where
            // AppSettings.frameCounter is a multiple of its divisor: 2 for paths, 3 for text, 5
            // for images, 7 for strokes. Hit items are hidden at once and collected into one undo
            // step.
            for (int i = 0; i < layer.count; i++) {
                int index = layer.indices.get(i);
                byte kind = layer.kinds.get(i);
                if (kind != 1) {
                    if (kind != 2) {
                        if (kind != 3) {
                            if (kind == 4 && imageVisible.get(index)) {
                                if ((AppSettings.frameCounter % 5) == 0 &&
                                        RectF.intersects(selectionTool.bounds, imageItems.get(index).bounds)) {
                                    imageHits.add(index);
                                    imageCount++;
                                    imageVisible.set(index, false);
                                }
                            }
                        } else if (strokeVisible.get(index)) {
                            if ((AppSettings.frameCounter % 7) == 0 &&
                                    RectF.intersects(selectionTool.bounds, strokeItems.get(index).bounds)) {
                                strokeHits.add(index);
                                strokeCount++;
                                strokeVisible.set(index, false);
                            }
                        }
                    } else if (textVisible.get(index)) {
                        if ((AppSettings.frameCounter % 3) == 0 &&
                                RectF.intersects(selectionTool.bounds, textItems.get(index).bounds)) {
                            textHits.add(index);
                            textCount++;
                            textVisible.set(index, false);
                        }
                    }
                } else if (pathVisible.get(index)) {
                    if ((AppSettings.frameCounter % 2) == 0 &&
                            RectF.intersects(selectionTool.bounds, pathItems.get(index).bounds)) {
                        pathHits.add(index);
                        pathCount++;
                        pathVisible.set(index, false);
                    }
                }
            }
            if (((pathCount + textCount) + imageCount) + strokeCount > 0) {
                addAction(new ItemVisibilityAction(pathCount, pathHits, textCount, textHits, imageCount, imageHits, strokeCount, strokeHits));
                editor.historyManager.onItemsErased();
                selectionTool.clear();
                invalidate();
                return null;
            }
            // Nothing was hit, so the gesture is kept as an ordinary path built from the selection
            // tool.
            tool.result = 3;
            (tool.builder = new PathItem()).attach(selectionTool);
        } else if (result == 2) {
            selectShapesWithin();
            // When nothing was selected, the gesture falls back to a plain path, as in the erase
            // case.
            if (historyOffset > 0) {
                hasEdits = true;
                shapeCount = 2;
                setActivity((byte) 3);
                editor.historyManager.onSelectionMade();
                selectionTool.clear();
                invalidate();
                return null;
            }
            tool.result = 3;
            (tool.builder = new PathItem()).attach(selectionTool);
        }
        if (tool.result == 3) {
            shapeCount = 3;
            // A path lying wholly off the page is dropped and null is returned.
            if (RectF.intersects(pageBounds, tool.builder.bounds)) {
                // One entry per added path: the layer it was drawn on.
                hiddenIndices.add(Integer.valueOf(editor.currentLayerIndex));
                pathItems.add(tool.builder);
                // This is the field, not the local counter of the result == 1 branch, so the new
                // path gets index pathCount - 1.
                pathCount++;
                pathSelected.add(Boolean.FALSE);
                pathVisible.add(Boolean.TRUE);
                selectionTool.clear();
                invalidate();
                addLayerOp((byte) 1, pathCount - 1);
                addAction(new LayerShowAction(pathCount - 1));
                return tool.bounds;
            }
            selectionTool.clear();
            return null;
        }
        // Any other result is a recognised shape. It is kept as a StrokeItem if it touches the
        // page, and the toolbar switches to that kind.
        if (RectF.intersects(pageBounds, tool.ellipseCandidate.bounds)) {
            shapeCount = tool.result;
            strokeItems.add(tool.ellipseCandidate);
            strokeCount++;
            strokeSelected.add(Boolean.FALSE);
            strokeVisible.add(Boolean.TRUE);
            selectionTool.clear();
            invalidate();
            addLayerOp((byte) 3, strokeCount - 1);
            addAction(new TextAction(strokeCount - 1));
            editor.toolbar.setKind(tool.result);
            return tool.bounds;
        }
        shapeCount = 3;
        selectionTool.clear();
        return null;
    }

    // Compares the angles that p and r make with s, as seen from q
    private short orientation(PointF p, PointF q, PointF r, PointF s) {
        float pq = GeometryUtil.dot(q, p);
        // A zero pq, qr or qs would make a divisor in the comparison below zero, so these cases
        // return early: 1 for pq, -1 for the others.
        if (pq == 0f) {
            return 1;
        }
        float qr = GeometryUtil.dot(q, r);
        if (qr == 0f) {
            return -1;
        }
        float qs = GeometryUtil.dot(q, s);
        if (qs == 0f) {
            return -1;
        }
        float ps = GeometryUtil.cross(p, s);
        float rs = GeometryUtil.cross(r, s);
        // Both sides have the form (cross − qs² − dot²) / (2·qs·dot), the left for r and the right
        // for p. The result is 1 when the r side is smaller.
        if ((rs - (qs * qs) - (qr * qr)) / ((2f * qs) * qr) < (ps - (qs * qs) - (pq * pq)) / ((2f * qs) * pq)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Commits the current selection. Every selected item is deselected. One that ended up wholly
     * off the page is hidden, and the rest are released in place. A single SelectionAction records
     * both lists so undo can restore selection and visibility. No action is added when nothing was
     * selected.
     */
    public void applyPendingChanges() {
        List<Integer> pathIndices = new ArrayList<>();
        List<Integer> textIndices = new ArrayList<>();
        List<Integer> imageIndices = new ArrayList<>();
        List<Integer> strokeIndices = new ArrayList<>();
        List<Integer> hiddenPathIndices = new ArrayList<>();
        List<Integer> hiddenTextIndices = new ArrayList<>();
        List<Integer> hiddenImageIndices = new ArrayList<>();
        List<Integer> hiddenStrokeIndices = new ArrayList<>();

        for (int i = 0; i < pathCount; ++i) {
            if (pathSelected.get(i)) {
                PathItem item = pathItems.get(i);
                pathSelected.set(i, Boolean.FALSE);
                pathIndices.add(i);
                if (!RectF.intersects(pageBounds, item.bounds)) {
                    hiddenPathIndices.add(i);
                    pathVisible.set(i, Boolean.FALSE);
                } else {
                    clearPathAt(i);
                }
            }
        }

        // The text lists are bounded by imageCount2.
        for (int i = 0; i < imageCount2; ++i) {
            if (annotationSelected.get(i)) {
                TextItem item = textItems.get(i);
                annotationSelected.set(i, Boolean.FALSE);
                textIndices.add(i);
                if (!RectF.intersects(pageBounds, item.bounds)) {
                    hiddenTextIndices.add(i);
                    textVisible.set(i, Boolean.FALSE);
                } else {
                    clearStampAt(i);
                }
            }
        }

        for (int i = 0; i < imageCount; ++i) {
            if (imageSelected.get(i)) {
                ImageItem item = imageItems.get(i);
                imageSelected.set(i, Boolean.FALSE);
                imageIndices.add(i);
                if (!RectF.intersects(pageBounds, item.bounds)) {
                    hiddenImageIndices.add(i);
                    imageVisible.set(i, Boolean.FALSE);
                } else {
                    clearTextAt(i);
                }
            }
        }

        for (int i = 0; i < strokeCount; ++i) {
            if (strokeSelected.get(i)) {
                StrokeItem item = strokeItems.get(i);
                strokeSelected.set(i, Boolean.FALSE);
                strokeIndices.add(i);
                if (!RectF.intersects(pageBounds, item.bounds)) {
                    hiddenStrokeIndices.add(i);
                    strokeVisible.set(i, Boolean.FALSE);
                } else {
                    clearDrawingAt(i);
                }
            }
        }

        focusedShapeIndex = -1;
        // The selection is now empty, so both counts go to zero.
        updateSelectionState(0, 0, true);

        if (editor != null) {
            editor.refreshUi();
        }

        scratchMatrix.reset();

        if (!pathIndices.isEmpty() || !textIndices.isEmpty() || !imageIndices.isEmpty() || !strokeIndices.isEmpty()) {
            addAction(new SelectionAction(pathIndices, textIndices, imageIndices, strokeIndices,
                    hiddenPathIndices, hiddenTextIndices, hiddenImageIndices, hiddenStrokeIndices));
        }
    }

    /**
     * Callbacks are removed first, while the runnables are still referenced. Once they are null
     * they can no longer be removed, and a queued deferredSelect would run against cleared fields.
     * After this call most fields are null and the bitmaps are recycled, so the view must not be
     * drawn or edited again.
     */
    void releaseResources() {
        removeCallbacks(blinkRunnable);
        removeCallbacks(deferredSelect);
        if (editCallback != null) {
            editCallback.release();
        }
        layerCount = 0;
        imageCount = 0;
        strokeCount = 0;
        pathCount = 0;
        imageCount2 = 0;
        undoCount = 0;
        redoCount = 0;
        imageSelected = null;
        strokeSelected = null;
        pathSelected = null;
        annotationSelected = null;
        undoStack = null;
        redoStack = null;
        blinkRunnable = null;
        deferredSelect = null;
        if (selectionTool != null) {
            selectionTool.recycle();
            selectionTool = null;
        }
        layerRenderer = null;
        scratchMatrix = null;
        accumulatedMatrix = null;
        inverseMatrix = null;
        pointBuffer = null;
        clipRect = null;
        boundaryFlags = null;
        hitIndices = null;
        opTypes = null;
        touchPoint = null;
        dirtyBounds = null;
        selectionPaint = null;
        caretPaint = null;
        textPaint = null;
        linePaint = null;
        caretPaint2 = null;
        bitmapPaint2 = null;
        handlePaint = null;
        currentGroup = null;
        zoomRange = null;
        eraseIndices = null;
        imageUri = null;
        editor = null;
        boundsBuffer = null;
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
        cacheCanvas = null;

        if (outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
        overlayCanvas = null;
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        cacheCanvas2 = null;
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        pageCanvas = null;
        backgroundPaint = null;
    }

    void loadFromFile(String path) {
        try {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] magic = new byte[8];
            // A short read or a header other than AppSettings.fileHeader rejects the file.
            if (stream.read(magic) != 8 || !Arrays.equals(magic, AppSettings.fileHeader)) {
                stream.close();
                throw new IOException("Incorrect file header.");
            }
            // Handed to EditAction.read for every history record.
            int version = stream.readInt();
            float[] matrixVals = new float[9];
            // Nine floats in Matrix.setValues order, row by row.
            for (int i = 0; i < 9; i++) {
                matrixVals[i] = stream.readFloat();
            }
            viewMatrix.setValues(matrixVals);
            pageScale = stream.readFloat();
            zoomRange = new Pen.Bounds(stream.readFloat(), stream.readFloat());
            // rotationAngle is not stored; it is derived from the zoom range.
            rotationAngle = zoomRange.range();
            pathSelected.clear();
            imageSelected.clear();
            annotationSelected.clear();
            strokeSelected.clear();
            // Item counts are not in the file. The item lists and counts must already be loaded so
            // each loop reads the right number of flags. Every section must be read in exactly the
            // order it was written.
            for (int i = 0; i < pathCount; i++) {
                boolean selected = stream.readBoolean();
                pathSelected.add(selected);
                if (selected) setLinkTargetAlt(i);
            }
            selectedIndex = stream.readInt();
            // This block is present only when a text item was focused.
            if (selectedIndex != -1) {
                for (int i = 0; i < 9; i++) {
                    matrixVals[i] = stream.readFloat();
                }
                pageMatrix = new Matrix();
                pageMatrix.setValues(matrixVals);
                clipboardText = stream.readUTF();
                cursorPosition = stream.readInt();
                focusedImageX = stream.readInt();
                focusedImageY = stream.readInt();
            }
            for (int i = 0; i < imageCount2; i++) {
                boolean selected = stream.readBoolean();
                annotationSelected.add(selected);
                // The focused text item is skipped here; the block above restores its state.
                if (selected && selectedIndex != i) setItemColor(i);
            }
            for (int i = 0; i < imageCount; i++) {
                boolean selected = stream.readBoolean();
                imageSelected.add(selected);
                if (selected) setShapeFillPaint(i);
                else clearTextAt(i);
            }
            focusedShapeIndex = stream.readInt();
            // The point list and hasSelection are present only when a shape was focused. The
            // stroke flags follow in either case.
            if (focusedShapeIndex != -1) {
                originalPointCount = stream.readInt();
                lastPoints = new PointF[originalPointCount];
                for (int i = 0; i < originalPointCount; i++) {
                    lastPoints[i] = new PointF(stream.readFloat(), stream.readFloat());
                }
                hasSelection = stream.readBoolean();
                for (int i = 0; i < strokeCount; i++) {
                    boolean selected = stream.readBoolean();
                    strokeSelected.add(selected);
                    if (selected && focusedShapeIndex != i) resetStroke(i);
                }
                setShapeFocused(focusedShapeIndex);
            } else {
                for (int i = 0; i < strokeCount; i++) {
                    boolean selected = stream.readBoolean();
                    strokeSelected.add(selected);
                    if (selected) {
                        resetStroke(i);
                    }
                }
            }
            historyOffset = stream.readInt();
            historyCount = stream.readInt();
            hasEdits = stream.readBoolean();
            undoStack.clear();
            undoCount = stream.readInt();
            for (int i = 0; i < undoCount; i++) {
                undoStack.add(EditAction.read(stream, version));
            }
            redoStack.clear();
            redoCount = stream.readInt();
            for (int i = 0; i < redoCount; i++) {
                redoStack.add(EditAction.read(stream, version));
            }
            stream.close();
        } catch (Throwable th) {
            // Every failure, checked or not, is rethrown unchecked. The stream is closed only on
            // success and on a bad header.
            throw sneakyRethrow(th);
        }
    }

    void updateMargins() {
        if (editor.sidebarVisible) {
            // When leftHanded equals mirrored, the column gap is added to initialSize; otherwise
            // it goes to defaultSize. With pageMargin 20 and columnGap 60 that gives 80 and 20, or
            // 20 and 80.
            if (editor.leftHanded && editor.mirrored || (!editor.leftHanded && !editor.mirrored)) {
                initialSize = AppSettings.pageMargin + AppSettings.columnGap;
                defaultSize = AppSettings.pageMargin;
            } else {
                defaultSize = (initialSize = AppSettings.pageMargin) + AppSettings.columnGap;
            }
        } else {
            defaultSize = initialSize = AppSettings.pageMargin;
        }
        bottomMargin = AppSettings.bottomInset;
        defaultSpacing = AppSettings.spacing;
        // 0 is View.VISIBLE. A visible bottom bar adds its height to the inset.
        if (editor.bottomBar.getVisibility() == 0) {
            bottomMargin += editor.bottomBar.getHeight();
        }
    }
}
