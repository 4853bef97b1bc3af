/*
 * Relays one voice channel's RTP and RTCP traffic between a remote host and an audio engine
 * listening on local ports, keeping one CustomSocketInfo per channel in a shared map. startChannel
 * opens two sockets toward the remote side and two toward the engine, stores the entry, then
 * starts four forwarding threads that each look the entry up by channel number. The engine can
 * also send through the callback, which copies each packet out to the remote address. stopChannel
 * deregisters the callback, stops the threads, closes the sockets and removes the entry.
 */
package com.oblezo.android.media.customsocket;

import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.oblezo.android.media.AudioEngineACException;
import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

public class CustomSocketManager 
{
    protected static final String TAG = "CustomSocketManager";
    
    /**
     * Keyed by channel number; every forwarding task re-reads its entry after each packet and
     * exits once the entry is gone or useCustomSocket is false.
     */
    public static ConcurrentHashMap<Integer, CustomSocketInfo> customSocketList = new ConcurrentHashMap<Integer, CustomSocketInfo>();

	/**
	 * Returns null when external sockets are off or any socket fails to open; otherwise returns
	 * the registered entry with its four threads already running.
	 */
	public static CustomSocketInfo startChannel(int channel, String remoteRTPHost, int remoteRTPPort, int localRTPPort, boolean useExternalSockets, boolean useIncomingRtp) throws AudioEngineACException
	{
		if (!useExternalSockets)
		{
			return null;
		}
		else
		{
			CustomSocketInfo info = new CustomSocketInfo();
			info.useCustomSocket = true;
			info.useIncomingRtp = useIncomingRtp;
			info.localRTPPort = localRTPPort;
			
			info.remoteRTPHost = remoteRTPHost;
			info.remoteRTPPort = remoteRTPPort;
			
			// Local ports on which the engine talks to the relay sockets
			info.engineReceivePort = localRTPPort - 10;
			info.engineSendPort = remoteRTPPort - 10;
			
			InetAddress remoteHost = null;
			try {
				// host is a static field shared by all channels and holds the latest channel's remote
				// address; this channel's sends use its own channelHost.
				remoteHost = Inet4Address.getByName(remoteRTPHost);
				host = remoteHost;
			} catch (Exception ex) {
				// If the lookup fails, channelHost stays null and host keeps the previous
				// channel's address.
				Log.d(TAG, "oops: " + ex.getMessage());
			}
			final InetAddress channelHost = remoteHost;
			
			// Stored in info.senderTask; each call looks the entry up again, so after stopChannel
			// removes the channel, later sends are only logged.
			ExternalTransportWrapperCallbackAC callback = new ExternalTransportWrapperCallbackAC() {

				@Override
				public void SendRTCPPacketWrapperCallback(int channel, byte[] packet, int packetSizeInBytes) 
				{

					CustomSocketInfo info = customSocketList.get(channel);
										
					if (info != null && info.useCustomSocket)
					{
						try
						{
							// Copies only the first packetSizeInBytes bytes; a size larger than
							// the array throws, is caught below, and the packet is dropped with a
							// log line.
							byte[] b = new byte[packetSizeInBytes];
							
							for (int i = 0; i<packetSizeInBytes; i++)
							{
								b[i] = packet[i];
							}
							
							DatagramPacket p = new DatagramPacket(b, packetSizeInBytes);
							p.setAddress(channelHost);
							// RTCP goes to the port just above the RTP port, e.g. 6001 when
							// remoteRTPPort is 6000.
							p.setPort(info.remoteRTPPort + 1);
							info.senderRTCPSocket.send(p);
						}
						catch (Throwable ex)
						{
							Log.d(TAG, "oops: " + ex.getMessage());
						}
					}
					else
					{
						Log.d(TAG, "SendRTCPPacketWrapperCallback info is null or no custom socket used/: " + channel);
					}
					
				}

				@Override
				public void SendPacketWrapperCallback(int channel, byte[] packet, int packetSizeInBytes) 
				{
					// Same path as the RTCP callback, but to remoteRTPPort through
					// senderRTPSocket.
					CustomSocketInfo info = customSocketList.get(channel);
					if (info != null && info.useCustomSocket)
					{
						try
						{
							byte[] b = new byte[packetSizeInBytes];
							
							for (int i = 0; i<packetSizeInBytes; i++)
							{
								b[i] = packet[i];
							}
							
							DatagramPacket p = new DatagramPacket(b, packetSizeInBytes);
							p.setAddress(channelHost);
							p.setPort(info.remoteRTPPort);
							info.senderRTPSocket.send(p);
							
							
						}
						catch (Throwable ex)
						{
							Log.d(TAG, "oops: " + ex.getMessage());
						}
					}
					else
					{
						Log.d(TAG, "SendRTPPacketWrapperCallback info is null or no custom socket used/: " + channel);
					}
				}
			};
			
			try 
			{
				// packet and host are static and shared by all channels, so each startChannel call
				// overwrites them.
				packet = new DatagramPacket(new byte[4096], 4096);
				packet.setAddress(host);
				packet.setPort(info.remoteRTPPort);
				
				// Binds localRTPPort and localRTPPort + 1 and connects both sockets, so their
				// receive only delivers datagrams from the remote host's matching port; a port
				// already in use throws here and startChannel returns null.
				info.senderRTPSocket = new DatagramSocket(info.localRTPPort);
				info.senderRTPSocket.connect(channelHost, info.remoteRTPPort);
				info.senderRTCPSocket = new DatagramSocket(info.localRTPPort + 1);
				info.senderRTCPSocket.connect(channelHost, info.remoteRTPPort + 1);
				
				// Engine-side sockets take ephemeral local ports and are connected to this host at
				// engineReceivePort and engineReceivePort + 1.
				info.engineRTPSocket = new DatagramSocket();
				info.engineRTPSocket.connect(InetAddress.getLocalHost(), info.engineReceivePort);
				info.engineRTCPSocket = new DatagramSocket();
				info.engineRTCPSocket.connect(InetAddress.getLocalHost(), info.engineReceivePort + 1);
				
			} catch (Exception e) {
				Log.d(TAG, "oops: " + e.getMessage());
				return null;
			}
			
			info.senderTask = callback;
			info.receiverRTPTask = new RTPReceiverTask(channel);
			info.receiverRTPThread = new Thread(info.receiverRTPTask);
			info.receiverRTCPTask = new RTCPReceiverTask(channel);
			info.receiverRTCPThread = new Thread(info.receiverRTCPTask);
			
			info.senderRTPTask = new RTPSenderTask(channel);
			info.senderRTPThread = new Thread(info.senderRTPTask);
			info.senderRTCPTask = new RTCPSenderTask(channel);
			info.senderRTCPThread = new Thread(info.senderRTCPTask);
			
			// The entry must be in the map before the threads start, because each task's run looks
			// it up by channel and returns at once if it is absent.
			customSocketList.put(channel, info);
			info.receiverRTPThread.start();
			info.receiverRTCPThread.start();
			info.senderRTPThread.start();
			info.senderRTCPThread.start();
			
			return info;
				
			
		}
		
	
	}
	
