/*
 * Carries one SIP account's credentials and proxy settings, plus per-field visibility flags,
 * between a server login result, the app's stored preferences and the SIP layer.
 * setSipConfiguration fills it from the login wrapper unless readFromSharedPreferences finds a
 * stored user name, in which case the stored values win. updateSharedPreferences writes the
 * current values back, deleteLocalSipSettings blanks and saves them, and isSipParamsValid checks
 * the required strings. The transport is held twice: as a name string and as a Transport object
 * derived from that string.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * This class is DTO for all Sip params.
 *
 */

public class SipParams {

	//TODO: Params in Bundle:
	public static final String SIP_USERNAME = "sip_userName";
	private static final String SIP_DISPLAYNAME = "sip_displayName";
	private static final String SIP_USERID = "sip_userId";
	private static final String SIP_USERPASSWORD = "sip_userPassword";
	private static final String SIP_PROXY_DOMAIN = "sip_proxyDomain";
	private static final String SIP_PROXY_IP = "sip_proxyIp";
	private static final String SIP_PROXY_TRANSPORT = "sip_proxyTransport"; //as String
	private static final String SIP_PROXY_PORT = "sip_proxyPort"; //as String

	public static final String spKeySipDisplayName = "spKeySipDisplayName";
	public static final String spKeySipProxyDomain = "spKeySipProxyDomain";
	public static final String spKeySipProxyIp = "spKeySipProxyIp";
	public static final String spKeySipProxyPort = "spKeySipProxyPort";
	public static final String spKeySipProxyTransport = "spKeySipProxyTransport";
	public static final String spKeySipUserId = "spKeySipUserId";
	public static final String spKeySipUserName = "spKeySipUserName";
	public static final String spKeySipUserPassword = "spKeySipUserPassword";

	/**
	 * Standard SIP port; it is the starting port and is restored by deleteLocalSipSettings.
	 */
	private static final int DEFAULT_PORT = 5060;

	/**
	 * These flags are null until setVisibility or the matching setter assigns them; the copy
	 * constructor does not carry them over.
	 */
	private DistributionUserCOS.FieldVisibilityStatus sipUserNameVisibility;
	private DistributionUserCOS.FieldVisibilityStatus sipDisplayNameVisibility;
	private DistributionUserCOS.FieldVisibilityStatus sipUserIdVisibility;
	private DistributionUserCOS.FieldVisibilityStatus sipUserPasswordVisibility;
	private DistributionUserCOS.FieldVisibilityStatus sipProxyDomainVisibility;
	private DistributionUserCOS.FieldVisibilityStatus sipProxyIpVisibility;
	private DistributionUserCOS.FieldVisibilityStatus sipProxyTransportVisibility;
	private DistributionUserCOS.FieldVisibilityStatus sipProxyPortVisibility;

	private String sipUserName = "";
	private String sipDisplayName = "";
	private String sipUserId = "";
	private String sipUserPassword = "";
	private String sipProxyDomain = "";
	private String sipProxyIp = "";
	private String sipProxyTransport = "";
	/**
	 * Derived from sipProxyTransport only by setSipProxyTransport; readFromSharedPreferences and
	 * deleteLocalSipSettings change the string without touching this object, so the two can
	 * differ.
	 */
	private Transport sipProxyTransportObject = Transport.UDP;
	private int sipProxyPort = DEFAULT_PORT;


	public SipParams() {
	}

