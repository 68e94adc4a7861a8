/*
 * Pairs a data queue with the time it was last used, which is set on creation and refreshed by
 * updateTime.
 */
package com.braledex.network;

import com.ibm.as400.access.DataQueue;

public class DataQID {
	DataQueue dq;
	long lastAccTime;
	
	public DataQID(DataQueue dq) {
		this.dq=dq;
		updateTime();
	}
	
	public void updateTime(){
		lastAccTime=System.currentTimeMillis();
	}
	
	public DataQueue getDataQ() {
		return dq;
	}
	
	public long getTime() {
		return lastAccTime;
	}
}
