/*
 * Reads messages from one MQ queue in a loop and turns each read, or each reportable MQ error,
 * into a fixed-layout byte record. Each record is logged and, unless that cycle also ends the
 * worker, handed to a writer queue. run first calls initConn, which sets the client fields of
 * MQEnvironment from the context and opens the queue manager and queue, allowing up to five
 * attempts. Each cycle then resets the record fields with prepDat, gets one message and fills the
 * header fields, and assembles the record after the cleanup in the finally block. The worker ends
 * itself after an error that calls for it, a lost connection, or a stretch without a read that
 * returned data longer than the echo time.
 */
package com.braledex.sys.worker;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.CtxEnvironment;
import com.braledex.sys.obj.CtxQueueInfo;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.obj.MqMsg;
import com.braledex.sys.obj.MqMsgDef;
import com.braledex.sys.queue.PushQueue;

import java.util.Arrays;
import java.util.HashMap;

//MQ Get Worker Thread
public class MqGetWorker extends ThreadChild {
	MqContext mqCtx;
	MQQueueManager mqQm;
	MQQueue mqQ;
	MQGetMessageOptions mqGetOpt;
	MqExHandling mexh;
	
	long echo_time;
	/**
	 * Set at construction and after each read that returns data; run's finally block compares it
	 * with echo_time to stop an idle worker.
	 */
	long lastSuccTrxTime;//last successful transmit time
	
	/**
	 * Writes to this shared map lock on the map itself and only touch the "MGET" key.
	 */
	HashMap<String, String> mqSts;
	PushQueue writerQ;
	
	/**
	 * Size of the record header after the 5-byte length prefix: 1+12+5+50+24+24+9 = 125, the sum
	 * of the field arrays below except datLen.
	 */
	int strucLen = 125;
	/**
	 * Every field holds ASCII text. Numbers are right-aligned over the '0' fill from prepDat, so a
	 * reason of 123 becomes "00123" in rsnCode. Descriptions and ids are left-aligned over spaces.
	 */
	byte[] datLen = new byte[5]; 
	byte[] comCode = new byte[1];
	byte[] comCodeDesc = new byte[12];
	byte[] rsnCode = new byte[5];
	byte[] rsnCodeDesc = new byte[50];
	byte[] mqmid = new byte[24];
	byte[] mqcid = new byte[24];
	byte[] mqmseq = new byte[9];
	byte[] rspDat = null;

	byte[] msgCharSet = new byte[10];
	byte[] msgEncoding = new byte[10];
	byte[] msgExpiry = new byte[10];
	byte[] msgFormat = new byte[10];
	
	public MqGetWorker(ThreadParent tp, String name, MqContext mqCtx, PushQueue writerQ, long echo_time,
			HashMap<String, String> mqSts) {
		super(tp, name);
		
		mexh = new MqExHandling();
		// The idle time counts from the start until the first success.
		this.lastSuccTrxTime = System.currentTimeMillis();
	
		this.mqCtx = mqCtx;
		this.writerQ = writerQ;
		
		//echo_time in milliseconds : add buffer 10 sec
		this.echo_time = echo_time + (10 * 1000);
		this.mqSts = mqSts;
	}

