package com.renratix;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Page editing view. Items live in per-type lists (imageItems, strokeItems, pathItems, textItems),
 * and each has a parallel visibility list and selection list at the same index. Layers refer to
 * items by that absolute index together with a type byte, so all parallel lists for a type must
 * stay the same length.
 */
public class PageView extends androidx.appcompat.widget.a0_2
{

  // State flags
  public boolean                 drawingFrame;
  int                            activePointerCount;
  public boolean                 locked;
  public boolean                 readOnly;
  private float                  touchDownX;
  public boolean                 redoEnabled;
  RectF                          dirtyRect;
  public boolean                 rotating;
  float                          touchDownY;
  public int                     selectedItemCount;
  public int                     selectedShapeCount;
  int                            scrollOffset;

  // filter touch events
  private long                   lastEventTime;
  private int                    activePointerId;
  private int[]                  eraseIndices;
  private byte                   lastRenderMode;
  public int                     anchorPosition;
  boolean                        pendingRedraw;
  int                            pageWidth;
  int                            pageHeight;
  int                            offsetX;
  private float                  averageEventInterval;
  int                            offsetY;
  private View.OnTouchListener[] touchListeners;
  int                            pageNumber;
  private boolean[]              dirtyFlags;
  private ResourceCollector      editCallback;
  RectF                          pageBounds;
  private int                    lastPressure;

  // layers and page items
  public List<Integer>           layerOrder;
  private Bitmap                 backgroundBitmap;
  public List<LayerInfo>         layers;
  List<Boolean>                  imageVisible;
  List<Boolean>                  strokeVisible;
  List<Boolean>                  pathVisible;
  List<Boolean>                  textVisible;
  private Paint                  borderPaint;
  List<PenStyle>                 groups;
  private Paint                  framePaint;
  List<LinkItem>                 links;
  List<ImageItem>                imageItems;
  private int                    activeImageIndex;
  List<StrokeItem>               strokeItems;
  boolean                        hasEdits;
  private int                    activeLineLayer;
  List<PathItemPlaceholder>      pathItems;
  float                          pageScale;
  private Bitmap                 cacheBitmap;
  List<TextItem>                 textItems;
  private Canvas                 cacheCanvas;
  List<Integer>                  hiddenIndices;
  private Bitmap                 pageBitmap;
  List<Integer>                  lockedIndices;
  Uri                            documentUri;
  Canvas                         pageCanvas;
  Bitmap                         overlayBitmap;
  Canvas                         overlayCanvas;
  float                          rotationAngle;
  ActivityEditor                 editor;
  Bitmap                         outputBitmap;
  Canvas                         outputCanvas;
  private Paint                  outputPaint;
  public int                     layerCount;
  public Matrix                  viewMatrix;
  String                         clipboardText;
  PointF[]                       cornerPoints;
  int                            cornerCount;
  public StrokeLayer             selectionTool;
  boolean                        isShapeTouched;
  public PenStyle                currentGroup;
  boolean                        isDragging;
  public boolean                 eraseMode;
  boolean                        pendingCommit;
  float                          lastX;
  public boolean                 lassoEnabled;
  float                          lastY;
  public boolean                 snapEnabled;
  public boolean                 pageOnRight;
  public boolean                 doublePage;
  public boolean                 rotated;
  private StrokeRecognizer       recognizer;

  public final List<LayerView>   shapeListeners = new ArrayList<>( );
  final Matrix                   contentMatrix  = new Matrix( );
  private final List<MotionEvent> pendingEvents = new ArrayList<>( );
  boolean                        ignoreText     = false;
  private final Matrix           inverseMatrix  = new Matrix( );
  public int                     selectedIndex  = -1;
  public int                     focusedShapeIndex = -1;
  public byte                    mode           = 1;
  public byte                    editMode       = 1;
  public int                     touchedIndex   = -1;
  public float                   startAngle     = 0.0F;
  public PenStyle.Bounds         zoomRange      = new PenStyle.Bounds( 0.0F, 1.0F );
  public float                   currentAngle   = 0.0F;

  // selection state per item
  List<Boolean>                  imageSelected      = new ArrayList<>( );
  List<Boolean>                  strokeSelected     = new ArrayList<>( );
  List<Boolean>                  pathSelected       = new ArrayList<>( );
  List<Boolean>                  annotationSelected = new ArrayList<>( );

