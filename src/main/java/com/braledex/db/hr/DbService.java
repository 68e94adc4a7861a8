/*
 * Supervises three pools of worker threads that share one database setting: responders that write
 * queued responses to the database, checkers that update found transactions, and executors that
 * turn pending reversals into MQ messages. run checks every slot of each pool; if any slot is
 * empty or its worker has ended, it calls all three restart methods and checks again without
 * waiting, otherwise it waits up to 60 s. All responders share the one RespDescriptor created
 * here. endParent stops the loop first, then ends the pools and drops their arrays, so later
 * checks pass and restarts do nothing.
 */
package com.braledex.db.hr;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.DbDriverElement;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.queue.HrRespQueue;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

public class DbService extends ThreadChild implements ThreadParent {
	
	/**
	 * Created at the start of run; run waits on it between healthy passes, and endParent sets
	 * isEnd while holding it.
	 */
	private volatile Object obj;
	
	private RespDescriptor rdes;
	HrRespWorker[] hrResponder;
	HrRevChecker[] hrRevCheker;
	HrRevExecutor[] hrRevExecutor;
	
	HrRespQueue hrRespQ = null;
	DbDriverElement dbElem = null;
	MqMsgQueue mputQ = null;
	MqContext mqCtx = null;
	
	int hrRespSize = 0;
	int hrRevSize = 0;
	int hrExecSize = 0;
	long sleep_time;
	long echo_time;

	public static final int THREAD_TIMEOUT = 60000;
	public static final int REV_CHECK_SHORT = 5000;
	long DELAY_SLEEP = 200;
	long SHORT_SLEEP = 15000;
	long LONG_SLEEP = 60000;
	

	public DbService(ThreadParent tp, String name, DbDriverElement dbElem, 
			HrRespQueue hrRespQ, MqMsgQueue mputQ, MqContext mqCtx, int hrRespSize, 
			int hrRevSize, int hrExecSize, long echo_time) {
		super(tp, name);
		rdes = new RespDescriptor();
		this.dbElem = dbElem;
		this.hrRespQ = hrRespQ;
		this.echo_time = echo_time;
		this.mputQ = mputQ;
		this.mqCtx = mqCtx;
		
		this.hrRespSize = hrRespSize;
		hrResponder = new HrRespWorker[hrRespSize];
		this.hrRevSize = hrRevSize;
		hrRevCheker = new HrRevChecker[hrRevSize];
		this.hrExecSize = hrExecSize;
		this.hrRevExecutor = new HrRevExecutor[hrExecSize];
	}

	@Override
	public void run() {
		obj = new Object();
		boolean hrRespBool = false;
		boolean hrRevChkBool = false;
		boolean hrExecBool = false;
		
        int errCount = 0;

		while(!isEnd) {
			try {
				hrRespBool = hrRespCheck();
				hrRevChkBool = hrRevChkCheck();
				hrExecBool = hrExecCheck();

				// All pools are full and running, so wait LONG_SLEEP, 60 s, before the next check.
				if(hrRespBool && hrRevChkBool && hrExecBool) {
					sleep_time = LONG_SLEEP;
				}else {
					// A restart pass clears a slot whose worker has ended and fills a slot that is
					// empty, so a dead worker is replaced over two passes; continue skips the wait
					// so the second pass follows at once.
					if(!hrRespBool || !hrRevChkBool || !hrExecBool) {
						restartHrResp();
						restartHrRevChk();
						restartHrExec();
						sleep_time = SHORT_SLEEP;
						errCount = 0;
		                continue;
					}
				}

				// An interrupt from endParent cuts this wait short; the exception is dropped and
				// the loop condition then sees isEnd.
				try {
					synchronized (obj) {
						obj.wait(sleep_time);
					}
				}catch(Exception e) {}

				// Only unbroken failures count, on either path. The sixth error in a row ends the whole
				// service.
				errCount = 0;
			}catch(Exception ex) {
				Logger.logError(new LogMessage(ex, ex.toString()));
                errCount++;
                if(errCount > 5) {
                	endParent();
                } 
			}
		}
	}

	/**
	 * False if any slot is empty or its worker has ended. A null array counts as healthy only when
	 * hrRespSize is 0, which is how endHrResp leaves it; a size of 0 also gives an empty array,
	 * whose loop finds nothing and returns true. The two checks below follow the same rule.
	 */
	public boolean hrRespCheck() {
		if(hrResponder != null) {
			for (HrRespWorker rd : hrResponder) {
				if(rd == null || rd.isEnd()) {
					return false;
				}
			}
			return true;
		}else {
			if(hrResponder == null && hrRespSize > 0) {
				return false;
			}
		}

		return true;
	}

	public boolean hrRevChkCheck() {
		if(hrRevCheker != null) {
			for (HrRevChecker hrc : hrRevCheker) {
				if(hrc == null || hrc.isEnd()) {
					return false;
				}
			}

			return true;
		}else {
			if(hrRevCheker == null && hrRevSize > 0) {
				return false;
			}
		}
		return true;
	}

