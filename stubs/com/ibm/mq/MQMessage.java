/*
 * Stand-in for the IBM MQ queue manager: a message, its descriptor fields and its body.
 */
package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;

public class MQMessage {
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public String format = "        ";
	public int characterSet;
	public int encoding;
	public int expiry = -1;
	public int messageSequenceNumber = 1;

	private byte[] data = new byte[0];
	private int offset;

	public void clearMessage() throws IOException {
		data = new byte[0];
		offset = 0;
	}

	public void setDataOffset(int offset) throws IOException {
		this.offset = offset;
	}

	public int getDataOffset() throws IOException {
		return offset;
	}

	/** Writes at the current offset, growing the body where needed. */
	public void write(byte[] b) throws IOException {
		if (offset + b.length > data.length) {
			byte[] grown = new byte[offset + b.length];
			System.arraycopy(data, 0, grown, 0, data.length);
			data = grown;
		}
		System.arraycopy(b, 0, data, offset, b.length);
		offset += b.length;
	}

	/** The bytes left to read from the current offset. */
	public int getDataLength() throws IOException {
		return data.length - offset;
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		if (len > getDataLength()) {
			throw new EOFException();
		}
		System.arraycopy(data, offset, b, off, len);
		offset += len;
	}

	/** Copies the descriptor fields and the whole body, to be read from offset 0. */
	void copyFrom(MQMessage from) {
		messageId = from.messageId.clone();
		correlationId = from.correlationId.clone();
		format = from.format;
		characterSet = from.characterSet;
		encoding = from.encoding;
		expiry = from.expiry;
		messageSequenceNumber = from.messageSequenceNumber;
		data = from.data.clone();
		offset = 0;
	}
}
