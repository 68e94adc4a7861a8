/*
 * Holds one entry for the database: private copies of a fixed-layout header (dspMsg), a response
 * body and an id, plus fields parsed out of the header at fixed byte offsets. Parsing happens in
 * parseDsp whenever a header is set, in the constructor or in setDsp, so the fields always match
 * the last header accepted. The creation time is stored as timestamp; CmEntryWorker later derives
 * the response and log date/time fields from it, replacing the log values parsed from the header.
 * Most other fields are read-only once parsed.
 */
package com.braledex.db.cm;

public class CmID {
	byte[] cid;
	byte[] dspMsg=null;
	byte[] rspMsg=null;
	long timestamp=0;
	int afsRespCodePos = -1;
	int date_logd;
	int time_logd;
	int tims_logd;
	int remote_port;
	int ref_reqs;
	int ref_node;
	int httl_seq;
	int httl_bsdt;
	int date_resp;
	int time_resp;
	int entry_size;
	long timeout_tm;
	String remote_ip;
	String ref_conn;
	String host_sid;
	String host_did;
	String host_txcd;
	String ph_webservice;
	String httl_tlid;
	String msg_cnd;
	String server_name;
	String thread_type;
	String thread_name;
	String entry_type;
	byte[] afsAmt;
	byte[] afsDesc;

	final String codepage = "ASCII";

	/**
	 * All three arrays and the three strings must be non-null; the header is parsed before the
	 * body and id are copied, so a bad header makes the constructor throw.
	 */
	public CmID(byte[] bdspMsg, byte[] brspMsg, byte[] bcid, String threadType, String threadNam, String etryTyp)
	{
		// copy dspMsg
		this.dspMsg = new byte[bdspMsg.length];
		System.arraycopy(bdspMsg, 0, this.dspMsg, 0, bdspMsg.length);
		parseDsp(); //parse dspMsg

		// copy rspMsg
		this.rspMsg = new byte[brspMsg.length];
		System.arraycopy(brspMsg, 0, this.rspMsg, 0, brspMsg.length);

		// copy cid
		this.cid = new byte[bcid.length];
		System.arraycopy(bcid, 0, this.cid, 0, bcid.length);

		this.thread_type = new String(threadType);
		this.thread_name = new String(threadNam);
		this.entry_type = new String(etryTyp);
		// Captured after parsing; setTime can replace it before CmEntryWorker derives the
		// date/time fields from it.
		this.timestamp = System.currentTimeMillis();		
	}

	public void setDsp(byte[] bdsp){
		// A null or empty header is ignored, keeping the previous header and its parsed fields.
		if(bdsp != null && bdsp.length > 0){
			this.dspMsg = new byte[bdsp.length];
			System.arraycopy(bdsp, 0, this.dspMsg, 0, bdsp.length);
			parseDsp();
		}
	}

