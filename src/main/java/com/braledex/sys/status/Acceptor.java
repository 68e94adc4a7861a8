/*
 * Listens on a TCP port with a non-blocking server channel and a selector, and passes each
 * accepted connection, switched to blocking mode, to a TcpReadQueue for a reader thread. A setup
 * error ends the thread before the loop starts; errors inside the loop are logged and counted, and
 * the finally block closes the server channel and the selector.
 */
package com.braledex.sys.status;

import com.braledex.common.SocketHelper;
import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.implement.Logger;
import com.braledex.sys.queue.TcpReadQueue;
import com.braledex.sys.worker.ThreadChild;
import com.braledex.sys.worker.ThreadParent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class Acceptor extends ThreadChild {
	
	TcpReadQueue tcpReadQ;
	int port;
	
	public Acceptor(ThreadParent tp, String name, TcpReadQueue tcpReadQ, int port) {
		super(tp, name);
		this.tcpReadQ = tcpReadQ;
		this.port = port;
	}
	
	public void run() {
		
		Selector sel = null;
		ServerSocketChannel sschn = null;
		try {
			sschn = ServerSocketChannel.open();
			sel = Selector.open();
			sschn.configureBlocking(false);
			// A null address binds on every local interface; 200 is the backlog of pending
			// connections.
			sschn.bind(new InetSocketAddress((InetAddress)null, this.port), 200);

			sschn.socket().setReuseAddress(true);
			sschn.socket().setSoTimeout(60000);
			sschn.socket().setPerformancePreferences(0, 2, 1);
			sschn.setOption(StandardSocketOptions.SO_REUSEADDR, true);

			sschn.register(sel, SelectionKey.OP_ACCEPT);
		} catch (Exception ex) {
			Logger.logError(new LogMessage(ex));
			// Setting isEnd skips the accept loop, so only the finally block runs.
			this.isEnd = true;
			if (sschn != null) {
				try {
					sschn.close();
					sschn = null;
				} catch (Exception e) {}
			}
		}
		try {
			SocketChannel soc = null;
			int inc = 0;
			int op = 0;
			SelectionKey sk = null;
			Iterator<SelectionKey> ite = null;
			int errCnt = 0;
			while (!this.isEnd) {
				try {
					inc = sel.select();
					if (inc > 0) {
						ite = sel.selectedKeys().iterator();
						while (ite.hasNext()) {
							sk = ite.next();
							// The selector never clears its selected-key set by itself, so without
							// this removal the same key would be handled again on the next pass.
							ite.remove();
							op = sk.readyOps();
							if ((op & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
								soc = sschn.accept();
								soc.configureBlocking(true);
								soc.socket().setSoLinger(true, 1);
								soc.setOption(StandardSocketOptions.SO_LINGER, 1);
								soc.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
								soc.socket().setReuseAddress(true);
								// hand the connection over to the reader queue
								tcpReadQ.enqueue(soc);
								// Cleared because the queue now owns the channel, and the catch
								// below must not close it.
								soc = null;
							}
						}
					}
					errCnt = 0;
				} catch (Exception ex) {
					Logger.logError(new LogMessage(ex));
					// A connection that was accepted but not handed over is closed.
					SocketHelper.closeSocket(soc);
					soc = null;
					// errCnt resets after every clean pass, so endThread is called on the seventh
					// failure in a row, when errCnt is already 6.
					if (errCnt > 5) {
						this.endThread();
					}
					errCnt++;
				}
			}
		} finally {
			if (sschn != null) {
				try {
					sschn.close();
					sschn = null;
				} catch (Exception e) {}
			}
			if (sel != null) {
				try {
					sel.close();
				} catch (Exception e) {}
			}
		}
	}
}
