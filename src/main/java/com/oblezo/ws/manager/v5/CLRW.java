/*
 * Presents a login result object through typed getters and setters, so callers never handle its
 * raw string attributes or nested configuration objects directly. Most accessors either read or
 * write a string attribute named by one of the key constants, or a field of the nested
 * additional-client, SIP, visibility or basic-client configuration. Attribute values are parsed on
 * every read: booleans are true only for the exact string "true", and integers and visibility
 * statuses fall back to a per-call default when the value is missing or unparsable. SIP getters
 * prefer the nested SIP configuration and fall back to the matching attribute when the
 * configuration field is empty. SIP setters write the attribute first and then the configuration,
 * so the attribute copy is kept even when the configuration is absent. The nested objects are
 * reached through checkAcc, checkSc and checkFv, which log and return null at the first missing
 * level, and each caller then substitutes its own default.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.StringUtils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.List;

/**
 * A wrapper class around BCombinedLoginResultWrapper that is a central place
 * for retrieving the various elements of the CLRW class. If an attribute is
 * not received from the server, then some default values are provided.
 */
public class CLRW implements Serializable {

	/**
	 * Attribute keys stored on the wrapped result. Getters parse the stored string, while setters
	 * write String.valueOf of a primitive or the enum constant's name().
	 */
	private static final String XMPP_TLS_ENALBE = "com.oblezo.xmpp.tls.enabled";
	private static final String CODEC_ORDER_ENABLE = "com.oblezo.com.codec.order.enabled";
	private static final String MWI_PHONE_NUMBER = "com.oblezo.mwi.phonenumber";
	private static final String MWI_ENABLE = "com.oblezo.mwi.enabled";
	private static final String ON_THE_PHONE_MODE_ENABLED = "com.oblezo.on.the.phone.mode.enabled";
	private static final String CMS_OFFLINE_MODE_LIMIT = "com.oblezo.cms.offline.mode.limit";
	private static final String IS_CMS_OFFLINE_MODE_ALLOWED = "com.oblezo.cms.offline.mode.allowed";
	private static final String XSI_OFFLINE_MODE_LIMIT = "com.broadsoft.xsi.offline.mode.limit";
	private static final String IS_XSI_OFFLINE_MODE_ALLOWED = "com.broadsoft.xsi.offline.mode.allowed";
	private static final String XMPP_JID = "com.oblezo.xmpp.jid";
	private static final String XMPP_PASSWORD = "com.oblezo.xmpp.password";
	private static final String XMPP_HOST = "com.oblezo.xmpp.host";
	private static final String XMPP_PORT = "com.oblezo.xmpp.port";
	private static final String XMPP_PRESENCE_PRIORITY = "com.oblezo.xmpp.presence.priority.android";

	private static final String SIP_URL = "com.oblezo.sip.url";
	private static final String SIP_AUTHORIZATION_NAME = "com.oblezo.sip.authorizationname";
	private static final String SIP_PASSWORD = "com.oblezo.sip.password";
	private static final String SIP_HOST = "com.oblezo.sip.host";
	private static final String SIP_PORT = "com.oblezo.sip.port";
	private static final String SIP_TRANSPORT = "com.oblezo.sip.transport";
	private static final String SIP_DISPLAY_NAME = "com.oblezo.sip.display.name";
	
	// These are for the visibility information
	private static final String XMPP_JID_VISIBILITY = "com.oblezo.xmpp.visibility.jid";
	private static final String XMPP_PASSWORD_VISIBILITY = "com.oblezo.xmpp.visibility.password";
	private static final String XMPP_HOST_VISIBILITY = "com.oblezo.xmpp.visibility.host";
	private static final String XMPP_PORT_VISIBILITY = "com.oblezo.xmpp.visibility.port";

