package com.renratix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;

import app.selectionbar.Toaster;
import storage.BitmapCache;
import storage.FileUtils;
import com.renratix.trial.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

// View that renders a page and handles drawing, erasing, scrolling, zooming and rotating its content.
public class PageView extends androidx.appcompat.widget.a0_2 {
    public boolean eraseMode; // erase whole items instead of single path points
    int toolMode;
    private float lastPressure;
    RectF drawBounds;
    public boolean drawingFrame;
    private long strokeStartTime;
    private int activePointerId;
    private int[] eraseIndices;
    public int startIndex;
    int imageCount;
    int strokeCount;
    int pathCount;
    private float minScale;
    int textCount;
    int activeLayerIndex;
    RectF pageBounds;
    public List<LayerInfo> layers;
    List<Boolean> imageVisible;
    List<Boolean> strokeVisible;
    List<Boolean> pathVisible;
    List<Boolean> textVisible;
    List<Pen> groups;
    List<TextBlock> textBlocks;
    List<ImageItem> imageItems;
    private int imageLayerIndex;
    List<StrokeItem> strokeItems;
    private int editLayerIndex;
    List<PathItem> pathItems;
    float eraseDiameter;
    List<TextItem> textItems;
    List<Integer> hiddenIndices;
    List<Integer> secondaryIndices;
    Uri imageUri;
    Canvas screenCanvas;
    Bitmap overlayBitmap;
    ActivityEditor editor;
    Bitmap drawingBitmap;
    Canvas drawingCanvas;
    public Matrix viewMatrix;
    public SelectionFrame selectionTool;
    public boolean autoScroll;
    boolean pendingRedraw;
    public boolean rotated;
    final Matrix contentMatrix = new Matrix();
    private final List<MotionEvent> pendingEvents = new ArrayList<>();
    private final Matrix inverseMatrix2 = new Matrix();
    public int selectedIndex = -1;
    public int focusedShapeIndex = -1;
    public float pageScale = 0.0F;
    public Pen.Bounds rotation = new Pen.Bounds(0.0F, 1.0F);
    public float rotationAngle = 0.0F;
    List<Boolean> imageSelected = new ArrayList<>();
    List<Boolean> strokeSelected = new ArrayList<>();
    List<Boolean> pathSelected = new ArrayList<>();
    List<Boolean> annotationSelected = new ArrayList<>();
    Matrix inverseMatrix = new Matrix();
    float[] touchPoint = new float[2]; // container for an X, Y point
    RectF erasedBounds = new RectF();
    int drawStep = 1;
    int undoCount = 0;
    int redoCount = 0;
    int focusedImageX = 0;
    int focusedImageY = 0;
    RectF boundsBuffer = new RectF();
    float defaultSize = AppSettings.horizontalMargin;
    float initialSize = defaultSize;
    float bottomMargin = AppSettings.bottomMargin;
    float defaultSpacing = AppSettings.topMargin;
    byte touchState = 0;
    boolean actionPending = false;
    private Matrix accumulatedMatrix = new Matrix();
    private List<boolean[]> boundaryFlags = new ArrayList<>(); // point flags of paths before erasing, for undo
    private List<Integer> opTypes = new ArrayList<>(); // active point counts of paths before erasing, for undo
    private List<EditAction> undoStack = new ArrayList<>();
    private List<EditAction> redoStack = new ArrayList<>();
    Paint bitmapPaint = new Paint();
    private final List<Float> pointsX = new ArrayList<>();
    private final List<Float> pointsY = new ArrayList<>();

    void commitEdits() {
        // An identity matrix means nothing was moved, so no undo step is recorded.
        if (!accumulatedMatrix.isIdentity()) {
            for (int i = 0; i < pathCount; i++)
                if (pathSelected.get(i))
                    pathItems.get(i).applyMatrix();
            for (int i = 0; i < textCount; i++)
                if (annotationSelected.get(i))
                    textItems.get(i).applyMatrix();
            for (int i = 0; i < imageCount; i++)
                if (imageSelected.get(i))
                    imageItems.get(i).applyMatrix();
            for (int i = 0; i < strokeCount; i++)
                if (strokeSelected.get(i)) {
                    strokeItems.get(i).applyMatrix();
                    // Strokes keep cached bounds that go stale once their matrix is applied.
                    strokeItems.get(i).updateBounds();
                }
            if (focusedShapeIndex != -1) {
                // The width is refreshed before the selection menu so the menu shows the
                // transformed value.
                setStrokeWidth(focusedShapeIndex);
                editor.updateSelectionMenu();
            }
            // create and add the corresponding undo step
            addAction(new EditSnapshot(pathSelected, pathCount, annotationSelected, textCount, imageSelected, imageCount, strokeSelected, strokeCount, accumulatedMatrix));
        }
    }

