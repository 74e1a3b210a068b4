package com.renratix;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Selection;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.renratix.util.GeometryUtil;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageEditView extends androidx.appcompat.widget.a0_2 {

    final Matrix contentMatrix = new Matrix();
    float averageEventInterval;
    private final List<MotionEvent> pendingEvents = new ArrayList<>();
    boolean fixedMatrix = false;
    public int selectedIndex = -1;
    public int focusedShapeIndex = -1;
    public byte mode = 1;
    public int activeStrokeIndex = -1;
    public float pageScale = 0;
    public Pen.Bounds zoomRange = new Pen.Bounds(0, 1);
    public float rotationAngle = 0;

    public boolean readOnly;
    public boolean eraseMode;
    private int[] pathEraseMarks;
    private int activePointerId;
    private byte gestureState;
    public int historyOffset;
    public int historyCount;
    int anchorPosition;
    public int cursorPosition;
    boolean hasEdits;
    List<Pen> groups;

    public int layerCount;
    public List<LayerInfo> layers;

    List<TextBlock> textBlocks;
    List<ImageItem> imageItems;

    public StrokeLayer selectionTool;
    ActivityEditor editor;
    private PageDocument editorState;
    public Matrix viewMatrix;
    List<Boolean> textVisible;
    List<Boolean> imageSelected = new ArrayList<>();
    List<Boolean> strokeSelected = new ArrayList<>();
    List<Boolean> pathSelected = new ArrayList<>();
    List<Boolean> annotationSelected = new ArrayList<>();

    Matrix inverseMatrix = new Matrix();
    float[] pointBuffer = new float[2];
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    List<TextItem> textItems;
    List<StrokeItem> strokeItems;
    List<PathItem> pathItems;
    RectF clipRect = new RectF();
    RectF dirtyBounds = new RectF();
    Paint textPaint = new Paint();
    int drawStep = 1;
    int undoCount = 0;
    int redoCount = 0;
    int strokeCount;
    int pathCount;
    int focusedImageX = 0;
    int focusedImageY = 0;
    Matrix pageMatrix = new Matrix();
    float scaleFactor;
    List<Integer> drawingOrder;
    List<Integer> hiddenIndices;
    String clipboardText;
    PointF[] lastPoints;
    int originalPointCount;
    boolean hasSelection;
    float maxScale;
    public boolean rotated;
    public boolean drawingFrame;
    byte lastRenderMode = 0;
    boolean actionPending = false;
    RectF pageBounds;
    private Matrix scratchMatrix = new Matrix();
    private Matrix accumulatedMatrix = new Matrix();

    private List<boolean[]> boundaryFlags = new ArrayList<boolean[]>();

    private List<Integer> opTypes = new ArrayList<Integer>();

    private List<EditAction> undoStack = new ArrayList<>();
    private List<EditAction> redoStack = new ArrayList<>();
    private Paint linePaint = new Paint();
    private Paint caretPaint2 = new Paint();



    int imageCount;
    int imageCount2;
    private Paint handlePaint;
    private Paint bitmapPaint2;
    private boolean ignoreChanges = false;
    boolean pendingCommit = false;

    final RectF handleBounds = new RectF();
    final RectF handleTouchArea = new RectF();

    private Runnable deferredSelect = new Runnable() {
        @Override
        public void run() {
            if (selectedIndex != -1) commitPageChange();
        }
    };

    public void notifyLayers() {
        // Layer rows are refreshed only while the side panel is shown.
        if (editor.sidePanelVisible) for (int layer = 0; layer < layerCount; layer++)
            editor.updateLayer(layer);
    }

    public void setPageName(String name, int pageNum) {
        editorState.setName(name, pageNum);
    }

    void resetView() {
        // The inverse is taken before the reset, so inverseMatrix still maps with the previous
        // view afterwards.
        viewMatrix.invert(inverseMatrix);
        viewMatrix.reset();
        viewMatrix.postScale(pageScale, pageScale);

        float startX = Globals.screenWidth * 0.5f;
        // The target centre is pushed down by the toolbar height, scaled by pageScale.
        float startY = Globals.screenHeight * 0.5f + Globals.toolbarHeight * pageScale;
        RectF localRect = new RectF(pageBounds);
        viewMatrix.mapRect(localRect);
        float deltaXX = startX - localRect.centerX();
        float deltaYY = startY - localRect.centerY();
        viewMatrix.postTranslate(deltaXX, deltaYY);
        zoomRange.set(0, 1);
        rotationAngle = 0;
        actionPending = false;
        renderLayers();
        invalidate();
    }

    void saveUndoState() {
        // The save and restore keep canvas state changes made during updateCache from outliving
        // this call.
        cacheCanvas.save();
        updateCache();
        // actionPending makes handlePanMove and startTransform take this snapshot only once until
        // resetView or fitToHeight clears it.
        actionPending = true;
        cacheCanvas.restore();
    }

    void selectAtEvent(MotionEvent event, boolean keepFixed) {
        int idx = hitTestIndex(event);
        // This extends the selection from anchorPosition to the hit position.
        setSelectionRange(anchorPosition, idx);
        if (keepFixed) fixedMatrix = false;
    }

    public void fitToHeight(int viewHeight) {
        float xOffset = 0;
        // With the side panel open, the page is centred in the remaining width. The sign of
        // xOffset follows the panel side and flips for right-to-left layout.
        if (editor.sidePanelVisible) {
            xOffset = editor.sidePanelOnLeft ? Globals.sidePanelWidth : -Globals.sidePanelWidth;
            if (!editor.leftToRight) xOffset = -xOffset;
        }
        float deltaY = Globals.toolbarHeight;
        float ratio = (Globals.screenWidth - Math.abs(xOffset)) / pageBounds.width();
        float deltaYRatio = (viewHeight - deltaY) / pageBounds.height();
        // The smaller ratio makes both dimensions fit. Screen width 1000, panel 200 and page width
        // 400 give 2. View height 1200, toolbar 100 and page height 500 give 2.2. So 2 is used.
        float targetRatio = Math.min(ratio, deltaYRatio);

        viewMatrix.reset();
        viewMatrix.postScale(targetRatio, targetRatio);
        // With those numbers, x is 0.5 × (1000 + 200 − 800) = 200, so the page fills 200 to 1000
        // beside a panel on the left. y is max(100, 100), which keeps the page from starting above
        // the toolbar.
        viewMatrix.postTranslate(0.5f * (Globals.screenWidth + xOffset - targetRatio * pageBounds.width()), Math.max(0.5f * (viewHeight - targetRatio * pageBounds.height()), deltaY));
        zoomRange.set(0, 1);
        rotationAngle = 0;
        pageScale = targetRatio;
        actionPending = false;
        renderLayers();
        invalidate();
    }

    void moveSelected(float dx, float dy) {
        if (selectedIndex != -1) {
            scratchMatrix.reset();
            // Screen pixels become page units by dividing by pageScale, so 10 pixels at pageScale
            // 2 move the item 5 units. pageScale starts at 0, so a scale must be set before this
            // runs.
            float localZoom = 1.0f /pageScale;
            // Rotating, translating and rotating back leaves only the translation, turned by
            // -rotationAngle, so the drag is expressed in the page's own axes.
            if (rotated) {
                scratchMatrix.postRotate(rotationAngle);
                scratchMatrix.postTranslate(dx * localZoom, dy * localZoom);
                scratchMatrix.postRotate(-rotationAngle);
            } else scratchMatrix.postTranslate(dx * localZoom, dy * localZoom);
            TextItem item = textItems.get(selectedIndex);
            item.transform(scratchMatrix);
            invalidate();
        }
    }

    /**
     * The write order is the file layout, and a reader must consume fields in the same order. The
     * matrix/cursor block and the shape block are present only when selectedIndex or
     * focusedShapeIndex is not -1. Each flag list is written for exactly its count.
     */
    void saveToFile(String path) {
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.write(Globals.fileHeader);
            out.writeInt(Globals.fileVersion);
            float[] matrixValues = new float[9];
            viewMatrix.getValues(matrixValues);
            for (int i = 0; i < 9; i++) out.writeFloat(matrixValues[i]);
            out.writeFloat(pageScale);
            out.writeFloat(zoomRange.start);
            out.writeFloat(zoomRange.end);
            for (int i = 0; i < pathCount; i++) out.writeBoolean(pathSelected.get(i));
            out.writeInt(selectedIndex);
            if (selectedIndex != -1) {
                pageMatrix.getValues(matrixValues);
                for (int i = 0; i < 9; i++) out.writeFloat(matrixValues[i]);
                out.writeUTF(clipboardText);
                out.writeInt(cursorPosition);
                out.writeInt(focusedImageX);
                out.writeInt(focusedImageY);
            }
            for (int i = 0; i < imageCount2; i++) out.writeBoolean(annotationSelected.get(i));
            for (int i = 0; i < imageCount; i++) out.writeBoolean(imageSelected.get(i));
            out.writeInt(focusedShapeIndex);
            if (focusedShapeIndex != -1) {
                out.writeInt(originalPointCount);
                for (int i = 0; i < originalPointCount; i++) {
                    out.writeFloat(lastPoints[i].x);
                    out.writeFloat(lastPoints[i].y);
                }
                out.writeBoolean(hasSelection);
            }
            for (int i = 0; i < strokeCount; i++) out.writeBoolean(strokeSelected.get(i));
            out.writeInt(historyOffset);
            out.writeInt(historyCount);
            out.writeBoolean(hasEdits);
            out.writeInt(undoCount);
            for (int i = 0; i < undoCount; i++) undoStack.get(i).write(out);
            out.writeInt(redoCount);
            for (int i = 0; i < redoCount; i++) redoStack.get(i).write(out);
            out.close();
        } catch (Exception e) {}
    }

    void moveSelectedPen(float dx, float dy) {
        applyTransform(dx, dy, 1, 0, 0, 0, 1);
    }

    public void loadFromFile2(String path) throws IOException {
        editorState.load(path);
    }

    void moveSelectedEraser(float dx, float dy) {
        transformItems(dx, dy, 1, 0, 0, 0, 1);
    }

    void routeTouch(MotionEvent event) {
        pointBuffer[0] = event.getX();
        pointBuffer[1] = event.getY();
        inverseMatrix.mapPoints(pointBuffer);
        selectionTool.addPoint(new PointF(pointBuffer[0], pointBuffer[1]), 0.5f, 0L);
    }

    public void clearTextAt(int index) {
        imageItems.get(index).paint = bitmapPaint2;
    }

    public void setShapeFillPaint(int index) {
        imageItems.get(index).paint = handlePaint;
    }

    void switchToMoveMode() {
        // The keyboard is hidden even when already in mode 2. Leaving mode 3 first applies pending
        // changes and restores the editor's current pen.
        hideKeyboard();
        if (2 == mode) return;
        if (mode == 3) {
            applyPendingChanges();
            setPen(editor.currentPen);
        }
        mode = 2;
        renderLayers();
        editor.mainToolbar.setActivity((byte) 2);
        editor.styleToolbar.setActivity((byte) 2);
    }

    void handleSelectUp(MotionEvent event, boolean keepFixed) {
        int index = hitTestIndex(event);
        // Lifting collapses the selection to a caret at the hit position.
        setSelectionRange(index, index);
        fixedMatrix = !keepFixed;
    }

    public void setStrokeWidth(int index) {
        clearDrawingAt(index);
        linePaint.setStrokeWidth(strokeItems.get(index).strokeWidth);
        caretPaint2.setStrokeWidth(strokeItems.get(index).strokeWidth);
    }

    public void setSelectionRange(int start, int end) {
        try {
            // Selection.setSelection throws for positions outside the text. Such calls are ignored
            // here, leaving the selection as it was.
            Selection.setSelection(getText(), start, end);
        } catch (Exception e) {
        }
    }

    public void clearDrawingAt(int index) {
        strokeItems.get(index).activate();
    }

    public void updateSelectionState(int oldState, final int $state, boolean isNew) {
        // This is compared before historyCount is overwritten on the next line.
        boolean isNewState = (($state != historyCount));
        historyOffset = oldState; historyCount = $state;
        // Toolbars are updated only when isNew is set; otherwise only the two counters change.
        if (isNew){
            if (isNewState) editor.onHistoryChanged();
            // Undo is enabled only when oldState is positive. Shape actions also need a positive
            // $state and a focused shape.
            if (oldState > 0) {
                editor.editToolbar.setUndoEnabled(true, isNew);
                editor.mainToolbar.setHistoryState(true, isSelectionComplete(), isNew, mode);
                if ($state > 0) {
                    if (focusedShapeIndex != -1) editor.enableShapeActions();
                    else editor.disableShapeActions();
                } else editor.disableShapeActions();
            } else {
                editor.disableShapeActions();
                editor.editToolbar.setUndoEnabled(false, isNew);
                editor.mainToolbar.setHistoryState(false, false, isNew, mode);
            }
        }

    }

    public void resetStroke(int index) {
        strokeItems.get(index).reset();
    }

    public void applyTextStyle(int styleIndex, int color, float size)
    {
        editor.textSize = size;
        editor.textColor = color;
        textPaint.setColor(color);
        if (selectedIndex != -1) {
            commitPageChange();
            TextItem target = textItems.get(selectedIndex);
            // The old colour and size are read before setStyle so the command can restore them.
            // editor.textStyleIndex still holds the previous style when it is passed below.
            int oldColor = textItems.get(selectedIndex).color;
            float oldSize = textItems.get(selectedIndex).getTextSize();
            target.setStyle(textBlocks.get(styleIndex), color, size);
            selectItem(selectedIndex);
            dirtyBounds.set(target.bounds);
            addAction(new StyleChangeCommand(selectedIndex, styleIndex,
                    editor.textStyleIndex, oldColor, oldSize, color, size));
            invalidate();
        }
        editor.textStyleIndex = styleIndex;
        editor.styleToolbar.setValue(textBlocks.get(styleIndex).getName(), false, mode);
        editor.mainToolbar.setValue(editor.textColor, false, mode);
        editor.mainToolbar.setSizeValue(editor.textSize, false, mode);
        editor.mainToolbar.invalidate();
    }

    public void clearPathAt(int index) {
        // hiddenIndices maps a path index to its entry in groups.
        int groupIndex = hiddenIndices.get(index);
        Pen group = groups.get(groupIndex);
        pathItems.get(index).paint = group.paint;
    }

    public void showKeyboard() {
        if (requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setLinkTargetAlt(int index) {
        int groupIndex = hiddenIndices.get(index);
        Pen group = groups.get(groupIndex);
        pathItems.get(index).paint = group.altPaint;
    }

    public boolean hasVisibleItems() {
        for (int i = 0; i < layerCount; i++)
            if (layers.get(i).itemCount > 0) return true;
        // This is also reached when layerCount is 0.
        return false;
    }

    public void clearStampAt(int index) {
        textItems.get(index).refresh();
    }

    void addTextItem(float x, float y) {

        // A new text item is created only when no item is selected.
        if (selectedIndex == -1) {
            invalidate();
            viewMatrix.invert(inverseMatrix);
            pointBuffer[0] = x;
            pointBuffer[1] = y;
            inverseMatrix.mapPoints(pointBuffer);
            TextItem item;
            // Alignment byte 2 is used for right-to-left and 0 otherwise, matching the gravity
            // switch in selectItem.
            if (!editor.leftToRight) {
                item = new TextItem(getTypewriter(), editor.textColor,
                        editor.textSize, (byte) 2);
            } else item = new TextItem(getTypewriter(), editor.textColor,
                    editor.textSize, (byte) 0);
            item.matrix = new Matrix();
            // Counter-rotating by rotationAngle keeps new text upright on a rotated view. The tap
            // point, already in page units, becomes the item's origin.
            item.matrix.preRotate(-rotationAngle);
            item.matrix.postTranslate(pointBuffer[0], pointBuffer[1]);
            textItems.add(item);
            // imageCount2, textVisible, annotationSelected and drawingOrder are indexed by the
            // same item index, so each gets one entry per new item. The new item is at imageCount2
            // - 1.
            addAction(new TextSelectAction(imageCount2));
            imageCount2++;
            textVisible.add(true);
            annotationSelected.add(false);
            drawingOrder.add(editor.textStyleIndex);
            selectItem(imageCount2 - 1);

            addLayerOp((byte) 2, imageCount2 - 1);

            editor.setTextEditing(true);
            RectF r = new RectF();
            RectF p0 = new RectF();
            item.getBounds(r, p0, editor.leftToRight);
            // The centre of p0 is mapped through the item matrix and then the view matrix to get
            // screen coordinates for beginSelection.
            float[] textPoint = new float[]{p0.centerX(), p0.centerY()};
            textItems.get(selectedIndex).matrix.mapPoints(textPoint);
            viewMatrix.mapPoints(textPoint);
            beginSelection(textPoint[0], textPoint[1]);
            showKeyboard();
        }
    }

    public void setItemColor(int index) {
        textItems.get(index).paint.setColor(Globals.defaultTextColor);
    }


    public void scheduleRedraw() {
        // Removing before posting keeps at most one blinkRunnable pending.
        removeCallbacks(blinkRunnable);
        post(blinkRunnable);
    }
    public void selectItem(int index) {
        // A pending deferredSelect is dropped so it cannot commit the previously selected item
        // after the switch.
        removeCallbacks(deferredSelect);
        TextItem item = textItems.get(index);
        // selectedIndex stays -1 while the widget's text and style are replaced. During that time
        // deferredSelect and moveSelected treat nothing as selected, until the new index is set
        // below.
        selectedIndex = -1;
        setTypeface(item.getTypeface());
        // Alignment 2 is right, 1 is centre and 0 is left. Any other value leaves the gravity
        // unchanged.
        switch (item.getAlignment()) {
            case 2 :
                setGravity(Gravity.RIGHT);
                break;
            case 1 :
                setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 0 :
                setGravity(Gravity.LEFT);
        }
        float textSize = item.getTextSize();
        // The text size is scaled from page units to screen pixels in double precision. For
        // example, screenWidth 1080, page width 540 and size 12 give 24 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (Globals.screenWidth / (double) item.getPageWidth() * textSize));
        getPaint().setUnderlineText(item.isUnderline());
        getPaint().setFakeBoldText(item.isBold());
        getPaint().setStrikeThruText(item.isStrikeThru());
        setText(item.text);
        item.startEditing();
        item.updateLayout();
        item.getBounds(handleBounds, handleTouchArea, editor.leftToRight);
        selectedIndex = index;

        // The caret and both stored positions start at the end of the text.
        int length = item.text.length();
        cursorPosition = length;
        focusedImageY = length;
        focusedImageX = length;
        setSelectionRange(length, length);
        editor.editToolbar.setUndoEnabled(false, false);
        editor.editToolbar.setTextMode(true);
        editor.editToolbar.setClipboardFull(editor.hasClipboardText());
        // These hold the matrix and text as they were when editing began. commitMove compares
        // against pageMatrix to decide whether a move happened.
        pageMatrix.set(item.matrix);
        clipboardText = item.text;

        scheduleRedraw();
        editor.setTextEditing(true);
        requestFocus();
        final PageEditView page = this;
        // The keyboard request is deferred 150 ms and forced, so it runs after the requestFocus
        // above.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(page, InputMethodManager.SHOW_FORCED);
            }
        }, 150);
    }

    void handleZoomMove(MotionEvent event) {
        lastRenderMode = 4;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            // The count is read before the new event is appended, so the loop reads pairs i and
            // i+1 up to the last entry without leaving the list. At least two recorded events are
            // needed. Each call appends one more event and replays every pair from the first one.
            int size = pendingEvents.size();
            if (size > 1) {
                pendingEvents.add(event);
                // replay each recorded finger step, scaled by its speed
                for (int i = 0; i < size; i++) {
                    MotionEvent first = pendingEvents.get(i);
                    MotionEvent second = pendingEvents.get(i + 1);
                    float dx = second.getX(0) - first.getX(0);
                    float dy = second.getY(0) - first.getY(0);
                    long dt = second.getEventTime() - first.getEventTime();
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    // Pairs with no movement or no elapsed time are skipped, which keeps the
                    // divisions by dist and dt defined.
                    if (dist != 0 && dt != 0) {
                        float fraction = 1 / dist;
                        float rate = dist / dt;
                        // Each step keeps its direction, but its length becomes rate times
                        // averageEventInterval. For example, dx 3, dy 4 and dt 10 ms give dist 5
                        // and rate 0.5; with an interval of 8 the step becomes (2.4, 3.2).
                        float speed = rate * averageEventInterval;
                        moveSelected(speed * dx * fraction, speed * dy * fraction);
                    }
                }
            }
        }
    }

    void commitMove() {
        if (selectedIndex != -1) {
            textItems.get(selectedIndex).finishMove();
            Matrix afterState = new Matrix(textItems.get(selectedIndex).matrix);
            // A move is recorded only when the matrix changed, so a tap without dragging adds no
            // undo entry.
            if (!GeometryUtil.matricesEqual(pageMatrix, afterState)) {
                addAction(new MoveItemCommand(selectedIndex, pageMatrix, afterState));
                // pageMatrix is replaced rather than copied into, so the Matrix passed as the
                // before state is not altered by later pageMatrix.set calls. afterState becomes
                // the baseline for the next move.
                pageMatrix = afterState;
                dirtyBounds.set(textItems.get(selectedIndex).bounds);
            }
        }
        invalidate();
    }
    void handlePanMove(MotionEvent event) {
        if (!actionPending) saveUndoState();
        lastRenderMode = 1;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            // Same pairing rule as handleZoomMove: the size is read before appending, and each
            // step goes to moveSelectedPen.
            int size = pendingEvents.size();
            if (size > 1) {
                pendingEvents.add(event);
                // replay each recorded finger step, scaled by its speed
                for (int i = 0; i < size; i++) {
                    MotionEvent first = pendingEvents.get(i);
                    MotionEvent second = pendingEvents.get(i + 1);
                    float dx = second.getX(0) - first.getX(0);
                    float dy = second.getY(0) - first.getY(0);
                    long dt = second.getEventTime() - first.getEventTime();
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist != 0 && dt != 0) {
                        float fraction = 1 / dist;
                        float rate = dist / dt;
                        float speed = rate * averageEventInterval;
                        moveSelectedPen(speed * dx * fraction, speed * dy * fraction);
                    }
                }
            }
        }
    }

    void cancelErase() {
        // This acts only while drawStep is not 1, so repeated calls do nothing.
        if (drawStep != 1) {
            drawStep = 1;
            clipRect.setEmpty();
            recordStrokeState();
            setActivityEraseAction(gestureState);
            renderLayers();
            invalidate();
        }
    }

    void handleRotateMove(MotionEvent event) {
        viewMatrix.invert(inverseMatrix);
        accumulatedMatrix.reset();
        lastRenderMode = 2;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            // Same pairing rule as handleZoomMove, with each step going to moveSelectedEraser.
            int size = pendingEvents.size();
            if (size > 1) {
                pendingEvents.add(event);
                // replay each recorded finger step, scaled by its speed
                for (int i = 0; i < size; i++) {
                    MotionEvent first = pendingEvents.get(i);
                    MotionEvent second = pendingEvents.get(i + 1);
                    float dx = second.getX(0) - first.getX(0);
                    float dy = second.getY(0) - first.getY(0);
                    long dt = second.getEventTime() - first.getEventTime();
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist != 0 && dt != 0) {
                        float fraction = 1 / dist;
                        float rate = dist / dt;
                        float speed = rate * averageEventInterval;
                        moveSelectedEraser(speed * dx * fraction, speed * dy * fraction);
                    }
                }
            }
        }
    }

    void commitScale() {
        pendingCommit = false;
        // A selected item is required. maxScale is recorded as the scale before resizing.
        float newScale = textItems.get(selectedIndex).getScale();
        addAction(new ResizeAction(selectedIndex, maxScale, newScale));
        dirtyBounds.set(textItems.get(selectedIndex).bounds);
    }
    void beginErase(MotionEvent event) {
        lastRenderMode = 0;
        // The current mode is kept in gestureState so cancelErase can restore it.
        gestureState = mode;
        setActivityEraseAction((byte) 4);
        if (!eraseMode) {
            // Marks and op lists are reset only when eraseMode is off, so an erase that continues
            // keeps them.
            pathEraseMarks = new int[pathCount];
            activePointerId = 0;
            opTypes.clear();
            boundaryFlags.clear();
        }
        viewMatrix.invert(inverseMatrix);
        pointBuffer[0] = event.getX();
        pointBuffer[1] = event.getY();
        inverseMatrix.mapPoints(pointBuffer);
        updateInverseMatrix();
        // The clip is a square of half-side scaleFactor around the page point, read after
        // updateInverseMatrix. For example, (100, 50) with scaleFactor 8 gives 92, 42 to 108, 58.
        clipRect.set(pointBuffer[0] - scaleFactor, pointBuffer[1] - scaleFactor,
                pointBuffer[0] + scaleFactor, pointBuffer[1] + scaleFactor);
        invalidate();
    }

    void finishTextEdit(MotionEvent event)
    {
        dragTextHandle(event);
        pendingCommit = false;
        // Same record as commitScale; selectItem then reloads the item's size and bounds into the
        // widget.
        float newScale = (textItems.get(selectedIndex).getScale());
        addAction(new ResizeAction(selectedIndex, maxScale, newScale));
        selectItem(selectedIndex);
        dirtyBounds.set(textItems.get(selectedIndex).bounds);
    }

    void beginSelectDrag(MotionEvent event) {
        // The selection tool takes the current view matrix before its inverse is computed.
        selectionTool.matrix.set(viewMatrix);
        lastRenderMode = 2;
        viewMatrix.invert(inverseMatrix);
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            int end = pendingEvents.size();
            if (end > 0) {
                // Replay starts at the second recorded event, so the first one is not added to the
                // selection path.
                for (int i = 1; i < end; ++i)
                    routeTouch(pendingEvents.get(i));
            }
        }
    }

    public float[] getCenterCoords() {
        float[] centre = {Globals.screenWidth * 0.5f, Globals.screenHeight * 0.5f};
        // As a side effect, inverseMatrix is refreshed from viewMatrix.
        viewMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(centre);
        return centre;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() { return ArrowKeyMovementMethod.getInstance(); }

    public RectF getPageBounds() { return pageBounds; }

    public Bitmap getThumbnail() {
        return editorState.getThumbnail();
    }

    void finishStroke(MotionEvent event) {
        if (activeStrokeIndex > -1) {
            ignoreChanges = true;
            StrokeItem item = strokeItems.get(activeStrokeIndex);
            item.finishEdit();
            item.updatePath();
            int pathLength = item.pointCount;
            // Points are copied into new PointF objects, so the recorded action keeps this shape
            // even if item.points changes later.
            PointF[] snapshot = new PointF[pathLength];
            for (int i = 0; i < pathLength; ++i)
                snapshot[i]  = new PointF(item.points[i].x, item.points[i].y);
            addAction(new PolylineEdit(activeStrokeIndex, originalPointCount,
                    lastPoints, hasSelection, pathLength, snapshot, item.selected, true));
            // Only a stylus clears the selection tool here.
            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
                selectionTool.clear();
            activeStrokeIndex = -1;
            ignoreChanges = false;
        }
    }

    void startTransform() {
        if (!actionPending) saveUndoState();
        lastRenderMode = 1;
    }

    void handleTouchEnd(MotionEvent event) {
        pointBuffer[0] = event.getX();
        pointBuffer[1] = event.getY();
        // inverseMatrix is used as last computed; this method does not refresh it. Pressure 0.5
        // and time 0 are fixed for selection points.
        inverseMatrix.mapPoints(pointBuffer);
        selectionTool.addPoint(new PointF(pointBuffer[0], pointBuffer[1]), 0.5f, 0L);
        if (drawingFrame) {
            if (importImageFrame()) {
                renderLayers();
            }
        } else {
            selectionTool.updateBounds();
            // In readOnly, shapes intersecting the traced path are selected; otherwise only shapes
            // within it.
            if (readOnly) {
                selectShapesIntersecting();
                selectionTool.clear();
            } else {
                selectShapesWithin();
                selectionTool.clear();
            }
            renderLayers();
        }
    }

    void beginMatrixEdit() {
        viewMatrix.invert(inverseMatrix);
        accumulatedMatrix.reset();
        lastRenderMode = 2;
    }

    void applyPendingMatrix() {
        // postConcat applies contentMatrix after the existing view. Resetting contentMatrix keeps
        // it from being applied twice.
        viewMatrix.postConcat(contentMatrix);
        contentMatrix.reset();
        renderLayers();
        invalidate();
    }
}
