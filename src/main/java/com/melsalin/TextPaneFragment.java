/*
 * Hosts the note editor pane: a DroidWriter view shows the text of the note whose ID is in the
 * App's strCurNoteID, loaded from and saved back to the shared app.document. Lifecycle callbacks
 * drive the flow: onCreateView picks the starting note and selection from saved state or the
 * activity intent, onResume reloads the note and applies any pending link or picked image, and
 * onPause saves changed text without asking. saveNote decides whether to save at once or through a
 * confirmation dialog, and saveNoteDo writes the text, runs an optional follow-up action and may
 * go on to closing the activity. The mLoadingNote flag keeps text set by the code from being
 * reported to the document as user edits. The mSaveDone and mSaveRejected flags stop onPause from
 * saving again after the user has made an explicit choice.
 */
package com.melsalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melsalin.droid.DroidWriter;

import java.io.File;

/**
 * Implements the editor's link callback so that taps on links in the note arrive at onLinkClicked.
 */
public class TextPaneFragment extends Fragment implements DroidWriter.FollowLinkInterface {
	public final static String TAG="TextFragment";

	/**
	 * When true, the pane shares the activity with a note tree: the title shows the file name,
	 * closing asks for confirmation, and internal links go to the activity's handleNoteClick
	 * instead of finishing it.
	 */
	public boolean mDualPane = false;
	/**
	 * Set when the user declines saving in the confirmation dialog; while it is set, onPause skips
	 * its automatic save. A back press clears it again before the close step.
	 */
	public boolean mSaveRejected=false;
	/**
	 * True once the current text has been saved or the user chose not to save it; loadNote and
	 * onResume reset it so the next pause can save again.
	 */
	public boolean mSaveDone=false;	
	private DroidWriter textEditor;
    /**
     * While true, the TextWatcher ignores changes, so text set by the code is not forwarded to the
     * document as an edit. It starts true, so nothing is forwarded until a first load or clear has
     * finished.
     */
    private boolean mLoadingNote=true;
    private ProgressDialog progDialogLoad=null;
    private ProgressDialog progDialogSave=null;
    private ProgressDialog progDialogImg=null;
    /**
     * URL passed to createLink, applied to the editor on the next onResume and then cleared.
     */
    private String mStrLinkURL=null;
    /**
     * Selection to restore once the note text is loaded; a start of -1 means none. Held as long to
     * match the values read with getLongExtra and getLong.
     */
    private long mTextSelectionStart=-1,mTextSelectionEnd=-1;
    
    /**
     * A pending picked image is either a decoded bitmap or a file path. processInsertImage inserts
     * it on resume, and the file is deleted afterwards when this flag is set.
     */
    public boolean mCameraFileIsTemp=false;
    public String mCameraFile=null;
    public Bitmap mCameraData=null;
	/**
	 * Keys shared by saved-state Bundles and intent extras; TARGET_NOTE_ID is the result extra
	 * that carries the note an internal link points to.
	 */
	public static final String CAMERA_DATA="CAMERA_DATA";
	public static final String CAMERA_FILE="CAMERA_FILE";
	public static final String CAMERA_FILE_TEMP="CAMERA_FILE_TEMP";
	public static final String TARGET_NOTE_ID="TARGET_NOTE_ID";    
	public static final String NOTE_ID="NOTE_ID";
	public static final String TEXT_SELECTION_START="TEXT_SELECTION_START";
	public static final String TEXT_SELECTION_END="TEXT_SELECTION_END";
	public static final String LAST_TXT_COLOR="LAST_TXT_COLOR";
	public static final String LAST_TXT_BKG_COLOR="LAST_TXT_BKG_COLOR";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogBuffer.getInstance().Log(TAG, "onCreate");
        // The file path and temp flag of a pending image are read back here so that the next
        // onResume can still insert the image after recreation.
        if (savedInstanceState != null) {
            // Restore last state
        	mCameraFile=savedInstanceState.getString(CAMERA_FILE);
        	mCameraFileIsTemp=savedInstanceState.getBoolean(CAMERA_FILE_TEMP);
        	mCameraData=savedInstanceState.getParcelable(CAMERA_DATA);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState){
		LogBuffer.getInstance().Log(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.text_pane, container, false);
                             
		// Registering the fragment lets the editor call onLinkClicked when a link in the note is
		// tapped.
		textEditor=(DroidWriter)v.findViewById(R.id.Writer);
        textEditor.mFollowLink=this;

        // The App object holds strCurNoteID and the document, which every note operation in this
        // class reads.
        final App app = ((App)this.getActivity().getApplicationContext());
        
        mTextSelectionStart=-1;
        mTextSelectionEnd=-1;
        // Saved state takes precedence over the intent, so a recreation keeps the user's current
        // selection rather than the one the activity was launched with.
        if (savedInstanceState != null)
        {
        	// Restore last state
        	mTextSelectionStart=savedInstanceState.getLong(TEXT_SELECTION_START);
        	mTextSelectionEnd=savedInstanceState.getLong(TEXT_SELECTION_END);
        	LogBuffer.getInstance().Log(TAG,"Restore text selection to: "+mTextSelectionStart+","+mTextSelectionEnd);
        }
        else
        {
        	LogBuffer.getInstance().Log(TAG,"onCreateView initial start");
        	// The defaults of -1 mean the launching intent asked for no particular selection.
        	mTextSelectionStart=((Intent)this.getActivity().getIntent()).getLongExtra(TEXT_SELECTION_START,-1);
        	mTextSelectionEnd=((Intent)this.getActivity().getIntent()).getLongExtra(TEXT_SELECTION_END,-1);
        }        
        
        String strNoteID=((Intent)this.getActivity().getIntent()).getStringExtra(NOTE_ID);
        // Without a NOTE_ID extra, strCurNoteID keeps its existing value, which may be null.
        if (strNoteID!=null)
        {
        	// Set initial current note ID
        	app.strCurNoteID=strNoteID;
        	LogBuffer.getInstance().Log(TAG,"Init note to be shown to: "+strNoteID);
        }
        else
        {
        	LogBuffer.getInstance().Log(TAG,"Init empty view");
        }

        textEditor.getEditor().addTextChangedListener( new TextWatcher()
        {
	          public void afterTextChanged(Editable s) {}
	
	          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	          public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	  // Edits are forwarded only when they come from the user (not during a load) and
	        	  // a note is selected.
	        	  if (!mLoadingNote && app.strCurNoteID!=null)
	        	  {	
	        		  app.document.mCurNote.onTextChanged(s, start, before, count, app);
	        	  }
	          }
      } );        

