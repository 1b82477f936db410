/*
 * Keeps an in-memory index of a note tree and passes note content, attachments, tags and links
 * through to a format loader. open() and create() first call close(), then choose the loader from
 * the file extension; open() has the loader fill the maps through loadTree(). Tree edits change
 * the maps and report each change to the loader, so cache and file stay in step. Walks such as
 * search and list positioning use getChild() and getNextNodeID() to visit notes in pre-order, with
 * the empty string as the parent ID of top-level notes. Many delegating methods return null, 0, -1
 * or false when no loader is set.
 */
package com.melsalin;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.Editable;

import net.iharder.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The maps describe one tree and have to agree with each other: for every note, child2id maps
 * (id2pid value, id2sib value) back to that note, and id2child_cnt of the parent counts those
 * slots. Each editing method below rewrites all four together.
 */
public class NcDocument {
    public static final String TAG = "NcDoc";

    /**
     * Set only by setScreenDensity(), which also derives mScaleFactor from it.
     */
    protected float mScreenDensity = 1;
    public int nScreenDensityDpi = 1;
    public float mScaleFactor = 1;
    public float mUserScaleFactor = 1;
    /**
     * Null until open() or create() matches a known extension, and null again after close(). Most
     * delegating methods test it first.
     */
    private FormatLoaderAbstract loader = null;
    public String strDocumentFile = null;
    public String strDocumentTitle = null;
    public String strDocumentUID = null;
    public Boolean _bReadOnly = false;
    
    /**
     * Numeric tree IDs come from nNoteIDCounter in insertNote(); getNoteCount() returns the size
     * of this map.
     */
    public HashMap <Long, String>        tree2id     = new HashMap<Long, String>(); // tree ID to note ID map
    public HashMap <String, Long>        id2tree     = new HashMap<String, Long>(); // note ID to tree ID map
    /**
     * A top-level note maps to the empty string. getNoteExists() requires a non-null entry here.
     */
    public HashMap <String, String>      id2pid      = new HashMap<String, String>();  // note ID to parent ID map
    public HashMap <String, String>      id2title    = new HashMap<String, String>();  // note ID to title map
    /**
     * Zero-based position of a note among its parent's children; it is the Long half of the note's
     * child2id key.
     */
    public HashMap <String, Long>        id2sib      = new HashMap<String, Long>();  // note ID to sibling ID map
    public HashMap <String, Long>        id2child_cnt= new HashMap<String, Long>();  // note ID to child count map
    /**
     * Key is (parent ID, sibling index). Indexes under a parent run from 0 to child count minus 1
     * with no gaps, and the edit methods shift entries to keep them that way.
     */
    public HashMap <Pair<String, Long>, String>  child2id     = new HashMap<Pair<String, Long>, String>(); // children map
    /**
     * Holds 1 for expanded and 0 for collapsed; a note with no entry counts as collapsed.
     */
    public HashMap<String, Long>         id2expanded = new HashMap<String, Long>(); // note ID to expanded state  map
    public HashMap<String, String>       id2clonesrc = new HashMap<String, String>(); // note ID to cloned source  map    
    public HashMap<String, Long>         id2created  = new HashMap<String, Long>(); // note ID to created date  map
    public HashMap<String, Long>         id2modified = new HashMap<String, Long>(); // note ID to modified date map
    public HashMap<String, Boolean>      id2readonly = new HashMap<String, Boolean>(); // note ID to read-only state map    
    /**
     * insertNote() increments this before using it, so after close() the next inserted note gets
     * tree ID 1.
     */
    public long nNoteIDCounter = 0;
    
    public NcNote mCurNote = new NcNote();
    
    // Note comparator sorted by note title
    public class NoteNameComparator implements Comparator<String>
    {
    	protected NcDocument mDoc = null;
    	protected boolean mIsAsc = true;
    	
    	NoteNameComparator ( NcDocument doc, boolean bAsc )
        {
    		mDoc = doc;
    		mIsAsc = bAsc;
        }

        /**
         * Orders two note IDs by their titles, ignoring case, and negates the result for
         * descending order. Titles are read from the document on every call, so they must already
         * be in id2title.
         */
        @Override
        public int compare(String leftID, String rightID)
        {
        	String nameLeft = mDoc.getNoteTitle(leftID);
        	String nameRight = mDoc.getNoteTitle(rightID);
        	int nRes = nameLeft.compareToIgnoreCase(nameRight);
            if ( mIsAsc == false )
            	nRes = -nRes;
            return nRes;
        }
    }

    // Search result structure
    public class NcSearchRes
    {
    	public String strText = "";
    	public boolean bCaseSensitive = false;
    	public String strNoteID = "";
    	/**
    	 * Stays -1 until a match is found. Otherwise it is the character offset of the match in
    	 * the title or in the plain text, as bSearchTitle tells.
    	 */
    	public long nOffset = -1;
    	/**
    	 * True when nOffset points into the note title, false when it points into the plain text.
    	 */
    	public boolean bSearchTitle = true;
    }

    // File and format loader 
    public FormatLoaderAbstract getLoader()
    {
    	return loader;
    }

    public Boolean readOnly ( )
    {
    	return _bReadOnly;
    }

    /**
     * Calls close() first so no maps from a previous document remain. The extension chooses the
     * loader: ".ncdb" and ".ncde" both use FormatLoaderNcdb, and only ".ncde" gets the password.
     * On a successful open the loader is bound to this document and fills the tree maps through
     * loadTree(). The result is isOpen(), not a constant true.
     */
    public boolean open ( String strFile, String strPass )
    {
    	close();
    	if ( strFile != null )
    	{
    		if ( strFile.endsWith(".ncdb") )
    		{
    			LogBuffer.getInstance().Log(TAG, "File is a .ncdb document");
    			loader = new FormatLoaderNcdb();
    		}
    		else if ( strFile.endsWith(".ncde"))
    		{
    			LogBuffer.getInstance().Log(TAG, "File is a .ncde document");
    			loader = new FormatLoaderNcdb();
    			if ( strPass != null )
    				((FormatLoaderNcdb)loader).setPassword(strPass);
    		}
    		// The loader can only be null here when neither extension matched, because close() has
    		// just reset it.
    		if ( loader == null )
    		{
    			LogBuffer.getInstance().Log(TAG, "Unknown file format");
    			return false;
    		}
    		else if ( loader.open(strFile, false) == false )
    		{
    			LogBuffer.getInstance().Log(TAG, "Load failed");
    			return false;
    		}
    		else
    		{
    			loader.setDocument(this);
    			loader.loadTree(this);
    			strDocumentFile = strFile;
    			return isOpen();
    		}
    	}
    	return false;
    }

