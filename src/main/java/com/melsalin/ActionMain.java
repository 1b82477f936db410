/*
 * Serves as the entry screen: it installs a crash logger, copies the screen metrics into the
 * shared App, and lists recent documents through App's mru_ methods. Every route to a document
 * ends in openDocument, which starts TreeTextPaneActivity for result under REQUEST_TREE. The
 * routes are a list tap, a shortcut Uri, the open or new file dialog, the sync screen, or a link
 * left behind by the tree screen. onActivityResult branches on the request code. A return from the
 * tree closes app.document and follows app.strOpenDocLink; other successful results pass the
 * returned path to createDocument or openDocument.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * The launcher: lists the recent documents and opens, creates or downloads documents, which are
 * then shown in TreeTextPaneActivity. A desktop shortcut starts it with the document path and the
 * note ID in its data Uri.
 */
public class ActionMain extends AppCompatActivity
{
	public static final String TAG = "ActionMain";
	/**
	 * File name handed to App.writeLogToFile when an uncaught exception reaches CrashHandler.
	 */
	public static final String CRASH_LOG_FILE = "nc_pro_crash.log";

	/**
	 * Request codes for onActivityResult. Only REQUEST_TREE gets its own branch. Any other code
	 * with RESULT_OK reads the path extra, and only REQUEST_NEW creates the file instead of
	 * opening it, so a sync result is opened like REQUEST_OPEN.
	 */
	static final int REQUEST_OPEN = 1;
	static final int REQUEST_NEW = 2;
	static final int REQUEST_SYNC = 3;
	static final int REQUEST_TREE = 4;

	/**
	 * Item IDs of the recent list's context menu, matched in onContextItemSelected.
	 */
	static final int CTX_MENU_ID_REMOVE = 1;
	static final int CTX_MENU_ID_CLEAR = 2;

	protected ListView mRecentList = null;

	/**
	 * Sits in front of the previous default handler: it writes the throwable to CRASH_LOG_FILE
	 * first, then passes it on so the usual crash handling still runs.
	 */
	static class CrashHandler implements Thread.UncaughtExceptionHandler
	{
		private final App mApp;
		private final Thread.UncaughtExceptionHandler mNext;

		CrashHandler(App app, Thread.UncaughtExceptionHandler next)
		{
			mApp = app;
			mNext = next;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			mApp.writeLogToFile(CRASH_LOG_FILE, ex);
			if (mNext != null)
				mNext.uncaughtException(thread, ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature has to come before super.onCreate and setContentView, because
		// requesting a window feature after content has been added throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_pane);
		LogBuffer.getInstance().Log(TAG, "onCreate");

		final App app = (App) getApplicationContext();
		// The instanceof check stops a recreated activity from wrapping its own handler again.
		// Without it, every onCreate would add another link to the chain, and a crash would be
		// logged once per link.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, Thread.getDefaultUncaughtExceptionHandler()));

		// The metrics are copied into App fields on each creation, so other code can read them
		// from App.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		app.nScreenDensity = metrics.density;
		app.nScreenDensityDpi = metrics.densityDpi;
		app.nScreenWidthPx = metrics.widthPixels;
		app.nScreenHeightPx = metrics.heightPixels;

		mRecentList = (ListView) findViewById(R.id.listTags);
		registerForContextMenu(mRecentList);
		mRecentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list position is used directly as the MRU index. This holds because
				// refreshList builds the adapter from mru_LoadList in the same order. bLoad true
				// tells the tree screen to load the file.
				openDocument(app.mru_GetEntry(position), null, true);
			}
		});

		// a desktop shortcut: the document path, and the note ID as the fragment
		Uri uri = getIntent().getData();
		// A null savedInstanceState limits this to the first creation, so restoring the launcher
		// does not reopen the shortcut's document. The Uri fragment becomes the note to select and
		// may be null.
		if (savedInstanceState == null && uri != null && uri.getPath() != null)
			openDocument(uri.getPath(), uri.getFragment(), true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		App app = (App) getApplicationContext();
		// The delete-note key is reloaded from settings on every resume, so a change made in
		// Preferences applies after returning.
		app.keyNoteDelete = new ShortcutKey();
		app.keyNoteDelete.loadFromSettings(this, "keyDeleteNote");
		refreshList();
	}

