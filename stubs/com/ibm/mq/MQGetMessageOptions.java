/*
 * Stand-in for the IBM MQ queue manager: get message options (waitInterval in ms).
 */
package com.ibm.mq;

public class MQGetMessageOptions {
	public int options;
	public int waitInterval;
}
