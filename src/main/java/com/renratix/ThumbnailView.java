/*
 * A fixed-size view that draws a cached page thumbnail, with a title and a page label centered
 * under it. setup must run first: it takes the shared Paint, loads the bitmap and sets ready, and
 * onDraw draws nothing until then. When highlighted, a rounded background is drawn and the label
 * turns black. When shadowed, the bitmap is drawn translucent, either once or as two offset
 * copies. The view's size is the cell size from AppSettings, captured in setup.
 */
package com.renratix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renratix.trial.R;

// Cell showing a page thumbnail with a title and a label
public class ThumbnailView extends View {
	private Paint paint;
	private int measuredHeight;
	private int measuredWidth;
	boolean ready;
	boolean highlighted;
	private Bitmap thumbnail;
	private final Rect bounds = new Rect();
	private String cacheFolder;
	private String pageName;
	private String title;
	boolean shadowed=false;
	boolean centeredShadow=false;

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The folder string is joined to "thumbnail" and the page name with no separator added, so
	 * cacheFolder must carry its own trailing separator.
	 */
	private Bitmap loadThumbnail() {
		// Try loading a cached thumbnail
		String path;
		path = cacheFolder + "thumbnail" + pageName;
		Bitmap returnBitmap = util.ColorUtil.loadBitmap(path, AppSettings.thumbnailSize,
				AppSettings.thumbnailSize);

		// If we don't find one, fall back to the gallery icon
		if (returnBitmap == null) {
			// With no cached bitmap, the system gallery icon is scaled to a thumbnailSize square,
			// so thumbnail is never null after setup.
			returnBitmap = BitmapFactory.decodeResource(Resources.getSystem(),
					android.R.drawable.ic_menu_gallery);
			returnBitmap = Bitmap.createScaledBitmap(returnBitmap,
					AppSettings.thumbnailSize, AppSettings.thumbnailSize, true);
		}
		return returnBitmap;
	}

	public void setup(Context context, String pageN, String titleN,
					  String cacheFolderN, Paint paintN) {
		// The Paint is stored as given, and this view changes its color, alpha, typeface and text
		// size when drawing.
		paint = paintN;
		paint.setColor(Color.BLACK);
		cacheFolder = cacheFolderN;
		title = titleN;
		pageName = pageN;
		measuredWidth = AppSettings.cellWidth;
		measuredHeight = AppSettings.cellHeight;
		// The bitmap is loaded before pageName "0" is replaced, so the cache path still uses "0".
		thumbnail = loadThumbnail();
		paint.setTypeface(AppSettings.typeface);
		paint.setHinting(Paint.HINTING_ON);
		paint.setAntiAlias(true);
		if (pageName.equals("0"))
			pageName = context.getString(R.string.template);
		ready = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Before setup, thumbnail and title are unset, so this guard keeps onDraw from touching
		// them.
		if (ready) {
			float x2, y2;
			int w, h;
			w = thumbnail.getWidth();
			h = thumbnail.getHeight();
			if (highlighted) {
				// Highlight background
				paint.setColor(AppSettings.highlightColor);
				canvas.drawRoundRect(AppSettings.highlightRect, AppSettings.labelTextSize,
						AppSettings.labelTextSize, paint);
			}

			// The image itself
			canvas.translate((AppSettings.cellWidth - w) * 0.5f, 0.0f);
			if (shadowed) {
				if (centeredShadow) {
					paint.setAlpha(80);
					canvas.drawBitmap(thumbnail, 0,
							(AppSettings.cellWidth - h) * 0.5f, paint);
					paint.setAlpha(255);
				} else {
					// The first copy is drawn at alpha 80, shifted by +shadowOffset. The second is
					// drawn opaque at -shadowOffset, so the translucent copy shows as a shadow.
					paint.setAlpha(80);
					canvas.drawBitmap(thumbnail, AppSettings.shadowOffset,
							(AppSettings.cellWidth - h) * 0.5f + AppSettings.shadowOffset, paint);
					paint.setAlpha(255);
					canvas.drawBitmap(thumbnail, -AppSettings.shadowOffset,
							(AppSettings.cellWidth - h) * 0.5f - AppSettings.shadowOffset, paint);
				}
			} else {
				paint.setAlpha(255);
				canvas.drawBitmap(thumbnail, 0, (AppSettings.cellWidth - h) * 0.5f,
						paint);
			}

			// Title, white
			paint.setColor(Color.WHITE);
			paint.setTextSize(AppSettings.titleTextSize);
			paint.getTextBounds(title, 0, title.length(), bounds);
			// Text is centered against the bitmap width, not the cell width: w 160 and
			// bounds.right 100 give x 30.
			x2 = (w - bounds.right) * 0.5f;
			canvas.drawText(title, x2, AppSettings.titleY, paint);

			// Page label, black when highlighted
			paint.setTextSize(AppSettings.labelTextSize);
			String label=pageName;
			paint.getTextBounds(label, 0, label.length(), bounds);
			// Without highlight, the label keeps the white set for the title.
			if (highlighted) {
				paint.setColor(Color.BLACK);
			}
			x2 = (w - bounds.right) * 0.5f;
			// The baseline moves down by half the text height, so the label sits roughly centered
			// on labelY.
			y2 = AppSettings.labelY + bounds.height() * 0.5f;
			canvas.drawText(pageName, x2, y2, paint);
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size taken in setup overrides whatever the parent's measure specs asked for.
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	public void setSelected(boolean selected) {
		// Selection is shown only through the background color.
		if (selected) {
			setBackgroundColor(AppSettings.selectedColor);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
}
