/*
 * Holds one response record: a fixed-layout dispatcher header (dspMsg), the response body (rspMsg)
 * and a correlation id (cid), plus fields that parseDsp reads from fixed header offsets whenever a
 * header is set. An object is built either from separate parts chosen by the body flag or from one
 * stored blob split at byte 312. Callers then read the parsed fields, the joined bytes from
 * getRespData, or one of two reversal messages assembled from slices of body and header, while
 * getMsg_sts derives the status lazily from a two-byte code in the body.
 */
package com.braledex.db.hr;

public class RespID {

	byte[] cid = null;
	byte[] dspMsg = null;
	byte[] rspMsg = null;
	long timestamp = 0;
	/**
	 * This is the 1-based position of the two-byte status code inside rspMsg, read from the
	 * header; it stays -1 until parseDsp runs.
	 */
	int afsRespCodePos = -1;

	/**
	 * Member variables used in analyzing AFS Response
	 */
	int date_logd, time_logd, tims_logd, remote_port, ref_reqs, ref_node, httl_seq, httl_bsdt, date_resp, time_resp, entry_size;
	long timeout_tm;
	String remote_ip, ref_conn, host_sid, host_did, host_txcd, ph_webservice, httl_tlid, msg_cnd, server_name;
	/**
	 * It starts as "AB" and only getRespStatus switches it to "AA"; nothing switches it back.
	 */
	String msg_sts = "AB";
	byte[] afsAmt, afsDesc;
	final String handler = "AFS", codepage = "ASCII";

	/**
	 * This is the copy flag from the constructor: 1 keeps only the header, 2 only the response,
	 * and 3 both.
	 */
	int body = 0;

	/**
	 * The arrays are copied, so later changes by the caller do not reach this object. bcid must be
	 * non-null, while the other two may be null or empty and are then left null.
	 */
	public RespID(byte[] bdspMsg, byte[] brspMsg, byte[] bcid, int body, long ts){
		if(bdspMsg != null && bdspMsg.length > 0 && (body == 1 || body == 3)){
			dspMsg = new byte[bdspMsg.length];
			System.arraycopy(bdspMsg, 0, dspMsg, 0, bdspMsg.length);

			/**
			 * Parse the fixed-position fields of the dispatcher header
			 */
			parseDsp();
		}

		if(brspMsg != null && brspMsg.length > 0 && (body == 2 || body == 3)){
			rspMsg = new byte[brspMsg.length];
			System.arraycopy(brspMsg, 0, rspMsg, 0, brspMsg.length);
		}

		cid = new byte[bcid.length];
		System.arraycopy(bcid, 0, cid, 0, bcid.length);
		timestamp = ts;

		this.body = body;
	}

	/**
	 * dat must hold at least 312 bytes: the first 312 become the header and the rest, possibly
	 * empty, becomes the response. cid and timestamp stay unset.
	 */
	public RespID(byte[] dat){
		dspMsg = new byte[312];
		rspMsg = new byte[dat.length - dspMsg.length];

		System.arraycopy(dat, 0, dspMsg, 0, dspMsg.length);
		System.arraycopy(dat, dspMsg.length, rspMsg, 0, rspMsg.length);

		parseDsp();
	}

	public void setDsp(byte[] bdsp){
		if(bdsp != null && bdsp.length > 0){
			dspMsg = new byte[bdsp.length];
			System.arraycopy(bdsp, 0, dspMsg, 0, bdsp.length);

			/**
			 * Parse the fixed-position fields of the dispatcher header
			 */
			parseDsp();
		}
	}

