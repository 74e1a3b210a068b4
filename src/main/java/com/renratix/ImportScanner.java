package com.renratix;

import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import debug.DebugFlags;
import tools.PdfReader;

/**
 * Scans URIs to count pages and determine file types.
 * Populates uris, kinds, pagesPerUri, pageCount, hasImage, and allSinglePage.
 */
class ImportScanner {
    final ArrayList<Uri> uris = new ArrayList<>();
    final ArrayList<Integer> kinds = new ArrayList<>();
    final ArrayList<Integer> pagesPerUri = new ArrayList<>();
    int pageCount;
    boolean hasImage = false;
    boolean allSinglePage = true;

    /**
     * Used only to look up file names.
     */
    private final AppCompatActivity activity;

    ImportScanner(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Scans the given URIs and populates instance fields.
     * @return int[2]: [0] = valid file count, [1] = total page count.
     *         Returns {0,0} if no valid files found.
     *         Returns {-1,-1} if exactly one valid file found.
     */
    int[] scan(ArrayList<Uri> inputList) {
        // All results are reset on every call, so a scanner can be reused. The empty-input return
        // below still leaves them cleared.
        uris.clear();
        kinds.clear();
        pagesPerUri.clear();
        pageCount = 0;
        hasImage = false;
        allSinglePage = false;

        if (inputList.size() == 0) return new int[]{0, 0};

        for (Uri uri : inputList) {
            // URIs without a resolvable name are skipped and counted nowhere.
            if (AppSettings.getFileName(activity, uri) == null) continue;
            int type = AppSettings.getFileType(uri);
            switch (type) {
                // For type 1, pages are counted by opening the file. If that throws, the URI is
                // dropped from every list, so uris, kinds and pagesPerUri stay index-aligned.
                case 1:
                    try {
                        PdfReader.open(uri);
                        int num = PdfReader.getPageCount();
                        PdfReader.close();
                        if (num > 1) allSinglePage = false;
                        pageCount += num;
                        pagesPerUri.add(num);
                        uris.add(uri);
                        kinds.add(1);
                    } catch (Exception e) {
                        if (DebugFlags.enabled)
                            Log.e("Ink&Paper", Log.getStackTraceString(e));
                    }
                    break;
                // Type 2 always counts as one page and sets hasImage. Any other type is ignored.
                case 2:
                    uris.add(uri);
                    kinds.add(2);
                    pageCount++;
                    pagesPerUri.add(1);
                    hasImage = true;
                    break;
            }
        }

        int n = uris.size();
        if (n == 0) return new int[]{0, 0};
        // For a single file, the counts are still available in pageCount and pagesPerUri.
        if (n == 1) {
            allSinglePage = false;
            return new int[]{-1, -1};
        }

        // allSinglePage ends true only for two or more files that each have one page. For example,
        // three single-page files return {3, 3}.
        boolean allOne = true;
        for (int i = 0; i < n; i++) {
            if (pagesPerUri.get(i) > 1) { allOne = false; break; }
        }
        if (allOne) allSinglePage = true;
        return new int[]{n, pageCount};
    }
}
