/*
 * Covers startup through ActivityMain under Robolectric. There are four cases: a first run that
 * opens the library, a notes path that cannot be created, notes found in the legacy external
 * folder that are handed to the library for migration, and a later launch that does nothing.
 * Before each case, setup clears AppSettings.initialized so the activity initializes again as in a
 * new process.
 */
package com.renratix;

import android.content.Intent;
import android.os.Environment;


import com.renratix.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest
{
	@Before
	public void newProcess()
	{
		// AppSettings keeps static state, so without this reset a later ActivityMain would skip
		// initialization.
		AppSettings.initialized = false;
	}

	@Test
	public void firstRunOpensTheLibrary()
	{
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityLibrary.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(AppSettings.preferences.getBoolean("FIRST_RUN", true));
		assertTrue(new File(AppSettings.rootPath).isDirectory());
	}

	@Test
	public void firstRunWithoutAccessShowsTheProblemAndCloses() throws Exception
	{
		// A plain file is created where the notes folder should be, so making that directory
		// fails.
		File notes = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), AppSettings.NOTES_FOLDER);
		notes.getParentFile().mkdirs();
		assertTrue(notes.createNewFile());
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals(main.getString(R.string.problem_accessing_the_notes_directory), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}

	@Test
	public void notesInTheOldLocationAreMovedIntoAppSpecificStorage() throws Exception
	{
		// Notes in the legacy location under the external storage root make startup request
		// migration instead of a plain start.
		File notepad = new File(Environment.getExternalStorageDirectory(), AppSettings.NOTES_FOLDER + "/notepad1");
		assertTrue(notepad.mkdirs());
		assertTrue(new File(notepad, "notepad").createNewFile());
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("MIGRATE_TO_APP_SPECIFIC_STORAGE", next.getAction());
		assertTrue(main.isFinishing());

		// The library performs the move while it is set up with that intent, so the files are in
		// place right after setup.
		Robolectric.buildActivity(ActivityLibrary.class, next).setup();
		assertTrue(new File(AppSettings.rootPath, "notepad1/notepad").isFile());
		assertFalse(AppSettings.legacyNotesDirectory().exists());
	}

	@Test
	public void aLaterResumeDoesNothingMore()
	{
		ActivityMain first = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertNotNull(shadowOf(first).getNextStartedActivity());
		// The first launch has already cleared FIRST_RUN, so the second starts nothing, and a
		// pause and resume still leave it running.
		ActivityController<ActivityMain> again = Robolectric.buildActivity(ActivityMain.class).setup();
		again.pause().resume();
		assertNull(shadowOf(again.get()).getNextStartedActivity());
		assertFalse(again.get().isFinishing());
	}
}