	/**
	 * Reads fixed positions, the farthest being bytes 304 to 308, so the header must be at least
	 * 309 bytes or arraycopy throws ArrayIndexOutOfBoundsException. Numeric fields are trimmed and
	 * parsed, so a blank or non-numeric one throws NumberFormatException and fields set before it
	 * keep their new values.
	 */
	private void parseDsp()
	{
		byte[] bdateLog = new byte[8];
		byte[] btimeLog = new byte[6];
		byte[] btisLog = new byte[3];
		//ge_add_info
		byte[] brmtIp = new byte[45];
		byte[] brmtPort = new byte[5];
		byte[] brefConn= new byte[12];
		byte[] brefReq= new byte[2];
		byte[] brefNod= new byte[2];
		byte[] bsid = new byte[10];
		byte[] bdid = new byte[10];
		byte[] btrcd = new byte[10];
		byte[] bwebService = new byte[30];
		byte[] btoTime = new byte[13];
		byte[] bhtSeq = new byte[9];
		byte[] bhtTlid = new byte[10];
		byte[] bhtBsdt = new byte[6];
		byte[] bservName = new byte[30];
		byte[] bAfsRespCodePos = new byte[3];
		byte[] bAfsAmt = new byte[18];
		byte[] bAfsDesc = new byte[40];

		System.arraycopy(this.dspMsg, 233, bdateLog, 0, bdateLog.length);	//8
		System.arraycopy(this.dspMsg, 241, btimeLog, 0, btimeLog.length);	//6
		System.arraycopy(this.dspMsg, 247, btisLog, 0 , btisLog.length);	//3
		System.arraycopy(this.dspMsg, 0, brmtIp, 0 , brmtIp.length);
		System.arraycopy(this.dspMsg, 45, brmtPort, 0 , brmtPort.length);
		System.arraycopy(this.dspMsg, 92, brefConn, 0 , brefConn.length);
		System.arraycopy(this.dspMsg, 104, brefReq, 0 , brefReq.length);
		System.arraycopy(this.dspMsg, 106, brefNod, 0 , brefNod.length);
		System.arraycopy(this.dspMsg, 72, bsid, 0, bsid.length);
		System.arraycopy(this.dspMsg, 82, bdid, 0, bdid.length);
		// The transaction code is stitched from two 5-byte pieces, bytes 50 to 54 followed by
		// bytes 304 to 308.
		System.arraycopy(this.dspMsg, 50, btrcd, 0, 5);
		System.arraycopy(this.dspMsg, 304, btrcd, 5, 5);
		System.arraycopy(this.dspMsg, 108, bwebService, 0, bwebService.length);
		System.arraycopy(this.dspMsg, 138, btoTime, 0, btoTime.length);
		System.arraycopy(this.dspMsg, 181, bhtSeq, 0, bhtSeq.length);
		System.arraycopy(this.dspMsg, 190, bhtTlid, 0, bhtTlid.length);
		System.arraycopy(this.dspMsg, 200, bhtBsdt, 0, bhtBsdt.length);
		System.arraycopy(this.dspMsg, 250, bservName, 0, bservName.length);
		System.arraycopy(this.dspMsg, 206, bAfsRespCodePos, 0, bAfsRespCodePos.length);
		System.arraycopy(this.dspMsg, 286, bAfsAmt, 0, bAfsAmt.length);
		// The 40-byte description is assembled from three separate ranges, 10 + 24 + 6 bytes, in
		// this order.
		System.arraycopy(this.dspMsg, 62, bAfsDesc, 0, 10);		//get first 10 bytes index 62 
		System.arraycopy(this.dspMsg, 209, bAfsDesc, 10, 24);	//get 24 bytes starting index 209
		System.arraycopy(this.dspMsg, 280, bAfsDesc, 34, 6);	//get last 6 bytes

		// new String(byte[]) decodes with the platform default charset and trim removes the space
		// padding before parsing.
		this.date_logd = Integer.parseInt(new String(bdateLog).trim());
		this.time_logd = Integer.parseInt(new String(btimeLog).trim());
		this.tims_logd = Integer.parseInt(new String(btisLog).trim());
		//ge_add_info
		this.remote_ip = new String(brmtIp).trim();
		this.remote_port = Integer.parseInt(new String(brmtPort).trim());
		this.ref_conn = new String(brefConn).trim();
		this.ref_reqs = Integer.parseInt(new String(brefReq).trim());
		this.ref_node = Integer.parseInt(new String(brefNod).trim());
		this.host_sid = new String(bsid).trim();
		this.host_did = new String(bdid).trim();
		this.host_txcd = new String(btrcd).trim();
		this.ph_webservice = new String(bwebService).trim();
		this.timeout_tm = Long.parseLong(new String(btoTime).trim());
		this.httl_seq = Integer.parseInt(new String(bhtSeq).trim());
		this.httl_tlid = new String(bhtTlid).trim();
		this.httl_bsdt = Integer.parseInt(new String(bhtBsdt).trim());
		this.server_name = new String(bservName).trim();
		this.afsRespCodePos = Integer.parseInt(new String(bAfsRespCodePos).trim());

		// Kept as raw bytes rather than strings, so any padding stays in place.
		this.afsAmt = new byte[bAfsAmt.length];
		this.afsDesc = new byte[bAfsDesc.length];
		System.arraycopy(bAfsAmt, 0, this.afsAmt, 0, this.afsAmt.length);
		System.arraycopy(bAfsDesc, 0, this.afsDesc, 0, this.afsDesc.length);
	}

