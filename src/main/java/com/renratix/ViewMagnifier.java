/*
 * Shows a zoomed copy of the page rectangle magnifierRect from editorView and takes writing in it,
 * mapping each touch back to page space and feeding smoothed points to strokeHandler. attach must
 * run first: it wires the buttons, reads the page size and calls initSizes. initSizes creates
 * magnifierRect, pendingRect and resizeHandle, installs the handle's TouchHandler and renders.
 * updateBitmap and refreshBitmap derive zoom and transform from magnifierRect. When a stroke ends
 * far enough along the writing direction, refreshMagnifier renders the next region into
 * magnifiedBitmap, drawn in edgeZone, and parks its position in pendingRect; a down inside
 * edgeZone commits it.
 */
package com.renratix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import geometry.GeometryUtil;
import util.BitmapCache;
import util.DrawableLoader;
import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;

import java.util.ArrayList;
import java.util.List;

public class ViewMagnifier extends View {
    /**
     * View-space strip where magnifiedBitmap is drawn and then filled with fillPaint.
     * updateEdgeZone puts it over the first 30% of the width for left-to-right writing or the last
     * 30% otherwise. A down inside it commits pendingRect, and resetState empties it.
     */
    private final RectF edgeZone;
    PageView editorView;
    /**
     * View height in pixels: round(topOffset) minus the stored handle offset, or the value passed
     * to setHeight. onMeasure reports it.
     */
    int viewHeight;
    private int viewWidth;
    /**
     * Rendering of magnifierRect at zoom, drawn at the view origin. onDraw draws it without a null
     * check, so updateBitmap must run before the first draw; initSizes calls it.
     */
    private Bitmap snapshot;
    /**
     * Rendering of sourceRect, drawn at edgeZone.left. It is null until refreshMagnifier sets it,
     * and resetState recycles and nulls it.
     */
    private Bitmap magnifiedBitmap;
    /**
     * Maps page space to view space: translate by minus magnifierRect's top-left, then scale by
     * zoom. Example: a top-left of (200, 100) at zoom 2 maps page (250, 130) to view (100, 60).
     */
    private final Matrix transform;
    private final Paint bitmapPaint;
    private final Paint linePaint;
    /**
     * Set once edgeZone has been widened toward the last written x. While it is set,
     * refreshMagnifier keeps clamping to the line limit and starts no next-line preview.
     */
    private boolean atEdge;
    /**
     * Set by onTouchEvent when a stroke passes 90% of the width during edgeScrolling (10% for
     * right-to-left). It makes refreshMagnifier snap magnifierRect to the line limit.
     */
    private boolean edgeReached;
    /**
     * Furthest x reached along the writing direction, in view pixels. resetState restarts it at 0
     * for left-to-right and at viewWidth otherwise.
     */
    private float touchX;
    /**
     * True while a preview of the next line's start is shown.
     */
    private boolean edgeScrolling;
    /**
     * Page region behind magnifiedBitmap; while it is non-empty, refreshBitmap re-renders it.
     */
    private final RectF sourceRect;
    /**
     * Page region shown in the view. initSizes and setHeight give it the view's aspect, so zoom
     * scales both axes alike. Moves and resizes shift it back inside the page.
     */
    RectF magnifierRect;
    /**
     * Next region to show. moveTo sets it, applyPendingRect commits it, and resetState sets it
     * back to magnifierRect.
     */
    RectF pendingRect;
    /**
     * View pixels per page unit, recomputed as viewWidth / magnifierRect.width().
     */
    private float zoom;
    /**
     * Square at magnifierRect's bottom-right corner, with a side one fifth of the shorter side; it
     * is rebuilt on each move or resize.
     */
    RectF resizeHandle;
    /**
     * Page-space points buffered since the last emitted point. Every add and removal here changes
     * both lists together, index for index.
     */
    private final List<Float> xHistory;
    private final List<Float> yHistory;
    /**
     * Sum of the pressures of the buffered points, zeroed when they are emitted.
     */
    private float pressureSum;
    /**
     * Time of the last emitted point; each down resets it.
     */
    private Long lastEventTime;
    /**
     * editorView.pointBuffer, overwritten with each mapped page point.
     */
    private float[] touchPoint;
    private float pageWidth;
    private float pageHeight;
    /**
     * Page x of the line margins, drawn as vertical lines. moveLeftLimit and moveRightLimit keep 0
     * <= leftLimit <= rightLimit <= pageWidth.
     */
    float leftLimit;
    float rightLimit;
    /**
     * Page distance between lines, used by the up, down and enter buttons and by the next-line
     * preview. adjustLineSpacing keeps it within 0..pageHeight.
     */
    float lineSpacing;
    private boolean leftToRight;
    /**
     * Its bottom padding makes room for the magnifier and its handle while they are shown.
     */
    private LinearLayout paddingContainer;
    /**
     * Area at or below which resize no longer shrinks the window.
     */
    private float minArea;
    /**
     * Bounds of the last stroke; updateVisibility moves the window onto it when it lies outside.
     */
    final RectF touchArea;
    /**
     * Union of the bounds of strokes written since the last reset. Its centre y stands for the
     * current line when moving between lines.
     */
    final RectF dirtyRect;
    private PenRenderer strokeHandler;
    /**
     * Visible display frame, filled by LongPressRunnable and read by TouchHandler.
     */
    final Rect windowRect;
    final Paint strokePaint;
    final Paint borderPaint;
    final Paint fillPaint;
    ButtonSimpleIcon dragHandle;
    float buttonSize;
    boolean pinned;
    private ButtonSimpleIcon leftButton;
    private ButtonSimpleIcon rightButton;
    private ButtonSimpleIcon upButton;
    private ButtonSimpleIcon downButton;
    private ButtonSimpleIcon enterButton;
    private ButtonSimpleIcon directionButton;

    /**
     * Only allocates. magnifierRect, pendingRect, resizeHandle, the buttons and editorView stay
     * null until attach and initSizes run, and most methods need them.
     */
    public ViewMagnifier(Context context, AttributeSet attrs) {
        super(context, attrs);

        windowRect = new Rect();
        touchArea = new RectF();
        dirtyRect = new RectF();
        borderPaint = new Paint();
        strokePaint = new Paint();
        fillPaint = new Paint();
        transform = new Matrix();
        bitmapPaint = new Paint();
        linePaint = new Paint();
        edgeZone = new RectF();
        sourceRect = new RectF();
        zoom = 1.0f;
        xHistory = new ArrayList<>();
        yHistory = new ArrayList<>();
    }

