/*
 * Imports a PDF from a content URI as a new notebook folder under the root path plus the given
 * main path. The URI is opened three times: once to read page sizes (rotation-aware), once to copy
 * the PDF into the folder, and once to render thumbnails. The folder gets a notepad metadata file,
 * the PDF copy, a blank white background0 sized like page 1, thumbnail0, and one thumbnail per
 * page. writeState reports the main path and folder name, and every failure path that has created
 * the folder deletes it.
 */
package com.renratix;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.renratix.trial.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import files.FileUtils;
import pdf.PdfDocument;
import pdf.PdfPage;
import tools.PdfReader;
import util.BitmapCache;
import util.DefaultOptions;

public class ServiceImportDirectPDF extends OperationService {

    /**
     * Kept as fields so that writeState and onTaskRemoved can use them after onHandleIntent sets
     * them.
     */
    private String mainPath;
    private File importDir;

    public ServiceImportDirectPDF() {
        super("ServiceImportDirectPDF");
    }

    @Override
    void writeState(DataOutputStream writerStream) {
        try {
            writerStream.writeUTF(mainPath);
            writerStream.writeUTF(importDir.getName() + "/");
        } catch (IOException ignored) {}
    }

    @Override
    public void onDestroy() {
        progressNotifier.setFinalMessage(resultMessage);
        progressNotifier.showResult(resultMessage);

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String originalName = intent.getStringExtra("FILENAME");
        Uri originalUri = intent.getParcelableExtra("FILE_URI");
        mainPath = intent.getExtras().getString("MAIN_PATH");
        // mainPath starts with a slash, so "/Work/" yields rootPath + "Work/".
        String basePath = AppSettings.rootPath + mainPath.substring(1);
        String notepadName;
        PdfDocument document;
        int numberOfPages;
        int[] width;
        int[] height;
        PdfPage page;
        NotepadInfo notepad;
        int i;

        // Open notification
        String title = getString(R.string.import_of, originalName);
        progressNotifier.setTitle(title);
        progressNotifier.showProgress(1, title);
        progressNotifier.show();

        try {
            // Open the PDF file and get the size of the pages
            progressNotifier.setMax(10);
            progressNotifier.setMessage(getString(R.string.opening_pdf_file));
            document = PdfDocument.open(AppSettings.contentResolver.openInputStream(originalUri), DefaultOptions.defaults());
            numberOfPages = document.pageCount();
            width = new int[numberOfPages + 1];
            height = new int[numberOfPages + 1];

            progressNotifier.setMessage(getString(R.string.copying_files));

            // Read the size of the pages in the PDF file for the .notepad file
            for (i=0; i < numberOfPages; i++) {
                page = document.page(i);
                // Pages rotated 90 or 270 swap their sides; for example, a 612 x 792 page rotated
                // 90 is stored as 792 wide and 612 high.
                switch (page.rotation()) {
                    case 90:
                    case 270:
                        width[i + 1] = Math.round(page.size().height());
                        height[i + 1] = Math.round(page.size().width());
                        break;
                    default:
                        width[i + 1] = Math.round(page.size().width());
                        height[i + 1] = Math.round(page.size().height());
                        break;
                }
            }

            // Entry 0 copies page 1's size; a PDF with no pages makes index 1 out of range, and
            // that exception fails the import below.
            width[0] = width[1];
            height[0] = height[1];

            document.close();

            // Create import folder
            File rootFolder = new File(basePath);
            rootFolder.mkdirs();
            importDir = FileUtils.uniqueChild("", rootFolder);
            // If the folder cannot be created, the import stops here before any file is written,
            // with nothing to delete.
            if (!importDir.mkdirs()) {
                resultMessage = getString(R.string.cannot_create_the_import_folder);
                return;
            }

            // Save .notepad
            notepadName = FileUtils.toFileName(originalName);
            notepad = new NotepadInfo(notepadName,
                    importDir.lastModified(),
                    importDir.getName() + "/",
                    numberOfPages,
                    1,
                    Color.RED,
                    width,
                    height,
                    true);
            DataOutputStream writerStream = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(importDir.getAbsolutePath() + "/notepad")));
            notepad.write(writerStream);
            writerStream.close();

            // Save the original pdf file
            File originalFile = new File(importDir.getAbsolutePath() + "/" + notepadName);
            // The URI is opened again for the copy, separate from the stream used to read page
            // sizes.
            FileUtils.writeStream(AppSettings.contentResolver.openInputStream(originalUri), originalFile);

            // Create background0
            BitmapCache.createBlankPdf(width[0],
                    height[0],
                    Color.WHITE,
                    importDir.getAbsolutePath() + "/background0");
            File backgroundFile = new File(importDir.getAbsolutePath() + "/background0");
            PdfReader.open(backgroundFile);
            // Create thumbnail0
            PdfReader.saveThumbnail(0, 512, importDir.getAbsolutePath() + "/thumbnail0");
            PdfReader.close();

            // Create thumbnails
            progressNotifier.setProgress(5);
            progressNotifier.setMax(numberOfPages * 2);
            PdfReader.open(originalUri);
            progressNotifier.setMessage(getString(R.string.processing_pages));
            // Flush and reload the source after every 50 thumbnails
            int c = 0;
            // With 120 pages the reader is reopened after the 50th and 100th thumbnails.
            for (i=0; i < numberOfPages; i++) {
                progressNotifier.setProgress(numberOfPages + i);
                PdfReader.saveThumbnail(i, 512, importDir.getAbsolutePath() + "/thumbnail" + (i + 1));
                c = c + 1;
                if (c == 50) {
                    PdfReader.close();
                    PdfReader.open(originalUri);
                    c = 0;
                }
            }
            PdfReader.close();
        } catch (Exception e) {
            resultMessage = getString(R.string.import_11, originalName, e.toString());
            if (importDir != null && importDir.exists()) FileUtils.delete(importDir);
            return;
        } catch (OutOfMemoryError e) {
            resultMessage = getString(R.string.out_of_memory_opening_pdf_file);
            if (importDir != null && importDir.exists()) FileUtils.delete(importDir);
            return;
        } catch (Error e) {
            resultMessage = getString(R.string.error_occurred_opening_source_pdf_file, e.toString());
            if (importDir != null && importDir.exists()) FileUtils.delete(importDir);
            return;
        }

        // import_3 is used for a single page; otherwise import_2 receives the page count.
        if (numberOfPages == 1) resultMessage = getString(R.string.import_3);
        else resultMessage = getString(R.string.import_2, numberOfPages);
        succeeded = true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        resultMessage = getString(R.string.operation_stopped);
        progressNotifier.setFinalMessage(resultMessage);
        progressNotifier.showResult(resultMessage);
        // The folder is deleted whenever it has been assigned, regardless of how far the import
        // got.
        if (importDir != null) FileUtils.delete(importDir);

        super.onTaskRemoved(rootIntent);
    }

}
