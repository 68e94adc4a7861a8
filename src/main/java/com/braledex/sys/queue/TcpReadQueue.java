/*
 * Passes accepted socket channels from the thread that accepts connections to the threads that
 * read them, through a bounded FIFO of 16384; the queue only holds the channels and never opens or
 * closes them.
 */
package com.braledex.sys.queue;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TcpReadQueue {
	
	private String name;
	private LinkedBlockingQueue<SocketChannel> queue;

	public TcpReadQueue(String name) {
		this.name = name;
		queue = new LinkedBlockingQueue<SocketChannel>(16384);
	}
	
	public void enqueue(SocketChannel co) throws Exception {

		boolean success = false;
		int retry = 0;

		while (!(success = queue.offer(co)) && retry < 10) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Kept for the caller, which is being asked to end.
				Thread.currentThread().interrupt();
			}
			retry++;
		}

		// When this throws the channel was not queued, so the caller still owns it and must close
		// it.
		if (!success) {
			throw new Exception("Enqueue not successful: " + queue.size() + " " + name);
		}
	}
	
	public SocketChannel dequeue(int timeout) throws Exception {
		return queue.poll(timeout, TimeUnit.MILLISECONDS);
	}
	
	public ArrayList<SocketChannel> flush() throws Exception {
		ArrayList<SocketChannel> data = new ArrayList<SocketChannel>();
		int rc = queue.drainTo(data);
		// Null rather than an empty list when no channel was waiting.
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
