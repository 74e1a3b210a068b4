/*
 * Shows one layer as a row with up, down, visibility and thumbnail buttons and an opacity seek
 * bar, all sized from AppSettings.baseSize. Each view keeps a LayerInfo that the setters update
 * and onDraw reads, so the flags and opacity there drive both the controls and the border. The
 * one-argument constructor creates a fresh LayerInfo; the two-argument one keeps the given object,
 * so the caller and the view then share one state. setPaints must run before the view draws while
 * selected or hovered, because the border paints stay null until then.
 */
package com.renratix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.renratix.trial.R;
import androidx.core.content.ContextCompat;
import com.renratix.user_interface.ImageButtonFixedDimension;
import com.renratix.user_interface.SeekBarText;

public class LayerView extends RelativeLayout {


	/* * * D E C L A R A T I O N S * * */
	// layer buttons
    final ImageButtonFixedDimension
        upButton, downButton,
        visibleButton,
		thumbnailButton;
	/**
	 * Covers a column one button wide and three buttons tall, the same height as the thumbnail;
	 * onDraw draws the selection border inside it.
	 */
	private final RectF layerRect;
	/**
	 * Both stay null until setPaints is called and are kept by reference.
	 */
	private Paint selectedPaint, hoverPaint;
	// seekbars
	final SeekBarText opacitySeekBar;
	/**
	 * Read by onDraw and refreshOpacity and written by setLayerState and setVisible.
	 */
	final LayerInfo layerState;


	/* * * C O N S T R U C T O R * * */
	public LayerView(Context context) {
		super(context);

		LayoutInflater
			.from(context)
			.inflate(R.layout.layout_layer, this);

		// Example: a baseSize of 100 gives 25, so the small buttons are 25x25, the thumbnail is
		// 75x75 and layerRect is 25 wide and 75 tall.
		int buttonSize = Math.round(AppSettings.baseSize/4f);

		upButton = (ImageButtonFixedDimension) findViewById(R.id.up);
		downButton = (ImageButtonFixedDimension) findViewById(R.id.down);
		visibleButton = (ImageButtonFixedDimension) findViewById(R.id.visible);
		thumbnailButton = (ImageButtonFixedDimension) findViewById(R.id.thumbnail);
		// A transparent background leaves only the bitmap from setThumbnail visible on this
		// button.
		thumbnailButton.setBackground(new ColorDrawable(Color.TRANSPARENT));

		upButton.setFixedSize(buttonSize, buttonSize);
		upButton.setBackgroundLayers(0, ContextCompat.getDrawable(
				context, R.drawable.ic_layer_up));
		downButton.setFixedSize(buttonSize, buttonSize);
		downButton.setBackgroundLayers(0, ContextCompat.getDrawable(
				context, R.drawable.ic_layer_down));
		visibleButton.setFixedSize(buttonSize, buttonSize);
		thumbnailButton.setFixedSize(buttonSize * 3, buttonSize * 3);
		layerRect = new RectF(0, 0, buttonSize, buttonSize * 3);

		opacitySeekBar = (SeekBarText) findViewById(R.id.seekBarOpacity);

		layerState = new LayerInfo();
		
		// A ViewGroup skips onDraw by default, and the border would never be drawn without this
		// call.
		this.setWillNotDraw(false);
	}


	/* * * R E F R E S H   O P A C I T Y   A N D   V I S I B I L I T Y * * */
	void refreshOpacity(Context context) {
		// The maximum of 255 matches the opacity range; the label shows a percentage, so 128 gives
		// round(50.2) = 50.
		opacitySeekBar.setMax(255);
		opacitySeekBar.setProgress(layerState.opacity);
		opacitySeekBar.setText(context.getString(R.string.opacity,
				Math.round(layerState.opacity / 255f * 100f)));
		setVisible(layerState.visible);
	}


	// set layer state
	void setLayerState(Context context, boolean isPen, boolean visible, int opacity) {
		// Unlike refreshOpacity, this writes the given opacity, visibility and pen flag into
		// layerState, with visibility stored by setVisible.
		opacitySeekBar.setMax(255);
		opacitySeekBar.setProgress(opacity);
		opacitySeekBar.setText(context.getString(R.string.opacity,
				Math.round(opacity / 255f * 100f)));
		layerState.opacity = opacity;
		setVisible(visible);
		layerState.isPen = isPen;
	}


	// set paint objects
	public void setPaints(Paint selectedPaint, Paint hoverPaint) {
		this.selectedPaint = selectedPaint;
		this.hoverPaint = hoverPaint;
		
	}


	/* * * D R A W   S E L E C T I O N   B O R D E R * * */
	@Override
	protected void onDraw(Canvas canvas) {
        // A selected layer gets the selected border even when it is also hovered; a layer with
        // neither flag gets no border.
        super.onDraw(canvas);
		// draw rectangle
		if (layerState.selected)
			// selected
			canvas.drawRoundRect(layerRect, AppSettings.cornerRadius, AppSettings.cornerRadius, selectedPaint);
		else if (layerState.hovered)
			// hovered
			canvas.drawRoundRect(layerRect, AppSettings.cornerRadius, AppSettings.cornerRadius, hoverPaint);
	}


	/* * * D I S P L A Y   T H U M B N A I L * * */
	// display thumbnail in button
	public void setThumbnail(Bitmap thumbnail) {
		thumbnailButton.setImageBitmap(thumbnail);
	}


	/* * * A C H A N G E   O F   V I S I B I L I T Y * * */
	public void setVisible(boolean visible) {
		// change icon
		if (visible)
			visibleButton.setBackgroundLayers(0, ContextCompat.getDrawable(
					getContext(), R.drawable.ic_layer_visible));
		else
			visibleButton.setBackgroundLayers(0, ContextCompat.getDrawable(
					getContext(), R.drawable.ic_layer_invisible));

		// Icon and flag change together, so refreshOpacity can call this to bring the icon back in
		// line with the stored state.
		layerState.visible = visible;
	}
	
	
	/**
	 * Performs the same setup as the first constructor, but layerState is the caller's LayerInfo,
	 * so later changes made through either reference are seen by both.
	 */
	public LayerView(Context context, LayerInfo layerInfo) {
        super(context);
		LayoutInflater.from(context).inflate(R.layout.layout_layer, this);
		int buttonSize = Math.round(AppSettings.baseSize/4f);
		upButton = (ImageButtonFixedDimension) findViewById(R.id.up);
		downButton = (ImageButtonFixedDimension) findViewById(R.id.down);
		visibleButton = (ImageButtonFixedDimension) findViewById(R.id.visible);
		thumbnailButton = (ImageButtonFixedDimension) findViewById(R.id.thumbnail);
		thumbnailButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
		upButton.setFixedSize(buttonSize, buttonSize);
		upButton.setBackgroundLayers(0, ContextCompat.getDrawable(context, R.drawable.ic_layer_up));
		downButton.setFixedSize(buttonSize, buttonSize);
		downButton.setBackgroundLayers(0, ContextCompat.getDrawable(context, R.drawable.ic_layer_down));
		visibleButton.setFixedSize(buttonSize, buttonSize);
		thumbnailButton.setFixedSize(buttonSize * 3, buttonSize * 3);
		layerRect = new RectF(0, 0, buttonSize, buttonSize * 3);
		opacitySeekBar = (SeekBarText) findViewById(R.id.seekBarOpacity);
		layerState = layerInfo;
		this.setWillNotDraw(false);
	}


}
