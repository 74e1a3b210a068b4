/*
 * Dialog that lets the user pick a target page area, either from a 25-step seek bar or by typing,
 * and resizes a notepad's pages to fit it. Its arguments travel in the fragment Bundle:
 * newInstance stores them and onCreate reads them back. With no page list, the first page's size
 * is fitted to the area and a background service is started for the whole notepad. With a page
 * list, each listed page's width and height are replaced in memory and the notepad is updated.
 * Areas below a minimum are refused with a message, while 0 passes that check.
 */
package com.renratix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.EditTextScaled;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.TextViewScaled;

import util.DrawableLoader;
import util.BitmapCache;
import app.selectionbar.Toaster;

import java.util.ArrayList;

public class ResizePagesDialog extends DialogFragment {
    private ActivityLibrary activity;
    private EditTextScaled areaEditText;
    private int notepadIndex;
    /**
     * Null means the whole notepad, handled by the service. Otherwise it holds indexes into
     * pageWidths and pageHeights.
     */
    private ArrayList<Integer> pageNumbers;
    /**
     * Chosen by unit in onCreateView. The seek bar's index 0 to 24 picks an entry, and typed text
     * is compared with the entries to find a label.
     */
    private float[] areaValues;
    /**
     * 2 selects square centimetres, and any other value is treated as square inches.
     */
    private byte unitOfMeasurement;
    private TextViewScaled sizeLabel;

    /**
     * The framework needs this public no-argument constructor to re-create the fragment, which is
     * why the values go through arguments instead.
     */
    public ResizePagesDialog() {
    }

    public static ResizePagesDialog newInstance(int notepadIndex, ArrayList<Integer> pageNumbers,
                                                byte unitOfMeasurement) {
        ResizePagesDialog f = new ResizePagesDialog();

        Bundle args = new Bundle();
        args.putInt("notepad_index", notepadIndex);
        args.putIntegerArrayList("page_numbers", pageNumbers);
        args.putByte("unit_of_measurement", unitOfMeasurement);

        f.setArguments(args);

        return f;
    }

    public static void show(final AppCompatActivity act, int notepadIndex,
                             ArrayList<Integer> pageNumbers, byte unitOfMeasurement) {
        final FragmentManager fm_ = act.getSupportFragmentManager();
        // Running pending transactions first lets the tag check see a dialog whose show is still
        // queued, so two quick calls open only one dialog.
        fm_.executePendingTransactions();

        if (fm_.findFragmentByTag("resize_pages_area_dialog") == null) {
            ResizePagesDialog rpf = ResizePagesDialog.newInstance
                    (notepadIndex, pageNumbers, unitOfMeasurement);
            rpf.show(fm_, "resize_pages_area_dialog");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an ActivityLibrary, or this cast throws.
        activity = (ActivityLibrary) getActivity();

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);

        // Assumes creation through newInstance. Without arguments, getArguments returns null and
        // the next line throws.
        Bundle args = this.getArguments();
        notepadIndex = args.getInt("notepad_index");
        pageNumbers = args.getIntegerArrayList("page_numbers");
        unitOfMeasurement = args.getByte("unit_of_measurement");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_resize_pages_layout, container, false);

        Dialog mDialog = this.getDialog();
        mDialog.setCanceledOnTouchOutside(true);
        final Window window = mDialog.getWindow();

