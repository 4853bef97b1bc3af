/*
 * Accepts incoming connections for one listen point. A loop waits in a blocking accept(), switches
 * each new channel to non-blocking mode, wraps it as a TLS or TCP connection depending on the
 * listen point, files it in that transport's connection table and starts reading. pleaseStop sets
 * the stop flag and closes the server channel, so that a waiting accept() fails and the loop can
 * see the flag. A failure with one connection is logged, and the loop goes on.
 */
package com.oblezo.sip.stack.transport;

import java.io.InterruptedIOException;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

public class NioWaitConnectionThread extends Thread {

	NioListenPoint nioListenPoint;
	Logger log;
	
	boolean pleaseStop;
	    	
	NioWaitConnectionThread(Logger log, NioListenPoint nioListenPoint) {
		super("listen " + nioListenPoint.localHost.getHostAddress() + ":" + nioListenPoint.localPort);
		this.log = log;
		this.nioListenPoint = nioListenPoint;
	}
	
	@Override
	public void run() {
		if (log.isDebugEnabled() ) log.debug(getName() + " started");
		SocketChannel newChannel;
		
		while (!pleaseStop) {
			try {
				newChannel = nioListenPoint.serverSocketChannel.accept();
				newChannel.configureBlocking(false);
			} catch (InterruptedIOException e) {
				// period waiting interrupted, check stop flag and try again
				continue;
			} catch (Throwable e) {
				// After pleaseStop closes the channel, accept() throws; that error is logged only
				// when no stop was requested.
				if (!pleaseStop ) log.error(getName(), e);
				continue;
			}

			NioConnection newCon;
			try {
				// registered in the connection table so that responses find the connection
				if (nioListenPoint.tls ) {
					newCon = new NioTlsConnection(newChannel, nioListenPoint);
					// Filing the connection under the peer's TransportInfo lets outgoing sends to
					// that peer find and reuse it.
					TlsTransport.connectionTable.put(newCon.transportInfo, newCon);
				} else {
					newCon = new NioTcpConnection(newChannel, nioListenPoint);
					TcpTransport.connectionTable.put(newCon.transportInfo, newCon);
				}
				
				// start reading from the new connection
				newCon.startRead();
			} catch (Throwable e) {
				log.error("Cannot create incoming connection",  e);
				continue;
			}
		}
		if (log.isDebugEnabled() ) log.debug(getName() + " stopped");
	}
	
	void pleaseStop() {
		pleaseStop = true;
		try {
			nioListenPoint.serverSocketChannel.close();
		} catch (Throwable e1) {
			// do nothing
		}
	}
}
