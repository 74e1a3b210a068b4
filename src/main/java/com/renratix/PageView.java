/*
 * PageView is the drawing surface of the editor: it renders one page of layered items (vector
 * paths, text notes, polyline strokes and raster images), turns touches into strokes, erasing,
 * selection and transforms, and keeps an undo and redo history of EditAction objects. Items live
 * in parallel lists shared by reference with EditorState (item, visible flag, selected flag), all
 * addressed by one global index per kind, while each LayerInfo lists (type, index) pairs in
 * drawing order. attachEditor must run before almost everything else, because it wires those
 * lists, the editor and the offscreen bitmaps. renderLayers prepares offscreen bitmaps for the
 * current mode and sets lastRenderMode, which onDraw switches on to decide what is drawn live each
 * frame. Text is edited through the inherited EditText buffer, which a TextWatcher copies into the
 * selected TextItem.
 */
package com.renratix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import app.selectionbar.Toaster;
import files.FileUtils;
import geometry.GeometryUtil;
import util.BitmapCache;
import util.DrawableLoader;
import com.renratix.trial.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Item kinds are coded the same way everywhere in this class: 1 path, 2 text, 3 stroke (polyline),
 * 4 image. The item counts (pathCount, textItemCount, strokeCount, imageCount) are cached and
 * bound every loop over the lists, so the flag lists must hold at least that many entries.
 */
public class PageView extends androidx.appcompat.widget.AppCompatEditText
{
  // State flags
  public boolean                 drawingFrame;
  int                            activePointerCount;
  /**
   * When set, every stylus down pans the page, whatever button or mode is active.
   */
  public boolean                 locked;
  /**
   * Read by handleTouchEnd: true selects items whose bounds intersect the lasso bounds, false only
   * items whose bounds lie inside them.
   */
  public boolean                 selectByIntersection;
  private float                  touchDownX;
  /**
   * zoomSelection and rotateSelection choose which parts of a two-finger gesture transformItems
   * applies to the selected items: scale, rotation, both, or a one-axis stretch when neither is
   * set.
   */
  public boolean                 zoomSelection;
  RectF                          dirtyRect;
  public boolean                 rotateSelection;
  float                          touchDownY;
  int                            scrollOffset;

  // filter touch events
  private long                   lastEventTime;
  /**
   * Used by eraseAt as a running counter of paths touched by a partial erase in the current
   * gesture; each such path gets the next value in eraseIndices, and that value minus one indexes
   * boundaryFlags and opTypes. beginErase resets it to 0.
   */
  private int                    activePointerId;
  /**
   * When set, applyTransform clamps pans so the page edges stay within the margins and the zoom
   * stays at or above minScale; rotation is only applied when this is false.
   */
  boolean                        bindToPage;
  int                            pageWidth;
  int                            pageHeight;
  int                            offsetX;
  int                            offsetY;
  /**
   * touchListeners and dirtyFlags are set together by setTouchListeners; dirtyFlags[i] says
   * whether listener i still receives events in the current gesture.
   */
  private View.OnTouchListener[] touchListeners;
  int                            pageNumber;
  private boolean[]              dirtyFlags;
  /**
   * Source of every shared list, the page bounds and the background bitmap; assigned in
   * attachEditor.
   */
  private EditorState      editCallback;

  // layers and page items
  public List<Integer>           layerOrder;
  private Paint                  borderPaint;
  private Paint                  framePaint;
  List<LinkItem>                 links;
  boolean                        hasEdits;
  private Bitmap                 cacheBitmap;
  private Canvas                 cacheCanvas;
  /**
   * Per path index, the index into groups of the pen the path was drawn with; clearPathAt and
   * setLinkTargetAlt read it to pick the path's paint.
   */
  List<Integer>                  pathPenIndices;
  List<Integer>                  lockedIndices;
  Uri                            documentUri;
  Canvas                         pageCanvas;
  ActivityEditor                 editor;
  Bitmap                         outputBitmap;
  Canvas                         outputCanvas;
  private Paint                  outputPaint;
  PointF[]                       cornerPoints;
  int                            cornerCount;
  /**
   * Collects the points of the stroke, lasso or image frame being traced, in page coordinates, and
   * draws its preview.
   */
  public PenRenderer             selectionTool;
  /**
   * Dashed pen set on selectionTool in mode 3 so a lasso looks different from ink; built in
   * attachEditor.
   */
  public Pen                currentGroup;
  boolean                        isDragging;
  float                          lastX;
  public boolean                 deleteGesture;
  float                          lastY;
  public boolean                 snapEnabled;
  public boolean                 recognizeShapes;
  public boolean                 selectGesture;
  public boolean                 rotated;
  private StrokeRecognizer       shapeRecognizer;

  public final List<LayerView>   shapeListeners = new ArrayList<>( );
  /**
   * Extra transform applied on top of viewMatrix while the page is panned or zoomed from the
   * cached snapshot; applyPendingMatrix folds it into viewMatrix and resets it.
   */
  final Matrix                   contentMatrix  = new Matrix( );
  boolean                        ignoreText     = false;
  public byte                    editMode       = 1;
  public int                     touchedIndex   = -1;
  public float                   startAngle     = 0.0F;
  /**
   * Page rotation as a sine and cosine pair: saveToFile writes sin then cos and loadFromFile
   * passes them back to the constructor in that order, so (0, 1) means no rotation.
   */
  public Pen.Bounds         pageRotation      = new Pen.Bounds( 0.0F, 1.0F );
  public float                   currentAngle   = 0.0F;

  Matrix                         tempMatrix     = new Matrix( );
  float[]                        tempPoint      = new float[2];
  RectF                          tempRect       = new RectF( );
  PointF                         tempPointF     = new PointF( );
  RectF                          tempRect2      = new RectF( );
  /**
   * Caret paint passed to TextItem.drawEditing; caretBlinker flips its alpha between 0 and 255 to
   * blink the caret, and its colour follows the current text colour.
   */
  Paint                          textPaint      = new Paint( );
  /**
   * Eraser and point-pick size in screen pixels; updateScaleFactor divides it by pageScale to get
   * scaleFactor, the half side in page units. setRubberDimensionNonzoomed stores it.
   */
  float                          baseSize       = 50.0F;
  /**
   * selectedCount counts every selected item of any kind, selectedShapeCount only selected
   * strokes; both are normally changed through updateSelectionState so the toolbars follow.
   */
  int                            selectedCount  = 0;
  int                            selectedShapeCount   = 0;
  Matrix                         scratchMatrix  = new Matrix( );
  RectF                          invalidRect    = new RectF( );
  float                          strokeWidth;
  float                          lastStrokeWidth = strokeWidth = AppSettings.defaultStrokeWidth;
  float                          highlighterWidth = AppSettings.defaultHighlighterWidth;
  float                          eraserWidth    = AppSettings.defaultEraserWidth;
  byte                           touchState     = 0;
  boolean                        isScaling      = false;
  private Matrix                 startMatrix    = new Matrix( );
  private Matrix                 deltaMatrix    = new Matrix( );
  private List<boolean[]>        selectionHistory = new ArrayList<>( );
  private List<Integer>          removedIndices = new ArrayList<>( );
  private List<Integer>          addedIndices   = new ArrayList<>( );

  Paint                          bitmapPaint    = new Paint( );
  private Paint                  gridPaint      = new Paint( );

  // blinks the text caret while a text item is selected
  private Runnable caretBlinker = new Runnable( )
  {
    @Override
    public void run( )
    {
      // Stops rescheduling itself when no text is being edited, so the blink loop ends on
      // deselect; otherwise it flips the caret alpha and runs again in 400 ms.
      if ( selectedIndex == -1 ) return;
      textPaint.setAlpha( textPaint.getAlpha( ) == 0 ? 255 : 0 );
      invalidate( );
      postDelayed( PageView.this.caretBlinker, 400L );
    }
  };

  private boolean                isLongPress    = false;
  private final Matrix           drawMatrix     = new Matrix( );
  boolean                        hasPendingChange = false;
  /**
   * handleBounds is the edited text's box and handleTouchArea the square around its width handle,
   * both in the item's local coordinates: touches are mapped through inverseMatrix and
   * inverseTransform before being tested against them.
   */
  final RectF                    handleBounds   = new RectF( );
  final RectF                    handleTouchArea = new RectF( );

  // magnifier
  public  boolean                isMagnifierShown = false;
  public  ViewMagnifier          magnifier        = null;

  /**
   * Page-coordinate samples that addStrokeSamples has not yet collapsed into a stroke point;
   * pointXs and pointYs always grow and shrink together.
   */
  private final List<Float>      pointXs        = new ArrayList<>( );
  private final List<Float>      pointYs        = new ArrayList<>( );

  boolean                        isFlinging     = false;
  final Matrix                   renderMatrix   = new Matrix( );
  public final InputConnection   inputConnection;


  public PageView( Context context, AttributeSet set )
  {
    super( context, set );
    // Goes through the overridden setText, which forces BufferType.EDITABLE so getText can be cast
    // to Editable.
    setText( "" );
    setPadding( 0, 0, 0, 0 );
    // Created once with a fresh EditorInfo; onCreateInputConnection adds TYPE_CLASS_TEXT to its
    // input type.
    inputConnection = onCreateInputConnection( new EditorInfo( ) );
    // The hidden EditText buffer is the editing model for the selected text item; this watcher
    // copies each change into that TextItem and refreshes its layout, handles and caret.
    addTextChangedListener( new TextWatcher( )
    {
      @Override
      public void afterTextChanged( Editable editable )
      {
        // Only text mode writes back. selectItem and deselect also call setText while
        // selectedIndex is -1, so their buffer changes never reach an item.
        if ( mode == 2 )
        {
          int index = selectedIndex;
          if ( index != -1 )
          {
            TextItem item = textItems.get( index );
            item.setText( editable.toString( ) );
            item.updateLayout( );
            // The handle rectangles follow the new layout so a width drag right after typing hits
            // the right place.
            item.computeHandleBounds( handleBounds, handleTouchArea, editor.leftToRight );
            removeCallbacks( caretBlinker );
            int selectionStart = PageView.this.getSelectionStart( );
            int selectionEnd   = PageView.this.getSelectionEnd( );
            // The ordered range and caret are stored for drawEditing, which draws the selection
            // from selectionMin to selectionMax and the caret at cursorPosition.
            selectionMin = Math.min( selectionStart, selectionEnd );
            selectionMax = Math.max( selectionStart, selectionEnd );
            cursorPosition = selectionStart;
            invalidate( );
            post( caretBlinker );
            // This restarts the idle timer so commitPageChange runs one second after the last
            // change, not one second after the first.
            removeCallbacks( deferredSelect );
            postDelayed( deferredSelect, 1000L );
          }
        }
      }

      @Override
      public void beforeTextChanged( CharSequence sequence, int start, int count, int after )
      {
        // A change already waiting to be committed is recorded before the buffer changes.
        if ( hasPendingChange )
          commitPageChange( );
        ignoreText = false;
      }

      @Override
      public void onTextChanged( CharSequence sequence, int start, int before, int count ) { }
    } );
  }

  private CharSequence coerceToText( Context context, ClipData.Item item )
  {
    CharSequence text = item.getText( );
    if ( text != null ) return text;
    Uri uri = item.getUri( );
    if ( uri != null )
    {
      // read the referenced content as text, falling back to the uri itself
      FileInputStream stream = null;
      try
      {
        // Any failure here, including a null descriptor from openTypedAssetFileDescriptor, lands
        // in the catch and yields the URI string instead.
        stream = context.getContentResolver( ).openTypedAssetFileDescriptor( uri, "text/*", null ).createInputStream( );
        InputStreamReader reader = new InputStreamReader( stream, StandardCharsets.UTF_8 );
        StringBuilder builder = new StringBuilder( 128 );
        char[] buffer = new char[8192];
        int read;
        // Reader.read returns -1 at the end of the stream, which ends the loop; the buffer is
        // copied in chunks of up to 8192 chars.
        while ( ( read = reader.read( buffer ) ) > 0 )
          builder.append( buffer, 0, read );
        return builder.toString( );
      }
      catch ( Exception e )
      {
        return uri.toString( );
      }
      finally
      {
        if ( stream != null )
        {
          try { stream.close( ); } catch ( IOException ignored ) { }
        }
      }
    }
    // An item with neither text nor URI may carry an intent, written out with the intent URI
    // scheme.
    Intent intent = item.getIntent( );
    if ( intent != null ) return intent.toUri( Intent.URI_INTENT_SCHEME );
    return "";
  }

  /**
   * eraseImage, eraseStroke and erasePath hide one item and push an undo action holding its index
   * and selected flag, so undo can show it again in the same selection state.
   */
  private void eraseImage( int i )
  {
    imageVisible.set( i, false );
    addAction( new HideShapeAction( i, imageSelected.get( i ) ) );
  }

  private void eraseStroke( int i )
  {
    strokeVisible.set( i, false );
    // The stroke action also records whether this stroke had the focus highlight.
    addAction( new ShowShapeAction( i, strokeSelected.get( i ), focusedShapeIndex == i ) );
  }

  private void erasePath( int i )
  {
    pathVisible.set( i, false );
    addAction( new LockShapeAction( i, pathSelected.get( i ) ) );
  }

  /**
   * Hides text item i with an undo step, taking care of the one being edited.
   */
  private void hideText( int i )
  {
    int selected = selectedIndex;
    // For the edited item, only non-empty text is deselected and recorded: deselect commits its
    // typing and hides it if it left the page. Empty text being edited is hidden without an undo
    // step.
    if ( i == selected )
    {
      if ( !textItems.get( selected ).isEmpty( ) )
      {
        deselect( true );
        addAction( new ShapeSelectAction( i, annotationSelected.get( i ) ) );
      }
      textVisible.set( i, false );
    }
    else
    {
      textVisible.set( i, false );
      addAction( new ShapeSelectAction( i, annotationSelected.get( i ) ) );
    }
  }

  // drawing the shapes
  private void drawShapes( )
  {
    // background image
    cacheCanvas.drawBitmap( backgroundBitmap, 0.0F, 0.0F, bitmapPaint );
    // all canvas items
    cacheCanvas.clipRect( pageBounds );
    // drawShapes renders every visible layer into cacheCanvas, the page-sized cacheBitmap, in page
    // coordinates without viewMatrix; saveUndoState wraps it in save and restore because the clip
    // set above would otherwise persist.
    List<Boolean>             vP = pathVisible;
    List<PathItem> PT = pathItems;
    List<Boolean>             vT = textVisible;
    List<TextItem>            TT = textItems;
    List<Boolean>             vI = imageVisible;
    List<ImageItem>           II = imageItems;
    List<Boolean>             vS = strokeVisible;
    List<StrokeItem>          SI = strokeItems;
    List<LayerInfo>           LL = layers;

    List<Integer>  xL = layerOrder;
    // Layers are visited in layerOrder, so later entries paint over earlier ones; hidden or
    // deleted layers are skipped.
    for ( int li = 0; li < layerCount; li++ )
    {
      LayerInfo l = LL.get( xL.get( li ) );
      if ( !l.visible || l.deleted ) continue;
      int layerOpacity = l.opacity;
      // With opacity under 255 the layer is drawn into an offscreen buffer and blended once at
      // that alpha, so overlapping items of the same layer do not darken each other. The matching
      // restore is after the item loop.
      if ( layerOpacity < 255 ) // layer opacity
      {
        // From Lollipop the flag-less overload is used; older releases get ALL_SAVE_FLAG.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
          cacheCanvas.saveLayerAlpha( pageBounds, layerOpacity );
        else
          cacheCanvas.saveLayerAlpha( pageBounds, layerOpacity, Canvas.ALL_SAVE_FLAG );
      }
      int            lS   = l.itemCount;
      List<Integer>  xLS  = l.itemIndices;
      List<Byte>     xLSi = l.itemTypes;

      for ( int xi = 0; xi < lS; xi++ )
      {
        int absIdx = xLS.get( xi );
        byte objectType = xLSi.get( xi );
        // item types: 1 path, 2 text, 3 stroke, 4 image
        switch ( objectType )
        {
          case 4:
            if ( vI.get( absIdx ) )
            {
              cacheCanvas.save( );
              cacheCanvas.concat( II.get( absIdx ).matrix );
              cacheCanvas.drawBitmap( II.get( absIdx ).bitmap, null, II.get( absIdx ).destRect, II.get( absIdx ).paint );
              cacheCanvas.restore( );
            }
            break;
          case 3:
            if ( vS.get( absIdx ) )
            {
              cacheCanvas.save( );
              // The focused stroke is drawn with the highlight paint, and its layer is recorded in
              // activeLineLayer, which addAction reads for undo types 7 to 12.
              if ( focusedShapeIndex == absIdx )
              {
                activeLineLayer = xL.get( li );
                SI.get( absIdx ).drawHighlighted( cacheCanvas, linePaint );

                // highlight the selected edge
                if ( caretIndex != -1 )
                {
                  // caretIndex is the first vertex of the highlighted edge; when it is the last
                  // vertex the edge wraps to vertex 0. With 4 points and caretIndex 3 the line
                  // runs from point 3 to point 0.
                  int iCP = caretIndex + 1;
                  PointF[] P = SI.get( absIdx ).points;

                  if ( iCP < SI.get( absIdx ).pointCount )
                    cacheCanvas.drawLine( P[caretIndex].x, P[caretIndex].y, P[iCP].x, P[iCP].y, caretPaint2 );
                  else
                    cacheCanvas.drawLine( P[caretIndex].x, P[caretIndex].y, P[0].x, P[0].y, caretPaint2 );
                }
              }
              else
              {
                SI.get( absIdx ).draw( cacheCanvas );
              }
              cacheCanvas.restore( );
            }
            break;
          case 1:
            if ( vP.get( absIdx ) )
            {
              cacheCanvas.save( );
              cacheCanvas.concat( PT.get( absIdx ).matrix );
              cacheCanvas.drawPath( PT.get( absIdx ).path, PT.get( absIdx ).paint );
              cacheCanvas.restore( );
            }
            break;
          case 2:
            if ( vT.get( absIdx ) )  // text item
            {
              // The edited text is drawn with its selection and caret, and its layer is recorded
              // in activeImageIndex, which addAction reads for undo types 24 to 30.
              if ( absIdx == selectedIndex )
              {
                activeImageIndex = xL.get( li );
                cacheCanvas.save( );
                TT.get( absIdx ).drawEditing( cacheCanvas, selectionMin, selectionMax, cursorPosition, selectionPaint, textPaint, editor.cursorVisible );
                cacheCanvas.restore( );
              }
              else
              {
                cacheCanvas.save( );
                TT.get( absIdx ).draw( cacheCanvas );
                cacheCanvas.restore( );
              }
            }
            break;
        }
      }

      if ( layerOpacity < 255 )
        cacheCanvas.restore( ); // restore opacity
    }
  }

  /**
   * Selects items whose bounding boxes lie inside the lasso bounds, marks them with their selected
   * paint, records one BatchSelectAction and updates the counters.
   */
  private void selectShapesWithin( )
  {
    // The lasso's bounding box is computed first; the tests below compare bounding boxes only, not
    // the traced shape itself.
    selectionTool.computeBounds( );
    List<Integer> gpI = new ArrayList<>( );
    List<Integer> tI  = new ArrayList<>( );
    List<Integer> iI  = new ArrayList<>( );
    List<Integer> sI  = new ArrayList<>( );

    // With nothing selected every contained item is taken; otherwise only items not yet selected
    // are added, so the counts can simply be summed.
    if ( selectedCount == 0 )
    {
      for ( int li = 0; li < layerCount; li++ )
      {
        LayerInfo l = layers.get( li );
        if ( l.deleted || !l.visible ) continue;
        // A layer is searched when it is visible, not deleted, and either editable or active.
        if ( !l.editable && !l.active ) continue;

        for ( int xi = 0; xi < l.itemCount; xi++ )
        {
          int absIdx = l.itemIndices.get( xi );
          byte objectType = l.itemTypes.get( xi );
          switch ( objectType )
          {
            case 2:
              // Empty text items are never selected.
              if ( !textItems.get( absIdx ).isEmpty( ) )
              {
                if ( textVisible.get( absIdx ) )
                {
                  if ( selectionTool.bounds.contains( textItems.get( absIdx ).bounds ) )
                  {
                    annotationSelected.set( absIdx, true );
                    setItemColor( absIdx );
                    tI.add( absIdx );
                  }
                }
              }
              break;
            case 1:
              if ( pathVisible.get( absIdx ) )
              {
                if ( selectionTool.bounds.contains( pathItems.get( absIdx ).bounds ) )
                {
                  pathSelected.set( absIdx, true );
                  setLinkTargetAlt( absIdx );
                  gpI.add( absIdx );
                }
              }
              break;
            case 3:
              if ( strokeVisible.get( absIdx ) )
              {
                if ( selectionTool.bounds.contains( strokeItems.get( absIdx ).bounds ) )
                {
                  strokeSelected.set( absIdx, true );
                  resetStroke( absIdx );
                  sI.add( absIdx );
                }
              }
              break;
            case 4:
              if ( imageVisible.get( absIdx ) )
              {
                if ( selectionTool.bounds.contains( imageItems.get( absIdx ).bounds ) )
                {
                  imageSelected.set( absIdx, true );
                  setShapeFillPaint( absIdx );
                  iI.add( absIdx );
                }
              }
              break;
          }
        }
      }
      // Nothing is recorded when no item was hit.
      if ( !gpI.isEmpty( ) || !tI.isEmpty( ) || !iI.isEmpty( ) || !sI.isEmpty( ) )
      {
        // The two trailing zeros are the selection counts before the action, which undo restores.
        addAction( new BatchSelectAction( gpI, tI, iI, sI, 0, 0 ) );
        if ( !sI.isEmpty( ) ) setShapeFocused( sI.get( sI.size( )-1 ) );
        // Example: 2 paths, 1 text, no images and 3 strokes give 6 selected items, 3 of them
        // shapes; the last stroke added becomes the focused one.
        updateSelectionState( gpI.size( ) + tI.size( ) + iI.size( ) + sI.size( ), sI.size( ), true );
      }
    }
    else // only select non-selected
    {
      for ( int li = 0; li < layerCount; li++ )
      {
        LayerInfo l = layers.get( li );
        if ( l.deleted || !l.visible ) continue;
        if ( !l.editable && !l.active ) continue;
        for ( int xi = 0; xi < l.itemCount; xi++ )
        {
          int absIdx = l.itemIndices.get( xi );
          byte objectType = l.itemTypes.get( xi );
          switch ( objectType )
          {
            case 2:
              if ( !textItems.get( absIdx ).isEmpty( ) )
              {
                if ( textVisible.get( absIdx ) )
                {
                  if ( !annotationSelected.get( absIdx ) )
                    if ( selectionTool.bounds.contains( textItems.get( absIdx ).bounds ) )
                    {
                      annotationSelected.set( absIdx, true );
                      setItemColor( absIdx );
                      tI.add( absIdx );
                    }
                }
              }
              break;
            case 1:
              if ( pathVisible.get( absIdx ) )
              {
                if ( !pathSelected.get( absIdx ) )
                  if ( selectionTool.bounds.contains( pathItems.get( absIdx ).bounds ) )
                  {
                    pathSelected.set( absIdx, true );
                    setLinkTargetAlt( absIdx );
                    gpI.add( absIdx );
                  }
              }
              break;
            case 3:
              if ( strokeVisible.get( absIdx ) )
              {
                if ( !strokeSelected.get( absIdx ) )
                  if ( selectionTool.bounds.contains( strokeItems.get( absIdx ).bounds ) )
                  {
                    strokeSelected.set( absIdx, true );
                    resetStroke( absIdx );
                    sI.add( absIdx );
                  }
              }
              break;
            case 4:
              if ( imageVisible.get( absIdx ) )
              {
                if ( !imageSelected.get( absIdx ) )
                  if ( selectionTool.bounds.contains( imageItems.get( absIdx ).bounds ) )
                  {
                    imageSelected.set( absIdx, true );
                    setShapeFillPaint( absIdx );
                    iI.add( absIdx );
                  }
              }
              break;
          }
        }
      }
      if ( !gpI.isEmpty( ) || !tI.isEmpty( ) || !iI.isEmpty( ) || !sI.isEmpty( ) )
      {
        // The previous counts go into the action so undo can return to them.
        addAction( new BatchSelectAction( gpI, tI, iI, sI, selectedCount, selectedShapeCount ) );
        if ( !sI.isEmpty( ) ) setShapeFocused( sI.get( sI.size( )-1 ) );
        // Example: 4 already selected with 1 shape, plus 2 paths and 1 stroke, gives 7 items and 2
        // shapes.
        updateSelectionState( selectedCount + gpI.size( ) + tI.size( ) + iI.size( ) + sI.size( ), selectedShapeCount + sI.size( ), true );
      }
    }
  }