	/**
	 * The header must be at least 309 bytes long, which is where the last slice ends (304 + 5).
	 * Each numeric slice must parse after trimming, or a NumberFormatException leaves the fields
	 * partly set.
	 */
	private void parseDsp(){
		byte[] bdateLog = new byte[8], btimeLog = new byte[6], btisLog = new byte[3], brmtIp = new byte[45], brmtPort = new byte[5], brefConn = new byte[12], brefReq = new byte[2], brefNod = new byte[2],
				bsid = new byte[10], bdid = new byte[10], btrcd = new byte[10], bwebService = new byte[30], btoTime = new byte[13], bhtSeq = new byte[9], bhtTlid = new byte[10], bhtBsdt = new byte[6],
				bservName = new byte[30], bAfsRespCodePos = new byte[3],
				bAfsAmt = new byte[18], bAfsDesc = new byte[40];

		System.arraycopy(dspMsg, 233, bdateLog, 0, bdateLog.length);
		System.arraycopy(dspMsg, 241, btimeLog, 0, btimeLog.length);
		System.arraycopy(dspMsg, 247, btisLog, 0, btisLog.length);
		System.arraycopy(dspMsg, 0, brmtIp, 0, brmtIp.length);
		System.arraycopy(dspMsg, 45, brmtPort, 0, brmtPort.length);
		System.arraycopy(dspMsg, 92, brefConn, 0, brefConn.length);
		System.arraycopy(dspMsg, 104, brefReq, 0, brefReq.length);
		System.arraycopy(dspMsg, 106, brefNod, 0, brefNod.length);
		System.arraycopy(dspMsg, 72, bsid, 0, bsid.length);
		System.arraycopy(dspMsg, 82, bdid, 0, bdid.length);
		// The transaction code is joined from two separate slices, 5 bytes at 50 and 5 bytes at
		// 304, into one 10-byte value.
		System.arraycopy(dspMsg, 50, btrcd, 0, 5);
		System.arraycopy(dspMsg, 304, btrcd, 5, 5);
		System.arraycopy(dspMsg, 108, bwebService, 0, bwebService.length);
		System.arraycopy(dspMsg, 138, btoTime, 0, btoTime.length);
		System.arraycopy(dspMsg, 181, bhtSeq, 0, bhtSeq.length);
		System.arraycopy(dspMsg, 190, bhtTlid, 0, bhtTlid.length);
		System.arraycopy(dspMsg, 200, bhtBsdt, 0, bhtBsdt.length);
		System.arraycopy(dspMsg, 250, bservName, 0, bservName.length);
		System.arraycopy(dspMsg, 206, bAfsRespCodePos, 0, bAfsRespCodePos.length);
		System.arraycopy(dspMsg, 286, bAfsAmt, 0, bAfsAmt.length);
		// The 40-byte description is built from three slices of 10, 24 and 6 bytes, taken from
		// offsets 62, 209 and 280.
		System.arraycopy(dspMsg, 62, bAfsDesc, 0, 10);
		System.arraycopy(dspMsg, 209, bAfsDesc, 10, 24);
		System.arraycopy(dspMsg, 280, bAfsDesc, 34, 6);

		date_logd =  Integer.parseInt((new String(bdateLog)).trim());
		time_logd =  Integer.parseInt((new String(btimeLog)).trim());
		tims_logd =  Integer.parseInt((new String(btisLog)).trim());
		remote_ip = ((new String(brmtIp)).trim());
		remote_port = Integer.parseInt((new String(brmtPort)).trim());
		ref_conn = (new String(brefConn)).trim();
		ref_reqs = Integer.parseInt((new String(brefReq)).trim());
		ref_node = Integer.parseInt((new String(brefNod)).trim());
		host_sid = (new String(bsid)).trim();
		host_did = (new String(bdid)).trim();
		host_txcd = (new String(btrcd)).trim();
		ph_webservice = (new String(bwebService)).trim();
		timeout_tm =  Long.parseLong((new String(btoTime)).trim());
		httl_seq =  Integer.parseInt((new String(bhtSeq)).trim());
		httl_tlid = (new String(bhtTlid)).trim();
		httl_bsdt =  Integer.parseInt((new String(bhtBsdt)).trim());
		server_name = (new String(bservName)).trim();
		afsRespCodePos = Integer.parseInt((new String(bAfsRespCodePos)).trim());

		afsAmt = new byte[bAfsAmt.length];
		afsDesc = new byte[bAfsDesc.length];

		System.arraycopy(bAfsAmt, 0, afsAmt, 0, afsAmt.length);
		System.arraycopy(bAfsDesc, 0, afsDesc, 0, afsDesc.length);
	}

	public void setTime(long time){
		timestamp = time;
	}

	public void setCid(byte[] bcid){
		cid = new byte[bcid.length];
		System.arraycopy(bcid, 0, cid, 0, bcid.length);
	}

