/*
 * Supervisor thread that keeps a fixed number of CmEntryWorker threads alive, all sharing one
 * CmEntryQueue and database settings. Its loop checks every worker slot, refills missing or ended
 * ones, then waits on a private lock before checking again. endParent stops the loop and all
 * workers; more than five consecutive failures in the loop trigger it.
 */
package com.braledex.db.cm;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.DbDriverElement;
import com.braledex.sys.queue.CmEntryQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

public class DbEntryService extends ThreadChild implements ThreadParent{
	CmEntryQueue cmEtryQ = null;
	CmEntryWorker[] cmWorker;

	private volatile Object obj;

	DbDriverElement dbElem = null;
	int cmWorkSize = 0;
	long sleep_time;
	long DELAY_SLEEP = 200;
	/**
	 * SHORT_SLEEP is 15000 ms and LONG_SLEEP 60000 ms, the wait between checks while all workers
	 * run.
	 */
	long SHORT_SLEEP = 5000*3;
	long LONG_SLEEP = 5000*12;

	long echo_time;

	public static final int THREAD_TIMEOUT = 60000;
	public static final int REV_CHECK_SHORT = 5000;

	public DbEntryService(ThreadParent tp, String name,DbDriverElement dbElem, CmEntryQueue cmEtryQ, int cmWorkSize, long echo_time) {
		super(tp, name);
		this.dbElem = dbElem;
		this.cmEtryQ = cmEtryQ;
		this.echo_time = echo_time;
		this.cmWorkSize = cmWorkSize;
		this.cmWorker = new CmEntryWorker[this.cmWorkSize];
	}

	public void run(){

		obj = new Object();
		boolean cmWorkBool = false;
		int errCount = 0;

		while (!super.isEnd) {
			try {

				cmWorkBool = cmWorkCheck();

				// While any slot needs work the loop skips the wait and checks again at once.
				if (cmWorkBool) {
					sleep_time = LONG_SLEEP;
				} else if (!cmWorkBool) {
					restartCmWork();
					sleep_time = SHORT_SLEEP;
					errCount = 0;
					continue;
				}

				try {
					synchronized (obj) {
						obj.wait(sleep_time);
					}
				} catch (Exception ee) {
				}
				errCount = 0;
			} catch (Exception e) {
				Logger.logError(new LogMessage(e, e.toString()));
				errCount++;
				// errCount resets after every clean pass, so only six failures in a row end the
				// service.
				if(errCount > 5){
					endParent();
				}
			}
		}
	}

	public boolean cmWorkCheck() {
		if (this.cmWorker != null) {
			for (CmEntryWorker ce : this.cmWorker) {
				if(ce == null || ce.isEnd())
					return false;
			}
			return true;
		} else if (this.cmWorker == null && this.cmWorkSize > 0) {
			return false;
		} else {
			return true;
		}
	}

	public void restartCmWork() {

		if (this.cmWorkSize > 0) {
			synchronized (this.cmWorker) {
				for (int i = 0; i < this.cmWorker.length; i++) {
					// An ended worker is only cleared on this pass; its slot gets a new worker on
					// the next pass, so replacement takes two passes.
					if (this.cmWorker[i] == null || this.cmWorker[i].isEnd()) {
						if (this.cmWorker[i] != null) {
							this.cmWorker[i].endThread();
							this.cmWorker[i] = null;
						} else {
							this.cmWorker[i] = new CmEntryWorker(this,"CmEntryWorker", this.cmEtryQ, this.dbElem);
							this.cmWorker[i].start();
						}
					}
					// Each slot costs DELAY_SLEEP (200 ms), so a pass over four slots takes about
					// 800 ms.
					try { Thread.sleep(this.DELAY_SLEEP); } catch (Exception e) {}
				}
			}
		}
	}

	public void endCmWork() {
		if (this.cmWorker != null) {
			synchronized (this.cmWorker) {
				for (int i = 0; i < this.cmWorker.length; i++) {
					if (this.cmWorker[i] != null) {
						this.cmWorker[i].endThread();
						this.cmWorker[i] = null;
					}
				}
				this.cmWorker = null;
				this.cmWorkSize = 0;
			}
		}
	}

	public void endParent(){
		if( !super.isEnd ){
			synchronized(this.obj)
			{
				// Relies on obj, which run creates, so this must be called after run has started.
				super.isEnd = true;
			}

			try{ Thread.sleep(DELAY_SLEEP); }
			catch(Exception e){}

			endCmWork();

			// Interrupting wakes the loop from obj.wait so it sees isEnd without waiting out
			// LONG_SLEEP.
			super.interrupt();
		}
	}

}
