/*
 * Forwards RTP packets that the engine sends to local port engineSendPort on to the remote host's
 * RTP port for one channel, mirroring RTCPSenderTask with a 4096-byte buffer. stop() sets
 * interrupt and closes the listening socket, whose blocked receive then throws and ends the
 * thread; no failure here closes the application.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

public class RTPSenderTask implements Runnable {

	private volatile boolean interrupt = false;
	
	private static final String TAG = "RTPSenderTask";
	
	private final int channel;
	
	private DatagramSocket receiveSocket;

	public void stop()
	{
		Log.d(TAG, "RTP send task is interrupted");
		interrupt = true;
		DatagramSocket socket = receiveSocket;
		if (socket != null)
			socket.close();
	}
	
	public RTPSenderTask(int channel) {
		this.channel = channel;
	}
	
	@Override
	public void run() 
	{
		Log.d(TAG, "RTP send task is started");
		
		interrupt = false;
		
		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		if (info == null || !info.useCustomSocket) 
		{
			Log.d(TAG, "info is null or custom socket is not set");
			return;
		}
		
		try
		{
			Log.d(TAG, "creating receiver socket on " + Inet4Address.getLocalHost() + ":" + info.engineSendPort);
			// With remoteRTPPort 6000 this binds 5990. A bind failure leaves receiveSocket null,
			// so the first receive throws and the thread returns.
			receiveSocket = new DatagramSocket(info.engineSendPort);

		} catch (Exception ex) {
			Log.d(TAG, "oops: " + ex.getMessage());
		}
		
		byte buffer[] = new byte[4096];
	
		while (true)
		{
			// These checks run only between packets, never during a blocked receive.
			if (Thread.currentThread().isInterrupted())
				break;
			
			if (interrupt)
				break;
			
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);

			try
			{
				// Forward the engine's RTP packet to the remote side
				receiveSocket.receive(p);
				// Sent through senderRTPSocket, which is connected to the same remote host and
				// port; the name is resolved again for every packet.
				p.setAddress(InetAddress.getByName(info.remoteRTPHost));
				p.setPort(info.remoteRTPPort);
				info.senderRTPSocket.send(p);
			}
			catch (IOException ex) 
			{
				Log.d(TAG, "oops, io exception: " + ex.getMessage());
				return;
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
		
		// Reached only when a flag check broke the loop; every other exit returns earlier.
		Log.d(TAG, "interrupt = " + interrupt);
		Log.d(TAG, "Thread.currentThread().isInterrupted() = " + Thread.currentThread().isInterrupted());
	}
}
