/*
 * Unchecked exception that TreeBuilder throws when a node's level has no parent.
 */
package com.melsalin.treeview;

public class TreeConfigurationException extends RuntimeException
{
	public TreeConfigurationException(String strMessage)
	{
		super(strMessage);
	}
}
