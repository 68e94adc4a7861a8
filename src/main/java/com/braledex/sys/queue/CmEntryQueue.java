/*
 * Wraps a bounded blocking FIFO of CmID entries, capped at 16384, so producers can hand items to
 * consumer threads; enqueue waits about ten seconds for space before failing, dequeue waits a
 * caller-given time, and flush empties the queue in one step.
 */
package com.braledex.sys.queue;

import com.braledex.db.cm.CmID;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CmEntryQueue {
	
	private String name;
	private LinkedBlockingQueue<CmID> queue;

	public CmEntryQueue(String name) {
		this.name = name;
		queue = new LinkedBlockingQueue<CmID>(16384);
	}
	
	public void enqueue(CmID co) throws Exception {

		boolean success = false;
		int retry = 0;

		// The offer runs before the retry test, so a full queue gets 11 tries with 10 one-second
		// pauses between them before the exception below.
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
	
	public CmID dequeue(int timeout) throws Exception {
		return queue.poll(timeout, TimeUnit.MILLISECONDS);
	}
	
	public ArrayList<CmID> flush() throws Exception {
		ArrayList<CmID> data = new ArrayList<CmID>();
		int rc = queue.drainTo(data);
		if (rc <= 0) {
			data = null;
		}
		return data;
	}
	
	public String getName() {
		return name;
	}
	
	public int getCount() {
		return queue.size();
	}
}
