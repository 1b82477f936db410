/*
 * Shows the attachments of one note in a list and lets the user add, delete and open them. The
 * note ID comes from the launching intent or the saved state, and refreshList reloads
 * mListAttachments from the app's document on every resume and after each add or delete. Because
 * the adapter's item IDs equal list positions, the click and context-menu handlers pass them
 * straight to removeAttachment and openAttachmentFile as indexes into that list. Adding goes
 * through the file dialog, then onActivityResult and then a background AttInsertTask. Opening
 * writes the attachment to a temporary file for an external viewer, and that file is deleted when
 * the viewer returns.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/*
 * Lists the attachments of a note
 */


public class AttachmentPane extends AppCompatActivity
{
	/**
	 * Tag passed to LogBuffer with every log line from this screen.
	 */
	public static final String TAG = "AttPane";
	
	/**
	 * Bundle key for mStrAttTmpFile, so the temporary file can still be deleted after the activity
	 * is recreated while the viewer is open.
	 */
	public final static String ATT_TMP_FILE = "ATT_TMP_FILE";
    /**
     * Key for the note ID, used both as the launching intent extra and as the saved-state key.
     */
    public final static String NOTE_ID = "NOTE_ID";       
    
    protected ListView mTagList = null;
    
    /**
     * Request code for the file picker; its result is handled in onActivityResult by attaching the
     * chosen path.
     */
    static final int REQUEST_FILE_DIALOG = 1;
    /**
     * Request code for the external viewer; when it returns, the temporary copy is deleted
     * whatever the result code.
     */
    static final int REQUEST_OPEN_ATTACHMENT = 2;
    
    /**
     * Item ID of the only context menu entry, matched in onContextItemSelected.
     */
    public final static int CTX_MENU_ID_DELETE     = 2;
    
    /**
     * Minimum horizontal travel, in pixels, for a fling to count as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * A fling whose vertical drift is larger than this is ignored, so scrolling the list is not
     * taken for a swipe.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Minimum horizontal fling speed, in pixels per second, as reported by GestureDetector.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        
    /**
     * Shared between AttInsertTask, which shows and dismisses it, and onDestroy, which dismisses
     * it if the task is still running.
     */
    private ProgressDialog progDialog = null;
    	    
    protected String mStrNoteID = null;    
    /**
     * Rebuilt by refreshList; its positions are the IDs that the list's click and context handlers
     * receive.
     */
    protected ArrayList<FormatLoaderAbstract.NcAtt> mListAttachments = null;
       
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
    	// Window features must be requested before the content view is set.
    	requestWindowFeature(Window.FEATURE_ACTION_BAR);
    	
		super.onCreate(savedInstanceState);
        setContentView(R.layout.att_pane);        
        setTitle(getString(R.string.att_page_title));    
                      
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // On first launch the note ID comes from the intent; after recreation both the ID and any
        // pending temp-file path come from the saved state.
        if (savedInstanceState == null)
        	mStrNoteID = getIntent().getStringExtra(NOTE_ID);
        else
        {
        	mStrNoteID = savedInstanceState.getString(NOTE_ID);
        	mStrAttTmpFile = savedInstanceState.getString(ATT_TMP_FILE);
        }
        
