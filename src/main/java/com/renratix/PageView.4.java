package com.renratix;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import geometry.GeometryUtils;
import java.util.ArrayList;
import java.util.List;

public class PageView extends androidx.appcompat.widget.a0_2 {
    public boolean redoEnabled;
    public boolean rotating;
    public int cursorPosition;
    int imageCount;
    int strokeCount;
    int pathCount;
    int imageCount2;
    RectF pageBounds;
    public List<Integer> layerOrder;
    private Bitmap backgroundBitmap;
    public List<LayerInfo> layers;
    /**
     * Visibility flags, indexed like the matching item lists.
     */
    List<Boolean> imageVisible;
    List<Boolean> strokeVisible;
    List<Boolean> pathVisible;
    List<Boolean> textVisible;
    List<TextBlock> textBlocks;
    List<ImageItem> imageItems;
    /**
     * Set while drawing to the layer that holds the text being edited.
     */
    private int activeImageIndex;
    List<StrokeItem> strokeItems;
    /**
     * Set while drawing to the layer that holds the focused polyline.
     */
    private int activeLineLayer;
    List<StrokePath> pathItems;
    float scaleFactor;
    private Bitmap cacheBitmap;
    List<TextItem> textItems;
    private Bitmap outputBitmap;
    List<Integer> drawingOrder;
    Uri pageUri;
    Canvas bitmapCanvas;
    ActivityEditor editor;
    public int layerCount;
    public Matrix viewMatrix;
    PointF[] lastPoints;
    int originalPointCount;
    public PenRenderer selectionTool;
    boolean hasSelection;
    float minScale2;
    public boolean rotated;
    final Matrix contentMatrix = new Matrix();
    /**
     * -1 means no text item is being edited; otherwise this is an index into textItems.
     */
    public int selectedIndex = -1;
    /**
     * -1 means no polyline is focused; otherwise this is an index into strokeItems.
     */
    public int focusedShapeIndex = -1;
    public byte mode = 1;
    public float pageScale = 0.0f;
    public float rotationAngle = 0.0f;
    /**
     * Selection flags, indexed like the matching item lists; annotationSelected goes with
     * textItems.
     */
    List<Boolean> imageSelected = new ArrayList<>();
    List<Boolean> strokeSelected = new ArrayList<>();
    List<Boolean> pathSelected = new ArrayList<>();
    List<Boolean> annotationSelected = new ArrayList<>();
    Matrix inverseMatrix = new Matrix();
    float[] pointBuffer = new float[2];
    RectF clipRect = new RectF();
    RectF dirtyBounds = new RectF();
    Paint textPaint = new Paint();
    /**
     * With focusedImageY, these are the lower and upper ends of the text selection; equal values
     * mean no selection.
     */
    int focusedImageX = 0;
    int focusedImageY = 0;
    /**
     * -1 means no caret segment is drawn on the focused polyline.
     */
    int caretIndex = -1;
    byte lastRenderMode = 0;
    private Matrix scratchMatrix = new Matrix();
    private Matrix accumulatedMatrix = new Matrix();
    Paint bitmapPaint = new Paint();
    private Paint selectionPaint = new Paint();
    private Paint caretPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint caretPaint2 = new Paint();
    private boolean ignoreChanges = false;
    boolean textScaled = false;
    public boolean isMagnifierShown = false;
    public ViewMagnifier magnifier = null;