	/**
	 * Feature switches read by isSipEnabled and isXmppEnabled with the same exact "true"
	 * comparison as the other boolean attributes.
	 */
	private static final String IS_SIP_ENABLED = "com.broadsoft.features.voice.enabled";
	private static final String IS_XMPP_ENABLED = "com.broadsoft.features.im.enabled";
	private static final String TAG = "CLRW";
	/**
	 * The only state held here. Every accessor reads or writes through this reference, so changes
	 * made via this class are seen by anyone holding the same object from getClrw.
	 */
	private final BCombinedLoginResultWrapper clrw;

	public CLRW(BCombinedLoginResultWrapper clrw) {
		this.clrw = clrw;
	}

	public BCombinedLoginResultWrapper getClrw() {
		return clrw;
	}

	/**
	 * This method will parse the clrw's integer attribute if it exists.
	 * 
	 * @param attributeName
	 *            The name of the attribute to be parsed
	 * @param defaultValue
	 *            The default value to fall back to
	 * @return The attribute value if it exists and it's parsable. Otherwise,
	 *         the default value.
	 */
	private int parseIntegerAttribute(final String attributeName,
			final int defaultValue) {
		// Get the property.
		final String attribute = clrw.getAttribute(attributeName);
		// A missing attribute returns the default without attempting a parse.
		if (attribute == null) {
			return defaultValue;
		}
		try {
			// Integer.valueOf is strict: "5223" gives 5223, but " 5223" or "5223.0" throws and the
			// caller's default is returned instead.
			return Integer.valueOf(attribute);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * This method will parse the attribute as a FieldVisibilityStatus.
	 * NB! This is a smart parse. It will in order, a) take a number and use 0
	 * for READ_ONLY, 1 for READ_ONLY_HIDDEN, 2 for READ_WRITE. b) use the value
	 * as is if it exists in the enum. Any other value results in the default.
	 * 
	 * @param attributeName
	 *            The name of the attribute to be parsed
	 * @param defaultValue
	 *            The value returned when the attribute is missing or invalid
	 * @return the parsed visibility status, or the default value
	 */
	private DistributionUserCOS.FieldVisibilityStatus parseFieldVisibilityStatusAttribute(
			final String attributeName,
			DistributionUserCOS.FieldVisibilityStatus defaultValue) {
		// The catch covers the IllegalArgumentException from valueOf when the text names no enum
		// constant, so a bad value is logged and the default is returned rather than propagated.
		try {
			final String attr = clrw.getAttribute(attributeName);
			// Numeric codes are checked before names. For example, "2" gives READ_WRITE and
			// "READ_ONLY" goes to valueOf, while "read_only" fails because valueOf is
			// case-sensitive, so it falls back to the default.
			if (attr != null) {
				if (attr.equals("0")) {
					return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
				} else if (attr.equals("1")) {
					return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN;
				} else if (attr.equals("2")) {
					return DistributionUserCOS.FieldVisibilityStatus.READ_WRITE;
				} else {
					return DistributionUserCOS.FieldVisibilityStatus
							.valueOf(attr);
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Oops", t);
		}
		// Reached when the attribute is absent or its parse failed.
		return defaultValue;
	}

	/*
	 * This method makes sure that we can safely get the
	 * BAdditionalClientConfiguration from the CLRW. If the return is null, then
	 * some default values should be fetched from the other sources.
	 */
	private BAdditionalClientConfiguration checkAcc() {
		// First level of the null chain used by checkSc and checkFv. A null here makes every SIP
		// and visibility accessor take its default branch.
		if (clrw == null) {
			Log.e(TAG, "CLRW is null!");
			return null;
		}

		BAdditionalClientConfiguration bacc = clrw.getAcc();
		if (bacc == null) {
			Log.e(TAG,
					"AdditionalClientConfiguration is null. Using hardcoded default.");
			return null;
		}

		return bacc;
	}

	/*
	 * This method makes sure that we can safely get the BSipConfiguration from
	 * the CLRW. If the return is null, then some default values should be
	 * fetched from the other sources.
	 */
	private BSipConfiguration checkSc() {
		// Delegates to checkAcc, so a missing wrapper or additional configuration is logged once
		// there, and this method only logs its own level.
		BAdditionalClientConfiguration bacc = checkAcc();
		if (bacc == null)
			return null;

		BSipConfiguration sc = bacc.getSc();
		if (sc == null) {
			Log.e(TAG,
					"SipConfiguration is null. Using hardcoded default.");
			return null;
		}

		return sc;
	}

	/*
	 * This method makes sure that we can safely get the
	 * BConfigurationVisibility from the CLRW. If the return is null, then some
	 * default visibility values should be used.
	 */
	private BConfigurationVisibility checkFv() {
		// Visibility for SIP fields lives only in this object, not in attributes. When it is
		// missing, the getters report READ_ONLY and the setters store nothing.
		BAdditionalClientConfiguration bacc = checkAcc();
		if (bacc == null)
			return null;

		BConfigurationVisibility fv = bacc.getFv();
		if (fv == null) {
			Log.e(TAG,
					"ConfigurationVisibility is null. Using hardcoded visibility default.");
			return null;
		}

		return fv;
	}

	// END - Internal methods

	public boolean isCmsOfflineModeAllowed() {
		// Only the exact lowercase "true" enables the mode. A missing attribute, "TRUE" or "1" all
		// read as false.
		final String attribute = clrw.getAttribute(IS_CMS_OFFLINE_MODE_ALLOWED);
		return "true".equals(attribute);
	}

	public void setCmsOfflineModeAllowed(boolean allowed) {
		clrw.setAttribute(IS_CMS_OFFLINE_MODE_ALLOWED, String.valueOf(allowed));
	}

	public int getCmsOfflineModeLimit() {
		// Defaults to 2 when the attribute is absent or not an integer. The XSI limit below uses
		// the same default.
		return parseIntegerAttribute(CMS_OFFLINE_MODE_LIMIT, 2);
	}

	public void setCmsOfflineModeLimit(int cmsOfflineModeLimit) {
		clrw.setAttribute(CMS_OFFLINE_MODE_LIMIT,
				String.valueOf(cmsOfflineModeLimit));
	}

	/**
	 * These getters pass the wrapped result's fields through unchanged and apply no default of
	 * their own.
	 */
	public String getAuthorizationToken() {
		return clrw.getAt();
	}

	public String getServerToken() {
		return clrw.getSt();
	}

	public boolean isOperationResult() {
		return clrw.isOr();
	}

	public OperationFailureReasons getFailureReason() {
		return clrw.getFr();
	}

	public boolean isUpdateAvailable() {
		return clrw.isUa();
	}

	public boolean isCriticalUpdate() {
		return clrw.isCu();
	}

	public String getCmsUpdateVersionFullIdentifier() {
		return clrw.getUvfi();
	}

	public String getCmsUpdateLink() {
		return clrw.getUl();
	}

	public boolean isCmsEnableKeepAlive() {
		return clrw.isEka();
	}

	public int getCmsKeepAliveSecondsInterval() {
		return clrw.getKasi();
	}

	public boolean isXsiOfflineModeAllowed() {
		final String attribute = clrw.getAttribute(IS_XSI_OFFLINE_MODE_ALLOWED);
		return "true".equals(attribute);
	}

	public void setXsiOfflineModeAllowed(boolean allowed) {
		clrw.setAttribute(IS_XSI_OFFLINE_MODE_ALLOWED, String.valueOf(allowed));
	}

	public int getXsiOfflineModeLimit() {
		return parseIntegerAttribute(XSI_OFFLINE_MODE_LIMIT, 2);
	}

	public void setXsiOfflineModeLimit(int xsiOfflineModeLimit) {
		clrw.setAttribute(XSI_OFFLINE_MODE_LIMIT,
				String.valueOf(xsiOfflineModeLimit));
	}

	public boolean isXmppEnabled() {
		// Exact "true" match, so an absent key means the feature is off.
		return "true".equals(clrw.getAttribute(IS_XMPP_ENABLED));
	}

	public void setXmppEnabled(boolean enabled) {
		clrw.setAttribute(IS_XMPP_ENABLED, String.valueOf(enabled));
	}

	public String getXmppJid() {
		return clrw.getAttribute(XMPP_JID);
	}

	public void setXmppJid(String xmppJid) {
		// The existing entry is removed before setting. The other attribute setters call
		// setAttribute alone.
		clrw.removeAttribute(XMPP_JID);
		clrw.setAttribute(XMPP_JID, xmppJid);
	}

	/**
	 * XMPP visibilities come from attributes and default to READ_WRITE. SIP visibilities instead
	 * come from the visibility object and default to READ_ONLY.
	 */
	public FieldVisibilityStatus getXmppJidVisibility() {
		return parseFieldVisibilityStatusAttribute(
				XMPP_JID_VISIBILITY,
				DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
	}

	public void setXmppJidVisibility(FieldVisibilityStatus xmppJidVisibility) {
		// Written with name() so that parseFieldVisibilityStatusAttribute reads it back through
		// valueOf.
		clrw.setAttribute(XMPP_JID_VISIBILITY, xmppJidVisibility.name());
	}

	public String getXmppPassword() {
		return clrw.getAttribute(XMPP_PASSWORD);
	}

	public void setXmppPassword(String xmppPassword) {
		clrw.setAttribute(XMPP_PASSWORD, xmppPassword);
	}

	public FieldVisibilityStatus getXmppPasswordVisibility() {
		return parseFieldVisibilityStatusAttribute(
				XMPP_PASSWORD_VISIBILITY,
				DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
	}

	public void setXmppPasswordVisibility(FieldVisibilityStatus xmppPasswordVisibility) {
		clrw.setAttribute(XMPP_PASSWORD_VISIBILITY, xmppPasswordVisibility.name());
	}

	public String getXmppHost() {
		return clrw.getAttribute(XMPP_HOST);
	}

	public void setXmppHost(String xmppHost) {
		clrw.setAttribute(XMPP_HOST, xmppHost);
	}

	public FieldVisibilityStatus getXmppHostVisibility() {
		return parseFieldVisibilityStatusAttribute(
				XMPP_HOST_VISIBILITY,
				DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
	}

	public void setXmppHostVisibility(FieldVisibilityStatus xmppHostVisibility) {
		clrw.setAttribute(XMPP_HOST_VISIBILITY, xmppHostVisibility.name());
	}

	public int getXmppPort() {
		// Falls back to 5222 when the attribute is absent or unparsable.
		return parseIntegerAttribute(XMPP_PORT, 5222);
	}

	public void setXmppPort(int xmppPort) {
		clrw.setAttribute(XMPP_PORT, String.valueOf(xmppPort));
	}

	public FieldVisibilityStatus getXmppPortVisibility() {
		return parseFieldVisibilityStatusAttribute(
				XMPP_PORT_VISIBILITY,
				DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
	}

	public void setXmppPortVisibility(FieldVisibilityStatus xmppPortVisibility) {
		clrw.setAttribute(XMPP_PORT_VISIBILITY, xmppPortVisibility.name());
	}

	public boolean isSipEnabled() {
		return "true".equals(clrw.getAttribute(IS_SIP_ENABLED));
	}

	public void setSipEnabled(boolean enabled) {
		clrw.setAttribute(IS_SIP_ENABLED, String.valueOf(enabled));
	}

	public FieldVisibilityStatus getSipUsernameVisibility() {
		// READ_ONLY is returned when the visibility object cannot be reached.
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return FieldVisibilityStatus.READ_ONLY;
		return bcv.getUv();
	}

	public void setSipUsernameVisibility(FieldVisibilityStatus sipUsernameVisibility) {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return;
		// When checkFv returns null, the value is dropped, because there is no attribute copy for
		// SIP visibilities.
		bcv.setUv(sipUsernameVisibility);
	}

	public String getSipUrl() {
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return "";
		String sipUrl = StringUtils.makeUri(bsc.getUn(), bsc.getDn());
		// The URI is built by StringUtils.makeUri from the same user and domain fields that
		// getSipUserName and getSipDomainName read. Only an empty result falls back to the
		// attribute, which may itself be null.
		return "".equals(sipUrl) ? clrw.getAttribute(SIP_URL) : sipUrl;
	}

	public void setSipUrl(String sipUrl) {
		// The attribute is written before checkSc, so it is kept even without a SIP configuration.
		// The configuration then receives the URI split into its first and second parts.
		clrw.setAttribute(SIP_URL, sipUrl);
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return;
		bsc.setUn(StringUtils.getFirstFromUri(sipUrl));
		bsc.setDn(StringUtils.getSecondFromUri(sipUrl));
	}

	public String getSipUserName() {
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return "";
		String un = bsc.getUn();
		// Only "" triggers the fallback to the first part of the stored SIP_URL. A null user name
		// in the configuration is returned as null.
		return "".equals(un) ? StringUtils.getFirstFromUri(clrw.getAttribute(SIP_URL)) : un;
	}

	public String getSipDomainName() {
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return "";
		String dn = bsc.getDn();
		// Mirrors getSipUserName, using the second part of the stored SIP_URL when the
		// configuration's domain is "".
		return "".equals(dn) ? StringUtils.getSecondFromUri(clrw.getAttribute(SIP_URL)) : dn;
	}

	public FieldVisibilityStatus getSipDomainNameVisibility() {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return FieldVisibilityStatus.READ_ONLY;
		return bcv.getDnv();
	}

	public void setSipDomainNameVisibility(FieldVisibilityStatus domainNameVisibility) {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return;
		bcv.setDnv(domainNameVisibility);
	}

	public String getSipAuthorizationName() {
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return "";
		String an = bsc.getAn();
		// Falls back to the SIP_AUTHORIZATION_NAME attribute only when the configuration value is
		// exactly "".
		return "".equals(an) ? clrw.getAttribute(SIP_AUTHORIZATION_NAME) : an;
	}

	public void setSipAuthorizationName(String sipAuthorizationName) {
		// Attribute first, then the configuration when present, the same ordering as the other SIP
		// setters.
		clrw.setAttribute(SIP_AUTHORIZATION_NAME, sipAuthorizationName);
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return;
		bsc.setAn(sipAuthorizationName);
	}

	public FieldVisibilityStatus getSipAuthorizationNameVisibility() {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return FieldVisibilityStatus.READ_ONLY;
		return bcv.getAnv();
	}

	public void setSipAuthorizationNameVisibility(FieldVisibilityStatus sipAuthorizationNameVisibility) {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return;
		bcv.setAnv(sipAuthorizationNameVisibility);
	}

	public String getSipAuthorizationPassword() {
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return "";
		String sipAuthorizationPassword = bsc.getAp();
		// Same empty-string fallback, using the SIP_PASSWORD attribute.
		return "".equals(sipAuthorizationPassword) ? clrw.getAttribute(SIP_PASSWORD) : sipAuthorizationPassword;
	}

	public void setSipAuthorizationPassword(String sipPassword) {
		clrw.setAttribute(SIP_PASSWORD, sipPassword);
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return;
		bsc.setAp(sipPassword);
	}

	public FieldVisibilityStatus getSipAuthorizationPasswordVisibility() {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return FieldVisibilityStatus.READ_ONLY;
		return bcv.getApv();
	}

	public void setSipAuthorizationPasswordVisibility(FieldVisibilityStatus sipPasswordVisibility) {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return;
		bcv.setApv(sipPasswordVisibility);
	}

	public String getSipSoftSwitchAddress() {
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return "";
		String sipHost = bsc.getSsa();
		// The configuration's soft switch address wins unless it is "", in which case the SIP_HOST
		// attribute is used.
		return "".equals(sipHost) ? clrw.getAttribute(SIP_HOST) : sipHost;
	}

	public void setSipSoftSwitchAddress(String sipHost) {
		clrw.setAttribute(SIP_HOST, sipHost);
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return;
		bsc.setSsa(sipHost);
	}

	public FieldVisibilityStatus getSipSoftSwitchAddressVisibility() {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return FieldVisibilityStatus.READ_ONLY;
		return bcv.getSsav();
	}

	public void setSipSoftSwitchAddressVisibility(FieldVisibilityStatus sipHostVisibility) {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return;
		bcv.setSsav(sipHostVisibility);
	}

	public int getSipSoftSwitchPort() {
		BSipConfiguration bsc = checkSc();
		// 5060 is returned without a SIP configuration, even if a SIP_PORT attribute exists.
		if (bsc == null)
			return 5060;
		int sipPort = bsc.getSsp();
		// -1 and 0 both count as unset. For example, a port of 0 with attribute "5070" gives 5070,
		// 0 with no attribute gives 5060, and 5080 gives 5080.
		return (sipPort == -1 || sipPort == 0 ? parseIntegerAttribute(SIP_PORT, 5060) : sipPort);
	}

	public void setSipSoftSwitchPort(int sipPort) {
		// The port is stored as a decimal string so that parseIntegerAttribute can read it back.
		clrw.setAttribute(SIP_PORT, String.valueOf(sipPort));
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return;
		bsc.setSsp(sipPort);
	}

	public FieldVisibilityStatus getSipSoftSwitchPortVisibility() {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return FieldVisibilityStatus.READ_ONLY;
		return bcv.getSspv();
	}

	public void setSipSoftSwitchPortVisibility(FieldVisibilityStatus sipPortVisibility) {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return;
		bcv.setSspv(sipPortVisibility);
	}

	public TransportType getSipSoftSwitchTransport() {
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return TransportType.UDP;
		TransportType sipTransport = bsc.getSst();
		// With neither a configured value nor an attribute, UDP is the default, which avoids
		// passing null to valueOf.
		if (sipTransport == null && clrw.getAttribute(SIP_TRANSPORT) == null)
			return TransportType.UDP;
		try {
			// The configured transport wins. Otherwise the attribute text must match a
			// TransportType constant exactly, and an unknown name throws IllegalArgumentException
			// and yields UDP.
			return (sipTransport == null ? TransportType.valueOf(clrw.getAttribute(SIP_TRANSPORT)) : sipTransport);
		} catch (IllegalArgumentException e) {
			return TransportType.UDP;
		}
	}

	public void setSipSoftSwitchTransport(TransportType sipTransport) {
		// The attribute is written before the configuration check, so the transport persists even
		// when checkSc returns null.
		clrw.setAttribute(SIP_TRANSPORT, sipTransport.toString());
		BSipConfiguration bsc = checkSc();
		if (bsc == null)
			return;
		bsc.setSst(sipTransport);
	}

	public FieldVisibilityStatus getSipSoftSwitchTransportVisibility() {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return FieldVisibilityStatus.READ_ONLY;
		return bcv.getSstv();
	}

	public void setSipSoftSwitchTransportVisibility(FieldVisibilityStatus sipTransportVisibility) {
		BConfigurationVisibility bcv = checkFv();
		if (bcv == null)
			return;
		bcv.setSstv(sipTransportVisibility);
	}

	public String getSipDisplayName() {
		// Attribute-only value with no default, so this returns null when the attribute was never
		// set.
		return clrw.getAttribute(SIP_DISPLAY_NAME);
	}

	public void setSipDisplayName(String sipDisplayName) {
		clrw.setAttribute(SIP_DISPLAY_NAME, sipDisplayName);
	}

	public int getPresencePriority() {
		// Falls back to 25 when the attribute is absent or unparsable.
		return parseIntegerAttribute(XMPP_PRESENCE_PRIORITY, 25);
	}

	public void setPresencePriority(int presencePriority) {
		clrw.setAttribute(XMPP_PRESENCE_PRIORITY,
				String.valueOf(presencePriority));
	}

	public boolean isOnThePhoneAllowd() {
		// Exact "true" match, like the other boolean attributes.
		return "true".equals(clrw
				.getAttribute(ON_THE_PHONE_MODE_ENABLED));
	}

	public void setOnThePhoneAllowd(boolean isAlowd) {
		clrw.setAttribute(ON_THE_PHONE_MODE_ENABLED, String.valueOf(isAlowd));
	}

	public List<BCodec> getCodesFromCMS() {
		// Returns null rather than an empty list when the basic configuration is absent, so
		// callers must null-check.
		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			return null;
		}		
		return cc.getCp();
	}
	
	public boolean isSmsEnable(){
		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			// Reports SMS as disabled when the basic configuration is missing.
			return false;
		}		
		return cc.isEsms();
	}
	
	public DistributionEnums.FeatureTransportTypes getSmsType(){
		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			// WEBSERVICES is the default transport for SMS when the basic configuration is
			// missing.
			return DistributionEnums.FeatureTransportTypes.WEBSERVICES;
		}				
		return cc.getSmst();
	}
	
	public boolean sendSms(String phoneNumber, String message) {
		// Null or empty numbers are rejected. A null message is rejected too, but an empty message
		// is passed on.
		if (phoneNumber == null || phoneNumber.equals("")) {
			Log.e(TAG, "sendCms phoneNumber is null!");
			return false;
		}
		if (message == null) {
			Log.e(TAG, "sendCms message is null!");
			return false;
		}
		try {
			// Success is judged only by a non-null result from CmsManager. Any exception is logged
			// and reported as false rather than thrown.
			if (CmsManager.getInstance().sendSms(message, phoneNumber) != null) {
				Log.d(TAG, "Sent an SMS OK: with WS API");
				return true;
			} else {
				Log.e(TAG, "Could not send the SMS!: with WS API");
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in sendSms API", e);
			return false;
		}
	}

	public DistributionEnums.DtmfSendMode getDsm() {
		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "getDsm(): SimplifiedBasicClientConfiguration is null!");
			Log.e(TAG, "use DtmfSendMode.RTP_INBAND by default");
			// RTP_INBAND is used when the basic configuration is missing.
			return DistributionEnums.DtmfSendMode.RTP_INBAND;
		}	
		return cc.getDsm();
	}

	public BSipConfiguration getSipConfiguration() {
		// May return null. Callers get the live configuration object, so changes they make are
		// seen by the SIP getters here.
		return checkSc();
	}
	
	public DistributionEnums.ConnectionPolicy getConnectionPolicy(){
		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			// Unlike its neighbours, this returns null instead of a default when the basic
			// configuration is missing.
			return null;
		}	
		return cc.getCpl();
	}

	public boolean getInterceptionFlag() {
		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc != null) {
			// False when the basic configuration is absent.
			return cc.isEci();
		}	
		return false;
	}

