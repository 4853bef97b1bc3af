/*
 * Turns an incoming FCM push payload into app actions. start calls init, which first sets login
 * and XMPP state. init then sends commercial, missed-call, password-change, location and
 * configuration-reload pushes to their own handlers. Other kinds get selected payload keys copied
 * into a CmpnsMessage, plus the ack address keys. A non-null message goes to startApplication,
 * which chooses foreground handling, background handling, a queued call id or a call hand-off.
 * That choice depends on whether the app is open, resource flags, power state, SIP registration,
 * the GSM call state and the stored push mode. The static missedCallPushListener is the only
 * mutable state, read during init.
 */
package com.oblezo.android.pico.c2dm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PushCallHandler;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.gcm.FCMMessage;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.gcm.json.BezeqMessage;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushHandler {

    /**
     * Maps the payload's "type" value to a push kind: "c" gives PUSH_INCOMING_CALL, "m" gives
     * PUSH_MISSED_CALL, and any other value gives OTHER.
     */
    public enum PushMessageType {
        OTHER(""),
        PUSH_INCOMING_CALL("c"),
        PUSH_MISSED_CALL("m");

        private final String value;

        PushMessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Scans the constants in order and calls equals on each constant's value, so a null
         * argument matches nothing and returns OTHER instead of throwing; an empty string matches
         * OTHER directly.
         */
        public static PushMessageType findValue(String value) {
            for (PushMessageType enumItem : PushMessageType.values()) {
                if (enumItem.getValue().equals(value)) {
                    return enumItem;
                }
            }

            return OTHER;
        }
    }

    /**
     * Payload key read to pick the PushMessageType; init treats only "m" specially, and every
     * other value falls through to dispatch on the "messageType" key.
     */
    private static final String PUSH_TYPE = "type";

    /**
     * Payload keys that createXMPPMessageObject copies under the same names, for the XMPP kinds
     * and for LNP.
     */
    private static final String xmpp_jid = "jid";
    private static final String xmpp_roomId = "roomId";
    private static final String xmpp_body = "body";
    static final String TAG = "FCMWrapper";

    // custome message
    private static final String custom_message_id = "id";
    private static final String custom_body = "body";
    private static final String custom_url = "url";
    private static final String custom_title = "header";

    // cmms message
    public static final String cmms_username = "userName";

    // voice message
    private static final String voice_body = "body";
    /**
     * Voice-message keys; "body" is the same key string used by the custom and XMPP layouts, so
     * only the chosen builder decides its meaning.
     */
    private static final String voice_total_New = "totalNew";

    // push incoming call attributes
    public static final String incoming_call_attribute_callId = "callId";
    /**
     * Keys copied verbatim into an incoming-call message; a missing callerId is what makes
     * createIncomingCallMessageObject reject the push.
     */
    private static final String incoming_call_attribute_callerId = "callerId";
    private static final String incoming_call_attribute_localTag = "localTag";
    private static final String incoming_call_attribute_remoteTag = "remoteTag";
    private static final String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
    private static final String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";
    private static final String incoming_call_attribute_SswTransportType = "SswTransportType";

    /**
     * Ack keys that setMessageAckParams appends to every message init returns, after the
     * type-specific attributes.
     */
    public static final String push_ack_ip = "push.ack.ip";
    public static final String push_ack_port = "push.ack.port";
    public static final String push_ack_protocol = "push.ack.protocol";

    public static final String FCM_TAG = "FCMMessage";

    public static final String PUSH_STATE_ACTION = "com.ixlator.android.cmpns.action.PUSH_STATE";

    /**
     * Optional static callback, set from outside this class. It is only called on the
     * "messageType" MISSED_CALL path with the payload's "f" value. When it is null, that step is
     * skipped but the missed-call sync still runs.
     */
    public static MissedCallPushListener missedCallPushListener;

    /**
        Handle an incoming push message.
        @param context
        @param fcmMessage - the message that came
     */
    public static void start(Context context, FCMMessage fcmMessage) {
        Log.d(TAG,"FCMMessage: " + fcmMessage);

        // A null result means the push was fully handled or dropped inside init, so
        // startApplication runs only for messages that still need routing.
        CmpnsMessage cmpnsMessage = init(context, fcmMessage);
        if (cmpnsMessage != null) {
            startApplication(context,cmpnsMessage);
        }
    }


    /**
     * Runs for every push before the payload is read, then returns a CmpnsMessage to route, or
     * null when nothing further should happen.
     */
    private static CmpnsMessage init(Context context, FCMMessage fcmMessage) {

        LoginManager.setCLRW();
        XMPPAdapter.getInstance().setLocalJid();

        BezeqMessage bezeqMessage = new BezeqMessage(fcmMessage);

        // A valid wrapper ends processing here: the sound plays, a commercial message is stored
        // and null is returned, so neither type nor messageType dispatch runs.
        if (bezeqMessage.isValid()) {
            PicoUtils.playNitificationSound();
            CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.BEZEQ,
                    bezeqMessage.messageId, bezeqMessage.action, bezeqMessage.text, bezeqMessage.title, bezeqMessage.url);
            return null;
        }


        PushMessageType pushMessageType = PushMessageType.OTHER;
        // Read before the "type" key, but it is consulted only when the type is not "m".
        CmpnsMessageHandler.CmpnsMessageType cmpnsMessageType = CmpnsMessageHandler.CmpnsMessageType.findValue(fcmMessage.getString("messageType"));
        CmpnsMessage cmpnsMessage = null;
        // Any exception while reading or matching the type leaves pushMessageType as OTHER, so the
        // push is still dispatched by messageType.
        try
        {
            pushMessageType = PushMessageType.findValue(fcmMessage.getString(PUSH_TYPE));
        }
        catch (Exception e)
        {

        }

        switch (pushMessageType) {
            // For type "m", missed calls are synced and the switch breaks with cmpnsMessage still
            // null, so init returns null without ack params and the listener is not called.
            case PUSH_MISSED_CALL: {
                Log.d(TAG, "Pushed missed call");
                MissedCalls.startSyncMissedCalls(context, true, fcmMessage);

                break;
            }

            default: {
                Log.d(TAG, "cmpnsMessageType: " + cmpnsMessageType);
                switch (cmpnsMessageType) {
                    case MISSED_CALL: {
                        Log.d(TAG, "Missed call via cmpns");
                        if (missedCallPushListener != null) {
                            String from = fcmMessage.getString("f");
                            missedCallPushListener.onMissedCall(from);
                        }
                        // The sync runs whether or not a listener is set, and the early return
                        // keeps this kind out of startApplication.
                        MissedCalls.startSyncMissedCalls(context, true, fcmMessage);
                        return null;
                    }
                    case INCOMING_CALL: {
                        // This yields null when the payload has no callerId, and init then returns
                        // null.
                        cmpnsMessage = createIncomingCallMessageObject(fcmMessage);
                        break;
                    }
                    case CUSTOME_MESSAGE: {
                        // The attribute holder here only supplies values for the commercial
                        // message; the return below means it is never routed or given ack params.
                        cmpnsMessage = createCustomMessageObject(fcmMessage);

                        CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER,
                                cmpnsMessage.getAttribute(custom_message_id), cmpnsMessage.getAttribute(custom_url),
                                cmpnsMessage.getAttribute(custom_body), cmpnsMessage.getAttribute(custom_title),
                                cmpnsMessage.getAttribute("messageType"));
                        return null;
                    }

                    case NEW_VOICE_MESSAGE: {
                        cmpnsMessage = createVoiceMessageObject(fcmMessage);
                        break;
                    }

                    case KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE: {
                        String userName = fcmMessage.getString(cmms_username);
                        CmmsApi.updateUserName(userName);
                        // cmpnsMessage stays null on this branch, so after the break init returns
                        // null and nothing is routed.
                        CmmsKeepAliveManager.reloadConfiguration();
                        break;
                    }

                    case XMPP_NEW_JOINER:
                    case XMPP_NEW_MESSAGE:
                    case XMPP_NEW_MESSAGE_MULTICHAT: {
                        cmpnsMessage = createXMPPMessageObject(fcmMessage);
                        break;
                    }

                    case PASSWORD_CHANGE: {
                        Log.d(TAG, "exitUserPasswordLogin");
                        SettingsExit.exitUserPasswordLogin();
                        return null;
                    }

                    case LNP: {
                        // LNP pushes reuse the XMPP attribute layout, and their "messageType"
                        // attribute lets the handler tell them apart.
                        cmpnsMessage = createXMPPMessageObject(fcmMessage);
                        break;
                    }

                    case LOCATION_UPDATE:
                    {
                        LocationUpdater.getInstance().processPush(fcmMessage);
                        return null;
                    }

                    default: {
                        // Any unrecognised messageType is treated as an incoming call; without a
                        // callerId it becomes null and the push is dropped.
                        cmpnsMessage = createIncomingCallMessageObject(fcmMessage);
                        break;
                    }
                }
                break;
            }
        }
        if (cmpnsMessage != null)
        {
            setMessageAckParams(fcmMessage, cmpnsMessage);
        }

        return cmpnsMessage;
    }

    /**
     * Applies the guards in order, and each failing guard returns early. Example: the app is open,
     * the foreground handler declines, enable_foreground_push is false,
     * enable_push_when_not_registered is true, SIP is registered and the device is neither idle
     * nor in doze. The call id is then queued and the method returns. If the device were in doze
     * instead, it would fall through to background handling.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void startApplication(Context context, CmpnsMessage cmpnsMessage)
    {

        // check if the data is null
        if (cmpnsMessage == null)
        {
            Log.d(TAG, "cmpnsMessage is null");
            return;
        }

        // check if the app is open
        boolean handled = false;
        // Both flags come from string resources, so the behaviour of an open app is set at build
        // time, not at runtime.
        boolean enableForegroundPush = PicoUtils.getStringBoolean(R.string.enable_foreground_push);
        boolean appOpen = Prefs.isAppOpen();
        if (appOpen) {

            // With the app open the message is offered to the handler in foreground mode first;
            // a handled message ends processing here.
            handled = CmpnsMessageHandler.handleCmpnsMessage(cmpnsMessage, true);

            if (handled) {
                Log.d(TAG, "dont do anything in xmpp push");
                return;
            }

            if (!enableForegroundPush) {
                Log.d(TAG, "app is open don't use the message1");

                boolean idle = false;
                // isDeviceIdleMode needs API 23, so on older devices idle stays false and only the
                // doze flag can mark the device as asleep.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    idle = powerManager.isDeviceIdleMode();
                }
                boolean doze = PhApp.isInDoze();
                Log.i(TAG, "idle mode: " + idle);
                Log.i(TAG, "doze mocde: " + doze);
                Log.i(TAG, "rRegistered: " + MVPhoneCommands.isRegistered());


                boolean enablePushWhenNotRegistered = PicoUtils.getStringBoolean(R.string.enable_push_when_not_registered);
                if (enablePushWhenNotRegistered)
                {
                    // Queuing the call id and stopping happens only when the device is registered
                    // and fully awake; otherwise the push continues to background handling.
                    if (MVPhoneCommands.isRegistered() && !idle && !doze)
                    {
                        PushCallHandler.addCall(cmpnsMessage.getAttribute(incoming_call_attribute_callId));
                        Log.d(TAG, "app is open don't use the message2");
                        return;
                    }
                    else
                    {
                        Log.d(TAG, "app is open but push when not registered is enabled");
                    }
                }
                else
                {
                    // With the not-registered option off, an open app that declined the message
                    // always just records the call id and stops here.
                    PushCallHandler.addCall(cmpnsMessage.getAttribute(incoming_call_attribute_callId));
                    Log.d(TAG, "app is open don't use the message2");
                    return;
                }


            }
        }

        // when the app is closed, the push service must be enabled
        if (!appOpen) {
            // A closed app needs the push service enabled; an open app that reaches here skips
            // this check.
            boolean serviceRunning = Prefs.isPushServiceEnabled();
            if (!serviceRunning) {
                Log.d(TAG, "push service disabled don't use the message");
                return;
            }
        }


        // Second pass in background mode. An open app reaches it only after the foreground pass
        // declined and either foreground push is enabled or the registration and power checks let
        // it through.
        handled = CmpnsMessageHandler.handleCmpnsMessage(cmpnsMessage, false);
        if (handled) {
            return;
        }
        Log.d(TAG, "dont do anything in xmpp push");

        // check if there is any GSM call active
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE );
        int callState = telephonyManager.getCallState();
        // Any state other than idle, that is ringing or off-hook, drops the push so it does not
        // interrupt a cellular call.
        if (callState != TelephonyManager.CALL_STATE_IDLE )
        {
            Log.d(TAG, "GSM call is active ignore push call");
            return;
        }

        // check the client is not in disabled state
        if (!Prefs.getEnableApllicationOnModeChange())
        {
            Log.d(TAG, "the clinet is in disabled mode ignore push call");
            return;
        }

        // check if there is a ongoing push
        boolean inPush = Prefs.getPushMode();
        if (inPush)
        {
            // A stored timestamp still in the future means the earlier push is still treated as
            // active and this one is dropped; a timestamp at or before the current time clears
            // push mode and lets the new call through.
            if (Prefs.getPushModeCallParams().getTimestamp() > new Date().getTime())
            {
                Log.d(TAG, "already in a push mode");
                return;
            }

            // reset the push mode
            Prefs.setPushMode(false);
            Prefs.setPushModeCallState(false);
        }

        // handle the call push message
        CmpnsMessageHandler.handleCallMessage(cmpnsMessage);

    }

    /**
     * Reads the SIP user name and the minimum missed-call gap from the CMS attributes, then passes
     * them, with the application context, to MissedCalls.
     */
    public static void initMissedCallParams() {
        String userName = LoginManager.getSipParams().getSipUserName();
        CmsAttributeWrapper cmsAttributeWrapper = CmsAttributeWrapper.getInstance();

        int missedCallMinGap = cmsAttributeWrapper.getInt(CmsCmmsAttribute.CMS_MIN_MISSED_CALL_DURATION_GAP);

        MissedCalls.initMissedCallParams(AndroidAdapter.getContext(), userName, missedCallMinGap);
    }

    /**
     * Returns null only when callerId is absent. The other six keys are copied even if their
     * values are null, so later code must cope with missing values.
     */
    private static CmpnsMessage createIncomingCallMessageObject(FCMMessage fcmMessage) {
        String callerId = fcmMessage.getString(incoming_call_attribute_callerId);
        // sanity checks
        if (callerId == null) {
            Log.d(TAG, "caller id is null. not a push call");
            return null;
        }

        // create the cmpnsMessage object
        CmpnsMessage cmpnsMessage = new CmpnsMessage("1", "2", "3");
        List<Attribute> listAttribute = new ArrayList<Attribute>();
        listAttribute.add(new Attribute(incoming_call_attribute_callId,fcmMessage.getString(incoming_call_attribute_callId)));
        listAttribute.add(new Attribute(incoming_call_attribute_callerId,fcmMessage.getString(incoming_call_attribute_callerId)));
        listAttribute.add(new Attribute(incoming_call_attribute_localTag,fcmMessage.getString(incoming_call_attribute_localTag)));
        listAttribute.add(new Attribute(incoming_call_attribute_remoteTag,fcmMessage.getString(incoming_call_attribute_remoteTag)));
        listAttribute.add(new Attribute(incoming_call_attribute_MvpnsSipHost,fcmMessage.getString(incoming_call_attribute_MvpnsSipHost)));
        listAttribute.add(new Attribute(incoming_call_attribute_MvpnsSipPort,fcmMessage.getString(incoming_call_attribute_MvpnsSipPort)));
        listAttribute.add(new Attribute(incoming_call_attribute_SswTransportType,fcmMessage.getString(incoming_call_attribute_SswTransportType)));
        cmpnsMessage.setAttribute(listAttribute);
        return cmpnsMessage;
    }

    /**
     * Copies the four custom-message keys plus "messageType" so init can read them back by name.
     */
    private static CmpnsMessage createCustomMessageObject(FCMMessage fcmMessage) {
        // create the cmpnsMessage object
        CmpnsMessage cmpnsMessage = new CmpnsMessage("1", "2", "3");
        List<Attribute> listAttribute = new ArrayList<Attribute>();
        listAttribute.add(new Attribute(custom_body, fcmMessage.getString(custom_body)));
        listAttribute.add(new Attribute(custom_title, fcmMessage.getString(custom_title)));
        listAttribute.add(new Attribute(custom_url, fcmMessage.getString(custom_url)));
        listAttribute.add(new Attribute(custom_message_id, fcmMessage.getString(custom_message_id)));
        listAttribute.add(new Attribute("messageType", fcmMessage.getString("messageType")));
        cmpnsMessage.setAttribute(listAttribute);
        return cmpnsMessage;
    }

    /**
     * Includes "messageType" so that the joiner, chat, multichat and LNP pushes sharing this
     * layout stay distinguishable, and "userName" for the cmms side.
     */
    private static CmpnsMessage createXMPPMessageObject(FCMMessage fcmMessage) {
        // create the cmpnsMessage object
        CmpnsMessage cmpnsMessage = new CmpnsMessage("1", "2", "3");
        List<Attribute> listAttribute = new ArrayList<Attribute>();
        listAttribute.add(new Attribute(xmpp_jid,fcmMessage.getString(xmpp_jid)));
        listAttribute.add(new Attribute(xmpp_roomId,fcmMessage.getString(xmpp_roomId)));
        listAttribute.add(new Attribute(xmpp_body,fcmMessage.getString(xmpp_body)));
        listAttribute.add(new Attribute("messageType", fcmMessage.getString("messageType")));
        listAttribute.add(new Attribute(cmms_username,fcmMessage.getString(cmms_username)));
        cmpnsMessage.setAttribute(listAttribute);
        return cmpnsMessage;
    }

    /**
     * Copies the body, the new-message total and "messageType" for the voice-message handler.
     */
    private static CmpnsMessage createVoiceMessageObject(FCMMessage fcmMessage) {
        // create the cmpnsMessage object
        CmpnsMessage cmpnsMessage = new CmpnsMessage("1", "2", "3");
        List<Attribute> listAttribute = new ArrayList<Attribute>();
        listAttribute.add(new Attribute(voice_body,fcmMessage.getString(voice_body)));
        listAttribute.add(new Attribute(voice_total_New,fcmMessage.getString(voice_total_New)));
        listAttribute.add(new Attribute("messageType", fcmMessage.getString("messageType")));
        cmpnsMessage.setAttribute(listAttribute);
        return cmpnsMessage;
    }

    /**
     * Called only on non-null messages and after setAttribute, so the ack entries are added
     * alongside the type-specific list rather than replacing it.
     */
    private static void setMessageAckParams(FCMMessage fcmMessage, CmpnsMessage cmpnsMessage)
    {
        cmpnsMessage.addAttriubute(push_ack_ip, fcmMessage.getString(push_ack_ip));
        cmpnsMessage.addAttriubute(push_ack_port, fcmMessage.getString(push_ack_port));
        cmpnsMessage.addAttriubute(push_ack_protocol, fcmMessage.getString(push_ack_protocol));
    }

    /**
     * Implemented outside this class and assigned to missedCallPushListener; onMissedCall receives
     * the payload's "f" value, which may be null.
     */
    public interface MissedCallPushListener
    {
        void onMissedCall(String from);
    }

}
