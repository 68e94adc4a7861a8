/*
 * Base for the queue-driven logger threads: it keeps the LogMessageQueue that subclass run loops
 * drain, plus file handling where init chooses directory, size limit and base name, createLog
 * opens files, switchLog rotates and getRunningSeq numbers entries. Unlike LoggerImplement it
 * keeps a logRoot set before init and its createLog fails when the directory cannot be made.
 */
package com.braledex.sys.logger.implement;

import com.braledex.sys.logger.queue.LogMessageQueue;
import com.braledex.sys.logger.thread.LogThreadChild;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.worker.ThreadParent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;

public abstract class LoggerImplementThread extends LogThreadChild implements LoggerInterface {

	public long fileSize = 0;
	public long logSeq = 0;
	public String logRoot = null;
	public String logName = null;
	public String logPath = null;
	public PrintWriter logWriter = null;
	public LogMessageQueue lmq;
	
	public LoggerImplementThread(ThreadParent tp, String name, LogMessageQueue lmq) {
		super(tp, name);
		this.lmq = lmq;
	}
	
	public void init(long lgSize, String lgName) {
		// Only fills in the default when empty, so a constructor that assigns logRoot first keeps
		// its own directory.
		if(logRoot == null || logRoot.length() <= 0)
			logRoot = "cbi_ou_mq" + MQ_SERV_CONST.FILE_SEP + MQ_SERV_CONST.LOG_PATH;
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
		
		// The prefix is the text before the first dot of logName, e.g. mputLog from mputLog.log.;
		// rotated files are found by that prefix but renamed through the full logName.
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
					// The text after the last dot is parsed as the index; a non-numeric suffix
					// throws, which reaches run's catch in the subclasses and counts as a failure.
					fileCount = Integer.valueOf(nm.substring(nm.lastIndexOf('.')+1)).intValue();
					maxCount = maxCount > fileCount ? maxCount : fileCount;
				}
			}
			
			// Closed before renaming so the .0 file is no longer held open while it moves to .1.
			logWriter.close();
			
			// Adds one kept file per rotation until the highest index is 10; for example a highest
			// index of 4 becomes 5 and .4 through .0 shift to .5 through .1.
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
		// Nine digits with leading zeros, e.g. 7 becomes 000000007; after 999999999 the counter
		// restarts at 1.
		return seqFormat.substring(0, seqFormat.length()-String.valueOf(logSeq).length())+String.valueOf(logSeq);
	}
	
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
			// mkdirs also makes missing parents of logRoot. If that fails, the exception below
			// makes createLog return null.
			if(!dir.isDirectory())
				if(!dir.mkdirs())
					throw new Exception("directory for \"" + logRoot + "\" creation fail");
			fl = new File(dir.getAbsolutePath()+fs+logName);
			// A file that did not exist is opened without append since it is empty anyway; an
			// existing file is appended to, so earlier entries survive a restart.
			if(!fl.isFile()) {
				fl.createNewFile();
				fos = new FileOutputStream(fl);
			} else
				fos = new FileOutputStream(fl, true);

			// Auto-flush sends each println to the file; logPath changes only after a successful
			// open, so switchLog measures the file actually being written.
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
