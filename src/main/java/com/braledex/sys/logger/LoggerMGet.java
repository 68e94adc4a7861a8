/*
 * Dedicated thread for MGet entries: run keeps dequeuing from the LogMessageQueue given at
 * construction, and log writes each entry between an [MGET] header carrying time and sequence
 * number and a closing [END] line, in a file that switchLog rotates.
 */
package com.braledex.sys.logger;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.LoggerImplementThread;
import com.braledex.sys.logger.queue.LogMessageQueue;
import com.braledex.sys.logger.thread.LogService;
import com.braledex.sys.worker.ThreadParent;

import java.util.Date;

public class LoggerMGet extends LoggerImplementThread {

	public LoggerMGet(long lgSize, ThreadParent tp, LogMessageQueue lmq, String logRoot, String logNam) {
		super(tp, "MGetLogHandler", lmq);
		String lgName = "mgetLog.log.";
		if(logRoot != null && logRoot.length() > 0)
			this.logRoot = logRoot;
		// A non-empty logNam replaces the default base name; switchLog later takes the text before
		// its first dot as the prefix for finding rotated files.
		if(logNam != null && logNam.length() > 0)
			lgName = logNam;
		if(lgSize > 0)
			fileSize = lgSize;
		else
			fileSize = 1024*1024*4;
		init(lgSize, lgName);
	}
	@Override
	public void run() {
		LogMessage lm = null;
		int errCount = 0;
		while(!isEnd) {
			try {
				lm = lmq.dequeue(LogService.THREAD_TIMEOUT);
				if(lm != null)
					log(lm);
				lm = null;
				
				errCount = 0;
			} catch(Exception ex) {
				lm = null;
				if(++errCount > 5)
					endThread();
			}
		}
	}
	
	@Override
	public void log(LogMessage lm) {
		if(logWriter == null)
			logWriter = createLog(logName+"0");
		if(logWriter == null)
			return;
		// Rotation is checked before writing, so when the current file has already passed fileSize
		// this entry goes into the fresh .0 file.
		switchLog();
		String strDate = sdf.format(new Date(System.currentTimeMillis()));
		String logSeq = getRunningSeq();
		logWriter.print("[MGET] ");
		logWriter.print("["+strDate+"] ");
		logWriter.print("["+logSeq+"]");
		logWriter.println();
		
		lm.printError(logWriter);
		
		logWriter.println("[END]");
		logWriter.println();
	}
}
