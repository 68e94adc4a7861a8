/*
 * Checks ReaderWorker.processHttpRequest on a real loopback socket pair. The client writes the
 * headers and body, and the accepted channel is handed to the reader. The returned bytes must be
 * just the body, whether its length comes from Content-Length or from chunked transfer encoding,
 * and a gzip body must come back inflated.
 */
package com.braledex.network;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** How a reader takes the body out of an HTTP request. */
public class ReaderWorkerTest {

	static String body(String head, byte[] content) throws Exception {
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			// Port 0 picks a free port on the loopback address.
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort())) {
				client.getOutputStream().write(head.getBytes());
				client.getOutputStream().write(content);
				// Accepting after the writes works because the connection waits in the backlog and
				// the data waits in the socket buffer.
				SocketChannel accepted = server.accept();
				// The nulls and zeros give the worker no queues; only processHttpRequest is
				// called.
				ReaderWorker rw = new ReaderWorker(null, "ReaderWorker", null, null, null, null, null, 0, 0);
				String read = new String(rw.processHttpRequest(accepted));
				accepted.close();
				return read;
			}
		}
	}

	@Test
	public void bodyByContentLengthChunksAndGzip() throws Exception {
		// Content-Length 11 stops the read after hello world, and the extra bytes are ignored.
		assertEquals("hello world", body("POST / HTTP/1.1\r\nContent-Length: 11\r\n\r\n", "hello world and more".getBytes()));

		// Chunk sizes 6 and 5 give hello and world; the zero-size chunk ends the body.
		assertEquals("hello world", body("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n",
				"6\r\nhello \r\n5\r\nworld\r\n0\r\n\r\n".getBytes()));

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write("hello world".getBytes());
		}
		// Content-Length is the compressed size; the result must be the inflated text.
		assertEquals("hello world", body("POST / HTTP/1.1\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size() + "\r\n\r\n",
				zipped.toByteArray()));
	}
}
