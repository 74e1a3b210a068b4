/*
 * Shows a font chooser dialog and, on save, makes the chosen font file the app font. FontFiles
 * supplies the list of fonts, and the font currently at AppSettings.FONT_PATH is added as the last
 * entry, which starts out selected. Scrolling the picker updates selectedPath, selectedTypeface
 * and the preview. The save button copies the chosen file over FONT_PATH, replaces
 * AppSettings.typeface, calls onFontChanged on the host activity and dismisses the dialog. The
 * host activity is resolved in onCreate from the argument that newInstance stores, so instances
 * should come from newInstance or showDialog.
 */
package com.renratix;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonSimpleIcon;
import com.renratix.user_interface.number_picker.NumberPicker;

import util.DrawableLoader;
import files.FileUtils;
import util.FontFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a font file. On save, the file is copied over AppSettings.FONT_PATH and
 * AppSettings.typeface is replaced.
 */
public class FontPickerDialog extends DialogFragment {
    /**
     * Stays false unless a save click completes the file copy.
     */
    boolean fontChanged = false;
    /**
     * Always set in onCreate. Exactly one of the two typed fields below is non-null, and the save
     * handler picks the callback target by testing libraryActivity.
     */
    private AppCompatActivity hostActivity;
    private ActivityEditor editorActivity;
    private ActivityLibrary libraryActivity;
    private List<File> fontFiles;
    private String selectedPath;
    private Typeface selectedTypeface;
    private DismissListener dismissListener = null;

    /**
     * The boolean decides in onCreate whether the host activity is cast to ActivityEditor (true)
     * or ActivityLibrary (false).
     */
    public static FontPickerDialog newInstance(boolean fromEditor) {
        FontPickerDialog fontPickerDialog = new FontPickerDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_activity_editor", fromEditor);
        fontPickerDialog.setArguments(args);
        return fontPickerDialog;
    }

    public static FontPickerDialog showDialog(AppCompatActivity host, boolean fromEditor) {
        FragmentManager fragmentManager = host.getSupportFragmentManager();
        // The dialog opens only when the sole fragment is tagged "settings_dialog". The count is
        // checked again after executePendingTransactions(). Otherwise null is returned and nothing is shown.
        if (fragmentManager.getFragments().size() == 1 && "settings_dialog".equals(fragmentManager.getFragments().get(0).getTag())) {
            fragmentManager.executePendingTransactions();
            if (fragmentManager.getFragments().size() == 1) {
                FontPickerDialog fontPickerDialog = FontPickerDialog.newInstance(fromEditor);
                fontPickerDialog.show(fragmentManager, "select_font_dialog");
                // The returned instance lets the caller attach a DismissListener. The null return
                // means no dialog was shown.
                return fontPickerDialog;
            }
        }
        return null;
    }

    public void setOnDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate because DialogFragment applies its style when it builds the dialog,
        // which happens later.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        Bundle args = getArguments();
        // getArguments is read without a null check, which relies on creation through newInstance.
        if (args.getBoolean("is_activity_editor")) {
            editorActivity = (ActivityEditor) getActivity();
            hostActivity = editorActivity;
        } else {
            libraryActivity = (ActivityLibrary) getActivity();
            hostActivity = libraryActivity;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_fonts_layout, container, false);

        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        // When the preference has never been written, it falls back to left-to-right.
        if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true)) {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        float size = AppSettings.uiScale;

        ButtonSimpleIcon saveButton = layout.findViewById(R.id.save_button);
        saveButton.setup(size, DrawableLoader.getDrawable(hostActivity, R.drawable.ic_check2), true);

        String fontNameDefault = "";
        File setFilePath = new File(AppSettings.FONT_PATH);
        // When the file is missing, both the name and the typeface keep their initial empty and
        // null values, so the fallback below runs.
        if (setFilePath.exists()) {
            fontNameDefault = FontFiles.readFontName(AppSettings.FONT_PATH);
            selectedTypeface = Typeface.createFromFile(AppSettings.FONT_PATH);
        }

        // Any failure to get a usable name or typeface overwrites FONT_PATH with the bundled Open
        // Sans Light asset and shows it under that fixed name.
        if ("".equals(fontNameDefault) || fontNameDefault == null || selectedTypeface == null) {
            FileUtils.copyAsset(hostActivity.getAssets(), "Open_Sans_Light.ttf", AppSettings.FONT_PATH);
            fontNameDefault = "Open Sans Light";
            selectedTypeface = Typeface.createFromFile(AppSettings.FONT_PATH);
        }
        // The initial selection is the current font file itself, so saving without scrolling
        // compares this absolute path with FONT_PATH.
        selectedPath = setFilePath.getAbsolutePath();

        List<String> names = new ArrayList<>();
        fontFiles = new ArrayList<>();
        // names and fontFiles are filled in parallel and share indices, which onValueChange
        // depends on. The current font is appended last.
        FontFiles.loadFontList(names, fontFiles);
        names.add(fontNameDefault);
        fontFiles.add(setFilePath);

        int count = fontFiles.size();
        NumberPicker fontPicker = layout.findViewById(R.id.number_picker);
        String[] fontNames = new String[count];
        for (int i = 0; i < count; i++) {
            fontNames[i] = names.get(i);
        }
        fontPicker.setMinValue(0);
        fontPicker.setMaxValue(count - 1);
        fontPicker.setDisplayedValues(fontNames);
        // Starts on the current font. With 3 loaded fonts, count is 4, the range is 0 to 3 and the
        // value is 3.
        fontPicker.setValue(count - 1);
        fontPicker.setFadingEdgeEnabled(true);
        fontPicker.setScrollerEnabled(true);
        fontPicker.setWrapSelectorWheel(true);
        fontPicker.setAccessibilityDescriptionEnabled(false);
        // Unselected rows keep the current typeface. Only the selected row is restyled as the
        // value changes.
        fontPicker.setTypeface(selectedTypeface);
        fontPicker.setSelectedTypeface(selectedTypeface);
        fontPicker.setSelectedTextColor(Color.WHITE);
        fontPicker.setTextColor(Color.BLACK);
        fontPicker.setMaxFlingVelocityCoefficient(1);
        fontPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal indexes fontFiles directly, because the picker range is 0 to count-1.
                selectedPath = fontFiles.get(newVal).getAbsolutePath();
                selectedTypeface = Typeface.createFromFile(selectedPath);
                // On a null typeface the preview falls back to AppSettings.typeface.
                // selectedTypeface stays null, and the save handler then skips the copy.
                if (selectedTypeface != null) {
                    picker.setSelectedTypeface(selectedTypeface);
                } else {
                    picker.setSelectedTypeface(AppSettings.typeface);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy is skipped when the selection is unreadable or its path string equals
                // FONT_PATH.
                if (!selectedPath.equals(AppSettings.FONT_PATH) && selectedTypeface != null) {
                    try {
                        // If the copy throws, AppSettings.typeface and fontChanged stay unchanged, and
                        // the dialog still closes.
                        FileUtils.copyFile(new File(selectedPath), new File(AppSettings.FONT_PATH));
                        AppSettings.typeface = selectedTypeface;
                        fontChanged = true;
                        if (libraryActivity != null) libraryActivity.onFontChanged();
                        else editorActivity.onFontChanged();
                    } catch (Exception e) {
                    }
                }
                // Runs on every click, including skipped or failed saves, so onDismiss and any
                // DismissListener always fire.
                dismiss();
            }
        });

        return layout;
    }

    /**
     * Called from onDismiss after the fragment's own dismissal handling, for every kind of
     * dismissal.
     */
    interface DismissListener {
        void onDismiss();
    }
}
