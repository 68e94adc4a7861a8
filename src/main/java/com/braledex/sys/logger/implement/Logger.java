/*
 * Process-wide registry that routes entries to queues: addQueue stores a LogQueue in a fixed slot
 * per type (MGET 1, MPUT 2, ERROR 3, WARNING 4), and each static log method enqueues into its
 * slot. A type must be registered before its log method is used, or the entry is lost.
 */
package com.braledex.sys.logger.implement;

import com.braledex.sys.logger.queue.LogQueue;

public class Logger {

	private static Logger singleton;
	private int queueSize = 0;
	private int queueFactor = 0;
	
	public final static int MGET		= 1;
	public final static int MPUT		= 2;
	public final static int ERROR		= 3;
	public final static int WARNING	= 4;
	
	private LogQueue[] lgQueue;
	
	public static void addQueue(int logType, LogQueue lq) {
		Logger inst = getInstance();
		if(inst.lgQueue == null) {
			inst.queueFactor = 0;
			inst.queueSize = 0;
			// getQueueFactor raises queueFactor to 1 and returns 10, so the first array has slots
			// 0 to 9 and indices 1 to 4 fit.
			inst.lgQueue = new LogQueue[inst.getQueueFactor()];
		}
		else if(inst.lgQueue.length <= inst.queueSize) {
			LogQueue[] lqOld = new LogQueue[inst.lgQueue.length];
			System.arraycopy(inst.lgQueue, 0, lqOld, 0, lqOld.length);
			inst.lgQueue = new LogQueue[inst.getQueueFactor()];
			System.arraycopy(lqOld, 0, inst.lgQueue, 0, lqOld.length);
		}
		
		switch(logType) {
		case MGET:				//1
			inst.lgQueue[MGET] = lq;
			inst.queueSize++;
			break;
		case MPUT:				//2
			inst.lgQueue[MPUT] = lq;
			inst.queueSize++;
			break;
		case ERROR:				//3
			inst.lgQueue[ERROR] = lq;
			inst.queueSize++;
			break;
		case WARNING:			//4
			inst.lgQueue[WARNING] = lq;
			inst.queueSize++;
			break;
		}
	}
	
	public static void logMget(LogMessage lm) {
		Logger inst = getInstance();
		try {
			// Any exception, including the NullPointerException from an unregistered slot or
			// missing array, is swallowed and the entry dropped.
			inst.lgQueue[MGET].enqueue(lm);
		} catch(Exception e) {}
	}
	
	public static void logError(LogMessage lm) {
		Logger inst = getInstance();
		try {
			inst.lgQueue[ERROR].enqueue(lm);
		} catch(Exception e) {}
	}
	
	public static void logMput(LogMessage lm) {
		Logger inst = getInstance();
		try {
			inst.lgQueue[MPUT].enqueue(lm);
		} catch(Exception e) {}
	}
	
	public static void logWarning(LogMessage lm) {
		Logger inst = getInstance();
		try {
			inst.lgQueue[WARNING].enqueue(lm);
		} catch(Exception e) {}
	}
	
	private int getQueueFactor() {
		Logger inst = getInstance();
		return 10*++inst.queueFactor;
	}
	
	public static Logger getInstance() {
		synchronized(Logger.class) {
			if(singleton != null)
				return singleton;
			
			try {
				singleton = new Logger();
			} catch(Exception ex) {
				ex.printStackTrace();
				singleton = null;
			}
		}
		return singleton;
	}
}
