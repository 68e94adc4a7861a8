/*
 * Base for loggers that write in the caller's thread: init picks the directory, size limit and
 * base name and opens <name>0, createLog opens files, switchLog rotates once the current file
 * passes fileSize, and getRunningSeq numbers entries. Subclass log methods call switchLog and
 * getRunningSeq before each write.
 */
package com.braledex.sys.logger.implement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;

public abstract class LoggerImplement implements LoggerInterface {

	public long fileSize = 0;
	public long logSeq = 0;
	public String logRoot = null;
	public String logName = null;
	public String logPath = null;
	public PrintWriter logWriter = null;
	
	public void init(long lgSize, String lgName) {
		// Assigned unconditionally, so any logRoot a subclass set before init is replaced by the
		// relative directory log.
		logRoot = "log";
		if(lgSize > 0)
			fileSize = lgSize;
		else
			fileSize = 1024*1024*4;
		if(lgName != null && lgName.length() > 0)
			logName = lgName;
		else
			logName = "Logger.log.";

		logWriter = createLog(logName+"0");
	}
	
	public PrintWriter getLogWriter() {
		return logWriter;
	}
	
	public void switchLog() {
		int i, maxCount = 0;
		int fileCount;
		File dir, fl;
		File rename, cur;
		String logPrefix;
		String nm;
		String[] fileNames;
		
		// For infoLog.log. findStr gives 7, so trimRight(12-7) keeps 7 characters, infoLog; the
		// regex then needs a dot, more text, a dot and a trailing digit after it.
		logPrefix = trimRight(logName.length()-findStr(logName.toCharArray(), ".".toCharArray()), logName);
		fl = new File(logPath);
		if(fl != null && fl.length() > fileSize) {
			dir = new File(logRoot);
			
			fileNames = dir.list(new FilenameFilter() {
				public boolean accept(File dr, String nm) {
					return nm.matches(logPrefix+"\\..{1,}\\..{0,}[0-9]$");
				}
			});
			
			if(fileNames != null) {
				for(String nms : fileNames) {
					nm = nms;
					fileCount = Integer.valueOf(nm.substring(nm.lastIndexOf('.')+1)).intValue();
					maxCount = maxCount > fileCount ? maxCount : fileCount;
				}
			}
			
			logWriter.close();
			
			// Example: with .0, .1 and .2 present maxCount is 2, raised to 3, and the loop moves
			// .2 to .3, .1 to .2 and .0 to .1 before a new .0 opens. At a highest index of 10 it
			// stays 10.
			maxCount = maxCount < 10 ? maxCount+1 : maxCount;
			
			// shift each rotated file up by one index, freeing index 0
			for(i=maxCount-1; i>=0; i--) {
				rename = new File(dir.getAbsolutePath()+fs+logName+String.valueOf(i+1));
				cur = new File(dir.getAbsolutePath()+fs+logName+String.valueOf(i));
				cur.renameTo(rename);
			}
			logWriter = createLog(logName+"0");
		} else
			return;
	}
	
	public String getRunningSeq() {
		String seqFormat = "000000000";
		
		if(logSeq >= 999999999)
			logSeq = 0;
		
		++logSeq;
		// Keeps the counter in 1 to 999999999 and left-pads it to nine digits: 42 gives 000000042,
		// and the call after 999999999 restarts at 000000001.
		return seqFormat.substring(0, seqFormat.length()-String.valueOf(logSeq).length())+String.valueOf(logSeq);
	}
	
	/**
	 * Returns the index of the first occurrence of tgt in src, or -1; tgt[0] is read, so tgt must
	 * not be empty.
	 */
	public int findStr(char[] src, char[] tgt) {
		int j;
		int k;
		int i = -1;
		do {
			if(i+1 < src.length && src[++i] != tgt[0]) continue;
			if((src.length-i) > 0 && (src.length-i) >= tgt.length) {
				j=-1;
				k=i-1;
				
				while((j+1 < tgt.length) && (src[k+1] == tgt[j+1])) {
					++k;
					++j;
				}
				if(j+1 == tgt.length) return i;
			}
		} while(i+1 < src.length);
		return -1;
	}
	
	public String trimRight(int subLen, String msg) {
		char[] sub = new char[msg.length()-subLen];
		System.arraycopy(msg.toCharArray(), 0, sub, 0, sub.length);
		
		return new String(sub);
	}
	
	public PrintWriter createLog(String logName) {
		File dir, fl = null;
		FileOutputStream fos = null;
		PrintWriter pw = null;
		if(logName == null || logName.length() <= 0) return pw;
		try {
			dir = new File(logRoot);
			if(!dir.isDirectory())
				if(!dir.mkdir())
					dir.mkdirs();
			fl = new File(dir.getAbsolutePath()+fs+logName);
			if(!fl.isFile())
				fl.createNewFile();
			
			fos = new FileOutputStream(fl, true);
			// Append mode keeps earlier entries across restarts, and auto-flush pushes each
			// println to the file; logPath is set only once the open succeeds, giving switchLog
			// the file to measure.
			pw = new PrintWriter(fos, true);
			logPath = dir.getAbsolutePath()+fs+logName;
		} catch(Exception ex) {
			ex.printStackTrace();
			if(fos != null) {
				try {
					fos.close();
				} catch(Exception e) {}
				fos = null;
			}
		}
		return pw;
	}
}
