/*
 * Thread that every 60 s makes sure its database connection works, then asks the query executor
 * for matching transactions and passes each batch back for update, 5 s apart, until a search
 * returns none. A failed pass is logged and retried after 1 s; five failures in a row end the
 * thread and close its connection. Connection checks and the choice of executor follow the same
 * rules as in HrRespWorker.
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
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.sql.Connection;
import java.text.SimpleDateFormat;

public class HrRevChecker extends ThreadChild {

	
	Connection conn;
	DbDriverElement dbElem;
	QueryExecutor qe;
	
	long clearTime = 5*60*1000;
	
	final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
	final String sts = "UN";
	final String cnd = MQ_SERV_CONST.MSG_COND_DEF;

	public HrRevChecker(ThreadParent tp, String name, DbDriverElement dbElem) {
		super(tp, name);
		this.dbElem = dbElem;
	}// end of constructor
	
	@Override
	public void run() {
		long slpTim = 60000;
		DbRevObj[] dbRev = null;
		int errCnt = 0;
		
		// If the first connect fails, checkConn sets isEnd and the loop never runs.
		checkConn();
		while(!isEnd) {
			try {
				try{
					Thread.sleep(slpTim);
				}catch(Exception e) {}
					
				if(checkConn()) {
					try{
						// errCnt changes only outside this loop, so the test uses the count from
						// earlier passes; the search runs only while that count is below 5.
						while(errCnt < 5 && (dbRev = qe.searchTrx()).length > 0) {
							qe.updateRevChkTrx(dbRev);
							Thread.sleep(5000);
						}// end of loop

						// A pass that ends with an empty search resets the wait to 60 s and clears
						// the failure count.
						slpTim = 60000;
						errCnt = 0;
					}catch(InterruptedException iex) {
						// Rethrown so the outer catch swallows it without counting an error; the
						// loop then rechecks isEnd.
						throw iex;
					}catch(Exception ex) {
						Logger.logError(new LogMessage(ex, ex.toString()));
						slpTim = 1000;
						errCnt++;
					}// end of try-catch
					
					// For example, five failed passes 1 s apart bring errCnt to 5 and end the
					// thread here; one successful pass in between resets the count.
					if(errCnt >= 5) {
						endThread();
						if(conn != null) {
							try{
								conn.close();
								conn = null;
							}catch(Exception e) {}
						}// end of if
					}
				}
			}catch(InterruptedException iex) {
			}catch(Exception ex) {
				Logger.logError(new LogMessage(ex, ex.toString()));
				endThread();
				if(conn != null) {
					try{
						conn.close();
						conn = null;
					}catch(Exception e) {}
				}// end of if
			}finally{
				if(isEnd) {
					if(conn != null) {
						try{
							conn.close();
							conn = null;
						}catch(Exception e) {}
					}// end of if
				}
			}// end of try-catch
		}// end of loop
	}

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
