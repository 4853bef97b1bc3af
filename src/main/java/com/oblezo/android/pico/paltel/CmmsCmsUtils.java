/*
 * Sends an SMS either through the CMMS API, when the cmms_enable resource flag is true, or through
 * the local PicoUtils path. It then records success or failure in the SMS table under the
 * recipient and message id.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class CmmsCmsUtils {
	private static final String TAG = "CmmsCmsWrapper";
	public static boolean sendSms(String to, String text, long msgId) {
		// A JsonManagerException from the CMMS send leaves this false, so the message is marked as
		// failed; any other throwable is logged and the current value is returned.
		boolean sucsess = false;
		try{
			if(PicoUtils.getStringBoolean(R.string.cmms_enable)){
				try {
					sucsess = CmmsApi.sendSms(getFrom(),to,text);
				} catch (JsonManagerException e) {
					Log.e(TAG, "Could not send the SMS!", e);
				}
			}else{
				sucsess = PicoUtils.doSendSms(to, text);
			}
			
			SmsTable.SmsStatus status = sucsess ? SmsTable.SmsStatus.success : SmsTable.SmsStatus.fail; 
			SmsTable.getInstance().setSmsStatus(to, status, msgId);
		}catch(Throwable t){
			Log.e(TAG, "Could not send the SMS!", t);
		}
		return sucsess;
	}
	
	private static String getFrom() {
		String from = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER);
		
		// The sender defaults to the CMS phone-number attribute. When that is null or empty, the
		// SIP user name is used, or "" when there are no SIP parameters.
		if(from == null || from.equals("")){
			SipParams sip = LoginManager.getSipParams();
			if(sip != null)
				from = sip.getSipUserName(); 
			else
				from = "";
		}
	
		return from;
	}
}
