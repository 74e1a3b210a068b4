/*
 * Inserts a number of new pages into a notepad folder as a background operation that reports
 * progress through a notification. Existing page files from the insertion index up are renamed
 * upward to open a gap, and the gap is filled with copies of a reference page's background and
 * thumbnail. The stored page sizes, page count and selected page are then rebuilt to match before
 * the notepad record is saved. The final message is shown when the service is destroyed, or
 * replaced by a stop notice when its task is removed.
 */
package com.renratix;

import android.content.Intent;

import files.FileUtils;
import com.renratix.trial.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ServiceAddPages extends OperationService
{
	private String mainPath;
	private File notepadFile;
	private int positionIndex;

    public ServiceAddPages()
    {
        super("ServiceAddPages");
    }

    /**
     * Writes the main path, the notepad folder name with a trailing slash and the insertion index,
     * in that order; these private fields are set only inside onHandleIntent.
     */
    @Override void writeState(DataOutputStream out)
    {
    	try
    	{
            out.writeUTF(mainPath);
            out.writeUTF(notepadFile.getName() + "/");
    		out.writeInt(positionIndex);
    	}
    	catch (IOException e) { }
    }

	@Override public void onDestroy()
	{
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onDestroy();
	}

    @Override protected void onHandleIntent(Intent intent)
    {
		String operationName = getString(R.string.adding_pages);
		progressNotifier.setTitle(operationName);
		progressNotifier.showProgress(1, operationName);
		progressNotifier.show();

		mainPath = intent.getStringExtra("MAIN_PATH");

		String notepadFilePath = intent.getStringExtra("NOTEPAD_PATH");
		notepadFile = new File(notepadFilePath);
		positionIndex = intent.getIntExtra("POSITION_INDEX",0);
		int numberOfPagesToAdd = intent.getIntExtra("NUMBER_OF_PAGES_TO_ADD",0);

		int progress = 0;
		try
		{
			NotepadInfo tempNotepad = NotepadInfo.load(notepadFilePath + "/notepad");
			File backgroundFile, thumbnailFile;
			// Pages are numbered 0 to pageCount inclusive, so pageCount - positionIndex + 1 pages
			// are moved, plus one step per new page; e.g. pageCount 3, positionIndex 1 and two new
			// pages give a maximum of 5.
			progressNotifier.setMax(tempNotepad.pageCount - positionIndex + numberOfPagesToAdd + 1);
			// Renaming runs from the last page down so each target number, pageNo +
			// numberOfPagesToAdd, is already vacated; going upward would overwrite pages not yet
			// moved.
			for (int pageNo = tempNotepad.pageCount; pageNo >= positionIndex; pageNo--)
			{
				progress++;
				progressNotifier.setProgress(progress);

				// a failure while moving one page skips the rest of that page
				try
				{
					FileUtils.moveFile(new File(notepadFilePath + "page" + pageNo),
						new File(notepadFilePath + "page" + (pageNo + numberOfPagesToAdd)));
					FileUtils.moveFile(new File(notepadFilePath + "background" + pageNo),
						new File(notepadFilePath + "background" + (pageNo + numberOfPagesToAdd)));
					// The trailing dash keeps the prefix for page 1 from matching resources of
					// page 11; the rest of each resource name is kept under the new page number.
					final String namePart = "resource" + pageNo + "-";
					ArrayList<File> list = new ArrayList<File>(Arrays.asList(
						new File(notepadFilePath).listFiles(new FilenameFilter()
						{
						    public boolean accept(File dir, String name)
						    {
						        return name.startsWith(namePart);
						    }
						})));
					int numberOfResources = list.size();
					for (int resourceNumber = 0; resourceNumber < numberOfResources; resourceNumber++)
					{
						File destinationFile = new File(notepadFilePath + "resource" + (pageNo + numberOfPagesToAdd) + 
							"-" + list.get(resourceNumber).getName().replaceFirst(namePart, ""));
						FileUtils.moveFile(list.get(resourceNumber), destinationFile);
					}
					FileUtils.moveFile(new File(notepadFilePath + "thumbnail" + pageNo),
						new File(notepadFilePath + "thumbnail" + (pageNo + numberOfPagesToAdd)));
				}
				catch (Exception e) { }
			}
			for (int newPageNo = 0; newPageNo < numberOfPagesToAdd; newPageNo++)
			{
				progress++;
				progressNotifier.setProgress(progress);
				
				try
				{
					// The reference is the old page 0, which sits at index numberOfPagesToAdd
					// after the shift when inserting at the front and stays at 0 otherwise.
					backgroundFile = new File(notepadFilePath + "background" + (positionIndex == 0 ? numberOfPagesToAdd : 0));
					FileUtils.copyFile(backgroundFile, 
						new File(notepadFilePath + "background" + (positionIndex + newPageNo)));
					thumbnailFile = new File(notepadFilePath + "thumbnail" + (positionIndex == 0 ? numberOfPagesToAdd : 0));
					FileUtils.copyFile(thumbnailFile,
						new File(notepadFilePath + "thumbnail" + (positionIndex + newPageNo)));
				}
				catch (Exception e) { }
			}

			// The new size arrays hold the pages before the gap unchanged, then the new pages with
			// the old page 0's size, then the moved pages shifted by numberOfPagesToAdd.
			int[] widthList = new int[tempNotepad.pageCount + numberOfPagesToAdd + 1];
			int[] heightList = new int[tempNotepad.pageCount + numberOfPagesToAdd + 1];
			for (int pageNo = 0; pageNo < positionIndex; pageNo++)
			{
				widthList[pageNo] = tempNotepad.pageWidths[pageNo];
				heightList[pageNo] = tempNotepad.pageHeights[pageNo];
			}
			for (int newPageNo = 0; newPageNo < numberOfPagesToAdd; newPageNo++)
			{
				widthList[positionIndex + newPageNo] = tempNotepad.pageWidths[0];
				heightList[positionIndex + newPageNo] = tempNotepad.pageHeights[0];
			}
			for (int pageNo = positionIndex; pageNo <= tempNotepad.pageCount; pageNo++)
			{
				widthList[pageNo + numberOfPagesToAdd] = tempNotepad.pageWidths[pageNo];
				heightList[pageNo + numberOfPagesToAdd] = tempNotepad.pageHeights[pageNo];
			}
			tempNotepad.pageWidths = widthList;
			tempNotepad.pageHeights = heightList;
			tempNotepad.pageCount = tempNotepad.pageCount + numberOfPagesToAdd;
			// The selected page follows its content when the insertion moved it.
			if (tempNotepad.selectedPage >= positionIndex)
				tempNotepad.selectedPage += numberOfPagesToAdd;
			
			NotepadInfo.save(tempNotepad, notepadFilePath + "/notepad");
			succeeded = true;
			if (numberOfPagesToAdd > 1)
				resultMessage = getString(R.string.pages_added, numberOfPagesToAdd);
			else
				resultMessage = getString(R.string.page_added);
			succeeded = true;
		}
		catch (Exception e)
		{
			resultMessage = getString(R.string.exception_occurred, e.toString());
		}
    }

    /**
     * Removing the task replaces whatever result was set with a stopped notice before the
     * notification shows it.
     */
    @Override public void onTaskRemoved(Intent rootIntent)
    {
		resultMessage = getString(R.string.operation_stopped);
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onTaskRemoved(rootIntent);
    }
}
