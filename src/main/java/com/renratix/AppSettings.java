package com.renratix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/** The app's settings and state, shared by its screens, dialogs and services. */
public class AppSettings
{
	public static final String PREFERENCES_NAME = "settings";
	public static final String NOTES_FOLDER = "Notes";

	public static SharedPreferences preferences;
	/** The notes directory in app-specific storage, ending in "/". */
	public static String rootPath;

	static boolean initialized;

	public static boolean isInitialized(Context context)
	{
		return initialized;
	}

	public static void initialize(Context context)
	{
		Context app = context.getApplicationContext();
		preferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		File base = app.getExternalFilesDir(null);
		if (base == null)
			base = app.getFilesDir();
		rootPath = new File(base, NOTES_FOLDER).getAbsolutePath() + "/";
		initialized = true;
	}

	/** The notes directory of earlier versions, in shared storage. */
	public static File legacyNotesDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), NOTES_FOLDER);
	}

	public static boolean needsMigration(Context context)
	{
		String[] names = legacyNotesDirectory().list();
		return names != null && names.length > 0;
	}

	public static boolean hasNotesDirectoryAccess(Context context)
	{
		File root = new File(rootPath);
		return (root.isDirectory() || root.mkdirs()) && root.canWrite();
	}

	/** Shows the library and closes the given activity. */
	public static void openMainScreen(Activity activity)
	{
		preferences.edit().putBoolean("FIRST_RUN", false).apply();
		activity.startActivity(new Intent(activity.getApplicationContext(), ActivityLibrary.class));
		activity.finish();
	}
}
