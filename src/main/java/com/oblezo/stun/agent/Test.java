/*
 * Manually exercises STUNClient: local and server addresses and ports come from system properties
 * with defaults, one bind request is sent and the callback prints the response or timeout. The
 * main thread then sleeps 100 seconds so a response or timeout can arrive before the JVM exits.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.STUNMessage;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Test {

	public static void main(String args[]) throws Throwable {
		STUNClientCallback callback = new STUNClientCallback() {
			@Override
			public void response(STUNMessage msg, Object cookie) {
				System.out.println("response "+msg.toString());
			}
			
			@Override
			public void responseTimeout(Object cookie) {
				System.out.println("response timeout");
			}
		};
		
		// the addresses and ports can be set by system properties (stun.test.local, stun.test.local.port,
		// stun.test.server, stun.test.server.port)
		InetAddress localAddr = InetAddress.getByName(System.getProperty("stun.test.local", "172.30.241.85")) ;
		InetAddress remoteAddr = InetAddress.getByName(System.getProperty("stun.test.server", "203.0.113.4")) ;
		
		System.out.println("start sending");
		STUNClient client = new STUNClient(localAddr, Integer.getInteger("stun.test.local.port", 10000), remoteAddr,
				Integer.getInteger("stun.test.server.port", 3478), callback, 10*1000,null);
		client.sendBindRequest(true);
		
		Thread.sleep(100000);
	}
	
	/**
	 * Shared pool of ten threads; terminated() only queues doTerminated() on it and returns at
	 * once.
	 */
	static ExecutorService executorService = Executors.newFixedThreadPool(10);
	
	void terminated(final int sessionID , final int errorCode)
	{
		Runnable task = new Runnable(){
			@Override
			public void run(){
				doTerminated(sessionID, errorCode);
			}
		};
		executorService.execute(task);
	}
	
	void doTerminated(int sessionID , int errorCode)
	{
		
	}
}
