/*
 * Runs the service in data-queue mode, where each queue is a folder under QSYS.LIB/SILCTOH.LIB in
 * the test root and each entry is a file in it. The fixture names REQ as the listened queue and
 * DFT as the default reply queue. The tests drop entry files into REQ and wait for replies in the
 * queue the entry's header names, falling back to DFT, or for no reply when the header lacks *DSP.
 */
package com.braledex.as400dtaQ;

import static com.braledex.ServiceFixture.await;
import static com.braledex.ServiceFixture.concat;
import static com.braledex.ServiceFixture.header;
import static com.braledex.ServiceFixture.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.braledex.ServiceFixture;
import com.braledex.sys.MqServiceCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Data-queue mode as MqServiceCall starts it, with the IBM i and MQ stand-ins. */
public class DtaqModeTest {
	ServiceFixture fx;
	MqServiceCall msc;

	@Before
	public void start() throws Exception {
		fx = new ServiceFixture("DTAQ_LISTEN=REQ", "DTAQ_DEFAULT_RESPONSE=DFT");
		// Set before MqServiceCall is built, because its constructor starts the service.
		System.setProperty("as400.root", fx.root.getPath());
		for (String q : new String[] { "REQ", "DFT", "RET" }) {
			queue(q).mkdirs();
		}
		msc = new MqServiceCall(fx.root.getPath().getBytes());
	}

	@After
	public void end() {
		msc.endService();
	}

	File queue(String name) {
		return new File(fx.root, "QSYS.LIB/SILCTOH.LIB/" + name + ".DTAQ");
	}

	/** The queue's entries, without the stand-in's hidden files that are still being written. */
	File[] entries(String name) {
		return queue(name).listFiles(f -> !f.getName().startsWith("."));
	}

	byte[] entry(String returnQueue, String body) {
		byte[] h = header("AF1600", "IBK", "DTAQCONN0001");
		// The return queue name goes at offset 119, in the spaces that follow the WEBSVC field,
		// e.g. NOSUCHQ fills offsets 119 to 125.
		put(h, 119, returnQueue);
		return concat(h, body.getBytes());
	}

	void send(String name, byte[] entry) throws Exception {
		Files.write(new File(queue("REQ"), name).toPath(), entry);
	}

	byte[] awaitReply(String queue) throws Exception {
		await(() -> entries(queue).length > 0, 60);
		// Only the first entry is read; the wait has already shown that at least one exists.
		return Files.readAllBytes(entries(queue)[0].toPath());
	}

	@Test
	public void entryIsAnsweredInTheQueueItsHeaderNames() throws Exception {
		byte[] entry = entry("RET", "0210ABCDEF00 reply");
		send("a", entry);
		// The reply is byte-for-byte the whole entry that was sent, header included, and nothing
		// lands in DFT.
		assertArrayEquals(entry, awaitReply("RET"));
		assertEquals(0, entries("DFT").length);
	}

	@Test
	public void entryNamingAMissingQueueIsAnsweredInTheDefaultQueue() throws Exception {
		byte[] entry = entry("NOSUCHQ", "0210ABCDEF00 reply");
		send("a", entry);
		assertArrayEquals(entry, awaitReply("DFT"));
	}

	@Test
	public void entryWithoutDspIsDroppedAndNotPut() throws Exception {
		byte[] noDsp = entry("RET", "NO-DSP-MARKER");
		// Overwrites the *DSP that header() puts at offset 58.
		put(noDsp, 58, "*XXX");
		send("a", noDsp);
		send("b", entry("RET", "VALID-MARKER"));

		assertArrayEquals(entry("RET", "VALID-MARKER"), awaitReply("RET"));
		// The wait targets the valid entry, which was sent after the dropped one, so by then the
		// dropped entry would have been logged if it were put.
		assertFalse(fx.awaitLog("mputLog", "VALID-MARKER", 30).contains("NO-DSP-MARKER"));
		// Both entries were taken off REQ, the dropped one included.
		assertEquals(0, entries("REQ").length);
	}
}
