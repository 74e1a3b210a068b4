/*
 * Shows the app settings as a frameless dialog fragment over either the editor or the library
 * activity. onCreate picks the host from the is_activity_editor argument. onCreateView loads the
 * controls from AppSettings.preferences, wires the linked checkboxes and seek bars, records the
 * initial values, and installs a dismiss listener that calls saveSettings. saveSettings writes the
 * preferences back, compares each choice with its initial value, and from that decides which live
 * objects of the host to update and whether the host must be recreated. showEulaPanel and
 * showSettingsPanel switch between the about text and the settings by toggling visibility inside
 * one inflated layout.
 */
package com.renratix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renratix.trial.R;
import com.renratix.user_interface.ButtonScaled;
import com.renratix.user_interface.ImageViewFixedDimension;
import com.renratix.user_interface.SeekBarDialogs;
import com.renratix.user_interface.SeekBarText;

/**
 * The fragment's state lives in view fields assigned in onCreateView and in initial* fields
 * captured there. saveSettings, applyFonts, applyMargins and both panel methods dereference those
 * fields, so they can only run after onCreateView has completed.
 */
public class SettingsDialog extends DialogFragment {

	/**
	 * Callback run by onDismiss after the fragment's own dismissal; onCreateView installs one
	 * whose only job is to call saveSettings.
	 */
	interface DismissListener {
		void onDismiss();
	}

	/**
	 * Views of the about panel. onCreateView hides them and showSettingsPanel hides them again;
	 * only showEulaPanel makes them visible.
	 */
	private TextView
			developerTitleLabel,
			developerTextLabel,
			privacyTitleLabel,
			privacyTextLabel,
			eulaTitleLabel,
			eulaText;

	/**
	 * Section headings and value labels of the settings panel. showEulaPanel hides them and
	 * showSettingsPanel shows them again.
	 */
	private TextView
			settingsTitleLabel,
			systemLabel,
			userInterfaceLabel,
			selectTransformLabel,
			eraseLabel,
			defaultTransformLabel,
			autosaveLabel,
			editorAreaLabel,
			measureUnitLabel,
			handednessLabel,
			defaultSelectLabel,
			defaultDeleteLabel,
			layoutOrientationLabel,
			autosaveMinutesLabel,
			editorAreaPpiLabel;

	/**
	 * Several of these boxes are joined in pairs by listeners in onCreateView, so that checking
	 * one unchecks the other and unchecking one checks the other, like radio buttons: erase style,
	 * select style, handedness, unit and layout direction.
	 */
	private CheckBox
			rotatePageBox,
			bindEditorBox,
			deleteGestureBox,
			deleteStrokesBox,
			deleteTypedTextsBox,
			deleteImagesBox,
			deleteShapesBox,
			eraseIntersectionBox,
			deletePointBox,
			selectGestureBox,
			selectIntersectionBox,
			selectInclusionBox,
			transformZoomBox,
			rotateSelectionBox,
			stretchBox,
			rightHandedBox,
			leftHandedBox,
			centimetersBox,
			inchesBox,
			layoutLtrBox,
			layoutRtlBox,
			magnifierBox,
			alignShapesBox,
			fullscreenBox,
			keepScreenOnBox;

	/**
	 * Container of the latency controls; applyMargins sets its top margin and nothing else touches
	 * it.
	 */
	private LinearLayout latencyLayout;

	/**
	 * Buttons labelled through setLabel with AppSettings.uiScale. upgradeButton is shown only when
	 * the package name is com.renratix.trial. eulaButton and eulaBackButton move between the two
	 * panels.
	 */
	private ButtonScaled
			eulaButton,
			eulaBackButton,
			upgradeButton,
			inputDevicesButton,
			defaultNoteBackgroundButton,
			fontButton;

	/**
	 * True only for the library host, where defaultNoteBackgroundButton calls
	 * pickDefaultBackground. applyFonts, showSettingsPanel and applyMargins check it before
	 * showing or laying out that button.
	 */
	private boolean hasDefaultNoteButton;

	private TextView
			userInterfaceDimensionLabel,
			inputDevicesLabel,
			latencyValueLabel,
			latencyLabel,
			latencyTestLabel;

	/**
	 * Each bar's progress is read in its own way: latency stores progress+1 milliseconds, autosave
	 * stores progress as minutes, and editor area uses progress as an index into
	 * AppSettings.editorAreaPpis.
	 */
	private SeekBarDialogs
			latencySeekBar,
			autosaveSeekBar,
			editorAreaSeekBar;

	/**
	 * Progress 0..20 maps to an interface scale of 0.5 + 0.05*progress; the bar's text shows one
	 * of five size words.
	 */
	private SeekBarText interfaceScaleSeekBar;

	/**
	 * Drawing area next to the latency bar; its touch listener stops the parent from intercepting
	 * drags that start on it.
	 */
	private ViewTestLatency latencyTest;

	/**
	 * Whichever host was cast in onCreate. It is used for resources, strings, the package name and
	 * the sub-dialogs, whatever the host type.
	 */
	private AppCompatActivity activity;

	/**
	 * Non-null only when is_activity_editor was true; saveSettings then updates its PageView,
	 * toolbars and window.
	 */
	private ActivityEditor activityEditor;

	/**
	 * Non-null only when the argument was false; onCreate sets exactly one of activityEditor and
	 * activityLibrary.
	 */
	private ActivityLibrary activityLibrary;

	/**
	 * Shows the versionName from PackageManager. If the package lookup fails, it keeps the text it
	 * was inflated with.
	 */
	private TextView appVersionLabel;

	/**
	 * Checked means finger input. saveSettings stores STYLUS_MODE as the inverse of this box, but
	 * only when AppSettings.hasStylus() is true.
	 */
	CheckBox
			fingersModeBox;

	/**
	 * Values read when the view was created and compared on dismiss to decide whether the host
	 * must be recreated or refreshed.
	 */
	private boolean
			initialStylusMode,
			initialFullscreen,
			initialLayoutLtr,
			initialKeepScreenOn;

	/**
	 * initialEditingAreaPpi holds the stored PPI, or the first entry of editorAreaPpis when none
	 * is stored (0). autosaveMinutes is updated only when a drag on the autosave bar ends.
	 */
	private int
			initialEditingAreaPpi,
			autosaveMinutes;

	/**
	 * 1 stands for inches and 2 for centimeters, as the unit checkbox listeners set them. A stored
	 * value other than 1 is read back as 2.
	 */
	private byte
			initialUnitOfMeasurement,
			unitOfMeasurement;

	/**
	 * Scale taken from AppSettings.interfaceScale when the view is created. If the saved scale
	 * differs, saveSettings resets the magnifier button position and recreates the host.
	 */
	private float initialScaleFactor;

	/**
	 * Holds a single listener. onCreateView replaces any listener set before it with one that
	 * saves the settings.
	 */
	private DismissListener dismissListener;

	/**
	 * Records the host type in the arguments Bundle, so onCreate can cast getActivity() to
	 * ActivityEditor or ActivityLibrary. The argument is also there again when the fragment is
	 * recreated.
	 */
	public static SettingsDialog newInstance(boolean activityEditor) {
		SettingsDialog f = new SettingsDialog();
		Bundle args = new Bundle();
		args.putBoolean("is_activity_editor", activityEditor);
		f.setArguments(args);
		return f;
	}

	/**
	 * Does nothing unless the list from getFragments() is empty, checked after
	 * executePendingTransactions(); the new fragment is tagged settings_dialog.
	 */
	public static void show(AppCompatActivity activity, boolean activityEditor) {
		// Pending transactions run first, so a dialog committed a moment earlier is already
		// counted and is not shown twice. Any fragment at all, not only another settings dialog,
		// stops this one from opening.
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.executePendingTransactions();
		if (fm.getFragments().size() == 0) {
			DialogFragment dialogFragment = SettingsDialog.newInstance(activityEditor);
			dialogFragment.show(fm, "settings_dialog");
		}
	}

