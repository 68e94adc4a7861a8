/*
 * Stand-in for the IBM MQ queue manager: no queue manager can run here. Queue managers live in
 * this JVM, one per name, each with its local queues made on first use.
 */
package com.ibm.mq;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MQQueueManager {
	private static final Map<String, Map<String, LinkedList<MQMessage>>> managers = new HashMap<String, Map<String, LinkedList<MQMessage>>>();

	private final Map<String, LinkedList<MQMessage>> queues;
	private boolean connected = true;

	public MQQueueManager(String name) throws MQException {
		synchronized (managers) {
			Map<String, LinkedList<MQMessage>> found = managers.get(name);
			if (found == null) {
				found = new HashMap<String, LinkedList<MQMessage>>();
				managers.put(name, found);
			}
			queues = found;
		}
	}

	public MQQueue accessQueue(String name, int options) throws MQException {
		synchronized (queues) {
			LinkedList<MQMessage> messages = queues.get(name);
			if (messages == null) {
				messages = new LinkedList<MQMessage>();
				queues.put(name, messages);
			}
			return new MQQueue(messages);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/** Puts and gets take effect at once (no syncpoint), so there is nothing to commit. */
	public void commit() throws MQException {
	}

	public void disconnect() throws MQException {
		connected = false;
	}
}
