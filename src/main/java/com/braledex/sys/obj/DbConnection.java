package com.braledex.sys.obj;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Maps connection name to {Driver, DbDriverElement}. Adding the same name again replaces the
 * earlier entry.
 */
public class DbConnection
{
	HashMap<String, Object[]> driverCollection = new HashMap<String, Object[]>();

	public DbConnection(){}
	public DbConnection(DbDriverElement driverElem) throws Exception
	{
		addDriver(driverElem);
	}

	public void addDriver(DbDriverElement driverElem) throws Exception
	{
		Object[] obj = new Object[2];
		Driver drv = null;

		// The loader covers only the quoted .jar paths and delegates to this class's loader. It stays
		// open for the classes the driver loads later, and is closed only when the driver fails.
		URLClassLoader cl = new URLClassLoader(toURLArray(toJarArray(driverElem.getJarPath())), this.getClass().getClassLoader());

		try {
			drv = (Driver)cl.loadClass(driverElem.getDriver()).newInstance();
		} catch (Exception ex) {cl.close(); throw ex;}
		obj[0] = drv;
		obj[1] = driverElem;
		driverCollection.put(driverElem.getDriverConnectionName(), obj);
		cl = null;
	}

	/**
	 * Opens a new auto-commit connection on every call. A blank user or password is left out of
	 * the properties.
	 */
	public synchronized Connection getConnection(String driverName) throws Exception
	{
		Object[] obj = driverCollection.get(driverName);
		if (obj == null) { throw new Exception("Connection Not Found");}
		
		Driver drv = (Driver)obj[0];
		DbDriverElement driverElem = (DbDriverElement)obj[1];
		Properties prop = new Properties();
		if (driverElem.getUser().trim().length() > 0)
		{prop.setProperty("user", driverElem.getUser());}
		if (driverElem.getPassword().trim().length() > 0) 
		{prop.setProperty("password", driverElem.getPassword());}

		Connection conn = drv.connect(driverElem.getUrl(), prop);
		prop.clear();
		prop = null;

		// Driver.connect returns null for a URL the driver does not accept.
		if (conn == null) { throw new Exception("Database Connection Error");}
		conn.setAutoCommit(true);
		return conn;
	}
	
	private URL[] toURLArray(String[] jarFilePath)
	{
		URL[] urls = new URL[jarFilePath.length];
		for (int i = 0;i < jarFilePath.length;i++)
		{
			try
			{
				urls[i] = new File(jarFilePath[i]).toURI().toURL();
			}catch (MalformedURLException ex) {Logger.logError(new LogMessage(ex));i--;}
		}
		return urls;
	}
	
	// Extracts the quoted ".jar" paths; a backslash escapes the next character.
	private final String[] toJarArray(String s)
	{
		// Example: "lib/a.jar","lib/b.zip" gives only lib/a.jar, since entries not ending in .jar
		// are dropped.
		ArrayList<String> as = new ArrayList<String>();
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) != '\\')
			{
				if (s.charAt(i) == '"')
				{
					StringBuffer sb = new StringBuffer();
					i++;
					// Stops at a quote that is not escaped. Without a closing quote the scan runs
					// past the end and throws StringIndexOutOfBoundsException.
					while (s.charAt(i) != '"')
					{
						// A backslash is dropped and the character after it kept, so \\ becomes \
						// and \" a quote.
						if (s.charAt(i) == '\\')
						{i++;}
						sb.append(s.charAt(i));
						i++;
					}
					if (sb.toString().endsWith(".jar"))
					{as.add(sb.toString());}
				}
			}
		}

		String[] output = new String[as.size()];
		for (int i = 0; i < as.size(); i++)
		{output[i] = as.get(i);}

		return output;
	}		
}