    void startStroke(MotionEvent event, boolean continueNow) {
        pointsX.clear();
        pointsY.clear();
        selectionTool.matrix.set(viewMatrix);
        touchState = 5;
        groups.get(editor.currentPenIndex).rotation = rotation;
        // The inverse must be current before any point is mapped from screen to page coordinates.
        viewMatrix.invert(inverseMatrix);
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            // replay the events collected before the stroke was recognised
            int size = pendingEvents.size();
            // With no buffered events nothing is recorded here, so the stroke has no start point
            // yet.
            if (size > 0) {
                MotionEvent first = pendingEvents.get(0);
                groups.get(editor.currentPenIndex).rotation = rotation;
                strokeStartTime = first.getEventTime();
                touchPoint[0] = first.getX(0);
                touchPoint[1] = first.getY(0);
                inverseMatrix.mapPoints(touchPoint);
                pointsX.add(touchPoint[0]);
                pointsY.add(touchPoint[1]);
                lastPressure = first.getPressure();
                for (int i = 1; i < size; i++) {
                    addStrokePoint(pendingEvents.get(i));
                }
                // continueNow decides whether the current event is drawn right away or only
                // appended as a point.
                if (continueNow) {
                    continueStroke(event);
                } else {
                    addStrokePoint(event);
                }
            }
        } else {
            // Non-finger input needs no replay; the current event itself is the start point.
            strokeStartTime = event.getEventTime();
            touchPoint[0] = event.getX(0);
            touchPoint[1] = event.getY(0);
            inverseMatrix.mapPoints(touchPoint);
            pointsX.add(touchPoint[0]);
            pointsY.add(touchPoint[1]);
            lastPressure = event.getPressure();
        }
    }

    public void addAction(EditAction action) {
        actionPending = false;
        clearPending();
        // The layer marked as changed depends on the action type: image-frame types use
        // imageLayerIndex, the 7 to 12 range uses editLayerIndex and types 13, 15, 19 and 32 to 35
        // notify all layers.
        if (editor.trackChanges)
            switch (action.type) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    editor.markLayerChanged(editLayerIndex);
                    break;
                case 13:
                case 15:
                case 19:
                case 32:
                case 33:
                case 34:
                case 35:
                    notifyLayers();
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    editor.markLayerChanged(imageLayerIndex);
                    break;
                default:
                    editor.markLayerChanged(activeLayerIndex);
                    break;
            }
        // A new step always empties the redo side, so the history bar shows the newest position as
        // both maximum and progress.
        undoStack.add(action);
        undoCount++;
        // Creation steps still on the redo stack can no longer be reached, so their items are
        // hidden and discarded; a failing entry is skipped so the rest are still released.
        for (int i = 0; i < redoCount; i++) { // the items only reachable by redo are discarded
            try {
                switch (redoStack.get(i).type) {
                    case 1:
                        ImageAction imageAction = (ImageAction) redoStack.get(i);
                        imageVisible.set(imageAction.index, false);
                        imageItems.get(imageAction.index).discard();
                        break;
                    case 3:
                        CompoundAction compoundAction = (CompoundAction) redoStack.get(i);
                        int l = compoundAction.pathIndices.length;
                        for (int k = 0; k < l; k++) {
                            pathVisible.set(compoundAction.pathIndices[k], false);
                            pathItems.get(compoundAction.pathIndices[k]).discard();
                        }
                        l = compoundAction.textIndices.length;
                        for (int k = 0; k < l; k++) {
                            textVisible.set(compoundAction.textIndices[k], false);
                            textItems.get(compoundAction.textIndices[k]).discard();
                        }
                        l = compoundAction.imageIndices.length;
                        for (int k = 0; k < l; k++) {
                            imageVisible.set(compoundAction.imageIndices[k], false);
                            imageItems.get(compoundAction.imageIndices[k]).discard();
                        }
                        l = compoundAction.strokeIndices.length;
                        for (int k = 0; k < l; k++) {
                            strokeVisible.set(compoundAction.strokeIndices[k], false);
                            strokeItems.get(compoundAction.strokeIndices[k]).discard();
                        }
                        break;
                    case 4:
                        TextAction strokeAction_ = (TextAction) redoStack.get(i);
                        strokeVisible.set(strokeAction_.index, false);
                        strokeItems.get(strokeAction_.index).discard();
                        break;
                    case 5:
                        LayerShowAction pathAction = (LayerShowAction) redoStack.get(i);
                        pathVisible.set(pathAction.layerIndex, false);
                        pathItems.get(pathAction.layerIndex).discard();
                        break;
                    case 6:
                        TextSelectAction textAction_ = (TextSelectAction) redoStack.get(i);
                        textVisible.set(textAction_.index, false);
                        textItems.get(textAction_.index).discard();
                        break;
                }
            } catch (Exception ignored) {
            }
        }
        redoStack.clear();
        redoCount = 0;
        editor.historyBar.setMax(undoCount);
        int l = editor.historyPosition = undoCount;
        editor.historyBar.setProgress(l);
        editor.historyBar.setText(undoCount + " / " + undoCount);
        clearOverlays();
    }

    void continueStroke(MotionEvent event) {
        if (drawingFrame) {
            long eventTime = event.getEventTime();
            float pressure = event.getPressure(0);
            touchPoint[0] = event.getX(0);
            touchPoint[1] = event.getY(0);
            inverseMatrix.mapPoints(touchPoint);
            selectionTool.addPoint(new PointF(touchPoint[0], touchPoint[1]), pressure, eventTime);
            selectionTool.close();
            if (importImageFrame()) {
                int alpha = layers.get(activeLayerIndex).alpha;
                if (alpha < 255) {
                    // Below API 21 the overload with a flags argument is used; the extra restore
                    // further down runs only when this layer was saved.
                    if (Build.VERSION.SDK_INT >= 21) {
                        drawingCanvas.saveLayerAlpha(pageBounds, alpha);
                    } else {
                        drawingCanvas.saveLayerAlpha(pageBounds, alpha, 31);
                    }
                }
                // Only the image just added is painted into the drawing bitmap instead of
                // redrawing the page.
                int last = imageCount - 1;
                // Clipping happens after the view matrix but before the item's matrix, so the page
                // clip stays fixed whatever the item's transform.
                drawingCanvas.save();
                drawingCanvas.concat(viewMatrix);
                drawingCanvas.clipRect(pageBounds);
                drawingCanvas.concat(imageItems.get(last).matrix);
                drawingCanvas.drawBitmap(imageItems.get(last).bitmap, null, imageItems.get(last).rect, imageItems.get(last).paint);
                drawingCanvas.restore();
                if (alpha < 255) {
                    drawingCanvas.restore();
                }
            }
            // The drawing bitmap is copied first and the overlay on top, so overlay content always
            // covers the page.
            screenCanvas.drawBitmap(drawingBitmap, 0.0F, 0.0F, bitmapPaint);
            screenCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, bitmapPaint);
        } else {
            long eventTime = event.getEventTime();
            float pressure = event.getPressure(0);
            touchPoint[0] = event.getX(0);
            touchPoint[1] = event.getY(0);
            inverseMatrix.mapPoints(touchPoint);
            selectionTool.addPoint(new PointF(touchPoint[0], touchPoint[1]), pressure, eventTime);
            RectF bounds = computeStrokeBounds();
            drawBounds = bounds;
            int mode = toolMode;
            if (mode == 1) {
                drawShapePreview();
            } else if (mode == 3) {
                if (bounds != null && layers.get(activeLayerIndex).visible) {
                    int alpha = layers.get(activeLayerIndex).alpha;
                    if (alpha < 255) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            drawingCanvas.saveLayerAlpha(pageBounds, alpha);
                        } else {
                            drawingCanvas.saveLayerAlpha(pageBounds, alpha, 31);
                        }
                    }
                    // Only the newest path is drawn into the drawing bitmap on each move.
                    int last = pathCount - 1;
                    drawingCanvas.save();
                    drawingCanvas.concat(viewMatrix);
                    drawingCanvas.clipRect(pageBounds);
                    drawingCanvas.concat(pathItems.get(last).matrix);
                    drawingCanvas.drawPath(pathItems.get(last).path, pathItems.get(last).paint);
                    drawingCanvas.restore();
                    if (alpha < 255) {
                        drawingCanvas.restore();
                    }
                }
                screenCanvas.drawBitmap(drawingBitmap, 0.0F, 0.0F, bitmapPaint);
                screenCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, bitmapPaint);
            } else if (mode != 2) {
                if (bounds != null && layers.get(activeLayerIndex).visible) {
                    int alpha = layers.get(activeLayerIndex).alpha;
                    if (alpha < 255) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            drawingCanvas.saveLayerAlpha(pageBounds, alpha);
                        } else {
                            drawingCanvas.saveLayerAlpha(pageBounds, alpha, 31);
                        }
                    }
                    int last = strokeCount - 1;
                    drawingCanvas.save();
                    drawingCanvas.concat(viewMatrix);
                    drawingCanvas.clipRect(pageBounds);
                    strokeItems.get(last).draw(drawingCanvas);
                    drawingCanvas.restore();
                    if (alpha < 255) {
                        drawingCanvas.restore();
                    }
                }
                screenCanvas.drawBitmap(drawingBitmap, 0.0F, 0.0F, bitmapPaint);
                screenCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, bitmapPaint);
            }
        }
    }

    /**
     * -1 means no item is selected.
     */
    public void resetEditing() {
        selectedIndex = -1;
        focusedImageX = 0;
        focusedImageY = 0;
        startIndex = 0;
        // disable editing options
        editor.toolbar.setTextMode(false);
        editor.toolbar.setClipboardFull(editor.hasClipboardContent());
    }

    /**
     * The types and indices lists run in parallel, with count kept equal to their length.
     */
    public void addLayerOp(byte type, int index) {
        LayerInfo layer = layers.get(activeLayerIndex);
        layer.types.add(type);
        layer.indices.add(index);
        layer.count++;
    }

    void eraseAt(MotionEvent me) {
        // A drawStep of 1 means nothing is erased for this event.
        if (drawStep != 1) {
            touchPoint[0] = me.getX();
            touchPoint[1] = me.getY();
            inverseMatrix.mapPoints(touchPoint);
            // The eraser square is centred on the touch in page coordinates with half-width
            // eraseDiameter; a touch mapped to (100, 50) with diameter 10 gives (90, 40)-(110,
            // 60).
            erasedBounds.set(touchPoint[0] - eraseDiameter, touchPoint[1] - eraseDiameter, touchPoint[0] + eraseDiameter, touchPoint[1] + eraseDiameter);
            LayerInfo layerGroup = layers.get(activeLayerIndex);
            if (eraseMode)
                for (int i = 0; i < layerGroup.count; i++) {
                    int index = layerGroup.indices.get(i);
                    switch (layerGroup.types.get(i)) {
                        case 1: // path
                            if (pathVisible.get(index) && (drawStep % 2 == 0) && (RectF.intersects(erasedBounds, pathItems.get(index).bounds)))
                                lockShape(index);
                            break;
                        case 2: // text
                            if (textVisible.get(index) && (drawStep % 3 == 0) && (RectF.intersects(erasedBounds, textItems.get(index).bounds)))
                                selectShape(index);
                            break;
                        case 3: // strokes
                            if (strokeVisible.get(index) && (drawStep % 7 == 0) && (RectF.intersects(erasedBounds, strokeItems.get(index).bounds)))
                                showShape(index);
                            break;
                        case 4: // image
                            if (imageVisible.get(index) && (drawStep % 5 == 0) && (RectF.intersects(erasedBounds, imageItems.get(index).bounds)))
                                hideShape(index);
                            break;
                    }
                }
            else {
                float[] cXY = new float[2];
                for (int i = 0; i < layerGroup.count; i++) {
                    int index = layerGroup.indices.get(i);
                    switch (layerGroup.types.get(i)) {
                        case 1: // path: remove the first point under the eraser
                            PathItem pathItem = pathItems.get(index);
                            if (pathVisible.get(index) && (RectF.intersects(erasedBounds, pathItem.bounds))) {
                                for (int j = 0; j < pathItem.pointCount; j++) {
                                    cXY[0] = pathItem.points[j].x;
                                    cXY[1] = pathItem.points[j].y;
                                    // Points are stored before the item's own matrix, so they are
                                    // mapped through it to be compared with the eraser square in
                                    // page coordinates.
                                    pathItem.matrix.mapPoints(cXY);
                                    // A point is removed only while its flag is true; clearing the
                                    // flag and decrementing activeCount keeps the two in step, and
                                    // the break limits each event to one point per path.
                                    if (erasedBounds.contains(cXY[0], cXY[1]) && pathItem.erased[j]) {
                                        // A nonzero entry marks a path whose flags and count were
                                        // already saved during this erase, so later points from
                                        // the same path add no further snapshot.
                                        if (eraseIndices[index] == 0) { // first point erased from this path: keep its previous state
                                            activePointerId++;
                                            eraseIndices[index] = activePointerId;
                                            boundaryFlags.add(pathItem.erased.clone());
                                            opTypes.add(pathItem.activeCount);
                                        }
                                        pathItem.erased[j] = false;
                                        pathItem.activeCount--;
                                        pathItem.rebuild(groups.get(hiddenIndices.get(index)));
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2: // text
                            if (textVisible.get(index) && (drawStep % 3 == 0) && (RectF.intersects(erasedBounds, textItems.get(index).bounds)))
                                selectShape(index);
                            break;
                        case 3: // strokes
                            if (strokeVisible.get(index) && (drawStep % 7 == 0) && (RectF.intersects(erasedBounds, strokeItems.get(index).bounds)))
                                showShape(index);
                            break;
                        case 4: // image
                            if (imageVisible.get(index) && (drawStep % 5 == 0) && (RectF.intersects(erasedBounds, imageItems.get(index).bounds)))
                                hideShape(index);
                            break;
                    }
                }
            }
            invalidate();
        }
    }

    public void addLayer(Pen layer) {
        groups.add(layer);
    }

    void applyTransform(float dx, float dy, float scale, float px, float py, float rotationX, float rotationY) {
        if (pendingRedraw) { // keep the page inside the allowed area
            inverseMatrix2.set(viewMatrix);
            inverseMatrix2.postConcat(contentMatrix);
            if (!autoScroll) {
                // Zoom is clamped so pageScale never drops below minScale; with pageScale 0.5,
                // scale 0.8 and minScale 0.5 the scale becomes 1.
                if (pageScale * scale < minScale) {
                    scale = minScale / pageScale;
                    inverseMatrix2.postScale(scale, scale, px, py);
                }
            }
            // The page edges are tested on the transformed page so dx and dy are cut back before
            // the move is applied.
            inverseMatrix2.mapRect(boundsBuffer, pageBounds);
            if (boundsBuffer.left + dx > initialSize)
                dx = initialSize - boundsBuffer.left;
            else if ((boundsBuffer.right + dx) < (AppSettings.screenWidth - defaultSize))
                dx = (AppSettings.screenWidth - defaultSize) - boundsBuffer.right;
            if ((boundsBuffer.bottom + dy) < (AppSettings.screenHeight - bottomMargin))
                dy = (AppSettings.screenHeight - bottomMargin) - boundsBuffer.bottom;
            // The top test runs after the bottom one, so when the page is shorter than the allowed
            // area the top margin wins.
            if ((boundsBuffer.top + dy) > defaultSpacing)
                dy = defaultSpacing - boundsBuffer.top;
        } else if (rotated) {
            Pen.Bounds r = new Pen.Bounds(rotationX, rotationY);
            // The rotation is kept in radians and converted to degrees here.
            contentMatrix.postRotate(r.radians() * 180.0F / 3.1415927F, px, py);
            rotation.compose(r);
            rotationAngle = rotation.getAngle();
        }
        contentMatrix.postTranslate(dx, dy);
        // While autoScroll is set, only translation is applied and scale is ignored.
        if (!autoScroll) {
            contentMatrix.postScale(scale, scale, px, py);
            pageScale *= scale;
            editor.zoomIndicator.setPageScale(pageScale);
        }
        invalidate();
    }

    public void addOverlay(TextBlock ref_overlay) {
        textBlocks.add(ref_overlay);
    }

    boolean importImageFrame() { // places the imported image inside the drawn frame
        selectionTool.updateBounds();
        // The frame must cover at least 1% of the screen in screen pixels; on 1080 by 1920 that is
        // 20736, so a 100 by 100 frame at scale 1.2 (14400) is rejected.
        if ((selectionTool.bounds.height() * pageScale * selectionTool.bounds.width() * pageScale) < (AppSettings.screenWidth * AppSettings.screenHeight * 0.01f)) {
            Toaster.make(editor, getResources().getString(R.string.frame_area_too_small), 1).show();
            selectionTool.clear();
            return false;
        } else if (!RectF.intersects(selectionTool.bounds, pageBounds)) {
            Toaster.make(editor, getResources().getString(R.string.frame_out_of_page), 1).show();
            selectionTool.clear();
            return false;
        }
        // The trailing dash ends the name until the real file suffix is known and appended below.
        File tempFile = new File(editor.documentDir + "resource" + editor.nextResourceId() + "-");
        Bitmap bitmap;
        File renamedFile = null;
        try {
            // The bitmap is loaded at the frame's size in page units.
            bitmap = BitmapCache.loadScaled(imageUri, tempFile,
                    Math.round(selectionTool.bounds.width()), Math.round(selectionTool.bounds.height()));
        } catch (Exception ex) {
            selectionTool.clear();
            drawingFrame = false;
            editor.toolbar.set_drawing_image_frame(false);
            FileUtils.delete(tempFile);
            Toaster.make(editor, getResources().getString(R.string.import_11,
                    AppSettings.getFileName(editor, imageUri), ex.toString()), 1).show();
            return false;
        }
        String suffix;
        try {
            suffix = FileUtils.suffixFor(tempFile);
            renamedFile = new File(tempFile.getAbsolutePath() + suffix);
            // If a file with the final name already exists it is kept and the temporary copy is
            // dropped.
            if (!renamedFile.exists())
                FileUtils.move(tempFile, renamedFile);
            else
                FileUtils.delete(tempFile);
        } catch (Exception ex) {
            FileUtils.delete(tempFile);
            if (renamedFile != null)
                FileUtils.delete(renamedFile);
            selectionTool.clear();
            drawingFrame = false;
            editor.toolbar.set_drawing_image_frame(false);
            Toaster.make(editor, getResources().getString(R.string.import_11,
                    AppSettings.getFileName(editor, imageUri), ex.toString()), 1).show();
            return false;
        }
        float scaleX = selectionTool.bounds.width() / bitmap.getWidth();
        float scaleY = selectionTool.bounds.height() / bitmap.getHeight();
        RectF box; // frame shrunk to the image aspect ratio, centred
        // A larger scaleX means the frame is wider than the image, so equal strips are cut from
        // both sides; a 200 by 100 frame with a 100 by 100 bitmap gives w = 50 and a centred 100
        // by 100 box.
        if (scaleX > scaleY) {
            float w = selectionTool.bounds.width() * (1 - scaleY / scaleX) * .5f;
            box = new RectF(selectionTool.bounds.left + w, selectionTool.bounds.top, selectionTool.bounds.right - w, selectionTool.bounds.bottom);
        } else {
            float w = selectionTool.bounds.height() * (1 - scaleX / scaleY) * .5f;
            box = new RectF(selectionTool.bounds.left, selectionTool.bounds.top + w, selectionTool.bounds.right, selectionTool.bounds.bottom - w);
        }
        ImageItem op = new ImageItem(suffix, box, box, new Matrix());
        op.bitmap = bitmap;
        // The selection and visibility lists grow with imageItems so all share the same index.
        imageItems.add(op);
        imageSelected.add(false);
        imageVisible.add(true);
        // imageCount is raised inside this call, so the new image's index is imageCount - 1 from
        // here on.
        addLayerOp((byte) 4, ++imageCount - 1);
        addAction(new ImageAction(imageCount - 1));
        drawingFrame = false;
        editor.toolbar.set_drawing_image_frame(false);
        selectionTool.clear();
        clearTextAt(imageCount - 1);
        invalidate();
        // A true result tells continueStroke to paint the last image into the drawing bitmap.
        return true;
    }
}