	/**
	 * Stores the controls in AppSettings.preferences and copies some of them into static
	 * AppSettings fields. It then updates the host: the editor's PageView, toolbars and window, or
	 * the library's layout and measure unit. Changes the live views cannot take in are handled
	 * with recreate(). It runs from the dismiss listener, so closing the dialog in any way,
	 * including a touch outside, saves.
	 */
	private void saveSettings() {
		SharedPreferences.Editor prefsEdit = AppSettings.preferences.edit();
		// Reverses the mapping in onCreateView: progress 10 gives 0.5 + 0.05*10 = 1.0, and
		// progress 20 gives 1.5.
		float scaleFactor = 0.5f+0.05f*interfaceScaleSeekBar.getProgress();
		// Stylus mode is saved only when AppSettings.hasStylus() is true. On a device without a
		// stylus, an unchecked fingers box still stores false.
		boolean stylusMode = !fingersModeBox.isChecked() && AppSettings.hasStylus();
		prefsEdit.putFloat("InterfaceScaleFactor", scaleFactor);
		prefsEdit.putBoolean("KEEP_SCREEN_ON", keepScreenOnBox.isChecked());
		// Read before the editor is applied, so this is the value saved earlier. It is used below
		// to reset the view when page rotation has been switched off.
		boolean rotatePage = AppSettings.preferences.getBoolean("ROTATE_PAGE", false);
		prefsEdit.putBoolean("ROTATE_PAGE", rotatePageBox.isChecked());
		prefsEdit.putBoolean("BIND_EDITOR_TO_THE_PAGE", bindEditorBox.isChecked());
		prefsEdit.putBoolean("DELETE_GESTURE", deleteGestureBox.isChecked());
		prefsEdit.putBoolean("ERASING_BY_INTERSECTION", eraseIntersectionBox.isChecked());
		prefsEdit.putBoolean("SELECT_GESTURE", selectGestureBox.isChecked());
		prefsEdit.putBoolean("SELECTING_BY_INTERSECTION", selectIntersectionBox.isChecked());
		prefsEdit.putBoolean("ZOOM_SELECTION", transformZoomBox.isChecked());
		prefsEdit.putBoolean("ROTATE_SELECTION", rotateSelectionBox.isChecked());
		// The right-handed box is stored under LAYERS_ON_THE_LEFT; for the editor host it is
		// compared with sidePanelOnLeft further down.
		prefsEdit.putBoolean("LAYERS_ON_THE_LEFT", rightHandedBox.isChecked());
		prefsEdit.putBoolean("MAGNIFIER", magnifierBox.isChecked());
		prefsEdit.putBoolean("STRAIGHTEN_GEOMETRICAL_SHAPES", alignShapesBox.isChecked());
		prefsEdit.putInt("unit_of_measurement", unitOfMeasurement);
		prefsEdit.putInt("minutes_between_saves", autosaveMinutes);
		// The bar position is an index into editorAreaPpis, so the stored value is the PPI entry
		// itself, not the index.
		prefsEdit.putInt("EDITING_AREA_A4_PPI", AppSettings.editorAreaPpis[editorAreaSeekBar.getProgress()]);
		prefsEdit.putBoolean("LAYOUT_DIRECTION_LTR", layoutLtrBox.isChecked());
		prefsEdit.putBoolean("FULLSCREEN_MODE", fullscreenBox.isChecked());
		prefsEdit.putBoolean("STYLUS_MODE", stylusMode);
		// Bar range 0..13 stores 1..14 ms. For example, progress 4 stores 5, and
		// AppSettings.latency is updated immediately as well.
		prefsEdit.putLong("LATENCY", latencySeekBar.getProgress()+1);
		AppSettings.latency = latencySeekBar.getProgress()+1;
		// Each enabled target multiplies the rule by its own prime factor
		int gestureDeleteRule = 1;
		// Strokes plus images gives 2*5 = 10. onCreateView checks each box again by testing
		// whether its prime divides the rule. All four give 210, the default read there, and none
		// leaves 1.
		if (deleteStrokesBox.isChecked()) gestureDeleteRule *= 2;
		if (deleteTypedTextsBox.isChecked()) gestureDeleteRule *= 3;
		if (deleteImagesBox.isChecked()) gestureDeleteRule *= 5;
		if (deleteShapesBox.isChecked()) gestureDeleteRule *= 7;
		prefsEdit.putInt("gesture_delete_rule", gestureDeleteRule);
		// The static AppSettings fields below are separate from the preferences, so they are set
		// here directly and running code sees the new values without reading the preferences
		// again.
		prefsEdit.apply();
		AppSettings.setEditorAreaPpi(AppSettings.editorAreaPpis[editorAreaSeekBar.getProgress()]);
		AppSettings.interfaceScale = scaleFactor;
		AppSettings.gestureDeleteRule = gestureDeleteRule;
		// A new scale resets the stored magnifier button Y only for the current orientation:
		// portrait when screenWidth < screenHeight, landscape otherwise. The editor that was
		// already applied is used again for a second apply().
		if (scaleFactor != initialScaleFactor) {
			if (AppSettings.screenWidth < AppSettings.screenHeight) {
				prefsEdit.putInt("EditorMagnifierButtonPositionYPortrait", 0);
			} else {
				prefsEdit.putInt("EditorMagnifierButtonPositionYLandscape", 0);
			}
			prefsEdit.apply();
		}
		// Editor host: the new settings are mirrored into the open PageView.
		if (activityEditor != null) {
			// The PageView flags are set in place first, so they already hold the new values if
			// one of the branches below recreates the activity.
			PageView pageView = activityEditor.pageView;
			pageView.rotated = rotatePageBox.isChecked();
			// The previous bind state is kept so the page is fitted only when binding has just
			// been switched on.
			boolean fitView = pageView.bindToPage;
			pageView.bindToPage = bindEditorBox.isChecked();
			pageView.deleteGesture = deleteGestureBox.isChecked();
			pageView.eraseMode = eraseIntersectionBox.isChecked();
			pageView.selectGesture = selectGestureBox.isChecked();
			pageView.selectByIntersection = selectIntersectionBox.isChecked();
			pageView.zoomSelection = transformZoomBox.isChecked();
			pageView.rotateSelection = rotateSelectionBox.isChecked();
			// The magnifier follows a change of layout direction only while the magnifier is
			// enabled in the editor.
			if (layoutLtrBox.isChecked() != initialLayoutLtr && activityEditor.magnifierEnabled)
				activityEditor.magnifier.setLeftToRight(layoutLtrBox.isChecked(), activityEditor);
			// Uses the ROTATE_PAGE value read before saving: if rotation was on and is now off,
			// the view is reset.
			if (rotatePage && !pageView.rotated)
				pageView.resetView();
			// When binding has just been switched on, any rotation is undone first. The matrix is
			// rotated back by rotationAngle about the origin and pageRotation is reset to (0, 1),
			// so fitPageToView works on an unrotated matrix.
			if (!fitView && pageView.bindToPage) {
				if (pageView.rotated) {
					pageView.viewMatrix.postRotate(-pageView.rotationAngle, 0, 0);
					pageView.pageRotation.set(0f, 1f);
					pageView.rotationAngle = 0f;
				}
				pageView.fitPageToView();
			}
			activityEditor.zoomIndicator.setBIND_EDITOR_TO_THE_PAGE(pageView.bindToPage);
			activityEditor.shapeStraightening = alignShapesBox.isChecked();
			// A different editor area PPI makes the editor's saved view state invalid. editorPrefs
			// are cleared, the matrix, rotation and scale are reset, then the state is saved, the
			// views are reset and the activity is recreated.
			if (initialEditingAreaPpi != AppSettings.editorAreaPpis[editorAreaSeekBar.getProgress()]) {
				SharedPreferences.Editor editorPrefsEdit = AppSettings.editorPrefs.edit();
				editorPrefsEdit.clear();
				editorPrefsEdit.apply();
				pageView.viewMatrix.reset();
				pageView.pageRotation = new Pen.Bounds(0, 1f);
				pageView.rotationAngle = 0f;
				pageView.pageScale = 0f;
				activityEditor.saveState();
				activityEditor.resetViews();
				// Exceptions from deselecting, applying pending changes or clearing the busy flag
				// are ignored, so recreate() below still runs.
				try {
					activityEditor.pageView.deselect(true);
					activityEditor.pageView.applyPendingChanges();
					activityEditor.setBusy(false);
				} catch (Exception ignored) {}
				activityEditor.recreate();
			}
			// A fullscreen change only calls toggleFullscreen. The else branch, with the recreate
			// check, the screen flag, autosave and the toolbar sync, is skipped.
			if (initialFullscreen != fullscreenBox.isChecked()) {
				activityEditor.toggleFullscreen();
			} else {
				// Recreates when a setting that shapes the editor's layout has changed: input
				// mode, scale, side panel side compared with sidePanelOnLeft, magnifier compared
				// with magnifierEnabled, or layout direction. saveState runs before recreate.
				if (stylusMode != initialStylusMode || scaleFactor != initialScaleFactor || (rightHandedBox.isChecked() != activityEditor.sidePanelOnLeft) || (magnifierBox.isChecked() != activityEditor.magnifierEnabled) || (layoutLtrBox.isChecked() != initialLayoutLtr)) {
					activityEditor.saveState();
					activityEditor.recreate();
				}
				// The keep-screen-on window flag changes only when the box differs from its
				// initial value, so an unchanged box leaves the window flags as they are.
				if (keepScreenOnBox.isChecked() && !initialKeepScreenOn)
					activityEditor.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else if (!keepScreenOnBox.isChecked() && initialKeepScreenOn)
					activityEditor.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Minutes become milliseconds, for example 5 gives 300000. 0 stands for no
				// autosave, so startAutosave and restartAutosave are not called.
				activityEditor.autosaveIntervalMs = autosaveMinutes*60000;
				if (autosaveMinutes > 0) {
					activityEditor.startAutosave(activityEditor);
					activityEditor.restartAutosave();
				}
				// Brings the properties and tools toolbars in line with the new PageView flags for
				// the current tool, which is passed to each call as the mode byte.
				byte tool = pageView.mode;
				activityEditor.propertiesToolbar.applyZoomSelection(pageView.zoomSelection, false, tool);
				activityEditor.propertiesToolbar.applyRotateSelection(pageView.rotateSelection, false, tool);
				activityEditor.propertiesToolbar.setActivity(tool);
				activityEditor.toolsToolbar.setEraseGesture(pageView.deleteGesture, false, tool);
				activityEditor.toolsToolbar.setSelectGesture(pageView.selectGesture, false, tool);
				activityEditor.toolsToolbar.setEraseStyle(pageView.eraseMode, false, tool);
				activityEditor.toolsToolbar.setSelectStyle(pageView.selectByIntersection, false, tool);
				activityEditor.toolsToolbar.setActivity(tool);
			}
		}
		// For the library host, a changed direction is also stored under MAGNIFIER_LTR and applied
		// with a second apply().
		if (activityLibrary != null) {
			if (layoutLtrBox.isChecked() != initialLayoutLtr) {
				prefsEdit.putBoolean("MAGNIFIER_LTR", layoutLtrBox.isChecked());
				prefsEdit.apply();
			}
			if (initialFullscreen != fullscreenBox.isChecked()) {
				activityLibrary.toggleFullscreen();
			} else {
				// Recreates the library when the scale changed or the chosen direction differs
				// from ltrLayout. ltrLayout takes the chosen direction before refreshLayout() runs.
				if (scaleFactor != initialScaleFactor || layoutLtrBox.isChecked() != activityLibrary.ltrLayout || (initialFullscreen && !fullscreenBox.isChecked()) ) {
					activityLibrary.ltrLayout = layoutLtrBox.isChecked();
					activityLibrary.refreshLayout();
					activityLibrary.recreate();
				}
				// Set on every save, so refreshItem below and the items shown later use the chosen
				// unit.
				activityLibrary.measureUnit = unitOfMeasurement;
				// -1 means no item is selected. Otherwise the selected item is selected and
				// refreshed again, so it picks up the new measureUnit.
				if (unitOfMeasurement != initialUnitOfMeasurement && activityLibrary.selectedIndex != -1) {
					activityLibrary.selectItem(activityLibrary.selectedIndex);
					activityLibrary.refreshItem(activityLibrary.items.get(activityLibrary.selectedIndex).path);
				}
			}
		}
	}

