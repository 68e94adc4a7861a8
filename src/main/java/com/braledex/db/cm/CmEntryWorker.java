/*
 * Worker thread that drains CmID entries from a CmEntryQueue shared with other workers and writes
 * each one to the database through a QueryExecutor picked by database type. Before each insert it
 * overwrites the entry's response and log date/time fields using the entry's own timestamp. Each
 * loop pass, whether or not an entry arrived, ends with checkConn, which ends the thread if the
 * connection cannot be restored. A failed insert puts the entry back on the queue and ends this
 * worker; DbEntryService replaces ended workers.
 */
package com.braledex.db.cm;

import com.braledex.dbquery.Db2SqlQuery;
import com.braledex.dbquery.MsSqlQuery;
import com.braledex.dbquery.MySqlQuery;
import com.braledex.dbquery.QueryExecutor;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.DbConnection;
import com.braledex.sys.obj.DbDriverElement;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.queue.CmEntryQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CmEntryWorker extends ThreadChild {

	CmEntryQueue cmEtryQ;

	Connection conn;
	QueryExecutor qe;
	DbDriverElement dbElem;
	long clearTime = 5*60*1000;	//default 5 min

	/**
	 * SimpleDateFormat is not thread-safe, so these per-worker instances must stay confined to
	 * this worker's own thread.
	 */
	final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
	final SimpleDateFormat sdfM = new SimpleDateFormat("SSS");

	public CmEntryWorker(ThreadParent tp, String name, CmEntryQueue cmEtryQ, DbDriverElement dbElem){
		super(tp, name);
		this.cmEtryQ = cmEtryQ;
		this.dbElem = dbElem;
	}

	public void run(){
		CmID cmId = null;

		checkConn();

		while(!super.isEnd){

			try {

				// Waits with THREAD_TIMEOUT (60000 ms); a null result skips the insert but still
				// reaches the connection check below.
				cmId = this.cmEtryQ.dequeue(DbEntryService.THREAD_TIMEOUT);
				if( cmId!= null )
				{
					// Values come from the entry's timestamp, not the current time, and replace
					// the log fields parsed from the header; parseInt drops leading zeros, so a
					// time of 09:05:07.042 gives 90507 and 42.
					int respDt = Integer.parseInt(sdfD.format(new Date(cmId.getTime())));
					int respTm = Integer.parseInt(sdfT.format(new Date(cmId.getTime())));

					int logDate= Integer.parseInt(sdfD.format(new Date(cmId.getTime())));
					int logTime= Integer.parseInt(sdfT.format(new Date(cmId.getTime())));
					int logTims= Integer.parseInt(sdfM.format(new Date(cmId.getTime())));

					cmId.setDate_resp(respDt);
					cmId.setTime_resp(respTm);
					cmId.setDate_logd(logDate);
					cmId.setTime_logd(logTime);
					cmId.setTims_logd(logTims);

					qe.insertCmDb(cmId);
				}

				if(!checkConn())
					super.endThread();

				cmId = null;
			}
			catch(InterruptedException ie){}
			catch(Exception e)
			{
				Logger.logError(new LogMessage(e,e.toString()));
				// An entry that was not written goes back to the queue for the next worker.
				if(cmId != null)
				{
					try{ cmEtryQ.enqueue(cmId); } catch(Exception qe){ Logger.logError(new LogMessage(qe,qe.toString())); }
				}
				// After any failure the worker ends itself and drops its connection, so
				// DbEntryService later starts a fresh worker with a new connection.
				super.endThread();
				if(this.conn != null)
				{
					try{ conn.close(); this.conn = null; } catch(Exception ee){}
				}
			}
			finally {
				// Once isEnd is set, by checkConn or by the catch above, the connection is closed
				// before the loop exits.
				if( super.isEnd && this.conn != null)
				{
					try{ conn.close(); this.conn = null; } catch(Exception ee){}
				}
			}
		}
	}

	public boolean checkConn(){

		boolean status = true;
		try{

			// JDBC isValid takes its timeout in seconds, so a dead connection can block here for
			// up to 30 seconds before a reconnect is tried.
			if(this.conn == null || !conn.isValid(30))
			{
				try{
					if(this.conn != null)
					{
						this.conn.close();
					}
				}
				catch(Exception e){
				}
				finally {
					this.conn = null;
				}
				connectDB();
			}
		}
		catch(Exception e){
			Logger.logError(new LogMessage(e,e.toString()));
			status = false;
		}
		finally {
			// Returning from finally ends the method with false whenever connecting threw, so the
			// test query below runs only on a live connection.
			if(status == false)
			{
				try{
					this.conn.close();
					this.conn =null;
				}
				catch(Exception ee){}
				this.isEnd = true;
				return status;
			}
		}

		// A connection that passed isValid is still probed with a test query; a failed probe marks
		// the worker ended and drops the connection.
		if(!qe.dummySelect())
		{
			this.isEnd = true;
			status=false;
			try {
				this.conn.close(); 
			}
			catch(Exception e){}
			finally {
				this.conn = null;
			}
		}

		return status;
	}

	public void connectDB() throws Exception{
		this.conn = new DbConnection(this.dbElem).getConnection(this.dbElem.getDriverConnectionName());
		// A database type matching none of these cases leaves qe as it was.
		switch(this.dbElem.getDbType()){
		case MQ_SERV_CONST.DB2: this.qe = new Db2SqlQuery(this.conn, this.dbElem); break;
		case MQ_SERV_CONST.MSSQL: this.qe = new MsSqlQuery(this.conn, this.dbElem); break;
		case MQ_SERV_CONST.MYSQL: this.qe = new MySqlQuery(this.conn, this.dbElem); break;
		default:break;
		}
	}

}