	/**
	 * Switches whether the receiver tasks pass incoming packets on to the engine; they read the
	 * flag on every packet. Returns 1 on success and -1 when the channel has no custom-socket
	 * entry.
	 */
	public static int setUseIncomingRTP(int channel, boolean useIncomingRtp)
	{
		CustomSocketInfo info = customSocketList.get(channel);
		if (info != null && info.useCustomSocket)
		{
			info.useIncomingRtp = useIncomingRtp;
			customSocketList.put(channel, info);
		}
		else
		{
			Log.d(TAG, "setUseIncomingRTP info is null or not usecustomsocket");
			return -1;
		}
		
		return 1;
	}
	

	/**
	 * When the channel has no entry this only deregisters and logs, so a second call for the same
	 * channel closes nothing twice.
	 */
	public static void stopChannel(int channel) {
		AcmveApi.DeRegisterExternalTransportWrapperCallback(channel);
		
		CustomSocketInfo info = customSocketList.get(channel);
		if (info != null && info.useCustomSocket)
		{
			stopSendSocket(info);
			stopReceiveSocket(info);			
			customSocketList.remove(channel);
		}
		else
		{
			Log.d(TAG, "stopChannel info is null or not usecustomsocket");
		}
	}
	
	public static DatagramPacket packet;
	public static InetAddress host;
	
	/**
	 * stop() on each sender task closes its engine-facing socket, which ends its blocked receive;
	 * closing the remote-facing sockets here also makes the receiver threads' blocked receive
	 * throw.
	 */
	private static void stopSendSocket(CustomSocketInfo info)
    {	
        Log.d(TAG, "Sender RTP thread interrupted");
        info.senderRTPTask.stop();
        info.senderRTPThread.interrupt();
        
        Log.d(TAG, "Sender RTCP thread interrupted");
        info.senderRTCPTask.stop();
        info.senderRTCPThread.interrupt();
        
        info.senderRTPSocket.close();
        info.senderRTCPSocket.close();
    }
    
    /**
     * The receiver threads are woken by the socket closes in stopSendSocket, not by interrupt;
     * only the engine-facing sockets are closed here.
     */
    private static void stopReceiveSocket(CustomSocketInfo info)
    {
        Log.d(TAG, "Receiver RTCP thread interrupted");
        info.receiverRTCPTask.stop();
        info.receiverRTCPThread.interrupt();
        
        Log.d(TAG, "Receiver RTP thread interrupted");
        info.receiverRTPTask.stop();
        info.receiverRTPThread.interrupt();
        
        info.engineRTPSocket.close();
        info.engineRTCPSocket.close();
    }

}
