/*
 * Base thread for workers: links to the owning ThreadParent and carries a stop flag, set once by
 * endThread, which also interrupts blocking waits.
 */
package com.braledex.sys.worker;

public class ThreadChild extends Thread {
	protected ThreadParent tp;
	protected String threadName;
	/**
	 * volatile so a stop requested from another thread is seen by the worker loop.
	 */
	protected volatile boolean isEnd = false;

	public ThreadChild(ThreadParent tp, String name) {
		super(name);
		
		this.tp = tp;
		this.threadName = name;
	}
	
	public String getThreadName(){
		return threadName;
	}
	
	public boolean isEnd(){
		return isEnd;
	}
	
	public void endParent(){
		if(tp != null){
			tp.endParent();
		}
	}
	
	public synchronized void endThread(){
		if(!isEnd){
			isEnd = true;
			this.interrupt();			
		}		
	}
}
