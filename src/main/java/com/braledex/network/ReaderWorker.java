package com.braledex.network;

import com.braledex.common.SocketHelper;
import com.braledex.db.cm.CmID;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.obj.MqContext;
import com.braledex.sys.obj.MqMsg;
import com.braledex.sys.queue.CmEntryQueue;
import com.braledex.sys.queue.MqMsgQueue;
import com.braledex.sys.queue.TcpReadQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/** <description> 
 * 
 * Reads the message from the Socket Queue, parses the message 
 * and enqueues the message to the mput queue and posts an entry 
 * for the Cid to the cm entry queue.
 *                                                           </description>
 * 
 * */
public class ReaderWorker extends ThreadChild {
	SocketChannel soc = null;
	InputStream is = null;
	MsgDescriptor mdes;
	TcpReadQueue tcpReadQ;
	CmEntryQueue cmEtryQ;
	MqMsgQueue mqPutQ;
	MqContext mqCtx;
	long timestamp; // time of the last processed message or echo.
	long echo_time; 
	long dtaqChk_time;
	
	final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
	
	HashMap<String,String> hmapHdr = null;
	CmID cmEntryObj = null;
	
	public ReaderWorker(ThreadParent tp, String name, TcpReadQueue tcpReadQ, 
			CmEntryQueue cmEtryQ, MqMsgQueue mqPutQ, 
			MqContext mqCtx, MsgDescriptor mdes,
			long echo_time, long dtaqChk_time) {
		super(tp,name);
		this.tcpReadQ = tcpReadQ;
		this.cmEtryQ = cmEtryQ;
		this.mqPutQ = mqPutQ;
		this.mqCtx = mqCtx;
		this.mdes = mdes;
		this.echo_time = echo_time;
		this.dtaqChk_time = dtaqChk_time;
	}

	@Override
	/** Reads the data and creates message to be sent to the MPUT queue.
	 * This is the thread run method implementation of ThreadChild Class.
	 * @see com.braledex.sys.worker.ThreadChild#run()									**/
	public void run() {
		byte[] bdata = null;
		long currTime = 0;
		MqMsg md = null;
		timestamp = System.currentTimeMillis();
		while(!isEnd) {
			try {
				soc = tcpReadQ.dequeue(TCPService.THREAD_TIMEOUT); // read on the socket peek Queue until 60 secs.
				if(soc != null) {
					bdata = processHttpRequest(soc);	// parse the http request packet and extract its body.
					if(bdata != null) {
						md = processMqMsg(bdata); // process the Message post the 312 bytes of basic header , data is mainted as MsgData
						soc.socket().setSoTimeout(TCPService.THREAD_TIMEOUT);
						if(md == null) SocketHelper.closeSocket(soc);	// no *DSP header: nothing is put, so close the socket.
					}
				} else {
					currTime = System.currentTimeMillis();
					if(currTime - timestamp > echo_time) {	// if TCP reader is idle for longer than echo time, send an echo message
						String strEcho = genEcho();
						String strEchoC = strEcho.replace("0610900", "061ECHO");
						md = mqCtx.getMqMsgCtx();
						md.setCorrId((strEchoC+"C").getBytes());
						md.setMid((strEchoC+"M").getBytes());
						md.setMsgSeq(0);
						md.setMsgData(strEcho.getBytes());
						timestamp = System.currentTimeMillis();
					}
				}
				if(md != null) {
					mqPutQ.enqueue(md);
					if(cmEntryObj != null) {
						try{
							cmEtryQ.enqueue(cmEntryObj);
						} catch(Exception dqep) {
							/* unable to write into the cm entry queue */
							Logger.logError(new LogMessage(dqep, dqep.getMessage()));
						}
					}
				}
				md = null;
				cmEntryObj = null;
			} catch(InterruptedException ie) {
			} catch(Exception ex) {
				Logger.logError(new LogMessage(ex));
				endThread();
				if(soc != null) {
					try {
						SocketHelper.closeSocket(soc);
						soc = null;
					} catch(Exception es) {
						/* ignore socket error */
					}
				}
			}
		}
	}
	
	/** Generate Echo message
	 * 
	 * @return String - echo message as string.
	 */
	public String genEcho() {
		long ts = System.currentTimeMillis();
		String bkCod = "061";
		String strDate = sdfD.format(new Date(ts));
		String strTime = sdfT.format(new Date(ts));
		return bkCod + "0900" + strTime + strDate;
	}
	

