/*
 * Supervises three logger threads, for errors, MGET and MPUT, each reading its own
 * LogMessageQueue. The constructor creates the queues and registers them with Logger, and the
 * restart methods later hand the same queues to the logger threads. run checks the three loggers
 * each pass, waits up to 60 s on obj while all are alive, and otherwise calls all three restart
 * methods. endParent stops the loop and ends the loggers, and run ends them again on exit.
 */
package com.braledex.sys.logger.thread;

import com.braledex.sys.logger.LoggerError;
import com.braledex.sys.logger.LoggerMGet;
import com.braledex.sys.logger.LoggerMPut;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.logger.queue.LogMessageQueue;
import com.braledex.sys.worker.ThreadParent;

public class LogService extends LogThreadChild implements ThreadParent
{
	public static final int THREAD_TIMEOUT = 60000;
	long sleep_time;
	/**
	 * Pause held at the end of each restart method and between the steps of endParent.
	 */
	long DELAY_SLEEP = 200; 
	long SHORT_SLEEP = 10000;
	long LONG_SLEEP = THREAD_TIMEOUT;

	LoggerError lgError = null;
	LoggerMGet lgMget = null;
	LoggerMPut lgMput = null;

	LogMessageQueue errorLogQ = null;
	LogMessageQueue mputLogQ = null;
	LogMessageQueue mgetLogQ = null;

	protected volatile boolean isEnd = false;
	private volatile Object obj = new Object(); 

	String logRoot;
	String errlogNam;
	String mgetlogNam;
	String mputlogNam;

	public LogService(ThreadParent tp, String name, String logRoot, String errLogNam, String mgetInfLogNam, String mputInfLogNam) {
		super(tp, name);
		errorLogQ = new LogMessageQueue("LogErrMsgQueue");
		mputLogQ = new LogMessageQueue("LogMGetMsgQueue");
		mgetLogQ = new LogMessageQueue("LogMPutMsgQueue");
		this.logRoot = logRoot;
		this.errlogNam = errLogNam; 
      		this.mgetlogNam = mgetInfLogNam; 
      		this.mputlogNam = mputInfLogNam; 

		Logger.addQueue(Logger.ERROR, errorLogQ);
		Logger.addQueue(Logger.MGET, mgetLogQ);
		Logger.addQueue(Logger.MPUT, mputLogQ);
	}

	public void run()
	{
		int errCount = 0;
		boolean errLogBool = false;
		boolean getLogBool = false;
		boolean putLogBool = false;


		while (!isEnd)
		{
			try
			{
				errLogBool = errLogChk();
				getLogBool = getLogChk();
				putLogBool = putLogChk();
				if (errLogBool && getLogBool && putLogBool)
				{
					sleep_time = LONG_SLEEP;
				}
				else
				{
					if (!errLogBool || !getLogBool || !putLogBool)
					{
						restartErrLog();
						restartGetLog();
						restartPutLog();
						// The continue skips the wait, so passes while a logger is down are spaced
						// only by the three 200 ms restart pauses, about 600 ms; replacing an
						// ended logger takes two such passes.
						sleep_time = SHORT_SLEEP;
						continue;
					}
				}
				
				// all loggers running
				try{synchronized(obj){obj.wait(sleep_time);}}catch(Exception iex){}
				// Only a pass that reaches the wait resets the count; restart passes leave it as
				// it is.
				errCount = 0;
			}
			catch (Exception ex)
			{
				Logger.logError(new LogMessage(ex));
				// The sixth failure since the last completed wait shuts the service down.
				if (++errCount > 5){endParent();}
			}
		}
		// A logger started by a restart pass that ran past endParent is ended here.
		endLogPut();
		endLogGet();
		endLogErr();
	}
	/**
	 * A logger is healthy only when it exists and has not ended; the two other checks use the same
	 * rule.
	 */
	public boolean errLogChk()
	{
		if (lgError != null && !lgError.isEnd())
		{
			// norm
			return true;
		}
		return false;
	}

	public boolean getLogChk()
	{
		if (lgMget != null && !lgMget.isEnd())
		{
			return true;
		}
		return false;
	}

	public boolean putLogChk()
	{
		if (lgMput != null && !lgMput.isEnd())
		{
			return true;
		}
		return false;
	}

	/**
	 * An ended logger is only discarded here. Its replacement starts on a later pass, once the
	 * field is null. The restart and end methods share this service's lock, so a logger started
	 * here is never dropped by an end running at the same time.
	 */
	public synchronized void restartErrLog()
	{
		if (lgError == null || lgError.isEnd())
		{
			if (lgError != null) { endLogErr(); }
			else 
			{
				lgError = new LoggerError(-1, this, errorLogQ, logRoot, errlogNam);
				lgError.start();
			}
		}
		// Runs on every call, so each restart method holds this service's lock for at least 200
		// ms.
		try { Thread.sleep(DELAY_SLEEP);} catch (Exception ex1) {}
	}

	public synchronized void restartGetLog()
	{
		if (lgMget == null || lgMget.isEnd())
		{
			if (lgMget != null) { endLogGet(); }
			else 
			{
				lgMget = new LoggerMGet(-1, this, mgetLogQ, logRoot, mgetlogNam);
				lgMget.start();
			}
		}
		try { Thread.sleep(DELAY_SLEEP);} catch (Exception ex1) {}
	}

	public synchronized void restartPutLog()
	{
		if (lgMput == null || lgMput.isEnd())
		{
			if (lgMput != null) { endLogPut(); }
			else 
			{
				lgMput = new LoggerMPut(-1, this, mputLogQ, logRoot, mputlogNam);
				lgMput.start();
			}
		}
		try { Thread.sleep(DELAY_SLEEP);} catch (Exception ex1) {}
	}

   	public synchronized void endLogGet()
   	{
      		if (lgMget != null){lgMget.endThread();}
      		// endThread only flags and interrupts, so the field is cleared without waiting for
      		// that thread to stop.
      		lgMget = null;
   	}

   	public synchronized void endLogPut()
   	{
      		if (lgMput != null){lgMput.endThread();}
      		lgMput = null;
   	}

   	public synchronized void endLogErr()
   	{
      		if (lgError != null){lgError.endThread();}
      		lgError = null;
   	}


	public void endParent()
	{
		// This override does not forward to the parent tp; a second call finds isEnd set and does
		// nothing.
		if (!isEnd)
		{
            		synchronized(obj){isEnd = true;}	
			try { Thread.sleep(DELAY_SLEEP);} catch (Exception ex1) {}
			endLogPut();
			try { Thread.sleep(DELAY_SLEEP);} catch (Exception ex1) {}
			endLogGet();
			try { Thread.sleep(DELAY_SLEEP);} catch (Exception ex1) {}
			endLogErr();
			// Wakes run from its wait on obj so the loop sees isEnd without waiting out the 60 s.
			interrupt();
		}
	}
	
}
