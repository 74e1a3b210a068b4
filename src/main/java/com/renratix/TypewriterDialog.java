/*
 * Shows a dialog where the user picks a typewriter (a font file plus a color and a text size) for
 * the host editor activity, and edits six stored slot styles. The working choice lives in
 * selectedTypewriter and paint. The font picker, color palette, size bar, slot buttons and
 * edited-tool button each change that choice, and showTypewriter redraws the controls from it.
 * Nothing reaches the editor's current typewriter until the dialog is dismissed, when the dismiss
 * callback runs applyStyleToEditor. Load and save go through two activity-result launchers
 * registered in onCreate, and the parallel lists fileNames and files, sized by fileCount, back the
 * font picker.
 */
package com.renratix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.ButtonSimpleTypewriter;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.color_picker.ColorPickerSimple;
import com.renratix.user_interface.number_picker.NumberPicker;
import util.DrawableLoader;
import files.FileUtils;
import util.FontFiles;
import app.selectionbar.Toaster;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Works only inside an ActivityEditor, since onCreate casts the host activity to that type and
 * every handler reads or writes editor state.
 */
public class TypewriterDialog extends DialogFragment {

    /**
     * Shows at most one decimal digit with no trailing zero: 12.0 prints as "12" and 12.34 as
     * "12.3".
     */
    private final DecimalFormat sizeFormat = new DecimalFormat("##.#");
    /**
     * Holds the six slot buttons; the array index is the slot number used with the editor's
     * slotColors, slotSizes and slotTypewriters.
     */
    private ButtonSimpleTypewriter[] typewriterButtons;
    private TextView sizeValueView;
    private SeekBarDialogs sizeSeekBar;
    private NumberPicker fileNumberPicker;
    /**
     * Holds the host activity, set in onCreate before any view is built.
     */
    private ActivityEditor editor;
    /**
     * Holds the working color and text size of the style being edited; it is read when applying,
     * saving or previewing, not used to draw here.
     */
    private Paint paint;
    /**
     * editedIndex, defaultColor and defaultSize snapshot the editor's typewriter when the view is
     * built, so the edited-tool button can restore them; fileCount tracks files.size() and sets
     * the picker's range.
     */
    private int editedIndex, defaultColor, fileCount;
    private float defaultSize;
    /**
     * Entry i of fileNames names the font stored in entry i of files, and picker value i selects
     * both, so every add must go to both lists.
     */
    private List<String> fileNames;
    private List<File> files;
    /**
     * May point directly at one of the page's text blocks; every step that stores it into the
     * editor adds a copy instead.
     */
    private TextBlock selectedTypewriter;
    private DismissCallback dismissCallback = null;
    /**
     * Both launchers are registered in onCreate so they exist before the fragment starts and
     * before the buttons can launch them.
     */
    ActivityResultLauncher<Intent> openFileLauncher;
    ActivityResultLauncher<Intent> saveFileLauncher;

    /**
     * Stores the working style in a slot by appending a copy of the working font as a new page
     * text block and pointing the slot at it, then storing color and size, saving the slot and
     * repainting the slot button and toolbars. Each call appends a block, so callers check
     * isSlotStyleCurrent first.
     */
    private void applySlotStyle(final int _slot) {
        editor.pageView.addTypewriter(new TextBlock(selectedTypewriter));
        // The new block is the last one, so size() - 1 is its index; this must follow
        // addTypewriter.
        editor.setSlotTypewriter(_slot, editor.pageView.textBlocks.size() - 1);
        editor.setSlotStyle(_slot, paint.getColor(), paint.getTextSize());
        editor.saveSlot(_slot);
        typewriterButtons[_slot].setColor(editor.slotColors[_slot]);
        // Reads the typeface back through slotTypewriters, which now holds the new block's index.
        typewriterButtons[_slot].setTypeface(editor.pageView.textBlocks.get(editor.slotTypewriters[_slot]).getTypeface());
        final float _size = paint.getTextSize();
        final int _color = paint.getColor();
        editor.propertiesToolbar.setTypewriterSize(_size);
        editor.propertiesToolbar.setTypewriterColor(_color);
        editor.pageView.invalidate();
        editor.propertiesToolbar.invalidate();
    }