	/**
	 * Applies AppSettings.typeface to the dialog's text views and buttons and works out again
	 * which buttons are visible. The default note button is shown only for the library, the
	 * upgrade button only for the trial package, and the input devices button only while fingers
	 * mode is unchecked. It is called during creation and again when the font picker reports a
	 * change.
	 */
	void applyFonts() {
		settingsTitleLabel.setTypeface(AppSettings.typeface);
		appVersionLabel.setTypeface(AppSettings.typeface);
		rotatePageBox.setTypeface(AppSettings.typeface);
		userInterfaceDimensionLabel.setTypeface(AppSettings.typeface);
		interfaceScaleSeekBar.setTypeface(AppSettings.typeface);
		eraseIntersectionBox.setTypeface(AppSettings.typeface);
		selectGestureBox.setTypeface(AppSettings.typeface);
		selectIntersectionBox.setTypeface(AppSettings.typeface);
		transformZoomBox.setTypeface(AppSettings.typeface);
		rightHandedBox.setTypeface(AppSettings.typeface);
		centimetersBox.setTypeface(AppSettings.typeface);
		keepScreenOnBox.setTypeface(AppSettings.typeface);
		fullscreenBox.setTypeface(AppSettings.typeface);
		autosaveMinutesLabel.setTypeface(AppSettings.typeface);
		deletePointBox.setTypeface(AppSettings.typeface);
		selectInclusionBox.setTypeface(AppSettings.typeface);
		rotateSelectionBox.setTypeface(AppSettings.typeface);
		stretchBox.setTypeface(AppSettings.typeface);
		leftHandedBox.setTypeface(AppSettings.typeface);
		inchesBox.setTypeface(AppSettings.typeface);
		inputDevicesButton.setTypeface(AppSettings.typeface);
		editorAreaPpiLabel.setTypeface(AppSettings.typeface);
		defaultTransformLabel.setTypeface(AppSettings.typeface);
		editorAreaLabel.setTypeface(AppSettings.typeface);
		measureUnitLabel.setTypeface(AppSettings.typeface);
		handednessLabel.setTypeface(AppSettings.typeface);
		defaultDeleteLabel.setTypeface(AppSettings.typeface);
		autosaveLabel.setTypeface(AppSettings.typeface);
		defaultSelectLabel.setTypeface(AppSettings.typeface);
		systemLabel.setTypeface(AppSettings.typeface);
		userInterfaceLabel.setTypeface(AppSettings.typeface);
		selectTransformLabel.setTypeface(AppSettings.typeface);
		eraseLabel.setTypeface(AppSettings.typeface);
		magnifierBox.setTypeface(AppSettings.typeface);
		alignShapesBox.setTypeface(AppSettings.typeface);
		layoutLtrBox.setTypeface(AppSettings.typeface);
		layoutRtlBox.setTypeface(AppSettings.typeface);
		layoutOrientationLabel.setTypeface(AppSettings.typeface);
		bindEditorBox.setTypeface(AppSettings.typeface);
		developerTitleLabel.setTypeface(AppSettings.typeface);
		developerTextLabel.setTypeface(AppSettings.typeface);
		privacyTitleLabel.setTypeface(AppSettings.typeface);
		privacyTextLabel.setTypeface(AppSettings.typeface);
		eulaTitleLabel.setTypeface(AppSettings.typeface);
		eulaText.setTypeface(AppSettings.typeface);
		deleteGestureBox.setTypeface(AppSettings.typeface);
		deleteStrokesBox.setTypeface(AppSettings.typeface);
		deleteTypedTextsBox.setTypeface(AppSettings.typeface);
		deleteImagesBox.setTypeface(AppSettings.typeface);
		deleteShapesBox.setTypeface(AppSettings.typeface);
		defaultNoteBackgroundButton.setTypeface(AppSettings.typeface);
		// Hidden first, then shown only when the host provides the button.
		defaultNoteBackgroundButton.setVisibility(View.GONE);
		if (hasDefaultNoteButton) defaultNoteBackgroundButton.setVisibility(View.VISIBLE);
		fontButton.setTypeface(AppSettings.typeface);
		fontButton.setVisibility(View.GONE);
		fontButton.setVisibility(View.VISIBLE);
		eulaButton.setTypeface(AppSettings.typeface);
		eulaButton.setVisibility(View.GONE);
		eulaButton.setVisibility(View.VISIBLE);
		eulaBackButton.setTypeface(AppSettings.typeface);
		upgradeButton.setTypeface(AppSettings.typeface);
		upgradeButton.setVisibility(View.GONE);
		if (activity.getPackageName().equals("com.renratix.trial")) upgradeButton.setVisibility(View.VISIBLE);
		inputDevicesLabel.setTypeface(AppSettings.typeface);
		fingersModeBox.setTypeface(AppSettings.typeface);
		inputDevicesButton.setTypeface(AppSettings.typeface);
		inputDevicesButton.setVisibility(View.GONE);
		// Same rule as the fingers box listener: the input devices button is shown only while
		// fingers mode is unchecked.
		if (!fingersModeBox.isChecked()) inputDevicesButton.setVisibility(View.VISIBLE);
		latencyValueLabel.setTypeface(AppSettings.typeface);
		latencyLabel.setTypeface(AppSettings.typeface);
		latencyTestLabel.setTypeface(AppSettings.typeface);
	}

