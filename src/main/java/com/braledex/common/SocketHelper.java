/*
 * Closes a SocketChannel and then its underlying Socket, doing nothing for null and swallowing any
 * exception either close throws.
 */
package com.braledex.common;

import java.net.Socket;
import java.nio.channels.SocketChannel;

public class SocketHelper {

	public static final void closeSocket(SocketChannel sockChn){
		if(sockChn != null){
			Socket sock = null;
			sock = sockChn.socket();
			if(sock != null){
				try { sock.close(); } catch(Exception e){}
				sock = null;
			}

			try { sockChn.close(); } catch(Exception e){}
			sockChn = null;
		}
	}
}
