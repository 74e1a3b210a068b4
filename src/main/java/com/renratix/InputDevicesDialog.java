/*
 * Lets the user choose which input draws, erases and selects. Each spinner lists INPUTS by
 * position and starts at the current AppSettings pair, and applySettings maps the three chosen
 * positions back to tool type and button state, writing them to AppSettings and to the
 * preferences. The stylus check box only changes fingersMode. The dialog is shown only when the
 * settings dialog is the sole fragment, and applySettings needs onCreateView to have run, because
 * it reads the spinners.
 */
package com.renratix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;

/**
 * Chooses the input that draws, the one that erases and the one that selects: a tool type with
 * the buttons held (AppSettings.button1..3ToolType and ButtonState, which the editor's stylus
 * listener compares with each touch). Opened over the settings dialog, which calls applySettings
 * when it closes.
 */
public class InputDevicesDialog extends DialogFragment
{
	/**
	 * Called when the dialog goes away, after the fragment's own dismiss handling.
	 */
	interface DismissListener
	{
		void onDismiss();
	}

	/** The inputs offered, tool type and button state, in the order of R.array.input_devices. */
	static final int[][] INPUTS = {
			{MotionEvent.TOOL_TYPE_STYLUS, 0},
			{MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_PRIMARY},
			{MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_SECONDARY},
			{MotionEvent.TOOL_TYPE_ERASER, 0},
			{MotionEvent.TOOL_TYPE_MOUSE, MotionEvent.BUTTON_PRIMARY},
			{MotionEvent.TOOL_TYPE_MOUSE, MotionEvent.BUTTON_SECONDARY}};

	/** Setting STYLUS_MODE as chosen here: a stylus draws and fingers pan; false, fingers draw too. */
	boolean fingersMode = true;
	/**
	 * Set in onCreateView and null before it.
	 */
	private Spinner drawSpinner, eraseSpinner, selectSpinner;
	private DismissListener dismissListener;

	/** Shows the dialog over the settings dialog only; null when it is not shown. */
	public static InputDevicesDialog showDialog(AppCompatActivity activity, boolean activityEditor)
	{
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Pending transactions run first, so the fragment list checked next includes fragments
		// that were just added or removed.
		fragmentManager.executePendingTransactions();
		// In any other state, such as no fragment or a second dialog already open, nothing is
		// shown and null is returned.
		if (fragmentManager.getFragments().size() != 1 || !"settings_dialog".equals(fragmentManager.getFragments().get(0).getTag()))
			return null;
		InputDevicesDialog dialog = new InputDevicesDialog();
		dialog.show(fragmentManager, "input_devices_dialog");
		return dialog;
	}

	public void setOnDismissListener(DismissListener listener)
	{
		dismissListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (dismissListener != null)
			dismissListener.onDismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setCanceledOnTouchOutside(true);
		// The layout direction follows the LAYOUT_DIRECTION_LTR preference and is left to right
		// when that preference is unset.
		getDialog().getWindow().getDecorView().setLayoutDirection(AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true)
				? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
		View view = inflater.inflate(R.layout.dialog_input_devices_layout, container, false);
		drawSpinner = setUpSpinner(view, R.id.spinnerDraw, AppSettings.button1ToolType, AppSettings.button1ButtonState);
		eraseSpinner = setUpSpinner(view, R.id.spinnerErase, AppSettings.button2ToolType, AppSettings.button2ButtonState);
		selectSpinner = setUpSpinner(view, R.id.spinnerSelect, AppSettings.button3ToolType, AppSettings.button3ButtonState);
		CheckBox stylusBox = view.findViewById(R.id.checkBoxStylusDraws);
		// The box starts from fingersMode and writes back into it on each change; nothing is
		// stored here.
		stylusBox.setChecked(fingersMode);
		stylusBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				fingersMode = isChecked;
			}
		});
		for (int id : new int[] {R.id.input_devices_title, R.id.drawLabel, R.id.eraseLabel, R.id.selectLabel, R.id.checkBoxStylusDraws})
			((TextView) view.findViewById(id)).setTypeface(AppSettings.typeface);
		return view;
	}

	/** Lists the inputs in the spinner id, the one of toolType and buttonState chosen. */
	private Spinner setUpSpinner(View view, int id, int toolType, int buttonState)
	{
		Spinner spinner = view.findViewById(id);
		// The entries come from R.array.input_devices, so that array's order must match INPUTS for
		// a position to mean the same input.
		spinner.setAdapter(ArrayAdapter.createFromResource(view.getContext(), R.array.input_devices, android.R.layout.simple_spinner_dropdown_item));
		// There is no break. A pair that matches none of INPUTS leaves the spinner on its first
		// item, which applySettings would then store. For example, the stylus tool type with
		// BUTTON_STYLUS_PRIMARY selects position 1.
		for (int i = 0; i < INPUTS.length; i++)
			if (INPUTS[i][0] == toolType && INPUTS[i][1] == buttonState)
				spinner.setSelection(i);
		return spinner;
	}

	/** Stores the chosen inputs in AppSettings and in the preferences, which AppSettings reads at start. */
	void applySettings()
	{
		// A spinner position is an index into INPUTS and gives the pair [tool type, button state].
		int[] draw = INPUTS[drawSpinner.getSelectedItemPosition()];
		int[] erase = INPUTS[eraseSpinner.getSelectedItemPosition()];
		int[] select = INPUTS[selectSpinner.getSelectedItemPosition()];
		AppSettings.button1ToolType = draw[0];
		AppSettings.button1ButtonState = draw[1];
		AppSettings.button2ToolType = erase[0];
		AppSettings.button2ButtonState = erase[1];
		AppSettings.button3ToolType = select[0];
		AppSettings.button3ButtonState = select[1];
		// apply writes the preferences in the background; the AppSettings fields set above already
		// hold the new values for this session.
		AppSettings.preferences.edit().putInt("BUTTON1_TOOL_TYPE", draw[0]).putInt("BUTTON1_BUTTON_STATE", draw[1])
				.putInt("BUTTON2_TOOL_TYPE", erase[0]).putInt("BUTTON2_BUTTON_STATE", erase[1])
				.putInt("BUTTON3_TOOL_TYPE", select[0]).putInt("BUTTON3_BUTTON_STATE", select[1]).apply();
	}
}
