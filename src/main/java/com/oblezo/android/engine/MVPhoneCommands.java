/*
 * Bridges the app and the SIP phone engine. Static methods configure the engine (network, TLS,
 * codecs, accounts, registration timers) and place, answer, hold, transfer and end calls; a
 * private singleton, registered as the engine's PhoneListener, receives call and registration
 * events. Per-call state is a SessionCallInfo stored on each Session under the "SESSION_KEY"
 * property and found by the dialog call-id from getSessionDialogId; shared state sits in static
 * fields. initPhone must run first, setNet rebuilds the transport when the network changes, and
 * addAccount or updateAccount followed by login registers the account. Engine callbacks such as
 * changedRTP and terminated start and stop RTP media, drive the UI through CallBackHandler and
 * write the call log.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AlarmScheduledExecutorService;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.MediaRTPSessions;
import com.oblezo.android.media.RTPSession;
import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.media.VideoCodecList;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.media.VideoRTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.BuildInfo;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PhoneIntentActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VideoBaseActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.bluetooth.Bluetooth;
import com.oblezo.android.pico.codecs.CodecEntry;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.DurationTimer;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.policy.RegCallPolicy;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.trustmanager.TlsTrustManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.GeolocationCallback;
import com.oblezo.miniphone.GeolocationData;
import com.oblezo.miniphone.IncomingMessageCallback;
import com.oblezo.miniphone.MWICallback;
import com.oblezo.miniphone.MWIParser;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.PhoneListener;
import com.oblezo.miniphone.RegistrationClient;
import com.oblezo.miniphone.ReinviteDoneCallback;
import com.oblezo.miniphone.STUNCallback;
import com.oblezo.miniphone.STUNSessionType;
import com.oblezo.miniphone.Session;
import com.oblezo.miniphone.TransferCallbacks;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.SDPUtil;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.SipAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

/**
 * Holds no per-instance state: every field is static. The one instance, mvPhoneCommands, exists
 * only to receive PhoneListener callbacks from the engine and to let the hangup paths call
 * terminated directly.
 */
public class MVPhoneCommands implements PhoneListener {

    public static int AVPF_MAP = 1;
    /**
     * AVP_MAP is left at the int default 0, so the four map constants take the values 0 to 3.
     */
    public static int AVP_MAP;
    public static int SAVP_MAP = 2;
    public static int SAVPf_MAP = 3;
    /**
     * Read when a call ends. If it is set, terminated does not clear isSipAlgNetwork, and
     * addCallToDB logs a received call as missed and clears the flag again.
     */
    public static boolean channelNotActiveFlag = false;
    /**
     * Milliseconds at which the last outgoing call was answered (set in callProgress on 200). It
     * goes back to -1 when a call terminates and feeds the SIP ALG duration check there.
     */
    public static long sipAlgCallStartTime = -1;
    /**
     * Set to true when a call ends with reason 1. Set to false when a call lasts longer than the
     * CMS RTP timeout plus the alg_interval resource while channelNotActiveFlag is clear.
     */
    public static boolean isSipAlgNetwork = false;
    /**
     * Used as the reject code for refused incoming calls and as the close status code for every
     * hangup path in this class.
     */
    private static final int BUSY_SIGNAL = 486;
    /**
     * Session property that holds System.currentTimeMillis() from the moment a call is answered.
     * getCallStartTime reads it back and the call log uses it as the start time.
     */
    public static final String SESSION_PROPERTY_CALL_START_TIME = "session_property_call_start_time";
    private static final String TAG = "PhoneCommands";
    /**
     * Ring and vibrate modes saved by saveNativeSettings when the first call starts and restored
     * by restoreNativeSettings after the last one ends. -1 means nothing was saved, so the restore
     * step is skipped.
     */
    private static int lastRingMode = -1;
    private static int lastvibrateMode = -1;
    /**
     * Kept by setCurrentSession. It can point to a held session, unlike getActiveSession, which
     * skips held ones.
     */
    private static Session currentSession;
    /**
     * Display name of the party in a push call. callWithReplace sets it, and getNameFromSipAddress
     * uses it in place of the SIP user name while push-mode call state is on.
     */
    private static String currentSessionUserNamePushCall;
    /**
     * Created eagerly so initPhone can register it as the engine listener. hangup and hangupAll
     * also call its terminated method themselves after freeing a session.
     */
    private static MVPhoneCommands mvPhoneCommands = new MVPhoneCommands();
    private static boolean isInitialized;
    private static Phone phone = Phone.instance();
    private static boolean isRegistered;
    /**
     * lastTransport, lastLocalHost and the two DNS hosts record the network last applied by
     * setNet; isNetChanged compares new values against them. lastLocalHost != null is what
     * isNetInitialized reports.
     */
    private static Transport lastTransport;
    private static InetAddress lastLocalHost;
    private static InetAddress lastDnsHost1;
    private static InetAddress lastDnsHost2;
    /**
     * DTMF send mode cached by getDtmfSendModeFromCMS for the whole call series. terminated resets
     * it to null when the last session ends, so the next call decides again.
     */
    private static DistributionEnums.DtmfSendMode currentDtmfSendMode;
    /**
     * Monitor that changedRTP notifies on every pass, including the early return for a held
     * session, so a thread waiting on it wakes once media renegotiation has finished.
     */
    private static final Object holdUnholdFlag = new Object();
    /**
     * Last mute value requested through setMute; terminated resets it to false after the last
     * call.
     */
    public static boolean muteState = false;
    /**
     * Set by terminated. Cleared again when a call is placed, answered (200 in callProgress) or
     * offered to the user.
     */
    public static boolean terminatedCallFlag = false;
    /**
     * Cache of address-book display names keyed by dialog call-id, filled lazily by
     * getSipContactDisplayName. Entries are never removed here.
     */
    public static HashMap<String, String> sipContactDisplayNameList = new HashMap<>();
    /**
     * Session property holding the number the user dialled. getNameFromSipAddress prefers it over
     * the SIP user name when it builds the contact.
     */
    private static final String ORIGINAL_NUMBER = "original_number";
    static SipHeader sipHeader;
    static SipMessage sipMessage;

    /**
     * While true, incomingSession rejects every new call with 486 and logs it as missed.
     */
    private static boolean inGSMCall;
    /**
     * Separate account created by setPushAccount; callWithReplace places its calls from it instead
     * of getAccount().
     */
    public static Account pushAccount;
    public static String transferModeNumber;

    /**
     * SDP attribute added to the first supported video codec just before an offer or answer is
     * built and removed right after. It carries "true" or "false" for whether this side sends
     * video. handleVideoCodec reads the same attribute from the remote side.
     */
    public static final String VIDEO_ACTIVE_ATTRIBUTE = "ac_video-active";

    /**
     * Private so that the static instance stays the only listener object.
     */
    private MVPhoneCommands() {
    }

    public static boolean isRegistered() {
        return isRegistered;
    }

    /**
     * Besides storing the flag, this refreshes OutCallReceiver's call interception so that it
     * follows the new registration state.
     */
    public static void setRegisteredState(boolean isRegistered) {
        MVPhoneCommands.isRegistered = isRegistered;
        OutCallReceiver.initCallInterception();
    }

    /**
     * Logs at error level on every lookup, which makes it frequent in the log.
     */
    public static Session getCurrentSession() {
        Log.e(TAG, "getCurrentSession: " + currentSession);
        return currentSession;
    }

    /**
     * A null argument is replaced by the engine's first session, if any, so clearing the current
     * session while calls remain moves it to another one. The UI is told through activeCallsChange
     * only when the resolved session equals the current one; a change to a different session does
     * not fire it here.
     */
    public static void setCurrentSession(Session currentSession) {
        if (currentSession == null) {
            List<Session> sessions = phone.getSessions();
            if (sessions.size() > 0) {
                currentSession = sessions.get(0);
            }
        }
        Log.e(TAG, "setCurrentSession: " + currentSession);
        if (MVPhoneCommands.currentSession == currentSession) {
            CallBackHandler.activeCallsChange();
        }
        MVPhoneCommands.currentSession = currentSession;
    }

    /**
     * Counts every session the engine holds, whether ringing, held or connected.
     */
    public static boolean isAllredyInActiveCall() {
        return getSessions().size() > 0;
    }

    public static boolean isInMultipleCallMode() {
        return getSessions().size() > 1;
    }

    /**
     * Returns the first engine account, or null when the engine reports no list. An empty list
     * makes get(0) throw, and any throwable here is reported as IllegalStateException.
     */
    public static Account getAccount() {
        try {
            if (phone.getAccounts() == null) {
                return null;
            }
            return phone.getAccounts().get(0);
        } catch (Throwable t) {
            throw new IllegalStateException("account did not set");
        }
    }

    public static void clearAccounts() {
        try {
            phone.clearAccounts();
        } catch (Throwable t) {
            Log.e(TAG, " clearAccounts() error = : " + t);
        }
    }

    /**
     * In a conference the mute is applied to every session so no party hears this side; otherwise
     * only the current session is changed. muteState is updated after the loop in both cases.
     */
    public static void setMute(boolean mute) {
        if (isInConference()) {
            for (Session s : phone.getSessions()) {
                setMute(s, mute);
            }
        } else {
            setMute(getCurrentSession(), mute);
        }
        muteState = mute;
    }

    /**
     * The SessionCallInfo mute flag is compared first. If it already matches, nothing is sent to
     * the RTP sessions. If the call info is missing, the exception is caught and changeFlag stays
     * true, so the RTP sessions are still muted or unmuted.
     */
    public static void setMute(Session s, boolean mute) {
        Log.d(TAG, "Setmute: " + mute);
        if (s != null) {
            boolean changeFlag = true;
            try {

                SessionCallInfo callInfo = MVPhoneCommands.getSessionCallInfo(s);
                Log.d(TAG, "callInfo: " + mute);
                if (mute != callInfo.getMute()) {
                    callInfo.setMute(mute);
                } else {
                    changeFlag = false;
                }

            } catch (Exception e) {
                Log.d(TAG, "oops" + e.getMessage());

            }
            MediaRTPSessions media = (MediaRTPSessions) s.getMedia();
            // Without media there is nothing to apply the mute to; the call info has still been
            // updated above.
            if (media == null) {
                return;
            }
            if (changeFlag) {
                List<RTPSession> rtpSessions = media.getRTPSessionsList();
                for (RTPSession rtpSession : rtpSessions) {
                    rtpSession.setMute(mute);
                    muteState = mute;
                }
            }
        }
    }

    /**
     * Returns the channel of the first VideoRTPSession in the session's media, or -1 when there is
     * no session, no media or no video stream.
     */
    private static int getVideoChannel(Session session) {
        Log.d(TAG, "getVideoChannel");

        if (session != null) {
            MediaRTPSessions media = (MediaRTPSessions) session.getMedia();
            if (media == null) {
                return -1;
            }
            List<RTPSession> rtpSessions = media.getRTPSessionsList();
            for (RTPSession rtpSession : rtpSessions) {
                if (rtpSession instanceof VideoRTPSession) {
                    return rtpSession.getChannel();
                }
            }
        }
        return -1;
    }

