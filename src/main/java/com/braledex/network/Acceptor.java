/*
 * Listens on a TCP port and hands each accepted connection to a read queue for other threads to
 * serve. The non-blocking server channel is registered with a selector. The loop waits on select,
 * accepts each ready connection, switches it to blocking mode with linger and keep-alive set, and
 * enqueues it. Repeated failures end the thread, and the channel and selector are closed on exit.
 */
package com.braledex.network;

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
	
	public Acceptor(ThreadParent tp,String name, TcpReadQueue tcpReadQ,int port) {
		super(tp, name);
		this.tcpReadQ=tcpReadQ;
		this.port=port;
	}

	public void run(){
		Selector sel=null;
		ServerSocketChannel sschn=null;
		int inc=0,op=0,errCnt=0;
		SocketChannel soc = null;

		try{
			sschn = ServerSocketChannel.open();
			sel = Selector.open();
			sschn.configureBlocking(false);
		    // Binds to all local addresses with a backlog of 200 pending connections.
		    sschn.bind(new InetSocketAddress((InetAddress)null, port),200);
			sschn.socket().setReuseAddress(true);
			sschn.socket().setSoTimeout(60000);
			sschn.socket().setPerformancePreferences(0, 2, 1);
			sschn.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			sschn.register(sel, sschn.validOps());
		}catch(Exception ex){
			Logger.logError(new LogMessage(ex));
			// A setup failure skips the accept loop; the finally block below still closes the
			// selector.
			isEnd = true;
			if (sschn != null) {try{sschn.close(); sschn=null; } catch (Exception e) {} }
		}
		
		try{
			while(!isEnd){
			     try{
			    	 inc=sel.select();
					 if(inc>0){
						Iterator<SelectionKey> ite = sel.selectedKeys().iterator();
						SelectionKey k = null; 
						while(ite.hasNext()){
							// The selector does not clear its selected set by itself, so each key
							// is removed here to keep it from being handled twice.
							k=ite.next(); ite.remove();
							op=k.readyOps();
							if ((op&SelectionKey.OP_ACCEPT)==SelectionKey.OP_ACCEPT) {
								soc=sschn.accept();
								soc.configureBlocking(true);
								soc.socket().setSoLinger(true, 1);
								soc.setOption(StandardSocketOptions.SO_LINGER,1);
								soc.setOption(StandardSocketOptions.SO_KEEPALIVE,true);
								soc.socket().setReuseAddress(true);
								tcpReadQ.enqueue(soc);
								// Cleared once queued, so the catch block cannot close a socket
								// the queue now owns.
								soc = null;
							} 
						}
					}
					// Any pass without an exception resets the failure count.
					errCnt=0;
			     }catch(Exception ex){
			    	 Logger.logError(new LogMessage(ex));
			    	 // A connection that was accepted but not handed over is closed.
			    	 SocketHelper.closeSocket(soc);
			    	 soc = null;
			    	 // endThread is called on the seventh failure in a row: six failures take
			    	 // errCnt from 0 to 6, and the next one finds 6 > 5.
			    	 if (errCnt>5) {endThread();}
			    	 errCnt++;
			     }
			 }
		}finally {
			if (sschn != null) {try{sschn.close(); sschn=null; } catch (Exception e) {} }
			if (sel != null) {try{sel.close(); } catch (Exception e) {} }
		}
		
	}
}
