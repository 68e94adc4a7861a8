/*
 * Starts the whole service in TCP mode on a fixture root and talks to it over sockets. A POST with
 * a valid header must come back as an HTTP 200 ending in the request, appear in the put and get
 * logs, and show in the status port's report. A body whose header lacks *DSP must be dropped and
 * its connection closed. Two more tests watch non-daemon threads: a start with no settings writes
 * its cause and leaves no new thread, and endService ends every thread the service started.
 */
package com.braledex.sys;

import static com.braledex.ServiceFixture.await;
import static com.braledex.ServiceFixture.concat;
import static com.braledex.ServiceFixture.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braledex.ServiceFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** TCP mode as MqServiceCall starts it, with the MQ stand-in echoing each request as its reply. */
public class MqServiceCallTest {
	MqServiceCall msc;

	@After
	public void end() {
		if (msc != null) {
			msc.endService();
		}
	}

	static Socket send(int port, byte[] body) throws Exception {
		Socket s = new Socket("localhost", port);
		// A two-minute read timeout, so a hung service fails the test instead of blocking it.
		s.setSoTimeout(120000);
		// A hand-written request gives the test exact control of the bytes; Content-Length is the
		// body's byte count.
		s.getOutputStream().write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
		s.getOutputStream().write(body);
		s.getOutputStream().flush();
		return s;
	}

	static String readAll(Socket s) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = s.getInputStream();
		byte[] buf = new byte[4096];
		// Reads until the server closes the connection, when read returns -1.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		s.close();
		// ISO-8859-1 maps each byte to one char, so the text can be compared with the request byte
		// for byte.
		return out.toString("ISO-8859-1");
	}

	static String status(int port) throws Exception {
		Socket s = new Socket("localhost", port);
		s.setSoTimeout(30000);
		// A bare blank line asks for the status; the reply is read until the server closes.
		s.getOutputStream().write("\r\n\r\n".getBytes());
		return readAll(s);
	}

	@Test
	public void postIsAnsweredThroughMqLoggedAndReportedByStatus() throws Exception {
		ServiceFixture fx = new ServiceFixture();
		msc = new MqServiceCall(fx.root.getPath().getBytes());
		// checkStart reports success right after the constructor returns.
		assertTrue(msc.checkStart());
		fx.awaitPort(90);

		byte[] request = concat(header("AF1600", "IBK", "TCPCONN00001"), "0210ABCDEF00 reply body".getBytes());
		String response = readAll(send(fx.port, request));

		assertTrue(response, response.startsWith("HTTP/1.1 200"));
		// The response ends with a blank line followed by the request itself, as the reply echoes
		// it.
		assertTrue(response.endsWith("\r\n\r\n" + new String(request, "ISO-8859-1")));
		// MQ record: length, completion code and name, ..., message id from the header, then the body.
		String record = "0MQCC_OK     00000";
		assertTrue(fx.awaitLog("mputLog", "MSGID0000000000000001", 30).contains(record));
		assertTrue(fx.awaitLog("mgetLog", "0210ABCDEF00 reply body", 30).contains(record));
		// Polled because the status report can lag behind the logs.
		await(() -> status(fx.stsPort).equals("MGET=/AA;MPUT=/AA"), 30);

		// A status client that sends nothing is let go after 5 s, and the next one is answered.
		try (Socket silent = new Socket("localhost", fx.stsPort)) {
			// silent stays connected without sending anything, so next is answered only if the
			// service lets silent go within next's 10 s timeout.
			Socket next = new Socket("localhost", fx.stsPort);
			next.setSoTimeout(10000);
			next.getOutputStream().write("\r\n\r\n".getBytes());
			assertEquals("MGET=/AA;MPUT=/AA", readAll(next));
		}
	}

	@Test
	public void bodyWithoutDspIsNeitherPutNorAnswered() throws Exception {
		ServiceFixture fx = new ServiceFixture();
		msc = new MqServiceCall(fx.root.getPath().getBytes());
		fx.awaitPort(90);

		byte[] noDsp = header("AF1600", "IBK", "TCPCONN00002");
		ServiceFixture.put(noDsp, 58, "*XXX");
		// Left unread for now; the valid request goes out next on its own connection.
		Socket unanswered = send(fx.port, concat(noDsp, "NO-DSP-MARKER".getBytes()));
		String answered = readAll(send(fx.port, concat(header("AF1600", "IBK", "TCPCONN00003"), "VALID-MARKER".getBytes())));

		assertTrue(answered.endsWith("VALID-MARKER"));
		// The wait targets the valid marker, sent second, before checking that the dropped marker
		// is absent.
		assertFalse(fx.awaitLog("mputLog", "VALID-MARKER", 30).contains("NO-DSP-MARKER"));
		// The connection is closed without an answer.
		unanswered.setSoTimeout(10000);
		// A read of -1 means the service closed the connection without writing anything.
		assertEquals(-1, unanswered.getInputStream().read());
		unanswered.close();
	}

	static Set<Thread> liveThreads() {
		Set<Thread> live = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Daemon threads are left out, since they don't keep the JVM alive.
			if (t.isAlive() && !t.isDaemon()) {
				live.add(t);
			}
		}
		return live;
	}

	static void awaitNoThreadBeyond(Set<Thread> before, int seconds) throws Exception {
		await(() -> {
			Set<Thread> left = liveThreads();
			left.removeAll(before);
			return left.isEmpty();
		}, seconds);
	}

	@Test
	public void startWithoutSettingsWritesTheCauseAndLeavesNoThread() throws Exception {
		Set<Thread> before = liveThreads();
		File root = Files.createTempDirectory("emptyroot").toFile();
		new File(root, "mq_log").mkdir();
		// The constructor returns despite the missing settings, and the cause goes to
		// mq_log/start_error.log.0.
		new MqServiceCall(root.getPath().getBytes());

		String bootLog = new String(Files.readAllBytes(new File(root, "mq_log/start_error.log.0").toPath()));
		// The message names the missing mgetprop path, built with the platform's separator.
		assertTrue(bootLog, bootLog.contains("mq_cfg" + File.separator + "mgetprop"));
		awaitNoThreadBeyond(before, 10);
	}

	@Test
	public void endServiceEndsEveryThreadItStarted() throws Exception {
		Set<Thread> before = liveThreads();
		ServiceFixture fx = new ServiceFixture();
		msc = new MqServiceCall(fx.root.getPath().getBytes());
		fx.awaitPort(90);
		// More than 100 new threads shows the service started its workers, so the later check has
		// threads to see end.
		assertTrue(liveThreads().size() > before.size() + 100);

		msc.endService();
		msc = null;
		// Up to 60 s for every thread started after the before snapshot to finish.
		awaitNoThreadBeyond(before, 60);
	}
}
