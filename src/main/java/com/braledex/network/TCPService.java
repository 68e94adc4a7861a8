package com.braledex.network;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.queue.CmEntryQueue;
import com.braledex.sys.queue.HrRespQueue;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.queue.PushQueue;
import com.braledex.sys.queue.TcpReadQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

/** Implements the main class which receives the TCP data
 */
public class TCPService extends ThreadChild implements ThreadParent {
	private volatile Object obj;
	private MsgDescriptor mdes;
	ReaderWorker[] reader;
	WriterWorker[] writer;
	Acceptor acceptor;
	TcpReadQueue tcpReadQ;
	PushQueue writerQ;
	HrRespQueue hrespQ;
	CmEntryQueue cmEtryQ;
	MqMsgQueue mputQ;
	
	MqContext mqCtx = null;

	int readerSize = 0, writerSize = 0, port = 0;
	long sleep_time, echo_time, dtaqChk_time;
	long DELAY_SLEEP = 200;
	long SHORT_SLEEP = 15000;
	long LONG_SLEEP = 60000;	
	public static final int THREAD_TIMEOUT = 60000;
	public static final int DTAQ_WAIT = 60;
	
	public TCPService(ThreadParent tp
			, String name, MqContext mqCtx
			, int port, MqMsgQueue mputQ
			, PushQueue writerQ, TcpReadQueue tcpReadQ
			, HrRespQueue hrespQ
			, CmEntryQueue cmEtryQ
			, int readerSize
			, int writerSize
			, long echo_time, long dtaqChk_time) {
		super(tp, name);
		mdes = new MsgDescriptor(); 
		this.tcpReadQ = tcpReadQ;
		this.mputQ = mputQ;
		this.mqCtx = mqCtx;
		this.writerQ = writerQ;
		this.hrespQ = hrespQ;
		this.cmEtryQ = cmEtryQ;
		this.echo_time = echo_time;
		this.dtaqChk_time = dtaqChk_time;
		this.readerSize = readerSize;
		reader = new ReaderWorker[readerSize];
		this.writerSize = writerSize;
		writer = new WriterWorker[writerSize];
		this.port = port;
		
	}
		
	@Override
	public void run() {
		obj = new Object();
		boolean readerBool = false;
		boolean writerBool = false;
		boolean acceptorBool = false;
		int errCount = 0;
		while(!isEnd) {
			try {
				/* Decide and create threads */
				readerBool = readerCheck(); 
				writerBool = writerCheck();
				acceptorBool = acceptorCheck();
				/* release to main thread */
				if(readerBool && writerBool && acceptorBool) { sleep_time = LONG_SLEEP; /* waiting for a minute. */	}
				else {
					if(!readerBool || !writerBool || !acceptorBool) {
						// all threads are not healthy. 
						restartReader();
						restartWriter();
						restartAcceptor();
						sleep_time = SHORT_SLEEP;
						continue;
					}
				} 
				try {
					synchronized (obj) {
						obj.wait(sleep_time);
					}
				} catch(Exception wsex) {}
				errCount = 0;
			} catch(Exception ex) {
				Logger.logError(new LogMessage(ex));
				errCount++;
				if(errCount > 5) endParent(); 
			}
		}
	}
	
	/** checks if reader is active.
	 * 
	 * @return true - if all the readers exist
	 *         false - if any one of the readers is missing
	 */
	public boolean readerCheck() {
		if(reader != null) {
			for(ReaderWorker rd:reader) { if(rd == null || rd.isEnd()) return false; }
			return true;
		}
		else {
			// if reader is null and the readerSize is more than zero, then return false
			if(reader == null && readerSize > 0) return false;
			// if reader Size is zero, then don't start readers
			return true;
		}
	}

	
	/** checks if writer is active.
	 * 
	 * @return true if all the writers exist, otherwise false
	 */
	public boolean writerCheck() {
		if(writer != null) {
			for(WriterWorker wt:writer) { if(wt == null || wt.isEnd()) return false; }
			return true;
		}
		else { 
			// if the writer is null and the writerSize is more than zero, return false
			if(writer == null && writerSize > 0) return false;
			// if writer Size is zero, then don't start writers
			return true;
		}
	}
	
	/** returns true or false based on status of the acceptor
	 * 
	 * @return true - socket acceptor exists
	 *         false - socket acceptor is missing.
	 */
	public boolean acceptorCheck() {
		if(acceptor != null) { 
			if(acceptor.isEnd()) return false;
			return true;
		}
		return false;
	}
	
	/** Method to start reader
	 *  
	 */
	public void restartReader() {
		if(readerSize > 0) {
			synchronized (reader) {
				for(int i=0; i < reader.length; i++) {
					if(reader[i] == null ||  reader[i].isEnd()) {
						if(reader[i] != null) { reader[i].endThread(); reader[i] = null; }
						else { reader[i] = new ReaderWorker(this, "ReaderWorker", tcpReadQ, 
								cmEtryQ, mputQ, mqCtx, mdes, echo_time, dtaqChk_time); 
								reader[i].start(); 
						}
					}
					try { Thread.sleep(DELAY_SLEEP); } catch(Exception se) { /*empty catch */}
				}
			}
		}
	}

	/** Method to start writer
	 *  
	 */
	public void restartWriter() {
		if(writerSize > 0) {
			synchronized (writer) {
				for(int i=0; i < writer.length; i++) {
					if(writer[i] == null ||  writer[i].isEnd()) {
						if(writer[i] != null) { writer[i].endThread(); writer[i] = null; }
						else { writer[i] = new WriterWorker(this, "WriterWorker", writerQ, hrespQ, 
															cmEtryQ, mdes, echo_time); writer[i].start(); }
					}
					try { Thread.sleep(DELAY_SLEEP); } catch(Exception se) { /*empty catch */}
				}
			}
		}		
	}

	/** Method to start socket acceptor
	 *  
	 */
	public void restartAcceptor() {
		if(acceptor == null ||  acceptor.isEnd()) {
			if(acceptor != null) { acceptor.endThread(); acceptor = null; }
			else { acceptor = new Acceptor(this, "SocketAcceptor", tcpReadQ, port); acceptor.start(); }
		}
		try { Thread.sleep(DELAY_SLEEP); } catch(Exception se) { /*empty catch */}
	}

	/** stop the socket reader
	 * 	 
	 */
	public void endReader() {
		if(reader != null) {
			synchronized (reader) {
				for(int i=0; i < reader.length; i++) {
					if(reader[i] != null) { reader[i].endThread(); reader[i] = null; }
				}
				reader = null;
				readerSize = 0;
			}
		}		
	}

	/** stop the socket write
	 *  
	 */
	public void endWriter() {
		if(writer != null) {
			synchronized (writer) {
				for(int i=0; i < writer.length; i++) {
					if(writer[i] != null) { writer[i].endThread(); writer[i] = null; }
				}
				writer = null;
				writerSize = 0;
			}
		}		
	}

	/** stop the socket acceptor 
	 *  
	 */
	public void endAcceptor() {
		if(acceptor != null) {
			acceptor.endThread();
			acceptor = null;
		}
	}
	
	@Override
	public void endParent() {
		if(!isEnd) {
			synchronized (obj) { isEnd = true; }
			try { Thread.sleep(DELAY_SLEEP); } catch(Exception se) { /*empty catch */}
			endReader();
			try { Thread.sleep(DELAY_SLEEP); } catch(Exception se) { /*empty catch */}
			endWriter();
			try { Thread.sleep(DELAY_SLEEP); } catch(Exception se) { /*empty catch */}
			endAcceptor();
			interrupt();
		}
	}
}