        // Posting defers the size query until after the first layout pass; read directly here, the
        // width and height would still be 0.
        textEditor.getEditor().post(new Runnable() {            
            public void run() {            	
                app.document.setEditorSize(textEditor.getEditor().getWidth(),textEditor.getEditor().getHeight());
            }
        });

        return v;
	}
	
	public void setReadOnly(boolean bSet)
	{ 
		LogBuffer.getInstance().Log(TAG,"setReadOnly: "+bSet);
		if (textEditor!=null)
		{
			// Disabling the inner editor blocks typing while the view stays visible.
			textEditor.getEditor().setEnabled(!bSet);			
		}
	}

	public boolean IsAcceptingText()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		// Reports whether the input method is currently connected to a text view.
		return imm.isAcceptingText();
	}
	
	public void loadNote(String strNoteID)
	{
		// Both guards only log and return: a detached fragment cannot reach the App, and a closed
		// document has no note to read.
		if (getActivity()==null)
		{
			// Fragment is detached
			LogBuffer.getInstance().Err(TAG,"Load note, fragment is detached - skip.");
		}
		else
		{
			App app = ((App)getActivity().getApplicationContext());
			
			if (!app.document.isOpen())
			{
				LogBuffer.getInstance().Err(TAG,"Load note, document is closed - skip.");	
			}
			else
			{
				LogBuffer.getInstance().Log(TAG,"Load note: "+strNoteID+", doc_readonly="+app.document.readOnly()+", note_readonly="+app.document.getNoteReadOnly(strNoteID));
		    	// The new ID is stored before loading because loadNoteDo, refreshTitle and
		    	// isCurNoteEditable all read strCurNoteID from the App.
		    	app.strCurNoteID=strNoteID;
		        // Clearing mSaveDone lets the next pause save the newly shown note if it gets
		        // edited.
		        mSaveDone=false;
		        
		        if (strNoteID==null)
		        {	
		        	// User deselected the tree
		        	if (textEditor!=null)
			        {	
		        		// The loading flag is raised around setText so that clearing the view is
		        		// not reported as deleting the note's text.
		        		mLoadingNote=true;	
			        	textEditor.getEditor().setText("");
			        	textEditor.setEnabled(false);
			        	textEditor.resetSelection();
			        	mLoadingNote=false;		            
			        }		                        
		        }
		        else
		        {
		        	loadNoteDo();
		        }
			}
		}
	}	
	
    @Override
    public void onDestroy() {
        LogBuffer.getInstance().Log(TAG,"OnDestroy");
        // Any progress dialog still showing is dismissed and its reference dropped, so no dialog
        // window outlives the fragment.
        if (progDialogLoad!=null && progDialogLoad.isShowing())
        	progDialogLoad.dismiss();
        progDialogLoad=null;
        if (progDialogSave!=null && progDialogSave.isShowing())
        	progDialogSave.dismiss();
        progDialogSave=null;        
        if (progDialogImg!=null && progDialogImg.isShowing())
        	progDialogImg.dismiss();
        progDialogImg=null;         
        super.onDestroy();
    }    
	
	@Override
    public void onPause(){
        LogBuffer.getInstance().Log(TAG,"OnPause");
        
        if (textEditor!=null)
        	textEditor.rememberSelection();
        
        // The automatic save runs only if no save and no explicit rejection happened since the
        // last load, and only for an editable note whose text changed; bSkipConfirm=true means no
        // dialog appears while pausing.
        if (!mSaveDone && getActivity() != null)
        {
            if (!mSaveRejected)
	        { 
	        	final App app = ((App)getActivity().getApplicationContext());
	        	if (isCurNoteEditable() && textEditor.getTextModified())
	        	{
	        		// Store changes for the current note (as such with no confirmation by the user)
	        		LogBuffer.getInstance().Log(TAG,"Store changes for the current note (on pause): "+app.strCurNoteID);
	        		saveNote(app.strCurNoteID, true, false, null);	        		
	        	}
	    	}
	        else
	        {
	        	LogBuffer.getInstance().Log(TAG,"Skipped saving note (no need to save), save rejected");
	        }
        }
        super.onPause();
        
        if (textEditor!=null)
        {
		}
        
        LogBuffer.getInstance().Log(TAG,"OnPause done");
    }

	@Override
    public void onResume() {        
        LogBuffer.getInstance().Log(TAG,"onResume");

        textEditor.getEditor().setEnabled(isCurNoteEditable());
        
        
        if (textEditor!=null)
	    {	    		    		
	        LogBuffer.getInstance().Log(TAG,"Set enabled="+isCurNoteEditable());
	    	textEditor.getEditor().setEnabled(isCurNoteEditable());
	    }	    
        
        // Resuming reloads the current note from the document, so the editor shows the stored
        // text.
        mSaveDone=false;
        loadNoteDo();        
        
        if (textEditor!=null)
	    {
	    	// A link requested through createLink is applied only after the reload above, so it
	    	// lands in the freshly loaded text; clearing the field keeps a later resume from
	    	// creating the link twice.
	    	if (mStrLinkURL!=null)
	    	{
	    		textEditor.createLink(mStrLinkURL);
	    		mStrLinkURL=null;
	    	}
	    
        	// Check if there is an image waiting to be handled
	        processInsertImage();
	    }	 

        super.onResume();
    }
	
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
		super.onSaveInstanceState(outState);
		LogBuffer.getInstance().Log(TAG,"onSaveInstanceState");
    	
    	// Remember file type image data when orientation is changed
    	if (mCameraFile!=null)
    		outState.putString(CAMERA_FILE,mCameraFile);
    	// The temp flag is written even when no file is pending; onCreate reads it back together
    	// with the path.
    	outState.putBoolean(CAMERA_FILE_TEMP,mCameraFileIsTemp);
    	
    	if (textEditor!=null)
    	{
	    	// The current selection is saved so that onCreateView can restore it in place of the
	    	// intent's values.
	    	outState.putLong(TEXT_SELECTION_START,textEditor.getSelectionStart());
	    	outState.putLong(TEXT_SELECTION_END,textEditor.getSelectionEnd());
	    	LogBuffer.getInstance().Log(TAG,"Remember selection: "+textEditor.getSelectionStart()+","+textEditor.getSelectionEnd());
    	}    	
    	else
    		LogBuffer.getInstance().Err(TAG,"onSaveInstanceState textEditor is null");    		
	}	
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
    /**
     * Finishes the activity, asking the user first in dual-pane mode while the confirm-close
     * preference is on. The preference is stored as !isChecked, so ticking the checkbox turns
     * future prompts off.
     */
    private void confimDocumentClose()
    {   	
    	if (getActivity()==null)
    	{
    		// Fragment is detached
    		LogBuffer.getInstance().Err(TAG,"confimDocumentClose, fragment is detached - skip.");
    	}
    	else
    	{
    		final App app = ((App)getActivity().getApplicationContext());
    		if (mDualPane && app.getConfirmDocumentClosePref())
    		{
    			LogBuffer.getInstance().Log(TAG,"Ask document close confirmation");

	            View checkBoxView = View.inflate(getActivity(), R.layout.checkbox, null);
	            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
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
                // Only Yes finishes the activity; the dialog is not cancelable, so the user must
                // pick a button.
                alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
            			LogBuffer.getInstance().Log(TAG,"Document close confirmed");
	    				getActivity().finish();	    					
                    }
                });            	    					    				

                // Do nothing on No button
                alertbox.setNegativeButton(android.R.string.no, null);
                alertbox.show();
			}
			else
			{
				LogBuffer.getInstance().Log(TAG,"Skip asking document close confirmation, finish");
				getActivity().finish();
			}
		}    	
    }   
    
    /**
     * Callback run after a save completes, after the user declines to save, or when there is
     * nothing to save.
     */
    interface PostSaveAction
    {
    	public void doAction();
    }
    
    /**
     * Shows the save prompt for a modified note. Yes goes to saveNoteDo. The neutral No marks the
     * save as rejected and done, runs the action and, on a back press, clears the rejection and
     * continues to the close step. Ticking the checkbox stores the preference as false, so later
     * saves skip this prompt.
     */
    private void confimSaveNoteChanges(
				final String strNoteID,
				final boolean bBackPress,			
				final PostSaveAction action)
    {    	
    	if (getActivity()==null)
    	{
    		// Fragment is detached
    		LogBuffer.getInstance().Err(TAG,"skip saving content changes, fragment detached");
    	}
    	else
    	{
    		final App app = ((App)getActivity().getApplicationContext());
	        LogBuffer.getInstance().Log(TAG,"Save note: show confirmation dialog");
	        View checkBoxView = View.inflate(getActivity(), R.layout.checkbox, null);
	        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
	        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	app.setConfirmSavingNoteChangesPref(!isChecked);
	            }
	        });
	        checkBox.setText(getString(R.string.text_save_changes_auto));                    	   
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.text_save_changes_prompt));
	        builder.setView(checkBoxView);                        
	        builder.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener()            
	        {
	                              public void onClick(DialogInterface arg0, int arg1)            
	                              {
	                            	  LogBuffer.getInstance().Log(TAG,"Skipped saving note, user chose not to save");
	                            	  // Both flags are set so that the onPause which follows does
	                            	  // not save the text the user just declined.
	                            	  mSaveRejected=true;
	                            	  mSaveDone=true;
	                            	  
	                            	  if (action!=null)
	                            		  action.doAction();
	                            	  
	                            	  if (bBackPress)
	                            	  {
	                            		  // The rejection is cleared before moving on to the close
	                            		  // step.
	                            		  mSaveRejected=false;
	                            		  confimDocumentClose();	                            	  
	                            	  }
	                              }
	            } );
	        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
	        {           
	                       public void onClick(DialogInterface arg0, int arg1) {            
	                    	   LogBuffer.getInstance().Log(TAG,"Save note: user confirmed saving action");
	                           saveNoteDo(strNoteID, bBackPress,action);
	                       }            
	        } );
	        // Single pane adds a third button with no listener: it only dismisses the dialog and
	        // leaves mSaveDone and mSaveRejected as they were.
	        if (!mDualPane)
	        {
	        	builder.setNegativeButton(getString(android.R.string.no), null);  /// No action defined now		            	
	        }	        
	        builder.create().show();
	    }    		
    }    
    
	/**
	 * Nothing happens while detached, with the document closed or read only, or without an editor.
	 * A modified, writable note is saved directly when bSkipConfirm is set or the confirm
	 * preference is off, and otherwise through the prompt. In every other case the action runs at
	 * once and a back press goes to the close step. Returns false on the early exits, and
	 * otherwise the editor's modified flag, forced to true on the back-press path.
	 */
	public boolean saveNote(
			final String strNoteID, // Note ID to be saved
			final boolean bSkipConfirm, // Don't prompt for confirmation
			final boolean bBackPress, // confirm document close after saving the note
			final PostSaveAction action // Action to be performed after save
			)
	{	
		boolean bModified=false;
		
		LogBuffer.getInstance().Log(TAG,"Save note: "+strNoteID+",backpress="+bBackPress+",skip_confirm="+bSkipConfirm);
		if (getActivity()==null)
    	{
    		// Fragment is detached
    		LogBuffer.getInstance().Err(TAG,"Activity detached!");
    	}
    	else
    	{
    		final App app = ((App)getActivity().getApplicationContext());
    		if (!app.document.isOpen())
    		{
	    		LogBuffer.getInstance().Err(TAG,"Document is already closed!");	    		
    		}
	    	else if (app.document.readOnly())
	    	{
	    		// Main document is read only
	    		LogBuffer.getInstance().Err(TAG,"Document is read only!");
	    	}
	    	else if (textEditor==null)
	    	{
	    		LogBuffer.getInstance().Err(TAG,"No text editor!");
	    	}
	    	else
	    	{	    		
	    		// A read-only note with changes takes the skip branch below, yet bModified still
	    		// comes back true.
	    		boolean bReadOnly=app.document.getNoteReadOnly(app.strCurNoteID);
	            if (bReadOnly)		    		
	            	LogBuffer.getInstance().Log(TAG,"Note is read only!");
	    		bModified=textEditor.getTextModified();
				if (!bReadOnly && bModified)
			    {			        
			        LogBuffer.getInstance().Log(TAG,"Save note: content has been modified");

			        // Confirm saving note changes
			        if (!bSkipConfirm && app.getConfirmSavingNoteChangesPref())
			        	confimSaveNoteChanges(strNoteID,bBackPress,action);			 	              
			        else
			        {
			        	// Save automatically
			            LogBuffer.getInstance().Log(TAG,"Save note: save automatically");
			            saveNoteDo(strNoteID, bBackPress,action);     	
			        }
			    }
			    else
			    {
			        LogBuffer.getInstance().Log(TAG,"Skipped saving note (not modified)");
			        
			        if (action!=null)
			        	action.doAction();
			        
			        // Plain close without asking save confirmation
	              	if (bBackPress)
	              	{
	              		mSaveRejected=false;				            
	              		confimDocumentClose();
	              		// True is returned here although nothing was modified or saved.
	              		bModified=true;
	              	}
			    }	    		
	    	}
    	}
		return bModified;
	}
	
    public void clearNote(boolean bEditable)
    {
    	// Remove the previously shown note's contents
        LogBuffer.getInstance().Log(TAG,"Clear note, set enabled="+!bEditable);
    	if (textEditor!=null)
        {		        	
        	// The guard keeps the emptying of the editor from reaching the document as an edit.
        	mLoadingNote=true;		        	
        	textEditor.getEditor().setText("");
        	textEditor.getEditor().setEnabled(bEditable);
        	mLoadingNote=false;		            
        }		                        
    }
    
	/**
	 * Returns false whenever there is no activity, no current note or no editor; otherwise it
	 * returns the editor's own flag.
	 */
	public boolean getTextModified()
	{
		boolean bRet=false;

		Activity activity = getActivity();
        if (activity==null)
        {
        	LogBuffer.getInstance().Err(TAG,"getTextModified null1!");  
        }
        else
        {
		final App app = ((App)activity.getApplicationContext());        			
        if (app.strCurNoteID==null)
        {
        	LogBuffer.getInstance().Err(TAG,"getTextModified null2!");        		
        }
		else if (textEditor==null)
		{
    		LogBuffer.getInstance().Err(TAG,"getTextModified no text editor!");
		}        		
		else
		{    			
        	bRet=textEditor.getTextModified();
		}
        }
		
		return bRet;
	}
	
	/**
	 * Uses the same guards as getTextModified; the flag is passed on only when a note is selected
	 * and the editor exists.
	 */
	public void setTextModified(boolean bModified)
	{
		Activity activity = getActivity();
        if (activity==null)
        {
        	LogBuffer.getInstance().Err(TAG,"setTextModified null1!");  
        }
        else
        {
		final App app = ((App)activity.getApplicationContext());        			
        if (app==null)
        {
        	LogBuffer.getInstance().Err(TAG,"setTextModified null2!");        		
        }
    	else if (app.strCurNoteID==null)
    	{
        	LogBuffer.getInstance().Err(TAG,"setTextModified null3!");        		
    	}
		else if (textEditor==null)
		{
    		LogBuffer.getInstance().Err(TAG,"setTextModified no text editor!");
		}        		
		else
		{    			
        	textEditor.setTextModified(bModified);
		}
        }				
	}	
	
    /**
     * Bitmap data takes precedence over a file path. Each branch clears its field after inserting,
     * so a later resume cannot insert the same picture twice. Example: with mCameraFile set and
     * mCameraFileIsTemp true, the picture is inserted, the file deleted, and both fields reset.
     */
    public void processInsertImage()
    {
    	// Insert optional image data
	    if (mCameraData!=null)
    	{
    		// Image content is present -> insert it to document as image
    		LogBuffer.getInstance().Log(TAG,"Process insert image data");
        	insertPicture(mCameraData);
        	mCameraData=null;
    	}
    	else if (mCameraFile!=null)
    	{
    		// Image content is present -> insert it to document as image
    		LogBuffer.getInstance().Log(TAG,"Process insert image file");
        	insertPicture(mCameraFile);
        	
        	if (mCameraFileIsTemp)
        	{
    			File out=new File(mCameraFile);
    			out.delete();        			
        	}	      
        	
        	mCameraFile=null;
        	mCameraFileIsTemp=false;
    	}
    }
    
           
	@Override
	public void onLinkClicked(String url) {
        LogBuffer.getInstance().Log(TAG,"Link clicked: '"+url+"'");
        if (url!=null && url.length()!=0)
		{
			final App app=(App)getActivity().getApplicationContext();
			final boolean bAutoSave=true;

			if (url.startsWith("#") ||
            	url.startsWith("internal://"))
            {
            	// Internal link to another note: switch to the note
            	String strTargetNoteID=(url.startsWith("internal://") ? url.substring("internal://".length()) : url);
            	if (strTargetNoteID.startsWith("#"))
            		strTargetNoteID=strTargetNoteID.substring(1);

            	// Verify the target note exists
            	if (!app.document.getNoteExists(strTargetNoteID))
            	{
					// Link target does not exist
					LogBuffer.getInstance().Log(TAG,"Invalid internal link, no note found: "+strTargetNoteID);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.text_invalid_link_note));
					builder.setPositiveButton(getString(android.R.string.ok), null);
					builder.create().show();
				}
				else if (mDualPane)
	            {
	            	// Dual pane - tell the tree view of the new note to be opened
	                ((TreeTextPaneActivity)getActivity()).handleNoteClick(strTargetNoteID,bAutoSave);
	            }
	            else
	            {
	            	LogBuffer.getInstance().Log(TAG,"Open internal link, note ID: "+strTargetNoteID);

	            	// Single pane - just tell the result via intent and finish the editor activity
	            	Intent intent=this.getActivity().getIntent();
	            	// The target ID travels back in the activity's own intent, which is reused as
	            	// the result, so the caller reads TARGET_NOTE_ID from it.
	            	intent.putExtra(TARGET_NOTE_ID, strTargetNoteID);
	            	getActivity().setResult(Activity.RESULT_OK, this.getActivity().getIntent());
					this.getActivity().finish();
				}
            }            
            else if (url.startsWith("file://") &&
            (url.endsWith(".ncdb") || url.endsWith(".ncde")) )
            {
            	// Link to a local document
                final String strFile=url.substring("file://".length());
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.confirm_open_document_link));
				
			    // The neutral No only closes the dialog, and the link is then ignored.
			    builder.setNeutralButton( getString(R.string.no), null);
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0, int arg1) {
					
						LogBuffer.getInstance().Log(TAG,"Open linked document: "+strFile);

						// Store document link to be opened
						App app=(App)getActivity().getApplicationContext();

        	  			// Unsaved edits are stored without a prompt before the activity finishes,
        	  			// so opening the other document does not lose them.
        	  			if (isCurNoteEditable() &&
        	  				textEditor.getTextModified())
					    {
					      // Store changes for the current note
	        	  		  LogBuffer.getInstance().Log(TAG,"Store changes for the current note (on pause): "+app.strCurNoteID);
					      saveNote(app.strCurNoteID,true,false,null);
					    }		
        	  			
        	  			// The path is left in the App for whoever handles the RESULT_OK result to
        	  			// open.
        	  			app.strOpenDocLink=strFile;
						
						// Finish with the result
						getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
						getActivity().finish();						        	  						
					}
	    		} );
	    		builder.create().show();
            }
            else
	        {	
	            try {
                    // Open common HTML link with available browser
                    if (url.startsWith("mailto:"))
                    {
                        // A mailto: link becomes an ACTION_SEND plain-text message with the
                        // recipient, subject, CC and body taken from the parsed address, offered
                        // through a chooser.
                        Intent browserIntent = new Intent(Intent.ACTION_SEND);
                        MailTo mt = MailTo.parse(url);
                        LogBuffer.getInstance().Log(TAG,"Mail to: "+mt.getTo());
                        browserIntent.setType("text/plain");
                        browserIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                        browserIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                        // CC is put as null when the address has none, rather than as an array
                        // holding a null entry.
                        browserIntent.putExtra(android.content.Intent.EXTRA_CC, (mt.getCc() != null) ? new String[] { mt.getCc() } : null);
                        browserIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                        this.startActivity(Intent.createChooser(browserIntent, getString(R.string.send_mail_title)));
                    }
                    else {
                        // Any other URL goes to whichever app handles ACTION_VIEW; if no such app
                        // exists, the catch below shows a message instead of letting the exception
                        // escape.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        this.startActivity(browserIntent);
                    }
			    } catch (ActivityNotFoundException ex) {

					LogBuffer.getInstance().Err(TAG,"Failed to start browser: "+ex.getMessage());					
			    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        			builder.setTitle(getString(R.string.text_no_link_handler_app));
        			builder.setPositiveButton(getString(android.R.string.ok), null);
        			builder.create().show();
			    }
		    }
		}
	}	
	
	/**
	 * Only stores the URL; the link is created in onResume, after the note has been reloaded.
	 */
	public void createLink(final String strURI)
	{	
		LogBuffer.getInstance().Log(TAG,"Store URL of link to be created: "+strURI);
        mStrLinkURL=strURI;
    }
    
	public void storeSelection()
	{
		if (textEditor!=null)		
	        textEditor.rememberSelection();	        
	}	

	/**
	 * Writes the editor's Editable into the document under strNoteID, clears the modified flag and
	 * sets mSaveDone so that onPause does not save again. The action runs before the optional
	 * close step, so it sees the note already saved.
	 */
	public void saveNoteDo(String strNoteID, boolean bBackPress, PostSaveAction action)
	{
		if (getActivity()==null)
		{
			// Fragment is detached
			LogBuffer.getInstance().Err(TAG,"skip saving contents, fragment detached");
		}
		else
		{
			App app = ((App)getActivity().getApplicationContext());
			Editable s = textEditor.getEditor().getText();
			app.document.setNoteTextEditable(strNoteID, s);
			textEditor.setTextModified(false);			
			
			mSaveDone=true;
			if (action!=null)
				action.doAction();	        				
			
			if (bBackPress)
			{
				confimDocumentClose();
			}
		}
	}

	/**
	 * Refreshes the title, sizes the document's editor area, loads the current note's text with
	 * the loading guard raised, applies any pending selection, and shows a document error in a
	 * dialog.
	 */
	private void loadNoteDo()
	{
		refreshTitle();
		if (getActivity()==null)
		{
			// Fragment is detached
			LogBuffer.getInstance().Err(TAG,"Skip loading note contents, fragment detached");
		}
		else
		{
			App app = ((App)getActivity().getApplicationContext());
			if (app.strCurNoteID!=null)
			{
				if (textEditor!=null)
				{
					// A width of 0 means the view has not been laid out yet.
					if (textEditor.getEditor().getWidth()>0)
					{
						app.document.setEditorSize(textEditor.getEditor().getWidth(),textEditor.getEditor().getHeight());
					}
					else
					{
						// Editor not laid out yet, estimate its size from the screen size
						int nOrientation=textEditor.getScreenOrientation();
						// Orientation value 1 uses the shorter screen side as the width. Example:
						// a 1080x1920 screen gives 1080x1920 for value 1 and 1920x1080 otherwise.
						if (1==nOrientation)
							app.document.setEditorSize(Math.min(app.nScreenWidthPx,app.nScreenHeightPx),Math.max(app.nScreenWidthPx,app.nScreenHeightPx));
						else
							app.document.setEditorSize(Math.max(app.nScreenWidthPx,app.nScreenHeightPx),Math.min(app.nScreenWidthPx,app.nScreenHeightPx));
					}

					// The guard is raised before setText so the loaded text is not reported as an
					// edit, and setTextModified(false) afterwards makes the freshly loaded note
					// count as unchanged.
					mLoadingNote=true;
					CharSequence text=app.document.getNoteTextEditable(app.strCurNoteID,app.getTextViewResizeImages(),app.getTextViewStretchImages());
					if (text!=null)
					{
						LogBuffer.getInstance().Log(TAG,"Loaded "+text.toString().length()+" chars for note="+app.strCurNoteID);
						textEditor.getEditor().setText(text);
						textEditor.getEditor().setEnabled(isCurNoteEditable());
						LogBuffer.getInstance().Log(TAG,"Set enabled1="+isCurNoteEditable());
						textEditor.setTextModified(false);
					}

					// The pending selection is applied once and then cleared, so later reloads
					// keep the editor's own caret; the long values are narrowed to int for
					// setSelection.
					if (mTextSelectionStart>=0)
					{
						LogBuffer.getInstance().Log(TAG,"Set text selection to: "+mTextSelectionStart+","+mTextSelectionEnd);
						textEditor.setSelection((int)mTextSelectionStart,(int)mTextSelectionEnd);
						mTextSelectionStart=-1;
					}
					mLoadingNote=false;
				}
				else
				{
					LogBuffer.getInstance().Err(TAG,"No text editor found when loading note!");
				}

				String string;
				// A nonzero value from getLastNoteTextError is used as a string resource ID; 0
				// means no error, which gives an empty message and no dialog.
				if (app.document.getLastNoteTextError()!=0)
					string=getString(app.document.getLastNoteTextError());
				else
					string="";

				if (!string.contentEquals(""))
				{
					LogBuffer.getInstance().Log(TAG,"Get note from DB, error="+string);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.title_error));
					builder.setMessage(string);
					builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1) {}
					} );
					builder.create().show();
				}
			}
		}
	}

    /**
     * Shows a progress dialog, then on a worker thread checks that the pending image file exists,
     * decodes it, deletes it if it is temporary and clears the pending fields; onPostExecute
     * clears them again and dismisses the dialog.
     */
    protected class ImageTask extends AsyncTask<Void, Integer, Void>
    {
        protected void onPreExecute()
        {
			// Prepares the job
        	LogBuffer.getInstance().Log(TAG,"Start image loading background task");
    		// Created on the UI thread in onPreExecute; both onDestroy and onPostExecute dismiss
    		// it.
    		progDialogImg = new ProgressDialog(getActivity());
    		progDialogImg.setMessage(getString(R.string.text_loading_image_progress));
    		progDialogImg.show();
        }
     
			protected void onPostExecute(Void result) 
			{
	    		mCameraFile=null;
	    		mCameraData=null;

				LogBuffer.getInstance().Log(TAG,"Finished image loading background task");
				if (progDialogImg!=null && progDialogImg.isShowing())
				{    			
					progDialogImg.dismiss();
					LogBuffer.getInstance().Log(TAG,"img progress dialog dismissed");
				}
				progDialogImg=null;

				if (getActivity()==null)
				{
					// Fragment is detached
				}
			}        
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
					// The null check covers a dialog that onDestroy has already dropped.
					if (progDialogImg!=null)
						progDialogImg.setProgress(progress[0]);
			}      
        
        @Override
        protected Void doInBackground(Void... unused) 
        {
             App app = ((App)getActivity().getApplicationContext());

             LogBuffer.getInstance().Log(TAG,"Bkg: Load image data to embedded URI, insert to note: "+app.strCurNoteID);
    		
    		if (mCameraFile != null)
    		{
    			// A missing file only clears the path, and the task then ends normally.
    			if (!(new File(mCameraFile)).exists())
    		    {
    				LogBuffer.getInstance().Err(TAG,"Image from file, failed to find image file: "+mCameraFile);
    		    	mCameraFile=null;
    		    	
        		}
    			else
    			{
	    			LogBuffer.getInstance().Log(TAG,"Image Result: file="+mCameraFile);
	    			final Bitmap image = BitmapFactory.decodeFile(mCameraFile);
	    			if (image==null)
	    			{
	    				LogBuffer.getInstance().Err(TAG,"Image from file, failed to decode image file");
	    			}
	    			
	    			if (mCameraFileIsTemp)
	    			{
	    				// Delete temporary picture file
	    				File out=new File(mCameraFile);
	    				out.delete();
	    				LogBuffer.getInstance().Log(TAG,"Image file is temporary, deleted");
	    			}
	    			
	    			// The path is cleared on both sides of the existence check, so the task leaves
	    			// no pending file behind.
	    			mCameraFile=null;
    			}
    		}
    		else if (mCameraData!=null)
    		{
    			mCameraData=null;
    		}
    		else 
    		{
				LogBuffer.getInstance().Err(TAG,"Image from camera data, no data found");
    		}    	
    		
    		return null;
        }
     
    }
    	
		/**
		 * Editable only when a note is selected and neither the whole document nor that note is
		 * read only; false while detached.
		 */
		public boolean isCurNoteEditable()
		{
			boolean bRet=false;
			if (getActivity()!=null)
			{
				App app=((App)getActivity().getApplicationContext()); 			
				bRet=(app.strCurNoteID!=null && 
					  !app.document.readOnly() &&
					  !app.document.getNoteReadOnly(app.strCurNoteID));
			}
			return bRet;
		}
	
 	    public DroidWriter getEditor()
	    {
    		return textEditor;	
	    }

	    /**
	     * Inserts the picture at the editor's selection start, or at 0 when there is none. A space
	     * is inserted there, and an ImageSpan covering just that one character draws the bitmap.
	     * The same position and bitmap go to the document so that it stores the embedded image.
	     */
	    public void insertPicture(Bitmap image)
	    {
			// the selection stored before the picture was picked (the note has been reloaded since)
			int nPos=textEditor.getSelectionStart();

			if (nPos<0)
			{
				// No selection
				LogBuffer.getInstance().Log(TAG,"Insert picture: no selection detected!");
				nPos=0;
			}
			LogBuffer.getInstance().Log(TAG,"Insert picture at: "+nPos);

	        // A null bitmap (failed decode) shows an error and leaves the text untouched, because
	        // the return comes before the space is inserted.
	        if (image == null)
	        {
	            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
	            alertbox.setMessage(getString(R.string.text_loading_image_failed));
	            alertbox.setNeutralButton(android.R.string.ok, null);
	            alertbox.show(); 
	            return;
	        }
	        
	    	App app = ((App)getActivity().getApplicationContext());
			Editable s = textEditor.getEditor().getText();

			s.insert(nPos, " ");

			BitmapDrawable bmd = new BitmapDrawable(getActivity().getResources(), image);
			int width=bmd.getIntrinsicWidth();
	        int height=bmd.getIntrinsicHeight();	
	        
	        int mWidth=textEditor.getWidth();
	        int mHeight=textEditor.getHeight();
			// Only images larger than the editor in either dimension are scaled, by a single
			// factor so the aspect ratio is kept. Example: 1000x500 in a 630x430 editor gives
			// max(1000/600, 500/400)=1.667, so the image becomes 600x300, 15px inside each side.
			if (width>mWidth ||
			    height>mHeight)
			{
				// Add some margin (if possible) to get border around the image
				double dScale=Math.max((double)width/(mWidth-30), (double)height/(mHeight-30));

	            // The factor is negative only when the reduced editor sizes make both ratios
	            // negative; 1.4 is then used, so 700x700 shrinks to 500x500.
	            if (dScale<0) 
				{
					// Editor too small for the margin, use a default scale
					dScale=1.4;
				}
				
				// Scale down size
				width/=dScale;
				height/=dScale;
	
				LogBuffer.getInstance().Log(TAG,"Image scaled scale="+dScale+" , height: "+height+", width: "+width+", pos: "+nPos);
			}
	
			// Set image size
			bmd.setBounds(0, 0, width, height);
			
			ImageSpan span = new ImageSpan(bmd, ImageSpan.ALIGN_BASELINE);
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing onto text typed right before or
			// after the picture.
			s.setSpan(span, nPos, nPos+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// Add image data to document embedded images
			app.document.insertPicture(app.strCurNoteID, nPos, image);
	    }
	    
	    /**
	     * Decodes the file and hands the result to the bitmap overload; a failed decode yields
	     * null, which that overload reports, while running out of memory gets its own message
	     * here.
	     */
	    public void insertPicture(String strPicFile)
	    {
	    	Bitmap image=null;
			try
			{
	    	  image=BitmapFactory.decodeFile(strPicFile);
	    	}
	    	catch (OutOfMemoryError e)
	    	{
	    	  AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
	    	  alertbox.setMessage(getString(R.string.pic_out_of_memory));
	    	  alertbox.setNeutralButton(android.R.string.ok, null);
	    	  alertbox.show(); 
	    	  return;
	    	}
	    	insertPicture(image);
	    }	    
		
	    /**
	     * The dual-pane title is the file name followed by ' - ' and the note title, for example
	     * 'notes.ncdb - Shopping'. The file part is left out when the document is closed or has no
	     * path, and the note part when no note is selected. Single pane shows only the note title.
	     */
	    public void refreshTitle()
	    {
	    	if (getActivity()==null)
			{
				// Fragment is detached
				LogBuffer.getInstance().Err(TAG,"refresh title, fragment is detached - skip.");
			}
			else
			{
				final App app = ((App)getActivity().getApplicationContext());

				if (mDualPane)
				{
		    		String strTitle="";
                    if (app.document.isOpen())
					{
						String strPath = app.document.getPath();
						if (strPath != null) {
							File file = new File(strPath);
							strTitle += file.getName();
						}
					}
					if (app.strCurNoteID!=null &&
                        !app.strCurNoteID.contentEquals(""))
                    {
                        String strNoteTitle=app.document.getNoteTitle(app.strCurNoteID);
		    		    strTitle+=" - ";	    		    	
		    			strTitle += strNoteTitle;
					}
		    		getActivity().setTitle(strTitle);
				}
				else
				{
					String strTitle=app.document.getNoteTitle(app.strCurNoteID);
					getActivity().setTitle(strTitle);
				}
			}
	    }	    
	    
}
