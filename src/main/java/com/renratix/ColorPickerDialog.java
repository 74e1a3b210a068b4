/*
 * Lets the user pick a colour and edit a copy of the palette inside a dialog fragment. show passes
 * the start colour and the kind of caller through the arguments bundle. onCreate reads them back
 * and clones the global palette into colors. onCreateView wires the picker, the opacity bar and
 * the palette, so that every change writes selectedColor or one cell of colors. Nothing reaches
 * AppSettings until onDismiss, which publishes colors before it calls the listener.
 */
package com.renratix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.color_picker.BarOpacity;
import com.renratix.user_interface.color_picker.ColorPicker;
import com.renratix.user_interface.color_picker.ColorPickerSimple;

/**
 * The full colour picker, opened by a long press on a palette. Hue, saturation/value and opacity
 * set selectedColor; a tap on a palette cell takes the cell's colour, a long press stores
 * selectedColor in the cell. On dismiss the edited palette becomes AppSettings.paletteColors and
 * the dismiss listener runs; it reads selectedColor and colors.
 */
public class ColorPickerDialog extends DialogFragment
{
	/**
	 * Called only after the edited palette has been stored in AppSettings, so the listener sees
	 * selectedColor and colors at their final values.
	 */
	interface OnDismissListener
	{
		void onDismiss();
	}

	/** The palette being edited. */
	public int[] colors;
	/**
	 * Starts from the "color" argument and follows the picker's drags and the palette taps.
	 */
	public int selectedColor;
	private boolean activityEditor;
	private OnDismissListener dismissListener;

	/**
	 * Shows the picker with color, unless a picker is already showing, and then returns null. It
	 * may open over the dialog that asks for it. activityEditor is true when the editor opens it.
	 */
	public static ColorPickerDialog show(AppCompatActivity activity, int color, boolean activityEditor)
	{
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Pending transactions run first, so that a picker whose show is still queued is found by
		// the tag check below.
		fragmentManager.executePendingTransactions();
		if (fragmentManager.findFragmentByTag("color_picker_dialog") != null)
			return null;
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt("color", color);
		args.putBoolean("is_activity_editor", activityEditor);
		// The values go through the arguments bundle rather than through fields, so the fragment
		// gets them back when the system recreates it.
		dialog.setArguments(args);
		dialog.show(fragmentManager, "color_picker_dialog");
		return dialog;
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		dismissListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
		selectedColor = getArguments().getInt("color");
		activityEditor = getArguments().getBoolean("is_activity_editor");
		// The palette is cloned so that edits stay local until onDismiss. A touch outside also
		// dismisses the dialog, and so it also publishes the copy.
		colors = AppSettings.paletteColors.clone();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_color_picker_layout, container, false);
		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		// The window follows the app's layout-direction setting and is left-to-right when the
		// setting is unset.
		if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true))
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		else
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

		final ColorPicker picker = view.findViewById(R.id.color_picker);
		BarOpacity opacityBar = view.findViewById(R.id.opacity_bar);
		final ColorPickerSimple palette = view.findViewById(R.id.palette);
		// The opacity bar is twice the picker padding high, rounded to whole pixels.
		opacityBar.setHeight(Math.round(2 * AppSettings.pickerPadding));
		picker.setOpacityBar(opacityBar);
		picker.setColor(selectedColor);
		// Every colour change in the picker is written straight to selectedColor.
		picker.colorChangeListener = color -> selectedColor = color;
		// The palette has the shape of the palettes of the screen that opened the picker.
		if (activityEditor)
			palette.setup(colors, 2, 12, AppSettings.paletteCellSize);
		else
			palette.setup(colors, 3, 8, AppSettings.paletteCellSize);
		// A tap moves the picker to the cell's colour and also sets selectedColor directly.
		palette.setOnColorClickListener((index, color) ->
		{
			picker.setColor(color);
			selectedColor = color;
		});
		palette.setOnColorLongClickListener((index, color) ->
		{
			// A long press overwrites cell index with the current colour, and invalidate redraws
			// the palette.
			colors[index] = selectedColor;
			palette.invalidate();
		});
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// AppSettings.paletteColors now refers to this same array rather than to a copy of it.
		AppSettings.paletteColors = colors;
		if (dismissListener != null)
			dismissListener.onDismiss();
	}
}
