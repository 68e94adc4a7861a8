/*
 * Holds one database driver setup: connection key, driver class, URL, jar path text, credentials,
 * root, schema and two ints. Fields are set once in the constructor; only the credential getters
 * change them.
 */
package com.braledex.sys.obj;

public class DbDriverElement
{
	String driverConnectionName;
	String driver;
	String url;
	String jarPath;
	String user;
	String password;
	String dbRoot;
	String dbSchema;
	int conn;
	int dbType;
	
	public DbDriverElement(String driverConnectionName, String dbRoot, String dbSchema, String driver, String url, String jarPath, String user, String password, int dbType, int conn)
	{
		this.driverConnectionName = driverConnectionName;
		this.dbRoot = dbRoot;	
		this.dbSchema = dbSchema;	
		this.driver = driver;
		this.url = url;
		this.jarPath = jarPath;
    		this.user = user;
		this.password = password;
		this.dbType = dbType;
		this.conn = conn;
	}

	public String getDriverConnectionName() { return driverConnectionName;}
	public String getDbRoot() { return dbRoot;}
	public String getDbSchema() { return dbSchema;}

	public String getDriver()
	{
		return driver;
	}

	public String getUrl()
	{
		return url;
	}
	
	public String getJarPath()
	{
		return jarPath;
	}

	public String getUser()
	{
		// A null user is replaced by "" and stored, so DbConnection.getConnection can trim it
		// without a null check.
		if (user == null) user = "";
		return user;
	}

	public String getPassword()
	{
		// Same null-to-empty rule as getUser.
		if (password == null) password = "";
		return password;
	}

	public int getDbType()
	{ return dbType;}

	public int getConn()
	{ return conn;}
}
