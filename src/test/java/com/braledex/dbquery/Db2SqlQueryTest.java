/*
 * Runs Db2SqlQuery's reversal queries on the database named by the shipped mqdbprop. Each test
 * writes HR rows through insertHrDb and KS rows by plain SQL under a clock-based prefix. It then
 * runs the check or execution step and reads MSG_STS and MSG_CND back. Teardown deletes the HR and
 * KS rows with that prefix. The static sql and rows helpers are also used by other tests to run
 * parameterised statements and compare results as text.
 */
package com.braledex.dbquery;

import static com.braledex.ServiceFixture.concat;
import static com.braledex.ServiceFixture.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braledex.db.hr.DbRevObj;
import com.braledex.db.hr.RespID;
import com.braledex.sys.MqDbCfg;
import com.braledex.sys.obj.DbConnection;
import com.braledex.sys.obj.DbDriverElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The reversal rules of the DB2 dialect, run on PostgreSQL through the shipped settings. */
public class Db2SqlQueryTest {
	Connection conn;
	Db2SqlQuery qe;
	/**
	 * Up to 8 digits after Q, so the prefix plus one letter fits the 12-byte refConn field.
	 */
	String prefix = "Q" + Long.toString(System.currentTimeMillis() % 100000000L);

	public static Connection connect(DbDriverElement elem) throws Exception {
		return new DbConnection(elem).getConnection(elem.getDriverConnectionName());
	}

	@Before
	public void open() throws Exception {
		DbDriverElement elem = new MqDbCfg("cbi_ou_mq/mq_cfg/mqdbprop").getDbElement();
		conn = connect(elem);
		qe = new Db2SqlQuery(conn, elem);
	}

	@After
	public void clean() throws Exception {
		// Rows are deleted by prefix only, so rows written by other runs stay.
		sql(conn, "DELETE FROM CBSDATDPC5.HR WHERE REF_CONN LIKE ?", prefix + "%").executeUpdate();
		sql(conn, "DELETE FROM CBSDATDPC5.KS WHERE REF_CONN LIKE ?", prefix + "%").executeUpdate();
		conn.close();
	}

	public static PreparedStatement sql(Connection conn, String sql, Object... values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameters are 1-based; setObject leaves the SQL type to the driver, based on
			// the Java value.
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}

	/** The rows of a query, columns joined by "," and each row ended by ";". */
	public static String rows(PreparedStatement ps) throws Exception {
		ResultSet rs = ps.executeQuery();
		StringBuilder sb = new StringBuilder();
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= columns; i++) {
				// An SQL NULL comes back as a null String, which StringBuilder appends as the text
				// null.
				sb.append(rs.getString(i)).append(i < columns ? "," : ";");
			}
		}
		return sb.toString();
	}

	void row(String conn, String txcd, String sid, String reply, String compFlag) throws Exception {
		// CID and the numbers 3 and 0 are the same for every row.
		RespID rid = new RespID(header(txcd, sid, prefix + conn), reply.getBytes(), "CID".getBytes(), 3, 0);
		// The condition starts at 0; the check then sets it to 1 or 9 and the status to LG or LR.
		rid.setMsg_cnd("0");
		qe.insertHrDb(rid);
		// The KS row carries the transaction code and a flag; row E, with flag F, shows that F
		// rows are not picked up.
		sql(this.conn, "INSERT INTO CBSDATDPC5.KS VALUES (?, 1, 2, ?, ?)", prefix + conn, txcd, compFlag).executeUpdate();
	}

	String stsCnd(String conn) throws Exception {
		return rows(sql(this.conn, "SELECT MSG_STS, MSG_CND FROM CBSDATDPC5.HR WHERE REF_CONN = ?", prefix + conn));
	}

	@Test
	public void checkMarksReversalsByCodeSidAndStatus() throws Exception {
		String ok = "0210ABCDEF00";
		row("A", "AF1600", "IBK", ok, "T");
		row("B", "AF1600", "ABC", ok, "T");
		row("C", "AF0150", "XYZ", ok, "T");
		row("D", "AF1600", "MOB", "0210ABCDEF99", "T");
		row("E", "AF1600", "IBK", ok, "F");

		List<DbRevObj> mine = new ArrayList<DbRevObj>();
		// searchTrx can also return rows from other runs, so only this run's prefix is kept.
		for (DbRevObj r : qe.searchTrx()) {
			if (r.getRef_conn().startsWith(prefix)) {
				mine.add(r);
			}
		}
		// Four of five: row E, whose KS flag is F, is not returned.
		assertEquals(4, mine.size());
		qe.updateRevChkTrx(mine.toArray(new DbRevObj[0]));

		// A (AF1600, IBK) and C (AF0150, XYZ) with code 00 get LG,1; B with SID ABC gets LG,9; D
		// with code 99 gets LR,9; E keeps AA,0.
		assertEquals("LG,1;", stsCnd("A"));
		assertEquals("LG,9;", stsCnd("B"));
		assertEquals("LG,1;", stsCnd("C"));
		assertEquals("LR,9;", stsCnd("D"));
		assertEquals("AA,0;", stsCnd("E"));
	}

	@Test
	public void executionReadsBackTheDecryptedRowAndMarksIt() throws Exception {
		byte[] dsp = header("AF0150", "XYZ", prefix + "F");
		RespID stored = new RespID(dsp, "0210ABCDEF00 reply".getBytes(), "CID".getBytes(), 3, 0);
		// Condition 1 makes this row one that searchRevTrx returns.
		stored.setMsg_cnd("1");
		qe.insertHrDb(stored);

		RespID found = null;
		for (RespID r : qe.searchRevTrx()) {
			if (r.getRef_conn().equals(prefix + "F")) {
				found = r;
			}
		}
		assertEquals("AF0150", found.getHost_txcd());
		// The data read back is the decrypted header plus reply, compared as a prefix because of
		// block padding.
		assertTrue(new String(found.getRespData()).startsWith(new String(concat(dsp, "0210ABCDEF00 reply".getBytes()))));

		found.setMsg_cnd("8");
		qe.updateRevTrx(found);
		// updateRevTrx sets the condition to 8 and leaves the status AA.
		assertEquals("AA,8;", stsCnd("F"));
	}
}
