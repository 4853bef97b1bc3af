package com.ixlator.android.media.auxiliary;

/**
 * Local or remote media endpoint for a line. A new instance has a null host, zero ports and zero
 * type of service until its setters are called.
 */
public class AddressAC {
	//IP address
	private String IPHost = null;
    //RTP port
	private int RTPPort = 0;
    //RTCP port
	private int RTCPPort = 0;					
    //Type of Service
	private byte	Tos = 0;	

    /**
     * Constructor
     */
	public AddressAC() {
		}
    /**
     * Set the IP address
     *
     * @param host
     * 	IP address
     */
    public void	setIPHost(String host)
    {
        // The host is stored as given, with no parsing or null check.
        this.IPHost = host;
    }
    /**
     * Get the IP address
     *
     * @return IP address
     */
    public 	String	getIPHost()
        {return this.IPHost;}
    /**
     * Set the RTP port
     *
     * @param port
     * 	RTP port
     */
    public void	setRTPPort(int port)
    {
        // The port is stored without a range check; zero is the unset default.
        this.RTPPort = port;
    }
    /**
     * Get the RTP port
     *
     * @return RTP port
     */
    public 	int	getRTPPort()
    {return this.RTPPort;}
    /**
     * Set the RTCP port
     *
     * @param port
     * 	RTCP port
     */
    public void	setRTCPPort(int port)
    {
        this.RTCPPort = port;
    }
    /**
     * Get the RTCP port
     *
     * @return RTCP port
     */
    public 	int	getRTCPPort()
    {return this.RTCPPort;}
    /**
     * Set the Type of Service
     *
     * @param tos
     * 	Type of Service
     */
    public void	setTos(byte tos)
    {
        // Type of service is a single signed byte, so values above 127 are stored as negatives.
        this.Tos = tos;
    }
    /**
     * Get the Type of Service
     *
     * @return Type of Service
     */
    public 	byte	getTos()
    {return this.Tos;}   
    
}
