/*
 * Runs a frameless dialog for editing an ActivityEditor's pens: one pen at a time is loaded into a
 * title field, colour palette, four parameter sliders and a test stroke view, and six slot buttons
 * mirror editor.penSlots. onCreateView builds a cycle list with the editor's current pen first and
 * the default pens after it, wires every control and then shows a copy of the current pen. showPen
 * is the one place that makes a pen current and loads its per-type slider labels, ranges and
 * values; the sliders, palette and title write back into that pen. storePenInSlot and
 * selectInEditor reuse an equal entry of editorState.pens or append a copy. Launchers registered
 * in onCreate import or save pen files, and on dismiss the edited pen becomes the editor's active
 * pen unless the page mode is 3.
 */
package com.renratix;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.ButtonSimplePen;
import com.renratix.user_interface.EditTextScaled;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.TextViewScaled;
import com.renratix.user_interface.color_picker.ColorPickerSimple;

import app.selectionbar.Toaster;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;
import files.FileUtils;
import util.DrawableLoader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Needs an ActivityEditor as its host, and is opened through showPensDialog. Every control reads
 * and writes currentPen, so each handler acts on whichever pen showPen last made current.
 */
public class PensDialog extends DialogFragment {

    /**
     * Callback run after the fragment's own dismissal work. onCreateView installs one that clears
     * the test stroke and hands the pen to the editor, which replaces any listener set earlier
     * through setDismissListener.
     */
    interface DismissListener {
        void onDismiss();
    }

    /**
     * Prints slider values with at most three decimals and no trailing zeros, so 12.5 shows as
     * "12.5" and 3.14159 as "3.142".
     */
    private final DecimalFormat formatter = new DecimalFormat("##.###");
    /**
     * Working values of the four sliders. showPen refills them from the current pen, and a
     * released slider passes them to currentPen.setParameters.
     */
    private final float[] parameterValues = new float[4];
    private ActivityEditor editor;
    /**
     * The pen being edited. It is replaced by showPen, by the cycle button and by a single-pen
     * import, so handlers must read the field each time instead of keeping a reference.
     */
    private Pen currentPen;
    private EditTextScaled titleField;
    /**
     * Both arrays are indexed 0 to 3 in step with seekBars and parameterValues.
     */
    private TextViewScaled[] titleTexts, valueTexts;
    private ViewTestPen testPen;
    private SeekBarDialogs[] seekBars;
    /**
     * Cycle list for the edited-pen button, with the editor's selected pen at index 0 and the
     * default pens after it.
     */
    private Pen[] pens;
    private ButtonSimplePen[] penButtons;
    private ButtonSimplePen editedPenButton;
    /**
     * Index in pens that the next tap on the edited-pen button copies; it wraps back to 0 after
     * the last entry.
     */
    private int cycleIndex = 0;
    private String[] parameterNames;
    /**
     * Value each slider stands for at progress 1000, set per pen type in showPen; entries of
     * disabled sliders are 0.
     */
    private float[] parameterMaxValues;
    /**
     * Which sliders accept input for the current pen type. For type 2 the fourth entry also
     * follows whether the third value is non-zero.
     */
    private boolean[] parameterEnabled;
    private DismissListener dismissListener = null;
    /**
     * Both launchers are registered in onCreate because the Activity Result API requires
     * registration before the fragment is created; they are launched from the load and save
     * buttons.
     */
    ActivityResultLauncher<Intent> loadLauncher, saveLauncher;

