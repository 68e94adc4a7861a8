/*
 * Returns MQ replies to IBM i data queues. run takes fixed-layout reply records from writerQ and
 * parses them into the field buffers. For a successful completion code it looks up the correlation
 * ID in the shared MsgDescriptor to get the stored request header. The header plus the reply data
 * goes to the reply queue named inside that header, reached through a cache of DataQID handles, or
 * to the broadcast queue when no name is given or the named queue cannot be opened. Idle periods
 * trigger a connection check and evict cache entries unused for longer than echo_time.
 */
package com.braledex.as400dtaQ;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.queue.PushQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.util.Arrays;
import java.util.HashMap;

public class WriterWorker extends ThreadChild {
	MsgDescriptor mdes = null;
	PushQueue writerQ;
	String pushQName = null;
	DataQueue dq;
	AS400 as;
	/**
	 * Reply queues cached by trimmed queue name, each with its last-use time.
	 */
	HashMap<String, DataQID> dqList = null;
	long echo_time;
	long lastTrx_time;
	
	//* buffer for response to MQ
	int strucLen = 125;
	byte[] datLen = new byte[5];
	byte[] comCode = new byte[1];
	byte[] comCodeDesc = new byte[12];
	byte[] rsnCode = new byte[5];
	byte[] rsnCodeDesc = new byte[50];
	byte[] mqmid = new byte[24];
	byte[] mqcid = new byte[24];
	byte[] mqmseq = new byte[9];
	byte[] rspDat = null;
	
	//***Constructor
	public WriterWorker(ThreadParent tp, String name, PushQueue writerQ, String pushQName, MsgDescriptor mdes, long echo_time) {
		super(tp, name);
		this.writerQ = writerQ;
		this.pushQName = pushQName;
		this.mdes = mdes;
		dqList = new HashMap<String, DataQID>();
		// The idle limit is the configured echo time plus 5 seconds; for example, 30000 ms becomes
		// 35000 ms.
		this.echo_time = echo_time + 5000;
	}
	
	@Override
	public void run() {
		byte[] bdata = null;
		byte[] dspHdr = null;
		byte[] rspMsg = null;
		byte[] rspQ = null;
		MsgID msgRef = null;
		DataQueue rspDtq = null;
		DataQID dqId = null;
		String strRspQ = null;
		int rlen = 0;
		long curTim = 0;
		init();
		prepDat();
		while (!isEnd) {
			try {
				bdata = writerQ.dequeue(DtaqService.THREAD_TIMEOUT);				
				if (bdata != null) {
					// Records too short to hold every field are discarded.
					if (bdata.length < this.strucLen + datLen.length) {
						prepDat();
						bdata = null;
						continue;
					}
					rlen = 0;
					// Example: a 200-byte record has its fields in bytes 0 to 129 and 70 bytes of
					// reply data from offset 130; rlen advances by each field's length as the
					// field is copied.
					rspDat = new byte[bdata.length - this.strucLen - datLen.length];
					System.arraycopy(bdata, rlen, datLen, 0, datLen.length);
					System.arraycopy(bdata, (rlen+=datLen.length), comCode, 0, comCode.length);
					System.arraycopy(bdata, (rlen+=comCode.length), comCodeDesc, 0, comCodeDesc.length);
					System.arraycopy(bdata, (rlen+=(comCodeDesc.length)), rsnCode, 0, rsnCode.length);
					System.arraycopy(bdata, (rlen+=(rsnCode.length)), rsnCodeDesc, 0, rsnCodeDesc.length);
					System.arraycopy(bdata, (rlen+=(rsnCodeDesc.length)), mqmid, 0, mqmid.length);
					System.arraycopy(bdata, (rlen+=(mqmid.length)), mqcid, 0, mqcid.length);
					System.arraycopy(bdata, (rlen+=(mqcid.length)), mqmseq, 0, mqmseq.length);			
					System.arraycopy(bdata, (rlen+=(mqmseq.length)), rspDat, 0, rspDat.length);
					
					//check if complete code is 0x30 or 0x00
					if (comCode[0] == 0x30 || comCode[0] == 0x00) {	
						//if complete code is ok
						//get correlation ID
						synchronized(mdes) { msgRef = mdes.getReference(mqcid); }
						// getReference removes the entry, so a second reply with the same ID finds
						// nothing and is dropped, as are replies with any other completion code.
						// The 24-byte mqcid matches the 22-byte key only when its padding is
						// spaces, which the registry trims.
						if (msgRef != null) {
							//get display message
							dspHdr = msgRef.getData();
							//start write response back to AS400 DataQ
							rspMsg = new byte[dspHdr.length + rspDat.length];
							// The response repeats the stored request header ahead of the reply
							// data.
							System.arraycopy(dspHdr, 0, rspMsg, 0, dspHdr.length);
							System.arraycopy(rspDat, 0, rspMsg, dspHdr.length, rspDat.length);						
							//to push response back, get which DataQ to push it
							rspQ = new byte[10];
							// The reply queue name is the 10 bytes at DSP_XIDPOS in the header,
							// trimmed; a blank name sends the response to the broadcast queue.
							System.arraycopy(dspHdr, MQ_SERV_CONST.DSP_XIDPOS, rspQ, 0, rspQ.length);
							strRspQ = new String(rspQ).trim();
							//push the response back if the return Q is known
							if (strRspQ.length() > 0) {
								//check if the DataQ is exist in current registration
								dqId = dqList.get(strRspQ);
								if (dqId != null) {
									//if exist, use current connection
									rspDtq = dqId.getDataQ();
									rspDtq.write(rspMsg);
									// Refreshing the time keeps an active reply queue out of the
									// idle eviction below.
									dqId.updateTime();
									dqList.put(strRspQ, dqId);
								}
								else {
									//register and add into list
									rspDtq = connect(strRspQ + MQ_SERV_CONST.DQ_SUFFIX);
									if (rspDtq != null) {
										rspDtq.write(rspMsg);
										dqId = new DataQID(rspDtq);
										dqList.put(strRspQ, dqId);
									}
									else {
										//if cannot write back to the return Queue, push through broadcast Queue
										dq.write(rspMsg);
										lastTrx_time = System.currentTimeMillis();
									}
								}
							}
							else {
								//push through broadcast Queue
								dq.write(rspMsg);
								lastTrx_time = System.currentTimeMillis();
							}
						}
					}
					// Buffers are reset after every full-length record, whatever its outcome.
					prepDat();
					bdata = null;
				}
				else {
					//if no job for a time inteval, check connection, and clear registrations idle longer than echo_time
					curTim = System.currentTimeMillis();
					// Reconnects when nothing has gone to the broadcast queue for echo_time and a
					// peek finds it empty.
					if ((curTim - lastTrx_time) > echo_time && (dq.peek() == null)) init();
					// Keys are copied first because removing from a HashMap while iterating its
					// key set would throw ConcurrentModificationException.
					String[] key = dqList.keySet().toArray(new String[0]);
					for (int i = 0; i < key.length; i++) {
						dqId = dqList.get(key[i]);
						if ((curTim - dqId.getTime()) > echo_time) dqList.remove(key[i]);
					}
					key = null;
				}
			} catch (InterruptedException e) { 
			} catch (Exception ex) {
				Logger.logError(new LogMessage(ex));
				// After logging, this worker ends; DtaqService finds it ended and starts a new
				// one.
				endThread();
			} finally {
				if (isEnd) {
					try { disconnect(); } catch(Exception e) { }
				}
			}
		}
	}
	