        // 0 and 1 are the left-to-right and right-to-left layout directions. The preference
        // defaults to left-to-right.
        if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true))
            window.getDecorView().setLayoutDirection(0);
        else
            window.getDecorView().setLayoutDirection(1);

        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Keeps the keyboard hidden when the dialog opens, even though the area field is editable.
        window.setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_HIDDEN);

        areaEditText = view.findViewById(R.id.area);
        final ButtonSimpleIcon saveButton = view.findViewById(R.id.save);
        saveButton.setup(2 * activity.getResources().getDimension(R.dimen.dialog_buttons_radius),
                DrawableLoader.getDrawable(activity,
                        R.drawable.ic_check2), true);

        SeekBarDialogs seekBar = view.findViewById(R.id.seekBar2);
        sizeLabel = view.findViewById(R.id.textView4);
        areaEditText.setEnabled(true);
        TextView measureUnitA = view.findViewById(R.id.textViewMeasureUnitA);

        if (unitOfMeasurement == 2) {
            measureUnitA.setText(R.string.cm_square);
            areaValues = AppSettings.areaValuesCm;
        } else {
            measureUnitA.setText(R.string.in_square);
            areaValues = AppSettings.areaValuesIn;
        }

        areaEditText.setTextColor(Color.WHITE);
        sizeLabel.setTextColor(Color.WHITE);
        areaEditText.setTypeface(AppSettings.typeface);
        sizeLabel.setTypeface(AppSettings.typeface);
        measureUnitA.setTypeface(AppSettings.typeface);

        // Every edit, including text set by the seek bar, reparses the field. The label shows a
        // preset only when the number exactly equals a table entry, otherwise an empty one. For
        // example, text typed by hand that matches no entry leaves formatedNumber empty. Text that
        // does not parse goes to the catch and also shows an empty label.
        areaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    float requestedArea = Float.parseFloat(areaEditText.getText().toString());
                    String formatedNumber = "";

                    // Assumes areaValues and AppSettings.areaLabels each have at least 25 entries,
                    // aligned by index.
                    for (int i = 0; i < 25; ++i)
                        if (requestedArea == areaValues[i]) {
                            formatedNumber = AppSettings.areaLabels[i];
                            break;
                        }

                    // The wording differs between resizing the whole notepad and resizing selected
                    // pages.
                    if (pageNumbers == null) {
                        sizeLabel.setText(activity.getString(R.string.resize_area_1, formatedNumber));
                    } else {
                        sizeLabel.setText(activity.getString(R.string.resize_area_2, formatedNumber));
                    }
                } catch (Exception ex) {
                    if (pageNumbers == null) {
                        sizeLabel.setText(activity.getString(R.string.resize_area_1, ""));
                    } else {
                        sizeLabel.setText(activity.getString(R.string.resize_area_2, ""));
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Progress then runs from 0 to 24, one step for each of the 25 table entries.
        seekBar.setMax(24);
        seekBar.setOnSeekBarChangeListener
                (new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // String.valueOf of a float parses back to the same float, so seek bar
                        // values always match an entry in the watcher and get a label.
                        areaEditText.setText(String.valueOf(areaValues[progress]));
                        areaEditText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // The listener is already attached, so this call fills the field with the fifth table
        // value, and the watcher sets the label.
        seekBar.setProgress(4);

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops a scrolling parent from taking over a drag on the seek bar.
                        // ACTION_UP hands touch handling back to the parent.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Passes the event on, so the seek bar still moves with the finger.
                return v.onTouchEvent(event);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButton.animateColor();

                float requestedArea;
                try {
                    // Negative or unparseable input returns without any message and leaves the
                    // dialog open.
                    requestedArea = Float.parseFloat(areaEditText.getText().toString());

                    if (requestedArea < 0)
                        return;
                } catch (Exception ex) {
                    return;
                }

                // 0 passes both minimum checks. Any value between 0 and the minimum shows a toast
                // and keeps the dialog open.
                if (unitOfMeasurement == 2) {
                    if (requestedArea < 1 && requestedArea != 0) {
                        Toaster.makeText(activity,
                                getResources().getString(R.string.area_too_small_cm2, 1f), Toast.LENGTH_LONG).show();

                        return;
                    }
                } else {
                    if (requestedArea < 0.15499969f && requestedArea != 0) {
                        Toaster.makeText(activity,
                                getResources().getString(R.string.area_too_small_in2, 0.15499969f), Toast.LENGTH_LONG).show();

                        return;
                    }
                }

                NotepadInfo notepadInfo = activity.notepads.get(notepadIndex);

                if (pageNumbers == null) {
                    // The area is converted using the unit, and the new size is fitted from the
                    // first page's width and height only.
                    float resizeArea = BitmapCache.convertArea(requestedArea, unitOfMeasurement);
                    int[] resizedDimensions = BitmapCache.fitDimensions(notepadInfo.pageWidths[0],
                            notepadInfo.pageHeights[0], resizeArea);

                    // A fitted size that is zero or negative in either dimension aborts with an
                    // error toast and closes the dialog.
                    if (resizedDimensions[0] <= 0 || resizedDimensions[1] <= 0) {
                        Toaster.makeText(activity,
                                activity.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        dismiss();
                        return;
                    }

                    dismiss();

                    Intent resizeService = new Intent(activity, ServiceResizeNotepadTemplateArea.class);

                    // The service receives the folder, the notepad folder name, a full notepad
                    // path and the fitted size.
                    resizeService.putExtra("MAIN_PATH", activity.currentFolder);
                    resizeService.putExtra("DESTINATION_NOTEPAD_FOLDER_NAME",
                            activity.notepads.get(notepadIndex).folderName);
                    // substring(1) drops the first character of mainPath before joining. For
                    // example, mainPath "/a/" gives rootPath + "a/" + folderName.
                    resizeService.putExtra("NOTEPAD_PATH", AppSettings.rootPath +
                            activity.currentFolder.substring(1) + notepadInfo.folderName);
                    // A two-element int array: width first, then height, as indexed above.
                    resizeService.putExtra("NEW_DIM", resizedDimensions);

                    activity.startService(resizeService);
                } else {
                    // number of pages to be resized
                    int nOfPages;
                    // Counts every listed page, including any that the positivity check below
                    // leaves unchanged.
                    nOfPages = pageNumbers.size();

                    for (int bp : pageNumbers) {
                        float resizeArea = BitmapCache.convertArea(requestedArea, unitOfMeasurement);
                        int[] resizedDimensions = BitmapCache.fitDimensions(notepadInfo.pageWidths[bp],
                                notepadInfo.pageHeights[bp], resizeArea);

                        // A page whose fitted size is not positive keeps its old width and height.
                        if (resizedDimensions[0] > 0 && resizedDimensions[1] > 0) {
                            notepadInfo.pageWidths[bp] = resizedDimensions[0];
                            notepadInfo.pageHeights[bp] = resizedDimensions[1];
                        }
                    }

                    // Runs once, after all listed pages have their new sizes.
                    activity.updateNotepad(notepadIndex);

                    // reload page dimension
                    activity.pagesList.invalidateViews();

                    String mText;

                    // Uses the plural message with the count only when more than one page was
                    // listed.
                    if (nOfPages > 1)
                        mText = activity.getString(R.string.pages_resized, nOfPages);
                    else
                        mText = activity.getString(R.string.page_resized);

                    Toaster.makeText(activity, mText, Toast.LENGTH_LONG).
                            show();

                    dismiss();
                }
            }
        });

        return view;
    }
}
