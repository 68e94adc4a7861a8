/*
 * Writes settings text to a temp file and reads it through MqCfg. Option lists are
 * semicolon-separated integers, and an empty or missing list reads as null. Unset values take
 * defaults, and a non-numeric option throws during the read.
 */
package com.braledex.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** How the MQ settings files are read. */
public class MqCfgTest {

	static MqCfg cfg(String text) throws Exception {
		File f = File.createTempFile("mqprop", "");
		Files.write(f.toPath(), text.getBytes());
		return new MqCfg(f.getPath());
	}

	@Test
	public void optionListsSplitOnSemicolonsAndAreNullWhenUnset() throws Exception {
		// 1;4;8192 splits into three ints in their written order.
		MqCfg c = cfg("MQ_MSG_OPTION=1;4;8192\nMQ_QUEUE_OPTION=16\n");
		assertArrayEquals(new int[] { 1, 4, 8192 }, c.getMsgOption());
		assertArrayEquals(new int[] { 16 }, c.getQueueOption());

		MqCfg empty = cfg("MQ_MSG_OPTION=\n");
		assertNull(empty.getMsgOption());
		assertNull(empty.getQueueOption());
		// The echo period falls back to 30000 when it is unset.
		assertEquals(30000, empty.getEchoPeriod());
		assertNull(empty.getListenDtaq());
	}

	@Test(expected = NumberFormatException.class)
	public void aNonNumericOptionFailsTheRead() throws Exception {
		// WAIT fails integer parsing, and the exception escapes the MqCfg constructor.
		cfg("MQ_MSG_OPTION=1;WAIT\n");
	}
}