    // Renders the next part of the line once writing reaches the edge zone of the magnifier.
    private void refreshMagnifier() {
        // Left-to-right case; the else branch below mirrors it for right-to-left.
        if (leftToRight) {
            // If the window already touches rightLimit, the line is used up, so the preview shows
            // the start of the next line at leftLimit.
            if (magnifierRect.right >= rightLimit) {
                // Each render here runs with isMagnifierShown cleared, and the flag is restored
                // afterwards.
                boolean magnifierState = editorView.isMagnifierShown;
                editorView.isMagnifierShown = false;
                // Top of the next line: the current line's centre (from dirtyRect, or
                // magnifierRect if nothing was written) plus lineSpacing, less half a window,
                // pulled up so the window ends on the page. Example: centre 400, spacing 120 and
                // height 200 give 420.
                float top = (dirtyRect.isEmpty() ? magnifierRect.centerY() : dirtyRect.centerY()) + lineSpacing - magnifierRect.height() * 0.5f;
                if (top + magnifierRect.height() > pageHeight) {
                    top = pageHeight - magnifierRect.height();
                }
                // The source width is the edge zone's share of the window, so at zoom it fills
                // edgeZone exactly. Example: view 1000, zone 300 and a window 500 wide give 150
                // page units, which is 300 pixels at zoom 2.
                sourceRect.set(leftLimit, top, leftLimit + edgeZone.width() / viewWidth * magnifierRect.width(), top + magnifierRect.height());
                magnifiedBitmap = editorView.renderRegion(sourceRect, zoom);
                editorView.isMagnifierShown = magnifierState;
                // Only pendingRect moves; magnifierRect stays put until a down in edgeZone.
                moveTo(sourceRect.left, sourceRect.top);
            } else {
                boolean magnifierState = editorView.isMagnifierShown;
                editorView.isMagnifierShown = false;
                // The next window starts 10% of the view behind the furthest written x. Example: a
                // window at left 0 and 500 wide, with touchX 800 of 1000, gives 500 × 0.7 = 350.
                float left = magnifierRect.left + magnifierRect.width() * (touchX / viewWidth - 0.1f);
                // Clamp the window to end at rightLimit; next is how far it had to be pulled back.
                if (left + magnifierRect.width() >= rightLimit) {
                    float next = left - (rightLimit - magnifierRect.width());
                    left = rightLimit - magnifierRect.width();
                    // A pull-back of at least half a window before atEdge is set means the line is
                    // nearly done: the second pass snaps, and the first pass previews the next
                    // line.
                    if (!atEdge && !(next < magnifierRect.width() * 0.5f)) {
                        // Second pass: commit the window that ends at rightLimit, re-render and
                        // leave edge scrolling.
                        if (edgeReached) {
                            editorView.isMagnifierShown = magnifierState;
                            setMagnifierRect(new RectF(rightLimit - magnifierRect.width(), magnifierRect.top, rightLimit, magnifierRect.bottom));
                            updateBitmap();
                            edgeScrolling = false;
                            edgeReached = false;
                            return;
                        }
                        edgeScrolling = true;
                        editorView.isMagnifierShown = false;
                        float top = (dirtyRect.isEmpty() ? magnifierRect.centerY() : dirtyRect.centerY()) + lineSpacing - magnifierRect.height() * 0.5f;
                        if (top + magnifierRect.height() > pageHeight) {
                            top = pageHeight - magnifierRect.height();
                        }
                        sourceRect.set(leftLimit, top, leftLimit + edgeZone.width() / viewWidth * magnifierRect.width(), top + magnifierRect.height());
                        magnifiedBitmap = editorView.renderRegion(sourceRect, zoom);
                        editorView.isMagnifierShown = magnifierState;
                        moveTo(sourceRect.left, sourceRect.top);
                        invalidate();
                        return;
                    }
                    // Otherwise widen edgeZone to end 10% of the view before touchX, so the
                    // preview covers the rest of the line. atEdge keeps later calls on this path.
                    edgeZone.set(0f, 0f, touchX - viewWidth * 0.1f, viewHeight);
                    atEdge = true;
                }
                // Preview the clamped next window, sized to edgeZone as above.
                sourceRect.set(left, magnifierRect.top, left + edgeZone.width() / viewWidth * magnifierRect.width(), magnifierRect.bottom);
                magnifiedBitmap = editorView.renderRegion(sourceRect, zoom);
                editorView.isMagnifierShown = magnifierState;
                moveTo(sourceRect.left, magnifierRect.top);
            }
        } else {
            // If the window already touches leftLimit, the preview shows the start of the next
            // line ending at rightLimit.
            if (magnifierRect.left <= leftLimit) {
                boolean magnifierState = editorView.isMagnifierShown;
                editorView.isMagnifierShown = false;
                float top = (dirtyRect.isEmpty() ? magnifierRect.centerY() : dirtyRect.centerY()) + lineSpacing - magnifierRect.height() * 0.5f;
                if (top + magnifierRect.height() > pageHeight) {
                    top = pageHeight - magnifierRect.height();
                }
                sourceRect.set(rightLimit - edgeZone.width() / viewWidth * magnifierRect.width(), top, rightLimit, top + magnifierRect.height());
                magnifiedBitmap = editorView.renderRegion(sourceRect, zoom);
                editorView.isMagnifierShown = magnifierState;
                moveTo(sourceRect.right - magnifierRect.width(), sourceRect.top);
            } else {
                boolean magnifierState = editorView.isMagnifierShown;
                editorView.isMagnifierShown = false;
                // Here left holds the right edge of the next window, 10% of the view past the
                // furthest written x. Example: a window at left 1000 and 500 wide, with touchX 200
                // of 1000, gives 1000 + 500 × 0.3 = 1150.
                float left = magnifierRect.left + magnifierRect.width() * (touchX / viewWidth + 0.1f);
                // Clamp so the window starts at leftLimit; next is the pull-back.
                if (left - magnifierRect.width() <= leftLimit) {
                    float next = leftLimit + magnifierRect.width() - left;
                    left = leftLimit + magnifierRect.width();
                    if (!atEdge && !(next < magnifierRect.width() * 0.5f)) {
                        if (edgeReached) {
                            editorView.isMagnifierShown = magnifierState;
                            setMagnifierRect(new RectF(leftLimit, magnifierRect.top, leftLimit + magnifierRect.width(), magnifierRect.bottom));
                            updateBitmap();
                            edgeScrolling = false;
                            edgeReached = false;
                            return;
                        }
                        edgeScrolling = true;
                        editorView.isMagnifierShown = false;
                        float top = (dirtyRect.isEmpty() ? magnifierRect.centerY() : dirtyRect.centerY()) + lineSpacing - magnifierRect.height() * 0.5f;
                        if (top + magnifierRect.height() > pageHeight) {
                            top = pageHeight - magnifierRect.height();
                        }
                        sourceRect.set(rightLimit - edgeZone.width() / viewWidth * magnifierRect.width(), top, rightLimit, top + magnifierRect.height());
                        magnifiedBitmap = editorView.renderRegion(sourceRect, zoom);
                        editorView.isMagnifierShown = magnifierState;
                        moveTo(sourceRect.right - magnifierRect.width(), sourceRect.top);
                        invalidate();
                        return;
                    }
                    // Widen edgeZone to start 10% of the view after touchX, as in the
                    // left-to-right case.
                    edgeZone.set(touchX + viewWidth * 0.1f, 0f, viewWidth, viewHeight);
                    atEdge = true;
                }
                sourceRect.set(left - edgeZone.width() / viewWidth * magnifierRect.width(), magnifierRect.top, left, magnifierRect.bottom);
                magnifiedBitmap = editorView.renderRegion(sourceRect, zoom);
                editorView.isMagnifierShown = magnifierState;
                // pendingRect ends where the preview's source ends.
                moveTo(sourceRect.right - magnifierRect.width(), magnifierRect.top);
            }
        }
        invalidate();
    }

