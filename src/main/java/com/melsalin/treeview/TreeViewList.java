/*
 * A ListView whose row click stores the clicked position in its SimpleStandardAdapter, turns the
 * row's adapter ID into a note ID through the application's document, and passes that ID to the
 * hosting activity when it is a TreeTextPaneActivity or a NoteSelectDialog. With any other host,
 * only the position is stored. Two display flags are kept here, and rows are redrawn when either
 * one changes.
 */
package com.melsalin.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsalin.App;
import com.melsalin.NoteSelectDialog;
import com.melsalin.TreeTextPaneActivity;

/**
 * The list that shows a note tree through a SimpleStandardAdapter. A row click selects the note in
 * the screen that holds the list.
 */
public class TreeViewList extends ListView
{
	/**
	 * These flags are package-visible and not read in this class; each setter calls
	 * invalidateViews so rows redraw with the new value.
	 */
	boolean mCollapsible = false;
	boolean mSmallFontText = false;

	public TreeViewList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int nPosition, long nId)
			{
				((SimpleStandardAdapter) getAdapter()).mItemClickPosition = nPosition;
				// The note is chosen by the adapter ID nId, not by the position; the casts expect
				// the application to be App.
				String strNoteID = ((App) getContext().getApplicationContext()).document.getNoteID(nId);
				if (getContext() instanceof TreeTextPaneActivity)
					((TreeTextPaneActivity) getContext()).handleNoteClick(strNoteID, true);
				else if (getContext() instanceof NoteSelectDialog)
					((NoteSelectDialog) getContext()).handleNoteClick(strNoteID, true);
			}
		});
	}

	public void setCollapsible(boolean bCollapsible)
	{
		mCollapsible = bCollapsible;
		invalidateViews();
	}

	public void setSmallFontText(boolean bSmall)
	{
		mSmallFontText = bSmall;
		invalidateViews();
	}
}
