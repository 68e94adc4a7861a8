/*
 * Writes debug entries to a rotated file in the caller's thread: log reopens a missing writer,
 * lets switchLog rotate an oversized file, then writes a [DEBUG] header with the time and a
 * nine-digit sequence, the message body and an [END] line.
 */
package com.braledex.sys.logger;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.LoggerImplement;

import java.util.Date;

public class LoggerDebug extends LoggerImplement {

	public LoggerDebug(long lgSize) {
		String lgName = "debugLog.log.";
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
		logWriter.print("[DEBUG] ");
		logWriter.print("["+strDate+"] ");
		logWriter.print("["+logSeq+"]");
		logWriter.println();
		
		lm.printError(logWriter);
		
		logWriter.println("[END]");
		logWriter.println();
	}
}
