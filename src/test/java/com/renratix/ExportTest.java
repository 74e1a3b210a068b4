/*
 * Exercises ServiceExportZIP, started both from the library's save/restore control and directly
 * through export(), and reads each archive back with entries() to check entry names, bytes and the
 * trailing backup_info record. Notepads come from ServicesTest.makeNotepad, and services run to
 * completion through ServicesTest.run. The round-trip test then deletes the notepad and its font
 * and has the library restore both from the same zip.
 */
package com.renratix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import files.FileUtils;

import static com.renratix.ServicesTest.makeNotepad;
import static com.renratix.ServicesTest.run;
import static com.renratix.SettingsTest.tapSlot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ZIP export of a notepad (ServiceExportZIP) and its restore in the library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest
{
	/**
	 * Archive destination in the cache folder; one test points it at a folder that does not exist.
	 */
	File zip;

	@Before
	public void initialize()
	{
		AppSettings.initialize(RuntimeEnvironment.getApplication());
		zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.zip");
	}

	/**
	 * Builds the intent the service reads for one notepad under rootPath and runs it to
	 * completion; selection lists page numbers in export order, and the failing test passes null.
	 */
	ServiceExportZIP export(String folder, int pages, int[] selection)
	{
		return run(ServiceExportZIP.class, new Intent().putExtra("TOTAL_NUMBER_OF_PAGES", pages)
				.putExtra("NOTEPAD_PATHS", new String[] {AppSettings.rootPath + folder}).putExtra("NOTEPAD_MAIN_PATH", new String[] {"/"})
				.putExtra("PAGE_INDECES", selection).putExtra("DESTINATION_URI", Uri.fromFile(zip))
				.putExtra("DESTINATION_NAME", zip.getName()).putExtra("BACKUP_MAIN_PATH", "/"));
	}

	static Map<String, byte[]> entries(File zip) throws IOException
	{
		// A linked map keeps archive order, which the test uses to find the last entry;
		// readAllBytes reads only to the end of the current entry.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
		{
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
				entries.put(entry.getName(), in.readAllBytes());
		}
		return entries;
	}

	@Test
	public void sharesAZipOfPagesFontsAndBackupInfoThatTheLibraryRestores() throws Exception
	{
		makeNotepad("pad/", "Pad", 3);
		String folder = AppSettings.rootPath + "pad/";
		// Only page2 keeps a page file, so the archive holds no page1 entry.
		new File(folder + "page1").delete();
		new File(folder + "page3").delete();
		File font = new File(AppSettings.fontsFolder + "Ogham.ttf");
		font.getParentFile().mkdirs();
		Files.copy(getClass().getClassLoader().getResourceAsStream("fonts/NotoSansOgham-Regular.ttf"), font.toPath());
		// Page 2 gets one text item in the Ogham font so the export has to carry fonts/Ogham.ttf;
		// the three text lists each get one entry.
		EditorState page = new EditorState();
		page.setSize(502, 802);
		TextItem text = new TextItem(new TextBlock("Ogham", Typeface.createFromFile(font), font.getPath()), Color.BLACK, 40, (byte) 0);
		text.setText("typed");
		page.textItems.add(text);
		page.textVisible.add(true);
		page.textTypewriterIndices.add(0);
		page.save(folder + "page2");

		ActivityLibrary library = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
		// Edit mode, first notepad, then save/restore slot 1 asks for a destination named after
		// the title.
		tapSlot(library.modeToggle, 0);
		library.notepadsList.performItemClick(null, 0, 0);
		tapSlot(library.saveRestoreButton, 1);
		Intent destination = shadowOf(library).getNextStartedActivityForResult().intent;
		assertEquals("Pad.zip", destination.getStringExtra(Intent.EXTRA_TITLE));
		// Returning the zip URI makes the library start the export service, which is run here at
		// once.
		shadowOf(library).receiveResult(destination, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		ServiceExportZIP service = run(ServiceExportZIP.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(service.succeeded);
		// On success the service offers the archive through a chooser wrapping ACTION_SEND with
		// the zip as its stream.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));

		Map<String, byte[]> entries = entries(zip);
		// Entry names join a base path, a folder name that ends in a slash, and another slash,
		// hence the double slash.
		assertArrayEquals(Files.readAllBytes(new File(folder + "page2").toPath()), entries.get("/notes/pad//page2"));
		assertFalse(entries.containsKey("/notes/pad//page1"));
		assertEquals("Pad background3", new String(entries.get("/notes/pad//background3")));
		assertArrayEquals(Files.readAllBytes(font.toPath()), entries.get("/fonts/Ogham.ttf"));
		assertEquals("/backup_info", entries.keySet().toArray()[entries.size() - 1]);
		// Read field by field: after 12 skipped bytes come the notepad count 1, the main path and
		// the notepad path; after 15 more come the font count and the font name.
		DataInputStream info = new DataInputStream(new ByteArrayInputStream(entries.get("/backup_info")));
		info.skipBytes(12);
		assertEquals(1, info.readInt());
		assertEquals("/", info.readUTF());
		assertEquals("/notes/pad/", info.readUTF());
		info.skipBytes(3 + 4 * 3);
		assertEquals(1, info.readInt());
		assertEquals("Ogham.ttf", info.readUTF());

		// Removing both the folder and the font means the restore has to bring each back from the
		// zip.
		FileUtils.delete(new File(folder));
		font.delete();
		// Save/restore slot 2 picks the archive to restore from.
		tapSlot(library.saveRestoreButton, 2);
		Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		assertEquals("1 notepads restored", ShadowToast.getTextOfLatestToast());
		assertEquals("Pad", library.notepads.get(0).title);
		assertArrayEquals(entries.get("/notes/pad//page2"), Files.readAllBytes(new File(folder + "page2").toPath()));
		assertTrue(font.exists());
	}

	@Test
	public void aPageSubsetOfAPdfNotepadKeepsItsPdfPages() throws IOException
	{
		makeNotepad("scan/", "Scan.pdf", 3);
		String folder = AppSettings.rootPath + "scan/";
		Files.copy(ServicesTest.makePdf("Scan.pdf", 3).toPath(), new File(folder + "Scan.pdf").toPath());
		NotepadInfo notepad = NotepadInfo.load(folder + "notepad");
		notepad.isPdf = true;
		NotepadInfo.save(notepad, folder + "notepad");
		for (int i = 1; i <= 3; i++)
			new File(folder + "page" + i).delete();

		// Pages 3 and 1 in that order; the archive renumbers them, so thumbnail1 holds page 3's
		// content and thumbnail2 page 1's.
		assertEquals("2 pages saved to out.zip", export("scan/", 2, new int[] {3, 1}).resultMessage);
		Map<String, byte[]> entries = entries(zip);
		assertEquals("Scan.pdf thumbnail3", new String(entries.get("/notes/scan//thumbnail1")));
		assertEquals("Scan.pdf thumbnail1", new String(entries.get("/notes/scan//thumbnail2")));
		// NotepadInfo loads from a path, so the notepad entry is written to a file first.
		File index = new File(AppSettings.rootPath, "index");
		Files.write(index.toPath(), entries.get("/notes/scan//notepad"));
		notepad = NotepadInfo.load(index.getPath());
		assertEquals(2, notepad.pageCount);
		// Index 0 keeps 500, then come page 3's width 503 and page 1's 501, in export order.
		assertArrayEquals(new int[] {500, 503, 501}, notepad.pageWidths);
		try (PDDocument pdf = PDDocument.load(entries.get("/notes/scan//Scan.pdf")))
		{
			assertEquals(2, pdf.getNumberOfPages());
			// The PDF is cut to the same two pages, reordered: page 3's width 302 first, then page
			// 1's 300.
			assertEquals(302, pdf.getPage(0).getMediaBox().getWidth(), 0);
			assertEquals(300, pdf.getPage(1).getMediaBox().getWidth(), 0);
		}
	}

	@Test
	public void aDestinationThatCannotBeWrittenFailsTheBackup() throws IOException
	{
		makeNotepad("pad/", "Pad", 1);
		new File(AppSettings.rootPath + "pad/page1").delete();
		// The parent folder does not exist, so the zip cannot be created.
		zip = new File(zip.getParentFile(), "missing/out.zip");
		ServiceExportZIP service = export("pad/", 1, null);
		assertEquals("Backup failed", service.resultMessage);
		assertFalse(service.succeeded);
	}
}
