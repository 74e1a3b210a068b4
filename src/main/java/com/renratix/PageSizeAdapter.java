/*
 * Adapts a notepad's pages to a list, with one ThumbnailView per index from 0 to pageCount. Each
 * view shows the page number and size in centimetres or inches, and flags the notepad's selected
 * page, marked pages and the multi-selection state. The marks and selection lists are indexed by
 * page, so they must cover every index the list shows.
 */
package com.renratix;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.trial.R;

import java.util.List;

import util.ColorUtil;

class PageSizeAdapter extends BaseAdapter {

	
	// declare
	private final Context context;
	private NotepadInfo notepad;
	private String addToName;
	private byte unit;
	private Paint textPaint;
	private List<Boolean> pages;
	private boolean hasMarks, markSign;
	private List<Boolean> marks;
	

	PageSizeAdapter(Context context, NotepadInfo notepad, String addToName, byte unit, List<Boolean> multiSelection, boolean hasMarks, boolean markSign, List<Boolean> marks) { 
		super();
		this.context = context;
		// With a null notepad, the other fields stay unset and getCount returns 0, so getView is
		// never asked for items.
		if (notepad != null) {
			this.notepad = notepad;
			this.unit = unit;
			// Drops the first character of addToName and joins the result between the root path
			// and the notepad folder; the full path goes to each thumbnail's setup.
			this.addToName = AppSettings.rootPath + addToName.substring(1) + notepad.folderName;
			this.textPaint = new Paint();
			this.pages = multiSelection;
			this.hasMarks = hasMarks;
			this.marks = marks;
			this.markSign = markSign;
		}
	}
	
	
	void clearMarks() {
		hasMarks = false; 
		marks = null;
		markSign = false;
	}
	

	void setMarks(boolean markSign, List<Boolean> marks) {
		hasMarks = true;
		this.markSign = markSign;
		this.marks = marks;
	}
	

	void setNotepad(NotepadInfo notepad) {
		this.notepad = notepad;
	}


	void setSelection(List<Boolean> markedPages) {
		pages = markedPages;
	}


	@Override
	public int getCount() {
		// number of page thumbnails
		return notepad != null? notepad.pageCount + 1 : 0;
	}


	@Override
	public Object getItem(int index) {
		// Returns the page's width and height as a two-float array; it does not check the index.
		float[] pageSize = new float[2];
		// width and height of page
		pageSize[0] = notepad.pageWidths[index];
		pageSize[1] = notepad.pageHeights[index];
		return pageSize;
	}


	@Override
	public long getItemId(int index) {
		return index;
	}


	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// A new view is built for every call, so per-view flags never carry over from an earlier
		// page.
		ThumbnailView thumb = new ThumbnailView(context, null);
		// Set paddings to 0
		thumb.setPadding(0, 0, 0, 0);
		try {
			// Don't display the extra page if it was not added
			if (!(notepad.isPdf && index == 0)) {
				String pageNumber = String.valueOf(index);
				String pageSize;
				// Unit 2 means centimetres; every other unit value is labelled in inches.
				if (unit == 2) {
					// cm
					pageSize = ColorUtil.formatLength(notepad.pageWidths[index], unit)
							+ " " + context.getString(R.string.cm)
							+ " x "
							+ ColorUtil.formatLength(notepad.pageHeights[index], unit)
							+ " " + context.getString(R.string.cm);
				} else {
					// inches;
					pageSize = ColorUtil.formatLength(notepad.pageWidths[index], unit)
							+ " " + context.getString(R.string.in)
							+ " x "
							+ ColorUtil.formatLength(notepad.pageHeights[index], unit)
							+ " " + context.getString(R.string.in);
				}
				// Set page thumbnail params
		    	thumb.setup(context, pageNumber, pageSize, addToName, textPaint);
		    	// highlight selected page
		    	if (index == notepad.selectedPage)
		    		thumb.highlighted = true;
		    	// marks is read only while hasMarks is true, and clearMarks resets both, so a null
		    	// marks list is never dereferenced here.
		    	if (hasMarks && marks.get(index)) {
		    		thumb.shadowed = true;
		    		thumb.centeredShadow = markSign;
		    	}
		    	thumb.setSelected(pages.get(index));
			}
		} catch (Exception e) {
			// errors are ignored
		}
		// Any exception, such as a list shorter than the page count, is swallowed, and the
		// thumbnail comes back with whatever setup was done before it.
		return thumb;
	}


}
