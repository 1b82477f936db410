/*
 * Prints what the app shows on screen when it is started inside Robolectric, for running it by
 * hand rather than for asserting anything. The optional doc property is turned into the same
 * path-plus-fragment data Uri that the desktop shortcut in TreeTest carries. start() builds
 * ActionMain and prints its list. If ActionMain started another activity, start() builds that one
 * and prints its tree as well. print() decides which list to read from the activity's type and
 * lays out each row from the row's own views.
 */
package com.melsalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (ActionMain) in its host, Robolectric, and prints what the screen shows; with
 * -Ddoc=/path/to/document.ncdb[#noteID] it is started as a desktop shortcut to that document.
 *   mvn -q test -Dtest=StartMain [-Ddoc=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain
{
	@Test
	public void start()
	{
		// Called before any activity is built, as every setUp in these tests does.
		Docs.runTasksAtOnce();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionMain.class);
		String strDoc = System.getProperty("doc");
		if (strDoc != null)
		{
			// The limit of 2 keeps any later '#' inside the note ID. For example, "/a/b.ncdb#n1"
			// gives the path "/a/b.ncdb" and the fragment "n1", while a value with no '#' gives
			// one part and a null fragment.
			String[] parts = strDoc.split("#", 2);
			intent.setData(new Uri.Builder().path(parts[0]).fragment(parts.length > 1 ? parts[1] : null).build());
		}
		// setup() drives the activity through create, start and resume, so anything ActionMain
		// starts on launch, such as opening the document from the Uri, has already been requested
		// when it returns.
		ActionMain main = Robolectric.buildActivity(ActionMain.class, intent).setup().get();
		print(main, "Recent documents");
		// Null when ActionMain stayed on its own screen, and in that case only the recent list is
		// printed.
		Intent started = shadowOf(main).getNextStartedActivity();
		if (started != null)
		{
			Activity tree = Robolectric.buildActivity(TreeTextPaneActivity.class, started).setup().get();
			Docs.idle();
			print(tree, "Notes");
			App app = (App) RuntimeEnvironment.getApplication();
			// strCurNoteID is only set when a note was picked, for instance from the shortcut's
			// fragment.
			if (app.strCurNoteID != null)
				System.out.println("Selected note: " + app.document.getNoteTitle(app.strCurNoteID));
		}
	}

	private static void print(Activity activity, String strList)
	{
		System.out.println("== " + activity.getTitle());
		// ActionMain keeps its recent documents in listTags, and any other activity passed here is
		// read through its mainTreeView.
		ListView list = (ListView) activity.findViewById(activity instanceof ActionMain ? R.id.listTags : R.id.mainTreeView);
		System.out.println(strList + ": " + list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Building each row through the adapter with no recycled view gives the same views the
			// list would show, without needing a layout pass.
			android.view.View row = list.getAdapter().getView(i, null, list);
			// Plain TextView rows are the recent-document entries. Other rows are tree rows whose
			// cells are the expander, the title and an attachment marker.
			if (row instanceof TextView)
				System.out.println("  " + ((TextView) row).getText());
			else
			{
				ViewGroup cells = (ViewGroup) row;
				// Depth is shown as paddingLeft divided by paddingTop, used as a rough unit. For
				// example, padding 24 over 8 gives 3 spaces. Math.max keeps a top padding of 0
				// from dividing by zero, and the '\0' chars of the new array are turned into
				// spaces.
				String strIndent = new String(new char[row.getPaddingLeft() / Math.max(1, row.getPaddingTop())]).replace('\0', ' ');
				// A visibility of 0 equals View.VISIBLE, so the attachment cell decides the
				// suffix.
				System.out.println("  " + strIndent + ((TextView) cells.getChildAt(0)).getText() + " "
						+ ((TextView) cells.getChildAt(1)).getText() + (cells.getChildAt(2).getVisibility() == 0 ? " (attachments)" : ""));
			}
		}
		// The latest dialog may be left over from earlier, so only one that is still showing is
		// printed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Message: " + shadowOf(dialog).getMessage());
	}
}
