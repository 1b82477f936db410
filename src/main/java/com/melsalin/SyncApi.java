/*
 * Wraps each sync-server operation in a method that builds query parameters and hands them to
 * call, which performs the HTTP round trip. callText, callInt and callLines turn the body into
 * UTF-8 text, an integer (-1 on failure), or tab-split lines. ListDocuments and CompareDocuments
 * store their results in _lstDocInfo and _lstDocDiff, each replaced by a new list per call. Login
 * stores the session token that call attaches to every later request, so it has to come first;
 * Logout resets the token to empty. Void methods report success only through _nResponseCode.
 */
package com.melsalin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the sync server. Every call is an HTTP POST to http://host:port/operation with its
 * parameters in the query and any large data (HTML, file contents) as the body; text answers are
 * lines of tab-separated, URL-encoded fields. _nResponseCode keeps the HTTP code of the last call,
 * or -1 when the server could not be reached.
 */
public class SyncApi
{
	public static final String TAG = "SyncApi";

	public Context _context = null;
	/**
	 * UploadDocument and DownloadDocument also set -1 when the local file cannot be read or
	 * written, so this field alone does not separate that from a network failure.
	 */
	public int _nResponseCode = -1;
	/**
	 * Filled by ListDocuments; _lstDocDiff below is filled by CompareDocuments.
	 */
	public ArrayList<SyncDocInfo> _lstDocInfo = new ArrayList<SyncDocInfo>();
	public ArrayList<SyncOpInfo> _lstDocDiff = new ArrayList<SyncOpInfo>();

	private String _strHost = null;
	/**
	 * Port used until setService replaces host and port.
	 */
	private int _nPort = 57201;
	/**
	 * Empty before Login and after Logout. It is sent as the session query parameter on every
	 * request, including login itself.
	 */
	private String _strSession = "";

	/**
	 * One difference between the local document and the server's copy. bLocalOP: the change is to
	 * be made in the local document (true) or on the server (false). For attachment operations
	 * strParentID holds the attachment code and nSibIdx its index.
	 */
	public static class SyncOpInfo
	{
		public boolean bLocalOP = false;
		/**
		 * Index into getOperationName's table.
		 */
		public int nOpID = 0;
		public String strNoteID = null;
		public String strParentID = null;
		public int nSibIdx = 0;
		public String strTitle = null;
	}

	/**
	 * Turns an operation ID into a readable name. IDs 1 to 12 pick their entry; 0, negatives and
	 * 13 or more give unknown. For example, 7 gives delete attachment.
	 */
	public static String getOperationName(int nOpID)
	{
		final String[] names = { "unknown", "insert note", "delete note", "update text", "move note", "set title",
				"insert attachment", "delete attachment", "update properties", "set document title",
				"custom properties", "bookmarks", "read-only flag" };
		return (nOpID > 0 && nOpID < names.length) ? names[nOpID] : names[0];
	}

	public void setService(String strHost, int nPort)
	{
		_strHost = strHost;
		_nPort = nPort;
	}

	public void Login(String strUser, String strPass)
	{
		// The trimmed body is the session token, so a trailing newline is dropped. A failed login
		// leaves an empty session rather than null, so later requests still send session with no
		// value.
		String strSession = callText("login", null, "user", strUser, "pass", strPass);
		_strSession = (strSession == null) ? "" : strSession.trim();
	}

	public void Logout()
	{
		// The session is cleared whether or not the server answered.
		call("logout", null);
		_strSession = "";
	}

	public void ListDocuments()
	{
		// A failed call leaves an empty list. Each answer line needs five fields: numeric ID,
		// name, UID, title and numeric size. A shorter line or a non-number throws and leaves
		// _lstDocInfo partly filled.
		_lstDocInfo = new ArrayList<SyncDocInfo>();
		for (String[] fields : callLines("list", null))
		{
			SyncDocInfo info = new SyncDocInfo();
			info.nID = Integer.parseInt(fields[0]);
			info.strName = fields[1];
			info.strUID = fields[2];
			info.strTitle = fields[3];
			info.nSize = Integer.parseInt(fields[4]);
			_lstDocInfo.add(info);
		}
	}

	/**
	 * Returns the server's integer answer, or -1 when the call fails. AddDocument below behaves
	 * the same way.
	 */
	public int MatchDocument(String strName, String strUID)
	{
		return callInt("match", null, "name", strName, "uid", strUID);
	}