    /**
     * Builds a new document at strFile and replaces any file already there. The extension is
     * handled the same way as in open(). The tree maps stay empty, since close() cleared them and
     * no loadTree() call follows. The title starts empty and the loader creates a fresh UID.
     */
    public boolean create (String strFile, String strPass)
    {
    	close();
    	if ( strFile != null )
    	{
    		if ( strFile.endsWith(".ncdb") )
    		{
    			LogBuffer.getInstance().Log(TAG, "File is a .ncdb document");
    			loader = new FormatLoaderNcdb();
    		}
    		else if ( strFile.endsWith(".ncde"))
    		{
    			LogBuffer.getInstance().Log(TAG, "File is a .ncde document");
    			loader = new FormatLoaderNcdb();
    			if ( strPass != null )
    				((FormatLoaderNcdb)loader).setPassword(strPass);
    		}
    		if ( loader == null )
    		{
    			LogBuffer.getInstance().Log(TAG, "Unknown file format");
    			return false;
    		}
    		else 
    		{
    			File f = new File(strFile);
    			// An existing file is deleted before the loader opens the path with the create
    			// flag. If the delete fails, the loader is dropped so isOpen() reports false.
    			if ( (f.exists()) && (f.isFile()) )
    			{
    				boolean bSuccess = f.delete();
    				if ( bSuccess == false )
    				{
    					loader = null;
    					return false;
    				}
    			}
    			if ( loader.open(strFile, true) == false )
    			{
    				LogBuffer.getInstance().Log(TAG, "Load failed");
    				return false;
    			}
    			else
    			{
    				// initFile() runs before setDocument(), so the new file is initialised before
    				// the loader is tied to this document.
    				loader.initFile();
    				loader.setDocument(this);
    				strDocumentFile = strFile;
    				strDocumentTitle = "";
    				strDocumentUID = loader.GenerateUID();
    				return true;
    			}
    		}
    	}
    	return false;
    }

    /**
     * The loader is closed before it is dropped. Then every map, the current note, the ID counter
     * and the file, title and UID fields are reset, so a later open() or create() starts from
     * empty state.
     */
    public void close ()
    {
    	if ( loader != null )
    		loader.close();
    	loader = null;
    	tree2id.clear();
    	id2tree.clear();
    	id2pid.clear();
    	id2title.clear();
    	id2sib.clear();
    	id2child_cnt.clear();
    	child2id.clear();
    	id2expanded.clear();
    	id2clonesrc.clear();
    	id2created.clear();
    	id2modified.clear();
    	id2readonly.clear();
    	mCurNote.clear();
    	nNoteIDCounter = 0;
    	strDocumentFile = null;
    	strDocumentTitle = null;
    	strDocumentUID = null;
    }

    public boolean isOpen( )
    {
    	return (loader != null) && loader.isOpen();
    }

    public String getPath( )
    {
    	return strDocumentFile;
    }

    /**
     * Expects an open document, because the loader is used without a null check. A null or empty
     * path returns false and changes nothing. On success the document follows the new path with an
     * empty title and a new UID. On failure the whole document is closed.
     */
    public boolean saveAs  ( String strFile, String strPassword )
    {
    	boolean bResult = false;
    	if ( (strFile != null) && (strFile.contentEquals("") == false) )
    	{
    		if ( loader.saveAs(strFile, strPassword) == true )
    		{
    			strDocumentFile = strFile;
    			strDocumentTitle = "";
    			strDocumentUID = loader.GenerateUID();
    			bResult = true;
    		}
    		else 
    		{
    			close();
    		}
    	}
    	return bResult;
    }

    public boolean getNoteExists ( String strID )
    {
    	return (strID != null) && (id2pid.containsKey(strID) == true) && (id2pid.get(strID) != null); 
    }

    /**
     * Returns the note after strID in pre-order, or null after the last note. If the note has
     * children and they are not skipped, the result is its first child. Otherwise the loop climbs
     * the parents and returns the first later sibling it finds. Example: parent P has children A
     * (index 0) and B (index 1), and A has no children. For A, P has 2 children and 2 > 1+0, so
     * the result is B. For B, 2 > 2 fails, so the search moves on to P's next sibling.
     */
    public String getNextNodeID ( String strID, boolean bIgnoreChildren, boolean bIgnoreCollapsed )
    {
    	String strNextID = null;
    	long nChildCnt = getChildCount(strID);
    	boolean bExpanded = getNoteExpanded(strID);
    	// Skip the children when there are none, when the caller asks to, or when list mode is on
    	// (bIgnoreCollapsed) and the note is collapsed.
    	if ( (nChildCnt <= 0) || (bIgnoreChildren == true) || ((bIgnoreCollapsed == true) && (bExpanded==false)) )
    	{
    		String strPID = getNoteParent(strID);
    		while ( strPID != null )
    		{			
    			long nParentChildCnt = getChildCount(strPID);
    			long nSid = getNoteSiblingIdx(strID);
    			// The later-sibling test comes before the root check, so top-level notes still
    			// find their next sibling under the empty parent ID.
    			if ( nParentChildCnt > (1+nSid) )
    			{
    				strNextID = getChild(strPID, 1+nSid);
    				break;
    			}
    			else if ( strPID.contentEquals("") )
    				break;
    			strID = strPID;
    			strPID = getNoteParent(strID);
    		}
    	}
    	else
    		strNextID = getChild(strID,0);
    	return strNextID;
    }

    public String getNoteID ( long nID )
    {
    	if ( tree2id.containsKey(nID) == false )
    		return null;
    	else
    		return tree2id.get(nID);
    }

    /**
     * Counts every loaded note, whether or not it is inside a collapsed branch.
     */
    public long getNoteCount ( )
    {
    	return tree2id.size();
    }

    public void dumpNoteTreeMap ( )
    {
    	int nSize = id2tree.size();
    	LogBuffer.getInstance().Log(TAG, "Dump Note 2 tree ID map (" + nSize + " items):");
    	for (Map.Entry<String, Long> entry : id2tree.entrySet()) 
    	{
    		LogBuffer.getInstance().Log(TAG,"Note: " + entry.getKey() + ", ID=" + entry.getValue());
    	}
    }

    /**
     * Returns -1 for a null or unknown ID. getNoteSiblingIdx below follows the same rule.
     */
    public long getNoteTreeID ( String strID )
    {
    	return ((strID == null) || (id2tree.containsKey(strID)==false))?-1:id2tree.get(strID);
    }

    public long getNoteSiblingIdx ( String strID )
    {
    	return ((strID == null) || (id2sib.containsKey(strID)==false))?-1:id2sib.get(strID);
    }

    public String getNoteTitle ( String strID )
    {
    	return ((strID == null) || (id2title.containsKey(strID)==false))?null:id2title.get(strID);
    }

