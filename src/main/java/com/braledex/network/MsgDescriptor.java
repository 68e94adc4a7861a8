/*
 * Keeps outstanding messages under a generated correlation id until getReference claims them once
 * or clearList sweeps them out after a time limit. register stamps the current time, builds the id
 * from it and stores the message. The map is concurrent, so a claim and a sweep can race without
 * one entry reaching both.
 */
package com.braledex.network;

import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class MsgDescriptor{
	public final String zeros = "000";
	private ConcurrentHashMap<String, MsgID> reg;
	private int seq=0;
	public final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	public final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmssSSS");

	public MsgDescriptor(){
		reg = new ConcurrentHashMap<String, MsgID>();
	}

	/**
	 * The seq parameter is stored as the message's own sequence; the id uses the separate running
	 * counter.
	 */
	public MsgID register(byte[] mid,int seq,byte[] dspMsg, SocketChannel soc){
		long ts=System.currentTimeMillis();
		byte[] cid = genCid(ts);
		MsgID msgId = new MsgID(dspMsg,mid,cid,seq,ts, soc);
		reg.put( new String(cid).trim(), msgId);
		return msgId;
	}

	public MsgID getReference(byte[] cid){
		return reg.remove(new String(cid).trim());
	}
		
	// correlation id: date + "MQ" + time + 3-digit running sequence
	private byte[] genCid(long ts){
		String strDate = sdfD.format(new Date(ts));
		String strTime = sdfT.format(new Date(ts));
		// The id is always 22 characters long, since each part has a fixed width.
		String cid = strDate + "MQ" + strTime + getRunningSeq();
		return cid.getBytes();
	}
	
	private String getRunningSeq() {
		// Cycles from 1 to 999 and restarts at 1 after 999; padding turns 7 into "007" and 42 into
		// "042".
		if (seq >= 999) { seq=0;}
		seq++;
		return zeros.substring(0, zeros.length()-String.valueOf(seq).length())+String.valueOf(seq);
	}
	
	public MsgID[] clearList(long curTime,long liveTime) {
		ArrayList<MsgID> amid = new ArrayList<MsgID>();
		if (reg!= null && reg.size() > 0) {
			// Iterates a copy of the keys so that entries can be removed inside the loop.
			// An entry claimed by getReference meanwhile is skipped.
			for (String k : reg.keySet().toArray(new String[0])) {
				MsgID mid = reg.get(k);
				// An entry exactly liveTime old is kept, since its age must exceed liveTime.
				if (mid != null && (curTime - mid.getTime())>liveTime && reg.remove(k, mid)) {
					amid.add(mid);
				}
			}
		}
		return amid.toArray(new MsgID[0]);
	}


}