	public void run() {
		initConn();
		
		byte[] rspData = null;
		byte[] wrkLen = null;
		boolean endThrdResp = false;
		boolean dropDtaQ = false;
		byte[] comCodeDescTmp = null;
		byte[] rsnCodeDescTmp = null;
		MQMessage msg = null;
		int iRespLen = 0;
		long curTim = 0L;
		MqMsgDef md = mqCtx.getMqMsgCtx().getMsgDef();
		while (!isEnd) {
			try{//Outer try catch
				try {
					endThrdResp = false;
					dropDtaQ = false;
					iRespLen = 0;
					rspData = null;
					// Without a connection endThrdResp is set, so the finally block ends the
					// worker.
					if (mqQm.isConnected()) {
						prepDat();
						msg = new MQMessage();
						
						// A non-empty format other than the "empty" marker is used as given; an
						// empty string leaves the message's own default format untouched.
						if (md.getMsgFmt().length() > 0 && !md.getMsgFmt().equalsIgnoreCase("empty")) {
							msg.format = md.getMsgFmt();
						} else if (md.getMsgFmt().length() > 0) {
							// The "empty" marker keeps the default format.
							msg.format = MQConstants.MQFMT_NONE;
						}
						// Negative character set or encoding values keep the message defaults.
						if (md.getCharSet() > -1) {
							msg.characterSet = md.getCharSet();
						}
						if (md.getEncoding() > -1) {
							msg.encoding = md.getEncoding();
						}

						mqQ.get(msg, mqGetOpt);
						iRespLen = msg.getDataLength();

						// A get that returns no data builds no record, so dropDtaQ stays false and
						// nothing is logged or queued this cycle.
						if (iRespLen > 0) {
							rspDat = new byte[iRespLen];
							msg.readFully(rspDat, msg.getDataOffset(), rspDat.length);
							// The unit of work is committed only after the body has been copied
							// into rspDat.
							mqQm.commit();

							System.arraycopy(msg.messageId, 0, mqmid, 0, msg.messageId.length);
							System.arraycopy(msg.correlationId, 0, mqcid, 0, msg.correlationId.length);
							wrkLen = (Integer.toString(msg.messageSequenceNumber)).getBytes();
							// The sequence number is right-aligned in the nine '0'-filled bytes,
							// so 7 becomes "000000007".
							System.arraycopy(wrkLen, 0, mqmseq, (mqmseq.length - wrkLen.length), wrkLen.length);

							// On success only the completion description is filled, from code 0;
							// comCode, rsnCode and rsnCodeDesc keep the '0' and space fill from
							// prepDat.
							comCodeDescTmp = MQConstants.lookupCompCode(0).getBytes();
							System.arraycopy(comCodeDescTmp, 0, comCodeDesc, 0, comCodeDescTmp.length);

							// The length field counts header plus payload but not itself. A
							// 300-byte body gives 425, written as "00425", and a 430-byte record
							// buffer.
							iRespLen = iRespLen + strucLen;
							wrkLen = (Integer.toString(iRespLen)).getBytes();
							System.arraycopy(wrkLen, 0, datLen, (datLen.length - wrkLen.length), wrkLen.length);
							rspData = new byte[iRespLen + 5];
							dropDtaQ = true;
							lastSuccTrxTime = System.currentTimeMillis();
						}
					} else {
						endThrdResp = true;
					}
				} catch (MQException me) {
					// The handler maps completion and reason codes to an action level. At or below
					// IgnoreRetry no record is built and the loop just tries again; above
					// LogIgnore the worker is also ended.
					int i = mexh.getGetAction(me.getCompCode(), me.getReason());
					if (i > mexh.IgnoreRetry()) {
						prepDat();
						// prepDat has just cleared rspDat, so the payload here is a single space,
						// and the ids and sequence come from the message when it has them. The
						// record then holds datLen "00126" and is 131 bytes long.
						testGetResponseOnError(msg);
						iRespLen = rspDat.length;
						comCodeDescTmp = MQConstants.lookupCompCode(me.getCompCode()).getBytes();
						rsnCodeDescTmp = MQConstants.lookupReasonCode(me.getReason()).getBytes();
						System.arraycopy(comCodeDescTmp, 0, comCodeDesc, 0, comCodeDescTmp.length);
						System.arraycopy(rsnCodeDescTmp, 0, rsnCodeDesc, 0, rsnCodeDescTmp.length);
						wrkLen = (Integer.toString(me.getReason())).getBytes();
						System.arraycopy(wrkLen, 0, rsnCode, (rsnCode.length - wrkLen.length), wrkLen.length);
						wrkLen = (Integer.toString(me.getCompCode())).getBytes();
						// The completion code goes into the one-byte comCode, so a code of 2
						// becomes "2".
						System.arraycopy(wrkLen, 0, comCode, (comCode.length - wrkLen.length), wrkLen.length);
						iRespLen = iRespLen + strucLen;
						wrkLen = (Integer.toString(iRespLen)).getBytes();
						System.arraycopy(wrkLen, 0, datLen, (datLen.length - wrkLen.length), wrkLen.length);

						rspData = new byte[iRespLen + 5];
						dropDtaQ = true;
						if (i > mexh.LogIgnore()) {
							endThrdResp = true;
						}
					}
				} catch (Exception ex) {
					// Any non-MQ failure is logged and ends the worker.
					Logger.logError(new LogMessage(ex));
					endThrdResp = true;
				}
			} finally{
				try {
					curTim = System.currentTimeMillis();
					// The idle check counts from the last read that returned data, so errors that
					// keep the loop running never reset it.
					if ((curTim - lastSuccTrxTime) > echo_time) 
						endThread();
					
					if(endThrdResp)
						endThread();
				} catch (Exception ex) {}
				
				try {
					// Once isEnd is set, the queue and queue manager are released here, before
					// this cycle's pending record is sent.
					if ((mqQm != null) && (isEnd))
					{
						try{
							mqQ.close();
						}catch(Exception exq){}
						mqQm.disconnect();
					}
				} catch (Exception ex) {}
			}	
			
			//Send Queue data
			if (dropDtaQ) {
				// Fields are concatenated in declaration order, datLen first and the payload last,
				// with the message id, correlation id and sequence just before the payload.
				dropDtaQ = false;
				try {
					iRespLen = 0;
					System.arraycopy(datLen, 0, rspData, iRespLen, datLen.length);
					iRespLen = iRespLen + datLen.length;
					System.arraycopy(comCode, 0, rspData, iRespLen, comCode.length);
					iRespLen = iRespLen + comCode.length;
					System.arraycopy(comCodeDesc, 0, rspData, iRespLen, comCodeDesc.length);
					iRespLen = iRespLen + comCodeDesc.length;
					System.arraycopy(rsnCode, 0, rspData, iRespLen, rsnCode.length);
					iRespLen = iRespLen + rsnCode.length;
					System.arraycopy(rsnCodeDesc, 0, rspData, iRespLen, rsnCodeDesc.length);
					iRespLen = iRespLen + rsnCodeDesc.length;
					System.arraycopy(mqmid, 0, rspData, iRespLen, mqmid.length);
					iRespLen = iRespLen + mqmid.length;
					System.arraycopy(mqcid, 0, rspData, iRespLen, mqcid.length);
					iRespLen = iRespLen + mqcid.length;
					System.arraycopy(mqmseq, 0, rspData, iRespLen, mqmseq.length);
					iRespLen = iRespLen + mqmseq.length;
					System.arraycopy(rspDat, 0, rspData, iRespLen, rspDat.length);
					if (!endThrdResp) {
						// A record is queued only when the worker is not ending and its message id
						// text does not contain MQ_SERV_CONST.REV_MID; it is logged in every case.
						if(!((new String(mqmid)).indexOf(MQ_SERV_CONST.REV_MID) > -1))
							writerQ.enqueue(rspData);
					}
					Logger.logMget(new LogMessage(new String(rspData)));

					try {
						synchronized (mqSts) {
							// The status value depends only on whether the completion code byte is
							// ASCII '0'.
							if (comCode[0] == 0x30) {
								mqSts.put("MGET", "/AA");
							} else {
								mqSts.put("MGET", ".AB");
							}
						}
					} catch (Exception ex) {
					}

				} catch (Exception ex) {
					Logger.logError(new LogMessage(ex));
				}
			}

		}
	
		
	}
	
