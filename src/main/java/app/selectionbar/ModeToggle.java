/*
 * Draws a pill-shaped two-slot toggle made of a rounded background, a dot under each slot, an edit
 * icon (plain or tinted) and a settings icon. updateLayout sizes everything from one height and
 * must run before the view is measured or drawn, since bounds, the radii and currentIcon are set
 * only there. setEditable swaps in the tinted copy, animateDotColor fades one dot's color, and
 * setOnPressListener forwards touch gestures to a callback.
 */
package app.selectionbar;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renratix.AppSettings;
import com.renratix.trial.R;

import util.DrawableLoader;

public class ModeToggle extends View {
	private final Paint fillPaint = new Paint();
	/**
	 * Two dots: index 0 is drawn under the left slot and index 1 under the right, so
	 * animateDotColor accepts only 0 or 1.
	 */
	private final Paint[] dotPaints;
	private RectF bounds;
	private float knobRadius, dotRadius, offsetX;
	private final Drawable settingsIcon, editIcon;
	private Drawable currentIcon, tintedEditIcon;

	public ModeToggle(Context context) {
		this(context, null);
	}

	public ModeToggle(Context context, AttributeSet attrs) {
		super(context, attrs);

		fillPaint.setColor(AppSettings.barBackgroundColor);
		fillPaint.setAntiAlias(true);

		dotPaints = new Paint[2];
		for (int i = 0; i < dotPaints.length; ++i) {
			dotPaints[i] = new Paint();
			dotPaints[i].setAntiAlias(true);
			dotPaints[i].setColor(AppSettings.dotColor);
		}

		settingsIcon = DrawableLoader.getDrawable(context, R.drawable.ic_settings);
		editIcon = DrawableLoader.getDrawable(context, R.drawable.ic_edit);
	}

	public void animateDotColor(final int index) {
		ValueAnimator va = ValueAnimator.ofObject(new ArgbEvaluator(), AppSettings.animationColorFrom, AppSettings.animationColorTo);
		va.setDuration(150);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator v) {
				dotPaints[index].setColor((Integer)v.getAnimatedValue());
				invalidate();
			}
		});
		va.reverse();
		va.start();
	}

	public void updateLayout(float availableHeight, boolean isEditable) {
		// With availableHeight 40, knobRadius is 20, dotRadius 16 and offsetX 60, so the second
		// dot sits at 3r, the centre of the right half of the 80 by 40 pill.
		offsetX = availableHeight * 1.5F;
		knobRadius = availableHeight * 0.5F;
		dotRadius = knobRadius * 0.8F;

		final int settingsIconPadding = Math.round(knobRadius * 0.6F),
		editIconPadding = Math.round(knobRadius * 0.6F);
		// Editable puts the edit icon in the left slot and settings in the right; otherwise they
		// swap. The tinted copy always takes the edit icon's bounds. For r 20 the left slot spans
		// 12 to 28 on both axes, and the right one 52 to 68 across by 12 to 28 down.
		if (isEditable) {
			editIcon.setBounds(settingsIconPadding, Math.round(knobRadius - 0.4F * knobRadius), Math.round(1.4F * knobRadius), Math.round(knobRadius + 0.4F * knobRadius));
			// mutate gives the copy its own state, so the color filter does not tint editIcon as
			// well.
			tintedEditIcon = editIcon.getConstantState().newDrawable().mutate();
			tintedEditIcon.setColorFilter(AppSettings.disabledIconFilter);
			tintedEditIcon.setBounds(editIconPadding, Math.round(knobRadius - 0.4F * knobRadius), Math.round(1.4F * knobRadius), Math.round(knobRadius + 0.4F * knobRadius));
			settingsIcon.setBounds(Math.round(knobRadius * 0.6F + knobRadius * 2), Math.round(knobRadius - 0.4F * knobRadius), Math.round(knobRadius * 2 + 1.4F * knobRadius), Math.round(knobRadius + 0.4F * knobRadius));
		} else {
			settingsIcon.setBounds(settingsIconPadding, Math.round(knobRadius - 0.4F * knobRadius), Math.round(1.4F * knobRadius), Math.round(knobRadius + 0.4F * knobRadius));
			editIcon.setBounds(Math.round(knobRadius * 0.6F + knobRadius * 2), Math.round(knobRadius - 0.4F * knobRadius), Math.round(knobRadius * 2 + 1.4F * knobRadius), Math.round(knobRadius + 0.4F * knobRadius));
			tintedEditIcon = editIcon.getConstantState().newDrawable().mutate();
			tintedEditIcon.setColorFilter(AppSettings.disabledIconFilter);
			tintedEditIcon.setBounds(Math.round(knobRadius * 0.6F + knobRadius * 2), Math.round(knobRadius - 0.4F * knobRadius), Math.round(knobRadius * 2 + 1.4F * knobRadius), Math.round(knobRadius + 0.4F * knobRadius));
		}

		bounds = new RectF(0, 0, knobRadius * 4, knobRadius * 2);
		currentIcon = editIcon;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRoundRect(bounds, knobRadius, knobRadius, fillPaint);
		canvas.drawCircle(knobRadius, knobRadius, dotRadius, dotPaints[0]);
		canvas.drawCircle(offsetX, knobRadius, dotRadius, dotPaints[1]);
		currentIcon.draw(canvas);
		settingsIcon.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and always asks for 4r by 2r, the same size as bounds.
		setMeasuredDimension(Math.round(4 * knobRadius), Math.round(2 * knobRadius));
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	public void setEditable(boolean isEditable) {
		if (isEditable) {
			currentIcon = editIcon;
		} else {
			currentIcon = tintedEditIcon;
		}
		invalidate();
	}

	public void setOnPressListener(final OnPressCallback listener) {
		// A one-element array lets the anonymous listener change the flag across events.
		final boolean[] pressed = new boolean[1];
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// Masking drops the pointer index bits, so only the first finger's ACTION_DOWN,
				// not ACTION_POINTER_DOWN, starts a gesture.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN) {
					pressed[0] = true;
				}

				if (pressed[0]) {
					// hysteresis: continue accepting the current gesture until action events are denied once.
					pressed[0] = listener.onTouch(v, event);
				}

				// Consumes every event, so the rest of the gesture keeps arriving even after the
				// callback declines.
				return true;
			}
		});
	}
}
