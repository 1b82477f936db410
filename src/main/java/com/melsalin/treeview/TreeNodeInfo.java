package com.melsalin.treeview;

/**
 * What one row of the tree shows: the node, its depth (0 = top level) and its state.
 */
public class TreeNodeInfo<T>
{
	private final T mId;
	private final int mLevel;
	private final boolean mWithChildren;
	private final boolean mExpanded;
	private final boolean mHasAttachments;

	public TreeNodeInfo(T id, int nLevel, boolean bWithChildren, boolean bExpanded, boolean bHasAttachments)
	{
		mId = id;
		mLevel = nLevel;
		mWithChildren = bWithChildren;
		mExpanded = bExpanded;
		mHasAttachments = bHasAttachments;
	}

	public T getId()
	{
		return mId;
	}

	public int getLevel()
	{
		return mLevel;
	}

	public boolean isWithChildren()
	{
		return mWithChildren;
	}

	public boolean isExpanded()
	{
		return mExpanded;
	}

	public boolean hasAttachments()
	{
		return mHasAttachments;
	}
}