	public boolean hrExecCheck() {
		if(hrRevExecutor != null) {
			for (HrRevExecutor hre : hrRevExecutor) {
				if(hre == null || hre.isEnd()) {
					return false;
				}
			}

			return true;
		}else {
			if(hrRevExecutor == null && hrExecSize > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs under the array's lock, which endHrResp also takes, so a refill and a shutdown of one
	 * pool cannot overlap. Every slot costs DELAY_SLEEP whether or not it changed, so a pool of 3
	 * takes at least 600 ms per pass.
	 */
	public void restartHrResp() {
		if(hrRespSize > 0) {
			synchronized (hrResponder) {
				for(int i=0;i<hrResponder.length;i++) {
					if(hrResponder[i] == null || hrResponder[i].isEnd()) {
						if(hrResponder[i] != null) {
							hrResponder[i].endThread();
							hrResponder[i] = null;
						}else {
							hrResponder[i]
									= new HrRespWorker(this, "HrResponder", 
											hrRespQ, dbElem, rdes);
							hrResponder[i].start();
						}
					}
					
					try{
						Thread.sleep(DELAY_SLEEP);
					}catch(Exception e) {}
				}
			}
		}
	}

	public void restartHrRevChk() {
		if(hrRevSize > 0) {
			synchronized (hrRevCheker) {
				for(int i=0;i<hrRevCheker.length;i++) {
					if(hrRevCheker[i] == null || hrRevCheker[i].isEnd()) {
						if(hrRevCheker[i] != null) {
							hrRevCheker[i].endThread();
							hrRevCheker[i] = null;
						}else {
							hrRevCheker[i] 
									= new HrRevChecker(this, "HrRevChecker", dbElem);
							hrRevCheker[i].start();
						}
					}
					
					try{
						Thread.sleep(DELAY_SLEEP);
					}catch(Exception e) {}
				}
			}
		}
	}

	public void restartHrExec() {
		if(hrExecSize > 0) {
			synchronized (hrRevExecutor) {
				for(int i=0;i<hrRevExecutor.length;i++) {
					if(hrRevExecutor[i] == null || hrRevExecutor[i].isEnd()) {
						if(hrRevExecutor[i] != null) {
							hrRevExecutor[i].endThread();
							hrRevExecutor[i] = null;
						}else {
							hrRevExecutor[i] 
									= new HrRevExecutor(this, "HrRevChecker", 
											mqCtx, dbElem, mputQ);
							hrRevExecutor[i].start();
						}
					}
					
					try{
						Thread.sleep(DELAY_SLEEP);
					}catch(Exception e) {}
				}
			}
		}
	}

	/**
	 * Ends each worker, then drops the array and sets the size to 0, so from then on hrRespCheck
	 * reports true and restartHrResp skips the pool.
	 */
	public void endHrResp() {
		if(hrResponder != null) {
			synchronized (hrResponder) {
				for(int i=0;i<hrResponder.length;i++) {
					if(hrResponder[i] != null) {
						hrResponder[i].endThread();
						hrResponder[i] = null;
					}
				}

				hrResponder = null;
				hrRespSize = 0;
			}
		}
	}

	public void endHrRevCheck() {
		if(hrRevCheker != null) {
			synchronized (hrRevCheker) {
				for(int i=0;i<hrRevCheker.length;i++) {
					if(hrRevCheker[i] != null) {
						hrRevCheker[i].endThread();
						hrRevCheker[i] = null;
					}
				}

				hrRevCheker = null;
				hrRevSize = 0;
			}
		}
	}

	public void endHrRevExec() {
		if(hrRevExecutor != null) {
			synchronized (hrRevExecutor) {
				for(int i=0;i<hrRevExecutor.length;i++) {
					if(hrRevExecutor[i] != null) {
						hrRevExecutor[i].endThread();
						hrRevExecutor[i] = null;
					}
				}

				hrRevExecutor = null;
				hrExecSize = 0;
			}
		}
	}

	/**
	 * Does nothing once isEnd is set. Setting isEnd first stops run from restarting workers while
	 * the pools are torn down: responders, then checkers, then executors, with 200 ms between
	 * steps. interrupt then cuts short a wait in run.
	 */
	@Override
	public void endParent() {
		if(!isEnd) {
			synchronized (obj) {
				isEnd = true;
			}

			try{
				Thread.sleep(DELAY_SLEEP);
			}catch(Exception e) {}
			endHrResp();
			try{
				Thread.sleep(DELAY_SLEEP);
			}catch(Exception e) {}
			endHrRevCheck();
			try{
				Thread.sleep(DELAY_SLEEP);
			}catch(Exception e) {}
			endHrRevExec();

			interrupt();
		}
	}

}