    /**
     * The session is looked up first, so an unknown id returns silently even when dtmfIndex is out
     * of range. When several audio streams exist, the last AudioRTPSession in the list is used.
     * Without an audio stream no tone is sent in any mode.
     */
    public static void sendDtmf(String sessionUid, int dtmfIndex) {
        Session session = getSession(sessionUid);
        if (session == null) {
            return;
        }

        MediaRTPSessions media = (MediaRTPSessions) session.getMedia();

        RTPSession rtpSession = null;
        if (media != null) {
            List<RTPSession> rtpSessions = media.getRTPSessionsList();
            for (RTPSession session2 : rtpSessions) {
                if (session2 instanceof AudioRTPSession) {
                    rtpSession = session2;
                }
            }
        }

        // Sixteen events, 0 to 15, cover the digits, star, hash and A to D.
        if ((dtmfIndex < 0) || (dtmfIndex > 15)) {
            throw new IllegalArgumentException("wrong dtmfIndex " + dtmfIndex);
        }
        if (rtpSession != null) {

            // The duration comes from the CMS attribute; -1 means it is absent. Then the
            // default_dtmf_duration resource is tried, and if that fails, 70 ms is used.
            int duration = 0;
            duration = CmsAttributeWrapper.getInstance()
                    .getInt(CmsCmmsAttribute.DTMF_DURATION);
            if (duration == -1) {
                try {
                    duration = Integer.valueOf(AndroidAdapter.getContext()
                            .getString(R.string.default_dtmf_duration));
                } catch (Exception ex) {
                    Log.e(
                            TAG,
                            "can't get dtmf duration from cmms or configuration file");
                    // default dtmf duration
                    duration = 70;
                }
            }

            DistributionEnums.DtmfSendMode sendDtmfMode = getDtmfSendModeFromCMS(false);

            // SIP mode sends the digit as an INFO request in the dialog. Both RTP modes are handed
            // to the same RTP call; the mode itself is not passed along.
            switch (sendDtmfMode) {
                case SIP:
                    // Send over SIP
                    try {
                        session.sendInfoDtmf(dtmfIndex, duration);
                    } catch (SipException e) {
                        Log.e(TAG, "Error sending DTMF in SIP MESSAGE", e);
                    }
                    break;
                case RTP_INBAND:
                case RTP_OUTOFBAND:
                    rtpSession.sendDtmf(dtmfIndex, duration);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The cached mode wins. Otherwise, if DTMF codecs were negotiated now or before (or forceSip
     * is set), the CMS client configuration mode is used when present; that value is not cached.
     * Without a CMS mode RTP_OUTOFBAND is cached, and without DTMF codecs RTP_INBAND is cached.
     * Any exception, for example no active session, also yields and caches RTP_INBAND.
     */
    private static DistributionEnums.DtmfSendMode getDtmfSendModeFromCMS(boolean forceSip) {
        if (currentDtmfSendMode != null) {
            return currentDtmfSendMode;
        } else {
            DistributionEnums.DtmfSendMode dsm;
            try {
                Session session = MVPhoneCommands.getActiveSession();
                List<UsingCodec> listRfc2833US = session.getUsingDtmfCodecs(true);
                List<UsingCodec> listRfc2833UNUS = session.getUsingDtmfCodecs(false);

                // Example: the session negotiated a telephone-event codec and the login result has
                // no DTMF mode, so RTP_OUTOFBAND is returned and kept until the last call ends.
                if ((listRfc2833US.size() != 0) || forceSip || listRfc2833UNUS.size() != 0) {

                    // use the DSM from the CMS if it exists
                    if ((LoginManager.getClrw() != null)
                            && (LoginManager.getClrw().getCc() != null)
                            && (LoginManager.getClrw().getCc().getDsm() != null)) {
                        return LoginManager.getClrw().getCc().getDsm();
                    }

                    dsm = DistributionEnums.DtmfSendMode.RTP_OUTOFBAND;
                    currentDtmfSendMode = dsm;
                    return DistributionEnums.DtmfSendMode.RTP_OUTOFBAND;

                } else {
                    dsm = DistributionEnums.DtmfSendMode.RTP_INBAND;
                    currentDtmfSendMode = dsm;
                    return DistributionEnums.DtmfSendMode.RTP_INBAND;
                }
            } catch (Exception ex) {
                dsm = DistributionEnums.DtmfSendMode.RTP_INBAND;
                currentDtmfSendMode = dsm;
                return DistributionEnums.DtmfSendMode.RTP_INBAND;
            }
        }

    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null.
     */
    private static boolean equalsHost(InetAddress host, InetAddress lastHost) {
        if (host == null) {
            return lastHost == null;
        }
        return host.equals(lastHost);
    }

    public static boolean isPhoneInitialized() {
        return isInitialized;
    }

    public static void setPhoneInitialized(boolean value) {
        isInitialized = value;
    }

    /**
     * Stays false while setNet has only seen an empty or null network list, because it tracks the
     * first local IP.
     */
    public static boolean isNetInitialized() {
        return lastLocalHost != null;
    }

    /**
     * True when the engine holds at least one account; call, login, logout and sendMessage all
     * check it first.
     */
    public static boolean isAccountSet() {
        return phone.getAccounts().size() > 0;
    }

    /**
     * Any difference in the first local address, either DNS server or the transport counts as a
     * change. The transport is compared by reference.
     */
    public static boolean isNetChanged(final Transport transport, final InetAddress localHost, final InetAddress dnsHost1, final InetAddress dnsHost2) {
        Log.d(TAG, "lastLocalHost" + lastLocalHost);
        Log.d(TAG, "localHost" + localHost);
        if (!equalsHost(localHost, lastLocalHost)) {
            return true;
        }
        if (lastTransport != transport) {
            return true;
        }
        if (!equalsHost(dnsHost1, lastDnsHost1)) {
            return true;
        }
        if (!equalsHost(dnsHost2, lastDnsHost2)) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized because network-change handlers and reLogin can both reach it. net[0] supplies
     * the local address and net[1], if present, the second (IPv6) address. When nothing changed,
     * it returns false without touching the engine. Otherwise it rebinds the engine, drops
     * registration clients, updates dnsjava and records the new values, returning true.
     */
    public static synchronized boolean setNet(final Transport transport, final ArrayList<NetConfig> net,
                                              final InetAddress dnsHost1, final InetAddress dnsHost2) throws SipException {
        InetAddress localHost = null;
        if ((net != null) && (net.size() != 0)) {
            localHost = net.get(0).getLocalIP();
        }

        if (!isNetChanged(transport, localHost, dnsHost1, dnsHost2)) {
            Log.d(TAG, "setNet !isNetChanged");
            return false;
        }

        Log.d(TAG, "init transport=" + transport + " localHost=" + localHost + " dnsHost=" + dnsHost1 + "," + dnsHost2);

        // The custom TLS trust manager is installed unless the use_native_trust_manager resource
        // says to keep the platform default.
        if (!PicoUtils.getStringBoolean(R.string.use_native_trust_manager)) {
            TlsTransport.setCustomTrustManager(new TlsTrustManager());
        }

        // SIP_SRC_PORT is either one port or a "min-max" range. For "5060-5070", min is 5060,
        // nextInt(10) gives 0 to 9, so the port is 5060 to 5069 and the upper bound itself is
        // never chosen. An absent or empty value leaves -1, and 0 is passed to setNetwork.
        String bindingPortRangeString = CmsAttributeWrapper.getInstance()
                .getString(CmsCmmsAttribute.SIP_SRC_PORT);
        int bindingPort = -1;
        if (bindingPortRangeString != null
                && !bindingPortRangeString.equals("")) {
            try {
                int portNumber = Integer.valueOf(bindingPortRangeString);
                bindingPort = portNumber;
            } catch (Throwable t) {
                // a "min-max" range: pick a random port inside it
                String[] strPorts = bindingPortRangeString.split("-");
                int min = Integer.valueOf(strPorts[0]);
                int max = Integer.valueOf(strPorts[1]);
                Random r = new Random();
                bindingPort = min + r.nextInt(max - min);
            }

        }

        InetAddress localHost6 = null;
        if (net != null && net.size() > 1) {
            localHost6 = net.get(1).getLocalIP();
        }
        // An unset port is passed as 0.
        phone.setNetwork(localHost, localHost6, bindingPort != -1 ? bindingPort : 0, transport);

        // Existing registration clients and proxy state belong to the old network. They are closed
        // and reset so that the next login registers over the new binding.
        phone.closeAccountsRegistrationClients();
        phone.resetAccountsProxyTI();

        // dnsjava reads "dns.server" as a comma list: the device's first DNS server, the second if
        // known, then the fallback list. Without a first DNS host the property is left as it was.
        if (dnsHost1 != null) {
            String dnsInfo = dnsHost1.getHostAddress();
            if (dnsHost2 != null) {
                dnsInfo += "," + dnsHost2.getHostAddress();
            }

            // public servers after the device's own; the setting "dns.fallback" replaces them
            dnsInfo += "," + System.getProperty("dns.fallback", "8.8.8.8,8.8.4.4,2001:4860:4860::8888");
            System.setProperty("dns.server", dnsInfo);
        }

        // ADDING DNSJAVA
        System.setProperty("dnsjava.options", "verboseexceptions,verbosesec,verbosecache,verbosemsg,verbose");
        // Both refresh calls make dnsjava reread the properties just set; without them its
        // resolver would keep using the previous servers.
        ResolverConfig.refresh();
        Lookup.refreshDefault();

        // The new values are stored only after every step succeeded. If setNetwork throws, the old
        // values stay and the next call sees the network as changed again.
        lastLocalHost = localHost;
        lastTransport = transport;
        lastDnsHost1 = dnsHost1;
        lastDnsHost2 = dnsHost2;
        return true;

    }

    /**
     * Order matters: static stack limits and TLS are set, listener and callbacks attached and
     * video codecs registered before phone.init(); RTP ports, user agent and registration options
     * follow. isInitialized becomes true only at the end, so any exception leaves the phone
     * reported as uninitialised.
     */
    public static void initPhone() throws SipException {

        SipConfiguration.setUdpQueueMaxSize(200);
        SipConfiguration.setMinUdpParsers(2);
        SipConfiguration.setMaxUdpParsers(10);

        SipConfiguration.setMaxTcpConnections(10);
        SipConfiguration.setMaxTlsConnections(10);
        SipConfiguration.setTimerThreads(5);
        SipConfiguration.setViaRPortCheck(true);
        if (PicoUtils.getStringBoolean(R.string.set_use_qop_without_quotes)) {
            DigestCredential.setUseQopWithoutQuotes(true);
        }
        // Register expiry from CMS in seconds times 3000 gives a TCP keep-alive of three expiry
        // periods in milliseconds. For example, 600 s becomes 1,800,000 ms. -1 means no CMS value
        // applies and the stack default is kept.
        int tcpAliveTimeoutSec = getSipRegisterExpiresFromCms();
        if (tcpAliveTimeoutSec != -1) {
            int tcpKeepAliveTimeoutMS = tcpAliveTimeoutSec * 3000;
            Log.d(TAG, "setTcpKeepAlive: " + tcpKeepAliveTimeoutMS + "millisec");
            SipConfiguration.setTcpKeepAlive(tcpKeepAliveTimeoutMS);
        }

        // The udp_traffic_class resource must be a plain integer; otherwise Integer.valueOf throws
        // NumberFormatException out of initPhone.
        int udpTrfficClass = Integer.valueOf(AndroidAdapter.getContext()
                .getResources().getString(R.string.udp_traffic_class));
        SipConfiguration.setUdpTrafficClass(udpTrfficClass);

        SipConfiguration.setNatTraversalContact(true);
        SipDnsResolver.setTimeout(10);
        TransportManager.setResolver(new SipDnsResolver());

        // SIP timers run on an alarm-based executor when the resource flag asks for it, with the
        // maximum delay set to 0.
        if (PicoUtils.getStringBoolean(R.string.use_alarm_schedule)) {
            SipTimer.setCustomScheduledExecutorService(AlarmScheduledExecutorService.getSelf());
            SipTimer.setMaxDelayMs(0);
        }

        initTls();

        phone.setPhoneListener(mvPhoneCommands);
        phone.setTransferCallbacks(transferCallbacks);
        phone.setSTUNCallback(stunCallBack);

        // The secure client allows one extra session
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            phone.setMaxOpenSessions(PicoUtils.getMaxNrOfSipSessions() + 1);
        } else {
            phone.setMaxOpenSessions(PicoUtils.getMaxNrOfSipSessions());
        }

        // Runs before phone.init(), so the engine starts with the configured video codecs already
        // registered.
        updateVideoCodecList();
        phone.init();
        phone.setUseNewKeysForEachReinvite(PicoUtils
                .getStringBoolean(R.string.srtp_key_per_stream));
        int minPort = Integer.valueOf(AndroidAdapter.getContext()
                .getString(R.string.rtp_first_port_range));
        // start on an even offset inside the configured port range
        int maxPort = Integer.valueOf(AndroidAdapter.getContext()
                .getString(R.string.rtp_last_port_range));

        Random r = new Random();

        // Example: range 10000 to 20000 gives (20000-10000)/2 = 5000, nextInt(5000) gives 0 to
        // 4999, doubled gives 0 to 9998, so the start is 10000 to 19998 and keeps the parity of
        // minPort. The two bounds must be at least 2 apart, because nextInt(0) throws
        // IllegalArgumentException.
        int startPort = minPort+ 2*r.nextInt((maxPort-minPort)/2);
        phone.setRtpFirstPort(startPort);

        phone.setAlwaysCallChangedRTP(false);
        phone.setIgnoreRemotePTime(!CodecUtils.getEnableRemotePtime());
        Log.d(
                "TAG",
                "ignore remote ptime = "
                        + !CmsAttributeWrapper.getInstance().getBoolean(
                        CmsCmmsAttribute.CMS_ENABLE_REMOTE_PTIME));

        phone.setAllowUpdate(true);

        //check if we should add to tag in ringing and set it
        String addToTagInRinging = AndroidAdapter.getContext()
                .getString(R.string.add_to_tag_to_ringing);
        // Only the exact string "1" enables the To tag in ringing responses.
        phone.setAddToTagInRinging(("1").equals(addToTagInRinging));

        String desktopName = AndroidAdapter.getContext().getString(
                R.string.desktop_name);

        String version = DeviceUtils.getVersionName(AndroidAdapter
                .getContext());

        version += "."
                + AndroidAdapter.getContext().getString(R.string.BUILD_NUMBER_RES);

        // Builds "MV-<desktop name>-<version>.<build>-Android-<release>". Dashes and spaces in the
        // release are turned into underscores so the dash-separated fields stay distinct; a
        // release "7 beta-2" becomes "7_beta_2".
        Phone.setUserAgent("MV-" + desktopName + "-" + version
                + "-Android-" + Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_'));

        setRegistrationFailoverDelay();

        // The engine runs this when it asks for a network reset. reLogin does nothing while
        // registered; errors are only logged so the engine thread is not broken.
        phone.setResetNetworkConnection(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Reset network connection");
                    reLogin();
                } catch (Throwable t) {
                    Log.e(TAG,
                            "cannot reset network connection",
                            t);
                }
            }
        });

        // "0" in override_register_expires means no override; a preference flag forces "0". Any
        // other value is parsed as the forced expiry in seconds, and an unparsable value falls
        // back to 45.
        String overrideRegisterExpires = AndroidAdapter.getContext()
                .getResources().getString(R.string.override_register_expires);

        if (Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
            overrideRegisterExpires = "0";
        }
        Log.d(TAG, "override expires = " + overrideRegisterExpires);
        if (!"0".equals(overrideRegisterExpires)) {
            int expires = 45;
            try {
                expires = Integer.parseInt(overrideRegisterExpires);
            } catch (NumberFormatException e) {
                Log.e(
                        TAG,
                        "wrong format of 'override_register_expires' flag, must be number");
            }
            RegistrationClient.setOverrideExpires(expires);
        }
        phone.setIncomingMessageCallback(incomingMessageCallback);

        // Set sip instance id in order to support outbound
        if (PicoUtils.getStringBoolean(R.string.sip_instance_id)) {

            Log.d(TAG, "set sip instance");
            RegistrationClient.setSipInstance(PicoUtils.getIMEI(AndroidAdapter.getContext()));
            RegistrationClient.setRegId("1");

        }
        // Whether unregistering uses a wildcard Contact comes straight from CMS.
        boolean useUnregisterWildCard = CmsAttributeWrapper
                .getInstance()
                .getBoolean(
                        CmsCmmsAttribute.SIP_USE_UNREGISTER_WILDCARD);
        Log.d(TAG, "useUnregisterWildCardContact: "
                + useUnregisterWildCard);
        RegistrationClient
                .setUnregisterWildcardContact(useUnregisterWildCard);

        if (PicoUtils
                .getStringBoolean(R.string.use_connection_failed_relogin)) {
            Log.d(TAG, "setUseConnectionFailedRelogin");
            RegistrationClient.setUseConnectionFailedRelogin(true);
        }

        // Register response timeout in seconds: CMS first, then the sip_register_wait_timeout
        // resource; if both give -1, the stack default stays. It is converted to milliseconds, so
        // 8 becomes 8000.
        int registerWaitTimeout = CmsAttributeWrapper.getInstance().getInt(
                CmsCmmsAttribute.CMS_SIP_REGISTER_WAIT_TIMEOUT);
        Log.d(TAG, "registerWaitTimeout1: " + registerWaitTimeout);
        if (registerWaitTimeout == -1) {
            registerWaitTimeout = PicoUtils
                    .getStringInteger(R.string.sip_register_wait_timeout);

        }
        Log.d(TAG, "registerWaitTimeout2: " + registerWaitTimeout);
        if (registerWaitTimeout != -1) {
            RegistrationClient.setCustomResponseTimeout(registerWaitTimeout * 1000);
        }
        // The geolocation callback is attached only when emergency VoIP is enabled. It returns the
        // current PIDF-LO from EmergencyVoipManager with a fixed location key.
        if (EmergencyVoipManager.getInstance().isEnabled()) {
            Log.d(TAG, "setGeolocationCallback");
            phone.setGeolocationCallback(new GeolocationCallback() {
                @Override
                public GeolocationData getGeolocation() {
                    return new GeolocationData(
                            EmergencyVoipManager.getInstance().getPIDFLO(), "locationkey@example.com");
                }
            });
        }

        isInitialized = true;

    }

    /**
     * Deduplicates incoming SIP MESSAGE requests by their SIP_MESSAGE_ID header. The previous id
     * is read, the new id stored, and the message is passed to RemoteClientManager only when the
     * id differs. With last id "42", a second "42" is ignored. Messages without the header are
     * dropped, and errors are only printed.
     */
    private static IncomingMessageCallback incomingMessageCallback = new IncomingMessageCallback() {
        @Override
        public void incomingMessage(Account account, SipMessage sipMessage) {
            Log.d(TAG, "incomingMessage account: " + account
                    + " sipmessage: " + sipMessage);
            String lastCallId;
            try {
                lastCallId = Prefs2.getString(Prefs2.PF.LAST_SIP_MESSAGE_CALLID);
                SipHeader callIdHeader = sipMessage.getHeader(
                        MVPhoneCommands.SIP_MESSAGE_ID, true);
                if (callIdHeader != null) {
                    Prefs2.setString(Prefs2.PF.LAST_SIP_MESSAGE_CALLID, callIdHeader.getBody());
                    if (lastCallId == null || !lastCallId.equals(callIdHeader.getBody())) {
                        RemoteClientManager.handleSipMessage(sipMessage);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Same header name that sendMessage adds to outgoing messages with custom headers.
     */
    private static final String SIP_MESSAGE_ID = "SIP_MESSAGE_ID";

    /**
     * When the CMS attribute is on, every INVITE and INVITE response of the first account gets
     * X-AC-Connection set to "Wifi" or "Cellular". The value is taken now, when the account is
     * added or updated, not per call.
     */
    private static void initSipHeaders() {
        boolean connectionTypeHeader = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CONNECTION_TYPE_HEADER_ENABLED);
        if (connectionTypeHeader) {
            Map<String, List<SipHeader>> sipHeadersMap = new HashMap<String, List<SipHeader>>();
            List<SipHeader> additionalHeaders = new ArrayList<SipHeader>();
            ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            String networkType = NetworkUtils.getNetworkType(cm) == NetworkUtils.ConnectionState.WIFI_NETWORK ? "Wifi" : "Cellular";
            additionalHeaders.add(new SipHeader("X-AC-Connection", networkType));
            Account accountToSet = getAccount();
            accountToSet.setAdditionalHeaders("INVITE-RESPONSE", additionalHeaders);
            accountToSet.setAdditionalHeaders("INVITE", additionalHeaders);
        }
    }

    /**
     * Only when video is set to TRUE are the engine's video codecs cleared and rebuilt from the
     * supported_video_codec_list array, keeping those that VideoCodecList also reports as enabled.
     */
    public static void updateVideoCodecList() {
        if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) { // VIDEO
            phone.clearSupportedVideoCodecs();
            for (String codecString : AndroidAdapter.getContext().getResources().getStringArray(R.array.supported_video_codec_list)) {
                Log.d(TAG, "Conf codec: " + codecString);
            }
            List<SupportedCodec> codecList = CodecUtils.parseSupportedCodecList(R.array.supported_video_codec_list);
            for (SupportedCodec cl : codecList) {
                SupportedCodec supportedCodec = cl;
                Log.d(TAG, "Codec supported in configuration files: " + supportedCodec.getMime());
                updateVideoCodecEnabledList(supportedCodec);
            }

        }
    }

    /**
     * Places ac_video-active with the given value on the current session's first video codec, then
     * issues a hold or unhold with the current hold state to trigger a re-INVITE that carries it.
     * The attribute is removed as soon as setHold returns. The session must have at least one
     * supported video codec.
     */
    public static void videoReinvite(boolean ac_video_active) {
        SupportedCodec video = MVPhoneCommands.getCurrentSession().supportedVideoCodecs.get(0);
        video.removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
        video.addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(ac_video_active));
        setHold(isHold(), getActiveSessionID(), null);
        video.removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
    }

    /**
     * Matches the configured codec against the enabled list by MIME name. H264 gets a
     * profile-level-id fmtp from the enabled codec. Only the first match is added, then the search
     * stops.
     */
    private static void updateVideoCodecEnabledList(SupportedCodec supportedCodec) {
        List<VideoCodec> videoCodecList = VideoCodecList.getInstance().getEnabledCodecs();
        for (VideoCodec videoCodec : videoCodecList) {
            Log.d(TAG, "Codec enabled: " + videoCodec.getCodecMime().name());
            if (supportedCodec.getMime().equals(videoCodec.getCodecMime().name())) {
                Log.d(TAG, "Adding video codec: " + supportedCodec.getMime());

                if (videoCodec.getCodecMime() == VideoCodec.CODEC_MIME.H264) {
                    supportedCodec.setFmtp("profile-level-id=" + videoCodec.getProfileLevel());
                }
                phone.addSupportedVideoCodec(supportedCodec);
                break;
            }
        }
    }

    /**
     * The larger of the CMS delay and the resource minimum is used, and only when CMS supplies a
     * value and the minimum is positive. CMS 5 with minimum 10 gives 10; CMS 30 with minimum 10
     * gives 30.
     */
    private static void setRegistrationFailoverDelay() {
        int cmsTimeout = CmsAttributeWrapper.getInstance().getInt(
                CmsCmmsAttribute.CMS_REGISTRATION_FAILOVER_DELAY);
        int minTimeout = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.min_registration_failover_delay));

        if (cmsTimeout != -1 && minTimeout > 0) {
            int failoverDelay = minTimeout > cmsTimeout ? minTimeout : cmsTimeout;
            RegistrationClient.setFailoverDelay(failoverDelay);
        }
    }

    /**
     * The keystore password comes from the tls_certificate_password resource, or else from the
     * BuildInfo bytes decoded with the platform charset. The same string serves as store and key
     * password. Key and trust stores are named by raw resource ids turned into strings.
     */
    private static void initTls() {
        String kspString = AndroidAdapter.getContext().getString(R.string.tls_certificate_password);
        if (kspString == null || kspString.equals("")) {
            byte[] ksp = BuildInfo.getKSP();
            kspString = new String(ksp);
        }
        SipConfiguration.setAndroidContext(AndroidAdapter.getContext());
        SipConfiguration.setTlsKeyStore(Integer.toString(
                ResourceManager.getInstance().getRRawValue(
                        AndroidAdapter.getContext().getString(R.string.tls_key_filename))),
                kspString, kspString);
        SipConfiguration.addTlsTrusted(Integer.toString(R.raw.certs), kspString);
        SipConfiguration.setTlsKeyStoreFormat(AndroidAdapter.getContext().getString(R.string.tls_key_store_format));
        SipConfiguration.setTlsCertStoreFormat(AndroidAdapter.getContext().getString(R.string.tls_cert_store_format));
        SipConfiguration.setTlsNeedClientAuth(Boolean.valueOf(AndroidAdapter.getContext().getString(R.string.use_tls_mutual_authentication)));
    }

    /**
     * Sets a stack-wide next hop in SipUserAgent, so it affects every account, not one call.
     */
    public static void setPredefinedRoute(String nextHop) throws SipException {
        SipUserAgent.setPredefinedRoute(nextHop);
    }

    /**
     * Returns the CMS codecs for the current network type, ordered by priority. If that gives
     * nothing, the _GLOBAL entries are returned instead. null means CMS returned no list, and the
     * caller must then keep its current codecs.
     */
    public static ArrayList<CodecEntry> getCodecsFromCMS() {

        List<CodecEntry> codecEntries = CodecUtils.getPrioritizedCodecs();
        // the audio configuration (SDP ptime, the far end's ptime, recording) is built from the codecs
        CodecUtils.getAudioConfiguration();
        Log.d(TAG, "CodecEntryList: " + codecEntries);
        if (codecEntries != null) {
            Log.d(TAG, "codecEntries: " + codecEntries.toString());
        }

        if (codecEntries != null) {
            for (CodecEntry entry : codecEntries) {
                Log.d(TAG, "getCodecName: " + entry.getCodecName());
                Log.d(TAG, "getCodeID: " + entry.getCodecID());
                Log.d(TAG, "getMime: " + entry.getMime());
                Log.d(TAG, "getRate: " + entry.getRate());
                Log.d(TAG, "getFullMime: " + entry.getFullMime());
                Log.d(TAG, "getType: " + entry.getType());
                Log.d(TAG, "getPriority: " + entry.getPriority());
                Log.d(TAG, "getNetwork: " + entry.getNetwork());
                Log.d(TAG, "getProfile: " + entry.getProfile());
            }
        }

        if (codecEntries == null) {
            Log.e(TAG, "setCodecsForCms(): codec list from CMS/CMMS is null!");
            return null;
        }

        ArrayList<CodecEntry> tempList = new ArrayList<CodecEntry>();
        // Entries are inserted at their priority index, so each priority may not exceed the number
        // already inserted. A later entry with an equal priority goes ahead of the earlier one:
        // priorities 0, 1, 1 end up ordered first, third, second.
        switch (ConnectionManager.getNetworkType()) {
            case NO_CONNECTION: {
                Log.d(TAG, "no connection no need to set codedc list");
            }

            case WIFI_NETWORK: {

                Log.d(TAG, "wifi connection reset wifi codedc list");
                for (CodecEntry entry : codecEntries) {
                    if (entry.getNetwork() == CodecEntry.NETWORK._WIFI) {
                        tempList.add(entry.getPriority(), entry);
                    }

                }
                break;
            }

            // 3g
            case MOBILE_NETWORK: {

                Log.d(TAG, "3g connection reset 3g codedc list");
                for (CodecEntry entry : codecEntries) {
                    if (entry.getNetwork() == CodecEntry.NETWORK._3G) {
                        tempList.add(entry.getPriority(), entry);
                    }

                }
                break;
            }
        }

        // Network-specific entries override the global list; global entries are used only when
        // none matched.
        if (tempList.size() == 0) {
            for (CodecEntry entry : codecEntries) {
                if (entry.getNetwork() == CodecEntry.NETWORK._GLOBAL) {
                    tempList.add(entry.getPriority(), entry);
                }
            }
        }
        return tempList;
    }

    /**
     * Clears the audio codecs first, even on the early returns for a missing login result or
     * client configuration, so those cases leave the phone with no audio codecs set here.
     */
    public static void setCodecsForCms() {

        phone.clearSupportedAudioCodecs();

        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw == null) {
            Log.e(TAG, "setCodecsForCms(): CombinedLoginResultWrapper is null!");
            return;
        } else if (clrw.getCc() == null) {
            Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
            return;
        }

        ArrayList<CodecEntry> tempList = getCodecsFromCMS();
        if (tempList == null) return;

        setCodecsFromList(tempList);
    }

    /**
     * Turns codec entries into engine codecs in list order. Audio codecs are collected, DTMF
     * codecs go straight to the engine, and the RTP profiles to offer are gathered in first-seen
     * order. One RED codec is built per profile that has redundancy-enabled codecs. RED codecs are
     * added before the plain audio codecs, so they come first in the offer.
     */
    public static void setCodecsFromList(ArrayList<CodecEntry> tempList) {
        phone.clearSupportedAudioCodecs();
        phone.clearSupportedDtmfCodecs();

        ArrayList<SupportedCodec> returnList = new ArrayList<SupportedCodec>();
        Map<CodecEntry.PROFILE, ArrayList<Integer>> redundancyMap = new HashMap<CodecEntry.PROFILE, ArrayList<Integer>>();

        List<RtpProfile> offerAudioProfiles = new ArrayList<RtpProfile>();
        RtpProfile avpProfile = new RtpProfile("audio", "RTP/AVP");
        RtpProfile avpfProfile = new RtpProfile("audio", "RTP/AVPF");
        RtpProfile savpProfile = new RtpProfile("audio", "RTP/SAVP");
        RtpProfile savpfProfile = new RtpProfile("audio", "RTP/SAVPF");

        for (CodecEntry codec : tempList) {
            SupportedCodec supportedCodec = new SupportedCodec(
                    codec.getFullMime(), codec.getPayloadType());

            String fmtp = codec.getFMTPAsString();
            Log.d(TAG, "Fmtp: " + fmtp);
            // An empty fmtp string is treated like none, so no empty fmtp attribute is produced.
            if (fmtp != null && !fmtp.equals("")) {
                supportedCodec.setFmtp(fmtp);
            }

            supportedCodec.setPTime(codec.getPtime());

            // An SRTP profile switches OfferAnswerUtil to offer all crypto suites. That switch is
            // static and stays on for later codec lists too.
            if (codec.getProfile() == CodecEntry.PROFILE.SAVPF
                    || codec.getProfile() == CodecEntry.PROFILE.SAVP) {
                OfferAnswerUtil.setOfferAllCryptoSuits(true);
                Log.d(TAG, "Setting crypto for codec");
                CryptoAttr.Suite[] cryptoSuites = codec.getSrtpCryptoSuites();
                if (cryptoSuites != null) {
                    for (int i = 0; i < cryptoSuites.length; i++) {
                        Log.d(TAG, "crypto suite: " + cryptoSuites[i].name());
                    }
                }
                supportedCodec.setCrypto();
                supportedCodec.updateCryptoSuites(codec.getSrtpCryptoSuites());
            }

            // Feedback (AVPF) is set for both AVPF and SAVPF, independent of the crypto choice
            // above.
            boolean isAvfp = (codec.getProfile() == CodecEntry.PROFILE.SAVPF || codec
                    .getProfile() == CodecEntry.PROFILE.AVPF);
            supportedCodec.setAvpf(isAvfp);

            // OPUS over plain AVPF also advertises TMMBR with smaxpr=60 and reduced-size RTCP.
            if (codec.getProfile() == CodecEntry.PROFILE.AVPF
                    && codec.getMime().contains("OPUS")) {
                supportedCodec.addAttribute(new Attribute(
                        "rtcp-fb",
                        "ccm tmmbr smaxpr=60"));
                supportedCodec
                        .addAttribute(new Attribute(
                                "rtcp-rsize",
                                ""));
            }

            // The first codec seen for a profile decides its place in the offer, so an SAVP codec
            // listed before an AVP codec gives "RTP/SAVP" then "RTP/AVP". The four profile objects
            // are created once per call, so the contains checks find the same instances.
            if (codec.getProfile() == CodecEntry.PROFILE.SAVPF) {
                if (!offerAudioProfiles.contains(savpfProfile)) {
                    Log.d(TAG, "Adding savpfProfile");
                    offerAudioProfiles.add(savpfProfile);
                }
            } else if (codec.getProfile() == CodecEntry.PROFILE.SAVP) {
                if (!offerAudioProfiles.contains(savpProfile)) {
                    Log.d(TAG, "Adding savpProfile");
                    offerAudioProfiles.add(savpProfile);
                }
            } else if (codec.getProfile() == CodecEntry.PROFILE.AVPF) {
                if (!offerAudioProfiles.contains(avpfProfile)) {
                    Log.d(TAG, "Adding avpfProfile");
                    offerAudioProfiles.add(avpfProfile);
                }
            } else {
                if (!offerAudioProfiles.contains(avpProfile)) {
                    Log.d(TAG, "Adding avpProfile");
                    offerAudioProfiles.add(avpProfile);
                }
            }

            if (codec.getType() == CodecEntry.CODEC_TYPE.DTMF) {
                Log.d(TAG, "Adding supported DTMF codec: "
                        + supportedCodec.toString());
                phone.addSupportedDtmfCodec(supportedCodec);
            } else if (codec.getType() == CodecEntry.CODEC_TYPE.AUDIO) {
                Log.d(TAG, "Adding supported Audio codec: "
                        + supportedCodec.toString() + " redundancy enabled:"
                        + codec.isRedundancyCodecEnabled());
                // Payload types of redundancy-enabled codecs are grouped per profile. Each group
                // later becomes the fmtp list of that profile's RED codec.
                if (codec.isRedundancyCodecEnabled()) {
                    CodecEntry.PROFILE profile = codec.getProfile();
                    ArrayList<Integer> payloads = redundancyMap.get(profile);
                    if (payloads == null) {
                        payloads = new ArrayList<Integer>();
                    }
                    payloads.add(codec.getPayloadType());
                    redundancyMap.put(profile, payloads);
                }
                returnList.add(supportedCodec);
            } else {
                Log.d(TAG, "Not adding supported Codec: "
                        + supportedCodec.toString());
            }
        }

        phone.setOfferAudioProfiles(offerAudioProfiles);

        // -1 from CodecUtils means no default ptime is configured, and the engine keeps its own.
        int ptime = CodecUtils.getDefaultSDPPtime();
        if (ptime != -1) {
            Log.d(TAG, "SDP default ptime is set to: " + ptime);
            phone.setSupportedAudioPTime(ptime);
        }
        phone.setIgnoreRemotePTime(!CodecUtils.getEnableRemotePtime());

        // Each profile group becomes "red/8000/1" on payload type 104, with the covered payloads
        // joined by "/". Payloads 0 and 8 give fmtp "0/8". All RED codecs share payload type 104
        // and are added in HashMap order.
        Set<CodecEntry.PROFILE> keySet = redundancyMap.keySet();
        for (CodecEntry.PROFILE profile : keySet) {
            ArrayList<Integer> payloads = redundancyMap.get(profile);
            if (payloads.size() > 0) {
                String mime = "red";
                int pid = 104;
                SupportedCodec codec = new SupportedCodec(mime + "/8000/1", pid);
                if (profile == CodecEntry.PROFILE.AVPF
                        || profile == CodecEntry.PROFILE.SAVPF) {
                    codec.setAvpf(true);
                }
                StringBuilder fmtpString = new StringBuilder();
                for (Integer payload : payloads) {
                    if (fmtpString.length() > 0) {
                        fmtpString.append("/");
                    }
                    fmtpString.append(payload);

                }
                codec.setFmtp(fmtpString.toString());
                Log.d(TAG, "Adding supported redundancyCodec codec: "
                        + codec.toString());
                phone.addSupportedAudioCodec(codec);
            }
        }
        for (SupportedCodec codec : returnList) {
            phone.addSupportedAudioCodec(codec);
        }
    }

    /**
     * Creates a separate account with the outbound proxy setting from resources and keeps it in
     * pushAccount for callWithReplace. It does not go through the STUN, header and expiry setup
     * that addAccount performs.
     */
    public static void setPushAccount(
    		String username,
            String password,
            String auth,
            String sipHostIP,
            String sipPort,
            final Transport transport,
            String outboundProxy,
            int outboundProxyPort) throws SipException 
    {
        boolean useOutBoundProxy = PicoUtils.getStringBoolean(R.string.use_out_bound_proxy);
    	pushAccount = phone.createAccount(username, password, auth, sipHostIP, sipPort,
                false, transport, outboundProxy, outboundProxyPort, useOutBoundProxy);
    }

    /**
     * Adds the account with the ipv6_preferred flag. STUN, the connection-type header and the
     * register expiry are then applied to getAccount(), the engine's first account.
     */
    public static void addAccount(
            String username,
            String password,
            String proxy,
            String sipPort,
            String sipDomain,
            final Transport transport,
            String outboundProxy,
            int outboundProxyPort) throws SipException {
        boolean useOutBoundProxy = PicoUtils
                .getStringBoolean(R.string.use_out_bound_proxy);
        boolean ipv6Allowed = PicoUtils
                .getStringBoolean(R.string.ipv6_preferred);
        Log.d(TAG, "addAccount ipv6_preferred: " + ipv6Allowed);
        phone.addAccount(username, password, proxy, sipPort, sipDomain, ipv6Allowed,
                transport, outboundProxy, outboundProxyPort, useOutBoundProxy);

        updateStunServer();

        initSipHeaders();

        updateRegisterExpires();

    }

    /**
     * Same follow-up steps as addAccount, applied after the engine updates the existing account.
     * No IPv6 preference is passed here.
     */
    public static void updateAccount(
            String username,
            String password,
            String proxy,
            String sipPort,
            String sipDomain,
            final Transport transport,
            String outboundProxy,
            int outboundProxyPort) throws SipException {

        Log.d(TAG, "updateAccount sipdomain: " + sipDomain);
        Log.d(TAG, "updateAccount sipdomain: " + sipDomain);
        Log.d(TAG, "updateAccount transport: " + transport);

        boolean useOutBoundProxy = PicoUtils
                .getStringBoolean(R.string.use_out_bound_proxy);
        Log.d(TAG, "updateAccount useOutBoundProxy: " + useOutBoundProxy);

        phone.updateAccount(username, password, proxy, sipPort, sipDomain,
                transport, outboundProxy, outboundProxyPort, useOutBoundProxy);

        updateStunServer();

        initSipHeaders();

        updateRegisterExpires();

    }

    /**
     * Returns early when CMS has no STUN host or the name does not resolve; resolving with
     * InetAddress.getByName can block on DNS. The user's STUN_ENABLED preference switches off both
     * SIP and RTP STUN while still keeping the server set on the account.
     */
    public static void updateStunServer() {
        String stunServerName = CmsAttributeWrapper.getInstance().getString(
                CmsCmmsAttribute.STUN_HOST);
        if (stunServerName == null || stunServerName.equals("")) {
            return;
        }
        int port = CmsAttributeWrapper.getInstance().getInt(
                CmsCmmsAttribute.STUN_PORT);
        int timeout = CmsAttributeWrapper.getInstance().getInt(
                CmsCmmsAttribute.STUN_TIMEOUT);

        InetAddress stunServerHost = null;
        try {
            stunServerHost = InetAddress.getByName(stunServerName);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Unknow host: " + stunServerName + " ", e);
        }
        if (stunServerHost == null) {
            return;
        }
        boolean useSip = CmsAttributeWrapper.getInstance().getBoolean(
                CmsCmmsAttribute.STUN_SIP, false);
        boolean useRtp = CmsAttributeWrapper.getInstance().getBoolean(
                CmsCmmsAttribute.STUN_RTP, false);
        if (!Prefs2.getBoolean(Prefs2.PF.STUN_ENABLED)) {
            useSip = false;
            useRtp = false;
        }
        Log.e(TAG, "useSip: " + useSip);
        Log.e(TAG, "useRtp: " + useRtp);
        Account account = MVPhoneCommands.getAccount();
        if (account == null) {
            return;
        }
        account.setStunServer(new InetSocketAddress(stunServerHost, port),
                timeout, useSip, useRtp);

        phone.updateAccount(account);

    }

    public static boolean sendMessage(final String from, final byte[] message,
                                      String contentType) {
        return sendMessage(from, message, contentType, null);
    }

    /**
     * Returns false when no account is set or the send throws. When custom headers are given, a
     * random SIP_MESSAGE_ID from 0 to 9998 is appended to the caller's list, which is changed in
     * place. Messages sent without custom headers carry no id, and incomingMessageCallback above
     * passes on only messages that have one.
     */
    public static boolean sendMessage(final String from, final byte[] message,
                                      String contentType, List<SipHeader> customHeaders) {
        Log.d(TAG, "send message " + from);
        if (!isAccountSet()) {
            return false;
        }
        try {

            if (customHeaders != null) {
                Random r = new Random();
                int messageId = r.nextInt(9999);
                customHeaders.add(new SipHeader(SIP_MESSAGE_ID, String.valueOf(messageId)));
            }
            phone.sendMessage(getAccount(), from, message, contentType, null,
                    customHeaders, null);

        } catch (Throwable t) {
            Log.e(TAG, "send message error", t);

            return false;
        }
        return true;
    }

    /**
     * Does nothing when the expiry helper returns -1; otherwise the first account's register
     * expiry is set in seconds.
     */
    public static void updateRegisterExpires() {
        int registerExpiresSec = getSipRegisterExpiresFromCms();
        if (registerExpiresSec != -1) {
            MVPhoneCommands.getAccount().setRegisterExpires(
                    registerExpiresSec);
        }

    }

    /**
     * Returns -1 when the login result has no SIP configuration. For one login branding type with
     * the location service flag on and its preference off, the override resource is returned
     * directly when numeric. Otherwise the CMS expiry is used only when no override is configured
     * ("0") and the expiry is non-zero. Override "0" with CMS 3600 gives 3600; override "120"
     * gives -1, because initPhone applies that override itself.
     */
    private static int getSipRegisterExpiresFromCms() {
        BSipConfiguration sc;
        try {
            sc = LoginManager.getClrw().getAcc().getSc();
        } catch (Exception ex) {
            Log.d(TAG, "can't update RegisterExpires from cms");
            return -1;
        }

        String overrideRegisterExpires = AndroidAdapter.getContext()
                .getResources().getString(R.string.override_register_expires);

        if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT) {
            if (PicoUtils
                    .getStringBoolean(R.string.use_location_service)) {
                if (!Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
                    overrideRegisterExpires = AndroidAdapter.getContext()
                            .getResources().getString(R.string.override_register_expires);
                    try {
                        //check if the flag is string with numbers
                        return Integer.parseInt(overrideRegisterExpires);
                    } catch (Exception ex) {

                    }
                } else {
                    overrideRegisterExpires = "0";
                }
            }
        }


        if (!"0".equals(overrideRegisterExpires) || sc.getRe() == 0) {
            return -1;
        }
        return (int) sc.getRe();
    }

