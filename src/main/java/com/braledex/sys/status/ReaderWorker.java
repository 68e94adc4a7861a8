/*
 * Serves each connection taken from a TcpReadQueue by reading the request up to the blank line
 * that ends the headers, replying with the MGET and MPUT values from a shared status map and
 * closing the connection. Connections are handled one at a time. processHttpRequest and
 * readRequest give a fuller HTTP read, covering Content-Length, chunked and gzip bodies, and store
 * the parsed headers in hmapHdr.
 */
package com.braledex.sys.status;

import com.braledex.common.SocketHelper;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.queue.TcpReadQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class ReaderWorker extends ThreadChild {
	
	// dynamic variables
	SocketChannel soc = null;
	InputStream is = null;
	OutputStream os = null;
	HashMap<String,String> mqSts;
	TcpReadQueue tcpReadQ;
	long timestamp;
	long echo_time;
	long dtaqChk_time;
	
	final SimpleDateFormat sdfD = new SimpleDateFormat("yyyyMMdd");
	final SimpleDateFormat sdfT = new SimpleDateFormat("HHmmss");
	
	HashMap<String,String> hmapHdr = null;
	
	public ReaderWorker(ThreadParent tp, String name, TcpReadQueue tcpReadQ, HashMap<String,String> mqSts, long echo_time, long dtaqChk_time) {
		// Thread parent
		super(tp, name);
		this.tcpReadQ = tcpReadQ;
		this.echo_time = echo_time;
		this.dtaqChk_time = dtaqChk_time;
		this.mqSts = mqSts;
	}
	
	public void run() {
		
		timestamp = System.currentTimeMillis();
		
		while (!this.isEnd) {
			try {
				// Waits up to THREAD_TIMEOUT (60 s) for a connection; null on timeout just loops
				// back to the isEnd check.
				soc = tcpReadQ.dequeue(StatusService.THREAD_TIMEOUT);
				if (soc != null) {
					soc.socket().setSoTimeout(5000);
					// read request socket stream
					ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
					int rc = -1;
					int crlf = 0;
					is = soc.socket().getInputStream();
					while ((rc = is.read()) >= 0) {
						baos.write(rc);
						// crlf counts line feeds with only CR or LF bytes between them, so "GET /
						// HTTP/1.0\r\n\r\n" stops at the second LF; any other byte resets the
						// count.
						if (rc == 13 || rc == 10) {
							if (rc == 10)
								if (++crlf == 2)
									break;
						} else {
							crlf = 0;
						}
					}
					// process the request
					String g = "/AA";
					String p = "/AA";
					try {
						// The map is shared, so it is read under its own lock, which holds only if
						// writers lock the same map.
						synchronized (mqSts) {
							g = mqSts.get("MGET");
							p = mqSts.get("MPUT");
						}
					} catch (Exception e) {}
					if (g == null || g.trim().length() == 0)
						g = ".AB";
					if (p == null || p.trim().length() == 0)
						p = ".AB";
					os = soc.socket().getOutputStream();
					os.write(("MGET=" + g).getBytes());
					os.write(";".getBytes());
					os.write(("MPUT=" + p).getBytes());
					// Closing the socket's output stream also closes the socket, which ends the
					// connection.
					os.close();
				}
			} catch (InterruptedException e) {
			} catch (SocketTimeoutException ste) {
				// A client that sends nothing within 5 s is closed, and the reader goes on.
				SocketHelper.closeSocket(soc);
				soc = null;
			} catch (Exception ex) {
				Logger.logError(new LogMessage(ex));
				// Any other failure logs the error, calls endThread and closes the channel in use.
				endThread();
				if (soc != null) {
					try {
						SocketHelper.closeSocket(soc);
						soc = null;
					} catch (Exception e) {}
				}
			}
		}
	}
	
	public byte[] processHttpRequest(SocketChannel soc) {
		
		// Reset on each call, because readRequest fills this shared field.
		hmapHdr = new HashMap<String, String>();
		byte[] data = null;
		
		try {
			soc.socket().setSoTimeout(15000);
			data = readRequest(soc.socket());
			if (data != null) {
				// After a request is read the timeout rises to 120 s (30000 × 4) for the rest of
				// the exchange; every path that returns null has closed the socket.
				soc.socket().setSoTimeout(30000 * 4);
			} else {
				SocketHelper.closeSocket(soc);
				soc = null;
			}
		} catch (SocketTimeoutException soto) {
			try {
				data = null;
				SocketHelper.closeSocket(soc);
				soc = null;
			} catch (Exception e) {}
		} catch (Exception ex) {
			Logger.logError(new LogMessage(ex));
			data = null;
			try {
				SocketHelper.closeSocket(soc);
				soc = null;
			} catch (Exception e) {}
		}
		
		return data;
	}
	
	public byte[] readRequest(Socket soc) throws Exception {
		
		byte[] buff = null;
		byte[] bhttp = new byte[7];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		int rc = -1;
		int datLen = 0;
		int crlf = 0;
		
		is = soc.getInputStream();
		// Each read asks for 7 minus the bytes already held, so once 7 bytes have arrived the
		// length is 0, read returns 0 and the loop ends; EOF ends it sooner.
		while ((rc = is.read(bhttp, 0, bhttp.length - datLen)) > 0) {
			baos.write(bhttp, 0, rc);
			datLen+=rc;
		}
		
		bhttp = baos.toByteArray();
		// Only a case-insensitive POST or GET prefix is accepted; anything else yields null.
		String strHttp = new String(bhttp).toLowerCase().trim();
		
		if (strHttp.startsWith("post") || strHttp.startsWith("get")) {
			
			// read headers
			while ((rc = is.read()) >= 0) {
				baos.write(rc);
				if (rc == 13 || rc == 10) {
					if (rc == 10)
						if (++crlf == 2)
							break;
				} else {
					crlf = 0;
				}
			}
			
			// parse headers
			String strHd = new String(baos.toByteArray());
			for (String hd : strHd.split("\r\n")) {
				if (!hd.toLowerCase().startsWith("get")
						&& !hd.toLowerCase().startsWith("post")) {
					String[] hdl = hd.split(":");
					// The value is the part between the first and second colon, so "Host: h:80"
					// stores "h"; names are lowercased, so later lookups use lowercase keys.
					hmapHdr.put(hdl[0].toLowerCase().trim(), hdl[1].trim());
				}
			}
			
			// read request data
			soc.setSoTimeout(30000);
			baos = new ByteArrayOutputStream(8192);
			rc = -1;
			
			// read content-length if specified
			if (hmapHdr.get("content-length") != null) {
				datLen = Integer.parseInt(hmapHdr.get("content-length"));
				if (datLen < 0)
					throw new NumberFormatException("content-length: " + datLen);
				// The buffer holds at most 8 KB; for a content-length of 10000 the reads take up
				// to 8192 and then 1808 bytes, stopping early on EOF.
				buff = new byte[Math.min(datLen, 8192)];
				int remaining = datLen;
				datLen = 0;
				while (remaining > 0 && (rc = is.read(buff, 0, Math.min(buff.length, remaining))) > 0) {
					baos.write(buff, 0, rc);
					datLen+=rc;
					remaining-=rc;
				}
			}
			
			// read transfer-encoding:chunked if specified
			if (hmapHdr.get("transfer-encoding") != null && hmapHdr.get("transfer-encoding").equalsIgnoreCase("chunked")) {
				int chunkedLenInt;
				do {
					ByteArrayOutputStream chunkedLen = new ByteArrayOutputStream();
					rc = 0; // read the length first
					while ((rc = is.read()) >= 0) {
						if (rc == 10)
							break;
						else if (rc != 13)
							chunkedLen.write(rc);
					}
					if (rc < 0) // breaks if End Of Stream reached unexpectedly
						break;
					
					// The size line is read up to LF with CR dropped and parsed as hex, so "1a"
					// means 26 data bytes.
					chunkedLenInt = Integer.parseInt(new String(chunkedLen.toByteArray()).trim(), 16); // convert the length to integer, and read the data
					rc = 0;
					for (int readCount = 0; readCount < chunkedLenInt; readCount++)
						if ((rc = is.read()) >= 0)
							baos.write(rc);
						else
							break;
					// These two reads consume the CRLF after each chunk's data, including after
					// the zero-size last chunk.
					rc = is.read(); // skip the CR after the data
					rc = is.read(); // skip the LF after the data
				} while (chunkedLenInt > 0); // Loops again if the chunked length is not zero
			}
			
			// check if compressed and decompress
			if (hmapHdr.get("content-encoding") != null && hmapHdr.get("content-encoding").indexOf("gzip") >= 0) {
				// The whole body is decompressed in memory and replaces baos, so the method
				// returns the plain bytes.
				GZIPInputStream gzipIS = new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray()));
				ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
				rc = 0;
				byte[] compBuff = new byte[4096];
				while ((rc = gzipIS.read(compBuff, 0, compBuff.length)) > 0)
					decompressed.write(compBuff, 0, rc);
				baos = new ByteArrayOutputStream(8192);
				baos.write(decompressed.toByteArray());
			}
			
		} else { // not post nor get at the beginning
			baos = new ByteArrayOutputStream();
		}
		
		// A request with no body, such as a plain GET, returns null.
		if (baos.size() > 0)
			return baos.toByteArray();
		else
			return null;
	}
	
}
