/*
 * Holds a queue manager name and a queue name, with an option mask that starts at zero and
 * collects flags by bitwise OR.
 */
package com.braledex.sys.obj;

public class CtxQueueInfo
{
	String QMgrName;
	String Qname;
	int qOpt = 0;

	public CtxQueueInfo(String qmName, String qName)
	{
		this.QMgrName = qmName;
		this.Qname = qName;	
	}
	
	public void addQOption(int opt){this.qOpt |= opt;}
	public String getQmName() {return QMgrName;}
	public String getQname() {return Qname;}
	public int getQOpt() {return qOpt;}
}
