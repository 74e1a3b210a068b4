package com.renratix;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renratix.trial.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageEditView extends androidx.appcompat.widget.a0_2
{
    private EditorState editCallback;
    ActivityEditor editor;

    float dpiScale;
    float scaleFactor;
    private int listenerCount;

    public int layerCount;
    public int pathCount;
    public int strokeCount;
    public int imageCount;
    public int imageCount2;
    public int historyOffset;
    public int historyCount;

    private int savedState;
    private int[] cachedIndices;

    RectF pageBounds;
    private Bitmap backgroundBitmap;
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    Canvas overlayCanvas;

    public Matrix viewMatrix;
    Matrix inverseMatrix = new Matrix();

    Paint bitmapPaint = new Paint();
    private Paint backgroundPaint;
    Paint textPaint = new Paint();
    private Paint selectionPaint = new Paint();
    private Paint caretPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint caretPaint2 = new Paint();
    private Paint bitmapPaint2;
    private Paint handlePaint;

    float[] pointBuffer = new float[2];
    RectF clipRect = new RectF();
    private StrokeRecognizer layerRenderer;

    public List<Integer> layerOrder;
    public List<LayerInfo> layers;

    public StrokeLayer selectionTool;
    List<Boolean> imageVisible;
    List<Boolean> strokeVisible;
    List<Boolean> pathVisible;
    List<Boolean> textVisible;
    List<Boolean> imageSelected = new ArrayList<>();
    List<Boolean> strokeSelected = new ArrayList<>();
    List<Boolean> pathSelected = new ArrayList<>();
    List<Boolean> annotationSelected = new ArrayList<>();

    List<Pen> groups;
    List<TextBlock> textBlocks;

    @SuppressWarnings("FieldCanBeLocal")
    private View.OnTouchListener[] touchListeners;
    private boolean[] dirtyFlags;

    List<ImageItem> imageItems;
    List<StrokeItem> strokeItems;
    List<PathItem> pathItems;
    List<TextItem> textItems;
    List<Integer> hiddenIndices;
    List<Integer> drawingOrder;

    private final List<MotionEvent> pendingEvents = new ArrayList<>();
    boolean textEditing = false;

    boolean hasSelection;
    int originalPointCount;
    public int selectedIndex = -1;
    int activeGroupIndex;
    public Pen currentGroup;
    public int focusedShapeIndex = -1;
    public int activeStrokeIndex = -1;
    int anchorPosition;

    public Pen.Bounds zoomRange = new Pen.Bounds(0.0f, 1.0f);
    private float minScale;
    private boolean ignoreChanges = false;
    PointF[] lastPoints;

    private final Matrix inverseTransform = new Matrix();
    final RectF handleBounds = new RectF();

    int undoCount = 0;
    int redoCount = 0;
    byte lastRenderMode = 0;
    private List<Integer> hitIndices = new ArrayList<>();
    private List<EditAction> undoStack = new ArrayList<>();
    private List<EditAction> redoStack = new ArrayList<>();

    Uri imageUri;

    // -------------------------------------------------------------------------
    // Editor attachment
    // -------------------------------------------------------------------------

    /**
     * Links this view to its owning editor. Extracts all shared references from
     * {@link EditorState} and installs the touch listener that dispatches to the
     * listener array.
     */
    public void attachEditor(ActivityEditor activity) {
        editor = activity;
        editCallback = activity.editorState;
        pageBounds = editCallback.pageBounds;
        backgroundBitmap = editCallback.backgroundBitmap;
        bitmapPaint = editCallback.bitmapPaint;
        dpiScale = editCallback.pageArea;
        // The dash length grows with the square root of the page area. When pageArea is 8.69984E6,
        // dashUnit is 1 and the pattern is 6 on, 6 off. Four times that area gives 12 on, 12 off.
        float dashUnit = (float) Math.sqrt(dpiScale / 8.69984E6F);

        currentGroup = new PenTool(
                AppSettings.basicPenWidth, AppSettings.basicPenColor, getContext().getString(R.string.basic_pen));
        currentGroup.paint.setAntiAlias(false);
        currentGroup.paint.setPathEffect(
                new DashPathEffect(new float[]{dashUnit * 6.0f, 6.0f * dashUnit}, 0.0f));

        textPaint.setStrokeWidth(AppSettings.textStrokeWidth);
        // Example: viewWidth 1080, pageMargin 20 and a page 520 wide give minScale (1080 − 40) /
        // 520 = 2.0.
        minScale = (AppSettings.viewWidth - AppSettings.pageMargin * 2.0f) / pageBounds.width();

        // The cache matches the page size rounded to whole pixels. RGB_565 holds no alpha channel.
        cacheBitmap = Bitmap.createBitmap(
                Math.round(pageBounds.width()), Math.round(pageBounds.height()), Bitmap.Config.RGB_565);
        cacheCanvas = new Canvas(cacheBitmap);
        rebuildCaches();

        // Share mutable collections by reference from EditorState — in-place
        // add/remove/clear on EditorState lists updates these references automatically.
        imageVisible    = editCallback.imageVisible;
        strokeVisible   = editCallback.strokeVisible;
        pathVisible     = editCallback.pathVisible;
        textVisible     = editCallback.textVisible;
        groups          = editCallback.pens;
        textBlocks      = editCallback.textBlocks;
        layerOrder      = editCallback.layerOrder;
        layers          = editCallback.layers;
        viewMatrix      = editCallback.viewMatrix;
        imageItems      = editCallback.imageItems;
        strokeItems     = editCallback.strokeItems;
        pathItems       = editCallback.pathItems;
        textItems       = editCallback.textItems;
        hiddenIndices   = editCallback.hiddenIndices;
        drawingOrder    = editCallback.drawingOrder;

        backgroundPaint = new Paint();
        backgroundPaint.setColor(AppSettings.backgroundColor);

        selectionTool = new StrokeLayer(
                Bitmap.createBitmap(AppSettings.overlayWidth, AppSettings.overlayHeight, Bitmap.Config.ARGB_8888),
                this);
        layerRenderer = new StrokeRecognizer(selectionTool);

        textPaint.setStrokeJoin(Paint.Join.ROUND);
        // One layer entry exists before addLayer runs, and selectedPen 0 matches the brush taken
        // from groups index 0 below.
        layerOrder.add(0);
        layers.add(new LayerInfo());
        activeGroupIndex = 0;
        layerCount = 1;
        addLayer(new PenTool(4.575F, -16777216, "pen"));
        editor.selectedPen = 0;
        selectionTool.setBrush(groups.get(0), zoomRange);

        // Saturation 0 turns colours grey. The concatenated scale then halves alpha, so
        // handlePaint draws grey at half opacity.
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0);
        ColorMatrix halfAlpha = new ColorMatrix();
        halfAlpha.setScale(1, 1, 1, 0.5f);
        m.postConcat(halfAlpha);

        bitmapPaint2 = new Paint();
        bitmapPaint2.setAntiAlias(true);
        bitmapPaint2.setFilterBitmap(true);
        // handlePaint copies antialiasing and bitmap filtering from bitmapPaint2 before its colour
        // filter is added.
        handlePaint = new Paint(bitmapPaint2);
        handlePaint.setColorFilter(new ColorMatrixColorFilter(m));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(AppSettings.lineColor);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        caretPaint2.setStyle(Paint.Style.STROKE);
        caretPaint2.setColor(AppSettings.outlineColor);
        caretPaint2.setStrokeCap(Paint.Cap.ROUND);
        caretPaint2.setStrokeJoin(Paint.Join.ROUND);

        selectionPaint.setColor(AppSettings.selectionColor);
        selectionPaint.setAntiAlias(false);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(AppSettings.selectionStrokeWidth);
        setBackgroundColor(AppSettings.backgroundColor);
        caretPaint.setColor(AppSettings.caretColor);

        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result;
                int action = event.getAction() & 255;

                // The masked action 0 is a down event. On a down or on action 211, every listener
                // is re-armed for the new gesture.
                if (action == 0 || action == 211) {
                    for (int i = 0; i < listenerCount; i++) {
                        dirtyFlags[i] = true;
                    }
                }

                PageEditView.this.performClick();

                // A listener that returns false stops receiving events until the next re-arm.
                for (int i = 0; i < listenerCount; i++) {
                    if (dirtyFlags[i]) {
                        dirtyFlags[i] = touchListeners[i].onTouch(v, event);
                    }
                }

                // The view always consumes the event, whatever the listeners return.
                result = true;
                return result;
            }
        });
    }

    void handleToolEvent(MotionEvent event) {
        MotionEvent eventPen;

        // Tool type 1 is a finger. For a finger, the first pending event is used instead of the
        // event itself. With no pending events, nothing is added.
        if (event.getToolType(0) == 1) {
            if (pendingEvents.size() > 0) {
                eventPen = pendingEvents.get(0);
                addTouchPoint(eventPen.getX(), eventPen.getY());
                if (textEditing) {
                    anchorPosition = hitTestIndex(eventPen);
                }
            }
        } else {
            addTouchPoint(event.getX(), event.getY());
            if (textEditing) {
                anchorPosition = hitTestIndex(event);
            }
        }
    }

    /**
     * Translate first, then scale, so region's top-left lands at (0, 0). Example: a 100×50 region
     * at scale 0.5 gives a 50×25 bitmap.
     */
    public Bitmap renderRegion(RectF region, float scale) {
        Matrix backupMatrix = new Matrix(viewMatrix);
        viewMatrix.reset();
        viewMatrix.postTranslate(-region.left, -region.top);
        viewMatrix.postScale(scale, scale);
        // createBitmap rejects a zero dimension, so each side is at least 1 pixel.
        Bitmap thumbnail = Bitmap.createBitmap(
                Math.max(Math.round(region.width() * scale), 1),
                Math.max(Math.round(region.height() * scale), 1),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumbnail);
        drawContent(canvas);
        viewMatrix = backupMatrix;
        return thumbnail;
    }

    void selectPointsAt(float x, float y) {
        StrokeItem stroke;
        StrokeItem current;

        // A call that arrives while the flag is set only clears the flag and returns.
        if (ignoreChanges) {
            ignoreChanges = false;
            return;
        }
        ignoreChanges = true;

        viewMatrix.invert(inverseMatrix);
        pointBuffer[0] = (float) x;
        pointBuffer[1] = (float) y;
        updateInverseMatrix();
        inverseMatrix.mapPoints(pointBuffer);

        // The hit box is a square reaching scaleFactor on each side of the touch point, in page
        // coordinates.
        clipRect.set(
                pointBuffer[0] - scaleFactor,
                pointBuffer[1] - scaleFactor,
                pointBuffer[0] + scaleFactor,
                pointBuffer[1] + scaleFactor);

        hitIndices.clear();

        // Strokes are scanned from last to first, and every branch ends in a break. Only the
        // last-drawn selected stroke with a hit is changed. Filled shapes with three or more
        // points are considered only while focused.
        for (int i = strokeCount - 1; i > -1; i--) {
            stroke = strokeItems.get(i);
            if (strokeSelected.get(i) && (focusedShapeIndex == i || !stroke.filled || stroke.pointCount < 3)) {
                // Points are visited in ascending order, so hitIndices is always sorted. The merge
                // logic below relies on that.
                for (int j = 0; j < stroke.pointCount; j++) {
                    if (clipRect.contains(stroke.points[j].x, stroke.points[j].y)) {
                        hitIndices.add(j);
                    }
                }

                int hitCount = hitIndices.size();
                if (hitCount > 0) {
                    int previousIndex = activeStrokeIndex;
                    if (previousIndex != i) {
                        activeStrokeIndex = i;
                        setShapeFocused(i);
                        editor.updateShapeToolbar();
                        if (previousIndex == -1) {
                            editor.showShapeToolbar();
                        }
                        lastRenderMode = 2;
                    }

                    // activeStrokeIndex equals i here, so current and stroke are the same item.
                    // lastPoints keeps a point-by-point copy taken before any merge.
                    current = strokeItems.get(activeStrokeIndex);
                    lastPoints = new PointF[current.pointCount];
                    originalPointCount = current.pointCount;
                    for (int j = 0; j < originalPointCount; j++) {
                        lastPoints[j] = new PointF(current.points[j].x, current.points[j].y);
                    }
                    hasSelection = current.closed;

                    // A single hit, or any hit on an already closed stroke, only selects. Merging
                    // and closing apply only to open strokes with at least two hits.
                    if (hitCount <= 1 || stroke.closed) {
                        break;
                    }

                    // Both ends hit: close the shape and drop the duplicate last point
                    if (hitIndices.get(0) == 0 && hitIndices.get(hitCount - 1) == stroke.pointCount - 1) {
                        stroke.setClosed(true);
                        hitIndices.remove(hitCount - 1);
                        int newCount = stroke.pointCount - 1;
                        stroke.pointCount = newCount;
                        stroke.points = Arrays.copyOf(stroke.points, newCount);
                        editor.updateShapeToolbar();
                        break;
                    }

                    // Points hit right after the start are merged into the first one
                    if (hitIndices.get(0) == 0) {
                        int consecutive = 0;
                        // A hit at position j counts only while it equals j, so only an unbroken
                        // run 0, 1, 2, … is merged into the first point. For hits [0, 1, 2, 4],
                        // points 1 and 2 are removed.
                        for (int j = 1; j < hitCount && hitIndices.get(j) == j; j++) {
                            stroke.points[j] = null;
                            consecutive++;
                        }
                        if (consecutive > 0) {
                            for (int j = consecutive; j > 0; j--) {
                                hitIndices.remove(j);
                            }
                            int total = stroke.pointCount;
                            int newTotal = total - consecutive;
                            PointF[] newPoints = new PointF[newTotal];
                            int src = 0;
                            int dst = 0;
                            while (src < total) {
                                if (stroke.points[src] != null) {
                                    newPoints[dst] = stroke.points[src];
                                    dst++;
                                }
                                src++;
                            }
                            stroke.pointCount = newTotal;
                            stroke.points = newPoints;
                        }
                        break;
                    }

                    // Points hit right before the end are merged into the last one
                    if (hitIndices.get(hitCount - 1) == stroke.pointCount - 1) {
                        int consecutive = 0;
                        int j = hitCount - 2;
                        // Example: 6 points with hits [1, 3, 4, 5]. Hits 4 and 3 are consecutive
                        // before the end, so they are nulled (consecutive = 2). The list becomes
                        // [1, 5], its last entry is shifted to 3, and the stroke keeps 4 points.
                        while (j > -1 && hitIndices.get(j) == stroke.pointCount - 2 - consecutive) {
                            stroke.points[hitIndices.get(j)] = null;
                            consecutive++;
                            j--;
                        }
                        if (consecutive > 0) {
                            for (int k = hitCount - 2; k > j; k--) {
                                hitIndices.remove(k);
                            }
                            // The last hit index is moved down by the number of removed points so
                            // it still names the final point of the shortened array.
                            hitIndices.set(hitIndices.size() - 1, hitIndices.get(hitIndices.size() - 1) - consecutive);
                            int total = stroke.pointCount;
                            int newTotal = total - consecutive;
                            PointF[] newPoints = new PointF[newTotal];
                            int src = 0;
                            int dst = 0;
                            while (src < total) {
                                if (stroke.points[src] != null) {
                                    newPoints[dst] = stroke.points[src];
                                    dst++;
                                }
                                src++;
                            }
                            stroke.pointCount = newTotal;
                            stroke.points = newPoints;
                        }
                    }
                    break;
                }
            }
        }
        ignoreChanges = false;
    }

    int hitTestIndex(MotionEvent event) {
        try {
            float touchX = event.getX(0);
            float touchY = event.getY(0);
            float[] coords = new float[]{touchX, touchY};

            inverseMatrix.mapPoints(coords);
            inverseTransform.mapPoints(coords);

            TextItem box = textItems.get(selectedIndex);
            // The offset is measured from the handle box's top-left corner. Points above or left
            // of it are clamped to 0.
            coords[0] = Math.max(coords[0] - handleBounds.left, 0);
            coords[1] = Math.max(coords[1] - handleBounds.top, 0);
            return box.offsetAt(coords[0], coords[1]);
        } catch (Exception e) {
            return 0;
        }
    }

    void handleSelection(MotionEvent event) {
        MotionEvent eventPen;

        // Finger input with a pending event uses the first pending event. Every other case uses
        // the event itself.
        if (event.getToolType(0) != 1 || pendingEvents.size() <= 0) {
            eventPen = event;
        } else {
            eventPen = pendingEvents.get(0);
        }
        selectPointsAt(eventPen.getX(), eventPen.getY());
    }

    /**
     * Renders the given page to a thumbnail bitmap.
     *
     * @param pageIndex the page number to render
     * @return the rendered thumbnail bitmap
     */
    public Bitmap renderPage(int pageIndex) {
        Bitmap thumbnail;
        int edge = AppSettings.thumbnailSize;
        Matrix transform = new Matrix();
        float scale;
        // The longer side gets thumbnailSize and the other side is scaled to match, with a minimum
        // of 1. Example: a 600×800 page with size 200 gives scale 0.25 and a 150×200 bitmap.
        if (pageBounds.width() > pageBounds.height()) {
            scale = (float) edge / pageBounds.width();
            thumbnail = Bitmap.createBitmap(edge, Math.max(Math.round(pageBounds.height() * scale), 1), Bitmap.Config.RGB_565);
        } else {
            scale = (float) edge / pageBounds.height();
            thumbnail = Bitmap.createBitmap(Math.max(Math.round(pageBounds.width() * scale), 1), edge, Bitmap.Config.RGB_565);
        }
        // -1 is opaque white, the backdrop for everything drawn afterwards.
        thumbnail.eraseColor(-1);
        transform.postScale(scale, scale);
        Canvas canvas = new Canvas(thumbnail);
        canvas.concat(transform);
        // The clip is given in page units because the scale is already on the canvas.
        canvas.clipRect(pageBounds);
        List<Boolean> localPathVisible = pathVisible;
        List<PathItem> localPathItems = pathItems;
        List<Boolean> localTextVisible = textVisible;
        List<TextItem> localTextItems = textItems;
        List<Boolean> localImageVisible = imageVisible;
        List<ImageItem> localImageItems = imageItems;
        List<Boolean> localStrokeVisible = strokeVisible;
        List<StrokeItem> localStrokeItems = strokeItems;
        LayerInfo layer = layers.get(pageIndex);
        int size = layer.itemCount;
        List<Integer> orderIndices = layer.itemIndices;
        List<Byte> orderTypes = layer.itemTypes;
        // Items are drawn in the page's stored order. Type 1 is a path, 2 text, 3 stroke and 4
        // image. Any other type code is skipped.
        for (int i = 0; i < size; i++) {
            int index = orderIndices.get(i);
            byte type = orderTypes.get(i);
            switch (type) {
                case 1:
                    if (localPathVisible.get(index)) {
                        canvas.save();
                        canvas.concat(localPathItems.get(index).matrix);
                        canvas.drawPath(localPathItems.get(index).path, localPathItems.get(index).paint);
                        canvas.restore();
                        break;
                    }
                    break;
                case 2:
                    if (localTextVisible.get(index)) {
                        canvas.save();
                        localTextItems.get(index).draw(canvas);
                        canvas.restore();
                        break;
                    }
                    break;
                case 3:
                    if (localStrokeVisible.get(index)) {
                        canvas.save();
                        localStrokeItems.get(index).draw(canvas);
                        canvas.restore();
                        break;
                    }
                    break;
                case 4:
                    if (localImageVisible.get(index)) {
                        canvas.save();
                        canvas.concat(localImageItems.get(index).matrix);
                        canvas.drawBitmap(localImageItems.get(index).bitmap, null, localImageItems.get(index).bounds, localImageItems.get(index).paint);
                        canvas.restore();
                        break;
                    }
                    break;
            }
        }
        return thumbnail;
    }

    public void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Clears all pending state and undo/redo stacks.
     */
    public void clearAll() {
        // Both stacks and their counters are reset together, so the counts match the empty lists.
        clearPending();
        undoStack.clear();
        undoCount = 0;
        redoStack.clear();
        redoCount = 0;
        clearOverlays();
    }

    /**
     * Deselects all objects and clears selection state lists.
     */
    public void clearSelection() {
        int i;

        focusedShapeIndex = -1;
        selectedIndex = -1;
        pathSelected.clear();
        imageSelected.clear();
        annotationSelected.clear();
        strokeSelected.clear();

        // Each selection list is rebuilt as all false, one entry per item, so later get(i) calls
        // stay in range.
        for (i = 0; i < pathCount; i++) {
            pathSelected.add(false);
            clearPathAt(i);
        }
        for (i = 0; i < imageCount2; i++) {
            annotationSelected.add(false);
            if (textItems.get(i).layout != null) {
                clearStampAt(i);
            }
        }
        for (i = 0; i < imageCount; i++) {
            imageSelected.add(false);
            clearTextAt(i);
        }
        for (i = 0; i < strokeCount; i++) {
            strokeSelected.add(false);
            if (strokeItems.get(i).renderCache != null) {
                clearDrawingAt(i);
            }
        }
        historyOffset = 0;
        historyCount = 0;
    }


    /**
     * {@inheritDoc}
     *
     * When the current text is already an instance of Editable, it is returned
     * directly. Otherwise, the text is converted to Editable by the super class
     * and then returned.
     */
    @Override public Editable getText() {
        CharSequence text = super.getText();
        if (text == null) return null;

        // Text that is already Editable is returned as is. Other text is re-set once as an
        // EDITABLE buffer so the cast holds.
        if (text instanceof Editable) {
            return (Editable) super.getText();
        }

        super.setText(text, BufferType.EDITABLE);
        return (Editable) super.getText();
    }

    @Override protected boolean getDefaultEditable() {
        return true;
    }

    /**
     * Returning true keeps the text in the saved instance state.
     */
    @Override public boolean getFreezesText() {
        return true;
    }

    // Scroll requests are ignored.
    @Override public void scrollTo(int x, int y) {
    }
}
