/*
 * Copies chosen pages of one notepad into another at a given index as a background operation with
 * notification progress. The pages are first copied into a temporary folder. Destination pages
 * from the index up are then renamed upward to open a gap, and the staged pages are moved into it.
 * The page sizes, page count and selected page of the destination record are rebuilt before it is
 * saved. A shared copy-in-progress flag is set while this runs and cleared when the service is
 * destroyed or its task removed.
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
import java.util.List;

public class ServiceCopyPages extends OperationService
{
	private String destinationFolderName;
	private int firstPageIndex;
	private String mainPath;

	public ServiceCopyPages()
	{
		super("ServiceCopyPages");
	}

	/**
	 * Writes the main path, destination folder name and first page index in that order; all three
	 * are set at the start of onHandleIntent.
	 */
	@Override void writeState(DataOutputStream out)
	{
		try
		{
			out.writeUTF(mainPath);
			out.writeUTF(destinationFolderName);
			out.writeInt(firstPageIndex);
		}
		catch (IOException e) { }
	}

	/**
	 * Copies the page, background, resource and thumbnail files of one page to a new page number,
	 * each in its own try, so a missing or failing file leaves the others to be copied.
	 */
	void copyPage(int sourcePageNo, int destinationPageNo, String notepadFilePath, String destinationNotepadFilePath)
	{
		File file = new File(notepadFilePath + "page" + sourcePageNo);
		File destinationFile = new File(destinationNotepadFilePath + "page" + destinationPageNo);
		try { FileUtils.copyFile(file, destinationFile); } catch (Exception e) { }
		file = new File(notepadFilePath + "background" + sourcePageNo);
		destinationFile = new File(destinationNotepadFilePath + "background" + destinationPageNo);
		try { FileUtils.copyFile(file, destinationFile); } catch (Exception e) { }
		// Resources are matched by the prefix resource<number>- and renamed with the new number
		// while keeping their suffix; the dash keeps page 1 from matching page 11.
		final String namePart = "resource" + sourcePageNo + "-";
		List<File> list = new ArrayList<File>(Arrays.asList(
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
			destinationFile = new File(destinationNotepadFilePath + "resource" + destinationPageNo +
				"-" + list.get(resourceNumber).getName().replaceFirst(namePart, ""));
			try { FileUtils.copyFile(list.get(resourceNumber), destinationFile); } catch (Exception e) { }
		}
		file = new File(notepadFilePath + "thumbnail" + sourcePageNo);
		destinationFile = new File(destinationNotepadFilePath + "thumbnail" + destinationPageNo);
		try { FileUtils.copyFile(file, destinationFile); } catch (Exception e) { }
	}

	/**
	 * Uses the same file set and naming as copyPage, but the files are moved, so the source page
	 * is left without them.
	 */
	void movePage(int sourcePageNo, int destinationPageNo, String notepadFilePath, String destinationNotepadFilePath)
	{
		File file = new File(notepadFilePath + "page" + sourcePageNo);
		File destinationFile = new File(destinationNotepadFilePath + "page" + destinationPageNo);
		try { FileUtils.moveFile(file, destinationFile); } catch (Exception e) { }
		file = new File(notepadFilePath + "background" + sourcePageNo);
		destinationFile = new File(destinationNotepadFilePath + "background" + destinationPageNo);
		try { FileUtils.moveFile(file, destinationFile); } catch (Exception e) { }
		final String namePart = "resource" + sourcePageNo + "-";
		List<File> list = new ArrayList<File>(Arrays.asList(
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
			destinationFile = new File(destinationNotepadFilePath + "resource" + destinationPageNo +
				"-" + list.get(resourceNumber).getName().replaceFirst(namePart, ""));
			try { FileUtils.moveFile(list.get(resourceNumber), destinationFile); } catch (Exception e) { }
		}
		file = new File(notepadFilePath + "thumbnail" + sourcePageNo);
		destinationFile = new File(destinationNotepadFilePath + "thumbnail" + destinationPageNo);
		try { FileUtils.moveFile(file, destinationFile); } catch (Exception e) { }
	}

	@Override public void onDestroy()
	{
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		AppSettings.setCopyInProgress(false);
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		String operationName = getString(R.string.copying_pages);
		progressNotifier.setTitle(operationName);
		progressNotifier.showProgress(1, operationName);
		progressNotifier.show();

		mainPath = intent.getStringExtra("MAIN_PATH");
		destinationFolderName = intent.getStringExtra("DESTINATION_NOTEPAD_FOLDER_NAME");
		String destinationNotepadFilePath = intent.getStringExtra("DESTINATION_NOTEPAD_PATH");
		String notepadFilePath = intent.getStringExtra("SOURCE_NOTEPAD_PATH");
		int[] pagesArray = intent.getIntArrayExtra("PAGES");
		// Staged copies are numbered 0 upward in the order of PAGES, whatever their source
		// numbers.
		int destinationPageNo = 0;
		firstPageIndex = intent.getIntExtra("FIRST_PAGE_INDEX",0);
		int numberOfPagesToCopy = pagesArray.length;

		int progress;
		try
		{
			NotepadInfo notepad = NotepadInfo.load(notepadFilePath + "notepad");
			NotepadInfo destinationNotepad = NotepadInfo.load(destinationNotepadFilePath + "notepad");
			// An insertion at or before the selected page pushes it back by the number of copied
			// pages.
			if (firstPageIndex <= destinationNotepad.selectedPage)
				destinationNotepad.selectedPage += pagesArray.length;

			String tempPath = AppSettings.tempPath;
			AppSettings.setCopyInProgress(true);
			List<Integer> pageWidths = new ArrayList<Integer>();
			List<Integer> pageHeights = new ArrayList<Integer>();
			progressNotifier.setMax(numberOfPagesToCopy * 2 + destinationNotepad.pageCount - firstPageIndex);
			progress = 0;
			// Staging into the temporary folder reads every source page before any destination
			// page is renamed, which keeps the sources intact when both notepads are the same.
			for (int pageNo : pagesArray)
			{
				progress++;
				progressNotifier.setProgress(progress);
				copyPage(pageNo, destinationPageNo, notepadFilePath, tempPath);
				pageWidths.add(notepad.pageWidths[pageNo]);
				pageHeights.add(notepad.pageHeights[pageNo]);
				destinationPageNo++;
			}

			int lastPageNo = destinationNotepad.pageCount;
			destinationNotepad.pageCount += numberOfPagesToCopy;
			List<Integer> widthList = new ArrayList<Integer>();
			List<Integer> heightList = new ArrayList<Integer>();
			// The size lists are rebuilt as the destination pages before the index, then the
			// copied pages' sizes in PAGES order, then the remaining destination pages; e.g.
			// destination pages 0 to 2, index 1 and two copies give 0, c0, c1, 1, 2.
			for (int pageNo = 0; pageNo < firstPageIndex; pageNo++)
			{
				widthList.add(destinationNotepad.pageWidths[pageNo]);
				heightList.add(destinationNotepad.pageHeights[pageNo]);
			}
			for (int sourceIndex = 0; sourceIndex < numberOfPagesToCopy; sourceIndex++)
			{
				widthList.add(pageWidths.get(sourceIndex));
				heightList.add(pageHeights.get(sourceIndex));
			}
			// pageCount has already grown, so pageCount - numberOfPagesToCopy is the old last
			// page, which the <= includes.
			for (int pageNo = firstPageIndex; pageNo <= destinationNotepad.pageCount - numberOfPagesToCopy; pageNo++)
			{
				widthList.add(destinationNotepad.pageWidths[pageNo]);
				heightList.add(destinationNotepad.pageHeights[pageNo]);
			}
			destinationNotepad.pageWidths = new int[destinationNotepad.pageCount + 1];
			destinationNotepad.pageHeights = new int[destinationNotepad.pageCount + 1];
			for (int pageNo = 0; pageNo <= destinationNotepad.pageCount; pageNo++)
			{
				destinationNotepad.pageWidths[pageNo] = widthList.get(pageNo);
				destinationNotepad.pageHeights[pageNo] = heightList.get(pageNo);
			}
			// Renaming from the last page down keeps each target number free until it is used; the
			// staged pages then fill firstPageIndex onward.
			for (int pageNo = lastPageNo; pageNo >= firstPageIndex; pageNo--)
			{
				movePage(pageNo, pageNo + numberOfPagesToCopy, destinationNotepadFilePath, destinationNotepadFilePath);
				progress++;
				progressNotifier.setProgress(progress);
			}

			destinationPageNo = 0;
			for (int pageNo = 0; pageNo < numberOfPagesToCopy; pageNo++)
			{
				movePage(pageNo, firstPageIndex + destinationPageNo, tempPath, destinationNotepadFilePath);
				progress++;
				progressNotifier.setProgress(progress);
				destinationPageNo++;
			}
			NotepadInfo.save(destinationNotepad, destinationNotepadFilePath + "notepad");
		}
		catch (Exception e)
		{
			resultMessage = getString(R.string.exception_occurred, e.toString());
			return;
		}
		succeeded = true;
		if (numberOfPagesToCopy > 1)
			resultMessage = getString(R.string.pages_copied, numberOfPagesToCopy);
		else
			resultMessage = getString(R.string.page_copied);
		succeeded = true;
	}

    /**
     * Replaces the result with a stopped notice and clears the shared copy flag, as onDestroy also
     * does.
     */
    @Override public void onTaskRemoved(Intent rootIntent)
    {
		resultMessage = getString(R.string.operation_stopped);
		progressNotifier.setFinalMessage(resultMessage);
		progressNotifier.showResult(resultMessage);
		AppSettings.setCopyInProgress(false);
		super.onTaskRemoved(rootIntent);
    }
}