	/** process the Http request received	    
	 * 
	 * @param soc  - Data as {@link SocketChannel}
	 * @return byte[] - Data as byte[]
	 */
	public byte[] processHttpRequest(SocketChannel soc) {
		hmapHdr = new HashMap<String,String>();
		byte[] data = null;
		try {
			soc.socket().setSoTimeout(TCPService.THREAD_TIMEOUT/4);	// creates timeout of 15 seconds on the data being pulled out of the TCP Queue
			data = readRequest(soc.socket());
			if(data != null) {
				soc.socket().setSoTimeout(TCPService.THREAD_TIMEOUT * 2);	// sets a global timeout for the data
			} else {
				SocketHelper.closeSocket(soc);	// request without message. Close the socket.
				soc = null;		
			}
		} catch(SocketTimeoutException soto) {
			try {
				data = null;
				SocketHelper.closeSocket(soc);
				soc = null;
			} catch(Exception es) {
				/* ignore */
			}
		} catch(Exception ex) {
			Logger.logError(new LogMessage(ex));
			data = null;
			try {
				SocketHelper.closeSocket(soc);
				soc = null;
			} catch(Exception es) {
				/* Ignore Exception */
			}
		}
		return data;
	}

	/** reads the request in the NIO way using byte buffer
	 * 
	 * @param SocketChannel
	 * @return Data as byte[]
	 * @throws Exception - Exception which can occur because of IO Operation.
	 */
	public byte[] readRequest(SocketChannel soc) throws Exception {
		byte[] initRead = new byte[8192];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		ByteBuffer bbi = ByteBuffer.allocate(initRead.length);
		int rc = -1;
		int datPos = -1, datLen = 0;
		boolean procHdr = false;
		boolean readBody = false; 
        while((rc = soc.read(bbi)) >= 0) {
        	bbi.flip();
        	while(bbi.hasRemaining()) {
        		int crlf = 0;
        		if(bbi.remaining() < initRead.length) initRead = new byte[bbi.remaining()]; 
        		bbi.get(initRead);
    			if(!procHdr) {
    				byte[] met = new byte[7];
    				Arrays.fill(met, (byte)' ');
    				System.arraycopy(initRead, 0, met, 0, met.length);
    				String strMet = new String(met).trim().toLowerCase();
    				if(strMet.equals("get") || strMet.equals("post")) {			
	    				for(int i=0; i < initRead.length; i++) {
	    					baos.write(initRead[i]);
	    					if(initRead[i] == '\n') {
	    						crlf++;
	    						if(crlf == 2) { datPos = i; procHdr = true; break; }
	    					} else {
	    						crlf = (initRead[i] == '\r') ? crlf : 0;
	    					} 
	    				}
	    				if(procHdr) {
	    					String strHd = new String(baos.toByteArray());
	    					String[] aStrHd = strHd.split("\r\n");
	        				for(String hd:aStrHd) {
	        					if(!hd.toLowerCase().startsWith("get") 
	        							&& !hd.toLowerCase().startsWith("post")) {
		        					String[] hdl = hd.split(":");
		        					hmapHdr.put(hdl[0].toLowerCase().trim(), hdl[1].trim());
	        					}
	        				}
	    				}
    				}
					datLen = Integer.parseInt(hmapHdr.get("content-length")); 
	    			baos = new ByteArrayOutputStream(8192);
	    			if((rc - (datPos + 1)) <= 0) continue;
	    			rc = rc - (datPos + 1);
    			}
    			if(rc >= datLen) {
    				baos.write(initRead, (datPos + 1), datLen);
    				readBody = true;
    				break;
    			} else {
    				if(rc >= datLen) continue;
    				baos.write(initRead, (datPos + 1), rc);
					datLen = datLen - rc;
					if(datLen <= 0) { readBody = true; break; }
    			}
        	} // end of while
	    	bbi.clear();
	    	initRead = new byte[8192];
	    	datPos = -1;	// later reads hold body bytes only, from their start
	    	if(readBody) { break; }
        } // end of while rc
		if(baos.size() > 0) return baos.toByteArray();
		return null;
	} 

