/*
 * Deletes each folder path from the intent in order as a background operation, advancing a
 * notification's progress after each one and reporting a count or the first exception when done;
 * removing the task replaces the result with a stopped notice.
 */
package com.renratix;

import android.content.Intent;

import files.FileUtils;
import com.renratix.trial.R;

import java.io.File;

public class ServiceDeleteFolders extends OperationService
{
	public ServiceDeleteFolders()
	{
		super("ServiceDeleteFolders");
	}

	@Override public void onDestroy()
	{
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		String operationName = getString(R.string.deletion_of_the_files);
		progressNotifier.setTitle(operationName);
		progressNotifier.showProgress(1, operationName);
		progressNotifier.show();

		String[] pathArray = intent.getStringArrayExtra("FOLDER_PATHS");
		int numberOfStores = pathArray.length;
		try
		{
			progressNotifier.setMax(numberOfStores);
			// The first deletion that throws ends the loop, so later paths are not attempted and
			// no success count is reported.
			for (int index = 0; index < numberOfStores; index++)
			{
				FileUtils.deleteFile(new File(pathArray[index]));
				progressNotifier.setProgress(index + 1);
			}
		}
		catch (Exception e)
		{
			resultMessage = getString(R.string.exception_occurred, e.toString());
			return;
		}
		succeeded = true;
		// A single path, or an empty array, gets the singular message.
		if (numberOfStores > 1)
			resultMessage = getString(R.string.objects_deleted, numberOfStores);
		else
			resultMessage = getString(R.string.object_deleted);
    }

    @Override public void onTaskRemoved(Intent rootIntent)
    {
		resultMessage = getString(R.string.operation_stopped);
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onTaskRemoved(rootIntent);
    }
}