	/**
	 * Undoes showEulaPanel: hides the about texts and the back button and shows the settings
	 * controls. The upgrade, input devices and default note buttons come back only under the
	 * conditions used when the dialog was created.
	 */
	void showSettingsPanel() {
		developerTitleLabel.setVisibility(View.GONE);
		developerTextLabel.setVisibility(View.GONE);
		privacyTitleLabel.setVisibility(View.GONE);
		privacyTextLabel.setVisibility(View.GONE);
		eulaTitleLabel.setVisibility(View.GONE);
		eulaText.setVisibility(View.GONE);
		eulaBackButton.setVisibility(View.GONE);
		eulaButton.setVisibility(View.VISIBLE);
		if (activity.getPackageName().equals("com.renratix.trial")) upgradeButton.setVisibility(View.VISIBLE);
		settingsTitleLabel.setVisibility(View.VISIBLE);
		systemLabel.setVisibility(View.VISIBLE);
		userInterfaceLabel.setVisibility(View.VISIBLE);
		selectTransformLabel.setVisibility(View.VISIBLE);
		eraseLabel.setVisibility(View.VISIBLE);
		defaultTransformLabel.setVisibility(View.VISIBLE);
		autosaveLabel.setVisibility(View.VISIBLE);
		editorAreaLabel.setVisibility(View.VISIBLE);
		measureUnitLabel.setVisibility(View.VISIBLE);
		handednessLabel.setVisibility(View.VISIBLE);
		defaultSelectLabel.setVisibility(View.VISIBLE);
		defaultDeleteLabel.setVisibility(View.VISIBLE);
		layoutOrientationLabel.setVisibility(View.VISIBLE);
		editorAreaLabel.setVisibility(View.VISIBLE);
		autosaveSeekBar.setVisibility(View.VISIBLE);
		rotatePageBox.setVisibility(View.VISIBLE);
		userInterfaceDimensionLabel.setVisibility(View.VISIBLE);
		interfaceScaleSeekBar.setVisibility(View.VISIBLE);
		bindEditorBox.setVisibility(View.VISIBLE);
		deleteGestureBox.setVisibility(View.VISIBLE);
		deleteStrokesBox.setVisibility(View.VISIBLE);
		deleteTypedTextsBox.setVisibility(View.VISIBLE);
		deleteImagesBox.setVisibility(View.VISIBLE);
		deleteShapesBox.setVisibility(View.VISIBLE);
		eraseIntersectionBox.setVisibility(View.VISIBLE);
		selectGestureBox.setVisibility(View.VISIBLE);
		selectIntersectionBox.setVisibility(View.VISIBLE);
		transformZoomBox.setVisibility(View.VISIBLE);
		rightHandedBox.setVisibility(View.VISIBLE);
		centimetersBox.setVisibility(View.VISIBLE);
		keepScreenOnBox.setVisibility(View.VISIBLE);
		autosaveMinutesLabel.setVisibility(View.VISIBLE);
		deletePointBox.setVisibility(View.VISIBLE);
		selectInclusionBox.setVisibility(View.VISIBLE);
		rotateSelectionBox.setVisibility(View.VISIBLE);
		stretchBox.setVisibility(View.VISIBLE);
		leftHandedBox.setVisibility(View.VISIBLE);
		inchesBox.setVisibility(View.VISIBLE);
		editorAreaSeekBar.setVisibility(View.VISIBLE);
		editorAreaPpiLabel.setVisibility(View.VISIBLE);
		layoutLtrBox.setVisibility(View.VISIBLE);
		layoutRtlBox.setVisibility(View.VISIBLE);
		magnifierBox.setVisibility(View.VISIBLE);
		alignShapesBox.setVisibility(View.VISIBLE);
		fullscreenBox.setVisibility(View.VISIBLE);
		fontButton.setVisibility(View.VISIBLE);
		inputDevicesLabel.setVisibility(View.VISIBLE);
		fingersModeBox.setVisibility(View.VISIBLE);
		if (!fingersModeBox.isChecked()) inputDevicesButton.setVisibility(View.VISIBLE);
		if (hasDefaultNoteButton) defaultNoteBackgroundButton.setVisibility(View.VISIBLE);

		latencyValueLabel.setVisibility(View.VISIBLE);
		latencyLabel.setVisibility(View.VISIBLE);
		latencySeekBar.setVisibility(View.VISIBLE);
		latencyTest.setVisibility(View.VISIBLE);
		latencyTestLabel.setVisibility(View.VISIBLE);
	}

