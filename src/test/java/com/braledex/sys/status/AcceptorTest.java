/*
 * Checks that an acceptor whose port is already bound by another socket releases what it opened:
 * twenty failed runs must add fewer than ten open descriptors.
 */
package com.braledex.sys.status;

import static org.junit.Assert.assertTrue;

import com.braledex.sys.queue.TcpReadQueue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/** The status port's acceptor, which its service starts again whenever it has ended. */
public class AcceptorTest {

	static int openFiles() {
		// Each entry of /proc/self/fd is one descriptor this process holds.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void anAcceptorThatCannotBindLeavesNothingOpen() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			int before = openFiles();
			for (int i = 0; i < 20; i++) {
				new Acceptor(null, "StatusSocketAcceptor", new TcpReadQueue("t"), taken.getLocalPort()).run();
			}
			assertTrue(openFiles() < before + 10);
		}
	}
}