	/**
	 * Copies only the value fields, including the transport object as it is; the new instance's
	 * visibility fields stay null. A null argument throws NullPointerException.
	 */
	public SipParams(SipParams newOne) {
		sipUserName = newOne.getSipUserName();
		sipDisplayName = newOne.getSipDisplayName();
		sipUserId = newOne.getSipUserId();
		sipUserPassword = newOne.getSipUserPassword();
		sipProxyDomain = newOne.getSipProxyDomain();
		sipProxyIp = newOne.getSipProxyIp();
		sipProxyTransport = newOne.getSipProxyTransport();
		sipProxyTransportObject = newOne.getSipProxyTransportObject();
		sipProxyPort = newOne.getSipProxyPort();
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipUserNameVisibility() {
		return sipUserNameVisibility;
	}

	public void setSipUserNameVisibility(
			DistributionUserCOS.FieldVisibilityStatus sipUserNameVisibility) {
		this.sipUserNameVisibility = sipUserNameVisibility;
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipDisplayNameVisibility() {
		return sipDisplayNameVisibility;
	}

	public void setSipDisplayNameVisibility(
			DistributionUserCOS.FieldVisibilityStatus sipDisplayNameVisibility) {
		this.sipDisplayNameVisibility = sipDisplayNameVisibility;
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipUserIdVisibility() {
		return sipUserIdVisibility;
	}

	public void setSipUserIdVisibility(DistributionUserCOS.FieldVisibilityStatus sipUserIdVisibility) {
		this.sipUserIdVisibility = sipUserIdVisibility;
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipUserPasswordVisibility() {
		return sipUserPasswordVisibility;
	}

	public void setSipUserPasswordVisibility(
			DistributionUserCOS.FieldVisibilityStatus sipUserPasswordVisibility) {
		this.sipUserPasswordVisibility = sipUserPasswordVisibility;
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipProxyDomainVisibility() {
		return sipProxyDomainVisibility;
	}

	public void setSipProxyDomainVisibility(
			DistributionUserCOS.FieldVisibilityStatus sipProxyDomainVisibility) {
		this.sipProxyDomainVisibility = sipProxyDomainVisibility;
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipProxyIpVisibility() {
		return sipProxyIpVisibility;
	}

	public void setSipProxyIpVisibility(DistributionUserCOS.FieldVisibilityStatus sipProxyIpVisibility) {
		this.sipProxyIpVisibility = sipProxyIpVisibility;
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipProxyTransportVisibility() {
		return sipProxyTransportVisibility;
	}

	public void setSipProxyTransportVisibility(
			DistributionUserCOS.FieldVisibilityStatus sipProxyTransportVisibility) {
		this.sipProxyTransportVisibility = sipProxyTransportVisibility;
	}

	public DistributionUserCOS.FieldVisibilityStatus getSipProxyPortVisibility() {
		return sipProxyPortVisibility;
	}

	public void setSipProxyPortVisibility(
			DistributionUserCOS.FieldVisibilityStatus sipProxyPortVisibility) {
		this.sipProxyPortVisibility = sipProxyPortVisibility;
	}

	public void setSipUserName(String sipUserName) {
		this.sipUserName = sipUserName;
	}

	public void setSipDisplayName(String sipDisplayName) {
		this.sipDisplayName = sipDisplayName;
	}

	public void setSipUserId(String sipUserId) {
		this.sipUserId = sipUserId;
	}

	public void setSipUserPassword(String sipUserPassword) {
		this.sipUserPassword = sipUserPassword;
	}

	public void setSipProxyDomain(String sipProxyDomain) {
		this.sipProxyDomain = sipProxyDomain;
	}

	public void setSipProxyIp(String sipProxyIp) {
		this.sipProxyIp = sipProxyIp;
	}

	/**
	 * Keeps the raw name and derives the object from it. If Transport.valueOf throws for the given
	 * name, the object becomes UDP while the string keeps the given text, so the string and the
	 * object no longer match.
	 */
	public void setSipProxyTransport(String sipProxyTransport) {
		this.sipProxyTransport = sipProxyTransport;
		try {
			setSipProxyTransportObject(Transport.valueOf(this.sipProxyTransport));
		} catch (Exception e) {
			setSipProxyTransportObject(Transport.UDP);
		}
	}

	public void setSipProxyTransportObject(Transport sipProxyTransportObject) {
		this.sipProxyTransportObject = sipProxyTransportObject;
	}

	/**
	 * There is no range check, so any int, including 0 or a negative number, is stored and later
	 * saved as its decimal text.
	 */
	public void setSipProxyPort(int sipProxyPort) {
		this.sipProxyPort = sipProxyPort;
	}

	public String getSipUserName() {
		return sipUserName;
	}

	public String getSipDisplayName() {
		return sipDisplayName;
	}

	public String getSipUserId() {
		return sipUserId;
	}

	public String getSipUserPassword() {
		return sipUserPassword;
	}

	public String getSipProxyDomain() {
		return sipProxyDomain;
	}

	public String getSipProxyIp() {
		return sipProxyIp;
	}

	public String getSipProxyTransport() {
		return sipProxyTransport;
	}

	public Transport getSipProxyTransportObject() {
		return sipProxyTransportObject;
	}

	public int getSipProxyPort() {
		return sipProxyPort;
	}


	/**
	 * Without an account in the wrapper, this only loads stored preferences. With an account, it
	 * first copies the account's visibility flags. It then keeps the stored preferences if a user
	 * name is saved, and applies the server's SIP configuration only when none is saved.
	 */
	public boolean setSipConfiguration(BCombinedLoginResultWrapper wrapper) {
		if(wrapper.getAcc()==null){
			boolean ok;
			ok = readFromSharedPreferences();
			if(ok){
				return false;
			}
			return false;
		}else {
			BConfigurationVisibility visib = wrapper.getAcc().getFv();
			setVisibility(visib);
		}

		// A failed read has set sipUserName to a single space; the server values below overwrite
		// it.
		if(readFromSharedPreferences()){
			return false;
		}

		BSipConfiguration sipConf = wrapper.getAcc().getSc();

		setSipProxyIp(sipConf.getSsa()); 		//ssa - "SipServerAddress"
		setSipProxyPort(sipConf.getSsp());		//ssp - "SipServerPort"
		setSipUserName(sipConf.getUn()); 		//un  - "Username"
		setSipUserId(sipConf.getAn()); 			//an  - "AuthName"
		setSipUserPassword(sipConf.getAp());	//ap  - "AuthPass"
		setSipProxyDomain(sipConf.getDn()); 	//dn  - "DomainName"
		// The display name comes from the CMS phone-number attribute, not from the SIP
		// configuration.
		setSipDisplayName(CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER));
		// Runs before the transport is set below, so any transport that cleanSip fills with a
		// space is replaced by the switch.
		cleanSip();

		// Null, or any type other than TCP, UDP or TLS, falls back to UDP. Going through
		// setSipProxyTransport keeps the string and the Transport object in step.
		TransportType sst = sipConf.getSst(); 	//sst - "SipServerTransportType"
		if(sst==null){
			setSipProxyTransport("UDP");
		}else{
			switch (sst) {
				case TCP:
					setSipProxyTransport("TCP");
					break;
				case UDP:
					setSipProxyTransport("UDP");
					break;
				case TLS:
					setSipProxyTransport("TLS");
					break;
				default:
					setSipProxyTransport("UDP");
					break;
			}
		}
		return false;		
	}

	/**
	 * Copies seven of the flags; the display-name flag is left as it was.
	 */
	private void setVisibility(BConfigurationVisibility visib) {
		sipUserNameVisibility = visib.getUv();
		sipUserIdVisibility = visib.getAnv();
		sipUserPasswordVisibility = visib.getApv();
		sipProxyDomainVisibility = visib.getDnv();
		sipProxyIpVisibility = visib.getSsav();
		sipProxyPortVisibility = visib.getSspv();
		sipProxyTransportVisibility = visib.getSstv();
	}

	/** loads SIP params values from application shared preferences
	 * If SIP username is null or empty string, sets the username to a single space
	 * and returns false; the other fields keep their values.
	 * @return if everything loaded successfully
	 */
	public boolean readFromSharedPreferences(){
		// The user name marks a saved account: the other fields are read only when it is
		// non-empty.
		sipUserName =Prefs2.getString(Prefs2.PF.SIP_USERNAME);

		if(sipUserName==null||sipUserName.equals("")){
			// The space makes later isSipParamsValid calls see a non-empty user name, even though
			// nothing else was loaded.
			sipUserName =" ";
			return false;
		}
		sipDisplayName =Prefs2.getString(Prefs2.PF.SIP_DISPLAYNAME);
		sipUserId =Prefs2.getString(Prefs2.PF.SIP_USER_ID);
		sipUserPassword =Prefs2.getString(Prefs2.PF.SIP_USER_PASS);
		sipProxyDomain =Prefs2.getString(Prefs2.PF.SIP_PROXY_DOMAIN);
		sipProxyIp =Prefs2.getString(Prefs2.PF.SIP_PROXY_IP);
		// Assigned directly, so sipProxyTransportObject is not updated from the stored name.
		sipProxyTransport =Prefs2.getString(Prefs2.PF.SIP_PROXY_TRANSPORT);
		// Parses the port that updateSharedPreferences saved as a string, turning "5060" back into
		// 5060. A non-numeric stored string makes Integer.valueOf throw NumberFormatException
		// after the fields above have already been overwritten.
		sipProxyPort =Integer.valueOf(Prefs2.getString(Prefs2.PF.SIP_PROXY_PORT));

		Log.d("Account", "load port: " +sipProxyPort);
		return true;
	}

	/** updating params to application shared preferences
	 */
	public void updateSharedPreferences() {
		Prefs2.setString(Prefs2.PF.SIP_USERNAME,sipUserName);
		Prefs2.setString(Prefs2.PF.SIP_DISPLAYNAME,sipDisplayName);
		Prefs2.setString(Prefs2.PF.SIP_USER_ID,sipUserId);
		Prefs2.setString(Prefs2.PF.SIP_USER_PASS,sipUserPassword);
		Prefs2.setString(Prefs2.PF.SIP_PROXY_DOMAIN,sipProxyDomain);
		Prefs2.setString(Prefs2.PF.SIP_PROXY_IP,sipProxyIp);
		Prefs2.setString(Prefs2.PF.SIP_PROXY_TRANSPORT,sipProxyTransport);

		Log.d("Account", "save port: " +sipProxyPort);
		// Stored as text because readFromSharedPreferences reads every value, the port included,
		// as a string.
		Prefs2.setString(Prefs2.PF.SIP_PROXY_PORT, String.valueOf(sipProxyPort));
	}

	/** clears all SIP params to their defaults and updates shared preferences
	 */
	public void deleteLocalSipSettings(){
		sipUserName = "";
		sipDisplayName = "";
		sipUserId = "";
		sipUserPassword = "";
		sipProxyDomain = "";
		sipProxyIp = "";
		sipProxyTransport = "";
		sipProxyPort = DEFAULT_PORT;
		// Saving the empty user name makes the next readFromSharedPreferences return false, so
		// setSipConfiguration takes the server values again.
		updateSharedPreferences();		
	}

	/**
	 * Replaces each null or empty string field with a single space; the port is not touched. The
	 * transport goes through its setter, so a blank transport also resets the object to UDP if
	 * valueOf rejects the space.
	 */
	private void cleanSip() {
		if(sipUserName==null||sipUserName.equals("")){
			setSipUserName(" ");
		}
		if(sipDisplayName==null||sipDisplayName.equals("")){
			setSipDisplayName(" ");
		}
		if(sipUserId==null||sipUserId.equals("")){
			setSipUserId(" ");
		}
		if(sipUserPassword==null||sipUserPassword.equals("")){
			setSipUserPassword(" ");
		}
		if(sipProxyDomain==null||sipProxyDomain.equals("")){
			setSipProxyDomain(" ");
		}
		if(sipProxyIp==null||sipProxyIp.equals("")){
			setSipProxyIp(" ");
		}
		if(sipProxyTransport==null||sipProxyTransport.equals("")){
			setSipProxyTransport(" ");
		}
	}

	/**This method should be called before Sip service will start working.
	 * If at least one of presumably mandatory params is missing, returns false.
	 * There's no check for unexpected big, long, small, or wrong values.
	 * @return true if all mandatory params are set
	 */
	public boolean isSipParamsValid() {
		// A single space, as written by cleanSip or by a failed readFromSharedPreferences, is not
		// empty and passes these checks. The display name and the port are not checked at all.
		if(sipUserName==null||sipUserName.equals("")){
			return false;
		}
		if(sipUserId==null||sipUserId.equals("")){
			return false;
		}
		if(sipUserPassword==null||sipUserPassword.equals("")){
			return false;
		}
		if(sipProxyDomain==null||sipProxyDomain.equals("")){
			return false;
		}
		if(sipProxyIp==null||sipProxyIp.equals("")){
			return false;
		}
		if(sipProxyTransport==null||sipProxyTransport.equals("")){
			return false;
		}
		return true;
	}

	@Override
    public String toString() {
	    return "SipParams{" +
	            "sipProxyPort=" + sipProxyPort +
	            ", sipProxyTransport='" + sipProxyTransport + '\'' +
	            ", sipProxyIp='" + sipProxyIp + '\'' +
	            ", sipProxyDomain='" + sipProxyDomain + '\'' +
	            ", sipUserId='" + sipUserId + '\'' +
	            ", sipDisplayName='" + sipDisplayName + '\'' +
	            ", sipUserName='" + sipUserName + '\'' +
	            '}';
    }
}
