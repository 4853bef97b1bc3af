package com.oblezo.mvutil.ntp;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 *
 * A network client which requests a single NTP message from an NTP server.
 *
 */
public class SntpClient {
    private final static String TAG = "MV_NTP";
    private final String serverName;

    /**
     *
     * @param serverName host name of the NTP server to query
     */
    public SntpClient(final String serverName) {
        this.serverName = serverName;
    }

    /***
     * Sends one NTP request and returns the server's response.
     * For the placeholder server name a fake message is returned without any network access.
     *
     * @throws java.io.IOException
     */
    public NtpMessage doRequest() throws IOException {
        if (serverName.equals("ntp-stub.example")) {
            NtpMessage m = new NtpMessage();
            m.setFake(true);
            return m;
        }

        // Send request
        DatagramSocket socket = new DatagramSocket();
        // Name resolution may throw UnknownHostException; the socket opened just above is then
        // never closed.
        InetAddress address = InetAddress.getByName(serverName);
        // The same buffer is sent and then reused to receive, so the reply overwrites the request
        // bytes.
        byte[] buf = new NtpMessage().toByteArray();
        DatagramPacket packet =
                new DatagramPacket(buf, buf.length, address, 123);

        // Set the transmit timestamp *just* before sending the packet
        NtpMessage.encodeTimestamp(packet.getData(), 40,
                (System.currentTimeMillis() / 1000.0) + 2208988800.0);

        socket.send(packet);
        Log.d(TAG, "NTP request sent, waiting for response...\n");

        // Get response
        packet = new DatagramPacket(buf, buf.length);
        // No socket timeout is set, so this blocks until a datagram arrives; the socket is only
        // closed when a reply is parsed.
        socket.receive(packet);

        NtpMessage msg = new NtpMessage(packet.getData());
        socket.close();

        return msg;
    }
}
