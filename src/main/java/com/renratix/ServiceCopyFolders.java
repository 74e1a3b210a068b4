/*
 * Copies a set of notepads and ordinary folders into a destination folder as a background
 * operation, reporting progress and a summary through a notification. A notepad gets a fresh
 * unique folder name and a new creation time in its copied record. A plain folder is copied under
 * a unique variant of its name, and each notepad found inside the copy has its creation time
 * reset. Folders that would land inside themselves are skipped and listed in the result message.
 */
package com.renratix;

import android.content.Intent;

import files.FileUtils;
import com.renratix.trial.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceCopyFolders extends OperationService
{
	public ServiceCopyFolders()
	{
		super("ServiceCopyFolders");
	}

	/**
	 * Walks the tree below sourceFile: the filter returns true only for subdirectories with no
	 * loadable notepad record, so those are recursed into, while each notepad folder adds its path
	 * and is not descended.
	 */
	private void collectNotepadPaths(File sourceFile, List<String> notepadPathList)
	{
		List<File> children = new ArrayList<File>(Arrays.asList(sourceFile.listFiles(new FilenameFilter()
		{
		    public boolean accept(File dir, String filename)
		    {
		    	File file = new File(dir.getAbsolutePath() + "/" + filename);
		    	if (file.isDirectory())
		    	{
		    		try
		    		{
		    			NotepadInfo notepad = NotepadInfo.load(file.getAbsolutePath()+"/notepad");
		    			// The path is built from the stored folderName rather than the directory's
		    			// own name, and a record that fails to load marks the directory as a plain
		    			// folder.
		    			notepadPathList.add(dir.getAbsolutePath() + "/" + notepad.folderName);
		    		}
		    		catch (Exception e) { return true; }
		    	}
		    	return false;
		    }
		})));
		for (File child : children) collectNotepadPaths(child, notepadPathList);
	}

	@Override public void onDestroy()
	{
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onDestroy();
	}

    @Override protected void onHandleIntent(Intent intent)
    {
		String operationName = getString(R.string.copy_of_the_files);
		progressNotifier.setTitle(operationName);
		progressNotifier.showProgress(1, operationName);
		progressNotifier.show();

		String[] sourcePathArray = intent.getStringArrayExtra("SOURCE_PATHS");
		String destinationPath = intent.getStringExtra("DESTINATION_PATH");
		boolean[] isNotepadArray = intent.getBooleanArrayExtra("IS_NOTEPAD");

		List<String> sourcePathPagesCannotBeCopied = new ArrayList<String>();
		int numberOfStores = sourcePathArray.length;
		progressNotifier.setMax(numberOfStores);
		int progress = 0;
		try
		{
			File destinationFolder = new File(destinationPath);
			File sourceFile;
			List<String> notepadPathList = new ArrayList<String>();
			for (int index = 0; index < numberOfStores; index++)
			{
				// The two arrays are parallel, so IS_NOTEPAD must have at least as many entries as
				// SOURCE_PATHS.
				if (isNotepadArray[index])
				{
					NotepadInfo notepad = NotepadInfo.load(sourcePathArray[index]+"/notepad");
					progressNotifier.setMessage(getString(R.string.copying, notepad.title));

					sourceFile = new File(sourcePathArray[index]);
					File destinationFile = FileUtils.uniqueChild("", destinationFolder);
					// The trailing slash lets the folder name be appended directly to
					// destinationPath when the copied record is saved below.
					notepad.folderName = destinationFile.getName() + "/";
					FileUtils.copyFolder(sourceFile, destinationFile);
					notepad.creationTime = System.currentTimeMillis();
					NotepadInfo.save(notepad, destinationPath + notepad.folderName + "notepad");

					progress++;
					progressNotifier.setProgress(progress);
				}
				else
				{
					sourceFile = new File(sourcePathArray[index]);
					File destinationFile = FileUtils.uniqueChild(sourceFile.getName(), destinationFolder);
					// Allows the copy unless the destination is strictly inside the source folder;
					// e.g. copying /n/f into /n/f yields /n/f/f, whose remainder /f contains a
					// slash, so it is listed as not copyable.
					if (!(destinationFile.getAbsolutePath() + "/").startsWith(sourceFile.getAbsolutePath() + "/") ||
						!destinationFile.getAbsolutePath().substring(sourceFile.getAbsolutePath().length()).contains("/"))
					{
						progressNotifier.setMessage(getString(R.string.copying, sourceFile.getName()));
						FileUtils.copyFolder(sourceFile, destinationFile);
		
						notepadPathList.clear();
						collectNotepadPaths(destinationFile, notepadPathList);
						for (String notepadPath : notepadPathList)
						{
							NotepadInfo notepad;
							try
							{
								// Each collected path ends with the folder name's trailing slash,
								// so appending notepad reaches the record; records that fail to
								// load or save are passed over.
								notepad = NotepadInfo.load(notepadPath+"notepad");
								notepad.creationTime = System.currentTimeMillis();
								NotepadInfo.save(notepad, notepadPath+"notepad");
							}
							catch (Exception e) { }
						}
						progress++;
						progressNotifier.setProgress(progress);
					}
					else
						sourcePathPagesCannotBeCopied.add(sourceFile.getName());
				}
			}
		}
		catch (Exception e)
		{
			resultMessage = getString(R.string.exception_occurred, e.toString());
			return;
		}
		succeeded = true;
		resultMessage = "";
		// Example: three sources with one skipped give a not-possible line followed by the count
		// message for 2; if every source was skipped, only the not-possible lines remain, with the
		// final newline trimmed.
		int numberOfNotCopied = sourcePathPagesCannotBeCopied.size();
		if (numberOfNotCopied > 0)
		{
			for (int index = 0; index < numberOfNotCopied; index++)
				resultMessage += getString(R.string.copy_not_possible, sourcePathPagesCannotBeCopied.get(index)) + "\n";
			if (numberOfStores - numberOfNotCopied > 0)
			{
				if (numberOfStores - numberOfNotCopied > 1)
					resultMessage += getString(R.string.objects_copied, numberOfStores - numberOfNotCopied);
				else
					resultMessage += getString(R.string.object_copied);
			} else
				resultMessage = resultMessage.substring(0, resultMessage.length() - 1);
		}
		else if (numberOfStores > 1)
			resultMessage = getString(R.string.objects_copied, numberOfStores);
		else
			resultMessage = getString(R.string.object_copied);
    }

    @Override public void onTaskRemoved(Intent rootIntent)
    {
		resultMessage = getString(R.string.operation_stopped);
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		super.onTaskRemoved(rootIntent);
    }
}
