/*
 * Pairs a data queue handle with the time it was last used, so WriterWorker can reuse reply queues
 * and evict idle ones.
 */
package com.braledex.as400dtaQ;

import com.ibm.as400.access.DataQueue;

public class DataQID {
	DataQueue dq = null;
	long lastAccTime = 0;
	public DataQID(DataQueue dq) {
		this.dq = dq;
		updateTime();
	}
	
	public void updateTime() {
		lastAccTime = System.currentTimeMillis();
	}
	
	public DataQueue getDataQ() {
		return dq;
	}
	
	public long getTime() {
		return lastAccTime;
	}
}
