/*
 * Converts a CMMS login response into a CombinedLoginResultWrapper. It saves the raw login JSON to
 * preferences, attaches fresh SIP, client and field-visibility configuration objects to the
 * result, and then fills them in place. The order is service definitions, then resource
 * allocations, number manipulation rules, override lists, update fields and free-form attributes.
 * Services are read before resources, so a SIP stack address given by the call service takes
 * precedence over one from a call resource. The log level is applied last, from the attributes
 * copied into the result.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CMMSClrwParser{
	private static final String CODEC = "codec";
	private static final String ATTRIBUTE = "attributes";
	private static final String CONFIGURATION = "configuration";
	private static final String THREE_G = "3g";
	private static final String WIFI = "wifi";
	private static final String PRIORITY = "priority";
	public static CombinedLoginResultWrapper parse(CmmsApiLoginResponse clrw){
		// The login JSON is stored only when the API returns one; a null keeps whatever value was
		// stored before.
		String lastCmmsLogin = CmmsApi.getLoginJsonObject();
		if(lastCmmsLogin != null)
			Prefs2.setString(Prefs2.PF.CMMS_LOGIN_JSON,lastCmmsLogin);
		CombinedLoginResultWrapper result = new CombinedLoginResultWrapper();
		BAdditionalClientConfiguration newSip = new BAdditionalClientConfiguration();
		BSipConfiguration sc = new BSipConfiguration();
		BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
		
		// sc and cc are attached before they are populated, so every later setter on them shows up
		// in the returned result.
		newSip.setSc(sc);
		newSip.setFv(getFv());
		
		// Policy rules are copied field by field (MCC, MNC, Wi-Fi and mobile-data settings) into
		// the distribution model type, keeping the response order.
		List<BClientVoipPolicyRule> list = new ArrayList<BClientVoipPolicyRule>();
		for(ClientVoipPolicyRule vpr : clrw.getVoipPolicyRules()){
			list.add(new BClientVoipPolicyRule(vpr.getMcc(),vpr.getMnc(), vpr.getWifi(), vpr.getMobileData()));
		}
		CmsCmmsAttribute.CODECS_ATTRIBUTE.set(result, clrw.getPrioritizedCodecs().toString());
		CmsCmmsAttribute.AUDIO_CONFIGURATION.set(result, clrw.getAudioConfiguration().toString());
		newSip.setVpr(list);
		cc.setEci(true);
		
		result.setAcc(newSip);
		result.setCc(cc);
		result.setEka(false);
		// Each service matches at most one branch below; if two services share a type, the later
		// one overwrites the values of the earlier one.
		for(CmmsApiServiceDefinition sd : clrw.getServices()){
			//sip
			if(CmsCmmsAttribute.CALL_SERVICE_TYPE.isService(sd)){
				sc.setUn(CmsCmmsAttribute.CALL_USERNAME.get(sd));				//SIP user name
				sc.setAn(CmsCmmsAttribute.CALL_AUTHEMTICATION_NAME.get(sd));	//SIP auth name
				sc.setDn(CmsCmmsAttribute.CALL_DOMAIN.get(sd));					//domain name
				sc.setAp(CmsCmmsAttribute.CALL_PASSWORD.get(sd));				//password 			
				// Port and transport are read only when an address is present;
				// TransportType.valueOf needs the exact enum constant name.
				if(CmsCmmsAttribute.CALL_SSW_ADDRESS.get(sd) != null){
					sc.setSsa(CmsCmmsAttribute.CALL_SSW_ADDRESS.get(sd));		//sip stack address
					sc.setSsp(Integer.valueOf(CmsCmmsAttribute.CALL_SSW_PORT.get(sd)));//sip stack port
					sc.setSst(TransportType.valueOf(CmsCmmsAttribute.CALL_SSW_TRANSPORT.get(sd)));//sip stack transport
				}

				CmsCmmsAttribute.SIP_SRC_PORT.set(result, sd);
				CmsCmmsAttribute.SRTP_ENABLED.set(result, sd);
				CmsCmmsAttribute.CMS_SIP_ALG_INVITE_TIMEOUT.set(result, sd);
				CmsCmmsAttribute.CMS_SIP_REGISTER_WAIT_TIMEOUT.set(result, sd);
				CmsCmmsAttribute.CONN_POLICY_DEFAULT_SETTNGS.set(result, sd);

				cc.setDsm(DistributionEnums.DtmfSendMode.valueOf(CmsCmmsAttribute.DTMF.get(sd)));
				
				// A registration expiry that does not parse as an integer leaves the value the new
				// BSipConfiguration started with, without aborting the parse; the connection
				// policy and auto-startup mode below are guarded the same way.
				try{
					sc.setRe(Integer.valueOf(CmsCmmsAttribute.CALL_REGISTRATION_EXPIRES.get(sd)));
				}catch (Throwable e){}

				setCodecs(sd, cc);

				try{
					cc.setCpl(DistributionEnums.ConnectionPolicy.valueOf(CmsCmmsAttribute.CONNECTION_POLICY.get(sd)));
				}catch (Throwable e){}

				CmsCmmsAttribute.CALL_INTERCEPTION_ENABLED.set(result, sd);
				try{
					result.getCc().setAsm(DistributionEnums.AutoStartupMode.valueOf(CmsCmmsAttribute.AUTO_STARTUP_MODE.get(sd)));
				}catch (Throwable e){}
			}else if(CmsCmmsAttribute.CHAT_SERVICE_TYPE.isService(sd)){
				CmsCmmsAttribute.XMPP_JID.set(result, sd);						//jabber ID
				CmsCmmsAttribute.XMPP_DOMAIN.set(result, sd);					//domain name
				CmsCmmsAttribute.XMPP_PASSWORD.set(result, sd);					//password
				// The presence priority is the fixed string "25" and does not depend on the
				// service definition.
				CmsCmmsAttribute.XMPP_PRESENCE_PRIORITY.set(result,"25");		//presence priority
				CmsCmmsAttribute.SMS_ENABLE.set(result, sd);
				CmsCmmsAttribute.CONTENT_SHARING_ENABLE.set(result, sd);				
			}else if(CmsCmmsAttribute.VIDEO_SERVICE_TYPE.isService(sd)){
				CmsCmmsAttribute.VIDEO_SETTING.set(result, sd);
			}
		}
		//resources
		for(CmmsApiResourceAllocation ra : clrw.getResources()){
			if(CmsCmmsAttribute.CALL_RESOURCE_TYPE.isResource(ra)){	//sip stack address and port
				// A call resource supplies address, port and transport only when no SIP stack
				// address came from a call service or an earlier call resource, so the first one
				// wins.
				if(sc.getSsa() == null){
					sc.setSsa(ra.getIp());
					sc.setSsp(ra.getPort());
					sc.setSst(TransportType.valueOf(ra.getProtocol()));
				}				
			}else if(CmsCmmsAttribute.CHAT_RESOURCE_TYPE.isResource(ra)){	//chat IP address and port
				// A resource flagged primary ("true", case-sensitive) or flagged neither way goes
				// to the main XMPP host and port; one flagged only secondary goes to the secondary
				// pair. A later resource overwrites an earlier one in the same slot.
				String primary = CmsCmmsAttribute.CHAT_RESOURCE_TYPE_PRIMARY.get(ra);
				if(primary != null && primary.equals("true")){
					CmsCmmsAttribute.XMPP_HOST.set(result, ra.getIp());
					CmsCmmsAttribute.XMPP_PORT.set(result, String.valueOf(ra.getPort()));
				}else{
					String secondary = CmsCmmsAttribute.CHAT_RESOURCE_TYPE_SECONDARY.get(ra);
					if(secondary != null && secondary.equals("true")){
						CmsCmmsAttribute.XMPP_SECONDARY_HOST.set(result, ra.getIp());
						CmsCmmsAttribute.XMPP_SECONDARY_PORT.set(result, String.valueOf(ra.getPort()));
					}else{
						CmsCmmsAttribute.XMPP_HOST.set(result, ra.getIp());
						CmsCmmsAttribute.XMPP_PORT.set(result, String.valueOf(ra.getPort()));						
					}
				}
				// The TLS flag follows the protocol of the last chat resource processed; only the
				// exact string "TLS" enables it.
				if(ra.getProtocol().equals("TLS")){
					CmsCmmsAttribute.XMPP_TLS_ENALBE.set(result, String.valueOf(true));
				}else{
					CmsCmmsAttribute.XMPP_TLS_ENALBE.set(result, String.valueOf(false));
				}
			}else if(CmsCmmsAttribute.CS_RESOURCE_TYPE.isResource(ra)){	//content sharing IP address and port
				// Content-sharing endpoints use the same primary/secondary/fallback routing as the
				// chat resources above.
				String primary = CmsCmmsAttribute.CS_RESOURCE_TYPE_PRIMARY.get(ra);
				if(primary != null && primary.equals("true")){
					CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP.set(result, ra.getIp());
					CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT.set(result, String.valueOf(ra.getPort()));
				}else{
					String secondary = CmsCmmsAttribute.CS_RESOURCE_TYPE_SECONDARY.get(ra);
					if(secondary != null && secondary.equals("true")){
						CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP.set(result, ra.getIp());
						CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_PORT.set(result, String.valueOf(ra.getPort()));
					}else{
						CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP.set(result, ra.getIp());
						CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT.set(result, String.valueOf(ra.getPort()));						
					}
				}
				ra.getProtocol().equals("TLS");
			}else if(CmsCmmsAttribute.STUN_RESOURCE_TYPE.isResource(ra)){
				// Host and port come from the resource itself; timeout, setting and the SIP/RTP
				// STUN flags are read from the resource's own attributes.
				CmsCmmsAttribute.STUN_HOST.set(result, ra.getIp());
				CmsCmmsAttribute.STUN_PORT.set(result, String.valueOf(ra.getPort()));
				CmsCmmsAttribute.STUN_TIMEOUT.set(result, ra);
				CmsCmmsAttribute.STUN_SETTING.set(result, ra);
				CmsCmmsAttribute.STUN_SIP.set(result, ra);
				CmsCmmsAttribute.STUN_RTP.set(result, ra);					
			}
		}
		
		// Each rule is rebuilt from its regular expression, the number of characters to remove and
		// the prefix to add.
		List<NumberManipulationRules> nmr = new ArrayList<NumberManipulationRules>();
		for(com.ixlator.android.cmmsclient.data.NumberManipulationRules nm : clrw.getNmr()){
			nmr.add(new NumberManipulationRules(nm.getRegularExpression(), nm.getCharactersToRemove(), nm.getPrefixToAdd()));
		}
		
		cc.setNmr(nmr);
		
		// The override lists are held in sets, so duplicate numbers collapse and the response
		// order is not kept.
		Set<String> ovl = new HashSet<String>();
		for(String s : clrw.getOverrideVoipList()){
			ovl.add(s);
		}
		cc.setOvl(ovl);
		
		Set<String> oml = new HashSet<String>();
		for(String s : clrw.getOverrideMobileList()){
			oml.add(s);
		}
		cc.setOml(oml);
		
		// Joins with a leading comma and then strips it, e.g. ["a","b"] gives ",a,b" and then
		// "a,b". A null or empty list stores "".
		String sm = "";
		if(clrw.getOverrideSMSList() != null && clrw.getOverrideSMSList().size() != 0){
			for(String s : clrw.getOverrideSMSList()){
				sm += "," + s;
			}
			sm = sm.substring(1);
		}
		CmsCmmsAttribute.SMS_MOBOLIE_LIST.set(result,sm);	//SMS mobile number white list
		// Boolean.valueOf yields true only for "true" in any letter case; null or any other text
		// gives false.
		result.setUa(Boolean.valueOf(CmsCmmsAttribute.UPDATE_VERSION_AVAILABLE.get(clrw)));//new version available 
		result.setCu(Boolean.valueOf(CmsCmmsAttribute.UPDATE_VERSION_IS_CRITICAL.get(clrw))); //critical update
		result.setUl(CmsCmmsAttribute.UPDATE_VERSION_LINK.get(clrw));
		result.setUvfi(CmsCmmsAttribute.UPDATE_VERSION_NUMBER.get(clrw));
		
		// Known, non-static attributes are set through their CmsCmmsAttribute entry, which reads
		// from clrw. Known static ones are skipped here, and unknown keys are stored on the result
		// with their raw value.
		for(Map.Entry<String, String> entry : clrw.getAttributes().entrySet()){
			CmsCmmsAttribute ca = CmsCmmsAttribute.getAttribute(entry.getKey());
			if(ca != null){
				if(!ca.isStatic())
					ca.set(result, clrw);
			}else
				result.setAttribute(entry.getKey(), entry.getValue());
		}

		// Must run after the attribute loop, because the log level is read from the attributes
		// stored on the result.
		initLogLevel(result);
		return result;
	}

	private static void initLogLevel(CombinedLoginResultWrapper result) {
		try{
			// A missing or non-numeric value makes Integer.valueOf throw; the catch then leaves
			// the stored log level unchanged. PhApp.initLogLevel is called only after the new
			// preference is saved.
			int logLevel = Integer.valueOf(result.getAttribute(CmsCmmsAttribute.LOG_LEVEL.getKey()));
			Prefs2.setInt(Prefs2.PF.LOG_LEVEL, logLevel);
			Log.i("aaa", "loglevel from attribute " + logLevel);
			PhApp.initLogLevel();
		}catch(Exception e){
			android.util.Log.d("aaa", "no loglevel from attribute");
		}
		
	}
	
	private static ConfigurationVisibility getFv(){
		// All seven SIP fields (user, auth name, password, domain, stack address, port, transport)
		// are marked READ_ONLY_HIDDEN.
		ConfigurationVisibility cv = new ConfigurationVisibility();
				
		cv.setUv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);			//User name visibility
		cv.setAnv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);			//Authentication name visibility
		cv.setApv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);			//Password visibility
		cv.setDnv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);			//Domain name visibility
		cv.setSsav(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);			//sip stack address visibility
		cv.setSspv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);			//sip stack port visibility
		cv.setSstv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);			//sip stack transport visibility
		return cv;
	}
	
	private static void setCodecs(CmmsApiServiceDefinition sd, BSimplifiedBasicClientConfiguration cc){
		// Keys have the form codec.<name>.<suffix> or codec.<3g|wifi>.<name>.<suffix>. For each
		// attributes key, the configuration and priority keys with the same network and name are
		// looked up in the same key set.
		Collection<String> keys = sd.attributes.keySet();
		ArrayList<BCodec> cpm = new ArrayList<BCodec>();	//codecs list
		ArrayList<BCodec> cp3g = new ArrayList<BCodec>();
		ArrayList<BCodec> cpWifi = new ArrayList<BCodec>();
		ArrayList<Integer> generalPriority = new ArrayList<Integer>();	//general codecs priority list
		ArrayList<Integer> cp3gPriority = new ArrayList<Integer>();		//3g codecs priority list
		ArrayList<Integer> cpWifiPriority = new ArrayList<Integer>();		//Wifi codecs priority list
		for(String key : keys) {
			if(key.startsWith(CODEC) && key.endsWith(ATTRIBUTE)) { //list of the codecs  
				String priority = null;
				int priorityInt = Integer.MIN_VALUE;
				// getCodec returns null on a malformed definition; such a codec is skipped.
				BCodec bCodec = getCodec(sd.getAttribute(key));		//codec.attribute definition
				if(bCodec == null)
					continue;
				// For example, "codec.wifi.X.attributes" gives network "wifi" and name "X", while
				// "codec.X.attributes" gives the general network "" and name "X".
				String[] split = key.split("\\.");
				String network;
				String codecName = null;
				if(split[1].equals(THREE_G)||split[1].equals(WIFI)){
					network = split[1];
					codecName = split[2];
				}else{
					network = ""; // general case
					codecName = split[1];
				} 
				
				//look for matching configuration
				for(String key1 : keys){
					// If more than one configuration key matches, the last one met in key-set
					// order wins.
					if(key1.startsWith(CODEC) && key1.endsWith(CONFIGURATION)){
						String[] split1 = key1.split("\\.");
						String codecName1 = null;
						String network1 = null;
						if(split1[1].equals(THREE_G)||split1[1].equals(WIFI)){
							network1 = split1[1];
							codecName1 = split1[2];
						}else{
							network1 = ""; // general case
							codecName1 = split1[1];
						}
						
						if(network.equals(network1) && codecName.equals(codecName1)){
							bCodec.setConfiguration(sd.getAttribute(key1));	//codecs configuration
						}
					}
				}
				//look for matching priority
				for(String key2 : keys) {
					if(key2.startsWith(CODEC) && key2.endsWith(PRIORITY)) {
						String[] split2 = key2.split("\\.");
						String codecName2 = null;
						String network2 = null;
						if(split2[1].equals(THREE_G)||split2[1].equals(WIFI)){
							network2 = split2[1];
							codecName2 = split2[2];
						}else{
							network2 = ""; // general case
							codecName2 = split2[1];
						}
						if(network.equals(network2) && codecName.equals(codecName2)) {
							priority = sd.getAttribute(key2);
							// Each network keeps its own priority list next to its codec list. The
							// codec is inserted at the index returned for its priority, so the two
							// lists stay aligned and ordered by ascending priority.
							if(network.equals(THREE_G)) {
								priorityInt = getCodecPriority(cp3gPriority,priority);  
								// If the priority is not numeric, getCodecPriority returns
								// Integer.MIN_VALUE and the codec is not added. A codec
								// without a priority key is never added.
								if(priorityInt != Integer.MIN_VALUE)
									cp3g.add(priorityInt, bCodec);
							}else if(network.equals(WIFI)){
								priorityInt = getCodecPriority(cpWifiPriority,priority);  
								if(priorityInt != Integer.MIN_VALUE)
									cpWifi.add(priorityInt, bCodec);
							}else{
								priorityInt = getCodecPriority(generalPriority,priority);
								if(priorityInt != Integer.MIN_VALUE)
									cpm.add(priorityInt, bCodec);
							}
						}
					}
				}
			}
		}
		// A network with no codecs that have a valid priority still gets an empty list rather than
		// null.
		cc.setCpWifi(cpWifi);
		cc.setCp3G(cp3g);
		cc.setCp(cpm);
	}
	private static BCodec getCodec(String attr) {
		try{
			// Expects "name, payloadType, payloadTypeMode, priority", e.g. "X, 8, 0, 3". Fewer
			// than four fields, or non-integer type fields, throw and make the method return null.
			String[] elements = attr.split(",");	//codec attribute definition
			
			BCodec bc = new BCodec();
			String codec = elements[0].trim();
			int payloadType = Integer.parseInt(elements[1].trim());
			int payloadTypeMode = Integer.parseInt(elements[2].trim());
			String priority = elements[3].trim();

			bc.setCdc(codec);
			bc.setPt(payloadType);
			bc.setPtm(payloadTypeMode);
			
			// The literal text "null" in the priority field leaves the codec's priority unset.
			if(!priority.equals("null"))
				bc.setPr(priority);
			
			return bc;
		}catch(Throwable t){
			return null;
		}
	}
	
	// returns the insertion index that keeps the priority list sorted
	private static int getCodecPriority(ArrayList<Integer> cPriority , String priority){
		try{
			int priorityInt = Integer.valueOf(priority);
			// Counts the entries less than or equal to the new priority. With [2,5], a new 5 gives
			// index 2, giving [2,5,5], so equal priorities keep their arrival order. The value is
			// inserted into cPriority as a side effect; when parsing fails, nothing is inserted.
			int index = 0;
			for(Integer i : cPriority){
				if(i<=priorityInt){
					index++;
				}else{
					break;
				}
			}
			
			cPriority.add(index, Integer.valueOf(priorityInt));
			return index;
		}catch(Throwable t){
			return Integer.MIN_VALUE;
		}
	}
	
}