    /**
     * Drops the edge-scroll state and the preview, and makes pendingRect equal magnifierRect
     * again. Every move, resize, direction change and cancel passes through here, so magnifierRect
     * and pendingRect must already exist. magnifiedBitmap is recycled here, and onDraw skips it
     * once it is null.
     */
    private void resetState() {
        atEdge = false;
        edgeReached = false;
        edgeScrolling = false;
        pendingRect.set(magnifierRect);
        sourceRect.setEmpty();
        edgeZone.setEmpty();
        dirtyRect.setEmpty();
        // touchX restarts at the side where writing begins, so max or min tracking starts fresh.
        touchX = leftToRight ? 0 : viewWidth;
        if (magnifiedBitmap != null) {
            magnifiedBitmap.recycle();
            magnifiedBitmap = null;
        }
    }

    /**
     * Copies rect and shifts it inside the page without changing its size; on each axis only one
     * side is corrected, with the left or top check first. It then rebuilds resizeHandle and
     * scaleFactor from the shorter side: 500 by 200 gives a 40 by 40 handle and a scaleFactor of
     * 50. It does not re-render; the callers follow with updateBitmap.
     */
    private void setMagnifierRect(RectF rect) {
        magnifierRect.set(rect);
        if (magnifierRect.left < 0f) {
            magnifierRect.right -= magnifierRect.left;
            magnifierRect.left = 0f;
        } else if (magnifierRect.right > pageWidth) {
            magnifierRect.left += pageWidth - magnifierRect.right;
            magnifierRect.right = pageWidth;
        }
        if (magnifierRect.top < 0f) {
            magnifierRect.bottom -= magnifierRect.top;
            magnifierRect.top = 0f;
        } else if (magnifierRect.bottom > pageHeight) {
            magnifierRect.top += pageHeight - magnifierRect.bottom;
            magnifierRect.bottom = pageHeight;
        }
        if (magnifierRect.width() > magnifierRect.height()) {
            resizeHandle.set(magnifierRect.right - magnifierRect.height() * 0.2f, magnifierRect.bottom - magnifierRect.height() * 0.2f, magnifierRect.right, magnifierRect.bottom);
            editorView.scaleFactor = magnifierRect.height() * 0.25f;
        } else {
            resizeHandle.set(magnifierRect.right - magnifierRect.width() * 0.2f, magnifierRect.bottom - magnifierRect.width() * 0.2f, magnifierRect.right, magnifierRect.bottom);
            editorView.scaleFactor = magnifierRect.width() * 0.25f;
        }
        editorView.invalidate();
    }

    /**
     * Places pendingRect at (left, top) with magnifierRect's size and shifts it inside the page
     * like setMagnifierRect. magnifierRect and resizeHandle stay untouched.
     */
    private void moveTo(float left, float top) {
        pendingRect.set(left, top, left + magnifierRect.width(), top + magnifierRect.height());
        if (pendingRect.left < 0f) {
            pendingRect.right -= pendingRect.left;
            pendingRect.left = 0f;
        } else if (pendingRect.right > pageWidth) {
            pendingRect.left += pageWidth - pendingRect.right;
            pendingRect.right = pageWidth;
        }
        if (pendingRect.top < 0f) {
            pendingRect.bottom -= pendingRect.top;
            pendingRect.top = 0f;
        } else if (pendingRect.bottom > pageHeight) {
            pendingRect.top += pageHeight - pendingRect.bottom;
            pendingRect.bottom = pageHeight;
        }
        editorView.invalidate();
    }

    private void updateEdgeZone() {
        if (leftToRight) {
            edgeZone.set(0f, 0f, viewWidth * 0.3f, viewHeight);
        } else {
            edgeZone.set(viewWidth * 0.7f, 0f, viewWidth, viewHeight);
        }
    }

    /**
     * Order matters: setMagnifierRect must read pendingRect before resetState copies magnifierRect
     * back over it, and updateBitmap then renders at the new zoom.
     */
    private void applyPendingRect() {
        setMagnifierRect(pendingRect);
        resetState();
        updateBitmap();
    }

