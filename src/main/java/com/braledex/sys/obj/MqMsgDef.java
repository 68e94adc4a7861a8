/*
 * Message descriptor: 24-byte message and correlation ids, a payload copy, a sequence number, and
 * format, character set, encoding and lifetime settings.
 */
package com.braledex.sys.obj;

import java.util.Arrays;

public class MqMsgDef
{
	byte[] msgId;
	byte[] corrId;
	byte[] msgData;
	/**
	 * Stays -1 until setMsgSeq is called; cloneMsgDef also leaves it at -1.
	 */
	int msgSeq = -1;
	int charSet;
	int encoding;
	int liveTime;
	String msgFmt;

	public MqMsgDef(String msgFmt, int charSet, int encoding, int liveTime)
	{
		this.charSet = charSet;
		this.encoding = encoding;
		this.msgFmt = msgFmt;
		this.liveTime = liveTime;
	}

	public void setMsgId(String sMsgId)
	{
		// Converts with the platform default charset; the id is always 24 bytes, padded with
		// spaces or cut: "ABC" gives A, B, C and 21 spaces, and 30 bytes keep the first 24.
		byte[] mid = sMsgId.getBytes(); 
		msgId = new byte[24];
		Arrays.fill(msgId, " ".getBytes()[0]);
		if (mid.length > msgId.length)
		{
			System.arraycopy(mid, 0, msgId, 0, msgId.length);
		}
		else if (mid.length > 0)
		{
			System.arraycopy(mid, 0, msgId, 0, mid.length);
		}
	}

	/**
	 * Same 24-byte pad-or-cut rule without charset conversion, copying into a new array so later
	 * changes to the argument do not reach it.
	 */
	public void setMsgId(byte[] bMsgId)
	{
		msgId = new byte[24];
		Arrays.fill(msgId, " ".getBytes()[0]);
		if (bMsgId.length > msgId.length)
		{
			System.arraycopy(bMsgId, 0, msgId, 0, msgId.length);
		}
		else if (bMsgId.length > 0)
		{
			System.arraycopy(bMsgId, 0, msgId, 0, bMsgId.length);
		}
	}

	/**
	 * The correlation id follows the same 24-byte rule as setMsgId(String).
	 */
	public void setCorrId(String sCorrId)
	{
		byte[] cid = sCorrId.getBytes(); 
		corrId = new byte[24];
		Arrays.fill(corrId, " ".getBytes()[0]);
		if (cid.length > corrId.length)
		{
			System.arraycopy(cid, 0, corrId, 0, corrId.length);
		}
		else if (cid.length > 0)
		{
			System.arraycopy(cid, 0, corrId, 0, cid.length);
		}
	}

	public void setCorrId(byte[] bCorrId)
	{
		corrId = new byte[24];
		Arrays.fill(corrId, " ".getBytes()[0]);
		if (bCorrId.length > corrId.length)
		{
			System.arraycopy(bCorrId, 0, corrId, 0, corrId.length);
		}
		else if (bCorrId.length > 0)
		{
			System.arraycopy(bCorrId, 0, corrId, 0, bCorrId.length);
		}
	}

	/**
	 * Stores a copy; a null argument throws NullPointerException.
	 */
	public void setMsgData(byte[] bdata)
	{
		this.msgData = new byte[bdata.length];
		System.arraycopy(bdata, 0, this.msgData, 0, bdata.length);
	}

	public void setMsgSeq(int seq) { this.msgSeq = seq;}
	public void setCharSet(int charSet) { this.charSet = charSet;}
	public void setEncoding(int enc) { this.encoding = enc;}
	public void setMsgFmt(String fmt) { this.msgFmt = fmt;}
	public void setLiveTime(int liveTime) { this.liveTime = liveTime;}
	/**
	 * The getters return the stored arrays themselves, so changes made by a caller show up here.
	 */
	public byte[] getMsgId() { return this.msgId;}
	public byte[] getCorrId() { return this.corrId;}
	public int getMsgSeq() { return this.msgSeq;}
	public int getCharSet() { return this.charSet;}
	public int getEncoding() { return this.encoding;}
	public String getMsgFmt() { return this.msgFmt;}
	public byte[] getMsgData() { return this.msgData;}
	public int getLiveTime() { return this.liveTime;}

	public MqMsgDef cloneMsgDef()
	{
		MqMsgDef mclone = new MqMsgDef(this.msgFmt, this.charSet, this.encoding, this.liveTime);
		return mclone;
	}

}