	/**
	 * Fills the payload, message id, correlation id and sequence for an error record from the
	 * message. A missing, empty or unreadable value becomes spaces for the ids and payload. A
	 * sequence that is missing, not positive or unreadable becomes '0' digits.
	 */
	public void testGetResponseOnError(MQMessage msg){
		try{
			if((rspDat != null) && (rspDat.length > 0)){
				byte[] dummy = new byte[rspDat.length];
				System.arraycopy(rspDat, 0, dummy, 0, rspDat.length);
				dummy = null;
			}else{
				rspDat = new byte[] { 0x20 };
			}
		}catch(Exception ex){
			rspDat = new byte[] { 0x20 };
		}
		
		try{
			if((msg.messageId != null) && (msg.messageId.length > 0)){
				System.arraycopy(msg.messageId, 0, mqmid, 0, msg.messageId.length);
			}else{
				mqmid = new byte[24];
				Arrays.fill(mqmid, (byte) 0x20);
			}
		}catch(Exception ex){
			mqmid = new byte[24];
			Arrays.fill(mqmid, (byte) 0x20);
		}
		
		try{
			if((msg.correlationId != null) && (msg.correlationId.length > 0)){
				System.arraycopy(msg.correlationId, 0, mqcid, 0, msg.correlationId.length);
			}else{
				mqcid = new byte[24];
				Arrays.fill(mqcid, (byte) 0x20);
			}
		}catch(Exception ex){
			mqcid = new byte[24];
			Arrays.fill(mqcid, (byte) 0x20);
		}

		try{
			if(msg.messageSequenceNumber > 0){
				byte[] wrkLen = (Integer.toString(msg.messageSequenceNumber)).getBytes();
				System.arraycopy(wrkLen, 0, mqmseq, (mqmseq.length - wrkLen.length), wrkLen.length);
			}else{
				mqmseq = new byte[9];
				Arrays.fill(mqmseq, (byte) 0x30);
			}
		}catch(Exception ex){
			mqmseq = new byte[9];
			Arrays.fill(mqmseq, (byte) 0x30);
		}
		
	}
	
