/*
 * Thread that writes MPut entries: run loops while isEnd is false, taking each queued LogMessage
 * with a LogService.THREAD_TIMEOUT wait, and log appends it between an [MPUT] header and an [END]
 * marker, rotating the file first once it outgrows fileSize.
 */
package com.braledex.sys.logger;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.LoggerImplementThread;
import com.braledex.sys.logger.queue.LogMessageQueue;
import com.braledex.sys.logger.thread.LogService;
import com.braledex.sys.worker.ThreadParent;

import java.util.Date;

public class LoggerMPut extends LoggerImplementThread {

	public LoggerMPut(long lgSize, ThreadParent tp, LogMessageQueue lmq, String logRoot, String logNam) {
		super(tp, "MPutLogHandler", lmq);
		String lgName = "mputLog.log.";
		if(logRoot != null && logRoot.length() > 0)
			this.logRoot = logRoot;
		if(logNam != null && logNam.length() > 0)
			lgName = logNam;
		if(lgSize > 0)
			fileSize = lgSize;
		else
			fileSize = 1024*1024*4;
		// Called last because init keeps a non-empty logRoot and opens the .0 file under it
		// straight away.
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
		// Covers a failed open in init; if createLog fails again the entry is dropped and the next
		// call tries once more.
		if(logWriter == null)
			logWriter = createLog(logName+"0");
		if(logWriter == null)
			return;
		switchLog();
		String strDate = sdf.format(new Date(System.currentTimeMillis()));
		String logSeq = getRunningSeq();
		logWriter.print("[MPUT] ");
		logWriter.print("["+strDate+"] ");
		logWriter.print("["+logSeq+"]");
		logWriter.println();
		
		lm.printError(logWriter);
		
		logWriter.println("[END]");
		logWriter.println();
	}
}
