/*
 * Holds a notepad's index metadata and turns it into a binary index file and back through Data
 * streams. The layout is the header bytes, the version int, the creation time, the title, the
 * folder name, pageCount, selectedPage and color, then pageCount + 1 width and height pairs, then
 * the isPdf flag. write always emits the full layout. read checks the header and page count, grows
 * the page arrays only as entries arrive, and reads isPdf only for format codes that carry it. The
 * constructors build a default notepad, a copy under a new timestamped folder, or an instance from
 * values that were read.
 */
package com.renratix;

import android.content.Context;
import android.graphics.Bitmap;

import com.renratix.trial.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import files.FileUtils;

public class NotepadInfo {

	
	
	// declare
	String title;
	boolean isPdf = false;
	String folderName;
	/**
	 * Page arrays hold pageCount + 1 entries, indexed 0 through pageCount.
	 */
	int pageCount;
	int selectedPage, color;
	// unit info
	int[]
			pageWidths,	// width of individual page
			pageHeights;	// height of individual page

	
	
    /**
     * Opens a buffered file stream, writes the whole layout, then closes the stream, which flushes
     * the buffer to the file.
     */
    static void save(NotepadInfo info, String path) throws IOException {
		DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		info.write(stream);
		stream.close();
	}

	
	
	// writes the file header followed by the notepad info
    public void write(DataOutputStream indexFile) throws IOException {
		// The header comes first so that read can reject other files before it parses anything.
		indexFile.write(AppSettings.fileHeader);
		indexFile.writeInt(AppSettings.versionCode);
	    indexFile.writeLong(creationTime);
	    indexFile.writeUTF(title);
	    indexFile.writeUTF(folderName);
		indexFile.writeInt(pageCount);
		indexFile.writeInt(selectedPage);
		indexFile.writeInt(color);
		// The bound is inclusive: a pageCount of 1 writes two pairs, matching the two-entry arrays
		// of the default constructor.
		for (int i=0; i<=pageCount; i++) {
			indexFile.writeInt(pageWidths[i]);
			indexFile.writeInt(pageHeights[i]);
		}
		indexFile.writeBoolean(isPdf);
	}
	
	
    
    public static NotepadInfo read(DataInputStream inputStream) {

		try {
	    	// Check for notebook file header
	    	byte[] checkHeader = new byte[8];
	    	// A read that returns fewer than 8 bytes, or bytes that differ from the expected
	    	// header, closes the stream and fails.
	    	if (inputStream.read(checkHeader) != 8 || !Arrays.equals(checkHeader, AppSettings.fileHeader)) {
	    		// Not a valid notebook
	    		inputStream.close();
				throw new IOException("Incorrect file header.");
	    	}
			final int formatCode = inputStream.readInt();
		    long creationTime = inputStream.readLong();
		    String title = inputStream.readUTF();
		    String folderName = inputStream.readUTF();
			// Read last page
			final int pageCount	= inputStream.readInt();
			// A negative count is rejected, and so is Integer.MAX_VALUE, because pageCount + 1
			// would overflow.
			if (pageCount < 0 || pageCount == Integer.MAX_VALUE)
				throw new IOException("Incorrect page count.");
			// Read selected page
			final int selectedPage = inputStream.readInt();
			final int color = inputStream.readInt();
			// Read page width; arrays grow as entries are actually read
			int[] pageWidths = new int[Math.min(pageCount + 1, 1024)];
			int[] pageHeights = new int[pageWidths.length];
			for (int i = 0; i <= pageCount; i++) {
				if (i == pageWidths.length) {
					// Long arithmetic keeps both pageCount + 1 and 2 * i from overflowing before
					// the minimum is taken.
					int newLength = (int) Math.min((long) pageCount + 1, 2L * i);
					pageWidths = Arrays.copyOf(pageWidths, newLength);
					pageHeights = Arrays.copyOf(pageHeights, newLength);
				}
				pageWidths[i] = inputStream.readInt();
				pageHeights[i] = inputStream.readInt();
			}

			boolean isPdf;
			// formats up to 85, except format 1, have no isPdf flag
			if (formatCode <= 85 && formatCode != 1)
				isPdf = false;
			else
				isPdf = inputStream.readBoolean();

			// A stream that ends early throws EOFException from readInt instead of returning a
			// partial object.
			return new NotepadInfo(title, creationTime, folderName, pageCount, selectedPage, color, pageWidths, pageHeights, isPdf);
		} catch (Throwable e) {
			// Any failure, checked or not, reaches the caller as the original throwable, even
			// though read declares no exceptions.
			throw rethrow(e);
		}
	
    }
	
	
    public static NotepadInfo load(String filePath) throws IOException {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
        // Delegates to read; the IOException thrown there for a bad header passes through
        // unwrapped.
        NotepadInfo info = read(stream);
        stream.close();
        return info;
    }
	

	// new notepad with default values
	NotepadInfo(Context context) {
		// The folder name is the timestamp, a dash, the file-name form of the title and a trailing
		// slash, so copies made at different seconds get different folders.
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(new Date());
		title = context.getString(R.string.NOTEPAD);
		folderName = stamp + "-" + FileUtils.toFileName(title) + "/";
		pageCount = 1;
		selectedPage = 1;
		color = AppSettings
			.newNotepadColor();
		pageWidths = new int[] {595, 595};
		pageHeights = new int[] {842, 842};
		creationTime = System.currentTimeMillis();
	}


	
	// copy of a notepad info with a new folder name
	NotepadInfo(NotepadInfo info) {
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(new Date());
		title = info.title;
		folderName = stamp + "-" + FileUtils.toFileName(title) + "/";
		pageCount = info.pageCount;
		selectedPage = info.selectedPage;
		color = info.color;
		// Copying the arrays lets later edits to the copy's page sizes leave the source untouched;
		// creationTime and isPdf carry over unchanged.
		pageWidths = Arrays.copyOf(info.pageWidths, info.pageWidths.length);
		pageHeights = Arrays.copyOf(info.pageHeights, info.pageHeights.length);
		creationTime = info.creationTime;
		isPdf = info.isPdf;
	}

	
	// final constructor for NotepadInfo
	NotepadInfo(String title, long creationTime, String folderName, int pageCount, int selected, int color, int[] widths, int[] heights, boolean isPdf) {
		this.title = title;
		this.folderName = folderName;
		this.pageCount = pageCount;
		this.selectedPage = selected;
		this.color = color;
		// The arrays are stored by reference, so read's possibly oversized arrays are kept as they
		// are.
		pageWidths = widths;
		pageHeights = heights;
		this.creationTime = creationTime;
		this.isPdf = isPdf;
	}

	// in milliseconds
	long creationTime;
	// the library's first-page thumbnail of the notepad; not stored in the index file
	Bitmap thumbnail;


	// rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic erasure turns the cast into a no-op, so the original throwable is thrown
		// unchanged; the RuntimeException return type lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
	
	
}
