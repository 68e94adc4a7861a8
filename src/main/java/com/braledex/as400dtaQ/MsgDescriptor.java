/*
 * Maps generated 22-byte correlation IDs to the request data a ReaderWorker saw, so a WriterWorker
 * can find the originating header when a reply arrives. register stores an entry and getReference
 * removes it, so each lookup is one-shot. The shown callers hold the instance's lock around both
 * calls, which also serializes use of the shared date formats and the sequence counter.
 */
package com.braledex.as400dtaQ;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class MsgDescriptor {
	private ConcurrentHashMap<String, MsgID> reg;
	public final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	public final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmssSSS");
	public final String zeros = "000";
	private int seq = 0;
	
	public MsgDescriptor() {
		reg = new ConcurrentHashMap<String, MsgID>();
	}
	
	public MsgID register(byte[] mid, int seq, byte[] dspMsg) {
		long ts = System.currentTimeMillis();
		byte[] cid = genCid(ts);
		MsgID msgId = new MsgID(dspMsg, mid, cid, seq, ts);
		// Keys are the trimmed text of the ID, so a lookup with the same ID padded by trailing
		// spaces, as in WriterWorker's 24-byte field, still matches.
		reg.put(new String(cid).trim(), msgId);
		return msgId;
	}
	
	public MsgID getReference(byte[] cid) {
		return reg.remove(new String(cid).trim());
	}

	//********MQ Correlation ID = 22B 
	//*******   yyyyMMdd + "MQ" + HHmmssSSS + nnn
	private byte[] genCid(long ts) {
		String strDate = sdfD.format(new Date(ts));
		String strTime = sdfT.format(new Date(ts));
		
		String cid = strDate + "MQ" + strTime + getRunningSeq();
		return cid.getBytes();
	}
	
	private String getRunningSeq() {
		// The sequence runs from 1 to 999 and wraps: at 999 it resets, so the next value is 1. It
		// is zero-padded to three digits, so 7 becomes "007" and 42 becomes "042".
		if (seq >= 999) seq = 0;
		seq++;
		return zeros.substring(0, zeros.length() - String.valueOf(seq).length()) + String.valueOf(seq);
	}
}
