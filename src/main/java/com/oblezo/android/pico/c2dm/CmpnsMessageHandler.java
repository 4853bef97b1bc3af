/*
 * Turns push message bodies into CmpnsMessage objects and dispatches them by their messageType
 * attribute. getCmpnsMessage parses the JSON, and handleCmpnsMessage maps the type to
 * CmpnsMessageType and calls the matching handler; it returns false for a null message or an
 * unhandled type. Chat, voicemail and LNP handlers raise notifications. The incoming-call path
 * checks connection and VoIP policies and acknowledges the push on a background thread. It then
 * stores the call parameters in preferences with a 30-second expiry and either starts the app or
 * starts the push call directly.
 */
package com.oblezo.android.pico.c2dm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;

public class CmpnsMessageHandler {
    private static final String TAG = "CmpnsMessageHandler";
    public final static String message_type ="messageType";
    /**
     * Added to the current time when call parameters are stored: a push handled at time t ms
     * expires at t + 30000.
     */
    private static final long PUSH_EXPERETION_TIME_FROM_PUSH_MSG = 30 * 1000;
	/**
	 * Returns null when the body is missing or is not valid JSON; handleCmpnsMessage turns that
	 * null into false.
	 */
	public static CmpnsMessage getCmpnsMessage(String body)
    {
    	if (body == null)
        {
            Log.d(TAG, "no message body to use");
            return null;
        }
        
        Log.d(TAG, "startApplication " + body);
        CmpnsMessage message;
        try
        {
            message = new CmpnsMessage(body);
            Log.i(TAG, "Got a message of type " + message.getDisplayType());
            Log.i(TAG, message.toString());
        	return message;
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Oops" , e);
            return null;
        }
    }


    /**
     * Maps the wire value of the messageType attribute to a type; each constant holds the exact
     * string that findValue compares.
     */
    public enum CmpnsMessageType  {
        OTHER(""),
        XMPP_NEW_JOINER("c.a.n.n.j"),
        XMPP_NEW_MESSAGE("c.a.n.i.m"),
        XMPP_NEW_MESSAGE_MULTICHAT("c.a.n.i.m.m"),
        NEW_VOICE_MESSAGE("c.a.n.m.w"),
        BALANCE_UPDATE("c.a.n.b"),
        NEW_SOCIAL_JOINER("c.a.n.n.j.s"),
        MISSED_CALL("c.a.n.m.c"),
        INCOMING_CALL("c.a.n.i.c"),
        EXPIRREATION_WARNING("c.a.n.s.e.w"),
        SOCIAL_CONNECTION_APPROVAL("c.a.n.s.p.a"),
        CUSTOME_MESSAGE("c.a.n.c"),
        KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE("c.a.n.r.c"),
        LOCATION_UPDATE("c.a.n.r.l.u"),
        LNP("c.a.n.l"),
        PASSWORD_CHANGE("c.a.n.p.c");

    	private final String value;

        private CmpnsMessageType(String value) {
            this.value = value;
        }

        public String getValue() {
        	return value;
        }

        /**
         * Linear exact match over all constants; a null or unknown value falls back to OTHER,
         * which handleCmpnsMessage treats as unhandled.
         */
        public static CmpnsMessageType findValue(String value) {
            for (CmpnsMessageType cmpnsMessageType : CmpnsMessageType.values()) {
                if(cmpnsMessageType.value.equals(value))
                    return cmpnsMessageType;
            }
            return OTHER;
    	}
    }

