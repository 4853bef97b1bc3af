package com.oblezo.sdp;

import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.List;

/**
 * Static helpers that parse raw SDP bytes to inspect media streams; not instantiable.
 */
public class SDPUtil {

	/**
	 * 根据sdp信息判断是否存在视频流
	 * 
	 * @param sdp
	 * @return
	 * @throws SDPException
	 */
	public static boolean hasVideo(byte[] sdp) throws SDPException {
		// Null or empty input yields false without parsing; otherwise parse errors surface as
		// SDPException.
		if (sdp == null || sdp.length == 0) {
			return false;
		} else {
			SDP parser = new SDP();
			parser.read(sdp);
			int msize = parser.getMediaDescriptionNumber();
			for (int i = 0; i < msize; i++) {
				MediaDescription md = parser.getMediaDescription(i);
				MediaAnnouncement ma = md.getMediaAnnouncement();
				// Matching is case-insensitive, so "VIDEO" counts; port and direction attributes
				// are ignored here.
				if (ma.getMediaType().equalsIgnoreCase("video")) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 根据sdp判断是否存在激活的视频流
	 * 
	 * @param sdp
	 * @return
	 * @throws SDPException
	 */
	public static boolean hasActiveVideo(byte[] sdp) throws SDPException {
		// A null codec list means any non-rejected, non-inactive video stream counts.
		return hasActiveVideo(sdp, null);
	}

	/**
     * Checks for an active video stream; when supportedCodecs is given,
     * the stream must also offer one of those codecs.
     */
    public static boolean hasActiveVideo( byte[] sdp, List<SupportedCodec> supportedCodecs ) throws SDPException {
        if( sdp == null || sdp.length==0) {
            return false;
        }
        SDP parser = new SDP();
        parser.read( sdp );
        int msize = parser.getMediaDescriptionNumber();
        mediaLoop:
        for( int i=0; i<msize; i++ ) {
            MediaDescription md = parser.getMediaDescription( i );
            MediaAnnouncement ma = md.getMediaAnnouncement();
            // Port 0 marks a rejected media stream, so it is never treated as active.
            if( ma.getMediaType().equalsIgnoreCase( "video" ) && ma.getPort() != 0 ) {
                int asize = md.getAttributesNumber();
                for( int j=0; j<asize; j++ ) {
                    // inactive stream, check the next media description
                    if( md.getAttribute( j ).getName().equalsIgnoreCase( HoldAttribute.INACTIVE.getStringValue() ) ) {
                        continue mediaLoop;
                    }
                }
                
                // Without a codec list the first active video stream decides the result.
                if (supportedCodecs == null) {
                    return true;
                }
                
                // Security and AVPF flags come from the transport, so codec matching respects the
                // profile.
                RtpProfile profile = new RtpProfile( ma.getMediaType(), ma.getTransport() );
                boolean secure = profile.isSecure();
                boolean avpf = profile.isAvpf();
                
                int fmtSize = ma.getFormatsNumber();
                for( int k=0; k<fmtSize; k++ ) {
                    String rtpmap = OfferAnswerUtil.searchAttr( md, parser, "rtpmap", ma.getFormat( k ) );
                    SupportedCodec matchedCodec = OfferAnswerUtil.searchSupportedCodec( supportedCodecs, rtpmap, null, secure, avpf );
                    if( matchedCodec == null ) {
                        // This second lookup uses the same arguments as the first, so it finds
                        // nothing the first missed.
                        matchedCodec = OfferAnswerUtil.searchSupportedCodec( supportedCodecs, rtpmap, null, secure, avpf );
                    }
                    // Any single format matching a supported codec is enough; otherwise the next
                    // media description is tried.
                    if( matchedCodec != null ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
	
	private SDPUtil() {
	}

	/**
	 * The "a=inactive", "a=sendonly", "a=recvonly" and "a=sendrecv" SDP
	 * attributes, used with session-level and media-level "a=" lines.
	 * inactive: the media is neither sent nor received. sendonly: the media
	 * will only be sent. recvonly: the media will only be received.
	 * sendrecv: the media will be sent and received (the default).
	 */
	public enum HoldAttribute {
		/**
		 * Each constant's string value is the attribute name as written after "a=".
		 */
		INACTIVE("inactive"), SENDONLY("sendonly"), RECEIVEONLY("recvonly"), SENDRECEIVE(
				"sendrecv");

		private final String stringValue;

		private HoldAttribute(String stringValue) {
			this.stringValue = stringValue;
		}

		public String getStringValue() {
			return stringValue;
		}
	}
}