    public static boolean call(String toNumber, String originalNumber) {
        return call(toNumber, originalNumber, false);
    }

    /**
     * Outgoing call flow. It refuses without microphone permission, at the session limit, without
     * an account or when the number is empty after ASCII filtering. It holds every other call,
     * builds the extra INVITE headers, makes the call, attaches a SessionCallInfo in OUTGOING_RING
     * and starts dialling. The return value says whether the attempt was started.
     */
    public static boolean call(String toNumber, String originalNumber, boolean isVideoCall) {
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
            return false;
        }
        if (isReachedMaxSessions()) {
            return false;
        } else {
            Log.d(TAG, "call " + toNumber + " originalNumber " + originalNumber);

            if (!isAccountSet()) {
                Log.d(TAG, "call failed, account not set");
                return false;
            }

            // The device ring and vibrate settings are saved only for the first call of a series;
            // terminated restores them after the last call ends.
            if (getSessions().size() < 1) {
                saveAudioSettings();
                saveNativeSettings();
            }

            try {

                setAllSesstionsOnHold();

                RingManager.stopMusic();

                Map<String, List<SipHeader>> additionalInvite = null;

                // With caller-ID presentation enabled, the INVITE carries X-AC-CLIP and Privacy:
                // id. Re-INVITEs are given an explicit empty header list.
                if (CmsAttributeWrapper.getInstance().getBoolean(
                        CmsCmmsAttribute.CLIP_HEADER_ENABLED)) {
                    additionalInvite = new HashMap<String, List<SipHeader>>();
                    List<SipHeader> sipHeaders = new ArrayList<SipHeader>();
                    sipHeaders.add(new SipHeader("X-AC-CLIP", "enabled"));
                    sipHeaders.add(new SipHeader("Privacy", "id"));
                    additionalInvite.put("INVITE", sipHeaders);
                    additionalInvite.put("REINVITE", new ArrayList<SipHeader>());
                }

                String number = fixToASCII(toNumber);
                if (number == null || number.equals("")) {
                    return false;
                }
                number = RegCallPolicy.getInstance().fixNumber(number);
                // An emergency call adds Supported: geolocation, appended to the CLIP headers when
                // those exist. The same list is then mapped for REINVITE as well, so re-INVITEs of
                // that call also carry every header in it.
                if (EmergencyVoipManager.getInstance().isEmergencyCall()) {
                    List<SipHeader> headers = null;
                    if (additionalInvite != null) {
                        headers = additionalInvite.get("INVITE");
                    } else {
                        additionalInvite = new HashMap<String, List<SipHeader>>();
                    }

                    if (headers == null) {
                        headers = new ArrayList<SipHeader>();
                    }
                    headers.add(new SipHeader("Supported", "geolocation"));
                    additionalInvite.put("INVITE", headers);
                    additionalInvite.put("REINVITE", headers);
                }
                // The phone-level first video codec is tagged active only while makeCall builds
                // the offer, so later offers do not inherit the attribute. A video call needs at
                // least one supported video codec.
                if (isVideoCall) {
                    phone.supportedVideoCodecs.get(0).addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(true));
                }
                Session session = phone.makeCall(getAccount(), number,
                        null, additionalInvite, null, isVideoCall, false);
                if (isVideoCall) {
                    phone.supportedVideoCodecs.get(0).removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
                }
                if (EmergencyVoipManager.getInstance().isEmergencyCall()) {
                    session.setGeolocationMode(true);
                }
                // The dialog call-id is preferred, with the initial request's call-id as fallback.
                // This is the same id getSessionDialogId produces, so later lookups find the
                // session.
                Dialog dialog = session.getDialog();
                String dialogId = null;
                if (dialog != null && dialog.getDialogId() != null) {
                    dialogId = dialog.getDialogId().getCallId();
                }
                if (dialogId == null) {
                    dialogId = session.getInitialRequest().getCallId();
                }
                // The call info records the original number as user id and the dialled number as
                // display name, and marks this side as the caller, which attendedTransfer checks.
                SessionCallInfo sessionCallInfo = new SessionCallInfo(dialogId);
                sessionCallInfo.setUserId(originalNumber);
                sessionCallInfo.setOriginalPhoneNumber(null);

                sessionCallInfo
                        .setCallState(SessionCallInfo.CallState.OUTGOING_RING);
                sessionCallInfo.setDisplayName(toNumber);
                sessionCallInfo.setiMakeTheCall(true);
                session.setProperty("SESSION_KEY", sessionCallInfo);
                session.setProperty(ORIGINAL_NUMBER, originalNumber);

                // The INVITE timeout comes from the CMS SIP ALG attribute; the other two timeouts
                // are 0.
                int cmsInviteTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_INVITE_TIMEOUT);
                session.setCallTimeouts(cmsInviteTimeout, 0, 0);