    void transformItems(float transX, float transY,
                        float scaleFactor, float focusX, float focusY,
                        float rotationAngle, float scaleDirection) {
        float[] focus = new float[2];
        focus[0] = focusX;
        focus[1] = focusY;
        // The gesture focus is mapped to page coordinates through inverseMatrix, which must
        // already hold the inverse of the current view transform. Scaling and rotation pivot on
        // this point.
        inverseMatrix.mapPoints(focus);
        scratchMatrix.reset();
        // This converts the translation from view pixels to page units. pageScale must be non-zero
        // here; its default of 0 gives an infinite factor.
        float pageScale = 1.0f / this.pageScale;
        // Rotating by the page angle, translating, then rotating back leaves a pure translation
        // whose vector is turned by minus rotationAngle. The drag is thereby expressed in the
        // rotated frame.
        if (rotated) {
            scratchMatrix.postRotate(this.rotationAngle);
            scratchMatrix.postTranslate(transX * pageScale, transY * pageScale);
            scratchMatrix.postRotate(-this.rotationAngle);
        } else {
            scratchMatrix.postTranslate(transX * pageScale, transY * pageScale);
        }
        // Scale and rotation are pre-applied, so they act about the focus before the translation
        // is added.
        if (redoEnabled && !rotating) {
            scratchMatrix.preScale(scaleFactor, scaleFactor, focus[0], focus[1]);
        } else if (redoEnabled) {
            scratchMatrix.preScale(scaleFactor, scaleFactor, focus[0], focus[1]);
            scratchMatrix.preRotate(rotationAngle, focus[0], focus[1]);
        } else if (rotating) {
            scratchMatrix.preRotate(rotationAngle, focus[0], focus[1]);
        } else if (rotated) {
            scratchMatrix.postRotate(-this.rotationAngle);
            if (scaleDirection < 0.851 && scaleDirection > -0.851) {
                scratchMatrix.preScale(scaleFactor, 1.0f, focus[0], focus[1]);
            } else {
                scratchMatrix.preScale(1.0f, scaleFactor, focus[0], focus[1]);
            }
            scratchMatrix.postRotate(this.rotationAngle);
        } else if (scaleDirection < 0.851 && scaleDirection > -0.851) {
            scratchMatrix.preScale(scaleFactor, 1.0f, focus[0], focus[1]);
        } else {
            scratchMatrix.preScale(1.0f, scaleFactor, focus[0], focus[1]);
        }

        // accumulatedMatrix collects every step of the gesture, while the items receive only this
        // step's delta.
        this.accumulatedMatrix.postConcat(this.scratchMatrix);
        // Items are given a separate copy rather than scratchMatrix itself, which the next call
        // resets.
        Matrix clone = new Matrix(this.scratchMatrix);
        // The loops run to the stored counts, not the list sizes, so each selected-flag list must
        // have at least that many entries. imageCount2 bounds the text items.
        for (int value = 0; value < this.pathCount; ++value) {
            if (this.pathSelected.get(value)) {
                this.pathItems.get(value).transform(clone);
            }
        }
        for (int value = 0; value < this.imageCount2; ++value) {
            if (this.annotationSelected.get(value)) {
                this.textItems.get(value).transform(clone);
            }
        }
        for (int value = 0; value < this.imageCount; ++value) {
            if (this.imageSelected.get(value)) {
                this.imageItems.get(value).transform(clone);
            }
        }
        for (int value = 0; value < this.strokeCount; ++value) {
            if (this.strokeSelected.get(value)) {
                this.strokeItems.get(value).transform(clone);
            }
        }
        invalidate();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        InputConnection inputConnection = super.onCreateInputConnection(info);
        // This adds the text input class bit (InputType.TYPE_CLASS_TEXT is 1) so the soft keyboard
        // offers text input.
        info.inputType |= 1;
        return inputConnection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // lastRenderMode picks the draw path. 0 renders every visible item, 1 shows cacheBitmap, 2
        // overlays selected items, 4 overlays only the text being edited, and 5 shows the
        // magnifier. Any other value draws nothing.
        switch (lastRenderMode) {
            case 0:
                // viewMatrix is concatenated without a save, so it stays in force after the page
                // clip is restored. The circle below is therefore also drawn in page coordinates.
                canvas.concat(this.viewMatrix);
                canvas.drawBitmap(this.backgroundBitmap, 0.0f, 0.0f, this.bitmapPaint);
                canvas.save();
                canvas.clipRect(this.pageBounds);
                // Layers are drawn in layerOrder, with earlier entries underneath. layerCount must
                // not exceed layerOrder.size().
                for (int Layer = 0; Layer < this.layerCount; ++Layer) {
                    LayerInfo layerData = this.layers.get(layerOrder.get(Layer));
                    if (layerData.visible && !layerData.deleted) {
                        int Alpha = layerData.alpha;
                        // A translucent layer is drawn offscreen and composited once at its alpha,
                        // so overlapping items inside it do not each pick up the transparency.
                        if (Alpha < 255) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                canvas.saveLayerAlpha(this.pageBounds, Alpha);
                            } else {
                                canvas.saveLayerAlpha(this.pageBounds, Alpha, 31);
                            }
                        }

                        final int count = layerData.itemCount;
                        final List<Integer> indices = layerData.itemIndices;
                        final List<Byte> types = layerData.itemTypes;

                        for (int i = 0; i < count; ++i) {

                            final int index = indices.get(i);

                            // Types 1 to 4 select the path, text, stroke or bitmap list, and index
                            // points into that list. Any other type is skipped.
                            switch (types.get(i)) {
                                //Path
                                case 1:
                                    if (this.pathVisible.get(index)) {
                                        canvas.save();
                                        canvas.concat(this.pathItems.get(index).matrix);
                                        canvas.drawPath(this.pathItems.get(index).path, this.pathItems.get(index).paint);
                                        canvas.restore();
                                    }
                                    break;
                                //Text
                                case 2:
                                    if (this.textVisible.get(index)) {
                                        // The text being edited is drawn with its selection range
                                        // and cursor, and the layer holding it is remembered in
                                        // activeImageIndex.
                                        if (index == selectedIndex) {
                                            activeImageIndex = layerOrder.get(Layer);
                                            canvas.save();
                                            this.textItems.get(index).drawEditing(canvas, this.focusedImageX, this.focusedImageY, this.cursorPosition, this.selectionPaint, this.textPaint, editor.cursorVisible);
                                            canvas.restore();
                                        } else {
                                            canvas.save();
                                            this.textItems.get(index).draw(canvas);
                                            canvas.restore();
                                        }
                                    }
                                    break;
                                //Stroke/Lines
                                case 3:
                                    if (this.strokeVisible.get(index)) {
                                        canvas.save();
                                        if (focusedShapeIndex == index) {
                                            activeLineLayer = layerOrder.get(Layer);
                                            this.strokeItems.get(index).drawHighlighted(canvas, this.linePaint);
                                            // caretIndex marks the segment from that vertex to the
                                            // next one, wrapping to vertex 0 from the last.
                                            // Example: with 5 points and caretIndex 4, the line
                                            // runs from points[4] to points[0].
                                            if (this.caretIndex != -1) {
                                                int moving_caret_from = this.caretIndex + 1;
                                                PointF[] active_polyline_points = this.strokeItems.get(index).points;

                                                if (moving_caret_from < this.strokeItems.get(index).pointCount) {
                                                    canvas.drawLine(active_polyline_points[this.caretIndex].x, active_polyline_points[this.caretIndex].y, active_polyline_points[moving_caret_from].x,
                                                            active_polyline_points[moving_caret_from].y, this.caretPaint2);
                                                } else {
                                                    canvas.drawLine(active_polyline_points[this.caretIndex].x, active_polyline_points[this.caretIndex].y, active_polyline_points[0].x,
                                                            active_polyline_points[0].y, this.caretPaint2);
                                                }
                                            }
                                        } else {
                                            this.strokeItems.get(index).draw(canvas);
                                        }
                                        canvas.restore();
                                    }
                                    break;
                                //Bitmap
                                case 4:
                                    if (this.imageVisible.get(index)) {
                                        canvas.save();
                                        canvas.concat(imageItems.get(index).matrix);
                                        canvas.drawBitmap(imageItems.get(index).bitmap, null, imageItems.get(index).bounds, imageItems.get(index).paint);
                                        canvas.restore();
                                    }
                                    break;
                            }
                        }

                        // This must use the same test as the saveLayerAlpha above so every
                        // offscreen layer is restored exactly once.
                        if (Alpha < 255) {
                            canvas.restore();
                        }
                    }
                }
                canvas.restore();
                // The circle is drawn after the clip is removed so it is not cut at the page edge.
                // Its radius, scaleFactor, is in page units.
                if (mode == 4 && !this.clipRect.isEmpty()) {
                    canvas.drawCircle(this.clipRect.centerX(), this.clipRect.centerY(), this.scaleFactor, this.caretPaint);
                }
                break;

