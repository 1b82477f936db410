/*
 * Hosts the text pane fragment (looked up by R.id.text) and routes action bar items, the back key
 * and activity results to it. Picture insertion from camera, gallery or file first checks
 * read-only state on app.document, stores the fragment's selection, then starts another activity;
 * onActivityResult later passes the picture to the fragment through its mCameraData, mCameraFile
 * and mCameraFileIsTemp fields. Search state lives in the application object (strCurNoteID,
 * objSearchRes) and is shared by the two background search tasks, which also share the single
 * progDialog field. When a search hit or a list choice is in another note, a new instance of this
 * activity is started with NOTE_ID and selection extras and the current one finishes.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

// This activity is a home for a single text pane fragment
public class TextPaneActivity extends AppCompatActivity {
    
    public final static String TAG = "TextActivity";
    /**
     * NOTE_ID is used both to read the note chosen in ListPane and to tell a new instance of this
     * activity which note to open.
     */
    public final static String NOTE_ID = "NOTE_ID";
    public final static String TARGET_NOTE_ID = "TARGET_NOTE_ID";
    
    /**
     * onActivityResult picks its branch by comparing requestCode with these values, so they must
     * stay distinct.
     */
    public final static int REQUEST_CAPTURE_CAMERA = 1;
    public final static int REQUEST_SHOW_LIST = 3;
    public final static int REQUEST_PIC_FILE_DIALOG = 6;
    public final static int REQUEST_PIC_FROM_GALLERY = 7;
    public final static int REQUEST_LINK_NEW_FROM_FILE = 9;
    public final static int REQUEST_LINK_NEW_FROM_NOTE = 10;
    
    /**
     * Shared by FindAllTask, FindNextTask and onDestroy; each task dismisses any dialog still
     * showing before replacing this field, and sets it back to null when done.
     */
    private ProgressDialog progDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content
        // to the window, otherwise Android rejects the request.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_pane_activity);
        // Enabling the home button makes the Up press arrive in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LogBuffer.getInstance().Log(TAG, "onCreate");
    }

    @Override  
    public boolean onCreateOptionsMenu(Menu menu){  
        LogBuffer.getInstance().Log(TAG, "Create action bar");
    	getMenuInflater().inflate(R.menu.text_pane_options_menu, menu);  
        return true;  
    }
    
    // this function is called only for selected menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so handled items consume the event; only the search item and unknown items
        // take their result from the superclass.
        boolean ret = true;
        int menuItemID = item.getItemId();
        switch (menuItemID) {
	         case android.R.id.home:
	        	 // for ActionBar "Up"
	            LogBuffer.getInstance().Log(TAG, "ActionBar Up key pressed");
	            // When onExitActivityCheck has started a save it returns true and the activity is
	            // not finished here; only when nothing needed saving does Up finish at once.
	            if (!onExitActivityCheck()) {
	            	finish();
	            }
	            break;
	         case R.id.menu_search:
                 // save pending changes before searching
	        	 TextPaneFragment fragment = getTextFragment();
	        	 if (fragment != null) {
		        	 // With unsaved text the search runs as the post-save callback of saveNote for
		        	 // app.strCurNoteID; otherwise, or without a fragment, it runs directly.
		        	 // searchTextAction only shows a restriction alert.
		        	 if (fragment.getEditor().getTextModified()) {
		        		 App app = (App)getApplicationContext();
		        		 fragment.saveNote(app.strCurNoteID, false, false, new TextPaneFragment.PostSaveAction() {
		        				public void doAction() {
                                   searchTextAction();
		        				}
		        			} );
		        	 } else {
		        		 searchTextAction();
		        	 }
	        	 } else {
	        		 searchTextAction();
	        	 }
	        	 ret = super.onOptionsItemSelected(item);
	        	 break;
	         case R.id.pic_from_camera:
                 if (!insertPicFromCamera()) {
                	 ret = true;
                 }
                 break;
	         case R.id.pic_from_gallery:
                 insertPicFromGallery();
                 break;
	         case R.id.pic_from_file:
                 insertPicFromFile();
                 break;
	         default:
	        	 ret = super.onOptionsItemSelected(item);
        }  
        return ret;  
    }
    
    // back key: save pending changes before leaving
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	// Only the first back event is inspected; auto-repeated events from a held key go straight
    	// to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		LogBuffer.getInstance().Log(TAG, "onKeyDown: back key pressed");
    		// Returning true keeps the event from super.onKeyDown, so the default back handling
    		// does not run while a save was started.
    		if (onExitActivityCheck()) {
    			LogBuffer.getInstance().Log(TAG, "eat back key event: we need to show a confirmation dialog");
    			return true; // eat the event
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    //
    // This function validates back key exit actions.
    // If the current note has unsaved changes, saving is started
    // and the function returns true
    //
    public boolean onExitActivityCheck() {
    	// Stays false when there is no fragment, no current note or no change, and callers then
    	// continue with a normal exit.
    	boolean bProcessed = false;
        App app = (App)getApplicationContext();
        TextPaneFragment fragment = getTextFragment();
        if (fragment != null && app.strCurNoteID != null) {
   		 	LogBuffer.getInstance().Log(TAG, "Store changes for the current note (back key): " + app.strCurNoteID);
   		 	// find the text fragment and save the note
	        if (fragment.getTextModified()) {
	        	 // Passes true as the third argument and no post-save action, unlike the search
	        	 // path, which passes false and a callback.
	        	 fragment.saveNote(app.strCurNoteID, false, true, null);
	        	 bProcessed = true;
	        }
	        else {
	        	 LogBuffer.getInstance().Log(TAG, "Skipped saving note (no need to save)");
	        }
        }
        return bProcessed;
    }
    
    @Override
    public void onPause() {
    	LogBuffer.getInstance().Log(TAG, "onPause");
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	LogBuffer.getInstance().Log(TAG, "onResume");
        super.onResume();  
        // getRotation returns one of the Surface rotation constants (0 to 3 for 0, 90, 180 and 270
        // degrees); the value is only logged.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getRotation();
        LogBuffer.getInstance().Log(TAG, 
                "Current orientation is: " + orientation);
    }
    
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, Intent data) {
    	LogBuffer.getInstance().Log(TAG, 
                    "onActivityResult, request code=" + 
                    requestCode + ", result code=" + 
                    resultCode);
        if (requestCode == REQUEST_CAPTURE_CAMERA) {
            if (resultCode == RESULT_OK) {
                LogBuffer.getInstance().Log(TAG, 
                        "Camera Result: got results back");
                TextPaneFragment fragment = getTextFragment();
                if (fragment != null) {
                    // The bitmap is cleared first so a picture from an earlier capture is never
                    // reused; when mCameraFile was set by the high-quality camera path, the
                    // picture is in that file and the intent is not read.
                    fragment.mCameraData = null;
                    if(fragment.mCameraFile == null) {
                    	// no output file: the picture comes back as a thumbnail bitmap
                    	if (data == null) {
                    		LogBuffer.getInstance().Err(TAG,
                                    "Camera Result: no returned intent");
                    	}
                    	else {
                            Bundle extras = data.getExtras();
                            // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns a small thumbnail
                            // Bitmap under the "data" extra.
                            fragment.mCameraData = (Bitmap) extras.get("data");
                    	}
                    } // mCameraFile not null
                } // fragment null
            }
            else {  // result is not OK
            	LogBuffer.getInstance().Log(TAG, 
                      "Insert picture from camera, result code = failed");
            	// Any non-OK camera result, including the user backing out of the camera, shows
            	// this alert.
            	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage(getString(R.string.insert_picture_canceled));
                alertbox.setNeutralButton(android.R.string.ok, null);
                alertbox.show();
            }
        } // REQUEST_CAPTURE_CAMERA
        else if(REQUEST_PIC_FILE_DIALOG == requestCode) {
            if (resultCode == RESULT_OK) {
                // FileDialog returns the chosen path under "RESULT_PATH"; it is handed to the
                // fragment as a non-temporary file, unlike the camera's temp file.
                String strFile = data.getStringExtra("RESULT_PATH");
                LogBuffer.getInstance().Log(TAG, 
                        "Insert picture from file: " + strFile);
                TextPaneFragment fragment = getTextFragment();
                if (fragment != null) {
                    fragment.mCameraData = null;
                    fragment.mCameraFile = strFile;
                    fragment.mCameraFileIsTemp = false;
                    
                    // save last open directory
                    File file = new File(strFile);
                    // The parent directory is remembered so the next insertPicFromFile opens
                    // there; for example, "/sdcard/DCIM/a.jpg" stores "/sdcard/DCIM".
                    String strDir = file.getParentFile().getAbsolutePath();
                    LogBuffer.getInstance().Log(TAG, 
                    		"Store pix file open dir: " + strDir);
                    App app = (App)getApplicationContext();
                    app.setLastPicFileOpenDirectory(strDir);
                }
            }
            else {  // result is not OK
            	LogBuffer.getInstance().Log(TAG, 
                      "Insert picture from file, result code = failed");
            }
         } // REQUEST_PIC_FILE_DIALOG
        else if(REQUEST_PIC_FROM_GALLERY == requestCode) {
            if (resultCode == RESULT_OK) {
            	if (data != null) {
                    // resolve the picked content URI to a file path
                    Uri selectedImage = data.getData();
                    // The gallery returns a content URI, and the DATA column of the media store
                    // maps it to a file path.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(
                             selectedImage, filePathColumn, null, null, null);
                    // Stays null when the query returns no cursor, no row or no DATA column, and
                    // that null is then stored in mCameraFile.
                    String picturePath = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0)
                            picturePath = cursor.getString(columnIndex);
                    }
                    // The cursor is closed whether or not a row was read.
                    if (cursor != null)
                        cursor.close();
                    
                    LogBuffer.getInstance().Log(TAG, 
                      "Insert picture from gallery: " + picturePath);
                    TextPaneFragment fragment = getTextFragment();
                    if (fragment != null) {
                        fragment.mCameraData = null;
                        fragment.mCameraFile = picturePath;
                        fragment.mCameraFileIsTemp = false;
                    }
            	}
            	else {
                    LogBuffer.getInstance().Log(TAG, 
                      "Insert picture from gallery, data is null");
            	}
            }
            else {  // result is not OK
            	LogBuffer.getInstance().Log(TAG, 
                      "Insert picture from gallery, result code = failed");
            }
        } // REQUEST_PIC_FROM_GALLERY
        else if(REQUEST_LINK_NEW_FROM_FILE == requestCode) {
        	if (resultCode == RESULT_OK) {
                String strFile = data.getStringExtra("RESULT_PATH");
                LogBuffer.getInstance().Log(TAG, 
                        "Create link from: " + strFile);
                TextPaneFragment fragment = getTextFragment();
                if (fragment != null) {
                   fragment.createLink("file://" + strFile);
                }
        	}
            else {  // result is not OK
          	  LogBuffer.getInstance().Log(TAG, 
                    "Create link from file, result code = failed");
            }
        } // REQUEST_LINK_NEW_FROM_FILE
        else if(REQUEST_LINK_NEW_FROM_NOTE == requestCode) {
        	if (resultCode == RESULT_OK) {
        		String strNoteID = data.getStringExtra("RESULT_NOTE");
                LogBuffer.getInstance().Log(TAG, 
                          "Create link to note: " + strNoteID);
                TextPaneFragment fragment = getTextFragment();
                if (fragment != null) {
                  fragment.createLink("internal://#" + strNoteID);
                }
        	}
            else {  // result is not OK
            	LogBuffer.getInstance().Log(TAG, 
                       "Create link from file, result code = failed");
            }
        } // REQUEST_LINK_NEW_FROM_NOTE
        else if (REQUEST_SHOW_LIST == requestCode) {
        	if (resultCode == RESULT_OK) {
        		// find activity finished
        		if (data != null) {
                  // ListPane returns the chosen note id under NOTE_ID; a fresh instance opens that
                  // note and this one finishes, so the stack does not keep the old note's
                  // instance.
                  String noteId = data.getStringExtra(TextPaneActivity.NOTE_ID);
                  LogBuffer.getInstance().Log(TAG, 
                          "handle ListPane activity exit: " + noteId);
        		  // Launch text activity instance for the selected note
        	      Intent intent = new Intent(this, TextPaneActivity.class);
        	      intent.putExtra(NOTE_ID, noteId);
        	      // Both selection extras are -1 here, unlike the search path, which passes the
        	      // match range.
        	      intent.putExtra("TEXT_SELECTION_START", -1);
        	      intent.putExtra("TEXT_SELECTION_END", -1);
        	      startActivity(intent);
        	      finish();
        		}
                else {
                    LogBuffer.getInstance().Log(TAG, 
                    	      "no data to handle ListPane activity exit");
                }
        	}
        	else {
        		LogBuffer.getInstance().Log(TAG, 
                        "ListPane activity was canceled");
        	}
        }  // REQUEST_SHOW_LIST
        else {
            LogBuffer.getInstance().Log(TAG, 
            		"unknown activity result, code: " + requestCode); 
        }
    } // onActivityResult
    
    private void insertPicFromFile() {
       LogBuffer.getInstance().Log(TAG, 
                    "on click: insert picture from file");
       App app = (App)getApplicationContext();
       // The order of checks is whole document first, then the current note; either one shows an
       // alert and launches nothing. The gallery and camera actions use the same checks.
       if (app.document.readOnly()) {
           LogBuffer.getInstance().Log(TAG, 
                "Skipped action (read-only document)");
           showAlert(getString(R.string.txt_read_only_document));
       }
       else if (app.document.getNoteReadOnly(app.strCurNoteID)) {
           LogBuffer.getInstance().Log(TAG, 
                "Skipped action (read-only note)");
           showAlert(getString(R.string.txt_read_only_note));
       }
       else {
           TextPaneFragment fragment = getTextFragment();
           if (fragment != null) {
               // The fragment's selection is stored before the picker covers this activity, ahead
               // of the result arriving in onActivityResult.
               fragment.storeSelection();
           }   
           String strDir = app.getLastPicFileOpenDirectory();
           // A null or empty remembered directory falls back to the external storage root.
           if (strDir == null || strDir.contentEquals("")) {
               strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
           }
	       Intent intent = new Intent(this, FileDialog.class);
	       intent.putExtra("START_PATH", strDir);
	       intent.putExtra("MODE_OPEN", true);
	       // FileDialog receives the allowed extensions as one comma-separated string.
	       intent.putExtra("FILTER_EXT", 
	               ".jpg,.jpeg,.png,.gif,");
	       startActivityForResult(intent, 
	               TextPaneActivity.REQUEST_PIC_FILE_DIALOG);
       } // note not read only
    }
    
    private void insertPicFromGallery() {
        LogBuffer.getInstance().Log(TAG, 
                     "on click: insert picture from gallery");
        App app = (App)getApplicationContext();
        if (app.document.readOnly()) {
            LogBuffer.getInstance().Log(TAG, 
                 "Skipped action (read-only document)");
            showAlert(getString(R.string.txt_read_only_document));
        }
        else if (app.document.getNoteReadOnly(app.strCurNoteID)) {
            LogBuffer.getInstance().Log(TAG, 
                 "Skipped action (read-only note)");
            showAlert(getString(R.string.txt_read_only_note));
        }
        else {
            TextPaneFragment fragment = getTextFragment();
            if (fragment != null) {
                fragment.storeSelection();
            }   
		    // ACTION_PICK on the external images URI returns the chosen picture as a content URI,
		    // which onActivityResult resolves to a path.
		    Intent intent = new Intent(Intent.ACTION_PICK,
		           android.provider.MediaStore.Images.Media
		           .EXTERNAL_CONTENT_URI);
		    startActivityForResult(intent, REQUEST_PIC_FROM_GALLERY);
        } // note not read only
    }

    /**
     * Returns true only when the camera activity was actually started; each refused or failed case
     * leaves it false.
     */
    private boolean insertPicFromCamera() {
    	boolean ret = false;
        LogBuffer.getInstance().Log(TAG, 
                        "on click: insert picture from camera");
        App app = (App)getApplicationContext();
        if (app.document.readOnly()) {
            LogBuffer.getInstance().Log(TAG, 
                     "Skipped action (read-only document)");
            showAlert(getString(R.string.txt_read_only_document));
        }
        else if (app.document.getNoteReadOnly(app.strCurNoteID)) {
            LogBuffer.getInstance().Log(TAG, 
                    "Skipped action (read-only note)");
            showAlert(getString(R.string.txt_read_only_note));
        }
        else if (!app.hasCamera(this)) {
            LogBuffer.getInstance().Log(TAG, 
                        "insert picture from camera (no camera device found)");
            showAlert(getString(R.string.no_camera_err));
        }
        else {
        	// Start the camera activity and wait for result
            TextPaneFragment fragment = getTextFragment();
            if (fragment != null) {
                fragment.storeSelection();
            }   
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // With the high-quality preference, the full-size photo is written to "camera.jpg" at
	        // the external storage root and marked temporary; every capture reuses that same name.
	        // Without it no EXTRA_OUTPUT is set, so the camera returns only a thumbnail in the
	        // result intent.
	        if (app.getHighQualityCameraPref()) {
	            TextPaneFragment fragent2 = getTextFragment();
	            if (null != fragent2) {
	                // write full-size picture into a temporary file
	                File photo = new File(Environment.getExternalStorageDirectory(),  
	                        "camera.jpg");
	                fragent2.mCameraFile = photo.getPath();
	                fragent2.mCameraFileIsTemp = true;
	                Uri imageUri = Uri.fromFile(photo);
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	            }
	        }
	        // ActivityNotFoundException is thrown when no installed app handles
	        // ACTION_IMAGE_CAPTURE; ret then stays false and an alert explains it.
	        try {
		        startActivityForResult(intent, REQUEST_CAPTURE_CAMERA);
		        ret = true;
	        } catch (ActivityNotFoundException e) {
		       LogBuffer.getInstance().Log(TAG, 
                    "insert picture from camera (no camera activity found)");
		       AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
               alertbox.setMessage(getString(R.string.no_camera_activity_err));
               alertbox.setNeutralButton(android.R.string.ok, null);
               alertbox.show();
	        }           
        } // note not read only
        return ret;
    }
    
    /**
     * Looks the fragment up in the support fragment manager by R.id.text, logs an error when
     * absent and returns null; every caller here checks for null before use.
     */
    private TextPaneFragment getTextFragment() {
    	TextPaneFragment ret = 
    		  (TextPaneFragment) getSupportFragmentManager().findFragmentById(R.id.text);
        if (ret == null) {
            LogBuffer.getInstance().Err(TAG, 
            		"Text fragment not found!");
        }
        return ret;
    }

    private void searchTextAction() {
	       showAlert(getString(R.string.lite_mode_restriction2));
    }
    
    /**
     * The neutral button has a null listener, so pressing OK just dismisses the alert.
     */
    public void showAlert(String strMsg) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(strMsg);
        alertbox.setNeutralButton(android.R.string.ok, null);
        alertbox.show();
    }

    @Override
    public void onDestroy() {
		//called when android destroys TextPaneActivity
		LogBuffer.getInstance().Log(TAG, "OnDestroy");
		// Dismissing here keeps a progress dialog from outliving the activity's window, which
		// Android reports as a leaked window.
		if(progDialog != null && progDialog.isShowing()){
			progDialog.dismiss();
		}	
		progDialog = null;
		super.onDestroy();
    }

    /**
     * Runs searchNoteAll off the UI thread with the search text and case flag from
     * app.objSearchRes, then starts ListPane with the found notes for REQUEST_SHOW_LIST; the note
     * picked there comes back to onActivityResult, which opens it.
     */
    protected class FindAllTask extends AsyncTask<Void, Integer, Void> {
    	/**
    	 * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only
    	 * after doInBackground returns.
    	 */
    	ArrayList<String> notes = null;
        protected boolean bOK = true;
        
    	@Override
		protected void onPreExecute() {
    	    LogBuffer.getInstance().Log(TAG, "Start find all task");
    	 	// A dialog left showing by another task is dismissed before the shared field is
    	 	// replaced, so it does not stay on screen without a reference.
    	 	if(progDialog != null && progDialog.isShowing()){
    			progDialog.dismiss();
    		}	
    		progDialog = new ProgressDialog(TextPaneActivity.this);
    	    progDialog.setMessage(getString(R.string.progress_dlg_search));
    		progDialog.show();
    	}
    	
    	@Override
		protected void onPostExecute(Void result) {
    		if(progDialog != null && progDialog.isShowing()){
    			progDialog.dismiss();
		        LogBuffer.getInstance().Log(TAG, 
		                  "Dismiss progress for find all task");
    		}	
    		progDialog = null;
    		LogBuffer.getInstance().Log(TAG, "Done find all task");
    		Intent intent = new Intent(TextPaneActivity.this, ListPane.class);
            // The whole list of matching note ids travels to ListPane as the "NOTES_LIST" extra.
            intent.putExtra("NOTES_LIST", notes);
    		startActivityForResult(intent, REQUEST_SHOW_LIST );
        }

    	@Override
		protected void onProgressUpdate(Integer... values) {
    		// Updates the shared dialog with the first reported value, and only while a dialog
    		// exists.
    		if (progDialog != null) { 
    		    progDialog.setProgress(values[0]);
    		}
    	}
    	
        @Override
	    protected Void doInBackground(Void... params) {
            LogBuffer.getInstance().Log(TAG, "Find All action");
            
            App app = (App)getApplicationContext();
            notes = app.document.searchNoteAll(
            		app.objSearchRes.strText, app.objSearchRes.bCaseSensitive);
	        LogBuffer.getInstance().Log(TAG, 
	           "Search all, found " + notes.size() + " result notes");
    	    return null;
		}
    }    
    
    /**
     * Finds the next hit after the position stored in app.objSearchRes within the current note,
     * then writes the hit back into objSearchRes so the next run continues from it.
     */
    protected class FindNextTask extends AsyncTask<Void, Integer, Void> {
    	NcDocument.NcSearchRes res = null;
    	/**
    	 * Starts true; the open-error alert in onPostExecute is shown only when it is false.
    	 */
    	protected boolean bOK = true;
        
    	@Override
		protected void onPreExecute() {
    	    LogBuffer.getInstance().Log(TAG, "Start find all task");
    	 	if(progDialog != null && progDialog.isShowing()){
    			progDialog.dismiss();
    		}	
    		progDialog = new ProgressDialog(TextPaneActivity.this);
    	    progDialog.setMessage(getString(R.string.progress_dlg_search));
    		progDialog.show();
    	}
    	
    	@Override
		protected void onPostExecute(Void result) {
    		if(progDialog != null && progDialog.isShowing()){
    			progDialog.dismiss();
		        LogBuffer.getInstance().Log(TAG, 
		                  "Dismiss progress for find next task");
    		}	
    		progDialog = null;
    		LogBuffer.getInstance().Log(TAG, "Done find next task");
    		if (!bOK) {
    		    AlertDialog.Builder alertbox = 
    				new AlertDialog.Builder(TextPaneActivity.this);
    		    alertbox.setMessage(R.string.tree_pane_doc_open_error);
    		    alertbox.setNeutralButton(android.R.string.ok, null);
    		    alertbox.show();
    		}
    		else {
    		    App app = (App)getApplicationContext();
    			// A non-negative offset marks a hit; a null result or negative offset ends in the
    			// "no more results" alert.
    			if (res != null && res.nOffset >= 0) {
        		   LogBuffer.getInstance().Log(TAG, 
                     "Search next starting at: " + app.objSearchRes.nOffset 
                     + ", result found at: " 
                     + res.strNoteID + ", offset: " + res.nOffset
                      );
                   app.objSearchRes.bSearchTitle = res.bSearchTitle;
    			   app.objSearchRes.nOffset = res.nOffset;
    			   app.objSearchRes.strNoteID = res.strNoteID;
        		   boolean bNewNote = false;
        		   // The hit is in a new note when there is no current note or its id differs;
        		   // strCurNoteID is updated first so the offset conversion below uses the note
        		   // containing the hit.
        		   if (app.strCurNoteID == null || !app.strCurNoteID.contentEquals(res.strNoteID)) {
    			       app.strCurNoteID = res.strNoteID;
    			       bNewNote = true;

    			   }
        		   // Hits in a title only update the search state; no editor selection is made for
        		   // them.
        		   if (!res.bSearchTitle) {
    			       // The text offset is converted into an offset in the displayed view. For
    			       // example, a view offset of 120 and search text "abc" select 120 to 123.
    			       long nOffset = app.document.textOffsetToViewOffset(app.strCurNoteID, (int)res.nOffset);
        		       if (bNewNote) {
        		   	       LogBuffer.getInstance().Log(TAG, 
        		   	            "Search next, show result in the new activity instance (new note)");
        		   	       Intent intent = 
        				        new Intent(TextPaneActivity.this,TextPaneActivity.class);
        		   	       intent.putExtra( NOTE_ID, res.strNoteID);
        		   	       // The selection bounds are put as long extras because nOffset is a
        		   	       // long.
        		   	       intent.putExtra( "TEXT_SELECTION_START", nOffset );
        		   	       intent.putExtra( "TEXT_SELECTION_END", 
        		   	    		app.objSearchRes.strText.length() + nOffset);
        		   	       startActivity(intent);
        		   	       // The current instance finishes after starting the new one, so the
        		   	       // stack keeps only the instance showing the hit's note.
        		   	       finish();                         		   	
        		       }
        		       else {
            		   	   LogBuffer.getInstance().Log(TAG, 
        		               "Search next, show result in the old activity instance (same note)");
	        			   TextPaneFragment fragment = getTextFragment();
	        			   if (fragment != null) {
	                           // For a hit in the same note the editor selection is set in place;
	                           // both bounds are cast to int for setSelection.
	                           fragment.getEditor().setSelection((int)nOffset, 
	                        		   ((int)nOffset + app.objSearchRes.strText.length()));
	        			   }
        		       }
    			   }
    			}
    			else {
      			   LogBuffer.getInstance().Log(TAG, 
        		          "Search next, no more results found");
         		   showAlert(getString(R.string.search_no_more_results));
    			}
    		}
        }

    	@Override
		protected void onProgressUpdate(Integer... values) {
    		if (progDialog != null) { 
    		    progDialog.setProgress(values[0]);
    		}
    	}
    	
        @Override
	    protected Void doInBackground(Void... params) {
           LogBuffer.getInstance().Log(TAG, "Find All action");
           App app = (App)getApplicationContext();
           LogBuffer.getInstance().Log(TAG, "Do search next starting at: " + 
        		   app.objSearchRes.nOffset + ", cur note=" + 
        		   app.strCurNoteID + ", title: " + app.objSearchRes.bSearchTitle);
           // The search starts in the current note at the stored offset, and the stored title flag
           // tells it whether the last hit was in the title or the body.
           res = app.document.searchNoteNext(
        		app.objSearchRes.strText, 
        		app.objSearchRes.bCaseSensitive,
        		app.strCurNoteID,
        		app.objSearchRes.nOffset,
        		app.objSearchRes.bSearchTitle);
    	   return null;
		}
    }    
}
