/*
 * Stand-in for the IBM MQ queue manager: put message options.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
	public int options;
}
