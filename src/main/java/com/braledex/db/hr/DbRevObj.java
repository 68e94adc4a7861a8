/*
 * Mutable record for one transaction row: a connection reference, request and node numbers, host
 * session and transaction codes, and message status and condition, plus an optional raw request
 * payload. HrRevChecker gets arrays of these from its query executor's search and hands them back
 * for update.
 */
package com.braledex.db.hr;

public class DbRevObj {

	String ref_conn;
	String host_sid;
	String host_txcd;
	String msg_sts;
	String msg_cnd;
	
	int ref_reqs;
	int ref_node;
	
	/**
	 * Left null by the constructor until setReqDat is called; the getter and setter pass the array
	 * reference itself, so both sides share one array.
	 */
	byte[] reqDat;
	
	public DbRevObj(String ref_conn, int ref_reqs, int ref_node, 
			String host_sid, String host_txcd, String msg_sts, String msg_cnd) {
		this.ref_conn = ref_conn;
		this.ref_reqs = ref_reqs;
		this.ref_node = ref_node;
		this.host_sid = host_sid;
		this.host_txcd = host_txcd;
		this.msg_sts = msg_sts;
		this.msg_cnd = msg_cnd;
	}

	public String getRef_conn() {
		return ref_conn;
	}

	public void setRef_conn(String ref_conn) {
		this.ref_conn = ref_conn;
	}

	public String getHost_sid() {
		return host_sid;
	}

	public void setHost_sid(String host_sid) {
		this.host_sid = host_sid;
	}

	public String getHost_txcd() {
		return host_txcd;
	}

	public void setHost_txcd(String host_txcd) {
		this.host_txcd = host_txcd;
	}

	public String getMsg_sts() {
		return msg_sts;
	}

	public void setMsg_sts(String msg_sts) {
		this.msg_sts = msg_sts;
	}

	public String getMsg_cnd() {
		return msg_cnd;
	}

	public void setMsg_cnd(String msg_cnd) {
		this.msg_cnd = msg_cnd;
	}

	public int getRef_reqs() {
		return ref_reqs;
	}

	public void setRef_reqs(int ref_reqs) {
		this.ref_reqs = ref_reqs;
	}

	public int getRef_node() {
		return ref_node;
	}

	public void setRef_node(int ref_node) {
		this.ref_node = ref_node;
	}

	public byte[] getReqDat() {
		return reqDat;
	}

	public void setReqDat(byte[] reqDat) {
		this.reqDat = reqDat;
	}	
}
