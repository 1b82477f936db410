/*
 * Shows a note document as a collapsible, single-choice tree. It copies the note hierarchy from
 * the application's shared document object into a TreeStateManager keyed by long tree IDs.
 * Loading, deleting and sorting run as AsyncTasks that share one progress dialog slot. The loader
 * and sorter clear the manager, fill it depth-first through a TreeBuilder with GUI refresh
 * blocked, and re-enable refresh when done. Inserts, renames and the four move operations change
 * the document first, then either patch the manager, redraw one row, or rebuild the whole tree
 * before reselecting the note. The selection is kept in the application's current note ID and
 * saved across rotation, and a left-to-right fling on the list opens the tags screen.
 */
package com.melsalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.melsalin.treeview.InMemoryTreeStateManager;
import com.melsalin.treeview.NodeAlreadyInTreeException;
import com.melsalin.treeview.NodeNotInTreeException;
import com.melsalin.treeview.SimpleStandardAdapter;
import com.melsalin.treeview.TreeBuilder;
import com.melsalin.treeview.TreeConfigurationException;
import com.melsalin.treeview.TreeNodeInfo;
import com.melsalin.treeview.TreeStateManager;
import com.melsalin.treeview.TreeViewList;

import java.io.File;

public class TreePaneFragment extends Fragment {
	public static final String TAG = "TreeFragment";
	/**
	 * DOC_PATH and NOTE_SELECTION are read from the launching intent on a fresh start and from the
	 * saved bundle after recreation. DOC_DO_LOAD is read only from the intent.
	 */
	public static final String DOC_PATH = "DOC_PATH";
	public static final String DOC_DO_LOAD = "DOC_DO_LOAD";
	public static final String NOTE_SELECTION = "NOTE_SELECTION";
	public static final int    CTX_MENU_ID_ADD = 1;
	public static final int    CTX_MENU_ID_DELETE = 2;
	public static final int    CTX_MENU_ID_RENAME = 3;
	private TreeViewList treeView;
	private TextPaneFragment textPane = null;
	/**
	 * Widget-side tree keyed by the long IDs the document returns from getNoteTreeID. The adapter,
	 * every TreeBuilder and the background tasks all write into this one instance, so clearing it
	 * empties the visible tree.
	 */
	private TreeStateManager<Long> manager = null;
	private SimpleStandardAdapter simpleAdapter = null;
	
    static final int DIALOG_LOADING_ID = 0;
    /**
     * One slot shared by LoaderTask, DeleteTask and SortTask. Each task dismisses whatever dialog
     * is showing before replacing it, and sets the slot to null when it finishes.
     */
    private ProgressDialog progDialog = null;
    public String currentPath = null;
    /**
     * Handed to the document's open call in LoaderTask and set to null right after, whether or not
     * an open happened.
     */
    private String strPassword = null; // TODO: find secure way to move password value between activities
    /**
     * When true, LoaderTask appends the selected note's title to the activity title.
     */
    public boolean mDualPane; // two-pane UI
    /**
     * Also gates the file-name restriction check in loadTree, which applies only when a file is
     * really opened.
     */
    public boolean mDoLoad = true; // true = load from file, false = already loaded
    
    public TreeViewList getTreeView() {
		return treeView;
	}
    
