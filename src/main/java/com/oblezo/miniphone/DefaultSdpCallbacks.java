/*
 * Builds and consumes SDP bodies for a Session's offer/answer exchange, using phone-wide settings
 * from Phone.instance(). An offer is built from the session's supported codecs, RTP host and
 * ports. When our offer is answered, or when a remote offer arrives and is answered, negotiation
 * fills the session's using-codec lists and the supported lists are reordered against them. Each
 * built SDP gets a pre-incremented local version, any configured audio ptime, and a STUN note when
 * a mapped RTP address exists, while both negotiation paths record the remote SDP version and
 * whether it changed.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultSdpCallbacks implements SdpCallbacks {

	// ----------------------- CLASS VARS
	static final Logger log = LoggerFactory.getLogger("MfSdpCallbacks");

	/**
	 * Forces the phone's configured audio ptime onto the audio media line. A null SDP or a ptime
	 * of zero or less leaves the SDP unchanged, and an SDP without m=audio is logged rather than
	 * thrown, so callers always go on to write the SDP.
	 */
	private static void setSdpSupportedAudioPTime(SDP sdp) {
		if (sdp == null) {
			return;
		}
		int ptime = Phone.instance().getSupportedAudioPTime();
		if (ptime <= 0) {
			return;
		}
		try {
			int audio = sdp.findMediaDescription("audio");
			if (audio == -1) {
				throw new SDPException("no m=audio");
			}
			MediaDescription md = sdp.getMediaDescription(audio);
			// Removing first keeps a single ptime attribute, which is then placed as the first
			// attribute of the media line.
			md.removeAttribute("ptime");
			md.addAttribute(0, new Attribute("ptime", Integer.toString(ptime)));
		} catch (SDPException e) {
			log.error("error during setting ptime", e);
		}
	}

	// -------------------------implementation of SDPCallbacks
	@Override
	public byte[] buildOffer(final Session session, int index, boolean forFax,
			boolean usingIPv6) throws SDPException {
		// Copied into a new list so adding the video profiles does not change the phone's own
		// audio profile list.
		List<RtpProfile> profiles = new ArrayList<RtpProfile>(Phone.instance().getOfferAudioProfiles());
		if (session.useVideoCodecs) {
			// XXX: implement using list of profiles for audio & video
			profiles.addAll(Phone.instance().getOfferVideoProfiles());
		}
		// Pre-incrementing localSdpVersion gives each offer a higher origin version, e.g. 4
		// becomes 5 before it is written; passing null video codecs leaves video out when the
		// session does not use it.
		SDP sdp = OfferAnswerUtil.buildOfferSdp(
				/* use same IP for all media lines */
				IPv6Utils.toString(session.getRtpHost(usingIPv6, true)), /* rtpHost */
				profiles,
				session.supportedAudioCodecs, session.supportedDtmfCodecs,
				session.getRtpPort(true), session.audioSendReceiveMode,
				session.useVideoCodecs ? session.supportedVideoCodecs : null, session.getRtpPort(false), session.videoSendReceiveMode,
				session.localSdpSession, ++session.localSdpVersion, usingIPv6);
		setSdpSupportedAudioPTime(sdp);

		// XXX: if using STUN, we should write here STUN
		if (session.getMappedRtpAddress(true) != null) {
			sdp.setSessionInfo("STUN mapped address");
		}
		return sdp.write();
	}

	@Override
	public boolean ourOffer_recevedAnswer(final Session session,
			byte[] offerBytes, byte[] answerBytes, int index, boolean forFax)
			throws SDPException {
		SDP ofSdp = new SDP();
		ofSdp.read(offerBytes);
		SDP ansSdp = new SDP();
		ansSdp.read(answerBytes);

		session.saveUsingCodecs();

		long sessionVersion = ansSdp.getOrigin().getSessionVersion();
		// True only when the answer's origin version differs from the stored one, e.g. stored 7
		// and answer 7 gives false; the new value is then kept for the next comparison.
		session.remoteSdpVersionChanged = sessionVersion != session.remoteSdpVersion;
		session.remoteSdpVersion = sessionVersion;

		boolean res = OfferAnswerUtil.useAnswerSdp(ofSdp, ansSdp, null,
				session.usingAudioCodecs, session.usingDtmfCodecs,
				session.usingVideoCodecs);
		// When a mapped RTP address exists, the negotiated codecs are given the phone-wide IPv4
		// local RTP host and the session's local ports instead; DTMF takes the audio port.
		if (session.getMappedRtpAddress(true) != null) {
			// Phone-wide local RTP IP address is used when STUN addresses are
			// used
			String localIP = IPv6Utils
					.toString(Phone.instance().getLocalRtpHost(false));
			/* audio and DTMF share same port */
			int localAudioPort = session.getLocalRtpPort(true);
			int localVideoPort = session.getLocalRtpPort(false);
			OfferAnswerUtil.setLocalAddress(session.usingAudioCodecs, localIP,
					localAudioPort);
			OfferAnswerUtil.setLocalAddress(session.usingDtmfCodecs, localIP,
					localAudioPort);
			OfferAnswerUtil.setLocalAddress(session.usingVideoCodecs, localIP,
					localVideoPort);
		}
		// Send ptime is taken from the matching supported codec, with the phone's
		// ignore-remote-ptime flag passed on to decide how the remote value is treated.
		OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
				session.usingAudioCodecs, session.supportedAudioCodecs, Phone
						.instance().isIgnoreRemotePTime());
		OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
				session.usingVideoCodecs, session.supportedVideoCodecs, Phone
						.instance().isIgnoreRemotePTime());
		OfferAnswerUtil.reorderSupportedCodec(session.supportedAudioCodecs,
				session.usingAudioCodecs);
		OfferAnswerUtil.reorderSupportedCodec(session.supportedDtmfCodecs,
				session.usingDtmfCodecs);
		OfferAnswerUtil.reorderSupportedCodec(session.supportedVideoCodecs,
				session.usingVideoCodecs);
		return res;
	}

	@Override
	public byte[] receivedOffer_buildAnswer(final Session session,
			byte[] offerBytes, int index, boolean forFax, boolean usingIPv6)
			throws SDPException {
		SDP ofSdp = new SDP();
		ofSdp.read(offerBytes);

		session.saveUsingCodecs();

		/* if selected IP does not match with offer */
		if (OfferAnswerUtil.checkOffer(ofSdp, usingIPv6,
				session.supportedAudioCodecs)) {
			log
					.debug("offer SIP " + (usingIPv6 ? "IPv6" : "IPv4")
							+ " can be used to build answer SDP");
		} else {
			/* check if phone has not such IP type */
			if (Phone.instance().getLocalRtpHost(!usingIPv6) == null) {
				log.warn("offer SIP " + (usingIPv6 ? "IPv6" : "IPv4")
						+ " CANNOT BE used to build answer SDP."
						+ " Opposite IP type is not set.");
			} else { /* phone has also opposite IP type defined */
				log.warn("offer SIP " + (usingIPv6 ? "IPv6" : "IPv4")
						+ " CANNOT BE used to build answer SDP");
				/* lets try checking opposite IP type */
				if (OfferAnswerUtil.checkOffer(ofSdp, !usingIPv6,
						session.supportedAudioCodecs)) {
					log.warn("Oposite type: " + (!usingIPv6 ? "IPv6" : "IPv4")
							+ " can be used to build answer SDP."
							+ " So let use it !");
					usingIPv6 = !usingIPv6;
				} else {
					log.warn((!usingIPv6 ? "IPv6" : "IPv4")
							+ " also CANNOT be be used to build answer SDP");
				}
			}
		}

		long sessionVersion = ofSdp.getOrigin().getSessionVersion();
		session.remoteSdpVersionChanged = sessionVersion != session.remoteSdpVersion;
		session.remoteSdpVersion = sessionVersion;
		SDP ansSdp = new SDP();
		// A false result returns null without writing an answer, but by then localSdpVersion has
		// already been incremented and the remote version stored.
		if (!OfferAnswerUtil.buildAnswerSdp(
				ofSdp,
				IPv6Utils.toString(session.getRtpHost(usingIPv6, true)), /* localhost */
				session.supportedAudioCodecs,
				session.supportedDtmfCodecs,
				session.getRtpPort(true), /* local port */
				session.audioSendReceiveMode,
				/* XXX: what about HOLDREQUEST */
				null, /* localCandidates */
				session.useVideoCodecs ? session.supportedVideoCodecs : null, session.getRtpPort(false), session.videoSendReceiveMode,
				/* XXX: what about HOLDREQUEST, hold ? sendonly */
				null, /* localCandidates */
				session.localSdpSession, ++session.localSdpVersion,
				usingIPv6, ansSdp, null, /* profiles */
				session.usingAudioCodecs, session.usingDtmfCodecs, session.usingVideoCodecs)) {
			return null;
		}
		setSdpSupportedAudioPTime(ansSdp);

		// XXX: if using STUN, we should write here STUN
		if (session.getMappedRtpAddress(true) != null) {
			ansSdp.setSessionInfo("STUN mapped address");
		}

		// Same local address rewrite as for a received answer, done after the answer SDP is built.
		if (session.getMappedRtpAddress(true) != null) {
			String localIP = IPv6Utils
					.toString(Phone.instance().getLocalRtpHost(false));
			/* audio and DTMF share same port */
			int localAudioPort = session.getLocalRtpPort(true);
			int localVideoPort = session.getLocalRtpPort(false);
			OfferAnswerUtil.setLocalAddress(session.usingAudioCodecs, localIP,
					localAudioPort);
			OfferAnswerUtil.setLocalAddress(session.usingDtmfCodecs, localIP,
					localAudioPort);
			OfferAnswerUtil.setLocalAddress(session.usingVideoCodecs, localIP,
					localVideoPort);
		}

		// Unlike the path for an answer to our own offer, send ptime is only overridden here when
		// the phone ignores the remote ptime.
		if (Phone.instance().isIgnoreRemotePTime()) {
			OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
					session.usingAudioCodecs, session.supportedAudioCodecs,
					true);
			OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
					session.usingVideoCodecs, session.supportedVideoCodecs,
					true);
		}

		// Here the supported lists are reordered by crypto rather than by codec, against the
		// negotiated lists.
		OfferAnswerUtil.reorderSupportedCrypto(session.supportedAudioCodecs,
				session.usingAudioCodecs);
		OfferAnswerUtil.reorderSupportedCrypto(session.supportedDtmfCodecs,
				session.usingDtmfCodecs);
		OfferAnswerUtil.reorderSupportedCrypto(session.supportedVideoCodecs,
				session.usingVideoCodecs);
		return ansSdp.write();
	}
} // DefaultSdpCallbacks
