/*
 * Supervises one reader thread and one acceptor thread that share a TcpReadQueue and a status map.
 * Its loop checks both, waits up to a minute when both are running, and otherwise calls the
 * restart methods and checks again at once. endParent stops the loop, ends both children and
 * interrupts this thread so that a pending wait returns.
 */
package com.braledex.sys.status;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.queue.TcpReadQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.util.HashMap;

public class StatusService extends ThreadChild implements ThreadParent {

	ReaderWorker reader;
	Acceptor acceptor;
	TcpReadQueue tcpReadQ;
	int port = 0;
	HashMap<String,String> mqSts;
	long sleep_time;
	long echo_time;
	long dtaqChk_time;
	
	// == DELAY SLEEP ==
	// wait time between thread re/start
	long DELAY_SLEEP = 200;
	// == SHORT SLEEP ==
	long SHORT_SLEEP = 15000;
	// == LONG SLEEP ==
	long LONG_SLEEP = 1000 * 60 * 1;
	
	/**
	 * Also serves as ReaderWorker's dequeue timeout, in milliseconds.
	 */
	public static final int THREAD_TIMEOUT = 60000;
	public static final int DTAQ_WAIT = 60;
	
	public StatusService(ThreadParent tp, String name, int port, TcpReadQueue tcpReadQ, HashMap<String,String> mqSts, long echo_time, long dtaqChk_time) {
		// Thread parent
		super(tp, name);
		this.tcpReadQ = tcpReadQ;
		this.mqSts = mqSts;
		this.echo_time = echo_time;
		this.dtaqChk_time = dtaqChk_time;
		this.port = port;
	}
	
	private volatile Object obj;
	
	public void run() {
		
		obj = new Object();
		boolean readerBool = false;
		boolean acceptorBool = false;
		int errCount = 0;
		
		while (!this.isEnd) {
			try {
				
				// check threads
				readerBool = readerCheck();
				acceptorBool = acceptorCheck();
				
				if (readerBool && acceptorBool) {
					// long sleep
					sleep_time = LONG_SLEEP;
				} else if (!readerBool || !acceptorBool) {
					// Each restart pauses 200 ms and continue skips the wait, so a failing pair is
					// checked again about every 400 ms.
					restartReader();
					restartAcceptor();
					// short sleep
					sleep_time = SHORT_SLEEP;
					continue;
				}
				
				try {
					synchronized (obj) {
						// obj is also locked by endParent; an interrupt from endParent throws
						// here, is swallowed, and the loop then sees isEnd.
						obj.wait(sleep_time);
					}
				} catch (Exception e) {}
				errCount = 0;
				
			} catch (Exception ex) {
				Logger.logError(new LogMessage(ex));
				errCount++;
				// errCount resets after each clean pass, so six failures in a row call endParent.
				if (errCount > 5) {
					endParent();
				}
			}
		}
	}
	
	// reader check
	public boolean readerCheck() {
		if (reader != null && !reader.isEnd()) {
			return true;
		} else
			return false;
	}
	
	// acceptor check
	public boolean acceptorCheck() {
		if (acceptor != null) {
			if (acceptor.isEnd())
				return false;
			else
				return true;
		} else
			return false;
	}

	// reader restart
	public void restartReader() {
		// An ended thread is only ended and cleared here; its replacement starts on the next call,
		// when the field is null, so recovery takes two passes.
		if (reader == null || reader.isEnd()) {
			if (reader != null) {
				reader.endThread();
				reader = null;
			} else {
				reader = new ReaderWorker(this, "StatusReaderWorker", tcpReadQ, mqSts, echo_time, dtaqChk_time);
				reader.start();
			}
		}
		try { Thread.sleep(DELAY_SLEEP); } catch (Exception e) {}
	}
	
	// acceptor restart
	public void restartAcceptor() {
		// Follows the same two-step rule as restartReader.
		if (acceptor == null || acceptor.isEnd()) {
			if (acceptor != null) {
				acceptor.endThread();
				acceptor = null;
			} else {
				acceptor = new Acceptor(this, "StatusSocketAcceptor", tcpReadQ, port);
				acceptor.start();
			}
		}
		try { Thread.sleep(DELAY_SLEEP); } catch (Exception e) {}
	}
	
	// reader end thread
	public void endReader() {
		if (reader != null) {
			reader.endThread();
			reader = null;
		}
	}
	
	// acceptor end thread
	public void endAcceptor() {
		if (acceptor != null) {
			acceptor.endThread();
			acceptor = null;
		}
	}
	
	public void endParent() {
		if (!this.isEnd) {
			synchronized (obj) {
				this.isEnd = true;
			}
			try { Thread.sleep(DELAY_SLEEP); } catch (Exception e) {}
			// reader
			endReader();
			try { Thread.sleep(DELAY_SLEEP); } catch (Exception e) {}
			// acceptor
			endAcceptor();
			// Interrupting this thread cuts short a wait of up to LONG_SLEEP.
			interrupt();
		}
	}
}
