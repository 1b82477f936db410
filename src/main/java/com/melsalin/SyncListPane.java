/*
 * Activity that logs in to a sync server, lists the documents stored there and downloads the one
 * the user picks to a local file. onCreate copies the host, port, user and password from App.
 * onResume then either rebuilds a list kept from saved state or, when the settings are filled in
 * and the network is up, runs SyncListTask in the background to fetch the list. Clicking a row
 * records the document ID and opens FileDialog to choose a save path. onActivityResult hands that
 * path to SyncListDownloadTask, and on success the path is returned to the caller under
 * RESULT_PATH.
 */
package com.melsalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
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
import java.util.ArrayList;

public class SyncListPane extends AppCompatActivity {

    /** Logger tag name */
    public static final String TAG = "SyncListPane";
    /** ID of selected document */
    public static final String DOC_ID = "DOC_ID";
    /** Intent extra key for the downloaded file path */
    public static final String RESULT_PATH = "RESULT_PATH";
    /** Request code for dialog to select a save file name */
    static final int REQUEST_FILE_DIALOG = 1;
    /** Identifier for Sync Listfile list restoration */
    public static final String SYNC_LIST = "SYNC_LIST";
    /** List view showing the server documents */
    protected ListView mTagList = null;
    /** Values array list of control */
    protected ArrayList<SyncDocInfo> _lstDocInfo = null;
    /** Synchronization host name */
    protected String _strSyncHost = null;
    /** Synchronization user name */
    protected String _strSyncUser = null;
    /** Synchronization password */
    protected String _strSyncPass = null;
    /** Synchronization port number */
    protected int _nSyncPort = 57201;
    /** ID of the document selected by user */
    protected int _nSelectedDocID = -1;
    /** Name of the selected file */
    protected String _strDestFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The action bar feature has to be requested before super.onCreate and setContentView,
        // because window features cannot be added once content is set; the Home button enabled
        // below relies on that bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_pane);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Settings are read only here, so later edits in Preferences take effect only the next
        // time this activity is created.
        App app = ((App)getApplicationContext());
        _nSyncPort = app.getSyncPort();
        _strSyncHost = app.getSyncServer();
        _strSyncUser = app.getSyncUser();
        _strSyncPass = app.getSyncPass();
        LogBuffer.getInstance().Log(TAG, "onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogBuffer.getInstance().Log(TAG, "Create action bar");
        return super.onCreateOptionsMenu(menu);
   }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemID = item.getItemId();