	/**
	 * Builds a fresh ArrayAdapter from app.mru_LoadList each time; the name-only preference
	 * decides which strings are shown. The small-font preference is read once and captured for
	 * getView. For example, with it on every row's text is set to 14 sp; with it off the layout's
	 * default size stays.
	 */
	protected void refreshList()
	{
		App app = (App) getApplicationContext();
		final boolean bSmallFont = app.getFontRecentFilesSmallPref();
		mRecentList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				app.mru_LoadList(app.getShowRecentFilesNameOnlyPref()))
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView view = (TextView) super.getView(position, convertView, parent);
				if (bSmallFont)
					view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				return view;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for the four handled items and leaves the rest to the superclass. Open and
		// New use the same FileDialog and differ only in mode and request code.
		switch (item.getItemId())
		{
		case R.id.menu_open:
			startFileDialog(true, REQUEST_OPEN);
			break;
		case R.id.menu_new:
			startFileDialog(false, REQUEST_NEW);
			break;
		case R.id.menu_sync_download:
			// SyncListPane's answer arrives in onActivityResult and is handled like a file dialog
			// result.
			startActivityForResult(new Intent(this, SyncListPane.class), REQUEST_SYNC);
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, Preferences.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CTX_MENU_ID_REMOVE, 0, getString(R.string.recent_list_ctx_menu_remove));
		menu.add(0, CTX_MENU_ID_CLEAR, 1, getString(R.string.recent_list_ctx_menu_clear));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		App app = (App) getApplicationContext();
		// The cast holds because in this class the context menu is registered only for
		// mRecentList, an AdapterView. info.position is the long-pressed row, used as the MRU
		// index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == CTX_MENU_ID_REMOVE)
			app.mru_RemoveEntry(info.position);
		else if (item.getItemId() == CTX_MENU_ID_CLEAR)
			app.mru_ClearList();
		else
			return super.onContextItemSelected(item);
		// The list is rebuilt after a remove or clear so that row positions again match MRU
		// indices.
		refreshList();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		App app = (App) getApplicationContext();
		// Handled whatever resultCode says, since the tree screen's return means it is done with
		// app.document.
		if (requestCode == REQUEST_TREE)
		{
			// the tree screen closed its document; it may have left a linked document to open
			app.document.close();
			// The link is read and cleared before opening so that a later return does not follow
			// it twice. Opening it starts another tree screen, whose return lands here again.
			String strLink = app.strOpenDocLink;
			app.strOpenDocLink = null;
			if (strLink != null)
				openDocument(strLink, null, true);
		}
		else if (resultCode == RESULT_OK && data != null)
		{
			String strPath = data.getStringExtra(FileDialog.RESULT_PATH);
			// The chosen file's folder becomes the start folder of the next file dialog, as read
			// by startFileDialog.
			app.setLastFileOpenDirectory(new File(strPath).getParent());
			if (requestCode == REQUEST_NEW)
				createDocument(strPath);
			else
				openDocument(strPath, null, true);
		}
	}

	/**
	 * A path ending in .ncde is refused with the restriction message. A document created on
	 * app.document is opened with bLoad false, so the tree screen does not load the file again. A
	 * failed create shows the message followed by the path.
	 */
	private void createDocument(String strPath)
	{
		App app = (App) getApplicationContext();
		if (strPath.endsWith(".ncde"))
			showAlert(getString(R.string.lite_mode_restriction));
		else if (app.document.create(strPath, null))
			openDocument(strPath, null, false);
		else
			showAlert(getString(R.string.doc_create_failed) + strPath);
	}

	/**
	 * Path, note ID (possibly null) and load flag travel as extras. The result returns under
	 * REQUEST_TREE, which makes onActivityResult close the document.
	 */
	private void openDocument(String strPath, String strNoteID, boolean bLoad)
	{
		LogBuffer.getInstance().Log(TAG, "Open document: " + strPath + ", note: " + strNoteID);
		Intent intent = new Intent(this, TreeTextPaneActivity.class);
		intent.putExtra(TreePaneFragment.DOC_PATH, strPath);
		intent.putExtra(TreePaneFragment.NOTE_SELECTION, strNoteID);
		intent.putExtra(TreePaneFragment.DOC_DO_LOAD, bLoad);
		startActivityForResult(intent, REQUEST_TREE);
	}

	private void startFileDialog(boolean bOpen, int nRequest)
	{
		String strDir = ((App) getApplicationContext()).getLastFileOpenDirectory();
		// A missing or empty remembered folder falls back to the external storage root.
		if (strDir == null || strDir.contentEquals(""))
			strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra(FileDialog.START_PATH, strDir);
		intent.putExtra(FileDialog.MODE_OPEN, bOpen);
		intent.putExtra(FileDialog.FILTER_EXT, ".ncdb,.ncde,");
		startActivityForResult(intent, nRequest);
	}

	/**
	 * Shows a dialog whose single OK button has no listener, so it only dismisses.
	 */
	public void showAlert(String strMsg)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(strMsg);
		alertbox.setNeutralButton(android.R.string.ok, null);
		alertbox.show();
	}
}