	/** Overloaded method, this method reads the Data received from the Socket.
	 * it parses the HTTP Request and returns the data.
	 * @param Socket
	 * @return Data as byte[]
	 * @throws Exception - Exception related to the IO Operation.
	 */
	public byte[] readRequest(Socket soc) throws Exception  {
		byte[] buff = null, bhttp = new byte[7];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		int rc = -1;
		int datLen = 0;	int crlf = 0;
		is = soc.getInputStream();
		while((rc = is.read(bhttp,0,bhttp.length - datLen)) > 0) {
			baos.write(bhttp, 0, rc);
			datLen = datLen + rc;
		}
		bhttp = baos.toByteArray();
		String strHttp = new String(bhttp).toLowerCase().trim();
		if(strHttp.startsWith("post") || strHttp.startsWith("get")) {		
			while((rc = is.read()) >= 0) {
				baos.write(rc);
				if(rc == '\n'){ crlf++; if(crlf == 2) break; }
				else {
					crlf = (rc == '\r') ? crlf : 0;
				}
			}
			String strHd = new String(baos.toByteArray());
			String[] aStrHd = strHd.split("\r\n");
			for(String hd:aStrHd) {
				if(!hd.toLowerCase().startsWith("get") 
						&& !hd.toLowerCase().startsWith("post")) {
					String[] hdl = hd.split(":");
					hmapHdr.put(hdl[0].toLowerCase().trim(), hdl[1].trim());
				}
			}
	
			soc.setSoTimeout(TCPService.THREAD_TIMEOUT/2);
			baos = new ByteArrayOutputStream(8192);
			rc = -1;
			if(hmapHdr.get("content-length") != null) {
				int remaining = Integer.parseInt(hmapHdr.get("content-length"));
				if(remaining < 0) throw new IOException("Invalid content-length: " + remaining);
				buff = new byte[Math.min(remaining, 8192)];
				datLen = 0; 
				while(remaining > 0 && (rc = is.read(buff, 0, Math.min(buff.length, remaining))) > 0) {
					baos.write(buff, 0, rc);
					datLen = datLen + rc;
					remaining = remaining - rc;
				}
			}
			if(hmapHdr.get("transfer-encoding") != null 
					&& hmapHdr.get("transfer-encoding").equalsIgnoreCase("chunked")) {
				ByteArrayOutputStream chunkedLen; 
				int chunkedLenInt;
				do {
					chunkedLen = new ByteArrayOutputStream();
					rc = 0;
					while((rc = is.read()) >= 0) {
						if(rc == '\n') { break; }
						else { if(rc != '\r') chunkedLen.write(rc); }
					}
					if(rc < 0) break;
					chunkedLenInt = Integer.parseInt(new String(chunkedLen.toByteArray()).trim(), 16);
					rc = 0;
					for(int readCount = 0; readCount < chunkedLenInt && (rc = is.read()) >= 0; readCount++) {
						baos.write(rc); 
					}
					is.read(); is.read();
				} while(chunkedLenInt > 0);
			}
			if(hmapHdr.get("content-encoding") != null 
					&& hmapHdr.get("content-encoding").indexOf("gzip") >= 0) {
				GZIPInputStream gzipIS = new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray()));
				ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
				rc = 0;
				byte[] compBuff = new byte[4096];
				while((rc = gzipIS.read(compBuff, 0, compBuff.length)) > 0) {
					decompressed.write(compBuff, 0, rc);
				}
				baos = new ByteArrayOutputStream(8192);
				baos.write(decompressed.toByteArray());
			}
		} else {
			baos = new ByteArrayOutputStream();
		}
		if(baos.size() > 0) return baos.toByteArray();
		return null;
	} 
	/**
	 * Processes the request body: splits off the 312 byte *DSP header, registers the message
	 * and builds the MQ message carrying the remaining data.
	 * @param bdata - Data 
	 * @return the MQ message, or null if the data has no *DSP header
	 */
	public MqMsg processMqMsg(byte[] bdata) {
		byte[] dspHdr = null ,  mid = null , mqData = null , dspFmt = null ;
		MsgID msgRef = null;
		MqMsg md = null;
		dspHdr = new byte[312];
		dspFmt = new byte[4];
		mid = new byte[22];
		mqData = new byte[Math.max(bdata.length - dspHdr.length, 0)];
		if(bdata.length > 312) System.arraycopy(bdata, MQ_SERV_CONST.DSP_HFMIDPOS, dspFmt, 0, dspFmt.length);
		if( bdata.length > 312 && (new String(dspFmt)).equals("*DSP")) {
			System.arraycopy(bdata, 0, dspHdr, 0, dspHdr.length);
			System.arraycopy(bdata, dspHdr.length, mqData, 0, bdata.length - dspHdr.length);
			System.arraycopy(dspHdr, MQ_SERV_CONST.DSP_RRNOPOS, mid, 0, mid.length);
			md = mqCtx.getMqMsgCtx();
			int seq = 0;
			synchronized (mdes) {
				msgRef = mdes.register(mid, seq, dspHdr, soc);
			}
			md.setCorrId(msgRef.getCid());
			md.setMid(msgRef.getMid());
			md.setMsgSeq(msgRef.getMsgSeq());
			md.setMsgData(mqData);
			try{
				 cmEntryObj = new CmID(dspHdr, mqData, msgRef.getCid(), "MPUT", threadName, "S");
			} catch(Exception ex) {
				Logger.logError(new LogMessage(ex, ex.getMessage()));
			}
		} 
		bdata  = null; dspHdr = null; mid = null; mqData = null;
		timestamp = System.currentTimeMillis();
		return md;
	}
}
