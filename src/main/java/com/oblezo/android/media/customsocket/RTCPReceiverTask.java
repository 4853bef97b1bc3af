/*
 * Forwards RTCP datagrams arriving from the remote side to the engine's RTCP port for one channel,
 * on a thread started by CustomSocketManager.startChannel.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class RTCPReceiverTask implements Runnable {
	
	private final int channel;
	
	private static final String TAG = "RTCPReceiverTask";
	
	private volatile boolean interrupt = false;
	
	public RTCPReceiverTask(int channel) {
		this.channel = channel;
	}
	
	public void stop()
	{
		Log.d(TAG, "RTCP receive task is interrupted");
		interrupt = true;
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
		
		while (true)
		{
			
			if (interrupt)
				break;
			
			// receive cuts any longer datagram down to 1024 bytes.
			byte b[] = new byte[1024];
			DatagramPacket p = new DatagramPacket(b, b.length);
			
			try
			{
				// Blocks with no timeout; closing senderRTCPSocket in stopChannel makes this
				// throw, which ends the thread.
				info.senderRTCPSocket.receive(p);
				
				// When useIncomingRtp is false, packets are still read but dropped.
				if (info.useIncomingRtp)
				{
					// Re-addresses the same packet to the engine's RTCP port, e.g. 4991 when
					// engineReceivePort is 4990.
					p.setPort(info.engineReceivePort + 1);
					p.setAddress(InetAddress.getLocalHost());
					info.engineRTCPSocket.send(p);
				}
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
