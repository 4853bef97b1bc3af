/*
 * Builds and keeps up to date the list of rows on a settings screen, deciding on each build which
 * rows appear from resource flags, stored preferences and server-supplied attributes. The
 * constructor builds the list once, hands it to a SettingsAdapter bound to the given ListView, and
 * registers three CallBackHandler listeners. Those listeners, the social-network callback and the
 * nlp hook post refresh() to the handler, which rebuilds the whole list. Rows either open another
 * activity, flip a stored preference (some of which start a login or logout on a background
 * thread), or show read-only status text. destory() undoes the listener registrations and clears
 * the static nlp hook, so it should be called when the screen goes away.
 */
package com.oblezo.android.pico.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.AboutContentActivity;
import com.oblezo.android.pico.AccountActivity;
import com.oblezo.android.pico.AudioEngineSettingsActivity;
import com.oblezo.android.pico.AuthenticateUserActivity;
import com.oblezo.android.pico.BalanceActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.CodecActivity;
import com.oblezo.android.pico.ExitActivity;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.FacebookActivity.MVFacebookCallback;
import com.oblezo.android.pico.InviteActivity;
import com.oblezo.android.pico.InviteActivity.InviteMethod;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.PelephoneTCActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;
import com.oblezo.android.pico.SupportActivity;
import com.oblezo.android.pico.TopUpAccountActivity;
import com.oblezo.android.pico.UPCAboutContentActivity;
import com.oblezo.android.pico.VideoSettingsActivity;
import com.oblezo.android.pico.ViralDistributionActivity;
import com.oblezo.android.pico.WebPageActivity;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginBrandingType;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity.EmbeddedType;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.net.WifiManagementPopupActivity;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.preferences.PrefsEnum.CallInterceptionState;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.ringleader.RingLeaderManager;
import com.oblezo.android.pico.settings.SettingsSimpleRow.SettingsButtonListener;
import com.oblezo.android.pico.settings.SettingsSimpleRow.SettingsSwitchListener;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.network.NetworkUtils.ConnectionState;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.mvutil.ui.GUIUtils.ExecuteAreYouSure;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the hosting Activity and Handler for its whole life; the callbacks registered in the
 * constructor keep this instance reachable from CallBackHandler until destory() runs.
 */
public class SettingsManager {
    public static final String TAG = "SettingsManager";
    /**
     * Used to move refresh requests onto the handler's thread; most callbacks check it for null
     * and then drop the refresh, so the list only changes on the next explicit refresh.
     */
    private Handler handler;

    /**
     * The Activity that every row uses for strings, colours, dialogs and startActivity.
     */
    private Activity context;

    /**
     * Created once in the constructor; refresh() swaps its contents rather than replacing it, so
     * the ListView keeps the same adapter.
     */
    private SettingsAdapter adapter;

    /**
     * When true, addRow adds every row whatever its visibility condition.
     */
    private boolean test = false;

