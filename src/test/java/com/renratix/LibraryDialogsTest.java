package com.renratix;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