	public void setRsp(byte[] brsp){
		rspMsg = new byte[brsp.length];
		System.arraycopy(brsp, 0, rspMsg, 0, brsp.length);
	}

	public byte[] getCid(){
		return cid;
	}

	public byte[] getDspHdr(){
		return dspMsg;
	}

	/**
	 * Both arrays must be set, which holds after body 3, after the blob constructor, or after
	 * setDsp plus setRsp; the result is the header bytes followed by the response bytes.
	 */
	public byte[] getRespData(){
		byte[] n = new byte[dspMsg.length + rspMsg.length];

		System.arraycopy(dspMsg, 0, n, 0, dspMsg.length);
		System.arraycopy(rspMsg, 0, n, dspMsg.length, rspMsg.length);

		return n;
	}

	public long getTime(){
		return timestamp;
	}


	public int getBody(){
		return body;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * It compares the two bytes starting at afsRespCodePos - 1 because that position counts from
	 * 1; e.g. position 5 reads rspMsg[4] and rspMsg[5]. A parsed header is needed first.
	 */
	private void getRespStatus(){
		byte[] status = new byte[2];
		if(rspMsg != null && rspMsg.length > 0){
			System.arraycopy(rspMsg, (afsRespCodePos-1), status, 0, status.length);
			if(new String(status).equals("00"))
				msg_sts = "AA";
		}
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

	/**
	 * Reading the status has a side effect: it can first change msg_sts to "AA", so insertHrDb
	 * stores the derived value.
	 */
	public String getMsg_sts() {
		getRespStatus();
		return msg_sts;
	}

	public String getMsg_cnd() {
		return msg_cnd;
	}

	public String getServer_name() {
		return server_name;
	}

	public String getHandler() {
		return handler;
	}

	public String getCodepage() {
		return codepage;
	}

	public void setDate_resp(int dt){
		date_resp = dt;
	}

	public void setTime_resp(int tm){
		time_resp = tm;
	}

	public void setMsg_cnd(String cnd){
		msg_cnd = cnd;
	}

	/**
	 * Builds 108 bytes from rspMsg[0..47), [70..84), [47..70) and [86..92) in that order, then the
	 * 18 amount bytes, so rspMsg must hold at least 92 bytes. The four-byte type code is written
	 * last, over bytes 3 to 6.
	 */
	public byte[] getPaymentReverseal(){
		byte[] revMsg = new byte[108];
		byte[] msgTyp = new byte[]{0x31, 0x36, 0x32, 0x30};

		System.arraycopy(rspMsg, 0, revMsg, 0, 47);
		System.arraycopy(rspMsg, 70, revMsg, 47, 14);
		System.arraycopy(rspMsg, 47, revMsg, (47 + 14), 23);
		System.arraycopy(rspMsg, 86, revMsg, (47 + 14 + 23), 6);
		System.arraycopy(afsAmt, 0, revMsg, (47 + 14 + 23 + 6), afsAmt.length);
		System.arraycopy(msgTyp, 0, revMsg, 3, msgTyp.length);

		return revMsg;
	}

	/**
	 * Builds 117 bytes from rspMsg[0..23), rspMsg[57..59), the 18 header bytes at 286 (the same
	 * bytes as afsAmt), rspMsg[23..57), then the 40 description bytes. rspMsg must hold at least
	 * 59 bytes, and the type code again overwrites bytes 3 to 6.
	 */
	public byte[] getBillReversal(){
		byte[] revMsg = new byte[117];
		byte[] msgTyp = new byte[]{0x31, 0x32, 0x30, 0x30};

		System.arraycopy(rspMsg, 0, revMsg, 0, 23);
		System.arraycopy(rspMsg, 57, revMsg, 23, 2);
		System.arraycopy(dspMsg, (271 + 15), revMsg, (23 + 2), 18);
		System.arraycopy(rspMsg, 23, revMsg, (23 + 2 + 18), 34);
		System.arraycopy(afsDesc, 0, revMsg, (23 + 2 + 18 + 34), afsDesc.length);
		System.arraycopy(msgTyp, 0, revMsg, 3, msgTyp.length);

		return revMsg;
	}
}
