/*
 * Supervises fixed-size pools of ReaderWorker and WriterWorker threads that share one
 * MsgDescriptor, so correlation IDs registered by readers can be looked up by writers. The run
 * loop checks both pools and restarts any slot that is empty or whose worker has ended; when all
 * workers are alive it waits on a private lock before checking again. Each worker receives this
 * service as its ThreadParent. endParent stops the loop, then ends readers before writers; after
 * that both arrays are null and both sizes zero, so the checks report healthy.
 */
package com.braledex.as400dtaQ;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.queue.PushQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

public class DtaqService extends ThreadChild implements ThreadParent {
	/**
	 * Lock created at the start of run. The loop waits on it between checks and endParent takes
	 * the same lock, so endParent expects run to have started.
	 */
	private volatile Object obj; 
	private MsgDescriptor mdes = null;
	ReaderWorker[] reader = null;
	WriterWorker[] writer = null;
	PushQueue writerQ;
	String readerQNam = null;
	String writerQNam = null;
	MqMsgQueue mputQ = null;
	MqContext mqCtx = null;
	int readerSize = 0;
	int writerSize = 0;
	long sleep_time;
	long echo_time;
	long dtaqChk_time;
	/**
	 * DELAY_SLEEP spaces worker starts and shutdown steps; LONG_SLEEP is the wait between checks
	 * while every worker is alive.
	 */
	long DELAY_SLEEP = 200;
	long SHORT_SLEEP = 15000;
	long LONG_SLEEP = 60000;
	public static final int THREAD_TIMEOUT = 60 * 1000; //thread sleep timeout in millseconds
	public static final int DTAQ_WAIT = 60; // wait for dataQ timeout in seconds
	//***Constructor
	public DtaqService(ThreadParent tp, String name, MqContext mqCtx, MqMsgQueue mputQ,  PushQueue writerQ, String readerQNam, String writerQNam,
			int readerSize, int writerSize, long echo_time, long dtaqChk_time) {
		// Both arrays start with every slot null, so the first readerCheck or writerCheck fails
		// and run starts the whole pool. DQ_SUFFIX is appended to the queue names once, here.
		super(tp, name);
		mdes = new MsgDescriptor();
				
		this.mputQ = mputQ;
		this.mqCtx = mqCtx;
		this.writerQ = writerQ;
		this.echo_time = echo_time;
		this.dtaqChk_time = dtaqChk_time;
		
		this.readerSize = readerSize;
		reader = new ReaderWorker[readerSize];
		this.readerQNam = readerQNam + MQ_SERV_CONST.DQ_SUFFIX;
		this.writerSize = writerSize;
		writer = new WriterWorker[writerSize];
		this.writerQNam = writerQNam + MQ_SERV_CONST.DQ_SUFFIX;
	}

	@Override
	public void run() {
		obj = new Object(); 
		boolean readerBool = false;
		boolean writerBool = false;
		int errCount = 0;
		while (!isEnd) {
			try {
				// Example: with two readers where reader[1] has ended, readerCheck returns false,
				// so both restart methods run and the loop continues without waiting. That pass
				// ends and clears reader[1], and the next pass finds the slot null and starts a
				// new worker.
				readerBool = readerCheck();
				writerBool = writerCheck();
				//if reader or writer go down, restart them again
				if (readerBool && writerBool) {
					sleep_time = LONG_SLEEP;
				}
				else if (!readerBool || !writerBool) {
					// A restart pass either clears a dead worker or starts one in an empty slot,
					// never both for the same slot, so replacing a dead worker takes two passes;
					// continue skips the wait so the second pass follows at once.
					restartReader();// restart reader process
					restartWriter();// restart writer process
					sleep_time = SHORT_SLEEP;
					continue;
				}
				//sleep interval
				try{
					synchronized(obj) {
						// endParent interrupts this thread, which cuts this wait short; the
						// exception is swallowed and the loop condition then sees isEnd.
						obj.wait(sleep_time);
						}
				} catch(Exception e) { }
									
				// Only consecutive failures count, because any pass that gets here resets the
				// counter; the service shuts itself down on the sixth error in a row.
				errCount = 0;
			} catch (Exception ex) {
				Logger.logError(new LogMessage(ex));	errCount++;
				if (errCount > 5) endParent();
				continue;
			}
		}
	}
	
