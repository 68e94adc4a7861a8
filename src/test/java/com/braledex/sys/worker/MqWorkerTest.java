/*
 * Runs MqGetWorker and MqPutWorker against the in-process MQQueueManager and its queue Q. Each
 * worker is first interrupted while idle, then must still move one message: the get worker copies
 * a reply from Q into its writer queue, and the put worker puts a request from its MqMsgQueue onto
 * Q with the blank default format.
 */
package com.braledex.sys.worker;

import static com.braledex.ServiceFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braledex.sys.obj.CtxEnvironment;
import com.braledex.sys.obj.CtxQueueInfo;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.obj.MqMsg;
import com.braledex.sys.obj.MqMsgDef;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.queue.PushQueue;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The MQ get and put workers on the stand-in queue manager, with the shipped message settings. */
public class MqWorkerTest {
	/**
	 * A fresh name per instance gives each test its own queue manager, since the in-process
	 * managers are kept per name for the JVM's life.
	 */
	String qm = "QMW" + System.nanoTime();

	MqContext context() {
		MqContext ctx = new MqContext();
		ctx.setEnv(new CtxEnvironment("localhost", "SYSTEM.DEF.SVRCONN", "", "", 1414, 0));
		ctx.setQInfo(new CtxQueueInfo(qm, "Q"));
		MqMsg msg = new MqMsg(60000);
		msg.addMsgOpt(1);
		msg.setMsgDef(new MqMsgDef("empty", -1, -1, -1));
		ctx.setMqMessageCtx(msg);
		return ctx;
	}

	MQQueue queue() throws Exception {
		return new MQQueueManager(qm).accessQueue("Q", 0);
	}

	@Test
	public void getWorkerGoesOnAfterAGetWithoutMessage() throws Exception {
		PushQueue writerQ = new PushQueue("w");
		MqGetWorker get = new MqGetWorker(null, "MqGetWorker", context(), writerQ, 30000, new HashMap<String, String>());
		get.start();
		// Waits until the worker sleeps inside MQQueue.get, so the interrupt below hits that wait
		// and not some other step.
		await(() -> get.getState() == Thread.State.TIMED_WAITING && Arrays.toString(get.getStackTrace()).contains("MQQueue.get"), 10);
		// The stand-in's get ends without a message.
		get.interrupt();
		// The interrupt flag clears when the wait throws, so this waits until the worker has seen
		// it.
		await(() -> !get.isInterrupted(), 10);
		MQMessage reply = new MQMessage();
		reply.write("REPLY".getBytes());
		queue().put(reply, new MQPutMessageOptions());

		byte[] record = writerQ.dequeue(10000);
		get.endThread();
		assertTrue(record != null && new String(record).endsWith("REPLY"));
	}

	@Test
	public void putWorkerGoesOnAfterAWaitWithoutMessageAndKeepsTheDefaultFormat() throws Exception {
		MqMsgQueue mputQ = new MqMsgQueue("p");
		MqContext ctx = context();
		MqPutWorker put = new MqPutWorker(null, "MqPutWorker", ctx, mputQ, 30000, new HashMap<String, String>());
		put.start();
		// Its first wait for a request ends without one.
		put.interrupt();
		MqMsg md = ctx.getMqMsgCtx();
		md.setMid("MID");
		md.setCorrId("CID");
		md.setMsgSeq(0);
		md.setMsgData("REQUEST".getBytes());
		mputQ.enqueue(md);

		MQMessage got = new MQMessage();
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		// Option 1 is MQGMO_WAIT in the queue, so this get waits up to 10 seconds for the worker's
		// put.
		gmo.options = 1;
		gmo.waitInterval = 10000;
		queue().get(got, gmo);
		put.endThread();
		byte[] body = new byte[got.getDataLength()];
		got.readFully(body, 0, body.length);
		assertEquals("REQUEST", new String(body));
		assertEquals(MQConstants.MQFMT_NONE, got.format);
	}
}