    /**
     * The cached title is updated even when no loader is set; the file is written only when a
     * loader exists.
     */
    public void setNoteTitle ( String strID, String strTitle )
    {
    	id2title.put(strID, strTitle);
    	if ( loader != null )  
    		loader.setNoteTitle(strID, strTitle);
    }

    public String getNoteParent( String strID )
    {
    	return ((strID == null) || (id2pid.containsKey(strID)==false))?null:id2pid.get(strID);
    }

    /**
     * Null gives -1 and an unknown ID gives 0, so callers looping with "i < count" run no
     * iterations in either case.
     */
    public long getChildCount ( String strID )
    {
    	return (strID == null)?-1:(id2child_cnt.containsKey(strID)==false)?0:id2child_cnt.get(strID);
    }

    // Get not collapsed children including their children recursively
    public long getChildCountRecursive ( String strID, boolean bGuiListMode )
    {
    	long nChildCnt = getChildCount(strID);
    	for ( int i=0; i<nChildCnt; i++ )
    	{
    		String strChildID = getChild(strID,i);
    		if ( strChildID == null )
    			LogBuffer.getInstance().Err(TAG,"Invalid child ID");
    		if ( (bGuiListMode == false) || (getNoteExpanded(strChildID)==true) )
    			nChildCnt += getChildCountRecursive(strChildID, bGuiListMode);  
    	}
    	return nChildCnt;
    }