	/**
	 * Returns false if any slot is null or its worker has ended. An empty pool counts as healthy,
	 * and so does a null array once endReader has set readerSize to zero.
	 */
	public boolean readerCheck() {
		if (reader != null) {
			for (ReaderWorker rd : reader) {
				if (rd == null || rd.isEnd()) return false;
			}
			return true;
		}
		else if (reader == null && readerSize > 0) return false;
		else return true;
	}
	
	/**
	 * Same rule as readerCheck, applied to the writer pool.
	 */
	public boolean writerCheck() {
		if (writer != null) {
			for (WriterWorker wt : writer) {
				if (wt == null || wt.isEnd()) return false;
			}
			return true;
		}
		else if (writer == null && writerSize > 0) return false;
		else return true;
	}
	
	/**
	 * Walks every slot under the array's lock and pauses DELAY_SLEEP after each one, so a pool of
	 * five takes about a second per pass whatever its state. New readers get the shared
	 * MsgDescriptor and the MQ output queue.
	 */
	public void restartReader() {
		if (readerSize > 0) {
			synchronized(reader) {
				for (int i=0; i < reader.length; i++) {
					if (reader[i] == null || reader[i].isEnd()) {
						if (reader[i] != null) {
							reader[i].endThread();
							reader[i] = null;
						}
						else {
							reader[i] = new ReaderWorker(this, "ReaderWorker", mputQ, readerQNam, mqCtx, mdes, echo_time, dtaqChk_time);
							reader[i].start();
						}
					}
					try {Thread.sleep(DELAY_SLEEP);} catch (Exception ex) {};
				}
			}
		}
	}
	
	/**
	 * New writers take reply records from writerQ and use the shared MsgDescriptor to match them
	 * to registered requests.
	 */
	public void restartWriter() {
		if (writerSize > 0) {
			synchronized(writer) {
				for (int i=0; i < writer.length; i++) {
					if (writer[i] == null || writer[i].isEnd()) {
						if (writer[i] != null) {
							writer[i].endThread();
							writer[i] = null;
						}
						else {
							writer[i] = new WriterWorker(this, "WriterWorker", writerQ, writerQNam, mdes, echo_time);
							writer[i].start();
						}
					}
					try {Thread.sleep(DELAY_SLEEP);} catch (Exception ex) {};
				}
			}
		}
	}
	
	/**
	 * Ends each reader, then drops the array and zeroes the size, so later checks and restarts
	 * treat the pool as absent rather than broken.
	 */
	public void endReader() {
		if (reader != null) {
			synchronized(reader) {
				for (int i=0; i < reader.length; i++) {
					if (reader[i] != null) { 
						reader[i].endThread();
						reader[i] = null;
					}
				}
				reader = null;
				readerSize = 0;
			}
		}
	}

	/**
	 * Same teardown as endReader, for the writer pool.
	 */
	public void endWriter() {
		if (writer != null) {
			synchronized(writer) {
				for (int i=0; i < writer.length; i++) {
					if (writer[i] != null) { 
						writer[i].endThread();
						writer[i] = null;
					}
				}
				writer = null;
				writerSize = 0;
			}
		}
	}
	
	@Override
	//user defined method for ending a service
	public void endParent() {
		// The isEnd test makes repeated calls do nothing. Readers are ended before writers, with a
		// short pause between, and the final interrupt wakes run from its wait.
		if (!isEnd) {
			synchronized(obj) {
				isEnd = true;
			}
			try{ Thread.sleep(DELAY_SLEEP); } catch(Exception e) { }
			endReader();
			try{ Thread.sleep(DELAY_SLEEP); } catch(Exception e) { }
			endWriter();
			this.interrupt();
		}
	}

}