    /**
     * Listener for the branded-client change event; the boolean result is ignored and the whole
     * list is rebuilt instead.
     */
    private CallBackHandler.PelephoneInCallback pelephoneInCallback = new CallBackHandler.PelephoneInCallback() {

        @Override
        public void onChange(boolean res) {
            // refresh() touches the adapter, so it is posted to the handler rather than run on the
            // thread that delivered the event.
            if (handler != null)
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                });

        }
    };
    /**
     * Rebuilds the list when the login state shown in the GUI changes; phoneMode() fires this
     * event itself after its login or logout.
     */
    private CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI() {

        @Override
        public void loginStateChangeGUI() {
            if (handler != null)
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                });
        }
    };

    /**
     * Rebuilds the list when a login state change response arrives, through the same handler post
     * as the other listeners.
     */
    private CallBackHandler.LoginStateChangeResponse loginStateChangeResponse = new CallBackHandler.LoginStateChangeResponse() {

        @Override
        public void LoginStateChangeResponse() {
            if (handler != null)
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                });

        }
    };

    /**
     * Implemented in nlp() and stored in the static NotificationUtils.nlpCallback; onchange() asks
     * for a list rebuild.
     */
    public interface NlpCallback {
        public void onchange();
    }

    /**
     * The list is built before the adapter and the adapter is set on the ListView before any
     * listener is registered, so a refresh triggered by a listener always has an adapter to
     * update.
     */
    public SettingsManager(Activity context, Handler handler, ListView listView) {
        this.handler = handler;
        this.context = context;
        List<SettingsBaseRow> list = getList();
        adapter = new SettingsAdapter(context, list);
        listView.setAdapter(adapter);
        CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
        CallBackHandler.registerLoginStateChangeResponse(loginStateChangeResponse);
        CallBackHandler.registerPelephoneInCallback(pelephoneInCallback);
    }

    /**
     * Rebuilds every row from current preferences and state instead of patching single rows, so
     * any stored change shows after one refresh; notifyDataSetChanged makes the ListView redraw
     * with the new list.
     */
    public void refresh() {
        adapter.updateList(getList());
        adapter.notifyDataSetChanged();
    }

    public Activity getContext() {
        return context;
    }

    /**
     * The order of addRow calls is the display order, with the exit rows appended last by exitApp.
     * Each row builder runs before addRow checks visibility, so builders with side effects (nlp()
     * replacing the static hook, wifiManagment() removing notifications) run on every rebuild even
     * when their row stays hidden.
     */
    private List<SettingsBaseRow> getList() {
        List<SettingsBaseRow> list = new ArrayList<SettingsBaseRow>();
        // Needs both the resource flag and a stored domain equal to the nettv_domain resource; a
        // null stored domain makes equals return false and hides the row.
        addRow(list, balance(), getBoolean(R.string.enable_balance_settings)
                && context.getString(R.string.nettv_domain).equals(Prefs2.getString(Prefs2.PF.UPC_DOMAIN)), "balance");
        // The int overload resolves the resource flag through getBoolean.
        addRow(list, phoneMode(), R.string.enable_settings_option_phone_mode, "phoneMode");
        addRow(list, chatNotifications(), getBoolean(R.string.xmpp_mute_enabled),"chatNotifications");
        addRow(list, status(),
                getBoolean(R.string.upc_settings_status_enabled) && getBoolean(R.string.enable_settings_option_phone_status), "status");
        addRow(list, topUpAccount(), getBoolean(R.string.enable_top_up_account), "topUpAccount");
        addRow(list, voiceSettings(), CmsAttributeWrapper.getInstance().isVocanomEnabled(), "voiceSettings");
        addRow(list, ringLeaderDID(), RingLeaderManager.isEnabled(), "ringLeaderDID");
        addRow(list, ringLeaderExtension(), RingLeaderManager.isEnabled(), "ringLeaderExtension");
        addRow(list, nlp(), Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP), "nlp");
        // The visibility of the switch row comes from a resource flag; whether it is checked and
        // enabled comes from the stored connection policy.
        addRow(list, threeGMode(), R.string.enable_settings_option_3g_mode, "threeGMode");
        addRow(list, phoneNumber(), true, "phoneNumber");
        // The branded row object is created on every rebuild, but it is added only when the login
        // branding type matches.
        addRow(list, new SettingsPelephoneRow(context), LoginClassification.getLoginBrandingType() == LoginBrandingType.PELEPHONE_CLIENT,
                "pelephone");
        // Shown if either the local resource flag or the server attribute enables custom
        // ringtones.
        addRow(list, callRingtone(),
                getBoolean(R.string.enable_call_ringtone_settings)
                        || CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CUSTOM_RINGTONE_ENABLED), "callRingtone");
        // Needs the XMPP UI to be enabled and then either the resource flag or the server
        // attribute.
        addRow(list,
                chatRingtone(),
                XMPPAdapter.isUIEnabled()
                        && (getBoolean(R.string.enable_chat_ringtone_settings) || CmsAttributeWrapper.getInstance().getBoolean(
                                CmsCmmsAttribute.CUSTOM_CHAT_ENABLED)), "chatRingtone");
        // An empty app id string means the feature is not configured, so the row is hidden
        // whatever the settings flag says.
        addRow(list, facebook(), !context.getString(R.string.facebook_app_id).equals("") && getBoolean(R.string.enable_facebook_settings),
                "facebook");

        // Billing and payment rows use the same rule: they appear only when their resource string
        // is non-empty.
        addRow(list, billing(), !context.getString(R.string.billing_sip_register_header).equals(""), "billing");
        addRow(list, paymentLink(), !context.getString(R.string.payment_link_settings).equals(""), "paymentLink");

        addRow(list, numberManipulation(), Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE)
                && getBoolean(R.string.enable_settings_option_number_manipulation), "numberManipulation");
        // Visibility comes from the stored preference alone, with no resource flag.
        addRow(list, callInterception(), Prefs.getCallInterceptionEnabledChange(), "callInterception");
        addRow(list, startupAutomatically(), (Prefs.getEnableAutoStartupModeChange())
                && getBoolean(R.string.enable_settings_option_auto_startup), "startupAutomatically");
        addRow(list, language(), R.string.enable_choose_language_settings, "language");
        addRow(list, homeAndGo(), R.string.enable_home_and_go, "homeAndGo");
        // STUN and video settings appear only when their stored setting is USER_CONTROLLED.
        addRow(list, stun(), (Prefs2.getEnum(Prefs2.PEF.STUN_SETTING) == Enums.UserControlled.USER_CONTROLLED), "stun");

        addRow(list, inviteByEmail(), R.string.enable_invite_settings, "inviteByEmail");
        addRow(list, inviteBySMS(), R.string.enable_invite_settings, "inviteBySMS");
        // Shown unless every account field is READ_ONLY_HIDDEN, and shown in stand-alone mode in
        // all cases.
        addRow(list, accountSettings(),PicoUtils.checkAllSettingsVisibilitiesAre(FieldVisibilityStatus.READ_ONLY_HIDDEN) == false || PicoUtils.isStandAlone(),
                "accountSettings");
        addRow(list, videoSettings(),
                (Prefs2.getEnum(Prefs2.PEF.VIDEO_SETTING) == Enums.UserControlled.USER_CONTROLLED)
                        && getBoolean(R.string.enable_settings_option_video_settings), "videoSettings");
        addRow(list, networkSettings(),
                CmsParamsManager.isCplUserControlled() && getBoolean(R.string.enable_settings_option_network_settings), "networkSettings");
        addRow(list, codecSettings(), R.string.enable_codec_settings, "codecSettings");
        addRow(list, help(), R.string.enable_settings_option_help, "help");
        addRow(list, reset(), R.string.enable_settings_option_reset, "reset");
        addRow(list, managementSettings(), R.string.enable_settings_option_service_management, "managementSettings");
        addRow(list, support(), !context.getString(R.string.support_email).equals(""), "support");

        addRow(list, fullTC(), getBoolean(R.string.upc_settings_fulltc_enabled)
                && getBoolean(R.string.enable_settings_option_terms_and_conditions), "fullTC");
        addRow(list, fullTCPelephone(), R.string.enable_settings_option_terms_and_conditions_pelephone, "fullTCPelephone");
        addRow(list, webPage(), !context.getString(R.string.web_page_address).equals(""), "webPage");

        addRow(list, audioEngineSettings(), R.string.enable_audio_engine_settings_screen, "audioEngineSettings");
        addRow(list, viralDistribution(), R.string.enable_settings_option_viral_distribution, "viralDistribution");
        addRow(list, update(), R.string.use_update_button, "update");
        // wifiManagment() runs before this check, so its notification removal happens on every
        // rebuild.
        addRow(list, wifiManagment(), WifiManagmentManager.getInstance().isEnable(), "wifiManagment");

        addRow(list, about(), R.string.enable_settings_option_about, "about");
        exitApp(list);


        return list;
    }
    /**
     * Shows the stored value as the subtitle as it is, in the shared subtext colour.
     */
    private SettingsBaseRow ringLeaderDID(){
        String did = Prefs2.getString(Prefs2.PF.RING_LEADER_DID);
        return new SettingsSimpleRow(R.string.ring_leader_did_title).subtitle(did, ContextCompat.getColor(context,R.color.setting_subtext_color));
    }
    private SettingsBaseRow ringLeaderExtension(){
        String extension = Prefs2.getString(Prefs2.PF.RING_LEADER_EXTENSION);
        return new SettingsSimpleRow(R.string.ring_leader_extension_title).subtitle(extension,ContextCompat.getColor(context,R.color.setting_subtext_color));
    }

    /**
     * Removes the Wi-Fi management notifications as a side effect of building the row; the button
     * opens the reset popup from this Activity.
     */
    private SettingsBaseRow wifiManagment() {
        WifiManagmentManager.getInstance().removeNotifications();
        return new SettingsSimpleRow(R.string.clear_hotspots_popup_title, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                WifiManagementPopupActivity.settingsResetPopup(context);
            }
        });

    }

    /**
     * Any non-null stored token, even an empty one, gives the logout subtitle; only a missing
     * token gives the login subtitle.
     */
    private SettingsBaseRow facebook() {
        int subTitle = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null ? R.string.facebook_logout : R.string.facebook_login;

        return new SettingsSimpleRow(R.string.social_networks, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                // The static callback is set before the activity starts, replacing any earlier
                // one, so a change reported there rebuilds the list and updates the login/logout
                // subtitle.
                FacebookActivity.callback = new MVFacebookCallback() {

                    @Override
                    public void onChange(boolean res) {
                        if (handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                    }
                };
                context.startActivity(new Intent(context, FacebookActivity.class));
            }
        }).subtitle(subTitle);
    }

    /**
     * Reformats the last stored billing message. For example "credit:10-currency:USD" becomes
     * "credit:10 currency:USD", then "credit:10USD", then "credit: 10USD". The dash is replaced
     * first so the " currency:" token, with its leading space, can match; colon spacing comes last
     * so it cannot break that token. A null or empty message is passed through unchanged.
     */
    private SettingsBaseRow billing() {
        String subTitle = Prefs2.getString(PF.BILLING_LAST_SIP_MESSAGE);
        if (subTitle != null && !subTitle.equals("")) {
            subTitle = subTitle.replace("-", " ").replace(" currency:", "").replace(":", ": ");
        }
        return new SettingsSimpleRow(R.string.settings_billing_header).subtitle(subTitle);
    }

    /**
     * Opens the embedded browser with the PAYMENT_SETTINGS type as an extra.
     */
    private SettingsBaseRow paymentLink() {
        return new SettingsSimpleRow(R.string.settings_payment, getActivityButton(UPCEmbeddedBrowserActivity.class,EmbeddedType.PAYMENT_SETTINGS));
    }

    /**
     * Email and SMS invites open the same activity; only the INVITE_METHOD extra, holding the enum
     * name, differs.
     */
    private SettingsBaseRow inviteByEmail() {
        return new SettingsSimpleRow(R.string.invite_friend_email_settings, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                context.startActivity(new Intent(context, InviteActivity.class).putExtra("INVITE_METHOD", InviteMethod.EMAIL.toString()));
            }
        });
    }

    private SettingsBaseRow inviteBySMS() {
        return new SettingsSimpleRow(R.string.invite_friend_sms_settings, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                context.startActivity(new Intent(context, InviteActivity.class).putExtra("INVITE_METHOD", InviteMethod.SMS.toString()));
            }
        });
    }

    /**
     * Replaces the static hook on every rebuild, whether or not the row is shown; destory() clears
     * it again. The hook calls handler.post directly.
     */
    private SettingsBaseRow nlp() {
        NotificationUtils.nlpCallback = new NlpCallback() {

            @Override
            public void onchange() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        };
        return new SettingsSimpleRow(R.string.nlp_title, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                // Asks for confirmation first; only "yes" reloads the keep-alive configuration,
                // and "no" does nothing.
                GUIUtils.areYouSurePopup(context, context.getString(R.string.nlp_reset_title), context.getString(R.string.nlp_reset_text),
                        new ExecuteAreYouSure() {

                            @Override
                            public void executeOnYes() {
                                CmmsKeepAliveManager.reloadConfiguration();
                            }

                            @Override
                            public void executeOnNo() {

                            }
                        }, context.getString(R.string.yes), context.getString(R.string.no));
            }
        });
    }

    /**
     * Puts the current language name after the label inside a font tag coloured from a resource,
     * then parses it with Html.fromHtml.
     */
    private SettingsBaseRow language() {
        String languageName = LanguageManager.getInstance().getCurrentLanguageDisplayname();
        String text = context.getString(R.string.settings_choose_language) + " " +
         "<font color='"+context.getResources().getColor(R.color.chosen_language)+"'>"+languageName+"</font>";
        Spanned spannedText = Html.fromHtml(text);
       // BufferType.SPANNABLE keeps the parsed spans so the colour survives in the row text.
       return new SettingsSimpleRow(spannedText, TextView.BufferType.SPANNABLE, getActivityButton(ChooseLanguageActivity.class));
    }

    private SettingsBaseRow balance() {
        return new SettingsSimpleRow(R.string.settings_balance, getActivityButton(BalanceActivity.class));
    }

    /**
     * Call and chat ringtones open the same activity; the XMPP_RING extra is false here and true
     * in chatRingtone.
     */
    private SettingsBaseRow callRingtone() {
        return new SettingsSimpleRow(R.string.ringtone_call_tittle, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                context.startActivity(new Intent(context, RingtoneActivity.class).putExtra("XMPP_RING", false));
            }
        });
    }

    private SettingsBaseRow chatRingtone() {
        return new SettingsSimpleRow(R.string.ringtone_chat_tittle, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                context.startActivity(new Intent(context, RingtoneActivity.class).putExtra("XMPP_RING", true));
            }
        });
    }

    /**
     * Maps the stored policy to the two switch flags: AUTOMATIC and THIRD_GENARATION_ONLY give
     * unchecked and available, BOTH_NETWORKS gives checked and available, WIFI_ONLY gives checked
     * but not available, and any other value gives unchecked and not available.
     */
    private SettingsBaseRow threeGMode() {
        boolean isCheck = false;
        boolean isAvailable = true;
        com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy policy = Prefs.getLocalConnectionPolicy();
        switch (policy) {
        case AUTOMATIC:
            break;
        case BOTH_NETWORKS:
            isCheck = true;
            break;
        case THIRD_GENARATION_ONLY:
            break;
        case WIFI_ONLY:
            isCheck = true;
            isAvailable = false;
            break;
        default:
            isAvailable = false;
            break;
        }
        return new SettingsSimpleRow(R.string.settings_3g_on_off).acSwitch(isCheck, isAvailable, new SettingsSwitchListener() {

            @Override
            public void onChange(SettingsSimpleRow row, boolean isChecked) {
                // Turning the switch on stores BOTH_NETWORKS and turning it off stores WIFI_ONLY;
                // the policy is stored before either of the paths below starts.
                if (isChecked)
                    Prefs.setLocalConnectionPolicy(com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS);
                else
                    Prefs.setLocalConnectionPolicy(com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy.WIFI_ONLY);
                // In offline login the app is marked closed and restarted; otherwise a new login
                // runs on its own thread so the network work stays off the calling thread.
                if (LoginManager.loginMethod == LoginMethod.OFFLINE_LOGIN) {
                    Prefs.setAppOpen(false);
                    PicoUtils.restartApplication();
                } else {
                    (new Thread(new Runnable() {

                        @Override
                        public void run() {
                            MVPhoneCommands.login();
                        }
                    })).start();
                }
            }
        });
    }

    private SettingsBaseRow phoneMode() {
        // The switch starts from the stored application-on flag.
        return new SettingsSimpleRow(R.string.upc_settings_application_on_off).acSwitch(Prefs.getEnableApllicationOnModeChange(),
                new SettingsSwitchListener() {

                    @Override
                    public void onChange(SettingsSimpleRow row, boolean isChecked) {
                        (new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // On a background thread: store the flag, clear the SIP ALG marker
                                // (which status() would otherwise show first), log in or out, and
                                // then fire the GUI login-state event that this manager listens
                                // to, which rebuilds the list.
                                Prefs.setEnableApllicationOnModeChange(isChecked);
                                MVPhoneCommands.isSipAlgNetwork = false;
                                if (isChecked)
                                    MVPhoneCommands.login();
                                else
                                    MVPhoneCommands.logout();
                                CallBackHandler.loginStateChangedGUI();
                            }
                        })).start();

                    }
                });
    }

    
    /**
     * Only stores the new value; nothing is rebuilt.
     */
    private SettingsBaseRow chatNotifications() {
        return new SettingsSimpleRow(R.string.mute_chat_settings).acSwitch(Prefs.getChatNotifications(),
                new SettingsSwitchListener() {
                    @Override
                    public void onChange(SettingsSimpleRow row, boolean isChecked) {
                        Prefs.setChatNotifications(isChecked);
                    }
                });
    }

    private SettingsBaseRow callInterception() {
        // The subtitle shows the receiver's actual state, while the switch shows only whether the
        // stored state is ENABLED_BY_USER; any other stored state shows the switch off.
        int subtitle = OutCallReceiver.isEnabled() ? R.string.settings_call_interception_state_enabled
                : R.string.settings_call_interception_state_disabled;

        return new SettingsSimpleRow(R.string.settings_call_interception).acSwitch(
                Prefs.isCallInterceptionEnabled() == CallInterceptionState.ENABLED_BY_USER, new SettingsSwitchListener() {

                    @Override
                    public void onChange(SettingsSimpleRow row, boolean isChecked) {
                        // Marks the setting as changed by the user, stores the state and
                        // re-initialises interception before refreshing, so the rebuilt subtitle
                        // reflects the new receiver state.
                        CallInterceptionState ciso = isChecked ? CallInterceptionState.ENABLED_BY_USER
                                : CallInterceptionState.DISABLED_BY_USER;
                        Prefs2.setBoolean(PF.CALL_INTERCEPTION_USER_DIRTY, true);
                        Prefs.setCallInterceptionEnabled(ciso);
                        OutCallReceiver.initCallInterception();
                        refresh();
                    }
                }).subtitle(subtitle);
    }

    /**
     * The SIP ALG marker takes priority over everything else; otherwise the text and colour follow
     * the client activate state. States not listed keep the empty text and a colour of 0.
     */
    private SettingsBaseRow status() {
        boolean best = false;
        int color = 0;
        String status = "";
        if (MVPhoneCommands.isSipAlgNetwork) {
            status = context.getString(R.string.upc_amber);
            color = Color.argb(255, 253, 182, 15);
        } else {
            // Computed before the switch for every state, but used only in the ENABLED case.
            boolean wifiConnected = NetworkUtils.getNetworkType((ConnectivityManager) AndroidAdapter.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)) == ConnectionState.WIFI_NETWORK;
            switch (ConnectionManager.getClientActivateState()) {
            case DISABLED:
                status = context.getString(R.string.upc_disconnected);
                color = ContextCompat.getColor(context, R.color.settings_status_disable);

                break;
            case ENABLED_AND_OFFLINE:
                status = context.getString(R.string.upc_unregistered);
                color = ContextCompat.getColor(context, R.color.settings_status_enable_and_offline);
                break;
            case ENABLED:
                // Example: ENABLED on Wi-Fi with no current configuration gives best = false and
                // the blinking-status text. ENABLED without Wi-Fi always shows connected. All
                // ENABLED outcomes use the same colour.
                if (wifiConnected) {
                    WifiConfiguration config = NetUtils.getCurrentWifiConfiguration();
                    // a secured wifi network counts as fully connected
                    best = config != null && NetUtils.getSecurity(config) != 0;
                    if (best) {
                        status = context.getString(R.string.upc_connected);
                        color = ContextCompat.getColor(context, R.color.settings_status_enabled);
                    } else {
                        status = context.getString(R.string.settings_app_blinking_status);
                        color = ContextCompat.getColor(context, R.color.settings_status_enabled);
                    }
                } else {
                    status = context.getString(R.string.upc_connected);
                    color = ContextCompat.getColor(context, R.color.settings_status_enabled);
                }
                break;
            default:
                break;
            }
        }
        // Key phrases in the status text are replaced with app info before it is shown.
        return new SettingsSimpleRow(R.string.upc_settings_status).subtitle(PicoUtils.replaceKeyPhrasesWithAppInfo(status), color);
    }

    private SettingsBaseRow startupAutomatically() {
        // Only stores the new startup preference.
        return new SettingsSimpleRow(R.string.upc_settings_startup).acSwitch(Prefs.isAutoStartupMode(), new SettingsSwitchListener() {
            @Override
            public void onChange(SettingsSimpleRow row, boolean isChecked) {
                Prefs.setAutoStartupMode(isChecked);
            }
        });
    }

    private SettingsBaseRow stun() {
        return new SettingsSimpleRow(R.string.upc_settings_stun).acSwitch(Prefs2.getBoolean(Prefs2.PF.STUN_ENABLED),
                new SettingsSwitchListener() {
                    @Override
                    public void onChange(SettingsSimpleRow row, boolean isChecked) {
                        // The flag is stored before updateStunServer so the update reads the new
                        // value.
                        Prefs2.setBoolean(PF.STUN_ENABLED, isChecked);
                        MVPhoneCommands.updateStunServer();
                    }
                });
    }

    private SettingsBaseRow homeAndGo() {
        return new SettingsSimpleRow(R.string.upc_settings_home_and_go).acSwitch(Prefs2.getBoolean(PF.HOME_AND_GO_ENABLED),
                new SettingsSwitchListener() {

                    @Override
                    public void onChange(SettingsSimpleRow row, boolean isChecked) {
                        // Stores the flag, then on a background thread resets the login state,
                        // marks the client unregistered and logs in again. The client stays logged
                        // in only if the connection policy check passes for the current network;
                        // otherwise it logs out.
                        Prefs2.setBoolean(PF.HOME_AND_GO_ENABLED, isChecked);
                        (new Thread(new Runnable() {

                            @Override
                            public void run() {
                                MVPhoneCommands.loginStateChanged(0, 0);
                                MVPhoneCommands.setRegisteredState(false);

                                MVPhoneCommands.login();
                                if (ConnectivityService.checkConnectionPolicy((ConnectivityManager) AndroidAdapter.getContext().getSystemService(
                                        Context.CONNECTIVITY_SERVICE)))
                                    return;
                                MVPhoneCommands.logout();
                            }
                        })).start();

                    }
                });
    }

    private SettingsBaseRow phoneNumber() {
        // Fallback order: the server phone number attribute, then the SIP user name from the login
        // parameters, then the "unknown" string when there are no parameters. An empty attribute
        // counts as missing.
        String phoneNumber = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER);
        if (phoneNumber == null || phoneNumber.equals("")) {
            SipParams sipParams = LoginManager.getSipParams();
            if (sipParams == null)
                phoneNumber = context.getString(R.string.upc_unknown);
            else
                phoneNumber = sipParams.getSipUserName();
        }
        return new SettingsSimpleRow(R.string.upc_settings_my_number).subtitle(phoneNumber,ContextCompat.getColor(context,R.color.setting_subtext_color));
    }

    private SettingsBaseRow numberManipulation() {
        // Each change stores the selection and also sets NUMBER_MANIPULATION_INIT to true.
        return new SettingsSimpleRow(R.string.upc_number_manipulation).acSwitch(Prefs2.getBoolean(PF.NUMBER_MANIPULATION_SELECTED),
                new SettingsSwitchListener() {

                    @Override
                    public void onChange(SettingsSimpleRow row, boolean isChecked) {
                        Prefs2.setBoolean(PF.NUMBER_MANIPULATION_SELECTED, isChecked);
                        Prefs2.setBoolean(PF.NUMBER_MANIPULATION_INIT, true);
                    }
                });
    }

    private SettingsBaseRow topUpAccount() {
        return new SettingsSimpleRow(R.string.top_up_account_title, getActivityButton(TopUpAccountActivity.class));
    }

    private SettingsBaseRow voiceSettings() {
        // The title is a literal string rather than a resource, so it is not localised.
        return new SettingsSimpleRow("Voice Settings", getActivityButton(VoiceDialingSettings.class));
    }

    /**
     * Both terms rows use the same title; this one opens the embedded browser with the FULLTC
     * type, while the branded variant opens its own activity.
     */
    private SettingsBaseRow fullTC() {
        return new SettingsSimpleRow(R.string.upc_login_fulltc, getActivityButton(UPCEmbeddedBrowserActivity.class,
                EmbeddedType.FULLTC));
    }

    private SettingsBaseRow fullTCPelephone() {
        return new SettingsSimpleRow(R.string.upc_login_fulltc, getActivityButton(PelephoneTCActivity.class));
    }

    private SettingsBaseRow webPage() {
        // Key phrases in the label are replaced with app info before it becomes the row title.
        String webPageTitle = PicoUtils.replaceKeyPhrasesWithAppInfo(context.getString(R.string.label_webpage));
        return new SettingsSimpleRow(webPageTitle, getActivityButton(WebPageActivity.class));
    }

    private SettingsBaseRow accountSettings() {
        return new SettingsSimpleRow(R.string.menu_settings_account, getActivityButton(AccountActivity.class));
    }

    private SettingsBaseRow videoSettings() {
        return new SettingsSimpleRow(R.string.video_settings, getActivityButton(VideoSettingsActivity.class));
    }

    private SettingsBaseRow networkSettings() {
        return new SettingsSimpleRow(R.string.network_settings, getActivityButton(NetworkSettingsActivity.class));
    }

    private SettingsBaseRow codecSettings() {
        return new SettingsSimpleRow(R.string.codec_settings, getActivityButton(CodecActivity.class));
    }

    private SettingsBaseRow managementSettings() {
        return new SettingsSimpleRow(R.string.settings_app_management, getActivityButton(AuthenticateUserActivity.class));
    }

    private SettingsBaseRow support() {
        return new SettingsSimpleRow(R.string.settings_support, getActivityButton(SupportActivity.class));
    }

    private SettingsBaseRow audioEngineSettings() {
        return new SettingsSimpleRow(R.string.label_audio_engine_settings, getActivityButton(AudioEngineSettingsActivity.class));
    }

    private SettingsBaseRow viralDistribution() {
        return new SettingsSimpleRow(R.string.settings_viral_distribution, getActivityButton(ViralDistributionActivity.class));
    }

    /**
     * Each click creates a new SettingsUpdate given this manager and executes it.
     */
    private SettingsBaseRow update() {
        return new SettingsSimpleRow(R.string.settings_check_for_updates, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                (new SettingsUpdate(SettingsManager.this)).execute(new Void[0]);

            }
        });
    }

    /**
     * The resource flag chooses the embedded browser or the dialog activity; both get the
     * HELP_SETTINGS type.
     */
    private SettingsBaseRow help() {
        if (getBoolean(R.string.upc_settings_use_help))
            return new SettingsSimpleRow(R.string.settings_help, getActivityButton(UPCEmbeddedBrowserActivity.class,
                    EmbeddedType.HELP_SETTINGS));
        else
            return new SettingsSimpleRow(R.string.settings_help, getActivityButton(UPCDialogActivity.class, EmbeddedType.HELP_SETTINGS));
    }

    /**
     * Adds the shutdown and log-out rows; both share one SettingsExit. The exit method resource
     * must parse as an integer, or Integer.valueOf throws NumberFormatException while the list is
     * built.
     */
    private void exitApp(List<SettingsBaseRow> list) {
        // Exit screen
        final SettingsExit settingsExit = new SettingsExit(this);
        final int exitMethod = Integer.valueOf(context.getString(R.string.method_exit_screen_on_close_button));

        final boolean useExitScreen = getBoolean(R.string.use_exit_screen_on_close_button);
        final boolean useSecondLogout = getBoolean(R.string.use_second_logout_button_on_settings);

        // With the second-logout flag, shutdown calls exitLogout directly; without it, shutdown
        // opens ExitActivity.
        SettingsButtonListener exitButton = useSecondLogout ? new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                settingsExit.exitLogout();
            }
        } : getActivityButton(ExitActivity.class);

        addRow(list, new SettingsSimpleRow(R.string.settings_shutdown, exitButton), useExitScreen, "shutdown");

        // Shown when there is no exit screen and the exit method is not -1, or when the
        // second-logout flag is on. For example, no exit screen and method 2 shows only this row;
        // exit screen on and second logout off shows only shutdown; both flags on show both rows.
        addRow(list, new SettingsSimpleRow(R.string.upc_log_out, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                settingsExit.setExitbutton(exitMethod);
            }
        }), (!useExitScreen && exitMethod != -1) || useSecondLogout, "close");

    }

    /**
     * The resource flag picks which about activity opens.
     */
    private SettingsBaseRow about() {
        Class<?> aboutClass = getBoolean(R.string.upc_settings_use_about) ? UPCAboutContentActivity.class : AboutContentActivity.class;
        return new SettingsSimpleRow(R.string.settings_about, getActivityButton(aboutClass));
    }

    /**
     * Asks for confirmation first; SettingsReset runs only from the OK button, and cancel does
     * nothing.
     */
    private SettingsBaseRow reset() {
        return new SettingsSimpleRow(R.string.settings_reset, new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        (new SettingsReset(SettingsManager.this)).execute(new Void[0]);
                    }
                };
                createValidationPopup(onOkListener, R.string.reset_confirm_popup_title, R.string.reset_confirm_popup_msg,
                        R.string.reset_confirm_popup_proceed, R.string.reset_confirm_popup_cancel);
            }
        });
    }

    /**
     * Resolves a resource flag id to a boolean through getBoolean and delegates to the boolean
     * overload.
     */
    private void addRow(List<SettingsBaseRow> list, SettingsBaseRow row, int show, String tag) {
        addRow(list, row, getBoolean(show), tag);
    }

    /**
     * Visible rows get a tag prefixed with "SettingsManager-", for example
     * "SettingsManager-balance", which is logged and set on the row before it is added.
     */
    private void addRow(List<SettingsBaseRow> list, SettingsBaseRow row, boolean show, String tag) {
        if ((show) || test) {
            tag = "SettingsManager-" + tag;
            Log.d(TAG, "addRow: " + tag);
            row.setTag(tag);
            list.add(row);
        }
    }

    private SettingsButtonListener getActivityButton(Class<?> cls) {
        return getActivityButton(cls, null);
    }

    /**
     * Each click builds a new explicit Intent for the target class; the "Embedded-Type" extra,
     * holding the enum name, is added only when a type is given.
     */
    private SettingsButtonListener getActivityButton(final Class<?> next, final EmbeddedType type) {
        return new SettingsButtonListener() {

            @Override
            public void onClick(SettingsSimpleRow row) {
                Intent intent = new Intent();
                intent.setClass(context, next);
                if (type != null)
                    intent.putExtra("Embedded-Type", type.toString());
                context.startActivity(intent);
            }
        };
    }

    /**
     * The cancel listener does nothing, so cancel just closes the dialog. All four strings are
     * resolved from resource ids before the dialog is created with the popup error icon.
     */
    public void createValidationPopup(DialogInterface.OnClickListener onOkListener, int title, int msg, int okText, int cancelText) {
        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        String _title = context.getString(title);
        String _msg = context.getString(msg);
        String _cancelBtnTxt = context.getString(cancelText);
        String _okBtnTxt = context.getString(okText);

        GUIUtils.createAlertDialog(context, _title, _msg, onCancelListener, _cancelBtnTxt, onOkListener, _okBtnTxt,
                BaseToolbarActivity.getPopUpErrorIcon());
    }

    /**
     * Progress dialogs are handled by static BaseToolbarActivity helpers; hiding needs no context.
     */
    public void showProgressDialog() {
        BaseToolbarActivity.showProgressDialog(context);
    }

    public void hideProgressDialog() {
        BaseToolbarActivity.hideProgressDialog();
    }

    /**
     * Every visibility flag given as a resource id goes through this helper.
     */
    private boolean getBoolean(int key) {
        return PicoUtils.getStringBoolean(key);
    }

    /**
     * Unregisters the three listeners registered in the constructor and clears the static nlp
     * hook, so CallBackHandler and NotificationUtils no longer keep this manager.
     */
    public void destory() {
        CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
        CallBackHandler.unregisterLoginStateChangeResponse(loginStateChangeResponse);
        CallBackHandler.unregisterPelephoneInCallback(pelephoneInCallback);
        NotificationUtils.nlpCallback = null;
    }

    /**
     * Without remember-me, the stored customer id is cleared before closing and closeApplication
     * gets true; with remember-me, both are kept as they are and it gets false.
     */
    public void exitMenu() {
        if (!Prefs.getRememberMe())
            Prefs.setCustomerId(null);
        LogoutManager.closeApplication(!Prefs.getRememberMe());

    }
}
