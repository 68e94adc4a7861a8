/*
 * Stand-in for the IBM MQ queue manager: a failed call's completion and reason codes.
 */
package com.ibm.mq;

public class MQException extends Exception {
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("completion code " + completionCode + ", reason " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}

	public int getCompCode() {
		return completionCode;
	}

	public int getReason() {
		return reasonCode;
	}
}
