/*
 * Shows the note tree of the open document and, when the layout has a visible text pane, the
 * selected note beside it; otherwise each note opens in a separate TextPaneActivity. Menu, key and
 * context-menu handlers read the shared App state (current document and current note ID), refuse
 * changes to read-only documents or notes, and often save unsaved text through a
 * TextPaneFragment.saveNote callback before asking TreePaneFragment to insert, delete, move or
 * select notes. Results from child screens come back through onActivityResult, which routes each
 * request code to the fragments or App. Three AsyncTask inner classes run search and server sync
 * off the UI thread and share the activity's progress dialog field.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.melsalin.FormatLoaderAbstract.NcAtt;
import com.melsalin.NcDocument.NcSearchRes;
import com.melsalin.TextPaneFragment.PostSaveAction;
import com.melsalin.TreePaneFragment.PostTreeAction;

import java.io.File;
import java.util.ArrayList;

/**
 * Main activity that shows the note tree on one half of the screen and the
 * text pane on the other half in dual pane mode, or the tree pane only in
 * single pane mode.
 */
@SuppressWarnings("deprecation")
public class TreeTextPaneActivity extends AppCompatActivity {
    public static final String TAG = "TreeTextActivity";

    /**
     * True only when the layout contains the contents pane, a TextPaneFragment is attached to it
     * and the pane is visible. It is recomputed in onCreate and on every onResume, and it decides
     * whether notes are shown in the side pane or in a separate TextPaneActivity.
     */
    private boolean mDualPane = false;

    /**
     * Request codes passed to startActivityForResult. onActivityResult picks its branch by
     * comparing against each of these in turn, so every value must stay distinct.
     */
    public static final int REQUEST_EDIT_NOTE = 1;
    public static final int REQUEST_SHOW_TAGS = 2;
    public static final int REQUEST_SHOW_LIST= 3;
    public static final int REQUEST_CAPTURE_CAMERA = 4;
    public static final int REQUEST_SAVE_AS_DIALOG = 5;
    public static final int REQUEST_PIC_FILE_DIALOG = 6;
    public static final int REQUEST_PIC_FROM_GALLERY = 7;
    public static final int REQUEST_SHOW_ATTACHMENTS = 8;
    public static final int REQUEST_LINK_NEW_FROM_FILE = 9;
    public static final int REQUEST_LINK_NEW_FROM_NOTE = 10;

    /**
     * Item IDs for the tree's context menu, matched in onContextItemSelected. Display order is set
     * separately by the order argument in onCreateContextMenu, so an ID does not fix the item's
     * position.
     */
    public static final int CTX_MENU_ID_ADD = 1;
    public static final int CTX_MENU_ID_DELETE = 2;
    public static final int CTX_MENU_ID_RENAME = 3;
    public static final int CTX_MENU_ID_MOVE_UP = 4;
    public static final int CTX_MENU_ID_MOVE_DOWN = 5;
    public static final int CTX_MENU_ID_MOVE_LEFT = 6;
    public static final int CTX_MENU_ID_MOVE_RIGHT = 7;
    public static final int CTX_MENU_ID_CREATE_SHORTCUT = 8;
    public static final int CTX_MENU_ID_ATTACHMENTS = 9;
    public static final int CTX_MENU_ID_SORT = 10;

    /**
     * Shared by FindNextTask, FindAllTask and SyncDocTask. The two search tasks dismiss a dialog
     * that is still showing before replacing it, every task nulls the field in onPostExecute, and
     * onDestroy dismisses whatever is left.
     */
    private ProgressDialog progDialog = null;
	/**
	 * Used only by SyncDocTask when sync settings are incomplete; showAlert and the other alert
	 * code build local builders that shadow this field.
	 */
	private AlertDialog.Builder  alertbox = null;
	
	static final int DIALOG_LOADING_ID = 0;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    public static final String ACTION_NOTE = "ACTION_NOTE";
    public static final String DUAL_PANE = "DUAL_PANE";
    /**
     * Note ID kept across instance-state save and restore, and handed to refreshAttFlag when the
     * REQUEST_SHOW_ATTACHMENTS screen returns.
     */
    private String mStrActionNoteID = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		LogBuffer.getInstance().Log(TAG, "Tree view started");
		// Window features must be requested before the content view is set, so this call comes
		// ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.treetext_fragment);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Pane detection runs only after setContentView, because it depends on which views the
		// inflated layout contains.
		detectIfDualPaneMode();
		
		// Get the current rotation
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int rotation = display.getRotation();

