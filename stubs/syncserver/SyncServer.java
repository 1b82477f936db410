/*
 * Stand-in for the sync server that the app's sync client (com.melsalin.SyncApi) talks to; the real
 * server cannot be had here. A small HTTP server on the JDK's own com.sun.net.httpserver, for one
 * user, keeping its documents (.ncdb files and a list of them) in a folder. Start it with
 *   SyncServer <port> <user> <password> <folder>
 * or in-process with new SyncServer(...).start().
 *
 * Besides login, list, match, add, upload and download, it keeps per document what clients write
 * note by note (place in the tree, title, text as HTML, tags, read-only flag, attachments, document
 * title and read-only flag) and answers reads from that. Its note state starts from the uploaded
 * file (read with the SQLite JDBC driver) and lives in memory. compare lists the differences between
 * the client's notes and its own; where both sides changed, the newer modification time wins. Notes
 * known only from an uploaded file have no HTML of their own: their text is sent back unformatted.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer
{
	static class Att
	{
		String strName, strCode, strHash;
		long nCreated;
		byte[] data;
	}

	static class Note
	{
		String strId, strParent, strTitle = "", strHash = "", strTags = "", strText = "", strFragment = null;
		long nModified;
		boolean bReadOnly;
		List<Att> atts = new ArrayList<Att>();
	}

	static class Doc
	{
		int nId;
		String strName, strUid, strTitle = "";
		long nSize, nPropsModified;
		boolean bReadOnly;
		Map<String, Note> notes = null;
		Map<String, List<String>> children = new HashMap<String, List<String>>();
		Set<String> deleted = new HashSet<String>();
		Set<String> deletedAtts = new HashSet<String>();
	}

	private static final Pattern TOKENS = Pattern.compile("<DT><A name=\"([^\"]*)\"></A>(.*?)</DT>|<DL>|</DL>|</DD>", Pattern.DOTALL);
	private static final Pattern PROPERTY = Pattern.compile("<!--property:([a-z_]+)(?:=(.*?))?-->");
	private static final Pattern INLINE_ATT = Pattern.compile("<A \" href=\"data:application/octet-stream;base64,[^>]*>\\s*</A>\\n?");

	private final HttpServer mHttp;
	private final String mUser;
	private final String mPass;
	private final File mDir;
	private final Set<String> mSessions = new HashSet<String>();
	private final Map<Integer, Doc> mDocs = new TreeMap<Integer, Doc>();

	public static void main(String[] args) throws IOException
	{
		SyncServer server = new SyncServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		server.start();
		System.out.println("Sync server on port " + server.getPort() + ", documents in " + args[3]);
	}

	public SyncServer(int nPort, String strUser, String strPass, File dir) throws IOException
	{
		mUser = strUser;
		mPass = strPass;
		mDir = dir;
		dir.mkdirs();
		File index = new File(dir, "documents.tsv");
		if (index.exists())
		{
			for (String strLine : Files.readAllLines(index.toPath(), StandardCharsets.UTF_8))
			{
				String[] fields = split(strLine);
				Doc doc = new Doc();
				doc.nId = Integer.parseInt(fields[0]);
				doc.strName = fields[1];
				doc.strUid = fields[2];
				doc.strTitle = fields[3];
				doc.nSize = file(doc).length();
				mDocs.put(doc.nId, doc);
			}
		}
		mHttp = HttpServer.create(new InetSocketAddress(nPort), 0);
		mHttp.createContext("/", this::handle);
	}

	public void start()
	{
		mHttp.start();
	}

	public void stop()
	{
		mHttp.stop(0);
	}

	public int getPort()
	{
		return mHttp.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String strQuery = exchange.getRequestURI().getRawQuery();
		for (String strPair : (strQuery == null ? "" : strQuery).split("&"))
		{
			int nEq = strPair.indexOf('=');
			if (nEq > 0)
				query.put(strPair.substring(0, nEq), decode(strPair.substring(nEq + 1)));
		}
		byte[] body = readAll(exchange.getRequestBody());
		String strOp = exchange.getRequestURI().getPath().substring(1);
		int nCode = 200;
		byte[] out = new byte[0];
		try
		{
			if (strOp.equals("login"))
			{
				if (mUser.equals(query.get("user")) && mPass.equals(query.get("pass")))
				{
					String strSession = UUID.randomUUID().toString();
					mSessions.add(strSession);
					out = utf8(strSession);
				}
				else
					nCode = 401;
			}
			else if (!mSessions.contains(query.get("session")))
				nCode = 401;
			else
				out = dispatch(strOp, query, body);
		}
		catch (NoSuchElementException e)
		{
			nCode = 404;
		}
		catch (RuntimeException | SQLException e)
		{
			nCode = 400;
			out = utf8(String.valueOf(e));
		}
		exchange.sendResponseHeaders(nCode, out.length == 0 ? -1 : out.length);
		try (OutputStream stream = exchange.getResponseBody())
		{
			stream.write(out);
		}
	}

	private byte[] dispatch(String strOp, Map<String, String> q, byte[] body) throws IOException, SQLException
	{
		if (strOp.equals("logout"))
		{
			mSessions.remove(q.get("session"));
			return new byte[0];
		}
		if (strOp.equals("list"))
		{
			StringBuilder sb = new StringBuilder();
			for (Doc doc : mDocs.values())
				line(sb, Integer.toString(doc.nId), doc.strName, doc.strUid, doc.strTitle, Long.toString(doc.nSize));
			return utf8(sb.toString());
		}
		if (strOp.equals("match"))
		{
			for (Doc doc : mDocs.values())
			{
				if (q.get("uid").isEmpty() ? doc.strName.equals(q.get("name")) : q.get("uid").equals(doc.strUid))
					return utf8(Integer.toString(doc.nId));
			}
			return utf8("-1");
		}
		if (strOp.equals("add"))
		{
			Doc doc = new Doc();
			doc.nId = mDocs.isEmpty() ? 1 : ((TreeMap<Integer, Doc>) mDocs).lastKey() + 1;
			doc.strName = q.get("name");
			doc.strUid = q.get("uid");
			doc.strTitle = q.get("title");
			mDocs.put(doc.nId, doc);
			saveIndex();
			return utf8(Integer.toString(doc.nId));
		}

		Doc doc = mDocs.get(Integer.valueOf(q.get("id")));
		if (doc == null)
			throw new NoSuchElementException();
		if (strOp.equals("upload"))
		{
			Files.write(file(doc).toPath(), body);
			doc.nSize = body.length;
			readFile(doc);
			saveIndex();
			return new byte[0];
		}
		if (strOp.equals("download"))
		{
			if (!file(doc).exists())
				throw new NoSuchElementException();
			return Files.readAllBytes(file(doc).toPath());
		}
		if (doc.notes == null)
			readFile(doc);
		Note note = doc.notes.get(q.get("note"));
		switch (strOp)
		{
		case "compare":
			return utf8(compare(doc, new String(body, StandardCharsets.UTF_8)));
		case "doc_title":
			doc.strTitle = q.get("title");
			doc.nPropsModified = toLong(q.get("modified"));
			saveIndex();
			return new byte[0];
		case "doc_readonly":
			doc.bReadOnly = q.get("readonly").equals("1");
			doc.nPropsModified = toLong(q.get("modified"));
			return new byte[0];
		case "write_branch":
			List<Note> branch = parseNotes(new String(body, StandardCharsets.UTF_8), q.get("parent"));
			for (int i = 0; i < branch.size(); i++)
				insert(doc, branch.get(i), i == 0 ? Integer.parseInt(q.get("sib")) : Integer.MAX_VALUE);
			return new byte[0];
		}
		if (note == null)
			throw new NoSuchElementException();
		switch (strOp)
		{
		case "branch":
			return utf8("<HTML>\n<BODY>\n<DL>\n" + branch(doc, note) + "</DL>\n</BODY>\n</HTML>");
		case "note":
			return utf8("<HTML>\n<BODY>\n<DL>\n" + fragment(note) + "</DD>\n</DL>\n</BODY>\n</HTML>");
		case "title":
			return utf8(note.strTitle);
		case "props":
			return utf8("<DT><A name=\"" + note.strId + "\"></A>" + escape(note.strTitle) + "</DT>\n" + properties(note));
		case "att":
			Att att = note.atts.get(Integer.parseInt(q.get("idx")));
			StringBuilder sb = new StringBuilder();
			line(sb, att.strName, att.strCode, Long.toString(att.nCreated), att.strHash);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(utf8(sb.toString()));
			out.write(att.data);
			return out.toByteArray();
		case "delete_note":
			doc.children.get(note.strParent).remove(note.strId);
			removeBranch(doc, note);
			break;
		case "write_note":
		case "write_props":
			for (Note written : parseNotes(new String(body, StandardCharsets.UTF_8), note.strParent))
			{
				if (!written.strId.equals(note.strId))
					continue;
				if (strOp.equals("write_note"))
				{
					note.strFragment = written.strFragment;
					note.strTitle = written.strTitle;
					note.strHash = written.strHash;
				}
				note.strTags = written.strTags;
				note.bReadOnly = written.bReadOnly;
				note.nModified = written.nModified;
			}
			break;
		case "move_note":
			doc.children.get(note.strParent).remove(note.strId);
			note.strParent = q.get("parent");
			List<String> siblings = children(doc, note.strParent);
			siblings.add(Math.min(Integer.parseInt(q.get("sib")), siblings.size()), note.strId);
			note.nModified = System.currentTimeMillis() / 1000;
			break;
		case "set_title":
			note.strTitle = q.get("title");
			note.nModified = System.currentTimeMillis() / 1000;
			break;
		case "insert_att":
			Att added = new Att();
			added.strName = q.get("name");
			added.strCode = q.get("code");
			added.strHash = q.get("hash");
			added.nCreated = toLong(q.get("created"));
			added.data = body;
			note.atts.add(Math.min(Integer.parseInt(q.get("idx")), note.atts.size()), added);
			break;
		case "delete_att":
			int nIdx = Integer.parseInt(q.get("idx"));
			for (int i = 0; i < note.atts.size(); i++)
			{
				if (note.atts.get(i).strCode.equals(q.get("code")))
					nIdx = i;
			}
			doc.deletedAtts.add(note.atts.remove(nIdx).strCode);
			break;
		default:
			throw new NoSuchElementException();
		}
		return new byte[0];
	}

	/**
	 * The client's document comes as lines: first its title, properties time and read-only flag,
	 * then one line per note (ID, parent, position, title, text hash, modified, tags, read-only,
	 * attachment codes). The answer has one line per operation: local (1) or on the server (0),
	 * operation, note, parent (or attachment code), position, title.
	 */
	private String compare(Doc doc, String strClient)
	{
		StringBuilder ops = new StringBuilder();
		Map<String, String[]> client = new HashMap<String, String[]>();
		Map<String, List<String[]>> clientChildren = new HashMap<String, List<String[]>>();
		String[] head = null;
		for (String strLine : strClient.split("\n"))
		{
			String[] fields = split(strLine);
			if (head == null)
			{
				head = fields;
				continue;
			}
			client.put(fields[0], fields);
			clientChildren.computeIfAbsent(fields[1], k -> new ArrayList<String[]>()).add(fields);
		}
		for (List<String[]> list : clientChildren.values())
			list.sort((a, b) -> Integer.parseInt(a[2]) - Integer.parseInt(b[2]));

		boolean bClientNewer = toLong(head[1]) > doc.nPropsModified;
		if (!head[0].equals(doc.strTitle))
			op(ops, !bClientNewer, 9, "", "", 0, doc.strTitle);
		if (head[2].equals("1") != doc.bReadOnly)
			op(ops, !bClientNewer, 12, "", "", 0, "");

		for (Note note : preorder(doc, ""))
		{
			if (!client.containsKey(note.strId) && (note.strParent.isEmpty() || client.containsKey(note.strParent)))
				op(ops, true, 1, note.strId, note.strParent, children(doc, note.strParent).indexOf(note.strId), note.strTitle);
		}
		for (String[] c : client.values())
		{
			Note note = doc.notes.get(c[0]);
			if (note == null)
			{
				boolean bTop = c[1].isEmpty() || doc.notes.containsKey(c[1]);
				if (doc.deleted.contains(c[0]) && (bTop || !doc.deleted.contains(c[1])))
					op(ops, true, 2, c[0], c[1], Integer.parseInt(c[2]), c[3]);
				else if (bTop)
					op(ops, false, 1, c[0], c[1], Integer.parseInt(c[2]), c[3]);
				continue;
			}
			boolean bNewer = Long.parseLong(c[5]) > note.nModified;
			if (!c[3].equals(note.strTitle))
				op(ops, !bNewer, 5, note.strId, note.strParent, 0, note.strTitle);
			if (!c[4].equals(note.strHash))
				op(ops, !bNewer, 3, note.strId, note.strParent, 0, note.strTitle);
			if (!c[6].equals(note.strTags) || c[7].equals("1") != note.bReadOnly)
				op(ops, !bNewer, 8, note.strId, note.strParent, 0, note.strTitle);
			if (!c[1].equals(note.strParent) || clientRank(doc, clientChildren, c) != serverRank(doc, client, note))
			{
				if (bNewer)
					op(ops, false, 4, note.strId, c[1], Integer.parseInt(c[2]), note.strTitle);
				else if (note.nModified > Long.parseLong(c[5]))
					op(ops, true, 4, note.strId, note.strParent, children(doc, note.strParent).indexOf(note.strId), note.strTitle);
			}
			List<String> codes = Arrays.asList(c[8].split(","));
			for (int i = 0; i < note.atts.size(); i++)
			{
				if (!codes.contains(note.atts.get(i).strCode))
					op(ops, true, 6, note.strId, note.atts.get(i).strCode, i, note.strTitle);
			}
			for (int i = 0; i < codes.size(); i++)
			{
				boolean bKnown = false;
				for (Att att : note.atts)
					bKnown |= att.strCode.equals(codes.get(i));
				if (!codes.get(i).isEmpty() && !bKnown)
					op(ops, doc.deletedAtts.contains(codes.get(i)), doc.deletedAtts.contains(codes.get(i)) ? 7 : 6, note.strId, codes.get(i), i, note.strTitle);
			}
		}
		return ops.toString();
	}

	/** A note's place among those of its client-side siblings that the server has too. */
	private static int clientRank(Doc doc, Map<String, List<String[]>> clientChildren, String[] c)
	{
		int nRank = 0;
		for (String[] sibling : clientChildren.get(c[1]))
		{
			if (sibling == c)
				break;
			if (doc.notes.containsKey(sibling[0]))
				nRank++;
		}
		return nRank;
	}

	/** A note's place among those of its server-side siblings that the client has too. */
	private static int serverRank(Doc doc, Map<String, String[]> client, Note note)
	{
		int nRank = 0;
		for (String strSibling : children(doc, note.strParent))
		{
			if (strSibling.equals(note.strId))
				break;
			if (client.containsKey(strSibling))
				nRank++;
		}
		return nRank;
	}

	private static void op(StringBuilder ops, boolean bLocal, int nOp, String strNote, String strParent, int nSib, String strTitle)
	{
		line(ops, bLocal ? "1" : "0", Integer.toString(nOp), strNote, strParent, Integer.toString(nSib), strTitle);
	}

	// --- the note tree ----------------------------------------------------------------------

	private static List<String> children(Doc doc, String strParent)
	{
		return doc.children.computeIfAbsent(strParent, k -> new ArrayList<String>());
	}

	private static List<Note> preorder(Doc doc, String strParent)
	{
		List<Note> list = new ArrayList<Note>();
		for (String strChild : children(doc, strParent))
		{
			list.add(doc.notes.get(strChild));
			list.addAll(preorder(doc, strChild));
		}
		return list;
	}

	private static void insert(Doc doc, Note note, int nPosition)
	{
		List<String> siblings = children(doc, note.strParent);
		siblings.add(Math.min(nPosition, siblings.size()), note.strId);
		doc.notes.put(note.strId, note);
		doc.deleted.remove(note.strId);
	}

	private static void removeBranch(Doc doc, Note note)
	{
		for (String strChild : new ArrayList<String>(children(doc, note.strId)))
			removeBranch(doc, doc.notes.get(strChild));
		doc.notes.remove(note.strId);
		doc.children.remove(note.strId);
		doc.deleted.add(note.strId);
	}

	private String branch(Doc doc, Note note)
	{
		StringBuilder sb = new StringBuilder(fragment(note));
		if (!children(doc, note.strId).isEmpty())
		{
			sb.append("<DL>\n");
			for (String strChild : children(doc, note.strId))
				sb.append(branch(doc, doc.notes.get(strChild)));
			sb.append("</DL>\n");
		}
		return sb.append("</DD>\n").toString();
	}

	/** The note's own HTML: as a client wrote it, or made from the uploaded file's plain text. */
	private static String fragment(Note note)
	{
		if (note.strFragment != null)
			return note.strFragment;
		return "<DT><A name=\"" + note.strId + "\"></A>" + escape(note.strTitle) + "</DT>\n" + properties(note)
				+ "<!--property:hash_html=" + note.strHash + "-->\n<DD>\n" + escape(note.strText).replace("\n", "<br>");
	}

	private static String properties(Note note)
	{
		return "<!--property:keywords=;" + note.strTags + (note.strTags.isEmpty() ? "" : ";") + "-->\n"
				+ (note.bReadOnly ? "<!--property:read_only-->\n" : "") + "<!--property:date_modified=" + note.nModified + "-->\n";
	}

	/** Notes written as HTML by the client's converter: one DT per note, children in a DL. */
	private static List<Note> parseNotes(String strHtml, String strParent)
	{
		List<Note> notes = new ArrayList<Note>();
		Deque<String> parents = new ArrayDeque<String>();
		parents.push(strParent);
		Note last = null;
		Note open = null;
		int nStart = 0;
		Matcher m = TOKENS.matcher(strHtml);
		while (true)
		{
			boolean bFound = m.find();
			if (open != null)
			{
				setFragment(open, strHtml.substring(nStart, bFound ? m.start() : strHtml.length()));
				open = null;
			}
			if (!bFound)
				break;
			if (m.group(1) != null)
			{
				open = last = new Note();
				last.strId = m.group(1);
				last.strParent = parents.peek();
				last.strTitle = unescape(m.group(2));
				nStart = m.start();
				notes.add(last);
			}
			else if (m.group().equals("<DL>"))
				parents.push(last == null ? parents.peek() : last.strId);
			else if (m.group().equals("</DL>"))
				parents.pop();
		}
		return notes;
	}

	private static void setFragment(Note note, String strFragment)
	{
		note.strFragment = INLINE_ATT.matcher(strFragment).replaceAll("");
		note.nModified = System.currentTimeMillis() / 1000;
		Matcher m = PROPERTY.matcher(strFragment);
		while (m.find())
		{
			String strValue = (m.group(2) == null) ? "" : m.group(2);
			if (m.group(1).equals("hash_html"))
				note.strHash = strValue;
			else if (m.group(1).equals("date_modified"))
				note.nModified = toLong(strValue);
			else if (m.group(1).equals("keywords"))
				note.strTags = String.join(";", sortedTags(strValue.split(";")));
			else if (m.group(1).equals("read_only"))
				note.bReadOnly = true;
		}
	}

	private static List<String> sortedTags(String[] tags)
	{
		List<String> list = new ArrayList<String>();
		for (String strTag : tags)
		{
			if (!strTag.isEmpty())
				list.add(strTag);
		}
		list.sort(null);
		return list;
	}

	// --- the stored files -------------------------------------------------------------------

	private File file(Doc doc)
	{
		return new File(mDir, doc.nId + ".ncdb");
	}

	private void saveIndex() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (Doc doc : mDocs.values())
			line(sb, Integer.toString(doc.nId), doc.strName, doc.strUid, doc.strTitle);
		Files.write(new File(mDir, "documents.tsv").toPath(), utf8(sb.toString()));
	}

	/** Takes the notes, their tags and attachments, and the document's title and flags from its file. */
	private void readFile(Doc doc) throws SQLException
	{
		doc.notes = new HashMap<String, Note>();
		doc.children.clear();
		doc.deleted.clear();
		doc.deletedAtts.clear();
		if (!file(doc).exists())
			return;
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file(doc).getPath()))
		{
			ResultSet rows = conn.createStatement().executeQuery("SELECT n.note_id, t.note_pid, n.note_title, n.note_text, "
					+ "n.date_modified, n.hash_html, n.is_readonly FROM notes n JOIN notes_tree t ON n.note_id = t.note_id "
					+ "ORDER BY t.note_pid, t.note_pos");
			while (rows.next())
			{
				Note note = new Note();
				note.strId = rows.getString(1);
				note.strParent = rows.getString(2);
				note.strTitle = orEmpty(rows.getString(3));
				note.strText = orEmpty(rows.getString(4));
				note.nModified = rows.getLong(5);
				note.strHash = orEmpty(rows.getString(6));
				note.bReadOnly = rows.getLong(7) > 0;
				insert(doc, note, Integer.MAX_VALUE);
			}
			rows = conn.createStatement().executeQuery("SELECT tn.note_id, t.tag_name FROM tags_notes tn "
					+ "JOIN tags t ON t.tag_id = tn.tag_id ORDER BY t.tag_name");
			while (rows.next())
			{
				Note note = doc.notes.get(rows.getString(1));
				note.strTags = note.strTags.isEmpty() ? rows.getString(2) : note.strTags + ";" + rows.getString(2);
			}
			rows = conn.createStatement().executeQuery("SELECT note_id, att_title, att_code, date_created, hash, att_data "
					+ "FROM attachments ORDER BY note_id, note_pos");
			while (rows.next())
			{
				Att att = new Att();
				att.strName = rows.getString(2);
				att.strCode = orEmpty(rows.getString(3));
				att.nCreated = rows.getLong(4);
				att.strHash = rows.getString(5);
				att.data = rows.getBytes(6);
				doc.notes.get(rows.getString(1)).atts.add(att);
			}
			rows = conn.createStatement().executeQuery("SELECT opt_name, opt_value FROM options");
			while (rows.next())
			{
				if (rows.getString(1).equals("doc_title"))
					doc.strTitle = orEmpty(rows.getString(2));
				else if (rows.getString(1).equals("is_readonly"))
					doc.bReadOnly = toLong(rows.getString(2)) > 0;
				else if (rows.getString(1).equals("prop_modified"))
					doc.nPropsModified = toLong(rows.getString(2));
			}
		}
	}

	// --- encoding ---------------------------------------------------------------------------

	private static void line(StringBuilder sb, String... fields)
	{
		for (int i = 0; i < fields.length; i++)
			sb.append(i > 0 ? "\t" : "").append(encode(fields[i]));
		sb.append('\n');
	}

	private static String[] split(String strLine)
	{
		String[] fields = strLine.split("\t", -1);
		for (int i = 0; i < fields.length; i++)
			fields[i] = decode(fields[i]);
		return fields;
	}

	private static String encode(String strValue)
	{
		try
		{
			return URLEncoder.encode(orEmpty(strValue), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String strValue)
	{
		try
		{
			return URLDecoder.decode(strValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String strText)
	{
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String strText)
	{
		return strText.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String orEmpty(String strValue)
	{
		return (strValue == null) ? "" : strValue;
	}

	private static long toLong(String strValue)
	{
		try
		{
			return Long.parseLong(strValue.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	private static byte[] utf8(String strText)
	{
		return strText.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int nRead;
		while ((nRead = in.read(buf)) > 0)
			out.write(buf, 0, nRead);
		return out.toByteArray();
	}
}
