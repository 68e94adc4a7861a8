/*
 * Supervises two fixed-size pools of worker threads: MqPutWorker threads built from the put
 * context and putQ, and MqGetWorker threads built from the get context and dtaqWriteQ. run loops
 * until isEnd is set. putCheck and getCheck report whether every slot holds a live worker. If both
 * pools are full, run waits LONG_SLEEP on obj; otherwise restartPutWorker and restartGetWorker
 * repair the slots and the loop checks again at once. endParent stops the loop, then ends the put
 * pool before the get pool. Every worker created receives the same mqSts map and echo_time.
 */
package com.braledex.sys.worker;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.queue.PushQueue;

import java.util.HashMap;

public class Monitor extends ThreadChild implements ThreadParent{
	/**
	 * Created at the start of run and used as the monitor for the timed wait; endParent locks it
	 * while setting isEnd.
	 */
	private volatile Object obj;
	
	MqContext mqGetCtx;
	MqContext mqPutCtx;

	/**
	 * One slot per worker; a null slot means nothing runs there, and a later restart pass fills
	 * it.
	 */
	MqPutWorker[] putWork;
	MqGetWorker[] getWork;
	
	MqMsgQueue putQ;
	PushQueue dtaqWriteQ;

	int putSize = 0;
	int getSize = 0;

	HashMap <String, String> mqSts;

	long sleep_time;
	long echo_time;

	/**
	 * All values are milliseconds. DELAY_SLEEP paces each slot visited in a restart pass and each
	 * shutdown step; LONG_SLEEP is the wait between checks while both pools are complete.
	 */
	long DELAY_SLEEP = 200;
	long SHORT_SLEEP = 15000;
	long LONG_SLEEP = 60000;

	public static final int THREAD_TIMEOUT = 60000;

	/**
	 * getSize and putSize fix the pool lengths. With a size of 0 the array is empty, the matching
	 * check passes and the restart method does nothing.
	 */
	public Monitor(ThreadParent tp, String name, MqContext mqGetCtx, MqContext mqPutCtx, MqMsgQueue putQ, PushQueue dtaqWriteQ, int getSize, int putSize, long echo_time, HashMap <String, String> mqSts) {
		super(tp, name);

		this.mqGetCtx = mqGetCtx;
		this.mqPutCtx = mqPutCtx;
		this.putQ = putQ;
		this.dtaqWriteQ = dtaqWriteQ;
		this.echo_time = echo_time;
		this.mqSts = mqSts;

		this.getSize = getSize;
		this.getWork = new MqGetWorker[getSize];
		this.putSize = putSize;
		this.putWork = new MqPutWorker[putSize];
	}

	@Override
	public void run() {
		obj = new Object();

		boolean putBool  = false;
		boolean getBool  = false;
		
		int errCount = 0;

		// errCount counts consecutive exceptions and is reset only after a completed wait. A sixth
		// failure in a row (errCount 6 > 5) calls endParent and shuts down both pools.
		while (!isEnd) {
			try {
				putBool = putCheck();
				getBool = getCheck();

				if (putBool && getBool)
					sleep_time = LONG_SLEEP;
				else {
					restartPutWorker();
					restartGetWorker();

					sleep_time = SHORT_SLEEP;
					// Skips the wait, so a repair pass is followed directly by a new check; the
					// DELAY_SLEEP per slot inside the restart methods is what paces this path.
					continue;
				}
				try {
					synchronized(obj) {
						obj.wait(sleep_time);
					}
				} catch (Exception ex) {
				}
				
				errCount = 0;
			}
			catch(Exception ex) {
				Logger.logError(new LogMessage(ex));
				errCount++;
				if (errCount > 5)
					endParent();
				continue;
			}
		}
	}

	/**
	 * Returns false as soon as any slot is null or its worker reports isEnd. A null array counts
	 * as healthy only when putSize is 0, which is the state endPutWorker leaves.
	 */
	public boolean putCheck() {
		if (this.putWork != null) {
			for (MqPutWorker putWorker : this.putWork) {
				if (putWorker == null || putWorker.isEnd()) {
					return false;
				}
			}
			return true;
		} else if (this.putWork == null && this.putSize > 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean getCheck() {
		if (this.getWork != null) {
			for (MqGetWorker getWorker : this.getWork) {
				if (getWorker == null || getWorker.isEnd()) {
					return false;
				}
			}
			return true;
		} else if (this.getWork == null && this.getSize > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * An ended worker takes two passes to replace: the first pass calls endThread and clears the
	 * slot, and the next pass, after putCheck fails again, creates and starts a fresh worker. The
	 * putSize guard stops the method from locking a null array after endPutWorker. Every slot
	 * costs DELAY_SLEEP, so three slots take at least 600 ms.
	 */
	public void restartPutWorker() {
		if (this.putSize > 0) {
			synchronized (this.putWork) {
				for (int i = 0; i < this.putWork.length; i++) {
					if (this.putWork[i] == null || this.putWork[i].isEnd()) {
						if (this.putWork[i] != null) {
							this.putWork[i].endThread();
							this.putWork[i] = null;
						}
						else {
							this.putWork[i] = new MqPutWorker(this, "MqPutWorker", this.mqPutCtx, this.putQ, this.echo_time, this.mqSts);
							this.putWork[i].start();
						}
					}
					try {
						Thread.sleep(this.DELAY_SLEEP);
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Uses the same two-pass scheme as restartPutWorker; new get workers take mqGetCtx and write
	 * to dtaqWriteQ.
	 */
	public void restartGetWorker() {
		if (this.getSize > 0) {
			synchronized (this.getWork) {
				for (int i = 0; i < this.getWork.length; i++) {
					if (this.getWork[i] == null || this.getWork[i].isEnd()) {
						if (this.getWork[i] != null) {
							this.getWork[i].endThread();
							this.getWork[i] = null;
						}
						else {
							this.getWork[i] = new MqGetWorker(this, "MqGetWorker", this.mqGetCtx, this.dtaqWriteQ, this.echo_time, this.mqSts);
							this.getWork[i].start();
						}
					}
					try {
						Thread.sleep(this.DELAY_SLEEP);
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Clears the array and zeroes putSize under the array lock. Afterwards putCheck reports
	 * healthy and restartPutWorker returns without creating workers.
	 */
	public void endPutWorker() {
		if (this.putWork != null) {
			synchronized (this.putWork) {
				for (int i = 0; i < this.putWork.length; i++){
					if (this.putWork[i] != null) {
						this.putWork[i].endThread();
						this.putWork[i] = null;
					}
				}
				this.putWork = null;
				this.putSize = 0;
			}
		}
	}

	public void endGetWorker() {
		if (this.getWork != null) {
			synchronized (this.getWork) {
				for (int i = 0; i < this.getWork.length; i++){
					if (this.getWork[i] != null) {
						this.getWork[i].endThread();
						this.getWork[i] = null;
					}
				}
				this.getWork = null;
				this.getSize = 0;
			}
		}
	}

	@Override
	public void endParent() {
		if (!isEnd) {
			synchronized(obj) {
				isEnd = true;
			}
			try {
				Thread.sleep(this.DELAY_SLEEP);
			} catch (Exception e) {}
			endPutWorker();
			try {
				Thread.sleep(this.DELAY_SLEEP);
			} catch (Exception e) {}
			endGetWorker();
			interrupt();
		}
	}
}
