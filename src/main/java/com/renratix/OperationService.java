/*
 * Common lifecycle of background jobs run as IntentService work. onCreate makes sure AppSettings
 * is ready, a subclass sets resultMessage and succeeded while it works, and onDestroy sends the
 * OPERATION_FINISHED broadcast carrying them.
 */
package com.renratix;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Base of the background operations: a notification for progress and result, and when the
 * operation ends a broadcast to the library with the result and, on success, what changed.
 */
public abstract class OperationService extends IntentService
{
	public static final String OPERATION_FINISHED = "com.renratix.OPERATION_FINISHED";

	ProgressNotifier progressNotifier;
	String resultMessage;
	boolean succeeded;

	public OperationService(String name)
	{
		super(name);
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// The service may run when AppSettings has not been set up, so it initialises the settings
		// itself.
		if (!AppSettings.isInitialized(this))
			AppSettings.initialize(this);
		progressNotifier = new ProgressNotifier(this);
	}

	/** Writes what the operation changed (main path, notepad folder...) for the library. */
	void writeState(DataOutputStream out) { }

	@Override public void onDestroy()
	{
		// setPackage limits the broadcast to this app. STATE is added only on success, and it is
		// empty unless the subclass overrides writeState.
		Intent result = new Intent(OPERATION_FINISHED).setPackage(getPackageName());
		result.putExtra("MESSAGE", resultMessage);
		result.putExtra("SUCCEEDED", succeeded);
		if (succeeded)
		{
			ByteArrayOutputStream state = new ByteArrayOutputStream();
			writeState(new DataOutputStream(state));
			result.putExtra("STATE", state.toByteArray());
		}
		sendBroadcast(result);
		super.onDestroy();
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		// Removing the task stops the service, so onDestroy still sends a result; succeeded is
		// false unless the work already set it.
		stopSelf();
	}
}
