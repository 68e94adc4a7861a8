/*
 * Synchronous warning logger: log writes each entry in the calling thread, reopening the file if
 * the earlier open failed, rotating it through switchLog once it passes fileSize, then writing a
 * [WARNING] header, the message and an [END] line.
 */
package com.braledex.sys.logger;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.LoggerImplement;

import java.util.Date;

public class LoggerWarning extends LoggerImplement {

	public LoggerWarning(long lgSize) {
		String lgName = "warningLog.log.";
		if(lgSize > 0)
			fileSize = lgSize;
		else
			fileSize = 1024*1024*4;
		init(lgSize, lgName);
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
		logWriter.print("[WARNING] ");
		logWriter.print("["+strDate+"] ");
		logWriter.print("["+logSeq+"]");
		logWriter.println();
		
		lm.printError(logWriter);
		
		logWriter.println("[END]");
		logWriter.println();
	}
}
