/*
 * Holds one registered request: the stored header, message ID, correlation ID, sequence and
 * registration time. The constructor and setters copy the incoming arrays, so later changes made
 * by the caller do not reach the stored values, but the getters hand out the held arrays
 * themselves.
 */
package com.braledex.as400dtaQ;

public class MsgID {
	byte[] mid = null;
	byte[] cid = null;
	byte[] dspMsg = null;
	int msgSeq = 0;
	long timestamp = 0;
	
	//***Constructor
	public MsgID(byte[] bdspMsg, byte[] bmid, byte[] bcid, int seq, long ts) {
		// Every array argument must be non-null, since its length is read before copying.
		this.dspMsg = new byte[bdspMsg.length];
		System.arraycopy(bdspMsg, 0, this.dspMsg, 0, bdspMsg.length);
		this.mid = new byte[bmid.length];
		System.arraycopy(bmid, 0, this.mid, 0, bmid.length);
		this.cid = new byte[bcid.length];
		System.arraycopy(bcid, 0, this.cid, 0, bcid.length);
		this.msgSeq = seq;
		this.timestamp = ts;
	}
	
	public void setTime(long time) {
		this.timestamp = time;
	}
	
	public void setMid(byte[] bmid) {
		this.mid = new byte[bmid.length];
		System.arraycopy(bmid, 0, this.mid, 0, bmid.length);
	}
	
	public void setCid(byte[] bcid) {
		this.cid = new byte[bcid.length];
		System.arraycopy(bcid, 0, this.cid, 0, bcid.length);
	}
	
	public byte[] getMid() {
		return this.mid;
	}
	
	public byte[] getCid() {
		return this.cid;
	}
	
	public int getMsgSeq() {
		return this.msgSeq;
	}
	
	public byte[] getData() {
		return this.dspMsg;
	}
	
	public long getTime() {
		return this.timestamp;
	}
}