        mTagList = (ListView) findViewById(R.id.listTags);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mTagList);
        
        mTagList.setOnItemClickListener
        (  
        	new AdapterView.OnItemClickListener()
        	{        		
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					LogBuffer.getInstance().Log(TAG, "List pane item clicked");
					
					// The ArrayAdapter reports each row's position as its ID, so id is the index
					// into mListAttachments.
					openAttachmentFile(id);
				}
		
			}
        );  
        
        class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
        {
        	@Override
        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        	{
        		// The detector can report a fling without a starting event, so both events are
        		// checked.
        		if (e1 == null || e2 == null)
        			return false;
        
        		// Example: a fling from (300, 100) to (500, 180) drifts 80 pixels vertically,
        		// within 250, and moves 200 pixels right, more than 120, so with a speed above 200
        		// it closes the screen.
        		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
        			return false;
        		
        		// Swipe to the left does nothing, swipe to the right returns to the tree
        		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        		{	
        		}	
        		else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
        		{
                	String message = AttachmentPane.this.getString(R.string.swipe_to_tree_view);
                	Toast.makeText(AttachmentPane.this, message, Toast.LENGTH_SHORT).show();
                	
                	AttachmentPane.this.finish();
        		}
        		
        		// Every path returns false, so the fling is never reported as consumed.
        		return false;
        	}
        }
        
        gestureDetector = new GestureDetector(this, new MyGestureDetector());
        
        gestureListener = new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
            	// Every touch on the list goes through the gesture detector, and its result is
            	// returned to the list.
            	return gestureDetector.onTouchEvent(event);
            }
        };

        mTagList.setOnTouchListener(gestureListener);
	}	
    
    /*
	 * menu operations
	 */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.att_pane_options_menu, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Defaults to true for the two items handled here; any other item is passed to the
        // superclass.
        boolean bRet = true;

        int menuItemID = item.getItemId();
        switch (menuItemID)
        {
            case android.R.id.home:
            	// The action bar home button simply closes this screen.
            	finish();
            	break;
            
            case R.id.add_attachment:
                addAttachment();         
                break;
                
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);		
		
    	// Adds the Delete entry with item ID CTX_MENU_ID_DELETE and order 1.
    	menu.add(0, CTX_MENU_ID_DELETE, 1, getString(R.string.tree_ctx_menu_delete));
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
    	boolean bRet = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// Without adapter menu info, no row is known, so the item is reported as not handled.
		if (info == null)
			return bRet;		
				
		long id = info.id;
		
		LogBuffer.getInstance().Log(TAG, "Selected attachment item ID: " + id);
		
		int menuItemID = item.getItemId();
        switch (menuItemID)
        {
        	case CTX_MENU_ID_DELETE:
        		// info.id is the row position, used as an index by removeAttachment.
        		removeAttachment(id);
        		
        		bRet = true;
        		
        		break;   
        		
        	default:
        		bRet = super.onContextItemSelected(item);
        		break;
        }
        
        return bRet;
	}
    
    @Override
	protected void onPause()
	{
    	LogBuffer.getInstance().Log(TAG, "onPause"); 
    	
        super.onPause();        
	}  
	
    @Override
	protected void onResume()
	{	    	
    	LogBuffer.getInstance().Log(TAG, "onResume"); 

    	super.onResume();
        
    	// Reloads the list on each resume, so changes made while the screen was hidden are shown.
    	refreshList();
	}   
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	outState.putString(NOTE_ID, mStrNoteID);
    	// Keeps the temporary file path so onActivityResult can still delete the file after
    	// recreation.
    	outState.putString(ATT_TMP_FILE, mStrAttTmpFile); 
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	LogBuffer.getInstance().Log(TAG, "onRestoreInstanceState"); 

    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	LogBuffer.getInstance().Log(TAG, "onActivityResult");
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == REQUEST_FILE_DIALOG)
    	{
			LogBuffer.getInstance().Log(TAG, "filedialog_request done");
    	
    		if (resultCode == RESULT_OK)
    		{		
    			// The file dialog returns the chosen file's full path in this extra.
    			String filePath = data.getStringExtra("RESULT_PATH");
    			addAttachment(filePath);
    			
    			App app = (App) getApplicationContext();
    			
    			// Store last open directory name, it will suggest it next time
    			File file = new File(filePath);    
    			// The parent directory is stored so the next addAttachment() starts the picker
    			// there.
    			String strDir = file.getParentFile().getAbsolutePath();
    			LogBuffer.getInstance().Log(TAG, "Store att file open dir: " + strDir);
    			app.setLastAttFileOpenDirectory(strDir);    			
    		}    		
    	}  	
    	else if (requestCode == REQUEST_OPEN_ATTACHMENT)
    	{
			// Runs for any viewer result, including cancel, because the viewer has stopped using
			// the copy by the time it returns.
			LogBuffer.getInstance().Log(TAG, "att_open_request done, delete temp file: " + mStrAttTmpFile);
				
			// Remove the temporary file to which the attachment was saved
			if (mStrAttTmpFile != null)
			{
				File file = new File(mStrAttTmpFile);
			    if (file.exists())
			    	file.delete();
			}
			
    		
    	}
	}   
    
    /*
	 * various operations
	 */
    
    protected class AttInsertTask extends AsyncTask<Void, Integer, Void> 
    {
    	/**
    	 * Path of the file to attach; it must be set before execute().
    	 */
    	public String strFile = null;
    	    	
    	/**
    	 * Set in doInBackground and read in onPostExecute to decide whether to show the error
    	 * dialog.
    	 */
    	protected boolean bOK = true;
    	
    	@Override
		protected void onPreExecute()
		{
    		// Runs on the UI thread before doInBackground, so the dialog is showing while the file
    		// is added.
    		progDialog = new ProgressDialog(AttachmentPane.this);
    		
    		progDialog.setMessage(AttachmentPane.this.getString(R.string.progress_dlg_load));    		
            progDialog.show();
		}

		@Override
		protected void onPostExecute(Void v)
		{
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();
			
			// Cleared so onDestroy does not dismiss the same dialog again.
			progDialog = null;
			
			// The error dialog only has an OK button, which just closes it.
			if (!bOK)
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(AttachmentPane.this);        
		        
				alertbox.setMessage(R.string.tree_pane_doc_open_error);
				alertbox.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which)
		            {
		            }
		        });		
		        
				alertbox.show();
	        }

			// Update list
        	refreshList();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			if (progDialog != null)
				progDialog.setProgress(values[0]);
		}
		
		@Override
		protected Void doInBackground(Void... unused)
		{    	
	        LogBuffer.getInstance().Log(TAG, "Attach a file to the note");
	                        
	        App app = (App) getApplicationContext();
	        // Success is judged by the attachment count: with 3 attachments before and 4 after,
	        // bOK is true, and if the count stays at 3, bOK is false.
	        long nAttCnt = app.document.getAttachmentCount(mStrNoteID);
	        app.document.addAttachment(mStrNoteID, strFile);
	        bOK = app.document.getAttachmentCount(mStrNoteID) > nAttCnt;
	        
	        return null;
		}
    }
    
    public void addAttachment(String strFile)
    {        
        // A new task is created for each call, since an AsyncTask instance can only be executed
        // once.
        AttInsertTask ins = new AttInsertTask();
        
        ins.strFile = strFile;
        
        ins.execute();
    }
    
    public void removeAttachment(long id)
    {        
    	LogBuffer.getInstance().Log(TAG, "Remove note attachment #" + id);
                    
        App app = (App) getApplicationContext();
        // The ID is cast to an int and used as an index into the list loaded by the last
        // refreshList, so the two must still match.
        app.document.deleteAttachment(mStrNoteID, mListAttachments.get((int) id));
        
        // Reloads the list so the deleted row disappears and positions match the document again.
        refreshList();
    }
    
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    
    /**
     * Full path of the last temporary copy written by openAttachmentFile, deleted when the viewer
     * returns.
     */
    protected String mStrAttTmpFile = null; 
    
    private static boolean isInsideDirectory(File dir, File file)
    {
       try
       {
          // Canonical paths resolve relative parts and links, and the trailing separator stops a
          // sibling such as temp2 from matching temp.
          String base = dir.getCanonicalPath() + File.separator;
          return file.getCanonicalPath().startsWith(base);
       }
       catch (IOException e)
       {
          // A path that cannot be resolved counts as outside, which makes openAttachmentFile
          // return without opening anything.
          return false;
       }
    }
    
    public static String getMimeType(String url) 
    {
       String type = null;
       // The extension is taken from the path text, for example "pdf" from "/x/report.pdf", and
       // then looked up in the platform MIME table.
       String extension = MimeTypeMap.getFileExtensionFromUrl(url);
       if (extension != null) {
          MimeTypeMap mime = MimeTypeMap.getSingleton();
          type = mime.getMimeTypeFromExtension(extension);
       }
       // Stays null when no type is known for the extension, and the intent is then built without
       // a type.
       return type;
    }
    
    public void openAttachmentFile(long id)
    {        
    	LogBuffer.getInstance().Log(TAG, "Open note attachment file #" + id);
                    
        final App app = (App) getApplicationContext();                
        // The ID is the row position, so it indexes the list loaded by the last refreshList.
        final FormatLoaderAbstract.NcAtt att = mListAttachments.get((int) id);
           
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);        
                
        alertbox.setMessage(getString(R.string.open_file_confirmation));
        
        alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	// Save the attachment to a temporary file and open it with an external viewer
            	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            	{
            		File tmpFile = null;
            		String strTmpDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/notecase/temp/";
            		// The attachment name is checked before it is joined to the temp directory, so
            		// a name that resolves outside that directory opens nothing.
            		if (!isInsideDirectory(new File(strTmpDir), new File(strTmpDir + att.strName)))
            			return;
    			    // The path is recorded before writing so onActivityResult knows which file to
    			    // delete.
    			    mStrAttTmpFile = strTmpDir + att.strName;
    			    
    			    // Create directory for temp files
    			    File dirFile = new File(strTmpDir);
			        if (!dirFile.exists()) 
			            dirFile.mkdirs();    			        
    			    
			        // Create temporary file
    			    tmpFile = new File(mStrAttTmpFile);
			        // Remove existing copy if any
	    			if (tmpFile.exists())
	    				tmpFile.delete();
	    			
	    			// save to independent storage    			
				    byte[] data = app.document.getAttachmentData(att);
				    // Stays false when the document returns no data or a write fails; in that case
				    // the method returns with no message.
				    boolean bSaved = false;
				    if (data != null)
				    {
				        OutputStream out = null;
	    			    try
	                    {
	    	                try
	                        {
	    	                	out = new BufferedOutputStream(new FileOutputStream(tmpFile));
	    	    	            out.write(data);
	    	    	            bSaved = true;
	                        }
	    	                catch (FileNotFoundException e)
	                        {
	                            e.printStackTrace();
	                        }
	    	                catch (IOException e)
	                        {
	                            e.printStackTrace();
	                        }
	                    }
	                    finally
	                    {
	                    	if (out != null)
	                    	{
	                    		try
	                    		{
	                    			// Flush and close both run even if flushing fails, and a
	                    			// failure in either one marks the save as failed.
	                    			try { out.flush(); } finally { out.close(); }
	                    		}
	                    		catch (IOException e)
	                    		{
	                    			bSaved = false;
	                    			e.printStackTrace();
	                    		}
	                    	}
	                    }
				    }
				    if (!bSaved)
				    	return;
            		
            		Intent intent = new Intent();
            		intent.setAction(android.content.Intent.ACTION_VIEW);            		
            		            		 
            		String mime_type = getMimeType(mStrAttTmpFile);            		
            		intent.setDataAndType(Uri.fromFile(tmpFile), mime_type);            		
            		             		
            		try 
            		{
            			// The viewer is started for a result so that REQUEST_OPEN_ATTACHMENT
            			// triggers deletion of the copy.
            			AttachmentPane.this.startActivityForResult(intent, REQUEST_OPEN_ATTACHMENT);
            		} 
            		catch (ActivityNotFoundException e) 
            		{    			
            			AlertDialog.Builder alertbox = new AlertDialog.Builder(AttachmentPane.this);
            			alertbox.setMessage(AttachmentPane.this.getString(R.string.no_camera_activity_err));
            			alertbox.setNeutralButton(android.R.string.ok, null);
            			alertbox.show();
            		}            	
            	}
            }
        });        
        alertbox.setNegativeButton(android.R.string.no, null);        
        alertbox.show();
    }
    
    public void refreshList()
    {
        final App app = (App) getApplicationContext();
        
        // Replaces the list that the row IDs index, so it must run after each change to the note's
        // attachments.
        mListAttachments = app.document.getAttachmentList(mStrNoteID);
        LogBuffer.getInstance().Log(TAG, "List attachments for note=" + mStrNoteID + 
        										", found " + mListAttachments.size() + " items.");
        
        ArrayAdapter<FormatLoaderAbstract.NcAtt> adapter = 
        		new ArrayAdapter<FormatLoaderAbstract.NcAtt>(this, R.layout.att_list_item, 
        						R.id.text1, mListAttachments) 
        {
        	  @Override
        	  public View getView(int position, View convertView, ViewGroup parent) {
        	    View view = super.getView(position, convertView, parent);

        	    TextView text1 = (TextView) view.findViewById(R.id.text1);
        	        
        	    TextView text2 = (TextView) view.findViewById(R.id.text2);
        	        	    
        	    // Both text views are filled from the list, so each row shows the name on one line
        	    // and the formatted size on the other, whatever toString of the item would give.
        	    text1.setText(mListAttachments.get(position).strName);
        	    text2.setText(app.FormatSizeUnits(mListAttachments.get(position).nSize));

        	    return view;
        	  }
        	};
       
        // A new adapter is set on each refresh instead of updating the old one.
        mTagList.setAdapter(adapter);        
          
    }
        
    /////////////////////////////////////////////////////
	// pick a file to attach
	protected void addAttachment()
    {
		LogBuffer.getInstance().Log(TAG, "add attachment");
					
		App app = (App) getApplicationContext();
        String strDir = app.getLastAttFileOpenDirectory();  
        // A missing or empty stored directory falls back to the root of external storage.
        if (strDir == null || strDir.contentEquals(""))
			strDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("START_PATH", strDir);
		// Opens the picker in open mode, starting in strDir; the chosen path comes back under
		// REQUEST_FILE_DIALOG.
		intent.putExtra("MODE_OPEN", true);
	        
	    startActivityForResult(intent, REQUEST_FILE_DIALOG);
    }
       
    
    ////////////////////////////////////////////////////////////
	// cleaning up
	
	@Override
	public void onDestroy()
	{ 
		LogBuffer.getInstance().Log(TAG, "OnDestroy");
		
		// The dialog may still be showing if the activity is destroyed while AttInsertTask runs.
		if (progDialog != null && progDialog.isShowing())
			progDialog.dismiss();			
		progDialog = null;
				
		super.onDestroy();
	}       
}
