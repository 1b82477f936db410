/*
 * Adapts a TreeStateManager<Long> to a list view. The observer registered in the constructor
 * re-reads the visible rows with getNodes(true) and calls notifyDataSetChanged, so mRows is a
 * snapshot renewed on every manager change. Rows are built in code as a LinearLayout of three
 * TextViews and filled by bindRow, which reads titles from App's document. setApp therefore has to
 * be called before rows are shown or expanded. Expand and collapse go through setExpanded, which
 * updates both the manager and the document's stored state.
 */
package com.melsalin.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalin.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visible nodes of a note tree, one row each: an expand/collapse control, the note
 * title indented by its level, and a mark for notes with attachments. The rows are taken from the
 * tree manager whenever it reports a change.
 */
public class SimpleStandardAdapter extends BaseAdapter
{
	private static final int INDENT_DP = 16;

	/**
	 * Row drawn with the highlight background in getView; -1 matches no row.
	 */
	public int mItemClickPosition = -1;

	private final Activity mActivity;
	private final TreeStateManager<Long> mManager;
	private App mApp = null;
	/**
	 * Empty until the manager first notifies, so getCount is 0 until then.
	 */
	private List<TreeNodeInfo<Long>> mRows = new ArrayList<TreeNodeInfo<Long>>();

	public SimpleStandardAdapter(Activity activity, TreeStateManager<Long> manager)
	{
		mActivity = activity;
		mManager = manager;
		manager.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				mRows = mManager.getNodes(true);
				notifyDataSetChanged();
			}
		});
	}

	public void setApp(App app)
	{
		mApp = app;
	}

	public void expand(Long id)
	{
		mManager.setExpanded(id, true);
	}

	public void collapse(Long id)
	{
		mManager.setExpanded(id, false);
	}

	public void expandAll()
	{
		setAllExpanded(true);
	}

	public void collapseAll()
	{
		setAllExpanded(false);
	}

	public TreeNodeInfo<Long> getNodeInfoFromID(Long id)
	{
		return mManager.getNodeInfo(id);
	}

	@Override
	public int getCount()
	{
		return mRows.size();
	}

	@Override
	public Object getItem(int nPosition)
	{
		return mRows.get(nPosition).getId();
	}

	@Override
	public long getItemId(int nPosition)
	{
		// the list also asks for positions it knew before the rows changed
		return (nPosition >= 0 && nPosition < mRows.size()) ? mRows.get(nPosition).getId() : -1;
	}

	/**
	 * IDs are node IDs rather than positions, so a node keeps its ID as rows above it shift.
	 */
	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(int nPosition, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as is. Only a new row gets its three children, in the order
		// bindRow reads them by index: expander, title taking the spare width, then the attachment
		// mark.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null)
		{
			row = new LinearLayout(mActivity);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView expander = new TextView(mActivity);
			expander.setGravity(Gravity.CENTER);
			expander.setMinWidth(dp(32));
			row.addView(expander);
			row.addView(new TextView(mActivity), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView attMark = new TextView(mActivity);
			attMark.setText("\uD83D\uDCCE");
			row.addView(attMark);
		}
		// The parent has to be a TreeViewList, because bindRow reads its mCollapsible and
		// mSmallFontText flags.
		bindRow(row, mRows.get(nPosition), (TreeViewList) parent);
		row.setBackgroundColor(nPosition == mItemClickPosition ? Color.rgb(0xBB, 0xDE, 0xFB) : Color.TRANSPARENT);
		return row;
	}

	public void updateView(View view, TreeNodeInfo<Long> info)
	{
		// Rebinds one visible row in place; view must be a row from getView that is still attached
		// to its TreeViewList.
		bindRow((LinearLayout) view, info, (TreeViewList) view.getParent());
	}

	private void bindRow(LinearLayout row, final TreeNodeInfo<Long> info, TreeViewList list)
	{
		// The indent grows by 16 dp per level. At density 2.0 a level-3 note gets 3 × 32 = 96 px
		// of left padding.
		row.setPadding(dp(INDENT_DP) * info.getLevel(), dp(4), dp(8), dp(4));
		TextView expander = (TextView) row.getChildAt(0);
		TextView title = (TextView) row.getChildAt(1);
		expander.setText(info.isWithChildren() ? (info.isExpanded() ? "\u2212" : "+") : "");
		// No listener is set when the list is not collapsible or the node is a leaf, so a recycled
		// row never keeps its previous node's listener.
		expander.setOnClickListener(!list.mCollapsible || !info.isWithChildren() ? null : new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setExpanded(info.getId(), !info.isExpanded());
			}
		});
		// The row holds the tree's Long ID; the document maps it to a note ID before looking up
		// the title.
		title.setText(mApp.document.getNoteTitle(mApp.document.getNoteID(info.getId())));
		for (TextView text : new TextView[] { expander, title })
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, list.mSmallFontText ? 14 : 18);
		// INVISIBLE rather than GONE keeps the mark's width, so titles line up whether or not a
		// note has attachments.
		row.getChildAt(2).setVisibility(info.hasAttachments() ? View.VISIBLE : View.INVISIBLE);
	}

	private void setAllExpanded(boolean bExpanded)
	{
		// one refresh of the rows at the end, not one per note
		mManager.setRefreshBlocked(true);
		mApp.document.transactionBegin();
		// getNodes(false) visits hidden nodes too, and only nodes with children change. The
		// document updates are grouped in one transaction.
		for (TreeNodeInfo<Long> info : mManager.getNodes(false))
		{
			if (info.isWithChildren())
				setExpanded(info.getId(), bExpanded);
		}
		mApp.document.transactionCommit();
		mManager.setRefreshBlocked(false);
	}

	/**
	 * Keeps the manager's flag and the document's stored expanded state in step; the manager's
	 * refresh then rebuilds mRows.
	 */
	private void setExpanded(Long id, boolean bExpanded)
	{
		mManager.setExpanded(id, bExpanded);
		mApp.document.onNoteExpandedChanged(mApp.document.getNoteID(id), bExpanded);
	}

	/**
	 * Converts dp to pixels with the current density, truncating the result; 32 dp at 1.5 gives 48
	 * px.
	 */
	private int dp(int nValue)
	{
		return (int) (nValue * mActivity.getResources().getDisplayMetrics().density);
	}
}
