/*
 * Decides where the app goes on launch: the first resume with uninitialized settings initializes
 * them, then either sends the user to the library screen to migrate storage or opens the main
 * screen.
 */
package com.renratix;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.selectionbar.Toaster;

import com.renratix.trial.R;

public class ActivityMain extends AppCompatActivity
{
	private void openAfterFirstRun(ActivityMain activity)
	{
		// FIRST_RUN reads as true when the preference is absent, so only then is notes directory
		// access required; without access the activity shows a message and closes.
		if (AppSettings.preferences.getBoolean("FIRST_RUN", true))
		{
			if (AppSettings.hasNotesDirectoryAccess(this))
				AppSettings.openMainScreen(activity);
			else
			{
				Toaster.makeText(this, getString(R.string.problem_accessing_the_notes_directory), Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else
			AppSettings.openMainScreen(activity);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!AppSettings.isInitialized(this))
		{
			AppSettings.initialize(this);
			if (!AppSettings.needsMigration(this))
				openAfterFirstRun(this);
			else
			{
				Intent intent = new Intent(getApplicationContext(), ActivityLibrary.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.setAction("MIGRATE_TO_APP_SPECIFIC_STORAGE");
				startActivity(intent);
				finish();
			}
		}
	}
}
