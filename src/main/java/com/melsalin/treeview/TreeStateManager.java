package com.melsalin.treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds the shape of a tree (parents, order of children, expanded state) and tells its observers
 * when it changes, unless refreshing is blocked.
 */
public interface TreeStateManager<T>
{
	void clear();

	/**
	 * Adds newChild under parent (null = top level) right after afterChild, or as the last child
	 * when afterChild is null or not a child of parent.
	 */
	void addAfterChild(T parent, T newChild, T afterChild, boolean bHasAttachments);

	void setExpanded(T id, boolean bExpanded);

	TreeNodeInfo<T> getNodeInfo(T id);

	/**
	 * The nodes in depth-first order: all of them, or only those not hidden by a collapsed parent.
	 */
	List<TreeNodeInfo<T>> getNodes(boolean bVisibleOnly);

	void setRefreshBlocked(boolean bBlocked);

	void registerDataSetObserver(DataSetObserver observer);
}
