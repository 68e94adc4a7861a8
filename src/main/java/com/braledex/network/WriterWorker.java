/*
 * Takes raw response records from a push queue and splits each into fixed-width fields. When the
 * completion code shows a response, it looks up the waiting request by correlation ID in the
 * shared message descriptor, writes an HTTP response to that request's socket and closes it. Each
 * outcome is also queued as a RespID, and delivered responses are queued as a CmID too. After each
 * record, or when a dequeue returns nothing, requests whose wait has run out are swept from the
 * descriptor, their sockets closed and recorded with an empty body. The field buffers are
 * per-instance state that prepDat resets before the loop and after each record.
 */
package com.braledex.network;

import com.braledex.common.SocketHelper;
import com.braledex.db.cm.CmID;
import com.braledex.db.hr.RespID;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.obj.MQ_SERV_CONST;
import com.braledex.sys.queue.CmEntryQueue;
import com.braledex.sys.queue.HrRespQueue;
import com.braledex.sys.queue.PushQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WriterWorker extends ThreadChild {

    /**
     * Registry of pending requests keyed by correlation ID; every lookup and sweep in this class
     * holds its monitor while it runs.
     */
    MsgDescriptor mdes;     // to reference msg descriptor
    PushQueue writerQ;      // the writing queue
    HrRespQueue hrespQ;
    CmEntryQueue cmEtryQ;
    /**
     * Expiry window in milliseconds passed to clearList; it holds the configured time plus 5000.
     */
    long echo_time;         // wait time for response
    OutputStream os = null;
    /**
     * Formats the HTTP Date and Last-Modified headers; the constructor fixes its zone to GMT.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(MQ_SERV_CONST.HTTP_DATE_FMT, Locale.US);

    /*  MQ MGET RESPONSE LAYOUT
        DATA LENGTH
        COMPLETION CODE
        COMPLETION CODE DESCRIPTION
        REASON CODE
        REASON CODE DESCRIPTION
        MESSAGE ID
        CORRELATION ID
        MESSAGE SEQUENCE NUMBER
        MESSAGE BODY */
    // for parser, header length without the data length field
    int strucLen = (1 + 12 + 5 + 50 + 24 + 24 + 9);
    /**
     * Buffers for one record's fixed fields in wire order; apart from the length field, their
     * sizes add up to strucLen.
     */
    byte[] datLen = new byte[5];
    byte[] comCode = new byte[1];
    byte[] comCodeDesc = new byte[12];
    byte[] rsnCode = new byte[5];
    byte[] rsnCodeDesc = new byte[50];
    byte[] mqmid = new byte[24];
    byte[] mqcid = new byte[24];
    byte[] mqmseq = new byte[9];
    /**
     * Body bytes of the current record, sized anew for each record.
     */
    byte[] rspDat = null;

    /**
     * parameterize constructor
     * @param tp
     * @param name
     * @param writerQ
     * @param hrespQ
     * @param cmEtryQ
     * @param mdes
     * @param echo_time
     */
    public WriterWorker(ThreadParent tp, String name,
            PushQueue writerQ, HrRespQueue hrespQ, CmEntryQueue cmEtryQ, MsgDescriptor mdes, long echo_time) {
        super(tp, name);
        this.writerQ = writerQ;
        this.hrespQ = hrespQ;
        this.cmEtryQ = cmEtryQ;
        this.mdes = mdes;
        // Adds a 5-second margin, so a configured 30000 ms becomes 35000 ms before a pending
        // request is swept.
        this.echo_time = echo_time + 5000L;
        this.sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * running in separate thread
     */
    @Override
    public void run() {
        byte[] bdata = null;     // data from writer queue
        byte[] dspHdr = null;    // DISPATCHER HEADER,  data for refdesc msg descriptor
        byte[] rspMsg = null;    // response message i.e. DISPATCER HEADER + RESPONSE MESSAGE
        MsgID msgRef = null;     // msg descriptor
        CmID cmId = null;
        int rlen = 0;
        long curTim = 0;
        // Start from the filler values so the buffers are set before the first record arrives.
        prepDat();
        while (!isEnd) {
            try {
                // Blocks up to the timeout; null means nothing arrived and only the expiry sweep
                // below runs.
                bdata = writerQ.dequeue(TCPService.THREAD_TIMEOUT);

                if (bdata != null) {
                    // get data
                    rlen = 0;
                    // Record length minus 130 header bytes (5 length plus 125 fields), so a
                    // 150-byte record gives a 20-byte body. A record shorter than 130 bytes makes
                    // this negative, and the exception reaches the outer handler, which ends the
                    // thread.
                    rspDat = new byte[bdata.length - strucLen - datLen.length];
                    // Each copy advances rlen by the previous field's size, so the offsets run 0,
                    // 5, 6, 18, 23, 73, 97 and 121, and the body starts at 130.
                    System.arraycopy(bdata, rlen, datLen, 0, datLen.length);
                    System.arraycopy(bdata, (rlen += datLen.length), comCode, 0, comCode.length);
                    System.arraycopy(bdata, (rlen += comCode.length), comCodeDesc, 0, comCodeDesc.length);
                    System.arraycopy(bdata, (rlen += comCodeDesc.length), rsnCode, 0, rsnCode.length);
                    System.arraycopy(bdata, (rlen += rsnCode.length), rsnCodeDesc, 0, rsnCodeDesc.length);
                    System.arraycopy(bdata, (rlen += rsnCodeDesc.length), mqmid, 0, mqmid.length);
                    System.arraycopy(bdata, (rlen += mqmid.length), mqcid, 0, mqcid.length);
                    System.arraycopy(bdata, (rlen += mqcid.length), mqmseq, 0, mqmseq.length);
                    System.arraycopy(bdata, (rlen += mqmseq.length), rspDat, 0, rspDat.length);

                    // A completion code of ASCII '0' or a zero byte means there is a body to
                    // deliver; any other code writes nothing, and only the sweep below runs for
                    // that record.
                    if (comCode[0] == 0x30 || comCode[0] == 0x00) { // with response
                        synchronized (mdes) {
                            // The correlation ID ties this response to the request whose socket
                            // and dispatcher header were registered.
                            msgRef = mdes.getReference(mqcid);
                        }
                        if (msgRef != null) {
                            dspHdr = msgRef.getData();
                            // The reply body is the stored dispatcher header followed by the
                            // message body.
                            rspMsg = new byte[dspHdr.length + rspDat.length];
                            System.arraycopy(dspHdr, 0, rspMsg, 0, dspHdr.length);
                            System.arraycopy(rspDat, 0, rspMsg, dspHdr.length, rspDat.length);
                            SocketChannel soc = msgRef.getSocket();
                            writeResponse(soc.socket(), rspMsg);
                            SocketHelper.closeSocket(soc);

                            // Each queue write has its own try, so a failure in one is logged
                            // without stopping the other or the loop.
                            try {
                                RespID respId = new RespID(dspHdr, rspDat, mqcid, MQ_SERV_CONST.RESP_DESC_FULL, System.currentTimeMillis());
                                hrespQ.enqueue(respId);
                            } catch (Exception ex) {
                                Logger.logError(new LogMessage(ex, ex.getMessage()));
                            }
                            try {
                                cmId = new CmID(dspHdr, rspDat, mqcid, "MGET", threadName, "R");
                                cmEtryQ.enqueue(cmId);
                            } catch (Exception ex) {
                                Logger.logError(new LogMessage(ex, ex.getMessage()));
                            }
                        } else {
                            // No pending request matched, for example because it already expired;
                            // the body is still recorded with an empty header under
                            // RESP_DESC_BODY.
                            try {
                                RespID respId = new RespID(new byte[0], rspDat, mqcid, MQ_SERV_CONST.RESP_DESC_BODY, System.currentTimeMillis());
                                hrespQ.enqueue(respId);
                            } catch (Exception ex) {
                                Logger.logError(new LogMessage(ex, ex.getMessage()));
                            }
                        }
                    } // otherwise no response is written

                    prepDat();
                    // Clearing bdata lets the sweep below run after each handled record too, not
                    // only when a dequeue times out.
                    bdata = null;
                }
                if (bdata == null) { // after each message, or when the waiting time expired 60s
                    // messages whose echo time has passed without a response:
                    // close their connections and record them with status 1
                    curTim = System.currentTimeMillis();
                    MsgID[] amid = null;
                    synchronized (mdes) {
                        // clearList gets the current time and the expiry window and returns the
                        // descriptors it removed; each one's socket is closed and it is recorded
                        // with its header, an empty body and RESP_DESC_HEAD.
                        amid = mdes.clearList(curTim, echo_time);
                    }
                    if (amid != null) {
                        if (amid.length > 0) {
                            RespID rid = null;
                            for (MsgID mid : amid) {
                                try {
                                    // Close failures are ignored so the timed-out request is still
                                    // queued.
                                    SocketHelper.closeSocket(mid.getSocket());
                                } catch (Exception ign) {
                                }
                                rid = new RespID(mid.getData(), new byte[0], mid.getCid(), MQ_SERV_CONST.RESP_DESC_HEAD, curTim);
                                hrespQ.enqueue(rid);
                                rid = null;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception ex) {
                // Interrupts are swallowed and the loop checks isEnd again; any other exception is
                // logged and ends the thread.
                Logger.logError(new LogMessage(ex));
                this.endThread();
            }
        }
    }

    /**
     * reset the variable
     */
    public void prepDat() {
        // New arrays rather than refilling the old ones, so an mqcid array already handed to
        // RespID or CmID is never overwritten by the next record.
        datLen = new byte[5];
        comCode = new byte[1];
        comCodeDesc = new byte[12];
        rsnCode = new byte[5];
        rsnCodeDesc = new byte[50];
        mqmid = new byte[24];
        mqcid = new byte[24];
        mqmseq = new byte[9];
        rspDat = null;

        // Numeric fields are filled with ASCII '0' and text fields with spaces.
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
     * write HTTP response to the particular socket
     *
     * @param soc
     * @param rspMsg
     */
    public void writeResponse(Socket soc, byte[] rspMsg) {

        // Both date headers carry the send time in the HTTP date format, in GMT.
        String httpDate = sdf.format(new Date(System.currentTimeMillis()));
        StringBuilder sb = new StringBuilder(500);
        // The template opens the header block; Content-Length counts body bytes, and the empty
        // line ends the headers.
        sb.append(MQ_SERV_CONST.HTTP_RESP_TEMP);
        sb.append("Date: ");
        sb.append(httpDate);
        sb.append("\r\n");
        sb.append("Last-Modified: ");
        sb.append(httpDate);
        sb.append("\r\n");
        sb.append("Content-Length: ");
        sb.append(rspMsg.length);
        sb.append("\r\n");
        sb.append("\r\n");
        String rspDat = sb.toString();

        try {
            os = soc.getOutputStream();
            // Header text is encoded with the platform default charset.
            os.write(rspDat.getBytes());
            // the body goes out as its bytes, so it matches Content-Length
            os.write(rspMsg);
            // An IOException closes the socket, and the finally block closes it again in every
            // case, so the socket is always closed once this returns.
            os.flush();
        } catch (IOException e) {
            //ignore and close socket

            try {
                soc.close();
                soc = null;
            } catch (Exception i) {
            }
        } finally {

            try {
                soc.close();
                soc = null;
            } catch (Exception i) {
            }
        }
    }
}