    /**
     * True only when the slot's font, color and size all equal the working ones; the size is
     * compared as an exact float.
     */
    private boolean isSlotStyleCurrent(final int _slot) {
        return selectedTypewriter.sameAs(editor.pageView.textBlocks.get(editor.slotTypewriters[_slot])) &&
                editor.slotColors[_slot] == paint.getColor() &&
                paint.getTextSize() == editor.slotSizes[_slot];
    }

    /**
     * Builds the fragment with an empty arguments bundle; no state is passed through it.
     */
    public static TypewriterDialog newInstance() {
        TypewriterDialog _newFragment = new TypewriterDialog();
        _newFragment.setArguments(new Bundle());
        return _newFragment;
    }

    /**
     * Rebuilds the picker entries from the first fileCount names, so the range becomes 0 to
     * fileCount - 1; with 5 fonts the picker spans 0 to 4. Call it after fileCount changes.
     */
    private void refreshFileNames() {
        String[] _items = new String[fileCount];
        for (int i = 0; i < fileCount; i++)
            _items[i] = fileNames.get(i);
        fileNumberPicker.setMinValue(0);
        fileNumberPicker.setMaxValue(_items.length - 1);
        fileNumberPicker.setDisplayedValues(_items);
    }

    /**
     * Selects the first picker entry whose name equals the working font's name; when none matches,
     * the picker keeps its current value.
     */
    private void selectCurrentFileInPicker() {
        String _path = selectedTypewriter.getName();
        for (int i = 0; i < fileCount; i++)
            if (_path.equals(fileNames.get(i))) {
                fileNumberPicker.setValue(i);
                return;
            }
    }

    /**
     * Repaints all six slot buttons from the editor's slot arrays; call it after any step that
     * changes slot state.
     */
    private void refreshSlotButtons() {
        for (int i = 0; i < 6; i++) {
            typewriterButtons[i].setColor(editor.slotColors[i]);
            typewriterButtons[i].setTypeface(editor.pageView.textBlocks.get(editor.slotTypewriters[i]).getTypeface());
        }
    }

    /**
     * Commits the working style to the editor. The editor's current block is reused when it
     * already matches the working font; otherwise a copy is appended and typewriterIndex moves to
     * it. Color and size are then applied to that index and the toolbars updated.
     */
    private void applyStyleToEditor() {
        final float _size = paint.getTextSize();
        final int _color = paint.getColor();
        if (!editor.pageView.textBlocks.get(editor.typewriterIndex).sameAs(selectedTypewriter)) {
            editor.pageView.addTypewriter(new TextBlock(selectedTypewriter));
            editor.typewriterIndex = editor.pageView.textBlocks.size() - 1;
        }
        editor.pageView.applyTextStyle(editor.typewriterIndex, _color, _size);
        editor.propertiesToolbar.setTypewriterSize(_size);
        editor.propertiesToolbar.setTypewriterColor(_color);
        editor.toolsToolbar.setTypeface(editor.pageView.textBlocks.get(editor.typewriterIndex).getTypeface(), true, editor.pageView.mode);
    }

    /**
     * Sets paint first because showTypewriter reads the size and color from paint.
     */
    private void loadSlotStyle(final int _slot) {
        paint.setColor(editor.slotColors[_slot]);
        paint.setTextSize(editor.slotSizes[_slot]);
        showTypewriter(editor.pageView.textBlocks.get(editor.slotTypewriters[_slot]));
    }

    /**
     * Redraws the size bar, size text and picker preview from paint and the given font; it does
     * not change which picker entry is selected, so callers follow it with
     * selectCurrentFileInPicker when needed.
     */
    private void showTypewriter(TextBlock _typewriter) {
        // The maximum is set before the progress so the new progress is measured against the
        // 0–1000 range.
        sizeSeekBar.setMax(1000);
        // Maps the text size onto the bar's fixed 0–1000 range, as a share of
        // AppSettings.maxTypewriterSize. For example, with a maximum of 50, a size of 12 gives progress
        // 240. The listener below maps progress back the same way.
        sizeSeekBar.setProgress(Math.round(paint.getTextSize() / AppSettings.maxTypewriterSize * 1000));
        // Written after setProgress so the text shows the exact size, not the value the bar
        // listener recomputes from the rounded progress.
        sizeValueView.setText(sizeFormat.format(paint.getTextSize()));
        // The selected picker entry previews the working font in the working color.
        fileNumberPicker.setSelectedTypeface(_typewriter.getTypeface());
        fileNumberPicker.setSelectedTextColor(paint.getColor());
        fileNumberPicker.invalidate();
    }

