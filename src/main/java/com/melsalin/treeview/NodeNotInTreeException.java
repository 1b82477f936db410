/*
 * Thrown when a lookup receives an ID that is not in the tree.
 */
package com.melsalin.treeview;

public class NodeNotInTreeException extends RuntimeException
{
	public NodeNotInTreeException(String strMessage)
	{
		super(strMessage);
	}
}
