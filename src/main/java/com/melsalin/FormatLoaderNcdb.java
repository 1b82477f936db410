/*
 * Stores an outline of notes in an SQLite database and moves note contents between that database,
 * Android editor text, HTML and plain strings. open (or saveAs) sets up the connection and the
 * schema through initFile, and loadTree then fills an NcDocument's maps with the tree. After that,
 * the note methods read or write text, formatting, links, images, attachments, tags and options
 * keyed by note ID. Formatting is stored as pairs of begin and end rows at character offsets.
 * Image placeholders are single characters that exist in the editor text but are stripped from the
 * stored plain text. Nested transactionBegin and transactionCommit calls share one SQL transaction
 * through a depth counter, and the converter classes are handed this loader through their loader
 * field.
 */
package com.melsalin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.melsalin.html.HtmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sqlite3.Database;
import sqlite3.Stmt;

public class FormatLoaderNcdb extends FormatLoaderAbstract {
	
	/**
	 * initFile writes this into the options table as format_version each time a file is opened.
	 */
	final static public String LAST_SQLITE_FORMAT_CHANGE = "16";
	
	final static public String TAG = "LoaderNcdb";
	
	/**
	 * Formatting tag codes stored in the fmt_tag column. Each begin code is odd and its end code
	 * is the next even number. getNoteTextEditable relies on this when it sorts rows at the same
	 * offset by descending tag, so that an end is read before a begin. insertFormattingTag drops
	 * codes that are not positive, so nFmt_None does not reach the table through it.
	 */
	final static public int nFmt_None					= 0;
	final static public int nFmt_BoldBegin				= 1;
	final static public int nFmt_BoldEnd				= 2;
	final static public int nFmt_ItalicBegin			= 3;
	final static public int nFmt_ItalicEnd				= 4;
	final static public int nFmt_UnderlineBegin			= 5;
	final static public int nFmt_UnderlineEnd			= 6;
	final static public int nFmt_TxtColorBegin			= 7;
	final static public int nFmt_TxtColorEnd			= 8;
	final static public int nFmt_StrikeBegin			= 9;
	final static public int nFmt_StrikeEnd				= 10;
	final static public int nFmt_BulletListBegin		= 11;
	final static public int nFmt_BulletListEnd			= 12;
	final static public int nFmt_BulletLineBegin		= 13;
	final static public int nFmt_BulletLineEnd			= 14;
	final static public int nFmt_TxtBkgColorBegin		= 15;
	final static public int nFmt_TxtBkgColorEnd			= 16;
	final static public int nFmt_FontBegin				= 17;
	final static public int nFmt_FontEnd				= 18;
	
	/**
	 * Alignment codes follow the same odd/even pairing. On load, getNoteTextEditable maps left and
	 * justify to ALIGN_NORMAL, right to ALIGN_OPPOSITE and center to ALIGN_CENTER.
	 */
	final static public int nFmt_AlignLeftBegin			= 19;
	final static public int nFmt_AlignLeftEnd			= 20;
	final static public int nFmt_AlignRightBegin		= 21;
	final static public int nFmt_AlignRightEnd			= 22;
	final static public int nFmt_AlignCenterBegin		= 23;
	final static public int nFmt_AlignCenterEnd			= 24;
	
	final static public int nFmt_SuperscriptBegin		= 25;
	final static public int nFmt_SuperscriptEnd			= 26;
	final static public int nFmt_SubscriptBegin			= 27;
	final static public int nFmt_SubscriptEnd			= 28;
	
	final static public int nFmt_AlignJustifyBegin		= 29;
	final static public int nFmt_AlignJustifyEnd		= 30;
  
	/**
	 * Open connection, or null when no file is open. isOpen tests exactly this, and both close and
	 * a failed open reset it.
	 */
	private Database db1 = null;
	/**
	 * Document whose maps and current note this loader reads and updates: clone sources, modified
	 * dates, parents and sibling indexes, the current note's pictures and the font scale factors.
	 * It is set through setDocument before those methods run.
	 */
	private NcDocument mDoc = null;
	
	/**
	 * Password applied by open. A newly created file gets it through rekey and an existing one
	 * through key; null opens without a key.
	 */
	public String mStrPass = null;
	/**
	 * Path of the open file. It is set only after open succeeds and is cleared by close.
	 */
	public String mStrFile = null;
	/**
	 * Android string resource ID of the last note-read failure, or 0 when the last read succeeded.
	 * getNotePlainText, getNotePlainTextEx and getNoteTextEditable reset it at their start, and
	 * getLastNoteTextError returns it.
	 */
	public int mNoteError = 0;
	
	/**
	 * Nesting depth of transactionBegin calls. SQL BEGIN runs only when the depth goes from 0 to
	 * 1, and COMMIT only when it comes back to 0.
	 */
	private int nTransactionDepth = 0;
	
	/**
	 * Takes effect at the next open or saveAs; an already open connection keeps the key it was
	 * opened with.
	 */
	public void setPassword(String strPass)
	{
		mStrPass = strPass;		
	}
	
	/**
	 * Bounds in pixels toward which getNoteTextEditable scales images; setEditorSize replaces
	 * them.
	 */
	public int mMaxImgWidth = 400;
	public int mMaxImgHeight = 400;
	
	/**
	 * Must be set before loading or saving note text, because those paths read mDoc.mCurNote and
	 * the document's maps without checking for null.
	 */
	public void setDocument(NcDocument doc)
	{
	  mDoc	  = doc;		
	}
	
	/**
	 * Copies the open file to strFile, switches the loader to the copy and then changes the copy's
	 * key when either password is set. The original is closed before copying, so the bytes are
	 * read from a closed database file. If the copy fails, the original is reopened and false is
	 * returned. If opening the copy fails, false is returned with no file open, because open
	 * closes first.
	 */
	public boolean saveAs(String strFile, String strPassword) {
		
		LogBuffer.getInstance().Log(TAG, "SaveAs: file=" + strFile);
		
		// backup password
		String strOldPass = mStrPass;
		
		// get existing document path
		final String strOldPath = mDoc.getPath();
		
		// close existing file
		close();
		
		// copy file to new path
		LogBuffer.getInstance().Log(TAG, "SaveAs: copy=" + strOldPath + " to=" + strFile);
		
		// copyfile creates strFile or truncates an existing one before writing.
		if(!copyfile(strOldPath, strFile)) {
  		LogBuffer.getInstance().Err(TAG, "SaveAs: Error copying file: " + strOldPath + " to: " + strFile);
  		open(strOldPath, false);
  		return false;
		}
		
    LogBuffer.getInstance().Log(TAG, "SaveAs: open new file");
    
		// open file
		mStrPass = strOldPass;
		// The copy has the same content as the original, so it is opened with the old password
		// before any rekey.
		if(false == open(strFile, false))
		{
      LogBuffer.getInstance().Err(TAG, "SaveAs: Error opening file: " + strFile);
      return false;
		}
		
		// re-set password
		if(strPassword != null || strOldPass != null) {
		  
		  // Reached when a password is being set, changed or removed. A null new password becomes
		  // empty, and an empty password goes to rekey as a zero-length byte array rather than as
		  // a string. Example: an old password of "abc" with a null new password ends in rekey(new
		  // byte[0]).
		  if(strPassword == null)
		    strPassword = "";
		  
	    LogBuffer.getInstance().Log(TAG, "SaveAs: rekey with new pasword");
	    
	    try {
	      
	      if(strPassword.contentEquals(""))
	        db1.rekey(new byte[0]);
	      else
	        db1.rekey(strPassword);
	    }
	    catch (sqlite3.Exception ex) {
	      // A failed rekey returns false but leaves the copy open as the current file.
	      LogBuffer.getInstance().Err(TAG, "SaveAs: Error changing password: " + ex.getMessage());
	      return false;
	    }		  
		}

		LogBuffer.getInstance().Log(TAG, "SaveAs: success");
		
		// successful
		return true;
	}
	
	public boolean open(String strFile, boolean bCreate)
	{	  
		LogBuffer.getInstance().Log(TAG, "Open file: " + strFile);
			
		// close			
		close();

		// if file does not exists --> error
		mStrFile = null;
		File test = new File(strFile);
		if(!bCreate && false == test.exists())
		{
			LogBuffer.getInstance().Err(TAG, "open: file not found: " + strFile);
			return false;
		}
		
		try
		{
			db1 = new Database(); 
			db1.open(strFile, 0x1B6); // 666 - read/write
			
			// This branch is the only place where open uses mStrPass: rekey for a file being
			// created, key for an existing one.
			if(mStrPass != null)
			{
				if(bCreate)
				  db1.rekey(mStrPass);
				else				
				  db1.key(mStrPass);
			}
			
			Stmt stmt = db1.prepare("PRAGMA synchronous=FULL");
			stmt.step();
			stmt.close();
			stmt = db1.prepare("PRAGMA count_changes=OFF");
			stmt.step();
			stmt.close();
			stmt = db1.prepare("PRAGMA journal_mode=DELETE");
			stmt.step();			
			stmt.close();
			
			// initFile returns at once when isOpen() is false, so db1 has to be assigned before
			// this call.
			initFile();
			
			// Assigned last, so a failure anywhere above leaves mStrFile null.
			mStrFile	= strFile;
		}
		catch (sqlite3.Exception ex)
		{
			LogBuffer.getInstance().Err(TAG, "Error opening file: " + ex.getMessage());
			close();
			return false;
		}

		LogBuffer.getInstance().Log(TAG, "Opened file:" + strFile);
		
		return true;		
	}

	/**
	 * Touches the database only when a connection exists, which lets open and saveAs call it
	 * unconditionally. A close error is only printed, and db1 is cleared regardless. mStrPass and
	 * nTransactionDepth are left as they are.
	 */
	public void close()
	{
		if(db1 != null)
			try {
				db1.close();
			} catch (sqlite3.Exception e) {
				e.printStackTrace();
			}
		db1 = null;
		mStrFile = null;
	}

	public boolean isOpen()
	{
		return (null != db1);
	}
	
	/**
	 * Reads every row of notes joined with notes_tree, fills the lookup maps of the document
	 * passed in, then reads the document title, UID and read-only flag from options. The parameter
	 * shadows the mDoc field, so the maps filled are those of the argument. Rows arrive grouped by
	 * parent and in note_pos order. Each note's sibling index is the number of its parent's
	 * children seen so far, so stored positions are renumbered without gaps: note_pos 0, 2 and 5
	 * become sibling indexes 0, 1 and 2. A database error closes the file and skips the option
	 * reads.
	 */
	public void loadTree(NcDocument mDoc)
	{
    if(!isOpen()) 
        return;
		
    LogBuffer.getInstance().Log(TAG, "Load tree from database");
    long startDb = System.currentTimeMillis();
    try {			
			// add to tree
			Stmt stmt = db1.prepare("select notes.note_id, notes.note_title, notes_tree.note_pid, notes_tree.note_pos, notes_tree.is_expanded, notes.note_clone_id, notes.date_created, notes.date_modified, notes.is_readonly " +
					"from notes, notes_tree LEFT JOIN tasks ON notes.note_id=tasks.note_id LEFT JOIN icons ON notes.note_id=icons.note_id WHERE notes.note_id=notes_tree.note_id ORDER BY notes_tree.note_pid, notes_tree.note_pos");
			while (stmt.step()) {
				
				final String strID = stmt.column_string(0);
				String strPID = stmt.column_string(2);
				// Top-level notes carry an empty parent ID. That empty string is also the key
				// their parent's child count and child2id entries use.
				if(strPID.length() < 1)
				  strPID = "";
				
				final String strTitle = stmt.column_string(1); 
				
				// Each loaded note gets a fresh numeric tree ID from the document counter. tree2id
				// and id2tree map it both ways to the string note ID.
				mDoc.nNoteIDCounter++;
				final long nID = mDoc.nNoteIDCounter;
				
				mDoc.tree2id.put(nID, strID);
				mDoc.id2tree.put(strID, nID);
				mDoc.id2pid.put(strID, strPID);
				mDoc.id2title.put(strID, strTitle);
				mDoc.id2expanded.put(strID, stmt.column_long(4));
				mDoc.id2clonesrc.put(strID, stmt.column_string(5));
				
				mDoc.id2created.put(strID, stmt.column_long(6));
				mDoc.id2modified.put(strID, stmt.column_long(7));
				
				// Any value above 0 counts as read-only.
				mDoc.id2readonly.put(strID, stmt.column_long(8) > 0);
				
				// The parent's child count goes up by one, and the note takes the previous count
				// as its sibling index. The third child of P raises the count to 3 and gets index
				// 2.
				final long nChildCnt = mDoc.getChildCount(strPID) + 1;
				mDoc.id2child_cnt.put(strPID, nChildCnt);
				mDoc.id2sib.put(strID, nChildCnt - 1);
				
				// child2id resolves a (parent ID, sibling index) pair back to the note ID.
				Pair<String, Long> child = new Pair<String, Long>(strPID, nChildCnt - 1);
				mDoc.child2id.put(child, strID);
			}
			stmt.close();
		} catch (sqlite3.Exception e) {
		    close();
			return;
		}
		long endDb = System.currentTimeMillis();
		LogBuffer.getInstance().Log(TAG, "Load tree from database - done in: "+ 
		    (endDb - startDb)   + " msec; Item count: " + mDoc.getNoteCount());
		
		// These reads run only after the tree loaded without error. A missing title or UID comes
		// back as null, and a missing read-only option as false.
		mDoc.strDocumentTitle	= LoadDocTitle();
		mDoc.strDocumentUID		= LoadUID();
		
		mDoc._bReadOnly= LoadDocumentReadOnly();   		
	}	

