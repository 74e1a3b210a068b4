package com.renratix;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.renratix.trial.R;
import com.renratix.user_interface.SeekBarText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import tools.PdfReader;
import util.BitmapCache;
import java.io.IOException;

import static com.renratix.ServicesTest.makeNotepad;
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
		makeNotepad("a/", "Letters", 3);
		makeNotepad("b/", "Plans", 1);
		library = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
	}

	void tapSlot(View view, int slot)
	{
		float x = (slot + 0.5f) * AppSettings.uiScale;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, AppSettings.uiScale / 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the notepad at index in edit mode. */
	void choose(int index)
	{
		tapSlot(library.modeToggle, 0);
		library.notepadsList.performItemClick(null, index, index);
	}

	<T extends androidx.fragment.app.Fragment> T dialog(String tag)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (T) library.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void newNotepadIsWrittenAndShown() throws Exception
	{
		tapSlot(library.addPageButton, 3);
		EditNotepadDialog dialog = dialog("edit_notepad_dialog");
		View view = dialog.getView();
		((EditText) view.findViewById(R.id.title)).setText("Diary");
		((EditText) view.findViewById(R.id.width)).setText("10.0");
		view.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog("edit_notepad_dialog"));
		NotepadInfo notepad = library.selectedNotepad().notepad;
		assertEquals("Diary", notepad.title);
		assertEquals(283, notepad.pageWidths[0]);
		String path = AppSettings.rootPath + notepad.folderName;
		for (String name : new String[] {"notepad", "background0", "thumbnail0"})
			assertTrue(name, new File(path + name).exists());
		assertEquals(View.VISIBLE, library.notepadsGrid.getVisibility());
	}

	/** Drags the seek bar's thumb to progress and lets go, as a finger would. */
	static void drag(SeekBar bar, int progress)
	{
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
	}

	/** Each pattern, from the library's template control: OK writes the pages of the range at the size typed, and imports them. */
	@Test
	public void eachTemplatePatternWritesTheAskedPages() throws Exception
	{
		for (int type = 1; type <= 10; type++)
		{
			tapSlot(library.addPageButton, 1);
			View view = this.<PageSetupFragment>dialog("import_custom_dialog").getView();
			SeekBarText typeBar = view.findViewById(R.id.seekBarType);
			drag(typeBar, type);
			((SeekBar) view.findViewById(R.id.seekBarPageNumber)).setProgress(1);
			((SeekBar) view.findViewById(R.id.seekBarPageNumber2)).setProgress(3);
			((EditText) view.findViewById(R.id.width)).setText("12.5");
			float height = Float.parseFloat(((EditText) view.findViewById(R.id.height)).getText().toString());
			String name = typeBar.getText().toLowerCase() + ".pdf";
			view.findViewById(R.id.ok).performClick();
			assertEquals(name, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("FILENAME"));
			PdfReader.open(new File(AppSettings.getExportFolder(false), name));
			assertEquals(name, 3, PdfReader.getPageCount());
			assertArrayEquals(name, new int[] {354, BitmapCache.toStoredSize(height, (byte) 2)}, PdfReader.getPageSize(2));
			PdfReader.close();
		}
	}

	@Test
	public void pageListShowsThePagesAndChoosesPagesToCopy() throws Exception
	{
		choose(0);
		assertEquals(View.VISIBLE, library.notepadsGrid.getVisibility());
		assertEquals(4, library.notepadsGrid.getAdapter().getCount());
		library.notepadsGrid.performItemClick(null, 2, 2);
		library.notepadsGrid.performItemClick(null, 3, 3);
		tapSlot(library.pageNavigationButton, 2);
		assertEquals(3, library.notepadsGrid.getLastVisiblePosition());
		tapSlot(library.pageNavigationButton, 0);
		assertEquals(0, library.notepadsGrid.getFirstVisiblePosition());
		library.copySelectedPages(1);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertArrayEquals(new int[] {2, 3}, intent.getIntArrayExtra("PAGES"));
		ServicesTest.run(ServiceCopyPages.class, intent);
		assertEquals(3, NotepadInfo.load(AppSettings.rootPath + "b/notepad").pageCount);
	}
}
