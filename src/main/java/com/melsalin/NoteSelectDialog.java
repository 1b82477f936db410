/*
 * Lets the user pick one note from the application's note tree and returns its ID in the
 * RESULT_NOTE extra. onCreate connects a TreeViewList to an in-memory tree manager and an adapter,
 * then starts a BuildTreeTask. The task shows a progress dialog, blocks GUI refresh, and walks the
 * document tree recursively through buildTreeGui on a background thread. When it ends it restores
 * refresh and reselects any remembered note. The current choice is kept in strSelNoteID, set by
 * handleNoteClick and saved across recreation. OK returns the choice, and Cancel or Back leave the
 * RESULT_CANCELED result set at startup.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;

import com.melsalin.treeview.InMemoryTreeStateManager;
import com.melsalin.treeview.NodeAlreadyInTreeException;
import com.melsalin.treeview.NodeNotInTreeException;
import com.melsalin.treeview.SimpleStandardAdapter;
import com.melsalin.treeview.TreeBuilder;
import com.melsalin.treeview.TreeConfigurationException;
import com.melsalin.treeview.TreeStateManager;
import com.melsalin.treeview.TreeViewList;

public class NoteSelectDialog extends AppCompatActivity
{
    public static final String RESULT_NOTE = "RESULT_NOTE";
    /**
     * Cleared before every build, so nodes from an earlier build never collide with the new ones.
     */
    public TreeStateManager<Long> manager = null;
    private SimpleStandardAdapter simpleAdapter = null;
    private  ProgressDialog progDialog = null;
    private static final String TAG = "NoteSelectDlg";
    private TreeViewList treeView;
    /**
     * Null means nothing has been chosen yet; onSaveOKClicked refuses to finish in that case.
     */
    private String strSelNoteID = null;

    /**
     * Adds each child of strRoot and then that child's whole subtree, giving depth-first preorder.
     * sequentiallyAddNextNode needs this order: every node, with its depth, right after its
     * parent's earlier entries. A builder exception returns only from the current level, so the
     * caller's loop goes on with the next sibling.
     */
    public void buildTreeGui(TreeBuilder<Long> treeBuilder, String strRoot)
    {
        App app = (App) getApplicationContext();
        // loop all items on this level
        long nChildCnt = app.document.getChildCount(strRoot);
        for (int i = 0 ; i < nChildCnt ; i++)
        {
            long nSibIdx = i;
            String strID = app.document.getChild(strRoot, nSibIdx);
            // A null child means the document gave a child count larger than the children it could
            // return. The tree is dumped to the log, and the rest of this level is skipped instead
            // of looping on bad data.
            if (strID == null)
            {
                LogBuffer.getInstance().Log(TAG, "buildTree: error fetching child: " + i);
                app.document.DumpTree("");
                // to avoid endless loop
                break;
            }

            // The numeric tree ID is the key in the tree manager and adapter; the string ID is
            // still used for every document lookup.
            long nID = app.document.getNoteTreeID(strID);
            int nLevel = app.document.getNoteDepth(strID);
            boolean bExpanded = app.document.getNoteExpanded(strID);
            long nAttCnt = app.document.getAttachmentCount(strID);
            String strPID = app.document.getNoteParent(strID);
            String strTitle = app.document.getNoteTitle(strID);
            LogBuffer.getInstance().Log(TAG, "add note: [" + strTitle + "] ID: [" + strID + "], SIB: [" + i + "], PID: [" + strPID + "] level: [" + nLevel + "], att=" + nAttCnt);
            try
            {
                // The third argument marks nodes that have at least one attachment.
                treeBuilder.sequentiallyAddNextNode(nID, nLevel, (nAttCnt > 0));
            }
            catch (NodeAlreadyInTreeException ex)
            {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            }
            catch (NodeNotInTreeException ex)
            {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            }
            catch (TreeConfigurationException ex)
            {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            }

            // any children of this note?
            long nSubChildCount = app.document.getChildCount(strID);
            // Expand or collapse is applied only after the subtree has been added, because the
            // child nodes must exist first. Notes without children get neither call.
            if (nSubChildCount > 0)
            {
                // process subtree
                buildTreeGui(treeBuilder, strID);

                // restore the stored expanded/collapsed state
                if (bExpanded)
                    simpleAdapter.expand(nID);
                else
                    simpleAdapter.collapse(nID);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LogBuffer.getInstance().Log(TAG, "Activity created");
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        // Set first so that leaving by Back or Cancel gives RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED, getIntent());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.note_select_dialog_title));
        setContentView(R.layout.activity_note_select_dialog);

        treeView = (TreeViewList)findViewById(R.id.mainTreeView);

        if (treeView == null)
            LogBuffer.getInstance().Err(TAG, "Error finding tree view");

        App app = (App) getApplicationContext();

        manager = new InMemoryTreeStateManager<Long>();

        simpleAdapter = new SimpleStandardAdapter(this, manager);
        simpleAdapter.setApp(app);
        treeView.setAdapter(simpleAdapter);
        // we need to enable collapsing on our tree view
        treeView.setCollapsible(true);
        // Single-choice mode lets selectItem mark exactly one row through setItemChecked.
        treeView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // make sure the list is focusable, then we can navigate with arrow keys
        treeView.setFocusable(true);
        treeView.setFocusableInTouchMode(true);

        if (app.getFontTreeViewSmallPref())
            treeView.setSmallFontText(true);

        // The tree fills in asynchronously; onCreate returns while the list is still empty.
        new BuildTreeTask().execute();
    }

    public void onSaveOKClicked(View v)
    {
        if (strSelNoteID == null)
        {
            LogBuffer.getInstance().Log(TAG, "No note selected before pressing Save!");
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

            // set the message to display
            alertbox.setMessage(getString(R.string.note_select_invalid));

            // add a neutral button to the alert box
            alertbox.setNeutralButton(android.R.string.ok, null);

            // show it
            alertbox.show();
        }
        else
        {
            // The chosen ID is added to the launching intent, and that same intent is returned as
            // the result.
            getIntent().putExtra(RESULT_NOTE, strSelNoteID);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    public void onSaveCancelClicked(View v)
    {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(RESULT_NOTE, strSelNoteID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // onPostExecute of the build task passes this field to selectItem, so a restored choice is
        // highlighted once the rebuild finishes.
        strSelNoteID = savedInstanceState.getString(RESULT_NOTE);
    }

    public void handleNoteClick(String strNoteID, boolean bSelectNote)
    {
        LogBuffer.getInstance().Log(TAG, "Note " + strNoteID + " selected!");
        strSelNoteID = strNoteID;
        selectItem(strSelNoteID);
    }

    @Override
    public void onDestroy()
    {
        LogBuffer.getInstance().Log(TAG, "OnDestroy");

        // The dialog is dismissed here too, so a dialog from an unfinished build is not left open
        // after the activity is destroyed.
        if (progDialog != null)
            if (progDialog.isShowing())
                progDialog.dismiss();
        progDialog = null;

        super.onDestroy();
    }

    public void selectItem(String strSelNoteID)
    {
        if (strSelNoteID != null)
        {
            // get position of selected item
            // show it on TreeViewList
            App app = (App)getApplicationContext();
            if (app != null)
            {
                if (app.document != null)
                {
                    // One position drives three things: the scroll position, the adapter's stored
                    // click position and the checked row, so they stay in step.
                    int nPosition = app.document.getPosition(strSelNoteID, true);
                    treeView.setSelection(nPosition);
                    simpleAdapter.mItemClickPosition = nPosition;
                    treeView.setItemChecked(nPosition,true);
                }
            }
        }
    }

   /**
    * Builds the tree off the main thread. onPreExecute and onPostExecute surround the walk with
    * the progress dialog and the refresh block.
    */
   protected class BuildTreeTask extends AsyncTask<Void, Integer, Void>
    {
        protected TreeBuilder<Long> treeBuilder = null;
        protected boolean bOK = true;

        @Override
        protected void onPreExecute()
        {
            progDialog = new ProgressDialog(NoteSelectDialog.this);
            progDialog.setMessage(getString(R.string.progress_dlg_load));
            progDialog.show();

            manager.clear();
            treeBuilder = new TreeBuilder<Long>(manager);
            // Refresh stays blocked while nodes are added one by one; onPostExecute turns it back
            // on after the whole tree is in place.
            treeBuilder.blockGuiRefresh();
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            if (progDialog != null)
                if (progDialog.isShowing())
                    progDialog.dismiss();
            progDialog = null;
            treeBuilder.enableGuiRefresh();
            selectItem(strSelNoteID);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            if (progDialog != null)
                progDialog.setProgress(progress[0]);
        }

        @Override
        protected Void doInBackground(Void... dummy)
        {
            LogBuffer.getInstance().Log(TAG, "Load tree from database");
            // Only this single zero value is ever published; no progress is reported during the
            // build itself.
            publishProgress(0);
            buildTree();

            return null;
        }

        public void buildTree()
        {
            LogBuffer.getInstance().Log(TAG, "Build tree widget");
            long start = System.currentTimeMillis();

            // The empty string stands for the document root, so this walks the whole tree.
            buildTreeGui(treeBuilder, "");

            // timing: End
            long end = System.currentTimeMillis();
            LogBuffer.getInstance().Log(TAG, "Build tree widget - done in: " + (end - start) + " msec");
        }
    }
}
