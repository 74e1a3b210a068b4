/*
 * Packs one or more notebooks into a ZIP streamed to a content URI, together with a binary
 * backup_info index that is itself stored as the last entry. onHandleIntent reads the intent
 * extras, opens the ZIP and writes header fields into backup_info in the temp directory. It then
 * calls writeNotepad for each notebook and reads back the shared fields writeNotepad fills (page
 * sizes and renamed resource names) before the next call. Files referenced by page items are
 * gathered into a fonts folder and zipped after every notebook. When page indices are given, only
 * the first notebook is exported, with its pages renumbered from 1. On success the service either
 * sets a summary message or opens a share chooser; onDestroy and onTaskRemoved show the result and
 * call AppSettings.tempDir(false).
 */
package com.renratix;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.renratix.trial.R;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import files.FileUtils;
import util.DefaultOptions;
import util.StreamUtils;

public class ServiceExportZIP extends OperationService {

    /**
     * Staging directory for the fonts folder, backup_info and notepad_temp; onHandleIntent uses
     * its path as oldPath, which differs from the per-notebook source paths.
     */
    private final File tempDir;
    /**
     * Set by each writeNotepad call: index 0 holds the notebook's entry 0, and indices 1..n hold
     * the exported pages in output order; selection mode reads them afterwards for the trimmed
     * notepad.
     */
    private int[] pageWidths;
    private int[] pageHeights;
    /**
     * Renamed resource names from the most recent writeNotepad call; cleared at the start of each
     * call, so the caller must write them out before exporting the next notebook.
     */
    private final List<String> resourceNames = new ArrayList<>();
    /**
     * Running page count across every notebook of one export, fed to the progress bar whose
     * maximum is TOTAL_NUMBER_OF_PAGES.
     */
    private int pagesDone;

    public ServiceExportZIP() {
        super("ServiceExportZIP");

        tempDir = AppSettings.tempDir(true);
        pagesDone = 0;
    }