    /**
     * Attribute keys read from an incoming-call push and passed on to Prefs.setPushModeCallParams.
     */
    private final static String incoming_call_attribute_callId = "callId";
    private final static String incoming_call_attribute_callerId = "callerId";
    private final static String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
    private final static String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";
    private final static String incoming_call_attribute_SswTransportType = "SswTransportType";
    private final static String incoming_call_attribute_localTag = "localTag";
    private final static String incoming_call_attribute_remoteTag = "remoteTag";

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean handleCmpnsMessage(CmpnsMessage message, boolean isInForeground)
    {
        // Stays false below API 23, where idle mode is not queried.
        boolean isDeviceIdle = false;
        if (message == null)
        {
            return false;
        }
        CmpnsMessageType cmpnsMessageType = CmpnsMessageType.findValue(message.getAttribute(message_type));
        Log.d(TAG, "cmpnsMessageType: " + cmpnsMessageType);
        // Returns true for every type that reaches a case, even when the handler does nothing or
        // the case breaks early; OTHER, LOCATION_UPDATE and PASSWORD_CHANGE fall to default and
        // return false.
        switch(cmpnsMessageType){
        case XMPP_NEW_MESSAGE :
            // New chat messages are notified only in the background; in the foreground the message
            // is dropped but still counts as handled.
            if( !isInForeground ) {
                handleXMPPMessage(message);
            }
            break;
        case XMPP_NEW_MESSAGE_MULTICHAT:
            handleXMPPMessageMultichat(message);
            break;
        case XMPP_NEW_JOINER:
            handleXMPPNewJoiner(message);
            break;
        case BALANCE_UPDATE :
            handleBalanceUpdate(message);
            break;
        case NEW_VOICE_MESSAGE:
            handleNewVoiceMessage(message);
            break;
        case NEW_SOCIAL_JOINER :
            handleNewSocialJonier(message);
            break;
        case INCOMING_CALL:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
                isDeviceIdle = powerManager.isDeviceIdleMode();
            }
            Log.i(TAG, "Received message: isDeviceIdleMode: " + isDeviceIdle);

            // A foreground push is skipped unless foreground push is enabled. It also goes through
            // when push-when-not-registered is enabled and the phone is either unregistered or
            // idle. For example, a registered, non-idle phone in the foreground with both flags
            // off is skipped.
            if( isInForeground && !PicoUtils.getStringBoolean( R.string.enable_foreground_push ) ){
                if(!PicoUtils.getStringBoolean( R.string.enable_push_when_not_registered ) ||
                        (MVPhoneCommands.isRegistered() && !isDeviceIdle)){
                    //don't handle messages when foreground app or call in progress, with some exception
                    break;
                }
            }

            handleCallMessage(message);
            break;
        case MISSED_CALL:
            handleMissedCall(message);
            break;
        case EXPIRREATION_WARNING:
            handleExpiratoinWarning(message);
            break;
        case SOCIAL_CONNECTION_APPROVAL:
            handleSocialConnectionApproval(message);
            break;
        case CUSTOME_MESSAGE:
            handleCostumeMessage(message);
            break;
        case KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE:
            // keep alive message no need to do any thing
            break;
        // Java matches cases by value, so the LNP case placed after default is still reached for
        // LNP messages.
        default:
            return false;
        case LNP:
            handleLnp(message);
            break;

        }
        return true;
    }
    /**
     * Stores the pushed user name, sets the PEERLESS_NLP preference flag and then shows the
     * notification.
     */
    private static void handleLnp(CmpnsMessage notificationMessage) {
        String userName = notificationMessage.getAttribute("userName");
        //set userName
        CmmsApi.updateUserName(userName);
        //show the notification to the user
        Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, true);
        NotificationUtils.getInstance().addNotificationNlp();

    }
    private static void handleNewVoiceMessage(CmpnsMessage notificationMessage) {
        String newVoicemails = notificationMessage.getAttribute("totalNew");
        // Long.parseLong throws NumberFormatException if totalNew is missing or is not a number.
        NotificationUtils.getInstance().showNotificationNewVoicemail(true,Long.parseLong(newVoicemails));


    }
	private static void handleCostumeMessage(CmpnsMessage notificationMessage) {
		String body = notificationMessage.getAttribute("header");
		String message = notificationMessage.getAttribute("body");
 		String url = notificationMessage.getAttribute("url");
 		// The body attribute is passed as the fourth argument and the header attribute as the
 		// fifth.
 		CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER, null, 
        		null, message, body, url);
	}

	private static void handleXMPPMessage(CmpnsMessage notificationMessage) {
        // Nothing is shown unless this preference and the XMPP UI are both enabled.
        if(Prefs.getEnableApllicationOnModeChange()){
            String jid = notificationMessage.getAttribute("jid");
            String body = notificationMessage.getAttribute("body");
            XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
            Log.d(TAG,"Notification CMPNS triggered");
            if( XMPPAdapter.isUIEnabled() ) {
                boolean playSound = true;
                // A contact muted until a time at or after now gets no sound and also no
                // notification, because both are in the same branch; an unknown jid is never
                // muted.
                if(contact!=null&&System.currentTimeMillis()<= contact.muteUntil){
                    playSound = false;
                    // don't play sound, muted.
                }
                if (Prefs.getChatNotifications() && playSound) {
                    Log.d(TAG, "Playing notification in CMPNS");
                    PicoUtils.playNitificationSound();
                    NotificationUtils.getInstance().addNotificationXMPPNewMessage(jid,body);
                }
            }
        }

	}
    private static void handleXMPPMessageMultichat(CmpnsMessage notificationMessage) {
        if(Prefs.getEnableApllicationOnModeChange()) {
            String roomName;
            if (XMPPAdapter.isUIEnabled()) {
                boolean playSound = true;
                // With the phone-style flag the room is named by jid, otherwise by roomId; the
                // notification id is always roomId, which is also the key for the mute lookup.
                final boolean pushKeepActiveSession = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
                if (pushKeepActiveSession) {
                    roomName = notificationMessage.getAttribute("jid");
                }else{
                    roomName = notificationMessage.getAttribute("roomId");
                }
                String notificationID = notificationMessage.getAttribute("roomId");
                String body = notificationMessage.getAttribute("body");
                XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(notificationID);
                if(contact!=null){
                    if( System.currentTimeMillis()<= contact.muteUntil){
                        playSound = false;
                        // don't play sound, muted.
                    }

                }else{
                    // A room not found in the roster falls back to the jid as its name and is
                    // never treated as muted.
                    roomName = notificationMessage.getAttribute("jid");
                }

                if (Prefs.getChatNotifications() && playSound) {
                    PicoUtils.playNitificationSound();
                    NotificationUtils.getInstance().addNotificationXMPPNewMessage(roomName, body,notificationID);
                }
            }
        }
    }
	private static void handleXMPPNewJoiner(CmpnsMessage notificationMessage) {
		String body = notificationMessage.getAttribute("body");
       	// Plays the sound with no preference or mute check, then adds the notification.
       	PicoUtils.playNitificationSound();
       	NotificationUtils.getInstance().addNotificationXMPPNewJoiner(body);
    }

	private static void handleBalanceUpdate(CmpnsMessage notificationMessage) {
		String amount = notificationMessage.getAttribute("amount");
		String currency = notificationMessage.getAttribute("currency");
		String expirationDate = notificationMessage.getAttribute("expirationDate");
		String eventType = notificationMessage.getAttribute("eventType");
		String eventIdentifier = notificationMessage.getAttribute("eventIdentitfier");
		String eventCost = notificationMessage.getAttribute("eventCost");
	}
	private static void handleNewSocialJonier(CmpnsMessage notificationMessage) {
       String socialId = notificationMessage.getAttribute("socialId");
       String socialType = notificationMessage.getAttribute("socialType");
       String socialName = notificationMessage.getAttribute("socialName");
       String number = notificationMessage.getAttribute("primaryPhoneNumber");
 	}
	
	/**
	 * Runs its gates in order and returns at the first that fails: local connection policy, VoIP
	 * policy, the hot-mobile forwarding attribute, the session limit and an existing push call.
	 * The acknowledgment is sent after the policy gates but before the session and push-call
	 * checks, so a call dropped at those later checks is still acknowledged.
	 */
	public static void handleCallMessage(CmpnsMessage notificationMessage) {
        if(ConnectionManager.isLocalConnectionPolicyEnabled()&&!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()))
        {
            Log.d(TAG,"push call stopped, local connection policy does not allow login");
            return;
        }
        if(ConnectionManager.checkVoipPolicy()!= ConnectionManager.VoipPolicyResult.ALLOWED)
        {
            Log.d(TAG,"Login stopped, voip policy does not allow login");
            return;
        }
        // The forwarding attribute is consulted only when the hot_mobile_enable flag is set.
        if (PicoUtils.getStringBoolean( R.string.hot_mobile_enable )) {
            if (!CmsAttributeWrapper.getInstance().getBoolean(
                    CmsCmmsAttribute.HOT_FORWARDING)) {
                Log.i(TAG,"hotmobile forwarding disabled");
                return;
            }
        }
        final String callId = notificationMessage.getAttribute(incoming_call_attribute_callId);
        final String pushAckIp = notificationMessage.getAttribute("push.ack.ip");
        // An ack is sent only when the push carries an ack address; the POST runs on its own
        // thread so the call setup below does not wait on the network.
        if (pushAckIp != null) {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    String pushAckPort = notificationMessage.getAttribute("push.ack.port");
                    String pushAckUrl = notificationMessage.getAttribute("push.ack.protocol");
                    String pushAckStartUrl = pushAckUrl+"://"+pushAckIp+":"+pushAckPort+"/push/ack?callID="+callId;
                    Log.d(TAG, "start pushAck: " + pushAckStartUrl);
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(pushAckStartUrl).openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.connect();
                        Log.d(TAG, "pushAck responseCode: " + urlConnection.getResponseCode());
                        Log.d(TAG, "pushAck responseMessage: " + urlConnection.getResponseMessage());
                    } catch (IOException e) {
                        // Ack failures are only logged; the incoming call goes on regardless.
                        Log.e(TAG, "error push ack", e);
                    }
                }
            }).start();
        }

        // The limit comes from a string resource that must parse as an integer; the call is
        // dropped when the live session count equals it.
        int maxNumberOfSessions = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions)).intValue();
        if(MVPhoneCommands.getSessions().size()==maxNumberOfSessions){
            Log.d(TAG, "reached to the limit of sessions");
            return;
        }
		
		final String callerId = notificationMessage.getAttribute(incoming_call_attribute_callerId);
		final String from = notificationMessage.getAttribute(incoming_call_attribute_localTag);
		final String to = notificationMessage.getAttribute(incoming_call_attribute_remoteTag);
		final String MvpnsSipHost = notificationMessage.getAttribute(incoming_call_attribute_MvpnsSipHost);
		final String MvpnsSipPort = notificationMessage.getAttribute(incoming_call_attribute_MvpnsSipPort);
		final String transportType = notificationMessage.getAttribute(incoming_call_attribute_SswTransportType);
        Log.d(TAG, "callId " + callId);
        Log.d(TAG, "callerId " + callerId);
        Log.d(TAG, "from " + from);
        Log.d(TAG, "to " + to);
        Log.d(TAG, "MvpnsSipHost " + MvpnsSipHost);
        Log.d(TAG, "MvpnsSipPort " + MvpnsSipPort);
        Log.d(TAG, "transportType " + transportType);

        Log.d(TAG, "appNotCrashedForPush "+IncomingCallActivity.appNotCrashedForPush);
        Log.d(TAG, "getPushModeCallState "+Prefs.getPushModeCallState());
        // A push call already marked in progress, with the crash flag still set, blocks this one
        // without the secure client; with the secure client the state is cleared and the new call
        // proceeds.
        if(Prefs.getPushModeCallState()&&IncomingCallActivity.appNotCrashedForPush){
            if(!PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
                //don't start the push call because one is already in progress
                Log.d(TAG, "Already in push call");
                return;
            }else{
                Prefs.setPushModeCallState(false);
            }
        }

        Log.d(TAG,"check app");
        // The active-call lock and keyguard change apply only without the secure client, while the
        // release below runs in both cases.
        if(!PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            BaseToolbarActivity.acquireActiveCallLock();
            GUIUtils.disableKeyguard(AndroidAdapter.getContext());
        }
        // Stores the call parameters with an expiry 30 seconds from now, then turns push mode on
        // for the start paths below.
        Prefs.setPushModeCallParams(callId,callerId,from,to,MvpnsSipHost,MvpnsSipPort,transportType,new Date().getTime()+PUSH_EXPERETION_TIME_FROM_PUSH_MSG);
        Prefs.setPushMode(true);
        Log.d(TAG, "check app state: " + Prefs.isAppOpen());

        // Without the secure client, a closed app is started through the start tab. Otherwise the
        // push call is started directly, after marking it as a foreground push call and forcing
        // app init.
        if (!Prefs.isAppOpen() && !PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            PicoStartTab.startTabWithBundle(null, null);

        }else{

            Log.d(TAG, "handleCallMessage startPushCall");
            Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, true);
    		PhApp.forcedInit();
            BasePicoStart.startPushCall();
        }
        GUIUtils.enableKeyguard(AndroidAdapter.getContext());
        BaseToolbarActivity.releaseActiveCallLock();
    	GUIUtils.enableKeyguard(AndroidAdapter.getContext());
    }


	private static void handleExpiratoinWarning(CmpnsMessage notificationMessage) {
		String remaningDays = notificationMessage.getAttribute("remainingDays");
		String evntDate = notificationMessage.getAttribute("eventDate");
	}
	private static void handleSocialConnectionApproval(CmpnsMessage notificationMessage) {
		String displayMessage = notificationMessage.getAttribute("body");
	}
	private static void handleMissedCall(CmpnsMessage notificationMessage) {
	}
}