    /**
     * Creates the fragment with an empty argument bundle; all state comes from the host activity
     * once it is attached.
     */
    public static PensDialog newInstance() {
        PensDialog fragment = new PensDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame, so the custom theme and layout supply
        // the whole look.
        this.setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
        // The cast throws ClassCastException unless getActivity() returns an ActivityEditor.
        editor = (ActivityEditor) this.getActivity();

        // Import flow: an 8-byte header must match AppSettings.fileHeader, then two ints follow,
        // an SDK version and a pen count. A count of 1 reads one pen and a count of 6 reloads the
        // whole set; every failure, including the explicit throws, ends in one toast that names
        // the file and the exception.
        loadLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled picker or a result without a URI does nothing and shows no
                        // toast.
                        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                            if (result.getData() == null) {
                                return;
                            }
                            Uri fileUri = result.getData().getData();
                            if (fileUri == null) {
                                return;
                            }
                            try {
                                BufferedInputStream bis = new
                                        BufferedInputStream(AppSettings.contentResolver.openInputStream(fileUri));
                                DataInputStream dis = new DataInputStream(bis);

                                byte[] header = new byte[8];
                                // read may return fewer than 8 bytes, for example on a short file,
                                // and that is treated the same as a wrong header.
                                if (dis.read(header) != 8 || !Arrays.equals(header, AppSettings.fileHeader)) {
                                    dis.close();
                                    throw (new IOException("Incorrect file header."));
                                }
                                // Both ints are read even for a set of six, because the count
                                // decides which path loads the rest of the file.
                                int sdkVersion = dis.readInt();
                                int pensNumber = dis.readInt();

                                if (pensNumber == 1) {
                                    // The imported pen only becomes the edited pen; it reaches a
                                    // slot or the editor's pen list only through a long press on a
                                    // slot or dismissing the dialog.
                                    currentPen = Pen.read(dis, sdkVersion, editor
                                            .editorState.scaleFactor);
                                    dis.close();
                                    showPen(currentPen);
                                    Toaster.makeText(editor, editor.getString(R.string
                                            .imported_pen), Toast.LENGTH_LONG).show();
                                } else if (pensNumber == 6) {
                                    // For a set, editor.loadPens is given the URI itself rather
                                    // than this stream, and the slot buttons are redrawn
                                    // afterwards to show the new pens.
                                    editor.loadPens(fileUri);
                                    Toaster.makeText(editor, editor.getString(R.string.imported_set_of_pens),
                                            Toast.LENGTH_LONG).show();
                                    refreshPenButtons();
                                } else {
                                    // Any count other than 1 or 6, including 0 or a negative
                                    // value, is reported through the same toast.
                                    throw (new Exception("Wrong number of pens in the set."));
                                }
                            } catch (Exception e) {
                                Toaster.makeText(editor, editor.getResources().getString(R.string.import_11,
                                        AppSettings.getFileName(editor, fileUri), e.toString()), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                });

        // Export flow: writes currentPen to the chosen document and toasts the file name. A
        // failure in savePen is swallowed, so no toast appears when saving fails.
        saveLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                            if (result.getData() == null) {
                                return;
                            }
                            Uri fileUri = result.getData().getData();
                            if (fileUri == null) {
                                return;
                            }
                            try {
                                editor.savePen(currentPen, fileUri);

                                Toaster.makeText(editor, editor.getResources().getString(R.string
                                                .pen_saved_to, AppSettings.getFileName(editor, fileUri)),
                                        Toast.LENGTH_LONG).show();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
    }

    /**
     * Runs the DialogFragment dismissal first and then the listener, so the editor is updated
     * after the dialog itself has closed.
     */
    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated without attaching it, because DialogFragment adds the returned
        // view to the dialog.
        View rootView = inflater.inflate(R.layout.dialog_pens_layout, container, false);

        this.getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();

        // Layout direction comes from a stored preference and defaults to left-to-right when the
        // key is missing.
        if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true))
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The window wraps its content and is centred; the soft keyboard starts hidden even though
        // the title field is editable.
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        editor.closeOpenMenus();
        //Initialization
        int selectedPenIndex = editor.currentPenIndex;
        // Builds the cycle list. If the selected pen S equals default D2 of D0..D5, pens becomes
        // [S, D0, D1, D3, D4, D5] with the same length; if no default matches, S is put in front
        // and the list grows by one.
        pens = AppSettings.getDefaultPens(editor.editorState.scaleFactor,
                editor);
        Pen selectedPen = editor.editorState.pens.get(selectedPenIndex);
        boolean found = false;
        int foundAt = -1;

        for (int i = 0; i < pens.length; i++) {
            // Only the first default equal to the selected pen is dropped; any later equal default
            // stays in the list.
            if (pens[i].sameAs(selectedPen)) {
                found = true;
                foundAt = i;
                break;
            }
        }

        if (!found) {
            Pen[] home1 = new Pen[pens.length + 1];

            home1[0] = selectedPen;

            Pen[] home2 = pens;
            int slot = 1;

            for (Pen aHome2 : home2) {
                home1[slot] = aHome2;
                slot++;
            }

            pens = home1;

        } else {
            Pen[] home1 = new Pen[pens.length];
            home1[0] = selectedPen;
            int slot = 1;

            for (int i = 0; i < pens.length; i++) {
                if (i != foundAt) {
                    home1[slot] = pens[i];
                    slot++;
                }
            }

            pens = home1;
        }

        // The six buttons stand for editor.penSlots[0..5]; refreshPenButtons and the slot
        // listeners depend on this fixed order.
        penButtons = new ButtonSimplePen[6];

        editedPenButton = rootView.findViewById(R.id.EditedToolButton);
        penButtons[0] = rootView.findViewById(R.id.pen0button);
        penButtons[1] = rootView.findViewById(R.id.pen1button);
        penButtons[2] = rootView.findViewById(R.id.pen2button);
        penButtons[3] = rootView.findViewById(R.id.pen3button);
        penButtons[4] = rootView.findViewById(R.id.pen4button);
        penButtons[5] = rootView.findViewById(R.id.pen5button);

        editedPenButton.setSize(AppSettings.buttonSize);

        for (int a = 0; a < 6; a++)
            penButtons[a].setSize(AppSettings.buttonSize);

        final ButtonSimpleIcon buttonSave = rootView.findViewById(R.id.save_button);
        final ButtonSimpleIcon buttonLoad = rootView.findViewById(R.id.load_button);
        buttonLoad.setup(AppSettings.buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_load), true);
        buttonSave.setup(AppSettings.buttonSize, DrawableLoader.getDrawable(editor, R.drawable.ic_save2), true);

        titleTexts = new TextViewScaled[4];
        titleField = rootView.findViewById(R.id.title);
        // The title field is made six button widths wide so it lines up with the row of slot
        // buttons.
        titleField.getLayoutParams().width = Math.round(AppSettings.buttonSize * 6);

        FileUtils.setupEditText(titleField);

        titleTexts[0] = rootView.findViewById(R.id.Parameter0Title);
        titleTexts[1] = rootView.findViewById(R.id.Parameter1Title);
        titleTexts[2] = rootView.findViewById(R.id.Parameter2Title);
        titleTexts[3] = rootView.findViewById(R.id.Parameter3Title);
        seekBars = new SeekBarDialogs[4];
        seekBars[0] = rootView.findViewById(R.id.seekBarParameter0);
        seekBars[1] = rootView.findViewById(R.id.seekBarParameter1);
        seekBars[2] = rootView.findViewById(R.id.seekBarParameter2);
        seekBars[3] = rootView.findViewById(R.id.seekBarParameter3);
        valueTexts = new TextViewScaled[4];
        valueTexts[0] = rootView.findViewById(R.id.textViewParameter0Value);
        valueTexts[1] = rootView.findViewById(R.id.textViewParameter1Value);
        valueTexts[2] = rootView.findViewById(R.id.textViewParameter2Value);
        valueTexts[3] = rootView.findViewById(R.id.textViewParameter3Value);

        final ColorPickerSimple colorPickerSimple = rootView.findViewById(R.id.ColorPicker);

        // The palette shows AppSettings.paletteColors with the arguments 2 and 12. A long press opens
        // the full picker, and its palette and colour are written back.
        colorPickerSimple.setup(AppSettings.paletteColors, 2, 12,
                AppSettings.paletteCellSize);

        colorPickerSimple.setOnColorLongClickListener(new ColorPickerSimple
                .ColorLongClickListener() {
            @Override
            public void onColorLongClick(int position, int color) {
                // The full picker opens with the current pen's colour.
                final ColorPickerDialog dialog = ColorPickerDialog.show(editor,
                        currentPen.getColor(), true);
                // The dismiss listener is only attached when show returns a dialog, so a
                // null result leaves palette and pen unchanged.
                if (dialog != null) {
                    dialog.setOnDismissListener(new ColorPickerDialog.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // The edited palette is written to the shared
                            // AppSettings.paletteColors, so later palettes start from it, and the
                            // picked colour is applied through showPen.
                            AppSettings.paletteColors = dialog.colors;
                            colorPickerSimple.setColors(AppSettings.paletteColors);
                            currentPen.setColor(dialog.selectedColor);
                            showPen(currentPen);
                        }
                    });
                }
            }
        });

        titleField.setEnabled(true);
        // Title, value and label texts all use white and the app typeface.
        titleField.setTextColor(Color.WHITE);
        titleField.setTypeface(AppSettings.typeface);
        for (int s = 0; s < 4; s++) {
            valueTexts[s].setTextColor(Color.WHITE);
            valueTexts[s].setTypeface(AppSettings.typeface);
        }
        for (int s = 0; s < 4; s++) {
            titleTexts[s].setTextColor(Color.WHITE);
            titleTexts[s].setTypeface(AppSettings.typeface);
        }

        testPen = rootView.findViewById(R.id.test);
        // The preview bitmap is ALPHA_8, 13 by 4 units, and the view height is set to the same 4
        // units so the stroke area fills the view.
        testPen.getLayoutParams().height = Math.round(AppSettings.unitSize * 4);
        testPen.setBitmap(Bitmap.createBitmap(Math.round(AppSettings.unitSize *
                13), Math.round(AppSettings.unitSize * 4), Bitmap
                .Config.ALPHA_8));
        // While a finger is down the parent may not intercept events, so a scrolling container
        // cannot take over a test stroke; interception is allowed again on ACTION_UP. performClick
        // keeps click accessibility, and the event still goes to the view's own onTouchEvent.
        testPen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return v.onTouchEvent(event);
            }
        });
        // Slot buttons are drawn before the first showPen because they show the editor's stored
        // slot pens, not the edited one.
        refreshPenButtons();

        // The dialog starts on a Pen.copy of the editor's pen, so edits act on that copy rather
        // than on the entry in editorState.pens.
        Pen clean = Pen.copy(editor.editorState.pens.get(selectedPenIndex));

        showPen(clean);

        // LISTENERS

        buttonSave.setOnClickListener(new View.OnClickListener() {
            // The suggested file name is the pen title formatted with app_extension; if no app can
            // create documents, a toast explains this.
            public void onClick(View v) {
                buttonSave.animateColor();
                try {
                    saveLauncher.launch(AppSettings.createDocumentIntent(editor, getString(R
                            .string.type_filename_pen), getString(R.string.app_extension, titleField
                            .getText().toString()), AppSettings.penMimeType));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toaster.makeText(editor, getString(R.string
                            .no_application_found_create_documents), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A long press offers two actions: save the editor's pens as the default set at
        // AppSettings.defaultPensPath, or delete that file to fall back to the factory pens.
        // Returning true consumes the press, so no save picker opens.
        buttonSave.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                buttonSave.animateColor();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder
                        (new ContextThemeWrapper(editor, R
                                .style.AlertDialogTheme));
                alertDialogBuilder.setNegativeButton(editor.getString(R
                        .string.save_as_defaults), new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The fixed path is turned into a file URI so savePens can take the
                            // same URI argument as a picker result.
                            editor.savePens
                                    (DocumentFile.fromFile(new File
                                            (AppSettings.defaultPensPath)).getUri());

                            Toaster.makeText(editor, editor.getResources().getString(R
                                            .string.saved_default_pens),
                                    Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        } catch (Exception e) {
                            // On failure the dialog is still dismissed before the error toast.
                            dialog.dismiss();
                            Toaster.makeText(editor, editor.getResources().getString(R
                                    .string.save_failed), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
                alertDialogBuilder.setNeutralButton(editor.getString(R
                        .string.reset_defaults), new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FileUtils.delete(new
                                File(AppSettings.defaultPensPath));
                        dialog.dismiss();
                        Toaster.makeText(editor, editor.getResources().getString(R
                                        .string.default_pens_to_factory),
                                Toast.LENGTH_LONG).show();
                    }
                });
                // The background is set before show, while the typeface and styling come after it,
                // because findViewById on an AlertDialog finds its views only once show has built
                // its content.
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().setBackgroundDrawable(DrawableLoader.getDrawable(editor, R.drawable
                        .background_dialogs));
                alertDialog.show();

                TextView alertDialogTextMessage = alertDialog.findViewById(android.R.id.message);
                // button2 and button3 are the platform ids for the negative and neutral buttons,
                // the only two buttons set on this dialog.
                Button alertDialogButton2 = alertDialog.findViewById(android.R.id.button2);
                Button alertDialogButton3 = alertDialog.findViewById(android.R.id.button3);

                alertDialogTextMessage.getPaint().setTypeface(AppSettings.typeface);
                alertDialogButton2.getPaint().setTypeface(AppSettings.typeface);
                alertDialogButton3.getPaint().setTypeface(AppSettings.typeface);

                AppSettings.styleDialogText(alertDialogTextMessage);
                AppSettings.styleDialogButton(alertDialogButton2);
                AppSettings.styleDialogButton(alertDialogButton3);
                return true;
            }
        });

        buttonLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonLoad.animateColor();
                try {
                    // Opens a single-file picker filtered to the pen MIME type; the loadLauncher
                    // callback handles the result.
                    loadLauncher.launch(AppSettings.openDocumentIntent(editor, false, getString(R.string
                            .select_a_pen_file), AppSettings.penMimeType));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toaster.makeText(editor, getString(R.string
                            .no_application_found_open_documents), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A long press loads the saved default set. If that fails, for example after a reset
        // removed the file, the factory pens are written into slots 5 down to 0 instead, and both
        // paths end in the same toast.
        buttonLoad.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                buttonLoad.animateColor();
                try {
                    editor.loadPens(DocumentFile.fromFile(new File
                            (AppSettings.defaultPensPath)).getUri());
                    refreshPenButtons();
                } catch (Exception e) {
                    Pen[] home1 = AppSettings.getDefaultPens(editor.editorState
                            .scaleFactor, editor);
                    // storePenInSlot works on currentPen and ends by showing the slot's pen, so
                    // the edited pen is kept here and shown again after the loop.
                    Pen home2 = currentPen;

                    for (int a = 5; a > -1;
                         a--) {
                        // Each factory pen is put into currentPen so storePenInSlot finds or adds
                        // it in editorState.pens and points slot a at it.
                        currentPen = Pen.copy(home1[a]);

                        storePenInSlot(a);
                    }

                    refreshPenButtons();
                    showPen(home2);
                }
                Toaster.makeText(editor, editor.getResources().getString(R
                                .string.imported_default_pens),
                        Toast.LENGTH_LONG).show();
                return true;
            }
        });

        // A palette tap changes only the colour of the current pen; the test view and the
        // edited-pen button are redrawn without calling showPen, so the sliders stay as they are.
        colorPickerSimple.setOnColorClickListener(new ColorPickerSimple
                .ColorClickListener() {
            @Override
            public void onColorClick(int position, int color) {
                currentPen.setColor(color);
                testPen.invalidate();

                editedPenButton.setColor(color);
            }
        });

        titleField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change goes straight into the current pen's title. Because showPen
                // sets currentPen before it calls setText, the watcher writes the new pen's own
                // title back to that pen.
                currentPen.title = s.toString();
            }
        });

        for (int i = 0; i < 4; i++) {
            // Same touch handling as the test view: a parent cannot intercept while a slider is
            // being dragged.
            seekBars[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.performClick();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return v.onTouchEvent(event);
                }
            });

            // Each listener keeps its own slider index, so one listener class serves all four
            // sliders.
            final int slot = i;
            seekBars[i].setOnSeekBarChangeListener
                    (new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The current pen changes only when the slider is released. Progress
                            // maps linearly to a value: with a maximum of 50, progress 400 gives
                            // 400 * 50 / 1000 = 20.
                            parameterValues[slot] =
                                    seekBar.getProgress() *
                                            parameterMaxValues[slot] /
                                            1000f;

                            // Minimums depend on the pen type and the editor scale factor, so the
                            // allowed range of a slider can differ between pens.
                            float[] minimumValues = AppSettings
                                    .getMinPenParameters(currentPen.type, editor.editorState
                                            .scaleFactor);

                            // Clamp the value to the minimum allowed for this pen type
                            for (int a = 0; a < 4; a++)
                                if (slot == a) {
                                    // Only the moved slider is checked. With a minimum of 0.1 and
                                    // a maximum of 1, progress 50 gives 0.05, which is raised to
                                    // 0.1, and the slider moves to round(0.1 * 1000 / 1) = 100.
                                    if (parameterValues[slot] < minimumValues[a]) {
                                        parameterValues[slot] = minimumValues[a];

                                        seekBar.setProgress
                                                (Math.round
                                                        (parameterValues[slot] *
                                                                1000f /
                                                                parameterMaxValues[slot]));
                                    }
                                }

                            // For type 2 the fourth slider is usable only while the third value is
                            // non-zero; setting the third to 0 disables it.
                            if (slot == 2 && currentPen
                                    .type == 2) {
                                parameterEnabled[3] = (parameterValues[2] != 0);

                                seekBars[3].setEnabled(parameterEnabled[3]);
                            }
                            testPen.clearStroke();

                            // After setParameters, showPen reloads every slider from the pen, so
                            // the shown progress and value texts match what the pen stored.
                            currentPen.setParameters(parameterValues);

                            showPen(currentPen);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // During a drag only the value text follows the slider;
                            // parameterValues and the pen stay unchanged until
                            // onStopTrackingTouch.
                            valueTexts[slot].setText(
                                    formatter.format(seekBar.getProgress() *
                                            parameterMaxValues[slot] /
                                            1000f));
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            valueTexts[slot].setText(
                                    formatter.format(progress *
                                            parameterMaxValues[slot] /
                                            1000f));
                        }
                    });
        }

        // Each tap replaces the edited pen with a copy of the next pen in the cycle list, dropping
        // any unstored edits. Indices wrap, so with 7 pens index 6 is followed by 0.
        editedPenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pen clean = Pen.copy(currentPen);

                currentPen = Pen.copy(pens[cycleIndex]);

                if (cycleIndex < (pens.length - 1))
                    cycleIndex++;
                else
                    cycleIndex = 0;

                // Skip pens identical to the one being replaced
                if (clean.sameAs(currentPen))
                    onClick(v);
                else {
                    testPen.clearStroke();

                    showPen(currentPen);
                }
            }
        });

        // A long press stores the edited pen in that slot. If the slot already holds an equal pen,
        // false leaves the press unconsumed and nothing is stored.
        for (int i = 0; i < penButtons.length; i++) {
            final int slot = i;
            penButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (isCurrentPen(slot)) {
                        return false;
                    } else {
                        storePenInSlot(slot);
                        refreshPenButtons();
                    }

                    return true;
                }
            });
        }

        // A tap shows a copy of the slot's pen for editing; the slot entry itself changes only
        // through a long press.
        for (int i = 0; i < penButtons.length; i++) {
            final int slot = i;
            penButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    testPen.clearStroke();
                    selectPenSlot(slot);
                }
            });
        }

        // Runs in onDismiss. When pageView.mode is 3 the selection tool's brush is set to the
        // current group with Pen.DEFAULT_BOUNDS and the edited pen is not applied; otherwise the
        // edited pen becomes the editor's active pen.
        setDismissListener(new DismissListener() {
            @Override
            public void onDismiss() {
                testPen.clearStroke();

                if (editor.pageView.mode == 3) {
                    editor.pageView.selectionTool.setBrush(editor.pageView.currentGroup, Pen.DEFAULT_BOUNDS);
                } else {
                    selectPenInEditor();
                }
            }
        });

        return rootView;
    }

    /**
     * Makes currentPen the editor's active pen. The search runs from the end, so the last equal
     * entry of editorState.pens is used; if none is equal, a copy is added and the last index is
     * used.
     */
    private void selectPenInEditor() {
        boolean found = false;
        Pen cleanPen;

        for (int a = editor.editorState.pens.size() - 1; a > -1; a--) {
            cleanPen = editor.editorState.pens.get(a);

            if (currentPen.sameAs(cleanPen)) {
                editor.currentPenIndex = a;
                found = true;
                break;
            }
        }

        if (!found) {
            cleanPen = Pen.copy(currentPen);

            editor.pageView.addPen(cleanPen);
            editor.currentPenIndex = editor.editorState.pens.size() - 1;
        }

        // setActivity is called with the current mode after setPen so the page view applies the
        // mode again with the new pen.
        editor.pageView.setPen(editor.currentPenIndex);

        editor.pageView.setActivity(editor.pageView.mode);
    }

    /**
     * penSlots[slot] holds an index into editorState.pens. A copy is shown so that edits do not
     * change the stored pen.
     */
    private void selectPenSlot(int slot) {
        Pen cleanPen = Pen.copy(editor.editorState.pens.get(editor.penSlots[slot]));

        showPen(cleanPen);
    }

    /**
     * Makes pen current before any control changes, so listeners that fire during the refresh,
     * such as the title watcher, act on the new pen. Each type from 1 to 7 sets the labels,
     * maximums and enabled flags; other types keep the arrays from the previous call.
     */
    private void showPen(Pen pen) {
        currentPen = pen;

        editedPenButton.setColor(pen.getColor());
        editedPenButton.setIcon(DrawableLoader.getDrawable(editor, pen.icon));

        switch (pen.type) {
            case 1:
                parameterNames = new String[]{editor.getResources()
                        .getString(R.string.width), "", "", ""};
                parameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor
                        .editorState
                        .scaleFactor), 0, 0, 0};
                parameterEnabled = new boolean[]{true, false, false, false};
                break;

            case 2:
                parameterNames = new String[]{editor.getResources()
                        .getString(R.string.max_width), editor
                        .getResources().getString(R.string.min_w_max_w_ratio),
                        editor.getResources().getString(R.string
                                .absolute_pressure_pressure_variation_balance),
                        editor.getResources().getString(R.string
                                .width_ratio_caused_by_change_of_pressure)};
                parameterEnabled = new boolean[]{true, true, true, true};
                parameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor
                        .editorState.scaleFactor), 1, 1, 1};
                break;

            case 3:
                parameterNames = new String[]{editor.getResources()
                        .getString(R.string.max_width), editor
                        .getResources().getString(R.string.min_w_max_w_ratio),
                        editor.getResources().getString(R.string
                                .speed_sharpening_effect),
                        editor.getResources().getString(R.string
                                .sharpening_between_two_consecutive_points)};
                parameterEnabled = new boolean[]{true, true, true, true};
                parameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor
                        .editorState.scaleFactor), 1, 50, 1};
                break;

            case 4:
                parameterNames = new String[]{editor.getResources()
                        .getString(R.string.max_width), editor
                        .getResources().getString(R.string.min_w_max_w_ratio),
                        editor.getResources().getString(R.string
                                .speed_sharpening_effect),
                        editor.getResources().getString(R.string.angle)};
                parameterEnabled = new boolean[]{true, true, true, true};
                parameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor
                        .editorState.scaleFactor), 1, 50, 360};
                break;

            case 5:
                parameterNames = new String[]{editor.getResources()
                        .getString(R.string.max_width), editor
                        .getResources().getString(R.string.min_w_max_w_ratio),
                        editor.getResources().getString(R.string.angle), ""};
                parameterEnabled = new boolean[]{true, true, true, false};
                parameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor
                        .editorState.scaleFactor), 1, 180, 0};
                break;

            case 6:
                parameterNames = new String[]{editor.getResources()
                        .getString(R.string.width), "", "", ""};
                parameterEnabled = new boolean[]{true, false, false, false};
                parameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor
                        .editorState.scaleFactor), 0, 0, 0};
                break;

            case 7:
                parameterNames = new String[]{editor.getResources()
                        .getString(R.string.max_width), editor
                        .getResources().getString(R.string.min_w_max_w_ratio),
                        editor.getResources().getString(R.string
                                .speed_enlarging_effect),
                        editor.getResources().getString(R.string
                                .sharpening_between_two_consecutive_points)};
                parameterEnabled = new boolean[]{true, true, true, true};
                parameterMaxValues = new float[]{AppSettings.getMaxPenWidth(pen.type, editor
                        .editorState.scaleFactor), 1, 50, 1};
                break;
        }

        // Disabled sliders get empty labels from the per-type tables.
        for (int a = 0; a < 4; a++)
            titleTexts[a].setText(parameterNames[a]);

        for (int a = 0; a < 4; a++) {
            seekBars[a].setEnabled(parameterEnabled[a]);

            // parameterValues must hold all four current values, because a released slider passes
            // the whole array to setParameters and not only its own entry.
            parameterValues[a] = currentPen.getParameters()[a];

            // Every slider runs from 0 to 1000, so one step is 1/1000 of that slider's maximum; a
            // width of 12 with a maximum of 40 becomes progress round(12 / 40 * 1000) = 300.
            seekBars[a].setMax(1000);
            seekBars[a].setProgress
                    (Math.round(pen
                            .getParameters()[a] /
                            parameterMaxValues[a] * 1000f));

            // Value texts of disabled sliders are cleared so no stale number from an earlier pen
            // type remains.
            if (parameterEnabled[a]) {
                valueTexts[a].setText(formatter.format
                        (pen.getParameters()[a]));
            } else
                valueTexts[a].setText("");
        }

        // Applies the type 2 rule again for pens that come from a slot, a file or the cycle list,
        // not only after a slider is moved.
        if (currentPen.type == 2) {
            parameterEnabled[3] = (parameterValues[2] != 0);

            seekBars[3].setEnabled(parameterEnabled[3]);
        }

        titleField.setText(pen.title);

        // The test view gets the same pen object, so later palette and slider changes show in its
        // strokes.
        testPen.setPen(pen);
    }

    /**
     * True when the pen in the given slot is equal to the edited pen; sameAs compares pens rather
     * than object identity.
     */
    private boolean isCurrentPen(int slot) {
        return currentPen.sameAs
                (editor.editorState.pens.get(editor.penSlots[slot]));
    }

    /**
     * Pending transactions run first so that a dialog just shown appears in getFragments. The
     * dialog opens only when the manager holds no fragments at all, which stops repeated taps from
     * opening it twice.
     */
    public static void showPensDialog(AppCompatActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.executePendingTransactions();

        if (fragmentManager.getFragments().size() == 0) {
            PensDialog pensDialog = PensDialog.newInstance();

            pensDialog.show(fragmentManager, "pens_dialog");
        }
    }

    /**
     * Points a slot at the edited pen. The reverse search reuses the last equal entry of
     * editorState.pens; otherwise a copy is added and the slot gets index size, one past the old
     * last entry.
     */
    private void storePenInSlot(int slot) {
        Pen cleanPen;
        boolean found = false;
        testPen.clearStroke();
        int size = editor.editorState.pens.size();

        for (int a = size - 1; a > -1; a--) {
            cleanPen = editor.editorState.pens.get(a);

            if (currentPen.sameAs(cleanPen)) {
                editor.setSlotPen(slot, a);
                found = true;
                break;
            }
        }

        if (!found) {
            cleanPen = Pen.copy(currentPen);

            editor.pageView.addPen(cleanPen);
            editor.setSlotPen(slot, size);
        }

        // After the slot changes, the editor redraws it, the page view reapplies its mode, and
        // selectPenSlot makes a copy of the stored pen the edited one.
        editor.updateSlot(slot);
        editor.pageView.setActivity(editor.pageView.mode);
        selectPenSlot(slot);
    }

    /**
     * Redraws all six slot buttons with the colour and icon of the pen each penSlots entry points
     * at; it is needed after any change to the slots or to editorState.pens.
     */
    private void refreshPenButtons() {
        Pen cleanPen;

        for (int i = 0; i < 6; i++) {
            cleanPen = editor.editorState.pens.get(editor.penSlots[i]);
            int color = cleanPen.getColor();

            penButtons[i].setColor(color);
            penButtons[i].setIcon(DrawableLoader.getDrawable(editor, cleanPen.icon));
        }
    }
}
