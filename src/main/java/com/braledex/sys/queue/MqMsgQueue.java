/*
 * Holds MqMsg objects in a bounded thread-safe FIFO of 16384 slots, so one thread can post
 * messages and another can take them with a timeout or all at once.
 */
package com.braledex.sys.queue;

import com.braledex.sys.obj.MqMsg;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MqMsgQueue {
	
	private String name;
	private LinkedBlockingQueue<MqMsg> queue;

	public MqMsgQueue(String name) {
		this.name = name;
		queue = new LinkedBlockingQueue<MqMsg>(16384);
	}
	
	public void enqueue(MqMsg co) throws Exception {
		
		boolean success = false;
		int retry = 0;

		// Once the interrupt flag is restored, every later Thread.sleep throws at once, so the
		// remaining retries run back to back without pausing.
		while (!(success = queue.offer(co)) && retry < 10) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Kept for the caller, which is being asked to end.
				Thread.currentThread().interrupt();
			}
			retry++;
		}

		if (!success) {
			throw new Exception("Enqueue not successful: " + queue.size() + " " + name);
		}
	}
	
	public MqMsg dequeue(int timeout) throws Exception {
		return queue.poll(timeout, TimeUnit.MILLISECONDS);
	}

	public ArrayList<MqMsg> flush() throws Exception {
		ArrayList<MqMsg> data = new ArrayList<MqMsg>();
		int rc = queue.drainTo(data);
		if (rc <= 0) {
			data = null;
		}
		return data;
	}
	
	public String getName() {
		return name;
	}
		
	/**
	 * A snapshot only; it can change as soon as another thread adds or takes an item.
	 */
	public int getCount() {
		return queue.size();
	}
}