	//Data preparation Part MQ Read
	public void prepDat() {
		// Fresh arrays each cycle keep bytes of an earlier message or error out of the next
		// record; rspDat is cleared, so callers must set it before assembly.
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
	 * Retries while errCnt stays below 5. An Ignore action, or a level at or below LogIgnore,
	 * stops retrying with errCnt 0. A retryable MQ error or any other exception counts one
	 * attempt. Any other MQ error logs an error record and forces errCnt to 5.
	 */
	public void initConn(){
		int errCnt = 0;
		byte[] wrkLen = null;
		byte[] comCodeDescTmp = null;
		byte[] rsnCodeDescTmp = null;
			do {
			CtxEnvironment ce = mqCtx.getEnv();
			CtxQueueInfo qInf = mqCtx.getQInfo();
			MqMsg qmsg = mqCtx.getMqMsgCtx();

            // MQEnvironment fields are static, so these values apply to every MQ client connection
            // the process makes afterwards.
            MQEnvironment.hostname = ce.getHostName();
			MQEnvironment.port = ce.getPort();
			MQEnvironment.channel = ce.getServerChn();
			// A blank user id or password, or a CCSID that is not positive, leaves the current
			// MQEnvironment value in place.
			if (ce.getUsrId() != null && ce.getUsrId().trim().length() > 0)
				MQEnvironment.userID = ce.getUsrId();
			if (ce.getPswd() != null && ce.getPswd().trim().length() > 0)
				MQEnvironment.password = ce.getPswd();
			if (ce.getCcsid() > 0)
				MQEnvironment.CCSID = ce.getCcsid();

			try {
				mqQm = new MQQueueManager(qInf.getQmName());
				mqQ = mqQm.accessQueue(qInf.getQname(), qInf.getQOpt());
				mqGetOpt = new MQGetMessageOptions();
				mqGetOpt.options = qmsg.getMsgOpt();		
				// A wait interval is set only when positive; otherwise the option's default is
				// kept.
				if(qmsg.getMsgInterval() > 0)
					mqGetOpt.waitInterval = qmsg.getMsgInterval();
				errCnt = 0;
				break;
			} catch (MQException mqex) {
				int i = mexh.getConnAction(mqex.getCompCode(), mqex.getReason());
				if(i== mexh.Ignore()){
					errCnt = 0;
					break;
				}else if(i== mexh.IgnoreRetry()){
					// Retryable errors count toward the limit of 5 attempts. A queue manager that
					// connected is let go before the next attempt.
					errCnt ++ ;
					try{ if(mqQm != null) mqQm.disconnect(); }catch(Exception exd){}
				}else if(i <= mexh.LogIgnore()){
					errCnt = 0;
					break;
				}else{
					try {
						prepDat();
						comCodeDescTmp = MQConstants.lookupCompCode(mqex.getCompCode()).getBytes();
						rsnCodeDescTmp = MQConstants.lookupReasonCode(mqex.getReason()).getBytes();
						System.arraycopy(comCodeDescTmp, 0, comCodeDesc, 0, comCodeDescTmp.length);
						System.arraycopy(rsnCodeDescTmp, 0, rsnCodeDesc, 0, rsnCodeDescTmp.length);
						wrkLen = (Integer.toString(mqex.getReason())).getBytes();
						System.arraycopy(wrkLen, 0, rsnCode, (rsnCode.length - wrkLen.length), wrkLen.length);
						wrkLen = (Integer.toString(mqex.getCompCode())).getBytes();
						System.arraycopy(wrkLen, 0, comCode, (comCode.length - wrkLen.length), wrkLen.length);
						// The connection error record carries the single byte "E" as payload, so
						// datLen is "00126" and the record is 131 bytes. It is only logged, never
						// queued.
						rspDat = "E".getBytes();
						int iRespLen = strucLen + rspDat.length;
						wrkLen = (Integer.toString(iRespLen)).getBytes();
						System.arraycopy(wrkLen, 0, datLen, (datLen.length - wrkLen.length), wrkLen.length);

						byte[] respData = new byte[iRespLen + 5];
						iRespLen = 0;

						System.arraycopy(datLen, 0, respData, iRespLen, datLen.length);
						iRespLen = iRespLen + datLen.length;
						System.arraycopy(comCode, 0, respData, iRespLen, comCode.length);
						iRespLen = iRespLen + comCode.length;
						System.arraycopy(comCodeDesc, 0, respData, iRespLen, comCodeDesc.length);
						iRespLen = iRespLen + comCodeDesc.length;
						System.arraycopy(rsnCode, 0, respData, iRespLen, rsnCode.length);
						iRespLen = iRespLen + rsnCode.length;
						System.arraycopy(rsnCodeDesc, 0, respData, iRespLen, rsnCodeDesc.length);
						iRespLen = iRespLen + rsnCodeDesc.length;
						System.arraycopy(mqmid, 0, respData, iRespLen, mqmid.length);
						iRespLen = iRespLen + mqmid.length;
						System.arraycopy(mqcid, 0, respData, iRespLen, mqcid.length);
						iRespLen = iRespLen + mqcid.length;
						System.arraycopy(mqmseq, 0, respData, iRespLen, mqmseq.length);
						iRespLen = iRespLen + mqmseq.length;
						System.arraycopy(rspDat, 0, respData, iRespLen, rspDat.length);

						Logger.logMget(new LogMessage(new String(respData)));

						try {
							synchronized (mqSts) {
								if (comCode[0] == 0x30) {
									mqSts.put("MGET", "/AA");
								} else {
									mqSts.put("MGET", ".AB");
								}
							}
						} catch (Exception ex) {
						}

					} catch (Exception ex) {
						Logger.logError(new LogMessage(ex));
					}
					// Forcing errCnt to 5 ends the loop at once and makes the worker end.
					errCnt = 5;
				}
			} catch (Exception ex) {
				Logger.logError(new LogMessage(ex));
				errCnt ++ ;
			}
		} while (errCnt < 5);		
		// A nonzero count, from five failed attempts or a severe error, sets isEnd so run's loop
		// never starts; the connection is then released below.
		if(errCnt > 0){
			isEnd = true;
		}
		try {
			if ((mqQm != null) && (isEnd))
			{
				try{
					mqQ.close();
				}catch(Exception exq){}
				mqQm.disconnect();
			}
		} catch (Exception ex) {}		
	}
}
