package com.braledex.sys.logger;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.LoggerImplement;

import java.util.Date;

public class LoggerInfo extends LoggerImplement {

	public LoggerInfo(long lgSize) {
		String lgName = "infoLog.log.";
		if(lgSize > 0)
			fileSize = lgSize;
		else
			fileSize = 1024*1024*4;
		// init always sets logRoot to "log", and a non-positive lgSize means 4194304 bytes (4 MiB)
		// before rotation.
		init(lgSize, lgName);
	}
	@Override
	public void log(LogMessage lm) {
		// createLog returns null on failure; the entry is then dropped, and a missing writer is
		// opened again on the next entry.
		if(logWriter == null)
			logWriter = createLog(logName+"0");
		if(logWriter == null)
			return;
		switchLog();
		String strDate = sdf.format(new Date(System.currentTimeMillis()));
		String logSeq = getRunningSeq();
		logWriter.print("[INFO] ");
		logWriter.print("["+strDate+"] ");
		logWriter.print("["+logSeq+"]");
		logWriter.println();
		
		lm.printError(logWriter);
		
		logWriter.println("[END]");
		logWriter.println();
	}
}