    /**
     * A null parent is treated as the root, whose ID is the empty string. A missing (parent,
     * index) key returns null and logs that parent's child2id entries, sorted by sibling index, to
     * help find where the maps disagree.
     */
    public String getChild ( String strPID, long nSibIdx )
    {
        if( strPID == null )
            strPID = "";
        String strID = null;
        Pair <String, Long> child = new Pair<>(strPID, nSibIdx);
        if ( child2id.containsKey(child) == true )
            strID = child2id.get(child);
        else
        {
            LogBuffer.getInstance().Err(TAG, "Child not found (pid=" + strPID + " , sib=" + nSibIdx + "): PID exists=" + getNoteExists(strPID) + ", PID Children=" + getChildCount(strPID) );
            LogBuffer.getInstance().Err(TAG, "Dumping map for this PID only:");
            SortedSet <Map.Entry<Pair<String, Long>,String>> set = new TreeSet<Map.Entry<Pair<String, Long>, String>>(new Comparator<Map.Entry<Pair<String, Long>, String>>() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public int compare(Map.Entry<Pair<String, Long>, String> entryLeft, Map.Entry<Pair<String, Long>, String> entryRight) {
                    // order by parent ID, then by sibling index
                    int nDiff = entryLeft.getKey().getFirst().compareTo(entryRight.getKey().getFirst());
                    if ( nDiff == 0 )
                        nDiff = entryLeft.getKey().getSecond().compareTo(entryRight.getKey().getSecond());
                    return nDiff;
                }
            });
            set.addAll(child2id.entrySet());
            for( Iterator<Map.Entry<Pair<String, Long>, String>> it = set.iterator(); it.hasNext(); )
            {
                Map.Entry <Pair<String, Long>, String> v = it.next();
                // The set holds all entries, but only those under the requested parent are logged.
                if( v.getKey().getFirst().contentEquals(strPID) )
                    LogBuffer.getInstance().Err(TAG, "Key PID: " + v.getKey().getFirst() + ", SIB: " + v.getKey().getSecond() + ", value: " + v.getValue());
            }
        }
        return strID;
    }

    /**
     * Counts ancestors, leaving out the root. A top-level note has depth 0 and its child has depth
     * 1. An unknown ID also gives 0, because the loop stops as soon as an ID is not found in
     * id2pid.
     */
    public int getNoteDepth ( String strID  )
    {
    	int nLevel = 0;
    	String strNodeID = strID;
    	while ( id2pid.containsKey(strNodeID)==true )
    	{
    		strNodeID = id2pid.get(strNodeID);
    		if( strNodeID.length() <= 0 )
    			break;
    		nLevel++;
    	}
    	return nLevel;
    }

    /**
     * The content calls from here down return null (or 0 for the error code) while the document is
     * not open, and otherwise pass straight to the loader.
     */
    public String getNotePlainText(String strID)
    {
        return !isOpen()?null:loader.getNotePlainText(strID);
    }

    public String getNotePlainTextEx(String strID)
    {
        return !isOpen()?null:loader.getNotePlainTextEx(strID);
    }

    public String getNoteTextHtml(String strID, boolean bMinimalHtml)
    {
        return !isOpen()?null:loader.getNoteTextHtml(strID, bMinimalHtml);
    }

    public CharSequence getNoteTextEditable(String strID, boolean bResizeImages, boolean bStretchImages)
    {
        return !isOpen()?null:loader.getNoteTextEditable(strID, bResizeImages, bStretchImages);
    }

    public int getLastNoteTextError()
    {
        return !isOpen()?0:loader.getLastNoteTextError();
    }

    /**
     * Writes are dropped without notice when the document is not open.
     */
    public void setNoteTextHtml ( String strID, String strHtml )
    {
    	if ( isOpen() )
    		loader.setNoteTextHtml(strID, strHtml);
    }

    public void setNoteTextEditable ( String strID, Editable data )
    {
        if ( isOpen() )
    	    loader.setNoteTextEditable(strID, data);
    }

    /**
     * Turns a row number in the expanded list view into a note ID. It starts at the first
     * top-level note and takes nPosition pre-order steps, skipping collapsed branches. Position 0
     * is therefore the first top-level note.
     */
    public String getNoteFromPosition ( long nPosition )
    {
    	String strID = getChild("", 0);
    	int nCounter = 0;
    	while ( nCounter < nPosition )
    	{
    		strID = getNextNodeID(strID, false, true);
    		nCounter++;
    	}
    	return strID;
    }

    /**
     * The inverse of getNoteFromPosition() when bGuiListMode is true. It counts one row for each
     * earlier sibling plus that sibling's counted descendants, then one row for the parent plus
     * the parent's own position. Example: top-level A is expanded with two childless children, and
     * B comes after it. For B: sibling index 1 plus A's 2 descendants gives 3, and B is top-level
     * so nothing more is added. The rows are A=0, A's children=1 and 2, B=3.
     */
    public int getPosition ( String strID, boolean bGuiListMode )
    {
    	int nPosition = 0;
    	String strPID = getNoteParent(strID);
		int nSibIdx = (int) getNoteSiblingIdx(strID);
		nPosition += nSibIdx;
		for ( int i=0; i<nSibIdx; i++ )
		{
			String strChildID = getChild(strPID,i);
			if ( strChildID == null )
				break;
			if ( (bGuiListMode == false) || (getNoteExpanded(strChildID) == true) )
				nPosition += getChildCountRecursive(strChildID,bGuiListMode);
		}
		if (( strPID != null ) && ( strPID.length()>0))
		{
			nPosition++;
			nPosition += getPosition(strPID, bGuiListMode);
		}
    	return nPosition;
    }

    /**
     * Builds a random note ID. The 16 bytes of a random UUID are laid out least-significant half
     * first, each half with its low byte first, and then encoded as URL-safe Base64. Sixteen bytes
     * encode to 24 characters, ending in two '=' padding characters, and those become 'x'.
     */
    public static String generateNewID()
    {
    	// ID generation: Base64-encoding UUID
    	UUID uid = UUID.randomUUID();
    	Long nLow = uid.getLeastSignificantBits();
    	Long nHigh = uid.getMostSignificantBits();
    	byte [] bytes = { (byte)(nLow & 0xFF), (byte)((nLow >> 8) & 0xFF), (byte)((nLow >> 16) & 0xFF), (byte)(nLow >> 24 & 0xFF), 
    			(byte)((nLow >> 32) & 0xFF), (byte)((nLow >> 40) & 0xFF), (byte)((nLow >> 48) & 0xFF), (byte)(nLow >> 56 & 0xFF),
    			(byte)(nHigh & 0xFF), (byte)((nHigh >> 8) & 0xFF), (byte)((nHigh >> 16) & 0xFF), (byte)(nHigh >> 24 & 0xFF), 
    			(byte)((nHigh >> 32) & 0xFF), (byte)((nHigh >> 40) & 0xFF), (byte)((nHigh >> 48) & 0xFF), (byte)(nHigh >> 56 & 0xFF) };
        String strID = null;
        try {
            strID = Base64.encodeBytes (bytes, Base64.URL_SAFE);
        } catch (IOException ex){
            assert (false) : ex.getMessage();
        }
        return strID.replace('=', 'x');
    }
        
    /**
     * Writes each byte as two lowercase hex digits, high nibble first. Example: byte 0xA3 gives
     * "a3", and a 20-byte SHA-1 digest gives 40 characters. The mask after the shift removes the
     * sign bits that widening a negative byte to int brings in.
     */
    private static String convertToHex(byte[] data) 
    { 
        StringBuilder buf = new StringBuilder();
        for (byte b : data) 
        { 
            final int TWO_HALFS = 2;
            final int MAX_HALF = 15;
            final int DEC_MAX = 9;
            final int ALPHA_DIFF = 10;
            final int HEX_PRINTED_BITS = 4;
            int halfbyte = (b >>> HEX_PRINTED_BITS) & MAX_HALF; 
            for ( int two_halfs = 0; two_halfs < TWO_HALFS; two_halfs++ )
            { 
                if ( (0 <= halfbyte) && (halfbyte <= DEC_MAX) ) 
                    buf.append((char) ('0' + halfbyte)); 
                else 
                    buf.append((char) ('a' + (halfbyte - ALPHA_DIFF))); 
                // The second pass of the inner loop writes the low nibble.
                halfbyte = b & MAX_HALF; 
            } 
        } 
        return buf.toString(); 
    }
    
    /**
     * Returns the SHA-1 of the whole array as lowercase hex, or null if the platform has no SHA-1
     * provider.
     */
    public static String hashData(byte[] data) 
    { 
        String strHash = null;
        try { 
            MessageDigest md = MessageDigest.getInstance("SHA-1"); 
            md.update(data, 0, data.length); 
            byte[] sha1hash = md.digest(); 
            strHash = convertToHex(sha1hash); 
        }
        catch(NoSuchAlgorithmException e) { } 
        return strHash; 
    }
    
    /**
     * Same as the byte version, but hashes the UTF-8 encoding of the text. It returns null if
     * SHA-1 or UTF-8 is not available.
     */
    public static String hashData(String text) 
    { 
        String strHash = null;
        try 
        { 
            MessageDigest md = MessageDigest.getInstance("SHA-1"); 
            md.update(text.getBytes("utf-8")); 
            byte[] sha1hash = md.digest(); 
            strHash = convertToHex(sha1hash); 
        }
        catch(NoSuchAlgorithmException | UnsupportedEncodingException e) { } 
        return strHash; 
    }
    
    /**
     * Adds an "Untitled" childless note under strPID at nSiblingIdx; a negative index appends it
     * after the last child. The loader is told first, then the maps. Later siblings are shifted
     * starting from the highest index, so no entry is overwritten before it is read. Example:
     * children A0, B1, C2 and an insert at 1: C moves to 3, B to 2, the new note takes 1, and the
     * parent's count goes from 3 to 4.
     */
    public String insertNote ( String strPID, int nSiblingIdx )
    {
    	LogBuffer.getInstance().Log(TAG, "Insert note under PID="+strPID+" Sib:"+nSiblingIdx);
    	nNoteIDCounter++;
    	long nChildID = nNoteIDCounter;
    	String strID = NcDocument.generateNewID(); 
    	if ( nSiblingIdx < 0 )
    		nSiblingIdx = (int) getChildCount(strPID);
    	if ( loader != null )
    		loader.insertNote(strID, strPID, nSiblingIdx);
    	tree2id.put ( nChildID, strID );
    	id2tree.put ( strID, nChildID );
    	id2pid.put(strID, strPID);
    	id2title.put(strID, "Untitled");
    	id2child_cnt.put(strID,0L);  // new note has no children
    	// getChildCount(strPID) still returns the old count here, because the parent's count is
    	// only raised at the end of the method.
    	for ( long i=getChildCount(strPID)-1; i>=nSiblingIdx; i-- )  // later siblings move up by one
    	{
    		String strSibID = getChild(strPID, i);
    		id2sib.put(strSibID, i+1);
    		child2id.put(new Pair<>(strPID, i+1), strSibID);
    	}
    	Pair <String, Long> child = new Pair<>(strPID, (long) nSiblingIdx);
    	child2id.put(child, strID);  // add note to the map as new child
    	id2sib.put(strID, (long) nSiblingIdx);
    	long nChildCnt = 0;
    	if ( id2child_cnt.containsKey(strPID) )
    		nChildCnt = id2child_cnt.get(strPID);
    	nChildCnt++;
    	id2child_cnt.put(strPID, nChildCnt);  // parent has one more child
    	return strID;
    }

    /**
     * Expects an open document, as the loader is called without a null check. Children are deleted
     * first, recursively, from the last index down. Each of them is then the highest sibling, so
     * no shifting is needed among the rest. After the loader deletes the row, the slot is freed
     * and the higher siblings move down one index. Example: deleting A from A0, B1, C2 leaves B0,
     * C1 and a count of 2.
     */
    public void deleteNote ( String strID )
    {
    	LogBuffer.getInstance().Log(TAG, "Delete note: " + strID);
    	String strPID = getNoteParent(strID);
    	int nSiblingIdx = (int) getNoteSiblingIdx(strID);
    	long nID = getNoteTreeID(strID);
    	int nChildCnt = (int) getChildCount(strID);
    	if ( nChildCnt > 0 )
    	{
    		LogBuffer.getInstance().Log(TAG, "First delete " + nChildCnt + " child notes of: " + strID );
    		for ( int i=nChildCnt-1; i>=0; i-- )
    		{
    			String strChildID = getChild(strID, i);
    			LogBuffer.getInstance().Log(TAG, "Delete child #" + i + " of: " + strID + " = " + strChildID );
    			deleteNote(strChildID);
    		}
    	}
    	loader.deleteNote(strID, strPID, nSiblingIdx);
    	LogBuffer.getInstance().Log(TAG, "Note " + strID + " deleted from DB");
    	Pair <String, Long> child = new Pair<>(strPID, (long) nSiblingIdx);
    	child2id.remove(child);
    	int nSibCnt = (int) getChildCount(strPID);
    	int nToUpdate = nSibCnt - nSiblingIdx - 1;
    	if ( nToUpdate > 0 )
    		LogBuffer.getInstance().Log(TAG,"Delete: decrement sibling idx for " + nToUpdate + " higher siblings" );
    	// The loop goes upward: index i-1 has just been freed before entry i moves into it. The
    	// parent's count is still the old value while this runs.
    	for ( int i=nSiblingIdx+1; i<nSibCnt; i++ )  // update sib ID's of all next notes
    	{
    		String strSibID = getChild(strPID, i);
    		if ( strSibID != null )
    		{
    			LogBuffer.getInstance().Log(TAG,"Delete: decrement higher sibling=" + i + " (" + strSibID + ") sid to sid=" + (i-1) );
    			id2sib.put(strSibID, (long) (i-1));
    			Pair <String, Long> child1 = new Pair<>(strPID, (long) i);
    			child2id.remove(child1);  // update parent to its child
    			Pair <String, Long> child2 =new Pair<>(strPID, (long) (i-1));
    			child2id.put(child2, strSibID);  // update parent to its child
    		}
    		else
    			LogBuffer.getInstance().Err(TAG,"Delete: failed to find child: sibling=" + i + ", PID=" + strPID );
    	}
    	tree2id.remove(nID);
    	id2tree.remove(strID);
    	id2pid.remove(strID);
    	id2title.remove(strID);
    	id2child_cnt.remove(strID);
    	id2sib.remove(strID);
    	id2expanded.remove(strID);
    	id2created.remove(strID);
    	id2modified.remove(strID);
    	id2clonesrc.remove(strID);
    	id2readonly.remove(strID);
    	// The parent's count is lowered only after the shifting loop, which relies on the old
    	// count.
    	if ( id2child_cnt.containsKey(strPID) ) 
    	{
    		long nParentChildCnt = id2child_cnt.get(strPID);
    		nParentChildCnt--;
    		id2child_cnt.put(strPID, nParentChildCnt);
    	}
    }

    // Return all tags used in the note tree
    public ArrayList <String> getAllTags()
    {
    	return (loader != null) ? loader.getAllTags() : null;
    }

    // Return array of tags for the given note
    public ArrayList <String> getNoteTags( String strID ) 
    {
    	return (loader != null) ? loader.getNoteTags(strID) : null;
    }
    // Return all notes which have the given tag
    public ArrayList <String> listNotesByTag( String strTag )
    {
    	return (loader != null) ? loader.listNotesByTag(strTag) : null;
    }

    /**
     * Takes a note out of its parent's child list and closes the gap, in the same way as
     * deleteNote(), and reports each moved sibling's new position to the loader. The note keeps
     * its title, dates and children but has no parent or sibling entry until attachNote() runs.
     * Expects a loader to be set.
     */
    public void detachNote ( String strID )
    {
    	String strPID = getNoteParent(strID);
    	int nSiblingIdx = (int) getNoteSiblingIdx(strID);
    	Pair <String, Long> child = new Pair<>(strPID, (long) nSiblingIdx);
    	child2id.remove(child);
    	int nSibCnt = (int) getChildCount(strPID);
    	int nToUpdate = (nSibCnt-nSiblingIdx-1);
    	if ( nToUpdate > 0 )
    		LogBuffer.getInstance().Log(TAG,"Detach: decrement sibling idx for " + nToUpdate + " higher siblings" );
    	for ( int i=nSiblingIdx+1; i<nSibCnt; i++ )  // update sib ID's of all next notes
    	{
    		String strSibID = getChild(strPID, i);
    		if ( strSibID != null )
    		{
    			LogBuffer.getInstance().Log(TAG,"Detach: decrement higher sibling=" + i + " (" + strSibID + ") sid to sid=" + (i-1) );
    			id2sib.put(strSibID, (long) (i-1));	
    			Pair <String, Long> child1 =new Pair<>(strPID, (long) i);
    			child2id.remove(child1);
    			Pair <String, Long> child2 =new Pair<>(strPID, (long) (i-1));
    			child2id.put(child2, strSibID);
    			loader.updateNotePos(strSibID);
    		}
    		else
    			LogBuffer.getInstance().Err(TAG,"Detach: failed to find child: sibling=" + i + ", PID=" + strPID );
    	}
    	id2pid.remove(strID);
    	id2sib.remove(strID);
    	if ( id2child_cnt.containsKey(strPID) ) 
    	{
    		long nParentChildCnt = id2child_cnt.get(strPID);
    		nParentChildCnt--;
    		id2child_cnt.put(strPID,nParentChildCnt);
    	}
    }

    /**
     * Only the loader is updated; the cached id2modified entry is not changed here.
     */
    public void updateNoteModifiedDate( String strID  )
    {
    	if ( loader != null )
    		loader.updateNoteModifiedDate(strID);
    }

    /**
     * Puts strID under strNewParentID at nSiblingIdx. First, every existing child at that index or
     * higher moves up one, and the loader is told of each new position. The note itself is skipped
     * in case it is still listed under this parent. Then the note gets its new parent, index and
     * child2id slot, and the parent's count rises by one; a parent with no count starts from 0.
     */
    public void attachNote ( String strID, String strNewParentID, long nSiblingIdx )
    {
    	for ( long i=getChildCount(strNewParentID)-1; i>=0; i-- )
    	{
    		String strSibID = getChild(strNewParentID, i);
    		if ( (strSibID != null) && (strSibID.contentEquals(strID) == false) )  // do not change the attached note itself
    		{
    			long nOldSibIdx = id2sib.get(strSibID);
    			if( nOldSibIdx >= nSiblingIdx )
    			{
	    			id2sib.put(strSibID, 1+nOldSibIdx);
	    			Pair <String, Long> child1 =new Pair<>(strNewParentID, nOldSibIdx);
	    			child2id.remove(child1);  // update parent to its child
	    			Pair <String, Long> child2 = new Pair<>(strNewParentID, 1+nOldSibIdx);
	    			child2id.put(child2, strSibID);  // update parent to its child
	    			if ( loader != null ) 
	    				loader.updateNotePos(strSibID);
    			}
    		}
    	}
    	
    	id2pid.put(strID, strNewParentID);
    	id2sib.put(strID, nSiblingIdx);
    	Pair <String, Long> child2 = new Pair<>(strNewParentID, nSiblingIdx);
    	child2id.put(child2, strID);
    	Long nOldCnt = 0L; 
    	if ( id2child_cnt.get(strNewParentID) != null )
    		nOldCnt = id2child_cnt.get(strNewParentID);
    	id2child_cnt.put(strNewParentID,nOldCnt+1);
    	if ( loader != null ) 
    		loader.updateNotePos(strID);
    }

    /**
     * Moves a note and its subtree inside a single loader transaction. A null new parent means top
     * level. nSiblingIdx is applied after the note has been detached. Example: in A0, B1, C2,
     * moving A to index 2 gives B0, C1, A2. Asking for the note's current parent and index returns
     * false and changes nothing.
     */
    public boolean moveNode ( String strID, String strNewParentID, long nSiblingIdx )
    {
    	boolean bResult = true;
    	if ( strNewParentID == null ) 
    		strNewParentID = "";
    	transactionBegin();
    	String strOldPID = getNoteParent(strID);
    	long nOldSID = getNoteSiblingIdx ( strID );
    	LogBuffer.getInstance().Log(TAG, "Move node ["+strID+"] from parent ["+strOldPID+"], SIB="+nOldSID+" to parent ["+strNewParentID+"], SIB="+nSiblingIdx);
    	boolean bSameBranch = strNewParentID.contentEquals(strOldPID);
    	if (( bSameBranch == true ) && ( nSiblingIdx == nOldSID ))
    	{
    		LogBuffer.getInstance().Err(TAG, "Ignore node move before/after/to itself (old:"+nOldSID+", new: "+nSiblingIdx+")");
    		bResult = false;
     	}
    	else
    	{
    		detachNote(strID);
    		attachNote(strID, strNewParentID, nSiblingIdx);
    		updateNoteModifiedDate(strID);
    	}
    	transactionCommit();
    	return bResult;
    }

    /**
     * Logs the subtree in pre-order, one line per note, and stops at the first child that cannot
     * be found.
     */
    public void DumpTree ( String strRoot )
    {
    	long nChildCnt = getChildCount(strRoot);
    	for ( int i=0; i<nChildCnt; i++ )
    	{
    		long nSibIdx = i;
    		String strID = getChild(strRoot, nSibIdx);
    		if ( strID == null )
    		{
    			LogBuffer.getInstance().Log(TAG,"error fetching child: "+i);
    			break;
    		}
    		String strTitle = getNoteTitle(strID);
    		LogBuffer.getInstance().Log(TAG,"PID="+strRoot+" Sib="+i+"/"+nChildCnt+" (ID="+strID+") Title =["+strTitle+"]");
    		DumpTree ( strID );
    	}
    }

    /**
     * The cached state changes only when a loader exists, and only after the loader has stored it,
     * so cache and file do not disagree.
     */
    public void onNoteExpandedChanged(String strNoteID, boolean bExpanded)
    {
    	if ( loader != null )
    	{
    		LogBuffer.getInstance().Log(TAG,"Update note:"+strNoteID+", expanded="+bExpanded);
    		loader.updateNoteExpanded(strNoteID, bExpanded);
    		long nExp = (bExpanded==true)?1:0;
    		id2expanded.put(strNoteID, nExp);
    	}
    }

    public boolean getNoteExpanded(String strNoteID)
    {
    	return (strNoteID != null) && id2expanded.containsKey(strNoteID) && (id2expanded.get(strNoteID) > 0);
    }

    /**
     * Returns an empty string rather than null when the note has no clone source or a null entry.
     */
    public String getNoteCloneSource(String strNoteID)
    {
    	String strCloneSrc = "";
    	if ( strNoteID != null )
    	{
    		if ( id2clonesrc.containsKey(strNoteID) )
    		{
    			strCloneSrc = id2clonesrc.get(strNoteID);
    			if ( strCloneSrc == null )
    				strCloneSrc = "";			
    		}
    	}
    	return strCloneSrc;
    }

    /**
     * Unknown or null IDs give 0, as getNoteCreated() below does.
     */
    public Long getNoteModified(String strNoteID)
    {
    	Long nModified = (long) 0;
    	if ( strNoteID != null )
    	{
    		if ( id2modified.containsKey(strNoteID) )
    			nModified = id2modified.get(strNoteID);
    	}
    	return nModified;
    }

    public Long getNoteCreated(String strNoteID)
    {
    	Long nCreated = (long) 0;
    	if ( strNoteID != null )
    	{
    		if ( id2created.containsKey(strNoteID) )
    			nCreated = id2created.get(strNoteID);
    	}
    	return nCreated;
    }

    public Boolean getNoteReadOnly(String strNoteID)
    {
    	Boolean bReadOnly = false;
    	if ( strNoteID != null )
    	{
    		if ( id2readonly.containsKey(strNoteID) )
    			bReadOnly = id2readonly.get(strNoteID);
    	}
    	return bReadOnly;
    }

    /**
     * Returns the SHA-1 of strData as 40 lowercase hex digits. Values below 0x10 get a leading
     * zero, so 0x0a becomes "0a". The text is encoded with the platform default charset, not with
     * UTF-8 as hashData(String) does.
     */
    public String CalcNoteHash(String strData)
    {
    	MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digest.reset();
		byte[] hash = digest.digest(strData.getBytes());
	    StringBuilder hexString = new StringBuilder();
	    for ( byte b : hash ) 
	    {
	        int intVal = b & 0xff;
	        if (intVal < 0x10) {
	            hexString.append("0");
	        }
	        hexString.append(Integer.toHexString(intVal));
	    }
        return hexString.toString();
    }

    public String getNoteContentsHash(String strID)
    {
    	return (loader != null) ? loader.getNoteContentsHash(strID) : null;
    }

    public boolean getNotesEqual(String strHtml1, String strHtml2)
    {
    	return (loader != null) && loader.getNotesEqual(strHtml1, strHtml2);
    }

    /**
     * Both transaction calls do nothing without a loader. Callers pair them around batches of
     * edits, as moveNode() and searchNoteAll() do.
     */
    public void transactionBegin()
    {
    	if ( loader != null )
    		loader.transactionBegin();
    }

    public void transactionCommit()
    {
    	if ( loader != null )
    		loader.transactionCommit();
    }

    /**
     * The product is computed before the division and stays in float, so there is no integer
     * truncation. Example: density 1.5 gives 1.5*14/11, about 1.909.
     */
    public void setScreenDensity (float nDensity, int nDensityDpi )
    {
    	mScreenDensity = nDensity;
    	mScaleFactor = mScreenDensity * 14/11;
    	nScreenDensityDpi = nDensityDpi;
    	LogBuffer.getInstance().Log(TAG, "Set screen density: " + mScreenDensity + ", calc scale factor: " + mScaleFactor );
    }

    public String GetTitle ( )
    { 
    	return strDocumentTitle;
    } 

    public String GetUID ( )
    {
    	return strDocumentUID;
    }

    /**
     * The cast works because both supported extensions create a FormatLoaderNcdb.
     */
    public String GetPassword()
    {
    	return (loader != null) ? ((FormatLoaderNcdb)loader).mStrPass : null;
    }

    /**
     * The attachment calls return 0 or null, or do nothing, when no loader is set.
     */
    public long getAttachmentCount(String strNoteID)
    {
    	return (loader != null) ? loader.getAttachmentCount(strNoteID) : 0;
    }

    public ArrayList<FormatLoaderAbstract.NcAtt> getAttachmentList( String strNoteID )
    {
    	return (loader != null) ? loader.getAttachmentList(strNoteID) : null;
    }

    // Add attachment from file
    public void addAttachment (String strNoteID, String strPath)
    {
    	if ( loader != null )
    		loader.addAttachment(strNoteID, strPath);
    }

    // Add attachment with data
    public void addAttachment (String strNoteID, FormatLoaderAbstract.NcAtt att, int nOffset, byte[] data )
    {
    	if ( loader != null )
    		loader.addAttachment(strNoteID, att, nOffset, data);
    }

	public void deleteAttachment ( String strNoteID, FormatLoaderAbstract.NcAtt attDup )
	{
		if( loader != null )
			loader.deleteAttachment(strNoteID, attDup);
	}

	public byte[] getAttachmentData ( FormatLoaderAbstract.NcAtt attDup )
	{
		return (loader != null) ? loader.getAttachmentData(attDup) : null;
	}

    /**
     * Sorts the siblings of strNoteID, which are its parent's children, not the note's own
     * children. The new order goes to the loader first, and then id2sib and child2id are rewritten
     * by index; the count stays the same. In recursive mode, each child that has children passes
     * its first child back in, which sorts that child's children the same way.
     */
    public void sortNotes ( String strNoteID, boolean bAscending, boolean bRecursive )
    {
    	String strParentID = getNoteParent(strNoteID);
    	int nChildCnt = (int) getChildCount(strParentID);    	
    	LogBuffer.getInstance().Log(TAG, "sortNotes: parent=" + strParentID + ", child_cnt=" + nChildCnt);

    	if ( nChildCnt >= 1 )
        {
    		ArrayList<String> children = new ArrayList<>(nChildCnt);   		

    		for( int i=0; i<nChildCnt; i++ )
    		{
    			String strChildID = getChild(strParentID, i );
        		children.add(strChildID);
        	}
    		
    		NoteNameComparator cmp = new NoteNameComparator ( this, bAscending );
    		Collections.sort(children, cmp);
    			
    		if ( loader != null )
        		loader.reorderBranchNotes(children);

        	for( int i=0; i<nChildCnt; i++ )
    		{
        		String strChildID = children.get(i);
        		id2sib.put(strChildID, (long) i);
        		Pair<String, Long> child = new Pair<> (strParentID, (long) i );
        		child2id.put(child, strChildID);
        	}

    		if ( bRecursive == true )
    		{
    			for( int i=0; i<nChildCnt; i++ )
    			{
    				String strChildID = getChild(strParentID, i);
        			if( getChildCount(strChildID) > 0 )
        			{
        				String strSubChildID = getChild(strChildID, 0);
        				sortNotes(strSubChildID, bAscending, true);
        			}
        		}
    		}
        }
    }

	// Scan all notes for text, return array of 
	// note IDs that contain this text either in 
	// title or plain text
    // If non-case sensitve then all compares are done in lower case
    public ArrayList<String> searchNoteAll ( String strTxt, boolean bCaseSensitive )
	{
		ArrayList<String> result = new ArrayList<>();  // array of found notes to return

        if ( bCaseSensitive == false )  // for non-case sensitive compares
        {
            strTxt = strTxt.toLowerCase();
        }

		if ( strTxt.length() > 0 )
		{
			long start = System.currentTimeMillis();
            if( loader != null )
                loader.transactionBegin();

            long nNoteCnt = getNoteCount();
            int nCnt = 0;
            // The walk starts at the first top-level note and, with bIgnoreCollapsed false, also
            // enters collapsed branches, so every note is checked. A note is added once even if
            // both its title and text match.
            String strNoteID = getNoteFromPosition( 0 );  // first note
            // search each note
            do
            {
            	nCnt++;
            	String strTitle = getNoteTitle( strNoteID );
                String strText = getNotePlainTextEx( strNoteID );
                if( bCaseSensitive == true )
                {
	                if((( strTitle != null ) && strTitle.contains(strTxt)) || (( strText != null ) && strText.contains( strTxt )))
	                    result.add( strNoteID );  // add this note to the result array, even if found in both title and text
                }
                else
                {
	                if((( strTitle != null ) && strTitle.toLowerCase().contains(strTxt)) || (( strText != null ) && strText.toLowerCase().contains( strTxt )))
	                    result.add( strNoteID );  // add this note to the result array, even if found in both title and text
                }

                strNoteID = getNextNodeID( strNoteID, false, false );  // next note
            } while( strNoteID != null );

            if( loader != null )
                loader.transactionCommit();

	        long end = System.currentTimeMillis();
        	// The number of notes walked and getNoteCount() are logged side by side, so a gap
        	// between them shows up in the log.
        	LogBuffer.getInstance().Log(TAG, "searchNoteAll done in: " + (end-start) + " msec ("+nCnt+" notes searched out of total " + nNoteCnt + ")");
    	}
        return result;
	}

    // Search next match starting at note with ID strNoteID from given start offset
	@SuppressLint("DefaultLocale")
	public NcSearchRes searchNoteNext ( String strFind, boolean bCaseSensitive, String strNoteID, long nStart, boolean bStartWithTitle )
	{
		long start = System.currentTimeMillis();
		String strCurNoteID = strNoteID;
		if ( (strCurNoteID == null) || (strCurNoteID.contentEquals("") == true) )
		{
			strCurNoteID = getNoteFromPosition(0);  // Start first note
		}
		String strStartNoteID = strCurNoteID;
		int nResultOffset = -1;
		while ( (nResultOffset < 0) && (strCurNoteID != null) )
		{
			if ( bStartWithTitle == true )
			{
				String strTitle = getNoteTitle(strCurNoteID);
                if ( bCaseSensitive == true )
                    nResultOffset = strTitle.indexOf(strFind,(int) nStart);
                else
                    nResultOffset = strTitle.toLowerCase().indexOf(strFind.toLowerCase(),(int) nStart);
			}
			else
			{
				String strText = getNotePlainTextEx(strCurNoteID);
                if ( bCaseSensitive == true )
                    nResultOffset = strText.indexOf(strFind,(int) nStart);
				else
                    nResultOffset = strText.toLowerCase().indexOf(strFind.toLowerCase(),(int) nStart);
				// Debug logging only, and only for matches after offset 0. It shows up to 40
				// characters of the hit, clamped to the text length.
				if ( nResultOffset > 0 )
				{
					int nEnd = nResultOffset+40;
					if ( nEnd >= strText.length() )
						nEnd = strText.length()-1;
                    LogBuffer.getInstance().Dbg(TAG, "Search result at note=" + strCurNoteID + ", txtlen=" + strText.length() + ", is_title=false, offset=" + nResultOffset + ": " + strText.substring(nResultOffset, nEnd));
                    LogBuffer.getInstance().Dbg(TAG, "Searched text before:" + strText.substring(0, nResultOffset).replace('\n','#').replace('\t','T').replace(' ','S') + "'");
			        long end = System.currentTimeMillis();
			        LogBuffer.getInstance().Log(TAG, "searchNoteNext done in: " + (end-start) + " msec");
				}
			}
			// A match in either the title or the text ends the search; bSearchTitle records which
			// one was searched.
			if ( nResultOffset >= 0 )
			{
		        long end = System.currentTimeMillis();
		        LogBuffer.getInstance().Log(TAG, "searchNoteNext2 done in: " + (end-start) + " msec");
				NcSearchRes res = new NcSearchRes();
				res.bCaseSensitive = bCaseSensitive;
				res.strText = strFind;
				res.strNoteID = strCurNoteID;
				res.bSearchTitle = bStartWithTitle;
				res.nOffset = nResultOffset;
				return res;
			}
			else
			{
				// nStart applies only to the first field searched; every later title or text is
				// searched from offset 0.
				nStart = 0;
				if ( bStartWithTitle == true )
				{
					bStartWithTitle = false;
				}
				else
				{
					strCurNoteID = getNextNodeID(strCurNoteID,false,false);
					if ( strCurNoteID == null )
						strCurNoteID = getNoteFromPosition(0);
					if ( strStartNoteID.contentEquals(strCurNoteID) == true )
						break;  // done from beginning, match not found
				}
			}
		}
        long end = System.currentTimeMillis();
        LogBuffer.getInstance().Log(TAG, "searchNoteNext3 done in: " + (end-start) + " msec");
		return null;
	}

	/**
	 * The offset conversions return -1 without a loader; the image and link calls below do
	 * nothing.
	 */
	public int getImageCountInRange ( String strID, int nStart, int nEnd )
	{
		return (loader != null) ? loader.getImageCountInRange(strID, nStart, nEnd) : 0;
	}

	public int textOffsetToViewOffset ( String strID, int nOffset )
	{
		return (loader != null) ? loader.textOffsetToViewOffset(strID, nOffset) : -1;
	}

	public int viewOffsetToTextOffset ( String strID, int nOffset )
	{
		return (loader != null) ? loader.viewOffsetToTextOffset( strID, nOffset ) : -1;
	}

	public void deleteImage ( long nID )
	{
		if ( loader != null )
			loader.deleteImage(nID);
	}

	public void setImagePos ( long nID, long nOffset )
	{
		if ( loader != null )
			loader.setImagePos(nID,nOffset);
	}

	public void createLink( Editable str, int nStart, int nEnd, String strURL )
	{
		if ( loader != null )
			loader.createLink(str,nStart,nEnd,strURL);
	}

	public void deleteLink ( long nID )
	{
		if ( loader != null )
			loader.deleteLink(nID);
	}

	public void insertPicture( String strNoteID, int nPos, Bitmap image )
	{
		if ( loader != null )
			loader.insertPicture(strNoteID,nPos,image);
	}

	/**
	 * Casts to FormatLoaderNcdb, the only loader type open() and create() create.
	 */
	public void setEditorSize ( int width, int height )
	{
		LogBuffer.getInstance().Log(TAG, "setEditorSize height: " + height + ", width: " + width);
		if ( loader == null )
		{
			LogBuffer.getInstance().Err(TAG, "Error setting size (loader is null");
		}
		else
			((FormatLoaderNcdb)loader).setEditorSize(width, height);
	}

	/**
	 * Both deletion checks report false when no document is loaded.
	 */
	public boolean checkNoteDeleted ( String strNoteID )
	{
		return (loader != null) ? loader.checkNoteDeleted(strNoteID) : false;
	}

	public boolean checkNoteAttDeleted ( String strAttID )
	{
		return (loader != null) ? loader.checkNoteAttDeleted(strAttID) : false;
	}

	/**
	 * Merging is done entirely by the loader; this method does not touch the tree maps.
	 */
	public void Merge ( String strHtml, String strParentID, int nSibIdx, boolean bKeepIDs )
	{
		if ( loader != null )
			loader.Merge(strHtml, strParentID, nSibIdx, bKeepIDs);
	}

	public String getNoteBranchHtml(String strNoteID, boolean bAddAttachments)
	{
		return (loader != null) ? loader.getNoteBranchHtml(strNoteID, bAddAttachments): null;
	}

	/**
	 * Only the loader receives the title; strDocumentTitle is not changed here.
	 */
	public void setDocumentTitle ( String strTitle )
	{
		if ( loader != null ) 
			loader.setDocumentTitle(strTitle);
	}

	public Long getDocumentPropsModified()
	{
		return (loader != null) ? loader.getDocumentPropsModified() : null;
	}

	/**
	 * Passed to the loader only; the _bReadOnly field read by readOnly() is not changed here.
	 */
	public void setDocumentReadOnly ( boolean bReadOnly )
	{
		if ( loader != null )
			loader.setDocumentReadOnly(bReadOnly);
	}

	public String getNotePropertiesHtml ( String strNoteID )
	{
		return (loader != null) ? loader.getNotePropertiesHtml(strNoteID) : null;
	}

	public void setNotePropertiesHtml(String strNoteID, String strHtml)
	{
		if ( loader != null )
			loader.setNotePropertiesHtml(strNoteID, strHtml);
	}
}