  /**
   * Same as selectShapesWithin, but an item is taken when its bounding box merely intersects the
   * lasso bounds.
   */
  private void selectShapesIntersecting( )
  {
    selectionTool.computeBounds( );
    List<Integer> gpI = new ArrayList<>( );
    List<Integer> tI  = new ArrayList<>( );
    List<Integer> iI  = new ArrayList<>( );
    List<Integer> sI  = new ArrayList<>( );

    if ( selectedCount == 0 )
    {
      for ( int li = 0; li < layerCount; li++ )
      {
        LayerInfo l = layers.get( li );
        if ( l.deleted || !l.visible ) continue;
        if ( !l.editable && !l.active ) continue;
        for ( int xi = 0; xi < l.itemCount; xi++ )
        {
          int absIdx = l.itemIndices.get( xi );
          byte objectType = l.itemTypes.get( xi );
          switch ( objectType )
          {
            case 2:
              if ( !textItems.get( absIdx ).isEmpty( ) )
              {
                if ( textVisible.get( absIdx ) )
                {
                  // RectF.intersects needs a non-empty overlap, so boxes that only touch along an
                  // edge are not selected.
                  if ( RectF.intersects( selectionTool.bounds, textItems.get( absIdx ).bounds ) )
                  {
                    annotationSelected.set( absIdx, true );
                    setItemColor( absIdx );
                    tI.add( absIdx );
                  }
                }
              }
              break;
            case 1:
              if ( pathVisible.get( absIdx ) )
              {
                if ( RectF.intersects( selectionTool.bounds, pathItems.get( absIdx ).bounds ) )
                {
                  pathSelected.set( absIdx, true );
                  setLinkTargetAlt( absIdx );
                  gpI.add( absIdx );
                }
              }
              break;
            case 3:
              if ( strokeVisible.get( absIdx ) )
              {
                if ( RectF.intersects( selectionTool.bounds, strokeItems.get( absIdx ).bounds ) )
                {
                  strokeSelected.set( absIdx, true );
                  resetStroke( absIdx );
                  sI.add( absIdx );
                }
              }
              break;
            case 4:
              if ( imageVisible.get( absIdx ) )
              {
                if ( RectF.intersects( selectionTool.bounds, imageItems.get( absIdx ).bounds ) )
                {
                  imageSelected.set( absIdx, true );
                  setShapeFillPaint( absIdx );
                  iI.add( absIdx );
                }
              }
              break;
          }
        }
      }
      if ( !gpI.isEmpty( ) || !tI.isEmpty( ) || !iI.isEmpty( ) || !sI.isEmpty( ) )
      {
        addAction( new BatchSelectAction( gpI, tI, iI, sI, 0, 0 ) );
        if ( !sI.isEmpty( ) ) setShapeFocused( sI.get( sI.size( )-1 ) );
        updateSelectionState( gpI.size( ) + tI.size( ) + iI.size( ) + sI.size( ), sI.size( ), true );
      }
    }
    else // only select non-selected
    {
      for ( int li = 0; li < layerCount; li++ )
      {
        LayerInfo l = layers.get( li );
        if ( l.deleted || !l.visible ) continue;
        if ( !l.editable && !l.active ) continue;

        for ( int xi = 0; xi < l.itemCount; xi++ )
        {
          int absIdx = l.itemIndices.get( xi );
          byte objectType = l.itemTypes.get( xi );
          switch ( objectType )
          {
            case 2:
              if ( !textItems.get( absIdx ).isEmpty( ) )
              {
                if ( textVisible.get( absIdx ) )
                {
                  if ( !annotationSelected.get( absIdx ) )
                  {
                    if ( RectF.intersects( selectionTool.bounds, textItems.get( absIdx ).bounds ) )
                    {
                      annotationSelected.set( absIdx, true );
                      setItemColor( absIdx );
                      tI.add( absIdx );
                    }
                  }
                }
              }
              break;
            case 1:
              if ( pathVisible.get( absIdx ) )
              {
                if ( !pathSelected.get( absIdx ) )
                {
                  if ( RectF.intersects( selectionTool.bounds, pathItems.get( absIdx ).bounds ) )
                  {
                    pathSelected.set( absIdx, true );
                    setLinkTargetAlt( absIdx );
                    gpI.add( absIdx );
                  }
                }
              }
              break;
            case 3:
              if ( strokeVisible.get( absIdx ) )
              {
                if ( !strokeSelected.get( absIdx ) )
                {
                  if ( RectF.intersects( selectionTool.bounds, strokeItems.get( absIdx ).bounds ) )
                  {
                    strokeSelected.set( absIdx, true );
                    resetStroke( absIdx );
                    sI.add( absIdx );
                  }
                }
              }
              break;
            case 4:
              if ( imageVisible.get( absIdx ) )
              {
                if ( !imageSelected.get( absIdx ) )
                {
                  if ( RectF.intersects( selectionTool.bounds, imageItems.get( absIdx ).bounds ) )
                  {
                    imageSelected.set( absIdx, true );
                    setShapeFillPaint( absIdx );
                    iI.add( absIdx );
                  }
                }
              }
              break;
          }
        }
      }
      if ( !gpI.isEmpty( ) || !tI.isEmpty( ) || !iI.isEmpty( ) || !sI.isEmpty( ) )
      {
        addAction( new BatchSelectAction( gpI, tI, iI, sI, selectedCount, selectedShapeCount ) );
        if ( !sI.isEmpty( ) ) setShapeFocused( sI.get( sI.size( )-1 ) );
        updateSelectionState( selectedCount + gpI.size( ) + tI.size( ) + iI.size( ) + sI.size( ), selectedShapeCount + sI.size( ), true );
      }
    }
  }

    /**
     * While set, applyTransform skips the minimum-scale clamp and ignores the scale factor.
     */
    public boolean zoomLocked;
    /**
     * overlayCanvas draws into outputBitmap and cacheCanvas2 into overlayBitmap; both are rebuilt
     * by rebuildCaches.
     */
    Canvas overlayCanvas, cacheCanvas2;
    RectF clipRect = new RectF();
    /**
     * Half side, in page units, of the eraser and point-pick square; set by updateScaleFactor.
     */
    float scaleFactor;
    public int cursorPosition;         // Caret position in the focused TextItem
    // Indexes refer to the global items lists, not to a specific layer
    // Value: -1 = none
    public int selectedIndex = -1;     // Focused TextItem index
    Uri imageUri;
    /**
     * Result class of the last stroke handled by applyShapeTool: 1 after a delete gesture that hit
     * something, 2 after a select gesture that selected something, 3 for a plain path or a dropped
     * stroke, otherwise the recognised shape kind.
     */
    int shapeCount;
    /**
     * Zoom factor of viewMatrix. 0 until the first resetPageTransform, which takes that as the
     * signal to build the initial view.
     */
    public float pageScale = 0f;
    /**
     * Text styles; editor.typewriterIndex and textTypewriterIndices index into this list.
     */
    List<TextBlock> textBlocks;             // Text blocks in the page
    public float rotationAngle = 0.0f;
    List<Boolean> annotationSelected = new ArrayList<>();       // true = a TextItem is selected
    List<Boolean> pathSelected = new ArrayList<>();             // true = a PathItem is selected
    List<Boolean> strokeSelected = new ArrayList<>();           // true = a StrokeItem is selected
    /**
     * Matrix of the edited text when it was selected or last moved; commitMove compares against it
     * to detect a move, and saveToFile stores it.
     */
    Matrix pageMatrix = new Matrix();
    /**
     * Ordered copy of the EditText selection, refreshed by onSelectionChanged and the TextWatcher.
     */
    int selectionMin = 0, selectionMax = 0;
    /**
     * lastPoints, originalPointCount and hasSelection hold a polyline's points, point count and
     * closed flag before an edit, used as the before state of a PolylineEdit.
     */
    PointF[] lastPoints;
    int originalPointCount;
    boolean hasSelection;
    /**
     * First vertex of the highlighted edge of the focused stroke, or -1 for no highlight.
     */
    int caretIndex = -1;
    RectF boundsBuffer = new RectF();
    float defaultSize;
    /**
     * initialSize is the left margin and defaultSize the right margin, in screen pixels, used when
     * the page position is clamped; both start at pageMargin.
     */
    float initialSize = defaultSize = AppSettings.pageMargin;
    /**
     * bottomMargin and defaultSpacing are the bottom and top margins of the page area;
     * updateMargins recomputes them.
     */
    float bottomMargin = AppSettings.bottomMargin;
    float defaultSpacing = AppSettings.topMargin;
    /**
     * Product of all incremental matrices transformItems applied to the selection since
     * beginMatrixEdit; commitEdits records it as one EditSnapshot.
     */
    private Matrix accumulatedMatrix = new Matrix();
    /**
     * linePaint draws the focused stroke, caretPaint2 its highlighted edge, selectionPaint the
     * text selection outline, and caretPaint the eraser circle.
     */
    private Paint linePaint = new Paint(), caretPaint2 = new Paint(), selectionPaint = new Paint(), caretPaint = new Paint();
    /**
     * bitmapPaint2 is the normal image paint; handlePaint is a grey, half-transparent copy marking
     * selected images.
     */
    private Paint bitmapPaint2, handlePaint;
    /**
     * Per path index during a partial erase: 0 if untouched, otherwise one more than its slot in
     * boundaryFlags and opTypes.
     */
    private int[] eraseIndices;
    /**
     * activeCount of each partially erased path before the erase, in the same slot order as
     * boundaryFlags.
     */
    private List<Integer> opTypes = new ArrayList<>();
    /**
     * The tops of the stacks are their last elements; undoCount and redoCount mirror their sizes
     * and are the counters the rest of the class uses.
     */
    private List<EditAction> undoStack = new ArrayList<>(), redoStack = new ArrayList<>();
    /**
     * Posted one second after the last typing so the text is recorded as an undo step once the
     * user pauses.
     */
    private Runnable deferredSelect = new Runnable() {
        @Override
        public void run() {
            if (PageView.this.selectedIndex != -1)
                commitPageChange();
        }
    };

