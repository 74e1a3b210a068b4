/*
 * Edits a colour as hue, saturation and value on two touch areas, while OpacityModel keeps the
 * alpha. onSizeChanged lays out the square and the hue bar with their fixed shaders. onDraw adds a
 * square gradient for the current hue on each frame and draws markers at the hsv position. Touches
 * update hsv and the shared model at once and refresh redraws both views, but colorChangeListener
 * hears only on release. setOpacityBar must run for the bar to follow the colour.
 */
package com.renratix.user_interface.color_picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renratix.AppSettings;

/**
 * The full colour picker: a saturation/value square above a hue bar. The colour is held in
 * opacityModel, which the opacity bar shares, so the bar sets the alpha and this view the rest.
 * colorChangeListener hears each new colour when a drag ends.
 */
public class ColorPicker extends View
{
	public interface OnColorChangedListener
	{
		void onColorChanged(int color);
	}

	public OnColorChangedListener colorChangeListener;
	/** The colour last set or reported to colorChangeListener. */
	public int lastColor;
	OpacityModel opacityModel = new OpacityModel(0xFF000000);
	private BarOpacity opacityBar;
	private final float[] hsv = new float[3];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF squareRect = new RectF();
	private final RectF hueRect = new RectF();
	private Shader hueShader;
	private Shader valueShader;
	/** 1 while the square is dragged, 2 while the hue bar is, else 0. */
	private int dragging;

	public ColorPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setColor(Color.WHITE);
	}

	/** Lets bar set the alpha of this picker's colour. */
	public void setOpacityBar(BarOpacity bar)
	{
		opacityBar = bar;
		// The bar gets this picker and the same OpacityModel object, so an alpha it sets goes into
		// the next colour this picker builds.
		bar.picker = this;
		bar.opacityModel = opacityModel;
		bar.thumbPaint.setTextSize(AppSettings.opacityLabelSize);
		// The bar draws its "A" at centerY + 2 * textOffset, which centres it on the track.
		bar.textOffset = -(bar.thumbPaint.ascent() + bar.thumbPaint.descent()) / 4;
		bar.updateGradient();
	}

	/** Shows color, alpha included, without telling colorChangeListener. */
	public void setColor(int color)
	{
		opacityModel.color = color;
		opacityModel.alpha = Color.alpha(color);
		// hsv is derived from the colour so the markers start where the colour lies; the alpha
		// stays apart in the model.
		Color.colorToHSV(color, hsv);
		lastColor = color;
		refresh();
	}

	/** Redraws the picker and the opacity bar after a change of the colour. */
	void refresh()
	{
		if (opacityBar != null)
			opacityBar.updateGradient();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = resolveSize(Math.round(8 * AppSettings.paletteCellSize), widthMeasureSpec);
		float padding = AppSettings.pickerPadding;
		// The square is half as high as it is wide, and the hue bar is as high as the bar's thumb.
		setMeasuredDimension(width, Math.round((width - 2 * padding) / 2 + 4 * padding));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		float padding = AppSettings.pickerPadding;
		// Example: width 400 and padding 20 measure a height of 260. The square then runs from 20
		// to 200 (180 high, half its 360 width) and the hue bar from 220 to 240.
		squareRect.set(padding, padding, w - padding, h - 3 * padding);
		hueRect.set(padding, h - 2 * padding, w - padding, h - padding);
		hueShader = new LinearGradient(hueRect.left, 0, hueRect.right, 0,
				new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED},
				null, Shader.TileMode.CLAMP);
		valueShader = new LinearGradient(0, squareRect.top, 0, squareRect.bottom, Color.TRANSPARENT, Color.BLACK,
				Shader.TileMode.CLAMP);
		markerPaint.setStrokeWidth(padding / 8);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Saturation runs from white at the left to the pure hue at the right, and value from
		// full at the top to black at the bottom.
		int hue = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
		paint.setShader(new LinearGradient(squareRect.left, 0, squareRect.right, 0, Color.WHITE, hue,
				Shader.TileMode.CLAMP));
		canvas.drawRect(squareRect, paint);
		paint.setShader(valueShader);
		canvas.drawRect(squareRect, paint);
		paint.setShader(hueShader);
		canvas.drawRect(hueRect, paint);
		paint.setShader(null);
		float radius = AppSettings.pickerPadding / 2;
		float x = squareRect.left + hsv[1] * squareRect.width();
		float y = squareRect.top + (1 - hsv[2]) * squareRect.height();
		paint.setColor(opacityModel.color);
		canvas.drawCircle(x, y, radius, paint);
		canvas.drawCircle(x, y, radius, markerPaint);
		// Hue 0 to 360 maps across hueRect, so 180 lands at its middle.
		x = hueRect.left + hsv[0] / 360f * hueRect.width();
		paint.setColor(hue);
		canvas.drawCircle(x, hueRect.centerY(), radius, paint);
		canvas.drawCircle(x, hueRect.centerY(), radius, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Stops a scrolling parent from taking over the drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		// Both areas span from padding to width minus padding, so one clamped x serves the square
		// and the hue bar.
		float x = Math.max(squareRect.left, Math.min(event.getX(), squareRect.right));
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// The split lies halfway across the gap between the square's bottom (h - 3 *
				// padding) and the hue bar's top (h - 2 * padding). No break follows, so the down
				// point is applied at once, like a move.
				dragging = event.getY() < hueRect.top - AppSettings.pickerPadding / 2 ? 1 : 2;
			case MotionEvent.ACTION_MOVE:
				if (dragging == 1)
				{
					float y = Math.max(squareRect.top, Math.min(event.getY(), squareRect.bottom));
					hsv[1] = (x - squareRect.left) / squareRect.width();
					hsv[2] = 1 - (y - squareRect.top) / squareRect.height();
				}
				else if (dragging == 2)
					hsv[0] = (x - hueRect.left) / hueRect.width() * 360f % 360f;
				// The model's alpha is kept, so a drag changes only hue, saturation and value.
				opacityModel.color = Color.HSVToColor(opacityModel.alpha, hsv);
				refresh();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = 0;
				// As with the opacity bar, the listener hears only a released, changed colour.
				if (colorChangeListener != null && opacityModel.color != lastColor)
				{
					colorChangeListener.onColorChanged(opacityModel.color);
					lastColor = opacityModel.color;
				}
				break;
		}
		return true;
	}
}
