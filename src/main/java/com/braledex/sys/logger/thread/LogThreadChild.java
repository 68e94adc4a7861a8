/*
 * Thread base class holding a parent link and a volatile end flag; endThread sets the flag at most
 * once and interrupts the thread, and endParent forwards to the parent when one is set.
 */
package com.braledex.sys.logger.thread;

import com.braledex.sys.worker.ThreadParent;

public class LogThreadChild extends Thread
{
	protected ThreadParent tp;
	protected String threadName;
	protected volatile boolean isEnd = false;

	public LogThreadChild(ThreadParent tp, String name)
	{
		super(name);
		this.tp = tp;
		this.threadName = name;
	}

	public String getThreadName(){return threadName;}
	public boolean isEnd(){return isEnd;}
	public void endParent(){if (tp != null) {tp.endParent();}}

	public synchronized void endThread()
	{
		if (!isEnd)
		{
			isEnd = true;
			interrupt();
		}
	}
		
}
