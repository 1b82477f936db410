/*
 * An activity that lets the user browse the device file system and either pick an existing file
 * (open mode) or choose a folder and a name for saving a document (save mode). The caller passes
 * its options as intent extras. The chosen path goes back under RESULT_PATH on the same intent
 * with RESULT_OK; otherwise the result stays RESULT_CANCELED. Every kind of navigation (row
 * clicks, swipes, the back key, menu items) changes currentPath and then calls doBrowse, which
 * rebuilds mList and the list adapter. The click and context-menu handlers read rows from mList by
 * position, so the list must be rebuilt whenever currentPath changes.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FileDialog extends AppCompatActivity {

	/**
	 * Intent extra keys read in onCreate; START_PATH is also the key under which the current
	 * folder is kept in saved instance state.
	 */
	public static final String		START_PATH = "START_PATH";
	public static final String		MODE_OPEN = "MODE_OPEN";
	/** Result from browser */
	public static final String		RESULT_PATH = "RESULT_PATH";
	/**
	 * doBrowse matches this value with contains against a dot, the file extension and a comma, so a
	 * filter of ".ncdb,.ncde," lets "notes.ncde" through as ".ncde," and keeps "x.db" out.
	 */
	public static final String		FILTER_EXT = "FILTER_EXT";
	public static final String		OUTFILE_NAME = "OUTFILE_NAME";
	public static final String		TITLE_NAME = "TITLE_NAME";
	/**
	 * Full path that the save button refuses to overwrite, compared as an exact string with the
	 * built target path.
	 */
	public static final String		NO_OVERWRITE_FILE = "NO_OVERWRITE_FILE";

	/** Default start path. */
	private static final String		root = "/";

	/**
	 * Map keys for each list row; the SimpleAdapter in doBrowse binds them to the row's text and
	 * image views.
	 */
	private static final String		ITEM_KEY = "key";
	private static final String		ITEM_IMAGE = "image";
	private static final String		PREFS_NAME = "MelsaLin";

	private static final String		TAG = "FileDlg";

	/**
	 * Fling limits used by onFling, in pixels for distances and pixels per second for velocity.
	 */
	private static final int		SWIPE_MIN_DISTANCE = 120;
	private static final int		SWIPE_MAX_OFF_PATH = 250;
	private static final int		SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Folder being listed. Folders entered by a click end with "/", but other sources may not, so
	 * every path builder appends "/" only when it is missing.
	 */
	private String					currentPath = root;
	private String					mBrowsedPath = root;
	private String					strOutFile = null;
	private String					mStrFilterExt = null;
	private String					mStrNoOverwriteFile = null;
	private boolean					mShowHiddenFiles = false;
	private boolean					mModeOpen = true;
	private boolean					mSaveFormatEncrypted = false;

	private ListView				mListView;
	private TextView				mPathLabel;
	private EditText				mFileName;
	/**
	 * Rows in displayed order; index 0 is the parent-folder row whenever currentPath is not root.
	 */
	private ArrayList<HashMap<String, Object>> mList;
	private GestureDetector			gestureDetector;
	View.OnTouchListener			gestureListener;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogBuffer.getInstance().Log(TAG, "Activity created");
		// Window features must be requested before the content view is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		// The result starts as canceled, so leaving by the back key, the home button or any path
		// other than a successful pick reports cancel.
		setResult(RESULT_CANCELED, getIntent());

		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_file_dialog);
		mListView = (ListView)findViewById(R.id.lstFiles);
		mPathLabel = (TextView)findViewById(R.id.txtPath);
		mFileName = (EditText)findViewById(R.id.file_name);

		registerForContextMenu(mListView);

		// A fling counts only if its vertical drift is at most 250 px. A left-to-right fling
		// longer than 120 px and faster than 200 px/s goes to the parent folder. Returning false
		// never consumes the event.
		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// The detector can hand over a null start event when the down event never
					// reached it.
					if (e1 == null || e2 == null) {
						return false;
					}
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
						return false;
					}
					// right to left swipe
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					}
					// left to right swipe
					else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						LogBuffer.getInstance().Log(TAG, "Go up dir: LTR swipe: x1=" + e1.getX() + ", x2=" + e2.getX() + ", vx=" + velocityX);
						Toast.makeText(FileDialog.this, getString(R.string.file_dlg_go_to_parent_dir), Toast.LENGTH_SHORT).show();
						goUpDir();
					}
				} catch (Exception e) {
					// nothing
				}
				return false;
			}

		}

		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener =
			new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};

		// Forwards list touches to the gesture detector so swipes work over the rows as well as
		// over the activity.
		mListView.setOnTouchListener(gestureListener);
		mListView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Handles the parent row. Searching from length-2 skips a trailing slash:
					// "/sdcard/Docs/" finds '/' at index 7 and gives "/sdcard". "/sdcard/" finds
					// index 0 and gives "", which the length check turns into root.
					if (!currentPath.equals(root) && position == 0) {
						int nPos = currentPath.lastIndexOf('/', currentPath.length() - 2);
						if (nPos >= 0) {
							currentPath = currentPath.substring(0, nPos);
						} else {
							currentPath = FileDialog.root;
						}
						if (currentPath.length() < 1)
							currentPath = FileDialog.root;
						LogBuffer.getInstance().Log(TAG, "Item clicked: go to up dir [" + currentPath + "]");
					} else {
						// The full entry path is the folder plus the row name, with a separator
						// added only when it is missing.
						String	sel = (String) mList.get(position).get(ITEM_KEY);
						String	strEntry;
						strEntry = currentPath;
						if (!strEntry.endsWith("/"))
							strEntry += "/";
						strEntry += sel;

						File test = new File(strEntry);
						// Readability is checked first, and a missing entry also fails canRead, so
						// the not-readable message usually appears before the existence check is
						// reached.
						if (!test.canRead()) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(FileDialog.this);
							alertbox.setMessage(getString(R.string.file_dialog_item_not_readable) + " " + sel);
							alertbox.setNeutralButton(android.R.string.ok, null);
							alertbox.show();
							LogBuffer.getInstance().Log(TAG, "Item clicked: not readable [" + strEntry + "]");
							return;
						}
						if (!test.exists()) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(FileDialog.this);
							alertbox.setMessage(getString(R.string.file_dialog_item_not_exist) + " " + sel);
							alertbox.setNeutralButton(android.R.string.ok, null);
							alertbox.show();
							LogBuffer.getInstance().Log(TAG, "Item clicked: does not exist [" + strEntry + "]");
							return;
						}

						// The trailing slash keeps the parent-row computation and later path joins
						// consistent for folders entered this way.
						if (test.isDirectory()) {
							currentPath = strEntry;
							currentPath += "/";
						} else {
							// In open mode a file click ends the activity with that path. In save
							// mode it only copies the name into the field so the user can reuse or
							// edit it.
							if (mModeOpen) {
								currentPath = strEntry;
								LogBuffer.getInstance().Log(TAG, "Item clicked: file selected [" + currentPath + "]");
								getIntent().putExtra(FileDialog.RESULT_PATH, currentPath);
								setResult(RESULT_OK, getIntent());
								finish();
								return;
							} else {
								mFileName.setText(sel);
								mFileName.selectAll();
							}
						}
					}

					// Reached after moving to another folder or after filling in the name; the
					// list is rebuilt from currentPath either way.
					doBrowse();
				}
			});

		// A restored activity reopens the folder saved by onSaveInstanceState rather than the
		// caller's start path.
		if (savedInstanceState == null)
			currentPath = getIntent().getStringExtra(START_PATH);
		else
			currentPath = savedInstanceState.getString(START_PATH);
		if (currentPath == null)
			currentPath = root;
		if (savedInstanceState == null)
			strOutFile = getIntent().getStringExtra(OUTFILE_NAME);
		else
			strOutFile = savedInstanceState.getString(OUTFILE_NAME);
		// Default name offered in save mode when the caller gave none.
		if (strOutFile == null)
			strOutFile = "untitled.ncdb";
		// The mode is read from the intent on a fresh start, where a missing extra means save
		// mode, and from the saved state after a restore.
		if (savedInstanceState == null)
			mModeOpen = getIntent().getBooleanExtra(MODE_OPEN, false);
		else
			mModeOpen = savedInstanceState.getBoolean(MODE_OPEN);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		mShowHiddenFiles = settings.getBoolean("ShowHiddenFiles", false);

		// Open mode needs only the list, so the name field, the OK/Cancel buttons and the format
		// picker are removed from the layout.
		if (mModeOpen) {
			LogBuffer.getInstance().Log(TAG, "Hide extra dialog widgets in open mode");
			View btn1 = findViewById(R.id.buttonOK);
			btn1.setVisibility(View.GONE);
			View btn2 = findViewById(R.id.buttonCancel);
			btn2.setVisibility(View.GONE);
			View btn3 = findViewById(R.id.txtFileName);
			btn3.setVisibility(View.GONE);
			mFileName.setVisibility(View.GONE);
			View btn4 = findViewById(R.id.btnPickFormat);
			btn4.setVisibility(View.GONE);
		}
		// These two extras are read from the intent on every creation, including after a restore.
		mStrFilterExt = getIntent().getStringExtra(FILTER_EXT);
		mStrNoOverwriteFile = getIntent().getStringExtra(NO_OVERWRITE_FILE);
		doBrowse();
		
		// The name is pre-filled and fully selected so that typing replaces it at once.
		if (!mModeOpen) {
			mFileName.setText(strOutFile);
			mFileName.selectAll();
			mFileName.requestFocus();
		}
		String strTitle = getIntent().getStringExtra(TITLE_NAME);
		if (strTitle != null || !mModeOpen) {
		}
		
		registerForContextMenu(mListView);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogBuffer.getInstance().Log(TAG, "Create action bar");
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_dialog_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean		retCode = true;
		switch (item.getItemId()) {
		// The up button simply finishes, so the canceled result set in onCreate is returned.
		case android.R.id.home:
			finish();
			break;

		case R.id.context_menu_goto_sdcard:
			{
				// Jumps to the primary external storage folder by its absolute path.
				goToDir(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			break;

		case R.id.context_menu_goto_root:
			{
				goToDir(root);
			}
			break;

		default:
			retCode = super.onOptionsItemSelected(item);
			break;
		}
		return retCode;
	}


	/**
	 * Uses the same parent computation as the parent row: "/a/b" searched from index 2 finds index
	 * 2 and gives "/a"; "/a" finds 0 and falls back to root.
	 */
	private void goUpDir() {
		int nPos = currentPath.lastIndexOf('/', currentPath.length() - 2);
		if (nPos >= 0) {
			currentPath = currentPath.substring(0, nPos);
		} else {
			currentPath = FileDialog.root;
		}
		if (currentPath.length() < 1)
			currentPath = FileDialog.root;
		LogBuffer.getInstance().Log(TAG, "go to up dir [" + currentPath + "]");
		this.doBrowse();
	}

	/**
	 * Sets the path without checking it; doBrowse reports an unreadable folder and then goes back
	 * to the last folder shown.
	 */
	private void goToDir(String strDir) {
		currentPath = strDir;
		LogBuffer.getInstance().Log(TAG, "go to dir [" + currentPath + "]");
		this.doBrowse();
	}

	/**
	 * Returns the text after the last dot, or null when there is no dot: "a.tar.gz" gives "gz",
	 * ".bashrc" gives "bashrc", "README" gives null.
	 */
	public String getFileExt(String strFileName) {
		String fileExt = null;
		int nPos = strFileName.lastIndexOf('.');
		if (nPos >= 0) {
			fileExt = strFileName.substring(nPos + 1);
		}
		return fileExt;
	}

	/**
	 * On any failure (unreadable folder, SecurityException, null listing) this goes back to the
	 * last folder shown and returns early, leaving its label, list and adapter in place.
	 */
	private void doBrowse() {
		LogBuffer.getInstance().Log(TAG, "Browse path [" + currentPath + "]");
		File f = new File(currentPath);
		if (!f.canRead()) {
			Toast.makeText(getApplicationContext(), getString(R.string.file_dialog_dir_not_readable),
				Toast.LENGTH_SHORT).show();
			LogBuffer.getInstance().Log(TAG, "Browse: path not readable");
			currentPath = mBrowsedPath;
			return;
		}

		final File[] files;
		try {
			// listFiles returns null rather than throwing when the path is not a folder or an I/O
			// error occurs, which is handled just below.
			files = f.listFiles();
		} catch (SecurityException e) {
			LogBuffer.getInstance().Err(TAG, "Browse: access denied");
			Toast.makeText(getApplicationContext(), getString(R.string.file_dialog_access_denied),
				Toast.LENGTH_SHORT).show();
			currentPath = mBrowsedPath;
			return;
		}
		if (files == null) {
			LogBuffer.getInstance().Err(TAG, "Browse: listing failed");
			Toast.makeText(getApplicationContext(), getString(R.string.file_dialog_listing_failed),
				Toast.LENGTH_SHORT).show();
			currentPath = mBrowsedPath;
			return;
		}

		mPathLabel.setText(getString(R.string.file_dialog_location_label) + currentPath, null);
		mBrowsedPath = currentPath;

		// A fresh list is built each time, and the new adapter is bound to it, so positions in
		// mList always match the rows on screen.
		mList = new ArrayList<HashMap<String, Object>>();

		SimpleAdapter fileList = new SimpleAdapter(this, mList, R.layout.file_dialog_item,
			new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] {R.id.fdrowtext, R.id.fdrowimage});

		// The parent row is added first so that position 0 means "go up" in the click handler.
		if (!currentPath.equals(root)) {
			addItem(getString(R.string.file_dialog_up_dir_name), R.drawable.ic_arrow_upward_black_24dp);
		}

		// first add directories
		List<String> item_dirs = new ArrayList<String>();
		for (File file : files) {
			if (!file.isDirectory())
				continue;
			// Names starting with a dot count as hidden; this setting is applied in the folder
			// loop only, while files pass through the extension filter alone.
			if (!mShowHiddenFiles) {
				String	strName = file.getName();
				if (strName.startsWith("."))
					continue;
			}
			item_dirs.add(file.getName());
		}
		// Folders are sorted case-insensitively and listed before files, which are sorted the same
		// way below.
		Collections.sort(item_dirs, String.CASE_INSENSITIVE_ORDER);
		for (String itemName : item_dirs) {
			addItem(itemName, R.drawable.ic_folder_black_24dp);
		}

		// now we add files
		List<String> item_files = new ArrayList<String>();
		for (File file : files) {
			if (file.isDirectory())
				continue;
			// "notes.ncdb" becomes ".ncdb,". The dot and the trailing comma let a comma-separated
			// filter match whole entries.
			String	strExt = "." + getFileExt(file.getName()) + ",";
			if (mStrFilterExt != null) {
				// Filter out all irrelevant extensions only
				if (!mStrFilterExt.contains(strExt))
					continue;
			}
			item_files.add(file.getName());
		}
		Collections.sort(item_files, String.CASE_INSENSITIVE_ORDER);
		for (String itemName : item_files) {
			addItem(itemName, R.drawable.ic_insert_drive_file_open_black_24dp);
		}

		// The adapter is attached only after all rows have been added to the list.
		mListView.setAdapter(fileList);

	}

	/**
	 * Appends to the current mList, so it must only be called after doBrowse has created a new
	 * list.
	 */
	private void addItem(String fileName, int imageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		mList.add(item);
	}

	/**
	 * Click handler for the format button; the popup chooses between the plain and encrypted save
	 * extensions.
	 */
	public void onPickFormat(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.file_dlg_format_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.format_ncdb:
					onSaveFormatChanged(false);
					break;
				case R.id.format_ncde:
					onSaveFormatChanged(true);
					break;
				default:
					break;
				}
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Builds the target path from currentPath and the typed name, and appends ".ncdb" unless the
	 * name already ends in one of the five recognized extensions. "notes" in "/sdcard/" gives
	 * "/sdcard/notes.ncdb", and "notes.txt" gives "notes.txt.ncdb".
	 */
	public void onSaveOKClicked(View v) {
		String strFileName = mFileName.getEditableText().toString();
		if (strFileName.equals("")) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(FileDialog.this);
			alertbox.setMessage(getString(R.string.file_dialog_invalid_name));
			alertbox.setNeutralButton(android.R.string.ok, null);
			alertbox.show();
			return;
		}

		String newFile = currentPath;
		if (!newFile.endsWith("/"))
			newFile += "/";
		newFile += strFileName;
		if (!newFile.endsWith(".ncdb")
			&& !newFile.endsWith(".ncde")
			&& !newFile.endsWith(".ncd")
			&& !newFile.endsWith(".nce")
			&& !newFile.endsWith(".ncz"))
			newFile += ".ncdb";
		File file = new File(newFile);
		if (file.exists()) {
			// The protected document is refused outright, before the overwrite prompt is offered.
			if (mStrNoOverwriteFile != null && newFile.equals(mStrNoOverwriteFile)) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(FileDialog.this);
				alertbox.setMessage(getString(R.string.err_save_over_own_document));
				alertbox.setPositiveButton(android.R.string.ok, null);
				alertbox.show();
				return;
			}

			// A final copy lets the anonymous confirm listener return this path.
			final String newFile1 = newFile;
			AlertDialog.Builder alertbox = new AlertDialog.Builder(FileDialog.this);
			alertbox.setMessage(getString(R.string.file_dialog_overwrite_prompt));
			alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					getIntent().putExtra(FileDialog.RESULT_PATH, newFile1);
					setResult(RESULT_OK, getIntent());
					finish();
				}
			});
			alertbox.setNegativeButton(android.R.string.no, null);
			alertbox.show();
			return;
		}
		
		getIntent().putExtra(FileDialog.RESULT_PATH, newFile);
		setResult(RESULT_OK, getIntent());
		finish();
	}

	public void onSaveCancelClicked(View v) {
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}
	
	/**
	 * Catches swipes on parts of the activity outside the list, which has its own touch listener.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event))
			return true;
		else
			return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(START_PATH, currentPath);
		outState.putBoolean(MODE_OPEN, mModeOpen);
		outState.putString(OUTFILE_NAME, mFileName.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one level while the path is longer than "/". At root it falls through to
		// the default handling, which closes the activity with the canceled result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentPath.length() > 1) {
				goUpDir();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * IDs for the rename and delete items that are added in code rather than inflated from the
	 * menu resource.
	 */
	public static final int	CTX_MENU_ID_DELETE_FILE = Menu.FIRST + 1;
	public static final int	CTX_MENU_ID_RENAME_FILE = Menu.FIRST + 2;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.lstFiles) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info == null)
				return;
			// The long-pressed row is looked up in mList by position, the same way onItemClick
			// does.
			String	sel = (String) mList.get(info.position).get(ITEM_KEY);
			String	strEntry = currentPath;
			if (!strEntry.endsWith("/"))
				strEntry += "/";
			strEntry += sel;

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.file_dialog_list_menu, menu);
			// Only the toggle for the opposite of the current state is shown, so show-hidden
			// appears only while hidden files are hidden.
			if (mShowHiddenFiles) {
				MenuItem item = menu.findItem(R.id.context_menu_show_hidden);
				if (item != null)
					item.setVisible(false);
			} else {
				MenuItem item = menu.findItem(R.id.context_menu_hide_hidden);
				if (item != null)
					item.setVisible(false);
			}

			File test = new File(strEntry);
			// Rename and delete are offered only for entries that are not folders.
			if (!test.isDirectory()) {
				menu.add(0, CTX_MENU_ID_RENAME_FILE, 1, getString(R.string.recent_list_ctx_menu_rename_file));
				menu.add(0, CTX_MENU_ID_DELETE_FILE, 2, getString(R.string.recent_list_ctx_menu_delete_file));
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long id;
		if (info == null)
			return false;

		id = info.id;
		LogBuffer.getInstance().Log(TAG, "Selected note item ID: " + id);

		// The row name is resolved again here from the menu info's position, because the context
		// menu's creation and its selection are separate calls.
		String	sel = (String) mList.get(info.position).get(ITEM_KEY);
		int menuItemID = item.getItemId();

		switch (menuItemID) {
		case CTX_MENU_ID_DELETE_FILE:
			{
				deleteLocalFile(sel);
			}
			break;

		case CTX_MENU_ID_RENAME_FILE:
			{
				renameLocalFile(sel);
			}
			break;

		// Both toggle items flip the flag. apply writes the preference in the background, and the
		// current folder is then relisted with the new setting.
		case R.id.context_menu_show_hidden:
		case R.id.context_menu_hide_hidden:
			{
				LogBuffer.getInstance().Log(TAG, "Toggle show hidden items menu");
				mShowHiddenFiles = !mShowHiddenFiles;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("ShowHiddenFiles", mShowHiddenFiles);
				e.apply();
				goToDir(currentPath);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}


	/**
	 * Renames the entry within the current folder to the typed name. Empty input is rejected
	 * without renaming, a success relists the folder, and a failure shows an alert that includes
	 * the requested name.
	 */
	void renameLocalFile(String strName) {
		String strEntry = currentPath;
		if (!strEntry.endsWith("/"))
			strEntry += "/";
		strEntry += strName;
		final String strFile = strEntry;
		final File file = new File(strFile);
		PromptDialog dlg = new PromptDialog(this, getString(R.string.new_password_prompt_title), null,
				strName, true, InputType.TYPE_CLASS_TEXT) {
			@Override
			public boolean onOkClicked(String input) {
				boolean retCode = true;
				if (input.length() < 1) {
					retCode = false;
				} else {
					String strNewEntry = FileDialog.this.currentPath;
					if (!strNewEntry.endsWith("/"))
						strNewEntry += "/";
					strNewEntry += input;
					final File fileNew = new File(strNewEntry);
					boolean renamed = file.renameTo(fileNew);
					if (renamed) {
						LogBuffer.getInstance().Log("PromptDlg", "File renamed to: " + input);
						FileDialog.this.doBrowse();
					} else {
						LogBuffer.getInstance().Err("PromptDlg", "File rename to (" + input + ") failed");
						AlertDialog.Builder alertbox = new AlertDialog.Builder(FileDialog.this);
						alertbox.setMessage(FileDialog.this.getString(R.string.doc_create_failed) + input);
						alertbox.setNeutralButton(android.R.string.ok, null);
						alertbox.show();
					}
				}
				return retCode;
			}
		};
		dlg.show();
	}


	/**
	 * Folders are ignored. After confirmation the file is deleted; only when deletion succeeds is
	 * its recent-files entry removed and the folder relisted, so a failed delete leaves the list
	 * unchanged.
	 */
	void deleteLocalFile(String strName) {
		String	strEntry = currentPath;
		if (!strEntry.endsWith("/"))
			strEntry += "/";
		strEntry += strName;

		final String	strFile = strEntry;
		final File file = new File(strFile);
		if (file.isDirectory()) {
			return;
		}
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(getString(R.string.delete_file_confirm));
		alertbox.setNegativeButton(android.R.string.no, null);
		alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				boolean deleted = file.delete();
				if (!deleted) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(FileDialog.this);
					alertbox.setMessage(getString(R.string.msg_error));
					alertbox.setNeutralButton(android.R.string.ok, null);
					alertbox.show();
					return;
				}

				App app = (App)getApplicationContext();
				app.mru_RemoveEntry(strFile);
				doBrowse();
			}
		});
		alertbox.show();
	}


	/**
	 * Swaps the name's extension for the newly chosen format. Only the extension of the previously
	 * selected format is stripped; the 5 is the length of ".ncde" or ".ncdb". For example, with
	 * plain selected, "notes.ncdb" becomes "notes.ncde" when encrypted is chosen.
	 */
	private void onSaveFormatChanged(boolean bEncryptedFormat) {
		String	strNewExt;
		if (bEncryptedFormat)
			strNewExt = ".ncde";
		else
			strNewExt = ".ncdb";

		LogBuffer.getInstance().Log(TAG, "File save format changed to: " + strNewExt);
		String strFileName = mFileName.getEditableText().toString();
		if (mSaveFormatEncrypted && strFileName.endsWith(".ncde")) {
			strFileName = strFileName.substring(0, strFileName.length() - 5);
		} else if (!mSaveFormatEncrypted && strFileName.endsWith(".ncdb")) {
			strFileName = strFileName.substring(0, strFileName.length() - 5);
		}
		strFileName += strNewExt;
		mFileName.setText(strFileName);

		// The flag is updated only after stripping, because stripping depends on the previous
		// format; the button label then shows the new extension.
		mSaveFormatEncrypted = bEncryptedFormat;
		Button btnPickFormat = (Button)findViewById(R.id.btnPickFormat);
		btnPickFormat.setText(bEncryptedFormat ? ".ncde" : ".ncdb");
	}
}
