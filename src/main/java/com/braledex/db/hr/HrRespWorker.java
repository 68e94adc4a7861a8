/*
 * Worker thread that drains response ids from a shared queue into the database through a
 * QueryExecutor picked by database type. A head entry is stored in the shared RespDescriptor; a
 * body entry is written only when a head with the same cid is found, and it takes that head's
 * display header; a full entry is written directly. When a dequeue times out, old descriptor
 * entries are cleared and the connection is rechecked. Any error other than an interrupt ends the
 * thread, and DbService then starts a replacement.
 */
package com.braledex.db.hr;

import com.braledex.dbquery.Db2SqlQuery;
import com.braledex.dbquery.MsSqlQuery;
import com.braledex.dbquery.MySqlQuery;
import com.braledex.dbquery.QueryExecutor;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.DbConnection;
import com.braledex.sys.obj.DbDriverElement;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.queue.HrRespQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HrRespWorker extends ThreadChild {

	RespDescriptor respDes;

	HrRespQueue hrRespQ;
	Connection conn;
	DbDriverElement dbElem;
	QueryExecutor qe;

	/**
	 * Five minutes in ms, 300000, passed to clearList together with the current time.
	 */
	long clearTime = 5*60*1000;

	final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");

	final String cnd = MQ_SERV_CONST.MSG_COND_DEF;

	public HrRespWorker(ThreadParent tp, String name, HrRespQueue hrRespQ, 
			DbDriverElement dbElem, RespDescriptor respDes) {
		super(tp, name);
		this.hrRespQ = hrRespQ;
		this.respDes = respDes;
		this.dbElem = dbElem;
	}

	@Override
	public void run() {
		long currTime = 0;
		RespID respId = null;
		RespID respIdHead = null;
		int respDt = 0;
		int respTm = 0;

		checkConn();
		while(!isEnd) {
			try {
				// Blocks up to THREAD_TIMEOUT, 60 s; null means nothing arrived and leads to the
				// cleanup branch.
				respId = hrRespQ.dequeue(DbService.THREAD_TIMEOUT);
				
				if(respId != null) {

					respIdHead = null;
					// Splits the entry's time into two ints. For example, 09:05:03 formats as
					// "090503" and parses to 90503, so the leading zero is dropped.
					respDt = Integer.parseInt(sdfD.format(new Date(respId.getTime())));
					respTm = Integer.parseInt(sdfT.format(new Date(respId.getTime())));
					
					switch(respId.getBody()) {
					case MQ_SERV_CONST.RESP_DESC_HEAD:
						// All responders share the descriptor, so every access locks it. respId is
						// nulled so the catch block does not requeue a head that was already
						// stored.
						synchronized (respDes) {
							respDes.register(respId);
							respId = null;
						}

						break;
					case MQ_SERV_CONST.RESP_DESC_BODY:
						synchronized (respDes) {
							respIdHead = respDes.getReference(respId.getCid());
						}

						// A body with no matching head is dropped without a write.
						if(respIdHead != null) {
							respId.setDsp(respIdHead.getDspHdr());
							respId.setDate_resp(respDt);
							respId.setTime_resp(respTm);
							respId.setMsg_cnd(cnd);
							qe.insertHrDb(respId);
						}

						respId = null;
						break;
					case MQ_SERV_CONST.RESP_DESC_FULL:
						synchronized (respDes) {
							respIdHead = respDes.getReference(respId.getCid());
						}

						// Unlike a body, a full entry is written whether or not a head was found,
						// and its display value is not replaced.
						respId.setDate_resp(respDt);
						respId.setTime_resp(respTm);
						respId.setMsg_cnd(cnd);

						qe.insertHrDb(respId);

						respId = null;

						break;
					default:
						respId = null;
						break;
					}
				}else { 
			    	currTime = System.currentTimeMillis();
			    	synchronized(respDes) {
			    		respDes.clearList(currTime, clearTime);
			    	}

			    	// On failure checkConn has already set isEnd; endThread ends the worker as
			    	// well.
			    	if(!checkConn()) {
			    		endThread();
			    	}

					respId = null; 
				}
			}catch(InterruptedException iex) {
			}catch(Exception ex) {
				Logger.logError(new LogMessage(ex, ex.toString()));
				// An entry that was not written goes back to the queue, and the header it claimed
				// back to the descriptor, for the next worker.
				if(respId != null) {
					synchronized (respDes) {
						if(respIdHead != null) respDes.register(respIdHead);
					}
					try{ hrRespQ.enqueue(respId); } catch(Exception qe) { Logger.logError(new LogMessage(qe, qe.toString())); }
				}
				endThread();
				if(conn != null) {
					try{
						conn.close();
						conn = null;
					}catch(Exception e) {}
				}
			}finally{
				if(isEnd) {
					if(conn != null) {
						try{
							conn.close();
							conn = null;
						}catch(Exception e) {}
					}	
				}
			}
		}
	}

	/**
	 * Keeps the connection if isValid answers within 30 s; otherwise it closes the connection and
	 * reconnects, then probes it with a dummy select. Any failure closes the connection, sets
	 * isEnd and returns false.
	 */
	public boolean checkConn() {
		boolean status = true;

		try {
			if(conn == null || !conn.isValid(30)) {
				try {
					if(conn != null) conn.close();
				}catch(Exception ex) {}finally {conn = null;}
				connectDB();
			}
		}catch(Exception ex) {
			Logger.logError(new LogMessage(ex, ex.toString()));
			status = false;
		}finally{
			if(status){
				if(!qe.dummySelect()){
					status = false;
					isEnd = true;

					try {
						conn.close();
					}
					catch(Exception ex1){}finally{conn = null;}
				}
			}else{
				try {
					conn.close();
					conn = null;
				}catch(Exception ex) {}

				isEnd = true;
			}
		}

		return status;
	}

	public void connectDB() throws Exception {
		conn = new DbConnection(dbElem)
				.getConnection(dbElem.getDriverConnectionName());

		switch(dbElem.getDbType()) {
		case MQ_SERV_CONST.DB2:
			qe = new Db2SqlQuery(conn, dbElem);
			break;
		case MQ_SERV_CONST.MSSQL:
			qe = new MsSqlQuery(conn, dbElem);
			break;
		case MQ_SERV_CONST.MYSQL:
			qe = new MySqlQuery(conn, dbElem);
			break;
		}
	}
}
