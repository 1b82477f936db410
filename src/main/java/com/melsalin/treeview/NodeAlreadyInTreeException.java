/*
 * Thrown when addAfterChild receives an ID already in the tree.
 */
package com.melsalin.treeview;

public class NodeAlreadyInTreeException extends RuntimeException
{
	public NodeAlreadyInTreeException(String strMessage)
	{
		super(strMessage);
	}
}
