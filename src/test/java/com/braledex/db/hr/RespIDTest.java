/*
 * Checks RespID's status and bill reversal output on headers built by ServiceFixture, with a fixed
 * CID and the two numbers the helper keeps constant.
 */
package com.braledex.db.hr;

import static com.braledex.ServiceFixture.header;
import static org.junit.Assert.assertEquals;

import com.braledex.ServiceFixture;

import org.junit.Test;

/** The HR row status and the reversal messages built from a stored request and reply. */
public class RespIDTest {

	static RespID resp(byte[] dsp, String reply) {
		return new RespID(dsp, reply.getBytes(), "CID".getBytes(), 3, 0);
	}

	@Test
	public void statusIsAaOnlyWithCode00AtTheHeadersOneBasedPosition() {
		byte[] dsp = header("AF1600", "IBK", "CONN");
		// 0210ABCDEF00 has 00 at one-based positions 11 and 12, so AA; 0210ABCDE00X has 0X there,
		// so AB.
		assertEquals("AA", resp(dsp, "0210ABCDEF00rest").getMsg_sts());
		assertEquals("AB", resp(dsp, "0210ABCDE00Xrest").getMsg_sts());
		// The field at offset 206 holds that position: changing 011 to 001 moves the check to the
		// reply's start, where 00nothing has 00.
		ServiceFixture.put(dsp, 206, "001");
		assertEquals("AA", resp(dsp, "00nothing").getMsg_sts());
	}

	@Test
	public void billReversalLayout() {
		StringBuilder reply = new StringBuilder();
		// 60 letters cycling from A to Z, so each slice in the expected layout can be told apart.
		for (int i = 0; i < 60; i++) {
			reply.append((char) ('A' + i % 26));
		}
		byte[] rev = resp(header("AF0150", "XYZ", "CONN"), reply.toString()).getBillReversal();

		String r = reply.toString();
		// Reply chars 0-2, then 1200 in place of chars 3-6, then 7-22, then 57-58, then the
		// header's field at offset 286, then 23-56. After these come the description fields from
		// offsets 62, 209 and 280, at their widths of 10, 24 and 6.
		assertEquals(r.substring(0, 3) + "1200" + r.substring(7, 23) + r.substring(57, 59) + "000000000000012345"
				+ r.substring(23, 57) + "DESC1     DESC2                   DESC3 ", new String(rev));
	}
}