                session.startCalling();

                session.setProperty(ORIGINAL_NUMBER, originalNumber);
                terminatedCallFlag = false;

            } catch (SipException ex) {
                Log.e(TAG, "error during call SipException", ex);
                // A SipException that mentions STUN still counts as started, because stunCallBack
                // reports STUN failures to the UI itself.
                if (ex != null && ex.getMessage() != null
                        && ex.getMessage().toLowerCase().contains("stun")) {
                    return true;
                }
                return false;
            } catch (Throwable t) {
                Log.e(TAG, "error during call", t);
                return false;
            }
            return true;
        }
    }

    /**
     * When the fix_number_to_ascii flag is on, every character above 127 is removed. The loop runs
     * backwards so deletions do not shift characters not yet checked: "12é3" becomes "123". A null
     * number throws from the StringBuilder constructor when the flag is on.
     */
    private static String fixToASCII(String toNumber) {
        if (PicoUtils.getStringBoolean(R.string.fix_number_to_ascii)) {
            StringBuilder sb = new StringBuilder(toNumber);
            for (int i = sb.length() - 1; i >= 0; i--) {
                if (sb.charAt(i) > 127) {
                    sb = sb.deleteCharAt(i);
                }
            }
            return sb.toString();
        } else {
            return toNumber;
        }
    }

    public static boolean callWithReplace(String replaceCallFrom, String replaceCallTo,
                                          String replaceCallID, String phoneNumber, String toDisplayName) {
        return callWithReplace(replaceCallFrom, replaceCallTo, replaceCallID, phoneNumber, toDisplayName, false);
    }

    /**
     * Places a call from pushAccount that replaces an existing dialog. The active call is held,
     * and the INVITE carries a Replaces header built from the given call-id and tags plus
     * X-Application-Token with the device registration id. 100rel support is set from resources
     * before dialling. Any failure returns false.
     */
    public static boolean callWithReplace(String replaceCallFrom, String replaceCallTo,
                                          String replaceCallID, String phoneNumber, String toDisplayName, boolean makeVideoCall) {
        Log.d(TAG, "call with replace replaceCallFrom: " + replaceCallFrom
                + " replaceCallTo: " + replaceCallTo + " replaceCallID: "
                + replaceCallID + " phoneNumber: " + phoneNumber
                + " toDisplayName: " + toDisplayName);
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
            return false;
        }
        if (!isAccountSet()) {
            Log.d(TAG, "account is not set");
            return false;
        }
        if (getSessions().size() < 1) {
            saveAudioSettings();
            saveNativeSettings();
        }
        try {

            Session session = getActiveSession();
            if (session != null) {
                hold(session, true, null);
            }

            String registerID = Prefs.getDeviceRegistrationID();
            Log.d(TAG, "registerId: " + registerID);

            // Stored before dialling so getNameFromSipAddress can use it while push-mode call
            // state is on.
            currentSessionUserNamePushCall = toDisplayName;
            Map<String, List<SipHeader>> inviteHeaders = new HashMap<String, List<SipHeader>>();
            List<SipHeader> customHeaders = new ArrayList<SipHeader>();

            Replaces replaces = new Replaces(replaceCallID, replaceCallTo,
                    replaceCallFrom, false);
            customHeaders.add(replaces);
            customHeaders.add(new SipHeader("X-Application-Token", registerID));
            inviteHeaders.put("INVITE", customHeaders);
            inviteHeaders.put("REINVITE", new ArrayList<SipHeader>());

            String toTelephone = phoneNumber;
            // For one branding type the target is the stored login number with "+55" put in front
            // and then every "+5541" removed. A stored "41000" becomes "+5541000" and then "000".
            if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.GVT_CLIENT) {
                toTelephone = "+55"
                        + Prefs2.getString(Prefs2.PF.GVT_LOGIN_PHONE_NUMBER);
                toTelephone = toTelephone.replace("+5541", "");
            }
            phone.setSupported100Rel(PicoUtils
                    .getStringBoolean(R.string.supported100rel));
            Session mySession = phone.makeCall(pushAccount,

                    fixToASCII(toTelephone), null, inviteHeaders, null, makeVideoCall, false);
            // The "original_number" property holds the display name here, not a number, so the
            // call log shows that name.
            mySession.setProperty("original_number", currentSessionUserNamePushCall);
            Dialog dialog = mySession.getDialog();
            String dialogId = null;
            if (dialog != null && dialog.getDialogId() != null) {
                dialogId = dialog.getDialogId().getCallId();
            }
            if (dialogId == null) {
                dialogId = mySession.getInitialRequest().getCallId();
            }
            SessionCallInfo sessionCallInfo = new SessionCallInfo(dialogId);
            sessionCallInfo.setUserId(toDisplayName);
            sessionCallInfo.setOriginalPhoneNumber(null);
            sessionCallInfo.setCallState(SessionCallInfo.CallState.OUTGOING_RING);
            sessionCallInfo.setDisplayName(toDisplayName);
            sessionCallInfo.setiMakeTheCall(true);
            mySession.setProperty("SESSION_KEY", sessionCallInfo);

            int cmsInviteTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_INVITE_TIMEOUT);
            mySession.setCallTimeouts(cmsInviteTimeout, 0, 0);

            mySession.startCalling();
            terminatedCallFlag = false;

        } catch (Throwable t) {
            Log.e(TAG, "error during call", t);
            return false;
        }
        return true;
    }

    public static boolean accept(Session session) {
        return accept(getSessionDialogId(session));
    }

    /**
     * Without microphone permission the call is rejected with 486 and false is returned. Otherwise
     * other calls are held, all ringing and beeps stop, and the session is accepted. It is then
     * marked CONNECTED with a start time, added to the duration timer, made current and unmuted,
     * and reported to the UI.
     */
    public static boolean accept(String dialogId) {
        Log.d(TAG, "accept " + dialogId);

        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
            reject(dialogId);
            return false;
        } else {
            Session session = getSession(dialogId);

            if (session == null) {
                Log.d(TAG, "session is null");
                return false;
            }

            setAllSessionsOnHoldExcept(session);

            RingManager.stopIncomingCallRinging(false);
            AcAudioManager.getInstance().stopIncomingCallBeeping();
            RingManager.stopOutgoingCallRinging(getUserId(dialogId));
            RingManager.stopRingingMP();

            try {
                    // The attribute says "true" only when the user enabled video. Video codecs are
                    // still accepted when the choice is OPTION_ENABLED_USER_DISABLED, so video is
                    // negotiated while this side reports it inactive.
                    boolean videoEnabled = VideoBaseActivity.videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					if (!session.supportedVideoCodecs.isEmpty() && session.supportedVideoCodecs.get(0) != null) {
						session.supportedVideoCodecs.get(0).addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(videoEnabled));
					}
                    Log.d(TAG, "Accept call, videoStateByUser: " + VideoBaseActivity.videoStateByUser);
                    session.accept(VideoBaseActivity.videoStateByUser != VideoEngine.VideoStateByUser.OPTION_DISABLED);
					if (!session.supportedVideoCodecs.isEmpty()&& session.supportedVideoCodecs.get(0) != null) {
						session.supportedVideoCodecs.get(0).removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
					}
                SessionCallInfo callInfo = getSessionCallInfo(session);
                callInfo.setCallState(SessionCallInfo.CallState.CONNECTED);
                session.setProperty(SESSION_PROPERTY_CALL_START_TIME,
                        System.currentTimeMillis());
                DurationTimer.addSession(session);
                MVPhoneCommands.setCurrentSession(session);
                MVPhoneCommands.setMute(session, false);
                CallBackHandler.establishedCall(dialogId);

            } catch (Throwable t) {
                Log.e(TAG, "accept", t);
                return false;
            }
            return true;
        }
    }

    /**
     * Sends 180 on getActiveSession(), the first active session that is not on hold.
     */
    public static void ringing() {
        Log.d(TAG, "ringing");
        ringing(getActiveSession());
    }

    private static void ringing(Session session) {
        if (session == null) {
            Log.w(TAG, "no incoming call for ringing");
            return;
        }
        try {
            session.ringing();
        } catch (Throwable t) {
            Log.e(TAG, "ringing", t);
        }
    }

    public static void reject(String dialogId) {
        reject(dialogId, BUSY_SIGNAL);
    }

    /**
     * Push-mode cleanup and stopping the ringing and beeping happen before the session check, so
     * they run even when the dialog id is unknown.
     */
    public static void reject(String dialogId, int rejectCode) {
        Session session = getSession(dialogId);

        Log.d(TAG, " reject session:" + session);
        // Ending a push call resets the push call state. A background push call marks the app
        // closed; a foreground one turns push mode off, clears the foreground flag and reloads the
        // login settings.
        if (Prefs.getPushModeCallState()) // if reject on push call
        {
            Prefs.setPushModeCallState(false);
            if (!Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND)) {
                Prefs.setAppOpen(false);
            }else {
                Prefs.setPushMode(false);
                Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND,
						false);
				LoginManager.initClrwSettings();
            }
                
        }
        RingManager.stopIncomingCallRinging(isActiveCall());
        RingManager.stopRingingMP();
        AcAudioManager.getInstance().stopIncomingCallBeeping();
        if (session == null) {
            return;
        }
        reject(session, rejectCode);
    }

    /**
     * Stops the outgoing ringback tied to the session's user data before sending the reject code;
     * failures are only logged.
     */
    private static void reject(Session session, int rejectCode) {
        try {
            RingManager.stopOutgoingCallRinging((String) session.getUserData());
            session.reject(rejectCode);
        } catch (Throwable t) {
            Log.e(TAG, "reject", t);
        }
    }

    /**
     * Checks the message's SDP body against the phone's supported video codecs. An SDP parse error
     * counts as no active video.
     */
    public static boolean hasActiveVideo(SipMessage sipMessage) {
        try {
            return SDPUtil.hasActiveVideo(sipMessage.getBodyAsBytes(), phone.supportedVideoCodecs);
        } catch (SDPException e) {
            Log.e(TAG, "Oops; ", e);
            return false;
        }
    }

    /**
     * Tags the first session video codec active, enables video codecs on the session and sends an
     * unhold re-INVITE. The tag is removed as soon as hold returns. true means the re-INVITE was
     * started, not that video was accepted.
     */
    public static boolean reinviteWithVideo(final Session session) {
        try {
            SupportedCodec supportedCodec = session.supportedVideoCodecs.get(0);
            supportedCodec.addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(true));
            session.setUseVideoCodecs(true);
            session.hold(false, false, reinviteWithVideoDoneCallback);
			supportedCodec.removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * When the re-INVITE completes, the request returned by getReinviteRequest(true) is checked,
     * and the UI is told only if its SDP has active video.
     */
    private static ReinviteDoneCallback reinviteWithVideoDoneCallback = new ReinviteDoneCallback() {
        @Override
        public void reinviteDone(Session session) {
                SipRequest sipRequest = session.getReinviteRequest(true);
                boolean activeVideo = hasActiveVideo(sipRequest);
                if (activeVideo) {
                    CallBackHandler.reinviteAction(true, true);
                }
        }
    };

    /**
     * Reports the dialog as OPEN to the UI when a re-INVITE completes.
     */
    private static ReinviteDoneCallback reinviteDoneCallback = new ReinviteDoneCallback() {
        @Override
        public void reinviteDone(Session session) {
            CallBackHandler.sipStateChange(DialogState.OPEN);
        }
    };

    public static void login() {
        login(false);
    }

    /**
     * Starts XMPP before any check, so it runs even when SIP login is then refused. The app
     * switch, the local connection policy, the allowed-network check, the connection policy, the
     * VoIP policy and a set account must all pass. After each account's login is requested,
     * session timers, UDP keep-alive and the failover and transport error codes are applied.
     */
    public static void login(boolean reregister) {
        Log.d(TAG, "login");
        XMPPAdapter.startXMPP();
        Log.d(TAG, "XMPP Started");

        if (!Prefs.getEnableApllicationOnModeChange()) {
            Log.d(TAG, "Login stopped, registration state is off");
            return;
        }

        if (ConnectionManager.isLocalConnectionPolicyEnabled()
                && !ConnectionManager.checkLocalConnectionPolicy(Prefs
                .getLocalConnectionPolicy())) {
            Log.d(TAG,
                    "Login stopped, local connection policy does not allow login");
            return;
        } else {
            ConnectivityManager cm = (ConnectivityManager) AndroidAdapter
                    .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // On a network that is not allowed, login stops only when home-and-go is enabled,
            // after showing the failure popup. Without that preference it goes on to the
            // connection policy check.
            if (!ConnectionManager.isNetworkAllowed(cm)) {
				if (Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED)) {
                    Log.d(TAG, "This newtork is not allowed");
					Intent showMessage = new Intent(AndroidAdapter.getContext(),
							PopUpActivity.class);
					showMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showMessage.putExtra("popup_option",
							PopUpActivity.PopupType.MAC_ADDRESS_FAILED);
					AndroidAdapter.getContext().startActivity(showMessage);
					return;
				}
            } else {
				if (Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED)) {
                    Log.d(TAG, "This newtork is allowed");
					Intent showMessage = new Intent(AndroidAdapter.getContext(),
							PopUpActivity.class);
					showMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showMessage.putExtra("popup_option",
							PopUpActivity.PopupType.MAC_ADDRESS_OK);
					AndroidAdapter.getContext().startActivity(showMessage);
				}
            }
            if (!ConnectivityService.checkConnectionPolicy(cm)) {
                Log.d(TAG,
                        "Login stopped, connection policy does not allow login");
                return;
            }
            if (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED) {
                Log.d(TAG,
                        "Login stopped, voip policy does not allow login");

                return;
            }
        }
        if (!isAccountSet()) {
            Log.d(TAG, "Login stopped, account not set");
            return;
        }

        // reregister asks the engine to reset open dialogs once the new network is up, so calls
        // can follow a network change.
        if (reregister) {
            phone.scheduleResetDialogsAfterNetworkChange();
        }

        for (Account account : phone.getAccounts()) {

            Log.d(TAG, "init login for account: " + account);
            phone.login(account, true);

        }

        phone.setSupported100Rel(PicoUtils
                .getStringBoolean(R.string.supported100rel));
        String supportedTimer = AndroidAdapter.getContext().getResources()
                .getString(R.string.supportedtimer);
        // supportedtimer "0" turns session timers off entirely: no Supported timer, a 0 default
        // and minimum, and nothing may change them.
        if ("0".equals(supportedTimer)) {
            boolean supportedTimerEnabled = false;
            boolean allowChangeSupportedTimer = false;
            int defaultSessionTimer = 0;
            boolean serverSupportRefresh = false;
            int minSupportedTimer = 0;
            boolean allowChangeSessionTimer = false;
            phone.setModeSessionTimer(supportedTimerEnabled,
                    allowChangeSupportedTimer, defaultSessionTimer,
                    serverSupportRefresh, minSupportedTimer,
                    allowChangeSessionTimer, allowChangeSessionTimer);
        }

        String udpKeepAliveString = AndroidAdapter.getContext().getResources()
                .getString(R.string.udp_keep_alive);

        // udp_keep_alive is in seconds and "0" leaves the stack setting alone. "25" becomes 25000
        // ms; an unparsable value uses 30 seconds.
        if (!"0".equals(udpKeepAliveString)) {
            int udpKeepAlive = 30;

            try {
                udpKeepAlive = Integer.parseInt(udpKeepAliveString);
            } catch (NumberFormatException e) {
                Log.e(
                        TAG,
                        "wrong format of 'udp_keep_alive' flag, must be number");
                // default udp keep alive
                udpKeepAlive = 30;
            }
            Log.d(TAG, "udp Keep Alive: " + udpKeepAlive);
            // In miliseconds
            RegistrationClient.setUdpKeepAlive(udpKeepAlive * 1000);
        }

        setNOFailoverREloginCode();
        setTransportErrorResponses();
        Log.d(TAG, "login finished");

    }

    /**
     * Every entry of transport_error_codes must be numeric, or parseInt throws
     * NumberFormatException. An empty array passes an empty code list to ClientTransaction.
     */
    public static void setTransportErrorResponses() {
        String[] responseCodes = AndroidAdapter.getContext().getResources().getStringArray(R.array.transport_error_codes);
        if (responseCodes.length < 0) {
            return;
        }
        int[] noFailoverErrorCodes = new int[responseCodes.length];
        for (int i = 0; i < responseCodes.length; i++) {
            noFailoverErrorCodes[i] = Integer.parseInt(responseCodes[i]);
            Log.d(TAG, "Adding code " + noFailoverErrorCodes[i] + " to transport error registration fail codes");
        }

        ClientTransaction.setTransportErrorResponses(noFailoverErrorCodes);

    }

    /**
     * Response codes for which registration does not fail over and relogin; each entry must be
     * numeric.
     */
    public static void setNOFailoverREloginCode() {
        String[] responseCodes = AndroidAdapter.getContext().getResources().getStringArray(R.array.no_failover_relogin_codes);
        int[] noFailoverReLoginCodes = new int[responseCodes.length];
        for (int i = 0; i < responseCodes.length; i++) {
            noFailoverReLoginCodes[i] = Integer.parseInt(responseCodes[i]);
        }

        RegistrationClient
                .setNoFailoverReloginCodes(noFailoverReLoginCodes);

    }

    /**
     * Stops XMPP, then unregisters only the first account by calling login with false.
     */
    public static void logout() {
        Log.d(TAG, "logout");
        XMPPAdapter.stopXMPP();
        if (!isAccountSet()) {
            return;
        }
        phone.login(getAccount(), false);
    }

    /**
     * Without an account the runnable runs at once on the caller's thread; otherwise the engine
     * runs it after logging out, with the given delay.
     */
    public static void setLogoutCallback(int delayMillis, Runnable runnable) {
        Log.d(TAG, "setLogoutCallback");
        if (!isAccountSet()) {
            runnable.run();
            return;
        }
        phone.logout(getAccount(), delayMillis, runnable);
    }

    /**
     * True when some session is an inbound dialog in EARLY or OPENING whose call info says
     * INCOMING_RING. The scan stops with false at the first session that lacks call info, state or
     * dialog.
     */
    public static boolean isIncomingCall() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            SessionCallInfo sessionCallInfo = getSessionCallInfo(session);
            if (sessionCallInfo == null || sessionCallInfo.getCallState() == null) {
                return false;
            }
            Dialog dialog = session.getDialog();
            if (dialog == null) {
                return false;
            }
            DialogState dialogState = dialog.getState();
            if ((dialogState == DialogState.EARLY ||
                    dialogState == DialogState.OPENING) && dialog.isOpenAsServer() &&
                    sessionCallInfo.getCallState() == SessionCallInfo.CallState.INCOMING_RING) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some session is an outbound dialog still in EARLY or OPENING. A session without a
     * dialog ends the scan with false.
     */
    public static boolean isCalling() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            Dialog dialog = session.getDialog();
            if (dialog == null) {
                return false;
            }
            DialogState dialogState = dialog.getState();
            if ((dialogState == DialogState.EARLY ||
                    dialogState == DialogState.OPENING) && dialog.isOpenAsClient()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHold() {
        Session session = getActiveSession();
        if (session == null) {
            return false;
        } else {
            return session.isHoldFlag();
        }
    }

    /**
     * Asks the audio engine service. An unavailable service or a failed call reports the
     * loudspeaker as off.
     */
    public static boolean isLoudspeaker() {
        try {
            IAudioEngineService service = AudioEngineConnection.getService();
            if (service != null) {
                return service.isLoudspeaker();
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not check speaker status", e);
            return false;
        }
    }

    /**
     * Saves the system ringer mode and ringer vibrate setting; failures are printed and leave the
     * previous values.
     */
    private static void saveNativeSettings() {
        try {
            AudioManager audioManager = (AudioManager) AndroidAdapter
                    .getContext().getSystemService(Context.AUDIO_SERVICE);
            lastRingMode = audioManager.getRingerMode();
            lastvibrateMode = audioManager
                    .getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void restoreNativeSettings() {
        try {
            AudioManager audioManager = (AudioManager) AndroidAdapter
                    .getContext().getSystemService(Context.AUDIO_SERVICE);
            if (lastRingMode != -1) {
                audioManager.setRingerMode(lastRingMode);
            }
            if (lastvibrateMode != -1) {
                audioManager.setVibrateSetting(
                        AudioManager.VIBRATE_TYPE_RINGER, lastvibrateMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the device ring and vibrate state as seen by RingManager into Prefs when a call series
     * begins.
     */
    public static void saveAudioSettings() {
        Prefs.setDeviceRingState(RingManager.getDeviceRingState(AndroidAdapter
                .getContext()));
        Prefs.setDeviceVibrateState(RingManager
                .getDeviceVibrateState(AndroidAdapter.getContext()));
    }

    /**
     * Progress of an outgoing call. 200 marks the call connected, sets the video state from the
     * answer, starts timing, opens ConnectedActivity, makes the session current and unmuted and
     * reports it. 180 to 189 adjust the ringback, and 183 switches to early media. The secure
     * client ignores progress entirely.
     */
    @Override
    public void callProgress(Session session, int code, SipResponse sipResponse) {
        Log.d(TAG, "CALLBACK: call progress " + session + " statusCode="
                + code);
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            Log.d(TAG,
                    "Secure client - call progress is not handled");
            return;
        }

        RingManager.stopMusic();
        if (code == 200) {
			// The answer's SDP decides the user video state: active video becomes
			// OPTION_ENABLED_USER_ENABLED, anything else OPTION_DISABLED.
			if (MVPhoneCommands.hasActiveVideo(sipResponse)) {
				VideoBaseActivity.videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
			} else {
				VideoBaseActivity.videoStateByUser = VideoEngine.VideoStateByUser.OPTION_DISABLED;
			}
            SessionCallInfo callInfo = getSessionCallInfo(session);
            callInfo.setCallState(SessionCallInfo.CallState.CONNECTED);
            // This literal equals SESSION_PROPERTY_CALL_START_TIME, so getCallStartTime and the
            // call log read this value.
            session.setProperty("session_property_call_start_time",
                    System.currentTimeMillis());
            DurationTimer.addSession(session);
            NotificationUtils.getInstance().setRegisterState(

                    MVPhoneCommands.isRegistered);

            RingManager.stopOutgoingCallRinging((String) session.getUserData());
            Log.d(TAG, "OUTGOING SESSION IS OPEN");

            PhApp.addCurrentCallToDB = true;
            PicoUtils.homePressed = false;
            
            Intent intent = new Intent(AndroidAdapter.getContext(),
                    ConnectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            terminatedCallFlag = false;
            AndroidAdapter.getContext().startActivity(intent);

            // Start time for the SIP ALG duration check in terminated.
            sipAlgCallStartTime = System.currentTimeMillis();

            String sessionDialogId = getSessionDialogId(session);
            setCurrentSession(session);
            setMute(session, false);
            CallBackHandler.establishedCall(sessionDialogId);

        } else if ((code >= 180) && (code < 190)) {
            if (RingManager.isRinging()) {
                RingManager.setSpeaker(AcAudioManager.getInstance().getOutOfCallSpeakerState());
            }
            String toNumber = (String) session.getUserData();
            // A local ringback tone is played only for a 180 that carries no SDP on a session with
            // no media yet; otherwise the far end's audio is expected.
            if (code == 180) {
                byte[] sdpBody = null;
                try {
                    sdpBody = MiniphoneUtils.getSDPBody(sipResponse);
                } catch (SipException e1) {
                    // ignore
                }
                if (sdpBody == null) {
                    Log.d(TAG, "180 without sdp body");
                    MediaRTPSessions mediaRTPSessions = (MediaRTPSessions) session
                            .getMedia();
                    if (mediaRTPSessions == null) {
                        Log.d(TAG, "180 without sdp body and without previous media");
                        RingManager.startOutgoingCallRinging(toNumber, AcAudioManager.getInstance().getOutOfCallSpeakerState());
                    }
                }
            }
            // 183 stops the local ringback and tells the UI that early media is playing.
            if (code == 183) {
                RingManager.stopOutgoingCallRinging(toNumber);
                CallBackHandler.earlyMedia();
            }
        } else {
            Log.d(TAG, "callProgress statuscode = " + code);
        }
        Log.d(TAG, "callProgress end");
    }

    /**
     * Updates videoStateByContact from the far end's ac_video-active value. For an initial offer
     * or answer it reads the first using video codec's remote attributes. For a re-INVITE it scans
     * the raw body text from the attribute name to the first space and takes a following 't' as
     * true: "ac_video-active true" gives true, "ac_video-active false" false. Every error is
     * ignored.
     */
    private static void handleVideoCodec(Session session, boolean isReInvite) {
        try {
            Log.d("aaa", "handleVideoCodec " + isReInvite);
            if (!isReInvite) {
                List<UsingCodec> videoUsingCodecs = session.getUsingVideoCodecs(true);
                if (videoUsingCodecs == null || videoUsingCodecs.isEmpty()) {
                    return;
                }
                for (int i = 0; i < videoUsingCodecs.get(0).getRemoteAttributesNumber(); ++i) {
                    if (videoUsingCodecs.get(0).getRemoteAttribute(i).getName().equals(VIDEO_ACTIVE_ATTRIBUTE)) {
                        VideoBaseActivity.videoStateByContact = Boolean.valueOf(videoUsingCodecs.get(0).getRemoteAttribute(i).getValue());
                        if (VideoBaseActivity.videoActiveCallback != null) {
                            VideoBaseActivity.videoActiveCallback.onChange();
                        }
                        // The contact sends video although the user disabled it: mark video as available
						if (VideoBaseActivity.videoStateByUser == VideoEngine.VideoStateByUser.OPTION_DISABLED) {
							VideoBaseActivity.videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
						}
                        Log.d("aaa", "FOUND " +
                                videoUsingCodecs.get(0).getRemoteAttribute(i).getValue());
                    }
                }
            } else {
                SipRequest sipRequest = session.getReinviteRequest(true);
                if (sipRequest == null) {
                    return;
                }
                String requestBody = sipRequest.getBodyAsString();
                if (requestBody == null) {
                    return;
                }
                final int index = requestBody.indexOf(VIDEO_ACTIVE_ATTRIBUTE);
                int length = requestBody.length();
                // read the attribute value that follows the first space after its name
                for (int i = 0; i < length; ++i) {
                    final char currentChar = requestBody.charAt(index + i);
                    if (currentChar == ' ') {
                        final char nextChar = requestBody.charAt(index+i+1);
                        if (nextChar == 't') {
                            VideoBaseActivity.videoStateByContact = true;
                        } else {
                            VideoBaseActivity.videoStateByContact = false;
                        }
                        if (VideoBaseActivity.videoActiveCallback != null) {
                            VideoBaseActivity.videoActiveCallback.onChange();
                        }
                        // The contact sends video although the user disabled it: mark video as available
						if (VideoBaseActivity.videoStateByUser == VideoEngine.VideoStateByUser.OPTION_DISABLED) {
							VideoBaseActivity.videoStateByUser = VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
						}
                        Log.d("aaa", "FOUND " + VideoBaseActivity.videoStateByContact);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Called when negotiated media changes. When audio or DTMF changed, all RTP streams are closed
     * and marked PAUSED. A session with no audio is flagged held and the method returns. Otherwise
     * the hold flag is cleared and media is created if missing. A changed video set replaces the
     * video stream, and any change restarts RTP through initRtpSessions. The hold monitor is
     * notified at the end.
     */
    @Override
    public void changedRTP(Session session, int duration, boolean earlyMedia) {
        Log.d(TAG, "CALLBACK: changedRTP " + session);

        List<UsingCodec> usingAudioCodecs = session.getUsingAudioCodecs(true);
        List<UsingCodec> prevUsingAudioCodecs = session.getUsingAudioCodecs(false);
        List<UsingCodec> usingDtmfCodecs = session.getUsingDtmfCodecs(true);
        List<UsingCodec> prevUsingDtmfCodecs = session.getUsingDtmfCodecs(false);
        List<UsingCodec> usingVideoCodecs = session.getUsingVideoCodecs(true);
        List<UsingCodec> prevUsingVideoCodecs = session.getUsingVideoCodecs(false);

        if (usingVideoCodecs == null) {
            Log.d(TAG, "No video codecs");
        } else {
            Log.d(TAG, usingVideoCodecs.size() + " video codecs found");
            handleVideoCodec(session, false);
        }

        // Compares the current and previous codec lists as whole lists; any change in codec,
        // address or parameters counts.
        if (usingAudioCodecs.equals(prevUsingAudioCodecs) && usingDtmfCodecs.equals(prevUsingDtmfCodecs)) {
            Log.d(TAG, "audio and dtmf are not changed");
        } else {
            Log.d(TAG, "rtp parameters changed");
            MediaRTPSessions mediaRTPSessions = (MediaRTPSessions) session.getMedia();

            // If we have handover and we only changed the ip and port, do not restart audio engine
            if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED)) {
                // With handover enabled, a change that differs only in local host and port returns
                // here, since the audio engine has already been moved to the new address.
                if (onlyLocalHostChanged(usingAudioCodecs, prevUsingAudioCodecs, usingVideoCodecs, prevUsingVideoCodecs, mediaRTPSessions)) {
                    Log.d(TAG, "Only local host changed and audio engine is already updated, exit changedRTP");
                    return;
                }
            }

            if (mediaRTPSessions != null) {
                // Whether or not we hold, we want to close all the channels and open them again
                mediaRTPSessions.closeAllSessions(true);

                // PAUSED is read by initRtpSessions, which then starts the channels as resuming.
                getSessionCallInfo(session).setRtpState(SessionCallInfo.RTPState.PAUSED);
            }

            String toNumber = getSessionDialogId(session);

            // if audio is closed, set hold
            // else reopen rtp
            if (usingAudioCodecs.size() == 0) {
                int unholdSessionsSize = getSessions().size() - 1;
                Log.d(TAG, "audio is closed (on hold)");

                // No audio codec means the session is on hold, from either end. The flag is set
                // here and the RTP streams stay closed until audio returns.
                if(!session.isHoldFlag()){
                	session.setHoldFlag(true);
                }
                synchronized (holdUnholdFlag) {
                    holdUnholdFlag.notify();
                }
                return;
            } else {
                try {
                    if(session.isHoldFlag()){
                    session.setHoldFlag(false);
                    }
                  
                } catch (Throwable t) {
                    Log.e(TAG, "hold->hormal error", t);
                }
                // A session without media gets a fresh container holding one audio stream; video
                // is added below when negotiated.
                if (mediaRTPSessions == null) {
                    mediaRTPSessions = new MediaRTPSessions();
                    mediaRTPSessions.addRTPSession(new AudioRTPSession());
                } else {
                    Log.d(TAG, "reinit rtp sessions");
                }
                session.setMedia(mediaRTPSessions);
            }
        }

        // Any old VideoRTPSession is removed before a new one is added, so a session never keeps
        // two video streams.
        if (!usingVideoCodecs.equals(prevUsingVideoCodecs)) { // If video is active
            if (usingVideoCodecs != null && usingVideoCodecs.size() > 0) {
                Log.d(TAG, "Adding video rtp session");
                MediaRTPSessions mediaRTPSessions = (MediaRTPSessions) session.getMedia();
                List<RTPSession> sessionsList = mediaRTPSessions.getRTPSessionsList();

                for (RTPSession rtpSession : sessionsList) {
                    if (rtpSession instanceof VideoRTPSession) {
                        Log.d(TAG, "remove prev video session");
                        mediaRTPSessions.removeRTPSession(rtpSession);
                    }
                }
                mediaRTPSessions.addRTPSession(new VideoRTPSession());
                session.setMedia(mediaRTPSessions);
            } else {
                Log.d(TAG, "Not adding video rtp session");
            }
        }

        if (!usingAudioCodecs.equals(prevUsingAudioCodecs) ||
                !usingDtmfCodecs.equals(prevUsingDtmfCodecs) || !usingVideoCodecs.equals(prevUsingVideoCodecs)) {
            Log.d(TAG, "at least on of the session changed, init the new session");
            String sessionId = null;
            // When audio recording is enabled, the call-id is passed as the recording session id;
            // otherwise null.
            if (CodecUtils.getEnableAudioRecord()) {
                sessionId = session != null && session.getDialog() != null ?
                        session.getDialog().getDialogId().getCallId() : null;
            }
            initRtpSessions(session, earlyMedia, sessionId);
        }
        synchronized (holdUnholdFlag) {
            holdUnholdFlag.notify();
        }
    }

    /**
     * True only when audio changed in local address alone and video either did the same or is
     * absent on both sides. Audio differing in codec fails it, and so does video appearing or
     * disappearing.
     */
    private boolean onlyLocalHostChanged(List<UsingCodec> usingAudioCodecs, List<UsingCodec> prevUsingAudioCodecs,
                                         List<UsingCodec> usingVideoCodecs, List<UsingCodec> prevUsingVideoCodecs, MediaRTPSessions mediaRTPSessions) {
        // If audio already updated
        boolean result = onlyLocalHostChanged(usingAudioCodecs, prevUsingAudioCodecs, mediaRTPSessions);
        boolean videoResult = onlyLocalHostChanged(usingVideoCodecs, prevUsingVideoCodecs, mediaRTPSessions);
        if (!videoResult && usingVideoCodecs.size() < 1 && prevUsingVideoCodecs.size() < 1) {
            videoResult = true;
        }
        result &= videoResult;
        return result;
    }

    /**
     * Compares only the first codec of each list. The previous local host and port are copied into
     * the current codec, compared with equals, and the original values are written back, so the
     * caller's objects are unchanged. Host A port 4000 against host B port 5000 with equal codec
     * settings gives true.
     */
    private boolean onlyLocalHostChanged(List<UsingCodec> usingAudioCodecs, List<UsingCodec> prevUsingAudioCodecs,
                                         MediaRTPSessions mediaRTPSessions) {
        boolean result = false;
        if (usingAudioCodecs.size() > 0 && prevUsingAudioCodecs.size() > 0) {
            UsingCodec usingAudioCodec = usingAudioCodecs.get(0);
            UsingCodec prevUsingAudioCodec = prevUsingAudioCodecs.get(0);
            if (usingAudioCodec != null && prevUsingAudioCodec != null) {
                String localHost = usingAudioCodec.getLocalHost();
                int localPort = usingAudioCodec.getLocalPort();
                String nowAddress = localHost + ":" + localPort;
                Log.d(TAG, "nowAddress = " + nowAddress);
                // compare the codecs with the local address taken from the previous one
                usingAudioCodec.setLocalHost(prevUsingAudioCodec.getLocalHost());
                usingAudioCodec.setLocalPort(prevUsingAudioCodec.getLocalPort());
                boolean equal = usingAudioCodec.equals(prevUsingAudioCodec);
                usingAudioCodec.setLocalPort(localPort);
                usingAudioCodec.setLocalHost(localHost);
                if (equal) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Chooses the codecs and starts each RTP stream. The first non-RED audio codec is the main one
     * and the RED codec is kept for redundancy; the first DTMF codec is used. Audio streams start
     * with the audio codec, video streams with the first video codec. After a start, the stream
     * joins the conference and mute is restored when the call info asks for them.
     */
    private void initRtpSessions(Session session, boolean earlyMedia, String sessionId) {
        List<UsingCodec> usingAudioCodecs = session.getUsingAudioCodecs(true);
        List<UsingCodec> usingDtmfCodecs = session.getUsingDtmfCodecs(true);
        List<UsingCodec> usingVideoCodecs = session.getUsingVideoCodecs(true);
        UsingCodec usingDtmfCodec = null;
        MediaRTPSessions mediaRTPSessions = (MediaRTPSessions) session.getMedia();
        UsingCodec usingAudioCodec = null;
        UsingCodec redundantMinaCodec = null;

        for (UsingCodec codec : usingAudioCodecs) {
            Log.d(TAG, "codec mime in sdp: " + codec.getMime());

            if (codec.getMime() != null &&
                    codec.getMime().toLowerCase().equals("red")) {
                redundantMinaCodec = codec;
            } else if (usingAudioCodec == null) {
                usingAudioCodec = codec;
            }
        }

        if (redundantMinaCodec != null) {
            String fmtp = redundantMinaCodec.getLocalFmtp();
            Log.d(TAG, "Redundancy codec list: " + fmtp);
            if (fmtp != null) {
                boolean found = false;
                // The RED fmtp lists covered payload types separated by "/". "0/8" with send
                // payload 8 keeps RED; "0" with send payload 8 drops it.
                String[] fmtpList = fmtp.contains("/") ? fmtp.split("/")
                        : new String[]{fmtp};
                if (fmtpList != null) {
                    for (int i = 0; i < fmtpList.length; i++) {
                        Log.d(TAG, "fmtp:" + fmtp + ":");
                        Log.d(TAG, "pt:" + usingAudioCodec.getSendPt() + ":");
                        // keep the redundancy codec only if it covers the audio codec's payload type
                        if (fmtpList[i].equals(usingAudioCodec.getSendPt() + "")) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    redundantMinaCodec = null;
                }
            }
        }

        Log.d(TAG, "Redundancy codec: " + redundantMinaCodec);

        if (usingDtmfCodecs.size() != 0) {
            usingDtmfCodec = usingDtmfCodecs.get(0);
        }
        List<RTPSession> rtpSessions = mediaRTPSessions.getRTPSessionsList();
        for (RTPSession rtpSession : rtpSessions) {
            if (rtpSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
                AudioRTPSession audioRtpSession = (AudioRTPSession) rtpSession;
                // During early media the audio stream is switched into call audio before it
                // starts.
                if (earlyMedia) {
                    audioRtpSession.setAudioInCall();
                }
            } else if (rtpSession.rtpSessionType == RTPSession.RTPSessionType.VIDEO && usingVideoCodecs.size() > 0) {
                Log.d(TAG, "video codec detected");
                usingAudioCodec = usingVideoCodecs.get(0);
            } else {
                continue;
            }
            try {
                RingManager.stopOutgoingCallRinging((String) session.getUserData());
                SessionCallInfo sessionCallInfo = getSessionCallInfo(session);
                // Tells start whether the channel was paused by hold or renegotiation, since
                // changedRTP and hold set PAUSED before closing.
                boolean isPaused = sessionCallInfo.getRtpState() == SessionCallInfo.RTPState.PAUSED;
                String callId = session.getDialog().getDialogId().getCallId();

                Log.d(TAG, "Starting channel: " + rtpSession.getChannel() + " for session id: " + callId);
                rtpSession.start(usingAudioCodec, usingDtmfCodec, redundantMinaCodec, isPaused, sessionId);
                sessionCallInfo.setRtpState(SessionCallInfo.RTPState.STARTED);

                // A stream that starts while the call is in a conference adds every session's
                // audio to the conference. The scan stops at the first session without media.
                if (sessionCallInfo.isInConference()) {
                    for (String sessionUid : getSessions()) {
                        MediaRTPSessions otherRtpSessions = (MediaRTPSessions) getSession(sessionUid).getMedia();
                        if (otherRtpSessions == null) {
                            break;
                        }
                        for (RTPSession otherRtpSession : otherRtpSessions.getRTPSessionsList()) {
                            if (otherRtpSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
                                AudioRTPSession audioRtpSession = (AudioRTPSession) otherRtpSession;
                                audioRtpSession.addToConference();
                            }
                        }

                    }
                }
                Log.d(TAG, "CallInfo mute = " + sessionCallInfo.getMute());
                if (sessionCallInfo.getMute()) {
                    setMute(session, true);
                }
            } catch (Throwable t) {
                // A failed start closes that stream and clears the session's media, so the next
                // changedRTP builds it again.
                Log.e(TAG,
                        "start rtp session error", t);
                rtpSession.close(false);
                session.setMedia(null);
            }
        }
    }

    @Override
    public void incomingPRACK(Session session, SipRequest sipRequest,
                              SipResponse sipResponse) {
        Log.d(TAG, "CALLBACK: incomingPRACK " + session);
    }

    /**
     * Only a re-INVITE with active video is handled: the far end's video flag is read, video
     * codecs are enabled on the session and the UI is told of an incoming video request.
     */
    @Override
    public void incomingReinvite(Session session, boolean withBody) {
        Log.d(TAG, "CALLBACK: incomingReinvite " + session + " isReinvite: " + withBody);
        boolean activeVideo = hasActiveVideo(session.getReinviteRequest(withBody));
        if (activeVideo) {
            handleVideoCodec(session, true);
                session.setUseVideoCodecs(true);

                CallBackHandler.reinviteAction(false, true);
        }
    }

    /**
     * Returns "" when the session has no dialog or dialog id.
     */
    private String getSessionCallId(Session session) {
        String callId = "";
        try {
            Dialog dialog = session.getDialog();
            String id = dialog.getDialogId().getCallId();
            callId = id;
        } catch (Exception e) {
            Log.w(TAG, "session call id is null");

        }

        return callId;
    }

    @Override
    public void loginInProgress(Account account) {
        Log.d(TAG, "CALLBACK: loginInProgress " + account);
    }

    /**
     * The previous state is ignored; only whether the new state is registered is passed on.
     */
    public static void loginStateChanged(int newState, int prevState) {
        // state 1 is the registered state
        loginStateChanged(newState == 1);
    }

    /**
     * Handles a registration change. When handover is enabled and the phone becomes registered
     * during a call, every session gets hold with its current hold flag, so each is re-INVITEd
     * without changing whether it is held. The wake-up timer lock is released whenever the state
     * is registered. On a real change the state, notification and voicemail callback are updated,
     * and the UI is refreshed every time.
     */
    public static void loginStateChanged(boolean isRegistered) {
        boolean prevRegisterState = isRegistered();
        Log.d(TAG,
                "loginStateChanged , newState: " + isRegistered
                        + " prevState: " + prevRegisterState);
        if (CmsAttributeWrapper.getInstance().getBoolean(
                CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED) && isActiveCall()
                && isRegistered && isRegistered != prevRegisterState) {
            Log.d(TAG, "In active call, send reinvite");
            List<Session> sessions = phone.getSessions();
            for (Session session : sessions) {
                boolean onHold = session.isHoldFlag();
                hold(session, onHold, null);
            }
        }

        if (isRegistered) {
            LockManager.releaseWakeupTimerLock();
        }

        if (isRegistered != prevRegisterState) {
            setRegisteredState(isRegistered);
            NotificationUtils.getInstance().setRegisterState(
                    isRegistered);
            // The voicemail indicator callback is attached each time registration is gained, when
            // the message_waiting_indicator resource enables it.
            if (isRegistered
                    && PicoUtils.getStringBoolean(R.string.message_waiting_indicator)) {
                phone.setMWICallback(new MWICallback() {

                    @Override
                    public void mwiNotification(Account account, MWIParser parser) {
                        Log.d(TAG, "MWI notification received");
                        Log.d(TAG, "Message waiting = : " + parser.hasMsgWaiting());
                        Log.d(TAG, "New voice messages = : " + parser.getNewVoiceMsgCount());
                        Log.d(TAG, "Old voice messages  = : " + parser.getOldVoiceMsgCount());
                        Log.d(TAG, "New urgent messages = : " + parser.getNewVoiceUrgentMsgCount());
                        Log.d(TAG, "Old urgent messages = : " + parser.getOldVoiceUrgentMsgCount());
                        NotificationUtils.getInstance().showNotificationNewVoicemail(parser.hasMsgWaiting(), parser.getNewVoiceMsgCount());
                    }
                });
            }
        }

        CallBackHandler.loginStateChangedGUI();
    }

    /**
     * Engine registration callback. After logging, the Wi-Fi manager gets the result and the
     * billing header is saved. The state is forwarded only when verifiyConnection did not force a
     * logout. The UI always receives the response.
     */
    @Override
    public void loginStateChanged(Account account, int state, int phase,
                                  int expire, SipResponse sipResponse) {
        Log.d(TAG, "CALLBACK: loginStateChanged " + account + " newState="
                + Account.getStateName(state) + " prevState="
                + Account.getStateName(phase));
        Log.d(TAG, "Reason: " + expire);

        if (sipResponse != null) {
            Log.d(TAG, "Status code: "
                    + sipResponse.getStatusCode());
            Log.d(TAG, "Reason phrase: "
                    + sipResponse.getReasonPhrase());
        }


        WifiManagmentManager.getInstance().setResponse(expire, sipResponse);

        saveBillingR(sipResponse);

        if (!verifiyConnection(state)) {
            loginStateChanged(state, phase);
        }

        CallBackHandler.loginStateChangeResponse();

    }

    @Override
    public void connectionClosed(Account account) {
        Log.d(TAG, "connectionClosed");
        loginStateChanged(false);
    }

    /**
     * Checks only a registered state (1). If the app is switched off, the network type is not
     * allowed, the connection policy fails or the VoIP policy is not ALLOWED, it reports
     * unregistered, logs out and returns true. With a local connection policy enabled, the general
     * connection policy is not checked; a failing general policy also saves the current connection
     * type.
     */
    private boolean verifiyConnection(int newState) {
        boolean shouldBeDisabled = false;
        boolean connectionDisabled = false;
        if (newState == 1) { // register
            Log.d(TAG, "*** isRegistered");
            // verify app enabled
            if (!Prefs.getEnableApllicationOnModeChange()) {
                Log.d(TAG, "*** getEnableApllicationOnModeChange");
                shouldBeDisabled = true; // app status is off
            } else {
                Log.d(TAG, "*** 1");
                ConnectivityManager cm = (ConnectivityManager) AndroidAdapter
                        .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                // verify connection type
                if (!ConnectionManager.isNetworkAllowed(cm)) {
                    Log.d(TAG, "*** isNetworkAllowed");
                    shouldBeDisabled = true;
                }
                // verify local connection policy
                if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
                    Log.d(TAG, "*** isLocalConnectionPolicyEnabled");
                    if (!ConnectionManager
                            .checkLocalConnectionPolicy(Prefs
                                    .getLocalConnectionPolicy())) {
                        Log.d(TAG, "*** checkLocalConnectionPolicy");
                        shouldBeDisabled = true; // apply policy is false
                    }
                } else {
                    Log.d(TAG, "*** 2");
                    if (!ConnectivityService.checkConnectionPolicy(cm)) {
                        Log.d(TAG, "*** checkConnectionPolicy");

                        shouldBeDisabled = true;
                        Prefs.setConnectionType(NetworkUtils
                                .getNetworkTypeAsInt(cm));
                    }
                }
            }
            Log.d(TAG, "*** 3");
            // verify voip policy
            if ((!shouldBeDisabled)
                    && (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED)) {
                Log.d(TAG, "*** checkVoipPolicy "
                        + ConnectionManager.checkVoipPolicy());
                shouldBeDisabled = true; // policy is false
            }
            connectionDisabled = shouldBeDisabled;

            Log.d(TAG, "*** shouldBeDisabled " + shouldBeDisabled);
        }

        if (connectionDisabled) {
            Log.d(TAG, "*** shouldBeDisabled");

            loginStateChanged(0, 0);
            setRegisteredState(false);
            logout();
        }
        return connectionDisabled;
    }

    /**
     * The header name comes from a resource, and an empty name turns this off. When the register
     * response carries the header, its value is saved; otherwise the last saved value stays.
     */
    private void saveBillingR(SipResponse sipResponse) {
        try {
            String header = AndroidAdapter.getContext().getString(
                    R.string.billing_sip_register_header);
            if (header == null || header.equals("")) {
                return;
            }
            String value = null;
            if (sipResponse != null) {
                SipHeader billingR = sipResponse.getHeader(header, true);
                if (billingR != null) {
                    value = billingR.getBody();
                }
            }
            if (value != null) {
                Prefs2.setString(Prefs2.PF.BILLING_LAST_SIP_MESSAGE,
                        value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns 0 for a redirect.
     */
    @Override
    public int redirectConfirmation(Session session, String[] pool) {
        Log.d(TAG, "CALLBACK: redirectConfirmation " + session);
        return 0;
    }

    /**
     * Cleans up after any session ends: unmutes, closes media and runs the SIP ALG check. If no
     * session remains, audio, locks, Bluetooth, notifications and native settings are restored;
     * otherwise timing moves on and a lone held call is resumed. Unless the secure client closes
     * the app, the call is logged, a tone may play, the UI is told and the emergency GSM fallback
     * may start.
     */
    @Override
    public void terminated(final Session session, final int reason, SipMessage sipMessage) {
        Log.d(TAG, "CALLBACK: terminated " + session);
        Log.d(TAG, "CALLBACK: terminated reason " + reason);
        Log.d(TAG, "CALLBACK: terminated SipMessage " + sipMessage
                + "");

        setMute(session, false);
        MediaRTPSessions mrs = (MediaRTPSessions) session.getMedia();
        if (mrs != null) {
            mrs.closeAllSessions(false);
        }

        terminatedCallFlag = true;
        transferModeNumber = null;
        // The answered call's duration in seconds is compared with the CMS RTP timeout plus
        // alg_interval. A 100 s call with 30 + 20 = 50 clears isSipAlgNetwork. When no call was
        // answered the start time is -1, the computed duration is huge and the flag is also
        // cleared.
        long algInterval = Long.valueOf(AndroidAdapter.getContext()
                .getString(R.string.alg_interval));
        long rtpTimeOut = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_RTP_TIMEOUT);
        long callDuration = System.currentTimeMillis() - sipAlgCallStartTime;
        callDuration = callDuration / 1000;
        if (!channelNotActiveFlag && (callDuration > (rtpTimeOut + algInterval))) {
            isSipAlgNetwork = false;
        }
        sipAlgCallStartTime = -1;

        RingManager.stopOutgoingCallRinging((String) session.getUserData());
        session.setMedia(null);

        boolean emergencyCall = false;
        // hangup and hangupAll free the session before calling terminated, so an empty list here
        // means this was the last call.
        if (MVPhoneCommands.getSessions().isEmpty()) {
            Log.d(TAG, "CALLBACK: terminated: no sessions");
            PhoneIntentActivity.callScreenClass = null;
            RingManager.stopRingingMP();
            LockManager.releaseProximitySensorScreenLock();
            Bluetooth.close();
            RingManager.restoreMusic();
            DurationTimer.cancelTimerDuration();
            NotificationUtils.getInstance().removeNotificationCall();
            RingManager.setSpeaker(false);
            restoreNativeSettings();
            AcAudioManager.getInstance().setOutOfCallSpeakerState(false);
            AcAudioManager.getInstance().setCurrentAudioRoute(AcAudioManager.AudioRoute.HEADSET);

            muteState = false;
            currentDtmfSendMode = null;
            WifiManagmentManager.getInstance()
                    .onEndCall();
            emergencyCall = EmergencyVoipManager.getInstance().onEndCall(reason);
            LocationUpdater.getInstance().onEndCall();

            NotificationUtils.getInstance().setRegisterState(
                    MVPhoneCommands.isRegistered());
        } else {
            Log.d(TAG, "CALLBACK: terminated, sessions size: " + MVPhoneCommands.getSessions().size());
            DurationTimer.removeSession(session);
            // With one call left, it is resumed if held, and setCurrentSession(null) makes that
            // remaining session current.
            if (MVPhoneCommands.getSessions().size() == 1) {
                if (MVPhoneCommands.getSession(MVPhoneCommands.getSessions().get(0)).isHoldFlag()) {
                    MVPhoneCommands.setHold(false, MVPhoneCommands.getSessions().get(0), null);
                }
                MVPhoneCommands.setCurrentSession(null);
            }
        }

        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            LogoutManager.closeApplication(false);

        } else {
            BaseToolbarActivity.acquireActiveCallLock();
            GUIUtils.disableKeyguard(AndroidAdapter.getContext());
            BaseToolbarActivity.releaseActiveCallLock();
            GUIUtils.enableKeyguard(AndroidAdapter.getContext());

            // Add the call to the call log
            addCurrentCallToDB(session);

            List<UsingCodec> usingVideoCodecs =
                    session.getUsingVideoCodecs(true);
            if (usingVideoCodecs != null) {
                if (!usingVideoCodecs.isEmpty()) {
                    VideoBaseActivity.videoStateByContact = true;
                }
            }

            // Keep the screen if there is an active incoming call
            String incomingSessionId = getIncomingSessionId();
            if (incomingSessionId != null) {
                Log.e(TAG, "there is an active incoming call don't close the screen");
                return;
            }
            GUIUtils.enableKeyguard(AndroidAdapter.getContext());

            int returnedSipCode = 0;

            SipResponse sipResponseTemp = null;
            if (sipMessage instanceof SipResponse) {
                try {
                    sipResponseTemp = (SipResponse) sipMessage;
                    returnedSipCode = ((SipResponse) sipMessage).getStatusCode();

                } catch (Exception e) {
                    ;
                }
            }
            // Reason 4 plays the optional hang-up tone and a 486 response plays the busy tone. In
            // both cases the UI is closed only when the tone finishes.
            if (reason == 4) {
                if (PicoUtils.getStringBoolean(R.string.use_hang_up_tone)) {
                    final SipResponse finalSipResponse = sipResponseTemp;
                    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            endGUIandAudioManger(finalSipResponse, reason, null);
                            RingManager.setPlayAoudioFileState(false);

                        }
                    };
                    RingManager.startRingingMP("hangup_tone.wav", false, AcAudioManager.getInstance().getOutOfCallSpeakerState(), completionListener);
                } else {
                    endGUIandAudioManger(sipResponseTemp, reason, null);
                }
            } else if (returnedSipCode == BUSY_SIGNAL) {
                final SipResponse finalSipResponse = sipResponseTemp;
                MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        endGUIandAudioManger(finalSipResponse, reason, null);
                        RingManager.setPlayAoudioFileState(false);
                    }
                };
                RingManager.startRingingMP("busy_tone.wav", false, AcAudioManager.getInstance().getOutOfCallSpeakerState(), completionListener);
            } else {

                // Only this path passes the session; endGUIandAudioManger does not use it.
                endGUIandAudioManger(sipResponseTemp, reason, session);
            }

            CallBackHandler.loginStateChangedGUI();


            // Check if we are in sip_alg network.
            int RTP_TIME_OUT_REASON = 1;
            // Reason 1 marks the network as one with a SIP ALG for the following calls.
            if (reason == RTP_TIME_OUT_REASON) {
                isSipAlgNetwork = true;
            }

            MVPhoneCommands.removeConference();
            GUIUtils.stopVibrator();

            // EmergencyVoipManager.onEndCall, called above after the last session, decides whether
            // the emergency call must continue over GSM.
            if (emergencyCall) {
                EmergencyVoipManager.getInstance().makeGSMCall();
            }
        }
    }

    /**
     * The SIP response goes to the UI only for reason 3; all ringing and beeping is stopped.
     */
    private void endGUIandAudioManger(SipResponse sipResponseTemp, int reason, Session session) {
        CallBackHandler.terminateCall(reason == 3 ? sipResponseTemp : null, reason);
        RingManager.stopIncomingCallRinging(isActiveCall());
        RingManager.stopRingingMP();
        AcAudioManager.getInstance().stopIncomingCallBeeping();
    }

    /**
     * Discards the session's record of previous codecs after a failed re-INVITE.
     */
    @Override
    public void reinviteFail(Session session, boolean isReInvite,
                             int duration, SipResponse sipResponse) {
        session.clearPrevUsingCodecs();
    }


    /**
     * Applies the level to every audio stream of the session. The session and its media must
     * exist.
     */
    public static void setVolume(String dialogId, int volume_level) {
        Session session = getSession(dialogId);
        MediaRTPSessions mediaRTPSessions = (MediaRTPSessions) session.getMedia();
        List<RTPSession> sessionsList = mediaRTPSessions.getRTPSessionsList();

        for (RTPSession rtpSession : sessionsList) {
            if (rtpSession instanceof AudioRTPSession) {
                AudioRTPSession rtpSessionAudio = (AudioRTPSession) rtpSession;
                rtpSessionAudio.setVolume(volume_level);
            }
        }
    }

    public static boolean isInGSMCall() {
        return inGSMCall;
    }

    public static void setInGSMCall(boolean ingsmcall) {
        MVPhoneCommands.inGSMCall = ingsmcall;
    }

    /**
     * Picks the number to log: the contact's original number, the user name in push mode, or "".
     * The one-shot flag is set first, so this path always logs the call.
     */
    private void addCurrentCallToDB(Session s) {
        try {
            SipContact sipContact = getUserName(s);
            String originalPhoneNumber = sipContact.getOriginalPhoneNumber();
            if (originalPhoneNumber == null && Prefs.getPushModeCallState()) {
                originalPhoneNumber = sipContact.getUserName();
            }
            if (originalPhoneNumber == null) {
                originalPhoneNumber = "";
            }
            PhApp.addCurrentCallToDB = true;

            addCallToDB(s, originalPhoneNumber, sipContact.getUserName());

        } catch (Exception e) {
            Log.e(TAG,
                    "addCurrentCallToDB error", e);
        }

    }

    /**
     * Logs once per call: the flag is cleared before writing. A missing start time gives zero
     * duration. Dialed is 2 and received is 1, or 3 when channelNotActiveFlag was set, which is
     * then cleared; missed is 3. Push-mode calls are always logged as received, and unknown
     * numbers as "Anonymous".
     */
    private void addCallToDB(Session session, String phone, String contactDisplayName) {
        if (PhApp.addCurrentCallToDB) {
            PhApp.addCurrentCallToDB = false;
            long startTime = MVPhoneCommands.getCallStartTime(session);
            long endTime = System.currentTimeMillis();
            if (startTime == -1) {
                startTime = endTime;
            }

            MiniphoneUtils.CallType type = MiniphoneUtils.getTerminatedCallType(session);
            String sipContactDisplayName = getSipContactDisplayName(session);
            // call log types: 1 received, 2 dialed, 3 missed
            int callType = 0;

            if (type == MiniphoneUtils.CallType.DIALED) {
                callType = 2;

            } else if (type == MiniphoneUtils.CallType.RECEIVED) {
                if (!channelNotActiveFlag) {
                    callType = 1;
                } else {
                    channelNotActiveFlag = false;
                    callType = 3;
                }
            } else if (type == MiniphoneUtils.CallType.MISSED) {
                callType = 3;
            }
            String phoneNumber;

            if (AddressBookUtils.isUnknownNumber(phone)) {
                phoneNumber = "Anonymous"; 
            } else {
                phoneNumber = phone;
            }

            if (Prefs.getPushModeCallState()) {
                callType = 1;
            }
            CallEntry entry = new CallEntry(phoneNumber,
                    startTime, endTime, callType, contactDisplayName,
                    getSessionCallId(session), null);
            CallsTable.getInstance().addCall(entry);

        }

    }

    /**
     * Looks up the address-book name by dialog id and caches only non-null names, so a failed
     * lookup is retried next time.
     */
    public static String getSipContactDisplayName(Session session) {
        String sipContactDisplayName = null;
        String key = MVPhoneCommands.getSessionDialogId(session);
        sipContactDisplayName = sipContactDisplayNameList.get(key);
        if (sipContactDisplayName == null) {
            String phoneNumber = getUserName(session).getOriginalPhoneNumber();
            sipContactDisplayName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);
            if (sipContactDisplayName != null) {
                sipContactDisplayNameList.put(key, sipContactDisplayName);
            }
        }
        return sipContactDisplayName;
    }

    /*
     * Loads the current user name
     */
    public static SipContact getUserName(Session session) {
        // Returns the remote party: From when its user differs from the account's user, else To. A
        // call with Diversion headers returns the contact built from From again whenever its user
        // name is non-empty. Any failure yields an "Anonymous" contact.
        SipContact currentUserName = null;
        Session lastSession = session;
        if (lastSession == null) {
            return null;
        }
        try {
            From returnedFrom = null;
            To returnedTo = null;
            Diversion returnedDiversion[] = null;
            try {

                returnedFrom = lastSession.getInitialRequest().getFrom();
                returnedTo = lastSession.getInitialRequest().getTo();
                returnedDiversion = lastSession.getInitialRequest()
                        .getDiversions();
            } catch (SipException e) {
                Log.e(TAG,
                        "sip error", e);
                currentUserName = new SipContact("", "");
            }

            SipContact sipContactFrom = getNameFromSipAddress(session, returnedFrom);
            SipContact sipContactTo = getNameFromSipAddress(session, returnedTo);

            if ((returnedDiversion != null) && (returnedDiversion.length > 0)) {
                Diversion diversion = returnedDiversion[0];
                SipContact sipContactFromDiv = getNameFromSipAddress(session, returnedFrom);
                if ((sipContactFromDiv != null)
                        && (!sipContactFromDiv.getUserName().equals(""))) {
                    return sipContactFromDiv;
                }
            }


            if ((sipContactFrom != null) && (sipContactTo != null)) {

                if (!MVPhoneCommands.getAccount().getUserName().equals(returnedFrom.getNameAddress().getAddress().getUserName())) {
                    return sipContactFrom;
                } else {
                    return sipContactTo;
                }
            } else {
                return new SipContact("Anonymous",
                        "Anonymous");
            }

        } catch (Throwable t) {
            return new SipContact("Anonymous",
                    "Anonymous");
        }
    }

    /**
     * Builds a contact from a SIP address. The phone number is the push call name or the address
     * user; the original number is the session's original_number or the address user. The name is
     * the address-book name, or the SIP display name when the address book just returns the
     * number, or finally the original number. Surrounding quotes are stripped, so "\"Reception\""
     * becomes Reception.
     */
    private static SipContact getNameFromSipAddress(Session session, SipAddress returnedFrom) {
        SipContact fromSipContact = new SipContact();
        String fromDisplayName;

        if (Prefs.getPushModeCallState()) { // push call
            fromDisplayName = currentSessionUserNamePushCall;
        } else {
            fromDisplayName = returnedFrom.getNameAddress().getAddress()
                    .getUserName();
            if (fromDisplayName == null) {
                fromDisplayName = "";
            }
        }

        // set display name from the original name or contact name
        String orignalName = "";
        if (session.getProperty("original_number") != null) {
            orignalName = String.valueOf(session.getProperty("original_number"));
        } else {
            orignalName = returnedFrom.getNameAddress().getAddress()
                    .getUserName();
        }

        String displayNameFromAddressBook = AddressBookUtils
                .getNameByPhoneNumber(orignalName); //Getting display name directly from addressBook
        if (displayNameFromAddressBook.equals(orignalName)) {
            //if the name is  the phone number - we use the display name we got from the SIP message
            displayNameFromAddressBook = returnedFrom.getNameAddress().getDisplayName();
        }

        if (fromDisplayName == null || fromDisplayName.trim().equals("")) {
            fromDisplayName = returnedFrom.getNameAddress().getAddress()
                    .getUserName();
            if (fromDisplayName == null) {
                fromDisplayName = "";
            }
        }

        fromSipContact.setPhoneNumber(fromDisplayName);
        fromSipContact.setOriginalPhoneNumber(orignalName);

        if (displayNameFromAddressBook == null || displayNameFromAddressBook.trim().equals("")) {
            displayNameFromAddressBook = fromSipContact.getOriginalPhoneNumber();
        }

        if (displayNameFromAddressBook == null) {
            displayNameFromAddressBook = "";
        }

        displayNameFromAddressBook = PicoUtils
                .stripLeadingAndTrailingQuotes(displayNameFromAddressBook);
        fromSipContact.setUserName(displayNameFromAddressBook);
        return fromSipContact;
    }

    /**
     * Handles a new inbound session. It is rejected with 486 when forwarding is off, while
     * dialling out, at the session limit, during a GSM call or while another call is unanswered.
     * Otherwise ringing is sent and IncomingCallActivity is shown. A session that replaces an
     * answered call is accepted directly.
     */
    @Override
    public void incomingSession(Session session, Session sessionToReplace) {
        Log.d(TAG, "CALLBACK: incomingSession " + session);

        // A resource flag combined with the CMS forwarding attribute refuses all incoming calls.
        if (PicoUtils.getStringBoolean(R.string.hot_mobile_enable) &&
                !CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOT_FORWARDING)) {
            Log.i(TAG, "hotmobile forwarding disabled");
            return;
        }

        if (isCalling()) {
            Log.i(TAG, "can't recive calls during the act of calling another");
            try {
                session.reject(BUSY_SIGNAL);
            } catch (SipException e) {
                Log.e(TAG,
                        "reject error", e);
            }
            return;
        }

        // The session count minus one is compared to the limit. With a limit of 2, three sessions
        // give 2 and the new call is rejected; two sessions give 1 and it is offered.
        int numberOfCallsMoreThanLimit = getSessions().size() - 1;
        if (numberOfCallsMoreThanLimit >= PicoUtils.getMaxNrOfSipSessions()) {
            Log.i(TAG, "reached the limit of sessions");
            if (PicoUtils
                    .getStringBoolean(R.string.use_secure_poc_client)) {
                Session activeSession = MVPhoneCommands.getActiveSession(true);
                if (activeSession != null) {
                    hangupCall(activeSession);
                }
            }

            try {
                session.reject(BUSY_SIGNAL); // busy for the new call
            } catch (SipException e) {
                Log.e(TAG,
                        "reject error", e);
            }
            return;
        }

        Log.d(TAG, "Sessions size = " + getSessions().size());

        // Fewer than two sessions means this is the only call, so the device settings are saved
        // for restoring later.
        if (getSessions().size() < 2) {
            saveAudioSettings();
            saveNativeSettings();
        }

        From from;
        SipContact sipContactFrom;

        try {
            // Get the display name to be in the contact list info
            from = session.getInitialRequest().getFrom();
            sipContactFrom = getNameFromSipAddress(session, from);
        } catch (SipException e2) {
            Log.e(TAG,
                    "reject error", e2);
            return;
        }

        // The lower-cased address with the first "sip:" removed: "sip:ABC@host" becomes
        // "abc@host".
        String fromUid = from.getNameAddress().getAddress().toString()
                .toLowerCase().replaceFirst("sip:", "");

        Log.d(TAG, "incoming session user=" + fromUid);

        // A replacement for a call that is still ringing inbound is handled like a new incoming
        // call.
        if ((sessionToReplace == null) || isIncomingCall(sessionToReplace)) {
            String contactDisplayName = MVPhoneCommands.getSipContactDisplayName(session);
            SessionCallInfo sessionCallInfo = new SessionCallInfo(session.getDialog().getDialogId().getCallId());
            sessionCallInfo.setUserId(fromUid);
            sessionCallInfo.setDisplayName(contactDisplayName);
            sessionCallInfo.setCallState(SessionCallInfo.CallState.INCOMING_RING);
            session.setProperty("SESSION_KEY", sessionCallInfo);

            // During a GSM call the new call is refused and logged as missed with zero duration.
            if (isInGSMCall()) {
                Log.i(TAG,
                        "incoming call during GSM call");
                try {
                    session.reject(BUSY_SIGNAL);
                    long currentTime = System.currentTimeMillis();

                    // Add an entry to the call list that this call was
                    // missed
                    int callType = 3;
                    CallEntry callEntry = new CallEntry(
                            sipContactFrom.getPhoneNumber(),
                            currentTime, currentTime, callType,
                            sipContactFrom.getUserName(),
                            getSessionCallId(session), null);

                    CallsTable.getInstance().addCall(callEntry);

                } catch (SipException e) {
                    Log.e(TAG, "cannot get From", e);
                }
                return;
            } else {
                boolean hasOtherNotAnsweredSession = MiniphoneUtils
                        .hasOtherNotAnsweredSession(session);
                if (hasOtherNotAnsweredSession) {

                    try {
                        long currentTime = System.currentTimeMillis();
                        session.reject(BUSY_SIGNAL);

                        // Add an entry to the call list that this call was
                        // missed
                        int callType = 3;
                        CallEntry callEntry = new CallEntry(
                                sipContactFrom.getPhoneNumber(),
                                currentTime, currentTime, callType,
                                sipContactFrom.getUserName(),
                                getSessionCallId(session), null);

                        CallsTable.getInstance().addCall(callEntry);

                    } catch (Throwable e) {
                        Log.e(TAG,
                                "reject error", e);
                    }
                    return;
                } else {
                    // The secure client answers at once, without ringing or UI.
                    if (PicoUtils
                            .getStringBoolean(R.string.use_secure_poc_client)) {
                        accept(session);
                        return;

                    }

                    RingManager.stopMusic();

                    // Besides sending 180, a configured remote SIP client is told of the call and
                    // whether its offer has active video.
                    ringing(session);

                    // the remote account's app is told of the call
                    String remoteSipClient = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_CLIENT);
                    if (remoteSipClient != null && !remoteSipClient.equals("")) {
                        RemoteClientManager.sendIncomingRequestRemoteSipMessage(sipContactFrom.getPhoneNumber(),
                                hasActiveVideo(session.getInitialRequest()) ? RemoteSipMessageObject.RemoteSipRequestType.WITH_VIDEO
                                        : RemoteSipMessageObject.RemoteSipRequestType.WITHOUT_VIDEO);
                    }
                }
            }
            Log.d(TAG, "not in call unloack phone");
            BaseToolbarActivity.acquireActiveCallLock();
            GUIUtils.disableKeyguard(AndroidAdapter.getContext());

            Log.d(TAG, "start session incoming call");
            try {
                PhApp.addCurrentCallToDB = true;
                Log.i(TAG, "incoming call from :" + sipContactFrom);
                terminatedCallFlag = false;
                IncomingCallActivity.resetParams();
                Intent intent = new Intent(AndroidAdapter.getContext(),
                        IncomingCallActivity.class);
                intent.putExtra("callee", sipContactFrom.getUserName());
                intent.putExtra("callee_number", sipContactFrom.getPhoneNumber());
                try {
                    if(Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) {
                        intent.putExtra("video_in_sdp", hasActiveVideo(session.getInitialRequest()));
                    }
                } catch (Exception ex) {
                    // ignore
                }
                // The proximity screen lock and active-call lock are released just before the
                // incoming call screen starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LockManager.releaseProximitySensorScreenLock();
                LockManager.releaseActiveCallLock();
                AndroidAdapter.getContext().startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "cannot start intent", e);

            }
        } else {
            // the replaced session is already answered: hang it up and take the new one
            hangupCall(sessionToReplace);
            SessionCallInfo sessionCallInfo = new SessionCallInfo(session
                    .getDialog().getDialogId().getCallId());
            sessionCallInfo.setUserId(fromUid);
            sessionCallInfo.setDisplayName(fromUid);
            sessionCallInfo
                    .setCallState(SessionCallInfo.CallState.INCOMING_RING);
            session.setProperty("SESSION_KEY", sessionCallInfo);
            session.setUserData(fromUid);

            accept(session);
        }
    }

    /**
     * The session's user data as a String, or null for an unknown dialog.
     */
    public static String getUserId(String dialogId) {
        Session session = getSession(dialogId);
        if (session == null) {
            return null;
        }
        return (String) session.getUserData();
    }

    public static String getActiveSessionID() {
        return getActiveSessionID(false);
    }

    /**
     * Unlike getSessionDialogId, it does not fall back to the initial request, so a session
     * without a dialog id yields null.
     */
    public static String getActiveSessionID(boolean enableHoldSession) {
        Session session = getActiveSession(enableHoldSession);
        if (session != null) {
            if (session.getDialog() == null) {
                return null;
            } else {
                if (session.getDialog().getDialogId() == null) {
                    return null;
                } else {
                    return session.getDialog().getDialogId().getCallId();
                }
            }
        } else {
            return null;
        }
    }

    public static String getCurrentSessionID() {
        Session session = getCurrentSession();
        if (session != null) {
            if (session.getDialog() == null) {
                return null;
            } else {
                if (session.getDialog().getDialogId() == null) {
                    return null;
                } else {
                    return session.getDialog().getDialogId().getCallId();
                }
            }
        } else {
            return null;
        }
    }

    public static List<SessionCallInfo> getSessionCallInfoList() {
        return getSessionCallInfoListExcept(null);
    }

    /**
     * Collects call info only for sessions that are active, held and not terminated, skipping the
     * one whose dialog id matches the excepted info.
     */
    public static List<SessionCallInfo> getSessionCallInfoListExcept(SessionCallInfo exceptSessionCallInfo) {
        List<SessionCallInfo> sessionCallInfoList = new ArrayList<SessionCallInfo>();
        SessionCallInfo sessionCallInfo;
        Log.d(TAG, "getting all sessions");
        // collect the call info of all the sessions on hold
        for (Session session : phone.getSessions()) {
            if (!session.isHoldFlag() || !session.isActive()) {
                Log.d(TAG, "Not adding active session");
                continue;
            }
            Log.d(TAG, "Adding hold session");
            if (session.getState() != DialogState.TERMINATED) {
                sessionCallInfo = (SessionCallInfo) session.getProperty("SESSION_KEY");
                if (exceptSessionCallInfo != null) {
                    if (exceptSessionCallInfo.getDialogId().equals(
                            sessionCallInfo.getDialogId())) {
                        continue;
                    }
                }
                sessionCallInfoList.add(sessionCallInfo);
            }
        }
        return sessionCallInfoList;
    }

    public static SessionCallInfo getSessionCallInfo(String dialogId) {
        return getSessionCallInfo(MVPhoneCommands.getSession(dialogId));
    }

    /**
     * null for a null session or one without SESSION_KEY.
     */
    private static SessionCallInfo getSessionCallInfo(Session session) {
        SessionCallInfo r = null;
        if (session != null) {
            r = (SessionCallInfo) session.getProperty("SESSION_KEY");
        }
        return r;
    }

    /**
     * The first session whose call state is INCOMING_RING, or null.
     */
    public static String getIncomingSessionId() {
        List<String> sessions = getSessions();
        if (sessions == null) {
            return null;
        }
        for (String sessionId : sessions) {
            SessionCallInfo sessionCallInfo = getSessionCallInfo(sessionId);
            if ((sessionCallInfo != null) &&
                    (sessionCallInfo.getCallState() == SessionCallInfo.CallState.INCOMING_RING)) {
                return sessionId;
            }
        }
        return null;
    }

    /**
     * Every session must carry call info, because the state is read without a null check.
     */
    public static String getOutgoingSessionId() {
        for (String sessionId : getSessions()) {
            if (getSessionCallInfo(sessionId).getCallState() == SessionCallInfo.CallState.OUTGOING_RING) {
                return sessionId;
            }
        }
        return null;
    }

    /**
     * Counts every session, ringing or held. With a limit of 2 and two calls, no new outgoing call
     * is allowed.
     */
    public static boolean isReachedMaxSessions() {
        return (getSessions().size() >= PicoUtils.getMaxNrOfSipSessions());
    }

    /**
     * Marks every session as in conference and resumes the held ones. Their RTP restart in
     * initRtpSessions then joins them to the conference.
     */
    public static void mergeSessions() {
        for (Session session : phone.getSessions()) {
            SessionCallInfo sessionCallInfo = getSessionCallInfo(session);
            sessionCallInfo.setInConference(true);
            if (session.isHoldFlag()) {
                Log.d(TAG, "session is OnHold");
                hold(session, false, null);
            }
        }
    }

    /**
     * Takes every session out of the conference, then holds all except the given dialog and
     * resumes that one. The loop stops at the first session without media.
     */
    public static void splitSessions(String dialogId) {
        MediaRTPSessions mediaRTPSessions;
        for (Session session : phone.getSessions()) {
            Log.d(TAG, "Splitting session: " + session.getDialog().getDialogId());
            SessionCallInfo sessionCallInfo = getSessionCallInfo(session);
            sessionCallInfo.setInConference(false);
            mediaRTPSessions = (MediaRTPSessions) session.getMedia();
            if (mediaRTPSessions == null) {
                break;
            }
            List<RTPSession> rtpSessionsList = mediaRTPSessions.getRTPSessionsList();
            for (RTPSession rtpSession : rtpSessionsList) {
                if (rtpSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
                    AudioRTPSession audioRtpSession = (AudioRTPSession) rtpSession;
                    audioRtpSession.removeFromConference();
                }
            }
        }
        MVPhoneCommands.setAllSessionsOnHoldExcept(MVPhoneCommands.getSession(dialogId));
    }

    /**
     * Needs at least two sessions and one marked in conference.
     */
    public static boolean isInConference() {
        List<Session> sessions = phone.getSessions();
        if (sessions.size() < 2) {
            return false;
        }
        for (Session session : sessions) {
            SessionCallInfo callInfo = getSessionCallInfo(session);
            if (callInfo != null && callInfo.isInConference()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the conference mark on the remaining sessions after a call ends.
     */
    private static void removeConference() {
        for(Session session : phone.getSessions()) {
            SessionCallInfo callInfo = getSessionCallInfo(session);
            if (callInfo == null) {
                continue;
            }
            callInfo.setInConference(false);
        }
    }

    /**
     * Puts the call on hold first. The REFER is sent from the hold callback, and only when the
     * session really ended up held.
     */
    public static void blindTransfer(final String activeSession, final String phoneNumber) {
        setHold(true, activeSession, new ReinviteDoneCallback() {
            @Override
            public void reinviteDone(Session session) {
                if (session.isHoldFlag()) {
                    try {
                        phone.blindTransfer(MVPhoneCommands.getSession(activeSession), phoneNumber);
                    } catch (SipException e) {
                        Log.d(TAG, "blindTransfer error", e);
                    }
                }
            }
        });
    }

    /**
     * Only a call this side placed is transferred here, and false is returned after the attempt.
     * true means nothing was sent and the caller must handle the transfer.
     */
    public static boolean attendedTransfer(String transferredSessionId, String targetSessionId) {
        Session targetSession = getSession(targetSessionId);
        Session transferredSession = getSession(transferredSessionId);
        if (getSessionCallInfo(transferredSession).isiMakeTheCall()) {
            try {
                phone.attendedTransfer(targetSession, transferredSession);
            } catch (SipException e) {
                Log.d(TAG, "attendedTransfer error", e);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isInTransferCallState() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            SessionCallInfo sessionCallInfo = getSessionCallInfo(session);
            if (sessionCallInfo != null
                    && sessionCallInfo.getCallState() == SessionCallInfo.CallState.TRANSFER) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown id falls back to the only session when exactly one exists.
     */
    public static boolean isIMakeSessionOnHold(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            List<Session> sessions = phone.getSessions();
            if (sessions.size() == 1) {
                session = sessions.get(0);
            } else {
                return false;
            }
        }
        SessionCallInfo sessionCallInfo = getSessionCallInfo(session);
        if (sessionCallInfo == null) {
            return false;
        }
        return sessionCallInfo.isiMakeTheHold();
    }

    /**
     * Linear search by the id getSessionDialogId produces; null when none matches.
     */
    public static Session getSession(String sessionUid) {
        for (Session session : phone.getSessions()) {
            if (getSessionDialogId(session).equals(sessionUid)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Dialog call-id first, then the initial request's call-id, and "" for a null session or
     * failure. Several sessions without ids would all share "".
     */
    public static String getSessionDialogId(Session session) {
        if (session == null) {
            return "";
        }

        String sessionDialogId = null;
        Dialog dialog = session.getDialog();
        if (dialog != null && dialog.getDialogId() != null) {
            sessionDialogId = dialog.getDialogId().getCallId();
        }

        try {
            if (sessionDialogId == null) {
                sessionDialogId = session.getInitialRequest().getCallId();
            }
        } catch (Throwable t) {
            sessionDialogId = "";
        }

        return sessionDialogId;
    }

    /**
     * Ids follow the engine's session order.
     */
    public static List<String> getSessions() {
        List<Session> activeSessions = phone.getSessions();
        List<String> ids = new ArrayList<String>();
        for (Session session : activeSessions) {
            ids.add(getSessionDialogId(session));
        }
        return ids;
    }

    public synchronized static Session getActiveSession() {
        return getActiveSession(false);
    }

    /**
     * The first active session, skipping held ones unless enableHoldSession is true. Synchronized
     * on the class like the no-argument form.
     */
    public synchronized static Session getActiveSession(boolean enableHoldSession) {
        List<Session> activeSessions = phone.getSessions();
        for (Session session : activeSessions) {
            if (session.isActive()) {
                if (enableHoldSession) {
                    return session;
                }
                if (!session.isHoldFlag()) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * In a conference every session is held or resumed together. Otherwise a ringing inbound
     * session is left alone, and an unknown id ends in hold returning false.
     */
    public static void setHold(boolean onHold, String sessionId, ReinviteDoneCallback reinviteDoneCallback) {
        if (isInConference()) {
            for(Session s : phone.getSessions()) {
                hold(s, onHold, reinviteDoneCallback);
            }
        } else {
            Session session = MVPhoneCommands.getSession(sessionId);
            if (!isIncomingCall(session)) {
                hold(session, onHold, reinviteDoneCallback);
            }
        }
    }

    /**
     * Records who holds before the re-INVITE. Holding closes the RTP streams without stopping them
     * and marks them PAUSED, while resuming makes the session current. The engine then sends the
     * re-INVITE; changedRTP restarts media once it completes.
     */
    public static boolean hold(Session session, boolean onHold, ReinviteDoneCallback reinviteDoneCallback) {
        if (session == null) {
            Log.d(TAG, "cannot get session with the uid !");
            return false;
        }
        SessionCallInfo sessionCallInfo = getSessionCallInfo(session);
        if (sessionCallInfo == null) {
            Log.d(TAG, "1 SessionCallInfo null");
            return false;
        }
        sessionCallInfo.setiMakeTheHold(onHold);
        try {
            if (onHold) {

                MediaRTPSessions mediaRTPSessions = (MediaRTPSessions) session
                        .getMedia();

                if (mediaRTPSessions != null) {
                    // Close all sessions but not stop
                    mediaRTPSessions.closeAllSessions(true);
                }
                SessionCallInfo pausedCallInfo = getSessionCallInfo(session);

                if (sessionCallInfo == null) {
                    Log.d(TAG, "2 SessionCallInfo null");
                    return false;
                }

                pausedCallInfo.setRtpState(SessionCallInfo.RTPState.PAUSED);
            } else {
                MVPhoneCommands.setCurrentSession(session);
            }

            session.hold(onHold, reinviteDoneCallback);

        } catch (Throwable t) {
            Log.e(TAG, "hold error", t);
            return false;
        }
        return true;
    }

    public static boolean hold(String dialogId, boolean onHold) {
        if (dialogId == null) {
            return false;
        }
        Log.d(TAG,
                "hold dialogId=" + dialogId + (onHold ? " ON" : " OFF"));
        Session session = getSession(dialogId);
        return hold(session, onHold, null);
    }

    /**
     * Iterates over a copy because freeSession changes the engine list. Each session is closed
     * with 486 and reported as terminated with reason 5.
     */
    public static void hangupAll() {
        Log.d(TAG, "hangup all calls");
        List<Session> sessions = new ArrayList<Session>(phone.getSessions());
        for (Session session : sessions) {
            session.setCloseStatusCode(BUSY_SIGNAL);
            session.hangup(false);
            phone.freeSession(session);
            mvPhoneCommands.terminated(session, 5, null);

        }
    }

    /**
     * Does nothing with one session or none. Otherwise every other active, unheld session is held
     * and the given session is resumed if it was held.
     */
    public static void setAllSessionsOnHoldExcept(Session exeptSession) {
        List<Session> list = phone.getSessions();
        if (list.size() <= 1) {
            return;
        }
        for (Session session : list) {
            if ((session == exeptSession) || !session.isActive()
                    || session.isHoldFlag()) {
                continue;
            }
            Log.d(TAG,
                    "accept second call uid=" + (String) exeptSession.getUserData()
                            + " set the first call uid="
                            + (String) session.getUserData() + " on hold");

            hold(getSessionDialogId(session), true);


        }
        if (exeptSession.isHoldFlag()) {
            hold(getSessionDialogId(exeptSession), false);
        }
    }

    /**
     * An inbound dialog still in EARLY or OPENING, that is, ringing and not yet answered.
     */
    public static boolean isIncomingCall(Session session) {
        if (session == null) {
            return false;
        }
        Dialog dialog = session.getDialog();
        if (dialog == null) {
            return false;
        }
        DialogState dialogState = dialog.getState();
        return (dialogState == DialogState.EARLY ||
                dialogState == DialogState.OPENING) && dialog.isOpenAsServer();
    }

    public static boolean hangupCall(Session session) {
        return hangup(session, BUSY_SIGNAL);
    }

    public static boolean hangupCall(String dialogId) {
        Log.d(TAG, "hangupCall uid=" + dialogId);
        return hangup(dialogId, BUSY_SIGNAL);
    }

    public static boolean hangup(String dialogId, int code) {
        Log.d(TAG, "hangup " + dialogId);
        Session session = MVPhoneCommands.getSession(dialogId);
        return hangup(session, code);
    }

    /**
     * Any non-zero code sets 486 as the close status; the value of code is not used otherwise. A
     * ringing inbound call is reported with reason 6, anything else with 5. An outgoing call still
     * in OPENING also stops its INVITE retransmissions. The session is freed and terminated is
     * called directly.
     */
    public static boolean hangup(Session session, int code) {
        boolean rejected = false;
        if (session == null) {
            Log.e(TAG, "No session in hangup ?");
            return false;
        }
        if (code != 0) {
            session.setCloseStatusCode(BUSY_SIGNAL);
        }
        Dialog dialog = session.getDialog();
        if (dialog != null) {
            boolean isIncomingCall = dialog.isOpenAsServer();
            DialogState dialogState = dialog.getState();
            rejected = isIncomingCall && (dialogState == DialogState.OPENING || dialogState == DialogState.EARLY);
            boolean isOutgoingOpening = !isIncomingCall && dialogState == DialogState.OPENING;
            try {
                session.hangup(false);
            } catch (Throwable e) {
                Log.d(TAG,
                        "error during hangup", e);
            }

            if (isOutgoingOpening) {
                ClientTransaction t = (ClientTransaction) dialog.getInitialTransaction();
                if (t != null) {
                    ((ClientInviteTransaction) t).stopTransmissionJob();
                }
            }
        }
        phone.freeSession(session);
        mvPhoneCommands.terminated(session, rejected ? 6 : 5, null);
        return true;
    }

    /**
     * Holds every active session that is not already held, before a new outgoing call.
     */
    private static void setAllSesstionsOnHold() {
        for (Session session : phone.getSessions()) {
            if (!session.isActive() || session.isHoldFlag()) {
                continue;
            }
            Log.d(TAG, "session is OnHold");
            hold(getSessionDialogId(session), true);
        }
    }

    /**
     * Resumes the session only when exactly one exists.
     */
    public static void setOneSessionUnHold() {
        List<Session> sessions = phone.getSessions();
        if (sessions.size() == 1) {
            hold(sessions.get(0), false, null);
        }

    }

    public static boolean isActiveCall() {
        return getActiveSession() != null;
    }

    /**
     * -1 when the call was never answered or the property is unreadable.
     */
    public static long getCallStartTime(Session session) {
        long callStartTime = -1;
        try {
            callStartTime = Long.valueOf(session.getProperty(
                    SESSION_PROPERTY_CALL_START_TIME).toString());
        } catch (Exception ex) {
            // ignore
        }
        return callStartTime;
    }

    /**
     * Only OPEN to MODIFYING and back are forwarded to the UI, marking the start and end of a
     * renegotiation.
     */
    @Override
    public void sessionStateChanged(Session session, DialogState prevState, DialogState newState) {
        Log.d(TAG, "session:" + session + ", isInOpenState: " + (newState == DialogState.OPEN));
        if (prevState == DialogState.OPEN && newState == DialogState.MODIFYING) {
            CallBackHandler.sipStateChange(newState);
        } else if (prevState == DialogState.MODIFYING && newState == DialogState.OPEN) {
            CallBackHandler.sipStateChange(newState);
        }

    }

    /**
     * Only when unregistered: setNet with all nulls counts as a change once a network was set, so
     * registration clients are torn down and the stored network is cleared.
     * LoginManager.updateAccount then registers again.
     */
    public static void reLogin() {
        if (isRegistered()) {
            Log.d(TAG, "no need for reLogin. already register");
            return;
        }
        Log.d(TAG, "forced reLogin");
        try {
            setNet(null, null, null, null);
            Log.d(TAG, "setNet null");
        } catch (Exception e) {
            Log.e(TAG, "setNet error: e");
        }
        LoginManager.updateAccount();
    }

    public static int getActiveVideoChannel() {
        return 0;
    }

    /**
     * Transfer outcomes from the engine. Success hangs up the transferred call and reports it;
     * progress marks it TRANSFER; failure returns it to CONNECTED, resumes it and reports the
     * failure.
     */
    private static TransferCallbacks transferCallbacks = new TransferCallbacks() {
        @Override
        public void transferSuccessCallback(Session session, SipRequest sipRequest) {
            Log.d(TAG, "transfer success");
            MVPhoneCommands.hangupCall(MVPhoneCommands.getSessionDialogId(session));
            CallBackHandler.onTransfer(MVPhoneCommands.getSessionDialogId(session), CallBackHandler.TransferState.SUCCESS);
        }

        @Override
        public void transferProgressCallback(Session session, int i, boolean b, SipMessage sipMessage) {
            Log.d(TAG, "transfer progress");
            MVPhoneCommands.getSessionCallInfo(session).setCallState(SessionCallInfo.CallState.TRANSFER);
            CallBackHandler.onTransfer(MVPhoneCommands.getSessionDialogId(session), CallBackHandler.TransferState.PROGRESS);
        }

        @Override
        public void transferIncomingREFERCallback(Session session, String referredTo, String referredBy, Map<String, List<SipHeader>> extraReferToHeaders, SipRequest sipRequest) {
            // An incoming REFER holds the current call and dials the referred-to target with the
            // Referred-By value and extra headers. The new call is linked to the old one through
            // setTransfer. If anything fails, a NOTIFY with 480 is sent back.
            Log.d(TAG, "transfer incoming");
            if (!session.isHoldFlag()) {
                Log.d(TAG, "session is active - set on hold ");
                MVPhoneCommands.setHold(true, session.getDialog().getDialogId().getCallId(), null);
            }
            Account account = session.getAccount();

            String callID = null;
            // Display name of the target: lower-cased, without "sip:", and cut at the last "?".
            // "sip:X@host?a=b" becomes "x@host".
            String userName = referredTo.toLowerCase().replaceFirst("sip:", "");
            int supIndex = userName.lastIndexOf("?");

            if (supIndex != -1) {
                userName = userName.substring(0, supIndex);
            }
            try {
                boolean videoEnabled = Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE;
                Session newSession =
                        phone.makeCall(account, MVPhoneCommands.fixToASCII(referredTo), referredBy, null, extraReferToHeaders, videoEnabled, false);
                Dialog dialog = newSession.getDialog();
                if (dialog != null) {
                    if (dialog.getDialogId() != null) {
                        callID = dialog.getDialogId().getCallId();
                    }
                }
                if (callID == null) {
                    callID = newSession.getInitialRequest().getCallId();
                }
                SessionCallInfo info = new SessionCallInfo(callID);
                info.setUserId(referredTo);
                info.setDisplayName(userName);
                info.setCallState(SessionCallInfo.CallState.TRANSFER);
                newSession.setProperty("SESSION_KEY", info);
                newSession.setUserData(userName);
                phone.setTransfer(session, newSession);
                newSession.startCalling();
            } catch (Throwable ex) {
                session.sendReferNotify(480, null);
            }
        }

        @Override
        public void transferFailedCallback(Session session, int i, boolean b, SipMessage sipMessage) {
            Log.d(TAG, "transfer faild");
            MVPhoneCommands.getSessionCallInfo(session).setCallState(SessionCallInfo.CallState.CONNECTED);
            MVPhoneCommands.setHold(false, MVPhoneCommands.getSessionDialogId(session), null);
            CallBackHandler.onTransfer(MVPhoneCommands.getSessionDialogId(session), CallBackHandler.TransferState.FAIL);
        }
    };


    /**
     * Decides whether a call may go on after STUN. For outgoing requests, -3, -2 and -1 stop the
     * call and are reported to the UI; 0 and other values proceed silently. Incoming INVITEs and
     * re-INVITEs always proceed and report SUCCESS.
     */
    private static STUNCallback stunCallBack = new STUNCallback() {

        @Override
        public boolean stunResponse(Session session, STUNSessionType sessionType, int result) {
            Log.d(TAG, "Stun response = " + result);
            boolean proceedWithCall = true;

            if (sessionType != STUNSessionType.INCOMING_INVITE && sessionType != STUNSessionType.INCOMING_REINVITE) {
                CallBackHandler.StunResult res;
                switch (result) {
                    case -3:
                        res = CallBackHandler.StunResult.CANNOT_SEND_REQUEST;
                        proceedWithCall = false;
                        break;
                    case -2:
                        res = CallBackHandler.StunResult.BAD_RESPONSE;
                        proceedWithCall = false;
                        break;

                    case -1:
                        res = CallBackHandler.StunResult.RESPONSE_TIMEOUT;
                        proceedWithCall = false;
                        break;

                    case 0:
                        res = CallBackHandler.StunResult.SUCCESS;
                        break;

                    default:
                        res = CallBackHandler.StunResult.SUCCESS;
                        break;
                }

                if (res != CallBackHandler.StunResult.SUCCESS) {
                    CallBackHandler.onStunResponse(session, res);
                }
            } else {
                CallBackHandler.onStunResponse(session, CallBackHandler.StunResult.SUCCESS);
            }

            return proceedWithCall;
        }
    };
}
