/*
 * Maps each client setting to two string keys: a cms key, used when writing into a
 * CombinedLoginResultWrapper, and a cmms key, used when reading from CMMS API service definitions,
 * resource allocations and login responses. Each constant also carries a flag that the code calls
 * static. The set methods read a value under the cmms key through the matching get overload and
 * store it under the cms key, so callers copy settings from an API response into the wrapper one
 * constant at a time. isService and isResource compare the cmms key against a service or resource
 * type, and getAttribute finds a constant from its cmms key.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

public enum CmsCmmsAttribute {
	// CMS COMPATIBLE ATTRIBUTES (bool flag indictes if this attribute is static of not)
	CALL_SERVICE_TYPE("com.ixlator.cmms.service.call", true),
	CALL_RESOURCE_TYPE("com.ixlator.resource.voip.sbc", true),
	CALL_USERNAME("com.ixlator.cmms.application.call.username", true),
	CALL_AUTHEMTICATION_NAME("com.ixlator.cmms.application.call.authentication.username", true),
	CALL_DOMAIN("com.ixlator.cmms.application.call.domain.name", true),
	CALL_PASSWORD("com.ixlator.cmms.application.call.authentication.password", true),
	CALL_SSW_ADDRESS("com.ixlator.cmms.application.call.ssw.address", true),
	CALL_SSW_PORT("com.ixlator.cmms.application.call.ssw.port", true),
	CALL_SSW_TRANSPORT("com.ixlator.cmms.application.call.transport.type", true),
	CALL_REGISTRATION_EXPIRES("sip.register.expires", true),
	DTMF("dtmf.send.mode", true),
	CONNECTION_POLICY("connection.policy", true),
	UPDATE_VERSION_AVAILABLE("com.ixlator.cmms.version.update.available", true),
	UPDATE_VERSION_NUMBER("com.ixlator.cmms.version.update.number", true),
	UPDATE_VERSION_LINK("com.ixlator.cmms.version.update.link", true),
	UPDATE_VERSION_IS_CRITICAL("com.ixlator.cmms.version.update.critical", true),
	AUTO_STARTUP_MODE("auto.startup.mode", true),
	CHAT_SERVICE_TYPE("com.ixlator.cmms.service.chat", true),
	CHAT_RESOURCE_TYPE("com.ixlator.resource.im", true),
	CHAT_RESOURCE_TYPE_PRIMARY("com.ixlator.allocation.primary.resource", true),
	CHAT_RESOURCE_TYPE_SECONDARY("com.ixlator.allocation.secondary.resource", true),
	CS_RESOURCE_TYPE("com.ixlator.resource.crs", true),
	/**
	 * This key is the same as the one on CHAT_RESOURCE_TYPE_PRIMARY, and the two SECONDARY
	 * constants also share a key, so getAttribute on either key returns the chat constant because
	 * it is declared first.
	 */
	CS_RESOURCE_TYPE_PRIMARY("com.ixlator.allocation.primary.resource", true),
	CS_RESOURCE_TYPE_SECONDARY("com.ixlator.allocation.secondary.resource", true),
	VIDEO_SERVICE_TYPE("com.ixlator.cmms.service.video", true),
	/**
	 * With two strings, the first is the cms key that getKey returns and set writes, and the
	 * second is the cmms key that get reads; here a value read under the longer cmms key is stored
	 * as "sip.src.port".
	 */
	SIP_SRC_PORT("sip.src.port", "com.ixlator.cmms.application.call.sip.source.port", true),
	CMS_SIP_ALG_INVITE_TIMEOUT("com.upc.pcs.sip.alg.invite.timeout", "com.ixlator.application.client.sip.alg.invite.timeout", true),
	CMS_SIP_REGISTER_WAIT_TIMEOUT("com.upc.pcs.sip.register.wait.timeout", "com.ixlator.application.client.sip.register.wait.timeout", true),
	CMS_SIP_UREGISTER_TIMEOUT("com.upc.pcs.sip_unregister_timeout", "com.ixlator.application.client.sip.unregister.timeout", true),
	CALL_INTERCEPTION_ENABLED("call.interception.enabled", "enable.call.interception", true),
	SRTP_ENABLED("srtp.enabled", "enable.srtp", true),
	VIDEO_SETTING("video.setting", true),
	XMPP_JID("com.oblezo.xmpp.jid", "com.ixlator.cmms.application.chat.username", true),
	XMPP_DOMAIN("com.oblezo.xmpp.domain", "com.ixlator.cmms.application.chat.domain.name", true),
	XMPP_PASSWORD("com.oblezo.xmpp.password", "com.ixlator.cmms.application.chat.authentication.password", true),
	XMPP_HOST("com.oblezo.xmpp.host", true),
	XMPP_PORT("com.oblezo.xmpp.port", true),
	XMPP_SECONDARY_HOST("com.oblezo.xmpp.secondary.host", true),
	XMPP_SECONDARY_PORT("com.oblezo.xmpp.secondary.port", true),
	XMPP_TLS_ENALBE("com.oblezo.xmpp.tls.enabled", true),
	XMPP_PRESENCE_PRIORITY("com.oblezo.xmpp.presence.priority.android", true),
	STUN_RESOURCE_TYPE("com.ixlator.resource.voip.stun", true), 
	STUN_HOST("stun_host", true), 
	STUN_PORT("stun_port", true),
	STUN_TIMEOUT("stun_timeout", "com.ixlator.stun.timeout", true),
	STUN_SETTING("stun_setting", "com.ixlator.stun.setting", true),
	STUN_SIP("stun_sip", "com.ixlator.stun.sip.enabled", true),
	STUN_RTP("stun_rtp", "com.ixlator.stun.rtp.enabled", true),
	CONTENT_SHARING_ENABLE("com.ixlator.cs.enable", true), 
	CONTENT_SHARING_PRIMARY_IP("com.ixlator.cs.primary.host", true), 
	CONTENT_SHARING_SECONDARY_IP("com.ixlator.cs.secondary.host", true),
	CONTENT_SHARING_PRIMARY_PORT("com.ixlator.cs.primary.port", true), 
	CONTENT_SHARING_SECONDARY_PORT("com.ixlator.cs.secondary.port", true),
	CODECS_ATTRIBUTE("com.ixlator.audio.codecs", true),
	AUDIO_CONFIGURATION("com.ixlator.audio.configuration", true),
	SMS_ENABLE("SMS.send.mode", "enable.sms", true),
	CONN_POLICY_DEFAULT_SETTNGS("conn.policy.default.setting", true),
	SMS_MOBOLIE_LIST("sms.mobile.list", true),
	/**
	 * No constant from here to the end of the list passes a flag, so isStatic() returns false for
	 * all of them.
	 */
	CMS_SIP_PHONE_NUMBER("com.upc.user.display.name", "com.ixlator.cmms.application.client.preferences.public.nickname"),			
	PUSH_SIP_DOMAIN("push.sip.domain"),
	PUSH_SIP_PORT("push.sip.port"),	
	CMS_VOICE_MAIL_NUMBER("com.upc.voicemail.number"),
	CMS_SIP_ERRORS("com.upc.pcs.show.sip.errors", "com.ixlator.application.client.show.sip.errors"),
	CMS_SUPPORT_EMAIL("com.upc.pcs.support.email"),
	CMS_OFFLINE_MODE_COUNTER_LIMIT("com.upc.pcs.offline.mode.counter.limit", "com.ixlator.feature.offline.limit"),
	CMS_REGISTRATION_FAILOVER_DELAY("com.upc.pcs.registration.failover.delay", "com.ixlator.application.client.registration.failover.delay"),
	CMS_SIP_ALG_RTP_TIMEOUT("com.upc.pcs.sip.alg.rtp.timeout"),
	CMS_ENABLE_SDP_PTIME("com.upc.pcs.sip.sdp.ptime", "com.ixlator.application.client.sip.sdp.ptime.enable"),
	CMS_ENABLE_REMOTE_PTIME("com.upc.pcs.sip.enable.remote.ptime", "com.ixlator.application.client.sip.sdp.remote.ptime.enable"),
	CMS_MIN_MISSED_CALL_DURATION_GAP("com.upc.pcs.min_missed_call_duration_gap"),
	CALL_QUALITY_ENABLED("call.quality.enabled", "com.ixlator.application.client.call.quality.enabled"),
	CALL_QUALITY_INTERVAL("call.quality.interval", "com.ixlator.application.client.call.quality.interval"), 
	CALL_QUALITY_TRESHOLD("call.quality.treshold", "com.ixlator.application.client.call.quality.treshold"), 
	CALL_QUALITY_MSG_INTERVAL("call.quality.msg.interval", "com.ixlator.application.client.call.quality.msg.interval"),
	CALL_QUALITY_PACKT_LOSS_LEVEL("call.quality.packet.loss.level", "com.ixlator.application.client.call.quality.packet.loss.level"),
	CALL_QUALITY_HANDOVER_RETRIES("call.quality.handover.retries", "com.ixlator.application.client.call.quality.handover.retries"),
	CALL_QUALITY_HANDOVER_THRESHOLD("call.quality.handover.threshold", "com.ixlator.application.client.call.quality.handover.threshold"),
	CALL_QUALITY_HANDOVER_RESET_NR("call.quality.handover.reset.nr", "com.ixlator.application.client.call.quality.handover.reset.nr"),
	CALL_INTERCEPTION_SETTINGS("call.interception.settings", "com.ixlator.application.client.call.interception.settings"),
	STATIC_REGISTRATION_ENABLED("static.registration.enabled"),
	STATIC_FO_ENABLED("static.call.info.enabled"),
	APP_RATING_INITIAL_MESSAGE_INTERVAL("app.rating.initial.message.interval"),
	APP_RATING_SECONDARY_MESSAGE_INTERVAL("app.rating.secondary.message.interval"),
	CMS_KEEP_ALIVE_RESUBMIT_INTERVAL("cms.keep.alive.resubmit.interval"),
	CLIENT_KEEP_ALIVE_ENABLED("com.ixlator.cmms.application.client.keep.alive.enabled"),
	CLIENT_KEEP_ALIVE_TIMEOUT_MIN("com.ixlator.cmms.application.client.keep.alive.timeout"),
	SRTP_LEVEL("com.oblezo.srtp"),
	DTMF_DURATION("com.ixlator.dtmf.duration"),
	LOGIN_BOOT_INTERVAL("com.ixlator.application.client.login.boot.interval"),
	CUSTOM_RINGTONE_ENABLED("custom_ringtone_enabled"),
	CUSTOM_CHAT_ENABLED("custom_chat_enabled"),
	WATCHDOG_INTERVAL("com.ixlator.application.client.watchdog.interval"),
	VOIP_CALL_HANDOVER_ENABLED("call.handover.enabled", "com.ixlator.application.client.call.handover.enabled"),
	VOCA_ENABLED("com.ixlator.voca.enabled"),
	VOCA_ENTERPRISE_PACK_PATH("com.ixlator.voca.enterprise.pack.path"),
	VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_USERNAME("com.ixlator.voca.enterprise.pack.download.auth.username"),
	VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_PASSWORD("com.ixlator.voca.enterprise.pack.download.auth.password"),
	VOCA_ORGANIZATION_ENTERPRISE("com.ixlator.voca.organization.enterprises"),
	VOCA_LANGUAGE_PACK_PATH("com.ixlator.voca.language.pack.path"),
	VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_USERNAME("com.ixlator.voca.language.pack.download.auth.username"),
	VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_PASSWORD("com.ixlator.voca.language.pack.download.auth.password"),
	VOCA_ORGANIZATION_LANGUAGE("com.ixlator.voca.organization.languages"),
	WIFI_MANAGMENT_ENABLED("com.ixlator.voip.wifi.management.enabled"),
	WIFI_MANAGMENT_BLOCK_DURATION("com.ixlator.voip.wifi.management.block.duration"),
	WIFI_MANAGMENT_POPUP_DURATION("com.ixlator.voip.wifi.management.popup.duration"),
	WIFI_MANAGMENT_CHECK_REGISTER_DELAY("com.ixlator.voip.wifi.management.check.register.delay"),
	AUDIO_RECORD_ENABLED("com.ixlator.audio.record.enabled"),
	AUDIO_RECORD_LOCATIONS("com.ixlator.audio.record.locations"),
	EMERGENCY_VOIP_CALL_ENABLED("com.ixlator.voip.emergency.call.enabled"),
	EMERGENCY_VOIP_CALL_INTERVAL("com.ixlator.voip.emergency.call.interval"),
	EMERGENCY_VOIP_CALL_PRIORITY("com.ixlator.voip.emergency.call.priority"),
	SEND_LOCATION_ENABLED("com.ixlator.send.location.enabled"),
	PELEPHONE_IN_LOGIN("com.ixlator.pelephone.in.login"),
	SIP_USE_UNREGISTER_WILDCARD("com.ixlator.unregister.wildcard"),
	VIDEO_STATIC_FRAME_LAST_PICTURE("video.static.frame.last.picture"),
	NUMBER_MANIPULATION_SETTING("number.manipulation.setting"),
	LOG_LEVEL("com.oblezo.apploglevel.maximum"),
	HOME_COUNTRY_MCC("home.country.mcc", "com.ixlator.cmms.application.client.home.mcc"),
	REMOTE_SIP_ACCOUNT_CLIENT("remote.sip.account.client"),
	REMOTE_SIP_ACCOUNT_SERVER("remote.sip.account.server"),
	HOME_AND_GO_ENABLED("home.and.go.enabled"),
	HOME_AND_GO_MAC_ADDRESS("home.and.go.mac.address"),
	CLIP_HEADER_ENABLED("clip.header.enabled", "com.ixlator.feature.clip"),
	CONNECTION_TYPE_HEADER_ENABLED("connection.type.header.enabled", "com.ixlator.feature.connection.type.header"),
	RING_LEADER_ADDRESS("com.ixlator.corporate.directory.api.url"),
	RING_LEADER_DID("com.ixlator.user.did"),
	RING_LEADER_EXTENSION("com.ixlator.user.extension"),
	HOT_FORWARDING("com.ixlator.cmms.application.client.preferences.incoming.call.notification.enabled"),
	CHAT_ENABLED("cmms.chat.enabled"),
	BLACK_LIST("call.policy.blacklist"),
	WHITE_LIST("call.policy.whitelist"),
	RULES_LIST("nmr.rule.list"),
	CONFERENCE_ENABLED("cmms.conference.enabled"), 
	INCOMING_CALL_EXPIRE_TIME("com.ixlator.incoming.call.expire");
	
	
	/**
	 * Name under which set stores values in the wrapper; getKey returns it.
	 */
	private String cms;
	/**
	 * Name looked up in responses and compared with service and resource types; it equals the cms
	 * key when the constant was built from a single key.
	 */
	private String cmms;
	/**
	 * Assigned by the three-argument constructor, which every other constructor delegates to.
	 */
	private boolean isStatic = false;
	
	/**
	 * Delegates with false, so both keys equal keyType and the constant is not static.
	 */
	private CmsCmmsAttribute(String keyType) {
		this(keyType, false);
	}
	
	/**
	 * Uses one string for both keys, so getKey and the cmms lookups share a name.
	 */
	private CmsCmmsAttribute(String cmmsAndcmsKey, boolean isStatic) {
		this(cmmsAndcmsKey, cmmsAndcmsKey, isStatic);
	}
	
	/**
	 * Distinct keys, not static.
	 */
	private CmsCmmsAttribute(String cmsKey, String cmmsKey) {
		this(cmsKey, cmmsKey, false);
	}
	
	/**
	 * Every constructor chain ends here, and no method in the enum reassigns these fields
	 * afterwards.
	 */
	private CmsCmmsAttribute(String cmsKey, String cmmsKey, boolean isStatic) {
		this.cms = cmsKey;
		this.cmms = cmmsKey;
		this.isStatic = isStatic;
	}
	
	/**
	 * Returns the cms key, not the cmms key, so it names where set stores a value, not where the
	 * get overloads read it.
	 */
	public String getKey() {
		return cms;
	}
	
	/**
	 * Reads by cmms key through the service definition's own accessor; set(wrapper, serviceDef)
	 * calls this.
	 */
	public String get(CmmsApiServiceDefinition serviceDef) {
			return serviceDef.getAttribute(cmms);
	}
	
	/**
	 * Returns the attribute map value as it is, so a non-String value under this key throws
	 * ClassCastException.
	 */
	public String get (CmmsApiResourceAllocation allocation) {
		// Throws NullPointerException if getAttributes() returns null, because get is called on
		// the result.
		return allocation.getAttributes().get(cmms);
	}
	
	/**
	 * Reads by cmms key from the login response; set(wrapper, loginResponse) calls this.
	 */
	public String get (CmmsApiLoginResponse loginResponse) {
		return loginResponse.getAttribute(cmms);
	}

	/**
	 * Copies one value from the allocation to the wrapper, changing only its key: for STUN_TIMEOUT
	 * the value read under its cmms key is written as "stun_timeout", while for CALL_DOMAIN both
	 * keys are the same string.
	 */
	public void set(CombinedLoginResultWrapper wrapper, CmmsApiResourceAllocation allocation) {
		wrapper.setAttribute(cms, get(allocation));
	}
	
	/**
	 * Same copy with the service definition as source; whatever get returns, null included, goes
	 * to setAttribute unchanged.
	 */
	public void set(CombinedLoginResultWrapper wrapper, CmmsApiServiceDefinition serviceDef) {
		wrapper.setAttribute(cms, get(serviceDef));
	}

	/**
	 * Same copy with the login response as source.
	 */
	public void set(CombinedLoginResultWrapper wrapper, CmmsApiLoginResponse loginResponse) {
		wrapper.setAttribute(cms, get(loginResponse));
	}

	/**
	 * Writes a caller-supplied value under the cms key without reading any response.
	 */
	public void set(CombinedLoginResultWrapper wrapper, String value) {
		wrapper.setAttribute(cms, value);
	}
	
	/**
	 * True when the definition's service type equals this constant's cmms key; a null service type
	 * throws NullPointerException, since equals is called on it.
	 */
	public boolean isService(CmmsApiServiceDefinition serviceDef) {
		return serviceDef.getServiceType().equals(cmms);
	}
	
	/**
	 * Same check against the resource type; constants that share a cmms key, such as the two
	 * PRIMARY ones, always give the same answer for a given allocation.
	 */
	public boolean isResource(CmmsApiResourceAllocation resourceResponse) {
		return resourceResponse.getResourceType().equals(cmms);
	}
	
	/**
	 * Returns the flag fixed at construction: true only for constants declared with true.
	 */
	public boolean isStatic() {
		return isStatic;
	}
	
	
	/**
	 * Reverse lookup by cmms key, not cms key: passing "sip.src.port" returns null, because no
	 * constant uses that string as its cmms key.
	 */
	public static CmsCmmsAttribute getAttribute(String cmmsKey) {
		// Scans a fresh copy of the constants in declaration order, so this costs a pass over the
		// whole list on a miss.
		for (CmsCmmsAttribute attribute : CmsCmmsAttribute.values()) {
			// equals is called on the stored key, so a null cmmsKey fails to match here instead of
			// throwing.
			if (attribute.cmms.equals(cmmsKey)) {
				// The first match wins, which decides the result for keys shared by more than one
				// constant.
				return attribute;
			}
		}
		// Reached on no match and on null input, so callers must handle a null result.
		return null;
	}
}