	/** Sets a listener to be invoked when the dialog is dismissed. */
	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Each margin dimension resource is multiplied by AppSettings.interfaceScale and rounded. For
	 * example, a 10 px dimension at scale 1.25 becomes Math.round(12.5) = 13. Each cast must match
	 * the parent layout of that view in dialog_settings_layout, otherwise a ClassCastException is
	 * thrown.
	 */
	void applyMargins() {
		int verticalMarginDialogSettingsSmaller = Math.round(activity.getResources().getDimension(R.dimen.small_vertical_margin_dialog_settings)*AppSettings.interfaceScale);
		int verticalMarginDialogSettingsEvenSmaller = Math.round(activity.getResources().getDimension(R.dimen.smallest_vertical_margin_dialog_settings)*AppSettings.interfaceScale);
		int verticalMarginDialogSettingsBigger = Math.round(activity.getResources().getDimension(R.dimen.normal_vertical_margin_dialog_settings)*AppSettings.interfaceScale);
		int verticalMarginDialogSettingsSlightlyBigger = Math.round(activity.getResources().getDimension(R.dimen.big_vertical_margin_dialog_settings)*AppSettings.interfaceScale);
		((LinearLayout.LayoutParams) settingsTitleLabel.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) systemLabel.getLayoutParams()).topMargin = verticalMarginDialogSettingsSlightlyBigger;
		((RelativeLayout.LayoutParams) userInterfaceLabel.getLayoutParams()).topMargin = verticalMarginDialogSettingsBigger;
		((RelativeLayout.LayoutParams) userInterfaceLabel.getLayoutParams()).bottomMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) selectTransformLabel.getLayoutParams()).topMargin = verticalMarginDialogSettingsBigger;
		((RelativeLayout.LayoutParams) eraseLabel.getLayoutParams()).topMargin = verticalMarginDialogSettingsBigger;
		// This margin is set only for the library host, the only host in which the button is
		// shown.
		if (hasDefaultNoteButton) ((RelativeLayout.LayoutParams) defaultNoteBackgroundButton.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) fontButton.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((LinearLayout.LayoutParams) upgradeButton.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((LinearLayout.LayoutParams) eulaButton.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) fullscreenBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) keepScreenOnBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) autosaveSeekBar.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) editorAreaSeekBar.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) centimetersBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) rotatePageBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) userInterfaceDimensionLabel.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) interfaceScaleSeekBar.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) bindEditorBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) rightHandedBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) magnifierBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) alignShapesBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) layoutLtrBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) selectGestureBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) selectIntersectionBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) rotateSelectionBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) deleteGestureBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) eraseIntersectionBox.getLayoutParams()).topMargin = verticalMarginDialogSettingsEvenSmaller;
		((RelativeLayout.LayoutParams) inputDevicesLabel.getLayoutParams()).topMargin = verticalMarginDialogSettingsBigger;
		((RelativeLayout.LayoutParams) inputDevicesLabel.getLayoutParams()).bottomMargin = verticalMarginDialogSettingsEvenSmaller;
		((LinearLayout.LayoutParams) inputDevicesButton.getLayoutParams()).leftMargin = verticalMarginDialogSettingsSmaller;
		((LinearLayout.LayoutParams) inputDevicesButton.getLayoutParams()).rightMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) inputDevicesLabel.getLayoutParams()).bottomMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) latencySeekBar.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) latencySeekBar.getLayoutParams()).bottomMargin = verticalMarginDialogSettingsSmaller;
		((RelativeLayout.LayoutParams) latencyLayout.getLayoutParams()).topMargin = verticalMarginDialogSettingsSmaller;
	}

	/**
	 * Sets the EULA text to the width of relative_layout so it wraps inside the dialog. That needs
	 * the dialog to be laid out already, as it is when the about button is tapped. The method then
	 * hides the settings controls and shows the about texts and the back button.
	 */
	void showEulaPanel() {
		eulaText.setWidth(getDialog().findViewById(R.id.relative_layout).getWidth());
		developerTitleLabel.setVisibility(View.VISIBLE);
		developerTextLabel.setVisibility(View.VISIBLE);
		privacyTitleLabel.setVisibility(View.VISIBLE);
		privacyTextLabel.setVisibility(View.VISIBLE);
		eulaTitleLabel.setVisibility(View.VISIBLE);
		eulaText.setVisibility(View.VISIBLE);
		eulaBackButton.setVisibility(View.VISIBLE);
		eulaButton.setVisibility(View.GONE);
		upgradeButton.setVisibility(View.GONE);
		settingsTitleLabel.setVisibility(View.GONE);
		systemLabel.setVisibility(View.GONE);
		userInterfaceLabel.setVisibility(View.GONE);
		selectTransformLabel.setVisibility(View.GONE);
		eraseLabel.setVisibility(View.GONE);
		defaultTransformLabel.setVisibility(View.GONE);
		autosaveLabel.setVisibility(View.GONE);
		editorAreaLabel.setVisibility(View.GONE);
		measureUnitLabel.setVisibility(View.GONE);
		handednessLabel.setVisibility(View.GONE);
		defaultSelectLabel.setVisibility(View.GONE);
		defaultDeleteLabel.setVisibility(View.GONE);
		layoutOrientationLabel.setVisibility(View.GONE);
		editorAreaLabel.setVisibility(View.GONE);
		autosaveSeekBar.setVisibility(View.GONE);
		rotatePageBox.setVisibility(View.GONE);
		userInterfaceDimensionLabel.setVisibility(View.GONE);
		interfaceScaleSeekBar.setVisibility(View.GONE);
		bindEditorBox.setVisibility(View.GONE);
		deleteGestureBox.setVisibility(View.GONE);
		deleteStrokesBox.setVisibility(View.GONE);
		deleteTypedTextsBox.setVisibility(View.GONE);
		deleteImagesBox.setVisibility(View.GONE);
		deleteShapesBox.setVisibility(View.GONE);
		eraseIntersectionBox.setVisibility(View.GONE);
		selectGestureBox.setVisibility(View.GONE);
		selectIntersectionBox.setVisibility(View.GONE);
		transformZoomBox.setVisibility(View.GONE);
		rightHandedBox.setVisibility(View.GONE);
		centimetersBox.setVisibility(View.GONE);
		keepScreenOnBox.setVisibility(View.GONE);
		autosaveMinutesLabel.setVisibility(View.GONE);
		deletePointBox.setVisibility(View.GONE);
		selectInclusionBox.setVisibility(View.GONE);
		rotateSelectionBox.setVisibility(View.GONE);
		stretchBox.setVisibility(View.GONE);
		leftHandedBox.setVisibility(View.GONE);
		inchesBox.setVisibility(View.GONE);
		editorAreaSeekBar.setVisibility(View.GONE);
		editorAreaPpiLabel.setVisibility(View.GONE);
		layoutLtrBox.setVisibility(View.GONE);
		layoutRtlBox.setVisibility(View.GONE);
		magnifierBox.setVisibility(View.GONE);
		alignShapesBox.setVisibility(View.GONE);
		defaultNoteBackgroundButton.setVisibility(View.GONE);
		fullscreenBox.setVisibility(View.GONE);
		fontButton.setVisibility(View.GONE);
		inputDevicesLabel.setVisibility(View.GONE);
		fingersModeBox.setVisibility(View.GONE);
		inputDevicesButton.setVisibility(View.GONE);

		latencyValueLabel.setVisibility(View.GONE);
		latencyLabel.setVisibility(View.GONE);
		latencySeekBar.setVisibility(View.GONE);
		latencyTest.setVisibility(View.GONE);
		latencyTestLabel.setVisibility(View.GONE);
	}

	/**
	 * The frameless DialogTheme style is set before the dialog exists. The host is then cast
	 * according to is_activity_editor; a host of the other type throws ClassCastException.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
		if (getArguments().getBoolean("is_activity_editor")) {
			this.activityEditor = (ActivityEditor) getActivity();
			this.activity = this.activityEditor;
		} else {
			this.activityLibrary = (ActivityLibrary) getActivity();
			this.activity = this.activityLibrary;
		}
	}

	/**
	 * Calls the listener after super.onDismiss. Because onCreateView installs saveSettings there,
	 * the settings are applied however the dialog closes.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) dismissListener.onDismiss();
	}

	/**
	 * Builds the view and the initial values that saveSettings compares against. The window
	 * direction comes from LAYOUT_DIRECTION_LTR, the controls are loaded from preferences, and the
	 * listeners keep linked checkboxes consistent. Margins, fonts and the saving dismiss listener
	 * come last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A touch outside dismisses the dialog, which saves the settings through the listener
		// installed at the end of this method.
		getDialog().setCanceledOnTouchOutside(true);
		final Window window = getDialog().getWindow();
		// The direction comes from the saved preference, not from the checkbox, so a change made
		// here shows in this window only the next time the dialog opens.
		if (AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true)) {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		} else {
			window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		View view = inflater.inflate(R.layout.dialog_settings_layout, container, false);
		defaultNoteBackgroundButton = (ButtonScaled) view.findViewById(R.id.button_default_note_background);
		final SettingsDialog dialog = this;
		// activity was already set in onCreate; here it is set again from the same host field.
		if (activityEditor != null) {
			activity = activityEditor;
			defaultNoteBackgroundButton.setVisibility(View.GONE);
			hasDefaultNoteButton = false;
		} else {
			activity = activityLibrary;
			defaultNoteBackgroundButton.setLabel(AppSettings.uiScale, activityLibrary.getString(R.string.select_default_note_background), AppSettings.typeface);
			defaultNoteBackgroundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activityLibrary.pickDefaultBackground(dialog);
				}
			});
			hasDefaultNoteButton = true;
		}
		latencyTest = (ViewTestLatency) view.findViewById(R.id.latency_test);
		// While a finger is down on the latency test area, the parent is asked not to intercept,
		// so a scrolling container does not take over the drag; the request is released on
		// ACTION_UP. performClick is called, and the event is still passed to the view's own
		// onTouchEvent.
		latencyTest.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN) : {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
					case (MotionEvent.ACTION_UP) : {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return v.onTouchEvent(event);
			}
		});
		fontButton = (ButtonScaled) view.findViewById(R.id.button_font);
		fontButton.setLabel(AppSettings.uiScale, activity.getString(R.string.select_font), AppSettings.typeface);
		fontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When showDialog returns null, no listener is attached. Otherwise, when the
				// picker closes with fontChanged set, applyFonts applies the new
				// AppSettings.typeface to this dialog.
				final FontPickerDialog fontPickerDialog = FontPickerDialog.showDialog(activity, activityEditor != null);
				if (fontPickerDialog != null) {
					fontPickerDialog.setOnDismissListener(new FontPickerDialog.DismissListener() {
						@Override
						public void onDismiss() {
							if (fontPickerDialog.fontChanged) {
								applyFonts();
							}
						}
					});
				}
			}
		});
		final Context appContext = activity.getApplicationContext();
		upgradeButton = (ButtonScaled) view.findViewById(R.id.button_upgrade);
		ImageViewFixedDimension appName = (ImageViewFixedDimension) view.findViewById(R.id.appName);
		appVersionLabel = (TextView) view.findViewById(R.id.appVersion);
		settingsTitleLabel = (TextView) view.findViewById(R.id.settings_title);
		systemLabel = (TextView) view.findViewById(R.id.system);
		userInterfaceLabel = (TextView) view.findViewById(R.id.user_interface);
		selectTransformLabel = (TextView) view.findViewById(R.id.select_transform);
		eraseLabel = (TextView) view.findViewById(R.id.erase);
		defaultTransformLabel = (TextView) view.findViewById(R.id.default_transform);
		autosaveLabel = (TextView) view.findViewById(R.id.autosave);
		editorAreaLabel = (TextView) view.findViewById(R.id.editorArea);
		measureUnitLabel = (TextView) view.findViewById(R.id.measure_unit);
		handednessLabel = (TextView) view.findViewById(R.id.right_left_handed);
		defaultSelectLabel = (TextView) view.findViewById(R.id.default_select);
		defaultDeleteLabel = (TextView) view.findViewById(R.id.default_delete);
		layoutOrientationLabel = (TextView) view.findViewById(R.id.layout_orientation);
		autosaveSeekBar = (SeekBarDialogs) view.findViewById(R.id.seekBarAutosave);
		userInterfaceDimensionLabel = (TextView) view.findViewById(R.id.user_interface_dimension);
		interfaceScaleSeekBar = (SeekBarText) view.findViewById(R.id.seekBarInterfaceScaleFactor);
		inputDevicesLabel = (TextView) view.findViewById(R.id.input_devices);
		inputDevicesButton =(ButtonScaled)  view.findViewById(R.id.button_input_devices);
		latencyValueLabel = (TextView) view.findViewById(R.id.latency);
		latencyLabel = (TextView) view.findViewById(R.id.latencyLabel);
		latencySeekBar = (SeekBarDialogs) view.findViewById(R.id.seekBarLatency);
		latencyTestLabel = (TextView) view.findViewById(R.id.latencyTestLabel);
		latencyTest = (ViewTestLatency) view.findViewById(R.id.latency_test);
		latencyLayout = (LinearLayout) view.findViewById(R.id.latency_layout);
		// Only the trial package gets an upgrade label and click action; for any other package the
		// button is hidden.
		if (activity.getPackageName().equals("com.renratix.trial")) {
			upgradeButton.setLabel(AppSettings.uiScale, this.activity.getString(R.string.UPGRADE2), AppSettings.typeface);
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppSettings.upgradeApp(appContext);
				}
			});
		} else {
			upgradeButton.setVisibility(View.GONE);
		}
		editorAreaSeekBar = (SeekBarDialogs) view.findViewById(R.id.seekBarEditorArea);
		editorAreaPpiLabel = (TextView) view.findViewById(R.id.editorAreaPPILabel);
		eulaButton = (ButtonScaled) view.findViewById(R.id.button_eula);
		eulaBackButton = (ButtonScaled) view.findViewById(R.id.button_eula_2);
		eulaButton.setLabel(AppSettings.uiScale, this.activity.getString(R.string.about), AppSettings.typeface);
		eulaBackButton.setLabel(AppSettings.uiScale, this.activity.getString(R.string.back), AppSettings.typeface);
		developerTitleLabel = (TextView) view.findViewById(R.id.developer_title);
		developerTitleLabel.setText(this.activity.getString(R.string.developer_title));
		developerTextLabel = (TextView) view.findViewById(R.id.developer_text);
		developerTextLabel.setAutoLinkMask(Linkify.ALL);
		developerTextLabel.setText(this.activity.getString(R.string.developer));
		privacyTitleLabel = (TextView) view.findViewById(R.id.privacy_title);
		privacyTitleLabel.setText(this.activity.getString(R.string.privacy_policy_title));
		privacyTextLabel = (TextView) view.findViewById(R.id.privacy_text);
		// The privacy text is formatted with a product name that depends on whether the package
		// name is the trial one.
		String purchaseName = this.activity.getPackageName().equals("com.renratix.trial")?"INK&PAPER TRIAL":"INK&PAPER";
		privacyTextLabel.setText(this.activity.getString(R.string.privacy_policy, purchaseName));
		eulaTitleLabel = (TextView) view.findViewById(R.id.eula_title);
		eulaTitleLabel.setText(this.activity.getString(R.string.eula_title));
		eulaText = (TextView) view.findViewById(R.id.eula_text);
		eulaText.setAutoLinkMask(Linkify.ALL);
		eulaText.setText(this.activity.getString(R.string.eula));
		// The about panel starts hidden; eulaButton shows it through showEulaPanel.
		developerTitleLabel.setVisibility(View.GONE);
		developerTextLabel.setVisibility(View.GONE);
		privacyTitleLabel.setVisibility(View.GONE);
		privacyTextLabel.setVisibility(View.GONE);
		eulaTitleLabel.setVisibility(View.GONE);
		eulaText.setVisibility(View.GONE);
		eulaBackButton.setVisibility(View.GONE);
		inputDevicesButton.setLabel(AppSettings.uiScale, activity.getString(R.string.select_input_devices), AppSettings.typeface);
		ImageViewFixedDimension logo = (ImageViewFixedDimension) view.findViewById(R.id.logo);
		// Logo side = logo dimension resource * interfaceScale, rounded, and used for both width
		// and height.
		int logoScaledDimension = Math.round(activity.getResources().getDimension(R.dimen.logo_dimension_dialog_settings)*AppSettings.interfaceScale);
		logo.setFixedSize(logoScaledDimension, logoScaledDimension);
		eulaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEulaPanel();
			}
		});
		eulaBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingsPanel();
			}
		});
		// Reverses the save formula: scale 1.0 gives round(20*0.5) = 10, labelled NORMAL, and
		// scale 0.6 gives round(2.0) = 2, labelled TINY.
		int startingInterfaceScale;
		interfaceScaleSeekBar.setMax(20);
		startingInterfaceScale = Math.round(20*(AppSettings.interfaceScale-0.5f));
		initialScaleFactor = AppSettings.interfaceScale;
		interfaceScaleSeekBar.setProgress(startingInterfaceScale);
		// The thresholds split 0..20 into TINY 0-3, SMALL 4-7, NORMAL 8-12, BIG 13-16 and HUGE
		// 17-20. The change listener below uses the same thresholds.
		if (startingInterfaceScale < 4) {
			interfaceScaleSeekBar.setText(this.activity.getString(R.string.TINY));
		} else if (startingInterfaceScale < 8) {
			interfaceScaleSeekBar.setText(this.activity.getString(R.string.SMALL));
		} else if (startingInterfaceScale < 13) {
			interfaceScaleSeekBar.setText(this.activity.getString(R.string.NORMAL));
		} else if (startingInterfaceScale < 17) {
			interfaceScaleSeekBar.setText(this.activity.getString(R.string.BIG));
		} else {
			interfaceScaleSeekBar.setText(this.activity.getString(R.string.HUGE));
		}
		interfaceScaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress < 4) {
					interfaceScaleSeekBar.setText(activity.getString(R.string.TINY));
				} else if (progress < 8) {
					interfaceScaleSeekBar.setText(activity.getString(R.string.SMALL));
				} else if (progress < 13) {
					interfaceScaleSeekBar.setText(activity.getString(R.string.NORMAL));
				} else if (progress < 17) {
					interfaceScaleSeekBar.setText(activity.getString(R.string.BIG));
				} else {
					interfaceScaleSeekBar.setText(activity.getString(R.string.HUGE));
				}
			}
		});
		// Same drag handling as the latency test area, so the parent does not scroll while the bar
		// is being dragged.
		interfaceScaleSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN) : {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
					case (MotionEvent.ACTION_UP) : {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return v.onTouchEvent(event);
			}
		});
		initialKeepScreenOn = AppSettings.preferences.getBoolean("KEEP_SCREEN_ON", false);
		keepScreenOnBox = (CheckBox) view.findViewById(R.id.checkBoxKeepScreenOn);
		keepScreenOnBox.setChecked(initialKeepScreenOn);
		fullscreenBox = (CheckBox) view.findViewById(R.id.fullscreen);
		initialFullscreen = AppSettings.preferences.getBoolean("FULLSCREEN_MODE", false);
		fullscreenBox.setChecked(initialFullscreen);
		rotatePageBox = (CheckBox) view.findViewById(R.id.checkBoxRotatePage);
		rotatePageBox.setChecked(AppSettings.preferences.getBoolean("ROTATE_PAGE", false));
		bindEditorBox = (CheckBox) view.findViewById(R.id.checkBoxBindEditor);
		bindEditorBox.setChecked(AppSettings.preferences.getBoolean("BIND_EDITOR_TO_THE_PAGE", false));
		deleteGestureBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteGesture);
		deleteGestureBox.setChecked(AppSettings.preferences.getBoolean("DELETE_GESTURE", false));
		// The default 210 = 2*3*5*7 checks all four targets. Each box is checked when its prime
		// divides the rule, so a stored 10 checks only strokes and images.
		final int gestureRule = AppSettings.preferences.getInt("gesture_delete_rule", 210);
		deleteStrokesBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteStrokesWithGesture);
		deleteStrokesBox.setChecked(gestureRule%2 == 0);
		deleteTypedTextsBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteTypedTextsWithGesture);
		deleteTypedTextsBox.setChecked(gestureRule%3 == 0);
		deleteImagesBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteImagesWithGesture);
		deleteImagesBox.setChecked(gestureRule%5 == 0);
		deleteShapesBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteShapesWithGesture);
		deleteShapesBox.setChecked(gestureRule%7 == 0);
		eraseIntersectionBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteIntersection);
		eraseIntersectionBox.setChecked(AppSettings.preferences.getBoolean("ERASING_BY_INTERSECTION", true));
		autosaveMinutesLabel = (TextView) view.findViewById(R.id.autosave_minutes);
		// The maximum is the last index of editorAreaPpis, so saveSettings can use the progress
		// directly as an index.
		editorAreaSeekBar.setMax(AppSettings.editorAreaPpis.length-1);
		// 0 means nothing is stored; then the first entry becomes the initial value. A stored
		// value sets the bar and the label only when it appears in editorAreaPpis.
		initialEditingAreaPpi = AppSettings.preferences.getInt("EDITING_AREA_A4_PPI", 0);
		if (initialEditingAreaPpi != 0) {
			for (int i=0; i<AppSettings.editorAreaPpis.length; i++) {
				if (AppSettings.editorAreaPpis[i] == initialEditingAreaPpi) {
					editorAreaSeekBar.setProgress(i);
					editorAreaPpiLabel.setText(getResources().getString(R.string.editor_area_A4_PPI, initialEditingAreaPpi));
					break;
				}
			}
		} else {
			initialEditingAreaPpi = AppSettings.editorAreaPpis[0];
			editorAreaSeekBar.setProgress(0);
			editorAreaPpiLabel.setText(getResources().getString(R.string.editor_area_A4_PPI, initialEditingAreaPpi));
		}
		editorAreaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows the PPI at the dragged index, not the index itself.
				editorAreaPpiLabel.setText(getResources().getString(R.string.editor_area_A4_PPI, AppSettings.editorAreaPpis[progress]));
			}
		});
		editorAreaSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN) : {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
					case (MotionEvent.ACTION_UP) : {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return v.onTouchEvent(event);
			}
		});
		// Range 0..13 stands for 1..14 ms; for example, a stored latency of 3 sets progress 2.
		latencySeekBar.setMax(13);
		latencySeekBar.setProgress((int) AppSettings.latency-1);
		latencyLabel.setText(getResources().getString(R.string.milliseconds, String.valueOf(AppSettings.latency)));
		latencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				latencyLabel.setText(getResources().getString(R.string.milliseconds, String.valueOf(progress+1)));
			}
		});
		latencySeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN) : {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
					case (MotionEvent.ACTION_UP) : {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return v.onTouchEvent(event);
			}
		});
		// Erasing by intersection and erasing point by point form a radio pair. The two listeners
		// call each other only once, because setChecked notifies its listener only when the state
		// actually changes.
		eraseIntersectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				deletePointBox.setChecked(!isChecked);
			}
		});
		deletePointBox = (CheckBox) view.findViewById(R.id.checkBoxDeletePointByPoint);
		// Set before its own listener is attached, so this first sync does not call back into
		// eraseIntersectionBox.
		deletePointBox.setChecked(!eraseIntersectionBox.isChecked());
		deletePointBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				eraseIntersectionBox.setChecked(!isChecked);
			}
		});
		selectGestureBox = (CheckBox) view.findViewById(R.id.checkBoxSelectGesture);
		selectGestureBox.setChecked(AppSettings.preferences.getBoolean("SELECT_GESTURE", true));
		selectIntersectionBox = (CheckBox) view.findViewById(R.id.checkBoxSelectIntersection);
		selectIntersectionBox.setChecked(AppSettings.preferences.getBoolean("SELECTING_BY_INTERSECTION", true));
		// Selection by intersection and selection by inclusion form the same kind of radio pair.
		selectIntersectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectInclusionBox.setChecked(!isChecked);
			}
		});
		selectInclusionBox = (CheckBox) view.findViewById(R.id.checkBoxSelectInclusion);
		selectInclusionBox.setChecked(!selectIntersectionBox.isChecked());
		selectInclusionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectIntersectionBox.setChecked(!isChecked);
			}
		});
		transformZoomBox = (CheckBox) view.findViewById(R.id.checkBoxTransformZoom);
		transformZoomBox.setChecked(AppSettings.preferences.getBoolean("ZOOM_SELECTION", true));
		// Zoom and rotate may both be on, but stretch excludes both. Checking zoom clears stretch,
		// and unchecking zoom while rotate is off checks stretch.
		transformZoomBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					stretchBox.setChecked(false);
				} else {
					if (!rotateSelectionBox.isChecked()) stretchBox.setChecked(true);
				}
			}
		});
		rotateSelectionBox = (CheckBox) view.findViewById(R.id.checkBoxTransformRotate);
		rotateSelectionBox.setChecked(AppSettings.preferences.getBoolean("ROTATE_SELECTION", true));
		rotateSelectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking rotate clears stretch. Unchecking it checks stretch only when zoom and
				// stretch are both off.
				if (isChecked) {
					stretchBox.setChecked(false);
				} else {
					if (!transformZoomBox.isChecked()&&!stretchBox.isChecked()) stretchBox.setChecked(true);
				}
			}
		});
		stretchBox = (CheckBox) view.findViewById(R.id.checkBoxTransformStretch);
		// Stretch is not stored. It is worked out from the two saved flags and starts checked only
		// when neither zoom nor rotate is on.
		stretchBox.setChecked(!rotateSelectionBox.isChecked()&&!transformZoomBox.isChecked());
		stretchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking stretch clears zoom and rotate. Unchecking it with both of them off
				// checks rotate, so the group is not left empty.
				if (isChecked) {
					transformZoomBox.setChecked(false);
					rotateSelectionBox.setChecked(false);
				} else {
					if (!transformZoomBox.isChecked()&&!rotateSelectionBox.isChecked()) rotateSelectionBox.setChecked(true);
				}
			}
		});
		rightHandedBox = (CheckBox) view.findViewById(R.id.checkBoxRightHanded);
		rightHandedBox.setChecked(AppSettings.preferences.getBoolean("LAYERS_ON_THE_LEFT", true));
		// Right-handed and left-handed form a radio pair; only the right-handed box is stored,
		// under LAYERS_ON_THE_LEFT.
		rightHandedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					leftHandedBox.setChecked(false);
				} else {
					leftHandedBox.setChecked(true);
				}
			}
		});
		leftHandedBox = (CheckBox) view.findViewById(R.id.checkBoxLeftHanded);
		leftHandedBox.setChecked(!rightHandedBox.isChecked());
		leftHandedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rightHandedBox.setChecked(false);
				} else {
					rightHandedBox.setChecked(true);
				}
			}
		});
		// Unchecking the last of the four delete targets switches the delete gesture off; the
		// other three target listeners below do the same.
		deleteStrokesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!deleteImagesBox.isChecked() && !deleteShapesBox.isChecked() && !deleteStrokesBox.isChecked() && !deleteTypedTextsBox.isChecked()) deleteGestureBox.setChecked(false);
			}
		});
		deleteTypedTextsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!deleteImagesBox.isChecked() && !deleteShapesBox.isChecked() && !deleteStrokesBox.isChecked() && !deleteTypedTextsBox.isChecked()) deleteGestureBox.setChecked(false);
			}
		});
		deleteImagesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!deleteImagesBox.isChecked() && !deleteShapesBox.isChecked() && !deleteStrokesBox.isChecked() && !deleteTypedTextsBox.isChecked()) deleteGestureBox.setChecked(false);
			}
		});
		deleteShapesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!deleteImagesBox.isChecked() && !deleteShapesBox.isChecked() && !deleteStrokesBox.isChecked() && !deleteTypedTextsBox.isChecked()) deleteGestureBox.setChecked(false);
			}
		});
		// Switching the gesture on with no target checked checks strokes, so the gesture starts
		// with at least one target.
		deleteGestureBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !deleteImagesBox.isChecked() && !deleteShapesBox.isChecked() && !deleteStrokesBox.isChecked() && !deleteTypedTextsBox.isChecked()) deleteStrokesBox.setChecked(true);
			}
		});
		centimetersBox = (CheckBox) view.findViewById(R.id.checkBoxCentimeters);
		// unit_of_measurement defaults to 2, which checks centimeters; a stored 1 checks inches.
		centimetersBox.setChecked(AppSettings.preferences.getInt("unit_of_measurement", 2)==2);
		centimetersBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					inchesBox.setChecked(false);
					unitOfMeasurement = 2;
				} else {
					inchesBox.setChecked(true);
					unitOfMeasurement = 1;
				}
			}
		});
		inchesBox = (CheckBox) view.findViewById(R.id.checkBoxInches);
		inchesBox.setChecked(AppSettings.preferences.getInt("unit_of_measurement", 2)==1);
		inchesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					centimetersBox.setChecked(false);
					unitOfMeasurement = 1;
				} else {
					centimetersBox.setChecked(true);
					unitOfMeasurement = 2;
				}
			}
		});
		// The field follows the inches box. A stored value other than 1 or 2 leaves both boxes
		// unchecked and is treated as 2.
		if (inchesBox.isChecked()) {
			unitOfMeasurement = 1;
		} else {
			unitOfMeasurement = 2;
		}
		initialUnitOfMeasurement = unitOfMeasurement;
		inputDevicesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the input devices dialog closes, its settings are applied and the fingers
				// box is set to the inverse of its fingersMode field. If that changes the box, the
				// box listener also updates this button's visibility.
				final InputDevicesDialog inputDevicesDialog = InputDevicesDialog.showDialog(activity, activityEditor != null);
				if (inputDevicesDialog != null) {
					inputDevicesDialog.setOnDismissListener(new InputDevicesDialog.DismissListener() {
						@Override
						public void onDismiss() {
							inputDevicesDialog.applySettings();
							fingersModeBox.setChecked(!inputDevicesDialog.fingersMode);
						}
					});
				}
			}
		});
		fingersModeBox = (CheckBox) view.findViewById(R.id.checkBoxFingersMode);
		// The box shows finger mode, so it starts as the inverse of STYLUS_MODE. initialStylusMode
		// keeps that starting value for the recreate check in saveSettings.
		fingersModeBox.setChecked(!AppSettings.preferences.getBoolean("STYLUS_MODE", false));
		initialStylusMode = !fingersModeBox.isChecked();
		fingersModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					inputDevicesButton.setVisibility(View.GONE);
				} else {
					inputDevicesButton.setVisibility(View.VISIBLE);
				}
			}
		});
		autosaveSeekBar.setProgress(AppSettings.preferences.getInt("minutes_between_saves", 0));
		autosaveMinutes = autosaveSeekBar.getProgress();
		// 0 minutes shows the never-autosave text, 1 the singular text, and any other count the
		// plural format.
		if (autosaveSeekBar.getProgress() != 0) {
			if (autosaveSeekBar.getProgress() == 1) {
				autosaveMinutesLabel.setText(getResources().getString(R.string.autosave_one_minute));
			} else {
				autosaveMinutesLabel.setText(getResources().getString(R.string.autosave_minutes, autosaveSeekBar.getProgress()));
			}
		} else {
			autosaveMinutesLabel.setText(getResources().getString(R.string.never_autosave));
		}
		autosaveSeekBar.setMax(20);
		autosaveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// autosaveMinutes, which saveSettings stores, is updated only here when a drag
				// ends; the same three-way label choice as at creation follows.
				autosaveMinutes = seekBar.getProgress();
				if (seekBar.getProgress() != 0) {
					if (seekBar.getProgress() == 1) {
						autosaveMinutesLabel.setText(getResources().getString(R.string.autosave_one_minute));
					} else {
						autosaveMinutesLabel.setText(getResources().getString(R.string.autosave_minutes, seekBar.getProgress()));
					}
				} else {
					autosaveMinutesLabel.setText(getResources().getString(R.string.never_autosave));
				}
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
		});
		autosaveSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
					case (MotionEvent.ACTION_DOWN) : {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
					case (MotionEvent.ACTION_UP) : {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return v.onTouchEvent(event);
			}
		});
		magnifierBox = (CheckBox) view.findViewById(R.id.checkBoxMagnifier);
		magnifierBox.setChecked(AppSettings.preferences.getBoolean("MAGNIFIER", false));
		alignShapesBox = (CheckBox) view.findViewById(R.id.checkBoxAlignGeometricalShapes);
		alignShapesBox.setChecked(AppSettings.preferences.getBoolean("STRAIGHTEN_GEOMETRICAL_SHAPES", true));

		// saveSettings compares the box with this saved direction to decide on recreation, the
		// magnifier direction and MAGNIFIER_LTR.
		initialLayoutLtr = AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true);
		layoutLtrBox = (CheckBox) view.findViewById(R.id.checkBoxLayoutOrientationLTR);
		layoutLtrBox.setChecked(initialLayoutLtr);
		// LTR and RTL form a radio pair. Switching also swaps the handedness texts, so in RTL
		// rightHandedBox shows the left-handed string and leftHandedBox the right-handed one.
		layoutLtrBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					layoutRtlBox.setChecked(false);
					rightHandedBox.setText(R.string.right_handed);
					leftHandedBox.setText(R.string.left_handed);
				} else {
					layoutRtlBox.setChecked(true);
					rightHandedBox.setText(R.string.left_handed);
					leftHandedBox.setText(R.string.right_handed);
				}
			}
		});
		layoutRtlBox = (CheckBox) view.findViewById(R.id.checkBoxLayoutOrientationRTL);
		layoutRtlBox.setChecked(!initialLayoutLtr);
		layoutRtlBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					layoutLtrBox.setChecked(false);
					rightHandedBox.setText(R.string.left_handed);
					leftHandedBox.setText(R.string.right_handed);
				} else {
					layoutLtrBox.setChecked(true);
					rightHandedBox.setText(R.string.right_handed);
					leftHandedBox.setText(R.string.left_handed);
				}
			}
		});
		// The initial setChecked calls ran before these listeners were attached, so the text swap
		// for the starting direction is done here by hand.
		if (layoutLtrBox.isChecked()) {
			rightHandedBox.setText(R.string.right_handed);
			leftHandedBox.setText(R.string.left_handed);
		} else {
			rightHandedBox.setText(R.string.left_handed);
			leftHandedBox.setText(R.string.right_handed);
		}

		// The app name image uses a 7:1 ratio at 95% of the logo height; a 100 px logo gives 95 by
		// 665.
		int app_name_height = Math.round(logo.getFixedHeight()*0.95f);
		appName.setFixedSize(7*app_name_height, app_name_height);

		// If the package lookup throws, the version label keeps its inflated text.
		try {
			String packageName = activity.getPackageName();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			String versionName = packageInfo.versionName;
			appVersionLabel.setText(versionName);
		} catch (PackageManager.NameNotFoundException ignored ) { }

		// Margins and fonts run last because they use views assigned throughout this method;
		// applyFonts also decides the visibility of the buttons that depend on the host, the
		// package or the input mode.
		applyMargins();
		applyFonts();

		// Installed last, replacing any listener set earlier, so every dismissal runs saveSettings
		// against the initial values captured above.
		this.setDismissListener(new DismissListener() {
			@Override
			public void onDismiss() {
				saveSettings();
			}
		});

		return view;
	}
}
