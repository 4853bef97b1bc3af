/*
 * Forwards RTCP packets that the engine sends to local port engineSendPort + 1 on to the remote
 * host's RTCP port for one channel. stop() closes the listening socket, so a blocked receive
 * throws and the loop ends.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTCPSenderTask implements Runnable {
	
	private volatile boolean interrupt = false;
	
	private static final String TAG = "RTCPSenderTask";
	
	private DatagramSocket receiveSocket;
	
	private final int channel;

	public void stop()
	{
		Log.d(TAG, "RTP send task is interrupted");
		interrupt = true;
		DatagramSocket socket = receiveSocket;
		if (socket != null)
			socket.close();
	}
	
	public RTCPSenderTask(int channel) {
		this.channel = channel;
	}
	
	@Override
	public void run() {

		interrupt = false;
		
		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		if (info == null || !info.useCustomSocket) 
		{
			Log.d(TAG, "info is null or custom socket is not set");
			return;
		}
		
		Log.d(TAG, "creating receiver socket");
		
		try
		{

			// With engineSendPort 5990 this binds 5991. If binding fails, receiveSocket stays null
			// and the first receive throws, so the thread ends through the catch below.
			receiveSocket = new DatagramSocket(info.engineSendPort + 1);
			

		} catch (Exception ex) {
			Log.d(TAG, "oops: " + ex.getMessage());
		}
		
		while (true)
		{
			
			// Both flags are checked only between packets; a thread blocked in receive is ended by
			// stop() closing receiveSocket.
			if (Thread.currentThread().isInterrupted())
				break;
			
			if (interrupt)
				break;
			
			byte b[] = new byte[1024];
			DatagramPacket p = new DatagramPacket(b, b.length);
			
			try
			{
				// Forward the engine's RTCP packet to the remote side
				receiveSocket.receive(p);
				// The host name is resolved again on every packet, and the port is one above
				// remoteRTPPort.
				p.setAddress(InetAddress.getByName(info.remoteRTPHost));
				p.setPort(info.remoteRTPPort + 1);
				info.senderRTCPSocket.send(p);
			}
			catch (Exception ex)
			{
				Log.d(TAG, "oops, aborting receive thread: " + ex.getMessage());
				return;
			}
			
			// The channel may have been stopped meanwhile, so look it up again
			info = CustomSocketManager.customSocketList.get(channel);
			if (info == null || !info.useCustomSocket)
			{
				Log.d(TAG, "info is null or custom socket is not set, aborting thread");
				return;
			}
		}
	}
}
