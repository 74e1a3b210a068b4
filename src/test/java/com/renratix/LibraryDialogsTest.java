/*
 * Drives ActivityLibrary's dialogs and page list through its own controls: new and edited
 * notepads, templates and their settings, resizing, and copying pages. Setup writes two notepads
 * and opens the library. Dialog fragments are looked up by tag after the main looper is drained,
 * because fragment transactions are posted. Taps go through SettingsTest.tapSlot and tapBar, and
 * services the library starts are taken from the application shadow and run with ServicesTest.run.
 * Results are checked in the files read back from AppSettings paths.
 */
package com.renratix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.trial.R;
import com.renratix.user_interface.SeekBarText;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import files.FileUtils;
import tools.PdfReader;
import util.BitmapCache;
import java.io.IOException;

import static com.renratix.ServicesTest.makeNotepad;
import static com.renratix.SettingsTest.tapBar;
import static com.renratix.SettingsTest.tapSlot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library's dialogs and its page list, through the library's own controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryDialogsTest
{
	ActivityLibrary library;

	@Before
	public void open() throws IOException
	{
		AppSettings.initialize(RuntimeEnvironment.getApplication());
		// Letters in a/ with 3 pages and Plans in b/ with 1 page; the record arrays hold one more
		// entry than the page count, index 0 included, as the width checks show.
		makeNotepad("a/", "Letters", 3);
		makeNotepad("b/", "Plans", 1);
		library = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
	}

	/** Chooses the notepad at index in edit mode. */
	void choose(int index)
	{
		// Mode toggle slot 0 is edit mode; the idle lets posted work, such as loading the page
		// list, finish.
		tapSlot(library.modeToggle, 0);
		library.notepadsList.performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends androidx.fragment.app.Fragment> T dialog(String tag)
	{
		// The looper is drained first so pending transactions land; the result is null once the
		// dialog is gone, and the cast is unchecked.
		shadowOf(Looper.getMainLooper()).idle();
		return (T) library.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void newNotepadIsWrittenAndShown() throws Exception
	{
		// addPageButton slot 3 opens the new-notepad dialog.
		tapSlot(library.addPageButton, 3);
		EditNotepadDialog dialog = dialog("edit_notepad_dialog");
		View view = dialog.getView();
		((EditText) view.findViewById(R.id.title)).setText("Diary");
		// Size position 5 with the swap box ticked gives 791 wide by 612 high.
		tapBar(view.findViewById(R.id.seekBar3), 5);
		view.findViewById(R.id.checkBox2).performClick();
		tapSlot(view.findViewById(R.id.ColorPicker), 4);
		view.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog("edit_notepad_dialog"));
		NotepadInfo notepad = library.selectedNotepad().notepad;
		assertEquals("Diary", notepad.title);
		assertEquals(791, notepad.pageWidths[0]);
		assertEquals(612, notepad.pageHeights[0]);
		// page 1 takes the size chosen
		assertEquals(791, notepad.pageWidths[1]);
		assertEquals(612, notepad.pageHeights[1]);
		assertEquals(AppSettings.paletteColors[4], notepad.color);
		String path = AppSettings.rootPath + notepad.folderName;
		// Saving writes the record, the index 0 background and its thumbnail, and shows the page
		// list.
		for (String name : new String[] {"notepad", "background0", "thumbnail0"})
			assertTrue(name, new File(path + name).exists());
		assertEquals(View.VISIBLE, library.pagesList.getVisibility());
	}

	/** The default background picked from the settings dialog is the template a new notepad starts with. */
	@Test
	public void newNotepadsStartOnThePickedDefaultBackground() throws Exception
	{
		// Mode toggle slot 1 opens the settings dialog.
		tapSlot(library.modeToggle, 1);
		SettingsDialog settings = dialog("settings_dialog");
		settings.getView().findViewById(R.id.button_default_note_background).performClick();
		Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
		// Lines.pdf from makePdf has a first page 300 wide, the width the new notepad then takes.
		shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ServicesTest.makePdf("Lines.pdf", 1))));
		// The picked PDF goes through the import dialog before it becomes the default.
		this.<PdfImportDialog>dialog("pdf_import_dialog").getView().findViewById(R.id.ok).performClick();
		settings.dismiss();
		tapSlot(library.addPageButton, 3);
		this.<EditNotepadDialog>dialog("edit_notepad_dialog").getView().findViewById(R.id.save).performClick();
		assertEquals(300, library.selectedNotepad().notepad.pageWidths[0]);
	}

	/** Sizes typed to match a preset on its side choose that preset and the swap box, and stay as typed. */
	@Test
	public void typedSizesOfATurnedPresetStayAsTyped() throws Exception
	{
		tapSlot(library.addPageButton, 3);
		View view = this.<EditNotepadDialog>dialog("edit_notepad_dialog").getView();
		EditText width = view.findViewById(R.id.width), height = view.findViewById(R.id.height);
		// Width and height are typed as A5's height and width, the preset turned on its side.
		width.setText(String.valueOf(AppSettings.paperHeightsCm[2]));
		height.setText(String.valueOf(AppSettings.paperWidthsCm[2]));
		assertEquals("A5", ((TextView) view.findViewById(R.id.textView5)).getText().toString());
		assertTrue(((CheckBox) view.findViewById(R.id.checkBox2)).isChecked());
		// The typed texts are not rewritten when the preset and the swap box are chosen.
		assertEquals(String.valueOf(AppSettings.paperHeightsCm[2]), width.getText().toString());
		assertEquals(String.valueOf(AppSettings.paperWidthsCm[2]), height.getText().toString());
	}

	/** A template that can no longer be read when it is chosen leaves the dialog on the blank page, which still previews. */
	@Test
	public void aTemplateThatCannotBeReadFallsBackToTheBlankPage() throws Exception
	{
		// Two templates give the bar positions 1 and 2 after the blank page at 0; position k shows
		// background(k-1).pdf, as the template test confirms.
		new File(AppSettings.templateDir).mkdirs();
		for (int i = 0; i < 2; i++)
			FileUtils.copyFile(ServicesTest.makePdf("Form.pdf", 1), new File(AppSettings.templateDir + "background" + i + ".pdf"));
		tapSlot(library.addPageButton, 3);
		View view = this.<EditNotepadDialog>dialog("edit_notepad_dialog").getView();
		SeekBar templates = view.findViewById(R.id.seekBar);
		// The file is deleted after the dialog has listed it, so choosing position 2 cannot read
		// it and the bar falls back to 0.
		new File(AppSettings.templateDir + "background1.pdf").delete();
		tapBar(templates, 2);
		assertEquals(0, templates.getProgress());
		// Toggling colour redraws the preview on the blank page.
		view.findViewById(R.id.color_checkbox).performClick();
	}

	/** Editing the chosen notepad from the icon strip; a save that fails leaves the library not busy. */
	@Test
	public void editedNotepadIsWrittenAgain() throws Exception
	{
		choose(0);
		// Icon strip slot 1 edits the chosen notepad.
		tapSlot(library.iconStrip, 1);
		View view = this.<EditNotepadDialog>dialog("edit_notepad_dialog").getView();
		((EditText) view.findViewById(R.id.title)).setText("Mail");
		((EditText) view.findViewById(R.id.width)).setText("10.0");
		// A folder at the path the save uses for its temporary background makes that save fail.
		File blocker = new File(AppSettings.tempPath + "background");
		blocker.mkdirs();
		view.findViewById(R.id.save).performClick();
		// After the failed save the library is not left busy and the dialog stays open for another
		// try.
		assertFalse(AppSettings.busy);
		assertNotNull(dialog("edit_notepad_dialog"));
		blocker.delete();
		view.findViewById(R.id.save).performClick();
		assertNull(dialog("edit_notepad_dialog"));
		assertEquals("Mail", NotepadInfo.load(AppSettings.rootPath + "a/notepad").title);
		// Width 10.0 cm becomes 283 stored units (10 × 28.3465 ≈ 283); the height keeps 842.
		PdfReader.open(new File(AppSettings.rootPath + "a/background0"));
		assertArrayEquals(new int[] {283, 842}, PdfReader.getPageSize(0));
		PdfReader.close();
	}

	/** The transform slot resizes the chosen pages by area, or the whole notepad through its service; too small an area is refused. */
	@Test
	public void pagesAndNotepadsAreResizedByArea() throws Exception
	{
		choose(0);
		// With page 2 chosen, slot 3 resizes that page only.
		library.pagesList.performItemClick(null, 2, 2);
		tapSlot(library.iconStrip, 3);
		View view = this.<ResizePagesDialog>dialog("resize_pages_area_dialog").getView();
		((EditText) view.findViewById(R.id.area)).setText("0.5");
		view.findViewById(R.id.save).performClick();
		// 0.5 cm² is below the minimum, and the same dialog is then used again.
		assertEquals("The area must be at least 1.0 cm²", ShadowToast.getTextOfLatestToast());
		((EditText) view.findViewById(R.id.area)).setText("100");
		view.findViewById(R.id.save).performClick();
		assertEquals("Page resized", ShadowToast.getTextOfLatestToast());
		NotepadInfo notepad = NotepadInfo.load(AppSettings.rootPath + "a/notepad");
		// The area in cm² is width × height / 28.3465², which must land within 0.5 of 100; page 1
		// keeps its 501 width.
		assertEquals(100, notepad.pageWidths[2] * notepad.pageHeights[2] / 28.3465f / 28.3465f, 0.5f);
		assertEquals(501, notepad.pageWidths[1]);

		// Clicking page 2 again makes the dialog start ServiceResizeNotepadTemplateArea, run here,
		// after which pages 0 to 3 all come to 100 cm².
		library.pagesList.performItemClick(null, 2, 2);
		tapSlot(library.iconStrip, 3);
		view = this.<ResizePagesDialog>dialog("resize_pages_area_dialog").getView();
		((EditText) view.findViewById(R.id.area)).setText("100");
		view.findViewById(R.id.save).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServicesTest.run(ServiceResizeNotepadTemplateArea.class, intent);
		notepad = NotepadInfo.load(AppSettings.rootPath + "a/notepad");
		for (int page = 0; page <= 3; page++)
			assertEquals(100, notepad.pageWidths[page] * notepad.pageHeights[page] / 28.3465f / 28.3465f, 0.5f);
	}

	/** Templates from the notepad dialog: a month page made with the template dialog, one imported from a PDF's page, then deleted. */
	@Test
	public void templatesAreMadeImportedAndDeleted() throws Exception
	{
		tapSlot(library.addPageButton, 3);
		View view = this.<EditNotepadDialog>dialog("edit_notepad_dialog").getView();
		SeekBar templates = view.findViewById(R.id.seekBar);
		// The special button opens PageSetupFragment; pattern type 6 allows page numbers up to 11.
		view.findViewById(R.id.special).performClick();
		View setup = this.<PageSetupFragment>dialog("import_custom_dialog").getView();
		tapBar(setup.findViewById(R.id.seekBarType), 6);
		assertEquals(11, ((SeekBar) setup.findViewById(R.id.seekBarPageNumber)).getMax());
		setup.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The new template is written as background0.pdf and chosen at position 1.
		assertEquals(1, templates.getProgress());
		assertTrue(new File(AppSettings.templateDir + "background0.pdf").exists());

		view.findViewById(R.id.load).performClick();
		Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ServicesTest.makePdf("Form.pdf", 2))));
		View imported = this.<PdfImportDialog>dialog("pdf_import_dialog").getView();
		((SeekBar) imported.findViewById(R.id.seekBarPage)).setProgress(1);
		imported.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, templates.getProgress());
		assertEquals("14.1", ((EditText) view.findViewById(R.id.width)).getText().toString());
		// Delete removes the chosen template, background1.pdf, and the bar's maximum drops to 1.
		view.findViewById(R.id.delete).performClick();
		assertFalse(new File(AppSettings.templateDir + "background1.pdf").exists());
		assertEquals(1, templates.getMax());

		// an image becomes a one-page PDF of the size the import dialog shows
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Photo.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// A 300 by 600 pixel image.
			Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		view.findViewById(R.id.load).performClick();
		pick = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		imported = this.<PdfImportDialog>dialog("pdf_import_dialog").getView();
		String shown = ((TextView) imported.findViewById(R.id.textViewSize)).getText().toString();
		imported.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The image takes the freed position 2, and the size fields must read exactly as the
		// import dialog showed them.
		assertEquals(2, templates.getProgress());
		assertEquals(shown, ((EditText) view.findViewById(R.id.width)).getText() + " cm x " + ((EditText) view.findViewById(R.id.height)).getText() + " cm");
	}

	/** Each pattern, from the library's template control: OK writes the pages of the range at the size typed, and imports them. */
	@Test
	public void eachTemplatePatternWritesTheAskedPages() throws Exception
	{
		// Pattern types 1 to 10, each in a fresh setup dialog from addPageButton slot 1.
		for (int type = 1; type <= 10; type++)
		{
			tapSlot(library.addPageButton, 1);
			View view = this.<PageSetupFragment>dialog("import_custom_dialog").getView();
			SeekBarText typeBar = view.findViewById(R.id.seekBarType);
			// Then the page range 1 to 3 comes from the two page bars, and the width is set to
			// 12.5 cm.
			tapBar(typeBar, type);
			((SeekBar) view.findViewById(R.id.seekBarPageNumber)).setProgress(1);
			((SeekBar) view.findViewById(R.id.seekBarPageNumber2)).setProgress(3);
			((EditText) view.findViewById(R.id.width)).setText("12.5");
			// The height is left as the dialog proposes and read back for the size check.
			float height = Float.parseFloat(((EditText) view.findViewById(R.id.height)).getText().toString());
			// The output name is the pattern's label in lower case, which the started service also
			// receives as FILENAME.
			String name = typeBar.getText().toLowerCase() + ".pdf";
			view.findViewById(R.id.checkBox2).performClick();
			tapSlot(view.findViewById(R.id.ColorPicker), 4);
			view.findViewById(R.id.ok).performClick();
			assertEquals(name, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("FILENAME"));
			PdfReader.open(new File(AppSettings.getExportFolder(false), name));
			assertEquals(name, 3, PdfReader.getPageCount());
			// 12.5 cm gives 354 stored units (12.5 × 28.3465 ≈ 354.3); the height goes through
			// BitmapCache.toStoredSize.
			assertArrayEquals(name, new int[] {354, BitmapCache.toStoredSize(height, (byte) 2)}, PdfReader.getPageSize(2));
			PdfReader.close();
			// the page's samples show the line colour picked, red, and no blue
			try (PDDocument document = PDDocument.load(new File(AppSettings.getExportFolder(false), name)))
			{
				PDResources resources = document.getPage(0).getResources();
				// Page 0's first image, read as packed RGB bytes, three per sample.
				byte[] rgb = ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next())).getStream().toByteArray();
				int red = 0, blue = 0;
				for (int i = 0; i < rgb.length; i += 3)
				{
					// A sample counts as red when red exceeds blue by more than 40 of 255, and as
					// blue the other way round; greys count as neither.
					red += (rgb[i] & 0xFF) - (rgb[i + 2] & 0xFF) > 40 ? 1 : 0;
					blue += (rgb[i + 2] & 0xFF) - (rgb[i] & 0xFF) > 40 ? 1 : 0;
				}
				assertTrue(name, red > 0 && blue == 0);
			}
		}
	}

	/** A margin that does not fit the page, and a page size of 0, are refused. */
	@Test
	public void badSizesAndParametersAreRefused() throws Exception
	{
		tapSlot(library.addPageButton, 1);
		View view = this.<PageSetupFragment>dialog("import_custom_dialog").getView();
		EditText margin = view.findViewById(R.id.parameter1);
		// 2.5 is accepted first; 50 does not fit, and losing focus brings back 2.5.
		margin.setText("2.5");
		margin.setText("50");
		margin.getOnFocusChangeListener().onFocusChange(margin, false);
		assertEquals("2.5", margin.getText().toString());
		((EditText) view.findViewById(R.id.width)).setText("0");
		// With width 0, OK starts no service and the dialog stays open.
		view.findViewById(R.id.ok).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNotNull(dialog("import_custom_dialog"));
	}

	/** Template settings saved as the type's default and to a file, and read back from each. */
	@Test
	public void templateSettingsAreSavedAndLoaded() throws Exception
	{
		tapSlot(library.addPageButton, 1);
		View view = this.<PageSetupFragment>dialog("import_custom_dialog").getView();
		EditText margin = view.findViewById(R.id.parameter1);
		margin.setText("2.5");
		// A long press on save asks to store the settings as this type's default; the positive
		// button writes defaultTemplatePaths[1].
		view.findViewById(R.id.save).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(AppSettings.defaultTemplatePaths[1]).exists());
		// A plain click saves to a chosen file, here t.rnx in the cache folder.
		view.findViewById(R.id.save).performClick();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.rnx");
		Intent save = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		margin.setText("1.0");
		// A long press on load reads the type's default back, restoring 2.5.
		view.findViewById(R.id.load).performLongClick();
		assertEquals("2.5", margin.getText().toString());
		margin.setText("1.0");
		// A plain click loads from a chosen file.
		view.findViewById(R.id.load).performClick();
		Intent load = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(load, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("Template loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("2.5", margin.getText().toString());
	}

	@Test
	public void pageListShowsThePagesAndChoosesPagesToCopy() throws Exception
	{
		choose(0);
		assertEquals(View.VISIBLE, library.pagesList.getVisibility());
		// Three pages plus index 0 give four list entries.
		assertEquals(4, library.pagesList.getAdapter().getCount());
		// The first thumbnail has finished loading once choose() has drained the looper.
		assertTrue(((ThumbnailView) library.pagesList.getChildAt(0)).ready);
		// Pages 2 and 3 are chosen for copying.
		library.pagesList.performItemClick(null, 2, 2);
		library.pagesList.performItemClick(null, 3, 3);
		// Navigation slot 2 scrolls to the end and slot 0 back to the start.
		tapSlot(library.pageNavigationButton, 2);
		assertEquals(3, library.pagesList.getLastVisiblePosition());
		tapSlot(library.pageNavigationButton, 0);
		assertEquals(0, library.pagesList.getFirstVisiblePosition());
		// A long press on the other notepad starts ServiceCopyPages with the chosen pages.
		library.notepadsList.getOnItemLongClickListener().onItemLongClick(library.notepadsList, null, 1, 1);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertArrayEquals(new int[] {2, 3}, intent.getIntArrayExtra("PAGES"));
		ServicesTest.run(ServiceCopyPages.class, intent);
		// Plans had widths 500 and 501; the copies of pages 2 and 3 keep their widths 502 and 503
		// and go to the end.
		assertArrayEquals(new int[] {500, 501, 502, 503}, NotepadInfo.load(AppSettings.rootPath + "b/notepad").pageWidths);
	}
}
