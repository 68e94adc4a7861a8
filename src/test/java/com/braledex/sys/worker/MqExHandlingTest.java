/*
 * Pins the action MqExHandling chooses for sample completion and reason code pairs on put, get,
 * connect and close, each compared with the matching action accessor of the same object.
 */
package com.braledex.sys.worker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The action a worker takes for each MQ completion and reason code. */
public class MqExHandlingTest {
	MqExHandling h = new MqExHandling();

	@Test
	public void putActions() {
		assertEquals(h.Ignore(), h.getPutAction(0, 2033));
		// An unlisted reason with completion 2 ends the thread on put and get, while with
		// completion 1 it is only logged.
		assertEquals(h.EndThread(), h.getPutAction(2, 9999));
		assertEquals(h.LogAction(), h.getPutAction(2, 2048));
		assertEquals(h.LogIgnore(), h.getPutAction(2, 2053));
		assertEquals(h.LogIgnore(), h.getPutAction(1, 9999));
		assertEquals(h.EndThread(), h.getPutAction(-1, 0));
		assertEquals(h.Ignore(), h.getPutAction(5, 2009));
	}

	@Test
	public void getActions() {
		assertEquals(h.Ignore(), h.getGetAction(2, 2033));
		assertEquals(h.EndThread(), h.getGetAction(2, 9999));
		assertEquals(h.LogAction(), h.getGetAction(2, 6106));
		assertEquals(h.Ignore(), h.getGetAction(1, 2033));
		assertEquals(h.LogIgnore(), h.getGetAction(1, 9999));
	}

	@Test
	public void connectAndCloseActions() {
		assertEquals(h.IgnoreRetry(), h.getConnAction(1, 2544));
		assertEquals(h.EndThread(), h.getConnAction(2, 2035));
		assertEquals(h.LogAction(), h.getConnAction(2, 2555));
		// Close with completion 0 ends the thread, though put with completion 0 is ignored.
		assertEquals(h.EndThread(), h.getCloseAction(0, 0));
		assertEquals(h.LogAction(), h.getCloseAction(2, 2517));
		assertEquals(h.LogAction(), h.getCloseAction(1, 2458));
	}
}
