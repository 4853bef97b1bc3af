package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class for handling m=... data
 *
 */
public class MediaAnnouncement implements Cloneable {
  
	/**
	 * Formats keep insertion order; toString writes them in this order after the transport.
	 */
	ArrayList<String> formats = new ArrayList<String>(); //holds formats as string
  	String mediaType, //type of media (audio, video..)
		   transport; //transport protocol (RTP,udp...)
  	/**
  	 * -1 is the "absent" sentinel; check requires port to be set and toString omits "/n" when
  	 * numberOfPorts is -1.
  	 */
  	int port = -1, //port number (not port address!)
		numberOfPorts = -1; //number of ports associated with this media

	/**
	 * Creates empty MediaAnnouncement
	 */
	public MediaAnnouncement() {
	};
	
	/**
	 * Creates new MediaAnnouncement with given values
	 * @param mType - media type (audio, video, ...)
	 * @param mPort - port number
	 * @param numberOfPorts - number Of Ports associated with this media
	 * @param mTransport - transport protocol on media data
	 * @param mFormats - media format, types may be specific to each media-type,
	 * for RFC3551 defined audio and video format string as number (48, 8 ...)
	 */
	public MediaAnnouncement(String mType,int mPort, int numberOfPorts, String mTransport, String[] mFormats) {
	   this.setMediaType(mType);
	   this.setPort(mPort);
	   this.setPortNumber(numberOfPorts);
	   this.setTransport(mTransport);
	   this.addFormats(mFormats);
	}
	
	/**
	 * Creates new MediaAnnouncement with given values and non informed formats
	 * @param mType - media type (audio, video, ...)
	 * @param mPort - port number
	 * @param mTransport - transport protocol on media data
	 */
	public MediaAnnouncement(String mType,int mPort, String mTransport) {
		this(mType,mPort, -1, mTransport, null);
	}
	
	/**
	 * Creates new MediaAnnouncement with given values and non informed formats
	 * @param mType - media type (audio, video, ...)
	 * @param mPort - port number
	 * @param numberOfPorts - number Of Ports associated with this media
	 * @param mTransport - transport protocol on media data
	 */
	public MediaAnnouncement(String mType,int mPort, int numberOfPorts, String mTransport) {
		this(mType,mPort, numberOfPorts, mTransport, null);
	}
	
	/**
	 * Creates new MediaAnnouncement with given values
	 * @param mType - media type (audio, video, ...)
	 * @param mPort - port number
	 * @param mTransport - transport protocol on media data
	 * @param mFormats - media format, types may be specific to each media-type,
	 * for RFC3551 defined audio and video format string as number (48, 8 ...)
	 */
	public MediaAnnouncement(String mType,int mPort, String mTransport, String[] mFormats) {
	   this(mType,mPort, -1, mTransport, mFormats);
	}
	
	/**
	 * @return cloned object
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone shares the list, so it is copied to keep the clone's formats separate; the
		// Strings themselves can be shared.
		MediaAnnouncement c = (MediaAnnouncement)super.clone();
		c.formats = (ArrayList<String>)this.formats.clone();
		return c;
	}
	
	/**
	 * @throws SDPException - throw exception when mandatory field isn't defined
	 */
	public void check() throws SDPException {
		if (this.mediaType == null)
			throw new SDPException("MediaAnnouncement: mediaType isn't defined");
		if (this.port == -1)
			throw new SDPException("MediaAnnouncement: port isn't defined");
		if (this.transport == null)
			throw new SDPException("MediaAnnouncement: transport isn't defined");
	}

	/**
	 * clear all strored data
	 */
	public void clear() {
		mediaType = null;
		port = -1;
		numberOfPorts = -1;
		transport = null;
		this.formats.clear();
	}

