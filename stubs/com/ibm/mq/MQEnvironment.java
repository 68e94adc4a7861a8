/*
 * Stand-in for the IBM MQ queue manager: the client connection settings. The in-process queue
 * manager needs no connection, so they are only kept.
 */
package com.ibm.mq;

public class MQEnvironment {
	public static String hostname;
	public static int port;
	public static String channel;
	public static String userID;
	public static String password;
	public static int CCSID;
}