	public String getVoiceMailPhoneNumber() {
		return clrw.getAttribute(MWI_PHONE_NUMBER);
	}
	
	public void setVoiceMailPhoneNumber(String phoneNumber) {
		clrw.setAttribute(MWI_PHONE_NUMBER,phoneNumber);
	}
	
	public boolean mwiEnale(){
		final String attribute = clrw.getAttribute(MWI_ENABLE);
		// Enabled only by the exact string "true".
		return "true".equals(attribute);
	}
	
	public void setMwiEnale(boolean enable) {
		clrw.setAttribute(MWI_ENABLE, String.valueOf(enable));
	}
	
	public boolean codecOrderEnale(){
		final String attribute = clrw.getAttribute(CODEC_ORDER_ENABLE);
		return "true".equals(attribute);
	}
	
	public void setCodecOrderEnale(boolean enable) {
		clrw.setAttribute(CODEC_ORDER_ENABLE, String.valueOf(enable));
	}
	
	public boolean xmppTLSEnale(){
		// TLS for XMPP is off unless the attribute is exactly "true".
		final String attribute = clrw.getAttribute(XMPP_TLS_ENALBE);
		return "true".equals(attribute);
	}
	
	public void setxmppTLSEnale(boolean enable) {
		clrw.setAttribute(XMPP_TLS_ENALBE, String.valueOf(enable));
	}
}
