/*
 * Reads Opus parameters from a ';'-separated fmtp string of key=value pairs into public int
 * fields, each starting at -1. Key names are matched exactly, with case, and unknown keys or pairs
 * without exactly one '=' are skipped. -1 stands for absent or unparsable.
 */
package com.oblezo.sdp.util;

/**
 * SDP Opus Fmtp attr params
 *
 */
public class OpusFmtpParam {
	public int maxaveragebitrate = -1;
	public int maxplaybackrate = -1;
	public int stereo = -1;
	public int cbr = -1;
	public int useinbandfec = -1;
	public int usedtx = -1;
	public int sprop_maxcapturerate = -1;
	public int sprop_stereo = -1;
	
	/**
	 * For "minptime=10; useinbandfec=1", useinbandfec becomes 1 and every other field stays -1. A
	 * null string leaves all fields at -1.
	 */
	public OpusFmtpParam(String fmtp) {
		if (null == fmtp) {
			return;
		}
		
		String[] pairs = fmtp.split(";");
		for(int j = 0; j < pairs.length; j++) {
			// Only the whole pair is trimmed. In "stereo= 1" the value " 1" fails parseInt, so
			// stereo stays -1.
			String[] kv = pairs[j].trim().split("=");
			if (2 != kv.length) {
				continue;
			}
			
			String key = kv[0];
			String value = kv[1];
			
			if ("maxplaybackrate".equals(key)) {
				this.maxplaybackrate = atoi(value);
			} else if ("maxaveragebitrate".equals(key)) {
				this.maxaveragebitrate = atoi(value);
			} else if ("stereo".equals(key)) {
				this.stereo = atoi(value);
			} else if ("cbr".equals(key)) {
				this.cbr = atoi(value);
			} else if ("useinbandfec".equals(key)) {
				this.useinbandfec = atoi(value);
			} else if ("usedtx".equals(key)) {
				this.usedtx = atoi(value);
			} else if ("sprop-maxcapturerate".equals(key)) {
				this.sprop_maxcapturerate = atoi(value);
			} else if ("sprop-stereo".equals(key)) {
				this.sprop_stereo = atoi(value);
			}
		}
	}
	
	/**
	 * Returns -1 for anything parseInt rejects, which makes bad text look the same as a missing
	 * key.
	 */
	public int atoi(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Throwable ex) {
			return -1;
		}
	}

	@Override
	public String toString() {
		return "OpusParam [maxplaybackrate=" + maxplaybackrate
				+ ", maxaveragebitrate=" + maxaveragebitrate
				+ ", stereo=" + stereo + ", cbr=" + cbr + ", useinbandfec="
				+ useinbandfec + ", usedtx=" + usedtx + ", sprop_maxcapturerate="
				+ sprop_maxcapturerate + ", sprop_stereo=" + sprop_stereo + "]";
	}
}
