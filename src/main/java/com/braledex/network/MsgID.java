/*
 * Holds one pending message: its payload, message id, correlation id, sequence number,
 * registration time and the socket passed in with it.
 */
package com.braledex.network;

import java.nio.channels.SocketChannel;

public class MsgID{
	byte[] mid=null,cid=null, dspMsg=null;
	int msgSeq=0;
	long timestamp=0;
	SocketChannel soc;
	
	public MsgID(byte[] bdspMsg,byte[] bmid,byte[] bcid,int seq,long ts, SocketChannel soc) {
		// All three arrays are copied, so later changes to the caller's buffers do not reach this
		// object; a null array throws when its length is read.
		this.dspMsg=new byte[bdspMsg.length];
		System.arraycopy(bdspMsg, 0, this.dspMsg, 0, bdspMsg.length);
		mid=new byte[bmid.length];
		System.arraycopy(bmid, 0, this.mid, 0, bmid.length);
		cid=new byte[bcid.length];
		System.arraycopy(bcid, 0, this.cid, 0, bcid.length);
		this.msgSeq=seq;
		this.timestamp=ts;
		this.soc=soc;
	}
	
	public void setTime(long time) {
		this.timestamp=time;
	}
	
	public void setMid(byte[] bmid) {
		this.mid=new byte[bmid.length];
		System.arraycopy(bmid, 0, this.mid, 0, bmid.length);
	}

	public void setCid(byte[] bcid) {
		this.cid=new byte[bcid.length];
		System.arraycopy(bcid, 0, this.cid, 0, bcid.length);
	}

	public byte[] getMid(){
		// The getters return the stored arrays themselves, so changes made through them alter this
		// object.
		return mid;
	}
	
	public byte[] getCid(){
		return cid;
	}
	
	public int getMsgSeq(){
		return msgSeq;
	}

	public byte[] getData(){
		return dspMsg;
	}
	
	public long getTime(){
		return timestamp;
	}
	
	public SocketChannel getSocket() {
		return soc;
	}
}
