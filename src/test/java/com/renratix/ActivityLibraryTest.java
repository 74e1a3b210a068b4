/*
 * Drives the notes library under Robolectric over real files written below AppSettings.rootPath.
 * Setup writes notepad b ("Letters", 2 pages) and folder Work holding notepad n ("Plans"), so the
 * root list shows two items, folder first. Each test calls open() for a fresh activity, then acts
 * through list clicks and SettingsTest.tapSlot on the toolbars. Jobs such as copy, delete, add
 * page and import are handed to an OperationService. Robolectric does not run those services, so
 * runStartedService runs the queued one synchronously and idles the looper to deliver its toast
 * and list refresh.
 */
package com.renratix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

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
import java.io.IOException;

import static com.renratix.ServicesTest.makeNotepad;
import static com.renratix.ServicesTest.makePdf;
import static com.renratix.SettingsTest.tapSlot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library's jobs, from its list and actions through the real services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLibraryTest
{
	/**
	 * Set by open(). Tests read its lists, current folder and selection directly.
	 */
	ActivityLibrary library;

	@Before
	public void notesFolder() throws IOException
	{
		// This comes before makeNotepad because the notes are written under AppSettings.rootPath,
		// which initialization sets.
		AppSettings.initialize(RuntimeEnvironment.getApplication());
		makeNotepad("b/", "Letters", 2);
		makeNotepad("Work/n/", "Plans", 1);
	}

	ActivityLibrary open()
	{
		// Creates, starts and resumes a new activity, which reads the notes written in setup.
		return library = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
	}

	void tap(int position)
	{
		// The position is also passed as the row id; no row view is given.
		library.notepadsList.performItemClick(null, position, position);
	}

	/** Runs the service that the library started, as the system would, and delivers its result. */
	void runStartedService() throws Exception
	{
		// Takes the intent the library queued with startService; it is null when nothing was
		// started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The class is resolved from the intent's component, so any OperationService subclass runs
		// without being named here.
		Class<? extends OperationService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(OperationService.class);
		// handleIntent performs the service's work on the test thread, so the files have changed
		// before the next line.
		Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		// Delivers what the service posted back to the main thread, such as toasts and the list
		// refresh, before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsFoldersAndNotepadsAndEntersAndLeavesFolders() throws IOException
	{
		// A 40x60 PNG is written as b's thumbnail1 before open(), so the Letters entry loads a
		// thumbnail.
		try (FileOutputStream out = new FileOutputStream(AppSettings.rootPath + "b/thumbnail1"))
		{
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		open();
		assertEquals(2, library.notepadsList.getAdapter().getCount());
		assertNull(library.items.get(0).notepad);
		assertEquals("Letters", library.notepads.get(0).title);
		assertNotNull(library.notepads.get(0).thumbnail);
		// Outside edit mode, a tap on the folder enters it, and back returns to the root, where
		// both items are listed again.
		tap(0);
		assertEquals("/Work/", library.currentFolder);
		assertEquals("Plans", library.notepads.get(0).title);
		library.onBackPressed();
		assertEquals("/", library.currentFolder);
		assertEquals(2, library.items.size());
		// Slot 2 of the add strip creates "New folder", which then heads the list.
		tapSlot(library.addPageButton, 2);
		assertEquals(AppSettings.rootPath + "New folder/", library.items.get(0).path);
	}

	@Test
	public void editFolderRenamesTheChosenFolder()
	{
		open();
		// Slot 0 switches to edit mode, where a tap on the folder selects it instead of entering
		// it; icon slot 0 then asks for the new name.
		tapSlot(library.modeToggle, 0);
		tap(0);
		tapSlot(library.iconStrip, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Home");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppSettings.rootPath + "Home/", library.items.get(0).path);
		// The notepad inside the folder moved together with the renamed folder.
		assertTrue(new File(AppSettings.rootPath + "Home/n/notepad").isFile());
	}

	@Test
	public void tappingANotepadOpensTheEditorAtItsPage()
	{
		open();
		// Position 1 is notepad b, and the editor is started with its path and PAGE 1.
		tap(1);
		Intent editor = shadowOf(library).getNextStartedActivity();
		assertEquals("com.renratix.ActivityEditor", editor.getComponent().getClassName());
		assertEquals(AppSettings.rootPath + "b/", editor.getStringExtra("NOTEPAD_PATH"));
		assertEquals(1, editor.getIntExtra("PAGE", 0));
	}

	@Test
	public void addPageInsertsAfterTheSelectedPage() throws Exception
	{
		// page 3 was never drawn on: it has no page file
		makeNotepad("b/", "Letters", 3);
		// makeNotepad runs again with three pages and then page3 is deleted, so the renumbering
		// must cope with a page that has no file.
		new File(AppSettings.rootPath + "b/page3").delete();
		open();
		// With nothing selected, the add-page slot only shows a toast and starts no service.
		tapSlot(library.addPageButton, 4);
		assertEquals("Choose a notepad in edit mode first", ShadowToast.getTextOfLatestToast());
		tapSlot(library.modeToggle, 0);
		tap(1);
		// A resource file for page 2 shows that resources are renumbered along with their page.
		ServicesTest.write(new File(AppSettings.rootPath + "b/resource2-0-png"), "image");
		tapSlot(library.addPageButton, 4);
		runStartedService();
		assertEquals("Page added", ShadowToast.getTextOfLatestToast());
		// Files from page 2 upward shift by one: resource2 becomes resource3, page2 becomes page3,
		// background3 becomes background4 and thumbnail3 becomes thumbnail4. The new background2
		// holds background0's content, the page count goes from 3 to 4 and the selection stays on
		// b.
		assertTrue(new File(AppSettings.rootPath + "b/resource3-0-png").exists());
		assertEquals(4, library.notepads.get(0).pageCount);
		assertEquals(1, library.selectedIndex);
		assertEquals("Letters page2", ServicesTest.read(AppSettings.rootPath + "b/page3"));
		assertEquals("Letters background3", ServicesTest.read(AppSettings.rootPath + "b/background4"));
		assertEquals("Letters thumbnail3", ServicesTest.read(AppSettings.rootPath + "b/thumbnail4"));
		assertEquals("Letters background0", ServicesTest.read(AppSettings.rootPath + "b/background2"));
	}

	@Test
	public void deleteAndCopyTheChosenItem() throws Exception
	{
		open();
		tapSlot(library.iconStrip, 4);
		assertEquals("Choose a folder or notepad in edit mode first", ShadowToast.getTextOfLatestToast());
		tapSlot(library.modeToggle, 0);
		tap(1);
		// A long press on the Work row, made while b is selected, copies b into Work, which then
		// holds n and the copy.
		library.notepadsList.getOnItemLongClickListener().onItemLongClick(library.notepadsList, null, 0, 0);
		runStartedService();
		assertEquals("Object copied", ShadowToast.getTextOfLatestToast());
		assertEquals(2, new File(AppSettings.rootPath + "Work").list().length);
		tap(0);
		// With the folder now selected, icon slot 4 deletes it, so only b is left at the root.
		tapSlot(library.iconStrip, 4);
		runStartedService();
		assertEquals("Object deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, library.items.size());
	}

	@Test
	public void importsAPickedPdfAsANotepad() throws Exception
	{
		open();
		// Slot 0 of the add strip launches the system document picker, whose request is answered
		// below.
		tapSlot(library.addPageButton, 0);
		Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.pdf");
		ServicesTest.write(broken, "no PDF");
		// A file that is not a PDF is rejected with a toast before any service starts.
		shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
		assertEquals("No file that can be imported", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(makePdf("Report.pdf", 3))));
		runStartedService();
		assertEquals("3 pages imported", ShadowToast.getTextOfLatestToast());
		assertEquals(2, library.notepads.size());
		// The order of the two notepads is not relied on; the imported one is whichever is not
		// Letters.
		NotepadInfo imported = library.notepads.get(library.notepads.get(0).title.equals("Letters") ? 1 : 0);
		assertEquals("Report.pdf", imported.title);
		assertNotNull(imported.thumbnail);
		// The width and height recorded for the third page are compared as a pair in one
		// assertion.
		assertArrayEquals(new int[] {400, 301}, new int[] {imported.pageWidths[2], imported.pageHeights[2]});
	}
}
