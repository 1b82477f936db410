/*
 * Links nodes fed in depth-first order to their parents in a TreeStateManager, keeping the latest
 * node at each level as the current ancestor path; refresh can be blocked around a batch of adds.
 */
package com.melsalin.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a tree from nodes given in depth-first order, each with its level (0 = top level).
 */
public class TreeBuilder<T>
{
	private final TreeStateManager<T> mManager;
	private final List<T> mPath = new ArrayList<T>();

	public TreeBuilder(TreeStateManager<T> manager)
	{
		mManager = manager;
	}

	public void sequentiallyAddNextNode(T id, int nLevel, boolean bHasAttachments)
	{
		// A node may go at most one level below the previous one; after a single level-0 node
		// (path size 1), level 2 throws.
		if (nLevel > mPath.size())
			throw new TreeConfigurationException("Node " + id + " at level " + nLevel + " has no parent at level " + (nLevel - 1));
		// Trims the path to nLevel entries, e.g. [A, B, C] with level 1 leaves [A], so A becomes
		// the parent.
		while (mPath.size() > nLevel)
			mPath.remove(mPath.size() - 1);
		mManager.addAfterChild(nLevel == 0 ? null : mPath.get(nLevel - 1), id, null, bHasAttachments);
		mPath.add(id);
	}

	public void blockGuiRefresh()
	{
		mManager.setRefreshBlocked(true);
	}

	public void enableGuiRefresh()
	{
		mManager.setRefreshBlocked(false);
	}
}
