/*
 * Drives the sync screens and the sync task of the app against a real SyncServer that each test
 * starts on a port it reads back. setUp starts the server and writes matching connection
 * preferences. Two tests use a SyncApi login of their own to seed or inspect the server, alongside
 * what the UI does. Robolectric does not deliver activity results by itself, so each one is passed
 * back with receiveResult in the order the real screens would finish.
 */
package com.melsalin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import syncserver.SyncServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private App app;
	private SyncServer server;

	@Before
	public void setUp() throws Exception
	{
		Docs.runTasksAtOnce();
		app = (App) RuntimeEnvironment.getApplication();
		// Port 0 lets the server pick a free port, and getPort() then gives the real one. The user
		// and password given here are the only login the server accepts.
		server = new SyncServer(0, "ann", "pw", tmp.newFolder("server"));
		server.start();
		settings("localhost", server.getPort(), "ann", "pw");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * The port is stored as a string, so the preferences hold it as text. commit() writes before
	 * returning, so a screen built right afterwards reads the new values.
	 */
	private void settings(String strHost, int nPort, String strUser, String strPass)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncHost", strHost)
				.putString("syncPort", Integer.toString(nPort)).putString("syncUser", strUser).putString("syncPass", strPass).commit();
	}

	/**
	 * A separate client talks to the server directly, so the tests can upload documents or check
	 * the server's state without going through the UI.
	 */
	private SyncApi login()
	{
		SyncApi sync = new SyncApi();
		sync.setService("localhost", server.getPort());
		sync.Login("ann", "pw");
		return sync;
	}

	private String message()
	{
		// Throws if no alert dialog has been shown yet, so each call must follow a step that shows
		// one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void downloadedDocumentOpensWithTheSameNotes() throws Exception
	{
		String[] first = Docs.makeSample(tmp.newFolder("a"), "first.ncdb");
		String[] second = Docs.makeSample(tmp.newFolder("b"), "second.ncdb");
		SyncApi sync = login();
		for (String strPath : new String[] { first[0], second[0] })
		{
			SyncDocInfo info = new SyncDocInfo();
			info.strName = new File(strPath).getName();
			info.strUID = "uid-" + info.strName;
			// AddDocument returns the server ID that the file upload is sent to. The UID is made
			// from the file name, so the two documents differ.
			sync.UploadDocument(strPath, sync.AddDocument(info));
		}
		sync.Logout();

		ActionMain main = Robolectric.buildActivity(ActionMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_sync_download);
		Intent paneIntent = shadowOf(main).getNextStartedActivity();
		ActivityController<SyncListPane> paneController = Robolectric.buildActivity(SyncListPane.class, paneIntent).setup();
		SyncListPane pane = paneController.get();
		Docs.idle();
		ListView list = (ListView) pane.findViewById(R.id.listTags);
		assertEquals(2, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text1);
		// Index 1 holds the document uploaded second.
		assertEquals("second.ncdb", name.getText().toString());

		// The FileDialog opened next starts in this folder, which is why the downloaded path
		// checked later is built from it.
		app.setLastFileOpenDirectory(tmp.newFolder("downloads").getPath());
		list.performItemClick(null, 1, 1);
		Intent dialogIntent = shadowOf(pane).getNextStartedActivity();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, dialogIntent).setup().get();
		assertEquals("second.ncdb", ((TextView) dialog.findViewById(R.id.file_name)).getText().toString());
		dialog.findViewById(R.id.buttonOK).performClick();
		// The dialog's result is handed to the pane by hand, as the real result would be.
		shadowOf(pane).receiveResult(dialogIntent, FileDialog.RESULT_OK, shadowOf(dialog).getResultIntent());
		Configuration turned = new Configuration(pane.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration makes Robolectric recreate the pane. The message is only
		// checked on the new instance, so the download outcome must survive the recreation.
		pane = paneController.configurationChange(turned).get();
		Docs.idle();
		assertEquals(pane.getString(R.string.sync_open_document), message());
		Docs.press(AlertDialog.BUTTON_NEUTRAL);
		shadowOf(main).receiveResult(paneIntent, SyncListPane.RESULT_OK, shadowOf(pane).getResultIntent());

		Intent treeIntent = shadowOf(main).getNextStartedActivity();
		String strDownloaded = new File(app.getLastFileOpenDirectory(), "second.ncdb").getPath();
		// The main screen opens the downloaded copy, not the uploaded original.
		assertEquals(strDownloaded, treeIntent.getStringExtra(TreePaneFragment.DOC_PATH));
		TreeTextPaneActivity tree = Robolectric.buildActivity(TreeTextPaneActivity.class, treeIntent).setup().get();
		Docs.idle();
		assertEquals(7, app.document.getNoteCount());
		assertEquals("Beta text", app.document.getNotePlainText(second[4]));
		// The sample holds 7 notes, but only 6 rows show, because the Ideas branch is collapsed.
		assertEquals(6, TreeTest.rows(TreeTest.list(tree)).size());
	}

	@Test
	public void missingSettingsRefusedLoginAndNoConnectionEachShowTheirMessage() throws Exception
	{
		// An empty host counts as missing settings. The message shows straight from setup(),
		// before any connection is tried.
		settings("", server.getPort(), "ann", "pw");
		SyncListPane pane = Robolectric.buildActivity(SyncListPane.class).setup().get();
		assertEquals(pane.getString(R.string.sync_settings_missing), message());
		Docs.press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Preferences.class.getName(), shadowOf(pane).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pane.isFinishing());

		settings("localhost", server.getPort(), "ann", "wrong");
		Robolectric.buildActivity(SyncListPane.class).setup();
		Docs.idle();
		assertEquals(pane.getString(R.string.sync_login_failed), message());

		// Opening a socket on port 0 and closing it again gives a port number where nothing is
		// listening, so connecting there fails rather than being refused a login.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		int nClosedPort = closed.getLocalPort();
		closed.close();
		settings("localhost", nClosedPort, "ann", "pw");
		Robolectric.buildActivity(SyncListPane.class).setup();
		Docs.idle();
		assertEquals(pane.getString(R.string.sync_connection_failed), message());
	}

	private TreeTextPaneActivity openTree(String strPath)
	{
		Intent intent = new Intent(app, TreeTextPaneActivity.class).putExtra(TreePaneFragment.DOC_PATH, strPath);
		TreeTextPaneActivity tree = Robolectric.buildActivity(TreeTextPaneActivity.class, intent).setup().get();
		Docs.idle();
		return tree;
	}

	private void syncDocument(TreeTextPaneActivity tree)
	{
		// The inner task is run directly, because the sync menu item only shows the restriction
		// message, as checked below.
		tree.new SyncDocTask().execute();
		Docs.idle();
	}

	@Test
	public void documentSyncUploadsThenExchangesChanges() throws Exception
	{
		String[] d = Docs.makeSample(tmp.newFolder("here"), "shared.ncdb");
		TreeTextPaneActivity tree = openTree(d[0]);
		shadowOf(tree).clickMenuItem(R.id.menu_sync_doc);
		assertEquals(tree.getString(R.string.lite_mode_restriction2), message());

		syncDocument(tree);
		SyncApi sync = login();
		sync.ListDocuments();
		// The first sync of a document the server has never seen uploads it as a new entry under
		// the local document's UID.
		assertEquals(1, sync._lstDocInfo.size());
		int nDocID = sync._lstDocInfo.get(0).nID;
		assertEquals(app.document.GetUID(), sync._lstDocInfo.get(0).strUID);

		// another copy changes a note's text later on and syncs it to the server
		String strThere = new File(tmp.newFolder("there"), "shared.ncdb").getPath();
		sync.DownloadDocument(nDocID, strThere);
		tree = openTree(strThere);
		app.document.setNoteTextEditable(d[4], new SpannableStringBuilder("Beta text, changed there"));
		((FormatLoaderNcdb) app.document.getLoader()).updateNoteModifiedDate(d[4], System.currentTimeMillis() / 1000 + 100);
		syncDocument(tree);

		// this copy adds a note, and gets the changed text
		tree = openTree(d[0]);
		// This copy adds a root note while the other copy's change is still only on the server.
		String strGamma = Docs.note(app.document, "", "Gamma", "Gamma text");
		syncDocument(tree);
		assertEquals("Beta text, changed there", app.document.getNotePlainText(d[4]));
		// 6 rows plus the new root note Gamma.
		assertEquals(7, TreeTest.rows(TreeTest.list(tree)).size());

		// A 200 response with no differences shows that the server copy and this copy match after
		// the sync.
		sync.CompareDocuments(nDocID, null, app.document);
		assertEquals(200, sync._nResponseCode);
		assertEquals(0, sync._lstDocDiff.size());
		assertEquals("Gamma", sync.GetNoteTitle(nDocID, null, strGamma));

		tree = openTree(strThere);
		syncDocument(tree);
		assertEquals("Gamma text", app.document.getNotePlainText(strGamma));
		// Gamma arrives as the fourth root note, after Projects, Ideas and Diary.
		assertEquals(strGamma, app.document.getChild("", 3));
	}
}
