/*
 * Keeps a note tree in memory as linked Node objects under a hidden root, plus a HashMap from ID
 * to node for direct lookup. Every change to structure or flags calls refresh, which notifies the
 * registered observers unless setRefreshBlocked(true) is in force; unblocking sends one
 * notification. getNodes flattens the tree depth-first into TreeNodeInfo rows with their levels
 * and can skip children of collapsed nodes. Unknown IDs throw NodeNotInTreeException, and adding
 * an existing ID throws NodeAlreadyInTreeException.
 */
package com.melsalin.treeview;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T>
{
	private static class Node<T>
	{
		final T mId;
		final Node<T> mParent;
		final List<Node<T>> mChildren = new ArrayList<Node<T>>();
		/**
		 * New nodes start expanded.
		 */
		boolean mExpanded = true;
		boolean mHasAttachments = false;

		Node(T id, Node<T> parent)
		{
			mId = id;
			mParent = parent;
		}
	}

	/**
	 * The root's null ID is never put in mNodes; a null parent argument means a top-level node.
	 */
	private final Node<T> mRoot = new Node<T>(null, null);
	private final Map<T, Node<T>> mNodes = new HashMap<T, Node<T>>();
	private final DataSetObservable mObservable = new DataSetObservable();
	private boolean mRefreshBlocked = false;
	/**
	 * Taken from the class of the last added ID so that getAllNodeIDs can build a typed array; it
	 * stays Object until the first add.
	 */
	private Class<?> mIdClass = Object.class;

	@Override
	public void clear()
	{
		mRoot.mChildren.clear();
		mNodes.clear();
		refresh();
	}

	@Override
	public void addAfterChild(T parent, T newChild, T afterChild, boolean bHasAttachments)
	{
		if (mNodes.containsKey(newChild))
			throw new NodeAlreadyInTreeException("Node " + newChild + " is already in the tree");
		Node<T> parentNode = (parent == null) ? mRoot : getNode(parent);
		Node<T> node = new Node<T>(newChild, parentNode);
		node.mHasAttachments = bHasAttachments;
		// The node goes right after afterChild when that is one of the siblings, otherwise at the
		// end. Children A, B, C with afterChild B give A, B, new, C; a null or unknown afterChild
		// appends.
		int nIdx = parentNode.mChildren.size();
		for (int i = 0; i < parentNode.mChildren.size(); i++)
		{
			if (parentNode.mChildren.get(i).mId.equals(afterChild))
				nIdx = i + 1;
		}
		parentNode.mChildren.add(nIdx, node);
		mNodes.put(newChild, node);
		mIdClass = newChild.getClass();
		refresh();
	}

	public void setHasAttachments(T id, boolean bHasAttachments)
	{
		getNode(id).mHasAttachments = bHasAttachments;
		refresh();
	}

	@Override
	public void setExpanded(T id, boolean bExpanded)
	{
		getNode(id).mExpanded = bExpanded;
		refresh();
	}

	@SuppressWarnings("unchecked")
	public T[] getAllNodeIDs()
	{
		return mNodes.keySet().toArray((T[]) Array.newInstance(mIdClass, mNodes.size()));
	}

	@Override
	public TreeNodeInfo<T> getNodeInfo(T id)
	{
		Node<T> node = getNode(id);
		int nLevel = 0;
		// The level counts the ancestors below the root, so a top-level node is level 0.
		for (Node<T> parent = node.mParent; parent != mRoot; parent = parent.mParent)
			nLevel++;
		return info(node, nLevel);
	}

	@Override
	public List<TreeNodeInfo<T>> getNodes(boolean bVisibleOnly)
	{
		List<TreeNodeInfo<T>> list = new ArrayList<TreeNodeInfo<T>>();
		addNodes(mRoot, 0, bVisibleOnly, list);
		return list;
	}

	@Override
	public void setRefreshBlocked(boolean bBlocked)
	{
		mRefreshBlocked = bBlocked;
		refresh();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		mObservable.registerObserver(observer);
	}

	private void addNodes(Node<T> parent, int nLevel, boolean bVisibleOnly, List<TreeNodeInfo<T>> list)
	{
		for (Node<T> child : parent.mChildren)
		{
			list.add(info(child, nLevel));
			// With bVisibleOnly false, every node is listed whatever its expanded flag.
			if (child.mExpanded || !bVisibleOnly)
				addNodes(child, nLevel + 1, bVisibleOnly, list);
		}
	}

	private TreeNodeInfo<T> info(Node<T> node, int nLevel)
	{
		return new TreeNodeInfo<T>(node.mId, nLevel, !node.mChildren.isEmpty(), node.mExpanded, node.mHasAttachments);
	}

	private Node<T> getNode(T id)
	{
		Node<T> node = mNodes.get(id);
		if (node == null)
			throw new NodeNotInTreeException("Node " + id + " is not in the tree");
		return node;
	}

	private void refresh()
	{
		if (!mRefreshBlocked)
			mObservable.notifyChanged();
	}
}
