/*
 * Reacts to a long press on a palette color while a shape has focus: a color dialog opens seeded
 * with the shape's stroke color, or with its fill color when the alternate-color box is checked
 * and the shape is filled, and dismissing it applies the chosen color to the activity and the
 * shape.
 */
package com.renratix;

import com.renratix.user_interface.color_picker.ColorPickerSimple;

class ColorPickListener implements ColorPickerSimple.ColorLongClickListener
{
	final ActivityEditor editor;
	final ActivityEditor activity;

	ColorPickListener(ActivityEditor editor, ActivityEditor activity)
	{
		this.editor = editor;
		this.activity = activity;
	}

	@Override public void onColorLongClick(int index, int color)
	{
		int shapeNo = editor.pageView.focusedShapeIndex;
		if (shapeNo != -1)
		{
			StrokeItem shape = editor.pageView.strokeItems.get(shapeNo);
			int color2 = shape.color;
			if (editor.altColorCheckBox.isChecked() && shape.filled)
				color2 = shape.fillColor;
			final ColorPickerDialog dialog = ColorPickerDialog.show(activity,color2,true);
			if (dialog != null)
				dialog.setOnDismissListener(new ColorPickerDialog.OnDismissListener()
				{
					@Override public void onDismiss()
					{
						activity.color = dialog.selectedColor;
						editor.setShapeColor(dialog.selectedColor);
					}
				});
		}
	}
}
