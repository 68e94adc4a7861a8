/*
 * Moves request entries from an IBM i data queue into an MQ output queue. run blocks up to
 * DTAQ_WAIT seconds per read. An entry longer than the 312-byte header whose format field reads
 * "*DSP" is split into header and payload; the header is registered in the shared MsgDescriptor to
 * get a correlation ID, and an MqMsg carrying that ID and the payload is enqueued. While reads
 * come back empty it sends periodic echo messages and may reconnect. init must run before reading,
 * since it creates the connection and the queue handle.
 */
package com.braledex.as400dtaQ;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.obj.MqMsg;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReaderWorker extends ThreadChild {
	MsgDescriptor mdes = null;
	MqMsgQueue mqPutQ;
	String readerQNam = null;
	DataQueue dq;
	AS400 as;
	MqContext mqCtx;
	long timestamp = 0;
	long echo_time;
	long dtaqChk_time;
	final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
	
	//***Constructor
	public ReaderWorker(ThreadParent tp, String name, MqMsgQueue mqPutQ, String readerQNam, MqContext mqCtx, MsgDescriptor mdes, long echo_time, long dtaqChk_time) {
		super(tp, name);
		this.mqPutQ = mqPutQ;
		this.readerQNam = readerQNam;
		this.mqCtx = mqCtx; 
		this.mdes = mdes;
		this.echo_time = echo_time;
		this.dtaqChk_time = dtaqChk_time;
	}
	
	@Override
	public void run() {
		byte[] bdata = null;
		byte[] dspHdr = null;
		byte[] mid = null;
		byte[] mqData = null;
		byte[] dspFmt = null;
		long currTime = 0;
		DataQueueEntry dqEntry = null;
		MsgID msgRef = null;
		MqMsg md = null;
		// timestamp marks the last entry or echo and is the baseline for both idle tests below.
		timestamp = System.currentTimeMillis();
		init();
		while (!isEnd) {
			try {
				dqEntry = dq.read(DtaqService.DTAQ_WAIT);				
				if (dqEntry != null) {
					bdata = dqEntry.getData();
					dspHdr = new byte[312];
					dspFmt = new byte[4];
					mid = new byte[22];
					// The format is copied only when there is a payload. For shorter entries
					// dspFmt stays zero bytes and the test below fails, so entries of 312 bytes or
					// fewer are dropped without a log. Example: a 400-byte entry gives a 312-byte
					// header and 88 bytes of payload.
					if (bdata.length > dspHdr.length) {
						mqData = new byte[bdata.length - dspHdr.length];
						System.arraycopy(bdata, MQ_SERV_CONST.DSP_HFMIDPOS, dspFmt, 0, dspFmt.length);
					}
					
					if (bdata.length > dspHdr.length && new String(dspFmt).equals("*DSP")) {
						System.arraycopy(bdata, 0, dspHdr, 0, dspHdr.length);
						System.arraycopy(bdata, dspHdr.length, mqData, 0, (bdata.length - dspHdr.length));
					
						System.arraycopy(dspHdr, MQ_SERV_CONST.DSP_RRNOPOS, mid, 0, mid.length);
			
						md = mqCtx.getMqMsgCtx();
						// The sequence registered here is always zero.
						int seq = 0;
						// Locking mdes serializes its shared formatters and counter with the other
						// workers that use the same instance.
						synchronized(mdes) {msgRef = mdes.register(mid, seq, dspHdr); }
						
						md.setCorrId(msgRef.getCid());
						md.setMid(msgRef.getMid());
						md.setMsgSeq(msgRef.getMsgSeq());
						
						md.setMsgData(mqData);
						mqPutQ.enqueue(md);
					}
					bdata = null;
					dspHdr = null;
					mid = null;
					mqData = null;
					// Any entry read, even a dropped one, resets the idle clock.
					timestamp = System.currentTimeMillis();
				}
				else {
					currTime = System.currentTimeMillis();
					//put in ping and connection check
					if ((currTime - timestamp) > echo_time) {
						String strEcho = genEcho();
						// The IDs swap the leading "0610900" for "061ECHO" and add "C" or "M",
						// while the message data keeps the unswapped text.
						String strEchoC = strEcho.replace("0610900", "061ECHO");
						md = mqCtx.getMqMsgCtx();						
						md.setCorrId((strEchoC + "C").getBytes());
						md.setMid((strEchoC + "M").getBytes());
						md.setMsgSeq(0);						
						md.setMsgData(strEcho.getBytes());
						mqPutQ.enqueue(md);
						timestamp = System.currentTimeMillis();
					}
					// After an echo, timestamp is later than currTime, so on that pass this
					// difference is negative. A reconnect can happen only when dtaqChk_time is
					// shorter than echo_time and a peek finds the queue empty.
					if (((currTime - timestamp) > dtaqChk_time) && (dq.peek() == null)) 
						init();
				}
			} catch (InterruptedException e) { 
			} catch (Exception ex) {
				// Any other failure ends this worker after logging; DtaqService later finds the
				// ended thread and replaces it.
				Logger.logError(new LogMessage(ex));
				endThread();
			} finally {
				// Once the worker is ending, its connection is released here, and a replacement
				// opens its own in init.
				if (isEnd) {
					try { disconnect(); } catch(Exception e) { }
				}
			}
		}
	}

	/**
	 * Builds "061", "0900", HHmmss and yyyyMMdd, 21 characters in all.
	 */
	public String genEcho() {
		long ts = System.currentTimeMillis();				
		String bkCod = "061";
		String strDate = sdfD.format(new Date(ts));
		String strTime = sdfT.format(new Date(ts));
		return bkCod + "0900" + strTime + strDate;
	}	
	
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
	 * Replaces the connection: resets the old one's services, opens a new AS400 with GUI prompts
	 * turned off, and opens the queue named DQ_PREFIX plus readerQNam. Failures to connect and to
	 * peek are only logged, so dq is set even when they fail.
	 */
	public void init() {
		if (dq != null) dq = null;
		if (as != null) {
			as.resetAllServices();
			as = null;
		}
		as = new AS400();
		try { as.setGuiAvailable(false); } catch (Exception ee) {};
		
		try { as.connectService(AS400.DATAQUEUE); } catch (Exception e) {
			Logger.logError(new LogMessage(e));
		};
		
		dq = new DataQueue(as, MQ_SERV_CONST.DQ_PREFIX + readerQNam);
	  		
		try { dq.peek(); } catch (Exception ex) {
			Logger.logError(new LogMessage(ex));
		}
	}

}
