/*
 * Stand-in for the IBM i system: one entry read from a data queue.
 */
package com.ibm.as400.access;

public class DataQueueEntry {
	private final byte[] data;

	DataQueueEntry(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