            case 1:
                canvas.save();
                canvas.concat(this.contentMatrix);
                canvas.concat(this.viewMatrix);
                canvas.drawBitmap(this.cacheBitmap, 0.0f, 0.0f, this.bitmapPaint);
                canvas.restore();
                break;

            case 2:

                // outputBitmap is drawn before viewMatrix, in view pixels. Only selected items are
                // redrawn above it, with no page clip and no layer alpha.
                canvas.drawBitmap(outputBitmap, 0.0f, 0.0f, this.bitmapPaint);
                canvas.save();
                canvas.concat(this.viewMatrix);
                for (int Layer = 0; Layer < layerCount; ++Layer) {
                    LayerInfo layerData = layers.get(layerOrder.get(Layer));
                    if (layerData.visible && !layerData.deleted) {
                        int count = layerData.itemCount;
                        List<Integer> indices = layerData.itemIndices;
                        List<Byte> types = layerData.itemTypes;
                        for (int i = 0; i < count; ++i) {
                            int index = indices.get(i);
                            switch (types.get(i)) {
                                //Path
                                case 1:
                                    if (pathSelected.get(index)) {
                                        canvas.save();
                                        canvas.concat(pathItems.get(index).matrix);
                                        canvas.drawPath(pathItems.get(index).path, pathItems.get(index).paint);
                                        canvas.restore();
                                    }
                                    break;
                                //Text
                                case 2:
                                    // The text being edited is drawn even when its
                                    // annotationSelected flag is false.
                                    if (index == selectedIndex) {
                                        activeImageIndex = layerOrder.get(Layer);
                                        canvas.save();
                                        textItems.get(index).drawEditing(canvas, focusedImageX, focusedImageY, cursorPosition, selectionPaint, textPaint, editor.cursorVisible);
                                        canvas.restore();
                                    } else if (annotationSelected.get(index)) {
                                        canvas.save();
                                        textItems.get(index).draw(canvas);
                                        canvas.restore();
                                    }
                                    break;
                                //Stroke/Lines
                                case 3:
                                    if (strokeSelected.get(index)) {
                                        canvas.save();
                                        if (focusedShapeIndex == index) {
                                            activeLineLayer = layerOrder.get(Layer);
                                            strokeItems.get(index).drawHighlighted(canvas, linePaint);
                                            if (caretIndex != -1) {
                                                int next_index = caretIndex + 1;
                                                PointF[] active_polyline_points = strokeItems.get(index).points;

                                                if (next_index < strokeItems.get(index).pointCount) {
                                                    canvas.drawLine(active_polyline_points[caretIndex].x, active_polyline_points[caretIndex].y,
                                                            active_polyline_points[next_index].x,
                                                            active_polyline_points[next_index].y, caretPaint2);
                                                } else {
                                                    canvas.drawLine(active_polyline_points[caretIndex].x, active_polyline_points[caretIndex].y,
                                                            active_polyline_points[0].x,
                                                            active_polyline_points[0].y, caretPaint2);
                                                }
                                            }
                                        } else {
                                            strokeItems.get(index).draw(canvas);
                                        }
                                        canvas.restore();
                                    }
                                    break;
                                //Bitmap
                                case 4:
                                    if (imageSelected.get(index)) {
                                        canvas.save();
                                        canvas.concat(imageItems.get(index).matrix);
                                        canvas.drawBitmap(imageItems.get(index).bitmap, null, imageItems.get(index).bounds, imageItems.get(index).paint);
                                        canvas.restore();
                                    }
                                    break;
                            }
                        }
                    }
                }