    /**
     * Draws all visible layers through viewMatrix onto the given canvas, like drawShapes but with
     * the view transform and a saved clip; renderRegion uses it for region snapshots.
     */
    private void drawContent(Canvas canvas) {
        // The view matrix is concatenated without a save, so it stays on the caller's canvas after
        // the call.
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
        while (layerIdx < layerCount) {
            LayerInfo layer = layers.get(order.get(layerIdx));
            boolean renderLayer = layer.visible && !layer.deleted;
            if (renderLayer) {
                int alpha = layer.opacity;
                // Same per-layer opacity grouping as drawShapes; the layer is blended once and
                // restored after its items.
                if (alpha < 255) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        canvas.saveLayerAlpha(pageBounds, alpha);
                    } else {
                        canvas.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
                    }
                }
                int itemCount = layer.itemCount;
                List<Integer> keys = layer.itemIndices;
                List<Byte> kinds = layer.itemTypes;
                for (int i = 0; i < itemCount; i++) {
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
                                    activeImageIndex = order.get(layerIdx);
                                    canvas.save();
                                    items2.get(index).drawEditing(canvas, selectionMin, selectionMax, cursorPosition, selectionPaint, textPaint, editor.cursorVisible);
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
                                // As in drawShapes, the focused stroke gets the highlight and the
                                // edge from caretIndex to the next vertex, wrapping to vertex 0.
                                if (focusedShapeIndex == index) {
                                    activeLineLayer = order.get(layerIdx);
                                    items4.get(index).drawHighlighted(canvas, linePaint);
                                    int nextIdx = caretIndex;
                                    if (nextIdx != -1) {
                                        nextIdx++;
                                        PointF[] pts = items4.get(index).points;
                                        if (nextIdx < items4.get(index).pointCount) {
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

    /**
     * Text style for new text items, picked by editor.typewriterIndex.
     */
    private TextBlock getTypewriter() {
        return textBlocks.get(editor.typewriterIndex);
    }

    /**
     * addAction calls clearPending first and this last, so after any new action the popup is
     * closed and toolbarShown is false.
     */
    private void clearOverlays() {
        editor.toolbarShown = false;
    }

    /**
     * Dismisses the editor's popup if it is showing.
     */
    private void clearPending() {
        if (editor.popupWindow.isShowing()) {
            editor.popupWindow.dismiss();
        }
        editor.toolbarShown = true;
    }

    /**
     * Builds one StrokeStateAction covering every path partially erased during the gesture, so a
     * whole erase undoes in one step.
     */
    private void recordStrokeState() {
        if (!eraseMode) {
            // boundaryFlags has one entry per path that lost a point, so its size is the number of
            // paths in the action.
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
                    // eraseIndices was sized to pathCount in beginErase; a positive value marks a
                    // touched path and, minus one, its slot in boundaryFlags and opTypes.
                    if (eraseIndices[i] > 0) {
                        pathItems.get(i).updateBounds();
                        indices[idx] = i;
                        // Old flags come from the snapshot taken when the path first lost a point,
                        // new flags from its current state; opTypeArr and versions hold the point
                        // counts before and after.
                        oldFlags[idx] = boundaryFlags.get(eraseIndices[i] - 1).clone();
                        newFlags[idx] = pathItems.get(i).present.clone();
                        opTypeArr[idx] = opTypes.get(eraseIndices[i] - 1).intValue();
                        versions[idx] = pathItems.get(i).activeCount;
                        selected[idx] = pathSelected.get(i);
                        // A path with no points left is hidden; if it was selected it is also
                        // deselected, gets its normal paint back and the selection count drops by
                        // one.
                        if (versions[idx] == 0) {
                            pathVisible.set(i, false);
                            if (selected[idx]) {
                                pathSelected.set(i, false);
                                clearPathAt(i);
                                updateSelectionState(selectedCount - 1, selectedShapeCount, true);
                            }
                        }
                        idx++;
                    }
                }
                // Nothing is recorded in whole-item erase mode, where every hidden item already
                // got its own action.
                addAction(new StrokeStateAction(count, indices, oldFlags, newFlags, opTypeArr, versions, selected));
                invalidate();
            }
        }
    }

    /**
     * Classifies the stroke traced in selectionTool at the current zoom, with the current pen's
     * width and colour, then commits it through applyShapeTool.
     */
    private RectF updateShapeBounds() {
        shapeRecognizer.analyze(pageScale, recognizeShapes, editor.shapeStraightening, deleteGesture, selectGesture, editor.calligraphicStroke, groups.get(editor.currentPenIndex).width, groups.get(editor.currentPenIndex).getColor());
        return applyShapeTool(shapeRecognizer);
    }

    /**
     * Example: baseSize 50 at pageScale 2 gives a half side of 25 page units, so the eraser keeps
     * its on-screen size at any zoom.
     */
    private void updateScaleFactor() {
        scaleFactor = baseSize / pageScale;
    }

    /**
     * Commits a classified stroke. Kind 1 is a delete gesture and kind 2 a select gesture; either
     * one that hits nothing is stored as an ordinary path. Kind 3 adds a path and other kinds add
     * a recognised stroke shape. Returns the bounds to redraw, or null when there is nothing new
     * to draw.
     */
    private RectF applyShapeTool(StrokeRecognizer tool) {
        int result = tool.kind;
        if (result == 1) {
            shapeCount = result;
            List<Integer> pathHits = new ArrayList<>();
            List<Integer> textHits = new ArrayList<>();
            List<Integer> imageHits = new ArrayList<>();
            List<Integer> strokeHits = new ArrayList<>();
            // Only the active layer is searched.
            LayerInfo layer = layers.get(activeLayerIndex);
            int pathCount = 0;
            int textCount = 0;
            int imageCount = 0;
            int strokeCount = 0;
            // Only items of the active layer are tested. Each kind is tested only on frames where
            // AppSettings.gestureDeleteRule is a multiple of its divisor: 2 for paths, 3 for text, 5
            // for images, 7 for strokes. Hit items are hidden at once and collected into one undo
            // step.
            for (int i = 0; i < layer.itemCount; i++) {
                int index = layer.itemIndices.get(i);
                byte kind = layer.itemTypes.get(i);
                if (kind != 1) {
                    if (kind != 2) {
                        if (kind != 3) {
                            if (kind == 4 && imageVisible.get(index)) {
                                if ((AppSettings.gestureDeleteRule % 5) == 0 &&
                                        RectF.intersects(selectionTool.bounds, imageItems.get(index).bounds)) {
                                    imageHits.add(index);
                                    imageCount++;
                                    imageVisible.set(index, false);
                                }
                            }
                        } else if (strokeVisible.get(index)) {
                            if ((AppSettings.gestureDeleteRule % 7) == 0 &&
                                    RectF.intersects(selectionTool.bounds, strokeItems.get(index).bounds)) {
                                strokeHits.add(index);
                                strokeCount++;
                                strokeVisible.set(index, false);
                            }
                        }
                    } else if (textVisible.get(index)) {
                        if ((AppSettings.gestureDeleteRule % 3) == 0 &&
                                RectF.intersects(selectionTool.bounds, textItems.get(index).bounds)) {
                            textHits.add(index);
                            textCount++;
                            textVisible.set(index, false);
                        }
                    }
                } else if (pathVisible.get(index)) {
                    if ((AppSettings.gestureDeleteRule % 2) == 0 &&
                            RectF.intersects(selectionTool.bounds, pathItems.get(index).bounds)) {
                        pathHits.add(index);
                        pathCount++;
                        pathVisible.set(index, false);
                    }
                }
            }
            // Everything hidden by the gesture becomes one undo step, and the trace itself is
            // discarded.
            if (((pathCount + textCount) + imageCount) + strokeCount > 0) {
                addAction(new ItemVisibilityAction(pathCount, pathHits, textCount, textHits, imageCount, imageHits, strokeCount, strokeHits));
                editor.toolsToolbar.flashErase();
                selectionTool.clear();
                invalidate();
                return null;
            }
            // No hit: the gesture trace is turned into a PathItem built from selectionTool.
            tool.kind = 3;
            (tool.builder = new PathItem()).attach(selectionTool);
        } else if (result == 2) {
            // A select gesture that selects something switches to mode 3 and discards the trace.
            selectShapesWithin();
            if (selectedCount > 0) {
                hasEdits = true;
                shapeCount = 2;
                setActivity((byte) 3);
                editor.toolsToolbar.flashSelect();
                selectionTool.clear();
                invalidate();
                return null;
            }
            tool.kind = 3;
            (tool.builder = new PathItem()).attach(selectionTool);
        }
        // The delete branch's local counters end with their block, so pathCount here is the field.
        if (tool.kind == 3) {
            shapeCount = 3;
            // A path entirely outside the page is dropped.
            if (RectF.intersects(pageBounds, tool.builder.bounds)) {
                pathPenIndices.add(Integer.valueOf(editor.currentPenIndex));
                pathItems.add(tool.builder);
                // The count is raised before addLayerOp, so pathCount - 1 is the new path's index
                // in every list.
                pathCount++;
                pathSelected.add(Boolean.FALSE);
                pathVisible.add(Boolean.TRUE);
                selectionTool.clear();
                invalidate();
                // Registering in the active layer puts the path on top of that layer's drawing
                // order.
                addLayerOp((byte) 1, pathCount - 1);
                addAction(new LayerShowAction(pathCount - 1));
                return tool.bounds;
            }
            selectionTool.clear();
            return null;
        }
        // Any other kind is a recognised stroke item, kept only if it reaches the page.
        if (RectF.intersects(pageBounds, tool.result.bounds)) {
            shapeCount = tool.kind;
            strokeItems.add(tool.result);
            strokeCount++;
            strokeSelected.add(Boolean.FALSE);
            strokeVisible.add(Boolean.TRUE);
            selectionTool.clear();
            invalidate();
            addLayerOp((byte) 3, strokeCount - 1);
            // TextAction is the undo step for a new stroke; addAction's redo cleanup treats type 4
            // actions of this class as strokes.
            addAction(new TextAction(strokeCount - 1));
            editor.propertiesToolbar.showIcon(tool.kind);
            return tool.bounds;
        }
        // A recognised stroke outside the page is dropped.
        shapeCount = 3;
        selectionTool.clear();
        return null;
    }

    // Compares the angles that p and r make with s, as seen from q
    private short orientation(PointF p, PointF q, PointF r, PointF s) {
        // A zero distance from q decides at once: p equal to q gives 1, r or s equal to q gives
        // -1.
        float pq = GeometryUtil.distance(q, p);
        if (pq == 0f) {
            return 1;
        }
        float qr = GeometryUtil.distance(q, r);
        if (qr == 0f) {
            return -1;
        }
        float qs = GeometryUtil.distance(q, s);
        if (qs == 0f) {
            return -1;
        }
        float ps = GeometryUtil.distanceSquared(p, s);
        float rs = GeometryUtil.distanceSquared(r, s);
        // By the law of cosines each side equals minus the cosine of an angle at q: angle r-q-s on
        // the left, angle p-q-s on the right. So 1 means s lies at a smaller angle from r than
        // from p.
        if ((rs - (qs * qs) - (qr * qr)) / ((2f * qs) * qr) < (ps - (qs * qs) - (pq * pq)) / ((2f * qs) * pq)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Ends a selection: every selected item is deselected, items moved completely off the page are
     * hidden, the rest get their normal paint back, and one SelectionAction records both lists for
     * undo.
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
                // An item that no longer intersects the page is hidden instead of kept off-screen.
                if (!RectF.intersects(pageBounds, item.bounds)) {
                    hiddenPathIndices.add(i);
                    pathVisible.set(i, Boolean.FALSE);
                } else {
                    // clearPathAt puts the pen's normal paint back on the path.
                    clearPathAt(i);
                }
            }
        }

        // The text lists are bounded by textItemCount.
        for (int i = 0; i < textItemCount; ++i) {
            if (annotationSelected.get(i)) {
                TextItem item = textItems.get(i);
                annotationSelected.set(i, Boolean.FALSE);
                textIndices.add(i);
                if (!RectF.intersects(pageBounds, item.bounds)) {
                    hiddenTextIndices.add(i);
                    textVisible.set(i, Boolean.FALSE);
                } else {
                    // clearStampAt refreshes the text item's drawing state.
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
                    // clearTextAt restores bitmapPaint2, the normal image paint, on image i.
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
                    // clearDrawingAt reactivates the stroke's drawing.
                    clearDrawingAt(i);
                }
            }
        }

        // The focus and the counters are cleared before the toolbars refresh, so they show an
        // empty selection.
        focusedShapeIndex = -1;
        updateSelectionState(0, 0, true);

        if (editor != null) {
            editor.refreshUi();
        }

        scratchMatrix.reset();

        // Nothing is recorded when nothing was selected.
        if (!pathIndices.isEmpty() || !textIndices.isEmpty() || !imageIndices.isEmpty() || !strokeIndices.isEmpty()) {
            addAction(new SelectionAction(pathIndices, textIndices, imageIndices, strokeIndices,
                    hiddenPathIndices, hiddenTextIndices, hiddenImageIndices, hiddenStrokeIndices));
        }
    }

    /**
     * Drops everything the view holds, after which it cannot be used again.
     */
    void releaseResources() {
        // The callbacks are removed before their fields are nulled, because removeCallbacks needs
        // the same Runnable instances.
        removeCallbacks(caretBlinker);
        removeCallbacks(deferredSelect);
        if (editCallback != null) {
            editCallback.release();
        }
        // The counters are zeroed so any loop bounded by them runs no iterations.
        layerCount = 0;
        imageCount = 0;
        strokeCount = 0;
        pathCount = 0;
        textItemCount = 0;
        undoCount = 0;
        redoCount = 0;
        imageSelected = null;
        strokeSelected = null;
        pathSelected = null;
        annotationSelected = null;
        undoStack = null;
        redoStack = null;
        caretBlinker = null;
        deferredSelect = null;
        if (selectionTool != null) {
            selectionTool.recycle();
            selectionTool = null;
        }
        shapeRecognizer = null;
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
        pageRotation = null;
        eraseIndices = null;
        imageUri = null;
        editor = null;
        boundsBuffer = null;
        // Bitmaps are recycled, not only dropped, to free their pixel memory at once.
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

    /**
     * Restores view, selection and history state in exactly the order saveToFile writes it. The
     * counts and item lists must already be loaded, because the per-item flag loops run to
     * pathCount, textItemCount, imageCount and strokeCount.
     */
    void loadFromFile(String path) {
        try {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            byte[] magic = new byte[8];
            // A short read of the 8-byte header is treated like a wrong header.
            if (stream.read(magic) != 8 || !Arrays.equals(magic, AppSettings.fileHeader)) {
                stream.close();
                throw new IOException("Incorrect file header.");
            }
            // The file's version is passed to EditAction.read so older action layouts can be read.
            int version = stream.readInt();
            float[] matrixVals = new float[9];
            for (int i = 0; i < 9; i++) {
                matrixVals[i] = stream.readFloat();
            }
            viewMatrix.setValues(matrixVals);
            pageScale = stream.readFloat();
            // Sine first, then cosine, the order saveToFile writes them.
            pageRotation = new Pen.Bounds(stream.readFloat(), stream.readFloat());
            rotationAngle = pageRotation.getAngle();
            // The flag lists are refilled from the file; each selected item also gets its selected
            // paint back.
            pathSelected.clear();
            imageSelected.clear();
            annotationSelected.clear();
            strokeSelected.clear();
            for (int i = 0; i < pathCount; i++) {
                boolean selected = stream.readBoolean();
                pathSelected.add(selected);
                if (selected) setLinkTargetAlt(i);
            }
            // A text being edited is followed by its matrix, baseline text, caret and selection
            // range.
            selectedIndex = stream.readInt();
            if (selectedIndex != -1) {
                for (int i = 0; i < 9; i++) {
                    matrixVals[i] = stream.readFloat();
                }
                pageMatrix = new Matrix();
                pageMatrix.setValues(matrixVals);
                clipboardText = stream.readUTF();
                cursorPosition = stream.readInt();
                selectionMin = stream.readInt();
                selectionMax = stream.readInt();
            }
            for (int i = 0; i < textItemCount; i++) {
                boolean selected = stream.readBoolean();
                annotationSelected.add(selected);
                // The edited item keeps its own paint; other selected texts get the default text
                // colour.
                if (selected && selectedIndex != i) setItemColor(i);
            }
            for (int i = 0; i < imageCount; i++) {
                boolean selected = stream.readBoolean();
                imageSelected.add(selected);
                // Every image gets a paint: the grey one if selected, the normal one otherwise.
                if (selected) setShapeFillPaint(i);
                else clearTextAt(i);
            }
            // With a focused stroke, its pre-edit snapshot comes before the stroke flags;
            // otherwise the stroke flags follow directly.
            focusedShapeIndex = stream.readInt();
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
            // The counters are stored as saved, not recounted from the flags.
            selectedCount = stream.readInt();
            selectedShapeCount = stream.readInt();
            hasEdits = stream.readBoolean();
            // Undo and redo stacks are replaced, each preceded by its count.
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
            // sneakyRethrow lets checked exceptions such as IOException leave a method that does
            // not declare them.
            throw sneakyRethrow(th);
        }
    }

    void updateMargins() {
        if (editor.sidePanelVisible) {
            // When leftHanded equals mirrored, the column gap is added to initialSize; otherwise
            // it goes to defaultSize. With pageMargin 20 and sidePanelWidth 60 that gives 80 and 20, or
            // 20 and 80.
            if (editor.leftToRight && editor.sidePanelOnLeft || (!editor.leftToRight && !editor.sidePanelOnLeft)) {
                initialSize = AppSettings.pageMargin + AppSettings.sidePanelWidth;
                defaultSize = AppSettings.pageMargin;
            } else {
                defaultSize = (initialSize = AppSettings.pageMargin) + AppSettings.sidePanelWidth;
            }
        } else {
            defaultSize = initialSize = AppSettings.pageMargin;
        }
        // The bottom margin grows by the bottom bar's height while the bar is visible; the top
        // margin is always topMargin.
        bottomMargin = AppSettings.bottomMargin;
        defaultSpacing = AppSettings.topMargin;
        if (editor.bottomBar.getVisibility() == View.VISIBLE) {
            bottomMargin += editor.bottomBar.getHeight();
        }
    }

    public boolean eraseMode; // erase whole items instead of single path points
    /**
     * Sum of the pressures of the samples waiting in pointXs; addStrokeSamples divides it when it
     * emits a point.
     */
    private float lastPressure;
    /**
     * Bounds returned by the last continueStroke, or null.
     */
    RectF hoverBounds;
    public int startIndex;
    /**
     * Smallest pageScale allowed, at which the page width fills the screen between the side
     * margins.
     */
    private float minScale;
    List<Integer> secondaryIndices;
    /**
     * Holds viewMatrix followed by contentMatrix, used by applyTransform to predict where the page
     * will be.
     */
    private final Matrix inverseMatrix2 = new Matrix();
    float[] touchPoint = new float[2]; // container for an X, Y point
    /**
     * True while cacheBitmap holds a snapshot from saveUndoState; clearing it makes the next pan
     * take a fresh snapshot.
     */
    boolean actionPending = false;
    private List<boolean[]> boundaryFlags = new ArrayList<>(); // point flags of paths before erasing, for undo

    /**
     * Bakes the transforms applied during a selection gesture into the selected items and records
     * them as one EditSnapshot; does nothing when accumulatedMatrix is still identity.
     */
    void commitEdits() {
        // The identity test skips gestures that did not move anything.
        if (!accumulatedMatrix.isIdentity()) {
            for (int i = 0; i < pathCount; i++)
                if (pathSelected.get(i))
                    pathItems.get(i).applyMatrix();
            for (int i = 0; i < textItemCount; i++)
                if (annotationSelected.get(i))
                    textItems.get(i).applyMatrix();
            for (int i = 0; i < imageCount; i++)
                if (imageSelected.get(i))
                    imageItems.get(i).applyMatrix();
            for (int i = 0; i < strokeCount; i++)
                if (strokeSelected.get(i)) {
                    strokeItems.get(i).applyMatrix();
                    strokeItems.get(i).updateBounds();
                }
            // The focused stroke's highlight widths and the selection menu follow the transformed
            // stroke.
            if (focusedShapeIndex != -1) {
                setStrokeWidth(focusedShapeIndex);
                editor.updateSelectionMenu();
            }
            // create and add the corresponding undo step
            addAction(new EditSnapshot(pathSelected, pathCount, annotationSelected, textItemCount, imageSelected, imageCount, strokeSelected, strokeCount, accumulatedMatrix));
        }
    }

    /**
     * Starts a pen stroke: selectionTool gets the view matrix, the pen gets the page rotation, and
     * inverseMatrix is refreshed so screen points can be mapped into page coordinates.
     */
    void startStroke(MotionEvent event, boolean continueNow) {
        pointXs.clear();
        pointYs.clear();
        // selectionTool draws with the same view transform as the page.
        selectionTool.matrix.set(viewMatrix);
        touchState = 5;
        groups.get(editor.currentPenIndex).rotation = pageRotation;
        viewMatrix.invert(inverseMatrix);
        // A finger stroke is recognised only after the first events, so those events buffered in
        // pendingEvents are replayed in order.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            // replay the events collected before the stroke was recognised
            int size = pendingEvents.size();
            if (size > 0) {
                // The first buffered event seeds the timing window and the first sample directly,
                // without collapsing.
                MotionEvent first = pendingEvents.get(0);
                groups.get(editor.currentPenIndex).rotation = pageRotation;
                lastEventTime = first.getEventTime();
                touchPoint[0] = first.getX(0);
                touchPoint[1] = first.getY(0);
                inverseMatrix.mapPoints(touchPoint);
                pointXs.add(touchPoint[0]);
                pointYs.add(touchPoint[1]);
                lastPressure = first.getPressure();
                // The remaining buffered events go through the normal sample collapsing.
                for (int i = 1; i < size; i++) {
                    addStrokeSamples(pendingEvents.get(i));
                }
                // continueNow hands the current event to continueStroke; otherwise it is treated
                // as one more sample.
                if (continueNow) {
                    continueStroke(event);
                } else {
                    addStrokeSamples(event);
                }
            }
        } else {
            // A stylus starts with the current event as the first sample.
            lastEventTime = event.getEventTime();
            touchPoint[0] = event.getX(0);
            touchPoint[1] = event.getY(0);
            inverseMatrix.mapPoints(touchPoint);
            pointXs.add(touchPoint[0]);
            pointYs.add(touchPoint[1]);
            lastPressure = event.getPressure();
        }
    }

    /**
     * Pushes a new undo step: refreshes the affected layer in the side panel, discards everything
     * only reachable through redo, and resets the history bar to n / n.
     */
    public void addAction(EditAction action) {
        // A new action invalidates the pan snapshot and closes the popup before anything else.
        actionPending = false;
        clearPending();
        // The layer marked as changed depends on the action type: image-frame types use
        // activeImageIndex, the 7 to 12 range uses activeLineLayer and types 13, 15, 19 and 32 to 35
        // notify all layers.
        if (editor.trackChanges)
            switch (action.type) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    editor.refreshLayer(activeLineLayer);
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
                    editor.refreshLayer(activeImageIndex);
                    break;
                default:
                    editor.refreshLayer(activeLayerIndex);
                    break;
            }
        // undoCount is kept equal to undoStack's size.
        undoStack.add(action);
        undoCount++;
        for (int i = 0; i < redoCount; i++) { // the items only reachable by redo are discarded
            try {
                // Redo steps that created items (1 image, 3 compound, 4 stroke, 5 path, 6 text)
                // have their items hidden and discarded, since they can no longer be redone. A
                // failing cast or index is ignored.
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
        // The redo stack is emptied only after all its items are discarded.
        redoStack.clear();
        redoCount = 0;
        // The bar's maximum and position both become undoCount, because nothing is left to redo.
        editor.historyBar.setMax(undoCount);
        editor.historyPosition = undoCount;
        editor.historyBar.setProgress(undoCount);
        editor.historyBar.setText(undoCount + " / " + undoCount);
        clearOverlays();
    }

    /**
     * Adds the event's point to the traced stroke and commits it. New content is drawn straight
     * onto pageBitmap, which in pen mode holds the active layer and everything below it, and then
     * pageBitmap and overlayBitmap are composited into outputBitmap.
     */
    void continueStroke(MotionEvent event) {
        // In image-frame mode the trace is closed into a frame and an image is imported into it.
        if (drawingFrame) {
            long eventTime = event.getEventTime();
            float pressure = event.getPressure(0);
            touchPoint[0] = event.getX(0);
            touchPoint[1] = event.getY(0);
            inverseMatrix.mapPoints(touchPoint);
            selectionTool.addPoint(new PointF(touchPoint[0], touchPoint[1]), pressure, eventTime);
            // Closing the outline makes the frame a closed shape before its bounds are used.
            selectionTool.close();
            // On success the new image, the last image item, is drawn with the active layer's
            // opacity.
            if (importImageFrame()) {
                int alpha = layers.get(activeLayerIndex).opacity;
                if (alpha < 255) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pageCanvas.saveLayerAlpha(pageBounds, alpha);
                    } else {
                        pageCanvas.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
                    }
                }
                // The new item is always the last of its list.
                int last = imageCount - 1;
                pageCanvas.save();
                pageCanvas.concat(viewMatrix);
                pageCanvas.clipRect(pageBounds);
                pageCanvas.concat(imageItems.get(last).matrix);
                pageCanvas.drawBitmap(imageItems.get(last).bitmap, null, imageItems.get(last).destRect, imageItems.get(last).paint);
                pageCanvas.restore();
                if (alpha < 255) {
                    pageCanvas.restore();
                }
            }
            // The layers above the active one are composited over the lower ones again, so they
            // stay on top of the new item.
            overlayCanvas.drawBitmap(pageBitmap, 0.0F, 0.0F, bitmapPaint);
            overlayCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, bitmapPaint);
        } else {
            long eventTime = event.getEventTime();
            float pressure = event.getPressure(0);
            touchPoint[0] = event.getX(0);
            touchPoint[1] = event.getY(0);
            inverseMatrix.mapPoints(touchPoint);
            selectionTool.addPoint(new PointF(touchPoint[0], touchPoint[1]), pressure, eventTime);
            // The recognizer commits the stroke and leaves its result class in shapeCount.
            RectF bounds = updateShapeBounds();
            hoverBounds = bounds;
            // The local mode here is shapeCount, not the view's mode field.
            int mode = shapeCount;
            // A delete gesture that hid items needs a full re-render.
            if (mode == 1) {
                renderLayers();
            } else if (mode == 3) {
                // A new path on a hidden active layer is stored but not drawn.
                if (bounds != null && layers.get(activeLayerIndex).visible) {
                    int alpha = layers.get(activeLayerIndex).opacity;
                    if (alpha < 255) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            pageCanvas.saveLayerAlpha(pageBounds, alpha);
                        } else {
                            pageCanvas.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
                        }
                    }
                    int last = pathCount - 1;
                    pageCanvas.save();
                    pageCanvas.concat(viewMatrix);
                    pageCanvas.clipRect(pageBounds);
                    pageCanvas.concat(pathItems.get(last).matrix);
                    pageCanvas.drawPath(pathItems.get(last).path, pathItems.get(last).paint);
                    pageCanvas.restore();
                    if (alpha < 255) {
                        pageCanvas.restore();
                    }
                }
                overlayCanvas.drawBitmap(pageBitmap, 0.0F, 0.0F, bitmapPaint);
                overlayCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, bitmapPaint);
            } else if (mode != 2) {
                // Any kind other than 1, 2 and 3 is a stroke shape, drawn from the last stroke
                // item; a select gesture needs no drawing here.
                if (bounds != null && layers.get(activeLayerIndex).visible) {
                    int alpha = layers.get(activeLayerIndex).opacity;
                    if (alpha < 255) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            pageCanvas.saveLayerAlpha(pageBounds, alpha);
                        } else {
                            pageCanvas.saveLayerAlpha(pageBounds, alpha, Canvas.ALL_SAVE_FLAG);
                        }
                    }
                    int last = strokeCount - 1;
                    pageCanvas.save();
                    pageCanvas.concat(viewMatrix);
                    pageCanvas.clipRect(pageBounds);
                    strokeItems.get(last).draw(pageCanvas);
                    pageCanvas.restore();
                    if (alpha < 255) {
                        pageCanvas.restore();
                    }
                }
                overlayCanvas.drawBitmap(pageBitmap, 0.0F, 0.0F, bitmapPaint);
                overlayCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, bitmapPaint);
            }
        }
    }

    /**
     * Clears the edit state, turns off the text tools and refreshes the paste button. The text
     * items themselves are untouched.
     */
    public void resetEditing() {
        selectedIndex = -1;
        selectionMin = 0;
        selectionMax = 0;
        startIndex = 0;
        // disable editing options
        editor.editToolbar.setTextMode(false);
        editor.editToolbar.setClipboardFull(editor.hasClipboardContent());
    }

    /**
     * Appends an item to the active layer's drawing order, so it is drawn on top of that layer.
     * The item must already be in its list under index.
     */
    public void addLayerOp(byte type, int index) {
        LayerInfo layer = layers.get(activeLayerIndex);
        layer.itemTypes.add(type);
        layer.itemIndices.add(index);
        layer.itemCount++;
    }

    /**
     * Erases under the touch for one move event. drawStep 1 means no erase gesture is running, and
     * any other value picks kinds by divisibility: 2 paths, 3 text, 7 strokes, 5 images. Only the
     * active layer is searched.
     */
    void eraseAt(MotionEvent me) {
        // cancelErase sets drawStep back to 1, which stops this method.
        if (drawStep != 1) {
            touchPoint[0] = me.getX();
            touchPoint[1] = me.getY();
            inverseMatrix.mapPoints(touchPoint);
            // The eraser square is centred on the touch in page coordinates with half-width
            // scaleFactor; a touch mapped to (100, 50) with diameter 10 gives (90, 40)-(110,
            // 60).
            clipRect.set(touchPoint[0] - scaleFactor, touchPoint[1] - scaleFactor, touchPoint[0] + scaleFactor, touchPoint[1] + scaleFactor);
            LayerInfo layerGroup = layers.get(activeLayerIndex);
            // Whole-item mode hides every matching item and records one action per item.
            if (eraseMode)
                for (int i = 0; i < layerGroup.itemCount; i++) {
                    int index = layerGroup.itemIndices.get(i);
                    switch (layerGroup.itemTypes.get(i)) {
                        case 1: // path
                            // Example: drawStep 6 erases paths and text (6 % 2 and 6 % 3 are 0)
                            // but no strokes or images.
                            if (pathVisible.get(index) && (drawStep % 2 == 0) && (RectF.intersects(clipRect, pathItems.get(index).bounds)))
                                erasePath(index);
                            break;
                        case 2: // text
                            if (textVisible.get(index) && (drawStep % 3 == 0) && (RectF.intersects(clipRect, textItems.get(index).bounds)))
                                hideText(index);
                            break;
                        case 3: // strokes
                            if (strokeVisible.get(index) && (drawStep % 7 == 0) && (RectF.intersects(clipRect, strokeItems.get(index).bounds)))
                                eraseStroke(index);
                            break;
                        case 4: // image
                            if (imageVisible.get(index) && (drawStep % 5 == 0) && (RectF.intersects(clipRect, imageItems.get(index).bounds)))
                                eraseImage(index);
                            break;
                    }
                }
            else {
                // Partial mode removes points from paths, ignoring the drawStep test for paths;
                // other kinds are still erased whole under the same divisibility rule.
                float[] cXY = new float[2];
                for (int i = 0; i < layerGroup.itemCount; i++) {
                    int index = layerGroup.itemIndices.get(i);
                    switch (layerGroup.itemTypes.get(i)) {
                        case 1: // path: remove the first point under the eraser
                            PathItem pathItem = pathItems.get(index);
                            if (pathVisible.get(index) && (RectF.intersects(clipRect, pathItem.bounds))) {
                                // Points are mapped through the path's matrix before the test,
                                // because the square is in page coordinates.
                                for (int j = 0; j < pathItem.pointCount; j++) {
                                    cXY[0] = pathItem.points[j].x;
                                    cXY[1] = pathItem.points[j].y;
                                    pathItem.matrix.mapPoints(cXY);
                                    // Only points still present count; present[j] false marks an
                                    // already erased point.
                                    if (clipRect.contains(cXY[0], cXY[1]) && pathItem.present[j]) {
                                        if (eraseIndices[index] == 0) { // first point erased from this path: keep its previous state
                                            activePointerId++;
                                            eraseIndices[index] = activePointerId;
                                            boundaryFlags.add(pathItem.present.clone());
                                            opTypes.add(pathItem.activeCount);
                                        }
                                        // The path is rebuilt from its remaining points with the
                                        // pen it was drawn with.
                                        pathItem.present[j] = false;
                                        pathItem.activeCount--;
                                        pathItem.rebuild(groups.get(pathPenIndices.get(index)));
                                        // At most one point per path is removed per event, so a
                                        // slow swipe erases point by point.
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2: // text
                            if (textVisible.get(index) && (drawStep % 3 == 0) && (RectF.intersects(clipRect, textItems.get(index).bounds)))
                                hideText(index);
                            break;
                        case 3: // strokes
                            if (strokeVisible.get(index) && (drawStep % 7 == 0) && (RectF.intersects(clipRect, strokeItems.get(index).bounds)))
                                eraseStroke(index);
                            break;
                        case 4: // image
                            if (imageVisible.get(index) && (drawStep % 5 == 0) && (RectF.intersects(clipRect, imageItems.get(index).bounds)))
                                eraseImage(index);
                            break;
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Pens are appended to groups; pathPenIndices refers to them by position.
     */
    public void addPen(Pen pen) {
        groups.add(pen);
    }

    /**
     * Moves the view: pans by (dx, dy), zooms by scale around (px, py) and, when rotating, turns
     * by the angle with sine rotationX and cosine rotationY. Changes accumulate in contentMatrix,
     * and pageScale follows the zoom.
     */
    void applyTransform(float dx, float dy, float scale, float px, float py, float rotationX, float rotationY) {
        // bindToPage clamps instead of rotating: the page rectangle is predicted from viewMatrix
        // and contentMatrix, then dx and dy are cut so no page edge passes its margin.
        if (bindToPage) { // keep the page inside the allowed area
            inverseMatrix2.set(viewMatrix);
            inverseMatrix2.postConcat(contentMatrix);
            if (!zoomLocked) {
                // Example: pageScale 1, minScale 0.8 and a gesture scale of 0.5 give scale 0.8, so
                // the zoom stops at minScale; the clamped scale is added to the prediction.
                if (pageScale * scale < minScale) {
                    scale = minScale / pageScale;
                    inverseMatrix2.postScale(scale, scale, px, py);
                }
            }
            inverseMatrix2.mapRect(boundsBuffer, pageBounds);
            // Example: page left edge at 30, left margin 20 and dx 15 would give 45, so dx becomes
            // -10, which puts the edge on the margin.
            if (boundsBuffer.left + dx > initialSize)
                dx = initialSize - boundsBuffer.left;
            else if ((boundsBuffer.right + dx) < (AppSettings.screenWidth - defaultSize))
                dx = (AppSettings.screenWidth - defaultSize) - boundsBuffer.right;
            // The bottom test comes before the top test, so when both apply the top margin wins.
            if ((boundsBuffer.bottom + dy) < (AppSettings.screenHeight - bottomMargin))
                dy = (AppSettings.screenHeight - bottomMargin) - boundsBuffer.bottom;
            if ((boundsBuffer.top + dy) > defaultSpacing)
                dy = defaultSpacing - boundsBuffer.top;
        } else if (rotated) {
            Pen.Bounds r = new Pen.Bounds(rotationX, rotationY);
            // Pen.Bounds gives the angle in radians; postRotate takes degrees.
            contentMatrix.postRotate(r.radians() * 180.0F / 3.1415927F, px, py);
            pageRotation.compose(r);
            rotationAngle = pageRotation.getAngle();
        }
        contentMatrix.postTranslate(dx, dy);
        // While zoomLocked is set, only translation is applied and scale is ignored.
        if (!zoomLocked) {
            contentMatrix.postScale(scale, scale, px, py);
            pageScale *= scale;
            editor.zoomIndicator.setPageScale(pageScale);
        }
        invalidate();
    }

    /**
     * Text styles are appended; TextItem creation reads them through editor.typewriterIndex.
     */
    public void addTypewriter(TextBlock typewriter) {
        textBlocks.add(typewriter);
    }

    /**
     * Imports imageUri into the traced frame as a new image item. Returns false and leaves frame
     * mode when the frame is too small, off the page, or the file cannot be loaded or renamed.
     */
    boolean importImageFrame() { // places the imported image inside the drawn frame
        selectionTool.updateBounds();
        // The frame's on-screen area must reach 1% of the screen. Example: on a 1080 x 1920 screen
        // the limit is 20736 px², so a 100 x 100 frame at pageScale 1.2 (14400 px²) is rejected.
        if ((selectionTool.bounds.height() * pageScale * selectionTool.bounds.width() * pageScale) < (AppSettings.screenWidth * AppSettings.screenHeight * 0.01f)) {
            Toaster.makeText(editor, getResources().getString(R.string.frame_area_too_small), Toast.LENGTH_LONG).show();
            selectionTool.clear();
            return false;
        } else if (!RectF.intersects(selectionTool.bounds, pageBounds)) {
            // A frame outside the page is rejected without leaving frame mode.
            Toaster.makeText(editor, getResources().getString(R.string.frame_out_of_page), Toast.LENGTH_LONG).show();
            selectionTool.clear();
            return false;
        }
        // The image is first written under resource<id>- in the document folder and renamed once
        // its type suffix is known.
        File tempFile = new File(editor.documentDir + "resource" + editor.nextResourceId() + "-");
        Bitmap bitmap;
        File renamedFile = null;
        try {
            // The bitmap is loaded scaled to the frame's size in page units.
            bitmap = BitmapCache.loadScaled(imageUri, tempFile,
                    Math.round(selectionTool.bounds.width()), Math.round(selectionTool.bounds.height()));
        } catch (Exception ex) {
            selectionTool.clear();
            drawingFrame = false;
            editor.editToolbar.set_drawing_image_frame(false);
            FileUtils.delete(tempFile);
            Toaster.makeText(editor, getResources().getString(R.string.import_11,
                    AppSettings.getFileName(editor, imageUri), ex.toString()), Toast.LENGTH_LONG).show();
            return false;
        }
        String suffix;
        try {
            // If a file with the final name already exists it is kept and the temporary copy is
            // deleted.
            suffix = FileUtils.suffixFor(tempFile);
            renamedFile = new File(tempFile.getAbsolutePath() + suffix);
            if (!renamedFile.exists())
                FileUtils.moveFile(tempFile, renamedFile);
            else
                FileUtils.delete(tempFile);
        } catch (Exception ex) {
            FileUtils.delete(tempFile);
            if (renamedFile != null)
                FileUtils.delete(renamedFile);
            selectionTool.clear();
            drawingFrame = false;
            editor.editToolbar.set_drawing_image_frame(false);
            Toaster.makeText(editor, getResources().getString(R.string.import_11,
                    AppSettings.getFileName(editor, imageUri), ex.toString()), Toast.LENGTH_LONG).show();
            return false;
        }
        // The frame is shrunk along one axis to the image's aspect ratio and centred. Example: a
        // 200 x 100 frame and a 100 x 100 bitmap give scaleX 2 and scaleY 1, so 50 is cut from
        // each side, leaving a centred 100 x 100 box.
        float scaleX = selectionTool.bounds.width() / bitmap.getWidth();
        float scaleY = selectionTool.bounds.height() / bitmap.getHeight();
        RectF box; // frame shrunk to the image aspect ratio, centred
        if (scaleX > scaleY) {
            float w = selectionTool.bounds.width() * (1 - scaleY / scaleX) * .5f;
            box = new RectF(selectionTool.bounds.left + w, selectionTool.bounds.top, selectionTool.bounds.right - w, selectionTool.bounds.bottom);
        } else {
            float w = selectionTool.bounds.height() * (1 - scaleX / scaleY) * .5f;
            box = new RectF(selectionTool.bounds.left, selectionTool.bounds.top + w, selectionTool.bounds.right, selectionTool.bounds.bottom - w);
        }
        // The suffix names the stored file; source and destination rectangles are the same box
        // with an identity matrix.
        ImageItem op = new ImageItem(suffix, box, box, new Matrix());
        op.bitmap = bitmap;
        imageItems.add(op);
        imageSelected.add(false);
        imageVisible.add(true);
        // imageCount is raised inline, so imageCount - 1 is the new image's index in every list.
        addLayerOp((byte) 4, ++imageCount - 1);
        addAction(new ImageAction(imageCount - 1));
        drawingFrame = false;
        editor.editToolbar.set_drawing_image_frame(false);
        selectionTool.clear();
        // The new image starts with the normal, unselected paint.
        clearTextAt(imageCount - 1);
        invalidate();
        return true;
    }

    List<Boolean> imageVisible;
    /**
     * activeImageIndex and activeLineLayer are the layers of the edited text and of the focused
     * stroke, recorded while drawing and read by addAction.
     */
    private int activeImageIndex;
    private int activeLineLayer;
    Canvas bitmapCanvas;
    float minScale2;
    /**
     * Stroke that gets the editing highlight, or -1.
     */
    public int focusedShapeIndex = -1;
    List<Boolean> imageSelected = new ArrayList<>();
    /**
     * Guards the point-editing methods against re-entry; selectPointsAt also uses it as a
     * skip-next flag.
     */
    private boolean ignoreChanges = false;
    /**
     * Selects drawEditingScaled for the edited text in onDraw.
     */
    boolean textScaled = false;

    /**
     * Applies one step of a selection gesture: the screen translation becomes a page translation,
     * then scale and rotation act around the gesture focus mapped into page coordinates. The
     * matrix transforms every selected item and is accumulated for commitEdits.
     */
    void transformItems(float transX, float transY,
                        float scaleFactor, float focusX, float focusY,
                        float rotationAngle, float scaleDirection) {
        // inverseMatrix must already be the inverse of viewMatrix; beginMatrixEdit and
        // handleRotateMove invert it.
        float[] focus = new float[2];
        focus[0] = focusX;
        focus[1] = focusY;
        inverseMatrix.mapPoints(focus);
        scratchMatrix.reset();
        // The local pageScale is the reciprocal of the field, turning screen pixels into page
        // units: 10 px at zoom 2 moves 5 units.
        float pageScale = 1.0f / this.pageScale;
        // On a rotated page the translation is rotated by the page angle, applied, and rotated
        // back, so the items follow the finger's screen direction.
        if (rotated) {
            scratchMatrix.postRotate(this.rotationAngle);
            scratchMatrix.postTranslate(transX * pageScale, transY * pageScale);
            scratchMatrix.postRotate(-this.rotationAngle);
        } else {
            scratchMatrix.postTranslate(transX * pageScale, transY * pageScale);
        }
        // The rotationAngle parameter is the gesture's rotation; this.rotationAngle is the page's.
        if (zoomSelection && !rotateSelection) {
            scratchMatrix.preScale(scaleFactor, scaleFactor, focus[0], focus[1]);
        } else if (zoomSelection) {
            scratchMatrix.preScale(scaleFactor, scaleFactor, focus[0], focus[1]);
            scratchMatrix.preRotate(rotationAngle, focus[0], focus[1]);
        } else if (rotateSelection) {
            scratchMatrix.preRotate(rotationAngle, focus[0], focus[1]);
        } else if (rotated) {
            // Without zoom or rotation of the selection, the stretch is applied in the page's
            // rotated axes.
            scratchMatrix.preRotate(-this.rotationAngle, focus[0], focus[1]);
            // While |scaleDirection| is below 0.851 only x is stretched, otherwise only y.
            if (scaleDirection < 0.851 && scaleDirection > -0.851) {
                scratchMatrix.preScale(scaleFactor, 1.0f, focus[0], focus[1]);
            } else {
                scratchMatrix.preScale(1.0f, scaleFactor, focus[0], focus[1]);
            }
            scratchMatrix.preRotate(this.rotationAngle, focus[0], focus[1]);
        } else if (scaleDirection < 0.851 && scaleDirection > -0.851) {
            scratchMatrix.preScale(scaleFactor, 1.0f, focus[0], focus[1]);
        } else {
            scratchMatrix.preScale(1.0f, scaleFactor, focus[0], focus[1]);
        }

        // Post-concatenation keeps the steps in the order they happened, matching how the items
        // were moved.
        this.accumulatedMatrix.postConcat(this.scratchMatrix);
        // The items get their own copy, so later changes to scratchMatrix do not reach them.
        Matrix clone = new Matrix(this.scratchMatrix);
        // The loops run to the stored counts, not the list sizes, so each selected-flag list must
        // have at least that many entries. textItemCount bounds the text items.
        for (int value = 0; value < this.pathCount; ++value) {
            if (this.pathSelected.get(value)) {
                this.pathItems.get(value).transform(clone);
            }
        }
        for (int value = 0; value < this.textItemCount; ++value) {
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
        // TYPE_CLASS_TEXT is added on top of whatever the superclass set.
        info.inputType |= InputType.TYPE_CLASS_TEXT;
        return inputConnection;
    }

    /**
     * Draws according to lastRenderMode: 0 draws everything live (erase mode), 1 the cached page
     * under the pan transform, 2 the prepared bitmap plus the selected items and lasso, 4 the
     * prepared bitmap plus the edited text, 5 the pen-mode composite plus magnifier or live
     * stroke.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        switch (lastRenderMode) {
            case 0:
                canvas.concat(this.viewMatrix);
                canvas.drawBitmap(this.backgroundBitmap, 0.0f, 0.0f, this.bitmapPaint);
                canvas.save();
                canvas.clipRect(this.pageBounds);
                for (int Layer = 0; Layer < this.layerCount; ++Layer) {
                    LayerInfo layerData = this.layers.get(layerOrder.get(Layer));
                    if (layerData.visible && !layerData.deleted) {
                        int Alpha = layerData.opacity;
                        if (Alpha < 255) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                canvas.saveLayerAlpha(this.pageBounds, Alpha);
                            } else {
                                canvas.saveLayerAlpha(this.pageBounds, Alpha, Canvas.ALL_SAVE_FLAG);
                            }
                        }

                        final int count = layerData.itemCount;
                        final List<Integer> indices = layerData.itemIndices;
                        final List<Byte> types = layerData.itemTypes;

                        for (int i = 0; i < count; ++i) {

                            final int index = indices.get(i);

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
                                        if (index == selectedIndex) {
                                            activeImageIndex = layerOrder.get(Layer);
                                            canvas.save();
                                            this.textItems.get(index).drawEditing(canvas, this.selectionMin, this.selectionMax, this.cursorPosition, this.selectionPaint, this.textPaint, editor.cursorVisible);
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
                                        canvas.drawBitmap(imageItems.get(index).bitmap, null, imageItems.get(index).destRect, imageItems.get(index).paint);
                                        canvas.restore();
                                    }
                                    break;
                            }
                        }

                        if (Alpha < 255) {
                            canvas.restore();
                        }
                    }
                }
                canvas.restore();
                // In erase mode the eraser is shown as a circle of radius scaleFactor at the
                // centre of clipRect.
                if (mode == 4 && !this.clipRect.isEmpty()) {
                    canvas.drawCircle(this.clipRect.centerX(), this.clipRect.centerY(), this.scaleFactor, this.caretPaint);
                }
                break;

            case 1:
                canvas.save();
                // Concatenating contentMatrix first and then viewMatrix maps page points through
                // viewMatrix and then contentMatrix, the same order applyPendingMatrix later bakes
                // in.
                canvas.concat(this.contentMatrix);
                canvas.concat(this.viewMatrix);
                canvas.drawBitmap(this.cacheBitmap, 0.0f, 0.0f, this.bitmapPaint);
                canvas.restore();
                break;

            case 2:

                // outputBitmap already holds the unselected items, from renderLayers in mode 3.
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
                                    // This branch tests the selected flags, not visibility, so
                                    // exactly the items left out of outputBitmap are drawn live.
                                    if (pathSelected.get(index)) {
                                        canvas.save();
                                        canvas.concat(pathItems.get(index).matrix);
                                        canvas.drawPath(pathItems.get(index).path, pathItems.get(index).paint);
                                        canvas.restore();
                                    }
                                    break;
                                //Text
                                case 2:
                                    // The edited text is drawn with its editing visuals even when
                                    // it is not in the selection.
                                    if (index == selectedIndex) {
                                        activeImageIndex = layerOrder.get(Layer);
                                        canvas.save();
                                        textItems.get(index).drawEditing(canvas, selectionMin, selectionMax, cursorPosition, selectionPaint, textPaint, editor.cursorVisible);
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
                                        canvas.drawBitmap(imageItems.get(index).bitmap, null, imageItems.get(index).destRect, imageItems.get(index).paint);
                                        canvas.restore();
                                    }
                                    break;
                            }
                        }
                    }
                }

                canvas.restore();
                // The lasso is drawn last, over everything.
                this.selectionTool.draw(canvas);
                break;

            case 4:
                // outputBitmap holds everything except the edited text, from renderLayers in mode
                // 2, so only that text is drawn live.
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
                            // textScaled switches to the scaled editing drawing with minScale2.
                            if (this.textScaled) {
                                this.textItems.get(layerizing_index).drawEditingScaled(canvas, this.selectionPaint, this.editor.cursorVisible, this.minScale2);
                            } else {
                                this.textItems.get(layerizing_index).drawEditing(canvas, this.selectionMin, this.selectionMax, this.cursorPosition, this.selectionPaint, this.textPaint, this.editor.cursorVisible);
                            }
                            canvas.restore();
                        }
                    }
                }

                canvas.restore();

                break;

            case 5:
                canvas.drawBitmap(outputBitmap, 0.0f, 0.0f, bitmapPaint);
                // With the magnifier showing, its rectangles, corner resize handle, two vertical
                // limits spanning the page height and a baseline lineSpacing below the magnifier
                // are drawn in page coordinates.
                if (isMagnifierShown) {
                    canvas.save();
                    canvas.concat(contentMatrix);
                    canvas.concat(viewMatrix);
                    canvas.drawRect(this.magnifier.pendingRect, this.magnifier.fillPaint);
                    canvas.drawRect(this.magnifier.magnifierRect, this.magnifier.borderPaint);

                    // Scale Handle
                    canvas.drawLine(this.magnifier.resizeHandle.right, this.magnifier.resizeHandle.top, this.magnifier.resizeHandle.right, this.magnifier.resizeHandle.bottom, this.magnifier.strokePaint);
                    // The two lines meet at the handle's bottom-right corner and form an L.
                    canvas.drawLine(this.magnifier.resizeHandle.left, this.magnifier.resizeHandle.bottom, this.magnifier.resizeHandle.right, this.magnifier.resizeHandle.bottom, this.magnifier.strokePaint);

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
                    // Without the magnifier, the stroke being drawn is shown over the composite.
                    selectionTool.draw(canvas);
                }
                break;
        }

    }

    /**
     * Keys act only while a text item is edited in mode 2; otherwise they are consumed without
     * reaching the EditText.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.mode != 2 || this.selectedIndex == -1) {
            return true;
        }
        switch (keyCode) {
            // A delete that removes a range also ends the selection, so the selection button is
            // turned off first.
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_DEL:
                if (this.selectionMin != this.selectionMax) {
                    this.editor.editToolbar.setLeftIconActive(false, true);
                }
                return super.onKeyDown(keyCode, event);
        }
        // The key goes to the EditText first; style shortcuts are handled after.
        boolean handled = super.onKeyDown(keyCode, event);
        Paint paint = this.textItems.get(this.selectedIndex).paint;
        switch (keyCode) {
            // Without Ctrl each case falls into the next one, whose Ctrl test also fails, so the
            // key ends at the invalidate below.
            case KeyEvent.KEYCODE_B:
                if (event.isCtrlPressed()) {
                    // Typing waiting to be committed becomes its own undo step before the style
                    // change.
                    commitPageChange();
                    boolean FakeBoldText = !paint.isFakeBoldText();
                    paint.setFakeBoldText(FakeBoldText);
                    TextItem textItem = this.textItems.get(this.selectedIndex);
                    textItem.setBold(FakeBoldText);
                    textItem.updateLayout();
                    this.dirtyBounds.set(textItem.bounds);
                    // The byte is the style's code in TextStyleEdit: 0 bold, 1 strike-through, 2
                    // underline.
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
        // Releasing Back ends text editing and redraws; the event still goes on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.deselect(true);
            renderLayers();
            invalidate();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent e, int pointerIndex) {
        // Every pointer position gets the same app-wide icon.
        return AppSettings.pointerIcon;
    }

    /**
     * Mirrors the EditText selection into the fields drawEditing reads and restarts the caret
     * blink.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        boolean hadSelection;

        // Removing before posting leaves at most one pending caretBlinker.
        this.removeCallbacks(caretBlinker);
        hadSelection = this.selectionMin != this.selectionMax;
        this.selectionMin = Math.min(selStart, selEnd);
        this.selectionMax = Math.max(selStart, selEnd);
        this.cursorPosition = selStart;
        this.post(caretBlinker);
        super.onSelectionChanged(selStart, selEnd);
        boolean hasSelectionNow = this.selectionMin != this.selectionMax;
        // The selection button is only touched when a range appears or disappears.
        if (hasSelectionNow != hadSelection) {
            this.editor.editToolbar.setLeftIconActive(hasSelectionNow, true);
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
        // ignoreChanges blocks re-entry while the polyline is being rebuilt.
        if (ignoreChanges) return;

        ignoreChanges = true;

        // The touch is mapped from screen into page coordinates, the space of the polyline's
        // points.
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
        // The closed flag is saved with the points because undo restores it too.
        this.hasSelection = strokeItem.closed;

        currentSegment = 0;
        // Linear search for the nearest vertex; on a tie the earlier vertex is kept.
        float minDistance = GeometryUtil.distance(touch, strokeItem.points[currentSegment]);

        // 1. Find nearest vertex
        for (nextSegment = 1; nextSegment < strokeItem.pointCount; ++nextSegment) {
            float currentSegmentDistance = GeometryUtil.distance(touch, strokeItem.points[nextSegment]);
            if (currentSegmentDistance < minDistance) {
                minDistance = currentSegmentDistance;
                currentSegment = nextSegment;
            }
        }

        // The new array holds one more point; the copy below fills it around the insertion index.
        newPoints = new PointF[strokeItem.pointCount + 1];

        // 2. Determine the insertion index
        if (currentSegment == 0) {
            // Vertex is the first point
            if (strokeItem.pointCount == 1) {
                // With a single point, the copy below puts the touch at index 0, before it.
                newPoints[0] = strokeItem.points[0];
                newPoints[1] = touch;
                currentSegment = 0;
            } else if (strokeItem.pointCount == 2) {
                // Reflecting the touch through the end vertex tests which side of the end it lies
                // on.
                float distToVertex = GeometryUtil.distance(touch, strokeItem.points[1]);
                float distReflected = GeometryUtil.distance(GeometryUtil.reflect(touch, strokeItem.points[0]), strokeItem.points[1]);

                // The touch goes before the first point when GeometryUtil.reflect(touch,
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
                    // On a closed polyline vertex 0 sits between the last and the second point; -1
                    // inserts after vertex 0 (index 1), anything else before it (index 0, on the
                    // closing edge).
                    int orient = this.orientation(last, first, second, touch);
                    if (orient != 1) currentSegment = 0;
                    else currentSegment = 1;

                } else {
                    float distToVertex = GeometryUtil.distance(touch, strokeItem.points[1]);
                    float distReflected = GeometryUtil.distance(GeometryUtil.reflect(touch, strokeItem.points[0]), strokeItem.points[1]);
                    if (distReflected < distToVertex) currentSegment = 0;
                    else currentSegment = 1;
                }
            }
        } else if (currentSegment == strokeItem.pointCount - 1) {
            // Vertex is the last point
            if (strokeItem.pointCount == 2) {
                // Same reflection test at the last point of a two-point line: index 2 appends,
                // index 1 inserts between the two.
                float distToVertex = GeometryUtil.distance(touch, strokeItem.points[0]);
                float distReflected = GeometryUtil.distance(GeometryUtil.reflect(touch, strokeItem.points[1]), strokeItem.points[0]);

                if (distReflected < distToVertex) currentSegment = 2; // Append at 2
                else currentSegment = 1; // Insert between 0 & 1
            } else {
                if (strokeItem.closed) {
                    // Closed polyline: sequence [b-2] -> [b-1] -> [0]
                    PointF prev = strokeItem.points[strokeItem.pointCount - 2];
                    PointF last = strokeItem.points[strokeItem.pointCount - 1];
                    PointF first = strokeItem.points[0];

                    // On a closed polyline, -1 (touch nearer the previous vertex) inserts before
                    // the last point; otherwise index 0, which lies on the closing edge back to
                    // the first point.
                    int orient = this.orientation(prev, last, first, touch);
                    if (orient == -1) currentSegment = strokeItem.pointCount - 1; // Insert Before
                    else currentSegment = 0;

                } else {
                    // For an open end, a reflection closer to the neighbour means the touch lies
                    // beyond the end, so it is appended.
                    float distToVertex = GeometryUtil.distance(touch, strokeItem.points[strokeItem.pointCount - 2]);
                    float distReflected = GeometryUtil.distance(GeometryUtil.reflect(touch, strokeItem.points[strokeItem.pointCount - 1]), strokeItem.points[strokeItem.pointCount - 2]);
                    if (distReflected < distToVertex) currentSegment = strokeItem.pointCount; // Insert after
                    else currentSegment = strokeItem.pointCount - 1; // Insert before
                }
            }
        } else {
            // Vertex is in the middle: the side of the touch decides before or after it
            PointF prev = strokeItem.points[currentSegment - 1];
            PointF next = strokeItem.points[currentSegment + 1];
            // The touch goes on the side of the neighbour it makes the smaller angle with: 1 after
            // the vertex, -1 before it.
            int orient = this.orientation(prev, strokeItem.points[currentSegment], next, touch);

            if (orient != -1) {
                // Insert After
                nextSegment = 1;
            } else {
                // Insert Before
                nextSegment = 0;
            }
            // Example: nearest vertex 3 and orient 1 give insertion index 4, between the old
            // points 3 and 4.
            currentSegment = currentSegment + nextSegment;
        }

        // 3. Construct Array
        // Copy points before insertion
        for (int n = 0; n < currentSegment; ++n) {
            // Example: points A B C with index 1 give A T B C.
            newPoints[n] = strokeItem.points[n];
        }

        newPoints[currentSegment] = touch;

        // Copy points after insertion
        for (int n = currentSegment + 1; n < newPoints.length; ++n) {
            // Points after the insertion move up one place.
            newPoints[n] = strokeItem.points[n - 1];
        }

        // The point array is replaced, not grown, so the snapshot in lastPoints keeps its own
        // copy.
        strokeItem.pointCount = newPoints.length;
        strokeItem.points = newPoints;

        // Deep copy for Redo
        PointF[] currentPolygonPoints = new PointF[newPoints.length];
        // A separate copy becomes the redo state, independent of the live points.
        for (int i = 0; i < currentPolygonPoints.length; i++) {
            currentPolygonPoints[i] = new PointF(strokeItem.points[i].x, strokeItem.points[i].y);
        }

        // The drawing path is rebuilt from the new points.
        strokeItem.updatePath();
        this.selectionTool.clear();

        // The final true is passed unchanged to PolylineEdit.
        this.addAction(new PolylineEdit(
                this.focusedShapeIndex, this.originalPointCount, this.lastPoints, this.hasSelection,
                currentPolygonPoints.length, currentPolygonPoints, strokeItem.closed, true));

        // Haptic feedback confirms the inserted point.
        this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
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
        // With no text being edited the method still clears the buffer, hides the keyboard if
        // asked and refreshes the toolbar.
        if (this.selectedIndex != -1) {
            // Typing is committed first, so it is its own undo step before the TypewriterAction.
            commitPageChange();

            removeCallbacks(caretBlinker);

            if (this.textItems.get(this.selectedIndex).isEmpty()) {

                this.textVisible.set(this.selectedIndex, false);
                // The item remembers the style it was edited with.
                this.textTypewriterIndices.set(this.selectedIndex, this.editor.typewriterIndex);

                clearStampAt(this.selectedIndex);

                this.resetEditing();
            } else {

                // A text moved completely off the page is hidden as part of the recorded action.
                boolean insufficient_bounds = !RectF.intersects(
                        this.pageBounds,
                        this.textItems.get(this.selectedIndex).bounds);

                if (insufficient_bounds) {
                    this.textVisible.set(this.selectedIndex, false);
                }
                // The flag tells the action whether this deselect also hid the item.
                this.addAction(new TypewriterAction(this.selectedIndex, insufficient_bounds));
                this.textTypewriterIndices.set(this.selectedIndex, this.editor.typewriterIndex);

                clearStampAt(this.selectedIndex);

                this.resetEditing();
            }
        }
        // resetEditing set selectedIndex to -1, so clearing the buffer here does not reach the
        // item through the TextWatcher.
        this.setText("");

        if (withKeyboard) {
            hideKeyboard();
        }
        this.editor.updateToolbar(false, true, mode); //current mode
    }

	/**
	 * handleCenterX and maxScale record the handle's centre and the text's maximum width when a
	 * width drag starts; maxScale is the old value of the ResizeAction.
	 */
	float handleCenterX, maxScale;
	private int listenerCount;

    /**
     * Picks which edge dragTextHandle moves: true the right edge, false the left.
     */
    boolean isMagnifying;

	/**
	 * Cached list sizes; they bound every loop over items and flags, so they must change with the
	 * lists.
	 */
	int strokeCount, textItemCount, pathCount, imageCount;

	/** список групп настроек пера */
	List < Pen > groups;
	float scaledSize;

	/**
	 * Bakes a given matrix into every selected item, refreshes bounds (and the drawing path for
	 * strokes) and records it as one EditSnapshot.
	 */
	public void transformSelectedItems(Matrix M2){

		// An identity matrix or an empty selection changes nothing and records nothing.
		if(!M2.isIdentity() && selectedCount > 0){

			for(int i = 0; i < pathCount; ++i){
				if(pathSelected.get(i)){
					pathItems.get(i).applyMatrix(M2);
					pathItems.get(i).updateBounds();
				}
			}

			for(int i = 0; i < textItemCount; ++i){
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

			// The matrix itself is recorded, so undo can reverse it.
			addAction(new EditSnapshot(pathSelected, pathCount,
					annotationSelected, textItemCount, imageSelected,
					imageCount, strokeSelected, strokeCount, M2));

			invalidate();
		}

	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Makes the page at least as wide as the space between the side margins and moves it back
	 * inside the margins, keeping the current zoom when it is already large enough.
	 */
	void fitPageToView() {
		updateMargins();

		viewMatrix.mapRect(boundsBuffer, pageBounds);

		// Example: screen width 1080 with margins 20 and 80 and a page 980 wide gives minScale
		// 1.0.
		minScale = (AppSettings.screenWidth - (initialSize + defaultSize)) / pageBounds.width();

		float xCorrection = 0;
		float yCorrection = 0;

		// Zooming up happens around the screen centre; zooming down never happens here.
		if(minScale > pageScale){
			viewMatrix.postScale(minScale / pageScale, minScale / pageScale, AppSettings.screenWidth * 0.5f, AppSettings.screenHeight * 0.5f);
			pageScale = minScale;
		}

		editor.zoomIndicator.setPageScale(pageScale);
		// The page rectangle is measured again after the zoom.
		viewMatrix.mapRect(boundsBuffer, pageBounds);

		// Horizontal correction puts the left edge on the left margin, or the right edge on the
		// right margin.
		if(boundsBuffer.left > initialSize) xCorrection = initialSize - boundsBuffer.left;
		else if(boundsBuffer.right < AppSettings.screenWidth - defaultSize) xCorrection = AppSettings.screenWidth - defaultSize - boundsBuffer.right;

		// The bottom limit is the bottom margin for a tall page and the top margin plus page
		// height for a short one.
		float bottomThreshold = AppSettings.screenHeight - Math.max(bottomMargin, AppSettings.screenHeight - defaultSpacing - boundsBuffer.height());

		if(boundsBuffer.top > defaultSpacing) yCorrection = defaultSpacing - boundsBuffer.top;
		else if(boundsBuffer.bottom < bottomThreshold) {
			// Example: screen height 2000, margins 100 and 150, a 2500-tall page with top at -800
			// and bottom at 1700: the shift is 150, and top -650 stays within the top margin, so
			// the bottom moves to 1850.
			float shift = AppSettings.screenHeight - bottomMargin - boundsBuffer.bottom;
			// shift only while the top edge stays within the top margin
			if(!(boundsBuffer.top + shift > defaultSpacing)) yCorrection = shift;
		}

		viewMatrix.postTranslate(xCorrection, yCorrection);
		actionPending = false;
		renderLayers();
		invalidate();
	}

	/**
	 * Reverts the last action, moves it to the redo stack and shows the history bar for two
	 * seconds. Returns false while the editor is busy or when there is nothing to undo.
	 */
	public boolean undo(boolean scrollToAction) {
        // busy blocks undo while another history operation runs.
        if (editor.busy) return false;
        // An empty history still shows the bar so the user sees 0 / n.
        if(undoCount == 0) {
			editor.historyPosition = undoCount;
			editor.historyBar.setProgress(undoCount);
			editor.historyBar.setText(undoCount + " / " + (undoCount + redoCount));
			editor.historyBarShownTime = System.currentTimeMillis();
			editor.handler.postDelayed(editor.hideHistoryBar, 2000);
			return false;
		}
		// The pan snapshot is invalidated because the page content changes.
		actionPending = false;
        EditAction action = undoStack.get(undoCount - 1);
        action.revert(editor, this, scrollToAction);
        redoStack.add(action);
		++redoCount;
		// Example: with undoCount 3 the decrement gives 2 and the action at index 2, the top, is
		// removed.
		undoStack.remove(--undoCount);
		editor.historyPosition = undoCount;
		editor.historyBar.setProgress(undoCount);
		editor.historyBar.setText(undoCount + " / " + (undoCount + redoCount));
		editor.historyBarShownTime = System.currentTimeMillis();
		editor.handler.postDelayed(editor.hideHistoryBar, 2000);
		// scrollToAction is passed inverted to the toolbar update.
		editor.updateToolbar(selectedIndex != -1, !scrollToAction, mode);
		return true;
	}

	/**
	 * Copies the style of the text item under the touch into the text tools and starts editing it.
	 * The active layer is searched first, topmost item first, then the other layers in list order.
	 */
	void pickColorFromItem(MotionEvent event){
        boolean itemFound = false;

        // For the active layer only editable and not deleted are required; other layers must also
        // be visible.
        LayerInfo info = layers.get(activeLayerIndex);

        if (info.editable && !info.deleted){
            int count = info.itemCount;
            List <Integer> ids = info.itemIndices;
            List <Byte> types = info.itemTypes;
            // Walking backwards finds the item drawn on top first.
            for (int i = count - 1; i >= 0; --i) {
                int annotIndex = ids.get(i);
                if (types.get(i) == 2 && textVisible.get(annotIndex)) {
                    // The touch goes from screen into page, then into the item's local
                    // coordinates, where handleBounds is computed.
                    float[] ep = new float[]{event.getX(), event.getY()};
                    viewMatrix.invert(inverseMatrix);
                    inverseMatrix.mapPoints(ep);
                    TextItem annotation = textItems.get(annotIndex);
                    annotation.matrix.invert(inverseTransform);
                    inverseTransform.mapPoints(ep);
                    // handleBounds is recomputed for each candidate item and overwritten each
                    // time.
                    annotation.computeHandleBounds(handleBounds, handleTouchArea, editor.leftToRight);
                    if (handleBounds.contains(ep[0], ep[1])) {
                        itemFound = true;

                        float size = annotation.getTextSize();
                        editor.propertiesToolbar.setTypewriterSize(size);
                        editor.propertiesToolbar.setTypewriterColor(annotation.color);
                        editor.toolsToolbar.setTypeface(annotation.getTypeface(), true, mode);

                        textPaint.setColor(annotation.color);

                        // Stores the textTypewriterIndices entry, not the textItems index.
                        editor.typewriterIndex = textTypewriterIndices.get(annotIndex);
                        editor.typewriterColor = annotation.color;
                        editor.typewriterSize = size;
                        // selectItem puts the item into the EditText and shows the keyboard.
                        selectItem(annotIndex);
                        renderLayers();
                        break;
                    }
                }
            }
        }

        // The other layers are only searched when the active layer had no hit.
        if(!itemFound) {
            for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {

                if (layerIndex == activeLayerIndex) continue;

                info = layers.get(layerIndex);

                if (!info.visible || !info.editable || info.deleted) continue;

                int count = info.itemCount;
                List <Integer> ids = info.itemIndices;
                List <Byte> types = info.itemTypes;

                for (int i = count - 1; i >= 0; --i) {
                    int annotIndex = ids.get(i);
                    if (types.get(i) == 2 && textVisible.get(annotIndex)) {
                        float[] ep = new float[]{event.getX(), event.getY()};
                        viewMatrix.invert(inverseMatrix);
                        inverseMatrix.mapPoints(ep);
                        TextItem annotation = textItems.get(annotIndex);
                        annotation.matrix.invert(inverseTransform);
                        inverseTransform.mapPoints(ep);
                        annotation.computeHandleBounds(handleBounds, handleTouchArea, editor.leftToRight);
                        if (handleBounds.contains(ep[0], ep[1])) {
                            itemFound = true;
                            float size = annotation.getTextSize();
                            editor.propertiesToolbar.setTypewriterSize(size);
                            editor.propertiesToolbar.setTypewriterColor(annotation.color);
                            editor.toolsToolbar.setTypeface(annotation.getTypeface(), true, mode);

                            textPaint.setColor(annotation.color);

                            editor.typewriterIndex = textTypewriterIndices.get(annotIndex);
                            editor.typewriterColor = annotation.color;
                            editor.typewriterSize = size;
                            selectItem(annotIndex);
                            renderLayers();
                            break;
                        }
                    }
                }
                // the first layer with a hit decides
                if (itemFound) break;
            }
        }
	}

	/**
	 * Same as updateShapeBounds, but with the caller's value in place of pageScale.
	 */
	RectF getPageRect(float aspectRatio) {
        shapeRecognizer.analyze(aspectRatio, recognizeShapes, editor.shapeStraightening, deleteGesture, selectGesture, editor.calligraphicStroke, groups.get(editor.currentPenIndex).width, groups.get(editor.currentPenIndex).getColor());
		return applyShapeTool(shapeRecognizer);
	}
	/**
	 * True while a width-handle drag of the edited text is running.
	 */
	boolean pendingCommit = false;

	/**
	 * Decides whether a touch at screen point (fx, fy) grabs the width handle of the edited text
	 * and, if so, prepares the drag.
	 */
	void beginSelection(float fx, float fy) {
		if(selectedIndex != -1){
			TextItem item = textItems.get(selectedIndex);

			// Two helper points half the eraser size to the right and below the touch turn that
			// screen size into item-local units.
			float[] lp = new float[]{fx, fy};
			float[] l1 = new float[]{lp[0] + baseSize * 0.5f, lp[1]};
			float[] l2 = new float[]{lp[0], lp[1] + baseSize * 0.5f};

			// inverseMatrix and inverseTransform are left set for dragTextHandle and hitTestIndex.
			viewMatrix.invert(inverseMatrix);
			inverseMatrix.mapPoints(lp);
			item.matrix.invert(inverseTransform);
			inverseTransform.mapPoints(lp);

			inverseMatrix.mapPoints(l1);
			inverseTransform.mapPoints(l1);
			inverseMatrix.mapPoints(l2);
			inverseTransform.mapPoints(l2);

            float dx1 = lp[0] - l1[0];
            float dy1 = lp[1] - l1[1];

            float dx2 = lp[0] - l2[0];
            float dy2 = lp[1] - l2[1];

			// The touch radius is the mean of the two mapped offsets. Example: baseSize 50 at
			// pageScale 2 with an unscaled item gives 12.5 local units.
			float radius = ((float) Math.sqrt(dx1 * dx1 + dy1 * dy1) +
					(float) Math.sqrt(dx2 * dx2 + dy2 * dy2)) * 0.5f;

			// The touch becomes a square of that radius, so a coarse finger can still hit the
			// small handle.
			RectF touchTarget = new RectF(lp[0] - radius, lp[1] - radius,
					lp[0] + radius, lp[1] + radius);

			// A touch inside the text box is text editing, not a handle grab.
			if(!handleBounds.contains(lp[0], lp[1])) {
				// RectF.intersect also shrinks handleTouchArea to the overlap; dragTextHandle sets
				// it again on the first move.
				if(handleTouchArea.intersect(touchTarget)){
					pendingCommit = true;

					// Alignment 0 drags the right edge, 2 the left edge, anything else the
					// trailing edge of the writing direction.
					switch (item.getAlignment()) {
						case 0: isMagnifying = true;
							break;
						case 2: isMagnifying = false;
							break;
						default: isMagnifying = editor.leftToRight;
					}

					actionPending = false;

					// The starting width is saved as the old value of the ResizeAction.
					handleCenterX = handleBounds.centerX();
					maxScale = item.getMaxWidth();
				}
			}
		}
	}

	/**
	 * Feeds pointer 0's historical and current samples, in page coordinates, to selectionTool.
	 * Samples and summed pressure pile up until more than AppSettings.latency ms pass since the last
	 * emitted point. The pile then collapses into one point with the average pressure, stamped
	 * with the triggering sample's time. inverseMatrix must already be the inverse of viewMatrix,
	 * because it is not inverted here.
	 */
	void addStrokeSamples(MotionEvent event) {

		// Historical samples are handled in time order before the current one.
		int n = event.getHistorySize();

		for(int i = 0; i < n; ++i) {

			long historyStamp = event.getHistoricalEventTime(i);

			pointBuffer[0] = event.getHistoricalX(0, i);
			pointBuffer[1] = event.getHistoricalY(0, i);
			inverseMatrix.mapPoints(pointBuffer);
			pointXs.add(pointBuffer[0]);
			pointYs.add(pointBuffer[1]);

			// Pressures are summed and divided when the pile is emitted.
			lastPressure += event.getHistoricalPressure(0, i);

			// The window is measured from the time of the last emitted point.
			if (historyStamp - lastEventTime > AppSettings.latency) {

				// The pile holds at least the sample just added, so case 0 does not happen here.
				int stash = pointXs.size();

				switch (stash){
					case 0: break;
					case 1: selectionTool.addPoint(new PointF(pointXs.get(0), pointYs.get(0)), lastPressure, historyStamp);
						pointXs.remove(0);
						pointYs.remove(0);
						lastPressure = 0;
						break;
					// Two samples become their midpoint with half the summed pressure.
					case 2: selectionTool.addPoint(GeometryUtil.midpoint(pointXs.get(0), pointYs.get(0),
                            pointXs.get(1), pointYs.get(1)), lastPressure * 0.5f, historyStamp);

						// subList(...).clear() removes the consumed samples from the front of the
						// lists.
						pointXs.subList(0, 2).clear();
						pointYs.subList(0, 2).clear();
						lastPressure = 0;
						break;
					case 3: selectionTool.addPoint(GeometryUtil.centroid(pointXs.get(0), pointYs.get(0),
                            pointXs.get(1), pointYs.get(1), pointXs.get(2), pointYs.get(2)),
							lastPressure * 0.3333333f, historyStamp);

						pointXs.subList(0, 3).clear();
						pointYs.subList(0, 3).clear();
						lastPressure = 0;
						break;
					// Example: x values 0, 1, 2, 3, 8 give an inner mean of 2, and the centroid of
					// 0, 2 and 8 is 10/3; the pressure is the sum divided by 5.
					default:
						// the inner points are averaged into one middle point
						float sumX = 0f;
						float sumY = 0f;
						for (int j = 1; j < stash - 1; ++j) {
							sumX += pointXs.get(j);
							sumY += pointYs.get(j);
						}
						float inner = stash - 2;

						selectionTool.addPoint(GeometryUtil.centroid(pointXs.get(0), pointYs.get(0),
								sumX / inner,
								sumY / inner,
								pointXs.get(stash - 1), pointYs.get(stash - 1)),
								lastPressure / (float) stash, historyStamp);

						pointXs.subList(0, stash).clear();
						pointYs.subList(0, stash).clear();
						lastPressure = 0;
				}
				// The emitted sample's time starts the next window.
				lastEventTime = historyStamp;
			}
		}

		long adequate = event.getEventTime();

		pointBuffer[0] = event.getX(0);
		pointBuffer[1] = event.getY(0);
		inverseMatrix.mapPoints(pointBuffer);
		pointXs.add(pointBuffer[0]);
		pointYs.add(pointBuffer[1]);

		lastPressure += event.getPressure(0);

		// The current sample uses the same rules and emits with the event's own time.
		if (adequate - lastEventTime > AppSettings.latency) {

			int stash = pointXs.size();

			switch (stash){
				case 0: break;
				case 1: selectionTool.addPoint(new PointF(pointXs.get(0), pointYs.get(0)), lastPressure, adequate);
					pointXs.remove(0);
					pointYs.remove(0);
					lastPressure = 0;
					break;

				case 2:
					selectionTool.addPoint(GeometryUtil.midpoint(pointXs.get(0), pointYs.get(0),
                            pointXs.get(1), pointYs.get(1)), lastPressure * 0.5f, adequate);
					pointXs.subList(0, 2).clear();
					pointYs.subList(0, 2).clear();
					lastPressure = 0;
					break;

				case 3: selectionTool.addPoint(GeometryUtil.centroid(pointXs.get(0), pointYs.get(0),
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

					selectionTool.addPoint(GeometryUtil.centroid(pointXs.get(0), pointYs.get(0),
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
	 * Switches the tool mode. Leaving text mode ends editing, leaving selection mode commits the
	 * selection and restores the pen, and every real change re-renders and updates both toolbars.
	 */
	public void setActivity(byte activityMode) {

		// Choosing text mode again with a text selected reselects it, which refreshes the
		// EditText.
		if(activityMode == 2 && selectedIndex != -1) {
			selectItem(selectedIndex);
        } else if (activityMode == 3) {
            selectionTool.setBrush(currentGroup, Pen.DEFAULT_BOUNDS);
		}
		// the magnifier shows in pen mode while its handle has pinned it
		if (isMagnifierShown != (activityMode == 1 && magnifier.pinned)) {
			isMagnifierShown = !isMagnifierShown;
			magnifier.updateVisibility();
		}

		// The magnifier is updated before this return, so it also follows repeated calls with the
		// same mode.
		if (activityMode == mode) return;
		// Entering erase mode clears the eraser square, so no stale circle is drawn.
		if(activityMode == 4) clipRect.setEmpty();
		if(mode == 2) deselect(true);
		// The selection is committed before the pen brush replaces the lasso brush.
		if(mode == 3){
			applyPendingChanges();
			setPen(editor.currentPenIndex);
		}
		// The new mode is set before renderLayers, which builds the bitmaps for that mode.
		mode = activityMode;
		renderLayers();
		editor.propertiesToolbar.setActivity(activityMode);
		editor.toolsToolbar.setActivity(activityMode);
	}

	/**
	 * Changes the mode without cleanup, rendering or toolbar updates; the temporary erase mode of
	 * beginErase is set and cleared this way.
	 */
	void setActivityEraseAction(byte activityMode) {
		if(activityMode == mode) return;
		mode = activityMode;
	}

	/**
	 * Makes pen index the current pen: the brush gets the page rotation, and the toolbars show the
	 * pen's icon, width and colour.
	 */
	public void setPen(int index) {
		editor.currentPenIndex = index;
		selectionTool.setBrush(groups.get(index), pageRotation);
		float width = groups.get(index).width;
		editor.toolsToolbar.setCustomIcon(DrawableLoader.getDrawable(editor,
                groups.get(index).icon), true, mode);
		editor.propertiesToolbar.applyPenThickness(width, true, mode);
		editor.propertiesToolbar.applyPenColor(groups.get(index).getColor(), true, mode);
	}

	/**
	 * Same pen switch without touching the toolbars.
	 */
	public void setPenNoToolbarsUpdate(int index) {
		editor.currentPenIndex = index;
		selectionTool.setBrush(groups.get(index), pageRotation);
	}

	/**
	 * Example: baseSize 50 px at density 2.5 is stored as 20.
	 */
	public void setRubberDimensionNonzoomed(float value) {
		baseSize = value;
		SharedPreferences.Editor LP = AppSettings.preferences.edit();
		// The value is stored divided by AppSettings.density, while baseSize stays in pixels.
		LP.putFloat("RUBBER_DIMENSION", baseSize / AppSettings.density);
		LP.apply();
	}

	public void setShapeFocused(int i) {
		int index = focusedShapeIndex;
		// The previously focused stroke gets its normal drawing back unless it is the same stroke.
		if(index != -1 && index != i)
			resetStroke(index);
		focusedShapeIndex = i;
		// The highlight paints take the width of the newly focused stroke.
		setStrokeWidth(i);
	}

	/**
	 * Every setText call keeps an Editable buffer, whatever type the caller asked for.
	 */
	@Override public void setText(CharSequence c, TextView.BufferType t) {
		super.setText(c, BufferType.EDITABLE	);
	}

	void setTouchListeners(View.OnTouchListener[] listeners) {
		touchListeners = listeners;
		listenerCount = listeners.length;
		// A new flag array starts all false; the view's touch listener re-arms it on each down.
		dirtyFlags = new boolean[listenerCount];
	}

	/**
	 * A finger reaches the handle test late, so the first buffered event is tested and, on a hit,
	 * every buffered event is replayed as a drag step.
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
	 * Removes the page rotation and fits the page width between the side margins. The first call
	 * builds the view from scratch; later calls zoom about the screen centre and correct the
	 * position like fitPageToView.
	 */
	void resetPageTransform() {
		// postRotate here turns around the origin, not the page centre; the position correction
		// below follows.
		if(rotated) {
			viewMatrix.postRotate(-rotationAngle);
			pageRotation.set(0, 1);
			rotationAngle = 0;
		}

		if(editor.sidePanelVisible)
			if(editor.sidePanelOnLeft && editor.leftToRight || !editor.sidePanelOnLeft && !editor.leftToRight) {
				initialSize = AppSettings.pageMargin + AppSettings.sidePanelWidth;
				defaultSize = AppSettings.pageMargin;
			}
			else {
				initialSize = AppSettings.pageMargin;
				defaultSize = AppSettings.pageMargin + AppSettings.sidePanelWidth;
			}
		else initialSize = defaultSize = AppSettings.pageMargin;

		float xCorrection = 0;
		float yCorrection = 0;

		viewMatrix.mapRect(boundsBuffer, pageBounds);

		// minScale fills the screen width minus both side margins.
		minScale = (AppSettings.screenWidth - (initialSize + defaultSize)) / pageBounds.width();

		// pageScale 0 marks a view not built yet: scale to minScale and put the page's top-left
		// corner at the left and top margins.
		if(this.pageScale == 0) {
			viewMatrix.reset();
			viewMatrix.setScale(minScale, minScale);
			viewMatrix.postTranslate(initialSize, defaultSpacing);
			pageScale = minScale;
			editor.zoomIndicator.setPageScale(pageScale);
		} else {

			// Unlike fitPageToView this also zooms down to minScale.
			viewMatrix.postScale(minScale / pageScale, minScale / pageScale, AppSettings.screenWidth * 0.5f, AppSettings.screenHeight * 0.5f);
			pageScale = minScale;
			editor.zoomIndicator.setPageScale(pageScale);

			viewMatrix.mapRect(boundsBuffer, pageBounds);

			if (boundsBuffer.left > initialSize) xCorrection = initialSize - boundsBuffer.left;
			else if (boundsBuffer.right < AppSettings.screenWidth - defaultSize)
				xCorrection = AppSettings.screenWidth - defaultSize - boundsBuffer.right;

			float bottomThreshold = AppSettings.screenHeight - Math.max(bottomMargin, AppSettings.screenHeight - defaultSpacing - boundsBuffer.height());

			if (boundsBuffer.top > defaultSpacing) yCorrection = defaultSpacing - boundsBuffer.top;
			else if (boundsBuffer.bottom < bottomThreshold) {
				float shift = AppSettings.screenHeight - bottomMargin - boundsBuffer.bottom;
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
	
	/**
	 * Inverse of the edited text item's matrix, used to map page points into the item's local
	 * coordinates.
	 */
	private final Matrix inverseTransform = new Matrix();
	/**
	 * True when the last touch landed inside the edited text's box; caret placement and selection
	 * then follow touches.
	 */
	boolean fixedMatrix = false;


	/**
	 * Tests whether a touch lands inside the edited text's box and sets fixedMatrix.
	 */
	void addTouchPoint(float fx, float fy) {
		float[] lp = {fx, fy};
			// The item's inverse matrix is left in inverseTransform for hitTestIndex.
			viewMatrix.invert(inverseMatrix);
			inverseMatrix.mapPoints(lp);
			textItems.get(selectedIndex)
					.matrix.invert(inverseTransform);
			inverseTransform.mapPoints(lp);
			// A touch outside the text box moves the text again.
			fixedMatrix = false;
			// handleBounds is in the item's local coordinates, the space the touch was mapped
			// into.
			if(handleBounds.contains(lp[0], lp[1])){
				fixedMatrix = true;
				actionPending = false;
			}

	}

	//--
	List<Boolean> pathVisible;			// Visibility flag for each vector path item
	List<Boolean> textVisible;			// Visibility flag for each text annotation item
	List<Boolean> strokeVisible;		// Visibility flag for each stroke item

	public void importFiles(List<File> files, List<String> fileNames, String folder, String pageName, int version) {
		editCallback.load(files, fileNames, folder, pageName, version);
		// These counts are cached from editCallback and bound every loop over the item and flag lists,
		// so they must be refreshed whenever those lists change size.
		imageCount = editCallback.imageItems.size();
		strokeCount = editCallback.strokeItems.size();
		pathCount = editCallback.pathItems.size();
		textItemCount = editCallback.textItems.size();
		layerCount = editCallback.layers.size();
		// If no layer is marked active, layer 0 is used.
		activeLayerIndex = 0;
		for (int i = 0; i < layerCount; i++) {
			if (layers.get(i).active) {
				activeLayerIndex = i;
				break;
			}
		}
	}
	//--
	public Matrix viewMatrix;           // Current canvas transform applied to all rendering
	/**
	 * pageBitmap and outputBitmap are opaque RGB_565; overlayBitmap is ARGB_8888 so its empty
	 * areas stay transparent when composited.
	 */
	Bitmap pageBitmap;                  // Page and items below the active layer
	Bitmap overlayBitmap;               // Transparent layer for items above the active layer
	RectF pageBounds;                   // Page area; used as clip boundary
	private Bitmap auxBitmap;
	//--
	List<Integer> textTypewriterIndices;
	int activeLayerIndex;               // Index of the layer selected for drawing
	public List<LayerInfo> layers;      // All loaded layer descriptors
	public int layerCount;              // Total number of layers
	/**
	 * Stroke whose points are being dragged; set by selectPointsAt and cleared by finishStroke.
	 */
	public int activeStrokeIndex = -1;  // Index of the stroke being edited (-1 = none)
	List<PathItem> pathItems;            // All vector path items
	List<TextItem> textItems;            // All text annotation items
	List<ImageItem> imageItems;           // All raster image items
	List<StrokeItem> strokeItems;         // All stroke items
	//--
	Matrix inverseMatrix = new Matrix();
	private Bitmap backgroundBitmap;    // Page background bitmap
	private Paint backgroundPaint;      // Paint used to fill the page background colour
	float[] pointBuffer = new float[2]; // Reusable 2-element buffer for mapPoints() calls
	/**
	 * Set to the bounds of a text item after each text edit.
	 */
	RectF dirtyBounds = new RectF();    // Bounds of the last changed text item

	int undoCount = 0;                  // Number of actions currently in the undo stack
	int redoCount = 0;                  // Number of actions currently in the redo stack
	byte lastRenderMode = 0;            // Tracks which render path was last used (0 = nothing)
	//--
	private List<Integer> hitIndices = new ArrayList<>();   // Indices of the stroke points being dragged

	/**
	 * Reapplies the last undone action, moves it back to the undo stack and shows the history bar;
	 * false while busy or with nothing to redo.
	 */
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
		// The top of the redo stack is its last element.
		EditAction action = redoStack.get(redoCount - 1);
		action.apply(editor, this, boolApply);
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
		// Puts the text on the clipboard as a plain-text clip with an empty label.
		ClipboardManager clipboard = (ClipboardManager)editor.getSystemService(Context.CLIPBOARD_SERVICE);
		//noinspection ConstantConditions
		clipboard.setPrimaryClip(ClipData.newPlainText("", text));
	}
	// ------------------------------------------------------------------
	// Text annotation editing: finalise pending text item and push a
	// PageSwitchAction if its content changed while it was being edited.
	// ------------------------------------------------------------------
	public void commitPageChange() {
		// Stops the idle timer so the same text is not committed twice.
		removeCallbacks(deferredSelect);
		TextItem text = textItems.get(selectedIndex);
		// clipboardText is the text at selection or at the last commit; unchanged text records
		// nothing. Needs a text being edited.
		if(!text.text.equals(clipboardText)) {
			dirtyBounds.set(text.bounds);
			addAction(new PageSwitchAction(selectedIndex, clipboardText, text.text));
			// The committed text becomes the new baseline.
			clipboardText = text.text;
		}
	}
	/**
	 * Despite its name, the edited text as it was last committed; it is also written to the saved
	 * state.
	 */
	String clipboardText;               // Text of the selected item as last committed
	/**
	 * Hides every selected item and records the hidden set as one ItemToggleAction.
	 */
	public void commitSelection() {
		if(editor.busy) return;
		// busy prevents undo, redo and another commit from running at the same time.
		editor.busy = true;
		//--
		if(selectedCount == 0) {
			editor.busy = false;
			return;
		}
		// 1. Create temporary copies of selection states using primitives for speed
		boolean[] bP = new boolean[pathCount];
		for(int i = 0; i < pathCount; i++) bP[i] = pathSelected.get(i);
		//--
		boolean[] bT = new boolean[textItemCount];
		for(int i = 0; i < textItemCount; i++) bT[i] = annotationSelected.get(i);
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
		for(int i = 0; i < textItemCount; i++) {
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
		// The counters drop to zero because nothing is selected any more.
		updateSelectionState(0, 0, true);
		// 3. Push bP/bT/bI/bS into the history as an ItemToggleAction
		addAction(new ItemToggleAction(bP, bT, bI, bS));
		invalidate();
		//--
		editor.busy = false;
	}
	/**
	 * Moves the text annotation's resize handle to the touch position, adjusting the annotation width.
	 * <p>
	 * Entry: event = current touch {@link MotionEvent}.
	 * <p>
	 * Post: text item width updated; {@code handleBounds} and {@code handleTouchArea} repositioned.
	 * Handles left-edge or right-edge drag depending on {@code isMagnifying} flag.
	 */
	void dragTextHandle(MotionEvent event) {
		// Moves the width handle of the edited text to the touch and resizes the box while the
		// opposite edge stays put.
		TextItem textItem = textItems.get(selectedIndex);
		// The handle's radius and vertical centre are derived from the item's selector size.
		float selectorSize = textItem.getSelectorSize();
		float[] touch = new float[] { event.getX(), event.getY() };
		// inverseMatrix and inverseTransform are used as beginSelection left them.
		inverseMatrix.mapPoints(touch);
		inverseTransform.mapPoints(touch);
		float ptrX = touch[0];
		float cy = textItem.box.top + selectorSize * 0.5f;
		float radius = selectorSize * 0.375f;
		float w = textItem.getMaxWidth();
		if(isMagnifying) {
			// Update maximum width of text object
			float right = handleBounds.centerX() + 0.5f * w + radius * 3;
			// The right edge cannot move left of the centre plus 0.75 selector size. Example:
			// centre 100, width 80 and radius 3 put the edge at 149 and the limit at 115; a
			// pointer at 170 gives width 101, a pointer at 50 gives width 46.
			float targetRight =  handleBounds.centerX() + selectorSize * 0.75f + radius * 3;
			// The box is set from right minus width, so its left edge stays where it was: 60 in
			// both cases of the example.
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
			// Mirror case: the left edge cannot pass the centre minus 0.75 selector size, and the
			// right edge stays fixed.
			float targetLeft =  handleBounds.centerX() - selectorSize * 0.75f - radius * 3;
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
	/**
	 * Moves the point belonging to the current selection to the cursor/finger position
	 */
	void moveStrokePoints(MotionEvent event) {
		// The guard keeps a drag from re-entering while points are moved.
		if(ignoreChanges)return;
		// The stroke is the one selectPointsAt chose; activeStrokeIndex must not be -1.
		StrokeItem stroke = strokeItems.get(activeStrokeIndex);
		ignoreChanges = true;
		pointBuffer[0] = event.getX();
		pointBuffer[1] = event.getY();
		inverseMatrix.mapPoints(pointBuffer);
		// Every hit vertex is moved to the same touch point, so vertices picked together merge
		// into one position.
		int size = hitIndices.size();
		//--
		for(int i = 0; i < size; i++) {
			PointF point = stroke.points[hitIndices.get(i)];
			point.set(pointBuffer[0], pointBuffer[1]);
		}
		stroke.updatePath();
		invalidate();
		ignoreChanges = false;
	}
	/**
	 * Recreates every view-sized offscreen bitmap, recycling the old ones; also called from
	 * attachEditor.
	 */
	void rebuildCaches() {
		// 1. Pre-allocate the double buffers at full size
		if(outputBitmap != null)outputBitmap.recycle();
		// outputBitmap is the final composite drawn by onDraw in modes 2, 4 and 5.
		outputBitmap = Bitmap.createBitmap(AppSettings.viewWidth, AppSettings.viewHeight, Bitmap.Config.RGB_565);// Final Output (Double Buffer)
		overlayCanvas = new Canvas(outputBitmap);
		if(pageBitmap != null)	 pageBitmap.recycle();
		// pageBitmap holds the background and the layers up to the active one in pen mode.
		pageBitmap = Bitmap.createBitmap(AppSettings.viewWidth, AppSettings.viewHeight, Bitmap.Config.RGB_565);// Page background and lower layers (Double Buffer)
		pageCanvas = new Canvas(pageBitmap);
		if(overlayBitmap != null)overlayBitmap.recycle();
		// overlayBitmap holds the layers above the active one and starts transparent.
		overlayBitmap = Bitmap.createBitmap(AppSettings.viewWidth, AppSettings.viewHeight, Bitmap.Config.ARGB_8888); // A transparent layer for annotations
		cacheCanvas2 = new Canvas(overlayBitmap);
		// 2. Recreate SelectionTool bitmap if it exists
		if(selectionTool != null) {
			// selectionTool's own bitmap is replaced at the new size too.
			selectionTool.recycle();
			selectionTool.bitmap = Bitmap.createBitmap(AppSettings.viewWidth, AppSettings.viewHeight, Bitmap.Config.ARGB_8888);
			selectionTool.canvas = new Canvas(selectionTool.bitmap);
		}
	}
	/**
	 * Only image selections are counted, and the total must equal selectedCount exactly.
	 */
	public boolean isSelectionComplete() {
		// Counts the selected images only.
		int n = 0;
		for (int i = 0; i < imageCount; i++) {
			if(imageSelected.get(i)) n++;
		}
		// Example: 3 selected images with selectedCount 3 give true; one more selected path makes
		// it false.
		return  (n == selectedCount);
	}
	/**
	 * Hides all visible items of the active layer.
	 * <p>
	 * Post: those items invisible. ACTION: the change is recorded for undo/redo.
	 * <p>
	 */
	public void hideSelectedItems() {
		// The selection and text editing are ended first, so their paints are restored and typing
		// is committed.
		applyPendingChanges();
		deselect(true);
		// Track visibility toggles for change detection
		List<Integer> hiddenPaths = new ArrayList<>();
		List<Integer> hiddenTexts = new ArrayList<>();
		List<Integer> hiddenImages = new ArrayList<>();
		List<Integer> hiddenStrokes = new ArrayList<>();
		// Only the active layer's items are hidden.
		LayerInfo layer = layers.get(activeLayerIndex);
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
				default:;
			}//:switch	
		}//:for each
		int hiddenTotal = hiddenPathCount + hiddenTextCount;
		hiddenTotal += hiddenImageCount;
		hiddenTotal += hiddenStrokeCount;
		// Nothing is recorded when nothing was visible.
		if(hiddenTotal == 0)return;
		addAction(new ItemVisibilityAction(hiddenPathCount, hiddenPaths, hiddenTextCount, hiddenTexts, hiddenImageCount, hiddenImages, hiddenStrokeCount, hiddenStrokes));
	}
	/**
	 * Renders offscreen bitmaps for the current mode and sets lastRenderMode so onDraw knows what
	 * to draw live. The local aliases named *Selected_ hold the visible flag lists, so their tests
	 * are visibility tests.
	 */
	void renderLayers() {
		// --- SNAPSHOTS ---
		final List<Boolean> pathSelected_ = pathVisible;
		// Aliases keep the item loops short; they refer to the same shared lists.
		final List<PathItem> pathItems_ = pathItems;
		final List<Boolean> textSelected_ = textVisible;
		final List<TextItem> textItems_ = textItems;
		final List<Boolean> imageSelected_ = imageVisible;
		final List<ImageItem> imageItems_ = imageItems;
		final List<Boolean> strokeSelected_ = strokeVisible;
		final List<StrokeItem> strokeItems_ = strokeItems;
		final List<LayerInfo> layers_ = layers;
		final List<Integer> layerOrder_ = layerOrder;
		// Pen mode splits the page: the active layer and those below go into pageBitmap, those
		// above into overlayBitmap, so new ink can be added to pageBitmap between them.
		if(mode == 1) {
			lastRenderMode = 5;
			// DRAW BACKGROUND & LAYERS UP TO THE ACTIVE ONE
			pageBitmap.eraseColor(backgroundPaint.getColor());
			// The page is filled with the background colour first, so areas outside the page have
			// that colour.
			pageCanvas.save();
			pageCanvas.concat(viewMatrix);
			pageCanvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
			pageCanvas.clipRect(pageBounds);
			int firstAboveIndex = 0;
		// ---
			// --- BACKGROUND LOOP  ---
			int layerOrderIndex = 0;
			// Layers are drawn in layerOrder until the active layer has been drawn.
			for(; layerOrderIndex < layerCount; layerOrderIndex ++) {
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if(layer.visible && !layer.deleted) {
					// 0xFF is 255
					int alpha = layer.opacity;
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
										// The edited text is left out of every bitmap because
										// onDraw draws it live; continue skips to the next item.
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
									pageCanvas.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).destRect, imageItems_.get(itemIdx).paint);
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
				// This test comes after the visibility test, so a hidden active layer still ends
				// the lower part.
				if(layerIndex == activeLayerIndex){
					firstAboveIndex = layerOrderIndex + 1;
					break;
				}//:if
			}//:for
			// Restores the view transform and clip of pageCanvas.
			pageCanvas.restore();
			// --
			overlayBitmap.eraseColor(Color.TRANSPARENT);
			// --
			cacheCanvas2.save();
			// The upper layers are drawn with the same view transform and page clip.
			cacheCanvas2.concat(viewMatrix);
			cacheCanvas2.clipRect(pageBounds);
		//--- ABOVE
			for(layerOrderIndex = firstAboveIndex; layerOrderIndex < layerCount; layerOrderIndex++){
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if((!layer.visible) || layer.deleted)continue;
				// 0xFF is 255
				//--
				int alpha = layer.opacity;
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
								cacheCanvas2.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).destRect, imageItems_.get(itemIdx).paint);
								cacheCanvas2.restore();
							}
							break;
						default:;
					}//:switch
				}//:for
				if(alpha < 255) cacheCanvas2.restore();
			}//:layers
			cacheCanvas2.restore();
			// Lower part first, then the transparent upper part, into outputBitmap.
			overlayCanvas.drawBitmap(pageBitmap, 0, 0, bitmapPaint);
			overlayCanvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
	//---
		} else if(mode == 2) {
			// onDraw will add the edited text, the only item left out here.
			lastRenderMode = 4;
			// --- Draw all visible items ---
			overlayCanvas.drawRect(0, 0, AppSettings.viewWidth, AppSettings.viewHeight, backgroundPaint);
			// Filling the whole view with the background colour clears the previous frame, since
			// outputBitmap is opaque.
			overlayCanvas.save();
			overlayCanvas.concat(viewMatrix);
			overlayCanvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
			overlayCanvas.clipRect(pageBounds);
			for(int layerOrderIndex = 0; layerOrderIndex < layerCount; layerOrderIndex ++) {
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if((!layer.visible) || layer.deleted)continue;
				// 0xFF is 255
				//--
				int alpha = layer.opacity;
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
							// The edited text is skipped and drawn live.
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
								overlayCanvas.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).destRect, imageItems_.get(itemIdx).paint);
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
			// Selection mode draws everything visible except the selected items, which onDraw
			// draws live so they can move without re-rendering.
			overlayCanvas.drawRect(0, 0, AppSettings.viewWidth, AppSettings.viewHeight, backgroundPaint);
			overlayCanvas.save();
			overlayCanvas.concat(viewMatrix);
			overlayCanvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
			overlayCanvas.clipRect(pageBounds);
			
			for(int layerOrderIndex = 0; layerOrderIndex < layerCount; layerOrderIndex++) {
				LayerInfo layer = layers_.get(layerOrder_.get(layerOrderIndex));
				if((!layer.visible) || layer.deleted)continue;
				// 0xFF is 255
				//--
				int alpha = layer.opacity;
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
								// The second test, on the real selected flags, leaves selected
								// items out.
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
									overlayCanvas.drawBitmap(imageItems_.get(itemIdx).bitmap, null, imageItems_.get(itemIdx).destRect, imageItems_.get(itemIdx).paint);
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
			// Erase mode builds no bitmap; onDraw draws everything live each frame.
			lastRenderMode = 0;
			// nothing to draw
		}
	}//:renderLayers
	/**
	 * Despite its name, sets every listed item invisible and pushes an ItemVisibilityAction with
	 * the same lists, for the given number of entries of each list.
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
	/**
	 * Returns the first clipboard item as text, or an empty string for an empty clipboard or any
	 * failure.
	 */
	String readClipboardText(Context context) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			//noinspection ConstantConditions
			ClipData data = clipboard.getPrimaryClip();
			if(data != null){
				// An empty clip throws on getItemAt(0); the catch turns that into an empty string.
				return coerceToText(context, data.getItemAt(0)).toString();
			}
		} catch (Exception e) {
		}
		return "";
	}

    /**
     * Mode saved by beginErase and restored by cancelErase.
     */
    private byte gestureState;
    /**
     * Text offset where a selection drag started; selectAtEvent extends the selection from it.
     */
    int anchorPosition;

    /**
     * The side panel is only refreshed while it is visible.
     */
    public void notifyLayers() {
        if (editor.sidePanelVisible) for (int layer = 0; layer < layerCount; layer++)
            editor.refreshLayer(layer);
    }

    public void setPageName(String name, int pageNum) {
        editCallback.setName(name, pageNum);
    }

    /**
     * Keeps the current zoom but drops rotation and panning, centring the page on the screen with
     * a vertical offset of toolbarHeight times pageScale.
     */
    void resetView() {
        viewMatrix.invert(inverseMatrix);
        viewMatrix.reset();
        // The view restarts from a pure scale about the origin.
        viewMatrix.postScale(pageScale, pageScale);

        float startX = AppSettings.screenWidth * 0.5f;
        float startY = AppSettings.screenHeight * 0.5f + AppSettings.toolbarHeight * pageScale;
        RectF localRect = new RectF(pageBounds);
        viewMatrix.mapRect(localRect);
        float deltaXX = startX - localRect.centerX();
        float deltaYY = startY - localRect.centerY();
        viewMatrix.postTranslate(deltaXX, deltaYY);
        // The page rotation goes back to none, matching the reset matrix.
        pageRotation.set(0, 1);
        rotationAngle = 0;
        actionPending = false;
        renderLayers();
        invalidate();
    }

    void saveUndoState() {
        // The save and restore keep canvas state changes made during drawShapes from outliving
        // this call.
        cacheCanvas.save();
        // The cached page is drawn once, so pan frames can reuse it.
        drawShapes();
        // actionPending stays true until an action or a view change, so more pan moves skip the
        // snapshot.
        actionPending = true;
        cacheCanvas.restore();
    }

    /**
     * Extends the text selection from anchorPosition to the offset under the touch; keepFixed true
     * also clears fixedMatrix.
     */
    void selectAtEvent(MotionEvent event, boolean keepFixed) {
        int idx = hitTestIndex(event);
        setSelectionRange(anchorPosition, idx);
        if (keepFixed) fixedMatrix = false;
    }

    /**
     * Fits the whole page into the view, below the toolbar and beside the side panel, with
     * rotation cleared.
     */
    public void fitToHeight(int viewHeight) {
        float xOffset = 0;
        if (editor.sidePanelVisible) {
            // The panel's width shifts the page centre to the side away from the panel;
            // right-to-left layouts swap the side.
            xOffset = editor.sidePanelOnLeft ? AppSettings.sidePanelWidth : -AppSettings.sidePanelWidth;
            if (!editor.leftToRight) xOffset = -xOffset;
        }
        float deltaY = AppSettings.toolbarHeight;
        float ratio = (AppSettings.screenWidth - Math.abs(xOffset)) / pageBounds.width();
        float deltaYRatio = (viewHeight - deltaY) / pageBounds.height();
        // The smaller ratio fits both directions. Example: screen width 1080 without panel, page
        // 1000 x 1500, view height 1800 and toolbar 150 give 1.08 and 1.1, so 1.08.
        float targetRatio = Math.min(ratio, deltaYRatio);

        viewMatrix.reset();
        viewMatrix.postScale(targetRatio, targetRatio);
        // In that example x is 0 and y is max(90, 150) = 150, so the page never slides under the
        // toolbar.
        viewMatrix.postTranslate(0.5f * (AppSettings.screenWidth + xOffset - targetRatio * pageBounds.width()), Math.max(0.5f * (viewHeight - targetRatio * pageBounds.height()), deltaY));
        pageRotation.set(0, 1);
        rotationAngle = 0;
        pageScale = targetRatio;
        actionPending = false;
        renderLayers();
        invalidate();
    }

    /**
     * Moves the edited text by a screen delta: pixels become page units by dividing by pageScale,
     * and on a rotated page the delta is turned into page axes first.
     */
    void moveSelected(float dx, float dy) {
        if (selectedIndex != -1) {
            scratchMatrix.reset();
            float localZoom = 1.0f /pageScale;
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
     * Writes view, selection and history state in the order loadFromFile reads it; any exception
     * is caught and ignored, so callers get no signal of failure.
     */
    void saveToFile(String path) {
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.write(AppSettings.fileHeader);
            out.writeInt(AppSettings.versionCode);
            float[] matrixValues = new float[9];
            viewMatrix.getValues(matrixValues);
            for (int i = 0; i < 9; i++) out.writeFloat(matrixValues[i]);
            out.writeFloat(pageScale);
            // The rotation is stored as sine and cosine, not as an angle.
            out.writeFloat(pageRotation.sin);
            out.writeFloat(pageRotation.cos);
            // Per-item flags are written without a count; the reader relies on the same item
            // counts.
            for (int i = 0; i < pathCount; i++) out.writeBoolean(pathSelected.get(i));
            out.writeInt(selectedIndex);
            if (selectedIndex != -1) {
                pageMatrix.getValues(matrixValues);
                for (int i = 0; i < 9; i++) out.writeFloat(matrixValues[i]);
                out.writeUTF(clipboardText);
                out.writeInt(cursorPosition);
                out.writeInt(selectionMin);
                out.writeInt(selectionMax);
            }
            for (int i = 0; i < textItemCount; i++) out.writeBoolean(annotationSelected.get(i));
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
            out.writeInt(selectedCount);
            out.writeInt(selectedShapeCount);
            out.writeBoolean(hasEdits);
            out.writeInt(undoCount);
            for (int i = 0; i < undoCount; i++) undoStack.get(i).write(out);
            out.writeInt(redoCount);
            for (int i = 0; i < redoCount; i++) redoStack.get(i).write(out);
            out.close();
        } catch (Exception e) {}
    }

    void moveSelectedPen(float dx, float dy) {
        // Pans the page through applyTransform with scale 1 and the no-rotation pair (0, 1).
        applyTransform(dx, dy, 1, 0, 0, 0, 1);
    }

    /**
     * Loads a page through EditorState; the counts here are not refreshed by this call.
     */
    public void loadFromFile2(String path) throws IOException {
        editCallback.load(path);
    }

    void moveSelectedEraser(float dx, float dy) {
        // Moves the selected items with scale 1 and direction 1, which takes the y-only stretch
        // branch with factor 1, so only the translation acts.
        transformItems(dx, dy, 1, 0, 0, 0, 1);
    }

    /**
     * Adds a lasso point in page coordinates with a fixed pressure of 0.5 and time 0.
     */
    void routeTouch(MotionEvent event) {
        pointBuffer[0] = event.getX();
        pointBuffer[1] = event.getY();
        inverseMatrix.mapPoints(pointBuffer);
        selectionTool.addPoint(new PointF(pointBuffer[0], pointBuffer[1]), 0.5f, 0L);
    }

    /**
     * Gives image index the normal image paint, bitmapPaint2.
     */
    public void clearTextAt(int index) {
        imageItems.get(index).paint = bitmapPaint2;
    }

    /**
     * Gives image index the grey, half-transparent paint that marks it selected.
     */
    public void setShapeFillPaint(int index) {
        imageItems.get(index).paint = handlePaint;
    }

    /**
     * Switches to text mode, hiding the keyboard first; unlike setActivity it does not update the
     * magnifier.
     */
    void switchToMoveMode() {
        hideKeyboard();
        if (2 == mode) return;
        // Leaving selection mode commits the selection and restores the pen brush, as setActivity
        // does.
        if (mode == 3) {
            applyPendingChanges();
            setPen(editor.currentPenIndex);
        }
        mode = 2;
        renderLayers();
        editor.propertiesToolbar.setActivity((byte) 2);
        editor.toolsToolbar.setActivity((byte) 2);
    }

    /**
     * Collapses the text selection to the caret at the touch; fixedMatrix becomes the opposite of
     * keepFixed.
     */
    void handleSelectUp(MotionEvent event, boolean keepFixed) {
        int index = hitTestIndex(event);
        setSelectionRange(index, index);
        fixedMatrix = !keepFixed;
    }

    /**
     * Reactivates stroke index and matches the highlight paint widths to it.
     */
    public void setStrokeWidth(int index) {
        clearDrawingAt(index);
        linePaint.setStrokeWidth(strokeItems.get(index).strokeWidth);
        caretPaint2.setStrokeWidth(strokeItems.get(index).strokeWidth);
    }

    public void setSelectionRange(int start, int end) {
        try {
            // Selection.setSelection throws for offsets outside the text; the exception is
            // swallowed, so a bad offset leaves the selection as it was.
            Selection.setSelection(getText(), start, end);
        } catch (Exception e) {
        }
    }

    /**
     * Reactivates the stroke's normal drawing.
     */
    public void clearDrawingAt(int index) {
        strokeItems.get(index).activate();
    }

    public void updateSelectionState(int count, final int shapeCount, boolean updateToolbars) {
        // This is compared before selectedShapeCount is overwritten on the next line.
        boolean isNewState = ((shapeCount != selectedShapeCount));
        selectedCount = count; selectedShapeCount = shapeCount;
        // Toolbars are updated only when updateToolbars is set; otherwise only the two counters change.
        if (updateToolbars){
            editor.updateSelectionMenu(); // the edit tools follow the selection
            if (isNewState) editor.onHistoryChanged();
            // Undo is enabled only when count is positive. Shape actions also need a positive
            // shapeCount and a focused shape.
            if (count > 0) {
                editor.editToolbar.setLeftIconActive(true, updateToolbars);
                // The wand button shows whether the selection is made of images only.
                editor.propertiesToolbar.applyWandSelection(true, isSelectionComplete(), updateToolbars, mode);
                if (shapeCount > 0) {
                    if (focusedShapeIndex != -1) editor.enableShapeActions();
                    else editor.disableShapeActions();
                } else editor.disableShapeActions();
            } else {
                editor.disableShapeActions();
                editor.editToolbar.setLeftIconActive(false, updateToolbars);
                editor.propertiesToolbar.applyWandSelection(false, false, updateToolbars, mode);
            }
        }

    }

    /**
     * Resets the stroke's drawing state.
     */
    public void resetStroke(int index) {
        strokeItems.get(index).reset();
    }

    /**
     * Sets the text style, colour and size for new text and, when a text is edited, applies them
     * to it as one StyleChangeCommand.
     */
    public void applyTextStyle(int styleIndex, int color, float size)
    {
        // The editor defaults change even without a selected text, so the next new text uses them.
        editor.typewriterSize = size;
        editor.typewriterColor = color;
        textPaint.setColor(color);
        if (selectedIndex != -1) {
            commitPageChange();
            TextItem target = textItems.get(selectedIndex);
            // The old colour and size are read before setStyle so the command can restore them.
            // editor.typewriterIndex still holds the previous style when it is passed below.
            int oldColor = textItems.get(selectedIndex).color;
            float oldSize = textItems.get(selectedIndex).getTextSize();
            // setStyle changes the item's layout, so selectItem refreshes the EditText and handles
            // afterwards.
            target.setStyle(textBlocks.get(styleIndex), color, size);
            selectItem(selectedIndex);
            dirtyBounds.set(target.bounds);
            addAction(new StyleChangeCommand(selectedIndex, styleIndex,
                    editor.typewriterIndex, oldColor, oldSize, color, size));
            invalidate();
        }
        // The new style index is stored only after the command has captured the old one.
        editor.typewriterIndex = styleIndex;
        editor.toolsToolbar.setTypeface(textBlocks.get(styleIndex).typeface, false, mode);
        editor.propertiesToolbar.applyTypewriterColor(editor.typewriterColor, false, mode);
        editor.propertiesToolbar.applyTypewriterSize(editor.typewriterSize, false, mode);
        editor.propertiesToolbar.invalidate();
    }

    public void clearPathAt(int index) {
        // pathPenIndices maps a path index to its entry in groups.
        int groupIndex = pathPenIndices.get(index);
        Pen group = groups.get(groupIndex);
        // Restores the pen's normal paint on the path.
        pathItems.get(index).paint = group.paint;
    }

    public void showKeyboard() {
        // The keyboard is requested only when focus was granted.
        if (requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Gives the path its pen's alternate paint, used to mark it selected.
     */
    public void setLinkTargetAlt(int index) {
        int groupIndex = pathPenIndices.get(index);
        Pen group = groups.get(groupIndex);
        pathItems.get(index).paint = group.altPaint;
    }

    /**
     * Checks layer entries only, not visibility or deletion, so a hidden or deleted layer with
     * entries still counts.
     */
    public boolean hasVisibleItems() {
        for (int i = 0; i < layerCount; i++)
            if (layers.get(i).itemCount > 0) return true;
        return false;
    }

    /**
     * Refreshes the text item's drawing state.
     */
    public void clearStampAt(int index) {
        textItems.get(index).refresh();
    }

    /**
     * Creates an empty text item at screen point (x, y) with the current style and starts editing
     * it; does nothing while a text is already being edited.
     */
    void addTextItem(float x, float y) {

        if (selectedIndex == -1) {
            invalidate();
            viewMatrix.invert(inverseMatrix);
            pointBuffer[0] = x;
            pointBuffer[1] = y;
            inverseMatrix.mapPoints(pointBuffer);
            TextItem item;
            // Right-to-left layouts get alignment 2, others 0; beginSelection maps these to the
            // handle side.
            if (!editor.leftToRight) {
                item = new TextItem(getTypewriter(), editor.typewriterColor,
                        editor.typewriterSize, (byte) 2);
            } else item = new TextItem(getTypewriter(), editor.typewriterColor,
                    editor.typewriterSize, (byte) 0);
            item.matrix = new Matrix();
            // Rotating by minus the page angle keeps the text upright on a rotated page.
            item.matrix.preRotate(-rotationAngle);
            item.matrix.postTranslate(pointBuffer[0], pointBuffer[1]);
            textItems.add(item);
            // textItemCount, textVisible, annotationSelected and textTypewriterIndices are indexed by the
            // same item index, so each gets one entry per new item. The new item is at textItemCount
            // - 1.
            addAction(new TextSelectAction(textItemCount));
            textItemCount++;
            textVisible.add(true);
            annotationSelected.add(false);
            textTypewriterIndices.add(editor.typewriterIndex);
            // selectItem loads the new item into the EditText and shows the keyboard.
            selectItem(textItemCount - 1);

            // The item joins the active layer's drawing order on top.
            addLayerOp((byte) 2, textItemCount - 1);

            editor.setTextEditing(true);
            RectF r = new RectF();
            RectF p0 = new RectF();
            item.computeHandleBounds(r, p0, editor.leftToRight);
            // The centre of the handle's touch area is mapped from item-local through page to
            // screen coordinates.
            float[] textPoint = new float[]{p0.centerX(), p0.centerY()};
            textItems.get(selectedIndex).matrix.mapPoints(textPoint);
            viewMatrix.mapPoints(textPoint);
            // beginSelection runs at that screen point, as if the handle had been touched there.
            beginSelection(textPoint[0], textPoint[1]);
            showKeyboard();
        }
    }

    /**
     * Colours the text item's paint with the default text colour, the colour used for selected
     * text.
     */
    public void setItemColor(int index) {
        textItems.get(index).paint.setColor(AppSettings.defaultTextColor);
    }


    public void scheduleRedraw() {
        // Removing before posting keeps at most one caretBlinker pending.
        removeCallbacks(caretBlinker);
        post(caretBlinker);
    }
    /**
     * Loads text item index into the hidden EditText and starts editing it with the caret at the
     * end.
     */
    public void selectItem(int index) {
        // A pending idle commit belongs to the previous text and is dropped.
        removeCallbacks(deferredSelect);
        TextItem item = textItems.get(index);
        // selectedIndex is -1 while setText runs below, so the TextWatcher does not write the
        // buffer back into any item.
        selectedIndex = -1;
        setTypeface(item.getTypeface());
        // Alignment codes map to gravity: 0 left, 1 centred, 2 right.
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
        // The EditText's size is the item's size scaled by screen width over the item's page
        // width. Example: size 20 on a 540-wide page on a 1080 screen gives 40 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (AppSettings.screenWidth / (double) item.getPageWidth() * textSize));
        getPaint().setUnderlineText(item.isUnderline());
        getPaint().setFakeBoldText(item.isBold());
        getPaint().setStrikeThruText(item.isStrikeThru());
        setText(item.text);
        // The item enters editing before its layout and handle bounds are computed.
        item.startEditing();
        item.updateLayout();
        item.computeHandleBounds(handleBounds, handleTouchArea, editor.leftToRight);
        // The index is set only after the buffer holds the item's text.
        selectedIndex = index;

        int length = item.text.length();
        cursorPosition = length;
        selectionMax = length;
        selectionMin = length;
        setSelectionRange(length, length);
        editor.editToolbar.setLeftIconActive(false, false);
        editor.editToolbar.setTextMode(true);
        editor.editToolbar.setClipboardFull(editor.hasClipboardContent());
        // The current matrix and text are the baselines for detecting a move and a text change.
        pageMatrix.set(item.matrix);
        clipboardText = item.text;

        scheduleRedraw();
        editor.setTextEditing(true);
        requestFocus();
        final PageView page = this;
        // The keyboard is forced after 150 ms, once focus has settled.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(page, InputMethodManager.SHOW_FORCED);
            }
        }, 150);
    }

    /**
     * Moves the edited text by replaying buffered finger steps, each scaled by its speed.
     */
    void handleZoomMove(MotionEvent event) {
        // onDraw then draws outputBitmap and the moving text live.
        lastRenderMode = 4;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            // At least two buffered events are needed for a step.
            int size = pendingEvents.size();
            if (size > 1) {
                // The current event is appended, so the last pair reaches it; pendingEvents.get(i
                // + 1) stays in range.
                pendingEvents.add(MotionEvent.obtain(event));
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
                        // Each step moves by its speed times averageEventInterval along its
                        // direction. Example: 10 px in 5 ms with an average of 10 ms moves 20 px.
                        float speed = rate * averageEventInterval;
                        moveSelected(speed * dx * fraction, speed * dy * fraction);
                    }
                }
            }
        }
    }

    /**
     * Ends a text move: the item bakes its move, and a changed matrix is recorded as a
     * MoveItemCommand from the saved baseline.
     */
    void commitMove() {
        if (selectedIndex != -1) {
            textItems.get(selectedIndex).finishMove();
            Matrix afterState = new Matrix(textItems.get(selectedIndex).matrix);
            // An unchanged matrix, as after a tap, records nothing.
            if (!GeometryUtil.matricesEqual(pageMatrix, afterState)) {
                addAction(new MoveItemCommand(selectedIndex, pageMatrix, afterState));
                // The new matrix becomes the baseline for the next move.
                pageMatrix = afterState;
                dirtyBounds.set(textItems.get(selectedIndex).bounds);
            }
        }
        invalidate();
    }
    /**
     * Pans the page by replaying buffered finger steps, showing the cached snapshot meanwhile.
     */
    void handlePanMove(MotionEvent event) {
        // The snapshot is taken once per pan.
        if (!actionPending) saveUndoState();
        // Mode 1 draws the cached bitmap under contentMatrix and viewMatrix.
        lastRenderMode = 1;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            int size = pendingEvents.size();
            if (size > 1) {
                pendingEvents.add(MotionEvent.obtain(event));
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
                        // The same speed scaling as handleZoomMove, applied through
                        // applyTransform.
                        moveSelectedPen(speed * dx * fraction, speed * dy * fraction);
                    }
                }
            }
        }
    }

    /**
     * Ends an erase gesture: further moves stop erasing, partial path erasures are recorded in one
     * step, and the previous mode comes back.
     */
    void cancelErase() {
        if (drawStep != 1) {
            // drawStep 1 makes eraseAt do nothing.
            drawStep = 1;
            clipRect.setEmpty();
            // Must run before the mode is restored, while eraseIndices still describes the
            // gesture.
            recordStrokeState();
            // Restored without cleanup, since beginErase left the mode without any.
            setActivityEraseAction(gestureState);
            renderLayers();
            invalidate();
        }
    }

    /**
     * Starts a selection transform and replays buffered finger steps into it as translations.
     */
    void handleRotateMove(MotionEvent event) {
        viewMatrix.invert(inverseMatrix);
        // The accumulation starts empty, so commitEdits records only this gesture.
        accumulatedMatrix.reset();
        lastRenderMode = 2;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            int size = pendingEvents.size();
            if (size > 1) {
                pendingEvents.add(MotionEvent.obtain(event));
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
                        // The same speed scaling, applied to the selected items through
                        // transformItems.
                        moveSelectedEraser(speed * dx * fraction, speed * dy * fraction);
                    }
                }
            }
        }
    }

    /**
     * Ends a handle drag and records the width change from its starting width.
     */
    void commitScale() {
        pendingCommit = false;
        float newScale = textItems.get(selectedIndex).getMaxWidth();
        // maxScale holds the width saved by beginSelection when the drag began.
        addAction(new ResizeAction(selectedIndex, maxScale, newScale));
        dirtyBounds.set(textItems.get(selectedIndex).bounds);
    }
    /**
     * Starts an erase gesture: the current mode is saved, the erase mode is entered and the eraser
     * square is placed at the touch.
     */
    void beginErase(MotionEvent event) {
        lastRenderMode = 0;
        // cancelErase restores this mode.
        gestureState = mode;
        // The mode changes without deselecting or re-rendering.
        setActivityEraseAction((byte) 4);
        if (!eraseMode) {
            // Partial erase starts with empty bookkeeping sized to the current number of paths.
            eraseIndices = new int[pathCount];
            activePointerId = 0;
            opTypes.clear();
            boundaryFlags.clear();
        }
        viewMatrix.invert(inverseMatrix);
        pointBuffer[0] = event.getX();
        pointBuffer[1] = event.getY();
        inverseMatrix.mapPoints(pointBuffer);
        // scaleFactor is refreshed for the current zoom before the square is built.
        updateScaleFactor();
        // The clip is a square of half-side scaleFactor around the page point, read after
        // updateScaleFactor. For example, (100, 50) with scaleFactor 8 gives 92, 42 to 108, 58.
        clipRect.set(pointBuffer[0] - scaleFactor, pointBuffer[1] - scaleFactor,
                pointBuffer[0] + scaleFactor, pointBuffer[1] + scaleFactor);
        invalidate();
    }

    /**
     * Applies the last drag step, records the width change and reselects the text to refresh the
     * EditText and handles.
     */
    void finishTextEdit(MotionEvent event)
    {
        dragTextHandle(event);
        pendingCommit = false;
        float newScale = (textItems.get(selectedIndex).getMaxWidth());
        addAction(new ResizeAction(selectedIndex, maxScale, newScale));
        selectItem(selectedIndex);
        dirtyBounds.set(textItems.get(selectedIndex).bounds);
    }

    /**
     * Starts a lasso: selectionTool gets the view matrix and onDraw draws the selection live.
     */
    void beginSelectDrag(MotionEvent event) {
        selectionTool.matrix.set(viewMatrix);
        lastRenderMode = 2;
        viewMatrix.invert(inverseMatrix);
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            int end = pendingEvents.size();
            if (end > 0) {
                // Buffered finger events become lasso points from the second one on; the first is
                // skipped.
                for (int i = 1; i < end; ++i)
                    routeTouch(pendingEvents.get(i));
            }
        }
    }

    /**
     * Returns the screen centre mapped into page coordinates.
     */
    public float[] getCenterCoords() {
        float[] centre = {AppSettings.screenWidth * 0.5f, AppSettings.screenHeight * 0.5f};
        viewMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(centre);
        return centre;
    }

    /**
     * Arrow keys move the caret inside the hidden EditText buffer.
     */
    @Override
    protected MovementMethod getDefaultMovementMethod() { return ArrowKeyMovementMethod.getInstance(); }

    /**
     * Returns the shared page rectangle itself, assigned from EditorState in attachEditor.
     */
    public RectF getPageBounds() { return pageBounds; }

    public Bitmap getThumbnail() {
        return editCallback.getThumbnail();
    }

    /**
     * Ends a point drag on a stroke: bounds and path are rebuilt and a PolylineEdit records the
     * snapshot taken by selectPointsAt against the new points.
     */
    void finishStroke(MotionEvent event) {
        if (activeStrokeIndex > -1) {
            // The guard keeps other point edits out while the result is recorded.
            ignoreChanges = true;
            StrokeItem item = strokeItems.get(activeStrokeIndex);
            item.updateBounds();
            item.updatePath();
            int pathLength = item.pointCount;
            // Fresh PointF copies make the redo state independent of the live points.
            PointF[] snapshot = new PointF[pathLength];
            for (int i = 0; i < pathLength; ++i)
                snapshot[i]  = new PointF(item.points[i].x, item.points[i].y);
            addAction(new PolylineEdit(activeStrokeIndex, originalPointCount,
                    lastPoints, hasSelection, pathLength, snapshot, item.closed, true));
            // Only a stylus clears the selection tool here.
            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
                selectionTool.clear();
            activeStrokeIndex = -1;
            ignoreChanges = false;
        }
    }

    /**
     * Takes the pan snapshot if needed and switches onDraw to the cached-page path.
     */
    void startTransform() {
        if (!actionPending) saveUndoState();
        lastRenderMode = 1;
    }

    // A pan by a pen or pen button: the page cache is shown while contentMatrix moves.
    void beginPan(MotionEvent event) {
        startTransform();
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets any Throwable be thrown as if unchecked; the
        // RuntimeException return type lets callers write throw sneakyRethrow(th), which the
        // compiler treats as ending the path.
        throw (T) thrown;
    }

    /**
     * Ends a lasso or image frame: the last point is added, then the frame imports its image or
     * the lasso selects items.
     */
    void handleTouchEnd(MotionEvent event) {
        pointBuffer[0] = event.getX();
        pointBuffer[1] = event.getY();
        inverseMatrix.mapPoints(pointBuffer);
        // The last point has pressure 0.5 and time 0, like routeTouch.
        selectionTool.addPoint(new PointF(pointBuffer[0], pointBuffer[1]), 0.5f, 0L);
        // A frame that fails to import leaves the page as it was, so only success re-renders.
        if (drawingFrame) {
            if (importImageFrame()) {
                renderLayers();
            }
        } else {
            // The lasso's bounds are refreshed before the selection tests read them.
            selectionTool.updateBounds();
            // With selectByIntersection, shapes intersecting the traced path are selected;
            // otherwise only shapes within it.
            if (selectByIntersection) {
                selectShapesIntersecting();
                selectionTool.clear();
            } else {
                selectShapesWithin();
                selectionTool.clear();
            }
            renderLayers();
        }
    }

    /**
     * Prepares a selection transform: inverseMatrix for the focus mapping, an empty accumulation
     * and the live-selection drawing path.
     */
    void beginMatrixEdit() {
        viewMatrix.invert(inverseMatrix);
        accumulatedMatrix.reset();
        lastRenderMode = 2;
    }

    void applyPendingMatrix() {
        // postConcat applies contentMatrix after viewMatrix, the same order onDraw used while
        // panning, so the page stays where it was shown.
        viewMatrix.postConcat(contentMatrix);
        contentMatrix.reset();
        renderLayers();
        invalidate();
    }

    /**
     * Page area from EditorState; dash lengths of the selection pen grow with its square root.
     */
    float dpiScale;

    private int savedState;
    private int[] cachedIndices;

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
        // The dash unit is derived from the page area so dashes scale with the page size.
        float dashUnit = (float) Math.sqrt(dpiScale / 8.69984E6F);

        // The basic pen is not antialiased and draws dashes of equal on and off length.
        currentGroup = new Pen(
                AppSettings.basicPenWidth, AppSettings.basicPenColor, getContext().getString(R.string.basic_pen));
        currentGroup.paint.setAntiAlias(false);
        currentGroup.paint.setPathEffect(
                new DashPathEffect(new float[]{dashUnit * 6.0f, 6.0f * dashUnit}, 0.0f));

        textPaint.setStrokeWidth(AppSettings.textStrokeWidth);
        // Initial minimum zoom, before updateMargins and the side panel are considered.
        minScale = (AppSettings.viewWidth - AppSettings.pageMargin * 2.0f) / pageBounds.width();

        // The pan snapshot bitmap is page-sized, in page units, not view-sized.
        cacheBitmap = Bitmap.createBitmap(
                Math.round(pageBounds.width()), Math.round(pageBounds.height()), Bitmap.Config.RGB_565);
        cacheCanvas = new Canvas(cacheBitmap);
        // rebuildCaches runs before selectionTool exists, so it only makes the view-sized bitmaps
        // here.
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
        pathPenIndices   = editCallback.pathPenIndices;
        textTypewriterIndices    = editCallback.textTypewriterIndices;

        // Fills the view outside the page and clears the opaque bitmaps.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(AppSettings.backgroundColor);

        // selectionTool draws into its own view-sized transparent bitmap.
        selectionTool = new PenRenderer(
                Bitmap.createBitmap(AppSettings.viewWidth, AppSettings.viewHeight, Bitmap.Config.ARGB_8888),
                this);
        shapeRecognizer = new StrokeRecognizer(selectionTool);

        textPaint.setStrokeJoin(Paint.Join.ROUND);
        // Every page starts with one layer, first in the drawing order, and active.
        layerOrder.add(0);
        layers.add(new LayerInfo());
        activeLayerIndex = 0;
        layerCount = 1;
        // A default black pen becomes pen 0 and the current brush.
        addPen(new Pen(4.575F, Color.BLACK, "pen"));
        editor.currentPenIndex = 0;
        selectionTool.setBrush(groups.get(0), pageRotation);

        // Saturation 0 followed by an alpha scale of 0.5 gives the grey, half-transparent look of
        // selected images.
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0);
        ColorMatrix halfAlpha = new ColorMatrix();
        halfAlpha.setScale(1, 1, 1, 0.5f);
        m.postConcat(halfAlpha);

        bitmapPaint2 = new Paint();
        bitmapPaint2.setAntiAlias(true);
        bitmapPaint2.setFilterBitmap(true);
        // handlePaint copies bitmapPaint2's antialias and filtering and adds the colour filter.
        handlePaint = new Paint(bitmapPaint2);
        handlePaint.setColorFilter(new ColorMatrixColorFilter(m));

        // The highlight paints get round caps and joins; their widths come from setStrokeWidth.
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

        // Focus in touch mode lets the view take key input and the keyboard.
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Dispatches every event to the listeners set by setTouchListeners; a listener that
        // returns false stops receiving events until the next down.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction() & MotionEvent.ACTION_MASK;

                // On a down or on action 211, every listener is re-armed for the new gesture.
                if (action == MotionEvent.ACTION_DOWN || action == 211) {
                    for (int i = 0; i < listenerCount; i++) {
                        dirtyFlags[i] = true;
                    }
                }

                PageView.this.performClick();

                // Listeners are called in array order and each sees the same event.
                for (int i = 0; i < listenerCount; i++) {
                    if (dirtyFlags[i]) {
                        dirtyFlags[i] = touchListeners[i].onTouch(v, event);
                    }
                }

                // The view always consumes the event, whatever the listeners return.
                return true;
            }
        });
    }

    /**
     * Hit-tests a text touch, using the first buffered event for a finger, and sets anchorPosition
     * when the touch is inside the text box.
     */
    void handleToolEvent(MotionEvent event) {
        MotionEvent eventPen;

        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            if (pendingEvents.size() > 0) {
                eventPen = pendingEvents.get(0);
                addTouchPoint(eventPen.getX(), eventPen.getY());
                // The anchor is only set for touches inside the box, where fixedMatrix is true.
                if (fixedMatrix) {
                    anchorPosition = hitTestIndex(eventPen);
                }
            }
        } else {
            addTouchPoint(event.getX(), event.getY());
            if (fixedMatrix) {
                anchorPosition = hitTestIndex(event);
            }
        }
    }

    /**
     * Renders a page region into a new bitmap at the given scale by swapping viewMatrix for a
     * region transform during the drawing.
     */
    public Bitmap renderRegion(RectF region, float scale) {
        // The view matrix is saved and restored, so the view is unchanged afterwards.
        Matrix backupMatrix = new Matrix(viewMatrix);
        viewMatrix.reset();
        viewMatrix.postTranslate(-region.left, -region.top);
        viewMatrix.postScale(scale, scale);
        // Each side is at least 1 pixel. Example: a 200 x 100 region at scale 0.5 gives 100 x 50.
        Bitmap thumbnail = Bitmap.createBitmap(
                Math.max(Math.round(region.width() * scale), 1),
                Math.max(Math.round(region.height() * scale), 1),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(thumbnail);
        drawContent(canvas);
        viewMatrix.set(backupMatrix);
        return thumbnail;
    }

    /**
     * Picks the vertices of a selected stroke under the eraser square for dragging, and merges or
     * closes the stroke when several end vertices are picked at once.
     */
    void selectPointsAt(float x, float y) {
        StrokeItem stroke;
        StrokeItem current;

        // A set flag makes this call skip and clear it.
        if (ignoreChanges) {
            ignoreChanges = false;
            return;
        }
        ignoreChanges = true;

        viewMatrix.invert(inverseMatrix);
        pointBuffer[0] = x;
        pointBuffer[1] = y;
        // scaleFactor is refreshed before the square is built.
        updateScaleFactor();
        inverseMatrix.mapPoints(pointBuffer);

        clipRect.set(
                pointBuffer[0] - scaleFactor,
                pointBuffer[1] - scaleFactor,
                pointBuffer[0] + scaleFactor,
                pointBuffer[1] + scaleFactor);

        // Previous picks are dropped for the new touch.
        hitIndices.clear();

        // Strokes are searched from the last one, which is drawn on top.
        for (int i = strokeCount - 1; i > -1; i--) {
            stroke = strokeItems.get(i);
            // Eligible strokes are selected and also focused, unfilled or with fewer than 3
            // points.
            if (strokeSelected.get(i) && (focusedShapeIndex == i || !stroke.filled || stroke.pointCount < 3)) {
                for (int j = 0; j < stroke.pointCount; j++) {
                    if (clipRect.contains(stroke.points[j].x, stroke.points[j].y)) {
                        hitIndices.add(j);
                    }
                }

                // Only the first eligible stroke with hits is handled; the break below ends the
                // search.
                int hitCount = hitIndices.size();
                if (hitCount > 0) {
                    int previousIndex = activeStrokeIndex;
                    // A different stroke becomes active and focused, and the shape actions turn on
                    // when no stroke was active before.
                    if (previousIndex != i) {
                        activeStrokeIndex = i;
                        setShapeFocused(i);
                        editor.refreshShapeSettings();
                        if (previousIndex == -1) {
                            editor.enableShapeActions();
                        }
                        lastRenderMode = 2;
                    }

                    // The undo snapshot is taken before any merging, so finishStroke's
                    // PolylineEdit covers it.
                    current = strokeItems.get(activeStrokeIndex);
                    lastPoints = new PointF[current.pointCount];
                    originalPointCount = current.pointCount;
                    for (int j = 0; j < originalPointCount; j++) {
                        lastPoints[j] = new PointF(current.points[j].x, current.points[j].y);
                    }
                    hasSelection = current.closed;

                    // A single hit, or a closed stroke, is dragged as it is.
                    if (hitCount <= 1 || stroke.closed) {
                        break;
                    }

                    // Both ends hit: close the shape and drop the duplicate last point
                    if (hitIndices.get(0) == 0 && hitIndices.get(hitCount - 1) == stroke.pointCount - 1) {
                        // Example: 5 points with hits [0, 4] close the shape, drop point 4 and
                        // leave only 0 to drag.
                        stroke.setClosed(true);
                        hitIndices.remove(hitCount - 1);
                        int newCount = stroke.pointCount - 1;
                        stroke.pointCount = newCount;
                        stroke.points = Arrays.copyOf(stroke.points, newCount);
                        editor.refreshShapeSettings();
                        break;
                    }

                    // Points hit right after the start are merged into the first one
                    if (hitIndices.get(0) == 0) {
                        // Example: hits [0, 1, 2, 5] null points 1 and 2, the hits become [0, 3]
                        // and the points are compacted, so old point 5 is now point 3.
                        int consecutive = 0;
                        for (int j = 1; j < hitCount && hitIndices.get(j) == j; j++) {
                            stroke.points[j] = null;
                            consecutive++;
                        }
                        if (consecutive > 0) {
                            // Hits of the run are removed from the highest index down, so the
                            // remaining positions stay valid.
                            for (int j = consecutive; j > 0; j--) {
                                hitIndices.remove(j);
                            }
                            // The hits after the run move down with the points they name.
                            for (int j = 1; j < hitIndices.size(); j++)
                                hitIndices.set(j, hitIndices.get(j) - consecutive);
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
                        // Example: 8 points and hits [2, 5, 6, 7] null points 6 and 5, the hits
                        // become [2, 5] and old point 7 is now point 5.
                        int consecutive = 0;
                        int j = hitCount - 2;
                        // The run counts backwards from the last point while the hits are
                        // consecutive.
                        while (j > -1 && hitIndices.get(j) == stroke.pointCount - 2 - consecutive) {
                            stroke.points[hitIndices.get(j)] = null;
                            consecutive++;
                            j--;
                        }
                        if (consecutive > 0) {
                            // Removing from the end down keeps the earlier positions valid.
                            for (int k = hitCount - 2; k > j; k--) {
                                hitIndices.remove(k);
                            }
                            // The last hit, the old last point, moves down by the run length.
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
        // Cleared here, so the next call is not skipped.
        ignoreChanges = false;
    }

    /**
     * Returns the text offset under the touch in the edited item, or 0 when anything fails,
     * including no edited item.
     */
    int hitTestIndex(MotionEvent event) {
        try {
            float touchX = event.getX(0);
            float touchY = event.getY(0);
            float[] coords = new float[]{touchX, touchY};

            // Uses inverseMatrix and inverseTransform as addTouchPoint or beginSelection left
            // them.
            inverseMatrix.mapPoints(coords);
            inverseTransform.mapPoints(coords);

            TextItem box = textItems.get(selectedIndex);
            // The offset is measured from the box's top-left, clamped at 0 so touches above or
            // left of the box hit the first line or column.
            coords[0] = Math.max(coords[0] - handleBounds.left, 0);
            coords[1] = Math.max(coords[1] - handleBounds.top, 0);
            return box.offsetAt(coords[0], coords[1]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Picks stroke vertices at the touch, using the first buffered event for a finger.
     */
    void handleSelection(MotionEvent event) {
        MotionEvent eventPen;

        // A stylus, or a finger without buffered events, uses the current event.
        if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER || pendingEvents.size() <= 0) {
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
        // Draws the items of the single LayerInfo at pageIndex into a small bitmap, ignoring that
        // layer's visible and deleted flags and every other layer.
        Bitmap thumbnail;
        int edge = AppSettings.thumbnailSize;
        Matrix transform = new Matrix();
        float scale;
        // The longer page side becomes thumbnailSize. Example: a 2000 x 1000 page with size 200
        // gives scale 0.1 and a 200 x 100 bitmap, the shorter side at least 1 pixel.
        if (pageBounds.width() > pageBounds.height()) {
            scale = (float) edge / pageBounds.width();
            thumbnail = Bitmap.createBitmap(edge, Math.max(Math.round(pageBounds.height() * scale), 1), Bitmap.Config.RGB_565);
        } else {
            scale = (float) edge / pageBounds.height();
            thumbnail = Bitmap.createBitmap(Math.max(Math.round(pageBounds.width() * scale), 1), edge, Bitmap.Config.RGB_565);
        }
        // The bitmap starts white, since RGB_565 has no transparency.
        thumbnail.eraseColor(Color.WHITE);
        transform.postScale(scale, scale);
        Canvas canvas = new Canvas(thumbnail);
        canvas.concat(transform);
        // Only the page rectangle is drawn, at thumbnail scale.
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
                        canvas.drawBitmap(localImageItems.get(index).bitmap, null, localImageItems.get(index).destRect, localImageItems.get(index).paint);
                        canvas.restore();
                        break;
                    }
                    break;
            }
        }
        return thumbnail;
    }

    public void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Clears all pending state and undo/redo stacks.
     */
    public void clearAll() {
        // Only the history and the toolbar state are cleared; no items are touched.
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
        // Rebuilds every selected flag list with one false per item, up to the cached counts, and
        // restores normal paints.
        int i;

        focusedShapeIndex = -1;
        selectedIndex = -1;
        pathSelected.clear();
        imageSelected.clear();
        annotationSelected.clear();
        strokeSelected.clear();

        // Paths and images always get their normal paint back.
        for (i = 0; i < pathCount; i++) {
            pathSelected.add(false);
            clearPathAt(i);
        }
        for (i = 0; i < textItemCount; i++) {
            annotationSelected.add(false);
            // Text and strokes are only refreshed once they have drawing state (a layout or a
            // render cache).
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
        // The counters are set directly, without the toolbar updates of updateSelectionState.
        selectedCount = 0;
        selectedShapeCount = 0;
    }


    /**
     * {@inheritDoc}
     *
     * When the current text is already an instance of Editable, it is returned
     * directly. Otherwise, the text is converted to Editable by the super class
     * and then returned.
     */
    @Override public Editable getText() {
        // A null text is returned as null without conversion.
        CharSequence text = super.getText();
        if (text == null) return null;

        if (text instanceof Editable) {
            return (Editable) super.getText();
        }

        // A non-editable text is replaced by an Editable copy, so callers can always edit the
        // result.
        super.setText(text, BufferType.EDITABLE);
        return (Editable) super.getText();
    }

    /**
     * Makes the TextView editable, so it keeps an Editable buffer and takes key input.
     */
    @Override protected boolean getDefaultEditable() {
        return true;
    }

    /**
     * The TextView keeps its text in its saved instance state.
     */
    @Override public boolean getFreezesText() {
        return true;
    }

    // Scroll requests are ignored.
    @Override public void scrollTo(int x, int y) {
    }

    List<PageItem> pageItems;
    float scale;
    /**
     * Current tool mode: 1 draws strokes, 2 edits text, 3 edits a selection, and 4 is the
     * temporary erase mode set by beginErase.
     */
    public byte mode = 1;
    /**
     * 1 while no erase gesture runs; otherwise the erase rule whose divisors pick the kinds
     * eraseAt removes.
     */
    int drawStep = 1;
    /**
     * Set when a stylus tap in text mode starts on nothing; after 150 ms the first move creates a
     * text item at the down point.
     */
    boolean isShapeTouched = false;
    final Matrix cachedMatrix = new Matrix(); //Matrix of the selected item, kept for a later tap

    /**
     * Handles stylus and other non-finger input. On down it picks an action from the pen button
     * and the mode, using AppSettings tables, and keeps it for the whole gesture: -3 draws, -2
     * edits text, -1 selects, 1 pans, and a value above 1 erases with that value as drawStep.
     */
    static class StylusTouchListener implements View.OnTouchListener  {
        private float lastX, lastY;
        private long lastMoveTime;
        private int toolAction;//store the local tool for handling multi buttons
        private float downX, downY;
        private boolean longPressArmed;
        private long downTime;
        /**
         * Events since the down, used to average the time between events.
         */
        private double eventCount;
        private final PageView owner;

        public StylusTouchListener(PageView owner) {
            this.owner = owner;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long eventTime = event.getEventTime();
            // Average time per event since the down. Example: 100 ms over 10 events gives 10 ms;
            // the counter is raised before the down resets it.
            float interval = (float) ((double) (eventTime - downTime) / ++eventCount);//get the total time running / number of event
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case 211: { //pen-specific down action
                    // A new gesture forgets the pending text creation and the cached text matrix.
                    owner.isShapeTouched = false;
                    owner.cachedMatrix.reset();
                    downTime = event.getEventTime(); //Init stroke timer
                    eventCount = 1;
                    longPressArmed = true; //Record long press candidate
                    lastX = event.getX(0); //Record origin for long press and tap
                    downX = lastX;
                    lastY = event.getY(0);
                    downY = lastY;
                    // Finger input is left to the finger listeners; returning false also stops
                    // this listener for the gesture.
                    int type = event.getToolType(0);
                    if (type == MotionEvent.TOOL_TYPE_FINGER) //Finger touches are not handled here
                        return false;

                    // Locked pages only pan.
                    if (!owner.locked) {

                        // The first button's action depends on the mode.
                        if (type == AppSettings.button1ToolType && event.getButtonState() == AppSettings.button1ButtonState)
                            switch (owner.mode) {//first pen button
                                case 1:
                                    // In pen mode the first button always draws.
                                    toolAction = -3;
                                    owner.startStroke(event, false);
                                    break;
                                case 2:
                                    // In text mode -2 hands the touch to the text editing: handle
                                    // drag, caret placement, or moving the text; a touch on no
                                    // text only arms isShapeTouched.
                                    toolAction = AppSettings.button1ActionMode2;
                                    if (toolAction == -3) {
                                        owner.setActivity((byte) 1);
                                        owner.startStroke(event, false);
                                    } else if (toolAction == -2) {
                                        // processTouchInput decides whether the width handle was
                                        // grabbed.
                                        owner.processTouchInput(event);
                                        if (owner.pendingCommit)
                                            owner.dragTextHandle(event);
                                        else if (owner.selectedIndex != -1) {
                                            owner.handleToolEvent(event);
                                            if (owner.fixedMatrix)
                                                owner.handleSelectUp(event, false);
                                            else {
                                                // The text matrix is cached so a quick tap can undo
                                                // the move.
                                                owner.cachedMatrix.set(owner.textItems.get(owner.selectedIndex).matrix);//Setup cache for late use
                                                owner.handleZoomMove(event);
                                            }
                                        } else
                                            owner.isShapeTouched = true;
                                    } else if (toolAction == 1)
                                        owner.beginPan(event);
                                    break;
                                case 3:
                                    // In selection mode -1 picks stroke vertices, and starts a
                                    // lasso when no vertex was hit.
                                    toolAction = AppSettings.button1ActionMode3;
                                    if (toolAction == -3) {
                                        owner.setActivity((byte) 1);
                                        owner.startStroke(event, false);
                                    }
                                    else if (toolAction == -1) {
                                        owner.handleSelection(event);
                                        if (owner.activeStrokeIndex == -1)
                                            owner.beginSelectDrag(event);
                                    } else if (toolAction == 1)
                                        owner.beginPan(event);
                                    break;
                                case 4:
                                    // In erase mode a value above 1 becomes the erase rule.
                                    toolAction = AppSettings.button1ActionMode4;
                                    if (toolAction == -3) {
                                        owner.setActivity((byte) 1);
                                        owner.startStroke(event, false);
                                    } else if (toolAction > 1) {
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else if (toolAction == 1)
                                        owner.beginPan(event);
                                    break;
                            }
                        else if (type == AppSettings.button2ToolType && event.getButtonState() == AppSettings.button2ButtonState)
                            switch (owner.mode) {//second pen button
                                case 1:
                                    // The second button erases with its value as rule or pans, per
                                    // mode.
                                    toolAction = AppSettings.button2ActionMode1;//local tool value check
                                    if (toolAction > 1) {
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;
                                case 2:
                                    toolAction = AppSettings.button2ActionMode2;
                                    if (toolAction > 1) {
                                        // Text editing ends before erasing, so the edited item is
                                        // committed.
                                        owner.deselect(true);
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;
                                case 3:
                                    toolAction = AppSettings.button2ActionMode3;
                                    if (toolAction > 1) {
                                        // The selection is committed before erasing.
                                        owner.applyPendingChanges();
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;
                                case 4:
                                    toolAction = AppSettings.button2ActionMode4;
                                    if (toolAction > 1) {
                                        owner.drawStep = toolAction;
                                        owner.beginErase(event);
                                    } else
                                        owner.beginPan(event);
                                    break;

                            }
                        else if (type == AppSettings.button3ToolType && event.getButtonState() == AppSettings.button3ButtonState) { //third pen button
                            // The third button always starts a lasso, switching to selection mode
                            // first.
                            if (owner.mode != 3)
                                owner.setActivity((byte) 3);
                            toolAction = -1;
                            owner.beginSelectDrag(event);
                        } else {
                            // Any other button combination pans.
                            toolAction = 1;
                            owner.beginPan(event);
                        }
                    } else { //Locked
                        toolAction = 1;
                        owner.beginPan(event);
                    }
                    // Returning true keeps this listener receiving the gesture.
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                case 213: //pen-specific move action
                    if (owner.isShapeTouched) {
                        // For the first 150 ms events are swallowed; then a text item is created
                        // at the down point.
                        if (eventTime - downTime >= 150.0F) {
                            owner.isShapeTouched = false;
                            owner.addTextItem(downX, downY);
                        }
                        else
                            return true;//Ignore the first events
                    }

                    // Time since the last moved sample, for the speed below.
                    float interval2 = eventTime - lastMoveTime;

                    // Every move is passed on with the gesture's action.
                    dragTo(event, toolAction);

                    float newLastX = event.getX(0);
                    float newLastY = event.getY(0);
                    float deltax = newLastX - this.lastX;
                    float deltay = newLastY - this.lastY;
                    float distanceCross = (float) Math.sqrt(deltax * deltax + deltay * deltay);
                    // Moves that changed the position after some time are passed on as a
                    // speed-scaled delta, like the finger replays.
                    if (distanceCross > 0 && interval2 > 0) {
                        float invSqrt = (1 / distanceCross);
                        this.lastX = newLastX;
                        this.lastY = newLastY;
                        lastMoveTime = eventTime;
                        // The delta's length becomes speed times the average event interval.
                        distanceCross = (distanceCross / interval2) * interval;
                        moveBy(deltax * invSqrt * distanceCross, distanceCross * (deltay * invSqrt), toolAction);
                    }
                    if (longPressArmed) { //Pen still near the origin after 250ms is a long press
                        if (eventTime - downTime > 250) {
                            float difx = newLastX - downX;
                            float dify = newLastY - downY;
                            // Only a press that stayed within the slop becomes a long press; after
                            // 250 ms the check is made once.
                            if (difx * difx + dify * dify < AppSettings.longPressSlopSquared)
                                startLongPress(event, toolAction);
                            longPressArmed = false;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case 212: //pen-specific up action
                    // After a long press that stayed put, the release ends the long press; any
                    // other release ends the stroke normally.
                    if (longPressArmed && eventTime - downTime > 250) {
                        float difx = event.getX(0) - downX;
                        float dify = event.getY(0) - downY;
                        if (difx * difx + dify * dify < AppSettings.longPressSlopSquared)
                            endLongPress(event, toolAction);
                        else {
                            cancelStroke(event,toolAction);
                            finishStroke(toolAction);
                        }
                    }
                    else {
                        cancelStroke(event,toolAction);
                        finishStroke(toolAction);
                    }
                    if (event.getEventTime() - downTime < 150) {//Quick tap
                        float difx = event.getX(0) - downX;
                        float dify = event.getY(0) - downY;
                        if (difx * difx + dify * dify < AppSettings.tapSlopSquared) {
                            // A quick tap restores the cached text matrix, undoing any move,
                            // before the tap is committed.
                            if (!owner.cachedMatrix.isIdentity() && owner.selectedIndex!= -1)
                                owner.textItems.get(owner.selectedIndex).matrix.set(owner.cachedMatrix);
                            commitEdit(event,toolAction);
                        }
                    }
                    // false ends this listener for the gesture.
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel runs the same ending as up, with any exception swallowed.
                    try{
                        if (longPressArmed && eventTime - downTime > 250) {
                            float difx = event.getX(0) - downX;
                            float dify = event.getY(0) - downY;
                            if (difx * difx + dify * dify < AppSettings.longPressSlopSquared)
                                endLongPress(event,toolAction);
                            else {
                                cancelStroke(event,toolAction);
                                finishStroke(toolAction);
                            }
                        }
                        else {
                            cancelStroke(event,toolAction);
                            finishStroke(toolAction);
                        }
                        if (event.getEventTime()-downTime<150) {//Quick tap
                            float difx = event.getX(0) - downX;
                            float dify = event.getY(0) - downY;
                            if (difx * difx + dify * dify < AppSettings.tapSlopSquared) {
                                if (!owner.cachedMatrix.isIdentity() && owner.selectedIndex!= -1)
                                    owner.textItems.get(owner.selectedIndex).matrix.set(owner.cachedMatrix);
                                commitEdit(event,toolAction);
                            }
                        }
                    } catch (Exception e) {}
                    return false;
            }
            return true;
        }
        //Single stylus tool events
        void finishStroke(int action) {
            throw null;
        }

        void cancelStroke(MotionEvent event, int action) {
            throw null;
        }

        void commitEdit(MotionEvent event, int action) {
            throw null;
        }

        void startLongPress(MotionEvent event, int action) {
            throw null;
        }

        void endLongPress(MotionEvent event, int action) {
            throw null;
        }

        void moveBy(float dx, float dy, int action) {
            throw null;
        }

        void dragTo(MotionEvent event, int action) {
            throw null;
        }
    }


    /**
     * Pans with non-finger tools, passing speed-scaled deltas to panBy.
     */
    static class PanTouchListener implements View.OnTouchListener  {
        private float lastX, lastY; //position of the last handled event
        private long lastMoveTime;
        private long downTime;
        private double eventCount;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long eventTime = event.getEventTime();
            // Average time per event since the down.
            float interval = (float) ((double) (eventTime - downTime) / ++eventCount);
            switch(event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case 211: //pen-specific down action
                    downTime = eventTime;
                    eventCount=1;
                    if(event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) { //Pan only with non-finger tools
                        lastX=event.getX(0);
                        lastY=event.getY(0);
                        startPan(event);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                case 213: //pen-specific move action
                    float newLastX=event.getX(0);
                    float newLastY=event.getY(0);
                    float deltax=newLastX-lastX;
                    float deltay=newLastY-lastY;
                    float interval2=eventTime-lastMoveTime;
                    float distanceCross= (float) Math.sqrt(deltax*deltax+deltay*deltay);
                    if(distanceCross>0 && interval2>0) {
                        float invSqrt=(1/distanceCross);
                        lastX=newLastX;
                        lastY=newLastY;
                        lastMoveTime=eventTime;
                        // Example: 6 px in 3 ms with an average interval of 8 ms pans 16 px along
                        // the motion.
                        distanceCross=(distanceCross/interval2)*interval;
                        panBy(deltax*invSqrt*distanceCross, distanceCross*(deltay*invSqrt));
                    }

                    return true;
                case MotionEvent.ACTION_UP:
                case 212: //pen-specific up action
                    // Returning false ends this listener for the gesture.
                    cancelPan();
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        cancelPan();
                    } catch (Exception e) {}
                    return false;
            }
            return true;
        }
        //Pan callbacks
        void cancelPan() {
            throw null;
        }

        void panBy(float dx, float dy) {
            throw null;
        }

        void startPan(MotionEvent event) {
            throw null;
        }
    }

    /**
     * Touch listener that handles single-finger gestures:
     *   DOWN → accumulate, wait
     *   MOVE (>75ms) → mark dragging, onPress/onDragStart, then live-scroll
     *   UP → tap/swipe, or long-press end / end of drag
     */
    class SingleFingerTouchListener implements View.OnTouchListener {

        private float downX;
        private float downY;
        private long downTime;
        private boolean isDragging;
        private boolean longPressPending;
        private double eventCount;
        private float lastX, lastY;
        private long lastEventTime;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The average event interval is written to the view's shared field, which the replay
            // methods read.
            long now = event.getEventTime();
            double elapsed = now - downTime;
            averageEventInterval = (float) (elapsed / ++eventCount);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER)
                        return false; // only finger touches are handled here

                    eventCount = 1;
                    downTime = now;
                    longPressPending = true;
                    isDragging = false;
                    // Buffered copies of the finger events let the stroke, pan, zoom and lasso
                    // code replay the start of the gesture once it is recognised.
                    pendingEvents.clear();

                    downX = lastX = event.getX(0);
                    downY = lastY = event.getY(0);
                    // MotionEvent.obtain copies the event, because the system reuses the original.
                    pendingEvents.add(MotionEvent.obtain(event));
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (!isDragging) {
                        // Haven't started dragging yet — accumulate
                        if (now - downTime > 75L) {
                            // Commit to drag
                            isDragging = true;
                            // Commit order: press, then drag start.
                            onPress(event);
                            onDragStart(event);
                        }
                        // The event that starts the drag is buffered too, so replays see it.
                        pendingEvents.add(MotionEvent.obtain(event));
                    } else {
                        // After the drag starts, moves are handled live and no longer buffered.
                        onDragMove(event);

                        // Live scroll: offset by how far the finger moved since last event
                        float x = event.getX(0);
                        float y = event.getY(0);

                        float deltaX = x - lastX;
                        float deltaY = y - lastY;
                        float deltaT = (float)(now - lastEventTime);
                        float dist   = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        if (dist > 0 && deltaT > 0) {
                            float invDist = 1.0f / dist;
                            float speed = dist / deltaT; // px/ms

                            lastX = x;
                            lastY = y;
                            lastEventTime = now;

                            float ux = deltaX * invDist;   // unit vector
                            float uy = deltaY * invDist;

                            float eventInterval = averageEventInterval;
                            // Scroll deltas use the same speed scaling as the stylus listener.
                            scrollBy(speed * eventInterval * ux, speed * eventInterval * uy);
                        }

                        // The long-press check runs once, at the first drag move after 250 ms.
                        if (longPressPending && elapsed > 250.0) {
                            float mx = event.getX(0) - downX;
                            float my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppSettings.longPressSlopSquared) {
                                onLongPress(event);
                            }
                            longPressPending = false;
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    // A drag that stayed put past 250 ms ends as a long press; other drags are
                    // cancelled and ended.
                    if (isDragging) {
                        if (longPressPending && elapsed > 250.0) {
                            float mx = event.getX(0) - downX;
                            float my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppSettings.longPressSlopSquared) {
                                onLongPressEnd(event);
                            } else {
                                cancelDrag();
                                endGesture(event);
                            }
                        } else {
                            cancelDrag();
                            endGesture(event);
                        }
                    } else {
                        // Without a drag, a release within 150 ms is a tap inside the slop and a
                        // swipe outside it; a later release does nothing.
                        if (event.getEventTime() - downTime < 150L) {
                            float mx = event.getX(0) - downX, my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppSettings.tapSlopSquared) {
                                onTap(event);
                            } else {
                                onSwipe(event);
                            }
                        }
                    }
                    // false ends this listener for the gesture.
                    return false;

                case MotionEvent.ACTION_CANCEL:
                    try {
                        if (isDragging) {
                            if (longPressPending && now - downTime > 250L) {
                                float mx = event.getX(0) - downX;
                                float my = event.getY(0) - downY;
                                if (mx * mx + my * my < AppSettings.longPressSlopSquared) {
                                    onLongPressEnd(event);
                                } else {
                                    cancelDrag();
                                    endGesture(event);
                                }
                                longPressPending = false;
                            } else {
                                cancelDrag();
                                endGesture(event);
                            }
                            return false;
                        }
                        if (event.getEventTime() - downTime < 150L) {
                            float mx = event.getX(0) - downX, my = event.getY(0) - downY;
                            if (mx * mx + my * my < AppSettings.tapSlopSquared) {
                                onTap(event);
                            } else {
                                onSwipe(event);
                            }
                        }
                    } catch (Exception ignore) {}

                    return false;

                // A second finger within 75 ms ends this listener so the two-finger listener takes
                // the gesture; later it stays.
                case MotionEvent.ACTION_POINTER_DOWN:
                    return event.getEventTime() - downTime > 75L;

                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting the first finger during a drag ends it.
                    if (event.getActionIndex() == 0 && isDragging) {
                        cancelDrag();
                        endGesture(event);
                        return false;
                    }
                    return true;
            }

            return true;
        }

        void cancelDrag() {
            throw null;
        }

        void endGesture(MotionEvent event) {
            throw null;
        }

        void onSwipe(MotionEvent event) {
            throw null;
        }

        void onTap(MotionEvent event) {
            throw null;
        }

        void onLongPress(MotionEvent event) {
            throw null;
        }

        void onLongPressEnd(MotionEvent event) {
            throw null;
        }

        void scrollBy(float x, float y) {
            throw null;
        }

        void onDragMove(MotionEvent event) {
            throw null;
        }

        void onDragStart(MotionEvent event) {
            throw null;
        }

        void onPress(MotionEvent event) {
            throw null;
        }

    } // end SingleFingerTouchListener

    /**
     * Touch listener that handles two-finger gestures:
     *   POINTER_DOWN (second finger within 75ms) → hasTwoFingers = true
     *   MOVE → startGesture once, then move + scale + rotate
     *   POINTER_UP → re-anchor on the remaining fingers
     *   UP / CANCEL → endGesture
     */
    static class TwoFingerTouchListener implements View.OnTouchListener {

        /**
         * State of the current two-finger gesture, reset on each down.
         */
        private long downTime;
        private double eventCount;
        private boolean isGestureActive = false;
        private boolean hasTwoFingers = false;
        /** Unit direction vector of first-finger motion. */
        private float dirX, dirY;
        /** First-finger speed in px/ms. */
        private float speed;
        /** Unit vector of previous first→second finger direction (for rotation). */
        private float lastUnitX, lastUnitY;
        /** Distance between fingers at last processed event (for pinch zoom). */
        private float lastSpan;
        /** Timestamps of the last finger movement and of the last span update. */
        private long lastTouchTime, lastSpanTime;
        /** Skip the very first MOVE after POINTER_UP to prevent position jumps. */
        private boolean ignoreNextMove;
        /** Last recorded finger-1 position. */
        private float lastX, lastY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            long now = event.getEventTime();
            float elapsed = now - downTime;
            // The local averageEventInterval shadows the view's field and is only used here.
            float averageEventInterval = (float) (elapsed / ++eventCount);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER)
                        return false; // only finger touches are handled here

                    downTime = event.getEventTime();
                    eventCount = 1;
                    isGestureActive = false;
                    hasTwoFingers = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // One finger only keeps this listener armed for the first 75 ms; after that it
                    // drops out.
                    if (!hasTwoFingers) {
                        // Only one finger — block all movement
                        return now - downTime < 75L;
                    }

                    // startGesture runs once, on the first move with two fingers.
                    if (!isGestureActive) {
                        isGestureActive = true;
                        startGesture();
                    }

                    // Skip the first MOVE after a POINTER_UP to avoid position jumps.
                    if (ignoreNextMove) {
                        ignoreNextMove = false;
                        return true;
                    }
                    // With two fingers, finger 1's motion pans and the finger pair scales and
                    // rotates.
                    if (event.getPointerCount() > 1) {
                        float x1 = event.getX(0), y1 = event.getY(0);

                        float dx = x1 - lastX;
                        float dy = y1 - lastY;
                        float dt = (float)(now - lastTouchTime);
                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        // A move needs both distance and elapsed time to count as motion.
                        boolean hasMotion = dist != 0 && dt != 0;
                        if (hasMotion) {
                            float invDist = 1.0f / dist;

                            speed = dist / dt;
                            dirY = dy * invDist;
                            dirX = dx * invDist;

                            lastX = x1;
                            lastY = y1;

                            lastTouchTime = now;
                        }

                        float x2 = event.getX(1), y2 = event.getY(1);

                        float spanDx = x1 - x2;
                        float spanDy = y1 - y2;
                        float spanDt = (float)(now - lastSpanTime);
                        float span = (float) Math.sqrt(spanDx * spanDx + spanDy * spanDy);
                        // The scale follows the span's rate of change. Example: the span grows 10
                        // px in 20 ms, giving 1 + 0.5 × 0.02 = 1.01.
                        float scaleDelta = 1.0f + (span - lastSpan) / spanDt * 0.02f;
                        // Without a span or elapsed span time only the pan is applied.
                        boolean hasSpan = span != 0 && spanDt != 0;

                        if (!hasSpan) {
                            if(hasMotion) {
                                onTransform(speed * averageEventInterval * dirX, speed * averageEventInterval * dirY,
                                        1, 0, 0, 0, 1, 0);
                            }

                            return true;
                        }

                        // Rotation between the previous and the current finger-to-finger direction
                        float invSpan = 1.0f / span;
                        // The unit vector between the fingers is compared with the previous one.
                        float nUnitY = spanDy * invSpan, nUnitX = spanDx * invSpan;
                        // For unit vectors this cross product is the sine and the dot product the
                        // cosine of the turn since the last event, the (sine, cosine) pair
                        // applyTransform builds its Pen.Bounds from. Example: a turn from (1, 0)
                        // to (0, 1) gives sine 1 and cosine 0.
                        float spinRadX = nUnitY * lastUnitX - nUnitX * lastUnitY;
                        float spinRadY = lastUnitX * nUnitX + nUnitY * lastUnitY;

                        // Scale and rotation pivot on the midpoint of the fingers.
                        float pivotX = (x1 + x2) * 0.5f, pivotY = (y1 + y2) * 0.5f;

                        // lastUnitY goes last, where transformItems takes its stretch direction.
                        if(hasMotion) {
                            onTransform(speed * averageEventInterval * dirX, speed * averageEventInterval * dirY,
                                    scaleDelta, pivotX, pivotY, spinRadX, spinRadY, lastUnitY);
                        } else {
                            onTransform(0, 0, scaleDelta, pivotX, pivotY, spinRadX, spinRadY, lastUnitY);
                        }

                        // The reference direction, span and time move on only after a full
                        // transform.
                        lastUnitY = nUnitY;
                        lastUnitX = nUnitX;
                        lastSpan = span;
                        lastSpanTime = now;
                    } else {
                        // With one finger left, only its motion pans.
                        float x1 = event.getX(0), y1 = event.getY(0);

                        float dx = x1 - lastX;
                        float dy = y1 - lastY;
                        float dt = (float)(now - lastTouchTime);
                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        boolean hasMotion = dist != 0 && dt != 0;

                        if (!hasMotion) return true;

                        float invDist = 1.0f / dist;
                        speed = dist / dt;
                        dirY = dy * invDist;
                        dirX = dx * invDist;

                        lastX = x1;
                        lastY = y1;
                        lastTouchTime = now;

                        onTransform(speed * averageEventInterval * dirX, speed * averageEventInterval * dirY,
                                1, 0, 0, 0, 1, 0);
                    }

                    return true;

                case MotionEvent.ACTION_UP:
                    if (isGestureActive) {
                        endGesture();
                    }
                    return false;

                case MotionEvent.ACTION_CANCEL:
                    try {
                        if (isGestureActive) {
                            endGesture();
                        }
                    } catch (Exception ignore) {}

                    return false;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger within 75 ms of the first makes this a two-finger gesture,
                    // unless more than two fingers are down.
                    if (now - downTime < 75L) {
                        // Three or more fingers end this listener for the gesture.
                        if (event.getPointerCount() > 2) {
                            return false;
                        }
                        // Second finger landed quickly — treat as two-finger gesture
                        float x1 = event.getX(0), y1 = event.getY(0);
                        float x2 = event.getX(1), y2 = event.getY(1);
                        float dx = x1 - x2, dy = y1 - y2;

                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        // Fingers at the same point give no direction, so the gesture is not
                        // started.
                        if (dist > 0) {
                            lastX = x1;
                            lastY = y1;
                            lastSpan = dist;
                            lastTouchTime = now;
                            lastSpanTime = now;
                            float invDist = 1.0f / dist;
                            lastUnitY = dy * invDist;
                            lastUnitX = dx * invDist;
                            hasTwoFingers = true;
                        }

                        return true;
                    }
                    // Already tracking a gesture: re-anchor on the new finger pair
                    if (isGestureActive) {
                        // A finger added later re-anchors an active gesture on fingers 0 and 1.
                        float x1 = event.getX(0), y1 = event.getY(0);
                        float x2 = event.getX(1), y2 = event.getY(1);
                        float dx = x1 - x2, dy = y1 - y2;
                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        if (dist > 0) {
                            lastX = x1;
                            lastY = y1;
                            lastSpan = dist;
                            lastTouchTime = now;
                            lastSpanTime = now;
                            float invDist = 1.0f / dist;
                            lastUnitY = dy * invDist;
                            lastUnitX = dx * invDist;
                        }
                        return true;
                    }
                    // A late second finger without an active gesture ends this listener.
                    return false;

                case MotionEvent.ACTION_POINTER_UP:
                    if (isGestureActive) {
                        // The next move is skipped because the finger positions jump when a
                        // pointer leaves.
                        ignoreNextMove = true;
                        int actionIndex = event.getActionIndex();
                        // Only a lift of one of the first two fingers re-anchors the gesture
                        if (actionIndex == 0 || actionIndex == 1) {
                            // The finger that stays becomes the new motion reference.
                            int remainingIndex = actionIndex == 0 ? 1 : 0;
                            lastX = event.getX(remainingIndex);
                            lastY = event.getY(remainingIndex);
                            lastTouchTime = now;
                            // With a third finger down, it pairs with the remaining one for the
                            // span and rotation.
                            if (event.getPointerCount() > 2) {
                                // Pair the remaining finger with the third one for the span
                                float tX = event.getX(2), tY = event.getY(2);
                                float tDx = lastX - tX, tDy = lastY - tY;
                                float tDist = (float) Math.sqrt(tDx * tDx + tDy * tDy);
                                if (tDist > 0) {
                                    lastSpan = tDist;
                                    float invDist = 1.0f / tDist;
                                    lastUnitY = tDy * invDist;
                                    lastUnitX = tDx * invDist;
                                    lastSpanTime = now;
                                }
                            }
                        }
                    }
                    return true;
            }

            return true;
        }

        void endGesture() {
            throw null;
        }

        void startGesture() {
            throw null;
        }

        void onTransform(float speedXAxis, float speedYAxis, float spanScale, float midX, float midY, float radX, float radY, float radYOri) {
            throw null;
        }
    } // end TwoFingerTouchListener
    /**
     * Average time between finger events in the current gesture, written by
     * SingleFingerTouchListener and used by the replay methods to scale steps.
     */
    float averageEventInterval;

    /**
     * Copies of the first finger events of a gesture, buffered until the gesture is recognised and
     * then replayed.
     */
    private final List<MotionEvent> pendingEvents = new ArrayList<>();

	/*
	 * The restyle dialog's preview: the selected path (stroke), text, shape or image i is drawn as
	 * an unselected item while the preview renders (hide), and is selected again after (show).
	 */
	void hideStroke(int i)
	{
		// Only the selected flag changes; visibility and paint stay as they are.
		pathSelected.set(i, false);
	}

	void showStroke(int i)
	{
		pathSelected.set(i, true);
	}

	void hideTypedText(int i)
	{
		annotationSelected.set(i, false);
	}

	void showTypedText(int i)
	{
		annotationSelected.set(i, true);
	}

	void hideStrokeItem(int i)
	{
		strokeSelected.set(i, false);
	}

	void showStrokeItem(int i)
	{
		strokeSelected.set(i, true);
	}

	void hideImage(int i)
	{
		imageSelected.set(i, false);
	}

	void showImage(int i)
	{
		imageSelected.set(i, true);
	}
}