    /**
     * Copies one notebook's files into ZIP entries under path, renumbering exported pages 1..n in
     * output order; oldPath is a prefix that file names are appended to directly, so it must end
     * with a separator. Both branches walk pages the same way and differ in which per-page files
     * are required; the first missing required file or I/O error throws out of the whole export.
     */
    private void writeNotepad(NotepadInfo notebook,
                              String oldPath,
                              String path,
                              ZipOutputStream outputStream,
                              File fontsFolder,
                              int[] pageSelection) throws IOException {
        final EditorState editorState = new EditorState();
        int numberOfPages;
        int[] pageIndeces;

        resourceNames.clear();
        // Example: pageSelection {3, 5} gives numberOfPages 2, pageWidths[1] =
        // notebook.pageWidths[3] and pageWidths[2] = notebook.pageWidths[5], with index 0 kept
        // from the notebook.
        if (pageSelection != null) {
            numberOfPages = pageSelection.length;
            pageIndeces = pageSelection;
            pageWidths = new int[numberOfPages + 1];
            pageHeights = new int[numberOfPages + 1];
            for (int i=0; i < numberOfPages; i++) {
                pageWidths[i + 1] = notebook.pageWidths[pageSelection[i]];
                pageHeights[i + 1] = notebook.pageHeights[pageSelection[i]];
            }
            pageWidths[0] = notebook.pageWidths[0];
            pageHeights[0] = notebook.pageHeights[0];
        } else {
            numberOfPages = notebook.pageCount;
            // Without a selection the fields refer to the notebook's own arrays rather than
            // copies, and pageIndeces becomes 1..pageCount, so output numbers equal source
            // numbers.
            pageWidths = notebook.pageWidths;
            pageHeights = notebook.pageHeights;
            pageIndeces = new int[numberOfPages];
            // Pages are numbered from 1
            for (int i=0; i < numberOfPages; i++) pageIndeces[i] = i + 1;
        }
        // PDF notebooks: page k shows PDF page k - 1, so a selection stores a PDF of its pages only,
        // and only background0 is stored, with no per-page backgrounds. Every selected page must
        // have a thumbnail, because a missing one throws and fails the whole export.
        if (notebook.isPdf) {
            File file = new File(oldPath + notebook.title);
            outputStream.putNextEntry(new ZipEntry(path + "/" + notebook.title));
			if (pageSelection == null)
                StreamUtils.copy(new FileInputStream(file), outputStream);
			else
			{
				PDDocument source = PDDocument.load(file, DefaultOptions.defaults());
				PDDocument selected = new PDDocument();
				for (int page : pageSelection)
					selected.importPage(source.getPage(page - 1));
				// The selected PDF is held in memory in full before being written into the entry,
				// so memory use grows with the selection.
				ByteArrayOutputStream pdf = new ByteArrayOutputStream();
				selected.save(pdf);
				selected.close();
				source.close();
				pdf.writeTo(outputStream);
			}
            outputStream.closeEntry();
            for (int i=0; i < numberOfPages; i++) {
                // Progress advances when a page starts, before any of its files are copied.
                pagesDone = pagesDone + 1;
                progressNotifier.setProgress(pagesDone);
                file = new File(oldPath + "page" + pageIndeces[i]);
                if (file.exists()) {
                    // Copy additional files to the fonts folder
                    editorState.setSize(pageWidths[i + 1], pageHeights[i + 1]);
                    editorState.collect(null,
                            null,
                            oldPath + "page" + pageIndeces[i],
                            oldPath,
                            i + 1);
                    // Each file referenced by the page's items is copied into fontsFolder under
                    // its bare name; an existing destination is never overwritten, so across all
                    // notebooks the first file copied under a given name wins.
                    int size = editorState.items.size();
                    for (int j=0; j < size; j++) {
                        File fromFile = new File(editorState.items.get(j).path());
                        if (fromFile.exists()) {
                            File destinationFile = new File(fontsFolder.getAbsolutePath() + "/" + fromFile.getName());
                            if (!destinationFile.exists()) FileUtils.copyFile(fromFile, destinationFile);
                        }
                    }
                    // Write page
                    outputStream.putNextEntry(new ZipEntry(path + "/page" + (i + 1)));
                    StreamUtils.copy(new FileInputStream(file), outputStream);
                    outputStream.closeEntry();
                }
                file = new File(oldPath + "thumbnail" + pageIndeces[i]);
                outputStream.putNextEntry(new ZipEntry(path + "/thumbnail" + (i + 1)));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();

                // Save resource files
                String fileNamePrefix = "resource" + pageIndeces[i] + "-";
                // Resource files for source page k are named "resource<k>-..."; the trailing
                // hyphen keeps page 1's prefix from matching "resource12-" files, and the whole
                // directory is scanned once per page.
                List<File> resourceFiles = new ArrayList<>(Arrays.asList(new File(oldPath)
                        .listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                return s.startsWith(fileNamePrefix);
                            }
                        })));
                int size = resourceFiles.size();
                for (int j=0; j < size; j++) {
                    // Example: source page 5 exported first turns "resource5-photo.png" into
                    // newName "1-photo.png", stored as entry "resource1-photo.png"; replaceFirst
                    // reads the prefix as a regex, but letters, digits and a hyphen match
                    // literally.
                    String newName = (i + 1) + "-" + resourceFiles.get(j).getName().replaceFirst(fileNamePrefix, "");
                    resourceNames.add(newName);
                    outputStream.putNextEntry(new ZipEntry(path + "/resource" + newName));
                    StreamUtils.copy(new FileInputStream(resourceFiles.get(j)), outputStream);
                    outputStream.closeEntry();
                }
            }
            // After the pages come notebook-wide files: here background0 and thumbnail0 must
            // exist, while pens, typewriters and colors are copied only when present.
            file = new File(oldPath + "background0");
            outputStream.putNextEntry(new ZipEntry(path + "/background0"));
            StreamUtils.copy(new FileInputStream(file), outputStream);
            outputStream.closeEntry();
            file = new File(oldPath + "thumbnail0");
            outputStream.putNextEntry(new ZipEntry(path + "/thumbnail0"));
            StreamUtils.copy(new FileInputStream(file), outputStream);
            outputStream.closeEntry();
            file = new File(oldPath + "pens");
            if (file.exists()) {
                outputStream.putNextEntry(new ZipEntry(path + "/pens"));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
            }
            file = new File(oldPath + "typewriters");
            if (file.exists()) {
                outputStream.putNextEntry(new ZipEntry(path + "/typewriters"));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
            }
            file = new File(oldPath + "colors");
            if (file.exists()) {
                outputStream.putNextEntry(new ZipEntry(path + "/colors"));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
            }
        } else {
            // Non-PDF notebooks repeat the page loop, but each page's background is required and
            // its thumbnail is optional.
            for (int i=0; i < numberOfPages; i++) {
                pagesDone = pagesDone + 1;
                progressNotifier.setProgress(pagesDone);
                File file = new File(oldPath + "page" + pageIndeces[i]);
                if (file.exists()) {
                    // Copy additional files to the fonts folder
                    editorState.setSize(pageWidths[i + 1], pageHeights[i + 1]);
                    editorState.collect(null,
                            null,
                            oldPath + "page" + pageIndeces[i],
                            oldPath,
                            i + 1);
                    int size = editorState.items.size();
                    for (int j=0; j < size; j++) {
                        File fromFile = new File(editorState.items.get(j).path());
                        if (fromFile.exists()) {
                            File destinationFile = new File(fontsFolder.getAbsolutePath() + "/" + fromFile.getName());
                            if (!destinationFile.exists()) FileUtils.copyFile(fromFile, destinationFile);
                        }
                    }
                    // Write page
                    outputStream.putNextEntry(new ZipEntry(path + "/page" + (i + 1)));
                    StreamUtils.copy(new FileInputStream(file), outputStream);
                    outputStream.closeEntry();
                }
                // Backgrounds are renumbered like pages, so source background5 exported first
                // becomes background1.
                file = new File(oldPath + "background" + pageIndeces[i]);
                outputStream.putNextEntry(new ZipEntry(path + "/background" + (i + 1)));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
                file = new File(oldPath + "thumbnail" + pageIndeces[i]);
                if (file.exists()) {
                    outputStream.putNextEntry(new ZipEntry(path + "/thumbnail" + (i + 1)));
                    StreamUtils.copy(new FileInputStream(file), outputStream);
                    outputStream.closeEntry();
                }

                // Save resource files
                String fileNamePrefix = "resource" + pageIndeces[i] + "-";
                List<File> resourceFiles = new ArrayList<>(Arrays.asList(new File(oldPath)
                        .listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                return s.startsWith(fileNamePrefix);
                            }
                        })));
                int size = resourceFiles.size();
                for (int j=0; j < size; j++) {
                    String newName = (i + 1) + "-" + resourceFiles.get(j).getName().replaceFirst(fileNamePrefix, "");
                    resourceNames.add(newName);
                    outputStream.putNextEntry(new ZipEntry(path + "/resource" + newName));
                    StreamUtils.copy(new FileInputStream(resourceFiles.get(j)), outputStream);
                    outputStream.closeEntry();
                }
            }
            // In this branch only background0 is required, and thumbnail0 is skipped when absent.
            File file = new File(oldPath + "background0");
            outputStream.putNextEntry(new ZipEntry(path + "/background0"));
            StreamUtils.copy(new FileInputStream(file), outputStream);
            outputStream.closeEntry();
            file = new File(oldPath + "thumbnail0");
            if (file.exists()) {
                outputStream.putNextEntry(new ZipEntry(path + "/thumbnail0"));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
            }
            file = new File(oldPath + "pens");
            if (file.exists()) {
                outputStream.putNextEntry(new ZipEntry(path + "/pens"));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
            }
            file = new File(oldPath + "typewriters");
            if (file.exists()) {
                outputStream.putNextEntry(new ZipEntry(path + "/typewriters"));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
            }
            file = new File(oldPath + "colors");
            if (file.exists()) {
                outputStream.putNextEntry(new ZipEntry(path + "/colors"));
                StreamUtils.copy(new FileInputStream(file), outputStream);
                outputStream.closeEntry();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Shows whatever onHandleIntent left in resultMessage, then calls
        // AppSettings.tempDir(false), the counterpart of the constructor's tempDir(true), before
        // the superclass teardown.
        progressNotifier.setFinalMessage(resultMessage);
        progressNotifier.showResult(resultMessage);
        AppSettings.tempDir(false);

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TOTAL_NUMBER_OF_PAGES serves as the progress maximum and is written to backup_info; a
        // non-null PAGE_INDECES switches to single-notebook page-selection mode.
        int sourcePages = intent.getExtras().getInt("TOTAL_NUMBER_OF_PAGES");
        String[] oldPaths = intent.getExtras().getStringArray("NOTEPAD_PATHS");
        String[] notepadMainPaths = intent.getExtras().getStringArray("NOTEPAD_MAIN_PATH");
        int[] pageIndeces = intent.getExtras().getIntArray("PAGE_INDECES");
        Uri destinationUri = intent.getParcelableExtra("DESTINATION_URI");
        String destinationName = intent.getStringExtra("DESTINATION_NAME");
        boolean sharing = intent.getExtras().getBoolean("SHARING");
        String backupMainPath = intent.getExtras().getString("BACKUP_MAIN_PATH");
        String oldPath = tempDir.getAbsolutePath() + "/";

        // Open notification
        String title = getString(R.string.backup, destinationName);
        progressNotifier.setTitle(title);
        progressNotifier.showProgress(1, title);
        progressNotifier.show();
        progressNotifier.setMax(sourcePages);

        try {
            // The ZIP is streamed straight into the destination URI, with no local copy.
            OutputStream pdfOutputStream = getContentResolver()
                    .openOutputStream(destinationUri);
            ZipOutputStream zipOutputStream = new ZipOutputStream(pdfOutputStream);
            File fontsFolder = new File(oldPath + "fonts");
            // A single fonts folder collects referenced files from every notebook; it is written
            // once at the end.
            fontsFolder.mkdirs();

            // Create backup_info
            File backupInfo = new File(oldPath + "backup_info");
            // backup_info starts with the file header bytes, version code, document count and
            // backup main path; per-notebook records follow.
            backupInfo.createNewFile();
            DataOutputStream writerStream = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(oldPath + "backup_info")));
            writerStream.write(AppSettings.fileHeader);
            writerStream.writeInt(AppSettings.versionCode);
            int numberOfDocuments = oldPaths.length;
            writerStream.writeInt(numberOfDocuments);
            writerStream.writeUTF(backupMainPath);
            final NotepadInfo[] notepads = new NotepadInfo[numberOfDocuments];
            final String[] newPaths = new String[numberOfDocuments];

            // Only the first entry of each path array is used in this branch.
            if (pageIndeces != null) {
                // Only one notepad can be copied
                // Read notepad info
                notepads[0] = NotepadInfo.load(oldPaths[0] + "notepad");

                // Notify user
                progressNotifier.setMessage(getString(R.string.processing, notepads[0].title));

                // Write the pages and resources of this notepad
                newPaths[0] = "/notes/" + notepadMainPaths[0].substring(1) + notepads[0].folderName;
                // substring(1) drops the leading slash of the main path, so "/Work/" yields
                // "/notes/Work/" followed by the folder name; with one notebook this branch writes
                // the same record order as the full branch.
                writerStream.writeUTF(newPaths[0]);
                writerStream.writeUTF(notepadMainPaths[0]);
                writerStream.writeInt(sourcePages);
                writeNotepad(notepads[0],
                        oldPaths[0],
                        newPaths[0],
                        zipOutputStream,
                        fontsFolder,
                        pageIndeces);

                // Create a notepad_temp
                NotepadInfo newNotepad = new NotepadInfo(notepads[0]);
                // Must follow writeNotepad, because pageWidths and pageHeights are filled there;
                // the copy keeps the folder name but takes a new creation time, the selection's
                // page count and the last exported page as the selected page.
                newNotepad.folderName = notepads[0].folderName;
                newNotepad.creationTime = System.currentTimeMillis();
                newNotepad.pageCount = pageIndeces.length;
                newNotepad.selectedPage = pageIndeces.length;
                newNotepad.pageHeights = pageHeights;
                newNotepad.pageWidths = pageWidths;
                // notepad_temp is a scratch file in the temp directory, overwritten for each
                // notebook, and its bytes become the "<newPath>/notepad" entry.
                NotepadInfo.save(newNotepad, oldPath + "notepad_temp");

                // Write notepad_temp
                File file = new File(oldPath + "notepad_temp");
                zipOutputStream.putNextEntry(new ZipEntry(newPaths[0] + "/notepad"));
                StreamUtils.copy(new FileInputStream(file), zipOutputStream);
                zipOutputStream.closeEntry();

                // Write the number of pages
                writerStream.writeInt(pageIndeces.length);

                // Write resource file names
                int size = resourceNames.size();
                // resourceNames still holds the names from the writeNotepad call just above,
                // matching the resource entries it created.
                writerStream.writeInt(size);
                for (int i=0; i < size; i++) {
                    writerStream.writeUTF(resourceNames.get(i));
                }
            } else {
                // All path pairs come first, then sourcePages, then each notebook's page count and
                // resource names in the same order, so a reader matches records by position.
                for (int i = 0; i < numberOfDocuments; i++) {
                    // Read notepad info
                    notepads[i] = NotepadInfo.load(oldPaths[i] + "notepad");

                    // Write the paths of the notepad
                    newPaths[i] = "/notes/" + notepadMainPaths[i].substring(1) + notepads[i].folderName;
                    writerStream.writeUTF(newPaths[i]);
                    writerStream.writeUTF(notepadMainPaths[i]);
                }
                writerStream.writeInt(sourcePages);

                // Write all notepads, and resources
                for (int i = 0; i < numberOfDocuments; i++) {
                    // Notify user
                    progressNotifier.setMessage(getString(R.string.processing, notepads[i].title));

                    // Write a notepad and its pages and resources
                    writeNotepad(notepads[i], oldPaths[i], newPaths[i], zipOutputStream, fontsFolder, null);

                    // Write notepad info
                    NotepadInfo.save(notepads[i], oldPath + "notepad_temp");
                    File file = new File(oldPath + "notepad_temp");
                    zipOutputStream.putNextEntry(new ZipEntry(newPaths[i] + "/notepad"));
                    StreamUtils.copy(new FileInputStream(file), zipOutputStream);
                    zipOutputStream.closeEntry();

                    // Write the number of pages
                    writerStream.writeInt(notepads[i].pageCount);

                    // Write resource file names
                    int size = resourceNames.size();
                    writerStream.writeInt(size);
                    for (int j = 0; j < size; j++) {
                        writerStream.writeUTF(resourceNames.get(j));
                    }
                }
            }

            // Write fonts/*
            File[] fontFiles = fontsFolder.listFiles();
            // The font count and names follow all notebook records, and their entries sit at the
            // ZIP root under "/fonts/".
            writerStream.writeInt(fontFiles.length);
            for (File fontFile : fontFiles) {
                String fontName = fontFile.getName();
                writerStream.writeUTF(fontName);
                zipOutputStream.putNextEntry(new ZipEntry("/fonts/" + fontName));
                StreamUtils.copy(new FileInputStream(fontFile), zipOutputStream);
                zipOutputStream.closeEntry();
            }

            // Closing flushes the buffered stream to disk; copying backup_info before this would
            // miss the buffered bytes.
            writerStream.close();
            // Write backup_info
            zipOutputStream.putNextEntry(new ZipEntry("/backup_info"));
            StreamUtils.copy(new FileInputStream(new File(oldPath + "backup_info")), zipOutputStream);
            zipOutputStream.closeEntry();
            // Closing the ZIP writes its central directory and closes the URI stream.
            zipOutputStream.close();
        } catch (Exception e) {
            // Any exception, including a missing required file, ends the export here with
            // succeeded left unset.
            resultMessage = getString(R.string.backup_failed);
            return;
        }

        // Example: one document of 3 pages uses backup_pages_document with 3 and the name; two
        // documents use backup_pages_documents with 2, the total page count and the name.
        if (!sharing) {
            if (oldPaths.length == 1) {
                if (sourcePages == 1) {
                    resultMessage = getString(R.string.backup_page_document, destinationName);
                } else {
                    resultMessage = getString(R.string.backup_pages_document,
                            sourcePages, destinationName);
                }
            } else {
                resultMessage = getString(R.string.backup_pages_documents,
                        oldPaths.length,
                        sourcePages,
                        destinationName);
            }
        } else {
            Intent shareIntent = new Intent();
            // From API 24 the read-URI grant lets the receiving app open the ZIP;
            // FLAG_ACTIVITY_NEW_TASK is needed because the chooser starts from a service.
            if (Build.VERSION.SDK_INT >= 24)
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, destinationUri);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/x-zip-compressed");
            Intent newIntent = Intent.createChooser(shareIntent, "");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(newIntent);
                // After a successful share launch the progress notification is dismissed instead
                // of showing a result.
                progressNotifier.dismiss();
                succeeded = true;
            } catch (Exception e) {
                // Reached when no activity can handle the share; succeeded stays unset.
                resultMessage = getString(R.string.no_sharing_application, "ZIP");
				return;
            }
        }

        succeeded = true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is removed, the result message is replaced by operation_stopped and the
        // temp directory is released as in onDestroy.
        resultMessage = getString(R.string.operation_stopped);
        progressNotifier.setFinalMessage(resultMessage);
        progressNotifier.showResult(resultMessage);
        AppSettings.tempDir(false);

        super.onTaskRemoved(rootIntent);
    }
}