    /**
     * Takes the buttons from the editor, sizes and spaces them, sets up the paints, runs
     * initSizes, places the start window and installs the button actions. It must run before the
     * view is used.
     */
    public void attach(PageView view, ActivityEditor editor) {
        directionButton = editor.magnifierDirectionButton;
        upButton = editor.magnifierUpButton;
        downButton = editor.magnifierDownButton;
        enterButton = editor.magnifierEnterButton;
        dragHandle = editor.magnifierButton;
        leftButton = editor.magnifierLeftButton;
        rightButton = editor.magnifierRightButton;
        final boolean buttonsFlipped = editor.buttonsFlipped;
        paddingContainer = editor.editorLayout;
        leftToRight = AppSettings.preferences.getBoolean("MAGNIFIER_LTR", true);
        int marginSmall = Math.round(getResources().getDimension(R.dimen.magnifier_button_margin));
        int marginBig = Math.round(getResources().getDimension(R.dimen.magnifier_button_margin_big));
        buttonSize = AppSettings.defaultButtonSize;
        // Row width: seven buttons, five small gaps and one big gap. If the row is wider than the
        // screen, all six gaps share what is left; if nothing is left, gaps become 0 and buttons
        // take a seventh of the width. Example: screen 720, button 96 and gaps 16 and 32 total
        // 784, so each gap becomes round(48 / 6) = 8 and the row is exactly 720.
        float totalWidth = buttonSize * 7 + marginSmall * 5 + marginBig;
        if (totalWidth > AppSettings.screenWidth) {
            marginSmall = Math.round((AppSettings.screenWidth - buttonSize * 7) / 6);
            if (marginSmall < 0) {
                marginBig = marginSmall = 0;
                buttonSize = AppSettings.screenWidth / 7f;
            }else{
                marginBig = marginSmall;
            }
        }
        dragHandle.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier), true);
        upButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_up), true);
        downButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_down), true);
        enterButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_enter), true);
        directionButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_empty), true);
        // When flipped, the left and right icons match their button names and margins go on each
        // button's left. Otherwise the icons swap, margins go on the right, and the click actions
        // below swap to match.
        if (buttonsFlipped) {
            leftButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_left), true);
            rightButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_right), true);
            BitmapCache.setMargins(rightButton, marginSmall, 0, 0, 0);
            BitmapCache.setMargins(leftButton, marginBig, 0, 0, 0);
            BitmapCache.setMargins(upButton, marginSmall, 0, 0, 0);
            BitmapCache.setMargins(downButton, marginSmall, 0, 0, 0);
            BitmapCache.setMargins(enterButton, marginSmall, 0, 0, 0);
        } else {
            leftButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_right), true);
            rightButton.setup(buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_left), true);
            BitmapCache.setMargins(rightButton, 0, 0, marginSmall, 0);
            BitmapCache.setMargins(leftButton, 0, 0, marginBig, 0);
            BitmapCache.setMargins(upButton, 0, 0, marginSmall, 0);
            BitmapCache.setMargins(downButton, 0, 0, marginSmall, 0);
            BitmapCache.setMargins(enterButton, 0, 0, marginSmall, 0);
        }
        if (leftToRight) {
            directionButton.setIcon(DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_ltr));
        } else {
            directionButton.setIcon(DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_rtl));
        }
        directionButton.setColor(AppSettings.buttonColor);
        editorView = view;
        strokeHandler = editorView.selectionTool;
        RectF bounds = editorView.getPageBounds();
        pageWidth = bounds.width();
        pageHeight = bounds.height();
        touchPoint = editorView.pointBuffer;
        bitmapPaint.setStrokeWidth(AppSettings.frameWidth);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setColor(AppSettings.frameColor);
        // Shrink limit for resize, scaled by the page's dpiScale.
        minArea = editorView.dpiScale / 3200f;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(AppSettings.magnifierColor);
        borderPaint.setStrokeWidth(AppSettings.borderWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(AppSettings.magnifierColor);
        strokePaint.setStrokeWidth(AppSettings.borderWidth * 3);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(AppSettings.magnifierColor);
        linePaint.setStrokeWidth(AppSettings.lineWidth);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(AppSettings.fillColor);
        // initSizes must come first, because moveBy needs magnifierRect and resizeHandle.
        initSizes(false);
        if (leftToRight) {
            // The window starts at the page's top-left corner for left-to-right writing and at its
            // top-right otherwise.
            moveBy(0, 0);
        } else {
            moveBy(pageWidth - magnifierRect.width(), 0);
        }
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upButton.animateColor();
                float lineY = dirtyRect.isEmpty() ? magnifierRect.centerY() : dirtyRect.centerY();
                float top = lineY - lineSpacing - magnifierRect.height() * 0.5f;
                setMagnifierRect(new RectF(magnifierRect.left, top, magnifierRect.right, top + magnifierRect.height()));
                updateBitmap();
                // resetState clears the preview and makes pendingRect follow the new position.
                resetState();
            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downButton.animateColor();
                float lineY = dirtyRect.isEmpty() ? magnifierRect.centerY() : dirtyRect.centerY();
                float top = lineY + lineSpacing - magnifierRect.height() * 0.5f;
                setMagnifierRect(new RectF(magnifierRect.left, top, magnifierRect.right, top + magnifierRect.height()));
                updateBitmap();
                resetState();
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When flipped this moves the window one width left. Otherwise the button shows
                // the right icon and moves the window one width right, with setMagnifierRect
                // stopping it at the page edge.
                if (buttonsFlipped) {
                    leftButton.animateColor();
                    setMagnifierRect(new RectF(magnifierRect.left - magnifierRect.width(), magnifierRect.top, magnifierRect.right - magnifierRect.width(), magnifierRect.bottom));
                    updateBitmap();
                    resetState();
                } else {
                    leftButton.animateColor();
                    setMagnifierRect(new RectF(magnifierRect.left + magnifierRect.width(), magnifierRect.top, magnifierRect.right + magnifierRect.width(), magnifierRect.bottom));
                    updateBitmap();
                    resetState();
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonsFlipped) {
                    rightButton.animateColor();
                    setMagnifierRect(new RectF(magnifierRect.left + magnifierRect.width(), magnifierRect.top, magnifierRect.right + magnifierRect.width(), magnifierRect.bottom));
                    updateBitmap();
                    resetState();
                } else {
                    rightButton.animateColor();
                    setMagnifierRect(new RectF(magnifierRect.left - magnifierRect.width(), magnifierRect.top, magnifierRect.right - magnifierRect.width(), magnifierRect.bottom));
                    updateBitmap();
                    resetState();
                }
            }
        });
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterButton.animateColor();
                // The next line down, with the window placed at the line's starting limit.
                float lineY = dirtyRect.isEmpty() ? magnifierRect.centerY() : dirtyRect.centerY();
                float top = lineY + lineSpacing - magnifierRect.height() * 0.5f;
                if (leftToRight) {
                    setMagnifierRect(new RectF(leftLimit, top, leftLimit + magnifierRect.width(), top + magnifierRect.height()));
                } else {
                    setMagnifierRect(new RectF(rightLimit - magnifierRect.width(), top, rightLimit, top + magnifierRect.height()));
                }
                updateBitmap();
                resetState();
            }
        });
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the writing direction and stores it.
                setLeftToRight(!leftToRight, editor);
            }
        });
    }

    /**
     * Reads the view size and, unless reset is set, builds the window, the limits and the line
     * spacing from stored preferences. It then installs a new TouchHandler on the handle and
     * renders. With reset set, magnifierRect keeps its place and size.
     */
    public void initSizes(boolean reset) {
        viewWidth = AppSettings.screenWidth;
        float factor;
        float initWidth;
        // viewHeight reverses the handle offset that TouchHandler stores: round(topOffset) minus
        // the stored value, so a stored 0 gives round(topOffset).
        if (viewWidth > AppSettings.screenHeight) {
            // Landscape
            viewHeight = Math.round(AppSettings.topOffset) - AppSettings.preferences.getInt("EditorMagnifierButtonPositionYLandscape", 0);
            initWidth = AppSettings.preferences.getFloat("MagnifierRectWidthLandscape", 1168f);
            // Stored sizes are scaled by the square root of dpiScale over a fixed base, so a
            // dpiScale equal to that base leaves them unchanged.
            factor = (float) Math.sqrt(editorView.dpiScale / 8699840f);
        } else {
            // Portrait
            viewHeight = Math.round(AppSettings.topOffset) - AppSettings.preferences.getInt("EditorMagnifierButtonPositionYPortrait", 0);
            initWidth = AppSettings.preferences.getFloat("MagnifierRectWidthPortrait", 826f);
            factor = (float) Math.sqrt(editorView.dpiScale / 8699840f);
        }
        initWidth *= factor;
        if (!reset) {
            leftLimit = 0;
            rightLimit = pageWidth;
            // The window's height follows the view's aspect. Example: factor 1, portrait width 826
            // and a view of 1080 by 540 give 826 by 413.
            magnifierRect = new RectF(0, 0, initWidth, viewHeight * initWidth / viewWidth);
            pendingRect = new RectF(0, 0, initWidth, viewHeight * initWidth / viewWidth);
            lineSpacing = AppSettings.preferences.getFloat("MagnifierLineSpacing", 120f) * (float) Math.sqrt(editorView.dpiScale / 8699840f);
            resizeHandle = new RectF();
            // A window wider than the page is shrunk to fit, then one still too tall, each by the
            // ratio needed.
            if (magnifierRect.width() > pageWidth) {
                resize(pageWidth / magnifierRect.width());
            }
            if (magnifierRect.height() > pageHeight) {
                resize(pageHeight / magnifierRect.height());
            }
        }
        // Each call installs a fresh TouchHandler with its own gesture state.
        dragHandle.setOnTouchListener(new TouchHandler(this));
        updateBitmap();
    }

    /**
     * Adds dy and clamps to 0..pageHeight; editorView is redrawn, not this view.
     */
    void adjustLineSpacing(float dy) {
        lineSpacing = Math.min(Math.max(lineSpacing + dy, 0), pageHeight);
        editorView.invalidate();
    }

    /**
     * Clamps leftLimit to 0..rightLimit.
     */
    void moveLeftLimit(float dx) {
        leftLimit = Math.max(Math.min(leftLimit + dx, rightLimit), 0);
        editorView.invalidate();
    }

    /**
     * Clamps rightLimit to leftLimit..pageWidth.
     */
    void moveRightLimit(float dx) {
        rightLimit = Math.min(Math.max(rightLimit + dx, leftLimit), pageWidth);
        editorView.invalidate();
    }

    /**
     * Layers, bottom to top: the snapshot, the two margin lines in page units through transform,
     * the preview at edgeZone.left, the edgeZone fill, the frame around the view, then the live
     * stroke from strokeHandler.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(snapshot, 0f, 0f, bitmapPaint);
        canvas.save();
        canvas.concat(transform);
        canvas.drawLine(leftLimit, 0, leftLimit, pageHeight, linePaint);
        canvas.drawLine(rightLimit, 0, rightLimit, pageHeight, linePaint);
        canvas.restore();
        if (magnifiedBitmap != null) {
            canvas.drawBitmap(magnifiedBitmap, edgeZone.left, 0f, bitmapPaint);
        }
        canvas.drawRect(edgeZone, fillPaint);
        canvas.drawRect(0, 0, viewWidth, viewHeight, bitmapPaint);
        strokeHandler.draw(canvas);
    }

    /**
     * Ignores the parent's measure specs; the size is always viewWidth by viewHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Each touch maps to page space as view x / zoom + magnifierRect.left, and the same for y.
     * Example: at zoom 2 with left 300, view x 100 becomes page x 350.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        performClick();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                xHistory.clear();
                yHistory.clear();
                editorView.lastRenderMode = 5;
                float downX = event.getX();
                float downY = event.getY();
                // A down in edgeZone first commits pendingRect, so this point and later ones use
                // the new window and zoom.
                if (edgeZone.contains(downX, downY)) {
                    applyPendingRect();
                }
                touchPoint[0] = downX / zoom + magnifierRect.left;
                touchPoint[1] = downY / zoom + magnifierRect.top;
                lastEventTime = event.getEventTime();
                xHistory.add(touchPoint[0]);
                yHistory.add(touchPoint[1]);
                pressureSum = event.getPressure();
                // strokeHandler draws with the same page-to-view transform.
                strokeHandler.matrix.set(transform);
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX(0);
                float moveY = event.getY(0);
                // touchX only moves forward along the writing direction.
                if (leftToRight) {
                    touchX = Math.max(touchX, moveX);
                } else {
                    touchX = Math.min(touchX, moveX);
                }
                int historySize = event.getHistorySize();
                // Historical samples are handled in order before the current one, with the same
                // batching.
                for (int j = 0; j < historySize; j++) {
                    long eventTime = event.getHistoricalEventTime(j);
                    float pressure = event.getHistoricalPressure(0, j);
                    touchPoint[0] = event.getHistoricalX(0, j) / zoom + magnifierRect.left;
                    touchPoint[1] = event.getHistoricalY(0, j) / zoom + magnifierRect.top;
                    xHistory.add(touchPoint[0]);
                    yHistory.add(touchPoint[1]);
                    pressureSum += pressure;
                    // Once more than AppSettings.latency has passed since the last emitted point,
                    // the buffer collapses to one point with the mean pressure and is cleared.
                    if (eventTime - lastEventTime > AppSettings.latency) {
                        int size = xHistory.size();
                        switch (size) {
                            case 0:
                                break;
                            // One point is emitted as is, two as their midpoint, three as their
                            // centroid.
                            case 1:
                                float pressureAvg = pressureSum;
                                PointF p = new PointF(xHistory.get(0), yHistory.get(0));
                                xHistory.remove(0);
                                yHistory.remove(0);
                                pressureSum = 0;
                                strokeHandler.addPoint(p, pressureAvg, eventTime);
                                break;
                            case 2:
                                float pressureAvg2 = pressureSum * 0.5f;
                                PointF p2 = GeometryUtil.midpoint(
                                        xHistory.get(0), yHistory.get(0),
                                        xHistory.get(1), yHistory.get(1)
                                );
                                xHistory.subList(0, 2).clear();
                                yHistory.subList(0, 2).clear();
                                pressureSum = 0;
                                strokeHandler.addPoint(p2, pressureAvg2, eventTime);
                                break;
                            case 3:
                                float pressureAvg3 = pressureSum * 0.3333333f;
                                PointF p3 = GeometryUtil.centroid(
                                        xHistory.get(0), yHistory.get(0),
                                        xHistory.get(1), yHistory.get(1),
                                        xHistory.get(2), yHistory.get(2)
                                );
                                xHistory.subList(0, 3).clear();
                                yHistory.subList(0, 3).clear();
                                pressureSum = 0;
                                strokeHandler.addPoint(p3, pressureAvg3, eventTime);
                                break;
                            // For four or more points, the emitted point is the centroid of the
                            // first point, the mean of the interior points and the last point.
                            // Example: with five points, points 1 to 3 are averaged as the middle
                            // term, and the pressure sum is divided by 5.
                            default:
                                float pressureAvg4 = pressureSum / size;
                                int interior = size - 1;
                                float controlX = 0f;
                                float controlY = 0f;
                                for (int i = 1; i < interior; i++) {
                                    controlX += xHistory.get(i);
                                    controlY += yHistory.get(i);
                                }
                                PointF p4 = GeometryUtil.centroid(
                                        xHistory.get(0), yHistory.get(0),
                                        controlX / (size - 2), controlY / (size - 2),
                                        xHistory.get(interior), yHistory.get(interior)
                                );
                                xHistory.subList(0, size).clear();
                                yHistory.subList(0, size).clear();
                                pressureSum = 0;
                                strokeHandler.addPoint(p4, pressureAvg4, eventTime);
                                break;
                        }
                        // lastEventTime advances only when a point is emitted, so the buffer fills
                        // until the latency passes.
                        lastEventTime = eventTime;
                    }
                }
                // The current sample goes through the same batching as the historical ones.
                long eventTime = event.getEventTime();
                float pressure = event.getPressure(0);
                touchPoint[0] = moveX / zoom + magnifierRect.left;
                touchPoint[1] = moveY / zoom + magnifierRect.top;
                xHistory.add(touchPoint[0]);
                yHistory.add(touchPoint[1]);
                pressureSum += pressure;
                if (eventTime - lastEventTime > AppSettings.latency) {
                    int size = xHistory.size();
                    switch (size) {
                        case 0:
                            break;
                        case 1:
                            float pressureAvg = pressureSum;
                            PointF p = new PointF(xHistory.get(0), yHistory.get(0));
                            xHistory.remove(0);
                            yHistory.remove(0);
                            pressureSum = 0;
                            strokeHandler.addPoint(p, pressureAvg, eventTime);
                            break;
                        case 2:
                            float pressureAvg2 = pressureSum * 0.5f;
                            PointF p2 = GeometryUtil.midpoint(
                                    xHistory.get(0), yHistory.get(0),
                                    xHistory.get(1), yHistory.get(1)
                            );
                            xHistory.subList(0, 2).clear();
                            yHistory.subList(0, 2).clear();
                            pressureSum = 0;
                            strokeHandler.addPoint(p2, pressureAvg2, eventTime);
                            break;
                        case 3:
                            float pressureAvg3 = pressureSum * 0.3333333f;
                            PointF p3 = GeometryUtil.centroid(
                                    xHistory.get(0), yHistory.get(0),
                                    xHistory.get(1), yHistory.get(1),
                                    xHistory.get(2), yHistory.get(2)
                            );
                            xHistory.subList(0, 3).clear();
                            yHistory.subList(0, 3).clear();
                            pressureSum = 0;
                            strokeHandler.addPoint(p3, pressureAvg3, eventTime);
                            break;
                        default:
                            float pressureAvg4 = pressureSum / size;
                            int interior = size - 1;
                            float controlX = 0f;
                            float controlY = 0f;
                            for (int i = 1; i < interior; i++) {
                                controlX += xHistory.get(i);
                                controlY += yHistory.get(i);
                            }
                            PointF p4 = GeometryUtil.centroid(
                                    xHistory.get(0), yHistory.get(0),
                                    controlX / (size - 2), controlY / (size - 2),
                                    xHistory.get(interior), yHistory.get(interior)
                            );
                            xHistory.subList(0, size).clear();
                            yHistory.subList(0, size).clear();
                            pressureSum = 0;
                            strokeHandler.addPoint(p4, pressureAvg4, eventTime);
                            break;
                    }
                    lastEventTime = eventTime;
                }
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                touchPoint[0] = upX / zoom + magnifierRect.left;
                touchPoint[1] = upY / zoom + magnifierRect.top;
                // The release point goes straight to strokeHandler with its own pressure.
                strokeHandler.addPoint(new PointF(touchPoint[0], touchPoint[1]), event.getPressure(0), event.getEventTime());
                // Frame mode: if importImageFrame reports success, the last image is composited
                // onto pageCanvas under the layer's opacity, and overlayCanvas is redrawn from
                // pageBitmap and overlayBitmap.
                if (editorView.drawingFrame) {
                    if (editorView.importImageFrame()) {
                        int imageTransparency;
                        int lastImage;
                        imageTransparency = editorView.layers.get(editorView.activeLayerIndex).opacity;
                        if (imageTransparency < 255) {
                            // saveLayerAlpha without flags exists from API 21; older versions pass
                            // ALL_SAVE_FLAG.
                            if (Build.VERSION.SDK_INT >= 21) {
                                editorView.pageCanvas.saveLayerAlpha(editorView.pageBounds, imageTransparency);
                            } else {
                                editorView.pageCanvas.saveLayerAlpha(editorView.pageBounds, imageTransparency, Canvas.ALL_SAVE_FLAG);
                            }
                        }
                        lastImage = editorView.imageCount - 1;
                        editorView.pageCanvas.save();
                        editorView.pageCanvas.concat(editorView.viewMatrix);
                        editorView.pageCanvas.clipRect(editorView.pageBounds);
                        editorView.pageCanvas.concat(editorView.imageItems.get(lastImage).matrix);
                        editorView.pageCanvas.drawBitmap(
                                editorView.imageItems.get(lastImage).bitmap,
                                null,
                                editorView.imageItems.get(lastImage).destRect,
                                editorView.imageItems.get(lastImage).paint
                        );
                        editorView.pageCanvas.restore();
                        if (imageTransparency < 255) {
                            editorView.pageCanvas.restore();
                        }
                        editorView.overlayCanvas.drawBitmap(editorView.pageBitmap, 0f, 0f, editorView.bitmapPaint);
                        editorView.overlayCanvas.drawBitmap(editorView.overlayBitmap, 0f, 0f, editorView.bitmapPaint);
                    }
                } else {
                    // hoverBounds comes from editorView; when it is null, the compositing and area
                    // updates below are skipped.
                    editorView.hoverBounds = editorView.getPageRect(zoom);
                    int strokeAlpha;
                    int lastStroke;
                    int lastPath;
                    // shapeCount 1 re-renders all layers and returns early, skipping updateBitmap;
                    // 2 only refreshes the snapshot below.
                    switch (editorView.shapeCount) {
                        case 1:
                            editorView.renderLayers();
                            editorView.invalidate();
                            refreshBitmap();
                            invalidate();
                            return true;
                        case 2:
                            break;
                        // Case 3 composites the last path, then checks whether writing has reached
                        // the edge.
                        case 3:
                            if (editorView.hoverBounds != null) {
                                if (editorView.layers.get(editorView.activeLayerIndex).visible) {
                                    strokeAlpha = editorView.layers.get(editorView.activeLayerIndex).opacity;
                                    if (strokeAlpha < 255) {
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            editorView.pageCanvas.saveLayerAlpha(editorView.pageBounds, strokeAlpha);
                                        } else {
                                            editorView.pageCanvas.saveLayerAlpha(editorView.pageBounds, strokeAlpha, Canvas.ALL_SAVE_FLAG);
                                        }
                                    }
                                    lastPath = editorView.pathCount - 1;
                                    editorView.pageCanvas.save();
                                    editorView.pageCanvas.concat(editorView.viewMatrix);
                                    editorView.pageCanvas.clipRect(editorView.pageBounds);
                                    editorView.pageCanvas.concat(editorView.pathItems.get(lastPath).matrix);
                                    editorView.pageCanvas.drawPath(editorView.pathItems.get(lastPath).path, editorView.pathItems.get(lastPath).paint);
                                    editorView.pageCanvas.restore();
                                    if (strokeAlpha < 255) {
                                        editorView.pageCanvas.restore();
                                    }
                                    editorView.overlayCanvas.drawBitmap(editorView.pageBitmap, 0f, 0f, editorView.bitmapPaint);
                                    editorView.overlayCanvas.drawBitmap(editorView.overlayBitmap, 0f, 0f, editorView.bitmapPaint);
                                }
                            }
                            // Left-to-right: while a next-line preview is up, a stroke past 90% of
                            // the width sets edgeReached so that refreshMagnifier snaps. Otherwise
                            // a stroke past 70% starts the preview. Right-to-left uses 10% and
                            // 30%.
                            if (leftToRight) {
                                touchX = Math.max(touchX, upX);
                                if (edgeScrolling) {
                                    if (touchX > viewWidth * 0.9f) {
                                        edgeReached = true;
                                        refreshMagnifier();
                                    }
                                } else if (touchX > viewWidth * 0.7f) {
                                    updateEdgeZone();
                                    refreshMagnifier();
                                }
                            } else {
                                touchX = Math.min(touchX, upX);
                                if (edgeScrolling) {
                                    if (touchX < viewWidth * 0.1f) {
                                        edgeReached = true;
                                        refreshMagnifier();
                                    }
                                } else if (touchX < viewWidth * 0.3f) {
                                    updateEdgeZone();
                                    refreshMagnifier();
                                }
                            }
                            // These are updated after refreshMagnifier, so the line position it
                            // uses comes from earlier strokes. RectF.union takes on the new bounds
                            // when dirtyRect is empty.
                            if (editorView.hoverBounds != null) {
                                touchArea.set(editorView.hoverBounds);
                                dirtyRect.union(editorView.hoverBounds);
                            }
                            break;
                        // Other counts composite the last stroke, with no edge check.
                        default:
                            if (editorView.hoverBounds != null) {
                                if (editorView.layers.get(editorView.activeLayerIndex).visible) {
                                    strokeAlpha = editorView.layers.get(editorView.activeLayerIndex).opacity;
                                    if (strokeAlpha < 255) {
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            editorView.pageCanvas.saveLayerAlpha(editorView.pageBounds, strokeAlpha);
                                        } else {
                                            editorView.pageCanvas.saveLayerAlpha(editorView.pageBounds, strokeAlpha, Canvas.ALL_SAVE_FLAG);
                                        }
                                    }
                                    lastStroke = editorView.strokeCount - 1;
                                    editorView.pageCanvas.save();
                                    editorView.pageCanvas.concat(editorView.viewMatrix);
                                    editorView.pageCanvas.clipRect(editorView.pageBounds);
                                    editorView.strokeItems.get(lastStroke).draw(editorView.pageCanvas);
                                    editorView.pageCanvas.restore();
                                    if (strokeAlpha < 255) {
                                        editorView.pageCanvas.restore();
                                    }
                                    editorView.overlayCanvas.drawBitmap(editorView.pageBitmap, 0f, 0f, editorView.bitmapPaint);
                                    editorView.overlayCanvas.drawBitmap(editorView.overlayBitmap, 0f, 0f, editorView.bitmapPaint);
                                }
                            }
                    }
                }
                // Re-renders the snapshot so the finished stroke shows in the window.
                updateBitmap();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the edge state and the unfinished stroke, then re-renders. If that
                // throws, the event is still consumed but this view is not invalidated.
                try {
                    resetState();
                    strokeHandler.clear();
                    updateBitmap();
                } catch (Exception e) {
                    return true;
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * zoom = viewWidth / magnifierRect.width(); for example 1080 over 540 gives 2. The snapshot
     * renders with isMagnifierShown cleared, and transform is rebuilt as translate then scale, so
     * the translation is in page units.
     */
    public void updateBitmap() {
        boolean magnifierState = editorView.isMagnifierShown;
        editorView.isMagnifierShown = false;
        zoom = viewWidth / magnifierRect.width();
        snapshot = editorView.renderRegion(magnifierRect, zoom);
        editorView.isMagnifierShown = magnifierState;
        transform.reset();
        transform.postTranslate(-magnifierRect.left, -magnifierRect.top);
        transform.postScale(zoom, zoom);
        invalidate();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Same as updateBitmap, but also re-renders the preview when sourceRect is set.
     */
    void refreshBitmap() {
        boolean magnifierState = editorView.isMagnifierShown;
        editorView.isMagnifierShown = false;
        zoom = viewWidth / magnifierRect.width();
        snapshot = editorView.renderRegion(magnifierRect, zoom);
        if (!sourceRect.isEmpty()) {
            magnifiedBitmap = editorView.renderRegion(sourceRect, zoom);
        }
        editorView.isMagnifierShown = magnifierState;
        transform.reset();
        transform.postTranslate(-magnifierRect.left, -magnifierRect.top);
        transform.postScale(zoom, zoom);
        invalidate();
    }

    /**
     * With bindToPage, the page is shifted by the height change before refitting; for example,
     * going from 600 to 500 shifts it down 100.
     */
    public void setHeight(int height) {
        if (editorView.bindToPage) {
            editorView.viewMatrix.postTranslate(0, viewHeight - height);
            viewHeight = height;
            editorView.fitPageToView();
        } else {
            viewHeight = height;
        }
        // The window's height follows the new view aspect. Example: width 540, height 600 and view
        // width 1080 give 300.
        magnifierRect.set(magnifierRect.left, magnifierRect.top, magnifierRect.right, magnifierRect.top + magnifierRect.width() * height / viewWidth);
        // moveBy(0, 0) only clamps the window into the page and resets the state.
        moveBy(0, 0);
        // The view is hidden first. It is then shown with a fresh render and bottom padding of
        // height plus a button, or made invisible with no padding.
        setVisibility(View.GONE);
        if (editorView.isMagnifierShown) {
            refreshBitmap();
            setVisibility(View.VISIBLE);
            paddingContainer.setPadding(0, 0, 0, Math.round(height + buttonSize));
        } else {
            setVisibility(View.INVISIBLE);
            paddingContainer.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The six control buttons follow this view's visibility while dragHandle is left alone; attach
     * must have set them.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        leftButton.setVisibility(visibility);
        rightButton.setVisibility(visibility);
        upButton.setVisibility(visibility);
        downButton.setVisibility(visibility);
        enterButton.setVisibility(visibility);
        directionButton.setVisibility(visibility);
    }

    /**
     * When shown, a last stroke outside the window pulls the window onto it, with right edges
     * aligned and the stroke centred vertically, before rendering.
     */
    void updateVisibility() {
        if (editorView.isMagnifierShown) {
            if (!touchArea.isEmpty() && !magnifierRect.contains(touchArea)) {
                magnifierRect.set(touchArea.right - magnifierRect.width(), touchArea.centerY() - magnifierRect.height() * 0.5f, touchArea.right, touchArea.centerY() + magnifierRect.height() * 0.5f);
                moveBy(0, 0);
            }
            refreshBitmap();
            // The handle's colour marks whether the magnifier is on or off.
            dragHandle.setColor(AppSettings.activeColor);
            setVisibility(View.VISIBLE);
            paddingContainer.setPadding(0, 0, 0, Math.round(viewHeight + buttonSize));
        } else {
            dragHandle.setColor(AppSettings.inactiveColor);
            setVisibility(View.INVISIBLE);
            paddingContainer.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Scales magnifierRect by f about its top-left corner. Shrinking stops once the area is at
     * most minArea; f >= 1 always applies.
     */
    public void resize(float f) {
        if (magnifierRect.width() * magnifierRect.height() > minArea || f >= 1) {
            magnifierRect.set(magnifierRect.left, magnifierRect.top, magnifierRect.left + f * magnifierRect.width(), magnifierRect.top + f * magnifierRect.height());
            // Too wide: fit the page width and keep the aspect. Example: 1200 by 600 on a page
            // 1000 wide becomes 1000 by 500 at left 0.
            if (magnifierRect.width() > pageWidth) {
                float aspect = magnifierRect.height() / magnifierRect.width();
                magnifierRect.left = 0;
                magnifierRect.right = pageWidth;
                magnifierRect.bottom = magnifierRect.top + pageWidth * aspect;
            } else {
                // Otherwise the window is shifted back inside the page, as setMagnifierRect does.
                if (magnifierRect.left < 0f) {
                    magnifierRect.right -= magnifierRect.left;
                    magnifierRect.left = 0f;
                } else if (magnifierRect.right > pageWidth) {
                    magnifierRect.left += pageWidth - magnifierRect.right;
                    magnifierRect.right = pageWidth;
                }
                if (magnifierRect.top < 0f) {
                    magnifierRect.bottom -= magnifierRect.top;
                    magnifierRect.top = 0f;
                } else if (magnifierRect.bottom > pageHeight) {
                    magnifierRect.top += pageHeight - magnifierRect.bottom;
                    magnifierRect.bottom = pageHeight;
                }
            }
            if (magnifierRect.width() > magnifierRect.height()) {
                resizeHandle.set(magnifierRect.right - magnifierRect.height() * 0.2f, magnifierRect.bottom - magnifierRect.height() * 0.2f, magnifierRect.right, magnifierRect.bottom);
                editorView.scaleFactor = magnifierRect.height() * 0.25f;
            } else {
                resizeHandle.set(magnifierRect.right - magnifierRect.width() * 0.2f, magnifierRect.bottom - magnifierRect.width() * 0.2f, magnifierRect.right, magnifierRect.bottom);
                editorView.scaleFactor = magnifierRect.width() * 0.25f;
            }
            resetState();
            editorView.invalidate();
        }
    }

    /**
     * Stores the direction under MAGNIFIER_LTR and swaps the icon. resetState restarts touchX and
     * drops any preview made for the old direction.
     */
    public void setLeftToRight(boolean leftToRight, ActivityEditor editor) {
        this.leftToRight = leftToRight;
        SharedPreferences.Editor pEditor = AppSettings.preferences.edit();
        pEditor.putBoolean("MAGNIFIER_LTR", this.leftToRight);
        pEditor.apply();
        if (leftToRight) {
            directionButton.setIcon(DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_ltr));
        } else {
            directionButton.setIcon(DrawableLoader.getDrawable(editor, R.drawable.ic_magnifier_rtl));
        }
        resetState();
        invalidate();
        editorView.invalidate();
    }

    /**
     * Shifts magnifierRect, clamps it inside the page and rebuilds resizeHandle and scaleFactor as
     * setMagnifierRect does, then resets the edge state. It does not re-render the snapshot;
     * setHeight and updateVisibility call refreshBitmap after it.
     */
    public void moveBy(float dx, float dy) {
        magnifierRect.left += dx;
        magnifierRect.right += dx;
        magnifierRect.top += dy;
        magnifierRect.bottom += dy;
        if (magnifierRect.left < 0f) {
            magnifierRect.right -= magnifierRect.left;
            magnifierRect.left = 0f;
        } else if (magnifierRect.right > pageWidth) {
            magnifierRect.left += pageWidth - magnifierRect.right;
            magnifierRect.right = pageWidth;
        }
        if (magnifierRect.top < 0f) {
            magnifierRect.bottom -= magnifierRect.top;
            magnifierRect.top = 0f;
        } else if (magnifierRect.bottom > pageHeight) {
            magnifierRect.top += pageHeight - magnifierRect.bottom;
            magnifierRect.bottom = pageHeight;
        }
        if (magnifierRect.width() > magnifierRect.height()) {
            resizeHandle.set(magnifierRect.right - magnifierRect.height() * 0.2f, magnifierRect.bottom - magnifierRect.height() * 0.2f, magnifierRect.right, magnifierRect.bottom);
            editorView.scaleFactor = magnifierRect.height() * 0.25f;
        } else {
            resizeHandle.set(magnifierRect.right - magnifierRect.width() * 0.2f, magnifierRect.bottom - magnifierRect.width() * 0.2f, magnifierRect.right, magnifierRect.bottom);
            editorView.scaleFactor = magnifierRect.width() * 0.25f;
        }
        resetState();
        editorView.invalidate();
    }
}