    	LogBuffer.getInstance().Log(TAG, "Current orientation is: "+rotation);
	}

	/**
	 * Detect if activity is in dual pane or single pane mode, and set the mDualPane flag accordingly
	 */
	protected void detectIfDualPaneMode() {
		// Find the tree fragment	        
		View treeView = (View) this.findViewById(R.id.titles);
		// A missing tree view is only logged; the method goes on, and getTreeFragment below may
		// still return null.
		if(treeView == null)
		{
	        LogBuffer.getInstance().Err(TAG, "Error finding tree view");
		}
		
		// Determine if detail activity should be shown inside this activity
		View textPane = findViewById(R.id.contents);
		// The layout variant without the contents view means single pane: notes are edited in
		// TextPaneActivity.
		if(textPane == null)
		{
			// If here, single pane mode is used - text view activity is shown separately 
			LogBuffer.getInstance().Log(TAG, "No text view, working in single pane mode");
			mDualPane = false;
		}
		else
		{
			mDualPane = true;
			// check if it is presently shown
			TextPaneFragment textFragBefore = getTextFragment();
			// A contents view that exists but has no fragment, or is not VISIBLE, also counts as
			// single pane. For example, a layout with the pane set to GONE leaves mDualPane false
			// even though the view exists.
			if(textFragBefore == null || textPane.getVisibility() != View.VISIBLE)
			{
				// Here detected theoretical dual pane mode, but the pane is not in a visible state,
				//  e.g. after the application minimization.
				LogBuffer.getInstance().Err(TAG, "onResume: detected single pane mode");
				mDualPane = false;
			}
			else
			{
				// The fragment keeps its own copy of the mode. It is only ever set true here; this
				// code never clears it.
				textFragBefore.mDualPane = true;

			}

		}

		// If in dual pane mode, set the text pane read-only state
		TextPaneFragment textFragment = null;
    	// Read-only state is applied whenever a text fragment exists, even if the pane was judged
    	// hidden above. Editable notes start writable and all others start read-only.
    	if(textPane != null)
    	{
    		textFragment = getTextFragment();
			if(textFragment != null)
			{
				boolean bReadOnly = true; // default start state for read-only text pane 
				if(textFragment.isCurNoteEditable())
					bReadOnly = false; // for writable documents set writable mode by default 
				textFragment.setReadOnly(bReadOnly);
			}
     	}
 
 		// Update management fragment
    	TreePaneFragment treeFrag = getTreeFragment();
    	// The tree fragment gets the mode and the text fragment reference, which may be null in
    	// single pane, so tree clicks can fill the side pane directly.
    	if(treeFrag != null)
    	{
    		// set tree fragment data
    		treeFrag.mDualPane = mDualPane;
        	treeFrag.setTextPane(textFragment);
    	}
	}
	
	public boolean isDualPane() {
		return mDualPane;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		LogBuffer.getInstance().Log(TAG, "onKeyDown called, key="+event.getDisplayLabel()+", ctrl="+event.isCtrlPressed()+
			", shift="+event.isShiftPressed()+", alt="+event.isAltPressed());
        // Only the first back event of a press is handled here. Auto-repeated back events fall
        // into the else branch, go through the shortcut check and then reach super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		LogBuffer.getInstance().Log(TAG, "onKeyDown back key pressed");
    		// onExitActivityCheck returns true when it has put up a dialog that will decide the
    		// exit, so the key is consumed without finishing. result stays true on both paths, so
    		// back never reaches super.
    		if(this.onExitActivityCheck())
    		{
    			// handled => eat the key event
        		LogBuffer.getInstance().Log(TAG, "eat back key event: we need to show a confirmation dialog");
    		}
    		else
    		{
        		LogBuffer.getInstance().Log(TAG, "onKeyDown: finish the activity");
        		this.finish();    			
    		}
        }
        else
        {
        	// Check for shortcuts activation
        	App app = (App)getApplicationContext();
        	// keyNoteDelete is the shortcut held in App; a match deletes the current note and
        	// consumes the event.
        	if(app.keyNoteDelete.matchEvent(event))
        	{
        		LogBuffer.getInstance().Log(TAG, "onKeyDown: 'note delete' shortcut activated");
        		this.deleteCurrentNote();
        	}
        	else
        	{
        		// The ShortcutKey built from the event is used only to show, in the log, which key
        		// combination failed to match.
        		ShortcutKey evKey = new ShortcutKey();
        		evKey.initFromEvent(event);
        		LogBuffer.getInstance().Log(TAG, "onKeyDown: event:'"+evKey.getDisplayString()+"' did not match the shortcut:'"+app.keyNoteDelete.getDisplayString()+"'");
        		// Only keys that are neither back nor the delete shortcut reach the default
        		// handler, and its result is returned.
        		result = super.onKeyDown(keyCode, event);
        	}
        }
        return result;
    }	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogBuffer.getInstance().Log(TAG, "Create action bar menu");
	    getMenuInflater().inflate(R.menu.tree_pane_options_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide/show Images menu
		LogBuffer.getInstance().Log(TAG, "onPrepareOptionsMenu: pictures menu visible="+mDualPane);
	    // Picture insertion is offered only in dual pane, because the picture results are written
	    // into the side TextPaneFragment. findItem is used without a null check, so the menu
	    // resource must contain insert_picture.
	    MenuItem someMenuItem = (MenuItem)menu.findItem(R.id.insert_picture);
	    someMenuItem.setVisible(mDualPane);
	    return super.onPrepareOptionsMenu(menu);
	}	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	// get all required object
    	boolean result = true;
    	// Every item needs the tree fragment, and in dual pane the text fragment as well; if
    	// either is missing, the item goes to the default handler and none of the cases below
    	// runs.
    	final TreePaneFragment treeFragment = getTreeFragment();
    	if(treeFragment == null)
    	{
            LogBuffer.getInstance().Err(TAG, "Error finding tree view fragment");
            result = super.onOptionsItemSelected(item);
    	}
    	else
    	{
        	final TextPaneFragment textFragment = getTextFragment();
        	if(this.mDualPane && textFragment == null)
        	{
                LogBuffer.getInstance().Err(TAG, "Error finding text view fragment");
                result = super.onOptionsItemSelected(item);
        	}
        	else
        	{
    			// get app ref
    			final App app = (App)getApplicationContext();
    			// process menu selections
    			switch (item.getItemId()) {
    				// The action-bar Up button follows the same rule as the back key: finish only
    				// when no confirmation dialog was shown.
    				case android.R.id.home:
        				LogBuffer.getInstance().Log(TAG, "ActionBar Up key pressed");
        				// same code as back key
                		if(!this.onExitActivityCheck())
                		  finish();
            			result = true;
    					break;    					
    				// Unsaved editor text is stored first and the search starts from the save
    				// callback, so the search does not begin until the save reports back.
    				// searchTextAction itself only shows an alert string.
    				case R.id.menu_search:
    					// check if there is unsaved text, we have to wait for storing data
    					if(textFragment != null && textFragment.getEditor().getTextModified())
    					{
    						// save changes
    						textFragment.saveNote(app.strCurNoteID, false, false, new PostSaveAction() {								
    							@Override
    							public void doAction() {
    								searchTextAction();   							
    							}
    						});
    					}
    					else
    					{
    						searchTextAction();    						
    					}
    					break;
            		// insertPicFromCamera returns false when no note is selected, there is no
            		// camera, or no camera app was found, and it has already shown an alert in
            		// those cases. Both paths end with true being returned.
            		case R.id.pic_from_camera:
            			if(!this.insertPicFromCamera())
            			{
            				return true;
            			}
            			break;
            		case R.id.pic_from_gallery:
        				// The same read-only checks run again inside insertPicFromGallery; because
        				// they run here first, the helper's copies are not reached for these two
        				// cases.
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	return true;
        				}
        				if(app.document.getNoteReadOnly(app.strCurNoteID))
        				{
        					// Cannot add data to read only note
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only note)");
        					showAlert(getString(R.string.txt_read_only_note));  
        			     	return true;
        				}
            			this.insertPicFromGallery();
            			break;
            		case R.id.pic_from_file:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	return true;
        				}
        				if(app.document.getNoteReadOnly(app.strCurNoteID))
        				{
        					// Cannot add data to read only note
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only note)");
        					showAlert(getString(R.string.txt_read_only_note));  
        			     	return true;
        				}
            			this.insertPicFromFile();
            			break;
    				// Parent ID -1 is what this case passes to insertChildNote for a new root
    				// note; index -1 is also passed by every insert except the sibling insert.
    				case R.id.add_note_root:
						LogBuffer.getInstance().Log(TAG, "on click: New root note");
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	return true;
        				}
        				// In dual pane with a selected note, the insert is chained inside
        				// saveNote's callback. This stores edits to the old note before the pane
        				// is cleared for the new one.
        				if(mDualPane)
        				{
        					if(app.strCurNoteID != null)
        					{
        						LogBuffer.getInstance().Log(TAG, "Store changes for the current note (insert note): "+app.strCurNoteID);
        						// save changes before proceeding with insert
        						if(textFragment != null)
        						{
        							textFragment.saveNote(app.strCurNoteID, false, false, new PostSaveAction() {
        								
        								@Override
        								public void doAction() {
        									LogBuffer.getInstance().Log(TAG, "Proceed to create a new note, after saving the current note");
        									treeFragment.insertChildNote(-1, -1, new PostTreeAction(){

        										@Override
        										public void doAction() {
        											// clear text data
        											if(textFragment != null)
        											{
        												// clearNote(true) empties the editor for the new
        												// note. The modified flag is then reset so that the
        												// empty text is not later taken for an unsaved edit.
        												textFragment.clearNote(true);
        												textFragment.setTextModified(false);
        											}
        												
        										}
        										
        									});
        								}
        								
        							});
        						}
        					}
        					else
        					{
        						// With no current note there is nothing to save, so the insert
        						// starts at once.
        						treeFragment.insertChildNote(-1, -1, new PostTreeAction(){

									@Override
									public void doAction() {
										// Set text for the inserted note
								 		if(textFragment != null)
								 		{
								 			textFragment.clearNote(true);
											// reset text modification flag
											textFragment.setTextModified(false);
								 		}
									}
        							
        						});
        					}
        				}
        				else
        				{
    						// In single pane, textFragment is normally null, so only the tree
    						// insert happens.
    						treeFragment.insertChildNote(-1, -1, new PostTreeAction(){

								@Override
								public void doAction() {
									// Set text for the inserted note
							 		if(textFragment != null)
							 		{
							 			textFragment.clearNote(true);
										// reset text modification flag
										textFragment.setTextModified(false);
							 		}
								}
    							
    						});
        				}
    					break;
    				case R.id.add_note_child:
						LogBuffer.getInstance().Log(TAG, "on click: New child note");
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	return true;
        				}
    					// A child insert needs a selected note to act as the parent.
    					if(app.strCurNoteID == null)
    					{
    						// Use this one to report absence of note selection
    						showAlert(getString(R.string.error_no_note_selected));  
    					}
    					else
    					{
    						// insert child
    						long nID = app.document.getNoteTreeID(app.strCurNoteID);
            				if(mDualPane)
            				{
            					if(app.strCurNoteID != null)
            					{
            						LogBuffer.getInstance().Log(TAG, "Store changes for the current note (insert note): "+app.strCurNoteID);
            						// save changes before proceeding with insert
            						if(textFragment != null)
            						{
            							textFragment.saveNote(app.strCurNoteID, false, false, new PostSaveAction() {
            								
            								@Override
            								public void doAction() {
            									LogBuffer.getInstance().Log(TAG, "Proceed to create a new note, after saving the current note");
            									treeFragment.insertChildNote(nID, -1, new PostTreeAction(){

                   									@Override
                   									public void doAction() {
                   										// clear text data
                   										if(textFragment != null)
                   										{
                   											textFragment.clearNote(true);
                    										// reset text modification flag
                   											textFragment.setTextModified(false);
                   										}
                   											
                   									}
                           							
                           						});
            								}
            								
            							});
            						}
            					}
            					else
            					{
            						treeFragment.insertChildNote(nID, -1, new PostTreeAction(){

    									@Override
    									public void doAction() {
    										// Set text for the inserted note
    								 		if(textFragment != null)
    								 		{
    								 			textFragment.clearNote(true);
												// reset text modification flag
												textFragment.setTextModified(false);
    								 		}
    									}
        							
            						});
            					}
            				}
            				else
            				{
        						treeFragment.insertChildNote(nID, -1, new PostTreeAction(){

									@Override
									public void doAction() {
										// Set text for the inserted note
								 		if(textFragment != null)
								 		{
								 			textFragment.clearNote(true);
											// reset text modification flag
											textFragment.setTextModified(false);
								 		}
									}
    							
        						});
            				}
    					}
    					break;
    				case R.id.add_note_sibling:
						LogBuffer.getInstance().Log(TAG, "on click: New sibling note");
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	return true;
        				}
    					if(app.strCurNoteID == null)
    					{
    						// Use this one to report absence of note selection
    						showAlert(getString(R.string.error_no_note_selected));  
    					}
    					else
    					{
    						// insert after current
    						String strParent =  app.document.getNoteParent(app.strCurNoteID);
    						long nIDParent = app.document.getNoteTreeID(strParent);
    						long nIdxSib =  app.document.getNoteSiblingIdx(app.strCurNoteID);
            				if(mDualPane)
            				{
            					if(app.strCurNoteID != null)
            					{
            						LogBuffer.getInstance().Log(TAG, "Store changes for the current note (insert note): "+app.strCurNoteID);
            						// save changes before proceeding with insert
            						if(textFragment != null)
            						{
            							textFragment.saveNote(app.strCurNoteID, false, false, new PostSaveAction() {
            								
            								@Override
            								public void doAction() {
            									LogBuffer.getInstance().Log(TAG, "Proceed to create a new note, after saving the current note");
            									treeFragment.insertChildNote(nIDParent, nIdxSib + 1, new PostTreeAction(){

                   									@Override
                   									public void doAction() {
                   										// clear text data
                   										if(textFragment != null)
                   										{
                   											textFragment.clearNote(true);
                    										// reset text modification flag
                   											textFragment.setTextModified(false);
                   										}
                   											
                   									}
                           							
                           						});
            								}
            								
            							});
            						}
            					}
            					else
            					{
            						treeFragment.insertChildNote(nIDParent, nIdxSib + 1, new PostTreeAction(){

										@Override
										public void doAction() {
											// Set text for the inserted note
									 		if(textFragment != null)
									 		{
									 			textFragment.clearNote(true);
												// reset text modification flag
												textFragment.setTextModified(false);
									 		}
										}
                 							
                 					});
            					}
            				}
            				else
            				{
        						treeFragment.insertChildNote(nIDParent, nIdxSib + 1, new PostTreeAction(){

									@Override
									public void doAction() {
										// Set text for the inserted note
								 		if(textFragment != null)
								 		{
								 			textFragment.clearNote(true);
											// reset text modification flag
											textFragment.setTextModified(false);
								 		}
									}
    							
        						});
            				}
    					}
    					break;    			
    				// The same path as the delete key shortcut.
    				case R.id.delete_item:
    					this.deleteCurrentNote();
    					break;
    				case R.id.menu_sync_doc:
						LogBuffer.getInstance().Log(TAG, "on click: Sync document");
    		        	startSyncDoc();    					
						break;
    				case R.id.menu_save_as:
						LogBuffer.getInstance().Log(TAG, "on click: Save as");
    		        	startSaveAs();    					
						break;
    		        // Expand and collapse act only on the tree view, and no read-only check
    		        // applies.
    		        case R.id.context_menu_expand_all:
    		        	treeFragment.expandAll();
    		            break;
    		        case R.id.context_menu_collapse_all:
    		        	treeFragment.collapseAll();
    		            break;
    		        default:
    		            break;
    			}	    	
        	}
    	}
    	return result;
    }
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the tree view gets this menu. The third add argument is the display order, so
		// Attachments (ID 9, order 8) shows after Create shortcut (order 7), although it is added
		// fourth.
		if(v.getId() == R.id.mainTreeView)
		{
			menu.add(0, CTX_MENU_ID_ADD, 0, getString(R.string.tree_ctx_menu_add_child));
			menu.add(0, CTX_MENU_ID_DELETE, 1, getString(R.string.tree_ctx_menu_delete));
			menu.add(0, CTX_MENU_ID_RENAME, 2, getString(R.string.tree_ctx_menu_rename));
			menu.add(0, CTX_MENU_ID_ATTACHMENTS, 8, getString(R.string.tree_ctx_menu_att));
			menu.add(0, CTX_MENU_ID_MOVE_UP, 3, getString(R.string.tree_ctx_menu_move_up));
			menu.add(0, CTX_MENU_ID_MOVE_DOWN, 4, getString(R.string.tree_ctx_menu_move_down));
			menu.add(0, CTX_MENU_ID_MOVE_LEFT, 5, getString(R.string.tree_ctx_menu_move_left));
			menu.add(0, CTX_MENU_ID_MOVE_RIGHT, 6, getString(R.string.tree_ctx_menu_move_right));
			menu.add(0, CTX_MENU_ID_CREATE_SHORTCUT, 7, getString(R.string.recent_list_ctx_menu_create_shortcut));
			menu.add(0, CTX_MENU_ID_SORT, 9, getString(R.string.tree_ctx_menu_sort));

        	TreePaneFragment treeFragment = getTreeFragment();
        	if(treeFragment != null)
        	{
        		// Get the item and select it
    			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        		int position = info.position;
        		// Get the item per current selection
        		// Check if selection is indeed changing
        		TextPaneFragment textFragment = getTextFragment();
        		if(textFragment != null)
        		{
					App app = (App)getApplicationContext();
					if(app == null)
					{
						LogBuffer.getInstance().Err(TAG, "Context menu: app is null");
			    		return;            						            		
					}
					if(app.document == null)
					{
						LogBuffer.getInstance().Err(TAG, "Context menu: document is null");
			    		return;            						            		
					}
					
					String strNoteID = app.document.getNoteFromPosition(position);
					if(strNoteID != null)
					{
						// When the pressed row is not the current note, unsaved editable text is
						// saved with a null callback, and selection goes on without waiting for
						// the save.
						if(app.strCurNoteID == null || !strNoteID.contentEquals(app.strCurNoteID))
						{
		            		// We select not the current note, e.g. a note that was selected, after context menu was activated.
		            		// Obviously we need to store changes first and then proceed with selection (but not clicked note loading)
		            		LogBuffer.getInstance().Log(TAG, "Context menu on non-current note "+strNoteID+", current note: "+app.strCurNoteID);
	            			if(textFragment.isCurNoteEditable())
	            			{
	            				if(textFragment.getTextModified())
	            				{
	    		             		LogBuffer.getInstance().Log(TAG, "Save current note");
	    		             		textFragment.saveNote(app.strCurNoteID, true, false, null);
	            				}
	            				else
	            				{
	    		             		LogBuffer.getInstance().Log(TAG, "Skipped saving note (no need to save)");            					
	            				}
	            			}
						}    				
        			}        			
				} 
     			
	             // The row is selected even when no text fragment exists, for example in single
	             // pane.
	             LogBuffer.getInstance().Log(TAG, "Context menu, select tree item at "+position);
	             treeFragment.selectItem(position, true);
        	}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // Get refs
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // A menu that was not opened from an AdapterView has no AdapterContextMenuInfo; false lets
        // other handlers take the item.
        if (info == null)
        {
            return false;
        }
        LogBuffer.getInstance().Log(TAG, "Context menu selected: " + item.getItemId());
        // info.id is the adapter item ID. It is passed straight to the tree fragment as a tree ID
        // and is also used to look up the note ID.
        long id = info.id;
        LogBuffer.getInstance().Log(TAG, "Selected note item ID: " + id);  
    	final TreePaneFragment treeFragment = getTreeFragment();
    	if(treeFragment == null)
    	{
            LogBuffer.getInstance().Err(TAG, "Error finding tree view fragment");
            result = super.onContextItemSelected(item);
    	}
    	else
    	{
        	final TextPaneFragment textFragment = getTextFragment();
        	if(this.mDualPane && textFragment == null)
        	{
                LogBuffer.getInstance().Err(TAG, "Error finding text view fragment");
                result = super.onContextItemSelected(item);
        	}
        	else
        	{
    			// get app ref
    			final App app = (App)getApplicationContext();
    			// strNoteID is used only by the Create shortcut case.
    			final String strNoteID = app.document.getNoteID(id);
                switch (item.getItemId()) {
	                // No save comes before this insert, because onCreateContextMenu has already
	                // saved the current note if the long-pressed row was a different one.
	                case CTX_MENU_ID_ADD:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	result = true;
        				}
        				else
        				{
			                treeFragment.insertChildNote(id, -1, new PostTreeAction(){

								@Override
								public void doAction() {
									// Set text for the inserted note
							 		if(textFragment != null)
							 		{
							 			textFragment.clearNote(true);
										// reset text modification flag
										textFragment.setTextModified(false);
							 		}
								}
									 
							 });
			                result = true;
        				}
		                break;
	                case CTX_MENU_ID_DELETE:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	result = true;
        				}
        				else
        				{
				 			// The text is cleared before deleteNote and the pane is made read-only
				 			// afterwards, so nothing of the deleted note stays editable.
				 			if(textFragment != null)
				 			{
				 				textFragment.clearNote(true);
				 			}			                	
			                treeFragment.deleteNote(id);
				 			if(textFragment != null)
				 			{
			                      	textFragment.setReadOnly(true);
				 			}			                	
			                result = true;    						
        				}
		                break;            
	                case CTX_MENU_ID_RENAME:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	result = true;
        				}
        				else
        				{
			                treeFragment.renameNote(id);
			                result = true;
        				}
		                break;            
	                case CTX_MENU_ID_MOVE_UP:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	result = true;
        				}
        				else
        				{
			                treeFragment.moveUp(id);
			                result = true;
        				}
		                break;            
	                case CTX_MENU_ID_MOVE_DOWN:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	result = true;
        				}
        				else
        				{
	                        treeFragment.moveDown(id);
	                        result = true;
        				}
		                break;            
	                case CTX_MENU_ID_MOVE_LEFT:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	result = true;
        				}
        				else
        				{
	                        treeFragment.moveLeft(id);
	                        result = true;
        				}
		                break;            
	                case CTX_MENU_ID_MOVE_RIGHT:
        				if(app.document.readOnly())
        				{
        					// Cannot add data to read only document
        					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
        					showAlert(getString(R.string.txt_read_only_document));  
        			     	result = true;
        				}
        				else
        				{
	                        treeFragment.moveRight(id);
	                        result = true;
        				}
		                break;            	               
	                // The shortcut records the document path together with the note ID, so both
	                // are needed to reopen the note.
	                case CTX_MENU_ID_CREATE_SHORTCUT:
	                	// create a desktop shortcut to the selected note
			    		String strPath = app.document.getPath();
			    		app.createShortcutOnDesktop(strPath, strNoteID);
	                    result = true;
		                break;
	                // Attachments and Sort only show an alert string here.
	                case CTX_MENU_ID_ATTACHMENTS:
	                    result = true;
	                    showAlert(getString(R.string.lite_mode_restriction2));
		                break;
	                case CTX_MENU_ID_SORT:
	                    result = true;
	                    showAlert(getString(R.string.lite_mode_restriction2));
		                break;
	                default:
	                    result = super.onContextItemSelected(item);
                }	
        	}
    	}
        return result;
    }
	   
	
	/**
	 * Declared synchronized, so it cannot overlap another synchronized method of this activity
	 * instance. Each branch matches one request code, and the final else only logs unknown codes.
	 */
	@Override
	public synchronized void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		LogBuffer.getInstance().Log(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		final App app = (App)getApplicationContext();
		if(REQUEST_EDIT_NOTE == requestCode)
		{
    		LogBuffer.getInstance().Log(TAG, "handle edit note request end");
			if (resultCode ==  RESULT_OK)
			{
	    		LogBuffer.getInstance().Log(TAG, "handle TextPane result, curnote="+app.strCurNoteID);
	    		if(data != null)
	    		{
    				LogBuffer.getInstance().Log(TAG, "handle TextPane result, curnote="+app.strCurNoteID);
					// A non-empty TARGET_NOTE_ID means an internal link was followed in the
					// editor. The target opens at once in a new editor with REQUEST_EDIT_NOTE, so
					// links can chain, and the tree refresh below still runs.
					String strTargetNoteID = data.getStringExtra("TARGET_NOTE_ID");
		 			if(strTargetNoteID != null && strTargetNoteID.length() > 0)
		 			{
			    		LogBuffer.getInstance().Log(TAG, "handle internal link clicked in text pane");
		 				// The position is only logged; the tree is not scrolled here.
		 				int nPosition = app.document.getPosition(strTargetNoteID, true);
		 				if(nPosition >= 0)
		 				{
		 					LogBuffer.getInstance().Log(TAG, "Scroll to: "+nPosition);
		 				}
		 				
		 				LogBuffer.getInstance().Log(TAG, "Open editor for target note: "+strTargetNoteID);
		 				Intent i = new Intent(this, TextPaneActivity.class);
		 				i.putExtra("NOTE_ID", strTargetNoteID);
						this.startActivityForResult(i, REQUEST_EDIT_NOTE);
		 			}
		 			else
		 			{
		 				// A set strOpenDocLink means a link to another document file was followed.
		 				// The current note is cleared and the activity finishes; the early return
		 				// skips the tree refresh below.
		 				if(app.strOpenDocLink != null)
		 				{
		 					LogBuffer.getInstance().Log(TAG, "handle link to external file clicked in text pane");
		 					// Link to another document was activated =>
		 					// terminate this activity in order to return to MainActivity 
		 					// and open the new document
		 					app.strCurNoteID = null;
					 		finish();
			 				return;
		 				}
		 			}
	    		}
	    		else
 				{
		    		LogBuffer.getInstance().Log(TAG, "no data to handle TextPane activity exit");
 				}
 				
				
				// After the editor closes, the tree is re-selected on App's current note, which
				// the editor may have changed. An empty or null ID leaves the tree as it is.
				if(app.strCurNoteID != null && !app.strCurNoteID.equals(""))
				{
		    		LogBuffer.getInstance().Log(TAG, "refresh tree selection");

		    		TreePaneFragment treeFragment = getTreeFragment();
					if(treeFragment != null)
					{
			    		LogBuffer.getInstance().Log(TAG, "refresh tree selection: "+app.strCurNoteID);
						treeFragment.selectItem(app.strCurNoteID, true);
					}
				}
			}
			else
			{
				// Refresh the tree selection if there is a current note
				if(app.strCurNoteID != null && !app.strCurNoteID.equals(""))
				{
		    		LogBuffer.getInstance().Log(TAG, "refresh tree selection");

		    		TreePaneFragment treeFragment = getTreeFragment();
					if(treeFragment != null)
					{
			    		LogBuffer.getInstance().Log(TAG, "refresh tree selection: "+app.strCurNoteID);
						treeFragment.selectItem(app.strCurNoteID, true);
					}
				}
			}
			
		}	
		else if(REQUEST_SHOW_TAGS == requestCode)
		{
    		LogBuffer.getInstance().Log(TAG, "handle show tags request end");
			if (resultCode ==  RESULT_OK)
			{
	    		if(data != null)
	    		{
					String strTagEntry = data.getStringExtra("SelectedTag");
		    		LogBuffer.getInstance().Log(TAG, "handle TagsPane result: "+strTagEntry);
		    		
		    		// Get list of notes having this tag
		    		ArrayList<String> notes =  app.document.listNotesByTag(strTagEntry);
		    		// Start flat list pane activity
	 				Intent i = new Intent(this, ListPane.class);
	 				i.putExtra("NOTES_LIST", notes); 				
					this.startActivityForResult(i, REQUEST_SHOW_LIST);
	    		}
	    		else
 				{
		    		LogBuffer.getInstance().Log(TAG, "no data to handle TagsPane activity exit");
 				}				
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "TagsPane activity was canceled");				
			}
		}
		else if( REQUEST_SHOW_LIST == requestCode)
		{
    		LogBuffer.getInstance().Log(TAG, "handle show list request end");
			if (resultCode ==  RESULT_OK)
			{
	    		if(data != null)
	    		{
					String strNoteID = data.getStringExtra("NOTE_ID");
		    		LogBuffer.getInstance().Log(TAG, "handle ListPane activity exit: "+strNoteID);
		    		// A note picked in the list goes through the same path as a tree click, which
		    		// saves pending edits in dual pane or opens the editor in single pane.
		    		handleNoteClick(strNoteID, true);
	    		}
	    		else
 				{
		    		LogBuffer.getInstance().Log(TAG, "no data to handle ListPane activity exit");
 				}				
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "ListPane activity was canceled");				
			}
		}
		else if(REQUEST_CAPTURE_CAMERA == requestCode)
		{
			LogBuffer.getInstance().Log(TAG, "handle capture camera request end");
			if (resultCode ==  RESULT_OK)
			{
				LogBuffer.getInstance().Log(TAG, "Camera Result: got results back");
	        	TextPaneFragment textFragment = getTextFragment();
	        	if(textFragment != null)
	        	{
	        		// Old bitmap data is cleared first. If mCameraFile was not preset (the
	        		// high-quality option was off), the small bitmap in the "data" extra is taken
	        		// instead. mCameraFileIsTemp is set true in both cases.
	        		textFragment.mCameraData = null;
	        		if(textFragment.mCameraFile == null)
	        		{
	        			if (data == null)
	        			{
	    					LogBuffer.getInstance().Err(TAG, "Camera Result: no returned intent");    				
	        			}
	        			else
	        			{
	    			        textFragment.mCameraData = (Bitmap) data.getExtras().get("data");        			        
	        			}
	        		}
			 		textFragment.mCameraFileIsTemp = true;
	        	}
			}
			else
			{
				LogBuffer.getInstance().Err(TAG, "Camera Result: action canceled");
				showAlert(getString(R.string.insert_picture_canceled));
			}
		}		
		else if(REQUEST_SAVE_AS_DIALOG == requestCode)
		{
			LogBuffer.getInstance().Log(TAG, "handle save as request end");
			if (resultCode ==  RESULT_OK)
			{
				// A path ending in .ncde is refused with an alert; any other path is passed to the
				// document's saveAs.
				String filePath = data.getStringExtra("RESULT_PATH");	    		
				// check file extension
		    	if(filePath.endsWith(".ncde"))
		    	{
		    		showAlert(getString(R.string.lite_mode_restriction));
		    	}
		    	else
		    	{
		    		// Perform Save As operation
					if(app.document.saveAs(filePath, null))
			        {
						// Store currently open directory
						File f = new File(filePath);
				 		// The parent folder becomes the next start folder for the file dialog. For
				 		// example, /sdcard/notes/a.ncdb stores /sdcard/notes.
				 		String strDir = f.getParentFile().getAbsolutePath();
				 		LogBuffer.getInstance().Log(TAG, "Store file open dir: "+strDir);				
						app.setLastFileOpenDirectory(strDir); // selected

				 		// reload data and tree
				 		TreePaneFragment treeFragment = getTreeFragment();
						if(treeFragment != null)
						{
							LogBuffer.getInstance().Log(TAG, "Reload document data: "+filePath);
							// The tree is pointed at the new file before loadTree, so it shows the
							// saved copy. Here mDoLoad is false and loadTree gets false, while
							// SyncDocTask reloads with true for both.
							treeFragment.currentPath = filePath;
							treeFragment.mDoLoad = false;
							treeFragment.loadTree(false);

						}
				 		else
				 		{
							LogBuffer.getInstance().Err(TAG, "Found no tree fragment");
				 		}
			        }
					else
					{
						LogBuffer.getInstance().Err(TAG, "SaveAs failed");
						showAlert(getString(R.string.doc_create_failed)+filePath);
					}			
		    	}							
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "SaveAs activity was canceled");				
			}			
		}		
		else if(REQUEST_PIC_FILE_DIALOG == requestCode)
		{
			LogBuffer.getInstance().Log(TAG, "handle insert picture request end");
			if (resultCode ==  RESULT_OK)
			{
				String filePath = data.getStringExtra("RESULT_PATH");	    		
				LogBuffer.getInstance().Log(TAG, "Insert picture from file: "+filePath);
	        	TextPaneFragment textFragment = getTextFragment();
	        	if(textFragment != null)
	        	{
	        		// A picked file is handed over as a picture source that is not temporary,
	        		// unlike the camera file. Its folder is remembered for the next picture
	        		// dialog.
	        		textFragment.mCameraData = null;
	        		textFragment.mCameraFile = filePath;
			 		textFragment.mCameraFileIsTemp = false;
			 		
	        		File f = new File(filePath);
			 		String strDir = f.getParentFile().getAbsolutePath();
			 		LogBuffer.getInstance().Log(TAG, "Store pix file open dir: "+strDir);
					app.setLastPicFileOpenDirectory(strDir); // selected
	        	}
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "PicFromFile action was canceled");				
			}
		}
		else if(REQUEST_PIC_FROM_GALLERY == requestCode)
		{
			LogBuffer.getInstance().Log(TAG, "handle insert picture from gallery request end");
			if (resultCode ==  RESULT_OK)
			{
				if(data != null)
				{
			        // The gallery returns a content URI, and the MediaStore DATA column is queried
			        // for a file path. picturePath stays null if the cursor is empty or lacks the
			        // column, and that null is passed on to the fragment as it is.
			        Uri selectedImage = data.getData();
			        String[] filePathColumn = { MediaStore.Images.Media.DATA };
			        Cursor cursor = getContentResolver().query(selectedImage,
			                        filePathColumn, null, null, null);
			        String picturePath = null;
			        if(cursor != null && cursor.moveToFirst())
			        {
			        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			        	if(columnIndex >= 0)
			        		picturePath = cursor.getString(columnIndex);
			        }
			        // The cursor is closed whether or not a row was read.
			        if(cursor != null)
			        	cursor.close();
			        // set the final selection to the text pane
					LogBuffer.getInstance().Log(TAG, "Insert picture from gallery: "+picturePath);
		        	TextPaneFragment textFragment = getTextFragment();
		        	if(textFragment != null)
		        	{
		        		textFragment.mCameraData = null;
		        		textFragment.mCameraFile = picturePath;
				 		textFragment.mCameraFileIsTemp = false;
		        	}					        				        	
				}
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "PicFromGallery action was canceled");				
			}
		}
		else if(REQUEST_SHOW_ATTACHMENTS == requestCode)
		{
			LogBuffer.getInstance().Log(TAG, "handle show att request end");
			// The attachment flag is refreshed whatever the result code, because the attachments
			// screen may have changed data before closing.
			TreePaneFragment treeFragment = getTreeFragment();
			if(treeFragment != null)
			{
				// refresh attachment flag displayed by the selected tree node
				treeFragment.refreshAttFlag(mStrActionNoteID);
			}			
			LogBuffer.getInstance().Log(TAG, "Attachment pane window closed");
		}
		else if(REQUEST_LINK_NEW_FROM_FILE == requestCode)
		{
			LogBuffer.getInstance().Log(TAG, "handle new link to file request end");
			if (resultCode ==  RESULT_OK)
			{
				String filePath = data.getStringExtra("RESULT_PATH");	    		
				LogBuffer.getInstance().Log(TAG, "Create link from: "+filePath);
	        	TextPaneFragment textFragment = getTextFragment();
	        	if(textFragment != null)
	        	{
	        		textFragment.createLink("file://"+filePath);
	        	}

	        	// Store currently open directory
				File f = new File(filePath);
		 		String strDir = f.getParentFile().getAbsolutePath();
		 		LogBuffer.getInstance().Log(TAG, "Store link file open dir: "+strDir);				
				app.setLastLinkFileOpenDirectory(strDir); // selected
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "Create link from file, result code = failed");				
			}
		}
		else if(REQUEST_LINK_NEW_FROM_NOTE == requestCode)
		{
			LogBuffer.getInstance().Log(TAG, "handle new link to note request end");
			if (resultCode ==  RESULT_OK)
			{
				String strNoteID = data.getStringExtra("RESULT_NOTE");	    		
				LogBuffer.getInstance().Log(TAG, "Create link to note: "+strNoteID);
	        	TextPaneFragment textFragment = getTextFragment();
	        	if(textFragment != null)
	        	{
	        		textFragment.createLink("internal://#"+strNoteID);
	        	}
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "Create link from file, result code = failed");				
			}
		}
		else
		{
			LogBuffer.getInstance().Log(TAG, "unknown activity result, code: "+requestCode);			
		}
	}
	/**
	 * Process note selection from the tree view
	 * @param strNoteID ID of the selected note
	 */
 	public void handleNoteClick(final String strNoteID, boolean bSelectNote) {
 		// In dual pane, unsaved edits to the current note are stored before the clicked note is
 		// shown; in single pane the note opens in TextPaneActivity. bSelectNote is not read in the
 		// body.
 		LogBuffer.getInstance().Log(TAG, "Handle tree item click");
 		// Check if there is a text view fragment to display the selected note
 		final App app = (App)getApplicationContext();
		// Set false when selection is deferred to the save callback, so the note is not selected
		// twice.
		boolean bLoadNewNote = true;
 		if(mDualPane)
 		{
 			LogBuffer.getInstance().Log(TAG, "Handle tree item click (dual pane mode)");
     		TextPaneFragment textFragment = getTextFragment();
     		if(textFragment != null)
     		{
     			if(app.strCurNoteID != null)
     			{
 					if(textFragment.isCurNoteEditable())
 					{
 						LogBuffer.getInstance().Log(TAG, "Store changes for the current note (on click): "+app.strCurNoteID);
 						if(textFragment.getTextModified())
 						{
 							// The save runs first and the clicked note is selected from its
 							// callback. A read-only or unmodified note skips this and is replaced
 							// at once below.
 							bLoadNewNote = false;
 							// save changes before proceeding with new note load
 							// the new note is selected after the save completes
 							textFragment.saveNote(app.strCurNoteID, false, false, new PostSaveAction() {
 								
 								@Override
 								public void doAction() {
 									LogBuffer.getInstance().Log(TAG, "Proceed to load a new note, after saving the current note");
 									TreePaneFragment treeFragment = getTreeFragment();
 									if(treeFragment != null)
 									{
 										treeFragment.selectItem(strNoteID, true);
 									}
									else
									{
							            LogBuffer.getInstance().Err(TAG, "Error finding tree view fragment");
									}
 								}
 								
 							});
 						}
 						else
 						{
 		             		LogBuffer.getInstance().Log(TAG, "Skipped saving note (no need to save)");
 						}
 					}
 					else
 					{
         				// Cannot save to read only document
         				LogBuffer.getInstance().Log(TAG, "Skipped saving note (read-only document)");
 					}
     			}
     			else
     			{
     				LogBuffer.getInstance().Log(TAG, "No current note selection, skip saving current changes");     				
     			}
     		}
     		else
     		{
            	LogBuffer.getInstance().Err(TAG, "Handle note click: Error finding text view fragment");     
     		}
     		
     		// update current selection
     		app.strCurNoteID = strNoteID;
    		if(bLoadNewNote)
    		{
    			TreePaneFragment treeFragment = getTreeFragment();
    			if(treeFragment != null)
    			{
    				treeFragment.selectItem(strNoteID, true);
    			}
    			else
    			{
                	LogBuffer.getInstance().Err(TAG, "Error finding tree view fragment");     
    			}
    		}
 		}
 		else		
 		{
 			// Show view in a new activity
 			LogBuffer.getInstance().Log(TAG, "Show note in a new activity, ID="+strNoteID);
 			// App's current note is set before the editor starts, and onActivityResult re-selects
 			// it in the tree when the editor returns.
 			app.strCurNoteID = strNoteID;
 			Intent i = new Intent(this, TextPaneActivity.class);
			i.putExtra("NOTE_ID", strNoteID);
			this.startActivityForResult(i, REQUEST_EDIT_NOTE);
 		}
	}
 	
 	/**
 	 * Start document sync
 	 */
	public void startSyncDoc() {
		// Only an alert string is shown.
		showAlert(getString(R.string.lite_mode_restriction2));
	}

 	/**
 	 * Handle SaveAs action
 	 */
	public void startSaveAs()
	{
		App app = (App)getApplicationContext();
		// With no remembered folder (null or empty), the dialog starts at the external storage
		// root.
		String strDir = app.getLastFileOpenDirectory();
		if(strDir == null || strDir.contentEquals(""))
		{
			strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}        	
		Intent i = new Intent(this, FileDialog.class);
		i.putExtra("START_PATH", strDir);
		i.putExtra("MODE_OPEN", false);
		i.putExtra("FILTER_EXT", ".ncdb,.ncde,");
		// Get the file path for the currently open file and store it
		i.putExtra("NO_OVERWRITE_FILE", app.document.getPath());
		this.startActivityForResult(i, REQUEST_SAVE_AS_DIALOG);
	}
	
	public void showAlert(String strMsg)
	{
		// This local builder shadows the alertbox field. The OK button with a null listener just
		// closes the dialog.
		AlertDialog.Builder  alertbox = new AlertDialog.Builder (this);
 	     alertbox.setMessage(strMsg);

 	    // set a neutral button without a listener
 	    alertbox.setNeutralButton(android.R.string.ok, null);

 	     // display box
 	     alertbox.show();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save action note and pane mode
        outState.putString(ACTION_NOTE, mStrActionNoteID);
        outState.putBoolean(DUAL_PANE, mDualPane);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        mStrActionNoteID = savedInstanceState.getString(ACTION_NOTE);
        // Android calls this between onStart and onResume, so onResume's detectIfDualPaneMode then
        // replaces the restored mode with a fresh check.
        mDualPane = savedInstanceState.getBoolean(DUAL_PANE);
    }
	
	// activity is going into the background
	@Override
	public void onPause() {
    	LogBuffer.getInstance().Log(TAG, "OnPause");
		super.onPause();
    	LogBuffer.getInstance().Log(TAG, "OnPause done");
	}
	
	
	@Override
	public void onResume() {
		LogBuffer.getInstance().Log(TAG, "onResume");
		super.onResume();
		
		// The text pane is not recreated after app minimization,
		// so re-check the pane mode and refresh the fragments' state
    	detectIfDualPaneMode();
	}
	
	private void insertPicFromFile() {
		LogBuffer.getInstance().Log(TAG, "on click: insert picture from file");
		App app =  (App)getApplicationContext();
		// A picture needs a selected note to go into.
		if(app.strCurNoteID == null)
		{
			// Use this one to report absence of note selection
			showAlert(getString(R.string.error_no_note_selected));  
		}
		else
		{
			// Check if the document and the note are read-only - this suppresses ability to create
			// new notes and other operations
			if(app.document.readOnly())
			{
				// Read-only document processing
				LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
				showAlert(getString(R.string.txt_read_only_document));  
			}
			else
			{
				if(app.document.getNoteReadOnly(app.strCurNoteID))
				{
					// Cannot add data to read only note
					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only note)");
					showAlert(getString(R.string.txt_read_only_note));  
				}
				else
				{
					// Store the current selection and start the file dialog
					TextPaneFragment textFragment = getTextFragment();
					if(textFragment != null)
					{
						// The editor's current selection is stored before the file dialog takes
						// over. The chosen path returns through REQUEST_PIC_FILE_DIALOG and is
						// written into the same fragment.
						textFragment.storeSelection();
					}
						
					
					// The last picture folder is used as the start folder, falling back to the
					// external storage root. The filter limits the choice to jpg, jpeg, png and
					// gif files.
					String strDir = app.getLastPicFileOpenDirectory();
					if(strDir == null || strDir.contentEquals(""))
					{
						strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
					}        	
					Intent i = new Intent(this, FileDialog.class);
					i.putExtra("START_PATH", strDir);
					i.putExtra("MODE_OPEN", true);
					i.putExtra("FILTER_EXT", ".jpg,.jpeg,.png,.gif,");
					this.startActivityForResult(i, REQUEST_PIC_FILE_DIALOG);					
				}
			}
		}
	}

	private void insertPicFromGallery() {
		LogBuffer.getInstance().Log(TAG, "on click: insert picture from gallery");
		App app =  (App)getApplicationContext();
		if(app.strCurNoteID == null)
		{
			// Use this one to report absence of note selection
			showAlert(getString(R.string.error_no_note_selected));  
		}
		else
		{
			// Check if the document and the note are read-only - this suppresses ability to create
			// new notes and other operations
			if(app.document.readOnly())
			{
				// Read-only document processing
				LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
				showAlert(getString(R.string.txt_read_only_document));
			}
			else
			{
				if(app.document.getNoteReadOnly(app.strCurNoteID))
				{
					// Cannot add data to read only note
					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only note)");
					showAlert(getString(R.string.txt_read_only_note));  
				}
				else
				{
					// Store the current selection and start the gallery picker
					TextPaneFragment textFragment = getTextFragment();
					if(textFragment != null)
					{
						textFragment.storeSelection();
					}
						
					// ACTION_PICK on the external images URI opens the system image picker; the
					// chosen URI is turned into a path in onActivityResult.
					Intent i = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, REQUEST_PIC_FROM_GALLERY); 					
				}
			}
		}
	}

	private boolean insertPicFromCamera() {
		// true after a read-only alert or a successful launch. It stays false when no note is
		// selected, no camera exists, or no app handles the capture intent.
		boolean bHandled = false;
		LogBuffer.getInstance().Log(TAG, "on click: insert picture from camera");
		App app =  (App)getApplicationContext();
		if(app.strCurNoteID == null)
		{
			// Use this one to report absence of note selection
			showAlert(getString(R.string.error_no_note_selected));  
		}
		else
		{
			// Check if the document and the note are read-only - this suppresses ability to create
			// new notes and other operations
			if(app.document.readOnly())
			{
				// Read-only document processing
				LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
				showAlert(getString(R.string.txt_read_only_document));
				bHandled = true;
			}
			else
			{
				if(app.document.getNoteReadOnly(app.strCurNoteID))
				{
					// Cannot add data to read only note
					LogBuffer.getInstance().Log(TAG, "Skipped action (read-only note)");
					showAlert(getString(R.string.txt_read_only_note));  
					bHandled = true;
				}
				else
				{
					if(!app.hasCamera(this))
					{
						LogBuffer.getInstance().Log(TAG, "insert picture from camera (no camera device found)");
						showAlert(getString(R.string.no_camera_err));
					}
					else
					{
						// Store the current selection and start camera
						TextPaneFragment textFragment = getTextFragment();
						if(textFragment != null)
						{
							textFragment.storeSelection();
						}
						
						
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// With the high-quality option on, the camera writes a full-size image to
						// camera.jpg at the external storage root through EXTRA_OUTPUT. The path
						// is set on the fragment before launch, so on return onActivityResult
						// skips the small-bitmap branch.
						if(app.getHighQualityCameraPref())
						{
							// Store the high-quality picture file as directed by app preferences
							// and pass its path to the text fragment
				        	TextPaneFragment cameraFragment = getTextFragment();
				        	if(cameraFragment != null)
				        	{
				        		File file = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
				             	
				             	cameraFragment.mCameraFile = file.getPath();
				             	cameraFragment.mCameraFileIsTemp = true; 
				             	Uri imageUri = Uri.fromFile(file);
					            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				        	}
						}
						try
						{
							// startActivityForResult throws ActivityNotFoundException when no
							// installed app handles ACTION_IMAGE_CAPTURE; that case is caught and
							// shown as an alert.
							startActivityForResult(intent, REQUEST_CAPTURE_CAMERA);
							bHandled = true;
						}
						catch(ActivityNotFoundException e)
						{
							LogBuffer.getInstance().Log(TAG, "insert picture from camera (no camera activity found)");
							showAlert(getString(R.string.no_camera_activity_err));
						}
					}                              
				}
			}
		}
		return bHandled;
	}

	
	/**
	 * Get the TreePaneFragment instance
	 * @return pointer to the fragment
	 */
	private TreePaneFragment getTreeFragment()
	{
    	// Finds the fragment placed in the titles container, or returns null after logging an
    	// error.
    	TreePaneFragment fragment = (TreePaneFragment)getSupportFragmentManager().findFragmentById(R.id.titles);
    	if(fragment == null)
    	{
            LogBuffer.getInstance().Err(TAG, "Tree fragment not found!");
    	}
    	return fragment;
	}
	/**
	 * Get the TextPaneFragment instance
	 * @return pointer to the fragment
	 */
	private TextPaneFragment getTextFragment()
	{
		// find the TextPaneFragment instance
    	TextPaneFragment fragment = (TextPaneFragment)getSupportFragmentManager().findFragmentById(R.id.contents);
    	// Returns null without logging, because in single pane this result is normal.
    	return fragment;	
	}
	
	@Override
	public void onDestroy()
	{
    	LogBuffer.getInstance().Log(TAG, "OnDestroy");
    	// Dismissing a dialog that is still showing before destruction avoids a leaked-window
    	// error for a dialog whose activity is gone.
    	if(progDialog != null && progDialog.isShowing())
    	{
    		progDialog.dismiss();
    	}    
        progDialog = null;

		super.onDestroy();
	}
	
	/**
	 * Determine if the activity may be closed now, or should wait for further dialog confirmation. 
	 * @return true if there is a dialog shown to answer a question (yes/no decision), and 
	 * false if the activity finish can be called immediately
	 */
	public boolean onExitActivityCheck() {
		// Stays false unless a save prompt or a close-confirmation dialog is shown; false lets the
		// caller finish right away.
		boolean bProcessed = false; // by default allow this instance to finish its execution
		final App app = (App)getApplicationContext();
 		if(mDualPane)
 		{
 			TextPaneFragment textFragment = getTextFragment();
 			if(textFragment != null)
 			{
 				if(app.strCurNoteID != null)
 				{
 					// If the last note save was rejected by user, then we should not re-present the dialog
 					// on repeated exit key activation. Restore the value of mSaveRejected to 
 					// proceed with asking for further confirmations.
 					LogBuffer.getInstance().Log(TAG, "Check to store changes for the current note (back key): "+app.strCurNoteID);
 					// mSaveRejected works as a one-shot flag. When it is set, this press skips the
 					// save prompt and goes straight to the close confirmation. It is cleared in
 					// both branches, so the next press starts again with the save prompt.
 					if(!textFragment.mSaveRejected)
 					{
						if(textFragment.isCurNoteEditable())
						{
							// With the third argument true, saveNote's true result is taken to
							// mean that a dialog is now waiting for an answer, so the exit is held
							// back.
							if(textFragment.saveNote(app.strCurNoteID, false, true, null))
							{
								bProcessed = true;
							}							
						}
						else
						{
		             		LogBuffer.getInstance().Log(TAG, "Skipped saving note (read-only document)");
						}
						textFragment.mSaveRejected = false;
 					}
 					else
 					{
 						// The note save was rejected by user, done by another exit procedure invocation 
 						// => initiate closure of the opened document
 	             		LogBuffer.getInstance().Log(TAG, "Skipped saving note (no need to save), save rejected");
 						textFragment.mSaveRejected = false;
 						TreePaneFragment treeFrag = getTreeFragment();
 						if(treeFrag != null)
 						{
 							if(treeFrag.confimDocumentClose())
 								bProcessed = true;
 						}
 					}
 				}
 				else
 				{
 					// No current note => initiate document close
		            LogBuffer.getInstance().Log(TAG, "On back key: No selected note");
 					// With no selected note, there is nothing to save, so the document close is
 					// confirmed directly.
 					TreePaneFragment treeFrag = getTreeFragment();
 					if(treeFrag != null)
 					{
 						if(treeFrag.confimDocumentClose())
 							bProcessed = true;
 					}
 				}
 			}
     		else
     		{
            	LogBuffer.getInstance().Err(TAG, "Skipped saving note (fragment not found)");
     		}
 		}
 		else
 		{
 			// Single pane mode - let the dialog show even without attempt to store changes
 			// (somebody else has done this job)
            LogBuffer.getInstance().Log(TAG, "On back key: single pane mode");
			// In single pane, notes were saved by TextPaneActivity, so only the close confirmation
			// is asked.
			TreePaneFragment treeFrag = getTreeFragment();
			if(treeFrag != null)
			{
				if(treeFrag.confimDocumentClose())
					bProcessed = true;
			}
		}
		
		return bProcessed;
	}

	private void searchTextAction()
	{
		showAlert(getString(R.string.lite_mode_restriction2));
	}

	/**
	 * Delete the current note
	 */
	public void deleteCurrentNote() {
        // Get the item's id and delete
		App app = (App)getApplicationContext();
		LogBuffer.getInstance().Log(TAG, "Delete current note: " + app.strCurNoteID);
		// Like the context-menu delete, this refuses read-only documents; the note's own read-only
		// flag is not checked.
		if(app.document.readOnly())
		{
			// Cannot add data to read only document
			LogBuffer.getInstance().Log(TAG, "Skipped action (read-only document)");
			showAlert(getString(R.string.txt_read_only_document));
		}
		else
		{
			// A negative tree ID is treated as no selected note and is only logged.
			long id = app.document.getNoteTreeID(app.strCurNoteID);            		
			if(id >= 0)
			{
	            TreePaneFragment treeFragment = getTreeFragment();
	            if(treeFragment == null)
	            {
	                LogBuffer.getInstance().Err(TAG, "Error finding tree view fragment");
	            }
		    	final TextPaneFragment textFragment = getTextFragment();
		    	if(this.mDualPane && textFragment == null)
		    	{
		            LogBuffer.getInstance().Err(TAG, "Error finding text view fragment");
		    	}
		 		if(textFragment != null)
		 		{
		 			// Text is cleared before the tree removes the note and the pane is locked
		 			// afterwards, the same order as the context-menu delete.
		 			textFragment.clearNote(false);
		 		}			                	
		        LogBuffer.getInstance().Log(TAG, "Delete item: " + id);
		        treeFragment.deleteNote(id);
		 		if(textFragment != null)
		 		{
	       			textFragment.setReadOnly(true);
		 		}			                	
			}
			else
			{
				LogBuffer.getInstance().Log(TAG, "Delete item, no selected note: " + app.strCurNoteID);		    		
			}			
		}
	}

    /**
     * Runs searchNoteNext on a worker thread with the search state saved in App: text, case flag,
     * start note, offset and title flag. On the UI thread it then moves the selection to the hit,
     * or reports that no further match exists.
     */
    protected class FindNextTask extends AsyncTask<Void, Integer, Void> {
    	NcSearchRes res = null;
    	/**
    	 * Read only in onPostExecute; when it is false, an open-error alert replaces all result
    	 * handling.
    	 */
    	protected boolean bOK = true;
    	
    	@Override    	
    	protected void onPreExecute() {
    		LogBuffer.getInstance().Log(TAG, "Start find all task");
    		// A dialog that is still showing, from an earlier task for example, is dismissed
    		// before the field is replaced, so it is not left on screen without a reference.
    		if(progDialog != null && progDialog.isShowing())
    		{
    			progDialog.dismiss();
    		}    
    		progDialog = new ProgressDialog(TreeTextPaneActivity.this);
    		progDialog.setMessage(getString(R.string.progress_dlg_search));
    		progDialog.show();
    	}

     	protected void onPostExecute(Void v) {
    		if(progDialog != null && progDialog.isShowing())
    		{
    			progDialog.dismiss();
       			LogBuffer.getInstance().Log(TAG, "Dismiss progress for find next task");
    		}    
    		progDialog = null;
    		LogBuffer.getInstance().Log(TAG, "Done find next task");

    		if(!bOK)
    		{
    			AlertDialog.Builder  alertbox = new AlertDialog.Builder (TreeTextPaneActivity.this);
        		alertbox.setMessage(R.string.tree_pane_doc_open_error);

        	     // set a neutral button without a listener
        	    alertbox.setNeutralButton(android.R.string.ok, null);

        	     // display box
        	     alertbox.show();    			
    		}
    		else
    		{
	    		App app = (App)getApplicationContext();
	        	
	    		// A null result or a negative offset means there is no further match.
	    		if(res != null && res.nOffset >= 0)
	    		{
	    			// Match found, select it
					LogBuffer.getInstance().Log(TAG, "Search next starting at: "+app.objSearchRes.nOffset+", result found at: "+res.strNoteID+", offset: "+res.nOffset);
					// The hit is written back into app.objSearchRes, so the next run starts from
					// this note and offset.
					app.objSearchRes.bSearchTitle = res.bSearchTitle;
	    			app.objSearchRes.nOffset = res.nOffset;
	    			app.objSearchRes.strNoteID = res.strNoteID;
					if(app.strCurNoteID != null && app.strCurNoteID.contentEquals(res.strNoteID))
					{
						// we do not save changes, this is because they were saved by the 
						// client code that called for this handler
					}
					else
					{
						TreePaneFragment treeFragment = getTreeFragment();
						if(treeFragment != null)
						{
							// update current selection if it is not the same as the search result note
							// otherwise this will lead to duplicate load of the same note
							LogBuffer.getInstance().Log(TAG, "Switch result note from "+app.strCurNoteID+", to new: "+res.strNoteID);
							treeFragment.selectItem(res.strNoteID, true);
						}			    						    							
					}

		    		if(mDualPane)    		
		    		{
		    			TextPaneFragment textFragment = getTextFragment();
		    			if(textFragment != null)
		    			{
		    				if(res.bSearchTitle)
		    				{
								textFragment.getEditor().resetSelection(); 
		    				}
		    				else
		    				{
				    			// The stored text offset is changed to an editor offset, and the
				    			// selection spans the search text's length. For example, a hit at
				    			// view offset 40 for "abc" selects 40 to 43.
				    			long nOffset = app.document.textOffsetToViewOffset(app.strCurNoteID, (int)res.nOffset);
				    			// For the case when the wanted data is found when the editor has hidden annotations parts
				    			//  we have to reverse the filter to point this data to the display as-is
								LogBuffer.getInstance().Log(TAG, "Select result in note: "+app.strCurNoteID+", selection starts at: "+(int)nOffset+", editor text len="+textFragment.getEditor().getEditor().getText().toString().length());
								textFragment.getEditor().setSelection((int)nOffset, (int)nOffset+app.objSearchRes.strText.length());		    					
		    				}
		    			}
		    		}
		    		else
		    		{
		    			// A title match leaves the tree selection as the only sign of the hit; a
		    			// text match opens the editor with the selection range passed as extras.
		    			if(res.bSearchTitle)
		    			{
		    				// Do nothing (keep the note opened)
		    			}
		    			else
		    			{
			    			// Start TextPaneActivity to view the result and to allow editing
			    			// translate the character offset to the text view offset
			    			long nOffset = app.document.textOffsetToViewOffset(app.strCurNoteID, (int)res.nOffset);
							Intent i = new Intent(TreeTextPaneActivity.this, TextPaneActivity.class);
							i.putExtra("NOTE_ID", res.strNoteID);
							i.putExtra("TEXT_SELECTION_START", nOffset);
							i.putExtra("TEXT_SELECTION_END", nOffset + app.objSearchRes.strText.length());
	        				startActivityForResult(i, REQUEST_EDIT_NOTE);		    				
		    			}
		    		}
	    		}
	    		else
	    		{
	    			// Match not found - show an alert
	     			LogBuffer.getInstance().Log(TAG, "Search next, no more results found");
	    			showAlert(getString(R.string.search_no_more_results));
	    		}    			
    		}
     	}

    	protected void onProgressUpdate(Integer... progress) {
			if(progDialog != null)
			{
				// The first value passed to publishProgress sets the dialog's progress.
				progDialog.setProgress(progress[0]);
			}
         }

    	protected Void doInBackground(Void... urls) {
 			LogBuffer.getInstance().Log(TAG, "Find All action");
     		final App app = (App)getApplicationContext();
        	// Execute next search
        	LogBuffer.getInstance().Log(TAG, "Do search next starting at: "+app.objSearchRes.nOffset+", cur note="+app.strCurNoteID+", title: "+app.objSearchRes.bSearchTitle);
        	// Runs on the worker thread. The result is kept in the field for onPostExecute, which
        	// runs on the UI thread after this returns.
        	res = app.document.searchNoteNext(app.objSearchRes.strText, app.objSearchRes.bCaseSensitive, app.strCurNoteID, app.objSearchRes.nOffset, app.objSearchRes.bSearchTitle);
        	
         	return null;
        }
    	
    	

     }

    /**
     * Collects every note that contains the search text, on a worker thread, then opens ListPane
     * with those IDs. The note picked there comes back as REQUEST_SHOW_LIST and goes through
     * handleNoteClick.
     */
    protected class FindAllTask extends AsyncTask<Void, Integer, Void> {
    	ArrayList<String> notes = null;
    	protected boolean bOK = true;
    	
    	@Override    	
    	protected void onPreExecute() {
    		LogBuffer.getInstance().Log(TAG, "Start find all task");
    		if(progDialog != null && progDialog.isShowing())
    		{
    			progDialog.dismiss();
    		}    
    		progDialog = new ProgressDialog(TreeTextPaneActivity.this);
    		progDialog.setMessage(getString(R.string.progress_dlg_search));
    		progDialog.show();
    	}

     	protected void onPostExecute(Void v) {
    		if(progDialog != null && progDialog.isShowing())
    		{
    			progDialog.dismiss();
       			LogBuffer.getInstance().Log(TAG, "Dismiss progress for find all task");
    		}  
    		progDialog = null;
    		LogBuffer.getInstance().Log(TAG, "Done find all task");
    		// The list opens even when no notes matched; ListPane receives the list as it is.
    		Intent i = new Intent(TreeTextPaneActivity.this, ListPane.class);
			i.putExtra("NOTES_LIST", notes); 				
			startActivityForResult(i, REQUEST_SHOW_LIST);
     	}

    	protected void onProgressUpdate(Integer... progress) {
			if(progDialog != null)
			{
				progDialog.setProgress(progress[0]);
			}
         }

    	protected Void doInBackground(Void... urls) {
 			LogBuffer.getInstance().Log(TAG, "Find All action");
     		final App app = (App)getApplicationContext();
        	// execute search of all notes containing the given text
        	notes =  app.document.searchNoteAll(app.objSearchRes.strText, app.objSearchRes.bCaseSensitive); 
			LogBuffer.getInstance().Log(TAG, "Search all, found " + notes.size() + " result notes");        	

         	return null;
        }
     }

    
    /**
     * Synchronises the open document with a server. onPreExecute checks the settings.
     * doInBackground logs in, finds or adds the server copy, fetches the difference list, adjusts
     * it, and applies each entry locally or on the server. onPostExecute reports errors and
     * reloads the tree after changes.
     */
    protected class SyncDocTask extends AsyncTask<Void, Integer, Void> {
	    SyncApi sync = new SyncApi();
	    String _strSyncHost = "";
	    String _strSyncUser = "";
	    String _strSyncPass = "";
	    /**
	     * A message shown in preference to the generic error in onPostExecute; set on login or
	     * add-document failure.
	     */
	    String _strError = null;
	    boolean _bOK = true;
	    /**
	     * 0 means no reload. nDiffCnt is set after each completed operation, and -1 is set after a
	     * first upload; only a positive value reloads the tree.
	     */
	    int nOpsCount = 0;
    	
    	@Override    	
    	protected void onPreExecute() {
    		// Create the progress dialog
    		// Check if app parameters allow document sync
    		App app = (App)getApplicationContext();
    		_strSyncHost = app.getSyncServer();
    		_strSyncUser = app.getSyncUser();
    	    _strSyncPass = app.getSyncPass();
    	    boolean bSettingsOK = true;
    	    // An empty host, user or password blocks sync. No progress dialog is shown, and the
    	    // alert offers preferences or cancel, both of which finish the activity. _bOK false
    	    // makes doInBackground do nothing.
    	    if(_strSyncHost.contentEquals("") ||
    	    	_strSyncUser.contentEquals("") ||
    	    	_strSyncPass.contentEquals(""))
    	    {
    	    	bSettingsOK = false;
    	    }
    	    if(bSettingsOK)
    	    {
	    		progDialog = new ProgressDialog(TreeTextPaneActivity.this);
	    		progDialog.setMessage(getString(R.string.progress_dlg_sync));
	    		progDialog.show();
    	    }
    	    else
    	    {
    			LogBuffer.getInstance().Log(TAG, "Sync settings are uncomplete");
    			alertbox = new AlertDialog.Builder (TreeTextPaneActivity.this);
	    		alertbox.setCancelable(true);
	    	    alertbox.setMessage(getString(R.string.sync_settings_missing));
		    	// set a neutral button that opens the preferences
		    	alertbox.setNeutralButton(getString(R.string.sync_failed_settings_btn), new DialogInterface.OnClickListener() {
		    	  
		     	    // Open preferences and close this activity
		     	    public void onClick(DialogInterface arg0, int arg1) {
		    			LogBuffer.getInstance().Log(TAG, "Sync settings: open preferences");
		     	        Intent intent  = new Intent (TreeTextPaneActivity.this, Preferences.class); 
		     	        startActivity(intent);
		     	        TreeTextPaneActivity.this.finish();
		     	    }
		    	});
	    		alertbox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
     	    
     	    // Close this activity
     	    public void onClick(DialogInterface arg0, int arg1) {
    			LogBuffer.getInstance().Log(TAG, "Sync: close");
     	        TreeTextPaneActivity.this.finish();
     	    }
     	});		     	
		     	// display box
		     	alertbox.show(); // displays a message box		     	      				
	     	      
    	     	_bOK =  false;
    	     	return;    	    	
    	    }
    	}

     	protected void onPostExecute(Void v) {
    		if(progDialog != null && progDialog.isShowing())
    		{
    			progDialog.dismiss();
    		}    
    		progDialog = null;
    		// _strError takes precedence: login and add failures show their own text, and every
    		// other failure shows the generic message.
    		if(_strError != null)
    		{
    			// Show sync error
    			LogBuffer.getInstance().Log(TAG, "Sync error: " + _strError);
    			AlertDialog.Builder  alertbox = new AlertDialog.Builder (TreeTextPaneActivity.this);
        		alertbox.setCancelable(true);
        	    alertbox.setMessage(_strError);
        	    // set a neutral button
        	    alertbox.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	  
        	     // Do nothing with no action
        	     public void onClick(DialogInterface arg0, int arg1) {
        	     }
        	    });      	      
        	     	     	      
        	     // display box
        	     alertbox.show(); // displays a message box		     	      				    			
    		}
    		else if(!_bOK)
    		{
    			LogBuffer.getInstance().Log(TAG, "Sync error");
    			AlertDialog.Builder  alertbox = new AlertDialog.Builder (TreeTextPaneActivity.this);
        		alertbox.setCancelable(true);
        	    alertbox.setMessage("Synchronization error!");
        	    // set a neutral button
        	    alertbox.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	  
        	     // Do nothing with no action
        	     public void onClick(DialogInterface arg0, int arg1) {
        	     }
        	    });      	      
        	     	     	      
        	     // display box
        	     alertbox.show(); // displays a message box		     	      				    			
    		}
    		// Only a positive count reloads the tree, with mDoLoad and loadTree both true so the
    		// document is read again from storage.
    		if(nOpsCount > 0)
    		{
    			// forces reload of the document to show the changes
    			TreePaneFragment treeFragment = getTreeFragment();
    			if(treeFragment != null)
    			{
        			LogBuffer.getInstance().Log(TAG, "Reload document to show changes");
    				treeFragment.mDoLoad = true;
    				treeFragment.loadTree(true);    				
    			}
    		}
    		
     	}

    	protected void onProgressUpdate(Integer... progress) {
	    	// move the progress dialog
	     	if(progDialog != null)
	     		progDialog.setProgress(progress[0]);
	      }

    	protected Void doInBackground(Void... urls) {
    		final App app = (App)getApplicationContext();
    		if(_bOK)
    		{
    			// Try to authenticate
    			sync._context = TreeTextPaneActivity.this;
    			sync.setService(_strSyncHost, app.getSyncPort());
    			sync.Login(_strSyncUser, _strSyncPass);
    			// A negative code or any code from 400 upward counts as a login failure. For
    			// example, 401 fails and 302 passes.
    			if(sync._nResponseCode < 0 || sync._nResponseCode >= 400)
    			{
    				// error
    				LogBuffer.getInstance().Log(TAG, "Sync doc: login failed");
    				_strError = "Connection failed";
    			}
    			else
    			{
	    			LogBuffer.getInstance().Log(TAG, "Start syncing");
	    			// Sync local document with server
	    			SyncDocInfo info = new SyncDocInfo();
	    			info.strName = app.document.strDocumentFile;
	    			// strip path
	    			// 1. from last '/'
	    			int sep = info.strName.lastIndexOf('/');
	    			info.strName = info.strName.substring(sep + 1);
	    			info.strTitle = app.document.GetTitle();
	    			info.strUID = app.document.GetUID();
	    			// A negative ID means the server has no document with this name and UID, so
	    			// the whole file is uploaded as a new document.
	    			int nDocID = sync.MatchDocument(info.strName, info.strUID);	    			
	    			if(nDocID < 0)
	    			{
	    				// this file is not present at the server => add it
	    				nDocID = sync.AddDocument(info);
	    				if(nDocID < 0)
	    				{
	    					LogBuffer.getInstance().Log(TAG, "Sync doc: add document failed");
	    					_strError = "Failed to add document!";
	    				}
	    				else
	    				{
	    					// upload document to the server
	    					sync.UploadDocument(app.document.strDocumentFile, nDocID);	    						    					
	    					// -1 marks a plain upload: nothing changed locally, so onPostExecute
	    					// skips the reload.
	    					nOpsCount = -1;
	    				}
	    			}
	    			else
	    			{
	    				// compare
	    				sync.CompareDocuments(nDocID, app.document.GetPassword(), app.document);
	    				// Integer division by 100 maps 200 to 299 to 2, so any other status, such
	    				// as 404 (404/100 = 4), is a failure. This path logs out itself and
	    				// returns, leaving nOpsCount at 0.
	    				if(sync._nResponseCode/100 != 2)
	    				{
	    					// error calling API
	    					_bOK = false;	
	    					LogBuffer.getInstance().Log(TAG, "Sync: error calling compare API\n");
	    					sync.Logout();
	    					return null;
	    				}
	    				else
	    				{
	    					// API call success - get operations count from sync object
	    					int nDiffCnt = sync._lstDocDiff.size();
	        				// 1. Detect local deletions (test if local op 1 or 6 lists note that was deleted earlier)
	        				for(int i = 0; i < nDiffCnt; i++)
	        				{
	        					SyncApi.SyncOpInfo op = sync._lstDocDiff.get(i);
	        					// A local op 1 fetches a note from the server. If that note was
	        					// deleted on this device, the op becomes remote op 2, so the
	        					// second pass deletes it on the server instead of bringing it
	        					// back.
	        					if(op.bLocalOP && 1 == op.nOpID)
	        					{
	        						// local insert op needs to be validated 
	        						// check if it is not deleted earlier
	            					if(app.document.checkNoteDeleted(op.strNoteID))
	            					{
	            						// delete was done => invert the opcode
	                					LogBuffer.getInstance().Log(TAG, "Op #"+(i+1)+"/"+nDiffCnt+" lists the note we deleted, invert the opcode");
        								op.bLocalOP = false;
        								op.nOpID = 2; // convert to delete
	            					}        						
	        					}
	        					else if(op.bLocalOP && 6 == op.nOpID)
	        					{
	        						// local insert attachment op needs to be validated 
	        						// check if it is not deleted earlier
	            					if(app.document.checkNoteAttDeleted(op.strParentID))
	            					{
	            						// delete was done => invert the opcode
	                					LogBuffer.getInstance().Log(TAG, "Op #"+(i+1)+"/"+nDiffCnt+" lists the attachment we deleted, invert the opcode");
        								// The same inversion for attachments: strParentID carries
        								// the attachment code in ops 6 and 7, and a locally
        								// deleted attachment becomes a server-side delete (op 7).
        								op.bLocalOP = false;
        								op.nOpID = 7; // convert to delete attachment
	            					}        						        						
	        					}
	        				}
	    					// Apply changes (sync)
	        				for(int i = 0; i < nDiffCnt; i++)
	        				{
	        					SyncApi.SyncOpInfo op = sync._lstDocDiff.get(i);
	        					LogBuffer.getInstance().Log(TAG, "Sync: op #"+(i+1)+"/"+nDiffCnt+" ("+SyncApi.getOperationName(op.nOpID)+"), note=" + op.strNoteID);
	        					// bLocalOP true means the change is applied to the local document
	        					// from server data; false means local data is sent to the server.
	        					if(op.bLocalOP)
	        					{
	        						if(1 == op.nOpID)
	        						{
	        							// insert note from server
		            					LogBuffer.getInstance().Log(TAG, "Sync: fetch new note/branch from server " + op.strNoteID);
		            					// fetch document portion that refers to the inserted note, and insert into local document
		            					String strHtml = sync.GetDocumentBranch(nDocID, app.document.GetPassword(), op.strNoteID);
		            					if(strHtml == null)
		            					{ 
		        	    					_bOK = false;	
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to fetch new note/branch from server\n");
		        	    					// This break leaves the for loop, not only the if
		        	    					// chain, so the remaining ops are skipped; sync.Logout
		        	    					// below still runs.
		        	    					break;
		            					}
		            					// insert to local at proper position
		            					app.document.Merge(strHtml, op.strParentID, op.nSibIdx, true);
	        						}
	        						else if(2 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: delete local note/branch " + op.strNoteID);
		            					// delete from local document
		            					app.document.deleteNote(op.strNoteID);
	        						}
	        						else if(3 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update local note from server " + op.strNoteID);
		            					// update local note from server
		            					String strHtml = sync.GetDocumentNote(nDocID, app.document.GetPassword(), op.strNoteID);
		            					if(strHtml == null)
		            					{
		            						_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to update local note from server\n");
		        	    					break;
		            					}
		            					// update in local
		            					app.document.setNoteTextHtml(op.strNoteID, strHtml);
	        						}
	        						else if(4 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: move local note " + op.strNoteID);	            						
		            					// move node in local
		            					app.document.moveNode(op.strNoteID, op.strParentID, op.nSibIdx);
	        						}
	        						else if(5 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update local note title from server " + op.strNoteID);
		            					// read remote title and set for the local note
		            					String strTitle = sync.GetNoteTitle(nDocID, app.document.GetPassword(), op.strNoteID);
		            					if(strTitle == null)
		            					{
		            						_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to update local note title from server\n");
		        	    					break;		        	    					
		            					}
		            					app.document.setNoteTitle(op.strNoteID, strTitle);		            						
	        						}
	        						else if(6 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: insert attachment from server, note=" + op.strNoteID+", att="+op.strParentID+"\n");
		            					// fetch the attachment from the server, and insert into local document
		            					NcAtt att = app.document.getLoader().new NcAtt();
		            					byte[] attData = sync.GetNoteAttachment(nDocID, app.document.GetPassword(), op.strNoteID, op.nSibIdx, att);
		            					if(attData == null)
		            					{ 
		        	    					_bOK = false;	
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to insert attachment from server\n");
		        	    					break;
		            					}
		            					// insert to local at proper position
		            					app.document.addAttachment(op.strNoteID, att, op.nSibIdx, attData);		            					
	        						}
	        						else if(7 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: delete local attachment, note=" + op.strNoteID+", att="+op.strParentID+"\n");
		        	                    // do delete local attachment
		        	                    ArrayList<NcAtt> attList = app.document.getAttachmentList(op.strNoteID);
		        	                    // The index is bounds-checked first. The attachment is
		        	                    // then picked by matching its code against strParentID,
		        	                    // falling back to position nSibIdx. For example, if the
		        	                    // code matches entry 1 while nSibIdx is 0, entry 1 is
		        	                    // deleted.
		        	                    if(attList != null && attList.size() > op.nSibIdx)
		        	                    {
		        	                    	int nIdx = -1;
		        	                    	// first try to search by attachmentCode
		        	                    	if(op.strParentID != null && !op.strParentID.contentEquals(""))
		            							{
		            								// search local by attachmentCode value
		            								int nMax = attList.size();
		            								for(int j = 0; j < nMax; j++)
		            								{
		            									if(attList.get(j).strCode != null && op.strParentID.contentEquals(attList.get(j).strCode))
		            									{
		            										LogBuffer.getInstance().Log(TAG, "Sync: found att with matching code at idx="+j);
		            										nIdx = j;
		            										break;
		            									}
		            								}
		            							}
		        	                    	if(nIdx < 0)
		        	                    	{
		        	                    		// code-based search failed, get the attachment from the specified index
		        	                    		nIdx = op.nSibIdx;
		        	                    	}
		        	                    	NcAtt att = attList.get(nIdx);
		        	                    	app.document.deleteAttachment(op.strNoteID, att);
		        	                    }
		        	                    else
		        	                    {
			            					_bOK = false;
			        	    				LogBuffer.getInstance().Log(TAG, "Sync: failed to fetch required attachment info\n");
			        	    				break;		    								
		        	                    }		            					
	        						}
	        						else if(8 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update local note properties " + op.strNoteID);
		            					// update local note properties from server
		            					String strHtml = sync.getDocumentNoteProperties(nDocID, app.document.GetPassword(), op.strNoteID);
		            					// This op detects failure from the response code rather
		            					// than a null result.
		            					if(sync._nResponseCode/100 != 2)
		            					{
		            						_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to create note/branch on server\n");
		        	    					break;
		            					}
		            					// update in local
		            					app.document.setNotePropertiesHtml(op.strNoteID, strHtml);
	        						}
	        						else if(9 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update local document title\n");
	                                    // update local title
	        							app.document.setDocumentTitle(op.strTitle);
	        						}
	        						else if(10 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update local document custom properties\n");
	        						}		        	                        
	        						else if(11 == op.nOpID)
	        						{ 
		            					LogBuffer.getInstance().Log(TAG, "Sync: update local document bookmarks\n");	        		        	                            
	        						}
	        						else if(12 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update local document read-only flag\n");
	        		                    // The read-only op flips the local flag rather than
	        		                    // reading a value from the server.
	        		                    app.document.setDocumentReadOnly(!app.document._bReadOnly);
	        						}	        						
	        					}
	        					else
	        					{
	        						// Process remote operation
	        						if(1 == op.nOpID)
		        					{
		            					LogBuffer.getInstance().Log(TAG, "Sync: create note/branch on server " + op.strNoteID);
		            					// prepare doc portion that refers to the inserted note, and send
		            					//  (prepare HTML)
		            					String strHtml = app.document.getNoteBranchHtml(op.strNoteID, true);
		            					// send to server
		            					sync.WriteDocumentBranch(nDocID, app.document.GetPassword(), op.strParentID, op.nSibIdx, strHtml);
		            					if(sync._nResponseCode/100 != 2)
		            					{
		        	    					_bOK = false;
			        	    				LogBuffer.getInstance().Log(TAG, "Sync: failed to create note/branch on server\n");
			        	    				break;
		    	    					}
	        						}
	        						else if(2 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: delete note/branch on server " + op.strNoteID);
		            					// delete on server
		            					sync.DeleteDocumentNote(nDocID, app.document.GetPassword(), op.strNoteID);
		            					if(sync._nResponseCode/100 != 2)
		            					{
		            						_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to delete note/branch on server\n");
		        	    					break;		            						
		            					}
	        						}
	        						else if(3 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update remote note on server " + op.strNoteID);	            						
		            					// Get note HTML
		            					String strHtml = app.document.getNoteTextHtml(op.strNoteID, false);
		            					// Send to server
		            					sync.WriteDocumentNote(nDocID, app.document.GetPassword(), op.strNoteID, strHtml);
		            					if(sync._nResponseCode/100 != 2)
		            					{
	            							_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to update remote note on server\n");
		        	    					break;		            						
		            					}
	        						}
	        						else if(4 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: move remote note on server " + op.strNoteID);	            						
		            					// move on server
		            					sync.MoveDocumentNote(nDocID, app.document.GetPassword(), op.strNoteID, op.strParentID, op.nSibIdx);
	        						}
	        						else if(5 == op.nOpID)
		        					{
		            					LogBuffer.getInstance().Log(TAG, "Sync: set remote note title on server " + op.strNoteID);	            						
		            					// get local note title and inject into remote
		            					String strTitle = app.document.getNoteTitle(op.strNoteID);
		            					sync.SetNoteTitle(nDocID, app.document.GetPassword(), op.strNoteID, strTitle);
		            					if(sync._nResponseCode/100 != 2)
		            					{
	            							_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to set remote note title on server\n");
		        	    					break;		            						
		            					}
	        						}
	        						else if(6 == op.nOpID)
		        					{
		            					LogBuffer.getInstance().Log(TAG, "Sync: insert attachment to note on server, note=" + op.strNoteID+", att="+op.strParentID+"\n");
		            					// find the local attachment and send it to the server
            							ArrayList<NcAtt> attList = app.document.getAttachmentList(op.strNoteID);
            							// The same lookup as for local op 7: first by code in
            							// strParentID, otherwise by index. The attachment's bytes
            							// are then read locally and uploaded.
            							if(attList != null && attList.size() > op.nSibIdx)
            							{
	        	                    		int nIdx = -1;
	        	                    		if(op.strParentID != null && !op.strParentID.contentEquals(""))
	            							{
	            								// search local by attachmentCode value
	            								int nMax = attList.size();
	            								for(int j = 0; j < nMax; j++)
	            								{
	            									if(attList.get(j).strCode != null && op.strParentID.contentEquals(attList.get(j).strCode))
	            									{
	            										LogBuffer.getInstance().Log(TAG, "Sync: found att with matching code at idx="+j);
	            										nIdx = j;
	            										break;
	            									}
	            								}
	            							}
	        	                    		if(nIdx < 0)
	        	                    		{
	        	                    			// code-based search failed, get the attachment from the specified index
	        	                    			nIdx = op.nSibIdx;
	        	                    		}	        	                    		
	            							NcAtt att = attList.get(nIdx);
											// read local attachment data
											byte[] data = app.document.getAttachmentData(att);
											sync.InsertNoteAttachment(nDocID, app.document.GetPassword(), op.strNoteID, op.nSibIdx, att, data);
            							}
            							else
            							{
	            							_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to fetch required attachment info\n");
		        	    					break;		    								
            							}
										// The response code is checked after the upload, so a
										// failed insert stops the loop like the other remote ops.
										LogBuffer.getInstance().Log(TAG, "Sync: ResponseCode="+sync._nResponseCode);
		            					if(sync._nResponseCode/100 != 2)
		            					{
	            							_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to insert attachment at note on server\n");
		        	    					break;		            						
		            					}
	        						}
	        						else if(7 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: delete attachment at note on server, note=" + op.strNoteID+", att="+op.strParentID+"\n");
		            					// delete attachment at note on server
		            					sync.DeleteNoteAttachment(nDocID, app.document.GetPassword(), op.strNoteID, op.nSibIdx, op.strParentID);
		            					if(sync._nResponseCode/100 != 2)
		            					{
	            							_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to delete attachment at note on server\n");
		        	    					break;		            						
		            					}            						
	        						}	        			        	                    
	        						else if(8 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update remote note properties " + op.strNoteID);
		            					// Get note HTML
		            					String strHtml = app.document.getNotePropertiesHtml(op.strNoteID);
		            					// Send to server
		            					sync.WriteDocumentNoteProperties(nDocID, app.document.GetPassword(), op.strNoteID, strHtml);
		            					if(sync._nResponseCode/100 != 2)
		            					{
	            							_bOK = false;
		        	    					LogBuffer.getInstance().Log(TAG, "Sync: failed to create note/branch on server\n");
		        	    					break;		            						
		            					}
	        						}
	        						else if(9 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update remote document title\n"); 
		        						// The document title is sent along with the document's
		        						// properties-modified value.
		        						sync.writeDocumentTitle(nDocID, app.document.GetPassword(), app.document.strDocumentTitle, app.document.getDocumentPropsModified());
		        						if(sync._nResponseCode/100 != 2)
		        						{
		        							_bOK = false;
		    	    						LogBuffer.getInstance().Log(TAG, "Sync: failed to update remote document title\n");
		    	    						break;		            						
		        						}
	        						}	        						
	        						else if(10 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update remote document custom properties\n");
		            					// nothing to do
	        						}	        
	        						else if(11 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update remote document bookmarks\n");
		            					// not supported yet
	        						}
	        						else if(12 == op.nOpID)
	        						{
		            					LogBuffer.getInstance().Log(TAG, "Sync: update remote document read-only flag\n");
		        	                    // The local read-only flag is written to the server, with
		        	                    // the same properties-modified value as the title op.
		        	                    sync.writeDocReadOnly(nDocID, app.document.GetPassword(), app.document._bReadOnly, app.document.getDocumentPropsModified());
		        	                    if(sync._nResponseCode/100 != 2)
		        	                    {
		        	                        _bOK = false;
		        	                        LogBuffer.getInstance().Log(TAG, "Sync: failed to update remote document title\n");
		        	                        break;
		        	                    }
	        						}
	         					}
	        					// Runs after each op that did not break. So a failure after at
	        					// least one op still reloads the tree, while a failure on the
	        					// first op, or an empty list, leaves 0.
	        					nOpsCount = nDiffCnt;
	        				}
	    				}
	    			}
		            // Logout runs after the loop, including after a break; the compare-failure
		            // path has already logged out and returned.
		            sync.Logout();
    			}
    		}
 			return null;
     	}
     }
	    
	    

}
