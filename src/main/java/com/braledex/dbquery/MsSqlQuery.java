/*
 * Holds a JDBC connection and driver settings for one database and offers helpers that build
 * dotted table names and release the shared statement, result set and connection; dummySelect
 * reports false.
 */
package com.braledex.dbquery;

import com.braledex.db.cm.CmID;
import com.braledex.db.hr.DbRevObj;
import com.braledex.db.hr.RespID;
import com.braledex.sys.obj.DbDriverElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MsSqlQuery implements QueryExecutor{
	
	Connection conn = null;
	DbDriverElement dbElem = null;
	
    PreparedStatement ps=null;
	ResultSet rs=null;

	public MsSqlQuery(Connection conn, DbDriverElement dbElem){
    	this.conn = conn;
    	this.dbElem = dbElem;
    }
	
	@Override
	public boolean dummySelect(){
		return false;
	}
	
	@Override
	public String getQueryTableName(String... strElem) {
		// Joins the parts with dots, e.g. ("root", "tbl") gives "root.tbl"; at least one part is
		// required, since the last index is read directly.
		String tblName = "";
		for(int i=0;i<strElem.length-1;i++){
			tblName+=strElem[i] + ".";
		}
		tblName +=strElem[strElem.length-1];
		return tblName;
	}
	public void closeConnection(){
		try{
			// Setting conn to null makes a second call do nothing; errors from close are ignored.
			if (conn != null) {	conn.close();conn=null;	}
	   }catch(Exception e){}
	}

	public void closeStatement() {
		// The result set is closed before its statement, and each field is set to null only after
		// its close succeeds.
		if (rs != null) {try{rs.close(); rs = null; } catch (Exception e) {}; }
		if (ps != null) {try{ ps.close(); ps = null; } catch (Exception e) {}; }
	}

	
	
	@Override
	public void insertHrDb(RespID respId) {
		
	}

	@Override
	public DbRevObj[] searchTrx() throws Exception {
		return null;
	}

	@Override
	public void updateRevChkTrx(DbRevObj[] aRev) throws Exception {
		
	}

	@Override
	public RespID[] searchRevTrx() throws Exception {
		return null;
	}

	@Override
	public void updateRevTrx(RespID rid) throws Exception {
		
	}

	@Override
	public void insertCmDb(CmID cmId) {
		
	}
}
