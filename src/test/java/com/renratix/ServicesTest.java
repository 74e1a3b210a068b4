package com.renratix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background services on notepads made in the notes folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest
{
	@Before
	public void initialize()
	{
		AppSettings.initialize(RuntimeEnvironment.getApplication());
	}

	/** A notepad of pages 1..pages in root + folder: page, background and thumbnail files hold their own names. */
	static NotepadInfo makeNotepad(String folder, String title, int pages) throws IOException
	{
		File dir = new File(AppSettings.rootPath + folder);
		dir.mkdirs();
		int[] widths = new int[pages + 1];
		int[] heights = new int[pages + 1];
		for (int i = 0; i <= pages; i++)
		{
			widths[i] = 500 + i;
			heights[i] = 800 + i;
			for (String kind : new String[] {"background", "thumbnail", "page"})
				write(new File(dir, kind + i), title + " " + kind + i);
		}
		NotepadInfo notepad = new NotepadInfo(title, 1L, dir.getName() + "/", pages, 1, 0, widths, heights, false);
		NotepadInfo.save(notepad, dir + "/notepad");
		return notepad;
	}

	static void write(File file, String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes());
	}

	static String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	static <T extends OperationService> T run(Class<T> service, Intent intent)
	{
		return Robolectric.buildIntentService(service, intent).create().handleIntent().destroy().get();
	}

	@Test
	public void notepadIndexRoundTrip() throws IOException
	{
		makeNotepad("a/", "A", 2);
		NotepadInfo read = NotepadInfo.load(AppSettings.rootPath + "a/notepad");
		assertEquals("A", read.title);
		assertEquals("a/", read.folderName);
		assertEquals(2, read.pageCount);
		assertEquals(502, read.pageWidths[2]);
		assertEquals(802, read.pageHeights[2]);
		write(new File(AppSettings.rootPath + "a/notepad"), "not an index");
		assertThrows(IOException.class, () -> NotepadInfo.load(AppSettings.rootPath + "a/notepad"));
	}

	@Test
	public void addPagesMovesLaterPagesUp() throws IOException
	{
		makeNotepad("a/", "A", 3);
		write(new File(AppSettings.rootPath + "a/resource2-image.png"), "r");
		String path = AppSettings.rootPath + "a/";
		ServiceAddPages service = run(ServiceAddPages.class, new Intent().putExtra("MAIN_PATH", "/")
				.putExtra("NOTEPAD_PATH", path).putExtra("POSITION_INDEX", 2).putExtra("NUMBER_OF_PAGES_TO_ADD", 2));
		assertEquals("2 pages added", service.resultMessage);
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("2 pages added", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("A page2", read(path + "page4"));
		assertEquals("A page3", read(path + "page5"));
		assertEquals("A background0", read(path + "background2"));
		assertEquals("A thumbnail0", read(path + "thumbnail3"));
		assertFalse(new File(path + "page2").exists());
		assertTrue(new File(path + "resource4-image.png").exists());
		NotepadInfo notepad = NotepadInfo.load(path + "notepad");
		assertEquals(5, notepad.pageCount);
		assertArrayEquals(new int[] {500, 501, 500, 500, 502, 503}, notepad.pageWidths);
	}

	@Test
	public void copyFoldersRefusesACopyIntoItself() throws IOException
	{
		makeNotepad("Work/n/", "N", 1);
		String root = AppSettings.rootPath;
		ServiceCopyFolders service = run(ServiceCopyFolders.class, new Intent()
				.putExtra("SOURCE_PATHS", new String[] {root + "Work", root + "Work/n/"})
				.putExtra("DESTINATION_PATH", root + "Work/").putExtra("IS_NOTEPAD", new boolean[] {false, true}));
		assertEquals("Work cannot be copied into itself\nObject copied", service.resultMessage);
		File[] work = new File(root + "Work").listFiles();
		assertEquals(2, work.length);
		File copy = work[0].getName().equals("n") ? work[1] : work[0];
		assertEquals(copy.getName() + "/", NotepadInfo.load(copy + "/notepad").folderName);
		assertEquals("N page1", read(copy + "/page1"));

		service = run(ServiceCopyFolders.class, new Intent().putExtra("SOURCE_PATHS", new String[] {root + "Work"})
				.putExtra("DESTINATION_PATH", root).putExtra("IS_NOTEPAD", new boolean[] {false}));
		assertEquals("Object copied", service.resultMessage);
		assertEquals("N page1", read(root + "Work-1/n/page1"));
	}

	@Test
	public void copyPagesInsertsThemInTheDestination() throws IOException
	{
		makeNotepad("a/", "A", 3);
		makeNotepad("b/", "B", 2);
		String root = AppSettings.rootPath;
		ServiceCopyPages service = run(ServiceCopyPages.class, new Intent().putExtra("MAIN_PATH", "/")
				.putExtra("DESTINATION_NOTEPAD_FOLDER_NAME", "b/").putExtra("DESTINATION_NOTEPAD_PATH", root + "b/")
				.putExtra("SOURCE_NOTEPAD_PATH", root + "a/").putExtra("PAGES", new int[] {1, 3}).putExtra("FIRST_PAGE_INDEX", 2));
		assertEquals("2 pages copied", service.resultMessage);
		assertEquals("B page1", read(root + "b/page1"));
		assertEquals("A page1", read(root + "b/page2"));
		assertEquals("A background3", read(root + "b/background3"));
		assertEquals("B page2", read(root + "b/page4"));
		NotepadInfo notepad = NotepadInfo.load(root + "b/notepad");
		assertEquals(4, notepad.pageCount);
		assertArrayEquals(new int[] {500, 501, 501, 503, 502}, notepad.pageWidths);
	}

	/** A PDF file of pages with these sizes; the second is turned by 90 degrees. */
	static File makePdf(String name, int pages) throws IOException
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		PDDocument document = new PDDocument();
		for (int i = 0; i < pages; i++)
		{
			PDPage page = new PDPage(new PDRectangle(300 + i, 400));
			page.setRotation(90 * i);
			document.addPage(page);
		}
		document.save(file);
		document.close();
		return file;
	}

	@Test
	public void importPdfMakesANotepadOfItsPages() throws IOException
	{
		File pdf = makePdf("Report.pdf", 2);
		ServiceImportDirectPDF service = run(ServiceImportDirectPDF.class, new Intent().putExtra("FILENAME", "Report.pdf")
				.putExtra("FILE_URI", Uri.fromFile(pdf)).putExtra("MAIN_PATH", "/"));
		assertEquals("2 pages imported", service.resultMessage);
		File[] folders = new File(AppSettings.rootPath).listFiles();
		assertEquals(1, folders.length);
		NotepadInfo notepad = NotepadInfo.load(folders[0] + "/notepad");
		assertEquals(folders[0].getName() + "/", notepad.folderName);
		assertEquals(2, notepad.pageCount);
		assertArrayEquals(new int[] {300, 300, 400}, notepad.pageWidths);
		assertArrayEquals(new int[] {400, 400, 301}, notepad.pageHeights);
		for (String file : new String[] {"Report.pdf", "background0", "thumbnail0", "thumbnail1", "thumbnail2"})
			assertTrue(file, new File(folders[0], file).length() > 0);
		assertEquals(512, BitmapFactory.decodeStream(new FileInputStream(folders[0] + "/thumbnail2")).getWidth());
	}

	@Test
	public void aFailedPdfImportLeavesNoFolder() throws IOException
	{
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.pdf");
		try (FileOutputStream out = new FileOutputStream(broken))
		{
			out.write("%PDF-1.4 not really".getBytes());
		}
		ServiceImportDirectPDF service = run(ServiceImportDirectPDF.class, new Intent().putExtra("FILENAME", "broken.pdf")
				.putExtra("FILE_URI", Uri.fromFile(broken)).putExtra("MAIN_PATH", "/"));
		assertTrue(service.resultMessage, service.resultMessage.startsWith("broken.pdf cannot be imported"));
		assertFalse(service.succeeded);
		String[] left = new File(AppSettings.rootPath).list();
		assertTrue(left == null || left.length == 0);
	}
}