                canvas.restore();
                // The selection tool is drawn after the restore, so it uses view coordinates.
                this.selectionTool.draw(canvas);
                break;

            case 4:
                canvas.drawBitmap(outputBitmap, 0.0f, 0.0f, this.bitmapPaint);

                canvas.save();

                canvas.concat(this.viewMatrix);

                for (int Layer = 0; Layer < this.layerCount; ++Layer) {
                    LayerInfo layerData = this.layers.get(layerOrder.get(Layer));
                    if (layerData.visible && !layerData.deleted) {
                        for (int i_layerized = 0, layerized_items_length = layerData.itemCount, layerizing_index; i_layerized < layerized_items_length; i_layerized++) {
                            layerizing_index = layerData.itemIndices.get(i_layerized);
                            // Only the text item being edited is drawn
                            if (!(layerData.itemTypes.get(i_layerized) == 2) || layerizing_index != this.selectedIndex) {
                                continue;
                            }
                            this.activeImageIndex = layerOrder.get(Layer);
                            canvas.save();
                            // textScaled switches to the scaled editing view, which takes
                            // minScale2 instead of the selection and cursor offsets.
                            if (this.textScaled) {
                                this.textItems.get(layerizing_index).drawEditingScaled(canvas, this.selectionPaint, this.editor.cursorVisible, this.minScale2);
                            } else {
                                this.textItems.get(layerizing_index).drawEditing(canvas, this.focusedImageX, this.focusedImageY, this.cursorPosition, this.selectionPaint, this.textPaint, this.editor.cursorVisible);
                            }
                            canvas.restore();
                        }
                    }
                }

