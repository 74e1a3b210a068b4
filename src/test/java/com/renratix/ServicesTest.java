/*
 * Robolectric tests that run the intent services against notepads written on disk under
 * AppSettings.rootPath. Settings are set up before each test, then makeNotepad writes page,
 * background and thumbnail files whose text is their own title and name, so a copied file can be
 * checked by reading it back. The run helper takes a service through its whole lifecycle for one
 * intent and returns the instance, so its resultMessage and succeeded fields can be asserted
 * afterwards.
 */
package com.renratix;

import android.content.Intent;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import files.FileUtils;

import static org.junit.Assert.*;

/** The background services on notepads made in the notes folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest
{
	@Before
	public void initialize()
	{
		// Every helper builds paths from rootPath, so this must run before any file is made.
		AppSettings.initialize(RuntimeEnvironment.getApplication());
	}

	/** A notepad of pages 1..pages in root + folder: page, background and thumbnail files hold their own names. */
	static NotepadInfo makeNotepad(String folder, String title, int pages) throws IOException
	{
		File dir = new File(AppSettings.rootPath + folder);
		dir.mkdirs();
		// The arrays hold pages + 1 entries because index 0 is filled as well: with pages 1,
		// widths is {500, 501}, heights is {800, 801}, and background0, thumbnail0, page0 are
		// written beside the files ending in 1.
		int[] widths = new int[pages + 1];
		int[] heights = new int[pages + 1];
		for (int i = 0; i <= pages; i++)
		{
			widths[i] = 500 + i;
			heights[i] = 800 + i;
			for (String kind : new String[] {"background", "thumbnail", "page"})
				write(new File(dir, kind + i), title + " " + kind + i);
		}
		// The folder name is the directory's own name plus "/", the same form the copy test
		// expects in a copied notepad's folderName.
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
		// create, handleIntent and destroy run one after another on this thread, so the result is
		// ready when get returns.
		return Robolectric.buildIntentService(service, intent).create().handleIntent().destroy().get();
	}

	@Test
	public void copyFoldersRefusesACopyIntoItself() throws IOException
	{
		makeNotepad("Work/n/", "N", 1);
		String root = AppSettings.rootPath;
		// The first source is the destination itself and is refused, while the notepad n inside it
		// is still copied into Work beside itself.
		ServiceCopyFolders service = run(ServiceCopyFolders.class, new Intent()
				.putExtra("SOURCE_PATHS", new String[] {root + "Work", root + "Work/n/"})
				.putExtra("DESTINATION_PATH", root + "Work/").putExtra("IS_NOTEPAD", new boolean[] {false, true}));
		assertEquals("Work cannot be copied into itself\nObject copied", service.resultMessage);
		File[] work = new File(root + "Work").listFiles();
		assertEquals(2, work.length);
		// listFiles gives no fixed order, so the copy is whichever of the two entries is not named
		// n.
		File copy = work[0].getName().equals("n") ? work[1] : work[0];
		assertEquals(copy.getName() + "/", NotepadInfo.load(copy + "/notepad").folderName);
		assertEquals("N page1", read(copy + "/page1"));

		// Work already exists in root, so the copy is expected under the next free name, Work-1.
		service = run(ServiceCopyFolders.class, new Intent().putExtra("SOURCE_PATHS", new String[] {root + "Work"})
				.putExtra("DESTINATION_PATH", root).putExtra("IS_NOTEPAD", new boolean[] {false}));
		assertEquals("Object copied", service.resultMessage);
		assertEquals("N page1", read(root + "Work-1/n/page1"));
	}

	@Test
	public void aCopyToATargetThatCannotBeOpenedClosesItsSource()
	{
		boolean[] closed = {false};
		InputStream source = new ByteArrayInputStream(new byte[] {1}) {
			// Recording the close call is what lets the test check that the source is closed even
			// though writing fails.
			@Override public void close() { closed[0] = true; }
		};
		// The folder missing does not exist, so opening the target throws; writeStream must still
		// close the source it was given.
		assertThrows(IOException.class, () -> FileUtils.writeStream(source, new File(AppSettings.rootPath + "missing/page1")));
		assertTrue(closed[0]);
	}

	/** A PDF file of pages with these sizes; the second is turned by 90 degrees. */
	static File makePdf(String name, int pages) throws IOException
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		PDDocument document = new PDDocument();
		for (int i = 0; i < pages; i++)
		{
			PDPage page = new PDPage(new PDRectangle(300 + i, 400));
			// Rotation grows by 90 degrees per page: page 0 stays upright, page 1 is turned by 90.
			page.setRotation(90 * i);
			document.addPage(page);
		}
		document.save(file);
		document.close();
		return file;
	}

	@Test
	public void aFailedPdfImportLeavesNoFolder() throws IOException
	{
		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.pdf");
		try (FileOutputStream out = new FileOutputStream(broken))
		{
			// The file starts like a PDF but holds no document, so the import must fail.
			out.write("%PDF-1.4 not really".getBytes());
		}
		ServiceImportDirectPDF service = run(ServiceImportDirectPDF.class, new Intent().putExtra("FILENAME", "broken.pdf")
				.putExtra("FILE_URI", Uri.fromFile(broken)).putExtra("MAIN_PATH", "/"));
		assertTrue(service.resultMessage, service.resultMessage.startsWith("broken.pdf cannot be imported"));
		assertFalse(service.succeeded);
		// list gives null when the root folder does not exist, so null and empty both mean nothing
		// was left.
		String[] left = new File(AppSettings.rootPath).list();
		assertTrue(left == null || left.length == 0);
	}
}