	public void setTime(long time) {
		this.timestamp = time;
	}

	public void setCid(byte[] bcid) {
		this.cid = new byte[bcid.length];
		// The id must be non-null; a copy is stored, so later changes to the caller's array do not
		// affect this entry.
		System.arraycopy(bcid, 0 , this.cid, 0 , bcid.length);
	}


	public void setRsp(byte[] brsp) {
		this.rspMsg = new byte[brsp.length];
		// The body must be non-null; the caller's array is copied, not kept.
		System.arraycopy(brsp, 0 , this.rspMsg, 0 , brsp.length);
	}

	/**
	 * @return the cid
	 */
	public byte[] getCid() {
		// Returns the stored array itself, so a caller that modifies it changes this entry.
		return cid;
	}

	/**
	 * @return the dspHdr
	 */
	public byte[] getDspHdr() {
		// Returns the stored header array, not a copy, and the fields parsed from it are not
		// refreshed if it is modified.
		return dspMsg;
	}

	/**
	 * @return the respData
	 */
	public byte[] getRespData() {
		// Builds a new array with the header followed by the body, e.g. a 320-byte header and a
		// 100-byte body give 420 bytes.
		byte[] n = new byte[this.dspMsg.length + rspMsg.length];
		System.arraycopy(this.dspMsg, 0, n, 0, this.dspMsg.length);
		System.arraycopy(this.rspMsg, 0, n, this.dspMsg.length, this.rspMsg.length);
		return n;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		// Same value as getTimestamp; the database dates and times are derived from it.
		return timestamp;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public int getDate_logd() {
		return date_logd;
	}

	public int getTime_logd() {
		return time_logd;
	}

	public int getTims_logd() {
		return tims_logd;
	}

	public int getRemote_port() {
		return remote_port;
	}

	public int getRef_reqs() {
		return ref_reqs;
	}

	public int getRef_node() {
		return ref_node;
	}

	public int getHttl_seq() {
		return httl_seq;
	}

	public int getHttl_bsdt() {
		return httl_bsdt;
	}

	public int getDate_resp() {
		return date_resp;
	}

	public int getTime_resp() {
		return time_resp;
	}

	public String getThread_type() {
		return thread_type;
	}

	public String getThread_name() {
		return thread_name;
	}

	public String getEntry_type() {
		return entry_type;
	}

	public int getEntry_size() {
		return entry_size;
	}

	public long getTimeout_tm() {
		return timeout_tm;
	}

	public String getRemote_ip() {
		return remote_ip;
	}

	public String getRef_conn() {
		return ref_conn;
	}

	public String getHost_sid() {
		return host_sid;
	}

	public String getHost_did() {
		return host_did;
	}

	public String getHost_txcd() {
		return host_txcd;
	}

	public String getPh_webservice() {
		return ph_webservice;
	}

	public String getHttl_tlid() {
		return httl_tlid;
	}

	public String getMsg_cnd() {
		return msg_cnd;
	}

	public String getServer_name() {
		return server_name;
	}

	public String getCodepage() {
		return codepage;
	}

	public void setDate_resp(int dt) {
		this.date_resp = dt;
	}

	public void setTime_resp(int tm) {
		this.time_resp = tm;
	}

	public void setMsg_cnd(String cnd) {
		this.msg_cnd = cnd;
	}

	public void setDate_logd(int ldate) {
		this.date_logd = ldate;
	}

	public void setTime_logd(int ltime) {
		this.time_logd = ltime;
	}

	public void setTims_logd(int ltims) {
		this.tims_logd = ltims;
	}

}