        boolean fHandled;
        // Home finishes without setResult, so the caller receives RESULT_CANCELED; every other
        // item is reported as handled without any action.
        switch (menuItemID) {
            case android.R.id.home: {
                LogBuffer.getInstance().Log(TAG, "Exit activity with Home button");
                finish();
                fHandled = true;
                break;
            }
            default:
                fHandled = true;
                break;
        }
        return fHandled;
    }


    @Override
    protected void onPause() {
        LogBuffer.getInstance().Log(TAG, "onPause");
        super.onPause();
    }


    @Override
    protected void onResume() {

        super.onResume();

        LogBuffer.getInstance().Log(TAG, "onResume");

        // A missing or empty list means nothing has been fetched or restored yet, so the list is
        // loaded from the server; an empty list from the server therefore starts a new fetch on
        // every resume.
        if ((_lstDocInfo == null) || (_lstDocInfo.size() == 0)) {

            // With an empty host, user or password no login is tried; the alert offers Preferences
            // or Cancel, and both buttons finish this activity.
            if ((_strSyncHost.contentEquals("")) || 
        		(_strSyncUser.contentEquals("")) || 
        		(_strSyncPass.contentEquals("")) ) {
                
            	AlertDialog.Builder alertbox = new AlertDialog.Builder(SyncListPane.this);
                alertbox.setCancelable(true);
                alertbox.setMessage(getString(R.string.sync_settings_missing));
                alertbox.setNeutralButton(getString(R.string.sync_failed_settings_btn), new DialogInterface.OnClickListener() {		
                    public void onClick(DialogInterface arg0, int arg1) {
                        LogBuffer.getInstance().Log(TAG, "Exit activity: open preferences");
                        Intent intent = new Intent(SyncListPane.this, Preferences.class);
                        SyncListPane.this.startActivity(intent);
                        SyncListPane.this.finish();
                    }
                });
                alertbox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {		
                    public void onClick(DialogInterface arg0, int arg1) {
                        LogBuffer.getInstance().Log(TAG, "Exit activity");
                        SyncListPane.this.finish();
                    }
                });               
                alertbox.show();                
            }    	
        	else {
        	
            App app = ((App)getApplicationContext());
            // Without a connection only an informational alert is shown and the list stays empty;
            // because the list is still empty, the next onResume tries again.
            if (!app.isNetworkConnected()) {
                LogBuffer.getInstance().Log(TAG, "No network detected");
                AlertDialog.Builder alertbox = new AlertDialog.Builder(SyncListPane.this);
                alertbox.setCancelable(true);
                alertbox.setMessage(getString(R.string.sync_no_network));
                alertbox.setNeutralButton(android.R.string.ok, null);               
                alertbox.show();
            }
            else
                new SyncListTask().execute();
        	}
        }
        else
        {
            // Reached after onRestoreInstanceState has refilled the list or after returning from
            // FileDialog, so the stored list is shown again without contacting the server.
            LogBuffer.getInstance().Log(TAG, "onResume restored list size=" + _lstDocInfo.size());            
            rebuildList();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        LogBuffer.getInstance().Log(TAG, "onSaveInstanceState");
        // The selected ID must survive recreation because the download started after FileDialog
        // returns reads it; the list is stored so onResume can rebuild it without a new fetch.
        outState.putInt(DOC_ID, _nSelectedDocID);
        outState.putParcelableArrayList(SYNC_LIST, _lstDocInfo);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this between onStart and onResume, so the restored list is in place when
        // onResume decides whether to fetch; getInt yields 0 when the key is absent.
        _nSelectedDocID = savedInstanceState.getInt(DOC_ID);
        _lstDocInfo = savedInstanceState.getParcelableArrayList(SYNC_LIST);
        LogBuffer.getInstance().Log(TAG, "onRestoreInstanceState list size=" +
                ((_lstDocInfo == null) ? 0 : _lstDocInfo.size()));
    }


    /**
     * The destination is stored before the task starts because SyncListDownloadTask reads
     * _strDestFile in its background step and again when it returns the path to the caller.
     */
    protected void downloadDocumentFile(String strFile) {

        LogBuffer.getInstance().Log(TAG, "Start document download to: " + strFile);
        _strDestFile = strFile;
        new SyncListDownloadTask().execute();
    }

    /** Callback from file selection dialog */
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        LogBuffer.getInstance().Log(TAG, "onActivityResult");
        // Only the FileDialog request started by a list click is handled; the chosen path becomes
        // both the download target and the source of the next starting folder.
        if(requestCode == REQUEST_FILE_DIALOG) {

            LogBuffer.getInstance().Log(TAG, "filedialog_request");
            if(resultCode == Activity.RESULT_OK) {

                String filePath = data.getStringExtra(RESULT_PATH);
                downloadDocumentFile(filePath);
                App app = (App)getApplicationContext();
                File file = new File(filePath);
                String strDir = file.getParentFile().getAbsolutePath();
                LogBuffer.getInstance().Log(TAG, "Store file open dir: " + strDir);
                app.setLastFileOpenDirectory(strDir);
            }
            else
                LogBuffer.getInstance().Log(TAG, "filedialog_request canceled");
        }
    }
    
    /** Dismiss any open progress dialogs */
    @Override
    public void onDestroy() {
        LogBuffer.getInstance().Log(TAG, "OnDestroy");
        // Dismissing both progress dialogs keeps them from staying attached to a destroyed
        // activity's window, and clearing the fields makes the tasks' null checks skip any later
        // progress update or dismiss.
        if ((progDialogList != null) && progDialogList.isShowing())
        	progDialogList.dismiss();
        progDialogList = null;
        if ((progDialogSync != null) && progDialogSync.isShowing())
        	progDialogSync.dismiss();
        progDialogSync = null;
    	super.onDestroy();
    }    

    protected class FileInfo {
        public String strName = null;
        public String strSize = null;
    }

    private ProgressDialog progDialogList = null;
    private ProgressDialog progDialogSync = null;

    /**
     * The adapter wraps _lstDocInfo itself, so the rows show whatever the list task stored there;
     * a null list becomes an empty one, so the view can still be bound after a failed fetch.
     */
    public void rebuildList() {

        mTagList = (ListView) findViewById(R.id.listTags);
        if (_lstDocInfo == null)
            _lstDocInfo = new ArrayList<SyncDocInfo>();
        final App app = ((App)getApplicationContext());
        ArrayAdapter<SyncDocInfo> adapter =
                new ArrayAdapter<SyncDocInfo>(this, R.layout.att_list_item, R.id.text1, _lstDocInfo) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // super.getView inflates att_list_item and puts the item's string form in
                        // text1; that text is then replaced by the document name, and text2 gets
                        // the size formatted by App.FormatSizeUnits.
                        View view = super.getView(position, convertView, parent);
                        TextView text1 = (TextView) view.findViewById(R.id.text1);
                        TextView text2 = (TextView) view.findViewById(R.id.text2);
                        text1.setText(_lstDocInfo.get(position).strName);
                        text2.setText(app.FormatSizeUnits(_lstDocInfo.get(position).nSize));
                        return view;
                    }
                };

        mTagList.setAdapter(adapter);
        mTagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The ID is kept in a field because the save dialog's result arrives later in
                // onActivityResult and carries only the path.
                _nSelectedDocID = _lstDocInfo.get(position).nID;
                LogBuffer.getInstance().Log(TAG, "List pane item clicked, pos=" +
                        position + ", ID=" + _nSelectedDocID);

                App app = ((App)getApplicationContext());
                String strDir = app.getLastFileOpenDirectory();
                // With no remembered folder, the dialog starts at the external storage root.
                if ((strDir == null) || strDir.contentEquals(""))
                    strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                Intent intent = new Intent(SyncListPane.this, FileDialog.class);
                intent.putExtra("START_PATH", strDir);
                // MODE_OPEN false asks FileDialog for a save location, and OUTFILE_NAME proposes
                // the server document's name as the file name.
                intent.putExtra("MODE_OPEN", false);
                intent.putExtra("OUTFILE_NAME", _lstDocInfo.get(position).strName);
                startActivityForResult(intent, REQUEST_FILE_DIALOG);
            }
        });
    }

    /**
     * Runs login, listing and logout off the UI thread and reports the outcome through
     * sync._nResponseCode and _nErrorType, which onPostExecute reads on the UI thread after the
     * background step ends.
     */
    protected class SyncListTask extends AsyncTask<Void, Integer, Void> {

        SyncApi sync = new SyncApi();
        /**
         * 0 means no error, 1 a login failure and 2 a listing failure.
         */
        protected int _nErrorType = 0;

        protected void onProgressUpdate(Integer... progress) {
            // The field can already be null after onDestroy, hence the check.
            if (null != progDialogSync)
                progDialogSync.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is kept in an activity field rather than in the task, so onDestroy can
            // dismiss it if the activity goes away first.
            progDialogSync = new ProgressDialog(SyncListPane.this);
            progDialogSync.setMessage(getString(R.string.progress_dlg_sync));
            progDialogSync.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {

            LogBuffer.getInstance().Log(TAG, "Sync list: post execute step, response=" +
                    sync._nResponseCode);

            // The progress dialog is closed before any alert is built, so the two never show
            // together.
            if ((progDialogSync != null) && progDialogSync.isShowing())
                progDialogSync.dismiss();
            progDialogSync = null;

            // Codes below 0 or from 400 up are failures. For example, a login returning 401 sets
            // _nErrorType to 1 and shows the login message, while a negative code with type 1
            // shows the connection message. A listing failure (type 2) always shows the generic
            // API message.
            if ((sync._nResponseCode < 0) || (sync._nResponseCode >= 400)) {

                LogBuffer.getInstance().Log(TAG, "Sync list: show error message");
                AlertDialog.Builder alertbox = new AlertDialog.Builder(SyncListPane.this);
                alertbox.setCancelable(true);
                if (1 == _nErrorType) {
                    if (sync._nResponseCode < 0)
                        alertbox.setMessage(getString(R.string.sync_connection_failed));
                    else
                        alertbox.setMessage(getString(R.string.sync_login_failed));
                }
                else
                    alertbox.setMessage(getString(R.string.sync_api_failed));

                alertbox.setNeutralButton(getString(R.string.sync_failed_settings_btn),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(SyncListPane.this, Preferences.class);
                        startActivity(intent);
                        finish();
                    }
                });
                alertbox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
                alertbox.show();
            }
            // The list is rebuilt even after an error, so an empty list sits behind the alert.
            SyncListPane.this.rebuildList();
        }

        @Override
        protected Void doInBackground(Void... unused) {

            LogBuffer.getInstance().Log(TAG, "Sync list task: connect to: (" +
                    _strSyncHost + "," + _nSyncPort + ")");

            // SyncApi gets the activity as its context before any call; each step updates
            // _nResponseCode, and the next step runs only when the previous code stayed within 0
            // to 399.
            sync._context = SyncListPane.this;
            sync.setService(_strSyncHost, _nSyncPort);
            sync.Login(_strSyncUser, _strSyncPass);
            if ((sync._nResponseCode >= 0) && (sync._nResponseCode < 400)) {

                sync.ListDocuments();
                if ((sync._nResponseCode >= 0) && (sync._nResponseCode < 400)) {
                    // The fetched list replaces the activity's list, which onPostExecute then
                    // binds through rebuildList.
                    _lstDocInfo = sync._lstDocInfo;
                    sync.Logout();
                    // Forcing 200 after Logout makes onPostExecute treat the run as successful
                    // whatever code the logout itself produced.
                    sync._nResponseCode = 200;
                }
                else {
                    LogBuffer.getInstance().Log(TAG, "Sync list: failed listing documents");
                    _nErrorType = 2;
                }
            }
            else {
                LogBuffer.getInstance().Log(TAG, "Sync list: login failed");
                _nErrorType = 1;
            }

            return null;
        }
    }

    /**
     * Logs in, downloads document _nSelectedDocID to _strDestFile and logs out, then asks the user
     * whether to open the result.
     */
    protected class SyncListDownloadTask extends AsyncTask<Void, Integer, Void> {

        SyncApi sync = new SyncApi();
        /**
         * Set to 1 for a login failure, where onPostExecute chooses between the connection and
         * login messages by the sign of the response code, and to 2 for a download failure.
         */
        protected int _nErrorType = 0;

        protected void onProgressUpdate(Integer... progress) {
            if ( null != progDialogList )
                progDialogList.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Uses its own dialog field, separate from the list task's, so onDestroy can dismiss
            // whichever one is showing.
            progDialogList = new ProgressDialog(SyncListPane.this);
            progDialogList.setMessage(getString(R.string.progress_dlg_sync));
            progDialogList.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {

            LogBuffer.getInstance().Log(TAG, "Sync list: post execute step");

            if ((progDialogList != null) && progDialogList.isShowing())
                progDialogList.dismiss();
            progDialogList = null;

            if ((sync._nResponseCode >= 0) && (sync._nResponseCode < 400)) {

                AlertDialog.Builder alertbox = new AlertDialog.Builder(SyncListPane.this);
                alertbox.setCancelable(true);
                alertbox.setMessage(getString(R.string.sync_open_document));
                alertbox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                alertbox.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        LogBuffer.getInstance().Log(TAG, "Open downloaded file");
                        // The path is written into the intent that launched this activity and
                        // returned with RESULT_OK, so the caller reads it under RESULT_PATH;
                        // Cancel only closes the alert and leaves the pane open.
                        getIntent().putExtra(RESULT_PATH, _strDestFile);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                alertbox.show();
            }

            else {

                LogBuffer.getInstance().Log(TAG, "Sync list: file download error");
                AlertDialog.Builder alertbox = new AlertDialog.Builder(SyncListPane.this);
                alertbox.setCancelable(true);
                if (1 == _nErrorType) {
                    if ( sync._nResponseCode < 0 )
                        alertbox.setMessage(getString(R.string.sync_connection_failed));
                    else
                        alertbox.setMessage(getString(R.string.sync_login_failed));
                }
                else
                    alertbox.setMessage(getString(R.string.sync_api_failed));
                alertbox.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                alertbox.show();
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {

            LogBuffer.getInstance().Log(TAG, "Sync download task: " +
                    "connect to: (" + _strSyncHost + "," + _nSyncPort + ")");

            sync._context = SyncListPane.this;
            sync.setService(_strSyncHost, _nSyncPort);
            sync.Login(_strSyncUser, _strSyncPass);
            if ((sync._nResponseCode >= 0) && (sync._nResponseCode < 400)) {
                sync.DownloadDocument(_nSelectedDocID, _strDestFile);
                if ((sync._nResponseCode >= 0) && (sync._nResponseCode < 400)) {
                    sync.Logout();
                    // As in the list task, the code is reset to 200 after Logout, so only the
                    // login and download steps decide success.
                    sync._nResponseCode = 200;
                } else {
                    LogBuffer.getInstance().Log(TAG, "Sync download: action failed");
                    _nErrorType = 2;
                }
            }
            else {
                LogBuffer.getInstance().Log(TAG, "Sync download: login failed");
                _nErrorType = 1;
            }

            return null;
        }
    }

}
