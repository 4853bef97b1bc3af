package com.ixlator.android.media.auxiliary;

/**
 * Used for audio codec configuration in setRecvAudioCodecList(int <b>lineID</b>, CodecAC <b>recvCodecList</b>).
 * Example:
 * <div><pre class="prettyprint">
 *  RecvCodecList.setCodecMIME("OPUS");
 *  RecvCodecList.setCodecPt(117);
 *  RecvCodecList.setPtime(20);
 *  setRecvAudioCodecList(lineID, RecvCodecList);
 * </pre></div>
 */
public class CodecAC {

	//Codec mime name e.g. PCMU
	private String codecMIME = null;
	//Codec rtp remote payload
	private int codecPt = 0;
	///Codec packetTime (e.g. 20, 30) 
	private int ptime = 0;
	
    /**
     * Set the Codec Mime name (e.g. PCMU)
     *
     * @param mime
     * 	Mime name	
     */
	public void setCodecMIME(String mime){
		// The name is stored as given; null is the default when this setter is never called.
		codecMIME = mime;
	}
	/**
     * Get the Codec Mime name (e.g. PCMU)
     *
     * @return codec MIME
     */
	public String getCodecMIME(){
		return codecMIME;
	}
	/**
     * Set the codec Payload Type
     *
     * @param pt
     * 	payload type
     *
     */
	public void setCodecPt(int pt){
		// No range check is made; zero is the default value before this setter is called.
		codecPt = pt;
	}
	/**
     * Get the codec Payload Type
     *
     * @return codec Payload Type
     */
	public int getCodecPt(){
		return codecPt;
	}
	/**
     * Set the codec packetTime
     *
     * @param time
     * 	packetTime (e.g. 20, 30) 
     */
	public void setPtime(int time){
		// Packet time as in the class example, such as 20 or 30. Zero is the unset default, and no
		// validation is done here.
		ptime = time;
	}
	/**
     * Get the codec packetTime
     *
     * @return codec packetTime
     */
	public int getPtime(){
		return ptime;
	}
}
