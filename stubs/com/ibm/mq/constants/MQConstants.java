/*
 * Stand-in for the IBM MQ queue manager: the names of the codes the stand-in gives, and the
 * default (blank) message format.
 */
package com.ibm.mq.constants;

public abstract class MQConstants {
	public static final String MQFMT_NONE = "        ";

	public static String lookupCompCode(int code) {
		switch (code) {
		case 0: return "MQCC_OK";
		case 1: return "MQCC_WARNING";
		case 2: return "MQCC_FAILED";
		default: return String.valueOf(code);
		}
	}

	public static String lookupReasonCode(int code) {
		switch (code) {
		case 0: return "MQRC_NONE";
		case 2033: return "MQRC_NO_MSG_AVAILABLE";
		default: return String.valueOf(code);
		}
	}
}
