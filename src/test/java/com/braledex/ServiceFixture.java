/*
 * Builds a throw-away service root for tests: a temporary folder whose mq_cfg holds copies of four
 * files from the shipped settings folder. A fresh queue manager name and two free ports are
 * appended to those copies. Tests then poll the running service through await, which retries a
 * condition every 200 ms until a deadline. The conditions are a log file containing some text, or
 * the listen port accepting a connection. It also builds the fixed-width 312-byte request header
 * and gives helpers to overwrite its fields and join byte arrays.
 */
package com.braledex;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * A temporary service root made from the shipped settings, with its own queue manager name and
 * ports, and the waits the tests need (each with a bound).
 */
public class ServiceFixture {
	/**
	 * A relative path, resolved against the JVM's working directory, so tests must run from the
	 * folder that holds cbi_ou_mq.
	 */
	public static final File SHIPPED_CFG = new File("cbi_ou_mq/mq_cfg");

	public final File root;
	/**
	 * Field initializers run before the constructor body, so both ports are known when the
	 * constructor appends them to mgenprop.
	 */
	public final int port = freePort();
	public final int stsPort = freePort();

	/** genLines are added to the shipped mgenprop; later keys win. */
	public ServiceFixture(String... genLines) throws Exception {
		root = Files.createTempDirectory("mqroot").toFile();
		File cfg = new File(root, "mq_cfg");
		cfg.mkdirs();
		// nanoTime gives each fixture in a run its own queue manager name, written to both
		// mgetprop and mputprop.
		String qm = "QM" + System.nanoTime();
		copy("mgetprop", cfg, "QUEUE_MANAGER=" + qm);
		copy("mputprop", cfg, "QUEUE_MANAGER=" + qm);
		copy("mqdbprop", cfg);
		// copyOf adds two null slots, which the next two lines fill, so the port lines come after
		// any caller lines and override them.
		String[] gen = Arrays.copyOf(genLines, genLines.length + 2);
		gen[genLines.length] = "TCP_LISTEN_PORT=" + port;
		gen[genLines.length + 1] = "TCP_STS_LISTEN_PORT=" + stsPort;
		copy("mgenprop", cfg, gen);
	}

	private static void copy(String name, File cfg, String... lines) throws Exception {
		File to = new File(cfg, name);
		// Files.copy throws if the target exists, which the new temporary folder rules out.
		Files.copy(new File(SHIPPED_CFG, name).toPath(), to.toPath());
		// Opened in append mode; each line is wrapped in newlines so it starts on its own line
		// even if the shipped file has no final newline.
		try (FileWriter w = new FileWriter(to, true)) {
			for (String line : lines) {
				w.write("\n" + line + "\n");
			}
		}
	}

	public static int freePort() {
		// Port 0 asks the system for any free port; the socket is closed on return and only its
		// number is kept.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public String log(String name) throws Exception {
		File f = new File(root, "mq_log/" + name + ".log.0");
		// A missing log reads as empty text, so waits keep polling instead of failing; ISO-8859-1
		// maps every byte to one char, so any byte content can be searched with contains.
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
	}

	/**
	 * Returns the whole log once the text appears, so callers can also check what else it holds or
	 * lacks.
	 */
	public String awaitLog(String name, String text, int seconds) throws Exception {
		await(() -> log(name).contains(text), seconds);
		return log(name);
	}

	/** The service opens its port about 20 s after the start (100 readers, 200 ms apart). */
	public void awaitPort(int seconds) throws Exception {
		await(() -> {
			// A completed connect means the port listens; the socket is closed at once.
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception ex) {
				return false;
			}
		}, seconds);
	}

	public static void await(Callable<Boolean> condition, int seconds) throws Exception {
		// Deadline in milliseconds; the long multiplier keeps large second counts from overflowing
		// int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the deadline, so one already true returns at once even
		// with zero seconds; an exception from the condition propagates to the test.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + seconds + " s");
			}
			Thread.sleep(200);
		}
	}

	/** A 312-byte dispatcher header; the reply code is read at position 11 (1-based). */
	public static byte[] header(String txcd, String sid, String refConn) {
		// Spaces fill every byte no field covers, so the header stays fixed-width text.
		byte[] h = new byte[312];
		Arrays.fill(h, (byte) ' ');
		put(h, 0, "127.0.0.1");
		put(h, 45, "40001");
		// The transaction code is split: its first five characters go here and the rest at offset
		// 304, e.g. AF1600 gives AF160 and 0.
		put(h, 50, txcd.substring(0, 5));
		put(h, 58, "*DSP");
		put(h, 62, "DESC1");
		put(h, 72, sid);
		put(h, 82, "DID");
		put(h, 92, refConn);
		put(h, 104, "01");
		put(h, 106, "02");
		put(h, 108, "WEBSVC");
		put(h, 138, "0000000030000");
		put(h, 159, "MSGID0000000000000001");
		put(h, 181, "000000001");
		put(h, 190, "TLID");
		put(h, 200, "181226");
		put(h, 206, "011");
		put(h, 209, "DESC2");
		put(h, 233, "20261218");
		put(h, 241, "101010");
		put(h, 247, "123");
		put(h, 250, "SERVER");
		put(h, 280, "DESC3");
		put(h, 286, "000000000000012345");
		put(h, 304, txcd.substring(5));
		return h;
	}

	public static void put(byte[] h, int offset, String value) {
		// Copies value.length() bytes of the default-charset encoding, so values must be one byte
		// per character; a value that runs past the array end throws.
		System.arraycopy(value.getBytes(), 0, h, offset, value.length());
	}

	public static byte[] concat(byte[] a, byte[] b) {
		// copyOf keeps a and zero-fills the tail, which the next line overwrites with b.
		byte[] n = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, n, a.length, b.length);
		return n;
	}
}
