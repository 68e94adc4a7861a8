/*
 * Runs as the error-log thread: run takes LogMessage entries from the shared queue, waiting up to
 * LogService.THREAD_TIMEOUT per attempt, skips empty results and passes each entry to log, which
 * rotates the file when needed and writes it as an [ERROR] block.
 */
package com.braledex.sys.logger;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.LoggerImplementThread;
import com.braledex.sys.logger.queue.LogMessageQueue;
import com.braledex.sys.logger.thread.LogService;
import com.braledex.sys.worker.ThreadParent;

import java.util.Date;

public class LoggerError extends LoggerImplementThread {

	public LoggerError(long lgSize, ThreadParent tp, LogMessageQueue lmq, String logRoot, String logNam) {
		super(tp, "ErrorLogHandler", lmq);
		String lgName = "errorLog.log.";
		// Must be set before init, which only falls back to its default directory while logRoot is
		// still empty.
		if(logRoot != null && logRoot.length() > 0)
			this.logRoot = logRoot;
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
				// Only failures in a row count, because each pass without an exception resets
				// errCount; any exception from dequeue or log counts, and the sixth in a row calls
				// endThread.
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
		switchLog();
		String strDate = sdf.format(new Date(System.currentTimeMillis()));
		String logSeq = getRunningSeq();
		logWriter.print("[ERROR] ");
		logWriter.print("["+strDate+"] ");
		logWriter.print("["+logSeq+"]");
		logWriter.println();
		
		lm.printError(logWriter);
		
		logWriter.println("[END]");
		logWriter.println();
	}
}