  Matrix                         tempMatrix     = new Matrix( );
  float[]                        tempPoint      = new float[2];
  RectF                          tempRect       = new RectF( );
  PointF                         tempPointF     = new PointF( );
  RectF                          tempRect2      = new RectF( );
  Paint                          caretPaint     = new Paint( );
  float                          baseSize       = 50.0F;
  int                            drawStep       = 1;
  int                            historyOffset  = 0;
  int                            historyCount   = 0;
  int                            selectionMin   = 0;
  int                            selectionMax   = 0;
  Matrix                         scratchMatrix  = new Matrix( );
  int                            caretIndex     = -1;
  RectF                          invalidRect    = new RectF( );
  float                          strokeWidth;
  /**
   * Both widths start at the same default, so lastStrokeWidth equals strokeWidth until one of them
   * is changed.
   */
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

  // undo / redo stuff
  private List<EditAction>       undoStack      = new ArrayList<>( );
  private List<EditAction>       redoStack      = new ArrayList<>( );

  Paint                          bitmapPaint    = new Paint( );
  private Paint                  textPaint      = new Paint( );
  private Paint                  gridPaint      = new Paint( );
  private Paint                  linePaint      = new Paint( );
  private Paint                  caretPaint2    = new Paint( );

  // blinks the text caret while a text item is selected
  private Runnable caretBlinker = new Runnable( )
  {
    @Override
    public void run( )
    {
      // The blink chain ends by itself once no text item is selected, because nothing is reposted
      // after this return.
      if ( selectedIndex == -1 ) return;
      // Alpha alternates between 0 and 255 every 400 ms, so a full on/off cycle of the caret takes
      // 800 ms.
      caretPaint.setAlpha( caretPaint.getAlpha( ) == 0 ? 255 : 0 );
      invalidate( );
      postDelayed( PageView.this.caretBlinker, 400L );
    }
  };

  private boolean                isLongPress    = false;
  private final Matrix           drawMatrix     = new Matrix( );
  boolean                        hasPendingChange = false;
  final RectF                    textBounds     = new RectF( );
  final RectF                    textFrame      = new RectF( );

  // magnifier
  public  boolean                isMagnifierShown = false;
  public  ViewMagnifier          magnifier        = null;

  private final List<Float>      historyX       = new ArrayList<>( );
  private final List<Float>      historyY       = new ArrayList<>( );

  // runs once typing has paused
  private Runnable textIdleTask = new Runnable( )
  {
    @Override
    public void run( )
    {
      // The selection may have been cleared during the one-second delay, so finishing is skipped
      // when nothing is selected.
      if ( selectedIndex != -1 )
        finishTextEdit( );
    }
  };

  boolean                        isFlinging     = false;
  final Matrix                   renderMatrix   = new Matrix( );
  public final InputConnection   inputConnection;


  public PageView( Context context, AttributeSet set )
  {
    super( context, set );
    // The text is set to empty before the input connection and watcher exist, so this initial
    // value reaches no text item.
    setText( "" );
    setPadding( 0, 0, 0, 0 );
    // The connection is built once from a fresh EditorInfo and kept for the lifetime of the view.
    inputConnection = onCreateInputConnection( new EditorInfo( ) );
    addTextChangedListener( new TextWatcher( )
    {
      @Override
      public void afterTextChanged( Editable editable )
      {
        // Typed text is copied into an item only in mode 2 and only while a text item is selected.
        // Otherwise edits to the buffer leave every item unchanged.
        if ( mode == 2 )
        {
          int index = selectedIndex;
          if ( index != -1 )
          {
            TextItem item = textItems.get( index );
            item.setText( editable.toString( ) );
            item.refreshLayout( );
            item.updateBounds( textBounds, textFrame, editor.scaleFactor );
            // Removing before posting keeps a single blink chain running, and the caret restarts
            // its cycle on each keystroke.
            removeCallbacks( caretBlinker );
            int selectionStart = PageView.this.getSelectionStart( );
            int selectionEnd   = PageView.this.getSelectionEnd( );
            // Selection start can exceed end when the selection was made backwards, so min and max
            // are stored separately. For example, start 7 and end 3 give selectionMin 3 and
            // selectionMax 7, while the anchor stays at 7.
            selectionMin = Math.min( selectionStart, selectionEnd );
            selectionMax = Math.max( selectionStart, selectionEnd );
            anchorPosition = selectionStart;
            invalidate( );
            post( caretBlinker );
            // This restarts the idle timer so finishTextEdit runs one second after the last
            // change, not one second after the first.
            removeCallbacks( textIdleTask );
            postDelayed( textIdleTask, 1000L );
          }
        }
      }

      @Override
      public void beforeTextChanged( CharSequence sequence, int start, int count, int after )
      {
        // Any pending page change is committed before the text changes, so it is not mixed with
        // the new edit.
        if ( hasPendingChange )
          commitPageChange( );
        ignoreText = false;
      }

      @Override
      public void onTextChanged( CharSequence sequence, int start, int before, int count ) { }
    } );
  }

