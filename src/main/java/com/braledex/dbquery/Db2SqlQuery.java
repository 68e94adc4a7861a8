/*
 * Runs the JDBC statements for the HR and CM log tables over one connection supplied by the
 * caller. Every method builds a schema-qualified table name with getQueryTableName, prepares into
 * the shared ps field (and rs for queries), and closes both in finally through closeStatement.
 * Inserts encrypt a record's joined bytes with CryptAES and store them as RAW_DATA, and
 * searchRevTrx decrypts them back into RespID objects. searchTrx classifies candidate rows into
 * status and condition values, which updateRevChkTrx can write back by joined key.
 */
package com.braledex.dbquery;

import com.braledex.db.cm.CmID;
import com.braledex.db.hr.DbRevObj;
import com.braledex.db.hr.RespID;
import com.braledex.security.CryptAES;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.DbDriverElement;
import com.braledex.sys.obj.MQ_SERV_CONST;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class Db2SqlQuery implements QueryExecutor {

	/**
	 * The caller owns the connection until closeConnection closes it and sets it to null.
	 */
	Connection conn = null;
	DbDriverElement dbElem = null;
	/**
	 * ps and rs are shared by every method, so an instance holds at most one open statement at a
	 * time; closeStatement resets both to null.
	 */
	PreparedStatement ps = null;
	ResultSet rs = null;

	public Db2SqlQuery(Connection conn, DbDriverElement dbElem){
		this.conn = conn;
		this.dbElem = dbElem;
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#dummySelect()
	 */
	public boolean dummySelect(){
		// Returns false only when preparing or running the count fails; the count itself is never
		// read, so the call only checks that the query can run.
		String sql = "";
		boolean status = true;

		sql = "SELECT COUNT(*) FROM " + getQueryTableName(dbElem.getDbSchema(), "HR");

		try {	
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
		}
		catch (Exception ex){
			Logger.logError(new LogMessage(ex, ex.toString(), sql));
			status = false;
		}
		finally {
			closeStatement();
		}

		return status;
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#updateRevTrx(com.braledex.db.hr.RespID)
	 */
	public void updateRevTrx(RespID rid) throws Exception{
		String sql = "";

		// Rows are matched on the three key columns joined together, and the parameter is built
		// the same way from the trimmed ref_conn and the two numbers; e.g. "AB12  ", 3 and 7 give
		// "AB1237".
		sql = "UPDATE " + getQueryTableName(dbElem.getDbSchema(), "HR") + " SET "
				+ "MSG_CND = ? "
				+ "WHERE (REF_CONN || REF_REQS || REF_NODE) = ? " 
				;

		try {
			ps = conn.prepareStatement(sql);

			ps.setString(1, rid.getMsg_cnd());
			ps.setString(2, (rid.getRef_conn().trim() + rid.getRef_reqs() + rid.getRef_node()));

			ps.executeUpdate();
		}
		catch (Exception ex){
			Logger.logError(new LogMessage(ex, ex.toString(), sql));
			throw ex;
		}
		finally {
			closeStatement();
		}
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#searchRevTrx()
	 */
	public RespID[] searchRevTrx() throws Exception {
		String sql = "";
		RespID rid = null;
		ArrayList<RespID> aRid = new ArrayList<RespID>();
		InputStream is = null;

		// Reads at most 250 rows whose condition is MSG_COND_RREV; the constant is joined into the
		// SQL text rather than bound as a parameter.
		sql = "SELECT RAW_DATA FROM " + getQueryTableName(dbElem.getDbSchema(), "HR")
				+ " WHERE MSG_CND = '" + MQ_SERV_CONST.MSG_COND_RREV + "' "
				+ "FETCH FIRST " + 250 + " ROWS ONLY"
				;

		try {	
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()){
				is = rs.getBinaryStream(1);
				int readCnt = 0;
				byte[] buff = new byte[4096];

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// The binary column is copied in 4096-byte chunks until read stops returning a
				// positive count, so a value of any size is collected whole before decryption.
				while((readCnt = is.read(buff, 0, buff.length)) > 0){
					baos.write(buff, 0, readCnt);
				}
				byte[] rawDat = new CryptAES().decrypt(baos.toByteArray());

				// The decrypted blob has the header-plus-response layout that insertHrDb writes,
				// and this constructor splits it at byte 312.
				rid = new RespID(rawDat);

				aRid.add(rid);
			}
		}
		catch (Exception ex){
			Logger.logError(new LogMessage(ex, ex.toString(), sql));
			throw ex;
		}
		finally {
			closeStatement();
		}

		return aRid.toArray(new RespID[0]);
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#updateRevChkTrx(com.braledex.db.hr.DbRevObj[])
	 */
	public void updateRevChkTrx(DbRevObj[] aRev) throws Exception {
		String sql = "";

		sql = "UPDATE " + getQueryTableName(dbElem.getDbSchema(), "HR") + " SET "
				+ "MSG_STS = ?, "
				+ "MSG_CND = ? "
				+ "WHERE (REF_CONN || REF_REQS || REF_NODE) = ? " 
				;

		try {

			// Each element gets a freshly prepared statement, after closeStatement closes the one
			// from the previous pass. An exception stops the loop, and the updates for earlier
			// elements have already been executed.
			for(int i=0; i <aRev.length; i++){
				closeStatement();
				ps = conn.prepareStatement(sql);

				ps.setString(1, aRev[i].getMsg_sts().trim());
				ps.setString(2, aRev[i].getMsg_cnd());
				ps.setString(3, (aRev[i].getRef_conn().trim() + aRev[i].getRef_reqs() + aRev[i].getRef_node()));

				ps.executeUpdate();
			}
		}
		catch (Exception ex){
			Logger.logError(new LogMessage(ex, ex.toString(), sql));
			throw ex;
		}
		finally {
			closeStatement();
		}
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#searchTrx()
	 */
	public DbRevObj[] searchTrx() throws Exception {
		String sql = "";
		ArrayList<DbRevObj> aRev = new ArrayList<DbRevObj>();
		DbRevObj revObj = null;

		// Selects HR rows whose joined key appears in KS rows with PH_MMAP starting with AF and
		// COMP_FLAG 'T', limited to condition MSG_COND_DEF and to 250 rows.
		sql = "SELECT REF_CONN, REF_REQS, REF_NODE, HOST_SID, HOST_TXCD, MSG_STS, MSG_CND FROM " + getQueryTableName(dbElem.getDbSchema(), "HR")
				+ " WHERE REF_CONN || REF_REQS || REF_NODE IN (" 
				+ "SELECT REF_CONN || REF_REQS || REF_NODE "
				+ "FROM " + getQueryTableName(dbElem.getDbSchema(), "KS")
				+ " WHERE "
				+ "PH_MMAP LIKE 'AF%' "
				+ "AND COMP_FLAG IN ('T')) "
				+ "AND MSG_CND = '" + MQ_SERV_CONST.MSG_COND_DEF + "' "
				+ "FETCH FIRST " + 250 + " ROWS ONLY"
				;

		try {	
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()){
				final String ref_conn = rs.getString(1);
				final int ref_reqs = rs.getInt(2);
				final int ref_node = rs.getInt(3);
				final String host_sid = rs.getString(4);
				final String host_txcd = rs.getString(5);
				String msg_sts = rs.getString(6);
				String msg_cnd = rs.getString(7);
				// A row is marked MSG_COND_RREV when the code equals AFS1600 and the trimmed
				// source id contains OCB, IVR, IBK, CCDM or MOB, or when the code equals AFS0150
				// whatever the source. E.g. AFS1600 with XIBK01 is marked, and AFS1600 with BRN01
				// gets MSG_COND_NOREV.
				if((host_txcd.trim().equals(MQ_SERV_CONST.AFS1600) && host_sid.trim().indexOf("OCB") > -1)
						|| (host_txcd.trim().equals(MQ_SERV_CONST.AFS1600) && host_sid.trim().indexOf("IVR") > -1)
						|| (host_txcd.trim().equals(MQ_SERV_CONST.AFS1600) && host_sid.trim().indexOf("IBK") > -1)
						|| (host_txcd.trim().equals(MQ_SERV_CONST.AFS1600) && host_sid.trim().indexOf("CCDM") > -1)
						|| (host_txcd.trim().equals(MQ_SERV_CONST.AFS1600) && host_sid.trim().indexOf("MOB") > -1)
						|| (host_txcd.trim().equals(MQ_SERV_CONST.AFS0150))
						)
					msg_cnd = MQ_SERV_CONST.MSG_COND_RREV;
				else
					msg_cnd = MQ_SERV_CONST.MSG_COND_NOREV;
				// Status "AA" (compared after trimming) maps to MSG_STS_LG and keeps the condition
				// chosen above. "AB" (compared untrimmed) maps to MSG_STS_LR and forces
				// MSG_COND_NOREV, and any other status is passed through unchanged.
				if(msg_sts.trim().equals("AA"))
					msg_sts = MQ_SERV_CONST.MSG_STS_LG;
				else if(msg_sts.equals("AB")){
					msg_sts = MQ_SERV_CONST.MSG_STS_LR;
					msg_cnd = MQ_SERV_CONST.MSG_COND_NOREV;
				}
				revObj = new DbRevObj(ref_conn, ref_reqs, ref_node, host_sid, host_txcd, msg_sts, msg_cnd);
				aRev.add(revObj);
			}
		}
		catch (Exception ex){
			Logger.logError(new LogMessage(ex, ex.toString(), sql));
			throw ex;
		}
		finally {
			closeStatement();
		}

		return aRev.toArray(new DbRevObj[0]);
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#insertHrDb(com.braledex.db.hr.RespID)
	 */
	public void insertHrDb(RespID respId) throws Exception{
		String sql = "";

		sql = "INSERT INTO " + getQueryTableName(dbElem.getDbSchema(), "HR") + " ("
				+ "DATE_LOGD, TIME_LOGD, TIMS_LOGD, "
				+ "REMOTE_IP, REMOTE_PORT, REF_CONN, REF_REQS, REF_NODE, "
				+ "HOST_SID, HOST_DID, HOST_TXCD, "
				+ "PH_WEBSERVICE, TIMEOUT_TM, "
				+ "HTTL_SEQ, HTTL_TLID, HTTL_BSDT, "
				+ "HANDLER, DATE_RESP, TIME_RESP, "
				+ "MSG_STS, MSG_CND, "
				+ "ENTRY_SIZE, CODEPAGE, SERVER_NAME, RAW_DATA) "
				+ "VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				;
		try {

			ps = conn.prepareStatement(sql);
			// getRespData supplies header plus response, so both parts of respId must be set;
			// ENTRY_SIZE below records the encrypted length, not the plain one.
			byte[] rspMsg = new CryptAES().encrypt(respId.getRespData());

			ps.setInt(1, respId.getDate_logd());
			ps.setInt(2, respId.getTime_logd());
			ps.setInt(3, respId.getTims_logd());
			ps.setString(4, respId.getRemote_ip());
			ps.setInt(5, respId.getRemote_port());
			ps.setString(6, respId.getRef_conn());
			ps.setInt(7, respId.getRef_reqs());
			ps.setInt(8, respId.getRef_node());
			ps.setString(9, respId.getHost_sid());
			ps.setString(10, respId.getHost_did());
			ps.setString(11, respId.getHost_txcd());
			ps.setString(12, respId.getPh_webservice());
			ps.setLong(13, respId.getTimeout_tm());
			ps.setInt(14, respId.getHttl_seq());
			ps.setString(15, respId.getHttl_tlid());
			ps.setInt(16, respId.getHttl_bsdt());
			ps.setString(17, respId.getHandler());
			ps.setInt(18, respId.getDate_resp());
			ps.setInt(19, respId.getTime_resp());
			// getMsg_sts re-derives the status from the response code before the value is bound.
			ps.setString(20, respId.getMsg_sts());
			ps.setString(21, respId.getMsg_cnd());
			ps.setInt(22, rspMsg.length);
			ps.setString(23, respId.getCodepage());
			ps.setString(24, respId.getServer_name());
			ps.setBinaryStream(25, new ByteArrayInputStream(rspMsg));
			ps.executeUpdate();
		}
		catch (Exception ex){
			// Errors are logged and rethrown, so the caller can keep the row that was not written.
			Logger.logError(new LogMessage(ex, ex.toString(), sql));
			throw ex;
		}
		finally {
			closeStatement();
		}
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#insertCmDb(com.braledex.db.cm.CmID)
	 */
	public void insertCmDb(CmID cmId) throws Exception{
		String sql = "";

		sql = "INSERT INTO " + getQueryTableName(dbElem.getDbSchema(), "CM") + " ("
				+ "DATE_LOGD, TIME_LOGD, TIMS_LOGD, "
				+ "REF_CONN, REF_REQS, REF_NODE, "
				+ "ENTRY_TYPE, ENTRY_SIZE, CODEPAGE, "
				+ "THREAD_TYPE, THREAD_NAME, SERVER_NAME, RAW_DATA) "
				+ "VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				;
		try {

			ps = conn.prepareStatement(sql);
			// As in insertHrDb, the CM record's bytes are encrypted and ENTRY_SIZE holds the
			// encrypted length.
			byte[] rspMsg = new CryptAES().encrypt(cmId.getRespData());
			
			ps.setInt(1, cmId.getDate_logd());
			ps.setInt(2, cmId.getTime_logd());
			ps.setInt(3, cmId.getTims_logd());
			ps.setString(4, cmId.getRef_conn());
			ps.setInt(5, cmId.getRef_reqs());
			ps.setInt(6, cmId.getRef_node());
			ps.setString(7, cmId.getEntry_type());
			ps.setInt(8, rspMsg.length);
			ps.setString(9, cmId.getCodepage());
			ps.setString(10, cmId.getThread_type());
			ps.setString(11, cmId.getThread_name());
			ps.setString(12, cmId.getServer_name());
			ps.setBinaryStream(13, new ByteArrayInputStream(rspMsg));
			ps.executeUpdate();
		}
		catch (Exception ex){
			// As in insertHrDb, errors are logged and rethrown.
			Logger.logError(new LogMessage(ex, ex.toString(), sql));
			throw ex;
		}
		finally {
			closeStatement();
		}
	}

	/* (non-Javadoc)
	 * @see com.braledex.dbquery.QueryExecutor#getQueryTableName(java.lang.String)
	 */
	public String getQueryTableName(String... strElem){
		// Joins the elements with dots, e.g. ("LOG", "HR") gives "LOG.HR". At least one element is
		// required, because the last one is read unconditionally.
		String tblName = "";
		for(int i=0; i < (strElem.length - 1); i++){
			tblName += strElem[i] + ".";
		}
		tblName += strElem[strElem.length - 1];

		return tblName;
	}

	/**
	 * Exceptions from close are discarded, and conn is set to null only when close succeeds.
	 */
	public void closeConnection(){
		try {
			if (conn != null){
				conn.close();
				conn = null;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * rs is closed before ps, each is set to null only after it closes without error, and errors
	 * are ignored so a failure on one does not skip the other.
	 */
	public void closeStatement(){
		if (rs != null){
			try {
				rs.close();
				rs = null;
			}
			catch (Exception e) {
			}
		}

		if (ps != null){
			try {
				ps.close();
				ps = null;
			}
			catch (Exception e) {
			}
		}
	}
}
