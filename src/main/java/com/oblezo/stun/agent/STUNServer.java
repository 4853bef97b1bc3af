/*
 * Runs a classic STUN responder as four threads, one per UDP socket, built from two IP addresses
 * and two ports. Each instance loops over its own channel: it echoes empty datagrams, parses the
 * rest with STUNMessage and answers binding requests. A CHANGE_REQUEST makes the receiving
 * instance pass the reply to a peer, whose channel sends it, so the client sees it come from
 * another IP, port or both. Peers must be wired before start(), which main does for all four.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.ChangeRequestAttr;
import com.oblezo.stun.message.STUNAttribute;
import com.oblezo.stun.message.STUNMessage;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STUNServer extends Thread {

    private static final Logger log = LoggerFactory.getLogger("STUN");
    
    /**
     * Peers that send the reply when a request asks for a changed IP and port, a changed IP only,
     * or a changed port only; each stays null until its setter is called.
     */
    private STUNServer changeIpPortServer;
    private STUNServer changeIpServer;
    private STUNServer changePortServer;
     
    private OutputStreamWriter osw = new OutputStreamWriter(System.err);
    
    /**
     * Address the channel is bound to; it is reported as SOURCE_ADDRESS in replies this instance
     * sends.
     */
    private InetSocketAddress isa;
    /**
     * Address advertised as CHANGE_ADDRESS in replies to requests this instance receives, even
     * when a peer sends them.
     */
    private InetSocketAddress csa; 
    private DatagramChannel dc;
    
    /**
     * Binding happens here, so a port clash fails at construction; on failure the channel is
     * closed and IllegalStateException is thrown, so no unbound instance is returned.
     */
    public STUNServer(InetSocketAddress xisa, InetSocketAddress xcsa) {
        super("STUN_SERVER_" + xisa.getHostName() + ":" + xisa.getPort());

        log.info("Starting STUN server instance on " + xisa.getHostName() + ":" + xisa.getPort());
        
        isa = xisa;
        csa = xcsa; 
        try {
            dc = DatagramChannel.open();
            dc.socket().bind(isa);
        } catch (IOException e) {
            log.info("Failed binding to the requested IP.", e);
            if (dc != null) {
                try { dc.close(); } catch (IOException ce) { }
            }
            throw new IllegalStateException("Failed binding to the requested IP.", e);
            
        }
    }
    public STUNServer(InetSocketAddress isa) {
        this(isa, isa);
    }
    
    public void setChangeIpPort(STUNServer s) {
        changeIpPortServer = s;
    }
    
    public void setChangeIp(STUNServer s) {
        changeIpServer = s;
    }

    public void setChangePort(STUNServer s) {
        changePortServer = s;
    }

    public void setChangeAddress(InetSocketAddress a) {
        csa = a;
    }

    @Override
    public void run() {
        // One buffer serves every datagram; receive drops bytes beyond its 1024-byte capacity.
        ByteBuffer rcvbuf = ByteBuffer.allocate(1024);
        while (true) {
            try {
                ((Buffer) rcvbuf).clear();
                // clear() frees the whole buffer before receive, and flip() afterwards limits
                // reading to the bytes received.
                InetSocketAddress sa = (InetSocketAddress) dc.receive(rcvbuf);
                ((Buffer) rcvbuf).flip();
                
                // an empty datagram is treated as a ping and echoed back
                if (rcvbuf.remaining() == 0) {
                    sendPingResponse(rcvbuf, sa);
                    continue;
                }

                // Parse and send failures reach the catch below, which logs them and keeps the
                // loop running; message types other than binding request get no reply.
                STUNMessage msg = STUNMessage.parse(rcvbuf);
                
                switch (msg.getType()) {
                 case STUNMessage.BINDING_REQUEST:
                     processBindRequest(msg, sa);
                     break;
                }
            } catch(Exception e) {
                log.error("Failed sending/receiving UDP packets.", e);
            }
        }
    }

    /**
     * After flip the buffer holds exactly the received bytes, so rewinding and sending echoes the
     * same empty datagram to its sender.
     */
    private void sendPingResponse(ByteBuffer rcvbuf, InetSocketAddress sa ) {
        ((Buffer) rcvbuf).rewind();
        
        try {
            dc.send( rcvbuf , sa);
        } catch (IOException e) {
            log.error("Error sending ping response: ignoring...");
        }
    }
    
    private void processBindRequest(STUNMessage msg, InetSocketAddress sa) throws Exception {
        
        // A RESPONSE_ADDRESS attribute redirects the reply; without it the reply goes to the
        // datagram's source.
        AddressAttr attr = (AddressAttr) msg.getAttribute(STUNAttribute.RESPONSE_ADDRESS);
        
        InetSocketAddress responseAddrs = (attr != null) ? attr.getSocketAddress() : sa;

        ChangeRequestAttr cha = (ChangeRequestAttr) msg.getAttribute(STUNAttribute.CHANGE_REQUEST);
        
        STUNServer serv;
        // Example: both flags set on s0 picks changeIpPortServer, which main wires to s3, so the
        // reply leaves from the second IP on port 3479; a CHANGE_REQUEST with neither flag acts
        // like none.
        if (cha != null) {
            if (cha.changeIP() && cha.changePort()) {
                serv = changeIpPortServer;
            } else if (cha.changeIP()) {
                serv = changeIpServer;
            } else if (cha.changePort()) {
                serv = changePortServer;
            } else {
                serv = this;
            }
        } else {
            serv = this;
        }

        log.info("<<<< BINDING REQUEST FROM: " + sa.toString());

        // The chosen server sends on its own channel, but sa (where the request came from) and csa
        // (this instance's change address) come from the receiving instance.
        serv.sendBindingResponse(msg, sa, isa, csa, responseAddrs);
    }

    /**
     * Echoes the request's transaction ID and adds MAPPED_ADDRESS, SOURCE_ADDRESS and
     * CHANGE_ADDRESS in that order; send failures are logged, not thrown.
     */
    void sendBindingResponse(STUNMessage msg, InetSocketAddress sa, InetSocketAddress isa,
                             InetSocketAddress csa, InetSocketAddress ra) throws Exception {
        STUNMessage resp = new STUNMessage(STUNMessage.BINDING_RESPONSE, msg.getTransactionID());

        AddressAttr maa = new AddressAttr(STUNAttribute.MAPPED_ADDRESS , sa);
        // The sender's own bound address, so SOURCE_ADDRESS matches the socket the reply actually
        // leaves from.
        AddressAttr saa = new AddressAttr(STUNAttribute.SOURCE_ADDRESS, this.isa);
        AddressAttr caa = new AddressAttr(STUNAttribute.CHANGE_ADDRESS, csa);

        resp.addAttribute(maa);
        resp.addAttribute(saa);
        resp.addAttribute(caa);
        
        ByteBuffer buf = resp.create();
        
        try {
            dc.send( buf , ra);
            log.info(">>>> BINDING RESPONCE TO: " + ra.toString());
        } catch (Exception e) {
            log.error("Error sending binding response: ", e);
        }
        
    }
    /**
     * @param args the command line arguments
     */
    public static void main (String[] args) throws Exception{
        String strFirstSTUNIP = null, strSecondSTUNIP = null;

        // With fewer than two arguments the IPs come from the stun resource bundle; a missing
        // bundle or key throws, and the catch prints usage and exits with status 1.
        if (args==null || args.length <2) {
            // Try getting the server IPs from the "stun" resource bundle
            ResourceBundle resGlobal;
            try {
                resGlobal = ResourceBundle.getBundle("stun");

                strFirstSTUNIP = resGlobal.getString("first.stun.ip");
                strSecondSTUNIP = resGlobal.getString("second.stun.ip");
                    
                if (strFirstSTUNIP ==  null || strSecondSTUNIP == null) {
                    throw (new Exception()); //will be handled in the next catch block.
                }
            } catch (Exception ey) {
                log.error("Usage: STUNServer firstIP secondIP");
                System.exit(1);
            }
        } else {
            strFirstSTUNIP = args[0];
            strSecondSTUNIP = args[1];
        }

        log.info("Starting STUN server on the following IPs:");
        log.info("1. " + strFirstSTUNIP);
        log.info("2. " + strSecondSTUNIP);

        // Each IP gets ports 3478 and 3479, and every server's change address is the other IP on
        // the other port, e.g. s0 at first:3478 advertises second:3479.
        InetSocketAddress isa0 = new InetSocketAddress(strFirstSTUNIP, 3478);
        InetSocketAddress isa1 = new InetSocketAddress(strFirstSTUNIP, 3479);
        InetSocketAddress isa2 = new InetSocketAddress(strSecondSTUNIP, 3478);
        InetSocketAddress isa3 = new InetSocketAddress(strSecondSTUNIP, 3479);

        STUNServer s0 = new STUNServer(isa0, isa3);
        STUNServer s1 = new STUNServer(isa1, isa2);
        STUNServer s2 = new STUNServer(isa2, isa1);
        STUNServer s3 = new STUNServer(isa3, isa0);
        
        // Same rule for every server: changeIpPort goes to the other IP and port, changeIp to the
        // other IP on the same port, changePort to the same IP on the other port.
        s0.setChangeIpPort(s3);
        s0.setChangeIp(s2);
        s0.setChangePort(s1);

        s1.setChangeIpPort(s2);
        s1.setChangeIp(s3);
        s1.setChangePort(s0);

        s2.setChangeIpPort(s1);
        s2.setChangeIp(s0);
        s2.setChangePort(s3);

        s3.setChangeIpPort(s0);
        s3.setChangeIp(s1);
        s3.setChangePort(s2);
        
        s0.start();
        s1.start();
        s2.start();
        s3.start();
    }
        
}