    /**
     * Optional. While it is null, selectItem still moves the selection but loads no note content.
     */
    public void setTextPane(TextPaneFragment pane) {
    	this.textPane = pane;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogBuffer.getInstance().Log(TAG, "Tree fragment started");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogBuffer.getInstance().Log(TAG, "Tree fragment creating view");
     	
		final View v = inflater.inflate(R.layout.tree_pane, container, false);
	    final App app = (App) getActivity().getApplicationContext();
     	
	    // A null bundle means a fresh launch, so the path, the initial note and the load flag come
	    // from the activity intent, with loading defaulting to true. Otherwise the values written
	    // by onSaveInstanceState are used.
	    if(null == savedInstanceState)
     	{
	    	this.currentPath = getActivity().getIntent().getStringExtra(DOC_PATH);
	    	// The initial note is stored on the App object rather than the fragment, so the
	    	// loader, the selection code and the save path all read the same value.
	    	app.strCurNoteID = getActivity().getIntent().getStringExtra(NOTE_SELECTION);
	    	this.mDoLoad = getActivity().getIntent().getBooleanExtra(DOC_DO_LOAD, true);
     	}
     	else
     	{
     		this.currentPath = savedInstanceState.getString(DOC_PATH);
     		app.strCurNoteID = savedInstanceState.getString(NOTE_SELECTION);
     		this.mDoLoad = false; // don't reload on configuration change (rotation)
     	}
		LogBuffer.getInstance().Log(TAG, "onCreateView: initial note: " + app.strCurNoteID);
		
	// get the listview
	 treeView = (TreeViewList) v.findViewById(R.id.mainTreeView);
	 if(treeView == null)
	 {
		 LogBuffer.getInstance().Err(TAG, "Error finding tree view");
	 }
	 
	  // setup our adapter
	  manager = new InMemoryTreeStateManager<Long>();
	  
	  // The adapter renders from the same manager, so whatever the builders put into it is what
	  // the list shows.
	  simpleAdapter = new SimpleStandardAdapter(getActivity(), manager);
	  simpleAdapter.setApp(app);
	  
	  // set the adapter
	  treeView.setAdapter(simpleAdapter);
	  
	  // make collapsible.
	  treeView.setCollapsible(true);
	  
	  // single selection.
	  treeView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	  treeView.setFocusable(true);
	  treeView.setFocusableInTouchMode(true);
	  
	  if (app.getFontTreeViewSmallPref() )
	  {
		  treeView.setSmallFontText( true);
	  }
	  
	  // Registering the list lets a long press on a row raise a context menu.
	  registerForContextMenu(treeView);
	  
      // Runs after a rotation too. With mDoLoad false, the loader skips opening the file and only
      // rebuilds the widget tree from the document already open. Passing false means the restored
      // selection is not reloaded into the text pane.
      loadTree(false);

      // swipe handler
      class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
  		@Override
  	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
  			
  			// Without both a start and an end event the travel cannot be measured, so the fling is
  			// ignored.
  			if (e1 == null || e2 == null) 
  			{
  				return false;
  			}
  	        // Vertical drift above 250 px counts as a scroll, not a swipe. Example: a start at
  	        // y=100 and an end at y=400 drift 300 and are rejected.
  	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
  	        {
  	            return false;
  	        }
  	        // right to left swipe
  	        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
  	        {
  	        	// ignored here
  	        }
		    else
	        // left to right swipe 
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	        {
  	            LogBuffer.getInstance().Log(TAG, "Swipe to Tags Pane");
  	            
  	          // The fling can arrive after the fragment is detached. getString and building the
  	          // intent both need an activity.
  	          if (null == getActivity() )
  	            {
  	                LogBuffer.getInstance().Log(TAG, "Swipe to Tags Pane: activitiy is null!");
  	                return false;
  	          }
  	          
  	          Toast.makeText(getActivity(), getString(R.string.swipe_to_tags_view) , Toast.LENGTH_SHORT).show();
  	          
	          Intent showTags = new Intent(getActivity(), TagsPane.class);
    		
  	          // Started through the activity rather than the fragment, so the result returns to
  	          // the activity's onActivityResult under REQUEST_SHOW_TAGS.
  	          getActivity().startActivityForResult(showTags, TreeTextPaneActivity.REQUEST_SHOW_TAGS);
  	            
  	            return false;
	        }
	        
  	        return false;
  	    }
  	}
  	
      // swipe handler maker
  	gestureDetector = new GestureDetector(new MyGestureDetector());
  	  
  	  // Passes every touch on the list to the gesture detector and returns the detector's answer.
  	  gestureListener = new View.OnTouchListener() {
  	        @Override
  	        public boolean onTouch(View v, MotionEvent event) {
  	         
  	            // Calling performClick on ACTION_UP keeps the click handling Android expects from
  	            // a view that has a custom touch listener.
  	            if (MotionEvent.ACTION_UP == event.getAction())
  	            {
  	                v.performClick();
  	            }
  	            return gestureDetector.onTouchEvent(event);
  	        }
  	    };    
  		  
  	  treeView.setOnTouchListener( gestureListener);
	 
      return v;
	}

    @Override
    public void onStop() {
        super.onStop();
    }

	/**
	 * Entry point for both the first load and rotation rebuilds. The heavy work runs in
	 * LoaderTask, whose onPostExecute reselects a note and uses bReloadNote as the load flag.
	 */
	public void loadTree(boolean bReloadNote )
	{
    	LogBuffer.getInstance().Log(TAG, "Load tree: path=" + this.currentPath);
        
        // currentPath is dereferenced only when mDoLoad is true, and must then be non-null. Paths
        // ending in .ncde are refused with an alert, and no tree is built.
        if(mDoLoad && this.currentPath.endsWith(".ncde") )
        {
             // lite edition
             showAlert(getString(R.string.lite_mode_restriction));        	
        }
        else
        {
          // start background loader task that takes care of the progress dialog, long operation, etc
          LoaderTask task = new LoaderTask();
          task.bReloadNote = bReloadNote;
          task.execute();
        }   		
	}
	
	/**
	 * Walks the document depth-first from strRoot and hands each note to the builder in display
	 * order, with its depth and attachment flag; sequentiallyAddNextNode relies on that order.
	 * Called with "" for the whole tree from rebuildTree, and from the doInBackground of
	 * LoaderTask and SortTask.
	 */
	public void buildTreeGui( TreeBuilder<Long> treeBuilder, String strRoot )
	{
		if (null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "buildTreeGui, fragment is detached - skip.");
            return;
        }
        		
		App app = (App) getActivity().getApplicationContext();
		long nChildCnt = app.document.getChildCount(strRoot);
		// The child count is read once per parent, and i is widened to a long sibling index for
		// getChild.
		for(int i = 0; i < nChildCnt; i++ )
		{
			long nSibIdx = i;
			String strID = app.document.getChild(strRoot, nSibIdx);
			// A null child means the document's count and its children disagree. The tree is
			// dumped to the log and this level stops, and the caller's loop carries on with its
			// own siblings.
			if(null == strID)
			{
				LogBuffer.getInstance().Log(TAG, "buildTree: error fetching child: " + i );
				app.document.DumpTree("");
				return;
			}
			
			long nID = app.document.getNoteTreeID(strID);
			int nLevel = app.document.getNoteDepth(strID); 
		    boolean bExpanded = app.document.getNoteExpanded(strID);
		    long nAttCnt = app.document.getAttachmentCount(strID);
	        	
		    // Any builder exception ends this level the same way as a missing child.
		    try{
		    	treeBuilder.sequentiallyAddNextNode(nID,nLevel, nAttCnt> 0);
		    }catch (NodeAlreadyInTreeException ex) {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            } catch (NodeNotInTreeException ex) {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            } catch (TreeConfigurationException ex) {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            }
		    
		    // Children are added before the expand or collapse call, so the node has rows to show
		    // or hide. This restores each branch's saved expanded state.
		    if(app.document.getChildCount(strID) > 0) // add childs recursively
		    {
		       buildTreeGui(treeBuilder, strID);
               // Recursing through a large tree can outlast the fragment's attachment, so the
               // method stops once the activity is gone.
               if (null == getActivity() )
               {
                   return;
               }
		       
		       if(bExpanded)
		       {
		    	   simpleAdapter.expand(nID);
		       }
		       else 
		       {

		  	   simpleAdapter.collapse(nID);
		       }
		      
		    }
		}

	}

	/**
	 * Clearing and refilling run with refresh blocked, so the list redraws once at
	 * enableGuiRefresh rather than once per node. Unlike the loader, the rebuild runs on the
	 * calling thread.
	 */
	public void rebuildTree()
	{
	    TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
        treeBuilder.blockGuiRefresh();
        manager.clear();
        buildTreeGui(treeBuilder, ""); // rebuild from scratch
        treeBuilder.enableGuiRefresh();
	}
	
	/**
	 * Callback run after an insert or rename made through the title prompt completes.
	 */
	interface PostTreeAction
	{
		public void doAction();
	}
	
	/**
	 * Opens the title prompt, and the note is created only after OK with a non-empty title. nID is
	 * the parent's tree ID, where a negative value with no mapped note puts the note at the top
	 * level. A negative nSibIdx is treated as the last position when the previous sibling is
	 * looked up.
	 */
	public void insertChildNote( long nID, long nSibIdx, PostTreeAction action)
	{
		pickTitle("", true, nID, nSibIdx, action);
	}
	
	/**
	 * Negative tree IDs are ignored. A valid ID is translated to the document's string ID and
	 * handed to DeleteTask, which deletes, rebuilds and moves the selection to the next note.
	 */
	public void deleteNote( long nID )
	{
	    LogBuffer.getInstance().Log(TAG, "Delete Note ID: " + nID);
		
		if (nID >= 0 )
		{
			if(null == getActivity() )
	        {
	            LogBuffer.getInstance().Err(TAG, "deleteNote, fragment is detached - skip.");
	            return;
	        }			
			App app = (App) getActivity().getApplicationContext();
			String strID = app.document.getNoteID(nID);
			
			if (null != strID)
			{
	            DeleteTask task = new DeleteTask();
	            task.strNoteID = strID;
	            task.execute();
			}
			else
			{
				LogBuffer.getInstance().Err(TAG, "Delete: Invalid Note ID");
			}
		}
	}

	
	/**
	 * Prefills the prompt with the note's current title and passes no post-action.
	 */
	public void renameNote( long nID )
	{
		if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "renameNote, fragment is detached - skip.");
            return;
        }
		App app = (App) getActivity().getApplicationContext();
		String strID = app.document.getNoteID(nID);
		if(null != strID)
		{
		  String strTitle = app.document.getNoteTitle(strID);
	      long nSibIdx = app.document.getNoteSiblingIdx(strID);
		  pickTitle(strTitle, false, nID, nSibIdx, null);
		}
		else
		{
			LogBuffer.getInstance().Err(TAG, "Rename: Invalid Note ID");
		}
		
	}
	
	/**
	 * One dialog serves both insert and rename. bNoteInsert picks the branch inside onOkClicked,
	 * which captures the final parameters.
	 */
	private void pickTitle( String name, final boolean bNoteInsert, final long nID, final long nSibIdx, final PostTreeAction action )
	{
		if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "pickTitle, fragment is detached - skip.");
            return;
        }
		LogBuffer.getInstance().Log(TAG, "Pick title: " + name);
	    
		PromptDialog dlg = new PromptDialog(
			getActivity(), getString(R.string.tree_pane_note_title), null,
			name, true, InputType.TYPE_CLASS_TEXT ) {
				@Override
				public boolean onOkClicked(String input) {
					LogBuffer.getInstance().Log("PromptDlg", "Note (re)name dialog closed with OK");
			
			      // Returning false for an empty title means nothing is inserted or renamed.
			      if (input.length() < 1) {
			        return false;
			      } else {
			    	  if(bNoteInsert) // insert new notes
			    	  {
						  LogBuffer.getInstance().Log("PromptDlg", "Note (re)name dialog: finish inserting note");
				    	  App app = (App) TreePaneFragment.this.getActivity().getApplicationContext();
				    	  String strPID = app.document.getNoteID(nID);
				    	  if( null == strPID )
				    	  {
				    		  strPID = ""; // root node (insert on level 1)
				    	  }
				    	  
				    	  // The document inserts first, so the new note's tree ID and attachment
				    	  // count can be read back before the widget is patched.
				    	  String strID = app.document.insertNote(strPID, (int)nSibIdx);
				    	  app.strCurNoteID = strID;
				          
				          app.document.setNoteTitle(strID, input);
				          
				          long nChildID = app.document.getNoteTreeID( strID );
				          long nAttCnt = app.document.getAttachmentCount(strID);
				          LogBuffer.getInstance().Log("PromptDlg", "Created note ID: " + strID + "], att=" + nAttCnt);
				          
				          // Finds the tree ID of the sibling the new node goes after. When
				          // appending, the new note is already the last child, so its predecessor
				          // is at count-2; for example, 4 children after the insert gives index 2.
				          // Index 0 leaves the value null, so no previous sibling is passed.
				          Long nPrevSibID = null;
				          if( nSibIdx < 0 )
				          {
				        	String strPrevSibID = app.document.getChild(strPID, app.document.getChildCount(strPID) - 2);
				        	nPrevSibID = app.document.getNoteTreeID( strPrevSibID );
				          }
				          else
				          if( nSibIdx > 0 )
				          {
						      String strPrevSibID = app.document.getChild(strPID, nSibIdx - 1 );
						      nPrevSibID = app.document.getNoteTreeID( strPrevSibID );
				          }
				          
				          // With a non-negative parent ID, the child is added under that parent
				          // and the parent is expanded so the new note is visible. Otherwise the
				          // node goes in at the top level.
				          if(nID >= 0 )
				          {
				        	  manager.addAfterChild(nID, nChildID, nPrevSibID, nAttCnt> 0 );
				        	  simpleAdapter.expand(nID);
				          }
				          else
				          {
				        	  manager.addAfterChild(null, nChildID, nPrevSibID, nAttCnt> 0 );
				          }
				          
				          // Selecting the note will refresh entire TreeView
				          if(!strPID.contentEquals(""))
				          {
				              // Stores the parent's expanded state in the document to match the
				              // expand call above. The root "" has no such state.
				              app.document.onNoteExpandedChanged(strPID, true);
				          }
				          // Passing true loads the new note into the text pane.
				          TreePaneFragment.this.selectItem(strID, true);
				          
				          if(null != action )
				          {
					          action.doAction();
				          }
			    	 }
			    	 else    // rename existing note
			    	 {
					  LogBuffer.getInstance().Log("PromptDlg", "Note (re)name dialog: finish renaming note ID: " + nID);
					  // A negative ID has no note to rename. The method still returns true.
					  if(nID < 0)
				      {
				          return true;
				      }
					  App app = (App) TreePaneFragment.this.getActivity().getApplicationContext();

					  String strID = app.document.getNoteID(nID);
					  if (null != strID)
					  {
					      LogBuffer.getInstance().Log("PromptDlg", "Rename note: " + strID);
				    	  app.strCurNoteID = strID;
						
				          app.document.setNoteTitle(strID, input);
				          // The list position is needed because redrawItem repaints a row only
				          // while it is on screen.
				          int nPosition = app.document.getPosition(strID, true);
				          
				          if( nPosition >= 0 )
				          {
						      LogBuffer.getInstance().Log("PromptDlg", "Rename note position: " + nPosition);
				              redrawItem(nID, nPosition);
				          }
				          
			              if(null != action )
			              {
				              action.doAction();
			              }
					  }
					  else
				      {
						  LogBuffer.getInstance().Err("PromptDlg", "Invalid Note ID");
				      }
			    	}
	
			      }
			      
			      return true;
				}
		};
		
		dlg.show();
	}
	
	
	/**
	 * Posts to the UI thread, so it can be called from any thread while an activity is attached.
	 */
	public void redrawUI()
	{
	  LogBuffer.getInstance().Log(TAG, "Redraw UI");	
	  
	  getActivity().runOnUiThread(new Runnable() {
         @Override
        public void run() {
        	simpleAdapter.notifyDataSetChanged();
    	    treeView.refreshDrawableState();
    	 }
     });
	
	}
	
    /**
     * Converts an adapter position into a child index among the rows on screen. For example,
     * position 25 with row 20 first visible gives child 5. An off-screen row makes getChildAt
     * return null, and nothing is redrawn.
     */
    public void redrawItem( long id, int position  )
    {
      int nPosRelative = position - treeView.getFirstVisiblePosition();
      LogBuffer.getInstance().Log(TAG, "Redraw item id: " + id + " position: " + position + " pos_rel:" + nPosRelative );
      
      View v = treeView.getChildAt(nPosRelative);
      
      if (v != null) {
    	    TreeNodeInfo<Long> info = simpleAdapter.getNodeInfoFromID(id);
    	    simpleAdapter.updateView(v, info);
    	   simpleAdapter.notifyDataSetChanged();
    	   treeView.refreshDrawableState();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The path is saved before the detach check, so it is kept even when the note selection
        // cannot be read.
        outState.putString(DOC_PATH, this.currentPath );
        
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "onSaveInstanceState, fragment is detached - skip.");
            return;
        }
        
        App app = (App) getActivity().getApplicationContext();
        outState.putString(NOTE_SELECTION, app.strCurNoteID );
        LogBuffer.getInstance().Log(TAG, "onSaveInstanceState: store initial note: " + app.strCurNoteID);
    }
    
    
    /**
     * Maps a note to its list position after making sure every ancestor is expanded, both in the
     * document and in the adapter. The walk climbs parents until it reaches a null or empty ID,
     * which is the root.
     */
    public void selectItem( String strID, boolean bLoad )
    {
        LogBuffer.getInstance().Log(TAG, "select note: " + strID);
        
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "selectItem, fragment is detached - skip.");
            return;
        }
        
        // A null note ID does nothing.
        if(null != strID )
        {
      	  App app = (App) getActivity().getApplicationContext();
      	  // expand the collapsed parents first, so that the note has a row
      	  for(String strPID = app.document.getNoteParent(strID); strPID != null && strPID.length() > 0; strPID = app.document.getNoteParent(strPID))
      	  {
      		  if(!app.document.getNoteExpanded(strPID))
      		  {
      			  app.document.onNoteExpandedChanged(strPID, true);
      			  simpleAdapter.expand(app.document.getNoteTreeID(strPID));
      		  }
      	  }
      	  int nPosition = app.document.getPosition(strID, true);
      	  selectItem(nPosition, bLoad);
        }
    }

    
    /**
     * Positions outside 0 to getNoteCount()-1 are ignored, such as a -1 from a failed lookup. For
     * a valid position, the list scrolls and the row is checked. The adapter's click position and
     * App's current note are updated, and the note is loaded when bLoad is set and a text pane
     * exists.
     */
    public void selectItem( int nPosition, boolean bLoad )
    {
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "selectItem, fragment is detached - skip.");
            return;
        }
        
  	      App app = (App) getActivity().getApplicationContext();
  	 	      
  	      if( nPosition >= 0 && nPosition < app.document.getNoteCount())
  	      {
  	          LogBuffer.getInstance().Log(TAG, "Scroll to: " + nPosition);
   	       
  	          try{
	            treeView.setSelection(nPosition);
	            simpleAdapter.mItemClickPosition = nPosition;
	    		treeView.setItemChecked(nPosition, true);
	          	String strID = app.document.getNoteFromPosition(nPosition);
	          	app.strCurNoteID = strID;
	          	if( bLoad && null != textPane )
	          	{
	          		LogBuffer.getInstance().Log(TAG, "SelectItem: load note: " + strID);
	          		this.textPane.loadNote(strID);
	          	}
	          }catch (IndexOutOfBoundsException e) {
	              LogBuffer.getInstance().Err(TAG, "SelectItem: no item at pos=" + nPosition);
	          }
  	          
  	          redrawUI();
  	   	  }
    }
    
    /**
     * Unlike buildTreeGui, attaches each child directly to its parent through addAfterChild with
     * no previous sibling. strRoot's tree ID must already be in the manager, or the first add
     * fails and the method stops.
     */
    public void buildBranchGui( String strRoot)
	{
    	if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "buildBranchGui, fragment is detached - skip.");
            return;
        }
    	
	    App app = (App) getActivity().getApplicationContext();
	    long nParentID = app.document.getNoteTreeID(strRoot);
		long nChildCnt = app.document.getChildCount(strRoot);
		for(int i = 0; i < nChildCnt; i++ )
		{
			long nSibIdx = i;
			String strID = app.document.getChild(strRoot, nSibIdx);
			if(null == strID)
			{
				LogBuffer.getInstance().Err(TAG, "error fetching child: " + i );
				return;
			}
			

			long nID = app.document.getNoteTreeID(strID);
		    boolean bExpanded = app.document.getNoteExpanded(strID);
		    
		    long nAttCnt = app.document.getAttachmentCount(strID);
		    LogBuffer.getInstance().Log(TAG, "Set note ID: [" + nID + "], att=" + nAttCnt );
		    
		    try{
		    	manager.addAfterChild(nParentID, nID, null, nAttCnt> 0);
		    }catch (NodeAlreadyInTreeException ex) {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            } catch (NodeNotInTreeException ex) {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            } catch (TreeConfigurationException ex) {
                LogBuffer.getInstance().Err(TAG, "Invalid TreeView\n" + ex.getMessage());
                return;
            }
		    
		    if(app.document.getChildCount(strID) > 0) // add childs recursively
		    {
		       buildBranchGui(strID);
               if(null == getActivity() )
               {
                   return;
               }
		       
		       if(bExpanded)
		       {
		    	   simpleAdapter.expand(nID);
		       }
		       else
		       {
		  	   simpleAdapter.collapse(nID);
		       }
		    }
		}
	}

    /**
     * Moves a note one step down in display order: past its next sibling, or out of a parent whose
     * last child it is. The document is changed first, then the tree is rebuilt.
     */
    public void moveDown( long id )
    {
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "moveDown, fragment is detached - skip.");
            return;
        }
        
        App app = (App) getActivity().getApplicationContext();
        
        if( null == app )
        {
            LogBuffer.getInstance().Err(TAG, "moveDown, app is null - skip.");
            return;
        }

        if( null == app.document)
        {
            LogBuffer.getInstance().Err(TAG, "moveDown, document is null - skip.");
            return;
        }
        
    	String strID = app.document.getNoteID(id);
    	if( null != strID )
    	{
        	String strCurID = strID;
        	String strParentID = app.document.getNoteParent(strID);
        	long nSibIdx = app.document.getNoteSiblingIdx(strID);

        	long nChildCnt = app.document.getChildCount(strParentID);

        	// process all siblings
	        // continue until find proper position (end of horizontal range)
        	while(nSibIdx + 1 >= nChildCnt && null != app.document.getNoteParent(strCurID))
        	{
        	  strCurID = app.document.getNoteParent(strCurID);
        	  nSibIdx = app.document.getNoteSiblingIdx(strCurID);
        	  strParentID = app.document.getNoteParent(strCurID);

        	  nChildCnt = app.document.getChildCount(strParentID);
        	} 

        	// move if can down or across level
        	{
        		nSibIdx = nSibIdx + 1; // step one note down

                // Continuing the example, nSibIdx becomes 1 under the grandparent G, and
                // moveNode(strID, G, 1) is called. When no child exists at the new index, nothing
                // moves.
                strCurID = app.document.getChild(strParentID, nSibIdx);    	        		               

        		if( null == strCurID || nSibIdx > nChildCnt )
        		{
        			return;
        		}

            	LogBuffer.getInstance().Log(TAG, "Move down (note=" + strCurID + ", new parent=" + strParentID + ", new sib=" + nSibIdx + ")");
        			
            	app.document.moveNode(strID, strParentID, nSibIdx);
                // After any move, the whole widget tree is rebuilt and the moved note is
                // reselected and loaded.
                rebuildTree();
	            this.selectItem(strID, true);
        	}
    	}
    }
    
    /**
     * Mirror of moveDown. It climbs out of first-child positions, then moves the note to the index
     * just before the stopping point under that point's parent.
     */
    public void moveUp( long id )
    {
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "moveup, fragment is detached - skip.");
            return;
        }
        
        App app = (App) getActivity().getApplicationContext();
        
        if( null == app )
        {
            LogBuffer.getInstance().Err(TAG, "moveup, app is null - skip.");
            return;
        }

        if( null == app.document)
        {
            LogBuffer.getInstance().Err(TAG, "moveup, document is null - skip.");
            return;
        }
        
    	String strID = app.document.getNoteID(id);
    	if( null != strID)
    	{
    	  String strCurID = strID;
    	  String strParentID = app.document.getNoteParent(strID);
    	  long nSibIdx = app.document.getNoteSiblingIdx(strID);

    	  // process all siblings
	      // continue until find proper position (end of horizontal range)
    	  while(nSibIdx < 1 && null != app.document.getNoteParent(strCurID))
    	  {
    	    strCurID = app.document.getNoteParent(strCurID);
    	    nSibIdx = app.document.getNoteSiblingIdx(strCurID);
    	    strParentID = app.document.getNoteParent(strCurID);
    	  } 

    	  // move only if can
    	  {
    		  if( null == strCurID || nSibIdx < 1 )
    		  {
    			  return;
    		  }
      	      
    		  nSibIdx = nSibIdx - 1;
        	  strCurID = app.document.getChild(strParentID, nSibIdx);

              LogBuffer.getInstance().Log(TAG, "Move up (note=" + strCurID + ", new parent=" + strParentID + ", new sib=" + nSibIdx + ")");
        			
              app.document.moveNode(strID, strParentID, nSibIdx);
              rebuildTree();
              
              this.selectItem(strID, true);
    	  }
    	}
    }

    /**
     * Promotes a note one level, making it the sibling that follows its former parent.
     */
    public void moveLeft( long id )
    {
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "moveleft, fragment is detached - skip.");
            return;
        }
        
    	App app = (App) getActivity().getApplicationContext();
        
        if( null == app )
        {
            LogBuffer.getInstance().Err(TAG, "moveleft, app is null - skip.");
            return;
        }

        if( null == app.document)
        {
            LogBuffer.getInstance().Err(TAG, "moveleft, document is null - skip.");
            return;
        }
        
    	String strID = app.document.getNoteID(id);
    	if( null != strID )
    	{
      	  String strParentID = app.document.getNoteParent(strID);

            // move left only if have parent and parent isn't root
      	  if( null != strParentID && !strParentID.equals("") )
      	  {
        	  // Example: a note under P, with P at index 3 under G, becomes G's child at index 4,
        	  // right after P.
        	  long nSibIdx = app.document.getNoteSiblingIdx(strParentID);
        	  nSibIdx = nSibIdx + 1; // insert after parent as sibling
  	          strParentID = app.document.getNoteParent(strParentID);
		      
        	  LogBuffer.getInstance().Log(TAG, "Move to left (note=" + strID + ", new parent=" + strParentID + ", new sib=" + nSibIdx + ")");
  			
        	  app.document.moveNode(strID, strParentID, nSibIdx);
              rebuildTree();

              this.selectItem(strID, true);
      	  }
    	}
    }

	
    /**
     * Demotes a note one level under its previous sibling. A first child, with sibling index 0, is
     * left where it is.
     */
    public void moveRight( long id )
    {
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "moveright, fragment is detached - skip.");
            return;
        }
        
    	App app = (App) getActivity().getApplicationContext();
        
        if( null == app )
        {
            LogBuffer.getInstance().Err(TAG, "moveright, app is null - skip.");
            return;
        }

        if( null == app.document)
        {
            LogBuffer.getInstance().Err(TAG, "moveright, document is null - skip.");
            return;
        }
    	    
    	String strID = app.document.getNoteID(id);
    	if( null != strID )
    	{
      	  String strParentID = app.document.getNoteParent(strID);
    	  long nSibIdx = app.document.getNoteSiblingIdx(strID);

        	LogBuffer.getInstance().Log(TAG, "Move to right (note=" + strID + ", parent=" + strParentID + ", sib=" + nSibIdx + ")");

      	 // move only if can: previous sibling becomes the new parent
      	  if( nSibIdx >= 1 )
      	  {
      		nSibIdx -= 1;
  	        // Example: a note at index 2 under P becomes the first child of P's child at index 1.
  	        // The new parent is marked expanded so the moved note has a visible row after the
  	        // rebuild.
  	        strParentID = app.document.getChild(strParentID, nSibIdx);
  	        nSibIdx = 0; // 1st child
  	    	LogBuffer.getInstance().Log(TAG, "Move to new parent=" + strParentID + ", sib=" + nSibIdx);

  	    	app.document.moveNode(strID, strParentID, nSibIdx);
  	    	app.document.onNoteExpandedChanged(strParentID, true);
  	        rebuildTree();
      	  
  	        this.selectItem(strID, true);
      	  }
    	}
    }
	
    /**
     * Needs an attached activity. The OK button has no listener, so it only dismisses the alert.
     */
    public void showAlert( String strMsg )
    {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this.getActivity());
 
        alertbox.setMessage( strMsg );
 
        alertbox.setNeutralButton(android.R.string.ok, null);
 
        alertbox.show();
 
    }
    
    /**
     * Updates only the attachment marker of one existing node, without a rebuild. It casts the
     * manager to InMemoryTreeStateManager to call setHasAttachments.
     */
    public void refreshAttFlag(String strNoteID)
    {
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "refreshAttFlag, fragment is detached - skip.");
            return;
        }
        
        App app = (App) getActivity().getApplicationContext();
        long nID = app.document.getNoteTreeID(strNoteID);
        
        if( nID >= 0)
        {
           boolean bHasAttachments = (app.document.getAttachmentCount(strNoteID) > 0 );
           
           LogBuffer.getInstance().Log(TAG, "Refresh hasAttachments=" + bHasAttachments +
                   " for note ID=" + strNoteID + "(tree id=" + nID + ")");
           
           try {
               ((InMemoryTreeStateManager<Long>) manager).setHasAttachments(nID, bHasAttachments);
           } catch (NodeNotInTreeException e) {
               LogBuffer.getInstance().Err(TAG, "refreshAttFlag: note '" + strNoteID + "' has invalid tree ID=" + nID);
               app.document.dumpNoteTreeMap();
               
               Long[] nodes = ((InMemoryTreeStateManager<Long>) manager).getAllNodeIDs();
               LogBuffer.getInstance().Log(TAG, "refreshAttFlag: dumping tree widget ID list");
               
               LogBuffer.getInstance().Log(TAG, "refreshAttFlag: length=" + nodes.length);
               for(int i = 0 ; i < nodes.length; i++ )
               {
                   LogBuffer.getInstance().Log(TAG, "refreshAttFlag: node["+ i + "]=" + nodes[i]);
               }
        }
        }
        else
        {
           LogBuffer.getInstance().Err(TAG, "Failed to find tree id for note=" + strNoteID);
        }
    }
    

    /**
     * Returns false when detached or when the confirmation preference is off, so no dialog is
     * shown. Returns true once the dialog is up, and the actual close happens later in the Yes
     * handler.
     */
    public boolean confimDocumentClose()
    {
        boolean bResult = false;
        
        if(null == getActivity() )
        {
            LogBuffer.getInstance().Err(TAG, "confirmDocumentClose, fragment is detached - skip.");
            return bResult;
        }
        
        final App app = (App) getActivity().getApplicationContext();
        
        if( !app.getConfirmDocumentClosePref() )
        {
            LogBuffer.getInstance().Log(TAG, "Skip asking document close confirmation");
            return bResult;
        }

        
        LogBuffer.getInstance().Log(TAG, "Ask document close confirmation");
        
        View checkBoxView = View.inflate(getActivity(), R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        // Checking the box turns the confirmation preference off, so later calls return false
        // without asking. Unchecking turns it back on.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           app.setConfirmDocumentClosePref(!isChecked);
        }
        });
        checkBox.setText(getString(R.string.close_doc_auto));
        
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setMessage(getString(R.string.close_doc_confirmation));
        alertbox.setCancelable(false);
        alertbox.setView(checkBoxView);
        // Closing happens here, after this method has already returned true.
        alertbox.setPositiveButton(android.R.string.yes,
           new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
           LogBuffer.getInstance().Log(TAG, "Document close confirmed");
             //user has pressed yes so close the application
           getActivity().finish();
        }
        });
        alertbox.setNegativeButton(android.R.string.no, null);
        alertbox.show();
        bResult = true;
        return bResult;
    }
    
    @Override
    public void onDestroy() {
        LogBuffer.getInstance().Log(TAG, "OnDestroy");
        // Dismissing here keeps the dialog window from outliving the fragment. A task finishing
        // later finds the slot null and skips its own dismiss.
        if (progDialog != null && progDialog.isShowing()) {
              progDialog.dismiss();
        }
        
        progDialog = null;
        
        super.onDestroy();
    }
    
    public void collapseAll()
    {
        simpleAdapter.collapseAll();
    }
    
    public void expandAll()
    {
        simpleAdapter.expandAll();
    }
    
    /**
     * Loads the document and builds the tree in the background
     */
    protected class LoaderTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Created in onPreExecute on the UI thread with refresh blocked, filled in doInBackground,
         * and unblocked in onPostExecute.
         */
        protected TreeBuilder<Long> treeBuilder = null;
        /**
         * Set to false only when opening the document fails.
         */
        protected boolean bOK = true;
        /**
         * Used as the load flag when the saved note is reselected.
         */
        public boolean bReloadNote = false;
        
        @Override
        protected void onPreExecute() {
        	LogBuffer.getInstance().Log(TAG, "Start loader task for file: " + currentPath);
            if (progDialog != null && progDialog.isShowing()) {
            	  progDialog.dismiss();
            }
            
            progDialog = new ProgressDialog(getActivity());
            progDialog.setMessage(getString(R.string.progress_dlg_load));
            progDialog.show();
            
            // Clearing on the UI thread before the build means doInBackground always fills an
            // empty manager.
            manager.clear();
            treeBuilder = new TreeBuilder<Long>(manager);
            treeBuilder.blockGuiRefresh();
        }
            
        @Override
        protected void onPostExecute(Void unused) {
        	if (progDialog != null && progDialog.isShowing()) {
      		  progDialog.dismiss();
      		  LogBuffer.getInstance().Log(TAG, "Dismiss progress for loader task");
      	    }
      	  
          progDialog = null;
          
      	  LogBuffer.getInstance().Log(TAG, "Done loader task");
      	  // If the fragment was detached during loading, everything below is skipped; the progress
      	  // dialog is already gone.
      	  if(null != getActivity() )
          {
      		  // A failed open shows an error whose OK finishes the activity with RESULT_CANCELED.
      		  // Success reports RESULT_OK with the original intent.
      		  if(!bOK)
      		  {
      			  AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
      			  alertbox.setMessage( R.string.tree_pane_doc_open_error );
      			  alertbox.setNeutralButton( android.R.string.ok, new DialogInterface.OnClickListener() {
      			            public void onClick(DialogInterface arg0, int arg1) {
      			        	  getActivity().setResult(Activity.RESULT_CANCELED, getActivity().getIntent());
      		                  getActivity().finish();
      			           }
      			 }
      			);
      			
      	  		  alertbox.show();
      		  }
      		  else
      		  {
      			 getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
      		  }
            
      		  // Rows appear only now, because the builder has held refresh since onPreExecute.
      		  treeBuilder.enableGuiRefresh();
      		  
      		  App app = (App) getActivity().getApplicationContext();
      		  // The title is the file name only; for example, the path /x/plan gives "plan".
      		  // Dual-pane mode appends " - " and the note title, giving "plan - Ideas".
      		  String strTitle = "";
      	       if(app.document.isOpen())
      	       {
      	         String strPath = app.document.getPath();
      	         if( null != strPath )
      	         {
      	        	File file = new File(strPath);
      	        	strTitle += file.getName();
      	        	
      	        	// check if can write, if not - show warning
      	        	if( !file.canWrite() )
      	        	{
      	            	showAlert(getString(R.string.warn_read_only_file));
      	        	}
      	         }
      	       }		  
      		  
              // health check: drop the selection if the note no longer exists
              if(!app.document.getNoteExists(app.strCurNoteID))
              {
                  app.strCurNoteID = null;
              }
              
      	      if( mDualPane && null != app.strCurNoteID && !app.strCurNoteID.equals("") )
      	      {
                 String strNoteTitle = app.document.getNoteTitle(app.strCurNoteID);
               
                 strTitle += " - ";
                 strTitle += strNoteTitle;
              }
      		  
              getActivity().setTitle( strTitle );
              LogBuffer.getInstance().Log(TAG, "Refresh title to:" + strTitle );

              // A saved selection is restored with bReloadNote as the load flag. Without one,
              // position 0 is selected and always loaded.
              if( null != app.strCurNoteID && !app.strCurNoteID.equals("") )
              {
                  LogBuffer.getInstance().Log(TAG, "Initially select note: " + app.strCurNoteID + ", title: " + app.document.getNoteTitle(app.strCurNoteID));
      	          selectItem(app.strCurNoteID, bReloadNote);
              }
              else
              {
                 LogBuffer.getInstance().Log(TAG, "No initial note selection, select 1st one");
      	         selectItem(0, true);
              }
          } 
      	 
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
        	if(null != progDialog )
        	{
        	    progDialog.setProgress(progress[0]);
        	}
        }
        
        @Override
        protected Void doInBackground(Void... unused) {
            LogBuffer.getInstance().Log(TAG, "Load tree from database");
            
        	App app = (App) getActivity().getApplicationContext();
        	// The display scale and screen density are pushed into the document before it is
        	// opened or the tree is built.
        	app.document.mUserScaleFactor = app.getFontSizeScaleFactorPref();
            app.document.setScreenDensity(app.nScreenDensity,app.nScreenDensityDpi);
            
        	if( mDoLoad )
        	{
        	
	            Boolean bResult = app.document.open(currentPath, strPassword );
	            strPassword = null;
	            
	            if (!bResult)
	            {
	              bOK = false;
	              return null;
	           }
        	}	
        	else
        	{
        		// no loading done, mark as successful and continue
        		strPassword = null; // clear password if was supplied (should never happen)
        	}

	           // Reached whether or not a file was opened, so mru_AddEntry also runs on a rotation
	           // rebuild.
	           app.mru_AddEntry(currentPath);
	           
               publishProgress(0);
               
               // Builds into the builder created in onPreExecute. This runs off the UI thread,
               // with refresh held until onPostExecute.
               buildTree();
           return null;
        }
        
        public void buildTree( )
        {
            LogBuffer.getInstance().Log(TAG, "Build tree widget");
            long start = System.currentTimeMillis();
            buildTreeGui(treeBuilder, ""); // all tree
            
            long end = System.currentTimeMillis();
            LogBuffer.getInstance().Log(TAG, "Build tree widget - done in: " + (end - start) + " msec");
        }
    }

    
    /**
     * Deletes a note in the background
     */
    protected class DeleteTask extends AsyncTask<Void, Integer, Void> {

        public String strNoteID = null;
        /**
         * Computed in onPreExecute, before the delete and while the note still exists, so the
         * selection has somewhere to go afterwards.
         */
        public String strNextNoteID = null;
        
        @Override
        protected void onPreExecute() {
            if (progDialog != null && progDialog.isShowing()) {
                  progDialog.dismiss();
            }
            
            progDialog = new ProgressDialog(getActivity());
            progDialog.setMessage(getString(R.string.progress_dlg_delete));
            progDialog.show();
            
            App app = (App) getActivity().getApplicationContext();
            strNextNoteID = app.document.getNextNodeID(strNoteID, true, true);
        }
            
        @Override
        protected void onPostExecute(Void unused) {
            if (progDialog != null && progDialog.isShowing()) {
                  progDialog.dismiss();
            }
          
          progDialog = null;
          
          if(null != getActivity() )
          {
              LogBuffer.getInstance().Log(TAG, "Delete note operation done, rebuild tree");
          
              // Rebuilds the whole widget from the document, since rows for the deleted note must
              // go.
              TreePaneFragment.this.rebuildTree();
              
              // Attachment is checked again after the rebuild, before selecting.
              if(null != getActivity() )
              {
                  LogBuffer.getInstance().Log(TAG, "Delete note operation done, select ID=" + strNextNoteID);      
          
                  TreePaneFragment.this.selectItem(strNextNoteID, true);
              }
          } 
         
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            progDialog.setProgress(progress[0]);
        }
        
        @Override
        protected Void doInBackground(Void... unused) 
        {
            LogBuffer.getInstance().Log(TAG, "Delete note: " + strNoteID);
            
            App app = (App) getActivity().getApplicationContext();
            
            long start = System.currentTimeMillis();
            // The delete runs between a transaction begin and commit on the worker thread.
            app.document.transactionBegin();
            app.document.deleteNote(strNoteID);
            
            app.document.transactionCommit();
            long end = System.currentTimeMillis();
            
            LogBuffer.getInstance().Log(TAG, "Delete notes operation - done in: " + (end - start) + " msec");
            return null;
        }
    }

    /**
     * Shows a dialog with sort order and recursion options. The choices are read only when Yes is
     * pressed, and then SortTask sorts starting at the note mapped from id.
     */
    public void sortNotes( final long id )
    {
        final View viewCustom = View.inflate(getActivity(), R.layout.dialog_sort, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.tree_ctx_menu_sort));
        builder.setView(viewCustom);

        builder.setCancelable(true);
        builder.setPositiveButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        App app = (App) getActivity().getApplicationContext();
                        String strNoteID = app.document.getNoteID(id);
                        
                        RadioButton radAsc = (RadioButton) viewCustom.findViewById(R.id.radSortAscending);
                        final boolean bAscending = radAsc.isChecked();
                        
                        CheckBox chkRec = (CheckBox) viewCustom.findViewById(R.id.chkSortRecursive);
                        final boolean bRecursive = chkRec.isChecked();

                        LogBuffer.getInstance().Log(TAG, "Sort note tree, note=" + strNoteID 
                                + ",asc=" + bAscending + ",rec=" + bRecursive );
                        SortTask task = new SortTask(strNoteID, bAscending, bRecursive ) ;
                        task.execute();
                    }
                }
            );
        builder.setNegativeButton(android.R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Sorts the notes and rebuilds the tree in the background
     */
    protected class SortTask extends AsyncTask<Void, Integer, Void> {
        protected TreeBuilder<Long> treeBuilder = null;
        protected boolean bOK = true;
        boolean _bAscending = true;
        boolean _bRecursive = false;
        String _strNoteID;
        
        SortTask( String strNoteID, final boolean bAscending, final boolean bRecursive )
        {
            // The options are captured at construction, so later changes in the dialog do not
            // affect a running sort.
            this._strNoteID = strNoteID;
            this._bAscending = bAscending;
            this._bRecursive = bRecursive;
        }
        
        @Override
        protected void onPreExecute() {
            if (progDialog != null && progDialog.isShowing()) {
                  progDialog.dismiss();
            }
            
            progDialog = new ProgressDialog(getActivity());
            progDialog.setMessage(getString(R.string.progress_dlg_sort));
            progDialog.show();
            
            // As in the loader, the manager is emptied before sorting so doInBackground can refill
            // it sequentially.
            manager.clear();
            treeBuilder = new TreeBuilder<Long>(manager);
            treeBuilder.blockGuiRefresh();
        }
            
        @Override
        protected void onPostExecute(Void unused) {
            if (progDialog != null && progDialog.isShowing()) {
                  progDialog.dismiss();
          }
            
            progDialog = null;
          
          if(null != getActivity() )
          {
              treeBuilder.enableGuiRefresh();
              // Once refresh resumes and rows are visible, the sorted note is reselected and
              // reloaded.
              TreePaneFragment.this.selectItem(_strNoteID, true);
          } 
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            progDialog.setProgress(progress[0]);
        }
        
        @Override
        protected Void doInBackground(Void... unused) {
            LogBuffer.getInstance().Log(TAG, "Load tree from database");
            
            App app = (App) getActivity().getApplicationContext();
            String strParentID = app.document.getNoteParent(_strNoteID);
            // The sibling count is used only in the log line.
            long nNotesTopCount = app.document.getChildCount(strParentID);
            
            long start = System.currentTimeMillis();
            app.document.sortNotes(_strNoteID, _bAscending, _bRecursive );
            long end = System.currentTimeMillis();
            
            LogBuffer.getInstance().Log(TAG, "Sorted " + nNotesTopCount 
                    + " top notes - done in: " + (end - start) 
                    + " msec, recursive=" + _bRecursive );
            // Rebuilds the widget from the sorted document off the UI thread, into the builder set
            // up in onPreExecute.
            buildTree();
            return null;
        }
        
        public void buildTree( )
        {
            LogBuffer.getInstance().Log(TAG, "Build tree widget");
            long start = System.currentTimeMillis();
            buildTreeGui(treeBuilder, ""); // all tree with text title
            
            long end = System.currentTimeMillis();
            LogBuffer.getInstance().Log(TAG, "Build tree widget - done in: " + (end - start) + " msec");
        }
    }    


    /**
     * Created in onCreateView and driven by gestureListener.
     */
    private GestureDetector gestureDetector;
    
    // swipe detection limits
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * The largest vertical travel, in pixels, still treated as a horizontal swipe.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * The minimum horizontal fling speed in pixels per second, compared with the absolute value of
     * velocityX.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    /**
     * Attached to the tree list in onCreateView.
     */
    View.OnTouchListener gestureListener;

    
}
