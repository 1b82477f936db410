/*
 * Stand-in for the native sqlite3 wrapper's error type (the wrapper itself cannot be had here).
 */
package sqlite3;

public class Exception extends java.lang.Exception
{
	public Exception(String strMessage)
	{
		super(strMessage);
	}
}
