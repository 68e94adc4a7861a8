/*
 * Stand-in for the IBM MQ queue manager: a local queue of the in-process queue manager.
 */
package com.ibm.mq;

import java.util.LinkedList;

public class MQQueue {
	private static final int MQGMO_WAIT = 1;
	private static final int MQWI_UNLIMITED = -1;

	private final LinkedList<MQMessage> messages;

	MQQueue(LinkedList<MQMessage> messages) {
		this.messages = messages;
	}

	public void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException {
		MQMessage stored = new MQMessage();
		stored.copyFrom(msg);
		synchronized (messages) {
			messages.add(stored);
			messages.notifyAll();
		}
	}

	/**
	 * Takes the oldest message. On an empty queue it waits only with MQGMO_WAIT, up to
	 * waitInterval ms (-1: no limit), then fails with reason 2033 (no message available).
	 */
	public void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException {
		long deadline = System.currentTimeMillis() + gmo.waitInterval;
		synchronized (messages) {
			while (messages.isEmpty()) {
				long left = deadline - System.currentTimeMillis();
				if ((gmo.options & MQGMO_WAIT) == 0 || (gmo.waitInterval != MQWI_UNLIMITED && left <= 0)) {
					throw new MQException(2, 2033, this);
				}
				try {
					messages.wait(gmo.waitInterval == MQWI_UNLIMITED ? 0 : left);
				} catch (InterruptedException e) {
					throw new MQException(2, 2033, this);
				}
			}
			msg.copyFrom(messages.removeFirst());
		}
	}

	public void close() throws MQException {
	}
}
