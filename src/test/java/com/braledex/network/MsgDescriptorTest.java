/*
 * Tests MsgDescriptor's id registry. register gives each request a 22-character correlation id
 * whose sequence wraps after 999. getReference finds and removes the entry for a reply id, even
 * one padded with spaces to 24 bytes. clearList removes and returns the entries older than a live
 * time.
 */
package com.braledex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Correlation ids given to requests, and how replies find them again. */
public class MsgDescriptorTest {

	@Test
	public void idsAreDateMqTimeAndARunningSequenceThatWraps() {
		MsgDescriptor md = new MsgDescriptor();
		byte[] mid = "MID".getBytes();
		String first = new String(md.register(mid, 0, new byte[1], null).getCid());
		assertEquals(22, first.length());
		// Eight digits, MQ, nine digits, then a three-digit sequence starting at 001.
		assertTrue(first, first.matches("\\d{8}MQ\\d{9}001"));
		assertTrue(new String(md.register(mid, 0, new byte[1], null).getCid()).endsWith("002"));
		// Registers sequences 3 to 999, so the next call wraps.
		for (int i = 3; i <= 999; i++) {
			md.register(mid, 0, new byte[1], null);
		}
		// After 999 comes 001, not 000 or 1000.
		assertTrue(new String(md.register(mid, 0, new byte[1], null).getCid()).endsWith("001"));
	}

	@Test
	public void aReplyIdPaddedTo24BytesFindsItsRequestOnce() {
		MsgDescriptor md = new MsgDescriptor();
		MsgID registered = md.register("MID".getBytes(), 0, "HEADER".getBytes(), null);
		byte[] replyCid = Arrays.copyOf(registered.getCid(), 24);
		// Spaces in bytes 22 and 23 pad the id as a 24-byte reply field would.
		Arrays.fill(replyCid, 22, 24, (byte) ' ');

		MsgID found = md.getReference(replyCid);
		assertSame(registered, found);
		assertArrayEquals("HEADER".getBytes(), found.getData());
		// A second lookup finds nothing, so each entry is handed out once.
		assertNull(md.getReference(replyCid));
	}

	@Test
	public void clearListTakesOnlyRequestsOlderThanTheLiveTime() {
		MsgDescriptor md = new MsgDescriptor();
		MsgID old = md.register("A".getBytes(), 0, new byte[1], null);
		MsgID fresh = md.register("B".getBytes(), 0, new byte[1], null);
		old.setTime(1000);
		fresh.setTime(9000);

		// At time 10000 with live time 5000: old (set to 1000) is 9000 ms old and is removed;
		// fresh (set to 9000) is 1000 ms old and stays.
		assertArrayEquals(new MsgID[] { old }, md.clearList(10000, 5000));
		assertNull(md.getReference(old.getCid()));
		assertSame(fresh, md.getReference(fresh.getCid()));
	}
}
