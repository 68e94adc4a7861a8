/*
 * Holds one set of connection settings, given all at once to the constructor and read back through
 * one getter each; there are no setters, but the fields are package-visible, so code in this
 * package can still change them.
 */
package com.braledex.sys.obj;

public class CtxEnvironment
{
	String HostName;
	String ServerChn;
	String UsrId;
	String Pswd;
	int Port;
	int Ccsid;

	/**
	 * Stores each argument as given, with no checks: null strings and any int port or Ccsid value
	 * are kept.
	 */
	public CtxEnvironment(String hostName, String serverChn, String usrId, String pswd, int port, int ccsid)
	{
		this.HostName = hostName;
		this.ServerChn = serverChn;
		this.UsrId = usrId;
		this.Pswd = pswd;
		this.Port = port;
		this.Ccsid = ccsid;
	}

	public String getHostName() {return HostName;}
	public String getServerChn() {return ServerChn;}
	public String getUsrId() {return UsrId;}
	public String getPswd() {return Pswd;}
	public int getPort() {return Port;}
	public int getCcsid() {return Ccsid;}
}
