/*
 * Shows the notes directory as a browsable library of folders and notepads, and starts the
 * background services that add, copy, delete, import, export and restore them. loadFolder rebuilds
 * items and notepads from disk, and selectItem sets the chosen index, the toolbar icon states and
 * the page list. The toolbar views report touches, which tappedSlot turns into a slot in reading
 * order before an action runs. File pickers come back through onActivityResult. Finished service
 * work arrives on the operationFinished broadcast, which reloads the folder and can choose a
 * notepad again.
 */
package com.renratix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.renratix.trial.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.selectionbar.AddPageButton;
import app.selectionbar.IconStrip;
import app.selectionbar.ModeToggle;
import app.selectionbar.OnPressCallback;
import app.selectionbar.PageNavigationButton;
import app.selectionbar.SaveRestoreButton;
import app.selectionbar.Toaster;
import files.FileUtils;
import tools.PdfReader;

/** The library screen: the notepads and folders of the notes directory. */
public class ActivityLibrary extends AppCompatActivity
{
	/**
	 * Intent action checked in onCreate; when the launching intent carries it, the legacy notes
	 * are moved before any layout or folder is read.
	 */
	public static final String MIGRATE_TO_APP_SPECIFIC_STORAGE = "MIGRATE_TO_APP_SPECIFIC_STORAGE";
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the picker results apart by
	 * them, and PICK_ZIP_DESTINATION and PICK_ZIP_TO_SHARE share one export path that differs only
	 * in the SHARING extra.
	 */
	static final int PICK_PDF = 1;
	static final int PICK_ZIP_DESTINATION = 2;
	static final int PICK_ZIP_TO_SHARE = 3;
	static final int PICK_ZIP_TO_RESTORE = 4;
	static final int PICK_DEFAULT_BACKGROUND = 5;

	/** A folder or notepad of the current folder. */
	static class LibraryItem
	{
		/** The folder of the item, ending in "/". */
		final String path;
		/** Null for a plain folder. */
		final NotepadInfo notepad;

		LibraryItem(String path, NotepadInfo notepad)
		{
			this.path = path;
			this.notepad = notepad;
		}
	}

	/** The folder shown, below the notes folder: "/" or "/Work/". */
	String currentFolder = "/";
	/** The folders and then the notepads of the current folder. */
	final List<LibraryItem> items = new ArrayList<>();
	/** The notepads of the current folder, in the order of items. */
	final List<NotepadInfo> notepads = new ArrayList<>();
	/** The item chosen for the toolbar's actions, or -1. */
	int selectedIndex = -1;
	/** 1 for inches, 2 for centimetres. */
	byte measureUnit = 2;
	/**
	 * Rows come from itemsAdapter: folders first, then notepads, so a notepad's index in items is
	 * not its index in notepads.
	 */
	ListView notepadsList;
	/** The pages of the chosen notepad, through a PageSizeAdapter. */
	ListViewPages pagesList;
	/** The pages chosen in pagesList, one entry a page. */
	final List<Boolean> pageSelection = new ArrayList<>();
	/** Taps choose items for the toolbar's actions instead of opening them. */
	boolean editMode;
	/** The toolbar views from left to right; false mirrors them. */
	boolean ltrLayout = true;
	/**
	 * Holds the five toolbar views, added in onCreate in a fixed order that refreshLayout mirrors
	 * for right-to-left layouts.
	 */
	LinearLayout toolbar;
	AddPageButton addPageButton;
	IconStrip iconStrip;
	SaveRestoreButton saveRestoreButton;
	PageNavigationButton pageNavigationButton;
	ModeToggle modeToggle;