  /**
   * The fallbacks are tried in order: plain text, then the content behind the uri read as UTF-8,
   * then the uri string itself if reading fails, then the intent as an intent-scheme uri, and
   * finally an empty string.
   */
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
        stream = context.getContentResolver( ).openTypedAssetFileDescriptor( uri, "text/*", null ).createInputStream( );
        InputStreamReader reader = new InputStreamReader( stream, StandardCharsets.UTF_8 );
        StringBuilder builder = new StringBuilder( 128 );
        char[] buffer = new char[8192];
        int read;
        // Reading continues in 8192-char chunks until read returns 0 or -1. The whole content is
        // held in memory.
        while ( ( read = reader.read( buffer ) ) > 0 )
          builder.append( buffer, 0, read );
        return builder.toString( );
      }
      catch ( Exception e )
      {
        // Any failure while opening or reading yields the uri text, so a paste never throws from
        // here.
        return uri.toString( );
      }
      finally
      {
        if ( stream != null )
        {
          // The stream is closed on every path, and a failure while closing is ignored so it
          // cannot replace the returned value.
          try { stream.close( ); } catch ( IOException ignored ) { }
        }
      }
    }
    Intent intent = item.getIntent( );
    if ( intent != null ) return intent.toUri( Intent.URI_INTENT_SCHEME );
    return "";
  }

  /**
   * Marks image i invisible and records an undo action holding its current selection flag.
   */
  private void hideShape( int i )
  {
    imageVisible.set( i, false );
    addAction( new HideShapeAction( i, imageSelected.get( i ) ) );
  }

  /**
   * Marks stroke i invisible. The recorded action also notes whether i was the focused shape, so
   * undo can restore the focus.
   */
  private void showShape( int i )
  {
    strokeVisible.set( i, false );
    addAction( new ShowShapeAction( i, strokeSelected.get( i ), focusedShapeIndex == i ) );
  }

  /**
   * Marks path i invisible and records its selection flag for undo.
   */
  private void lockShape( int i )
  {
    pathVisible.set( i, false );
    addAction( new LockShapeAction( i, pathSelected.get( i ) ) );
  }

  /**
   * When the text being edited is empty, it is hidden without deselecting and without an undo
   * entry. A non-empty one is deselected first so the editor is closed before the action is
   * recorded.
   */
  private void hideText( int i )
  {
    int selected = selectedIndex;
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
    // Painting order: background bitmap, then layers in layerOrder sequence, then items in each
    // layer's own index order. Later items paint over earlier ones.
    List<Boolean>             vP = pathVisible;
    List<PathItemPlaceholder> PT = pathItems;
    List<Boolean>             vT = textVisible;
    List<TextItem>            TT = textItems;
    List<Boolean>             vI = imageVisible;
    List<ImageItem>           II = imageItems;
    List<Boolean>             vS = strokeVisible;
    List<StrokeItem>          SI = strokeItems;
    List<LayerInfo>           LL = layers;

    List<Integer>  xL = layerOrder;
    for ( int li = 0; li < layerCount; li++ )
    {
      LayerInfo l = LL.get( xL.get( li ) );
      // Hidden or deleted layers are skipped before any saveLayerAlpha, so every save below has
      // exactly one matching restore.
      if ( !l.visible || l.deleted ) continue;
      int layerOpacity = l.alpha;
      if ( layerOpacity < 255 ) // layer opacity
      {
        // A separate offscreen layer is used only when the layer is partly transparent. The
        // layer's items are blended together first and then faded as one unit, rather than each
        // item being faded on its own.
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
              if ( focusedShapeIndex == absIdx )
              {
                // Records which layer holds the focused stroke, taken from layerOrder, during the
                // same pass that draws it.
                activeLineLayer = xL.get( li );
                SI.get( absIdx ).drawSelected( cacheCanvas, linePaint );

                // highlight the selected edge
                if ( caretIndex != -1 )
                {
                  // The highlighted edge runs from point caretIndex to the next point. On the last
                  // point it wraps to point 0, treating the stroke as closed. For example, with
                  // pointCount 4 and caretIndex 3, the line goes from P[3] to P[0].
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
              if ( absIdx == selectedIndex )
              {
                // Records which layer holds the text item being edited.
                activeImageIndex = xL.get( li );
                cacheCanvas.save( );
                TT.get( absIdx ).drawEditing( cacheCanvas, selectionMin, selectionMax, anchorPosition, textPaint, caretPaint, editor.scaleFactor );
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
   * Selects items whose bounds lie entirely inside the selection tool's bounds. Only layers that
   * are neither deleted nor hidden, and that are editable or active, are searched. Layers are
   * visited by list index, not by layerOrder.
   */
  private void selectShapesWithin( )
  {
    selectionTool.computeBounds( );
    List<Integer> gpI = new ArrayList<>( );
    List<Integer> tI  = new ArrayList<>( );
    List<Integer> iI  = new ArrayList<>( );
    List<Integer> sI  = new ArrayList<>( );

    // With nothing selected, the undo action records previous counts of 0. Otherwise only
    // unselected items are added, so none is counted twice.
    if ( selectedItemCount == 0 )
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
              // Empty text items can never be selected by area.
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
      if ( !gpI.isEmpty( ) || !tI.isEmpty( ) || !iI.isEmpty( ) || !sI.isEmpty( ) )
      {
        // The action is recorded only when something new was selected, so an empty sweep leaves
        // the undo history unchanged.
        addAction( new BatchSelectAction( gpI, tI, iI, sI, 0, 0 ) );
        // The last stroke found becomes the focused shape.
        if ( !sI.isEmpty( ) ) setShapeFocused( sI.get( sI.size( )-1 ) );
        // With nothing selected before, the new counts are just the sizes. Shapes are counted
        // twice: once in the total and once in the shape count.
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
        // The prior counts are passed so undo can restore them.
        addAction( new BatchSelectAction( gpI, tI, iI, sI, selectedItemCount, selectedShapeCount ) );
        if ( !sI.isEmpty( ) ) setShapeFocused( sI.get( sI.size( )-1 ) );
        // The new counts add to the existing ones. For example, 2 items with 1 shape already
        // selected, plus 1 path and 2 strokes found, give counts of 5 and 3.
        updateSelectionState( selectedItemCount + gpI.size( ) + tI.size( ) + iI.size( ) + sI.size( ), selectedShapeCount + sI.size( ), true );
      }
    }
  }

  /**
   * Same as selectShapesWithin, except an item is taken when its bounds overlap the selection
   * bounds at all, not only when fully enclosed.
   */
  private void selectShapesIntersecting( )
  {
    selectionTool.computeBounds( );
    List<Integer> gpI = new ArrayList<>( );
    List<Integer> tI  = new ArrayList<>( );
    List<Integer> iI  = new ArrayList<>( );
    List<Integer> sI  = new ArrayList<>( );

    if ( selectedItemCount == 0 )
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
                  // RectF.intersects needs a real overlap. Bounds that only share an edge do not
                  // count.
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
        addAction( new BatchSelectAction( gpI, tI, iI, sI, selectedItemCount, selectedShapeCount ) );
        if ( !sI.isEmpty( ) ) setShapeFocused( sI.get( sI.size( )-1 ) );
        updateSelectionState( selectedItemCount + gpI.size( ) + tI.size( ) + iI.size( ) + sI.size( ), selectedShapeCount + sI.size( ), true );
      }
    }
  }

}