	/**
	 * Gives each field a fresh array, fills numeric fields with ASCII '0' and text fields with
	 * spaces, and clears rspDat. The next full record overwrites every field.
	 */
	public void prepDat() {
		datLen = new byte[5];
		comCode = new byte[1];
		comCodeDesc = new byte[12];
		rsnCode = new byte[5];
		rsnCodeDesc = new byte[50];
		mqmid = new byte[24];
		mqcid = new byte[24];
		mqmseq = new byte[9];
		rspDat = null;
		Arrays.fill(datLen, (byte) 0x30);
		Arrays.fill(comCode, (byte) 0x30);
		Arrays.fill(rsnCode, (byte) 0x30);
		Arrays.fill(comCodeDesc, (byte) 0x20);
		Arrays.fill(rsnCodeDesc, (byte) 0x20);
		Arrays.fill(mqmid, (byte) 0x20);
		Arrays.fill(mqcid, (byte) 0x20);
		Arrays.fill(mqmseq, (byte) 0x30);
	}
	
	/**
	 * Drops the broadcast queue handle and resets the connection's services; the entries in dqList
	 * are left as they are.
	 */
	public void disconnect() {
		if (dq != null) {
			  dq = null;
		  }
		if (as != null) {
			as.resetAllServices();
			as = null;
		}
	}
	
	/**
	 * Opens the named queue on the current connection and peeks to check it can be reached. Any
	 * failure returns null, which run treats as the cue to use the broadcast queue.
	 */
	public DataQueue connect(String dtqNam) {
		DataQueue dtq = null;
		try {
			dtq = new DataQueue(as, MQ_SERV_CONST.DQ_PREFIX + dtqNam);
			dtq.peek();
		} catch (Exception ex) {
			dtq = null;
		}
		return dtq;
	}
	
	/**
	 * Works like ReaderWorker.init, but the broadcast queue is opened inside the same try, so if
	 * connecting fails dq stays null.
	 */
	public void init() {
		if (dq != null) dq = null;
		if (as != null) {
			as.resetAllServices();
			as = null;
		}
		as = new AS400();
		try { as.setGuiAvailable(false); } catch (Exception ee) {};

		try {
			as.connectService(AS400.DATAQUEUE);
			dq = new DataQueue(as, MQ_SERV_CONST.DQ_PREFIX + pushQName);
		  	dq.peek();
		} catch (InterruptedException e) { 
		} catch (Exception ex) {
			Logger.logError(new LogMessage(ex));
		}
	}
}
