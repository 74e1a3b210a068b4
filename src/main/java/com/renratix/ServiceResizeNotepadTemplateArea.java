/*
 * Rescales the stored page sizes of one notepad in a background service. It loads the notepad
 * index, sets page 0 to NEW_DIM, fits every other page to the same area, saves the index, and
 * reports progress through progressNotifier. The result text is built in onHandleIntent and posted
 * from onDestroy. If the task is removed, a stop message replaces it.
 */
package com.renratix;

import android.content.Intent;

import com.renratix.trial.R;

import java.io.DataOutputStream;
import java.io.IOException;

import util.BitmapCache;

/**
 * Gives every page of a notepad the area of NEW_DIM, each keeping its own aspect ratio; the
 * template page 0 takes NEW_DIM itself. Only the sizes of the notepad index change: pages and
 * backgrounds are drawn to the page size.
 */
public class ServiceResizeNotepadTemplateArea extends OperationService
{
	private String mainPath;
	private String folderName;

	public ServiceResizeNotepadTemplateArea()
	{
		super("ServiceResizeNotepadTemplateArea");
	}

	/** Main path, then the notepad's folder name, so that the library chooses it again. */
	@Override void writeState(DataOutputStream out)
	{
		try
		{
			out.writeUTF(mainPath);
			out.writeUTF(folderName);
		}
		catch (IOException e) { }
	}

	@Override public void onDestroy()
	{
		// Storing the text as the final message as well means a later showResult(null) still posts
		// this result.
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		String operationName = getString(R.string.resizing_pages);
		progressNotifier.setTitle(operationName);
		progressNotifier.showProgress(1, operationName);
		progressNotifier.show();

		mainPath = intent.getStringExtra("MAIN_PATH");
		folderName = intent.getStringExtra("DESTINATION_NOTEPAD_FOLDER_NAME");
		String notepadPath = intent.getStringExtra("NOTEPAD_PATH");
		int[] newSize = intent.getIntArrayExtra("NEW_DIM");
		// Everything that can fail, including a missing NEW_DIM extra, sits inside the try, so any
		// exception becomes the result message rather than ending the service.
		try
		{
			NotepadInfo notepad = NotepadInfo.load(notepadPath + "notepad");
			// The cast makes the product a float, so large sizes such as 50000 by 50000 cannot
			// overflow int before the area reaches fitDimensions.
			float area = (float) newSize[0] * newSize[1];
			// Page 0 counts as one step, so a notepad with 4 pages gets a maximum of 5, and the
			// loop reports 2 through 5.
			progressNotifier.setMax(notepad.pageCount + 1);
			notepad.pageWidths[0] = newSize[0];
			notepad.pageHeights[0] = newSize[1];
			for (int pageNo = 1; pageNo <= notepad.pageCount; pageNo++)
			{
				int[] size = BitmapCache.fitDimensions(notepad.pageWidths[pageNo], notepad.pageHeights[pageNo], area);
				// A result with a zero or negative side leaves that page at its old size.
				if (size[0] > 0 && size[1] > 0)
				{
					notepad.pageWidths[pageNo] = size[0];
					notepad.pageHeights[pageNo] = size[1];
				}
				progressNotifier.setProgress(pageNo + 1);
			}
			NotepadInfo.save(notepad, notepadPath + "notepad");
			succeeded = true;
			// The count reported includes page 0.
			resultMessage = getString(R.string.pages_resized, notepad.pageCount + 1);
		}
		catch (Exception e)
		{
			resultMessage = getString(R.string.exception_occurred, e.toString());
		}
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		resultMessage = getString(R.string.operation_stopped);
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onTaskRemoved(rootIntent);
	}
}