                canvas.restore();

                break;

            case 5:
                canvas.drawBitmap(outputBitmap, 0.0f, 0.0f, bitmapPaint);
                if (isMagnifierShown) {
                    canvas.save();
                    canvas.concat(contentMatrix);
                    canvas.concat(viewMatrix);
                    canvas.drawRect(this.magnifier.pendingRect, this.magnifier.fillPaint);
                    canvas.drawRect(this.magnifier.magnifierRect, this.magnifier.borderPaint);

                    // Scale Handle
                    canvas.drawLine(this.magnifier.resizeHandle.right, this.magnifier.resizeHandle.top, this.magnifier.resizeHandle.right, this.magnifier.resizeHandle.bottom, this.magnifier.strokePaint);
                    // Together with the line above, this draws only the right and bottom edges of
                    // resizeHandle, an L at its corner.
                    canvas.drawLine(this.magnifier.resizeHandle.left, this.magnifier.resizeHandle.bottom, this.magnifier.resizeHandle.right, this.magnifier.resizeHandle.bottom, this.magnifier.strokePaint);

                    // The limit lines run from y 0 to the page height, so they cover the page only
                    // when it starts at y 0.
                    float vertical = pageBounds.height();
                    // Left Limit
                    canvas.drawLine(this.magnifier.leftLimit, 0.0f, this.magnifier.leftLimit, vertical, magnifier.borderPaint);
                    // Right Limit
                    canvas.drawLine(this.magnifier.rightLimit, 0.0f, this.magnifier.rightLimit, vertical, magnifier.borderPaint);
                    // Baseline
                    canvas.drawLine(this.magnifier.magnifierRect.left, this.magnifier.magnifierRect.bottom + this.magnifier.lineSpacing,
                            this.magnifier.magnifierRect.right, this.magnifier.magnifierRect.bottom + this.magnifier.lineSpacing, magnifier.borderPaint);

                    canvas.restore();
                } else {
                    // Without the magnifier, mode 5 shows outputBitmap with the selection tool on
                    // top.
                    selectionTool.draw(canvas);
                }
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed unless mode is 2 and a text item is being edited, so no key
        // reaches the text widget otherwise.
        if (this.mode != 2 || this.selectedIndex == -1) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_DEL:
                // Deleting a non-empty selection leaves none, so the toolbar's selection state is
                // cleared before the widget handles the key.
                if (this.focusedImageX != this.focusedImageY) {
                    this.editor.textToolbar.setSelectionActive(false, true);
                }
                return super.onKeyDown(keyCode, event);
        }
        // The widget handles the key first; the Ctrl shortcuts below then restyle the item's paint
        // and the item itself.
        boolean handled = super.onKeyDown(keyCode, event);
        Paint paint = this.textItems.get(this.selectedIndex).paint;
        switch (keyCode) {
            // Without Ctrl, each case falls through to the next, whose test also fails, so plain
            // B, S or U keys end at invalidate. The style code passed to TextStyleEdit is 0 for
            // bold, 1 for strike-through and 2 for underline.
            case KeyEvent.KEYCODE_B:
                if (event.isCtrlPressed()) {
                    commitPageChange();
                    boolean FakeBoldText = !paint.isFakeBoldText();
                    paint.setFakeBoldText(FakeBoldText);
                    TextItem textItem = this.textItems.get(this.selectedIndex);
                    textItem.setBold(FakeBoldText);
                    textItem.updateLayout();
                    // dirtyBounds takes the bounds after updateLayout, so it covers the restyled
                    // text.
                    this.dirtyBounds.set(textItem.bounds);
                    this.addAction(new TextStyleEdit(this.selectedIndex, (byte) 0, FakeBoldText));
                    return true;
                }
            case KeyEvent.KEYCODE_S:
                if (event.isCtrlPressed()) {
                    commitPageChange();
                    boolean StrikeThruText = !paint.isStrikeThruText();
                    paint.setStrikeThruText(StrikeThruText);
                    TextItem textItem = this.textItems.get(this.selectedIndex);
                    textItem.setStrikeThrough(StrikeThruText);
                    textItem.updateLayout();
                    this.dirtyBounds.set(textItem.bounds);
                    this.addAction(new TextStyleEdit(this.selectedIndex, (byte) 1, StrikeThruText));
                    return true;
                }
            case KeyEvent.KEYCODE_U:
                if (event.isCtrlPressed()) {
                    commitPageChange();
                    boolean UnderlineText = !paint.isUnderlineText();
                    paint.setUnderlineText(UnderlineText);
                    TextItem textItem = this.textItems.get(this.selectedIndex);
                    textItem.setUnderline(UnderlineText);
                    textItem.updateLayout();
                    this.dirtyBounds.set(textItem.bounds);
                    this.addAction(new TextStyleEdit(this.selectedIndex, (byte) 2, UnderlineText));
                    return true;
                }
        }
        invalidate();
        return handled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Releasing Back (KEYCODE_BACK 4, ACTION_UP 1) arrives here before the input method sees
        // it, so editing ends and layers are re-rendered. The event still goes on to super.
        if (event.getKeyCode() == 4 && event.getAction() == 1) {
            this.deselect(true);
            renderLayers();
            invalidate();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent e, int pointerIndex) {
        return Globals.pointerIcon;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        boolean hadSelection;

        // The blink callback is removed and posted again so the cursor blink restarts on every
        // selection move.
        this.removeCallbacks(blinkRunnable);
        hadSelection = this.focusedImageX != this.focusedImageY;
        // The ends are stored as min and max so a backwards selection still gives a valid range.
        // Example: (7, 3) gives 3 and 7, with cursorPosition 7.
        this.focusedImageX = Math.min(selStart, selEnd);
        this.focusedImageY = Math.max(selStart, selEnd);
        this.cursorPosition = selStart;
        this.post(blinkRunnable);
        super.onSelectionChanged(selStart, selEnd);
        boolean hasSelectionNow = this.focusedImageX != this.focusedImageY;
        // The toolbar is told only when the selection switches between empty and non-empty.
        if (hasSelectionNow != hadSelection) {
            this.editor.textToolbar.setSelectionActive(hasSelectionNow, true);
        }
    }

    /**
     *Inserts a vertex into the focused polyline next to its vertex nearest to the touch.
     *
     *<p>This function:
     *<ol>
     *<li>Maps the touch into page coordinates.</li>
     *<li>Finds the closest vertex of the polyline.</li>
     *<li>Inserts the touch point as a new vertex before or after it.</li>
     *<li>Records the edit for undo and triggers a redraw.</li>
     *</ol>
     *</p>
     *
     *@param x The x-coordinate of the touch location.
     *@param y The y-coordinate of the touch location.
     */
    void insertPoint(float x, float y) {
        // This blocks a second insertion while one is in progress. The flag is cleared only at the
        // end of this method.
        if (ignoreChanges) return;

        ignoreChanges = true;

        // The inverse is rebuilt from the current viewMatrix so a touch in view pixels maps to
        // page coordinates after any pan or zoom.
        this.viewMatrix.invert(this.inverseMatrix);
        this.pointBuffer[0] = x;
        this.pointBuffer[1] = y;
        this.inverseMatrix.mapPoints(this.pointBuffer);

        PointF touch = new PointF(this.pointBuffer[0], this.pointBuffer[1]);
        PointF[] newPoints;
        int currentSegment, nextSegment;
        StrokeItem strokeItem = this.strokeItems.get(this.focusedShapeIndex);

        // Create a deep copy for Undo
        this.lastPoints = new PointF[this.originalPointCount = strokeItem.pointCount];
        for (int i = 0; i < this.originalPointCount; i++) {
            this.lastPoints[i] = new PointF(strokeItem.points[i].x, strokeItem.points[i].y);
        }
        // The closed flag is stored with the undo snapshot so the recorded edit can restore it.
        this.hasSelection = strokeItem.closed;

        currentSegment = 0;
        // This needs a valid focusedShapeIndex and at least one vertex, since points[0] is read
        // unconditionally.
        float minDistance = GeometryUtils.distance(touch, strokeItem.points[currentSegment]);

        // 1. Find nearest vertex
        for (nextSegment = 1; nextSegment < strokeItem.pointCount; ++nextSegment) {
            float currentSegmentDistance = GeometryUtils.distance(touch, strokeItem.points[nextSegment]);
            // The strict comparison keeps the lowest index among equally near vertices.
            if (currentSegmentDistance < minDistance) {
                minDistance = currentSegmentDistance;
                currentSegment = nextSegment;
            }
        }

        newPoints = new PointF[strokeItem.pointCount + 1];

        // 2. Determine the insertion index
        if (currentSegment == 0) {
            // Vertex is the first point
            if (strokeItem.pointCount == 1) {
                newPoints[0] = strokeItem.points[0];
                newPoints[1] = touch;
                currentSegment = 0;
            } else if (strokeItem.pointCount == 2) {
                float distToVertex = GeometryUtils.distance(touch, strokeItem.points[1]);
                float distReflected = GeometryUtils.distance(GeometryUtils.reflect(touch, strokeItem.points[0]), strokeItem.points[1]);

                // The touch goes before the first point when GeometryUtils.reflect(touch,
                // points[0]) is closer to points[1] than the touch is. A tie inserts between the
                // two points.
                if (distReflected < distToVertex) currentSegment = 0; // Insert before the first point
                else currentSegment = 1; // Insert after the first point
            } else {
                if (strokeItem.closed) {
                    // Closed polyline: decide by the side of the touch relative to last, first and second points
                    PointF last = strokeItem.points[strokeItem.pointCount - 1];
                    PointF first = strokeItem.points[0];
                    PointF second = strokeItem.points[1];
                    int orient = this.orientation(last, first, second, touch);
                    // Any result other than 1 puts the touch at index 0, on the closing edge after
                    // the last vertex. A result of 1 puts it between points 0 and 1.
                    if (orient != 1) currentSegment = 0;
                    else currentSegment = 1;

                } else {
                    float distToVertex = GeometryUtils.distance(touch, strokeItem.points[1]);
                    float distReflected = GeometryUtils.distance(GeometryUtils.reflect(touch, strokeItem.points[0]), strokeItem.points[1]);
                    if (distReflected < distToVertex) currentSegment = 0;
                    else currentSegment = 1;
                }
            }
        } else if (currentSegment == strokeItem.pointCount - 1) {
            // Vertex is the last point
            if (strokeItem.pointCount == 2) {
                float distToVertex = GeometryUtils.distance(touch, strokeItem.points[0]);
                float distReflected = GeometryUtils.distance(GeometryUtils.reflect(touch, strokeItem.points[1]), strokeItem.points[0]);

                // Index 2 appends after both points; index 1 puts the touch between them.
                if (distReflected < distToVertex) currentSegment = 2; // Append at 2
                else currentSegment = 1; // Insert between 0 & 1
            } else {
                if (strokeItem.closed) {
                    // Closed polyline: sequence [b-2] -> [b-1] -> [0]
                    PointF prev = strokeItem.points[strokeItem.pointCount - 2];
                    PointF last = strokeItem.points[strokeItem.pointCount - 1];
                    PointF first = strokeItem.points[0];

                    int orient = this.orientation(prev, last, first, touch);
                    // On a closed polyline, index 0 and index pointCount lie on the same closing
                    // edge. Any result other than -1 therefore puts the touch at the front of the
                    // array, between the last and first vertex when walked as a loop.
                    if (orient == -1) currentSegment = strokeItem.pointCount - 1; // Insert Before
                    else currentSegment = 0;

                } else {
                    float distToVertex = GeometryUtils.distance(touch, strokeItem.points[strokeItem.pointCount - 2]);
                    float distReflected = GeometryUtils.distance(GeometryUtils.reflect(touch, strokeItem.points[strokeItem.pointCount - 1]), strokeItem.points[strokeItem.pointCount - 2]);
                    // At the open end the same test applies: a closer reflected point appends
                    // after the last vertex, and a tie inserts before it.
                    if (distReflected < distToVertex) currentSegment = strokeItem.pointCount; // Insert after
                    else currentSegment = strokeItem.pointCount - 1; // Insert before
                }
            }
        } else {
            // Vertex is in the middle: the side of the touch decides before or after it
            PointF prev = strokeItem.points[currentSegment - 1];
            PointF next = strokeItem.points[currentSegment + 1];
            int orient = this.orientation(prev, strokeItem.points[currentSegment], next, touch);

            // Any orientation result other than -1 inserts after the nearest vertex; only -1
            // inserts before it. nextSegment is reused here as that 0 or 1 offset.
            if (orient != -1) {
                // Insert After
                nextSegment = 1;
            } else {
                // Insert Before
                nextSegment = 0;
            }
            currentSegment = currentSegment + nextSegment;
        }

        // 3. Construct Array
        // Copy points before insertion
        for (int n = 0; n < currentSegment; ++n) {
            newPoints[n] = strokeItem.points[n];
        }

        // From here currentSegment is the insertion index in newPoints, from 0 to pointCount.
        // Example: pointCount 4, nearest vertex 2, touch on its after side gives index 3, so the
        // result is p0, p1, p2, touch, p3.
        newPoints[currentSegment] = touch;

        // Copy points after insertion
        for (int n = currentSegment + 1; n < newPoints.length; ++n) {
            newPoints[n] = strokeItem.points[n - 1];
        }

        strokeItem.pointCount = newPoints.length;
        strokeItem.points = newPoints;

        // Deep copy for Redo
        PointF[] currentPolygonPoints = new PointF[newPoints.length];
        for (int i = 0; i < currentPolygonPoints.length; i++) {
            currentPolygonPoints[i] = new PointF(strokeItem.points[i].x, strokeItem.points[i].y);
        }

        // The path is rebuilt after the point array is replaced so the drawn shape includes the
        // new vertex.
        strokeItem.updatePath();
        this.selectionTool.clear();

        this.addAction(new PolylineEdit(
                this.focusedShapeIndex, this.originalPointCount, this.lastPoints, this.hasSelection,
                currentPolygonPoints.length, currentPolygonPoints, strokeItem.closed, true));

        this.performHapticFeedback(0);
        this.invalidate();
        ignoreChanges = false;
    }

    /**
     * Ends editing of the selected text item, if any.
     *<p>Behavior:
     *<ol>
     *<li>An empty text item is hidden; otherwise the edit is recorded for undo
     *and the item is hidden when it no longer intersects the page.</li>
     *<li><b>UI Cleanup</b>: Remove blinking callbacks and clear the text.</li>
     *<li><b>Keyboard Handling</b>: If {@code withKeyboard} is true, hides
     *the virtual keyboard.</li>
     *<li>Notifies the editor with the current mode.</li>
     *</ol>
     *</p>
     */
    public void deselect(boolean withKeyboard) {
        if (this.selectedIndex != -1) {
            commitPageChange();

            removeCallbacks(blinkRunnable);

            // An empty item is hidden without recording an undo action.
            if (this.textItems.get(this.selectedIndex).isEmpty()) {

                this.textVisible.set(this.selectedIndex, false);
                this.drawingOrder.set(this.selectedIndex, this.editor.currentOrder);

                clearStampAt(this.selectedIndex);

                this.resetEditing();
            } else {

                boolean insufficient_bounds = !RectF.intersects(
                        this.pageBounds,
                        this.textItems.get(this.selectedIndex).bounds);

                if (insufficient_bounds) {
                    this.textVisible.set(this.selectedIndex, false);
                }
                // The action records whether the item was hidden for lying off the page.
                this.addAction(new TypewriterAction(this.selectedIndex, insufficient_bounds));
                this.drawingOrder.set(this.selectedIndex, this.editor.currentOrder);

                clearStampAt(this.selectedIndex);

                this.resetEditing();
            }
        }
        // The edit buffer is cleared even when nothing was selected.
        this.setText("");

        if (withKeyboard) {
            hideKeyboard();
        }
        this.editor.updateToolbar(false, true, mode); //current mode
    }

}
