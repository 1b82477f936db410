package com.melsalin;

import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: documents made by the app's own code, and running background tasks at once.
 */
public class Docs
{
	/** Tree: Projects (Alpha (Alpha one), Beta), Ideas [collapsed] (Idea one), Diary; Beta has an attachment. */
	public static String[] makeSample(File dir, String strName) throws Exception
	{
		String strPath = new File(dir, strName).getPath();
		NcDocument doc = new NcDocument();
		doc.create(strPath, null);
		String strProjects = note(doc, "", "Projects", "Projects text");
		String strAlpha = note(doc, strProjects, "Alpha", "Alpha text");
		String strAlphaOne = note(doc, strAlpha, "Alpha one", "Alpha one text");
		String strBeta = note(doc, strProjects, "Beta", "Beta text");
		String strIdeas = note(doc, "", "Ideas", "Ideas text");
		String strIdeaOne = note(doc, strIdeas, "Idea one", "Idea one text");
		String strDiary = note(doc, "", "Diary", "Diary text");
		doc.onNoteExpandedChanged(strProjects, true);
		doc.onNoteExpandedChanged(strAlpha, true);
		doc.onNoteExpandedChanged(strIdeas, false);
		File att = new File(dir, "plan.txt");
		java.nio.file.Files.write(att.toPath(), "the plan".getBytes());
		doc.addAttachment(strBeta, att.getPath());
		((FormatLoaderNcdb) doc.getLoader()).setNoteTags(strAlpha, "work");
		((FormatLoaderNcdb) doc.getLoader()).setNoteTags(strDiary, "work;home");
		doc.close();
		return new String[] { strPath, strProjects, strAlpha, strAlphaOne, strBeta, strIdeas, strIdeaOne, strDiary };
	}

	public static String note(NcDocument doc, String strParent, String strTitle, String strText)
	{
		String strID = doc.insertNote(strParent, -1);
		doc.setNoteTitle(strID, strTitle);
		doc.setNoteTextEditable(strID, new SpannableStringBuilder(strText));
		return strID;
	}

	/** Background tasks run on the calling thread; their results wait for idle(). */
	public static void runTasksAtOnce()
	{
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable command)
			{
				command.run();
			}
		});
	}

	/** A context menu item for the list row at nPosition, whose adapter ID is nId. */
	public static MenuItem contextItem(int nItemID, int nPosition, long nId)
	{
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, nPosition, nId);
		return new RoboMenuItem(nItemID)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return info;
			}
		};
	}

	/** Presses a button of the latest alert dialog. */
	public static void press(int nButton)
	{
		((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(nButton).performClick();
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