	public int AddDocument(SyncDocInfo info)
	{
		return callInt("add", null, "name", info.strName, "uid", info.strUID, "title", info.strTitle);
	}

	public void UploadDocument(String strPath, int nDocID)
	{
		// The whole file is read into memory and sent as the request body.
		try (InputStream in = new FileInputStream(strPath))
		{
			call("upload", readAll(in), "id", Integer.toString(nDocID));
		}
		catch (IOException e)
		{
			LogBuffer.getInstance().Err(TAG, "Upload: failed to read " + strPath);
			_nResponseCode = -1;
		}
	}

	public void DownloadDocument(int nDocID, String strPath)
	{
		// On a failed call nothing is written, so an existing file at strPath is left as it was.
		byte[] data = call("download", null, "id", Integer.toString(nDocID));
		if (data == null)
			return;
		// FileOutputStream replaces any existing content of the file.
		try (OutputStream out = new FileOutputStream(new File(strPath)))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			LogBuffer.getInstance().Err(TAG, "Download: failed to write " + strPath);
			_nResponseCode = -1;
		}
	}

	/**
	 * Sends the document's notes (place, title, text hash, modification time, tags, read-only
	 * flag, attachment codes) and its title and flags; the server answers with the operations
	 * that make the two copies equal.
	 */
	public void CompareDocuments(int nDocID, String strPass, NcDocument doc)
	{
		// The body has a first line with the title, the properties' modified time and the
		// read-only flag, then one line per note. Every field goes through encode, so tabs or
		// newlines inside titles cannot break the line format.
		StringBuilder sb = new StringBuilder();
		appendLine(sb, doc.GetTitle(), String.valueOf(doc.getDocumentPropsModified()), doc.readOnly() ? "1" : "0");
		for (String strNoteID : doc.id2pid.keySet())
		{
			// Each attachment code is followed by a comma and a null code counts as empty. Codes a
			// and b give "a,b,"; a note without attachments gives an empty field.
			StringBuilder codes = new StringBuilder();
			for (FormatLoaderAbstract.NcAtt att : doc.getAttachmentList(strNoteID))
				codes.append(att.strCode == null ? "" : att.strCode).append(',');
			appendLine(sb, strNoteID, doc.getNoteParent(strNoteID), Long.toString(doc.getNoteSiblingIdx(strNoteID)),
					doc.getNoteTitle(strNoteID), doc.getNoteContentsHash(strNoteID),
					Long.toString(doc.getNoteModified(strNoteID)), join(doc.getNoteTags(strNoteID)),
					doc.getNoteReadOnly(strNoteID) ? "1" : "0", codes.toString());
		}
		// A failed call leaves _lstDocDiff empty. Each answer line needs six fields: a local flag
		// where only "1" means local, operation ID, note ID, parent or attachment code, sibling
		// index and title.
		_lstDocDiff = new ArrayList<SyncOpInfo>();
		for (String[] fields : callLines("compare", utf8(sb.toString()), "id", Integer.toString(nDocID)))
		{
			SyncOpInfo op = new SyncOpInfo();
			op.bLocalOP = fields[0].equals("1");
			op.nOpID = Integer.parseInt(fields[1]);
			op.strNoteID = fields[2];
			op.strParentID = fields[3];
			op.nSibIdx = Integer.parseInt(fields[4]);
			op.strTitle = fields[5];
			_lstDocDiff.add(op);
		}
	}

	/**
	 * This and the next three getters return the decoded text body, or null when the call fails.
	 */
	public String GetDocumentBranch(int nDocID, String strPass, String strNoteID)
	{
		return callText("branch", null, "id", Integer.toString(nDocID), "note", strNoteID);
	}

	public String GetDocumentNote(int nDocID, String strPass, String strNoteID)
	{
		return callText("note", null, "id", Integer.toString(nDocID), "note", strNoteID);
	}

	public String GetNoteTitle(int nDocID, String strPass, String strNoteID)
	{
		return callText("title", null, "id", Integer.toString(nDocID), "note", strNoteID);
	}

	public String getDocumentNoteProperties(int nDocID, String strPass, String strNoteID)
	{
		return callText("props", null, "id", Integer.toString(nDocID), "note", strNoteID);
	}

	/**
	 * Fetches an attachment's data, and fills att with its name, size, code, date and hash.
	 */
	public byte[] GetNoteAttachment(int nDocID, String strPass, String strNoteID, int nIdx, FormatLoaderAbstract.NcAtt att)
	{
		// The answer is a header line followed by the raw attachment bytes.
		byte[] data = call("att", null, "id", Integer.toString(nDocID), "note", strNoteID, "idx", Integer.toString(nIdx));
		if (data == null)
			return null;
		// The header ends at the first newline byte. For example, a 10-byte answer with its
		// newline at index 4 gives a 4-byte header and 5 content bytes. Without a newline, the
		// whole answer is header and the content is empty.
		int nLineEnd = 0;
		while (nLineEnd < data.length && data[nLineEnd] != '\n')
			nLineEnd++;
		String[] fields = splitLine(new String(data, 0, nLineEnd, java.nio.charset.StandardCharsets.UTF_8));
		byte[] content = new byte[Math.max(0, data.length - nLineEnd - 1)];
		System.arraycopy(data, Math.min(data.length, nLineEnd + 1), content, 0, content.length);
		// The header needs four fields: name, code, creation time as a long, and hash. nSize is
		// the number of bytes received, not a header field.
		att.strName = fields[0];
		att.strCode = fields[1];
		att.nCreated = Long.parseLong(fields[2]);
		att.strHash = fields[3];
		att.nSize = content.length;
		return content;
	}

	/**
	 * HTML travels as the UTF-8 body and IDs in the query. These write methods return nothing, so
	 * callers read success from _nResponseCode.
	 */
	public void WriteDocumentBranch(int nDocID, String strPass, String strParentID, int nSibIdx, String strHtml)
	{
		call("write_branch", utf8(strHtml), "id", Integer.toString(nDocID), "parent", strParentID, "sib", Integer.toString(nSibIdx));
	}

	public void DeleteDocumentNote(int nDocID, String strPass, String strNoteID)
	{
		call("delete_note", null, "id", Integer.toString(nDocID), "note", strNoteID);
	}

	public void WriteDocumentNote(int nDocID, String strPass, String strNoteID, String strHtml)
	{
		call("write_note", utf8(strHtml), "id", Integer.toString(nDocID), "note", strNoteID);
	}

	public void MoveDocumentNote(int nDocID, String strPass, String strNoteID, String strParentID, int nSibIdx)
	{
		call("move_note", null, "id", Integer.toString(nDocID), "note", strNoteID, "parent", strParentID, "sib", Integer.toString(nSibIdx));
	}

	public void SetNoteTitle(int nDocID, String strPass, String strNoteID, String strTitle)
	{
		call("set_title", null, "id", Integer.toString(nDocID), "note", strNoteID, "title", strTitle);
	}

	public void InsertNoteAttachment(int nDocID, String strPass, String strNoteID, int nIdx, FormatLoaderAbstract.NcAtt att, byte[] data)
	{
		// The attachment's metadata goes in the query and its bytes in the body. Null metadata
		// fields arrive as empty values through encode.
		call("insert_att", data, "id", Integer.toString(nDocID), "note", strNoteID, "idx", Integer.toString(nIdx),
				"name", att.strName, "code", att.strCode, "created", Long.toString(att.nCreated), "hash", att.strHash);
	}

	public void DeleteNoteAttachment(int nDocID, String strPass, String strNoteID, int nIdx, String strAttCode)
	{
		call("delete_att", null, "id", Integer.toString(nDocID), "note", strNoteID, "idx", Integer.toString(nIdx), "code", strAttCode);
	}

	public void WriteDocumentNoteProperties(int nDocID, String strPass, String strNoteID, String strHtml)
	{
		call("write_props", utf8(strHtml), "id", Integer.toString(nDocID), "note", strNoteID);
	}

	public void writeDocumentTitle(int nDocID, String strPass, String strTitle, Long nModified)
	{
		call("doc_title", null, "id", Integer.toString(nDocID), "title", strTitle, "modified", String.valueOf(nModified));
	}

	public void writeDocReadOnly(int nDocID, String strPass, Boolean bReadOnly, Long nModified)
	{
		call("doc_readonly", null, "id", Integer.toString(nDocID), "readonly", bReadOnly ? "1" : "0", "modified", String.valueOf(nModified));
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Posts one request; returns the answer's body on success (2xx), else null.
	 */
	private byte[] call(String strOp, byte[] body, String... params)
	{
		// Only parameter values are URL-encoded; names are appended as given. A trailing name
		// without a value is dropped by the loop bound.
		StringBuilder url = new StringBuilder("http://" + _strHost + ":" + _nPort + "/" + strOp + "?session=" + encode(_strSession));
		for (int i = 0; i + 1 < params.length; i += 2)
			url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			// Timeouts are in milliseconds: 10 s to connect and 60 s for reads.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			// Output is enabled even without a body, so every request is a POST, possibly with
			// empty content. The output stream is closed before the response is read.
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream())
			{
				if (body != null)
					out.write(body);
			}
			_nResponseCode = conn.getResponseCode();
			// Codes below 400 are read from the input stream, the rest from the error stream,
			// which may be null. Only 2xx returns the data: a 304 is read but gives null, while a
			// 200 with an empty body gives an empty array.
			InputStream in = (_nResponseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
			byte[] data = (in == null) ? new byte[0] : readAll(in);
			conn.disconnect();
			LogBuffer.getInstance().Log(TAG, strOp + ": response " + _nResponseCode);
			return (_nResponseCode / 100 == 2) ? data : null;
		}
		catch (IOException e)
		{
			// Any IOException, including timeouts and unknown hosts, sets -1 and returns null, so
			// callers see one kind of failure.
			LogBuffer.getInstance().Err(TAG, strOp + ": no connection: " + e.getMessage());
			_nResponseCode = -1;
			return null;
		}
	}

	private String callText(String strOp, byte[] body, String... params)
	{
		byte[] data = call(strOp, body, params);
		return (data == null) ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	private int callInt(String strOp, byte[] body, String... params)
	{
		String strValue = callText(strOp, body, params);
		// trim removes the line ending before parsing. A non-numeric body throws
		// NumberFormatException.
		return (strValue == null) ? -1 : Integer.parseInt(strValue.trim());
	}

	private ArrayList<String[]> callLines(String strOp, byte[] body, String... params)
	{
		ArrayList<String[]> lines = new ArrayList<String[]>();
		String strText = callText(strOp, body, params);
		if (strText != null)
		{
			// Lines are split on newline only, and empty lines are skipped.
			for (String strLine : strText.split("\n"))
			{
				if (strLine.length() > 0)
					lines.add(splitLine(strLine));
			}
		}
		return lines;
	}

	/**
	 * Fields are URL-encoded, joined by tabs and ended with a newline, which is the format
	 * splitLine reads back. For example, fields "a b" and "x" give a+b, a tab, x and a newline.
	 */
	private static void appendLine(StringBuilder sb, String... fields)
	{
		for (int i = 0; i < fields.length; i++)
			sb.append(i > 0 ? "\t" : "").append(encode(fields[i]));
		sb.append('\n');
	}

	private static String[] splitLine(String strLine)
	{
		// Limit -1 keeps trailing empty fields, so "x" followed by two tabs gives three fields
		// instead of one.
		String[] fields = strLine.split("\t", -1);
		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				fields[i] = URLDecoder.decode(fields[i], "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is always available in Java, so this only turns the checked exception into
				// an unchecked one.
				throw new IllegalStateException(e);
			}
		}
		return fields;
	}

	private static String encode(String strValue)
	{
		try
		{
			// Null encodes as the empty string, so null parameters and fields arrive as empty
			// values.
			return URLEncoder.encode(strValue == null ? "" : strValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tags are joined with ';' and no trailing separator; a and b give "a;b".
	 */
	private static String join(ArrayList<String> list)
	{
		StringBuilder sb = new StringBuilder();
		for (String strItem : list)
			sb.append(sb.length() > 0 ? ";" : "").append(strItem);
		return sb.toString();
	}

	private static byte[] utf8(String strText)
	{
		return strText.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int nRead;
		// Reads until the end of the stream, since InputStream.read returns at least one byte for
		// a non-empty buffer unless the stream is exhausted.
		while ((nRead = in.read(buf)) > 0)
			out.write(buf, 0, nRead);
		in.close();
		return out.toByteArray();
	}
}
