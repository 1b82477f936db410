/*
 * Stand-in for the native sqlite3 wrapper's database handle (the wrapper itself cannot be had
 * here): it hands every call on to the SQLite JDBC driver (org.xerial:sqlite-jdbc). Encryption
 * (key/rekey, used by encrypted .ncde documents only) is not available, since no served package
 * encrypts SQLite: those calls always fail.
 */
package sqlite3;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Database
{
	private Connection mConn = null;

	public void open(String strPath, int nMode) throws Exception
	{
		try
		{
			mConn = DriverManager.getConnection("jdbc:sqlite:" + strPath);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public Stmt prepare(String strSql) throws Exception
	{
		try
		{
			return new Stmt(mConn.prepareStatement(strSql));
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public void execDML(String strSql)
	{
		try (Statement stmt = mConn.createStatement())
		{
			stmt.executeUpdate(strSql);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void key(String strKey) throws Exception
	{
		throw new Exception("Encryption is not available");
	}

	public void rekey(String strKey) throws Exception
	{
		throw new Exception("Encryption is not available");
	}

	public void rekey(byte[] key) throws Exception
	{
		throw new Exception("Encryption is not available");
	}

	public void close() throws Exception
	{
		try
		{
			if (mConn != null)
				mConn.close();
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}
}
