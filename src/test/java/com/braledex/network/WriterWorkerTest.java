/*
 * Registers one request with time 0 in a MsgDescriptor, starts a WriterWorker with a 30000 ms echo
 * period, and feeds it a reply for some other request. The writer should close the old request's
 * socket and put an HrRespQueue record for it with body 1, while still handling the unrelated
 * reply.
 */
package com.braledex.network;

import static org.junit.Assert.assertEquals;

import com.braledex.ServiceFixture;
import com.braledex.db.hr.RespID;
import com.braledex.sys.queue.CmEntryQueue;
import com.braledex.sys.queue.HrRespQueue;
import com.braledex.sys.queue.PushQueue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.Arrays;

import org.junit.Test;

/** How a writer lets go of the requests that get no reply. */
public class WriterWorkerTest {

	@Test
	public void aRequestPastTheEchoTimeIsClosedAndRecordedWhileRepliesKeepComing() throws Exception {
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort())) {
				MsgDescriptor mdes = new MsgDescriptor();
				// setTime(0) makes the request as old as it can be; the accepted channel is the
				// server end of the client socket.
				mdes.register("MID".getBytes(), 0, ServiceFixture.header("AF1600", "IBK", "WRITER000001"), server.accept()).setTime(0);
				HrRespQueue hrespQ = new HrRespQueue("h");
				PushQueue writerQ = new PushQueue("w");
				WriterWorker writer = new WriterWorker(null, "WriterWorker", writerQ, hrespQ, new CmEntryQueue("c"), mdes, 30000);
				writer.start();

				// A reply to another request arrives, as it does under steady traffic.
				byte[] record = new byte[131];
				// All zero bytes, so the record cannot carry the registered id, which contains MQ.
				Arrays.fill(record, (byte) '0');
				writerQ.enqueue(record);
				client.setSoTimeout(10000);
				// Blocks until the writer closes the server end; -1 means it closed without
				// sending data.
				int read = client.getInputStream().read();
				writer.endThread();

				assertEquals(-1, read);
				RespID late = hrespQ.dequeue(5000);
				// Up to two records are read because the reply's record may come first; the one
				// with body 1 is the expired request.
				RespID expired = late.getBody() == 1 ? late : hrespQ.dequeue(5000);
				// trim drops any padding from the stored 12-byte field.
				assertEquals("WRITER000001", expired.getRef_conn().trim());
				assertEquals(1, expired.getBody());
			}
		}
	}
}
