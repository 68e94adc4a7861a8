/*
 * Runs as a worker thread that connects to an MQ queue manager, takes messages from an in-process
 * queue, puts each one to the MQ queue and commits it. After each put attempt, successful or
 * failed, it builds a fixed-width text record and logs it. The record holds the length, completion
 * and reason codes with their descriptions, the message and correlation IDs, the sequence number
 * and the payload. It also stores a status under "MPUT" in the shared mqSts map. initConn runs
 * first. The run loop then continues until isEnd is set by a lost connection, a serious MQ error,
 * an unexpected exception or too long without a successful put.
 */
package com.braledex.sys.worker;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.CtxEnvironment;
import com.braledex.sys.obj.CtxQueueInfo;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.obj.MqMsg;
import com.braledex.sys.obj.MqMsgDef;
import com.braledex.sys.queue.MqMsgQueue;

import java.util.Arrays;
import java.util.HashMap;

public class MqPutWorker extends ThreadChild {
	MqMsgQueue mputQ;

	MqContext mqCtx;
	MQQueueManager mqQm;
	MQQueue mqQ;
	MQPutMessageOptions mqPutOpt;
	MqExHandling mexh = new MqExHandling();
	long echo_time = 0;
	HashMap<String, String> mqSts;
	/**
	 * Width of the record after the 5-byte length field: 1+12+5+50+24+24+9 = 125. The length field
	 * therefore counts this header plus the payload, but not itself.
	 */
	int  strucLen = 125;
	/**
	 * Fixed-width record fields, reallocated and blank-filled by prepDat before each record;
	 * numbers are right-aligned ASCII digits padded with '0'.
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
	byte[] respData = null;

	public MqPutWorker(ThreadParent tp, String name, MqContext mqCtx,
			MqMsgQueue mputQ, long echo_time, HashMap<String, String> mqSts) {
		super(tp, name);

		this.mputQ = mputQ;
		this.mqCtx = mqCtx;
		// Becomes the idle limit in milliseconds, with 10000 added; the run loop ends the thread
		// once no put has succeeded for longer than this.
		this.echo_time = echo_time + 10000;
		this.mqSts = mqSts;
	}

	@Override
	public void run() {
		MqMsg elem = null;
		MqMsgDef md = null;
		MQMessage msg = null;
		MQPutMessageOptions mqPutOpt = null;
		// The idle time counts from the start until the first successful put.
		long lastSuccTrx = System.currentTimeMillis();
		byte[] respData = null;
		byte[] wrkLen = null;
		boolean endThrdResp = false;
		boolean dropDtaQ = false;
		byte[] bStrComDesc = null;
		byte[] bStrRsnDesc = null;
		int iRespLen = 0;

		// initConn sets isEnd when it gives up, so the loop below is then skipped entirely.
		initConn();

		while (!isEnd) {
			try {
				endThrdResp = false;
				dropDtaQ = false;
				iRespLen = 0;
				respData = null;

				if (mqQm.isConnected()) {
					// Blank every record field before the next message so values from the previous
					// record cannot carry over.
					prepDat();

					// Waits up to Monitor.THREAD_TIMEOUT; a null result means nothing arrived, and
					// the loop goes round again, which still lets the idle check in finally run.
					elem = mputQ.dequeue(Monitor.THREAD_TIMEOUT);
					if (elem != null) {
						md = elem.getMsgDef();

						msg = new MQMessage();
						msg.messageId = md.getMsgId();
						msg.correlationId = md.getCorrId();
						
						if(md.getMsgFmt().length() > 0 && !md.getMsgFmt().equalsIgnoreCase("empty")){
							msg.format = md.getMsgFmt();
						}else if(md.getMsgFmt().length() > 0){
							// The "empty" marker keeps the default format.
							msg.format = MQConstants.MQFMT_NONE;
						}						
						
						// A negative value in the definition keeps the MQ default for that field;
						// the sequence number below uses the stricter > 0 test.
						if(md.getCharSet() > -1){ 
							msg.characterSet = md.getCharSet(); 
						}
						
						if(md.getEncoding() > -1){ 
							msg.encoding = md.getEncoding();  
						}
						
						if(md.getLiveTime() > -1){
							msg.expiry = md.getLiveTime();
						}
						
						if(md.getMsgSeq() > 0){
							msg.messageSequenceNumber = md.getMsgSeq();							
						}
	
						msg.clearMessage();
						msg.setDataOffset(0);
						msg.write(md.getMsgData());

						mqPutOpt = new MQPutMessageOptions();
						mqPutOpt.options = elem.getMsgOpt();

						// If the put or the commit throws MQException, the catch below builds a
						// failure record instead of the success record.
						mqQ.put(msg, mqPutOpt);
						mqQm.commit();

						iRespLen = md.getMsgData().length;
						rspDat = new byte[iRespLen];
						System.arraycopy(md.getMsgData(), 0, rspDat, 0,
								iRespLen);

						System.arraycopy(md.getMsgId(), 0, mqmid, 0, md
								.getMsgId().length);
						System.arraycopy(md.getCorrId(), 0, mqcid, 0, md
								.getCorrId().length);

						// Sequence number right-aligned into 9 digits, e.g. 42 gives "000000042".
						wrkLen = Integer.toString(md.getMsgSeq()).getBytes();
						System.arraycopy(wrkLen, 0, mqmseq, mqmseq.length
								- wrkLen.length, wrkLen.length);

						// Only the description of completion code 0 is written; comCode and
						// rsnCode keep their '0' fill, and that '0' is what the status update
						// below treats as success.
						bStrComDesc = MQConstants.lookupCompCode(0).getBytes();
						System.arraycopy(bStrComDesc, 0, comCodeDesc, 0,
								bStrComDesc.length);

						// Example: a 20-byte payload gives iRespLen 145, datLen "00145" and a
						// 150-byte record.
						iRespLen += strucLen;
						wrkLen = Integer.toString(iRespLen).getBytes();
						System.arraycopy(wrkLen, 0, datLen, datLen.length
								- wrkLen.length, wrkLen.length);

						respData = new byte[iRespLen + 5];
						dropDtaQ = true;

						// Only a successful put resets the idle clock.
						lastSuccTrx = System.currentTimeMillis(); 
						
					} 
				}else{
					// A lost connection ends the thread rather than reconnecting.
					endThrdResp = true;
				}
			} catch (MQException me) {
				// Maps the completion and reason codes to an action level; anything above
				// LogIgnore ends the thread after its record is logged.
				int i = mexh.getPutAction(me.completionCode, me.reasonCode);
				prepDat();

				// The failure record carries the payload and IDs of the message that was being
				// put, so the failed message can be identified in the log.
				iRespLen = md.getMsgData().length;
				rspDat = new byte[iRespLen];
				System.arraycopy(md.getMsgData(), 0, rspDat, 0, iRespLen);

				System.arraycopy(md.getMsgId(), 0, mqmid, 0, md.getMsgId().length);
				System.arraycopy(md.getCorrId(), 0, mqcid, 0, md.getCorrId().length);

				wrkLen = Integer.toString(md.getMsgSeq()).getBytes();
				System.arraycopy(wrkLen, 0, mqmseq, mqmseq.length - wrkLen.length,	wrkLen.length);

				bStrComDesc = MQConstants.lookupCompCode(me.completionCode).getBytes();
				bStrRsnDesc = MQConstants.lookupReasonCode(me.reasonCode).getBytes();

				System.arraycopy(bStrComDesc, 0, comCodeDesc, 0, bStrComDesc.length);
				System.arraycopy(bStrRsnDesc, 0, rsnCodeDesc, 0, bStrRsnDesc.length);

				wrkLen = Integer.toString(me.reasonCode).getBytes();
				System.arraycopy(wrkLen, 0, rsnCode, rsnCode.length - wrkLen.length, wrkLen.length);

				wrkLen = Integer.toString(me.completionCode).getBytes();
				System.arraycopy(wrkLen, 0, comCode, comCode.length	- wrkLen.length, wrkLen.length);

				iRespLen += strucLen;
				wrkLen = Integer.toString(iRespLen).getBytes();
				System.arraycopy(wrkLen, 0, datLen, datLen.length	- wrkLen.length, wrkLen.length);

				// Same layout and size rule as a success record, but with the MQ completion and
				// reason codes and their descriptions filled in.
				respData = new byte[iRespLen + 5];
				dropDtaQ = true;

				if (i > mexh.LogIgnore()) {
					endThrdResp = true;
				}
			} catch (InterruptedException e) {
				// do nothing
			} catch (Exception ex) {
				Logger.logError(new LogMessage(ex));
				// No record is written for this case because dropDtaQ was reset at the top of the
				// iteration.
				endThrdResp = true;
			}finally{
				try{
					// Idle check: with echo_time 50000, the stored limit is 60000, so a worker
					// whose last successful put was 61 s ago ends here even while connected.
					if(System.currentTimeMillis() - lastSuccTrx > echo_time){
						endThread();
					}
					
					if(endThrdResp){
						endThread();
					}
				}catch(Exception ex){}
				
				try {
					// Releases MQ resources as soon as the thread is ending, before the pending
					// record is logged below; a failing queue close must not skip the disconnect.
					if (mqQm != null && isEnd) {
						try{
							mqQ.close();
						}catch(Exception ex){}
						
						mqQm.disconnect();
					}
				}catch(Exception ex){}
			}
			
				

			// Outside the try, so a record built in this iteration is logged even when the
			// iteration ended the thread.
			if (dropDtaQ) {
				dropDtaQ = false;

				try {
					iRespLen = 0;
					// Fields are copied at running offsets: length 0, comCode 5, comCodeDesc 6,
					// rsnCode 18, rsnCodeDesc 23, message ID 73, correlation ID 97, sequence 121,
					// payload 130.
					System.arraycopy(datLen, 0, respData, iRespLen,
							datLen.length);
					System.arraycopy(comCode, 0, respData,
							iRespLen += datLen.length, comCode.length);
					System.arraycopy(comCodeDesc, 0, respData, iRespLen
							+= comCode.length, comCodeDesc.length);
					System.arraycopy(rsnCode, 0, respData, iRespLen
							+= comCodeDesc.length, rsnCode.length);
					System.arraycopy(rsnCodeDesc, 0, respData, iRespLen
							+= rsnCode.length, rsnCodeDesc.length);
					System.arraycopy(mqmid, 0, respData, iRespLen
							+= rsnCodeDesc.length, mqmid.length);
					System.arraycopy(mqcid, 0, respData, iRespLen += mqmid.length,
							mqcid.length);
					System.arraycopy(mqmseq, 0, respData, iRespLen
							+= mqcid.length, mqmseq.length);
					System.arraycopy(rspDat, 0, respData, iRespLen
							+= mqmseq.length, rspDat.length);

					Logger.logMput(new LogMessage(new String(respData)));

					try {
						// mqSts is shared with other threads, so the update locks on the map
						// itself; comCode '0' stores one status and any other code stores the
						// other.
						synchronized (mqSts) {
							if (comCode[0] == '0') {
								mqSts.put("MPUT", "/AA");
							} else {
								mqSts.put("MPUT", ".AB");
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
	 * Allocates fresh arrays instead of clearing the old ones. Numeric fields are filled with
	 * ASCII '0' and text fields with spaces. rspDat is cleared, so each caller must set the
	 * payload itself.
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

		Arrays.fill(datLen, (byte) '0');
		Arrays.fill(comCode, (byte) '0');
		Arrays.fill(rsnCode, (byte) '0');
		Arrays.fill(comCodeDesc, (byte) 0x20);
		Arrays.fill(rsnCodeDesc, (byte) 0x20);
		Arrays.fill(mqmid, (byte) 0x20);
		Arrays.fill(mqcid, (byte) 0x20);
		Arrays.fill(mqmseq, (byte) '0');
	}

	/**
	 * Tries up to five times to connect to the queue manager and open the queue. Each MQException
	 * maps to an action: Ignore stops retrying as if connected, IgnoreRetry counts the attempt and
	 * a level above LogIgnore logs a failure record and stops at once. Any other action also stops
	 * retrying. Leaving with a nonzero count sets isEnd and releases the connection.
	 */
	public void initConn() {
		int errCnt = 0;
		byte[] wrkLen = null;
		byte[] bStrComDesc = null;
		byte[] bStrRsnDesc = null;

		do {
			CtxEnvironment ce = mqCtx.getEnv();
			CtxQueueInfo qInf = mqCtx.getQInfo();
			MqMsg qmsg = mqCtx.getMqMsgCtx();

			// MQEnvironment fields are static, so these settings apply to every later connection
			// made in the process.
			MQEnvironment.hostname = ce.getHostName();
			MQEnvironment.port = ce.getPort();
			MQEnvironment.channel = ce.getServerChn();
			// User ID and password are set only when non-blank; otherwise whatever MQEnvironment
			// already holds stays in force.
			if (ce.getUsrId() != null && ce.getUsrId().trim().length() > 0) {
				MQEnvironment.userID = ce.getUsrId();
			}
			if (ce.getPswd() != null && ce.getPswd().trim().length() > 0) {
				MQEnvironment.password = ce.getPswd();
			}
			if (ce.getCcsid() > 0) {
				MQEnvironment.CCSID = ce.getCcsid();
			}

			try {
				mqQm = new MQQueueManager(qInf.getQmName());
				mqQ = mqQm.accessQueue(qInf.getQname(), qInf.getQOpt());

				mqPutOpt = new MQPutMessageOptions();
				mqPutOpt.options = qmsg.getMsgOpt();

				errCnt = 0;
				break;
			} catch (MQException mqex) {
				int i = mexh.getConnAction(mqex.completionCode, mqex.reasonCode);

				if (i == mexh.Ignore()) {
					errCnt = 0;
					break;
				} else if (i == mexh.IgnoreRetry()) {
					// Retry, counting this attempt toward the five. A queue manager that connected
					// is let go before the next attempt.
					errCnt++;
					try { if (mqQm != null) mqQm.disconnect(); } catch (Exception exd) {}
				} else if (i > mexh.LogIgnore()) {
					try {
						prepDat();

						int iRespLen;

						bStrComDesc = MQConstants.lookupCompCode(
								mqex.completionCode).getBytes();
						bStrRsnDesc = MQConstants.lookupReasonCode(
								mqex.reasonCode).getBytes();

						System.arraycopy(bStrComDesc, 0, comCodeDesc, 0,
								bStrComDesc.length);
						System.arraycopy(bStrRsnDesc, 0, rsnCodeDesc, 0,
								bStrRsnDesc.length);

						wrkLen = Integer.toString(mqex.reasonCode).getBytes();
						System.arraycopy(wrkLen, 0, rsnCode, rsnCode.length
								- wrkLen.length, wrkLen.length);

						wrkLen = Integer.toString(mqex.completionCode)
								.getBytes();
						System.arraycopy(wrkLen, 0, comCode, comCode.length
								- wrkLen.length, wrkLen.length);

						// There is no message at connect time, so the payload is the single byte
						// "E"; 125 + 1 gives datLen "00126" and a 131-byte record.
						rspDat = "E".getBytes();

						iRespLen = strucLen + rspDat.length;
						wrkLen = Integer.toString(iRespLen).getBytes();
						System.arraycopy(wrkLen, 0, datLen, datLen.length
								- wrkLen.length, wrkLen.length);

						byte[] respData = new byte[iRespLen + 5];

						iRespLen = 0;
						System.arraycopy(datLen, 0, respData, iRespLen,
								datLen.length);
						System.arraycopy(comCode, 0, respData,
								iRespLen += datLen.length, comCode.length);
						System.arraycopy(comCodeDesc, 0, respData, iRespLen
								+= comCode.length, comCodeDesc.length);
						System.arraycopy(rsnCode, 0, respData, iRespLen
								+= comCodeDesc.length, rsnCode.length);
						System.arraycopy(rsnCodeDesc, 0, respData, iRespLen
								+= rsnCode.length, rsnCodeDesc.length);
						System.arraycopy(mqmid, 0, respData, iRespLen
								+= rsnCodeDesc.length, mqmid.length);
						System.arraycopy(mqcid, 0, respData, iRespLen += mqmid.length,
								mqcid.length);
						System.arraycopy(mqmseq, 0, respData, iRespLen
								+= mqcid.length, mqmseq.length);
						System.arraycopy(rspDat, 0, respData, iRespLen
								+= mqmseq.length, rspDat.length);

						Logger.logMput(new LogMessage(new String(respData)));
						try {
							synchronized (mqSts) {
								if (comCode[0] == '0') {
									mqSts.put("MPUT", "/AA");
								} else {
									mqSts.put("MPUT", ".AB");
								}
							}
						} catch (Exception ex) {
						}

					} catch (Exception ex) {
						Logger.logError(new LogMessage(ex));
					}

					// Forcing the count to 5 ends the retry loop and, through the check below, the
					// worker.
					errCnt = 5;
				} else {
					errCnt = 0;
					break;
				}
			} catch (Exception ex) {
				Logger.logError(new LogMessage(ex));
				// Unexpected exceptions count as one attempt toward the five.
				errCnt++;
			}
		} while (errCnt < 5);

		// Any nonzero count, from five failed attempts or a serious error, marks the worker ended.
		if (errCnt > 0) {
			isEnd = true;
		}

		try {
			if (mqQm != null && isEnd) {
				try {
					mqQ.close();
				} catch (Exception ex) {
				}

				mqQm.disconnect();
			}
		} catch (Exception ex) {
		}
	}
}
