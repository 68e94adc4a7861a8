/*
 * Declares a log writer's operations (log a message, switch and create log files, report a running
 * sequence) plus constants shared by implementers: config key prefix, path separator and timestamp
 * pattern.
 */
package com.braledex.sys.logger.implement;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public interface LoggerInterface
{
	public static final String LogConfigPrefix = "log.";
	public static final String fs = System.getProperty("file.separator");
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static final String zeros="000000000";
	
	public void switchLog();
	public void log(LogMessage logMsg);
	public String getRunningSeq();
	public PrintWriter createLog(String logFileRoot) ;
	
}
