/*
 * Stand-in for the native sqlite3 wrapper's prepared statement (the wrapper itself cannot be had
 * here), on a JDBC PreparedStatement. Parameters are numbered from 1 and columns from 0. The first
 * step() runs the statement; it and every later call return true while a result row is ready.
 */
package sqlite3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Stmt
{
	private final PreparedStatement mStmt;
	private ResultSet mRows = null;
	private boolean mDone = false;

	Stmt(PreparedStatement stmt)
	{
		mStmt = stmt;
	}

	public void bind(int nIdx, String strValue) throws Exception
	{
		try
		{
			if (strValue == null)
				mStmt.setNull(nIdx, Types.VARCHAR);
			else
				mStmt.setString(nIdx, strValue);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public void bind(int nIdx, int nValue) throws Exception
	{
		bind(nIdx, (long) nValue);
	}

	public void bind(int nIdx, long nValue) throws Exception
	{
		try
		{
			mStmt.setLong(nIdx, nValue);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public void bind(int nIdx, byte[] data) throws Exception
	{
		try
		{
			if (data == null)
				mStmt.setNull(nIdx, Types.BLOB);
			else
				mStmt.setBytes(nIdx, data);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public boolean step() throws Exception
	{
		try
		{
			if (mRows == null && !mDone)
			{
				mDone = true;
				if (mStmt.execute())
					mRows = mStmt.getResultSet();
			}
			return mRows != null && mRows.next();
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public String column_string(int nCol) throws Exception
	{
		try
		{
			return mRows.getString(nCol + 1);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public int column_int(int nCol) throws Exception
	{
		return (int) column_long(nCol);
	}

	public long column_long(int nCol) throws Exception
	{
		try
		{
			return mRows.getLong(nCol + 1);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public byte[] column_bytes(int nCol) throws Exception
	{
		try
		{
			return mRows.getBytes(nCol + 1);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public void close() throws Exception
	{
		try
		{
			mStmt.close();
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}
}
