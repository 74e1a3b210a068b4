package com.renratix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renratix.trial.R;

import java.io.File;

/** The library screen: the notepads and folders of the notes directory. */
public class ActivityLibrary extends AppCompatActivity
{
	public static final String MIGRATE_TO_APP_SPECIFIC_STORAGE = "MIGRATE_TO_APP_SPECIFIC_STORAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!AppSettings.isInitialized(this))
			AppSettings.initialize(this);
		if (MIGRATE_TO_APP_SPECIFIC_STORAGE.equals(getIntent().getAction()))
			migrateToAppSpecificStorage();
		setContentView(R.layout.activity_library);
	}

	/** Moves the notes from the old shared-storage directory into app-specific storage. */
	void migrateToAppSpecificStorage()
	{
		File legacy = AppSettings.legacyNotesDirectory();
		File root = new File(AppSettings.rootPath);
		root.mkdirs();
		File[] children = legacy.listFiles();
		if (children != null)
			for (File child : children)
				child.renameTo(new File(root, child.getName()));
		legacy.delete();
	}
}
