/*
 * Forwards RTP media arriving from the remote side to the engine for one channel. Any receive or
 * send failure ends the thread, and when the use_secure_poc_client string resource is true it can
 * also close the application.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public class RTPReceiverTask implements Runnable {
	
	private final int channel;
	
	private static final String TAG = "RTPReceiverTask";
	
	private volatile boolean interrupt = false;
	
	public RTPReceiverTask(int channel) {
		this.channel = channel;
	}
	
	public void stop()
	{
		Log.d(TAG, "RTP receive task is interrupted");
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
		
		final byte buffer[] = new byte[4096];
		
		try
		{
			// After 5 seconds without a datagram, receive throws SocketTimeoutException, an
			// IOException, which ends the loop below; if setting the timeout fails, receive blocks
			// until the socket is closed.
			info.senderRTPSocket.setSoTimeout(5000);
		} catch (SocketException ex) {
			Log.d(TAG, "oops: " + ex.getMessage());
		}
		while (true)
		{
			if (interrupt)
				break;
			
			// The one 4096-byte buffer is reused, since each packet is forwarded before the next
			// receive overwrites it.
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			try
			{
				info.senderRTPSocket.receive(p);
				if (info.useIncomingRtp)
				{
					p.setPort(info.engineReceivePort);
					p.setAddress(InetAddress.getLocalHost());
					info.engineRTPSocket.send(p);
				}
			}
			catch (IOException ex)
			{
				Log.d(TAG, "oops, io exception: " + ex.getMessage());

				// An IOException while stop() has set interrupt counts as shutdown, so the
				// application is not closed; any other exception closes it whenever the resource
				// flag is true.
				if (!interrupt
						&& PicoUtils.getStringBoolean(R.string.use_secure_poc_client))
					LogoutManager.closeApplication(false);
				
				return;
	      
			}
			catch (Exception ex)
			{
				Log.d(TAG, "oops, aborting receive thread: " + ex.getMessage());

				if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client))
					LogoutManager.closeApplication(false);
				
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