	/**
	 * Adapter over items; every change to items or selectedIndex must be followed by
	 * notifyDataSetChanged, which selectItem and the update methods do.
	 */
	private final BaseAdapter itemsAdapter = new BaseAdapter()
	{
		@Override public int getCount()
		{
			return items.size();
		}

		@Override public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override public long getItemId(int position)
		{
			return position;
		}

		@Override public View getView(int position, View view, ViewGroup parent)
		{
			// Reuses a recycled row when the list passes one in, so every field below is set on
			// both branches to clear what the previous row left behind.
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.library_item, parent, false);
			LibraryItem item = items.get(position);
			ImageView thumbnail = view.findViewById(R.id.item_thumbnail);
			TextView title = view.findViewById(R.id.item_title);
			title.setTypeface(AppSettings.typeface);
			if (item.notepad == null)
			{
				thumbnail.setImageResource(R.drawable.ic_library_folder);
				title.setText(new File(item.path).getName());
				title.setTextColor(0xFF000000);
			}
			else
			{
				// A notepad without a readable thumbnail file gets the generic notepad icon
				// (loadThumbnail returned null).
				if (item.notepad.thumbnail != null)
					thumbnail.setImageBitmap(item.notepad.thumbnail);
				else
					thumbnail.setImageResource(R.drawable.ic_library_notepad);
				title.setText(item.notepad.title);
				// Forces the alpha byte to opaque, so a stored colour such as 0x3366CC is drawn as
				// 0xFF3366CC instead of invisible.
				title.setTextColor(item.notepad.color | 0xFF000000);
			}
			// The activated state is how the chosen row is highlighted; selectItem triggers this
			// redraw.
			view.setActivated(position == selectedIndex);
			return view;
		}
	};

	/**
	 * Receives the end of a service's work. An optional message is toasted; the optional STATE
	 * bytes hold two UTF strings, the folder the work was done in and the folder name of a notepad
	 * to choose again.
	 */
	private final BroadcastReceiver operationFinished = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String message = intent.getStringExtra("MESSAGE");
			if (message != null)
				Toaster.makeText(ActivityLibrary.this, message, Toast.LENGTH_LONG).show();
			String folderName = null;
			byte[] state = intent.getByteArrayExtra("STATE");
			// An empty or missing STATE only reloads the list; a read error is ignored for the
			// same result.
			if (state != null && state.length > 0)
				try
				{
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
					// The notepad is chosen again only when the user is still in the folder where
					// the work was done.
					if (in.readUTF().equals(currentFolder))
						folderName = in.readUTF();
				}
				catch (IOException e) { }
			// loadFolder clears the selection, so selectNotepad must run after it to restore the
			// choice.
			loadFolder();
			if (folderName != null)
				selectNotepad(folderName);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// AppSettings must be initialized before applyStoredSettings reads its preferences, and
		// migration must finish before the notes folder is listed.
		super.onCreate(savedInstanceState);
		if (!AppSettings.isInitialized(this))
			AppSettings.initialize(this);
		if (MIGRATE_TO_APP_SPECIFIC_STORAGE.equals(getIntent().getAction()))
			migrateToAppSpecificStorage();
		setContentView(R.layout.activity_library);
		applyStoredSettings();
		// Stored globally so onActivityResult can scan picked files through
		// AppSettings.importChecker.
		AppSettings.importChecker = new ImportScanner(this);
		notepadsList = findViewById(R.id.notepads_list);
		notepadsList.setAdapter(itemsAdapter);
		notepadsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In edit mode a tap toggles the choice: tapping the chosen row again clears it.
				if (editMode)
					selectItem(position == selectedIndex ? -1 : position);
				else
					openItem(position);
			}
		});
		// In edit mode a long press on another item copies the chosen one into it: the pages chosen
		// in the page list into a notepad, the chosen folder or notepad into a folder.
		notepadsList.setOnItemLongClickListener((parent, view, position, id) ->
		{
			// Returning false leaves the long press unhandled when it cannot copy: outside edit
			// mode, with nothing chosen, or on the chosen row itself.
			if (!editMode || selectedIndex < 0 || position == selectedIndex)
				return false;
			if (items.get(position).notepad != null)
				copySelectedPages(position);
			else
				copySelected(items.get(position).path);
			return true;
		});
		pagesList = findViewById(R.id.pages_list);
		// Starts with no notepad; selectItem installs a new adapter for each notepad chosen.
		pagesList.setAdapter(new PageSizeAdapter(this, null, currentFolder, measureUnit, pageSelection, false, false, null));
		pagesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// pageSelection has one entry per row, sized in selectItem, so position always
				// indexes it.
				pageSelection.set(position, !pageSelection.get(position));
				pagesList.invalidateViews();
			}
		});
		toolbar = findViewById(R.id.library_toolbar);
		addPageButton = new AddPageButton(this);
		iconStrip = new IconStrip(this);
		saveRestoreButton = new SaveRestoreButton(this);
		pageNavigationButton = new PageNavigationButton(this);
		modeToggle = new ModeToggle(this);
		for (View view : new View[] {addPageButton, iconStrip, saveRestoreButton, pageNavigationButton, modeToggle})
			toolbar.addView(view);
		addPageButton.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				// The five slots, in reading order: import PDF, page setup import dialog, new
				// folder, new notepad (index -1), add page. A touch that is not a lift gives -1
				// and does nothing, but is still consumed.
				int slot = tappedSlot(event, 5);
				if (slot == 0)
					importPdf();
				else if (slot == 1)
					PageSetupFragment.showImportDialog(ActivityLibrary.this, null, measureUnit);
				else if (slot == 2)
					newFolder();
				else if (slot == 3)
					EditNotepadDialog.showDialog(ActivityLibrary.this, -1);
				else if (slot == 4)
					addPage();
				return true;
			}
		});
		iconStrip.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event, 5);
				// Slot 0 renames a folder and slot 4 deletes either kind of item; slots 1 to 3
				// need a chosen notepad and toast otherwise.
				LibraryItem item = selectedNotepad();
				if (slot == 0)
					renameFolder();
				else if ((slot == 1 || slot == 2 || slot == 3) && item == null)
					Toaster.makeText(ActivityLibrary.this, getString(R.string.select_a_notepad), Toast.LENGTH_LONG).show();
				else if (slot == 1 || slot == 2)
					EditNotepadDialog.showDialog(ActivityLibrary.this, notepads.indexOf(item.notepad));
				else if (slot == 3)
				{
					ArrayList<Integer> pages = new ArrayList<>();
					for (int page : selectedPages())
						pages.add(page);
					// Passes null instead of an empty list when no page is chosen.
					ResizePagesDialog.show(ActivityLibrary.this, notepads.indexOf(item.notepad), pages.isEmpty() ? null : pages, measureUnit);
				}
				else if (slot == 4)
					deleteSelected();
				return true;
			}
		});
		saveRestoreButton.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				// Slots: save ZIP, share ZIP, restore from a picked document; both ZIP slots need
				// a chosen notepad, which exportZip checks.
				int slot = tappedSlot(event, 3);
				if (slot == 0 || slot == 1)
					exportZip(slot == 0 ? PICK_ZIP_DESTINATION : PICK_ZIP_TO_SHARE);
				else if (slot == 2)
					startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
							.setType("application/*"), PICK_ZIP_TO_RESTORE);
				return true;
			}
		});
		pageNavigationButton.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				int slot = tappedSlot(event, 3);
				LibraryItem item = selectedNotepad();
				if (item != null && slot >= 0)
					pagesList.setSelection(slot == 0 ? 0 : slot == 1 ? item.notepad.selectedPage : item.notepad.pageCount);
				return true;
			}
		});
		modeToggle.setOnPressListener(new OnPressCallback()
		{
			@Override public boolean onTouch(View view, MotionEvent event)
			{
				// Slot 0 switches edit mode and drops any choice, so a choice never outlives the
				// mode; slot 1 opens the settings.
				if (tappedSlot(event, 2) == 0)
				{
					editMode = !editMode;
					modeToggle.setEditable(editMode);
					selectItem(-1);
				}
				else if (tappedSlot(event, 2) == 1)
					SettingsDialog.show(ActivityLibrary.this, false);
				return true;
			}
		});
		// Runs only after all toolbar views exist, because refreshLayout calls selectItem, which
		// updates each of them.
		refreshLayout();
		IntentFilter filter = new IntentFilter(OperationService.OPERATION_FINISHED);
		// From API 33 a runtime-registered receiver must state whether it is exported; this one
		// only takes broadcasts from inside the app.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(operationFinished, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(operationFinished, filter);
		// The first load happens after the receiver is registered, so work finishing during
		// startup still reloads the list.
		loadFolder();
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate; a receiver left registered past onDestroy would
		// leak the activity.
		unregisterReceiver(operationFinished);
		super.onDestroy();
	}

	/** Moves the notes from the old shared-storage directory into app-specific storage. */
	void migrateToAppSpecificStorage()
	{
		// Moves each child of the legacy directory by rename and ignores the result; a child that
		// fails stays behind, and the legacy directory is then not empty, so File.delete leaves it
		// too.
		File legacy = AppSettings.legacyNotesDirectory();
		File root = new File(AppSettings.rootPath);
		root.mkdirs();
		File[] children = legacy.listFiles();
		if (children != null)
			for (File child : children)
				child.renameTo(new File(root, child.getName()));
		legacy.delete();
	}

	/** The current folder as a path, ending in "/". */
	String folderPath()
	{
		// Drops the leading "/" of currentFolder, so "/Work/" becomes rootPath + "Work/", and "/"
		// gives rootPath itself.
		return AppSettings.rootPath + currentFolder.substring(1);
	}

	/** Reads the folders and notepads of the current folder. */
	void loadFolder()
	{
		items.clear();
		notepads.clear();
		// A missing or unreadable folder gives null, which leaves the lists empty instead of
		// throwing.
		File[] children = new File(folderPath()).listFiles();
		if (children != null)
		{
			// Sorting by path gives both folders and notepads in name order.
			Arrays.sort(children);
			List<LibraryItem> notepadItems = new ArrayList<>();
			for (File child : children)
			{
				if (!child.isDirectory())
					continue;
				String path = child.getAbsolutePath() + "/";
				try
				{
					// A directory counts as a notepad only when its "notepad" index file loads;
					// any IOException, such as a missing file, makes it a plain folder.
					NotepadInfo notepad = NotepadInfo.load(path + "notepad");
					notepad.thumbnail = loadThumbnail(path);
					notepadItems.add(new LibraryItem(path, notepad));
				}
				catch (IOException e)
				{
					items.add(new LibraryItem(path, null));
				}
			}
			// Notepads are appended after all folders, and notepads is filled in the same order,
			// so notepads.get(i) is the i-th notepad row.
			for (LibraryItem item : notepadItems)
			{
				items.add(item);
				notepads.add(item.notepad);
			}
		}
		((TextView) findViewById(R.id.library_title)).setText(currentFolder.equals("/")
				? getString(R.string.app_name) : new File(currentFolder).getName());
		// Every reload drops the choice and hides the page list, since indices from the old
		// listing no longer hold.
		selectItem(-1);
	}

	/** The first page's thumbnail of the notepad in path, small, or null. */
	static Bitmap loadThumbnail(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of each side, so a 512-pixel-wide thumbnail is held as 128 pixels
		// wide.
		options.inSampleSize = 4;
		// thumbnail1 is tried first; if it is missing or undecodable, thumbnail0 is used, and null
		// when neither works.
		for (String name : new String[] {"thumbnail1", "thumbnail0"})
			try (InputStream in = new FileInputStream(path + name))
			{
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				if (bitmap != null)
					return bitmap;
			}
			catch (IOException e) { }
		return null;
	}

	/** Enters a folder, or opens a notepad in the editor at its selected page. */
	void openItem(int index)
	{
		LibraryItem item = items.get(index);
		if (item.notepad == null)
		{
			// Entering a folder appends its name and a "/", keeping the rule that currentFolder
			// starts and ends with "/".
			currentFolder += new File(item.path).getName() + "/";
			loadFolder();
			return;
		}
		// The editor is started by class name, with the folder, the notepad's directory and the
		// page to open.
		Intent intent = new Intent().setClassName(this, "com.renratix.ActivityEditor");
		intent.putExtra("MAIN_PATH", currentFolder);
		intent.putExtra("NOTEPAD_PATH", item.path);
		intent.putExtra("PAGE", item.notepad.selectedPage);
		startActivity(intent);
	}

	@Override
	public void onBackPressed()
	{
		if (currentFolder.equals("/"))
		{
			super.onBackPressed();
			return;
		}
		// Cuts off the last folder name: for "/Work/Sub/" the search for '/' starts at index 8 and
		// finds 5, giving "/Work/".
		currentFolder = currentFolder.substring(0, currentFolder.lastIndexOf('/', currentFolder.length() - 2) + 1);
		loadFolder();
	}

	/** Lays out the toolbar views in the reading direction ltrLayout gives. */
	void refreshLayout()
	{
		float size = AppSettings.uiScale;
		addPageButton.layoutIcons(size, ltrLayout);
		iconStrip.layoutIcons(size, ltrLayout);
		saveRestoreButton.layoutIcons(size, ltrLayout);
		pageNavigationButton.layoutIcons(size);
		// setActive(false) here resets the page buttons; selectItem below sets them and the other
		// icons back to match the current choice.
		pageNavigationButton.setActive(false);
		modeToggle.updateLayout(size, ltrLayout);
		modeToggle.setEditable(editMode);
		toolbar.setLayoutDirection(ltrLayout ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
		selectItem(selectedIndex);
		toolbar.requestLayout();
	}

	/**
	 * The slot of a toolbar view that a lifted finger tapped, counted in reading order (the
	 * views mirror their slots when ltrLayout is false), or -1 while the finger is down.
	 */
	int tappedSlot(MotionEvent event, int slots)
	{
		if (event.getActionMasked() != MotionEvent.ACTION_UP)
			return -1;
		// Each slot is AppSettings.uiScale pixels wide, and the result is clamped into 0..slots-1.
		// With a scale of 100 and x = 130 the position is 1; with five slots in right-to-left
		// layout that is slot 3.
		int position = Math.max(0, Math.min(slots - 1, (int) (event.getX() / AppSettings.uiScale)));
		return ltrLayout ? position : slots - 1 - position;
	}

	/** Chooses the item at index for the toolbar's actions; -1 for none. */
	void selectItem(int index)
	{
		selectedIndex = index;
		// folder and notepad are both false when index is -1, so every icon turns to its no-choice
		// state.
		boolean folder = index >= 0 && items.get(index).notepad == null;
		boolean notepad = index >= 0 && !folder;
		iconStrip.selectIcons(folder, notepad, false, false, notepad, index >= 0);
		addPageButton.setAddPageMode(notepad);
		saveRestoreButton.setIconStates(notepad, notepad);
		pageNavigationButton.setActive(notepad);
		// The page choice is always cleared, even when the same notepad is chosen again from
		// refreshLayout.
		pageSelection.clear();
		if (notepad)
		{
			// One false entry per page row: pageCount + 1 rows, matching the rows the new adapter
			// shows.
			pageSelection.addAll(Collections.nCopies(items.get(index).notepad.pageCount + 1, false));
			pagesList.setAdapter(new PageSizeAdapter(this, items.get(index).notepad, currentFolder, measureUnit, pageSelection, false, false, null));
		}
		pagesList.setVisibility(notepad ? View.VISIBLE : View.GONE);
		itemsAdapter.notifyDataSetChanged();
	}

	/** The pages chosen in the page list, in order. */
	int[] selectedPages()
	{
		// Turns the true entries of pageSelection into row indices, in ascending order.
		return EditAction.indicesOf(pageSelection, pageSelection.size());
	}

	/** Chooses the notepad of the folder name in the current folder. */
	void selectNotepad(String folderName)
	{
		// Does not stop at the first match: if several notepads match, the last stays chosen; with
		// no match the choice is unchanged.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).notepad != null && folderName.equals(items.get(i).notepad.folderName))
				selectItem(i);
	}

	/** The notepad chosen, or null. */
	LibraryItem selectedNotepad()
	{
		if (selectedIndex < 0 || items.get(selectedIndex).notepad == null)
			return null;
		return items.get(selectedIndex);
	}

	/** Re-reads the list after a change to notepads. */
	void onNotepadsChanged()
	{
		itemsAdapter.notifyDataSetChanged();
	}

	/** Writes notepads[index] to its index file and shows it again. */
	void updateNotepad(int index)
	{
		// index is a position in notepads, not in items.
		NotepadInfo notepad = notepads.get(index);
		try
		{
			NotepadInfo.save(notepad, folderPath() + notepad.folderName + "notepad");
		}
		catch (IOException e)
		{
			// A failed save is only toasted; the list below still shows the unsaved values.
			Toaster.makeText(this, getString(R.string.exception_occurred, e.toString()), Toast.LENGTH_LONG).show();
		}
		// Replaces the matching row's LibraryItem so the row shows the notepad as edited; set does
		// not change the list's size, so iterating continues normally.
		for (LibraryItem item : items)
			if (item.notepad != null && item.notepad.folderName.equals(notepad.folderName))
				items.set(items.indexOf(item), new LibraryItem(item.path, notepad));
		itemsAdapter.notifyDataSetChanged();
	}

	/** Makes a new notepad in the current folder: its first page and template on the background PDF. */
	void addNotepad(NotepadInfo notepad, File background)
	{
		// The notepad's directory is folderPath() + folderName, and all its files are named by
		// appending to that path.
		String path = folderPath() + notepad.folderName;
		try
		{
			new File(path).mkdirs();
			// The background PDF is copied twice, and the first-page thumbnail made from page 0 at
			// 512 pixels is also copied, so slots 0 and 1 start out identical, and sizes 0 and 1
			// are made equal below.
			FileUtils.copyFile(background, new File(path + "background0"));
			FileUtils.copyFile(background, new File(path + "background1"));
			// PdfReader is used through static calls, so open, saveThumbnail and close must stay
			// in this order.
			PdfReader.open(background);
			PdfReader.saveThumbnail(0, 512, path + "thumbnail0");
			PdfReader.close();
			FileUtils.copyFile(new File(path + "thumbnail0"), new File(path + "thumbnail1"));
			notepad.pageWidths[1] = notepad.pageWidths[0];
			notepad.pageHeights[1] = notepad.pageHeights[0];
			NotepadInfo.save(notepad, path + "notepad");
		}
		catch (IOException e)
		{
			Toaster.makeText(this, getString(R.string.exception_occurred, e.toString()), Toast.LENGTH_LONG).show();
		}
		// Reloads even after a failure; a directory left without a loadable "notepad" file then
		// shows as a plain folder.
		loadFolder();
		selectNotepad(notepad.folderName);
	}

	/** Makes a new folder in the current folder. */
	void newFolder()
	{
		// The name comes from FileUtils.uniqueChild on the translated new-folder name inside the
		// current folder.
		FileUtils.uniqueChild(getString(R.string.new_folder), new File(folderPath())).mkdirs();
		loadFolder();
	}

	/** Asks a new name for the chosen folder and renames it. */
	void renameFolder()
	{
		if (selectedIndex < 0 || items.get(selectedIndex).notepad != null)
		{
			Toaster.makeText(this, getString(R.string.select_a_folder), Toast.LENGTH_LONG).show();
			return;
		}
		File folder = new File(items.get(selectedIndex).path);
		EditText name = new EditText(this);
		name.setText(folder.getName());
		new AlertDialog.Builder(this).setTitle(R.string.folder_name).setView(name)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
				{
					// The typed name is passed through FileUtils.toFileName, and the rename is
					// refused when the target already exists or renameTo fails.
					File renamed = new File(folder.getParentFile(), FileUtils.toFileName(name.getText().toString()));
					if (!renamed.exists() && folder.renameTo(renamed))
						loadFolder();
					else
						Toaster.makeText(this, getString(R.string.folder_not_renamed), Toast.LENGTH_LONG).show();
				})
				.setNegativeButton(R.string.cancel, null).show();
	}

	/** Adds a blank page after the selected page of the chosen notepad. */
	void addPage()
	{
		LibraryItem item = selectedNotepad();
		if (item == null)
		{
			Toaster.makeText(this, getString(R.string.select_a_notepad), Toast.LENGTH_LONG).show();
			return;
		}
		// Inserts one page at selectedPage + 1; nothing here reloads the list, which waits for the
		// operationFinished broadcast.
		startService(new Intent(this, ServiceAddPages.class).putExtra("MAIN_PATH", currentFolder)
				.putExtra("NOTEPAD_PATH", item.path).putExtra("POSITION_INDEX", item.notepad.selectedPage + 1)
				.putExtra("NUMBER_OF_PAGES_TO_ADD", 1));
	}

	/** Deletes the chosen folder or notepad. */
	void deleteSelected()
	{
		if (selectedIndex < 0)
		{
			Toaster.makeText(this, getString(R.string.nothing_selected), Toast.LENGTH_LONG).show();
			return;
		}
		// The service receives an array of paths, here holding only the chosen item's directory.
		startService(new Intent(this, ServiceDeleteFolders.class)
				.putExtra("FOLDER_PATHS", new String[] {items.get(selectedIndex).path}));
	}

	/** Copies the chosen folder or notepad into the folder at destination (a path ending in "/"). */
	void copySelected(String destination)
	{
		if (selectedIndex < 0)
		{
			Toaster.makeText(this, getString(R.string.nothing_selected), Toast.LENGTH_LONG).show();
			return;
		}
		LibraryItem item = items.get(selectedIndex);
		// IS_NOTEPAD tells the service, for each source path, whether it is a notepad or a plain
		// folder.
		startService(new Intent(this, ServiceCopyFolders.class).putExtra("SOURCE_PATHS", new String[] {item.path})
				.putExtra("DESTINATION_PATH", destination).putExtra("IS_NOTEPAD", new boolean[] {item.notepad != null}));
	}

	/** Copies the pages chosen in the page list to the end of the notepad at destinationIndex of items. */
	void copySelectedPages(int destinationIndex)
	{
		LibraryItem item = selectedNotepad();
		LibraryItem destination = items.get(destinationIndex);
		// Needs a chosen notepad with at least one chosen page, and a notepad as target; otherwise
		// it toasts.
		if (item == null || selectedPages().length == 0 || destination.notepad == null)
		{
			Toaster.makeText(this, getString(R.string.nothing_selected), Toast.LENGTH_LONG).show();
			return;
		}
		startService(new Intent(this, ServiceCopyPages.class).putExtra("MAIN_PATH", currentFolder)
				.putExtra("DESTINATION_NOTEPAD_FOLDER_NAME", destination.notepad.folderName)
				.putExtra("DESTINATION_NOTEPAD_PATH", destination.path).putExtra("SOURCE_NOTEPAD_PATH", item.path)
				.putExtra("PAGES", selectedPages()).putExtra("FIRST_PAGE_INDEX", destination.notepad.pageCount + 1));
	}

	/**
	 * Opens a PDF the app wrote (the page template dialog's new document) as a notepad of the
	 * current folder, through the PDF import, which takes all its pages. The other arguments keep
	 * the form of the template dialog's call, which gives the last page index and the page to show
	 * (0 or 1) and nulls, zeros and true for the rest; the import does not use them.
	 */
	void openDocument(DocumentFile document, Object argument2, Object argument3, int argument4, int argument5, int lastPage,
			int argument7, int argument8, int argument9, int argument10, int selection, boolean argument12, boolean argument13)
	{
		// Only the document's name and URI and the current folder reach the import service.
		startService(new Intent(this, ServiceImportDirectPDF.class).putExtra("FILENAME", document.getName())
				.putExtra("FILE_URI", document.getUri()).putExtra("MAIN_PATH", currentFolder));
	}

	/**
	 * Asks for a PDF or an image whose page becomes the template new notepads start with
	 * (background_default.pdf among the templates); the settings dialog, which asks, stays open.
	 */
	void pickDefaultBackground(SettingsDialog settingsDialog)
	{
		// The settings dialog argument is not needed here; the result comes back to
		// onActivityResult as PICK_DEFAULT_BACKGROUND.
		startActivityForResult(AppSettings.openDocumentIntent(this, false, getString(R.string.select_document_to_import),
				AppSettings.openMimeTypes), PICK_DEFAULT_BACKGROUND);
	}

	/** Asks for a PDF to import as a new notepad. */
	void importPdf()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("application/pdf");
		startActivityForResult(intent, PICK_PDF);
	}

	/** Asks where to write the chosen notepad's ZIP (request PICK_ZIP_DESTINATION or PICK_ZIP_TO_SHARE). */
	void exportZip(int request)
	{
		LibraryItem item = selectedNotepad();
		if (item == null)
		{
			Toaster.makeText(this, getString(R.string.select_a_notepad), Toast.LENGTH_LONG).show();
			return;
		}
		// The suggested file name is the notepad's title plus ".zip"; the request code passed in
		// decides save or share later.
		startActivityForResult(AppSettings.createDocumentIntent(this, null, item.notepad.title + ".zip", "application/zip"), request);
	}

	/** Writes the notepads of a ZIP made by the export into the notes folder, the entries "/notes/...", and its fonts, "/fonts/...", into the fonts folder. */
	void restoreZip(Uri uri)
	{
		int count = 0;
		try (ZipInputStream in = new ZipInputStream(AppSettings.contentResolver.openInputStream(uri)))
		{
			// Only entries under "/notes/" or "/fonts/" are written; both prefixes are seven
			// characters, so substring(7) turns "/notes/Work/A/notepad" into "Work/A/notepad"
			// under rootPath.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
			{
				File root = new File(entry.getName().startsWith("/fonts/") ? AppSettings.fontsFolder : AppSettings.rootPath);
				if (!entry.getName().startsWith("/notes/") && !entry.getName().startsWith("/fonts/") || entry.isDirectory())
					continue;
				File file = new File(root, entry.getName().substring(7)).getCanonicalFile();
				// A canonical path outside the chosen root raises an IOException, which ends the
				// restore; files already written stay.
				if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator))
					throw new IOException("Invalid entry " + entry.getName());
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				}
				// Each restored "notepad" index file counts as one notepad in the message.
				if (file.getName().equals("notepad"))
					count++;
			}
			Toaster.makeText(this, getString(R.string.notepads_restored, count), Toast.LENGTH_LONG).show();
		}
		catch (IOException e)
		{
			Toaster.makeText(this, getString(R.string.exception_occurred, e.toString()), Toast.LENGTH_LONG).show();
		}
		// Reloads whether or not the restore succeeded, so whatever was written shows up.
		loadFolder();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or one without a URI does nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		Uri uri = data.getData();
		// After a restore, none of the checks below match, so the method returns at the request
		// code test.
		if (requestCode == PICK_ZIP_TO_RESTORE)
			restoreZip(uri);
		if (requestCode == PICK_ZIP_DESTINATION || requestCode == PICK_ZIP_TO_SHARE)
		{
			// Uses the current choice; with no chosen page the whole notepad is exported and
			// PAGE_INDECES is null, otherwise only the chosen pages are counted and listed.
			LibraryItem item = selectedNotepad();
			int[] pages = selectedPages();
			startService(new Intent(this, ServiceExportZIP.class)
					.putExtra("TOTAL_NUMBER_OF_PAGES", pages.length > 0 ? pages.length : item.notepad.pageCount)
					.putExtra("PAGE_INDECES", pages.length > 0 ? pages : null).putExtra("NOTEPAD_PATHS", new String[] {item.path})
					.putExtra("NOTEPAD_MAIN_PATH", new String[] {currentFolder}).putExtra("DESTINATION_URI", uri)
					.putExtra("DESTINATION_NAME", AppSettings.getFileName(this, uri))
					.putExtra("SHARING", requestCode == PICK_ZIP_TO_SHARE).putExtra("BACKUP_MAIN_PATH", currentFolder));
		}
		// Only PDF imports and the default background go on to the import scan.
		if (requestCode != PICK_PDF && requestCode != PICK_DEFAULT_BACKGROUND)
			return;
		// The scanner takes a list of URIs; when the first result is 0, the import_1 message is
		// shown and nothing is imported.
		if (AppSettings.importChecker.scan(new ArrayList<>(Arrays.asList(uri)))[0] == 0)
		{
			Toaster.makeText(this, getString(R.string.import_1), Toast.LENGTH_LONG).show();
			return;
		}
		if (requestCode == PICK_DEFAULT_BACKGROUND)
		{
			// The default background goes through PdfImportDialog with the templates'
			// background_default.pdf path instead of the import service.
			PdfImportDialog.create(this, AppSettings.templateDir + "background_default.pdf", measureUnit, false);
			return;
		}
		startService(new Intent(this, ServiceImportDirectPDF.class).putExtra("FILENAME", AppSettings.getFileName(this, uri))
				.putExtra("FILE_URI", uri).putExtra("MAIN_PATH", currentFolder));
	}

	/** Reads the stored reading direction, unit and full screen setting. */
	void applyStoredSettings()
	{
		ltrLayout = AppSettings.preferences.getBoolean("LAYOUT_DIRECTION_LTR", true);
		// The default of 2 means centimetres, matching measureUnit's initial value.
		measureUnit = (byte) AppSettings.preferences.getInt("unit_of_measurement", 2);
		toggleFullscreen();
	}

	/** The interface font may have changed in the editor. */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to the screen, so a font change made elsewhere shows without a
		// restart.
		onFontChanged();
	}

	/** Shows or hides the status bar as setting FULLSCREEN_MODE says. */
	void toggleFullscreen()
	{
		// The flag is added or cleared each call, so the window follows the setting in either
		// direction.
		if (AppSettings.preferences.getBoolean("FULLSCREEN_MODE", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Shows the title and the list in the interface font, AppSettings.typeface. */
	void onFontChanged()
	{
		((TextView) findViewById(R.id.library_title)).setTypeface(AppSettings.typeface);
		// Redraws the rows, whose getView applies AppSettings.typeface to each title.
		itemsAdapter.notifyDataSetChanged();
	}

	/** Shows the item of the folder path again. */
	void refreshItem(String path)
	{
		// Redraws every visible row; the adapter reads each notepad's current fields again.
		itemsAdapter.notifyDataSetChanged();
	}
}