    /**
     * Shows the dialog only when the activity's fragment manager holds no fragments; pending
     * transactions run first so a dialog just shown is counted, and a second call while it is open
     * does nothing.
     */
    public static void showDialog(AppCompatActivity activity) {
        FragmentManager _fm = activity.getSupportFragmentManager();
        _fm.executePendingTransactions();
        if (_fm.getFragments().size() == 0)
            TypewriterDialog.newInstance().show(_fm, "typewriters_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a frameless dialog with the app's dialog theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        editor = (ActivityEditor) getActivity();
        // Tries the chosen file in three ways in turn: as a font via importFontFile, which returns
        // null instead of throwing; then as a single typewriter; then as a typewriter set. Each
        // later try runs only when the one before fails. The outer catch reports exceptions raised
        // outside the inner handlers, such as creating the temp file in importFontFile.
        openFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),  result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                final Uri _uri = result.getData().getData();
                if (_uri != null) {
                    try {
                        if (importFontFile(_uri) == null) {
                            try {
                                final TypewriterSet _set = editor.importTypewriter(_uri, fileNames, files);
                                // A font the file brought is listed in the picker too.
                                fileCount = files.size();
                                refreshFileNames();
                                // The first entry of the imported set's arrays becomes the working
                                // font, color and size.
                                selectedTypewriter = _set.typewriters[0];
                                paint.setColor(_set.colors[0]);
                                paint.setTextSize(_set.sizes[0]);
                                Toaster.makeText(editor, editor.getString(R.string.imported_typewriter), Toast.LENGTH_LONG).show(); // show succeeded notice
                                showTypewriter(selectedTypewriter);
                                selectCurrentFileInPicker();
                            } catch (Exception ee) {
                                try {
                                    // A set import changes the stored slots, so the slot buttons
                                    // are repainted; the working style is left unchanged.
                                    editor.importTypewriterSet(_uri, fileNames, files);
                                    fileCount = files.size();
                                    refreshFileNames();
                                    Toaster.makeText(editor, editor.getString(R.string.imported_set_of_typewriters), Toast.LENGTH_LONG).show(); // show succeeded notice
                                    refreshSlotButtons();
                                } catch (Exception eee) {
                                    Toaster.makeText(editor,
                                            editor.getResources().getString(R.string.import_11,
                                                    AppSettings.getFileName(editor, _uri), eee.toString()), Toast.LENGTH_LONG).show(); // show failed notice
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toaster.makeText(editor,
                                editor.getResources().getString(R.string.font_import_failed_exception,
                                        AppSettings.getFileName(editor, _uri), e.toString()), Toast.LENGTH_LONG).show(); // show failed notice
                    }
                }
            }
        });
        // Exports the working font with paint's color and size to the URI the user picked, passing
        // the font lists along.
        saveFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                final Uri _uri = result.getData().getData();
                if (_uri != null) {
                    try {
                        editor.exportTypewriter(_uri, selectedTypewriter, paint.getColor(),
                                paint.getTextSize(), true, fileNames, files);
                        Toaster.makeText(editor,
                                editor.getResources().getString(R.string.typewriter_saved_to,
                                        AppSettings.getFileName(editor, _uri)), Toast.LENGTH_LONG).show(); // show succeeded notice
                    } catch (Exception ee) {
                        // ignore
                    }
                }
            }
        });
    }

    /**
     * Runs the dismiss callback after the framework's own dismissal, which is where the working
     * style is committed to the editor.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissCallback != null)
            dismissCallback.onDismiss();
    }

    /**
     * Takes a file URI, copies its content to the fonts folder and imports the font.
     *
     * @param _uri The Uri to the font file.
     * @return The TextBlock or null
     */
    TextBlock importFontFile(final Uri _uri) {
        // Every exit below calls tempDir(false) to match this tempDir(true), on success and
        // on any exception alike.
        File _f1 = FileUtils.createTempFile("", AppSettings.tempDir(true));
        try {
            // The content is copied into a real file because both Typeface.createFromFile and the
            // font-name reader take a file path.
            FileUtils.writeStream(AppSettings.contentResolver.openInputStream(_uri), _f1);
            final Typeface _newtypeface = Typeface.createFromFile(_f1);
            final String _name = FontFiles.readFontName(_f1.getAbsolutePath());
            // A missing or empty name or a missing typeface counts as "not a font"; the throw
            // lands in the catch, which returns null so the caller goes on to try a typewriter
            // import.
            if ("".equals(_name) || _name == null || _newtypeface == null)
                throw new Exception();
            final String _ending = FontFiles.getFileExtension(_f1.getAbsolutePath());
            boolean _found = false;
            int _index = 0;
            // Matches by the font's internal name, not the file name; a match means the font is
            // already listed and no copy is made.
            for (; _index < fileCount; _index++)
                if (_name.equals(fileNames.get(_index))) {
                    _found = true;
                    break;
                }
            TextBlock _result;
            if (!_found) {
                // Copies the font into the fonts folder under a unique name and appends it to both
                // lists together, keeping them parallel, then marks the font set as changed.
                File _f2 = FileUtils.createUniqueFile(_name, new File(AppSettings.fontsFolder), _ending);
                FileUtils.copyFile(_f1, _f2);
                _result = new TextBlock(_f2.getAbsolutePath());
                fileNames.add(_result.getName());
                files.add(_f2);
                fileCount = fileCount + 1;
                AppSettings.fontsChanged = true;
                refreshFileNames();
                // The new font is last in the list, so its picker index is fileCount - 1.
                fileNumberPicker.setValue(fileCount - 1);
                selectedTypewriter = _result;
                showTypewriter(selectedTypewriter); // set fields
                Toaster.makeText(editor,
                        editor.getResources().getString(R.string.font_imported, _f2.getAbsolutePath()), Toast.LENGTH_LONG).show(); // show succeeded notice
            } else {
                fileNumberPicker.setValue(_index);
                // The picker value was just set to _index, so this reads the matching font's file.
                _result = new TextBlock(files.get(fileNumberPicker.getValue()).getAbsolutePath());
                selectedTypewriter = _result;
                showTypewriter(selectedTypewriter); // set fields
                Toaster.makeText(editor,
                        editor.getResources().getString(R.string.font_already_exists, files.get(_index).getAbsolutePath()), Toast.LENGTH_LONG).show(); // show 'already there' notice
            }
            // Releases the temp directory before returning, matching the catch branch.
            AppSettings.tempDir(false);
            return _result;
        } catch (Exception ee) {
            AppSettings.tempDir(false);
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup Container, Bundle savedInstanceState) {

        View _view = inflater.inflate(R.layout.dialog_typewriters_layout, Container, false);

        // Touching outside the dialog closes it, which still runs the dismiss callback and commits
        // the working style.
        getDialog().setCanceledOnTouchOutside(true);
        final Window _window = getDialog().getWindow();
        // The layout direction comes from a stored preference and defaults to left-to-right.
        if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true))
            _window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        else
            _window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        _window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _window.setGravity(Gravity.CENTER);
        _window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        editor.closeOpenMenus();

        // All control sizes below scale from this unit size.
        final float _s = AppSettings.unitSize;

        // typewriters
        typewriterButtons = new ButtonSimpleTypewriter[6];
        // Shows the editor's typewriter as it was when the dialog opened; tapping it restores that
        // style.
        final ButtonSimpleTypewriter _editorbutton = _view.findViewById(R.id.EditedToolButton);
        _editorbutton.setSize(_s);
        typewriterButtons[0] = _view.findViewById(R.id.font0button);
        typewriterButtons[1] = _view.findViewById(R.id.font1button);
        typewriterButtons[2] = _view.findViewById(R.id.font2button);
        typewriterButtons[3] = _view.findViewById(R.id.font3button);
        typewriterButtons[4] = _view.findViewById(R.id.font4button);
        typewriterButtons[5] = _view.findViewById(R.id.font5button);
        for (int i = 0; i < 6; i++) {
            typewriterButtons[i].setSize(_s);
        }
        final TextView _name = _view.findViewById(R.id.first_font_name);
        final ViewGroup.LayoutParams _lp1 = _name.getLayoutParams();
        // Dimensions scale with AppSettings.unitSize. With a unit of 40, the name field is 160 wide
        // and its text size is 16.
        _lp1.width = Math.round(4 * _s);
        _name.getPaint().setTextSize(0.4f * _s);
        _name.setHorizontallyScrolling(true);
        _name.setGravity(Gravity.CENTER_VERTICAL);
        final TextView _size1 = _view.findViewById(R.id.first_font_size);
        final ViewGroup.LayoutParams _lp2 = _size1.getLayoutParams();
        _lp2.width = Math.round(4 * _s);
        // The size text is 0.35 units high; with a unit of 40 that is 14.
        _size1.getPaint().setTextSize(0.35f * _s);
        _size1.setGravity(Gravity.CENTER);
        _size1.setTypeface(AppSettings.typeface);

        // size
        final TextView _title1 = _view.findViewById(R.id.Parameter0Title);
        _title1.setText(R.string.text_dim_2);
        sizeSeekBar = _view.findViewById(R.id.seekBarParameter0);
        sizeValueView = _view.findViewById(R.id.textViewParameter0Value);

        // save & load
        final ButtonSimpleIcon _saveButton = _view.findViewById(R.id.save_button);
        final ButtonSimpleIcon _loadButton = _view.findViewById(R.id.load_button);
        _loadButton.setup(_s, DrawableLoader.getDrawable(editor, R.drawable.ic_load), true);
        _saveButton.setup(_s, DrawableLoader.getDrawable(editor, R.drawable.ic_save2), true);

        _title1.setTextColor(Color.WHITE);
        _name.setTextColor(Color.WHITE);
        sizeValueView.setTextColor(Color.WHITE);

        _title1.setTypeface(AppSettings.typeface);
        sizeValueView.setTypeface(AppSettings.typeface);

        // This allows to wait with applying the TypeWriter to the editor until the dialog is closed
        setDismissCallback(new DismissCallback() {
            @Override
            public void onDismiss() {
                // apply the chosen style to the editor
                applyStyleToEditor();
                // A selectedIndex of -1 means no page item is selected; otherwise the selected
                // item's stamp is cleared after the style is applied.
                if (editor.pageView.selectedIndex != -1)
                    editor.pageView.clearStampAt(editor.pageView.selectedIndex);
            }
        });

        // color palette
        final ColorPickerSimple colorPicker = _view.findViewById(R.id.ColorPicker);
        colorPicker.setup(AppSettings.paletteColors, 2, 12, AppSettings.paletteCellSize);
        // A long press on any palette cell opens the full color picker, starting from the working
        // color. When that picker closes, its colors replace the palette and its chosen color
        // becomes the working color. If show returns null, nothing else happens.
        colorPicker.setOnColorLongClickListener((index, color) -> {
            ColorPickerDialog dialog = ColorPickerDialog.show(editor, paint.getColor(), true);
            if (dialog != null) {
                dialog.setOnDismissListener(() -> {
                    int[] __c = dialog.colors;
                    AppSettings.paletteColors = __c;
                    colorPicker.setColors(__c);
                    paint.setColor(dialog.selectedColor);
                    showTypewriter(selectedTypewriter);
                });
            }
        });
        // The working state is built here, before refreshFileNames, refreshSlotButtons and
        // showTypewriter read it below.
        paint = new Paint();
        fileNames = new ArrayList<>();
        files = new ArrayList<>();
        editedIndex = editor.typewriterIndex;
        defaultColor = editor.typewriterColor;
        defaultSize = editor.typewriterSize;
        // Refers to the editor's own block, not a copy, so applyStyleToEditor finds it identical
        // and reuses the current index when the font is left unchanged.
        selectedTypewriter = editor.pageView.textBlocks.get(editedIndex);
        // Fills both lists in matching order.
        FontFiles.loadFontList(fileNames, files);
        fileCount = files.size();

        _editorbutton.setColor(defaultColor);
        _editorbutton.setTypeface(selectedTypewriter.getTypeface());
        _name.setTypeface(selectedTypewriter.getTypeface());
        _name.setText(selectedTypewriter.getName());
        _size1.setText(sizeFormat.format(defaultSize));

        fileNumberPicker = _view.findViewById(R.id.number_picker);
        refreshFileNames();
        fileNumberPicker.setFadingEdgeEnabled(true);
        fileNumberPicker.setScrollerEnabled(true);
        fileNumberPicker.setWrapSelectorWheel(true);
        fileNumberPicker.setAccessibilityDescriptionEnabled(false);
        // The selected entry first previews the editor's current color.
        fileNumberPicker.setSelectedTextColor(defaultColor);
        fileNumberPicker.setTextColor(Color.BLACK);
        fileNumberPicker.setMaxFlingVelocityCoefficient(1);

        refreshSlotButtons();
        // paint is filled before showTypewriter reads it.
        paint.setColor(defaultColor);
        paint.setTextSize(defaultSize);
        showTypewriter(selectedTypewriter);
        selectCurrentFileInPicker();

        // A palette tap changes only the working color and the picker preview; the size controls
        // are unchanged.
        colorPicker.setOnColorClickListener((index, color) -> {
            fileNumberPicker.setSelectedTextColor(color);
            fileNumberPicker.invalidate();
            paint.setColor(color);
        });

        // Maps progress back to a size on the same 0–1000 scale used in showTypewriter. Dragging
        // only updates the text; paint's size changes only when the touch ends.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                sizeValueView.setText(sizeFormat.format(progress * AppSettings.maxTypewriterSize / 1000));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                sizeValueView.setText(sizeFormat.format(seekBar.getProgress() * AppSettings.maxTypewriterSize / 1000));
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // The size never drops below 1, even with the bar at 0.
                final float _size = Math.max(1,seekBar.getProgress() * AppSettings.maxTypewriterSize / 1000);
                sizeValueView.setText(sizeFormat.format(_size));
                paint.setTextSize(_size);
            }
        });

        // keep the parent from intercepting touches on the seekbar
        sizeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint ("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Calls performClick so accessibility services see a click for the touch.
                v.performClick();
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle SeekBar touch events.
                return v.onTouchEvent(event);
            }
        });

        // Picking a font replaces only the working font; the working color and size stay as they
        // were.
        fileNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                selectedTypewriter = new TextBlock(files.get(newVal).getAbsolutePath());
                showTypewriter(selectedTypewriter);
            }
        });

        // Suggests a file name built from the name of the selected picker entry.
        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _saveButton.animateColor();
                try {
                    saveFileLauncher.launch(AppSettings.createDocumentIntent(editor, getString(R.string.type_filename_typewriter),
                            getString(R.string.app_extension, fileNumberPicker.getDisplayedValues()[fileNumberPicker.getValue()]), AppSettings.typewriterMimeTypes));
                } catch (ActivityNotFoundException ex) {
                    Toaster.makeText(editor,
                            getString(R.string.no_application_found_create_documents), Toast.LENGTH_LONG).show(); // show warning
                }
            }
        });

        // A long press offers two actions: saving the current slot set as the defaults file, or
        // resetting the defaults to the factory set.
        _saveButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                _saveButton.animateColor();
                // use app theme, make sure to use androidx library class and not framework
                AlertDialog.Builder _alert = new AlertDialog.Builder(new android.view.ContextThemeWrapper(editor, R.style.AlertDialogTheme));
                _alert.setNegativeButton(editor.getString(R.string.save_as_defaults), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            // Wraps the defaults path in a file URI so the same URI-based export
                            // can write it.
                            editor.exportTypewriterSet(DocumentFile.fromFile(new File(AppSettings.defaultTypewritersPath)).getUri(), false, fileNames, files);
                            Toaster.makeText(editor,
                                    editor.getResources().getString(R.string.saved_default_typewriters), Toast.LENGTH_LONG).show(); // show succeeded notice
                            dialog.dismiss();
                        } catch (Exception ee) {
                            dialog.dismiss();
                            Toaster.makeText(editor,
                                    editor.getResources().getString(R.string.save_failed), Toast.LENGTH_LONG).show(); // show failed notice
                        }
                    }
                });
                _alert.setNeutralButton(editor.getString(R.string.reset_defaults), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reset the default typewriters to the factory settings
                        try {
                            // If the reset fails, the defaults file is deleted instead; the reset
                            // notice is shown in both cases.
                            AppSettings.resetDefaultTypewriters(editor);
                        } catch (Exception ee) {
                            File _fd = new File(AppSettings.defaultTypewritersPath);
                            FileUtils.delete(_fd);
                        }
                        // warn user
                        dialog.dismiss();
                        Toaster.makeText(editor,
                                editor.getResources().getString(R.string.default_typewriters_to_factory), Toast.LENGTH_LONG).show(); // show succeeded notice
                    }
                });
                // The message and button views exist only after show(), so they are looked up and
                // styled afterward; button2 is the negative button and button3 the neutral one.
                AlertDialog _alertDialog = _alert.create();
                _alertDialog.getWindow().setBackgroundDrawable(DrawableLoader.getDrawable(editor, R.drawable.background_dialogs));
                _alertDialog.show();
                TextView _msgTxt = _alertDialog.findViewById(android.R.id.message);
                Button _but1 = _alertDialog.findViewById(android.R.id.button2);
                Button _but2 = _alertDialog.findViewById(android.R.id.button3);
                _msgTxt.getPaint().setTypeface(AppSettings.typeface);
                _but1.getPaint().setTypeface(AppSettings.typeface);
                _but2.getPaint().setTypeface(AppSettings.typeface);
                AppSettings.styleDialogText(_msgTxt);
                AppSettings.styleDialogButton(_but1);
                AppSettings.styleDialogButton(_but2);
                return true;
            }
        });

        // Opens a document picker; its result goes to openFileLauncher.
        _loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _loadButton.animateColor();
                try {
                    openFileLauncher.launch(AppSettings.openDocumentIntent(editor, false,
                            getString(R.string.select_a_typewriter_file), AppSettings.typewriterMimeTypes));
                } catch (ActivityNotFoundException ex) {
                    Toaster.makeText(editor,
                            getString(R.string.no_application_found_open_documents), Toast.LENGTH_LONG).show(); // show warning
                }
            }
        });

        // A long press loads the defaults file into the slots. If that fails, every slot is set to
        // black at the default text size in the first listed font named "Open Sans Light", reusing
        // the newest matching page block or appending one.
        _loadButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                _loadButton.animateColor();
                // load the default typewriters
                File _fd = new File(AppSettings.defaultTypewritersPath);
                try {
                    editor.importTypewriterSetFromPath(_fd.getAbsolutePath(), fileNames, files);
                    refreshSlotButtons();
                } catch (Exception ee) {
                    // fall back to "Open Sans Light" in black for every slot
                    List<String> _names = new ArrayList<>();
                    List<File> _files = new ArrayList<>();
                    FontFiles.loadFontList(_names, _files);
                    String _df = "";
                    for (int i = 0, j = _names.size(); i < j; i++) {
                        if ("Open Sans Light".equals(_names.get(i))) {
                            _df = _files.get(i).getAbsolutePath();
                            break;
                        }
                    }
                    // The block count before any append, so it becomes the new block's index when
                    // one is appended.
                    int _indfonts = editor.pageView.textBlocks.size();
                    TextBlock _tb = new TextBlock(_df);
                    int _indtb = -1;
                    for (int i = _indfonts - 1; i > -1; i--) {
                        if (editor.pageView.textBlocks.get(i).sameAs(_tb)) {
                            _indtb = i;
                            break;
                        }
                    }
                    if (_indtb == -1) {
                        editor.pageView.addTypewriter(_tb);
                        _indtb = _indfonts;
                    }
                    for (int i = 0; i < 6; i++) {
                        editor.setSlotTypewriter(i, _indtb);
                        editor.setSlotStyle(i, Color.BLACK, AppSettings.defaultTextSize(AppSettings.editorAreaPpi));
                    }
                    refreshSlotButtons();
                }
                // The import notice is shown after both the normal and the fallback path.
                Toaster.makeText(editor,
                        editor.getResources().getString(R.string.imported_default_typewriters), Toast.LENGTH_LONG).show(); // show succeeded notice
                return true;
            }
        });

        // Restores the snapshot taken when the dialog opened: the editor's original block, color
        // and size.
        _editorbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTypewriter = editor.pageView.textBlocks.get(editedIndex);
                paint.setColor(defaultColor);
                paint.setTextSize(defaultSize);
                showTypewriter(selectedTypewriter);
                selectCurrentFileInPicker();
            }
        });

        // A long press stores the working style into that slot. It returns false when the slot
        // already matches, so the event is not consumed.
        for (int i = 0; i < 6; i++) {
            final int _slot = i;
            typewriterButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (isSlotStyleCurrent(_slot))
                        return false;
                    applySlotStyle(_slot);
                    return true;
                }
            });
        }

        // A tap copies the slot's font, color and size into the working state without changing the
        // slot.
        for (int i = 0; i < 6; i++) {
            final int _slot = i;
            typewriterButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    selectedTypewriter = editor.pageView.textBlocks.get(editor.slotTypewriters[_slot]);
                    loadSlotStyle(_slot);
                    selectCurrentFileInPicker();
                }
            });
        }
        return _view;
    }

    /**
     * Set once in onCreateView; onDismiss skips the call while it is null.
     */
    public void setDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
    }

    /**
     * Has a single method, run from onDismiss after the dialog closes.
     */
    interface DismissCallback {
        void onDismiss();
    }

}