	/**
	 * Update document format (if needed)
	 */
	public void initFile()
	{

		if(!isOpen()) 
			return;

		LogBuffer.getInstance().Log(TAG, "Update document format (if needed)");
		
		// create tables if not exists
		db1.execDML("CREATE TABLE IF NOT EXISTS [options] ("+
			"[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[opt_name] VARCHAR(40) UNIQUE NOT NULL, "+
			"[opt_value] VARCHAR(255) NULL)");  		    
	
		// note_id is the text key that every other table's note_id column refers to. note_clone_id
		// names the note whose contents this one shares. hash and hash_html hold the digests
		// written by updateNoteHashTextValue and updateNoteHashHtmlValue.
		db1.execDML("CREATE TABLE IF NOT EXISTS [notes] ("+
			"[note_id] VARCHAR(30) UNIQUE NOT NULL PRIMARY KEY, "+
			"[note_title] TEXT  NOT NULL, "+
			"[note_text] TEXT  NULL, "+
			"[note_clone_id] VARCHAR(30) NULL, "+
			"[date_created] INTEGER  NULL, "+
			"[date_modified] INTEGER  NULL, "+
			"[icon_type] INTEGER  NULL, "+
			"[icon_info] VARCHAR(2048)  NULL, "+
			"[is_finished] BOOLEAN  NOT NULL, "+
			"[is_readonly] BOOLEAN  NULL, "+
			"[is_template] BOOLEAN  NULL, "+
			"[syntax_highlight] VARCHAR(120) NULL, "+
			"[use_custom_txt_color] BOOLEAN  NULL, "+
			"[use_custom_bkg_color] BOOLEAN  NULL, "+
			"[use_custom_font] BOOLEAN  NULL, "+
			"[custom_txt_color] VARCHAR(50)  NULL, "+
			"[custom_bkg_color] VARCHAR(50)  NULL, "+
			"[custom_font] VARCHAR(255)  NULL, "+
			"[use_custom_note_bkg_color] BOOLEAN NULL, "+
			"[custom_note_bkg_color] VARCHAR(50) NULL,"+
			"[hash]  VARCHAR(64) NULL, "+
			"[hash_html]  VARCHAR(64) NULL)");  		    
	
		// notes_tree holds the outline: each note's parent ID and its position among its siblings.
		// note_id is UNIQUE, so a note has one place in the tree. insertNote, deleteNote,
		// updateNotePos and reorderBranchNotes maintain note_pos.
		db1.execDML("CREATE TABLE IF NOT EXISTS [notes_tree] ("+
			"[id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[note_id] VARCHAR(30) UNIQUE NOT NULL, "+
			"[note_pid] VARCHAR(30) NOT NULL, "+
			"[note_pos] INTEGER  NOT NULL, "+
			"[is_expanded] BOOLEAN  NULL )");  		    
	
		// Each images row holds the picture bytes and the note_offset at which a placeholder
		// character is inserted when the note is shown.
		db1.execDML("CREATE TABLE IF NOT EXISTS [images] ("+
			"[image_id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[note_id] VARCHAR(30)  NULL, "+
			"[note_offset] INTEGER  NULL, "+
			"[image_title] VARCHAR(255)  NULL, "+
			"[image_data] BLOB  NULL, "+
			"[is_png] BOOLEAN  NULL )");  		    
	
		// Attachments are ordered per note by note_pos. att_code is the identifier recorded in
		// deletions_attachments when an attachment is removed.
		db1.execDML("CREATE TABLE IF NOT EXISTS [attachments] ("+
			"[att_id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[att_code] VARCHAR(30)  NULL, "+
			"[note_id] VARCHAR(30)  NULL, "+
			"[note_pos] INTEGER  NULL, "+
			"[att_title] VARCHAR(255)  NOT NULL, "+
			"[att_data] BLOB  NOT NULL, "+
			"[att_size] INTEGER NOT NULL DEFAULT 0, "+
			"[date_created] INTEGER  NULL, "+
			"[hash]  VARCHAR(64) NULL)");  		    
	
		// One row per begin or end tag. note_offset is the character offset in editor text;
		// fmt_color and fmt_font are filled only for tags that need them.
		db1.execDML("CREATE TABLE IF NOT EXISTS [formatting] ( "+
			"[fmt_id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[note_id] VARCHAR(30)  NULL, "+
			"[note_offset] INTEGER  NULL, "+
			"[fmt_tag] INTEGER  NULL, "+
			"[fmt_color] VARCHAR(50)  NULL, "+
			"[fmt_font] VARCHAR(255)  NULL, "+
			"[fmt_value] INTEGER  NULL )");
	
		// tag_name is UNIQUE, which setNoteTag relies on when it inserts with INSERT OR IGNORE.
		db1.execDML("CREATE TABLE IF NOT EXISTS [tags] ( "+
			"[tag_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"[tag_name] TEXT  UNIQUE NOT NULL )");  		    
	
		db1.execDML("CREATE TABLE IF NOT EXISTS [tags_notes] ( "+
			"[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"[note_id] VARCHAR(30)  NOT NULL, "+
			"[tag_id] INTEGER  NOT NULL )");  		    
	
		// Each links row stores the link text, so its length gives the linked range when the note
		// is loaded. The target is either an external URL, a note ID, or both.
		db1.execDML("CREATE TABLE IF NOT EXISTS [links] ( "+
			"[lnk_id] INTEGER  UNIQUE NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"[note_id] VARCHAR(30)  NOT NULL, "+
			"[note_offset] INTEGER  NULL, "+
			"[lnk_text] TEXT  NULL, "+
			"[target_url] TEXT  NULL, "+
			"[target_note_id] VARCHAR(30)  NULL )");  		    
	
		db1.execDML("CREATE TABLE IF NOT EXISTS [bookmarks] ( "+
			"[id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[node_id] VARCHAR(30)  NOT NULL, "+
			"[book_title] VARCHAR(255)  NOT NULL, "+
			"[book_pos] INTEGER  UNIQUE NOT NULL )");  		    

		db1.execDML("CREATE TABLE IF NOT EXISTS [tasks] ( "+
			"[task_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			"[note_id] VARCHAR(30) UNIQUE NOT NULL, "+
			"[date_created] INTEGER NULL, "+
			"[date_due] INTEGER NULL, "+
			"[date_completed] INTEGER NULL, "+
			"[date_expire] INTEGER NULL, "+
			"[date_last_acknowledged] INTEGER NULL, "+
			"[task_priority] INTEGER NULL, "+
			"[task_status] INTEGER NULL, "+
			"[task_repeating] INTEGER NULL, "+
			"[script_path] TEXT NULL, "+		
			"[alarm_sound] TEXT NULL, "+
			"[alarm_mode] INTEGER NULL, "+
			"[alarm_offset] INTEGER NULL, "+
			"[time_charge] INTEGER NULL )"); 
		
		// deletions and deletions_attachments record removed note IDs and attachment codes.
		// checkNoteDeleted and checkNoteAttDeleted read them back.
		db1.execDML("CREATE TABLE IF NOT EXISTS [deletions] ("+
				"[del_id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
				"[note_id] VARCHAR(30) UNIQUE NOT NULL)");  	    
		
		db1.execDML("CREATE TABLE IF NOT EXISTS [deletions_attachments] ("+
				"[del_id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
				"[att_code] VARCHAR(30) NOT NULL)");  	 
		
		db1.execDML("CREATE TABLE IF NOT EXISTS [custom_properties] ("+
			"[id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[note_id] VARCHAR(30) NULL, "+
			"[prop_name] VARCHAR(40) NOT NULL, "+
			"[prop_value] VARCHAR(255) NULL )");  		    
		
		db1.execDML("CREATE TABLE IF NOT EXISTS [icons] ("+
			"[icon_id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[note_id] VARCHAR(30)  NULL, "+
			"[image_title] VARCHAR(255)  NULL, "+
			"[image_data] BLOB  NULL, "+
			"[is_png] BOOLEAN  NULL )" );
		
		db1.execDML("CREATE TABLE IF NOT EXISTS [anchors] ("+
			"[anc_id] INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			"[note_id] VARCHAR(30)  NULL, "+
			"[anc_name] VARCHAR(255)  NOT NULL, "+
			"[anc_offset] INTEGER NOT NULL )" );
	
		// create indices
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_NOTES_TREE] ON [notes_tree] ( [note_id] DESC )");
		// The note_offset and note_id indexes support the per-note reads, which filter by note_id
		// and sort by note_offset.
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_FORMATTING_NOTE_OFFSET] ON [formatting]([note_offset] ASC)");
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_LINKS_NOTE_OFFSET] ON [links]([note_offset] ASC)");		
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_LINKS] ON [links] ([note_id] DESC)");
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_TAGS_NOTES] ON [tags_notes] ([note_id] DESC)");
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_ATTACHMENTS] ON [attachments] ([note_id] DESC)");
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_FORMATTING] ON [formatting] ([note_id] DESC)");
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_IMAGES] ON [images] ([note_id] DESC)");
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_ICONS] ON [icons] ([note_id] DESC)");		
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_NOTE_HASH] ON [notes] ([hash] DESC)");
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_NOTE_HASH_HTML] ON [notes] ([hash_html] DESC)");		
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_DELETIONS_NOTE] ON [deletions] ([note_id] DESC)");		
		db1.execDML("CREATE INDEX IF NOT EXISTS [IDX_DELETIONS_ATT_NOTE] ON [deletions_attachments] ([att_code] DESC)");		
	
	  // add columns missing in older files
		if(!getTableColumnExists("tasks", "script_path"))
			db1.execDML("ALTER TABLE [tasks] ADD [script_path] TEXT NULL");
		
		// att_code is added only when getTableColumnExists finds no "[att_code]" in the table's
		// stored CREATE text. Running this again on an upgraded file therefore does nothing.
		if(!getTableColumnExists("attachments", "att_code"))
			db1.execDML("ALTER TABLE [attachments] ADD [att_code] VARCHAR(30) NULL");
		
		// The stamp is written on each open, including opens of files that needed no change.
		writeDocumentOption("format_version", LAST_SQLITE_FORMAT_CHANGE);		
	}
	
	/**
	 * Looks the name up in sqlite_master with type 'table'. Any statement error is printed and
	 * reported as false.
	 */
	protected boolean getTableExists(String strTable)
	{
	  boolean bExists = false;
	  
	  try {
	  Stmt stmt = db1.prepare("SELECT sql FROM sqlite_master WHERE type='table' AND name=?");
	  stmt.bind(1, strTable);
    if(stmt.step())
    {
      bExists    = true;
    }
    stmt.close();	    
	  } catch (sqlite3.Exception e) {
	    e.printStackTrace();
	  }
	  
	  LogBuffer.getInstance().Log(TAG, "Table: " + strTable + " exists=" + bExists);
	  	  
	  return bExists;
	}
	
	/**
	 * Searches the table's stored CREATE statement for the column name wrapped in square brackets,
	 * such as "[script_path]", instead of querying column metadata. The brackets keep "[hash]"
	 * from matching inside "[hash_html]". A column written in that text without brackets is
	 * reported as missing. A table that does not exist reports false before the second query runs.
	 */
	protected boolean getTableColumnExists(String strTable, String strField)
	{
	  boolean bExists = false;
	  
	  //if table does not exists then column does not exists
	  if(false == getTableExists(strTable))
	    return false;
	  
	  try {
	  Stmt stmt = db1.prepare("SELECT sql FROM sqlite_master WHERE type='table' AND name=?");
	  stmt.bind(1, strTable);
    if(stmt.step())
    {
      String strSql    = stmt.column_string(0);
      
      String strPattern = "[" + strField + "]";
      if((strSql != null) && (strSql.indexOf(strPattern) >= 0))
        bExists    = true;
      else
        bExists    = false;
    }
    stmt.close();	    
	  } catch (sqlite3.Exception e) {
	    e.printStackTrace();
	  }
	  
	  LogBuffer.getInstance().Log(TAG, "Table field: (" + strTable + ","+ strField + ") exists=" + bExists);
	  	  
	  return bExists;
	}
	
	/**
	 * Upserts one option row. When opt_name already exists, the subquery supplies that row's id,
	 * so INSERT OR REPLACE overwrites it. For a new name the subquery yields NULL and the
	 * AUTOINCREMENT key assigns a fresh id. Errors are printed and otherwise ignored.
	 */
	protected void writeDocumentOption(String strName, String strValue)
	{
	  try {
	    Stmt stmt = db1.prepare("INSERT OR REPLACE INTO options " + 
	    "(id, opt_name, opt_value) VALUES ((select id from options where opt_name = ?), ?, ?)");
	    stmt.bind(1, strName);
	    stmt.bind(2, strName);
	    stmt.bind(3, strValue);
	    stmt.step();
	    stmt.close();
	  } catch (sqlite3.Exception e) {
	    e.printStackTrace();
	  }
	}
	
	/**
	 * Returns the stored text, or null when the option row is missing or the query fails.
	 */
	protected String readDocumentOption(String strName)
	{
	  String strResult = null;
	  
	  try {
	    Stmt stmt = db1.prepare("SELECT opt_value FROM options WHERE opt_name=?");
	    stmt.bind(1, strName);
	    if(stmt.step()) {
	      strResult   = stmt.column_string(0);
	    }
	    stmt.close();
	  } catch (sqlite3.Exception e) {
	    e.printStackTrace();
	  }
	  
	  return strResult;
	}

	/**
	 * Uses the same lookup as readDocumentOption but reads the value through column_long. Options
	 * written as decimal strings, such as "1" or a seconds timestamp, therefore come back as
	 * numbers. null means no row was found.
	 */
	protected Long readDocumentOptionLong(String strName)
	{
	  Long nResult = null;
	  
	  try {
	    Stmt stmt = db1.prepare("SELECT opt_value FROM options WHERE opt_name=?");
	    stmt.bind(1, strName);
	    if(stmt.step()) {
	      nResult   = stmt.column_long(0);
	    }
	    stmt.close();
	  } catch (sqlite3.Exception e) {
	    e.printStackTrace();
	  }
	  
	  return nResult;
	}
	
  /**
   * Returns the stored plain text of the note, or of the note it is a clone of. The text contains
   * no image placeholders. On failure it returns null and leaves a resource ID in mNoteError:
   * db_invalid_document_state when no file is open, db_get_text_failed when the note row is
   * missing.
   */
  public String getNotePlainText(String strID)
  {
    mNoteError = 0;
    
    if(!isOpen()) 
    {
      mNoteError = R.string.db_invalid_document_state;
      return null;
    }
    
    String strText = null;
    // is this a clone ?
    strID     = getOriginalNoteID(strID);
    
    strText = fetchNotePlainText(strID);

    if(strText == null)
      mNoteError = R.string.db_get_text_failed;
    
    return strText;
  }
  
  /**
   * Works like getNotePlainText but inserts one space per image, so that offsets match the editor
   * text. Ascending offset order works because each stored offset already counts the placeholders
   * before it: "abcd" with images at 1 and 3 becomes "a bcd" and then "a b cd". An offset past the
   * end throws inside the loop. That stops further insertions, and the text built so far is
   * returned.
   */
  public String getNotePlainTextEx(String strID)
  {
    mNoteError = 0;
    
    if(!isOpen()) 
    {
      mNoteError = R.string.db_invalid_document_state;
      return null;
    }
    
    // is this a clone ?
    strID     = getOriginalNoteID(strID);
    
    String strText = fetchNotePlainText(strID);
    if(strText == null) {
      mNoteError = R.string.db_get_text_failed;    
      return null;
    }
    
    SpannableStringBuilder ssb = new SpannableStringBuilder(strText);
    
    try {
      Stmt stmt = db1.prepare("SELECT note_offset from images WHERE note_id=? ORDER BY note_offset");
      stmt.bind(1, strID);
      while (stmt.step()) {
        int nOffset = stmt.column_int(0);
        
        ssb.insert(nOffset, " ");
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    String strFinalText = ssb.toString();    
    return strFinalText;
  }
  
  /**
   * Builds the note's HTML through ConverterToHtml, which is given this loader. The begin/commit
   * pair groups the converter's reads in one transaction, or joins an outer one already open.
   * bMinimalHtml is passed through unchanged.
   */
  public String getNoteTextHtml(String strID, boolean bMinimalHtml)
  {
    if(!isOpen()) 
    {
      LogBuffer.getInstance().Log(TAG, "getNoteTextHtml: invalid database connection");
      return null;
    }
    
    transactionBegin();

    ConverterToHtml converter = new ConverterToHtml();
    converter.loader = this;
    
    String strHTML = converter.getNoteTextHtml(strID, bMinimalHtml);
    
    transactionCommit();
    
    return strHTML;    
  }

  /**
   * Reads note_text for the exact ID, without clone resolution. A missing row gives null and a row
   * with NULL text gives "", which lets callers tell a missing note from an empty one.
   */
  public String fetchNotePlainText(String strID)
  {
    String strText = null;
    
    try {
      Stmt stmt = db1.prepare("select note_text from notes WHERE note_id=?");
      stmt.bind(1, strID);
        if (stmt.step()) {
          strText = stmt.column_string(0);
          if(strText == null)
            strText = "";
        }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    return strText;
  }
  
  // get original ID for cloned item
  public String getOriginalNoteID(String strID)
  {
    // Follows a single clone link: a non-empty note_clone_id is returned without checking whether
    // that note is itself a clone. A missing row, an empty link or a query error returns strID
    // unchanged.
    try {
      Stmt stmt = db1.prepare("select note_clone_id from notes WHERE note_id=?");
      stmt.bind(1, strID);
        if (stmt.step()) {
          final String strCloneID = stmt.column_string(0);
          if(strCloneID != null && strCloneID.length() > 0) 
          {
            strID = strCloneID;
            LogBuffer.getInstance().Log(TAG, "Note is a clone of " + strID);
          }
        }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    return strID;
  }
  
  /**
   * Holds the error resource ID left by the most recent getNotePlainText, getNotePlainTextEx or
   * getNoteTextEditable call. fetchNotePictures, fetchNoteLinks and fetchNoteFormatting also set
   * it on failure.
   */
  public int getLastNoteTextError()
  {
    return mNoteError;
  }

	/**
	 * Replaces a note's formatting, links and images with those parsed from HTML. Clones are
	 * redirected to their source through the document's cached id2clonesrc map, not through the
	 * database. Old rows are removed before parsing, so null or empty HTML leaves the note with no
	 * formatting, links or images. This method does not change note_text itself.
	 */
	public void setNoteTextHtml(String strID, String strHtml)
	{
    if(!isOpen()) {
      LogBuffer.getInstance().Err(TAG, "setNoteText: db not open");
      return;
    }
    
    if(strID == null) {
      LogBuffer.getInstance().Err(TAG, "setNoteText: invalid ID");
      return;
    }
      
    LogBuffer.getInstance().Log(TAG, "setNoteText (" + strID + "), len=" + (strHtml != null ? strHtml.length() : 0));

    // clone source ID
    final String strCloneSrcID = mDoc.id2clonesrc.get(strID);
    if(strCloneSrcID != null && !strCloneSrcID.equalsIgnoreCase(""))
      strID = strCloneSrcID;
    
    transactionBegin();
    
    long start = System.currentTimeMillis();
    
    // delete any existing formatting
    try {
      Stmt stmt = db1.prepare("DELETE FROM formatting WHERE note_id=?");
      stmt.bind(1, strID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    // delete any existing links
    try {
      Stmt stmt = db1.prepare("DELETE FROM links WHERE note_id=?");
      stmt.bind(1, strID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    // delete any existing images
    try {
      Stmt stmt = db1.prepare("DELETE FROM images WHERE note_id=?");
      stmt.bind(1, strID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    long end = System.currentTimeMillis();
    LogBuffer.getInstance().Log(TAG, "SetNote - delete part done in: " + (end - start) + " msec");
    
    // The early return commits first, so nTransactionDepth drops back to its value before this
    // call.
    if (strHtml == null || strHtml.equals("")) { // Don't try to parse empty html
      transactionCommit();
      return;
    }
    
    // The converter is given this loader and the resolved source ID, so a clone's edit lands on
    // the source note.
    ConverterFromHtml converter = new ConverterFromHtml();
    converter.loader = this;
    converter.setNoteTextHtml(strID, strHtml);      
    
    transactionCommit();            
	}
	
  /**
   * Stores a digest of the note's plain text in notes.hash. insertNote writes "" here,
   * setNoteTextEditable writes NcDocument.hashData of the saved text, and getNoteContentsHashText
   * reads it back.
   */
  public void updateNoteHashTextValue(String strID, String strHash)
  {
    LogBuffer.getInstance().Log(TAG, "updateNoteHashTextValue: ID=" + strID + ", hash=" + strHash);
    
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "updateNoteHashTextValue: invalid database connection");
      return;
    }
    
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET hash=? WHERE note_id=?");
      stmt.bind(1, strHash);
      stmt.bind(2, strID);      
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "updateNoteHashTextValue: error 2");
    }  
  }
  
  /**
   * Stores a digest of the note's HTML in notes.hash_html. setNoteTextEditable computes it from
   * getNoteTextHtml in minimal form, and getNoteContentsHash reads it back.
   */
  public void updateNoteHashHtmlValue(String strID, String strHash)
  {
    LogBuffer.getInstance().Log(TAG, "updateNoteHashHtmlValue: ID=" + strID + ", hash=" + strHash);
    
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "updateNoteHashHtmlValue: invalid database connection");
      return;
    }
    
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET hash_html=? WHERE note_id=?");
      stmt.bind(1, strHash);
      stmt.bind(2, strID);      
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "updateNoteHashHtmlValue: error 2");
    }  
  }

  /**
   * Sets date_created to a value supplied by the caller. nTime must be non-null because it is
   * unboxed for binding. Unlike updateNoteModifiedDate, this leaves the document cache alone.
   */
  public void updateNoteCreatedDate(String strID, Long nTime)
  {
    LogBuffer.getInstance().Log(TAG, "updateNoteCreatedDate: ID=" + strID + ", time=" + nTime);
    
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "updateNoteCreatedDate: invalid database connection");
      return;
    }
    
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET date_created=? WHERE note_id=?");
      stmt.bind(1, nTime.longValue());
      stmt.bind(2, strID);      
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "updateNoteCreatedDate: error 2");
    }  
  }
  
  /**
   * Writes date_modified and then refreshes id2modified in the attached document. The cache is
   * updated after the write attempt whatever its outcome. nTime must be non-null.
   */
  public void updateNoteModifiedDate(String strID, Long nTime)
  {
    LogBuffer.getInstance().Log(TAG, "updateNoteModifiedDate: ID=" + strID + ", time=" + nTime);
    
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "updateNoteModifiedDate: invalid database connection");
      return;
    }
    
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET date_modified=? WHERE note_id=?");
      stmt.bind(1, nTime.longValue());
      stmt.bind(2, strID);      
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "updateNoteModifiedDate: error 2");
    }
    
    // refresh cached note date in the document
    if( null != mDoc)
    {
      mDoc.id2modified.remove(strID);
      mDoc.id2modified.put(strID, nTime);      
    }
  }
	
	/**
	 * Uses the current time in whole seconds since the epoch, the same unit insertNote and the
	 * attachment code use. For example, 12,345 ms becomes 12.
	 */
	public void updateNoteModifiedDate(String strID)
	{
	  Long nTimeNow = System.currentTimeMillis() / 1000;
	  updateNoteModifiedDate(strID, nTimeNow);
	}

	/**
	 * Creates an empty note and places it as child nSiblingIdx of strPID. It returns false if
	 * either the notes insert or the notes_tree insert fails. Siblings at or after the target
	 * position move down one place first: with children at 0, 1 and 2 and an insert at 1, the old
	 * 1 and 2 become 2 and 3 and the new note takes 1. Both hash columns are reset to "" at the
	 * end.
	 */
	public boolean insertNote(String strID, String strPID, int nSiblingIdx)
	{
    LogBuffer.getInstance().Log(TAG, "insertNote: ID=" + strID + " PID=" + strPID + " SIB=" + nSiblingIdx);

    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "insertNote: invalid database connection");
      return false;
    }
    
		// put into notes table
    try {
      // Both dates start from the same seconds value.
      final Long nTimeNow = System.currentTimeMillis() / 1000;
      
      Stmt stmt = db1.prepare("INSERT INTO notes " +
          "(note_id, note_title, is_finished, date_created, date_modified) " +
          "VALUES (?, ?, ?, ?, ?)");
      stmt.bind(1, strID);
      stmt.bind(2, "");
      // is_finished is NOT NULL in the schema, so it must be supplied here. The title starts
      // empty.
      stmt.bind(3, 0);
      stmt.bind(4, nTimeNow.longValue());
      stmt.bind(5, nTimeNow.longValue());
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "insertNote: error 2");
      return false;
    }
    
    // a negative position appends the note to its parent's children
    if(nSiblingIdx < 0) {
      try {
        // When positions run 0..n-1 without gaps, the count of current children is the first free
        // position.
        Stmt stmt = db1.prepare("SELECT count(*) FROM notes_tree WHERE note_pid=?");
        stmt.bind(1, strPID);
        if(stmt.step())
          nSiblingIdx = stmt.column_int(0);
        stmt.close();
      } catch (sqlite3.Exception e) {
        e.printStackTrace();
      }
    }
    
	  // make room for new entry
	  try {
	    // Locks this loader object while the statement runs, so another thread entering any
	    // synchronized block on it waits. The SQL transaction is separate from this lock.
	    synchronized (this) {
      Stmt stmt = db1.prepare("UPDATE notes_tree SET note_pos=note_pos+1 "+
          "WHERE note_pid=? AND note_pos>=? AND note_id <> ?");
      stmt.bind(1, strPID);
      stmt.bind(2, nSiblingIdx);
      // Excluding strID keeps a row already carrying this ID from being shifted by its own insert.
      stmt.bind(3, strID);
      stmt.step();
      stmt.close();
      }
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Log(TAG, "insertNote: error 3");
    }    
	  
		// insert into notes tree
	  try {
	    synchronized (this) {
	      Stmt stmt = db1.prepare("INSERT INTO notes_tree " +
          "(note_id, note_pid, note_pos) VALUES (?, ?, ?)");
      stmt.bind(1, strID);
      stmt.bind(2, strPID);
      stmt.bind(3, nSiblingIdx);
      stmt.step();
      stmt.close();
      }
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "Error inserting note info in notes_tree (2)");
      return false;
    }
    
    // update hashes
    updateNoteHashTextValue(strID, "");
    updateNoteHashHtmlValue(strID, "");
    
    return true;
	}
	
	/**
	 * Opens an SQL transaction on the outermost call and counts nested calls, so callers can wrap
	 * work that itself calls transactionBegin. Each call must be matched by transactionCommit. If
	 * BEGIN throws, the exception is printed before the depth is incremented.
	 */
	public void transactionBegin()
	{
	  if(!isOpen())
	    return;
	  
	  try {
  	  if(nTransactionDepth == 0) {
  
  	    synchronized (this) {      
      Stmt stmt = db1.prepare("BEGIN TRANSACTION");
      stmt.step();
      stmt.close();
  	    } 
  	  }
    nTransactionDepth++;
	  } catch (sqlite3.Exception e) {
	    e.printStackTrace();
	  }
	}
	
  /**
   * Decrements the depth and issues COMMIT when it reaches 0. An unmatched commit makes the depth
   * negative, which is logged. COMMIT runs only when the count lands exactly on 0.
   */
  public void transactionCommit()
  {
    if(!isOpen())
      return;
    
    try {
    nTransactionDepth--;
    
    if(nTransactionDepth < 0)
        LogBuffer.getInstance().Err(TAG, "Commit to transaction not started!!!");
    
    if(nTransactionDepth == 0) {

      synchronized (this) {    
		Stmt stmt = db1.prepare("COMMIT TRANSACTION");
		stmt.step();
		stmt.close();
      }       
    }      
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
  }
	
  // delete selected note	
  public void deleteNote(String strID, String strPID, int nSiblingIdx)
  {
    // Removes the note's rows from notes, notes_tree and each per-note table keyed by its ID,
    // closes the gap among its former siblings, and records the ID in deletions for
    // checkNoteDeleted. Child notes' rows are keyed by their own IDs and are left in place. All
    // statements run under one lock on this object, and the first one that throws skips the rest.
    if(!isOpen())
      return;
    if(strID == null)
      return;
    
    try {
      
    synchronized (this) {      
        
    Stmt stmt = db1.prepare("DELETE FROM notes WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    stmt = db1.prepare("DELETE FROM notes_tree WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    stmt = db1.prepare("DELETE FROM custom_properties WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    stmt = db1.prepare("DELETE FROM tags_notes WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    stmt = db1.prepare("DELETE FROM attachments WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    stmt = db1.prepare("DELETE FROM images WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    stmt = db1.prepare("DELETE FROM formatting WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    stmt = db1.prepare("DELETE FROM links WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();

    stmt = db1.prepare("DELETE FROM tasks WHERE note_id=?");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();
    
    // adjust child positions
    stmt = db1.prepare("UPDATE notes_tree SET note_pos=note_pos-1 WHERE note_pid=? AND note_pos>=?");
    // nSiblingIdx must be the deleted note's former position. Its own row is already gone, so
    // siblings at or after that position move up one: deleting position 1 of 0..3 turns 2 and 3
    // into 1 and 2.
    stmt.bind(1, strPID);
    stmt.bind(2, nSiblingIdx);
    stmt.step();
    stmt.close();
    
    // deletions.note_id is UNIQUE, so recording the same ID twice makes this last insert fail. The
    // deletes above have already run by then.
    stmt = db1.prepare("INSERT INTO deletions (note_id) VALUES(?)");
    stmt.bind(1, strID);
    stmt.step();
    stmt.close();      
    
      }
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }    
  }
  
  /**
   * Writes the title and then stamps the modified date, whether or not the update succeeded.
   */
  public void setNoteTitle(String strID, String strTitle)
  {
    if(!isOpen())
      return;
    
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET note_title=? WHERE note_id=?");
      stmt.bind(1, strTitle);
      stmt.bind(2, strID);      
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    updateNoteModifiedDate(strID);
  }
  
  
  /**
   * Returns every tag name in the tags table in sorted order, including names that no note links
   * to any more. An error returns the names read so far.
   */
  public ArrayList<String> getAllTags()
  {
    ArrayList<String> result  = new ArrayList<String>();
    
    try {
      
      Stmt stmt = db1.prepare("select distinct tag_name from tags ORDER BY tag_name");
      while (stmt.step()) {
        final String strTag = stmt.column_string(0);
        result.add(strTag);
      }
      stmt.close(); 
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * Returns the tags attached to one note through the tags_notes join, sorted and without
   * duplicates.
   */
  public ArrayList<String> getNoteTags(String strID)
  {
    ArrayList<String> result  = new ArrayList<String>();
    
    try {
      
      Stmt stmt = db1.prepare("select distinct tag_name from tags, tags_notes WHERE "+
          "tags.tag_id=tags_notes.tag_id AND tags_notes.note_id=? ORDER BY tag_name");
      stmt.bind(1, strID);
      while (stmt.step()) {
        final String strTag = stmt.column_string(0);
        result.add(strTag);
      }
      stmt.close(); 
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * Returns the IDs of notes linked to the tag name. There is no DISTINCT, so a note linked twice
   * appears twice.
   */
  public ArrayList<String> listNotesByTag(String strTag)
  {
    ArrayList<String> result  = new ArrayList<String>();
    
    try {
      
      Stmt stmt = db1.prepare("select tags_notes.note_id from tags, tags_notes WHERE "+
          "tags.tag_id=tags_notes.tag_id AND tags.tag_name=?");
      stmt.bind(1, strTag);
      while (stmt.step()) {
        final String strID = stmt.column_string(0);
        result.add(strID);
      }
      stmt.close(); 
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * Copies the parent and sibling index already stored in mDoc's id2pid and id2sib into
   * notes_tree, so callers must update those maps first. id2sib must contain the ID, because its
   * value is unboxed to long. Other siblings are not renumbered here; reorderBranchNotes does that
   * for a whole list.
   */
  public void updateNotePos(String strID)
  {
    final String parent  = mDoc.id2pid.get(strID);
    final long sib    = mDoc.id2sib.get(strID);
    
    LogBuffer.getInstance().Log(TAG, "updateNotePos for note: " + strID + " (new parent=" + parent + ", new sib=" + sib + ")");
    
    try {
      synchronized (this) {
      Stmt stmt = db1.prepare("UPDATE notes_tree SET note_pid=?, note_pos=? WHERE note_id=?");
      stmt.bind(1, parent);
      stmt.bind(2, sib);
      stmt.bind(3, strID);
      stmt.step();
      stmt.close();
      }
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
  }
    
	//---------------------------------------------------------------
	// helper
	//---------------------------------------------------------------
	
	private static boolean copyfile(String srFile, String dtFile){
	    // Copies the source into the destination byte for byte in 1 KB chunks, creating or
	    // truncating the destination. try-with-resources closes both streams on every path. A
	    // missing source, an unwritable destination or a read error is logged and returns false.
	    File f1 = new File(srFile);
	    File f2 = new File(dtFile);
	    //For Overwrite the file.
	    try(InputStream in = new FileInputStream(f1); OutputStream out = new FileOutputStream(f2)){
	      byte[] buf = new byte[1024];
	      int len;
	      while ((len = in.read(buf)) > 0){
	        out.write(buf, 0, len);
	      }
	      return true;
	    }
	    catch(FileNotFoundException ex){
	      LogBuffer.getInstance().Err(TAG, ex.getMessage() + " in the specified directory.");
	      return false;
	    }
	    catch(IOException e){
          LogBuffer.getInstance().Err(TAG, e.getMessage());     
	      return false;
	    }
	  }

	/**
	 * Stores the expanded flag as 1 or 0 in notes_tree; loadTree reads it back into id2expanded.
	 */
	@Override
	public void updateNoteExpanded(String strNoteID, boolean bExpanded) 
	{
	  LogBuffer.getInstance().Log(TAG, "Update note expanded, ID= " + strNoteID + " expand=" + bExpanded);
	  
	  try {
	    synchronized (this) {
	      Stmt stmt = db1.prepare("UPDATE notes_tree SET is_expanded=? WHERE note_id=?");
	      stmt.bind(1, (bExpanded ? 1 : 0));
	      stmt.bind(2, strNoteID);
	      stmt.step();
	      stmt.close();
      
	    }
	  } catch (sqlite3.Exception e) {
	    e.printStackTrace();
	  }   
	}
	
  /**
   * Decides whether two HTML versions of a note hold the same content. Identical strings, or two
   * nulls, are equal at once. If only one is null, they differ. Otherwise the plain texts are
   * compared, and if they match, the tag lists from parseHtmlTags must agree in count, offset and
   * tag text. Example: "<b>ab</b>c" and "<b>a</b>bc" share the plain text "abc", but their closing
   * tags sit at offsets 2 and 1, so they are not equal.
   */
  public boolean getNotesEqual(String strHtml1, String strHtml2)
  {
    // check if strings are equal... else do not bother ...
    boolean bModified = false;
    
    if(strHtml1 == null && strHtml2 != null)
      bModified = true;
    else if(strHtml1 != null && strHtml2 == null)
      bModified = true;
    else if(strHtml1 != null && !strHtml1.contentEquals(strHtml2))
      bModified = true;
    
    // if modified check plain text ...
    if(bModified && strHtml2 != null && strHtml1 != null )  
    {
      final String strText1 = getPlainText(strHtml1);
      final String strText2 = getPlainText(strHtml2);
      
      if((strText1 == null && strText2 != null) ||
          (strText1 != null && strText2 == null) ||
          !strText1.contentEquals(strText2))
      {
        LogBuffer.getInstance().Log(TAG, "Note contents modified (plain text part changed)");
      }
      else // check if format tag list is equal, would catch attachments deleted/added or table colspans changes
      {
        ArrayList<NcFmtSpan> lstTagSpans1 = new ArrayList<NcFmtSpan>();
        ArrayList<NcFmtSpan> lstTagSpans2 = new ArrayList<NcFmtSpan>();        

        parseHtmlTags(strHtml1, lstTagSpans1);
        parseHtmlTags(strHtml2, lstTagSpans2);

        final int nSize1 = lstTagSpans1.size();
        final int nSize2 = lstTagSpans2.size();
        
        if(nSize1 != nSize2) {        
          LogBuffer.getInstance().Log(TAG, "Note contents modified (format list difference: ");
          LogBuffer.getInstance().Log(TAG, "Old fmt tags size=" +nSize1);
          LogBuffer.getInstance().Log(TAG, "New fmt tags size=" +nSize2);
          return false;
        }        

        for(int i = 0; i < nSize1; i++) {

          if(
              (lstTagSpans1.get(i).nOffset != lstTagSpans2.get(i).nOffset) ||
              (!lstTagSpans1.get(i).strData.contentEquals(lstTagSpans2.get(i).strData)))
          {
            LogBuffer.getInstance().Log(TAG, "Note contents modified (tag difference at idx=" + i + "): " );
            LogBuffer.getInstance().Log(TAG, "Old fmt tag (offset="+lstTagSpans1.get(i).nOffset+")="+ lstTagSpans1.get(i).strData);
            LogBuffer.getInstance().Log(TAG, "New fmt tag (offset="+lstTagSpans2.get(i).nOffset+")="+ lstTagSpans2.get(i).strData);
            return false;
          }
        }
        // tag lists are equal
        return true;
      }
      // Reached only when the plain texts differ.
      return false;
    }

    // Both null gives true; exactly one null gives false.
    return !bModified;
  }
	
  /**
   * Strips tags from HTML, unescaping the text between them with HtmlParser.UnescapeFromHtml. It
   * writes a newline for each tag whose whole content is br, div, p or br\ in any case, such as
   * "<BR>" or "<p>". Closing tags like "</p>" and tags with attributes add nothing. For
   * entity-free input "Hi<br>there<b>!</b>", the result is "Hi", a newline, then "there!". A '<'
   * with no later '>' is dropped and scanning continues after it.
   */
  public String getPlainText(String strHtml)
  {
    StringBuilder sb = new StringBuilder(strHtml.length());
    int nStart = 0;
    int nEnd = 0;
    
    // iterate over tag list
    for(;;) {
      
      // find tag start
      int nPos = strHtml.indexOf('<', nStart);
      if(nPos < 0)
        break;        

      String strTxt = strHtml.substring(nStart, nPos);
      strTxt = HtmlParser.UnescapeFromHtml(strTxt);
      sb.append(strTxt);

      nEnd = strHtml.indexOf('>', nPos);
      if(nEnd > 0) {
        final String strTagHtml = strHtml.substring(nPos+1, nEnd);

        if(strTagHtml.equalsIgnoreCase("br") ||
            strTagHtml.equalsIgnoreCase("div") ||
            strTagHtml.equalsIgnoreCase("br\\") ||
            strTagHtml.equalsIgnoreCase("p"))
          sb.append("\n");

        nPos = nEnd;
      }

      nStart = nPos + 1;
    }

    // append remaining text
    sb.append(HtmlParser.UnescapeFromHtml(strHtml.substring(nStart)));

    return sb.toString();
  }
  
  /**
   * Walks the HTML the same way getPlainText does but only counts characters, recording every
   * other tag with the plain-text offset where it occurs. The line-break tags br, div, p and br\
   * add one to the count and are not recorded, which matches the newline getPlainText writes for
   * them. For "ab<b>c</b>", the list is "b" at 2 and "/b" at 3, each with nLen 0.
   */
  public void parseHtmlTags(String strHtml, ArrayList<NcFmtSpan> lstTagSpans)
  {
    int nStart = 0;
    int nEnd = 0;
    int nPlainTextLen = 0;
    
    // iterate over tag list
    for(;;) {
      
      // find tag start
      int nPos = strHtml.indexOf('<', nStart);
      if(nPos < 0)
        break;        

      final String strTxt = strHtml.substring(nStart, nPos);
      // Text is counted after unescaping, so an entity adds the length of its unescaped text. This
      // keeps offsets aligned with getPlainText's output.
      nPlainTextLen += HtmlParser.UnescapeFromHtml(strTxt).length();

      nEnd = strHtml.indexOf('>', nPos);
      if(nEnd > 0) {
        final String strTagHtml = strHtml.substring(nPos+1, nEnd);

        if(strTagHtml.equalsIgnoreCase("br") ||
            strTagHtml.equalsIgnoreCase("div") ||
            strTagHtml.equalsIgnoreCase("br\\") ||
            strTagHtml.equalsIgnoreCase("p")) {

          nPlainTextLen++;
        }
        else {                
          NcFmtSpan info = new NcFmtSpan();

          info.nOffset    = nPlainTextLen;
          info.strData    = strTagHtml;

          lstTagSpans.add(info);
        }

        nPos = nEnd;
      }

      nStart = nPos + 1;
    }
  }

  /**
   * Returns the product of the document's scale factor and the user's scale factor. It converts
   * between stored font sizes and widget text sizes.
   */
  public float totalFontScaleFactor()
  {
    return mDoc.mScaleFactor * mDoc.mUserScaleFactor;
  }
  
  /**
   * Rounds up after scaling: size 11 with factor 1.5 gives 16.5 and then 17.
   */
  public static int scaleFontToWidget(int nFontSize, float fontScaleFactor)
  {
    int nSize = (int) Math.ceil((double) nFontSize * fontScaleFactor);  
    LogBuffer.getInstance().Log(TAG, "Font encoded from size: " + nFontSize + " to screen size: " + nSize);
    
    return nSize;
  }
  
  /**
   * Reverses scaleFontToWidget, rounding down, so a size survives the round trip: 17 / 1.5 =
   * 11.33, which floors back to 11. A total factor of 0 divides to infinity, and the int cast
   * turns that into Integer.MAX_VALUE.
   */
  public int scaleFontFromWidget(int nFontSize)
  {
    int nSize = (int) Math.floor((double) nFontSize / totalFontScaleFactor());
    LogBuffer.getInstance().Log(TAG, "Font encoded from screen size: " + nFontSize + " to size: " + nSize);
    return nSize;
  }
  
  /**
   * Reads is_readonly as written by setDocumentReadOnly ("1" or "0"). A missing option means the
   * document is writable.
   */
  protected Boolean LoadDocumentReadOnly()
  {
    Boolean bReadOnly = false;
    
    Long lRes  = readDocumentOptionLong("is_readonly");
    if(lRes != null)
    {
      bReadOnly = lRes > 0 ? true: false;          
    }
    
    return bReadOnly;
  }  
	
  /**
   * Returns the document UID written by GenerateUID, or null if none was written.
   */
  protected String LoadUID()
  {
    return readDocumentOption("doc_UID");
  }
  
  /**
   * Returns the title saved by setDocumentTitle, or null if none was saved.
   */
  protected String LoadDocTitle()
  {
    return readDocumentOption("doc_title");
  }
  	
  /**
   * Returns metadata for each attachment of the note in note_pos order, without the data bytes;
   * getAttachmentData fetches those by att_id. An error returns the entries read so far.
   */
  public ArrayList<NcAtt> getAttachmentList(String strNoteID)
  {
    ArrayList<NcAtt> lstAttachments = new ArrayList<NcAtt>();
    try {
      
      
      Stmt stmt = db1.prepare("SELECT att_id, att_title, att_size, hash, date_created, att_code FROM attachments WHERE note_id=? ORDER BY note_pos");
      stmt.bind(1, strNoteID);
      
      while (stmt.step()) {
        NcAtt info = new NcAtt();
        info.nID       = stmt.column_long(0);
        info.strName   = stmt.column_string(1); 
        info.nSize     = stmt.column_int(2);
        info.strHash   = stmt.column_string(3);
        info.nCreated  = stmt.column_long(4);
        info.strCode   = stmt.column_string(5);
        
        lstAttachments.add(info);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "Failed to fetch att info");
    }
    
    return lstAttachments;
  }
  
  /**
   * Returns -1 when the query fails, so callers that use the result as a position get a negative
   * value.
   */
  public long getAttachmentCount(String strNoteID)
  {
    long lPos = -1;
    try {  
      Stmt stmt = db1.prepare("SELECT count(*) FROM attachments WHERE note_id=?");
      stmt.bind(1, strNoteID);
      if(stmt.step())
        lPos = stmt.column_long(0);
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    return lPos;
  }
  
  /**
   * Attachments at or after nPos shift down one before the new row is inserted: inserting at 1
   * among positions 0, 1 and 2 moves the old 1 and 2 to 2 and 3. Unlike deleteAttachment, this
   * leaves the note's modified date alone.
   */
  public void addAttachment(String strNoteID, NcAtt att, int nPos, byte[] data)
  {
    // update hash if not provided
    if(att.strHash == null)
      att.strHash = NcDocument.hashData(data);
    
    // append to last pos if no pos provided
    if(nPos < 0)
      nPos        = (int)getAttachmentCount(strNoteID);      
  
    LogBuffer.getInstance().Log(TAG, "Insert attachment:" + att.strCode + 
        ", title=" + att.strName + ", pos=" + nPos + "\n");
    
    // make room for new entry
    try {
      Stmt stmt = db1.prepare("UPDATE attachments SET note_pos=note_pos+1 "+
          "WHERE note_id=? AND note_pos>=?");
      stmt.bind(1, strNoteID);
      stmt.bind(2, nPos);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
  
    try {

      // att_size comes from att.nSize, not from data.length, so callers must set it.
      Stmt stmt = db1.prepare("INSERT INTO attachments "+
        "(att_title, att_size, att_data, hash, note_id, note_pos, date_created, att_code) " +
        "VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
      stmt.bind(1, att.strName);
      stmt.bind(2, att.nSize);
      stmt.bind(3, data);
      stmt.bind(4, att.strHash);
      stmt.bind(5, strNoteID);
      stmt.bind(6, nPos);
      stmt.bind(7, att.nCreated);
      stmt.bind(8, att.strCode);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads the file into memory and appends it as a new attachment named after the file. The
   * attachment gets a fresh code from NcDocument.generateNewID and a creation time in seconds. The
   * buffer is sized by available() and filled by a single read. A missing or unreadable file
   * returns without inserting anything. The file length is cast to int for att_size.
   */
  public void addAttachment(String strNoteID, String strFile)
  {
    File file = new File(strFile);
    
    String strTitle = file.getName();
    long nSize = file.length();
    // Taken before the file is read, and passed on as the append position.
    long lPos = getAttachmentCount(strNoteID);
    
    // load attachment data from file
    FileInputStream fileInputStream=null;
    byte[] data = null;
    
    try {     
      fileInputStream = new FileInputStream(file);
      data = new byte[fileInputStream.available()];
      fileInputStream.read(data);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    } catch(IOException e) {
      e.printStackTrace();
      return;
    } finally {
      // The finally block closes the stream on success and on both early returns.
      if(fileInputStream != null)
        try {
            fileInputStream.close();
            fileInputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    NcAtt att     = new NcAtt();
    
    att.strName   = strTitle;
    att.nSize     = (int)nSize;
    att.strHash   = null;        
    att.nCreated  = System.currentTimeMillis() / 1000;
    att.strCode   = NcDocument.generateNewID();
    
    // add attachment
    addAttachment(strNoteID, att, (int)lPos, data);
  }
  
  // delete attachment, return its position
  public long deleteAttachment(String strNoteID, NcAtt att)
  {
    // Looks up the attachment's position by att_id, deletes the row, closes the gap, records
    // att_code in deletions_attachments and stamps the note as modified. The shift uses > because
    // the deleted row is already gone: deleting position 1 of 0..3 turns 2 and 3 into 1 and 2.
    // Returns -1 when no row matches the ID.
    long nPos = -1;
    // fetch pos
    try {  
      Stmt stmt = db1.prepare("SELECT note_pos FROM attachments WHERE att_id=?");
      stmt.bind(1, att.nID);
      if(stmt.step())
        nPos = stmt.column_int(0);
      stmt.close();
      
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }     
    
    LogBuffer.getInstance().Log(TAG, "Delete attachment:" + att.strCode + ", title=" + att.strName + "id="+ att.nID  + "\n");
    
    // delete attachment
    try {
      Stmt stmt = db1.prepare("DELETE FROM attachments WHERE att_id=?");
      stmt.bind(1, att.nID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    // reduce positions of all "below" files
    try {
      Stmt stmt = db1.prepare("UPDATE attachments SET note_pos=note_pos-1 "+
        "WHERE note_id=? AND note_pos>?");

      stmt.bind(1, strNoteID);
      stmt.bind(2, nPos);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }     
    
    
    // add delete attachment tag
    try {
      Stmt stmt = db1.prepare("INSERT INTO deletions_attachments (att_code) VALUES (?)");
      stmt.bind(1, att.strCode);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    // set modified date
    updateNoteModifiedDate(strNoteID);
    
    return nPos;
  }
  
  /**
   * Returns the BLOB for att.nID, or null when no row matches or the query fails.
   */
  public byte[] getAttachmentData(NcAtt att)
  {
    byte[] data = null;
    
    try {
      Stmt stmt = db1.prepare("SELECT att_data FROM attachments WHERE att_id=?");
      stmt.bind(1, att.nID);
      if(stmt.step()) {
        data   = stmt.column_bytes(0);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "Failed to fetch att info");
    }
    
    return data;
  }
  
  /**
   * Writes one formatting row for the given tag code and offset. Codes that are not positive,
   * including nFmt_None, are ignored. strValue is bound as text to fmt_value.
   */
  public void insertFormattingTag(String strID, int nFmtStartTag, int nOffset, String strColor, String strFont, String strValue)
  {
    if(nFmtStartTag > 0) {
      try {
        Stmt stmt = db1.prepare("INSERT INTO formatting "+
            "(note_id, fmt_tag, note_offset, fmt_color, fmt_font, fmt_value) VALUES(?, ?, ?, ?, ?, ?)");
        stmt.bind(1, strID);
        stmt.bind(2, nFmtStartTag);
        stmt.bind(3, nOffset);
        stmt.bind(4, strColor);
        stmt.bind(5, strFont);
        stmt.bind(6, strValue);
        stmt.step();
        stmt.close();
      } catch (sqlite3.Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * One tag to be placed into text. nOffset is a character offset and strData the tag markup. nLen
   * is the number of characters the tag covers: the link text length in fetchNoteLinks, 1 for a
   * bullet line begin in fetchNoteFormatting, and otherwise 0.
   */
  class NcFmtSpan {
    public int nOffset   = 0;
    public int nLen      = 0;
    public String strData= null;
  }
  
  /**
   * Picture record kept in the current note's pics list. nOffset is the placeholder position in
   * editor text and nID is images.image_id. setNoteTextEditable deletes the rows of entries with
   * bRemove set and rewrites the offsets of entries with bMoved set. picture, bIsPng and strTitle
   * carry the data when fetchNotePictures encodes a picture.
   */
  public class NcPic {    
    public int nID          = 0;
    public long nOffset     = 0;
    public byte[] picture   = null;
    public boolean bIsPng   = false;
    public String strTitle  = "";
    public boolean bRemove  = false;
    public boolean bMoved   = false;
  }
  
  /**
   * Maps HTML entity names, written without the & and ;, to their characters. The map is wrapped
   * unmodifiable, so the shared static copy cannot be changed after class initialization.
   */
  static private Map<String, String> createHtmlUnescapeMap()
  {
    final Map<String, String> result = new HashMap<String, String>();

    result.put("amp", "&"); // ampersand
    result.put("lt", "<");  // lower than
    result.put("gt", ">");  // greater than
    result.put("quot", "\""); // double quote
    result.put("apos", "'"); // quote
    result.put("nbsp", " "); // non-breaking space
    result.put("iexcl", "\u00A1"); // inverted exclamation mark
    result.put("cent", "\u00A2"); // cent sign
    result.put("pound", "\u00A3"); // pound sterling sign
    result.put("curren", "\u00A4"); // general currency sign
    result.put("yen", "\u00A5"); // yen sign
    result.put("brvbar", "\u00A6"); // broken (vertical) bar
    result.put("sect", "\u00A7"); // section sign
    result.put("uml", "\u00A8"); // umlaut (dieresis)
    result.put("copy", "\u00A9"); // copyright sign
    result.put("ordf", "\u00AA"); // ordinal indicator, feminine
    result.put("laquo", "\u00AB"); // angle quotation mark, left
    result.put("not", "\u00AC"); // not sign
    result.put("shy", "\u00AD"); // soft hyphen
    result.put("reg", "\u00AE"); // registered sign
    result.put("macr", "\u00AF"); // macron
    result.put("deg", "\u00B0"); // degree sign
    result.put("plusmn", "\u00B1"); // plus-or-minus sign
    result.put("sup2", "\u00B2"); // superscript two
    result.put("sup3", "\u00B3"); // superscript three
    result.put("acute", "\u00B4"); // acute accent
    result.put("micro", "\u00B5"); // micro sign
    result.put("para", "\u00B6"); // pilcrow (paragraph sign)
    result.put("middot", "\u00B7"); // middle dot
    result.put("cedil", "\u00B8"); // cedilla
    result.put("sup1", "\u00B9"); // superscript one
    result.put("ordm", "\u00BA"); // ordinal indicator, masculine
    result.put("raquo", "\u00BB"); // angle quotation mark, right
    result.put("frac14", "\u00BC"); // fraction one-quarter
    result.put("frac12", "\u00BD"); // fraction one-half
    result.put("frac34", "\u00BE"); // fraction three-quarters
    result.put("iquest", "\u00BF"); // inverted question mark
    result.put("Agrave", "\u00C0"); // capital a, grave accent
    result.put("Aacute", "\u00C1"); // capital a, acute accent
    result.put("Acirc", "\u00C2"); // capital a, circumflex accent
    result.put("Atilde", "\u00C3"); // capital a, tilde
    result.put("Auml", "\u00C4"); // capital a, dieresis or umlaut mark
    result.put("Aring", "\u00C5"); // capital a, ring
    result.put("AElig", "\u00C6"); // capital ae
    result.put("Ccedil", "\u00C7"); // capital c, cedilla
    result.put("Egrave", "\u00C8"); // capital e, grave accent
    result.put("Eacute", "\u00C9"); // capital e, acute accent
    result.put("Ecirc", "\u00CA"); // capital e, circumflex accent
    result.put("Euml", "\u00CB"); // capital e, dieresis or umlaut mark
    result.put("Igrave", "\u00CC"); // capital i, grave accent
    result.put("Iacute", "\u00CD"); // capital i, acute accent
    result.put("Icirc", "\u00CE"); // capital i, circumflex accent
    result.put("Iuml", "\u00CF"); // capital i, dieresis or umlaut mark
    result.put("ETH", "\u00D0"); // capital eth, Icelandic
    result.put("Ntilde", "\u00D1"); // capital n, tilde
    result.put("Ograve", "\u00D2"); // capital o, grave accent
    result.put("Oacute", "\u00D3"); // capital o, acute accent
    result.put("Ocirc", "\u00D4"); // capital o, circumflex accent
    result.put("Otilde", "\u00D5"); // capital o, tilde
    result.put("Ouml", "\u00D6"); // capital o, dieresis or umlaut mark
    result.put("times", "\u00D7"); // multiply sign
    result.put("Oslash", "\u00D8"); // capital o, slash
    result.put("Ugrave", "\u00D9"); // capital u, grave accent
    result.put("Uacute", "\u00DA"); // capital u, acute accent
    result.put("Ucirc", "\u00DB"); // capital u, circumflex accent
    result.put("Uuml", "\u00DC"); // capital u, dieresis or umlaut mark
    result.put("Yacute", "\u00DD"); // capital y, acute accent
    result.put("THORN", "\u00DE"); // capital THORN, Icelandic
    result.put("szlig", "\u00DF"); // small sharp s, German (sz ligature)
    result.put("agrave", "\u00E0"); // small a, grave accent
    result.put("aacute", "\u00E1"); // small a, acute accent
    result.put("acirc", "\u00E2"); // small a, circumflex accent
    result.put("atilde", "\u00E3"); // small a, tilde
    result.put("auml", "\u00E4"); // small a, dieresis or umlaut mark
    result.put("aring", "\u00E5"); // small a, ring
    result.put("aelig", "\u00E6"); // small ae
    result.put("ccedil", "\u00E7"); // small c, cedilla
    result.put("egrave", "\u00E8"); // small e, grave accent
    result.put("eacute", "\u00E9"); // small e, acute accent
    result.put("ecirc", "\u00EA"); // small e, circumflex accent
    result.put("euml", "\u00EB"); // small e, dieresis or umlaut mark
    result.put("igrave", "\u00EC"); // small i, grave accent
    result.put("iacute", "\u00ED"); // small i, acute accent
    result.put("icirc", "\u00EE"); // small i, circumflex accent
    result.put("iuml", "\u00EF"); // small i, dieresis or umlaut mark
    result.put("eth", "\u00F0"); // small eth, Icelandic
    result.put("ntilde", "\u00F1"); // small n, tilde
    result.put("ograve", "\u00F2"); // small o, grave accent
    result.put("oacute", "\u00F3"); // small o, acute accent
    result.put("ocirc", "\u00F4"); // small o, circumflex accent
    result.put("otilde", "\u00F5"); // small o, tilde
    result.put("ouml", "\u00F6"); // small o, dieresis or umlaut mark
    result.put("oslash", "\u00F8"); // small o, slash
    result.put("ugrave", "\u00F9"); // small u, grave accent
    result.put("uacute", "\u00FA"); // small u, acute accent
    result.put("ucirc", "\u00FB"); // small u, circumflex accent
    result.put("uuml", "\u00FC"); // small u, dieresis or umlaut mark
    result.put("yacute", "\u00FD"); // small y, acute accent
    result.put("thorn", "\u00FE"); // small thorn, Icelandic
    result.put("yuml", "\u00FF"); // small y, dieresis or umlaut mark

    result.put("OElig", "\u0152");
    result.put("oelig", "\u0153");
    result.put("Scaron", "\u0160");
    result.put("scaron", "\u0161");
    result.put("Yuml", "\u0178");
    result.put("fnof", "\u0192");
    result.put("circ", "\u02C6");
    result.put("tilde", "\u02DC");

    result.put("Alpha", "\u0391");
    result.put("Beta", "\u0392");
    result.put("Gamma", "\u0393");
    result.put("Delta", "\u0394");
    result.put("Epsilon", "\u0395");
    result.put("Zeta", "\u0396");
    result.put("Eta", "\u0397");
    result.put("Theta", "\u0398");
    result.put("Iota", "\u0399");
    result.put("Kappa", "\u039A");
    result.put("Lambda", "\u039B");
    result.put("Mu", "\u039C");
    result.put("Nu", "\u039D");
    result.put("Xi", "\u039E");
    result.put("Omicron", "\u039F");
    result.put("Pi", "\u03A0");
    result.put("Rho", "\u03A1");
    result.put("Sigma", "\u03A3");
    result.put("Tau", "\u03A4");
    result.put("Upsilon", "\u03A5");
    result.put("Phi", "\u03A6");
    result.put("Chi", "\u03A7");
    result.put("Psi", "\u03A8");
    result.put("Omega", "\u03A9");

    result.put("alpha", "\u03B1");
    result.put("beta", "\u03B2");
    result.put("gamma", "\u03B3");
    result.put("delta", "\u03B4");
    result.put("epsilon", "\u03B5");
    result.put("zeta", "\u03B6");
    result.put("eta", "\u03B7");
    result.put("theta", "\u03B8");
    result.put("iota", "\u03B9");
    result.put("kappa", "\u03BA");
    result.put("lambda", "\u03BB");
    result.put("mu", "\u03BC");
    result.put("nu", "\u03BD");
    result.put("xi", "\u03BE");
    result.put("omicron", "\u03BF");
    result.put("pi", "\u03C0");
    result.put("rho", "\u03C1");
    result.put("sigmaf", "\u03C2");
    result.put("sigma", "\u03C3");
    result.put("tau", "\u03C4");
    result.put("upsilon", "\u03C5");
    result.put("phi", "\u03C6");
    result.put("chi", "\u03C7");
    result.put("psi", "\u03C8");
    result.put("omega", "\u03C9");
    result.put("thetasym", "\u03D1");
    result.put("upsih", "\u03D2");
    result.put("piv", "\u03D6");

    result.put("ensp", "\u2002");
    result.put("emsp", "\u2003");
    result.put("thinsp", "\u2009");
    result.put("ndash", "\u2013");
    result.put("mdash", "\u2014");
    result.put("lsquo", "\u2018");
    result.put("rsquo", "\u2019");
    result.put("sbquo", "\u201A");
    result.put("ldquo", "\u201C");
    result.put("rdquo", "\u201D");
    result.put("bdquo", "\u201E");
    result.put("dagger", "\u2020");
    result.put("Dagger", "\u2021");
    result.put("bull", "\u2022");
    result.put("hellip", "\u2026");
    result.put("permil", "\u2030");
    result.put("lsaquo", "\u2039");
    result.put("rsaquo", "\u203A");
    result.put("euro", "\u20AC");
    result.put("trade", "\u2122");

    result.put("spades", "\u2660");
    result.put("clubs", "\u2663");
    result.put("hearts", "\u2665");
    result.put("diams", "\u2666");
    
    
    return Collections.unmodifiableMap(result);
  } 
  /**
   * Built once, when the class is initialized.
   */
  public static final Map<String, String> mHtmlUnescape = createHtmlUnescapeMap();
  
  /**
   * Counts images whose offset lies in the closed range nStart..nEnd, with both ends included.
   * Returns 0 on error.
   */
  public int getImageCountInRange(String strID, int nStart, int nEnd)
  {
    int nImgCount = 0;
    try {
      Stmt stmt = db1.prepare("SELECT count(*) from images WHERE note_id=? AND note_offset >= ? AND note_offset <= ?" );
      stmt.bind(1, strID);
      stmt.bind(2, nStart);
      stmt.bind(3, nEnd);
      if(stmt.step())
        nImgCount = stmt.column_int(0);
      stmt.close();
    } catch (sqlite3.Exception e) {
      LogBuffer.getInstance().Log(TAG, "Failed to fetch note picture count!");
      e.printStackTrace();
    }     
    
    return nImgCount;
  }
  
  public int textOffsetToViewOffset(String strID, int nOffset)
  {
    return nOffset;
  }
  
  public int viewOffsetToTextOffset(String strID, int nOffset)
  {
    return nOffset;
  }
  
  /**
   * options must hold outWidth and outHeight from an inJustDecodeBounds decode. The method returns
   * the larger of the rounded height and width ratios against the target size, or 1 when the image
   * already fits. Example: 1600x1200 toward 400x300 gives ratios 4 and 4, so 4. BitmapFactory
   * treats inSampleSize as a power of two and rounds other values down.
   */
  public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
  {  
    final int height    = options.outHeight;  
    final int width     = options.outWidth;  
    int inSampleSize    = 1;  
  
    if (height > reqHeight || width > reqWidth) 
    {  
      final int heightRatio   = Math.round((float) height / (float) reqHeight );  
      final int widthRatio    = Math.round((float) width  / (float) reqWidth);  
  
      inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;  
    }  
    return inSampleSize;  
  } 
  
  /**
   * Saves an editor's text and spans for a note. It deletes the note's formatting rows, strips the
   * image placeholders listed in mDoc.mCurNote.pics and stores the remaining plain text. It then
   * writes a begin and an end row for each supported span at the span's editor offsets, replaces
   * the links, applies the pictures' remove and move flags, stores both hashes and stamps the
   * modified date. Formatting offsets stay in editor coordinates; getNoteTextEditable reproduces
   * them by inserting the placeholders again before applying the spans. This method opens no
   * transaction of its own.
   */
  public void setNoteTextEditable(String strID, android.text.Editable editable) 
  {
    if(!isOpen()) 
    {
      LogBuffer.getInstance().Err(TAG, "setNoteTextEditable: db not open");
      return;
    }
    
    if(strID == null) 
    {
      LogBuffer.getInstance().Err(TAG, "setNoteTextEditable: invalid ID");
      return;
    }
  
    // delete any existing formatting
    try {
      Stmt stmt = db1.prepare("DELETE FROM formatting WHERE note_id=?");
      stmt.bind(1, strID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }      
    
    String strPlainText = editable.toString();
    
    LogBuffer.getInstance().Dbg(TAG, "Save raw text (" + strPlainText + ")");
    
    // fix image offsets in plain text
    {
      // assume we always have only 1 space for image
      int nPicCount = mDoc.mCurNote.pics.size();
      // iterate over the pictures
      for(int i = nPicCount -1; i >= 0 ; i--)
      {
        // Walking from the last picture backwards keeps the lower offsets valid while characters
        // are removed. Placeholders at 1 and 3 in "a b cd" are removed at 3 first, giving "a bcd",
        // and then at 1, giving "abcd". The pics list has to be ordered by offset for this to
        // work.
        if(mDoc.mCurNote.pics.get(i).bRemove == false)
        {
          int nOffset   = (int)mDoc.mCurNote.pics.get(i).nOffset;
        
          // An offset at or past the end of the text is logged, and that picture's placeholder is
          // not removed.
          if(nOffset < strPlainText.length())
            strPlainText  = strPlainText.substring(0, nOffset) + strPlainText.substring(nOffset + 1);
          else
          {
            LogBuffer.getInstance().Dbg(TAG, "Error removing space for picture idx: " + i );
            continue;
          }
        }
      }
    }
    
    LogBuffer.getInstance().Dbg(TAG, "Save text (" + strPlainText + ")");
    
    // set formatted note text
    updateNotePlainText(strID, strPlainText);
    
    // store bold and italic formatting
    int nFmtStartTag; 
    int nFmtEndTag;
    
    {
      // Only plain BOLD and ITALIC styles map to tags. BOLD_ITALIC and NORMAL leave the tag at -1,
      // and such spans are not stored.
      StyleSpan ss[] = (StyleSpan[]) editable.getSpans(0, editable.length(), StyleSpan.class);
    
      for (StyleSpan s : ss) {
        nFmtStartTag  = -1;
        nFmtEndTag    = -1;
        
        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
    
        if (s.getStyle()  == Typeface.BOLD) {
          nFmtStartTag 	= nFmt_BoldBegin;
          nFmtEndTag		= nFmt_BoldEnd;
          
          LogBuffer.getInstance().Dbg(TAG, "Store bold, from=" + nStart + ", to=" + nEnd);
        } 
        else if (s.getStyle() == Typeface.ITALIC) 
        {
          nFmtStartTag 	= nFmt_ItalicBegin;
          nFmtEndTag		= nFmt_ItalicEnd;
        }
    
        if(nFmtStartTag >= 0)
        {
          // store formatting tags
          try {
            Stmt stmt = db1.prepare("INSERT INTO formatting "+
                "(note_id, fmt_tag, note_offset) "+
                "VALUES(?, ?, ?)");
            stmt.bind(1, strID);
            stmt.bind(2, nFmtStartTag);
            stmt.bind(3, nStart);
            stmt.step();
            stmt.close();
    
            stmt = db1.prepare("INSERT INTO formatting "+
                "(note_id, fmt_tag, note_offset) "+
                "VALUES(?, ?, ?)");
            stmt.bind(1, strID);
            stmt.bind(2, nFmtEndTag);
            stmt.bind(3, nEnd);
            stmt.step();
            stmt.close();
    
          } catch (sqlite3.Exception e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }          
        }        
      }
    }
    
    // store text color formatting
    {
      ForegroundColorSpan ss[] = (ForegroundColorSpan[]) editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
    
      for (ForegroundColorSpan s : ss) {
        nFmtStartTag  = nFmt_TxtColorBegin;
        nFmtEndTag    = nFmt_TxtColorEnd;

        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
    
        // The alpha byte is dropped and the rest is written as six uppercase hex digits:
        // 0xFF336699 becomes "#336699".
        final int color     = s.getForegroundColor();
        final String strColor   = String.format("#%06X", (0xFFFFFF & color));
    
        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset, fmt_color) "+
              "VALUES(?, ?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.bind(4, strColor);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset, fmt_color) "+
              "VALUES(?, ?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.bind(4, strColor);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }        
      }
    }
    
    // store text background color formatting
    {
      BackgroundColorSpan ss[] = (BackgroundColorSpan[]) editable.getSpans(0, editable.length(), BackgroundColorSpan.class);
    
      for (BackgroundColorSpan s : ss) {
        nFmtStartTag  = nFmt_TxtBkgColorBegin;
        nFmtEndTag    = nFmt_TxtBkgColorEnd;
        
        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
    
        // Uses the same encoding as the text color. On load, parseColor reads it back with white
        // as the fallback.
        final int color     = s.getBackgroundColor();
        final String strColor   = String.format("#%06X", (0xFFFFFF & color));
    
        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset, fmt_color) "+
              "VALUES(?, ?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.bind(4, strColor);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset, fmt_color) "+
              "VALUES(?, ?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.bind(4, strColor);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }            
      }
    }
    
    // store underline formatting
    {
      // Underline and strikethrough ranges, like the style spans, need no color or font columns.
      UnderlineSpan ss[] = (UnderlineSpan[]) editable.getSpans(0, editable.length(), UnderlineSpan.class);
    
      for (UnderlineSpan s : ss) {
        nFmtStartTag  = nFmt_UnderlineBegin;
        nFmtEndTag    = nFmt_UnderlineEnd;

        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
    
        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }            
      }
    }  
    
    // store strikethrough formatting
    {
      StrikethroughSpan ss[] = (StrikethroughSpan[]) editable.getSpans(0, editable.length(), StrikethroughSpan.class);
    
      for (StrikethroughSpan s : ss) {
        nFmtStartTag  = nFmt_StrikeBegin;
        nFmtEndTag    = nFmt_StrikeEnd;

        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
    
        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }              
      }
    }
    
    // store subscript formatting
    {
      // Subscript and superscript spans are stored as plain begin/end pairs with no extra columns.
      SubscriptSpan ss[] = (SubscriptSpan[]) editable.getSpans(0, editable.length(), SubscriptSpan.class);
    
      for (SubscriptSpan s : ss) {
        nFmtStartTag  = nFmt_SubscriptBegin;
        nFmtEndTag    = nFmt_SubscriptEnd;
        
        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);

        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }            
      }
    }
    
    // store superscript formatting
    {
      SuperscriptSpan ss[] = (SuperscriptSpan[]) editable.getSpans(0, editable.length(), SuperscriptSpan.class);
    
      for (SuperscriptSpan s : ss) {
        nFmtStartTag  = nFmt_SuperscriptBegin;
        nFmtEndTag    = nFmt_SuperscriptEnd;

        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
    
        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }           
      }
    }  

    // store font formatting
    {
      // TextAppearanceSpanEx supplies the family, the widget text size and an optional font name.
      // The stored fmt_font is the name, a space and the size converted back to document units,
      // such as "Serif Bold 12". getNoteTextEditable splits that string at the last space.
      TextAppearanceSpanEx ss[] = (TextAppearanceSpanEx[]) editable.getSpans(0, editable.length(), TextAppearanceSpanEx.class);
    
      for (TextAppearanceSpanEx s : ss) {
        nFmtStartTag  = nFmt_FontBegin;
        nFmtEndTag    = nFmt_FontEnd;
        
        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);

        String strFamily = s.getFamily();        
        int nFontSize    = s.getTextSize();        
        
        // get font name
        String strFont    = s.getFontName();
        if(strFont == null)
          strFont = strFamily;
        
        // save font size in points
        nFontSize = scaleFontFromWidget(nFontSize);
        
        LogBuffer.getInstance().Log(TAG, "Write font: " + strFont + ", size=" + nFontSize + ", start=" + nStart + ", end=" + nEnd);
        
        // add font size
        strFont   = strFont + " " + nFontSize;        
    
        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset, fmt_font) "+
              "VALUES(?, ?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.bind(4, strFont);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset, fmt_font) "+
              "VALUES(?, ?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.bind(4, strFont);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }   
      }
    }
    
    // store text alignment formatting
    {
      // ALIGN_OPPOSITE is stored as right and ALIGN_CENTER as center. Anything else, ALIGN_NORMAL
      // included, is stored as left, so no justify rows are written here.
      AlignmentSpan.Standard ss[] = (AlignmentSpan.Standard[]) editable.getSpans(0, editable.length(), AlignmentSpan.Standard.class);
    
      for (AlignmentSpan.Standard s : ss) {
        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
        
        nFmtStartTag  = nFmt_AlignLeftBegin;
        nFmtEndTag    = nFmt_AlignLeftEnd;
        
        if(Layout.Alignment.ALIGN_OPPOSITE == s.getAlignment())
        {
          nFmtStartTag  = nFmt_AlignRightBegin;
          nFmtEndTag    = nFmt_AlignRightEnd;
        }
        else if(Layout.Alignment.ALIGN_CENTER == s.getAlignment())
        {
          nFmtStartTag  = nFmt_AlignCenterBegin;
          nFmtEndTag    = nFmt_AlignCenterEnd;
        }    
    
        // store formatting tags
        try {
          Stmt stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtStartTag);
          stmt.bind(3, nStart);
          stmt.step();
          stmt.close();
    
          stmt = db1.prepare("INSERT INTO formatting "+
              "(note_id, fmt_tag, note_offset) "+
              "VALUES(?, ?, ?)");
          stmt.bind(1, strID);
          stmt.bind(2, nFmtEndTag);
          stmt.bind(3, nEnd);
          stmt.step();
          stmt.close();
    
        } catch (sqlite3.Exception e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }    
      }
    }
    
    // delete any existing links
    try {
      Stmt stmt = db1.prepare("DELETE FROM links WHERE note_id=?");
      stmt.bind(1, strID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }   
    
    // add available link spans
    {
      URLSpan ss[] = (URLSpan[]) editable.getSpans(0, editable.length(), URLSpan.class);
    
      for (URLSpan s : ss) {
        int nStart = editable.getSpanStart(s);
        int nEnd = editable.getSpanEnd(s);
        
        if(nStart == nEnd)
          continue;
    
        // get span text
        final String strText    = editable.toString().substring(nStart, nEnd);
        String strLinkURL       = s.getURL();
        String strNoteID        = "";
        
        // check internal link type ...
        if(strLinkURL.startsWith("internal://"))
        {
          strNoteID   = strLinkURL.substring(new String("internal://").length());
          if(strNoteID.startsWith("#"))
            strNoteID = strNoteID.substring(1);
          strLinkURL  = "";
        }
              
        // store link
        LogBuffer.getInstance().Log(TAG, "Store link, offset=" + nStart + ", text=" + strText + ", URL="+ strLinkURL + ", note=" + strNoteID);

        insertHyperlink(strID, nStart, strText, strLinkURL, strNoteID);
      }
    }
    
    // update list of images
    int nMax = mDoc.mCurNote.pics.size();
    
    // iterate over pictures
    for(int i = nMax -1; i >= 0 ; i--)
    {
      // Iterating backwards lets remove(i) drop entries without skipping any that have not been
      // visited yet. Removed pictures lose their images row; moved ones get their stored offset
      // rewritten from nOffset.
      if(mDoc.mCurNote.pics.get(i).bRemove == true)
      {
        LogBuffer.getInstance().Log(TAG, "Delete image with remove flag set, idx=" + i);
        deleteImage(mDoc.mCurNote.pics.get(i).nID);
        // Delete entry from list
        mDoc.mCurNote.pics.remove(i);
      }
      else if(mDoc.mCurNote.pics.get(i).bMoved)
      {
        LogBuffer.getInstance().Log(TAG, "Update image pos, idx=" + i);
        setImagePos(mDoc.mCurNote.pics.get(i).nID, mDoc.mCurNote.pics.get(i).nOffset);
      }
    }
    
  
    // update Hash
    {
      // The hashes are computed after all writes, because the HTML hash comes from getNoteTextHtml
      // reading back the rows just stored. The text hash covers the plain text without
      // placeholders.
      String strHashTxt = NcDocument.hashData(strPlainText);    
      updateNoteHashTextValue(strID, strHashTxt);
      
      String strHtml = getNoteTextHtml(strID, true);
      String strHashHtml = NcDocument.hashData(strHtml);      
      updateNoteHashHtmlValue(strID, strHashHtml);
    }
    
    updateNoteModifiedDate(strID);
  }
  
  /**
   * Overwrites note_text for the exact ID, with no clone resolution and no update of hashes or the
   * modified date.
   */
  public void updateNotePlainText(String strID, String strPlainText) {
    
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET note_text=? WHERE note_id=?");
      stmt.bind(1, strPlainText);
      stmt.bind(2, strID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Builds the editor text for a note in four steps: the stored plain text, then one placeholder
   * space per image with an ImageSpan, then the formatting spans, then the URL spans. It resets
   * mDoc.mCurNote and refills its pics list with each image's offset and ID, so
   * setNoteTextEditable can later strip and update them. Clones are resolved through the database.
   * Failures leave a resource ID in mNoteError, and image, formatting or link errors still return
   * the text built so far.
   */
  public CharSequence getNoteTextEditable(String strID, boolean bDownscaleImages, boolean bUpscaleImages)
  {
    mNoteError = 0;
    
    if(!isOpen()) 
    {
      mNoteError = R.string.db_invalid_document_state;
      return null;
    }
    
    if(mDoc == null)
    {
      LogBuffer.getInstance().Err(TAG, "getNoteTextEditable: No document set!");
      return null;
    }
    
    if(mDoc.mCurNote == null)
    {
      LogBuffer.getInstance().Err(TAG, "getNoteTextEditable: No document note set!");
      return null;
    }
    
    // Cleared before the text is fetched, so a failed fetch leaves an empty picture list.
    mDoc.mCurNote.clear();
    
    // is this a clone ?
    strID     = getOriginalNoteID(strID);
    
    String strText = fetchNotePlainText(strID);
    if(strText == null) {
      LogBuffer.getInstance().Err(TAG, "getNoteTextEditable: Failed to fetch note text!");
      mNoteError = R.string.db_get_text_failed;
      return null;
    }
    
    SpannableStringBuilder ssb = new SpannableStringBuilder(strText);
    
    // load images
    try {
      Stmt stmt = db1.prepare("SELECT note_offset, image_data, is_png, image_id from images WHERE note_id=? ORDER BY note_offset");
      stmt.bind(1, strID);
      int nPicCounter = -1;
      while (stmt.step()) {
        nPicCounter++;
        final int nOffset       = stmt.column_int(0);
        final byte[] picture    = stmt.column_bytes(1);
        final boolean bIsPng    = stmt.column_int(2) > 0 ? true : false;
        final int nID           = stmt.column_int(3);
        
        // A row without image data still gets a placeholder and a pics entry, so it can be moved
        // or removed like any other image.
        if(picture == null)
        {
          LogBuffer.getInstance().Err(TAG, "Image data is empty!");
          // keep the placeholder character so stored offsets stay valid
          try {
            ssb.insert(nOffset, " ");
          }
          catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
            LogBuffer.getInstance().Err(TAG, "Invalid image offset: " + nOffset);
          }
          NcPic pic     = new NcPic();
          pic.nOffset   = nOffset;
          pic.nID       = nID;
          mDoc.mCurNote.pics.add(pic);
          continue;
        }
        
        // read image dimensions only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
        int width   = options.outWidth;
        int height  = options.outHeight;
        
        LogBuffer.getInstance().Log(TAG, "Found picture #" + nPicCounter + " at: " + nOffset + ", IsPNG: " + bIsPng + 
            ", size: " + picture.length + ", width: " + width + ", height: " + height);
        
        // Reset so that the next decode produces pixels rather than just bounds.
        options.inJustDecodeBounds = false;
        
        final int nMaxWidth   = mMaxImgWidth;
        final int nMaxHeight  = mMaxImgHeight;
        
        // This chooses the target size. Images smaller than the bounds in both directions are
        // enlarged only when bUpscaleImages is set; otherwise only a width above the limit
        // triggers a reduction. With 400x400 bounds, 200x100 is scaled by 1/max(0.5, 0.25) to
        // 400x200, and 800x600 is divided by 2 to 400x300. An image of 300x500 matches neither
        // branch and keeps its size.
        if(width < nMaxWidth && height < nMaxHeight)
        {
          if(bUpscaleImages)
          {
            LogBuffer.getInstance().Log(TAG, "Upsize: Image is smaller than textview (" + nMaxWidth + ", " + nMaxHeight + ")");
            double dScale = Math.max((double) width / nMaxWidth, (double) height / nMaxHeight);
            width   = (int) (width / dScale);
            height  = (int) (height / dScale);
            LogBuffer.getInstance().Log(TAG, "Image upscaling to new width: " + width + " , height: " + height);
          }
        }
        else if(width > nMaxWidth)
        {
          LogBuffer.getInstance().Log(TAG, "Downsize: image width is bigger than text view limits: (" + nMaxWidth + ", " + nMaxHeight + ")");
          double dScale = (double) width / nMaxWidth;
          width   = (int) (width / dScale);
          height  = (int) (height / dScale);
          LogBuffer.getInstance().Log(TAG, "Image downscaling to new width: " + width + " , height: " + height);
        }
        
        // Subsampling happens during decode toward the target size, and createScaledBitmap then
        // removes any remaining difference. For example, 1600x1200 toward 400x300 decodes at
        // factor 4 straight to 400x300 and needs no rescale.
        options.inSampleSize = calculateSampleSize(options, width, height);
        
        Bitmap bitmap = null;
        try {
          bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
          if(bitmap != null && (width != bitmap.getWidth() || height != bitmap.getHeight()))
          {
            LogBuffer.getInstance().Log(TAG, "Resize image from (" + bitmap.getWidth() + ", " + bitmap.getHeight() + 
                ") to (" + width + ", " + height + ")");
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
          }
        }
        catch(OutOfMemoryError e) {
          // An allocation failure leaves bitmap null and sets mNoteError. The placeholder and the
          // pics entry are still added.
          LogBuffer.getInstance().Err(TAG, "Failed to allocate memory for bitmap!");
          e.printStackTrace();
          mNoteError = R.string.db_get_alloc_error;
        }
        
        if(bitmap == null)
          LogBuffer.getInstance().Err(TAG, "Failed to decode image data!");
        else
          LogBuffer.getInstance().Log(TAG, "Decoded image data, width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
        
        // insert placeholder character for the image
        try {
          // Offsets arrive in ascending order and already count the earlier placeholders, so each
          // space lands where setNoteTextEditable found it.
          ssb.insert(nOffset, " ");
        }
        catch(IndexOutOfBoundsException e) {
          e.printStackTrace();
          LogBuffer.getInstance().Err(TAG, "Invalid image offset: " + nOffset);
        }
        
        if(bitmap != null)
        {
          // ALIGN_BASELINE sets the picture on the text baseline, and the span covers only the
          // placeholder character.
          ImageSpan span = new ImageSpan(bitmap, ImageSpan.ALIGN_BASELINE);
          try {
            ssb.setSpan(span, nOffset, nOffset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          catch(IndexOutOfBoundsException e) {
            LogBuffer.getInstance().Err(TAG, "Image span range out of bounds");
          }
        }
        
        NcPic pic     = new NcPic();
        pic.nOffset   = nOffset;
        pic.nID       = nID;
        mDoc.mCurNote.pics.add(pic);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      mNoteError = R.string.db_get_fmt_failed;
    }
    
    // load formatting
    try {
      // There is one open offset per tag kind, with -1 meaning none is open. A second begin before
      // the end replaces the first, so ranges of the same kind cannot nest.
      int nBoldOpenPos          = -1;
      int nItalicOpenPos        = -1;
      int nUnderlineOpenPos     = -1;
      int nTxtColorOpenPos      = -1;
      int nStrikeOpenPos        = -1;
      int nTxtBkgColorOpenPos   = -1;
      int nSubscriptOpenPos     = -1;
      int nSuperscriptOpenPos   = -1;
      int nFontOpenPos          = -1;
      int nAlignLeftOpenPos     = -1;
      int nAlignRightOpenPos    = -1;
      int nAlignCenterOpenPos   = -1;
      int nAlignJustifyOpenPos  = -1;
      
      // Rows at the same offset come highest tag first, so an end (even code) precedes the begin
      // (odd code) of its kind. For bold 0-5 followed by bold 5-9, the end at 5 closes the first
      // range before the begin at 5 opens the second. In the opposite order, the first range's
      // start would be overwritten at 5 and it would close empty.
      Stmt stmt = db1.prepare("SELECT note_offset, fmt_tag, fmt_color, fmt_font, fmt_value from formatting WHERE note_id=? ORDER BY note_offset ASC, fmt_tag DESC");
      stmt.bind(1, strID);
      while (stmt.step()) {
        final int nOffset       = stmt.column_int(0);
        final int nFmtTag       = stmt.column_int(1);
        final String strColor   = stmt.column_string(2);
        String strFont          = stmt.column_string(3);
        
        if(nFmt_BoldBegin == nFmtTag)
        {
          nBoldOpenPos = nOffset;
        }
        else if(nFmt_BoldEnd == nFmtTag)
        {
          if(nBoldOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply bold formatting: " + nBoldOpenPos + "," + nOffset);
            try {
              // EXCLUSIVE_INCLUSIVE spans grow when text is typed at their end but not at their
              // start.
              ssb.setSpan(new StyleSpan(Typeface.BOLD), nBoldOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Bold formatting range out of bounds");
            }
          }
          nBoldOpenPos = -1;
        }
        else if(nFmt_ItalicBegin == nFmtTag)
        {
          nItalicOpenPos = nOffset;
        }
        else if(nFmt_ItalicEnd == nFmtTag)
        {
          if(nItalicOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply italic formatting: " + nItalicOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new StyleSpan(Typeface.ITALIC), nItalicOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Italic formatting range out of bounds");
            }
          }
          nItalicOpenPos = -1;
        }
        else if(nFmt_UnderlineBegin == nFmtTag)
        {
          nUnderlineOpenPos = nOffset;
        }
        else if(nFmt_UnderlineEnd == nFmtTag)
        {
          if(nUnderlineOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply underline formatting: " + nUnderlineOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new UnderlineSpan(), nUnderlineOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Underline formatting range out of bounds");
            }
          }
          nUnderlineOpenPos = -1;
        }
        else if(nFmt_TxtColorBegin == nFmtTag)
        {
          LogBuffer.getInstance().Dbg(TAG, "Got color start tag at: " + nOffset);
          nTxtColorOpenPos = nOffset;
        }
        else if(nFmt_TxtColorEnd == nFmtTag)
        {
          LogBuffer.getInstance().Dbg(TAG, "Got color end tag at: " + nOffset);
          if(nTxtColorOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply text color formatting: " + nTxtColorOpenPos + "," + nOffset + " (color: " + strColor + ")");
            // A text color that cannot be parsed falls back to black; a background color falls
            // back to white.
            final int nColor = parseColor(strColor, Color.BLACK);
            try {
              ssb.setSpan(new ForegroundColorSpan(nColor), nTxtColorOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Text color formatting range out of bounds");
            }
          }
          nTxtColorOpenPos = -1;
        }
        else if(nFmt_StrikeBegin == nFmtTag)
        {
          nStrikeOpenPos = nOffset;
        }
        else if(nFmt_StrikeEnd == nFmtTag)
        {
          if(nStrikeOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply strikethrough formatting: " + nStrikeOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new StrikethroughSpan(), nStrikeOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Strike formatting range out of bounds");
            }
          }
          nStrikeOpenPos = -1;
        }
        else if(nFmt_TxtBkgColorBegin == nFmtTag)
        {
          nTxtBkgColorOpenPos = nOffset;
        }
        else if(nFmt_TxtBkgColorEnd == nFmtTag)
        {
          if(nTxtBkgColorOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply text bkg color formatting: " + nTxtBkgColorOpenPos + "," + nOffset + " (color: " + strColor + ")");
            final int nColor = parseColor(strColor, Color.WHITE);
            try {
              ssb.setSpan(new BackgroundColorSpan(nColor), nTxtBkgColorOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Tekst bkg color formatting range out of bounds");
            }
          }
          nTxtBkgColorOpenPos = -1;
        }
        else if(nFmt_SuperscriptBegin == nFmtTag)
        {
          nSuperscriptOpenPos = nOffset;
        }
        else if(nFmt_SuperscriptEnd == nFmtTag)
        {
          if(nSuperscriptOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply superscript formatting: " + nSuperscriptOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new SuperscriptSpan(), nSuperscriptOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Superscript formatting range out of bounds");
            }
          }
          nSuperscriptOpenPos = -1;
        }
        else if(nFmt_SubscriptBegin == nFmtTag)
        {
          nSubscriptOpenPos = nOffset;
        }
        else if(nFmt_SubscriptEnd == nFmtTag)
        {
          if(nSubscriptOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply subscript formatting: " + nSubscriptOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new SubscriptSpan(), nSubscriptOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Subscript formatting range out of bounds");
            }
          }
          nSubscriptOpenPos = -1;
        }
        else if(nFmt_FontBegin == nFmtTag)
        {
          nFontOpenPos = nOffset;
        }
        else if(nFmt_FontEnd == nFmtTag)
        {
          if(nFontOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply font formatting: " + nFontOpenPos + "-" + nOffset + " (" + strFont + ")");
            
            // pick generic family from font name
            String strFamily;
            // The family is guessed from the name: mono or console gives monospace, sans gives
            // sans-serif, and anything else gives serif. "Some Sans Mono 10" matches mono first,
            // so it gets monospace.
            if(strFont.contains("mono") || strFont.contains("Mono") ||
                strFont.contains("console") || strFont.contains("Console"))
              strFamily = "monospace";
            else if(strFont.contains("sans") || strFont.contains("Sans"))
              strFamily = "sans-serif";
            else
              strFamily = "serif";
            
            // font size is stored after the last space
            int nFontSize = 11;
            final String strFontSize = strFont;
            // The size is the text after the last space, and on success the name is cut just
            // before it. "Serif Bold 12" gives size 12 and name "Serif Bold". A name without a
            // space, or with a non-numeric tail, keeps the default size 11 and the full name.
            final int nEnd = strFontSize.lastIndexOf(" ");
            if(nEnd > 0)
            {
              LogBuffer.getInstance().Log(TAG, "Size parse: " + strFontSize);
              final String s = strFontSize.substring(nEnd + 1);
              try {
                nFontSize = Integer.parseInt(s);
                strFont = strFont.substring(0, nEnd);
              }
              catch(NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
              }
            }
            else
              LogBuffer.getInstance().Log(TAG, "Size default, failed to parse: " + strFontSize);
            
            // "Bold" or "Italic" after a space in the name adds a separate StyleSpan over the same
            // range.
            final boolean bAddBold   = strFont.contains(" Bold") || strFont.contains(" bold");
            final boolean bAddItalic = strFont.contains(" Italic") || strFont.contains(" italic");
            
            try {
              if(bAddBold)
                ssb.setSpan(new StyleSpan(Typeface.BOLD), nFontOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
              if(bAddItalic)
                ssb.setSpan(new StyleSpan(Typeface.ITALIC), nFontOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Font formatting range out of bounds");
            }
            
            LogBuffer.getInstance().Log(TAG, "Font family: " + strFamily + ", size: " + nFontSize + " with density: " + 
                nFontSize * mDoc.mScreenDensity + " (" + mDoc.mScreenDensity + ")");
            
            // The size is converted to widget units with the current scale factors;
            // setNoteTextEditable converts it back on save.
            nFontSize = scaleFontToWidget(nFontSize, totalFontScaleFactor());
            
            LogBuffer.getInstance().Log(TAG, "Font: " + strFont + ", size: " + nFontSize);
            
            try {
              ssb.setSpan(new TextAppearanceSpanEx(strFamily, 0, nFontSize, null, null, strFont), nFontOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Font formatting range out of bounds");
            }
          }
          nFontOpenPos = -1;
        }
        else if(nFmt_AlignLeftBegin == nFmtTag)
        {
          nAlignLeftOpenPos = nOffset;
        }
        else if(nFmt_AlignLeftEnd == nFmtTag)
        {
          if(nAlignLeftOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply align left formatting: " + nAlignLeftOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), nAlignLeftOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Align left formatting range out of bounds");
            }
          }
          nAlignLeftOpenPos = -1;
        }
        else if(nFmt_AlignRightBegin == nFmtTag)
        {
          nAlignRightOpenPos = nOffset;
        }
        else if(nFmt_AlignRightEnd == nFmtTag)
        {
          if(nAlignRightOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply align right formatting: " + nAlignRightOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), nAlignRightOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Align right formatting range out of bounds");
            }
          }
          nAlignRightOpenPos = -1;
        }
        else if(nFmt_AlignCenterBegin == nFmtTag)
        {
          nAlignCenterOpenPos = nOffset;
        }
        else if(nFmt_AlignCenterEnd == nFmtTag)
        {
          if(nAlignCenterOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply align center formatting: " + nAlignCenterOpenPos + "," + nOffset);
            try {
              ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), nAlignCenterOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Align center formatting range out of bounds");
            }
          }
          nAlignCenterOpenPos = -1;
        }
        else if(nFmt_AlignJustifyBegin == nFmtTag)
        {
          nAlignJustifyOpenPos = nOffset;
        }
        else if(nFmt_AlignJustifyEnd == nFmtTag)
        {
          if(nAlignJustifyOpenPos >= 0)
          {
            LogBuffer.getInstance().Log(TAG, "Apply align justify formatting: " + nAlignJustifyOpenPos + "," + nOffset);
            try {
              // Justify ranges are shown with ALIGN_NORMAL, the same alignment as left.
              ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), nAlignJustifyOpenPos, nOffset, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            catch(IndexOutOfBoundsException e) {
              LogBuffer.getInstance().Err(TAG, "Align justify formatting range out of bounds");
            }
          }
          nAlignJustifyOpenPos = -1;
        }
        else
        {
          // Codes outside the handled set, including 0 and the bullet codes, are logged and
          // skipped.
          LogBuffer.getInstance().Err(TAG, "Unhandled formatting tag: " + nFmtTag);
        }
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      mNoteError = R.string.db_get_fmt_failed;
    }
    
    // load links
    try {
      Stmt stmt = db1.prepare("select note_offset, lnk_text, target_url, target_note_id from links WHERE note_id=? ORDER BY note_offset");
      stmt.bind(1, strID);
      while (stmt.step()) {
        final int nOffset           = stmt.column_int(0);
        String strLinkText          = stmt.column_string(1);
        if(strLinkText == null)
          strLinkText               = "";
        String strTargetURL         = stmt.column_string(2);
        final String strTargetNoteID = stmt.column_string(3);
        final int nSize             = strLinkText.length();
        
        if(strTargetURL != null && strTargetURL.length() >= 1)
        {
          if(strTargetNoteID != null && strTargetNoteID.length() > 0)
          {
            strTargetURL = strTargetURL + "#";
            strTargetURL = strTargetURL + strTargetNoteID;
          }
        }
        else if(strTargetNoteID != null && strTargetNoteID.length() > 0)
        {
          strTargetURL = "internal://#" + strTargetNoteID;
        }
        
        createLink(ssb, nOffset, nOffset + nSize, strTargetURL);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      mNoteError = R.string.db_get_fmt_failed;
    }
    
    return ssb;
  }
  
  /**
   * Deletes one images row by image_id; setNoteTextEditable removes the matching pics entry
   * itself.
   */
  public void deleteImage(long nID) {
    
    if(!isOpen()) 
    {
      LogBuffer.getInstance().Err(TAG, "deletImage: db not open");
      return;
    }
    LogBuffer.getInstance().Log(TAG, "deleteImage: id=" + nID);
      try {  
      Stmt stmt = db1.prepare("DELETE FROM images WHERE image_id=?");
      stmt.bind(1, nID);
      stmt.step();
      stmt.close();
  
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Stores a new placeholder offset for one image; used for pictures flagged bMoved.
   */
  public void setImagePos(long nID, long nOffset) {
    
    if(!isOpen()) 
    {
      LogBuffer.getInstance().Err(TAG, "setImagePos: db not open");
      return;
    }
      
    try {  
      Stmt stmt = db1.prepare("UPDATE images SET note_offset=? WHERE image_id=?");
      stmt.bind(1, nOffset);
      stmt.bind(2, nID);
      stmt.step();
      stmt.close();
  
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Sets a URLSpan over nStart..nEnd after removing every URLSpan that overlaps the range, so an
   * overlapping link is replaced rather than stacked. A negative start is raised to 0. A range
   * past the end of the text is logged, and no span is set.
   */
  public void createLink(Editable str, int nStart, int nEnd, String strURL)
  {
    LogBuffer.getInstance().Log(TAG, "Apply link: " + nStart + "," + nEnd + ", URL="+ strURL);
    if(nStart < 0)
      nStart = 0;
    // remove all link spans that are overlaping the range!!!
    removeLinks(str, nStart, nEnd);    
    try {      
      str.setSpan(new URLSpan(strURL), nStart, nEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    catch(IndexOutOfBoundsException e) {
      LogBuffer.getInstance().Err(TAG, "Link range out of bounds");
    }
  }  
  
  /**
   * Each URLSpan that getSpans reports for the range is removed whole, including any part that
   * lies outside the range.
   */
  public void removeLinks(Editable str, int nStart, int nEnd)
  {
    URLSpan cs[] = str.getSpans(nStart, nEnd, URLSpan.class);
    if(cs.length > 0) {
      LogBuffer.getInstance().Log(TAG, "Remove " + cs.length + " previous links overlapping range: " + nStart + ", " + nEnd);
      for(URLSpan span: cs)
      {
        int nSpanStart = str.getSpanStart(span);
        int nSpanEnd = str.getSpanEnd(span);
        
        LogBuffer.getInstance().Log(TAG, "Removing link at range: " + nSpanStart + ", " + nSpanEnd);
        str.removeSpan(span);
      }        
    }    
  }
  
  /**
   * Deletes one links row by lnk_id.
   */
  public void deleteLink(long nID)
  {    
    if(!isOpen()) 
    {
      LogBuffer.getInstance().Err(TAG, "deleteLink: db not open");
      return;
    }
    
    try {
    Stmt stmt = db1.prepare("DELETE FROM links WHERE lnk_id=?");
    stmt.bind(1, nID);
    stmt.step();
    stmt.close();

    } catch (sqlite3.Exception e) {
    e.printStackTrace();
    } 
  }
  
  /**
   * Stores an image row and appends a matching NcPic to the current note, so a later save can move
   * or remove it. The new image_id is read with last_insert_rowid() on the same connection right
   * after the insert. mDoc.mCurNote must be set.
   */
  public void insertPicture(String strNoteID, int nOffset, byte[] data, boolean bIsPNG, String strTitle)
  {
    try {            
    Stmt stmt = db1.prepare("INSERT INTO images (note_id, note_offset, is_png, image_data, image_title) "+
      "VALUES(?, ?, ?, ?, ?)");
    stmt.bind(1, strNoteID);
    stmt.bind(2, nOffset);
    stmt.bind(3, (bIsPNG ? 1 : 0));
    stmt.bind(4, data);
    stmt.bind(5, strTitle);
    stmt.step();
    stmt.close();
    } catch (sqlite3.Exception e) {
        e.printStackTrace();
    } catch (Exception e) {
        e.printStackTrace();
    } 
    
    NcPic pic       = new NcPic();    
    pic.nOffset     = nOffset;
    
    try {
      Stmt stmt = db1.prepare("select last_insert_rowid() AS lastInsertId");
      stmt.step();
    
      pic.nID         = stmt.column_int(0);   
      stmt.close();

    } catch (sqlite3.Exception ex) {
      LogBuffer.getInstance().Err(TAG, ex.getMessage());
    } catch (Exception e) {
        e.printStackTrace();
    }     

    LogBuffer.getInstance().Log(TAG, "Add picture at offset: " + nOffset + ", size bytes: " + data.length + " ID: " + pic.nID );

    mDoc.mCurNote.pics.add(pic);
  }
  
  /**
   * Encodes the bitmap as PNG and stores it with the title "image.png".
   */
  public void insertPicture(String strNoteID, int nOffset, Bitmap image)
  {
    ByteArrayOutputStream bos  = new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
    byte[] bitmapdata = bos.toByteArray();
    
    insertPicture(strNoteID, nOffset, bitmapdata, true, "image.png");
  }

  /**
   * Rewrites note_pos for each listed note to its index in the list, so the order becomes 0..n-1
   * without gaps. Parents are not changed. All updates share one transaction, or join an outer
   * one.
   */
  public void reorderBranchNotes(ArrayList<String> children)  {
                                 

    transactionBegin();

    int nCount = children.size();
    for(int i = 0; i < nCount; i++)
    {
      final String strNoteID =  children.get(i);

      try {
        Stmt stmt = db1.prepare("UPDATE notes_tree SET note_pos=? WHERE note_id=?");
        stmt.bind(1, i);
        stmt.bind(2, strNoteID);
        stmt.step();
        stmt.close();
      } catch (sqlite3.Exception e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    transactionCommit();
  }

  /**
   * The new bounds take effect on the next getNoteTextEditable call.
   */
  public void setEditorSize(int width, int height) {
    mMaxImgWidth = width;
    mMaxImgHeight = height;
  }
  
  /**
   * Tries Color.parseColor first, which accepts forms such as "#RRGGBB", "#AARRGGBB" and color
   * names. It then tries an "rgb(r, g, b)" form with decimal components and full alpha: "rgb(255,
   * 0, 128)" is cut to "255, 0, 128", split on commas and becomes opaque (255, 0, 128). Anything
   * else, including bad numbers, returns nDefault.
   */
  public int parseColor(String strColor, int nDefault) {
    
    strColor  = strColor.trim();
    
    int nColor = nDefault;
    
    try {
      nColor = Color.parseColor(strColor);
    } catch (IllegalArgumentException e) {
      // if format not understood, try parsing as RGB ...
      if(strColor.startsWith("rgb(")) {
        strColor    = strColor.substring(4).trim();
        if (strColor.endsWith(")")){
            strColor    = strColor.substring(0, strColor.length() - 1);
        }
        final String[] separated = strColor.split(",");
        if(separated.length >= 3) {
        	try {
	          nColor    = Color.argb(0xFF, Integer.parseInt(separated[0].trim()), Integer.parseInt(separated[1].trim()), Integer.parseInt(separated[2].trim()));
	        } catch (NumberFormatException e1) {
	          e1.printStackTrace();
	        }
        }
      }
    }
    return nColor;
  }

  /**
   * Returns true when deleteNote has recorded the ID in deletions, and false when it has not or
   * when any error occurs.
   */
  @Override
  public boolean checkNoteDeleted(String strNoteID) {
    try {
      
      Stmt stmt = db1.prepare("SELECT count(*) FROM deletions WHERE note_id=?");
      stmt.bind(1, strNoteID);
      
      int nCount = 0;
      
      if(stmt.step()) {
        nCount = stmt.column_int(0);
      }
      
      stmt.close();
      
      if(nCount > 0)
        return true;

    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } catch (Exception e) {
        LogBuffer.getInstance().Log(TAG, "err2");
    } 
    
    return false;
  } 
  
  /**
   * Returns true when deleteAttachment has recorded the attachment code in deletions_attachments,
   * and false when it has not or on error.
   */
  public boolean checkNoteAttDeleted(String strAttID) {
    try {
      
      Stmt stmt = db1.prepare("SELECT count(*) FROM deletions_attachments WHERE att_code=?");
      stmt.bind(1, strAttID);
      
      int nCount = 0;
      
      if(stmt.step()) {
        nCount = stmt.column_int(0);
      }
      
      stmt.close();
      
      if(nCount > 0)
        return true;

    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } catch (Exception e) {
      LogBuffer.getInstance().Log(TAG, "err2");
    } 
    
    return false;
  }

  /**
   * Imports an HTML document under strParentID at sibling index nSibIdx through ConverterFromHtml,
   * inside one transaction. bKeepIDs is passed through unchanged.
   */
  @Override
  public void Merge(String strHtml, String strParentID, int nSibIdx, boolean bKeepIDs) {
    
    transactionBegin();
    
    ConverterFromHtml converter = new ConverterFromHtml();
    converter.loader = this;
    converter.importDocumentFromHtml(strHtml, strParentID, nSibIdx, bKeepIDs);
    
    transactionCommit();    
  }
  
  /**
   * Writes one links row with the values as given. For note links coming from setNoteTextEditable,
   * that means an empty URL plus the target ID.
   */
  public void insertHyperlink(String strID, int nOffset, String strText,  String strLinkURL, String strLinkNoteID)
  {
    try {
      Stmt stmt = db1.prepare("INSERT INTO links "+
          "(note_id, note_offset, lnk_text, target_url, target_note_id) VALUES(?, ?, ?, ?, ?)");
      stmt.bind(1, strID);
      stmt.bind(2, nOffset);
      stmt.bind(3, strText);
      stmt.bind(4, strLinkURL);
      stmt.bind(5, strLinkNoteID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public NcDocument getDocument() {
  
    return mDoc;
  }  
  
  /**
   * Returns hash_html as stored by updateNoteHashHtmlValue, or null when no file is open, the note
   * is missing or the query fails.
   */
  public String getNoteContentsHash(String strNoteID) {
 
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "getNoteContentsHash: invalid database connection");
      return null;
    }
    
    String strHash = null;
    
    try {
      Stmt stmt = db1.prepare("SELECT hash_html FROM notes WHERE note_id=?");
      stmt.bind(1, strNoteID);
      if(stmt.step()) {
        strHash = stmt.column_string(0);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "getNoteContentsHash: error"); 
    } 
    
    return strHash; 
  }
  
  /**
   * Produces HTML for strNoteID through ConverterToHtml.exportDocumentToHtml inside one
   * transaction. Attachments are included when bAddAttachments is set.
   */
  public String getNoteBranchHtml(String strNoteID, boolean bAddAttachments)
  {
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "getNoteBranchHtml: invalid database connection");
      return null;
    }

    transactionBegin();

    ConverterToHtml converter = new ConverterToHtml();
    converter.loader = this;
    
    String strHTML = converter.exportDocumentToHtml(strNoteID, bAddAttachments);
    
    transactionCommit();
    
    return strHTML;    
  }
  
  /**
   * Adds one span per image, from the highest offset to the lowest, with markup from
   * ConverterToHtml.EncodePicture and nLen 0. A query error sets mNoteError.
   */
  public void fetchNotePictures(String strID, ArrayList<NcFmtSpan> lstTagSpans)
  {
    // add images info
    try {
      Stmt stmt = db1.prepare("SELECT note_offset, image_data, is_png, image_title from images WHERE note_id=? ORDER BY note_offset DESC");
      stmt.bind(1, strID);
      while (stmt.step()) {
        final int nOffset       = stmt.column_int(0);
        final byte[] picture    = stmt.column_bytes(1);
        final boolean bIsPng    = stmt.column_int(2) > 0 ? true : false;        
        final String strTitle   = stmt.column_string(3);
        final int i = (picture != null ? picture.length: 0);
        
        LogBuffer.getInstance().Log(TAG, "Image: " + strTitle + " found at offset: " + nOffset + ", size: " + i );
        
        NcPic pic = new NcPic();
        pic.picture     = picture;
        pic.bIsPng      = bIsPng;
        pic.strTitle    = strTitle;
        NcFmtSpan span  = new NcFmtSpan();
        span.nOffset    = nOffset;
        span.nLen       = 0;
        span.strData    = ConverterToHtml.EncodePicture(pic);
        lstTagSpans.add(span);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      LogBuffer.getInstance().Log(TAG, "Failed to fetch note pictures!");
      e.printStackTrace();
      mNoteError = R.string.db_get_pics_failed;
    }     
  }
  
  /**
   * Adds one span per link, from the highest offset to the lowest. nLen is the link text length,
   * and the markup comes from ConverterToHtml.EncodeLink. A query error sets mNoteError.
   */
  public void fetchNoteLinks(String strID, ArrayList<NcFmtSpan> lstTagSpans)
  {
    // add links info
    try {
      Stmt stmt = db1.prepare("select note_offset, lnk_text, target_url, target_note_id, lnk_id from links WHERE note_id=? ORDER BY note_offset DESC");
      stmt.bind(1, strID);
      while (stmt.step()) {
        final int nOffset           = stmt.column_int(0);
        String strLinkText          = stmt.column_string(1);
        if(strLinkText == null)
          strLinkText               = "";              
        final String strTargetURL   = stmt.column_string(2);        
        final String strTargetNoteID = stmt.column_string(3);

        NcFmtSpan span  = new NcFmtSpan();
        span.nOffset    = nOffset;
        span.nLen       = strLinkText.length();
        span.strData    = ConverterToHtml.EncodeLink(strTargetURL, strTargetNoteID, strLinkText);
        lstTagSpans.add(span);          
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      mNoteError = R.string.db_get_links_failed;
    }
  }
  
  /**
   * Turns each formatting row, from the highest offset to the lowest, into markup through
   * ConverterToHtml.encodeTag. The font scale factor passed in goes to that call unchanged.
   */
  public void fetchNoteFormatting(String strID, ArrayList<NcFmtSpan> lstTagSpans, float fontScaleFactor) {
    try {
       Stmt stmt = db1.prepare("SELECT note_offset, fmt_tag, fmt_color, fmt_font, fmt_value from formatting WHERE note_id=? ORDER BY note_offset DESC");
       stmt.bind(1, strID);
       while (stmt.step()) {
         final int nOffset         = stmt.column_int(0);
         final int nFmtTag         = stmt.column_int(1);         
         final String strColor     = stmt.column_string(2);
         final String strFont      = stmt.column_string(3);
         
         String strTag = ConverterToHtml.encodeTag(nFmtTag, strColor, strFont, fontScaleFactor);
         
         LogBuffer.getInstance().Log(TAG, "Formatting tag ("+ strTag + ")(code=" + nFmtTag + ") found at: " + nOffset);
         
         // An empty encoding means the code has no markup; such a row is logged and not added.
         if(strTag.contentEquals(""))
           LogBuffer.getInstance().Err(TAG, "Unhandled formatting tag (code=" + nFmtTag + ") found at: " + nOffset);
         
         final int nTagLen         = strTag.length();
         
         if(nTagLen > 0) {
           NcFmtSpan span  = new NcFmtSpan();
           span.nOffset    = nOffset;
           // A bullet line begin gets length 1; every other tag covers no characters.
           span.nLen       = (nFmtTag == nFmt_BulletLineBegin ? 1 : 0);
           span.strData    = strTag;
           lstTagSpans.add(span);          
         }
       }
       
       stmt.close();
     } catch (sqlite3.Exception e) {
       e.printStackTrace();
       mNoteError = R.string.db_get_fmt_failed;
     }
    
  }

  /**
   * Returns notes.hash as stored by updateNoteHashTextValue, or null when no file is open, the
   * note is missing or the query fails.
   */
  public String getNoteContentsHashText(String strID) {
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "fetchNoteHashTextValue: invalid database connection");
      return null;
    }
    
    String strHash = null;
    
    try {
      Stmt stmt = db1.prepare("SELECT hash FROM notes WHERE note_id=?");
      stmt.bind(1, strID);
      if(stmt.step()) {
        strHash = stmt.column_string(0);
      }
        
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
      LogBuffer.getInstance().Err(TAG, "fetchNoteHashTextValue: error 2"); 
    } 
    
    return strHash;    
  }
  
  /**
   * Saves the title and stamps prop_modified with the current time in seconds, which
   * getDocumentPropsModified reads back as a number.
   */
  public void setDocumentTitle(String strTitle) {
    
    writeDocumentOption("doc_title", strTitle);
    // save props modified date time
    writeDocumentOption("prop_modified", Long.toString(System.currentTimeMillis() / 1000));
  }
  
  public Long getDocumentPropsModified() {
    
    return readDocumentOptionLong("prop_modified");    
  }

  /**
   * Stored as "1" or "0", so LoadDocumentReadOnly can read it through column_long. prop_modified
   * is stamped the same way as for the title.
   */
  public void setDocumentReadOnly(boolean bReadOnly) {
    writeDocumentOption("is_readonly", Long.toString(bReadOnly ? 1 : 0));
    // save props modified date time
    writeDocumentOption("prop_modified", Long.toString(System.currentTimeMillis() / 1000));
  }

  
  /**
   * Returns the note's HTML header from ConverterToHtml.getNoteHtmlHeader, built inside one
   * transaction with both flags false.
   */
  public String getNotePropertiesHtml(String strNoteID) {
    if(!isOpen()) {
      LogBuffer.getInstance().Log(TAG, "getNotePropertiesHtml: invalid database connection");
      return null;
    }
    
    transactionBegin();

    ConverterToHtml converter = new ConverterToHtml();
    converter.loader = this;
    
    String strHTML = converter.getNoteHtmlHeader(strNoteID, false, false);
    
    transactionCommit();    
    return strHTML;
  }
  
  /**
   * Applies properties parsed from HTML to the note, or to its clone source, with
   * bSkipNoteContents set on the converter. Unlike setNoteTextHtml, it deletes no formatting,
   * links or images, and empty HTML does nothing.
   */
  public void setNotePropertiesHtml(String strNoteID, String strHtml) {
    
    if(!isOpen()) {
      LogBuffer.getInstance().Err(TAG, "setNotePropertiesHtml: db not open");
      return;
    }
    
    if(strNoteID == null) {
      LogBuffer.getInstance().Err(TAG, "setNotePropertiesHtml: invalid ID");
      return;
    }
      
    LogBuffer.getInstance().Log(TAG, "setNotePropertiesHtml (" + strNoteID + "), len=" + strHtml.length());

    // clone source ID
    final String strCloneSrcID = mDoc.id2clonesrc.get(strNoteID);
    if(strCloneSrcID != null && !strCloneSrcID.equalsIgnoreCase(""))
      strNoteID = strCloneSrcID;
    
    if (strHtml != null && !strHtml.equals("")) { // Don't try to parse empty html
      
      transactionBegin();
      
      ConverterFromHtml converter = new ConverterFromHtml();
      converter.loader = this;
      converter.mNoteID = strNoteID;
      converter.bSkipNoteContents = true;
      converter.setNoteTextHtml(strNoteID, strHtml);    
      
      transactionCommit();
    }
  }
  
  /**
   * Stores the template flag as 1 or 0; getNoteTemplate reads it back.
   */
  public void setNoteTemplate(String strNoteID, boolean bValue) {
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET is_template=? WHERE note_id=?");
      stmt.bind(1, bValue ? 1 : 0);      
      stmt.bind(2, strNoteID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }          
  }
 
  /**
   * Stores the language name as given; getNoteSyntaxLanguage returns it, or null.
   */
  public void setNoteSyntaxLanguage(String strNoteID, String strLanguage)
  {
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET syntax_highlight=? WHERE note_id=?");
      stmt.bind(1, strLanguage);      
      stmt.bind(2, strNoteID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }           
  }
  
  /**
   * Stores the finished flag as 1 or 0 in the NOT NULL is_finished column that insertNote
   * initializes to 0.
   */
  public void setNoteFinished(String strNoteID, boolean bValue) {
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET is_finished=? WHERE note_id=?");
      stmt.bind(1, bValue ? 1 : 0);      
      stmt.bind(2, strNoteID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }            
  }
  
  /**
   * Stores the icon type and its info string together; getNoteIcon returns both.
   */
  public void setNoteIcon(String strNoteID, int nIconType, String strIconValue) {
    try {
      Stmt stmt = db1.prepare("UPDATE notes SET icon_type=?, icon_info=? WHERE note_id=?");
      stmt.bind(1, nIconType);  
      stmt.bind(2, strIconValue);
      stmt.bind(3, strNoteID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }              
  }

  /**
   * Links one tag name to the note. The tag row is created if missing (INSERT OR IGNORE on the
   * unique name), its ID is read back, and a tags_notes row is added. Null or empty names are
   * ignored. A note that already has the tag gets a second link row.
   */
  public void setNoteTag(String strNoteID, String strTag) {
    if(strTag == null || strTag.contentEquals(""))
      return;
    // update tags table
    try {
      Stmt stmt = db1.prepare("INSERT OR IGNORE INTO tags (tag_name) VALUES(?)");
      stmt.bind(1, strTag);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    // fetch tag ID
    int nTagID = -1;
    
    try {  
      Stmt stmt = db1.prepare("select tag_id FROM tags WHERE tag_name=?");
      stmt.bind(1, strTag);
      stmt.step();
      nTagID = stmt.column_int(0);   
      stmt.close();
    } catch (sqlite3.Exception ex) {
      LogBuffer.getInstance().Err(TAG, ex.getMessage());
    } catch (Exception e) {
        e.printStackTrace();
    }        
    
    // update tags notes table
    try {
      Stmt stmt = db1.prepare("INSERT INTO tags_notes (note_id,tag_id) VALUES(?,?)");
      stmt.bind(1, strNoteID);
      stmt.bind(2, nTagID);      
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }          
  }

  /**
   * Replaces all of the note's tag links with the names in a semicolon-separated list. It accepts
   * the form getNoteTagsString produces: ";a;b;" splits into "", "a" and "b", and setNoteTag skips
   * the empty name. A null list just clears the tags.
   */
  public void setNoteTags(String strNoteID, String strTags) {
    
    // delete old tags
    try {
      Stmt stmt = db1.prepare("DELETE FROM tags_notes WHERE note_id=?");
      stmt.bind(1, strNoteID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
   
    // parse tags
    if(strTags != null) {
        
      final String lstTags[]  = strTags.split(";"); 
      final int nTagsCnt      = lstTags.length;
      
      // insert each tag into database
      for(int i = 0; i < nTagsCnt; i++)
        setNoteTag(strNoteID, lstTags[i]);
    }
  }
  
  /**
   * Returns both values through one-element arrays supplied by the caller. The arrays are left
   * untouched when the note is missing or the query fails.
   */
  public void getNoteIcon(String strNoteID, int[] nIconType, String[] strIconValue) {
    try {
      Stmt stmt = db1.prepare("SELECT icon_type, icon_info FROM notes WHERE note_id=?");
      stmt.bind(1, strNoteID);
      if(stmt.step()) {
        nIconType[0]     = stmt.column_int(0);
        strIconValue[0]  = stmt.column_string(1);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }              
  }  
  
  /**
   * Builds ";tag1;tag2;" with a semicolon before each name and one at the end, so every name is
   * bracketed by semicolons. A note with no tags yields ";". An error before the loop returns "".
   */
  public String getNoteTagsString(String strNoteID) {

    String strTags = "";    
    
    try {
      Stmt stmt = db1.prepare("select distinct tags.tag_name from tags, tags_notes WHERE "+
              "tags.tag_id=tags_notes.tag_id AND tags_notes.note_id=? ORDER BY tag_name");
          stmt.bind(1, strNoteID);
          while (stmt.step()) {            
            strTags         = strTags + ";"; 
            strTags         = strTags + stmt.column_string(0);              
          }
          strTags    = strTags + ";";
          stmt.close(); 
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    
    return strTags;        
  }
  
  /**
   * Returns the stored language name, or null when the note is missing or the query fails.
   */
  public String getNoteSyntaxLanguage(String strNoteID) {
    String strLang = null;
    try {
      Stmt stmt = db1.prepare("SELECT syntax_highlight FROM notes WHERE note_id=?");
      stmt.bind(1, strNoteID);
      if(stmt.step()) {
        strLang     = stmt.column_string(0);
      }
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }              
    return strLang;
  }
  
  /**
   * Stores the note's read-only flag as 1 or 0; loadTree caches it in id2readonly.
   */
  public void setNoteReadOnly(String strNoteID, boolean bReadOnly) {

    try {
      Stmt stmt = db1.prepare("UPDATE notes SET is_readonly=? WHERE note_id=?");
      stmt.bind(1, bReadOnly ? 1 : 0);      
      stmt.bind(2, strNoteID);
      stmt.step();
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Returns false when the note is missing, the query fails or the stored value is not above 0.
   */
  public boolean getNoteReadOnly(String strNoteID) {
    
    boolean bReadOnly = false;
    
    try {
      Stmt stmt = db1.prepare("SELECT is_readonly FROM notes WHERE note_id=?");
      stmt.bind(1, strNoteID);      
      
      if(stmt.step())
      {
        if(stmt.column_int(0) > 0)
          bReadOnly     = true;
        else
          bReadOnly     = false;
      }
      
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    return bReadOnly;
  }  
  
  /**
   * Returns the template flag, with the same false cases as getNoteReadOnly.
   */
  public boolean getNoteTemplate(String strNoteID) {
    
    boolean bReadOnly = false;
    
    try {
      Stmt stmt = db1.prepare("SELECT is_template FROM notes WHERE note_id=?");
      stmt.bind(1, strNoteID);      
      
      if(stmt.step())
      {
        if(stmt.column_int(0) > 0)
          bReadOnly     = true;
        else
          bReadOnly     = false;
      }
      
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    return bReadOnly;
  }
  
  /**
   * Returns the finished flag, with the same false cases as getNoteReadOnly.
   */
  public boolean getNoteFinished(String strNoteID) {
    
    boolean bReadOnly = false;
    
    try {
      Stmt stmt = db1.prepare("SELECT is_finished FROM notes WHERE note_id=?");
      stmt.bind(1, strNoteID);      
      
      if(stmt.step())
      {
        if(stmt.column_int(0) > 0)
          bReadOnly     = true;
        else
          bReadOnly     = false;
      }
      
      stmt.close();
    } catch (sqlite3.Exception e) {
      e.printStackTrace();
    }
    return bReadOnly; 
  }

  /**
   * Creates a new UID with NcDocument.generateNewID, stores it as doc_UID where LoadUID reads it,
   * and returns it.
   */
  @Override
  public String GenerateUID() {

    String strUID   = NcDocument.generateNewID();
    LogBuffer.getInstance().Log(TAG, "Generated new document UID="+strUID);
    writeDocumentOption("doc_UID", strUID);
    
    return strUID;  
  }
}