	/**
	 * Scan string from <p><ul>
	 * <li>'mediaType port transport'</li> for no multiport media or <p>
	 * <li>'mediaType port/number transport' </li> for multiports media <p>
	 * <li>'mediaType port transport formats'</li> for no multiport media or<p>
	 * <li>'mediaType port/number transport formats'</li> for multiports media <p>
	 * @param s String witch holds MediaAnnouncement data
	 * @throws SDPException 
	 */
	public void scan(String s) throws SDPException {
		// Reset first so formats from an earlier scan are not appended to.
		this.clear();
		StringTokenizer st = new StringTokenizer(s, " ", false);
		// At least media, port and transport are needed; any further tokens are formats.
		if (st.countTokens() < 3)
			throw new SDPException("MediaAnnouncement: wrong tokens number in string:\n" + s);
		this.setMediaType(st.nextToken());
		String portStr = st.nextToken();
		String numberValueStr = null;
		// "49170/2" splits into port 49170 and number of ports 2.
		int i = portStr.indexOf('/');
		if (i != -1) {
			numberValueStr = portStr.substring(i + 1);
			portStr = portStr.substring(0, i);
		}
		try {
			this.setPort(Integer.parseInt(portStr));
			// A negative port or count is funnelled into the same catch as a parse failure, giving
			// one error message.
			if ( this.getPort() < 0)
				throw new NumberFormatException();
			if (numberValueStr !=null) {
				this.setPortNumber(Integer.parseInt(numberValueStr));
				if ( this.getPortNumber() < 0)
					throw new NumberFormatException();
			}
		}
		catch (NumberFormatException nfe) {
			throw new SDPException("MediaAnnouncement: wrong port number format in string:\n" + s);
		}
		this.setTransport(st.nextToken());
		while (st.hasMoreTokens())
			this.addFormat(st.nextToken());
	}

	/**
	 * @return string representation of MediaAnnouncement data
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(mediaType);
		buffer.append(' ');
		buffer.append(port);
		if (numberOfPorts != -1) {
			buffer.append('/');
			buffer.append(numberOfPorts);
		}
		buffer.append(' ');
		buffer.append(transport);
		int count = getFormatsNumber();
		for (int i = 0; i < count; i++) {
			buffer.append(' ');
			buffer.append(getFormat(i));
		}
		return buffer.toString();
	}

	/**
	 * @return media type (audio,video,application,data,control or any other)
	 */
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * @return media (first) port number
	 */
	public int getPort() {
		return port;
	}

	/**
	 * used for specifying the number of ports associated with the media
	 * @return media number of ports, or -1 if not defined
	 */
	public int getPortNumber() {
		return numberOfPorts;
	}

	/**
	 * @return used transport protocol (RTP/udp, udp, ...)
	 */
	public String getTransport() {
		return transport;
	}
	
	/**
	 * @return number of format field
	 */
	public int getFormatsNumber() {
		return formats.size();
	}
	
	/**
	 * @return Nth format field
	 */
	public String getFormat(int index) {
		return formats.get(index);
	}

	/**
	 * @param aMediaType - type of media (audio, video)
	 */
	public void setMediaType(String aMediaType) {
		this.mediaType = aMediaType;
	}

	/**
	 * @param aPort - media port number 
	 */
	public void setPort(int aPort) {
		this.port = aPort;
	}
	
	/**
	 * @param n value field after port field (number of ports)
	 */
	public void setPortNumber(int n) {
		this.numberOfPorts = n;
	}

	/**
	 * @param transport - type of transport protocol
	 */
	public void setTransport(String transport) {
		this.transport = transport;
	}

	/**
	 * Add new format field
	 * @param FormatString string with format field number
	 */
	public void addFormat(String FormatString) {
		this.formats.add(FormatString);
	}

	/**
	 * Add new formats field
	 * @param listFormatString array of format field strings (may be null)
	 */
	public void addFormats(String[] listFormatString) {
		// A null array adds nothing, so the constructors without formats can pass null.
		if (listFormatString == null)
			return;
		
		for (int i = 0; i < listFormatString.length; i++) {
			this.addFormat(listFormatString[i]);
		}
	}

	/**
	 * Clear all formats fields
	 */
	public void clearFormats() {
		this.formats.clear();
	}
}
