/*
 * Stand-in for the IBM i system: its data queues are folders on this machine (see DataQueue), so
 * there is no host to sign on to or connect.
 */
package com.ibm.as400.access;

public class AS400 {
	public static final int DATAQUEUE = 3;

	public AS400() {
	}

	public void setGuiAvailable(boolean available) {
	}

	public void connectService(int service) {
	}

	public void resetAllServices() {
	}
}
