/*
 * Drives the running TCP-mode service end to end against the database named in the fixture's
 * mqdbprop. A payment POSTed to the service port should leave an HR row and CM rows for its get
 * and put sides. Marking two payments in KS should then let the periodic checker and executor set
 * both HR rows to LG,8 and put reversal messages that appear in the put and get logs. The second
 * test renames HR and CM away so the inserts fail, restores them, and expects the rows to be
 * written afterwards.
 */
package com.braledex.db.hr;

import static com.braledex.ServiceFixture.await;
import static com.braledex.ServiceFixture.concat;
import static com.braledex.ServiceFixture.header;
import static com.braledex.dbquery.Db2SqlQueryTest.rows;
import static com.braledex.dbquery.Db2SqlQueryTest.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braledex.ServiceFixture;
import com.braledex.dbquery.Db2SqlQueryTest;
import com.braledex.security.CryptAES;
import com.braledex.sys.MqDbCfg;
import com.braledex.sys.MqServiceCall;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The database jobs as the running TCP-mode service joins them: HR and CM rows, then the reversal. */
public class ReversalChainTest {
	MqServiceCall msc;
	Connection db;

	@After
	public void end() throws Exception {
		// Null checks keep teardown from failing when start threw before either field was set.
		if (msc != null) {
			msc.endService();
		}
		if (db != null) {
			db.close();
		}
	}

	ServiceFixture start() throws Exception {
		ServiceFixture fx = new ServiceFixture();
		// Connects with the fixture's own settings copy, the one the service reads, so the test
		// and the service see one database.
		db = Db2SqlQueryTest.connect(new MqDbCfg(fx.root + "/mq_cfg/mqdbprop").getDbElement());
		msc = new MqServiceCall(fx.root.getPath().getBytes());
		// Blocks until the listen port answers, for up to 90 s.
		fx.awaitPort(90);
		return fx;
	}

	/** A payment; the stand-in echoes the body, so the reply holds 00 at the header's code position (11). */
	static byte[] pay(ServiceFixture fx, String ref) throws Exception {
		// The body has 00 at positions 11-12, so the HR status is expected to be AA.
		byte[] request = concat(header("AF1600", "IBK", ref), "0210ABCDEF00PAYMENT-REPLY-0123456789012345678901234567890123456789012345678901234567890123456789".getBytes());
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + fx.port + "/").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(request);
		// Reading the response code sends the request and waits for the answer.
		assertEquals(200, http.getResponseCode());
		return request;
	}

	@Test
	public void answeredPaymentIsLoggedThenReversed() throws Exception {
		ServiceFixture fx = start();
		// Clock-based so runs against one database don't clash: at most 11 digits plus the letter
		// fit the 12-byte refConn field; other keeps the digits under another letter.
		String ref = "E" + Long.toString(System.currentTimeMillis() % 100000000000L);
		String other = "F" + ref.substring(1);
		byte[] request = pay(fx, ref);
		pay(fx, other);

		String where = " FROM CBSDATDPC5.HR WHERE REF_CONN = ?";
		// The HR row is written asynchronously, so poll until it exists before reading its
		// columns.
		await(() -> !rows(sql(db, "SELECT 1" + where, ref)).isEmpty(), 30);
		assertEquals("1,2,IBK,AF1600,AFS,AA,0;", rows(sql(db, "SELECT REF_REQS, REF_NODE, HOST_SID, HOST_TXCD, HANDLER, MSG_STS, MSG_CND" + where, ref)));
		ResultSet raw = sql(db, "SELECT RAW_DATA" + where, ref).executeQuery();
		raw.next();
		// Decrypted data is zero-padded to whole blocks, so only the first request.length bytes
		// are compared.
		byte[] plain = new CryptAES().decrypt(raw.getBytes(1));
		assertArrayEquals(request, Arrays.copyOf(plain, request.length));
		String cm = "SELECT THREAD_TYPE, ENTRY_TYPE FROM CBSDATDPC5.CM WHERE REF_CONN = ? ORDER BY THREAD_TYPE";
		// One CM row per side, MGET with entry type R and MPUT with S, in THREAD_TYPE order.
		await(() -> rows(sql(db, cm, ref)).equals("MGET,R;MPUT,S;"), 30);

		// Another system marks both transactions for reversal; the checker and the executor each
		// take their first pass 60 s after the start, and send both in one batch.
		sql(db, "INSERT INTO CBSDATDPC5.KS VALUES (?, 1, 2, 'AF1600', 'T'), (?, 1, 2, 'AF1600', 'T')", ref, other).executeUpdate();
		// A 200 s bound, so the first passes and their run time both fit before the wait gives up.
		await(() -> rows(sql(db, "SELECT MSG_STS, MSG_CND FROM CBSDATDPC5.HR WHERE REF_CONN IN (?, ?)", ref, other)).equals("LG,8;LG,8;"), 200);
		String mput = fx.awaitLog("mputLog", "MREVAFS", 30);
		// The put log must hold the reversal record built from the payment reply.
		assertTrue(mput.contains("C0000000000211620DEF00PAYMENT"));
		Set<String> ids = new HashSet<String>();
		// Collects each distinct reversal message id; two ids show that each payment got its own
		// message.
		for (Matcher m = Pattern.compile("MREVAFS[0-9A-F]*C").matcher(mput); m.find();) {
			ids.add(m.group());
		}
		assertEquals(2, ids.size());
		// The reversal replies must also show up on the get side.
		fx.awaitLog("mgetLog", "MREVAFS", 30);
	}

	@Test
	public void rowsWhoseInsertFailedAreWrittenOnceTheTablesAreBack() throws Exception {
		ServiceFixture fx = start();
		String ref = "G" + Long.toString(System.currentTimeMillis() % 100000000000L);
		// With both tables renamed, every insert into HR and CM fails while the payment is
		// handled.
		sql(db, "ALTER TABLE CBSDATDPC5.HR RENAME TO HR_AWAY").executeUpdate();
		sql(db, "ALTER TABLE CBSDATDPC5.CM RENAME TO CM_AWAY").executeUpdate();
		try {
			pay(fx, ref);
			fx.awaitLog("errorLog", "INSERT INTO CBSDATDPC5.HR", 30);
			fx.awaitLog("errorLog", "INSERT INTO CBSDATDPC5.CM", 30);
		} finally {
			sql(db, "ALTER TABLE CBSDATDPC5.HR_AWAY RENAME TO HR").executeUpdate();
			sql(db, "ALTER TABLE CBSDATDPC5.CM_AWAY RENAME TO CM").executeUpdate();
		}
		// The workers that failed have ended; their replacements write the entries they gave back.
		await(() -> rows(sql(db, "SELECT MSG_STS FROM CBSDATDPC5.HR WHERE REF_CONN = ?", ref)).equals("AA;"), 150);
		await(() -> rows(sql(db, "SELECT THREAD_TYPE, ENTRY_TYPE FROM CBSDATDPC5.CM WHERE REF_CONN = ? ORDER BY THREAD_TYPE", ref)).equals("MGET,R;MPUT,S;"), 150);
	}
}
